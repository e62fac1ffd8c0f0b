/*
 * Runs the main calendar screen, which shows a shared ParsiCalendar held in Common.ParsiCalendar
 * as a Gregorian date, a time, and Parsi roj and mah names. The user moves the date with
 * left/right buttons and swipes, with date and time pickers, or with ListActivity picks. A pick
 * comes back through onActivityResult, where the request code doubles as the calendar field index,
 * and ActivityResultTask applies it before setValues redraws the views. onCreate builds the
 * screen, adds subscription rows, asks for an account when none is stored, and restores events on
 * a first run. Subclasses supply setUpAfterLicenseCheck.
 */
package quadavex.parsicalendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.volley.VolleyError;
import com.google.android.gms.common.AccountPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import quadavex.billing.BillingManager;
import quadavex.library.CalendarValue;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

/**
 * Abstract base for the main screen. A subclass must implement setUpAfterLicenseCheck, which
 * onCreate calls right after starting the loading indicator and adding the subscription rows.
 */
public abstract class MainActivityBase extends BaseAppCompatActivity {

    //#region Class-Level variables

    //used for back button logic
    long backButtonPressed;

    /**
     * Each calendar field pairs a display TextView with a left (back) and right (forward) button.
     * init attaches step listeners to the date, time, roj and mah pairs and colours every pair.
     */
    TextView txtDate;
    Button btnDateL;
    Button btnDateR;

    TextView txtTime;
    Button btnTimeL;
    Button btnTimeR;
    /**
     * Tapping it shows a toast that the roj changes at 6 am.
     */
    ImageButton btnWarning;

    TextView txtRoj;
    Button btnRojL;
    Button btnRojR;

    TextView txtMah;
    Button btnMahL;
    Button btnMahR;

    TextView txtYear;
    Button btnYearL;
    Button btnYearR;

    TextView txtSal;
    Button btnSalL;
    Button btnSalR;

    TextView txtVar;
    Button btnVarL;
    Button btnVarR;

    TextView txtGah;
    Button btnGahL;
    Button btnGahR;

    TextView txtChog;
    Button btnChogL;
    Button btnChogR;

    /**
     * Filled by setValues with the shared calendar's type name.
     */
    TextView lblCalendarType;

    /**
     * Created in getControls and coloured in init. No listener is attached in this class.
     */
    Button btnAddEvent; //Todo: use a listener to inactivate button if no or non-future events
    // exist (or keep it but warn on click?)

    Button btnContactDeveloper;
    /**
     * Shares its label and click listener with btnContactDeveloper, and both are set in init.
     */
    Button btnContactDeveloperMain;
    /**
     * Holds the activity so anonymous listeners and ActivityResultTask can pass it where a Context
     * or Activity is needed, since 'this' inside them means the inner object.
     */
    protected Activity thisActivity;
    protected static final int SAL_RANGE = 150;
    int trialDateDiff = 2;

    /**
     * Built in onCreate before setSubs, so each Subscribe button's click can start a purchase flow
     * through it.
     */
    private BillingManager mBillingManager;

    //#endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so every helper and listener below sees a non-null activity
        // reference.
        thisActivity = this;
        super.onCreate(savedInstanceState);
        // The layout must be inflated before getControls and init, because both look views up by
        // id.
        setContentView(R.layout.activity_main);

        //#region Setup initial stuff
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Adds the toolbar with an empty title.
        Common.addToolbar(this, "", false);
        // getControls binds the views, and init then attaches listeners and applies preferences.
        // init relies on the views existing.
        getControls();
        init();
        //#endregion

        mBillingManager = new BillingManager(this);

        //#region Subscription check
        setSubs("parsicalendar_monthly"); // 1 Month Subs
        // Each call adds one row only if Common.Products has that product. The rows are appended
        // in call order, so monthly comes before yearly.
        setSubs("parsicalendar_yearly"); // 1 Year Subs
        // The loading indicator is started here, and the subclass hook that follows runs the setup
        // that depends on the license result.
        Common.loadingStart(thisActivity);
        setUpAfterLicenseCheck();
        //#endregion

        //#region Permissions
        Common.hasPermissions(this, "android.permission.POST_NOTIFICATIONS",
                "android.permission.SCHEDULE_EXACT_ALARM");
        //#endregion

        //#region create alerts
        Common.createOrCancelAlerts(this);
        //#endregion

        //ask for the user account if none is set
        try {
            // With no stored account, the system account chooser is opened. Its result arrives in
            // onActivityResult, which stores the account, marks a first run and restarts the app.
            // Any exception here is only printed.
            if (appPreferences.getUserAccount() == null ||
                    appPreferences.getUserAccount().isEmpty()) {
                Intent userPickerIntent =
                        AccountPicker.newChooseAccountIntent(
                                new AccountPicker.AccountChooserOptions());
                startActivityForResult(userPickerIntent, Common.REQUEST_CODE_ACCOUNT_PICKER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // On a first run with a known account, events are restored for that account and the
        // preferences are saved against it. Both restore callbacks are empty, so success or
        // failure leaves the screen unchanged.
        if (appPreferences.isFirstRun() && appPreferences.getUserAccount() != null &&
                !appPreferences.getUserAccount().isEmpty()) {
            Filer.restoreEvents(thisActivity,
                    appPreferences.getUserAccount(),
                    new Filer.ApiCallback() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onError(VolleyError error) {
                        }
                    });
            Filer.savePreferences(thisActivity, appPreferences.getUserAccount(), appPreferences);
        }

        // The web view is loaded last, after the controls and colours are in place.
        Common.loadWebView(this, (WebView) findViewById(R.id.webView));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause so the next onResume treats the return as coming back from the
        // background.
        Common.IsInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After any pause the shared calendar jumps to the current date and time and the views are
        // redrawn. A failure is printed and the old values stay on screen.
        if (!Common.IsInForeground) {
            try {
                Common.ParsiCalendar.goToGregorianDate(Calendar.getInstance());
                setValues();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Set after the check, so a later resume without a pause in between does not reset the
        // date.
        Common.IsInForeground = true;
    }

    @Override
    protected boolean returnBack() {
        // Two presses within 3000 ms exit. For example, a first press at t and a second at t+2000
        // exits, while a second at t+3500 shows the toast again and restarts the window from
        // t+3500.
        if (backButtonPressed + 3000 > System.currentTimeMillis()) {
            Common.createOrCancelAlerts(this);
            // The shared calendar is cleared on exit, so the next setValues rebuilds it from the
            // preference calendar type at the current time.
            Common.ParsiCalendar = null;
            finish();
            return true;
        } else {
            backButtonPressed = System.currentTimeMillis();
            // The timestamp is recorded above, so only a press inside the next 3 seconds counts as
            // the second one.
            Toast.makeText(this, "Press BACK again to exit", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Today item moves the calendar to now, redraws the fields, reloads the web view and
        // confirms with a toast. A ParsiDateException is printed, and the item still counts as
        // handled.
        if (id == R.id.menuToday) {
            try {
                Common.ParsiCalendar.goToGregorianDate(Calendar.getInstance());
                setValues();
                Common.loadWebView(this, (WebView) findViewById(R.id.webView));
                Toast.makeText(this, "Refreshed to current date and time", Toast.LENGTH_SHORT).show();
            } catch (ParsiDateException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //#region Activity Result

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The account-picker result is handled first and triggers a restart. An add-event return
        // only redraws. Any other request is treated as a list pick for the calendar field whose
        // index equals the request code.
        super.onActivityResult(request, result, data);
        //handle account picker result
        if (request == Common.REQUEST_CODE_ACCOUNT_PICKER &&
                result == Activity.RESULT_OK) {
            if (data != null) {
                // The account name comes from the chooser's "authAccount" extra and is saved as
                // pref_userAccount. pref_firstRun is set so the restart performs the event restore
                // in onCreate.
                String userAccount = data.getStringExtra("authAccount");
                appPreferences.put("pref_userAccount", userAccount);
                appPreferences.put("pref_firstRun", true);
                Common.restartApp(getApplicationContext());
            }
        }
        // Returning from the add-event screen redraws the values, which may have changed there.
        if (request == Common.REQUEST_CODE_ADD_EVENT_ACTIVITY) setValues();
        int selected;
        // An OK result must carry EXTRA_SELECTED, which defaults to 1 when absent. A null data
        // throws into the catch, and the method returns without changing anything.
        if (result == RESULT_OK) {
            try {
                selected = data.getIntExtra("EXTRA_SELECTED", 1);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {
            // A cancelled pick leaves its field as it is; other requests go on with selection 1.
            if (Common.ParsiCalendar.get(request) != -1) return;
            selected = 1;
        }
        // The request code is read as a field index here too.
        if (selected == Common.ParsiCalendar.get(request)) //if no change return
            return;
        // The request code (field index) and the selected index go to the task as its two
        // integers. The task's constructor shows the loading indicator on this thread.
        new ActivityResultTask().execute(request, selected);
    }

    //#endregion

    //#region Fill controls, and show pickers/listbox/date

    private void getControls() {
        // Binds every field to its view in activity_main. init later looks up several of the same
        // views again and also the calendar-type label.
        txtDate = (TextView) findViewById(R.id.txtDate);
        btnDateL = (Button) findViewById(R.id.btnDateL);
        btnDateR = (Button) findViewById(R.id.btnDateR);

        txtTime = (TextView) findViewById(R.id.txtTime);
        btnTimeL = (Button) findViewById(R.id.btnTimeL);
        btnTimeR = (Button) findViewById(R.id.btnTimeR);
        btnWarning = (ImageButton) findViewById(R.id.btnWarning);

        txtRoj = (TextView) findViewById(R.id.txtRoj);
        btnRojL = (Button) findViewById(R.id.btnRojL);
        btnRojR = (Button) findViewById(R.id.btnRojR);

        txtMah = (TextView) findViewById(R.id.txtMah);
        btnMahL = (Button) findViewById(R.id.btnMahL);
        btnMahR = (Button) findViewById(R.id.btnMahR);

        txtYear = (TextView) findViewById(R.id.txtYear);
        btnYearL = (Button) findViewById(R.id.btnYearL);
        btnYearR = (Button) findViewById(R.id.btnYearR);

        txtSal = (TextView) findViewById(R.id.txtSal);
        btnSalL = (Button) findViewById(R.id.btnSalL);
        btnSalR = (Button) findViewById(R.id.btnSalR);

        txtVar = (TextView) findViewById(R.id.txtVar);
        btnVarL = (Button) findViewById(R.id.btnVarL);
        btnVarR = (Button) findViewById(R.id.btnVarR);

        txtGah = (TextView) findViewById(R.id.txtGah);
        btnGahL = (Button) findViewById(R.id.btnGahL);
        btnGahR = (Button) findViewById(R.id.btnGahR);

        txtChog = (TextView) findViewById(R.id.txtChog);
        btnChogL = (Button) findViewById(R.id.btnChogL);
        btnChogR = (Button) findViewById(R.id.btnChogR);

        // The add-event button is bound and coloured here. No listener is attached to it in this
        // class.
        btnAddEvent = (Button) findViewById(R.id.btnAddEvent);

        // Both contact buttons get the same label and click listener in init.
        btnContactDeveloper = (Button) findViewById(R.id.btnContactDeveloper);
        btnContactDeveloperMain = (Button) findViewById(R.id.btnContactDeveloperMain);
    }

    /**
     * Attaches the swipe, tap and button listeners, hides optional rows and swaps roj and mah
     * according to preferences, sets the contact-developer texts, and applies the theme colours.
     * It needs the layout already set, and it is called once from onCreate.
     */
    protected void init() {
        lblCalendarType = (TextView) findViewById(R.id.lblCalendarType);
        txtDate = (TextView) findViewById(R.id.txtDate);
        btnDateL = (Button) findViewById(R.id.btnDateL);
        btnDateR = (Button) findViewById(R.id.btnDateR);
        // Swiping the date right goes back a day and swiping left goes forward. A tap opens a date
        // picker that starts on the calendar's current Gregorian date.
        txtDate.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtDate) {
            //for days change with swipe left/right
            public void onSwipeRight() {
                Common.ParsiCalendar.previousDay();
                setValues();
            }

            public void onSwipeLeft() {
                Common.ParsiCalendar.nextDay();
                setValues();
            }

            public void onClick() {
                //go to specific date
                final Calendar cldr = Calendar.getInstance();
                // A copy of the current moment seeds the picker and keeps the hour and minute for
                // use after a date is chosen.
                cldr.setTime(Common.ParsiCalendar.toGregorianDate());
                new DatePickerDialog(thisActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        try {
                            // Only the date comes from the picker. The hour and minute are taken
                            // from cldr, so picking a date never changes the time. DatePicker
                            // months are zero-based like Calendar.MONTH and are passed through as
                            // they are.
                            Common.ParsiCalendar.goToGregorianDate(year, month, day,
                                    cldr.get(Calendar.HOUR_OF_DAY),
                                    cldr.get(Calendar.MINUTE));
                        } catch (ParsiDateException e) {
                            e.printStackTrace();
                        }
                        // The redraw runs even if the move failed, so the fields always show the
                        // calendar's actual state.
                        setValues();
                    }
                }, cldr.get(Calendar.YEAR), cldr.get(Calendar.MONTH), cldr.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // The buttons repeat the swipe actions: left goes back one day, right goes forward one
        // day.
        btnDateL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.previousDay();
                setValues();
            }
        });

        btnDateR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.nextDay();
                setValues();
            }
        });

        txtTime = (TextView) findViewById(R.id.txtTime);
        btnTimeL = (Button) findViewById(R.id.btnTimeL);
        btnTimeR = (Button) findViewById(R.id.btnTimeR);
        btnWarning = (ImageButton) findViewById(R.id.btnWarning);
        // Swiping the time moves it by one hour (right is -1, left is +1). A tap opens a time
        // picker seeded from the current time.
        txtTime.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtTime) {
            //for hour change with swipe left/right
            public void onSwipeRight() {
                try {
                    Common.ParsiCalendar.addHours(-1);
                } catch (ParsiDateException e) {
                    e.printStackTrace();
                }
                setValues();
            }

            public void onSwipeLeft() {
                try {
                    Common.ParsiCalendar.addHours(1);
                } catch (ParsiDateException e) {
                    e.printStackTrace();
                }
                setValues();
            }

            public void onClick() {
                //go to specific date-time
                final Calendar cldr = Calendar.getInstance();
                cldr.setTime(Common.ParsiCalendar.toGregorianDate());
                TimePickerDialog tpd = new TimePickerDialog(thisActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        try {
                            // The year, month and day are kept from cldr, so only the hour and
                            // minute change.
                            Common.ParsiCalendar.goToGregorianDate(cldr.get(Calendar.YEAR),
                                    cldr.get(Calendar.MONTH),
                                    cldr.get(Calendar.DAY_OF_MONTH),
                                    hour,
                                    minute);
                        } catch (ParsiDateException e) {
                            e.printStackTrace();
                        }
                        setValues();
                    }
                }, cldr.get(Calendar.HOUR_OF_DAY), cldr.get(Calendar.MINUTE), appPreferences.isShow24hourFormat());
                tpd.show();
            }
        });
        // The time buttons step by one hour like the swipes. addHours can throw
        // ParsiDateException, which is printed before the redraw.
        btnTimeL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Common.ParsiCalendar.addHours(-1);
                } catch (ParsiDateException e) {
                    e.printStackTrace();
                }
                setValues();
            }
        });

        btnTimeR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Common.ParsiCalendar.addHours(1);
                } catch (ParsiDateException e) {
                    e.printStackTrace();
                }
                setValues();
            }
        });

        // Explains why the roj can differ from the Gregorian date shown for early-morning times.
        btnWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(thisActivity, "Roj will change at 6 am", Toast.LENGTH_SHORT).show();
            }
        });

        txtRoj = (TextView) findViewById(R.id.txtRoj);
        btnRojL = (Button) findViewById(R.id.btnRojL);
        btnRojR = (Button) findViewById(R.id.btnRojR);
        // Swiping the roj moves by days like the date row. A tap opens a list whose contents
        // depend on whether the calendar is in the Gatha month.
        txtRoj.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtRoj) {
            //for day change with swipe left/right
            public void onSwipeRight() {
                Common.ParsiCalendar.previousDay();
                setValues();
            }

            public void onSwipeLeft() {
                Common.ParsiCalendar.nextDay();
                setValues();
            }

            //go to selected value
            public void onClick() {
                String[] values;
                //could be 13 in gatha calendar
                if (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA) {
                    values = CalendarValue.GATHA;
                    //non-fasli calendars have only 6 items
                    if (Common.ParsiCalendar.getCalendarType() != ParsiCalendarType.FASLI) {
                        values = new String[]{values[0], values[1], values[2], values[3],
                                values[4], values[5]};
                    }
                } else values = CalendarValue.ROJ;

                // The list title becomes "Gatha" in the Gatha month so it matches the names shown.
                String title = "Roj";
                if (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA) {
                    title = "Gatha";
                }

                // The request code is the roj field, which startListActivity reads.
                startListActivity(title, values, ParsiCalendar.ROJ);
            }
        });
        // The roj buttons move by days, the same as the date buttons.
        btnRojL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.previousDay();
                setValues();
            }
        });

        btnRojR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.nextDay();
                setValues();
            }
        });

        txtMah = (TextView) findViewById(R.id.txtMah);
        btnMahL = (Button) findViewById(R.id.btnMahL);
        btnMahR = (Button) findViewById(R.id.btnMahR);
        // Swiping the mah moves a whole month (right back, left forward). A tap opens the list of
        // month names, preselected at the current mah.
        txtMah.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtMah) {
            //for month change with swipe left/right
            public void onSwipeRight() {
                Common.ParsiCalendar.previousMonth();
                setValues();
            }

            public void onSwipeLeft() {
                Common.ParsiCalendar.nextMonth();
                setValues();
            }

            //go to selected value
            public void onClick() {
                // The request code is the mah field.
                startListActivity("Mah", CalendarValue.MAH, ParsiCalendar.MAH);
            }
        });
        // The mah buttons step one month back or forward and then redraw.
        btnMahL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.previousMonth();
                setValues();
            }
        });

        btnMahR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.ParsiCalendar.nextMonth();
                setValues();
            }
        });

        // Rows switched off in preferences are set to GONE, so they take no space. Their views are
        // still bound and coloured.
        findViewById(R.id.layoutYear).setVisibility(appPreferences.isShowYear() ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutSal).setVisibility(appPreferences.isShowSal() ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutVar).setVisibility(appPreferences.isShowVar() ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutGah).setVisibility(appPreferences.isShowGah() ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutChog).setVisibility(appPreferences.isShowChog() ? View.VISIBLE : View.GONE);

        // The two children are kept in locals before removeAllViews and then added back in reverse
        // order, which puts mah before roj on screen.
        if (appPreferences.isSwapRojMah()) {
            ViewGroup viewGroup = findViewById(R.id.swapRojMahHolder);
            View child0 = viewGroup.getChildAt(0);
            View child1 = viewGroup.getChildAt(1);
            viewGroup.removeAllViews();
            viewGroup.addView(child1);
            viewGroup.addView(child0);
        }

        // A biller of "quadavex" (any case) switches the button and email to the renewal texts. Any
        // other biller uses the trial texts.
        boolean isQuadavex = Common.Biller.equalsIgnoreCase("quadavex");
        String btnText = getString(isQuadavex ? R.string.contact_developer_for_renewal :
                R.string.contact_developer_for_trial);
        String emailTemplates =  getString(isQuadavex ? R.string.renewal_email :
                R.string.trial_email);
        // With no stored account, a tap opens the account chooser first, and onActivityResult then
        // saves the account and restarts the app. With an account, an email to R.string.email
        // opens using the template chosen above. Errors are only printed.
        View.OnClickListener contactDeveloperListener = view -> {
                try {
                    if (appPreferences.getUserAccount() == null ||
                            appPreferences.getUserAccount().isEmpty()) {
                        Intent userPickerIntent =
                                AccountPicker.newChooseAccountIntent(
                                        new AccountPicker.AccountChooserOptions());
                        startActivityForResult(userPickerIntent, Common.REQUEST_CODE_ACCOUNT_PICKER);
                    } else {
                        Common.sendEmailActivity(thisActivity, getResources().getString(R.string.email),
                                emailTemplates);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        };
        btnContactDeveloper.setText(btnText);
        btnContactDeveloperMain.setText(btnText);
        btnContactDeveloper.setOnClickListener(contactDeveloperListener);
        btnContactDeveloperMain.setOnClickListener(contactDeveloperListener);

        // Colours are set once here from the theme fields: background for the frame and web view,
        // the main colour for the headers, and the dark colour for every button.
        Common.setColor(background, findViewById(R.id.frameLayout),
                findViewById(R.id.webView));
        Common.setColor(color,
                findViewById(R.id.mainViewHeader),
                findViewById(R.id.subscriptionHeader));
        Common.setColor(colorDark,
                btnDateL,
                btnDateR,
                btnTimeL,
                btnTimeR,
                btnRojL,
                btnRojR,
                btnMahL,
                btnMahR,
                btnYearL,
                btnYearR,
                btnSalL,
                btnSalR,
                btnVarL,
                btnVarR,
                btnGahL,
                btnGahR,
                btnChogL,
                btnChogR,
                btnAddEvent,
                btnContactDeveloper,
                btnContactDeveloperMain
        );

    }

    /**
     * Opens ListActivity with a title, the item names, the current value of calendar field
     * requestCode as the preselection, and the current date in milliseconds. The request code
     * doubles as the field index, so onActivityResult and ActivityResultTask know which field the
     * pick belongs to.
     */
    protected void startListActivity(String title, String[] items, int requestCode) {
        Intent listIntent = new Intent(thisActivity,
                ListActivity.class);
        listIntent.putExtra("EXTRA_TITLE", title);
        listIntent.putExtra("EXTRA_ITEMS", items);
        // The preselection is the raw field value from the calendar, the same value that
        // onActivityResult later compares the pick against.
        listIntent.putExtra("EXTRA_SELECTED", Common.ParsiCalendar.get(requestCode));
        listIntent.putExtra("EXTRA_DATE", Common.ParsiCalendar.toGregorianDate().getTime());
        startActivityForResult(listIntent, requestCode);
    }

    /**
     * Hides all eighteen left/right buttons, the nine field pairs, with INVISIBLE rather than
     * GONE, so the layout keeps their space.
     */
    private void disableLeftRightButtons() {
        btnDateL.setVisibility(View.INVISIBLE);
        btnDateR.setVisibility(View.INVISIBLE);
        btnTimeL.setVisibility(View.INVISIBLE);
        btnTimeR.setVisibility(View.INVISIBLE);
        btnRojL.setVisibility(View.INVISIBLE);
        btnRojR.setVisibility(View.INVISIBLE);
        btnMahL.setVisibility(View.INVISIBLE);
        btnMahR.setVisibility(View.INVISIBLE);
        btnYearL.setVisibility(View.INVISIBLE);
        btnYearR.setVisibility(View.INVISIBLE);
        btnSalL.setVisibility(View.INVISIBLE);
        btnSalR.setVisibility(View.INVISIBLE);
        btnVarL.setVisibility(View.INVISIBLE);
        btnVarR.setVisibility(View.INVISIBLE);
        btnGahL.setVisibility(View.INVISIBLE);
        btnGahR.setVisibility(View.INVISIBLE);
        btnChogL.setVisibility(View.INVISIBLE);
        btnChogR.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the shared calendar when none exists, using the calendar type from preferences and
     * the current time, then writes every visible field from it. It must run on the UI thread
     * because it sets view texts.
     */
    protected void setValues() {
        try {
            if (Common.ParsiCalendar == null) {
                // The calendar is null at first launch and after returnBack clears it. A
                // ParsiDateException while moving to now is printed, and the drawing below still
                // runs.
                Common.ParsiCalendar = new ParsiCalendar(appPreferences
                        .getCalendarType());
                Calendar cal = Calendar.getInstance();
                Common.ParsiCalendar.goToGregorianDate(cal);
            }
        } catch (ParsiDateException e) {
            e.printStackTrace();
        }

        lblCalendarType.setText(Common.ParsiCalendar.getCalendarType().toString());
        // The date uses the "dd MMM yyyy" pattern. The time uses "HH:mm" or "hh:mm a" depending on
        // the 24-hour preference, so 14:05 shows as "14:05" or "02:05 PM".
        txtDate.setText(new SimpleDateFormat("dd MMM yyyy").format(Common.ParsiCalendar.toGregorianDate()));
        txtTime.setText(new SimpleDateFormat(appPreferences.isShow24hourFormat() ?
                "HH:mm" : "hh:mm a").format(Common.ParsiCalendar.toGregorianDate()));
        // Outside the Gatha month the roj and mah names get " roj" and " mah" suffixes. In the
        // Gatha month the bare names are shown.
        txtRoj.setText(Common.ParsiCalendar.getRojName() + (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA ? "" : " roj"));

        txtMah.setText(Common.ParsiCalendar.getMahName() + (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA ? "" : " mah"));
    }

    /**
     * Builds one subscription row from the ProductDetails cached in Common.Products. The row shows
     * the title, description, a fixed trial text and the formatted price of the first pricing
     * phase of the first offer, and it is appended to layoutSubs. Any exception, such as an absent
     * product or an empty offer list, skips the row.
     */
    private void setSubs(String product) {
        try {
            ProductDetails productDetails = Common.Products.get(product);
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup insertPoint = findViewById(R.id.layoutSubs);
            View v = layoutInflater.inflate(R.layout.activity_main_subs, null);
            ((TextView) v.findViewById(R.id.txtSubName)).setText(productDetails.getTitle());
            ((TextView) v.findViewById(R.id.txtSubDetails)).setText(productDetails.getDescription());
            ((TextView) v.findViewById(R.id.txtSubTrial)).setText("Free trial period: 3 days");
            ((TextView) v.findViewById(R.id.txtSubPrice)).setText(
                    productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                    .getPricingPhaseList().get(0).getFormattedPrice()
            );
            // The introductory price field is always hidden in these rows.
            v.findViewById(R.id.txtSubIntroductoryPrice).setVisibility(View.GONE);
            Button btnSubscribe = v.findViewById(R.id.btnSubscribe);
            btnSubscribe.setText("Subscribe");
            btnSubscribe.setContentDescription("Subscribe to " + productDetails.getTitle());
            // Subscribe buttons get the same dark colour as the calendar buttons.
            Common.setColor(colorDark, btnSubscribe);
            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // productDetails is captured from this call, so each row's button buys its own
                    // product.
                    mBillingManager.startPurchaseFlow(productDetails);
                }
            });
            // Added last, so a failure while filling the row leaves no half-built entry on screen.
            insertPoint.addView(v);
        } catch (Exception ex) {
            // product not available, no subscription entry is shown
        }
    }

    //#endregion

    @Override
    public void onBackPressed() {
        // While the billing layout is showing, back returns to the main layout and hides the
        // loading view. Otherwise it goes to the double-press exit check.
        if (findViewById(R.id.layoutBilling).getVisibility() == View.VISIBLE) {
            findViewById(R.id.loadingMain).setVisibility(View.GONE);
            findViewById(R.id.layoutBilling).setVisibility(View.GONE);
            findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
        } else {
            returnBack();
        }
    }

    /**
     * Called in onCreate after the subscription rows are added, while the loading indicator shown
     * just before it is active.
     */
    protected abstract void setUpAfterLicenseCheck();

    /**
     * Applies a list pick to the shared calendar off the UI thread. The constructor shows the
     * loading indicator on the creating thread, doInBackground moves the calendar by field, and
     * onPostExecute redraws and hides the indicator.
     */
    private class ActivityResultTask extends AsyncTask<Integer, Void, Void> {
        protected ActivityResultTask() {
            Common.loadingStart(thisActivity);
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // The first integer is the field index (the request code), and the second is the
            // selected list index or value.
            int request = integers[0];
            int result = integers[1];
            switch (request) {
                // Case labels match the request codes passed to startListActivity and
                // onActivityResult.
                case ParsiCalendar.YEAR: //normal year selector
                    try {
                        int currentYear = Common.ParsiCalendar.get(ParsiCalendar.YEAR);
                        // Year list indices are offsets around the current year, with index 75
                        // meaning the current year. For example, index 80 gives year Y+5 and makes
                        // five nextYear calls, while index 70 gives Y-5 and makes five
                        // previousYear calls.
                        int selectedYear = currentYear - 75 + result;
                        if (selectedYear > currentYear) {
                            while (Common.ParsiCalendar.get(ParsiCalendar.YEAR) != selectedYear) {
                                Common.ParsiCalendar.nextYear();
                            }
                        } else {
                            while (Common.ParsiCalendar.get(ParsiCalendar.YEAR) != selectedYear) {
                                Common.ParsiCalendar.previousYear();
                            }
                        }
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.SAL: //sal year selector
                    try {
                        // Same 75 offset as the year list, applied to the sal. Mah, roj, hour and
                        // minute are carried over unchanged.
                        int newSal = Common.ParsiCalendar.get(ParsiCalendar.SAL) - 75 + result;
                        Common.ParsiCalendar.goToParsiDate(
                                newSal,
                                Common.ParsiCalendar.get(ParsiCalendar.MAH),
                                Common.ParsiCalendar.get(ParsiCalendar.ROJ),
                                Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY),
                                Common.ParsiCalendar.get(ParsiCalendar.MINUTE));
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.MAH: //mah selector
                    try {
                        // Picking the Gatha month jumps to its first day, because its days differ
                        // from the other months. Any other month keeps the current roj, hour and
                        // minute.
                        if (result == ParsiCalendar.MAH_GATHA) {
                            //change to the first day of month 13
                            Common.ParsiCalendar.goToParsiDate(
                                    Common.ParsiCalendar.get(ParsiCalendar.SAL),
                                    ParsiCalendar.MAH_GATHA,
                                    1,
                                    Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY),
                                    Common.ParsiCalendar.get(ParsiCalendar.MINUTE));
                        } else {
                            Common.ParsiCalendar.goToParsiDate(
                                    Common.ParsiCalendar.get(ParsiCalendar.SAL),
                                    result,
                                    Common.ParsiCalendar.get(ParsiCalendar.ROJ),
                                    Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY),
                                    Common.ParsiCalendar.get(ParsiCalendar.MINUTE));
                        }
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.ROJ: //roj selector
                    try {
                        //adjust with gatha due to different day count
                        if (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA && result == ParsiCalendar.GATHA_AVARDAD_SAL_GAH) //skip
                            while (Common.ParsiCalendar.getRojName() != CalendarValue.GATHA[ParsiCalendar.GATHA_AVARDAD_SAL_GAH])
                                Common.ParsiCalendar.nextDay();
                        else
                            Common.ParsiCalendar.goToParsiDate(
                                    Common.ParsiCalendar.get(ParsiCalendar.SAL),
                                    Common.ParsiCalendar.get(ParsiCalendar.MAH),
                                    result,
                                    Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY),
                                    Common.ParsiCalendar.get(ParsiCalendar.MINUTE));
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.DAY_OF_WEEK: //var selector
                    try {
                        // Moves by the difference from the current weekday. For example,
                        // current 3 and pick 7 gives addDays(4), and pick 1 gives addDays(-2).
                        Common.ParsiCalendar.addDays(result - Common.ParsiCalendar.get(ParsiCalendar.DAY_OF_WEEK));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.GAH: //gah selector
                    // The selected gah index is passed straight to the calendar, which moves the
                    // time to that gah.
                    try {
                        Common.ParsiCalendar.goToGah(result);
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
                case ParsiCalendar.CHOG: //chog selector
                    try {
                        // The selected chog index is passed to the calendar in the same way.
                        Common.ParsiCalendar.goToChog(result);
                    } catch (ParsiDateException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs on the UI thread after the calendar has moved, so the redraw and hiding the
            // loading indicator happen there.
            setValues();
            Common.loadingEnd(thisActivity);
        }
    }
}
