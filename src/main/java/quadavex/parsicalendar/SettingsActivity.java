package quadavex.parsicalendar;

import android.os.Bundle;

/**
 * Hosts SettingsFragment beside the colour preview. Leaving it restarts the app, so the day view
 * is built again with the changed settings.
 */
public class SettingsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Common.addToolbar(this, "Settings");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_fragment_container, new SettingsFragment())
                    .commit();
        }

        Common.setColor(background, findViewById(R.id.page));
    }

    @Override
    protected boolean returnBack() {
        Common.restartApp(this);
        finish();
        return true;
    }
}
