/*
 * Generic single-choice picker. It takes a title, a string array and a preselected index from its
 * intent, shows the items in a RecyclerView scrolled to that index, and returns the chosen index
 * as EXTRA_SELECTED with RESULT_OK. The adapter is built in an AsyncTask, and the list is attached
 * in onPostExecute on the main thread.
 */
package quadavex.parsicalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class ListActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerAdapter adapter;
    List<String> list;
    String[] items;
    int selected = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Intent i = getIntent();
        String title = i.getStringExtra("EXTRA_TITLE");
        items = i.getStringArrayExtra("EXTRA_ITEMS");
        // Defaults to index 1 when the caller passes no selection.
        selected = i.getIntExtra("EXTRA_SELECTED", 1);

        Common.addToolbar(this,title);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        CreateActivityTask task = new CreateActivityTask();
        task.execute();

        Common.setColor(background, findViewById(R.id.page));
    }

    private class CreateActivityTask extends AsyncTask<Void, Void, Void> {
        protected CreateActivityTask() {
            super();
            // The constructor runs on the thread that creates the task, so the loading indicator
            // starts before the background work; onPostExecute ends it.
            Common.loadingStart(ListActivity.this);
        }

        @Override
        protected Void doInBackground(Void... v1) {
            list = Arrays.asList(items);
            adapter = new RecyclerAdapter(ListActivity.this, list, selected, new RecyclerAdapter.OnListItemClickListener() {
                @Override
                public void onClick(int position) {
                    // Taps on position 0 are ignored, so the first row can never be returned by a
                    // tap.
                    if (position == 0)
                        return;
                    returnBackSelected(position);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Scrolls so the preselected row is visible. For example, the year pickers pass 75,
            // which is the row holding the current value.
            recyclerView.getLayoutManager().scrollToPosition(selected);
            Common.loadingEnd(ListActivity.this);
        }
    }

    /**
     * Sends back the index as given, with no bounds check, and always as RESULT_OK.
     */
    private boolean returnBackSelected(int pos){
        Intent intent = new Intent();
        intent.putExtra("EXTRA_SELECTED", pos);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }
    @Override
    protected boolean returnBack() {
        return returnBackSelected(selected);
    }
}
