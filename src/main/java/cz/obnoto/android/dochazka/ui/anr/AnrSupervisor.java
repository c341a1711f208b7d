/*
 * Watches the Android main thread for hangs by posting a callback to it through a main-looper
 * Handler from a background thread, then waiting on a latch for that callback to run. After a
 * 60-second start delay, each round posts a fresh AnrUiCallback and waits up to 10 seconds for it.
 * If the callback has not run by then, the thread builds a dump of every thread's stack and a
 * process list from "top -n 1". It saves them to a file in Downloads, posts them to a remote
 * error-report endpoint and logs them, and on some device models it reboots. It then blocks until
 * the callback finally runs, sleeps 5 seconds and repeats. startMonitoring and stopMonitoring
 * share one AtomicReference, so at most one monitor thread is held at a time.
 */
package cz.obnoto.android.dochazka.ui.anr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravalio.CameraPreview;

import cz.obnoto.android.dochazka.ui.DeviceModel;
import cz.obnoto.android.dochazka.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONStringer;

public class AnrSupervisor {
    private static final String TAG = "AnrSupervisor";

    /**
     * Delay in milliseconds before the first check, so the first 60 seconds after start are never
     * reported.
     */
    private static final long INITIAL_DELAY = 60_000;

    private final Context context;
    /**
     * Holds the running monitor thread or null; compareAndSet and getAndSet keep concurrent start
     * and stop calls from registering two threads.
     */
    private final AtomicReference<AnrThread> threadRef = new AtomicReference<>();

    public AnrSupervisor(Context context) {
        this.context = Objects.requireNonNull(context);
    }

    public void startMonitoring() {
        AnrThread thread = new AnrThread();

        // Only starts the thread if none is registered; otherwise the new thread object is dropped
        // unstarted, so a repeated call does nothing.
        if (threadRef.compareAndSet(null, thread)) {
            thread.start();
        }
    }

    public void stopMonitoring() {
        // Clears the reference before interrupting, so a following startMonitoring can register a
        // new thread. The interrupt breaks the sleep or await in run with InterruptedException,
        // which ends the loop quietly.
        AnrThread thread = threadRef.getAndSet(null);

        if (thread != null) {
            thread.interrupt();
        }
    }

    private class AnrThread extends Thread {
        /**
         * Pause in milliseconds between the end of one check and the next post.
         */
        public static final long CHECK_INTERVAL = 5_000;

        /**
         * Callbacks posted here run on the UI thread, queued behind whatever it is already doing,
         * so a late run means the main thread was busy or blocked.
         */
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        public AnrThread() {
        }

        @Override
        public void run() {
            try {
                // no monitoring during initialization
                sleep(INITIAL_DELAY);

                while (!isInterrupted()) {
                    // A new callback is needed each round because its latch counts down only once.
                    AnrUiCallback anrUiCallback = new AnrUiCallback();
                    mainThreadHandler.post(anrUiCallback);
                    // False means the main thread did not run the callback within 10 seconds.
                    if (!anrUiCallback.awaitInvocation(10, TimeUnit.SECONDS)) {
                        // not invoked within 10 seconds
                        String dumpString = getThreadOverview();
                        String processOverview = getProcessList();
                        saveDumpToFile(dumpString, processOverview);
                        sendDumpToServer(dumpString, processOverview);

                        Log.e(TAG, dumpString);
                        Log.e(TAG, processOverview);

                        // Reboot only happens on these device models, after a one-second pause.
                        if (DeviceModel.isChinaSiboDevice() || DeviceModel.isChinaDiscoDevice() || DeviceModel.isOdroidDevice()) {
                            sleep(1000);
                            rebootDevice();
                        }

                        // wait until the main thread recovers before checking again
                        anrUiCallback.awaitInvocation();
                    }

                    sleep(CHECK_INTERVAL);
                }
            } catch (Throwable t) {
                // exception ignored on interrupt
                if (!(t instanceof InterruptedException)) {
                    // other error during the monitoring, simply restart it
                    Log.e(TAG, "ANR supervisor thread failed", t);

                    // This restart goes through the outer supervisor. stopMonitoring clears the
                    // reference to this failing thread and interrupts it while it is already
                    // leaving run, and startMonitoring registers and starts a replacement that
                    // begins again with the 60-second delay.
                    stopMonitoring();
                    startMonitoring();
                }
            }
        }

        /**
         * Renders the stacks into an in-memory buffer through a PrintStream and decodes the bytes
         * with the platform default charset.
         */
        private String getThreadOverview() {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(outstr);
            printThreadOverview(out);
            return new String(outstr.toByteArray());
        }

        private void printThreadOverview(PrintStream out) {
            Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();

            out.println("Process map:");

            // dump the stack traces
            //noinspection Convert2streamapi
            for (Thread thread : stackTraces.keySet()) {
                // Threads with an empty stack are left out of the dump.
                if (stackTraces.get(thread).length > 0) {
                    printThreadOverview(out, Locale.getDefault(), thread, stackTraces.get(thread));
                    out.println();
                }
            }
        }

        private void printThreadOverview(PrintStream out, Locale locale, Thread thread, StackTraceElement[] stackTraceElements) {
            // Produces lines such as "\tmain (BLOCKED)" followed by one
            // "\t\tClass.method(File.java:42)" line per frame.
            out.println(String.format(locale, "\t%s (%s)", thread.getName(), thread.getState()));
            for (StackTraceElement traceElement : stackTraceElements) {
                out.println(String.format(locale, "\t\t%s.%s(%s:%d)", traceElement.getClassName(), traceElement.getMethodName(), traceElement.getFileName(), traceElement.getLineNumber()));
            }
        }

        private String getProcessList() {
            try {
                // On failure the error text is returned instead, so the file and report still
                // carry a process section.
                return CameraPreview.executeCommand("top -n 1");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get process list", e);
                return "Failed to get process list: " + e;
            }
        }

        private void saveDumpToFile(String threadDump, String processList) {
            try {
                // Nothing is written when external storage is not mounted.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return;
                }

                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File logFile = new File(downloadsDir, "anr-app.txt");
                // FileWriter without append replaces the file, so only the latest hang is kept in
                // anr-app.txt.
                try (FileWriter writer = new FileWriter(logFile)) {
                    writer.write("ANR info " + new Date() + "\n");
                    writer.write(threadDump);
                    writer.flush();

                    writer.write("\n=============== Process list ===============\n");
                    writer.write(processList);
                    writer.flush();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to save process overview to file", e);
            }
        }

        private void sendDumpToServer(String threadDump, String processList) {

            HttpURLConnection connection = null;
            try {
                // The app's versionName goes into the "aid" field below.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                String deviceModel = Build.MANUFACTURER + ";" + Build.MODEL;
                // The error record is a JSON object whose "msg" combines the thread dump and
                // process list, with device details taken from Build.
                JSONStringer jsonError = new JSONStringer()
                        .object()
                        .key("msg").value(threadDump + "\n\n\n" + processList)
                        .key("dis").value("cordova-clock")
                        .key("deviceModel").value(deviceModel)
                        .key("devicePlatform").value("Android")
                        .key("deviceVersion").value(Build.DEVICE)
                        .key("aid").value(pInfo.versionName + ",Android")
                        .key("hid").value("unknown, Android, " + deviceModel + ", " + Build.DEVICE)
                        .key("tid").value("unknown")
                        .endObject();


                // The JSON travels as the form field additionalParams, beside tenantId and
                // hardwareId fixed to "unknown".
                Map<String, String> jsonRequest = new HashMap<>();
                jsonRequest.put("tenantId", "unknown");
                jsonRequest.put("hardwareId", "unknown");
                jsonRequest.put("additionalParams", jsonError.toString());

                // Encoded as UTF-8 bytes; their count, not the character count, sets
                // Content-Length.
                byte[] postData = encodeAsUrlParameters(jsonRequest).getBytes(StandardCharsets.UTF_8);

                URL url = new URL("https://api.example/system/api/login/reportError");
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                try(DataOutputStream os = new DataOutputStream(connection.getOutputStream())) {
                    os.write(postData);
                    os.flush();
                }

                // Reading the status completes the exchange; any status other than 200 is thrown
                // and ends up logged by the catch below.
                int responseCode = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK != responseCode) {
                    throw new IllegalStateException("Failed to execute rest api request: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to save process overview to file", e);
            } finally {
                // Disconnect runs whether the request succeeded or threw; an error from disconnect
                // itself is swallowed.
                if (connection != null) {
                    //noinspection CatchMayIgnoreException
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Builds a form body such as {a=1, b=x y} -> "a=1&b=x+y", with URLEncoder turning spaces
         * into '+'. Pair order follows the map's iteration order, and an empty map gives "".
         */
        private String encodeAsUrlParameters(Map<String, String> params) throws UnsupportedEncodingException {
            StringBuilder postData = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    postData.append("&");
                }
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append("=");
                postData.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }

            return postData.toString();
        }

        /**
         * Errors are only logged, so a failed reboot does not end the monitoring loop.
         */
        private void rebootDevice() {
            try {
                MainActivity.rebootDevice();
            } catch (Exception e) {
                Log.e(TAG, "Failed to reboot device", e);
            }
        }
    }

    /**
     * One-shot signal: the main thread counts the latch down when it runs the callback, and the
     * monitor thread waits on it.
     */
    private static class AnrUiCallback implements Runnable {
        private final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void run() {
            latch.countDown();
        }

        public boolean awaitInvocation(long time, TimeUnit unit) throws InterruptedException {
            return latch.await(time, unit);
        }

        /**
         * Waits without a timeout, so the monitor stays parked until the main thread recovers or
         * the thread is interrupted.
         */
        public void awaitInvocation() throws InterruptedException {
            latch.await();
        }
    }
}
