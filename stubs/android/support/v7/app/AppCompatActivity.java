/*
 * Stand-in for the support library's AppCompatActivity, which the package registries used here
 * do not serve. It is a plain Activity: the app calls nothing of appcompat's own.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
