/*
 * Licensed main screen built on MainActivityBase. After the licence check it reveals the main
 * layout, may show a rating prompt, fills the values, and can jump straight to the month view.
 * init wires swipes, taps and arrow buttons on the year, sal, var, gah and chog fields. Each one
 * changes the shared Common.ParsiCalendar and then calls setValues, which redraws the labels and
 * rebuilds the event list for the date now shown. Taps open ListActivity for a direct pick, with
 * the field's constant as the request code.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.kobakei.ratethisapp.RateThisApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.CalendarValue;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

public class MainActivity extends MainActivityBase {
    @Override
    protected void setUpAfterLicenseCheck(){
        // The contact, loading and billing panels are hidden and only the main layout is shown.
        findViewById(R.id.layoutContactDeveloperMain).setVisibility(View.GONE);
        findViewById(R.id.loadingMain).setVisibility(View.GONE);
        findViewById(R.id.layoutBilling).setVisibility(View.GONE);
        findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

        // Any exception from the rating prompt is caught and dropped, so setup still goes on to
        // setValues.
        try {
            RateThisApp.init(new RateThisApp.Config(3, 10));
            RateThisApp.onCreate(thisActivity);
            RateThisApp.showRateDialogIfNeeded(thisActivity);
        }
        catch (Exception e) {}
        setValues();
        Common.loadingEnd(thisActivity);
        // With the default-to-month-view preference on, MonthActivity opens right after this
        // screen is set up.
        if(appPreferences.isDefaultToMonthView())
            Common.startActivity(this, MonthActivity.class, Common.REQUEST_CODE_MONTH_ACTIVITY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the month item is handled here; every other menu item goes to the base class.
        return (item.getItemId() == R.id.menuMonth) ?
                Common.startActivity(this, MonthActivity.class, Common.REQUEST_CODE_MONTH_ACTIVITY) : super.onOptionsItemSelected(item);
    }

    @Override
    protected void init() {
        super.init();
        // Swiping left moves forward a year and swiping right moves back, the same as the right
        // and left arrow buttons. A ParsiDateException is printed, but setValues still runs, so
        // the labels show whatever state the calendar kept.
        txtYear.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtYear) {
            public void onSwipeLeft() {
                try { Common.ParsiCalendar.nextYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onSwipeRight() {
                try { Common.ParsiCalendar.previousYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onClick() {
                int cur = Common.ParsiCalendar.get(ParsiCalendar.YEAR);
                // Builds SAL_RANGE consecutive years with index 75 as the current one. Item i is
                // cur - 75 + i, so if the current year is Y, items[0] is Y - 75 and items[75] is
                // Y. EXTRA_SELECTED 75 preselects the current year.
                String[] items = new String[SAL_RANGE];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i - 75 + cur);
                }
                Intent intent = new Intent(thisActivity, ListActivity.class);
                intent.putExtra("EXTRA_TITLE", "Year");
                intent.putExtra("EXTRA_ITEMS", items);
                intent.putExtra("EXTRA_SELECTED", 75);
                // ParsiCalendar.YEAR is the request code, so the result handler can tell which
                // field the chosen index belongs to.
                startActivityForResult(intent, ParsiCalendar.YEAR);
            }
        });
        btnYearL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.previousYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        btnYearR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.nextYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        // The sal field steps with nextYear and previousYear as well, so it moves in step with the
        // Gregorian year field.
        txtSal.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtSal) {
            public void onSwipeLeft() {
                try { Common.ParsiCalendar.nextYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onSwipeRight() {
                try { Common.ParsiCalendar.previousYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onClick() {
                // Same centred list as the year picker, but built from the calendar's SAL value
                // and returned under request code ParsiCalendar.SAL.
                int cur = Common.ParsiCalendar.get(ParsiCalendar.SAL);
                String[] items = new String[SAL_RANGE];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i - 75 + cur);
                }
                Intent intent = new Intent(thisActivity, ListActivity.class);
                intent.putExtra("EXTRA_TITLE", "Saal");
                intent.putExtra("EXTRA_ITEMS", items);
                intent.putExtra("EXTRA_SELECTED", 75);
                startActivityForResult(intent, ParsiCalendar.SAL);
            }
        });
        btnSalL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.previousYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        btnSalR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.nextYear(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        // Var swipes and arrows move one whole day; the day-of-week label changes as a result of
        // moving the date.
        txtVar.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtVar) {
            public void onSwipeLeft() {
                Common.ParsiCalendar.nextDay();
                setValues();
            }
            public void onSwipeRight() {
                Common.ParsiCalendar.previousDay();
                setValues();
            }
            public void onClick() {
                // Hands the title, the CalendarValue.VAR item set and the DAY_OF_WEEK field to the
                // base class's startListActivity.
                startListActivity("Var", CalendarValue.VAR, ParsiCalendar.DAY_OF_WEEK);
            }
        });
        btnVarL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.ParsiCalendar.previousDay();
                setValues();
            }
        });
        btnVarR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.ParsiCalendar.nextDay();
                setValues();
            }
        });
        // Gah stepping can throw ParsiDateException; it is printed and the labels are still
        // refreshed.
        txtGah.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtGah) {
            public void onSwipeLeft() {
                try { Common.ParsiCalendar.nextGah(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onSwipeRight() {
                try { Common.ParsiCalendar.prevGah(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onClick() {
                startListActivity("Gah", CalendarValue.GAH, ParsiCalendar.GAH);
            }
        });
        btnGahL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.prevGah(); }
                catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        btnGahR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.nextGah(); }
                catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        txtChog.setOnTouchListener(new OnSwipeTouchListener(thisActivity, txtChog) {
            public void onSwipeLeft() {
                try { Common.ParsiCalendar.nextChog(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onSwipeRight() {
                try { Common.ParsiCalendar.prevChog(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
            public void onClick() {
                startListActivity("Chog", CalendarValue.CHOG, ParsiCalendar.CHOG);
            }
        });
        btnChogL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.prevChog(); }
                catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        btnChogR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { Common.ParsiCalendar.nextChog(); } catch (ParsiDateException e) { e.printStackTrace(); }
                setValues();
            }
        });
        // btnAddEvent is looked up here rather than in the base init, then opens AddEventActivity
        // with the add-event request code.
        btnAddEvent = (Button) findViewById(R.id.btnAddEvent);
        btnAddEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.startActivity(thisActivity, AddEventActivity.class, Common.REQUEST_CODE_ADD_EVENT_ACTIVITY);
            }
        });
    }
    @Override
    protected void setValues() {
        super.setValues();
        // The year label is the Gregorian year of the current calendar date, formatted with the
        // pattern "yyyy".
        txtYear.setText((new SimpleDateFormat("yyyy")).format(Common.ParsiCalendar.toGregorianDate()));
        txtSal.setText(Common.ParsiCalendar.getSalName() + " Y.Z.");
        txtVar.setText(Common.ParsiCalendar.getVarName());
        txtGah.setText(Common.ParsiCalendar.getGahName() + " gah");
        txtChog.setText(Common.ParsiCalendar.getChogName() + " chog");
        // Events are reloaded on every refresh, so each date change rebuilds the event list.
        loadEvents();
    }
    /**
     * The font-size preference sets the text size in sp: Small gives 14, Large 18 and Largest 22.
     * Any other value, including a missing one, gives 16. Events are gathered from two lookups and
     * merged. One uses the calendar's own type with its MAH and ROJ; the other uses ENGLISH with
     * the Gregorian MONTH and DATE.
     */
    private void loadEvents(){
        float textSize;
        String sFontSize = appPreferences.getFontSize();
        if(sFontSize.equalsIgnoreCase("Small"))
            textSize = 14;
        else if(sFontSize.equalsIgnoreCase("Large"))
            textSize = 18;
        else if(sFontSize.equalsIgnoreCase("Largest"))
            textSize = 22;
        else
            textSize = 16;
        ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(this);
        ArrayList<EventModel> events = db.getEvents(Common.ParsiCalendar.getCalendarType(), Common.ParsiCalendar.get(ParsiCalendar.MAH), Common.ParsiCalendar.get(ParsiCalendar.ROJ));
        events.addAll(db.getEvents(ParsiCalendarType.ENGLISH, Common.ParsiCalendar.get(ParsiCalendar.MONTH), Common.ParsiCalendar.get(ParsiCalendar.DATE)));
        // The database is closed once both queries are done, before any views are inflated.
        db.close();
        LayoutInflater eventInflator = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup eventsViewGroup = (ViewGroup)findViewById(R.id.layoutEvents);
        // Old rows are cleared first so repeated refreshes don't stack event views.
        eventsViewGroup.removeAllViews();
        // An empty result shows one "- No Events -" row with no click handler.
        if(events.isEmpty()){
            final View eventView = eventInflator.inflate(R.layout.activity_main_event,null);
            final TextView eventDisplay = ((TextView)eventView.findViewById(R.id.eventDetails));
            eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            eventDisplay.setText(" - No Events - ");
            eventsViewGroup.addView(eventView);
        }
        for (final EventModel event : events) {
            final View eventView = eventInflator.inflate(R.layout.activity_main_event,null);
            final TextView eventDisplay = ((TextView)eventView.findViewById(R.id.eventDetails));
            eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            eventDisplay.setText(event.getDetails());
            // Tapping an event opens AddEventActivity prefilled with all of the event's fields. It
            // also passes the current date in milliseconds, under the add-event request code.
            eventDisplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), AddEventActivity.class);
                    intent.putExtra("EXTRA_EVENT_ID", event.getEventId());
                    intent.putExtra("EXTRA_DETAILS", event.getDetails());
                    intent.putExtra("EXTRA_CALENDAR_TYPE", event.getCalendarType());
                    intent.putExtra("EXTRA_FREQUENCY", event.getFrequency());
                    intent.putExtra("EXTRA_MAH", event.getMah());
                    intent.putExtra("EXTRA_ROJ", event.getRoj());
                    intent.putExtra("EXTRA_HOUR", event.getHour());
                    intent.putExtra("EXTRA_MINUTE", event.getMinute());
                    intent.putExtra("EXTRA_DATE",Common.ParsiCalendar.toGregorianDate().getTime());
                    startActivityForResult(intent, Common.REQUEST_CODE_ADD_EVENT_ACTIVITY);
                }
            });
            eventsViewGroup.addView(eventView);
        }
    }
}
