/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's CordovaActivity extends.
 * The real class needs resources and R classes merged from a dozen AARs, which this build cannot do;
 * plain Activity behaviour is all the app uses.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
