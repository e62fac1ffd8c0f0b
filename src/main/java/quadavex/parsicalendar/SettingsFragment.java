/*
 * Builds the settings screen from the preferences resource and wires each action preference to its
 * handler: a confirmed reset, a test notification, CSV backup and restore through the system
 * document picker, cloud restore, the battery optimization screen and account picking. Picker
 * results return through onActivityResult, keyed by the request codes in Common, and update the
 * matching preference summary. A shared-preference listener is created in onCreatePreferences but
 * registered only between onResume and onPause. On each change it refreshes every summary and the
 * color sample views, saves preferences to the cloud, and reacts to font size and calendar type
 * changes.
 */
package quadavex.parsicalendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.android.volley.VolleyError;
import com.google.android.gms.common.AccountPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Assigned in onCreatePreferences, which runs during onCreate and so before the first onResume
     * registers it; it is unregistered again in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    public SettingsFragment() { }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up below comes from this resource. The button blocks check for a
        // missing preference, but setSeekbarPreference and setPreferenceSummary require their keys
        // to be present.
        addPreferencesFromResource(  R.xml.preferences);

        // Each seek bar shows its current value in its title, for example "Red [120]", and the
        // title follows the bar as it moves.
        setSeekbarPreference(
                (SeekBarPreference)getPreferenceManager().findPreference("pref_colorRed"), "Red");
        setSeekbarPreference(
                (SeekBarPreference)getPreferenceManager().findPreference("pref_colorGreen"), "Green");
        setSeekbarPreference(
                (SeekBarPreference)getPreferenceManager().findPreference("pref_colorBlue"), "Blue");
        setSeekbarPreference(
                (SeekBarPreference)getPreferenceManager().findPreference("pref_colorAlpha"), "Alpha");
        setSeekbarPreference(
                (SeekBarPreference)getPreferenceManager().findPreference("pref_colorBackground"), "Background");

        Preference btnResetSettings = getPreferenceManager().findPreference("pref_resetSettings");
        if (btnResetSettings != null) {
            // The reset runs only from the dialog's Yes button; No and cancelling leave the
            // settings untouched.
            btnResetSettings.setOnPreferenceClickListener(preference -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm!");
                builder.setMessage("You are about to reset your settings. Do you really want to proceed?");
                builder.setCancelable(true);

                builder.setPositiveButton("Yes", (dialog, which) -> {
                    // After clearing the stored settings, starting the host activity's own intent
                    // and then finishing the current instance re-creates the screen, so every
                    // preference shows its reset value.
                    new AppPreferences(getContext()).reset();

                    startActivity(getActivity().getIntent());
                    getActivity().finish();
                });

                builder.setNegativeButton("No", (dialog, which) -> {});

                builder.show();

                // Returning true marks the click as handled.
                return true;
            });
        }

        Preference btnTestNotification = getPreferenceManager().findPreference("pref_testNotification");
        if (btnTestNotification != null) {
            btnTestNotification.setOnPreferenceClickListener(preference -> {

                try {
                    // The calendar type is stored as a string holding the enum's integer value,
                    // with SHENSHAI's value used when nothing is stored. A value that does not
                    // parse or does not map ends in the catch below, and then no notification is
                    // shown.
                    ParsiCalendarType calType = ParsiCalendarType.valueOf(
                            Integer.valueOf(preference.getSharedPreferences().getString("pref_calendarType",
                                    String.valueOf(ParsiCalendarType.SHENSHAI.getValue()))));

                    ParsiCalendar parsiCalendar = new ParsiCalendar(calType);
                    // Moving the calendar to today's Gregorian date makes the mah and roj names
                    // those of today.
                    parsiCalendar.goToGregorianDate(Calendar.getInstance());

                    // The title reads "<mah> mah, <roj> roj" and the text is the calendar type's
                    // name.
                    Common.showNotification(getContext(),
                            parsiCalendar.getMahName() + " mah, " + parsiCalendar.getRojName() + " roj",
                            parsiCalendar.getCalendarType().toString());
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            });
        }

        Preference btnBackup = getPreferenceManager().findPreference("pref_backup");
        if (btnBackup != null) {
            btnBackup.setOnPreferenceClickListener(preference -> {
                Calendar calendar = Calendar.getInstance();
                // The name is stamped to the minute: ParsiCalendarEvents_, then twelve digits for
                // year, month, day, hour and minute, then .csv.
                String fileName = "ParsiCalendarEvents_" +
                        new SimpleDateFormat("yyyyMMddHHmm").format(calendar.getTime()) + ".csv";
                // The user chooses where to save. The chosen Uri arrives in onActivityResult under
                // REQUEST_CODE_FILE_SAVE, where the events are written to it.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(intent, Common.REQUEST_CODE_FILE_SAVE);

                return true;
            });
        }

        Preference btnRestore = getPreferenceManager().findPreference("pref_restore");
        if (btnRestore != null) {
            btnRestore.setOnPreferenceClickListener(preference -> {
                // The chosen file's Uri comes back in onActivityResult under
                // REQUEST_CODE_FILE_OPEN, where the events are read from it.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, Common.REQUEST_CODE_FILE_OPEN);

                return true;
            });
        }

        Preference btnRestoreFromCloud = getPreferenceManager().findPreference("pref_restore_from_cloud");
        if (btnRestoreFromCloud != null) {
            btnRestoreFromCloud.setOnPreferenceClickListener(preference -> {

                Context context = getContext();
                // The restore uses the stored account and reports back through the callback. The
                // response text becomes the count in the summary, for example "5 events restored";
                // an error sets a failure message instead.
                Filer.restoreEvents(getContext(),
                        new AppPreferences(context).getUserAccount(), new Filer.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                btnRestoreFromCloud.setSummary(response + " events restored");
                            }

                            @Override
                            public void onError(VolleyError error) {
                                btnRestoreFromCloud.setSummary("Failed to restore events");
                            }
                        });

                return true;
            });
        }

        Preference btnBatteryOptimization = getPreferenceManager().findPreference("pref_batteryOptimization");
        if (btnBatteryOptimization != null) {
            btnBatteryOptimization.setOnPreferenceClickListener(preference -> {
                try {
                    // The ignore-battery-optimization settings screen exists only from Android M
                    // (API 23). If no activity handles the intent, the catch disables the
                    // preference and explains why.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                }
                catch (Exception e){
                    preference.setSummary("This option is not available on your device");
                    preference.setEnabled(false);
                    e.printStackTrace();
                }

                return true;
            });
        }

        Preference btnUserAccount = getPreferenceManager().findPreference("pref_userAccount");
        if (btnUserAccount != null) {
            btnUserAccount.setOnPreferenceClickListener(preference -> {
                try {
                    // Opens the account chooser; the picked account name comes back in
                    // onActivityResult under REQUEST_CODE_ACCOUNT_PICKER.
                    Intent intent = AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions());
                    startActivityForResult(intent, Common.REQUEST_CODE_ACCOUNT_PICKER);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            });
        }

        // Runs for any preference change while registered, in this order: refresh the summaries,
        // save to the cloud, then act on the specific key.
        preferenceChangeListener =
                (sharedPreferences, key) -> {
                    setPreferenceSummary();

                    // Every change is also saved to the cloud under the stored account.
                    AppPreferences appPreferences = new AppPreferences(getContext());
                    Filer.savePreferences(getContext(), appPreferences.getUserAccount(), appPreferences);

                    // A null key names no single preference, so only the shared steps above run.
                    if (key == null) return;

                    // A font size change restarts the host activity with its own intent, so the
                    // screen is rebuilt at the new size.
                    if (key.equals("pref_fontSize")) {
                        startActivity(getActivity().getIntent());
                        getActivity().finish();
                    }
                    else if (key.equals("pref_calendarType")){
                        try{
                            // The shared Common.ParsiCalendar is swapped for the new type while
                            // keeping the same day. The current date is read as Gregorian before
                            // the old calendar is replaced, and the new one is then moved to that
                            // date.
                            ParsiCalendarType calType = ParsiCalendarType.valueOf(
                                    Integer.valueOf(sharedPreferences.getString("pref_calendarType",
                                            String.valueOf(ParsiCalendarType.SHENSHAI.getValue()))));

                            Calendar today = Common.ParsiCalendar.toGregorianCalendar();
                            Common.ParsiCalendar = new ParsiCalendar(calType);
                            Common.ParsiCalendar.goToGregorianDate(today);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns here and changes nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case Common.REQUEST_CODE_FILE_OPEN:
                Preference fPref = getPreferenceManager().findPreference("pref_restore");
                if (data != null) {
                    Uri uri = data.getData();
                    Log.i("SettingsFragment", "Uri: " + uri.toString());
                    // The value from Common.restoreEvents is shown as the count, for example "12
                    // events restored".
                    fPref.setSummary(Common.restoreEvents(getActivity(), uri) + " events restored");
                }
                break;

            case Common.REQUEST_CODE_FILE_SAVE:
                Preference btnBackup = getPreferenceManager().findPreference("pref_backup");
                if (data != null) {
                    Uri backupUri = data.getData();
                    // The summary shows "Successful" or "Try Again" depending on whether
                    // Common.backupEvents reports success.
                    if (Common.backupEvents(getActivity(), backupUri, null))
                        btnBackup.setSummary("Successful");
                    else
                        btnBackup.setSummary("Try Again");
                }
                break;

            case Common.REQUEST_CODE_ACCOUNT_PICKER:
                Preference btnUserAccount = getPreferenceManager().findPreference("pref_userAccount");
                if (data != null) {
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // Stores the picked account name and sets pref_firstRun back to true, then
                    // restarts the whole app.
                    new AppPreferences(getContext()).put("pref_userAccount", email);
                    new AppPreferences(getContext()).put("pref_firstRun", true);

                    btnUserAccount.setSummary(email);

                    Common.restartApp(getContext());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is paused, changes do not trigger the listener. Refreshing the
        // summaries on resume picks up any values changed in the meantime.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        setPreferenceSummary();
    }
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Sets the title to "<baseLabel> [<value>]" and keeps it current through a change listener.
     */
    private void setSeekbarPreference(SeekBarPreference seekBarPreference, String baseLabel) {

        seekBarPreference.setTitle(
                baseLabel + " [" + seekBarPreference.getValue() + "]");

        // The new value arrives as an Object and is converted through its string form to an
        // Integer. Returning true lets the preference store it.
        seekBarPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            seekBarPreference.setTitle(
                    baseLabel + " [" + Integer.valueOf(String.valueOf(newValue)) + "]");

            return true;
        });
    }

    private void setPreferenceSummary(){
        // The stored string is used as an index into calendarTypeEntries, so it must parse to a
        // valid index. The default "0" selects the first entry.
        Preference pCalType = findPreference("pref_calendarType");
        String[] calTypes = getResources().getStringArray(R.array.calendarTypeEntries);
        String calTypeIndex = getPreferenceScreen().getSharedPreferences().getString("pref_calendarType", "0");
        pCalType.setSummary(calTypes[Integer.parseInt(calTypeIndex)]);

        Preference pNotifyToday = findPreference("pref_notifyToday");
        pNotifyToday.setSummary(getPreferenceScreen().getSharedPreferences().getBoolean("pref_notifyToday", true) ?
                "Show mah and roj notification every morning" : "Do not show mah and roj notification every morning");

        Preference pNotifyEvents = findPreference("pref_notifyEvents");
        pNotifyEvents.setSummary(getPreferenceScreen().getSharedPreferences().getBoolean("pref_notifyEvents", true) ?
                "Show notifications for events" : "Do not show notifications for events");

        Preference pNotifyPreEvents = findPreference("pref_notifyPreEvents");
        pNotifyPreEvents.setSummary(getPreferenceScreen().getSharedPreferences().getBoolean("pref_notifyPreEvents", true) ?
                "Show notifications for events one day prior" : "Do not show notifications for events one day prior");

        Preference pFullScreen = findPreference("pref_fullScreen");
        // Joining the prefix with "un app in full screen" gives either "Run app in full screen" or
        // "Do not run app in full screen".
        pFullScreen.setSummary((getPreferenceScreen().getSharedPreferences().getBoolean("pref_fullScreen", false)
                ? "R" : "Do not r") + "un app in full screen");

        Preference pDefaultView = findPreference("pref_defaultToMonthView");
        boolean defaultToMonthView = getPreferenceScreen().getSharedPreferences().getBoolean("pref_defaultToMonthView", false);
        pDefaultView.setSummary("App will start in " + (defaultToMonthView ? "month" : "day") + " view");

        Preference p24hourFormat = findPreference("pref_24hour");
        boolean show24Hours = getPreferenceScreen().getSharedPreferences().getBoolean("pref_24hour", true);
        p24hourFormat.setSummary("Show time in " + (show24Hours ? "24" : "12") + " hour format");

        Preference pFontSize = findPreference("pref_fontSize");
        String fontSize = getPreferenceScreen().getSharedPreferences().getString("pref_fontSize", "");
        pFontSize.setSummary(fontSize);

        // Each value is used directly as a 0–255 color channel. The defaults are black with alpha
        // 200; a background of 240, for example, gives the light grey rgb(240, 240, 240).
        int colorRed = getPreferenceScreen().getSharedPreferences().getInt("pref_colorRed", 0);
        int colorGreen = getPreferenceScreen().getSharedPreferences().getInt("pref_colorGreen", 0);
        int colorBlue = getPreferenceScreen().getSharedPreferences().getInt("pref_colorBlue", 0);
        int colorAlpha = getPreferenceScreen().getSharedPreferences().getInt("pref_colorAlpha", 200);
        int colorBackground = getPreferenceScreen().getSharedPreferences().getInt("pref_colorBackground", 0);

        // to find it's activity you have to use getActivity()!
        getActivity().findViewById(R.id.layoutDateSample).setBackgroundColor(
                Color.rgb(colorBackground, colorBackground, colorBackground));
        // The header sample uses the opaque color. The two date button samples use the same color
        // with the alpha channel, so an alpha of 200 out of 255 is about 78% opaque.
        getActivity().findViewById(R.id.mainViewHeaderSample).setBackgroundColor(
                Color.rgb(colorRed, colorGreen, colorBlue));
        getActivity().findViewById(R.id.btnDateLSample).setBackgroundColor(
                Color.argb(colorAlpha, colorRed, colorGreen, colorBlue));
        getActivity().findViewById(R.id.btnDateRSample).setBackgroundColor(
                Color.argb(colorAlpha, colorRed, colorGreen, colorBlue));

        Preference swapRojMah = findPreference("pref_swapRojMah");
        String swapRojMahSummary = "Swap the position of Roj and Mah on the calendar";
        swapRojMah.setSummary(swapRojMahSummary);

        Preference showYear = findPreference("pref_showYear");
        boolean isShow = getPreferenceScreen().getSharedPreferences().getBoolean("pref_showYear", true);
        String showYears = isShow ? "Show" : "Hide";
        showYear.setSummary(showYears.concat(" 'Year' on the calendar"));

        Preference showSal = findPreference("pref_showSal");
        isShow = getPreferenceScreen().getSharedPreferences().getBoolean("pref_showSal", true);
        String showSals = isShow ? "Show" : "Hide";
        showSal.setSummary(showSals.concat(" 'Saal' on the calendar"));

        Preference showVar = findPreference("pref_showVar");
        isShow = getPreferenceScreen().getSharedPreferences().getBoolean("pref_showVar", true);
        String showVars = isShow ? "Show" : "Hide";
        showVar.setSummary(showVars.concat(" 'Var' on the calendar"));

        Preference showGah = findPreference("pref_showGah");
        isShow = getPreferenceScreen().getSharedPreferences().getBoolean("pref_showGah", true);
        String showGahs = isShow ? "Show" : "Hide";
        showGah.setSummary(showGahs.concat(" 'Gah' on the calendar"));

        Preference showChog = findPreference("pref_showChog");
        isShow = getPreferenceScreen().getSharedPreferences().getBoolean("pref_showChog", true);
        String showChogs = isShow ? "Show" : "Hide";
        showChog.setSummary(showChogs.concat(" 'Chog' on the calendar"));

        Preference pAccounts = findPreference("pref_userAccount");
        String account = getPreferenceScreen().getSharedPreferences().getString("pref_userAccount", "");
        pAccounts.setSummary(account);

        // The summary says whether the app is exempt from battery optimization. Before Android M,
        // or if the check throws, the preference is disabled with an explanation.
        Preference pBatteryOptimization = findPreference("pref_batteryOptimization");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                String packageName = getContext().getPackageName();
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

                pBatteryOptimization.setSummary(pm != null && !pm.isIgnoringBatteryOptimizations(packageName) ?
                        "Disable optimization if notifications are not working" : "Battery optimization is disabled");
            }
            catch (Exception e){
                pBatteryOptimization.setSummary("This option is not available on your device");
                pBatteryOptimization.setEnabled(false);
            }
        }
        else {
            pBatteryOptimization.setSummary("This option is not available on your device");
            pBatteryOptimization.setEnabled(false);
        }
    }
}
