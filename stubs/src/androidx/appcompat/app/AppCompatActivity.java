/* Stand-in for androidx.appcompat.app.AppCompatActivity (stubs/): a plain framework Activity;
 * no AppCompat theming, action bar or view inflation. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public AppCompatActivity() {
        super();
    }
}
