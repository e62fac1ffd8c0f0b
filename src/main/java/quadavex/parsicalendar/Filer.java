/*
 * Sends event and preference data to a remote HTTP service and reads it back with Volley string
 * requests. Each URL is a base plus a directory and a file name. backupEvents turns every stored
 * event into one line of text and posts the result as events.csv. restoreEvents fetches that file,
 * adds each parsed line to the database and rebuilds alerts. get and post share the same argument
 * checks and URL building, and report outcomes through ApiCallback.
 */
package quadavex.parsicalendar;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.StringWriter;
import java.util.ArrayList;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;

public class Filer {

    private static final String API_URL = "https://api.events-app.example/filer";
    // The system property filer.url points Filer at another server, such as the stand-in.
    private static final String API_URL_SETTING = "filer.url";

    /**
     * Receives either the raw response body or the Volley error. For a missing dir or file,
     * onError is called synchronously before any request is made.
     */
    public interface ApiCallback {
        void onSuccess(String response);
        void onError(VolleyError error);
    }

    public static void backupEvents(final Context context, final String dir) {
        // Fetch Events
        final ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(context);
        // The database is read on the calling thread before any network work starts.
        final ArrayList<EventModel> all = db.getAllEvents();
        db.close();

        try {
            StringWriter out = new StringWriter();

            // Each event becomes one line through Common.eventToString with the flag true.
            // restoreEvents splits on line breaks, so this format must keep each event on a single
            // line.
            for(EventModel event : all)
                out.append(Common.eventToString(event, true) + "\n");

            String csvEvents = out.toString();
            out.close();

            // Both callbacks are empty, so the caller learns nothing about whether the backup
            // succeeded.
            post(context, dir, "events.csv", csvEvents, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void restoreEvents(final Context context, final String dir, final ApiCallback callback) {
        get(context, dir, "events.csv", new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Restore Events
                int count = 0;
                ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(context);
                // \R matches any line break, including \r\n, so the text still splits into one
                // piece per event whatever line endings it uses.
                String[] lines = response.split("\\R");
                for(String line : lines) {
                    try {
                        // Lines that throw while parsing are skipped silently, as are lines that
                        // are not valid. For example, three lines with one unparsable give a count
                        // of 2.
                        EventModel event = Common.stringToEvent(line);
                        if(!event.isValid())
                            continue;

                        db.addEventIfNotExists(event);
                        // count rises for every valid line passed to addEventIfNotExists, whatever
                        // that call decided about an existing match.
                        count++;
                    }
                    catch (Exception ex) {}
                }
                db.close();

                // Alerts are rebuilt only after all lines are stored, so they reflect the imported
                // events.
                Common.createOrCancelAlerts(context);

                // Notify User
                callback.onSuccess("" + count);
            }

            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Fetches the .licensed file from dir and passes the body or the error straight to the
     * caller's callback without interpreting it.
     */
    public static void bypassBilling(final Context context, String dir, final ApiCallback callback) {
        get(context, dir, ".licensed", callback);
    }

    public static void savePreferences(final Context context, String dir, AppPreferences appPreferences) {
        // Posts the JSON from appPreferences.toJson as .preferences; success and failure are both
        // ignored.
        post(context, dir, ".preferences", appPreferences.toJson(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private static void get(final Context context, final String dir, final String file, final ApiCallback callback) {
        if(dir == null || dir.isEmpty()) {
            callback.onError(new VolleyError("dir is null or empty"));
            return;
        }
        if(file == null || file.isEmpty()) {
            callback.onError(new VolleyError("file is null or empty"));
            return;
        }

        // The base URL comes from the filer.url system property when set, otherwise API_URL. For
        // example, dir "abc" and file "events.csv" give base/abc/events.csv. dir and file are
        // inserted as given, without URL encoding.
        final String url = System.getProperty(API_URL_SETTING, API_URL) + "/" + dir + "/" + file;

        try {
            // A new request queue is created on each call, and Volley delivers the listener calls
            // on the main thread.
            RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest request = new StringRequest(
                    Request.Method.GET,
                    url,
                    response -> callback.onSuccess(response),
                    error -> callback.onError(error)) {
                @Override
                public String getBodyContentType() {
                    return "text/plain; charset=utf-8";
                }
            };

            // An exception while building or queuing the request is only printed, and the callback
            // is not called in that case.
            queue.add(request);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    private static void post(final Context context, final String dir, final String file, final String body, final ApiCallback callback) {
        if(dir == null || dir.isEmpty()) {
            callback.onError(new VolleyError("dir is null or empty"));
            return;
        }
        if(file == null || file.isEmpty()) {
            callback.onError(new VolleyError("file is null or empty"));
            return;
        }

        final String url = System.getProperty(API_URL_SETTING, API_URL) + "/" + dir + "/" + file;

        try {
            RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    url,
                    response -> callback.onSuccess(response),
                    error -> callback.onError(error)) {
                @Override
                public String getBodyContentType() {
                    return "text/plain; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the declared content type.
                    return body.getBytes();
                }
            };

            queue.add(request);
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
