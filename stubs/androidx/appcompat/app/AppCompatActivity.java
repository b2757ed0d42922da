package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity: its resources don't link with Debian's aapt and its
 * classes can't run without them, so here it is a plain Activity.
 */
public class AppCompatActivity extends Activity {
}
