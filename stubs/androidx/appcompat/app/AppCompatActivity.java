// Stand-in for androidx.appcompat's AppCompatActivity, which can't be linked here without
// the resources of appcompat and a dozen AndroidX libraries. A plain Activity, no members.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
