/*
 * Renders a home-screen widget showing today's Parsi roj and mah names. onUpdate and UpdateAll
 * both send each widget id through updateAppWidget, which reads colors, the license flag and the
 * calendar type from AppPreferences. It then pushes either a denial layout or the date layout
 * through RemoteViews. The current date goes into the shared static Common.ParsiCalendar, which is
 * replaced on every update before its names are read.
 */
package quadavex.parsicalendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiDateException;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetRojMah extends BaseAppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int id : appWidgetIds)
            updateAppWidget(context, appWidgetManager, id);

    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        Log.i("Widget", "Update widget: " + appWidgetId);

        AppPreferences preferences = new AppPreferences(context);

        int color = Color.rgb(preferences.getColorRed(), preferences.getColorGreen(), preferences.getColorBlue());
        // The single background preference fills all three channels, so the background is always a
        // grey; for example, 40 gives rgb(40,40,40).
        int bg = Color.rgb(preferences.getColorBackground(), preferences.getColorBackground(), preferences.getColorBackground());

        // Unlicensed widgets get the denial layout, with the same colors and click handler, and
        // the method returns before any calendar work.
        if (!preferences.isLicensed()) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_denial);
            views.setInt(R.id.layout_denial, "setBackgroundColor", bg);
            views.setInt(R.id.imgLogo, "setBackgroundColor", color);

            setOnClick(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_roj_mah);

        views.setInt(R.id.layout_rojmah, "setBackgroundColor", bg);
        views.setInt(R.id.imgLogo, "setBackgroundColor", color);

        setOnClick(context, views);

        try {
            // The calendar object is rebuilt for the configured calendar type on every update, so
            // a changed type shows up on the next refresh.
            Common.ParsiCalendar = new ParsiCalendar(preferences.getCalendarType());

            Calendar calendar = Calendar.getInstance();
            // Moves the calendar to the device's current moment; the roj and mah names read below
            // depend on this step.
            Common.ParsiCalendar.goToGregorianDate(calendar);
        } catch (ParsiDateException e) {
            e.printStackTrace();
        }

        // In mah 13 (Gatha) the names are shown without the "roj"/"mah" suffix
        views.setTextViewText(R.id.txtRoj, Common.ParsiCalendar.getRojName() +
                (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA ? "" : " roj"));

        views.setTextViewText(R.id.txtMah, Common.ParsiCalendar.getMahName() +
                (Common.ParsiCalendar.get(ParsiCalendar.MAH) == ParsiCalendar.MAH_GATHA ? "" : " mah"));

        // Hides the progress bar and shows both texts; this is the only call to setLoading, and it
        // always passes false.
        setLoading(views, false);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void setLoading(RemoteViews views, boolean loading) {
        views.setViewVisibility(R.id.progressBar, loading ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.txtMah, loading ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.txtRoj, loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Finds every placed instance of this provider by its component name and redraws each one.
     */
    public static void UpdateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                WidgetRojMah.class.getName()));

        for (int id : ids)
            updateAppWidget(context, appWidgetManager, id);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
