package uno.dudou;

import android.app.Activity;
import android.os.Bundle;

import app.autofill.OpenAppClickListener;

/** The autofill service's settings screen: one button that opens the app. */
public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Clicking starts MainActivity, as settingsButtonOpensTheApp checks.
        findViewById(R.id.open_app).setOnClickListener(new OpenAppClickListener(this));
    }
}
