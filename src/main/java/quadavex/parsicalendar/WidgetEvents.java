/*
 * Draws the events home-screen widget. Colors come from the stored preferences, and the body shows
 * either a subscription message or a bulleted list of today's events read from the database for
 * the stored calendar type. UpdateAll redraws every placed instance of this provider, the same
 * work onUpdate does for the ids the system passes in. Each redraw also replaces the shared
 * Common.ParsiCalendar with one set to today.
 */
package quadavex.parsicalendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetEvents extends BaseAppWidgetProvider {

    public static void UpdateAll(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The ComponentName built from the package and this class name limits the ids to instances
        // of this widget.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), WidgetEvents.class.getName()));

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        AppPreferences preferences = new AppPreferences(context);

        // The title bar uses the RGB color. The events area uses a grey made from the single
        // background channel.
        int colorDate = Color.rgb(
                preferences.getColorRed(),
                preferences.getColorGreen(),
                preferences.getColorBlue());
        int colorEvents = Color.rgb(
                preferences.getColorBackground(),
                preferences.getColorBackground(),
                preferences.getColorBackground());

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_events);
        views.setInt(R.id.layout_events, "setBackgroundColor", colorEvents);
        views.setInt(R.id.txtTitle, "setBackgroundColor", colorDate);

        setOnClick(context, views);

        // An unlicensed user sees the subscription message, and the database is not read.
        if (!preferences.isLicensed()){
            views.setTextViewText(R.id.txtEvents, context.getResources().getString(R.string.subscribeToUseWidget));
            setLoading(views, false);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        try {
            ParsiCalendarType calType = preferences.getCalendarType();

            // Replaces the shared calendar with one of the stored type, moved to today.
            Common.ParsiCalendar = new ParsiCalendar(calType);
            Calendar calendar = Calendar.getInstance();
            Common.ParsiCalendar.goToGregorianDate(calendar);
        }
        catch (ParsiDateException e){
            e.printStackTrace();
        }

        ParsiCalendarDbHelper dbHelper = new ParsiCalendarDbHelper(context);
        // Events are matched on calendar type together with today's mah and roj.
        ArrayList<EventModel> todayEvents = dbHelper.getEvents(Common.ParsiCalendar.getCalendarType(), Common.ParsiCalendar.get(ParsiCalendar.MAH), Common.ParsiCalendar.get(ParsiCalendar.ROJ));
        dbHelper.close();

        String eventStr = "";
        // Each event adds "• details" plus a newline, and the substring below drops the final
        // newline, so two events give "• A\n• B".
        for (EventModel event: todayEvents) {
            eventStr += "\u2022 " + event.getDetails() + "\n";
        }

        // With no events, the placeholder " - No Events - " is shown instead.
        views.setTextViewText(R.id.txtEvents, !(todayEvents == null || todayEvents.isEmpty()) ?
                eventStr.substring(0, eventStr.length() - 1) : " - No Events - ");

        setLoading(views, false);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Shows either the progress bar or the event text, never both; the calls here always pass
     * false.
     */
    private static void setLoading(RemoteViews views, boolean isLoading){
        views.setViewVisibility(R.id.progressBar, isLoading ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.txtEvents, isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEnabled(Context context) { }
    @Override
    public void onDisabled(Context context) { }
}
