/*
 * Base class for the app's activities. In onCreate it loads the preferences, applies full-screen
 * mode, picks a theme from the font-size setting and works out three colours for subclasses. It
 * also creates the shared Common.ParsiCalendar on the current date when none exists yet, and sets
 * Common.IsInForeground. The events, about, settings and share menu items are handled here. Back
 * and up navigation all go to the subclass's returnBack.
 */
package quadavex.parsicalendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiDateException;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

    protected AppPreferences appPreferences;
    /**
     * The user's colour with the stored alpha. color is the same RGB fully opaque, and background
     * is a grey built from one stored level.
     */
    protected int colorDark;
    protected int color;
    protected int background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPreferences = new AppPreferences(this);

        // The window flags are set before super.onCreate, as the window is set up there.
        if (appPreferences.isFullScreen()) {
            Window window = this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        Common.loadingStart(this);

        String theme = appPreferences.getFontSize();
        // The font-size setting is compared without regard to case. "Small", "Large" and "Largest"
        // choose their themes, and any other value falls back to AppTheme_Default.
        setTheme(theme.equalsIgnoreCase("Small") ? R.style.AppTheme_Small : theme.equalsIgnoreCase("Large") ? R.style.AppTheme_Large : theme.equalsIgnoreCase("Largest") ? R.style.AppTheme_Largest : R.style.AppTheme_Default);

        colorDark = Color.argb(
                appPreferences.getColorAlpha(),
                appPreferences.getColorRed(),
                appPreferences.getColorGreen(),
                appPreferences.getColorBlue());
        color = Color.rgb(
                appPreferences.getColorRed(),
                appPreferences.getColorGreen(),
                appPreferences.getColorBlue());
        // The same level goes into every channel, so the default 35 gives rgb(35, 35, 35).
        background = Color.rgb(
                appPreferences.getColorBackground(),
                appPreferences.getColorBackground(),
                appPreferences.getColorBackground());

        try {
            // Built only when it is null, so the calendar type and date of the first activity to
            // run stay in place for later ones.
            if (Common.ParsiCalendar == null) {
                Common.ParsiCalendar = new ParsiCalendar(appPreferences.getCalendarType());
                Calendar now = Calendar.getInstance();
                Common.ParsiCalendar.goToGregorianDate(now);
            }
        } catch (ParsiDateException e) {
            e.printStackTrace();
        }

        Common.IsInForeground = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuListEvents:
                // Returns whatever Common.startActivity reports, as the handled result.
                return Common.startActivity(this, EventsActivity.class, Common.REQUEST_CODE_EVENTS_ACTIVITY);
            case R.id.menuAbout:
                return Common.startActivity(this, AboutActivity.class, Common.REQUEST_CODE_ABOUT_ACTIVITY);
            case R.id.menuSettings:
                return Common.startActivity(this, SettingsActivity.class, Common.REQUEST_CODE_SETTINGS_ACTIVITY);
            case R.id.menuShare:
                Common.shareTheApp(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes straight to returnBack, and its boolean result is thrown away.
        returnBack();
    }

    @Override
    public boolean onNavigateUp() {
        return returnBack();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return returnBack();
    }

    /**
     * Subclasses decide how to leave the screen. The boolean they return is the result of both
     * navigate-up handlers.
     */
    protected abstract boolean returnBack();
}
