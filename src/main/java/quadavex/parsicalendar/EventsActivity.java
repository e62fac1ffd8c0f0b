/*
 * Shows the stored events as a selectable, searchable list and drives import, export, share,
 * delete and editing of them. onCreate starts a background task that loads every event from the
 * database, orders the events by their next moment, wraps them for selection and passes the list
 * to fillAdapter. The selectEventModels field is the shared master list. Search builds filtered
 * lists that hold the same objects, so checking a row in a filtered view still marks the master
 * entry that select, share, export and delete read. File pickers return through onActivityResult,
 * which always recreates the activity so the list is reloaded.
 */
package quadavex.parsicalendar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.ParsiCalendar;

public class EventsActivity extends BaseAppCompatActivity {

    //region Data Members
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private EventsRecyclerAdapter adapter;
    /**
     * Master list filled by CreateActivityTask off the UI thread. Search results, toolbar counts
     * and every menu action read it. It stays null until loading finishes, and can still be null
     * afterwards if nothing was loaded.
     */
    ArrayList<SelectEventModel> selectEventModels;
    //endregion

    //region OnCreate & OnResume
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Common.addToolbar(this, "Events");

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        ImageButton imageAddEventButton = (ImageButton)findViewById(R.id.imageAddEventButton);
        imageAddEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddEventActivity();
            }
        });

        // The task constructor runs here on the UI thread, so the loading indicator shows before
        // any background work starts.
        new CreateActivityTask().execute();
    }
    /**
     * Does the database read in doInBackground and touches views only in onPostExecute, which
     * AsyncTask runs on the UI thread.
     */
    private class CreateActivityTask extends AsyncTask<Void, Void, Void> {
        protected CreateActivityTask() {
            Common.loadingStart(EventsActivity.this);
        }

        protected Void doInBackground(Void... voids) {

            ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(EventsActivity.this);
            // Events are sorted before they are wrapped, so list order, and with it every adapter
            // position, follows event time.
            selectEventModels = SelectEventModel.toSelectEventModelList(getSortedEvents(db.getAllEvents()));
            db.close();

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The inline add button shows only when nothing was loaded. The toolbar menu offers
            // adding as well.
            if(selectEventModels != null && !selectEventModels.isEmpty())
                findViewById(R.id.layout_add_event_button).setVisibility(View.GONE);
            else
                findViewById(R.id.layout_add_event_button).setVisibility(View.VISIBLE);

            fillAdapter(selectEventModels);

            Common.loadingEnd(EventsActivity.this);
        }
    }
    //endregion

    //region Overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Whatever the request code or outcome, execution reaches recreate(). Returning from the
        // editor or from a cancelled picker therefore also reloads the list.
        switch (requestCode) {
            case Common.REQUEST_CODE_FILE_SAVE: // export
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    Log.i("EventsActivity", "Uri: " + uri.toString());

                    // When no row is checked, null is passed instead of the list, leaving
                    // Common.backupEvents to decide what an unfiltered export holds. Otherwise the
                    // whole list goes in together with its selection flags.
                    ArrayList<SelectEventModel> selected = SelectEventModel.getSelectedCount(selectEventModels) == 0 ? null : selectEventModels;
                    if(Common.backupEvents(this, uri, selected))
                        Toast.makeText(EventsActivity.this, "Events exported", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(EventsActivity.this, "Try Again", Toast.LENGTH_LONG).show();
                }
                break;
            // The toast reports the count from Common.restoreEvents. The list itself is refreshed
            // by the recreate call below.
            case Common.REQUEST_CODE_FILE_OPEN: // import
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    Log.i("EventsActivity", "Uri: " + uri.toString());

                    int count = Common.restoreEvents(this, uri);
                    Toast.makeText(EventsActivity.this, count + " events imported", Toast.LENGTH_LONG).show();
                }
                break;
        }

        // Restart Activity
        recreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.events_menu, menu);

        final MenuItem menuSearchEvent = menu.findItem(R.id.menuSearchEvent);
        SearchView search = (SearchView) menuSearchEvent.getActionView();
        // Keeps the search field from taking focus when the menu is built.
        search.setFocusable(false);
        search.setQueryHint("Search");
        // Closing search puts the full master list back and collapses the action view.
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                fillAdapter(selectEventModels);
                menuSearchEvent.collapseActionView();
                return false;
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting runs the same filter as typing.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query resets the view to the master list instead of showing no rows.
                if(s == null || s.isEmpty()) {
                    fillAdapter(selectEventModels);
                    return false;
                }

                // Matches on a case-insensitive substring of the details text; for example, the
                // query "Nav" matches details "navroz". When nothing is loaded, the adapter is
                // left as it is.
                if(selectEventModels != null && !selectEventModels.isEmpty()) {
                    ArrayList<SelectEventModel> searchResults = new ArrayList<>();

                    for (SelectEventModel event : selectEventModels) {

                        String details = event.event.getDetails();
                        if(details.toLowerCase().contains(s.toLowerCase()))
                            searchResults.add(event);
                    }

                    fillAdapter(searchResults);
                }

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSelectAll:
                SelectEventModel.selectAll(selectEventModels);
                recyclerView.getAdapter().notifyDataSetChanged();
                // After selecting all, the toolbar shows the number of events, such as "12", in
                // place of the title.
                Common.setToolbarTitle(this, "" + selectEventModels.size());
                return true;
            case R.id.menuSelectNone:
                SelectEventModel.selectNone(selectEventModels);
                recyclerView.getAdapter().notifyDataSetChanged();
                Common.setToolbarTitle(this, "Events");
                return true;
            case R.id.menuAddEvent:
                startAddEventActivity();
                return true;
            case R.id.menuShare:
                Common.shareEvents(this, selectEventModels);
                return true;
            case R.id.menuImport:
                Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is accepted so the picker lists every file.
                importIntent.setType("*/*");
                startActivityForResult(importIntent, Common.REQUEST_CODE_FILE_OPEN);
                return true;
            case R.id.menuExport:
                Calendar calendar = Calendar.getInstance();
                // The suggested name is a prefix, then the local time as digits for year, month,
                // day, hour and minute, then a .csv suffix.
                String fileName = "ParsiCalendarEvents_" + new SimpleDateFormat("yyyyMMddHHmm").format(calendar.getTime()) + ".csv";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(intent, Common.REQUEST_CODE_FILE_SAVE);
                return true;
            case R.id.menuDelete:
                Common.deleteEvents(this, selectEventModels);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled; other permission results are ignored.
            case 2000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted, you can now import/export your events", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "The app was not allowed access to your storage.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected boolean returnBack() {
        if(SelectEventModel.getSelectedCount(selectEventModels) > 0) {
            SelectEventModel.selectNone(selectEventModels);
            recyclerView.getAdapter().notifyDataSetChanged();
            Common.setToolbarTitle(this, "Events");

            return false;
        }
        else {
            finish();

            return true;
        }
    }
    //endregion

    private void fillAdapter(final ArrayList<SelectEventModel> events) {
        // A new adapter is built on every call instead of swapping data, so each filter change
        // rebinds all rows. The listeners capture events, the list actually shown, so positions
        // index that list.
        adapter = new EventsRecyclerAdapter(getApplicationContext(), events,
                new EventsRecyclerAdapter.OnListItemClickListener() {
                    @Override
                    public void onClick(int position) {

                        EventModel event = events.get(position).event;
                        Calendar selectedCalendar = Calendar.getInstance();
                        // Builds a date in the current year, with getMah as the Calendar month
                        // field and getRoj as the day of month, keeping the current time of day.
                        // It is sent below as epoch milliseconds in EXTRA_DATE.
                        selectedCalendar.set(selectedCalendar.get(Calendar.YEAR), event.getMah(), event.getRoj());

                        Intent intent = new Intent(getApplicationContext(), AddEventActivity.class);

                        intent.putExtra("EXTRA_EVENT_ID", event.getEventId());
                        intent.putExtra("EXTRA_DETAILS", event.getDetails());
                        intent.putExtra("EXTRA_CALENDAR_TYPE", event.getCalendarType());
                        intent.putExtra("EXTRA_FREQUENCY", event.getFrequency());
                        intent.putExtra("EXTRA_MAH", event.getMah());
                        intent.putExtra("EXTRA_ROJ", event.getRoj());
                        intent.putExtra("EXTRA_HOUR", event.getHour());
                        intent.putExtra("EXTRA_MINUTE", event.getMinute());
                        intent.putExtra("EXTRA_DATE", selectedCalendar.getTime().getTime());

                        // The editor's return reaches onActivityResult, which recreates this
                        // activity and reloads the list.
                        startActivityForResult(intent, Common.REQUEST_CODE_ADD_EVENT_ACTIVITY);
                    }
                }, new EventsRecyclerAdapter.OnListItemCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(int position, boolean isChecked) {
                        // The shown list and the master list hold the same objects, so setting the
                        // flag here marks the master entry too. The count is then taken from the
                        // master list, so a filtered view still shows the overall total.
                        events.get(position).isSelected = isChecked;

                        int selectedEventsCount = SelectEventModel.getSelectedCount(selectEventModels);
                        Common.setToolbarTitle(EventsActivity.this, selectedEventsCount == 0 ? "Events" : "" + selectedEventsCount);
                    }
                });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    //region Utilities
    private ArrayList<EventModel> getSortedEvents(ArrayList<EventModel> events) {
        // No events gives null rather than an empty list.
        if(events == null || events.isEmpty())
            return null;

        // Keys are the Gregorian moments of each event's ParsiCalendar.
        Map<Calendar, EventModel> map = new HashMap<>();

        try {
            for (EventModel event : events) {

                ParsiCalendar parsiCalendar = event.getParsiCalendar();

                // A key clash is resolved by moving the ParsiCalendar one second later until a
                // free key is found, so events at the same moment are all kept. For example, A and
                // B both at 08:00:00 become keys 08:00:00 and 08:00:01.
                while (true) {
                    Calendar key = parsiCalendar.toGregorianCalendar();
                    if (!map.containsKey(key)) {
                        map.put(key, event);
                        break;
                    }
                    parsiCalendar.addSeconds(1);
                }
            }
            // Copying into a TreeMap orders the entries by Calendar's natural order, which is by
            // time, earliest first.
            map = new TreeMap<Calendar, EventModel>(map);

            return new ArrayList<>(map.values());
        }
        catch (Exception ex) { ex.printStackTrace(); }

        // Any failure during conversion or sorting yields null, which onPostExecute treats like an
        // empty table by showing the add button.
        return null;
    }

    private void startAddEventActivity() {
        Common.startActivity(this, AddEventActivity.class, Common.REQUEST_CODE_ADD_EVENT_ACTIVITY);
    }
    //endregion
}
