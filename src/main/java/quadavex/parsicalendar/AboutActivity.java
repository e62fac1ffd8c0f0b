/*
 * Shows the about screen. onCreate sets the layout and toolbar and places an AboutFragment in the
 * container on first creation. It then runs a background task that does no work: its constructor
 * shows a loading indicator and onPostExecute hides it. Going back just finishes the activity.
 */
package quadavex.parsicalendar;

import android.os.AsyncTask;
import android.os.Bundle;

public class AboutActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Common.addToolbar(this, getString(R.string.about));

        if (findViewById(R.id.about_fragment_container) != null) {

            // On recreation the fragment manager restores the fragment added earlier, so adding
            // another would stack a duplicate. This early return also skips the loading task and
            // the page colouring below.
            if (savedInstanceState != null) {

                return;
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.about_fragment_container, new AboutFragment())
                    .commit();
        }

        new CreateActivityTask().execute();

        Common.setColor(background, findViewById(R.id.page));
    }

    @Override
    protected boolean returnBack() {

        finish();
        return true;
    }

    /**
     * Async task to load anything for this activity
     */
    private class CreateActivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {

            return null;
        }

        protected CreateActivityTask() {

            Common.loadingStart(AboutActivity.this);
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            Common.loadingEnd(AboutActivity.this);
        }
    }
}
