package quadavex.parsicalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Base of the app's widgets: a tap on any of them opens the app at the licence check.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {

    static void setOnClick(Context context, RemoteViews views) {
        Intent intent = new Intent(context, LicenseCheckActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Each widget layout has one of these roots; the ids it lacks are skipped.
        views.setOnClickPendingIntent(R.id.layout_rojmah, pendingIntent);
        views.setOnClickPendingIntent(R.id.layout_denial, pendingIntent);
        views.setOnClickPendingIntent(R.id.layout_events, pendingIntent);
    }
}
