/*
 * Wraps the app's default SharedPreferences. The constructor reads each stored setting once into a
 * field, with a default for any missing key, and the getters return those cached values. Each put
 * writes one key, commits it at once, reloads the preferences handle and passes this instance to
 * Filer.savePreferences with the user account. Writes do not update the cached fields, so a new
 * AppPreferences must be built to see a changed value. toJson turns the cached fields into JSON
 * with Gson, leaving out the key constants, the context and the preferences handle.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.preference.PreferenceManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quadavex.library.ParsiCalendarType;

public class AppPreferences {

    /**
     * Key names in SharedPreferences. toJson skips any field whose name begins with PREF_.
     */
    public static final String PREF_USER_ACCOUNT = "pref_userAccount";
    public static final String PREF_BILLER = "pref_biller";
    public static final String PREF_BACKUP = "pref_backup";
    public static final String PREF_RESTORE = "pref_restore";
    public static final String PREF_FIRST_RUN = "pref_firstRun";
    public static final String PREF_NOTIFY_TODAY = "pref_notifyToday";
    public static final String PREF_NOTIFY_EVENTS = "pref_notifyEvents";
    public static final String PREF_NOTIFY_PREEVENTS = "pref_notifyPreEvents";
    public static final String PREF_BATTERY_OPTIMIZATION = "pref_batteryOptimization";
    public static final String PREF_TEST_NOTIFICATION = "pref_testNotification";
    public static final String PREF_FULL_SCREEN = "pref_fullScreen";
    public static final String PREF_DEFAULT_TO_MONTH_VIEW = "pref_defaultToMonthView";
    public static final String PREF_24HOUR = "pref_24hour";
    public static final String PREF_CALENDAR_TYPE = "pref_calendarType";
    public static final String PREF_FONT_SIZE = "pref_fontSize";
    public static final String PREF_COLOR_RED = "pref_colorRed";
    public static final String PREF_COLOR_GREEN = "pref_colorGreen";
    public static final String PREF_COLOR_BLUE = "pref_colorBlue";
    public static final String PREF_COLOR_ALPHA = "pref_colorAlpha";
    public static final String PREF_COLOR_BACKGROUND = "pref_colorBackground";
    public static final String PREF_RESET_SETTINGS = "pref_resetSettings";
    public static final String PREF_SWAP_ROJ_MAH = "pref_swapRojMah";
    public static final String PREF_SHOW_YEAR = "pref_showYear";
    public static final String PREF_SHOW_SAL = "pref_showSal";
    public static final String PREF_SHOW_VAR = "pref_showVar";
    public static final String PREF_SHOW_GAH = "pref_showGah";
    public static final String PREF_SHOW_CHOG = "pref_showChog";
    public static final String PREF_IS_LICENSED = "pref_isLicensed";
    public static final String PREF_ALLOW_SERVICE = "pref_allowService";
    public static final String PREF_LICENSE_EXPIRY = "pref_licenseExpiry";
    public static final String PREF_RESTORE_FROM_CLOUD = "pref_restore_from_cloud";

    /**
     * The handle is replaced after every commit. The context is kept to reload it and to save the
     * preferences through Filer.
     */
    private SharedPreferences preferences;
    private Context context;

    private boolean firstRun;
    private ParsiCalendarType calendarType;
    private boolean notifyToday;
    private boolean notifyEvents;
    private boolean notifyPreEvents;
    private boolean fullScreen;
    private boolean defaultToMonthView;
    private boolean show24hourFormat;
    private String fontSize;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private int colorAlpha;
    private int colorBackground;
    private boolean swapRojMah;
    private boolean showYear;
    private boolean showSal;
    private boolean showVar;
    private boolean showGah;
    private boolean showChog;
    private String userAccount;
    private String biller;
    private boolean isLicensed;
    /**
     * Milliseconds since the epoch, read with a default of 0.
     */
    private Long licenseExpiry;
    private boolean allowService;

    public AppPreferences(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        firstRun = preferences.getBoolean(PREF_FIRST_RUN, true);
        // The calendar type is stored as a string holding its integer value, with Shenshai's value
        // as the default. A stored string that is not a number makes Integer.valueOf throw
        // NumberFormatException, and the constructor fails.
        calendarType = ParsiCalendarType.valueOf(Integer.valueOf(
                preferences.getString(PREF_CALENDAR_TYPE, String.valueOf(ParsiCalendarType.SHENSHAI.getValue()))));
        notifyToday = preferences.getBoolean(PREF_NOTIFY_TODAY, true);
        notifyEvents = preferences.getBoolean(PREF_NOTIFY_EVENTS, true);
        notifyPreEvents = preferences.getBoolean(PREF_NOTIFY_PREEVENTS, true);
        fullScreen = preferences.getBoolean(PREF_FULL_SCREEN, false);
        defaultToMonthView = preferences.getBoolean(PREF_DEFAULT_TO_MONTH_VIEW, false);
        show24hourFormat = preferences.getBoolean(PREF_24HOUR, true);
        // The default font size comes from a string resource, so it follows the app's resources
        // and not a literal.
        fontSize = preferences.getString(PREF_FONT_SIZE, context.getString(R.string.fontSizeDefaultValue));
        // The colour settings are read as channel values for the Color.argb and Color.rgb calls in
        // BaseAppCompatActivity.
        colorRed = preferences.getInt(PREF_COLOR_RED, 101);
        colorGreen = preferences.getInt(PREF_COLOR_GREEN, 0);
        colorBlue = preferences.getInt(PREF_COLOR_BLUE, 0);
        colorAlpha = preferences.getInt(PREF_COLOR_ALPHA, 200);
        // One value is used for all three channels by BaseAppCompatActivity, so the default 35
        // gives the grey rgb(35, 35, 35).
        colorBackground = preferences.getInt(PREF_COLOR_BACKGROUND, 35);
        swapRojMah = preferences.getBoolean(PREF_SWAP_ROJ_MAH, false);
        showYear = preferences.getBoolean(PREF_SHOW_YEAR, true);
        showSal = preferences.getBoolean(PREF_SHOW_SAL, true);
        showVar = preferences.getBoolean(PREF_SHOW_VAR, true);
        showGah = preferences.getBoolean(PREF_SHOW_GAH, true);
        showChog = preferences.getBoolean(PREF_SHOW_CHOG, true);
        userAccount = preferences.getString(PREF_USER_ACCOUNT, "");
        // A missing biller defaults to "google".
        biller = preferences.getString(PREF_BILLER, "google");
        isLicensed = preferences.getBoolean(PREF_IS_LICENSED, false);
        licenseExpiry = preferences.getLong(PREF_LICENSE_EXPIRY, 0);
        allowService = preferences.getBoolean(PREF_ALLOW_SERVICE, false);
    }

    /**
     * Returns the value captured at construction, then stores false. The first instance ever built
     * returns true, and later instances return false. Repeated calls on one instance keep
     * returning its cached value.
     */
    public boolean isFirstRun() {
        boolean value = this.firstRun;
        put(PREF_FIRST_RUN, false);
        return value;
    }

    public ParsiCalendarType getCalendarType() {
        return calendarType;
    }

    public boolean isNotifyToday() {
        return notifyToday;
    }

    public boolean isNotifyEvents() {
        return notifyEvents;
    }

    public boolean isNotifyPreEvents() {
        return notifyPreEvents;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isDefaultToMonthView() {
        return defaultToMonthView;
    }

    public boolean isShow24hourFormat() {
        return show24hourFormat;
    }

    public String getFontSize() {
        return fontSize;
    }

    public int getColorRed() {
        return colorRed;
    }

    public int getColorGreen() {
        return colorGreen;
    }

    public int getColorBlue() {
        return colorBlue;
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public int getColorBackground() {
        return colorBackground;
    }

    public boolean isSwapRojMah() {
        return swapRojMah;
    }

    public boolean isShowYear() {
        return showYear;
    }

    public boolean isShowSal() {
        return showSal;
    }

    public boolean isShowVar() {
        return showVar;
    }

    public boolean isShowGah() {
        return showGah;
    }

    public boolean isShowChog() {
        return showChog;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getBiller() {
        return biller;
    }

    public boolean isLicensed() {
        return isLicensed;
    }

    /**
     * With the default of 0, this is the Date at the start of the epoch.
     */
    public Date getLicenseExpiry() {
        return new Date(licenseExpiry);
    }

    public boolean allowService() {
        return allowService;
    }

    /**
     * Each put overload commits its single key at once through commit and returns this, so calls
     * can be chained. The cached field for that key keeps its old value.
     */
    public AppPreferences put(String key, boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return commit(editor);
    }

    public AppPreferences put(String key, int value) {
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        return commit(editor);
    }

    public AppPreferences put(String key, String value) {
        Editor editor = preferences.edit();
        editor.putString(key, value);
        return commit(editor);
    }

    public AppPreferences put(String key, long value) {
        Editor editor = preferences.edit();
        editor.putLong(key, value);
        return commit(editor);
    }

    /**
     * Clears every key and commits. Unlike put, it does not reload the handle or call
     * Filer.savePreferences, and the cached fields keep their old values.
     */
    public AppPreferences reset() {
        Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        return this;
    }

    /**
     * Turns the cached field values into a JSON object, so any value written after construction is
     * not in the output.
     */
    public String toJson() {
        // Names of instance fields to leave out of the JSON, matched exactly by shouldSkipField.
        final List EXCLUDE = new ArrayList<String>() {{
            add("context");
            add("preferences");
        }};

        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        boolean skip = false;
                        try {
                            // If reading the name throws, skip stays false and the field is
                            // included.
                            skip = EXCLUDE.contains(f.getName()) || f.getName().startsWith("PREF_");
                        } catch (Exception exc) {
                        }
                        return skip;
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        // No whole class is skipped, so only the field rule above removes
                        // anything.
                        return false;
                    }
                })
                .create();

        return gson.toJson(this);
    }

    /**
     * Writes with the synchronous commit, so the key is stored before the handle is reloaded and
     * saved.
     */
    private AppPreferences commit(Editor editor) {
        editor.commit();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Uses the user account cached at construction, even if this very write changed
        // PREF_USER_ACCOUNT.
        Filer.savePreferences(context, getUserAccount(), this);

        return this;
    }
}
