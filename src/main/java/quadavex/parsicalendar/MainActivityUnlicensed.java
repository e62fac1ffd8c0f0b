/*
 * Unlicensed main screen built on MainActivityBase. It shows the main layout along with the
 * contact panel. Calendar fields, the event list and most controls are replaced with "Subscription
 * required" text, and tapping them, like the month and list-events menu items, swaps in the
 * billing panel. Only the date arrows still work, and only within trialDateDiff days of today.
 * Alpha is used as state: a view below full opacity is locked, so its next tap shows billing.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

public class MainActivityUnlicensed extends MainActivityBase {
    @Override
    protected void setUpAfterLicenseCheck(){
        findViewById(R.id.loadingMain).setVisibility(View.GONE);
        findViewById(R.id.layoutBilling).setVisibility(View.GONE);
        findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
        // Unlike the licensed screen, the contact panel stays visible here.
        findViewById(R.id.layoutContactDeveloperMain).setVisibility(View.VISIBLE);
        setValues();
        Common.loadingEnd(thisActivity);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list-events and month menu items open the billing panel instead of their screens.
        switch (item.getItemId()) {
            case R.id.menuListEvents:
            case R.id.menuMonth:
                return setSubscribeAction(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void init() {
        super.init();
        float textSize;
        // Uses the same font-size mapping as the licensed screen: Small 14, Large 18, Largest 22,
        // otherwise 16 sp.
        String sFontSize = appPreferences.getFontSize();
        if(sFontSize.equalsIgnoreCase("Small"))
            textSize = 14;
        else if(sFontSize.equalsIgnoreCase("Large"))
            textSize = 18;
        else if(sFontSize.equalsIgnoreCase("Largest"))
            textSize = 22;
        else
            textSize = 16;
        txtYear.setText("YEAR : Subscription required");
        txtSal.setText("SAL : Subscription required");
        txtVar.setText("VAR : Subscription required");
        txtGah.setText("GAH : Subscription required");
        txtChog.setText("CHOG : Subscription required");
        btnAddEvent.setText("Add Event : Subscription required");


        // Date, time, roj and mah stay at full opacity, so they still display normally, but
        // tapping them shows billing. The fields in the next two calls are also dimmed to 0.4.
        setSubscribeActionWithoutAlpha(txtDate, txtTime, txtRoj, txtMah);
        setSubscribeActionWithAlpha(txtYear, txtSal, txtVar, txtGah, txtChog);
        setSubscribeActionWithAlpha(btnAddEvent, btnRojL, btnRojR, btnMahL, btnMahR, btnYearL, btnYearR, btnSalL, btnSalR, btnVarL, btnVarR, btnGahL, btnGahR, btnChogL, btnChogR);
        btnDateL.setOnClickListener(v -> {
            // A dimmed left arrow means the trial limit in the past has been reached, so the tap
            // shows billing instead of moving.
            if (btnDateL.getAlpha() < 1){
                findViewById(R.id.loadingMain).setVisibility(View.GONE);
                findViewById(R.id.layoutMain).setVisibility(View.GONE);
                findViewById(R.id.layoutBilling).setVisibility(View.VISIBLE);
            } else {
                // Moving back a day re-enables the forward arrow.
                btnDateR.setAlpha(1f);
                Common.ParsiCalendar.previousDay();
                Calendar cal = Calendar.getInstance();
                // The lower limit is today minus trialDateDiff + 1 days. With trialDateDiff 7, the
                // arrow dims once the date is earlier than 8 days ago, and its next tap shows
                // billing.
                cal.add(Calendar.DATE, -trialDateDiff-1);
                if (Common.ParsiCalendar.toGregorianCalendar().before(cal))
                    btnDateL.setAlpha(0.4f);
                setValues();
            }
        });
        btnDateR.setOnClickListener(v -> {
            if (btnDateR.getAlpha() < 1){
                findViewById(R.id.loadingMain).setVisibility(View.GONE);
                findViewById(R.id.layoutMain).setVisibility(View.GONE);
                findViewById(R.id.layoutBilling).setVisibility(View.VISIBLE);
            } else {
                btnDateL.setAlpha(1f);
                Common.ParsiCalendar.nextDay();
                Calendar cal = Calendar.getInstance();
                // The upper limit is today plus trialDateDiff days. Once the date passes it the
                // right arrow dims, and its next tap shows billing.
                cal.add(Calendar.DATE, trialDateDiff);
                if (Common.ParsiCalendar.toGregorianCalendar().after(cal))
                    btnDateR.setAlpha(0.4f);
                setValues();
            }
        });
        LayoutInflater eventInflator = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup eventsViewGroup = (ViewGroup)findViewById(R.id.layoutEvents);
        eventsViewGroup.removeAllViews();
        // A single placeholder row stands in for the event list. It is dimmed and wired to billing
        // like the other locked views.
        final View eventView = eventInflator.inflate(R.layout.activity_main_event,null);
        final TextView eventDisplay = eventView.findViewById(R.id.eventDetails);
        eventDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        eventDisplay.setText("Events : Subscription required");
        eventsViewGroup.addView(eventView);
        setSubscribeActionWithAlpha(eventDisplay);
    }
    private void setSubscribeActionWithoutAlpha(View ...views){
        for (View view : views) {
            setSubscribeAction(view, false);
        }
    }
    private void setSubscribeActionWithAlpha(View ...views){
        for (View view : views) {
            setSubscribeAction(view, true);
        }
    }
    /**
     * The OnSwipeTouchListener is used only for its tap callback, which hides the loading and main
     * layouts and shows billing. With isAlpha true the view is also dimmed to 0.4 to mark it as
     * locked.
     */
    private void setSubscribeAction(View view, boolean isAlpha){
        if (isAlpha)
            view.setAlpha(0.4f);
        view.setOnTouchListener(new OnSwipeTouchListener(thisActivity, view) {
            public void onClick() {
                findViewById(R.id.loadingMain).setVisibility(View.GONE);
                findViewById(R.id.layoutMain).setVisibility(View.GONE);
                findViewById(R.id.layoutBilling).setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Returns true so the menu treats the item as handled.
     */
    private boolean setSubscribeAction(MenuItem item){
        findViewById(R.id.loadingMain).setVisibility(View.GONE);
        findViewById(R.id.layoutMain).setVisibility(View.GONE);
        findViewById(R.id.layoutBilling).setVisibility(View.VISIBLE);
        return true;
    }

}
