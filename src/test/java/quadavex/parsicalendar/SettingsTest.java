/*
 * Robolectric tests of the settings and about screens. Most tests call start() first; they then
 * change preferences through the fragment as a user would and check the effects on
 * Common.ParsiCalendar, the stored prefs, the colour preview, the notifications, the cloud copy on
 * the local server and the restart of the app. The account test depends on its order: picking the
 * account comes first, and only then are preference changes and events stored under that account
 * and restored from it.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class SettingsTest extends AppTestBase {

    private SettingsActivity activity;
    private SettingsFragment fragment;

    /**
     * idle() runs pending main-thread work before the fragment is looked up. Without it,
     * findFragmentById could return null. JUnit makes a new instance for each test, so these
     * fields start empty each time.
     */
    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }

    /**
     * Because of the generic return type, callers can assign the preference to the type they need
     * without a cast; a wrong type fails with a ClassCastException at the assignment.
     */
    private <T extends Preference> T find(PreferenceFragmentCompat fragment, String key) {
        return fragment.findPreference(key);
    }

    @Test
    public void calendarTypeChangeKeepsTheSameDay() throws Exception {
        start();
        Calendar day = Calendar.getInstance();
        // The date is 21 March 2025 at 12:00 (Calendar.set takes year, month, day of month, hour
        // of day and minute).
        day.set(2025, Calendar.MARCH, 21, 12, 0);
        Common.ParsiCalendar.goToGregorianDate(day);

        ListPreference type = find(fragment, "pref_calendarType");
        // Setting the value to "1" selects Fasli. The calendar keeps Gregorian day 21, which in
        // Fasli is mah 1, roj 1, and the summary and the stored pref follow the change.
        type.setValue("1");
        assertEquals(ParsiCalendarType.FASLI, Common.ParsiCalendar.getCalendarType());
        assertEquals(21, Common.ParsiCalendar.get(ParsiCalendar.DATE));
        assertEquals(1, Common.ParsiCalendar.get(ParsiCalendar.MAH));
        assertEquals(1, Common.ParsiCalendar.get(ParsiCalendar.ROJ));
        assertEquals("Fasli", type.getSummary().toString());
        assertEquals(ParsiCalendarType.FASLI, prefs().getCalendarType());

        // Leaving the settings restarts the app so the day view is built anew.
        activity.onBackPressed();
        assertEquals(LicenseCheckActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void coloursPaintThePreviewAndResetRestoresTheDefaults() {
        start();
        SeekBarPreference red = find(fragment, "pref_colorRed");
        // The title shows the slider's value in brackets. The default is 101, which the reset
        // later restores.
        assertEquals("Red [101]", red.getTitle().toString());
        red.setValue(200);
        // The preview shows the colour built from the three sliders. Here green and blue are 0, so
        // red 200 gives Color.rgb(200, 0, 0).
        assertEquals(Color.rgb(200, 0, 0), ((ColorDrawable) activity.findViewById(R.id.mainViewHeaderSample).getBackground()).getColor());
        SwitchPreferenceCompat hour24 = find(fragment, "pref_24hour");
        hour24.setChecked(false);
        assertEquals("Show time in 12 hour format", hour24.getSummary().toString());

        // Reset first asks for confirmation in an AlertDialog. The positive button confirms it,
        // and idle() lets the reset apply before the prefs are read.
        find(fragment, "pref_resetSettings").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(101, prefs().getColorRed());
        assertTrue(prefs().isShow24hourFormat());
    }

    @Test
    public void testNotificationShowsTodaysMahAndRoj() throws Exception {
        start();
        // A click posts exactly one notification, with the same "<mah> mah, <roj> roj" title as
        // the daily notification. "android.title" is the value of Notification.EXTRA_TITLE.
        find(fragment, "pref_testNotification").performClick();
        ParsiCalendar now = new ParsiCalendar(ParsiCalendarType.SHENSHAI).goToGregorianDate(Calendar.getInstance());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(now.getMahName() + " mah, " + now.getRojName() + " roj",
                shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void thePickedAccountIsStoredAndTheCloudCopyFollowsIt() throws Exception {
        startServer();
        start();
        find(fragment, "pref_userAccount").performClick();
        // The account picker is started for a result. Since no picker runs here, its reply is
        // passed straight to onActivityResult, with "authAccount" being the key that
        // AccountManager uses for the account name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        fragment.onActivityResult(Common.REQUEST_CODE_ACCOUNT_PICKER, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));
        assertEquals("user@example.com", prefs().getUserAccount());
        assertEquals("user@example.com", find(fragment, "pref_userAccount").getSummary().toString());
        // Choosing an account restarts the app through LicenseCheckActivity.
        assertEquals(LicenseCheckActivity.class.getName(), nextActivity(activity).getComponent().getClassName());

        // Each change is saved to the cloud under the account.
        ((SwitchPreferenceCompat) find(fragment, "pref_showChog")).setChecked(false);
        // Both the file and its contents are polled, because the upload can arrive after the
        // switch changes. The preferences are stored as JSON under the account as ".preferences".
        waitFor(() -> server.get("user@example.com", ".preferences") != null
                && new String(server.get("user@example.com", ".preferences"), StandardCharsets.UTF_8).contains("\"showChog\":false"));

        // Leaving the event screen stores the events under the account; they come back into an empty database.
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        ((TextInputEditText) add.findViewById(R.id.txtEventDetails)).setText("Navroz");
        shadowOf(add).clickMenuItem(R.id.menuSaveEvent);
        waitFor(() -> server.get("user@example.com", "events.csv") != null);
        // The saved event is uploaded as CSV, with each field quoted, starting with its details
        // "Navroz" and then "0".
        assertTrue(new String(server.get("user@example.com", "events.csv"), StandardCharsets.UTF_8).startsWith("\"Navroz\",\"0\""));
        // The only event is deleted so that the restore fills an empty database, which makes the
        // count of 1 meaningful.
        db().deleteEvent(db().getAllEvents().get(0).getEventId());
        Preference restore = find(fragment, "pref_restore_from_cloud");
        restore.performClick();
        // The summary stays null until the restore has finished, and then reports the number of
        // events read back.
        waitFor(() -> restore.getSummary() != null);
        assertEquals("1 events restored", restore.getSummary().toString());
        assertEquals("Navroz", db().getAllEvents().get(0).getDetails());
    }

    @Test
    public void aboutShowsTheVersionAndWritesToTheDeveloper() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat aboutFragment = (PreferenceFragmentCompat) about.getSupportFragmentManager()
                .findFragmentById(R.id.about_fragment_container);
        assertEquals("3.5.0", find(aboutFragment, "pref_about_app_version").getSummary().toString());
        find(aboutFragment, "pref_about_dev_email").performClick();
        Intent email = nextActivity(about);
        assertNotNull(email);
        // The email intent's data string contains "to=" followed by the address from
        // R.string.email.
        assertTrue(email.getDataString().contains("to=" + about.getString(R.string.email)));
        // With no store app the review tells so.
        shadowOf(app).checkActivities(true);
        find(aboutFragment, "pref_about_app_review").performClick();
        assertEquals("No app can open the store page", ShadowToast.getTextOfLatestToast());
    }
}
