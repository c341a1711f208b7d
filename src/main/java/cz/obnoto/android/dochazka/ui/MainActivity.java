/*
 * Starts a Cordova activity that, when the device allows pinning, runs a series of one-off
 * maintenance steps on a pool thread before loading the start page. onCreate first tries to
 * refresh the security provider through Google Play services. It then submits a background job
 * that checks pinning and root, trims logcat, corrects a too-early device date and rewrites
 * captive-portal settings. The same job records installed browser and WebView versions, installs
 * bundled APK updates from the apkupdates asset folder, disables some system packages, and finally
 * posts the page load back to the UI thread with retries. Results sit in public static volatile
 * fields that any thread can read, shell work goes through CameraPreview.executeCommand, and
 * onStart, onStop and onResume drive the ANR supervisor and pinned mode.
 */
package cz.obnoto.android.dochazka.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.bravalio.BarcodeButtonKeyListener;
import com.bravalio.CameraPreview;
import com.bravalio.DeviceSettingsManager;
import com.bravalio.KioskLogic;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import cz.obnoto.android.dochazka.ui.anr.AnrSupervisor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaActivity;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class MainActivity extends CordovaActivity {
	private static final  String	TAG						= MainActivity.class.getName();
	/**
	 * Asset file name of the bundled browser update and the major version it carries; an installed
	 * major version at or above this number is not updated.
	 */
	private static final  String	FIREFOX_UPDATEFILENAME							= "firefox-133.0.3.multi.android-armeabi-v7a.apk";
	private static final  int	FIREFOX_UPDATEFILENAME_VERSION = 133;
	private static final  String	FIREFOX_PACKAGE_NAME					= "org.mozilla.firefox";
	private static final  String	WEBVIEW_PACKAGE_NAME					= "com.android.webview";
	private static final String GOOGLEWEBVIEW_PACKAGE_NAME = "com.google.android.webview";
	public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE_NAME = "com.google.android.gms";
	public static final String RK_UPDATE_SERVICE_PACKAGE_NAME = "android.rockchip.update.service";
	public static final String RK_DEVICE_TEST_PACKAGE_NAME = "com.DeviceTest";
	/**
	 * Google WebView update asset and its major version; an enabled installed copy whose major
	 * version is below the number is upgraded.
	 */
	private static final String WEBVIEW_UPDATEFILENAME_GOOGLE = "webview-google-sdk24-arm-128.0.6613.40.apk";
	private static final int WEBVIEW_UPDATEFILENAME_GOOGLE_VERSION = 128;
	private static final String WEBVIEW_UPDATEFILENAME_ANDROID = "webview-android-sdk24-arm-119.0.6045.141.apk";
	private static final int WEBVIEW_UPDATEFILENAME_ANDROID_VERSION = 119;
	/**
	 * Tri-state root cache: null until isRoot() first runs, then fixed for the rest of the
	 * process. performPreMakeDeviceOwnerActions unboxes it with isRoot==true, so while it is still
	 * null that step throws NullPointerException, its catch logs it, and the step is skipped.
	 */
	public static volatile Boolean isRoot = null;
	/**
	 * Compared with Build.MODEL by exact string match; only a listed model on SDK O_MR1 has its
	 * packages disabled by the background job.
	 */
	public static final Set<String> CHINA_DISCO_ROCKCHIP_MODELS = new HashSet<String>(Arrays.asList("rk3288"));
	/**
	 * The version fields hold a versionName, or the exception's text when the lookup failed; null
	 * means the step never ran, for example because pinning is not possible.
	 */
	public static volatile String LOCAL_CHROME_VERSION = null;
	public static volatile String LOCAL_FIREFOX_VERSION = null;
	public static volatile String LOCAL_WEBVIEWANDROID_VERSION = null;
	public static volatile String LOCAL_WEBVIEWGOOGLE_VERSION = null;
	/**
	 * Set to true only by the background job once KioskLogic reports that pinning is possible, and
	 * never reset to false here; nearly every later step of that job checks it.
	 */
	public static volatile boolean CAN_PIN_APPLICATION = false;
	public static volatile String LOCAL_GLOBAL_SETTINGS = null;
	/**
	 * Holds the text of the exception that stopped the matching update step; null while no step
	 * has failed.
	 */
	public static volatile String ERROR_ON_FIREFOX_UPDATE = null;
	public static volatile String ERROR_ON_WEBVIEW_UPDATE = null;
	public static volatile String ERROR_ON_GOOGLEWEBVIEW_UPDATE = null;
	/**
	 * Starts as "not attempted" and becomes "installed" or an ERROR(...) string whose tag names
	 * the catch block that fired.
	 */
	public static volatile String GMS_PROVIDER_INSTALLED_RESULT = "not attempted";

	/**
	 * Created in onCreate and started and stopped in onStart and onStop, so onCreate must run
	 * before the first onStart.
	 */
	private AnrSupervisor	anrSupervisor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Try to setup possibly updated TLS provider modules for Android from Google Play Services
		try {
			// The inner catches tell the two Play-services failures apart from ordinary
			// exceptions; the outer Throwable catch also stops Errors such as linkage errors from
			// ending onCreate.
			try {
				Log.i(MainActivity.class.getName(), "ProviderInstaller.installIfNeeded(this): going to install provider...");
				ProviderInstaller.installIfNeeded(this);
				GMS_PROVIDER_INSTALLED_RESULT="installed";
				Log.i(MainActivity.class.getName(), "ProviderInstaller.installIfNeeded(this): done");
			}catch (GooglePlayServicesRepairableException e) {
				Log.w(MainActivity.class.getName(), "GooglePlayServicesRepairableException during ProviderInstaller.installIfNeeded(this): " + e);
				GMS_PROVIDER_INSTALLED_RESULT = "ERROR(gpsrep): " + e;
			} catch (GooglePlayServicesNotAvailableException e) {
				// Indicates that Google Play services is not available and the problem is not easily
				// resolvable.
				Log.i(MainActivity.class.getName(), "GooglePlayServicesNotAvailableException during ProviderInstaller.installIfNeeded(this)", e);
				GMS_PROVIDER_INSTALLED_RESULT = "ERROR(gpsnav): " + e;
			}catch (Exception e) {
				Log.e(MainActivity.class.getName(), "Exception during ProviderInstaller.installIfNeeded(this)", e);
				GMS_PROVIDER_INSTALLED_RESULT = "ERROR(ex): " + e;
			}
		}catch (Throwable t) {
			Log.e(MainActivity.class.getName(), "Some serious error during ProviderInstaller.installIfNeeded(this)", t);
			GMS_PROVIDER_INSTALLED_RESULT = "ERROR(serious): " + t;
		}




		// Created only after the provider step, whatever that step's outcome.
		anrSupervisor = new AnrSupervisor(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The cdvStartInBackground extra moves the task behind other apps without finishing
			// it; the rest of onCreate runs as usual.
			if(extras.getBoolean("cdvStartInBackground", false)) {
				moveTaskToBack(true);
			}
		}

		// All steps below run on Cordova's thread pool so root shell calls and installs do not
		// block the UI thread. Each step has its own try, so one failure never stops the steps
		// after it or the final page load.
		cordovaInterface.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				// True only when pinning is possible and su works; it gates every step that needs
				// root.
				boolean canPinAndRoot = false;

				try {
					if (KioskLogic.getInstance(MainActivity.this).canPinApplication()) {
						CAN_PIN_APPLICATION=true;

						// isRoot() stores its answer in the static field, so later calls and
						// performPreMakeDeviceOwnerActions reuse it without running su again.
						boolean root = isRoot();
						if (root) {
							canPinAndRoot = true;
						}
					}
				} catch (Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on canPinApp and isRoot check", t);
				}




				/**
				 * Set the logcat prune list for this app's uid and the system uid (1000)
				 */
				try {
					// canPinAndRoot can only become true after CAN_PIN_APPLICATION was set, so the
					// two tests pass or fail together.
					if(canPinAndRoot==true && CAN_PIN_APPLICATION==true) {
						PackageManager pm = MainActivity.this.getPackageManager();
						ApplicationInfo app = pm.getApplicationInfo(MainActivity.this.getPackageName(), PackageManager.GET_META_DATA);
						final int uid = app.uid;

						// Sets the logcat prune list to this app's uid and uid 1000; the next
						// command sets the log buffer size to 2M.
						CameraPreview.executeCommand("logcat -P '" + uid + " 1000 ~!'");
						CameraPreview.executeCommand("logcat -G 2M");
					}
				}catch (Throwable t) {
					Log.e(MainActivity.class.getName(), "Failed to set ADB Logcat whitelist", t);
				}


				try {
					// Moves the clock forward only: a current date on or after the threshold is
					// left alone, and an earlier one is set to midnight of the threshold day.
					if(CAN_PIN_APPLICATION==true) {
						// move the device date to at least 2022-01-01
						LocalDate now = LocalDate.now();
						final LocalDate first = new LocalDate(2022, 1, 1);

						if (now.isBefore(first)) {
							DeviceSettingsManager.setDeviceDateTime(first.toLocalDateTime(LocalTime.MIDNIGHT));
						}
					}
				} catch (Exception e) {
					Log.e(MainActivity.class.getName(), "Failed to correct device time", e);
				}


				/**
				 * disables captive portal for detecting ability to reach outside
				 */
				try{
					if(canPinAndRoot==true && CAN_PIN_APPLICATION==true) {
						// The captive-portal check goes to a further pool task, so its shell
						// commands do not hold up the version checks and the page load that
						// follow.
						cordovaInterface.getThreadPool().execute(new Runnable() {
									@Override
									public void run() {
										try {
											checkCaptivePortalSetting();
										}catch (Throwable t) {
											Log.e(TAG, "Error on checkCaptivePortalSetting", t);
										}
									}
								});
					}
				}catch(Throwable t) {
					Log.e(TAG, "Error on checkCaptivePortalSetting", t);
				}


				/**
				 * check current version of WebView (google webview)
				 */
				try {
					if (CAN_PIN_APPLICATION == true) {
						// getPackageInfo throws NameNotFoundException for a missing package; the
						// catch then stores that exception's text in place of a version.
						PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(GOOGLEWEBVIEW_PACKAGE_NAME, 0);
						if (pInfo != null) {
							LOCAL_WEBVIEWGOOGLE_VERSION = pInfo.versionName;
						}
					}
				}catch(Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on checking WebviewGoogle version", t);
					LOCAL_WEBVIEWGOOGLE_VERSION = t.toString();
				}

				/**
				 * check current version of WebView (android webview)
				 */
				try {
					if(CAN_PIN_APPLICATION==true) {
						PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(WEBVIEW_PACKAGE_NAME, 0);
						if(pInfo!=null){
							LOCAL_WEBVIEWANDROID_VERSION = pInfo.versionName;
							// Example: "120.0.1" splits into ["120","0","1"] and "120" parses. A
							// name such as "beta" throws NumberFormatException, and the catch
							// overwrites the stored version with the exception text.
							String[] installedWebview = LOCAL_WEBVIEWANDROID_VERSION.split("\\.");
							if (installedWebview!=null && installedWebview.length>0) {
								// a malformed major version ends in the catch below
								Integer.parseInt(installedWebview[0]);
							}
						}
					}
				}catch(Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on checkinh WebviewAndroid version", t);
					LOCAL_WEBVIEWANDROID_VERSION = t.toString();
				}

				/**
				 * Read chrome version to display in logs
				 */
				try {
					if(CAN_PIN_APPLICATION==true) {
						readChromeVersion();
					}
				} catch (Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on reading Chrome version", t);
				}


				/**
				 * update Firefox if available
				 */
				try {
					if(CAN_PIN_APPLICATION==true) {
						// The tests short-circuit left to right: without root the asset list is
						// never read, and without the bundled asset the installed version is never
						// queried, so LOCAL_FIREFOX_VERSION stays null.
						if (canPinAndRoot && isAPKBundledWithinApp(FIREFOX_UPDATEFILENAME) && installedFirefoxIsOlderThanAvailableUpdate()) {
							installFirefoxUpdateSilently();
						}
					}
				}catch(Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on installing Firefox update", t);
					ERROR_ON_FIREFOX_UPDATE = t.toString();
				}


				/**
				 * update to newer google-webview if update is bundled
				 */
				try {
					if(CAN_PIN_APPLICATION==true) {
						// Same order as the browser update; a missing or disabled Google WebView
						// makes the version test false, so nothing is installed.
						if (canPinAndRoot
								&& isAPKBundledWithinApp(WEBVIEW_UPDATEFILENAME_GOOGLE)
								&& isInstalledGoogleWebviewOlderThan(WEBVIEW_UPDATEFILENAME_GOOGLE_VERSION)) {
							installGoogleWebviewUpdateSilently();
						}
					}
				}catch(Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on installing GOOGLE webview update", t);
					ERROR_ON_GOOGLEWEBVIEW_UPDATE = t.toString();
				}

				/**
				 * disable spurious rockchip system packages on china disco tablets without a Google account
				 */
				try {
					if(canPinAndRoot && CAN_PIN_APPLICATION) {
						// The disabling task runs only when no account of type com.google is on
						// the device.
						if (!googleAccountActiveOnThisDevice(MainActivity.this)) {
							cordovaInterface.getThreadPool().execute(new Runnable() {
								@Override
								public void run() {
									try {
										// Example: Build.MODEL "rk3288" on SDK 27 (O_MR1) disables
										// both packages; any other model or SDK does nothing.
										if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && CHINA_DISCO_ROCKCHIP_MODELS.contains(Build.MODEL)) {
											disablePackages(RK_UPDATE_SERVICE_PACKAGE_NAME, RK_DEVICE_TEST_PACKAGE_NAME);
										}
									}catch (Throwable t) {
										Log.e(MainActivity.class.getName(), "Error on disabling spwr packages", t);
									}
								}
							});
						}
					}
				} catch (Throwable t) {
					Log.e(MainActivity.class.getName(), "Error on remove spr pckgs", t);
				}

				/**
				 * run webview
				 */
				MainActivity.this.runOnUiThread(
						new Runnable() {
							// There are at most 10 attempts, 2000 ms apart; each retry is posted to
							// the UI thread again, so the thread is free between attempts. The tenth
							// failure is rethrown wrapped in a RuntimeException.
							int retryCount = 10; // retry up to 10 times

							@Override
							public void run() {
								try {
									MainActivity.this.loadUrl(MainActivity.this.launchUrl);
								}catch(Exception e) {
									retryCount--;
									if(retryCount==0) {
										throw new RuntimeException(e);
									}else{
										Log.e(TAG, "Failed to load webview. Trying again in two seconds...", e);
										// A Handler on the main looper reposts this same Runnable,
										// so retryCount keeps falling across attempts. Ten
										// straight failures give nine logged retries and 9 × 2000
										// ms, about 18 seconds of waiting, before the
										// RuntimeException, which nothing catches on the UI
										// thread, so it ends the app.
										new Handler(Looper.getMainLooper()).postDelayed(this, 2000l);
									}
								}
							}
						}
				);

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Monitoring runs only while the activity is started, between onStart and onStop.
		anrSupervisor.startMonitoring();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			KioskLogic logic = KioskLogic.getInstance(MainActivity.this);
			// Pinned mode is requested again on every resume, so the task is re-pinned each time
			// the activity returns to the foreground.
			if (logic.canPinApplication()) {
				logic.startPinnedMode();
			}
		}catch(Exception e) {
			Log.e(MainActivity.class.getName(), "Error on starting kiosk PINNED mod", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		anrSupervisor.stopMonitoring();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			boolean handled = false;

			// Only key-down events other than Back reach the barcode listener; Back and key-up
			// events always take the default dispatch, so the listener cannot swallow them.
			if (BarcodeButtonKeyListener.barcodingEnabled && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode()!=KeyEvent.KEYCODE_BACK) {
				handled = BarcodeButtonKeyListener.keyPressed(this, event, this);
			}
			if (!handled) {
				return super.dispatchKeyEvent(event);
			} else {
				return handled;
			}
		}catch(Exception e) {
			Log.e(MainActivity.class.getName(), "Error when doing dispatchKeyEvent", e);
			// On any exception the event falls back to the default dispatch, so a listener error
			// never loses the key.
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Stores the versionName, or on failure the exception text, in LOCAL_CHROME_VERSION, then
	 * rethrows so the caller's catch also logs it.
	 */
	private void readChromeVersion() throws Exception {
		try {
			PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo("com.android.chrome", 0);
			LOCAL_CHROME_VERSION = pInfo.versionName;
		} catch (Exception e) {
			LOCAL_CHROME_VERSION = e.toString();
			throw e;
		}
	}

	/**
	 * Returns true when the package is missing, since NameNotFoundException is swallowed and
	 * result stays true, or when its major version is below FIREFOX_UPDATEFILENAME_VERSION. It
	 * also refreshes LOCAL_FIREFOX_VERSION. Example: "120.1" gives 120 < 133, true; "133.0.3"
	 * gives false. A non-numeric major part throws NumberFormatException out to the caller.
	 */
	private boolean installedFirefoxIsOlderThanAvailableUpdate() {
		boolean result = true;
		try {
			PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(FIREFOX_PACKAGE_NAME, 0);
			LOCAL_FIREFOX_VERSION=pInfo.versionName;
			String[] installed = LOCAL_FIREFOX_VERSION.split("\\.");
			Integer installedFirefox = null;
			if (installed.length > 0) {
				installedFirefox = Integer.parseInt(installed[0]);
			}
			else {
				installedFirefox = null;
			}
			if (installedFirefox != null && (installedFirefox >= FIREFOX_UPDATEFILENAME_VERSION)) {
				result = false;
			}
		}catch(PackageManager.NameNotFoundException e) {
			//
		}
		return result;
	}

	private void installFirefoxUpdateSilently() throws Exception {
		Log.i(MainActivity.class.getName(), "installChromeUpdateSilently: gonna silently install/upgrade Firefox");
		// The asset is copied to a fixed name in the cache directory, and any earlier copy there
		// is overwritten.
		copyResourceToFile("apkupdates/" + FIREFOX_UPDATEFILENAME, getCacheDir() + "/firefox.apk");

		CameraPreview.installUpdateSilently(getCacheDir() + "/firefox.apk", FIREFOX_PACKAGE_NAME, MainActivity.this);

		// Re-reading the version afterwards also refreshes LOCAL_FIREFOX_VERSION; a version that
		// is still old is only logged, not treated as an error.
		if(installedFirefoxIsOlderThanAvailableUpdate()) {
			Log.w(MainActivity.class.getName(), "installFirefoxUpdateSilently: newest Firefox is still not installed: " + LOCAL_FIREFOX_VERSION);
		}
	}

	/**
	 * Replaces the system WebView files in place instead of going through the package installer.
	 * It extracts two native libraries from the APK, remounts /system writable, backs up the old
	 * APK and odex to the download folder, copies the new APK and libraries in with 644
	 * permissions and root ownership, deletes the old odex, then waits five seconds and reboots.
	 */
	private void installWebviewAndroidSilently() throws Exception {
		Log.i(MainActivity.class.getName(), "installWebViewSilently: gonna silently upgrade WebviewAndroid");

		copyResourceToFile("apkupdates/" + WEBVIEW_UPDATEFILENAME_ANDROID, getCacheDir() + "/webview.apk");

		//unzipping bundle
		unzipFile(getCacheDir() + "/webview.apk", "lib/armeabi-v7a/libwebviewchromium.so", getCacheDir().getPath());
		// Each entry lands under the cache directory at its in-archive path, which is where the
		// later mv commands read it from.
		unzipFile(getCacheDir() + "/webview.apk", "lib/armeabi-v7a/libcrashpad_handler_trampoline.so", getCacheDir().getPath());

		//mount /system/ as RW
		CameraPreview.executeCommand("mount -o remount,rw /system");

		//back up the old apk and odex
		CameraPreview.executeCommand("cp /system/app/webview/webview.apk /mnt/sdcard/Download/backup-webview.apk.bak");
		try {
			// The odex may not exist, so a failed backup of it is ignored; the APK backup above is
			// not guarded and aborts the method if it fails.
			CameraPreview.executeCommand("cp /system/app/webview/oat/arm/webview.odex /mnt/sdcard/Download/backup-webview.odex.bak");
		}catch(Exception e) {
			//keep it silent, if the file does not exist, so no problem
		}

		//replace the apk and drop the stale odex
		CameraPreview.executeCommand("cp " + getCacheDir() + "/webview.apk /system/app/webview/webview.apk");
		CameraPreview.executeCommand("chmod 644 /system/app/webview/webview.apk");
		CameraPreview.executeCommand("chown root.root /system/app/webview/webview.apk");
		// Removes the code compiled from the old APK so it is not kept next to the new one.
		CameraPreview.executeCommand("rm -rf /system/app/webview/oat/arm/webview.odex");
		try {
			// Each mkdir has its own try so an existing directory does not abort the remaining
			// copy steps.
			CameraPreview.executeCommand("mkdir /system/app/webview/lib");
		}catch(Exception e) {
			//keep it silent, the directory may already exist
		}
		try {
			CameraPreview.executeCommand("mkdir /system/app/webview/lib/arm");
		}catch(Exception e) {
			//keep it silent, the directory may already exist
		}
		CameraPreview.executeCommand("mv " + getCacheDir() + "/lib/armeabi-v7a/libwebviewchromium.so /system/app/webview/lib/arm/libwebviewchromium.so");
		CameraPreview.executeCommand("chmod 644 /system/app/webview/lib/arm/libwebviewchromium.so");

		CameraPreview.executeCommand("mv " + getCacheDir() + "/lib/armeabi-v7a/libcrashpad_handler_trampoline.so /system/app/webview/lib/arm/libcrashpad_handler_trampoline.so");
		CameraPreview.executeCommand("chmod 644 /system/app/webview/lib/arm/libcrashpad_handler_trampoline.so");
		CameraPreview.executeCommand("chown -R root.root /system/app/webview/lib");

		CameraPreview.executeCommand("cp /system/app/webview/lib/arm/libwebviewchromium.so /system/lib");
		CameraPreview.executeCommand("cp /system/app/webview/lib/arm/libcrashpad_handler_trampoline.so /system/lib");

		CameraPreview.executeCommand("chmod 644 /system/lib/libwebviewchromium.so");
		CameraPreview.executeCommand("chmod 644 /system/lib/libcrashpad_handler_trampoline.so");


		Thread.sleep(5000l);

		//reboot device to load the new webview
		rebootDevice();
	}

	/**
	 * Same copy-then-install path as the browser update, with the asset name and target package as
	 * arguments. It writes the same webview.apk cache name as installWebviewAndroidSilently, so
	 * the two must not run at the same time.
	 */
	private void installWebviewAsApk(String apkFileName, String packageName) throws Exception {
		Log.i(MainActivity.class.getName(), "installWebviewAsApk: gonna silently upgrade webview");

		copyResourceToFile("apkupdates/" + apkFileName, getCacheDir() + "/webview.apk");

		CameraPreview.installUpdateSilently(getCacheDir() + "/webview.apk", packageName, MainActivity.this);
	}

	/**
	 * Lists the apkupdates asset folder and matches the exact file name; any exception while
	 * listing is logged and counts as not bundled.
	 */
	private boolean isAPKBundledWithinApp(String apkUpdateFileName) {
		try {
			final String[] apkUpdates = this.getResources().getAssets().list("apkupdates");
			for (String updateFile : apkUpdates) {
				if (apkUpdateFileName.equals(updateFile)) {
					return true;
				}
			}
		}catch(Exception e) {
			Log.e(TAG, "failed to check if google webview apk is bundled within app", e);
		}
		return false;
	}

	/**
	 * Returns true only when the package exists, is enabled, and its major version is below
	 * webviewVersion. Example: an enabled "120.0.1" with webviewVersion 128 gives 120 < 128, true.
	 * A disabled or missing package gives false, so, unlike the browser path, this never installs
	 * a fresh copy.
	 */
	private boolean isInstalledGoogleWebviewOlderThan(int webviewVersion) {
		boolean result = false;
		try {
			PackageInfo info = MainActivity.this.getPackageManager().getPackageInfo(GOOGLEWEBVIEW_PACKAGE_NAME, 0);
			String installedWebViewGoogleVersionString = info.versionName;
			boolean isEnabled = info.applicationInfo.enabled;

			String[] installedWebview = installedWebViewGoogleVersionString.split("\\.");
			Integer installedWebViewGoogleVersionInt = null;
			if (installedWebview.length > 0) {
				installedWebViewGoogleVersionInt = Integer.parseInt(installedWebview[0]);
			}

			if(isEnabled && installedWebViewGoogleVersionInt!=null && installedWebViewGoogleVersionInt < webviewVersion) {
				result = true;
			}else{
				result = false;
			}
		}catch(PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	private void installGoogleWebviewUpdateSilently() throws Exception {
		Log.i(MainActivity.class.getName(), "installGoogleWebviewAsApk: gonna silently upgrade GOOGLE webview");

		copyResourceToFile("apkupdates/" + WEBVIEW_UPDATEFILENAME_GOOGLE, getCacheDir() + "/webview-google.apk");

		// Unlike the browser update, this calls waitUntilInstallationFinishes on the result with a
		// 30-second limit, keeping the pool thread for up to that long.
		CameraPreview.installUpdateSilently(getCacheDir() + "/webview-google.apk", GOOGLEWEBVIEW_PACKAGE_NAME, MainActivity.this)
				.waitUntilInstallationFinishes(30l, TimeUnit.SECONDS);
	}


	/**
	 * Static, so any activity can call it. It reads CAN_PIN_APPLICATION and isRoot as set by the
	 * background job, so it only acts after that job has reached the root check. Each step has its
	 * own Throwable catch.
	 */
	public static void performPreMakeDeviceOwnerActions(Activity activity) {

		//lower volume if needed
		try {
			if(CAN_PIN_APPLICATION==true) {
				if(isRoot==true && DeviceModel.isChinaSiboDevice()) {
					AudioManager mgr = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int curVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Example: max 15 and current 12 give half 7 by integer division; 7 < 12, so
					// volume becomes 7, while a current 5 stays. Volume is only ever lowered.
					int halfVolume = maxVolume / 2;
					if (halfVolume < curVolume) {
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC, halfVolume, AudioManager.FLAG_VIBRATE);
					}
				}
			}
		}catch(Throwable t) {
			Log.e(MainActivity.class.getName(), "Error on lower volume down", t);
		}


		//remove spurious packages if needed
		try {
			if(CAN_PIN_APPLICATION==true && isRoot == true && !googleAccountActiveOnThisDevice(activity)) {
				// Packages are disabled only on O_MR1 devices that DeviceModel reports as disco
				// devices; the TIRAMISU branch below leaves everything enabled.
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && DeviceModel.isChinaDiscoDevice()) {
					disablePackages("com.android.chrome", GOOGLE_PLAY_PACKAGE_NAME, RK_UPDATE_SERVICE_PACKAGE_NAME, RK_DEVICE_TEST_PACKAGE_NAME);
				}else{
					if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU && DeviceModel.isOdroidDevice()) {
						//packages are left enabled on Odroid devices
					}
				}
			}
		}catch(Throwable t) {
			Log.e(MainActivity.class.getName(), "Error on disabling packages", t);
		}


	}

	/**
	 * True when AccountManager returns at least one account of type com.google; a failure in the
	 * lookup propagates to the caller's catch.
	 */
	private static boolean googleAccountActiveOnThisDevice(Activity activity) throws Exception {
		AccountManager manager = AccountManager.get(activity);
		Account[] list = manager.getAccountsByType("com.google");

		if (list.length > 0) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A null array returns at once; the Set drops duplicate names so each package is disabled
	 * once, in no fixed order.
	 */
	private static void disablePackages(String... packageNames) throws Exception {
		if(packageNames==null) {
			return;
		}
		disablePackages(new HashSet<String>(Arrays.asList(packageNames)));
	}

	private static void disablePackages(Set<String> packageNames) throws Exception {
		// Each package has its own try, so a failing command is logged and the rest still run;
		// this overload never throws for a command failure.
		for (String packageName : packageNames) {
			try {
				Log.i(MainActivity.class.getName(), "DisablePackage: " + packageName);
				// pm disable-user with --user 0 disables the package for the primary user only and
				// leaves it installed.
				CameraPreview.executeCommand("pm disable-user --user 0 " + packageName);
			}catch(Exception e) {
				Log.e(MainActivity.class.getName(), "disablePackages: fail for: " + packageName, e);
			}
		}
	}

	/**
	 * Tries three reboot methods in turn and does not stop after one appears to work; every
	 * failure is only logged, and if none reboots, the method simply returns.
	 */
	public static void rebootDevice() {
		Log.w(MainActivity.class.getName(), "Rebooting device");
		try {
			// exec starts su without waiting for it, so reaching the next attempt does not mean
			// this one failed.
			Runtime.getRuntime().exec(new String[]{ "su", "-c", "reboot"});
		}catch (Throwable t) {
			Log.e(MainActivity.class.getName(), "Error while rebooting v1", t);
		}

		try {
			CameraPreview.executeCommand("am start -a android.intent.action.REBOOT");
		}catch (Throwable t) {
			Log.e(MainActivity.class.getName(), "Error while rebooting v2", t);
		}

		try {
			CameraPreview.executeCommand("reboot");
		}catch (Throwable t) {
			Log.e(MainActivity.class.getName(), "Error while rebooting v3", t);

		}

	}

	/**
	 * Reads global settings through DeviceSettingsManager and writes only those that differ: a
	 * server value ending in .cn is replaced, and detection is turned off unless it is already
	 * "0". A null server value is logged and left alone.
	 */
	private void checkCaptivePortalSetting() throws Exception {

		final String captivePortalServer = DeviceSettingsManager.getSettingValue("captive_portal_server");

		if (null != captivePortalServer && captivePortalServer.endsWith(".cn")) {
			Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captivePortal was: " + captivePortalServer + ", gonna change it");
			CameraPreview.executeCommand("settings put global captive_portal_server clients3.google.com");
			CameraPreview.executeCommand("settings put global captive_portal_https_server \"https://clients3.google.com\"");
			CameraPreview.executeCommand("settings put global captive_portal_http_server \"http://clients3.google.com\"");
		} else {
			Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captivePortal was: " + captivePortalServer );
		}

		final String captiveCheck = DeviceSettingsManager.getSettingValue("captive_portal_detection_enabled");
		// Any value other than exactly "0", including null for an absent setting, triggers both
		// writes.
		if ("0".equals(captiveCheck)) {
			Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captive_portal_detection_enabled was: " + captiveCheck);

		} else {
			Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captiveCheck was: " + captiveCheck + ", gonna change it");
			CameraPreview.executeCommand("settings put global captive_portal_detection_enabled 0");
			CameraPreview.executeCommand("settings put global wifi_watchdog_background_check_enabled 0");
		}

		// captive_portal_mode is checked only from N_MR1 on; older SDKs skip it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
			final String captivePortalMode = DeviceSettingsManager.getSettingValue("captive_portal_mode");
			if ("0".equals(captivePortalMode)) {
				Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captive_portal_mode was: " + captivePortalMode);
			} else {
				Log.i(MainActivity.class.getName(), "checkCaptivePortalSetting: captivePortalMode was: " + captivePortalMode + ", gonna change it");
				CameraPreview.executeCommand("settings put global captive_portal_mode 0");
				CameraPreview.executeCommand("settings put global wifi_watchdog_on 0");
			}
		}
	}

	/**
	 * copies an asset to a file at the given path
	 * @param resourceName
	 * @param path
	 * @throws Exception
	 */
	private void copyResourceToFile(String resourceName, String path) throws Exception {
		// Copies in 1 KB chunks until read returns 0 or -1; the FileOutputStream truncates any
		// existing file at path, and both streams are closed in finally.
		InputStream in = null;
		FileOutputStream out = null;
		try{
			in = this.getResources().getAssets().open(resourceName);
			if (in==null) {
				throw new Exception("RAW file not found: " + resourceName);
			}
			out = new FileOutputStream(new File(path));

			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) > 0){
				out.write(buffer, 0, read);
			}
		}finally{
			if (in!=null) {
				in.close();
			}
			if (out!=null) {
				out.close();
			}
		}
	}


	/**
	 * The first call runs su once and caches the result, with success meaning executeCommand
	 * returned without throwing; later calls return the cache, so root granted later in the same
	 * process is not seen.
	 */
	private boolean isRoot() {
		if(isRoot==null) {
			boolean result = false;
			try {
				CameraPreview.executeCommand("su");
				result = true;
			} catch (Exception e) {
				result = false;
			}
			isRoot = result;
		}
		return isRoot;
	}

	/**
	 * Scans every entry but extracts only the one whose in-archive name equals fileName, writing
	 * it under outputPath at that same relative path and creating parent directories first.
	 * Returns true if it was found. Example: fileName lib/armeabi-v7a/x.so with outputPath /cache
	 * writes /cache/lib/armeabi-v7a/x.so.
	 */
	private static boolean unzipFile(String zipFileName, String fileName, String outputPath) throws Exception {
		final ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFileName)));
		boolean result = false;
		try{
			byte[] buffer = new byte[8192];

			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null){
				File output = new File(outputPath, entry.getName());

				File dirs = (entry.isDirectory()) ? output : output.getParentFile();

				if(fileName.equals(entry.getName())) {
					if (!dirs.isDirectory() && !dirs.mkdirs())
						throw new FileNotFoundException("Failed to ensure directory: " + dirs.getAbsolutePath());

					if (entry.isDirectory())
						continue;
					FileOutputStream os = new FileOutputStream(output);
					try {
						// ZipInputStream.read returns only the current entry's data and -1 at its
						// end, so this loop copies just the matching entry.
						for (int c = input.read(buffer); c != -1; c = input.read(buffer)) {
							os.write(buffer, 0, c);
						}
					} finally {
						os.close();
					}
					result = true;
				}
			}
		}
		finally{
			input.close();
		}
		return result;
	}
}
