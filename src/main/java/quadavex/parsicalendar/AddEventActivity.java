/*
 * Lets the user create, edit, share or delete one calendar event. onCreate fills an EventModel
 * from intent extras, using defaults where they are absent. init then binds the form, whose
 * listeners write each choice straight into that model and reload the dependent month and day
 * lists. Saving replaces any stored copy under a fresh id and refreshes alerts. Save and delete
 * both leave through returnBack, which backs up events before finishing.
 */
package quadavex.parsicalendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import quadavex.database.EventModel;
import quadavex.database.ParsiCalendarDbHelper;
import quadavex.library.CalendarValue;
import quadavex.library.Frequency;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;
import quadavex.library.ParsiDateException;

public class AddEventActivity extends BaseAppCompatActivity {

	/**
	 * selectedMonth is a zero-based Calendar month and selectedDate a day of month, both used for
	 * English events. selectedMah and selectedRoj are one-based and used for the other calendar
	 * types. They let the lists be rebuilt with a selection.
	 */
	int selectedMonth, selectedDate, selectedMah, selectedRoj;
	TextInputEditText txtDetails;
	/**
	 * This model is what every control edits and what share and save send out.
	 */
	EventModel event;
	Spinner spinnerCalendarType;
	Spinner spinnerFrequency;
	Spinner spinnerMah;
	Spinner spinnerRoj;
	TextView txtEventTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_event);

		Intent intent = getIntent();

		Calendar cal = Calendar.getInstance();
		// Without a date extra the current time is used; its month and day only matter for English
		// events.
		cal.setTimeInMillis(intent.getLongExtra("EXTRA_DATE", new Date().getTime()));

		selectedMonth = cal.get(Calendar.MONTH);
		selectedDate = cal.get(Calendar.DATE);
		selectedMah = intent.getIntExtra("EXTRA_MAH", 1);
		// Mah and roj default to 1 when no extras are given.
		selectedRoj = intent.getIntExtra("EXTRA_ROJ", 1);

		event = new EventModel();
		event.setEventId(intent.getStringExtra("EXTRA_EVENT_ID"));
		event.setDetails(intent.getStringExtra("EXTRA_DETAILS"));
		// Calendar type falls back to the user's preferred type, frequency to yearly, and the time
		// to 10:00.
		event.setCalendarType(intent.getIntExtra("EXTRA_CALENDAR_TYPE", appPreferences.getCalendarType().getValue()));
		event.setFrequency(intent.getIntExtra("EXTRA_FREQUENCY", Frequency.YEARLY.getValue()));
		event.setMah(selectedMah);
		event.setRoj(selectedRoj);
		event.setHour(intent.getIntExtra("EXTRA_HOUR", 10));
		event.setMinute(intent.getIntExtra("EXTRA_MINUTE", 0));

		// A non-empty id means an existing event is being edited; null or empty means a new one.
		if (event.getEventId() != null && !event.getEventId().isEmpty()) {

			Common.addToolbar(this, getString(R.string.editEvent));

		} else {

			Common.addToolbar(this, getString(R.string.addEvent));
		}

		// init must run after the model is filled, since it reads the model to set up every
		// control.
		init();

		new CreateActivityTask().execute();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.add_event_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// A new event has nothing stored to delete, so the delete item is dropped from the menu.
		if (event.getEventId() == null || event.getEventId().isEmpty()) {

			menu.removeItem(R.id.menuDeleteEvent);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menuToday:

				Calendar toDate = Calendar.getInstance();

				DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

						try {

							// The spinner position is used as the calendar type value, so the
							// spinner order must match ParsiCalendarType.
							ParsiCalendar parsiCalendar = new ParsiCalendar(
									ParsiCalendarType.valueOf(spinnerCalendarType.getSelectedItemPosition()));

							// Converts the picked Gregorian day, at 06:00, into the mah and roj of
							// the chosen type.
							parsiCalendar.goToGregorianDate(selectedYear, selectedMonth, selectedDay, 6, 0);
							event.setMah(parsiCalendar.get(ParsiCalendar.MAH));
							event.setRoj(parsiCalendar.get(ParsiCalendar.ROJ));
							// The spinners are reloaded from these, so they show the picked day.
							selectedMah = parsiCalendar.get(ParsiCalendar.MAH);
							selectedRoj = parsiCalendar.get(ParsiCalendar.ROJ);
							// The callback parameter shadows the field, so the qualified this is
							// needed to update the remembered month.
							AddEventActivity.this.selectedMonth = selectedMonth;
							selectedDate = selectedDay;
							// English events keep the picked month and date.
							if (event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {
								event.setMah(selectedMonth);
								event.setRoj(selectedDay);
							}

							reloadMah();
							reloadRoj();

						} catch (ParsiDateException e) {

							// A conversion failure is only logged; the form keeps its previous
							// values.
							e.printStackTrace();
						}

					}

				}, toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DATE));

				datePicker.show();
				return true;

			case R.id.menuShare:

				// Shares what the form holds; the spinners and time already update the event.
				event.setDetails(txtDetails.getText().toString());
				ArrayList<SelectEventModel> eventList = new ArrayList<SelectEventModel>();
				eventList.add(new SelectEventModel(event, true));

				Common.shareEvents(AddEventActivity.this, eventList);

				return true;

			case R.id.menuSaveEvent:

				// Details that are empty or only whitespace block the save. A toast is shown,
				// focus goes back to the field and false is returned, so nothing is written.
				if (txtDetails.getText() == null || txtDetails.getText().equals("")
						|| txtDetails.getText().toString().trim().equals("")) {

					Toast.makeText(this, "Enter event details", Toast.LENGTH_SHORT).show();
					txtDetails.requestFocus();
					return false;
				}

				ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(AddEventActivity.this);

				// Deleting by the current id first makes saving an edit replace the stored event.
				// The event is then stored under a new random id, so an edited event does not keep
				// its old id.
				db.deleteEvent(event.getEventId());
				event.setEventId(UUID.randomUUID().toString());
				event.setDetails(txtDetails.getText().toString());

				db.addEventIfNotExists(event);
				db.close();

				// Add or remove alert of event
				Common.createOrCancelAlerts(this);

				Toast.makeText(this,  "Event saved", Toast.LENGTH_SHORT).show();

				// returnBack backs up events and finishes; its true result tells the menu the item
				// was handled.
				return returnBack();

			case R.id.menuDeleteEvent:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Confirm!");
				builder.setMessage("You are about to delete this event. Do you really want to proceed?");
				// Only Yes deletes; No or dismissing the dialog leaves the event stored.
				builder.setCancelable(true);

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ParsiCalendarDbHelper db = new ParsiCalendarDbHelper(AddEventActivity.this);

						db.deleteEvent(event.getEventId());
						db.close();

						returnBack();

					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void init() {

		txtDetails = (TextInputEditText) findViewById(R.id.txtEventDetails);
		spinnerCalendarType = (Spinner) findViewById(R.id.spinnerCalendarType);
		spinnerFrequency = (Spinner) findViewById(R.id.spinnerFrequency);
		spinnerMah = (Spinner) findViewById(R.id.spinnerMah);
		spinnerRoj = (Spinner) findViewById(R.id.spinnerRoj);
		txtEventTime = (TextView) findViewById(R.id.txtEventTime);

		// Only the details box is set directly; spinner selections come from the model through the
		// reload methods.
		txtDetails.setText(event.getDetails());

		reloadCalendarType();
		reloadFrequency();
		reloadMah();
		reloadRoj();

		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, event.getHour());
		cal.set(Calendar.MINUTE, event.getMinute());

		// The pattern follows the 24-hour preference, e.g. 13:05 as "HH:mm" or 01:05 PM as "hh:mm
		// a".
		SimpleDateFormat sdf = new SimpleDateFormat(
				appPreferences.isShow24hourFormat() ? "HH:mm" : "hh:mm a");
		txtEventTime.setText(sdf.format(cal.getTime()));

		spinnerCalendarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The selected position is stored directly as the calendar type value.
				event.setCalendarType(position);

				if (event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {

					((TextView) findViewById(R.id.labelMah)).setText(getString(R.string.month));
					((TextView) findViewById(R.id.labelRoj)).setText(getString(R.string.date));

				} else {

					((TextView) findViewById(R.id.labelMah)).setText(getString(R.string.mah));
					((TextView) findViewById(R.id.labelRoj)).setText(getString(R.string.roj));
				}

				// Both lists reload because the month list changes kind and the day list depends
				// on it.
				reloadMah();
				reloadRoj();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The position is stored as the frequency value. Yearly shows the month row;
				// monthly hides it.
				event.setFrequency(position);

				if (event.getFrequency() == Frequency.YEARLY.getValue()) {

					findViewById(R.id.layoutMah).setVisibility(View.VISIBLE);

				} else if (event.getFrequency() == Frequency.MONTHLY.getValue()) {

					findViewById(R.id.layoutMah).setVisibility(View.GONE);
				}

				// Frequency changes the day list: monthly English events get the longest list, and
				// monthly events of other types never get Gatha days.
				reloadRoj();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinnerMah.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// English stores the zero-based position as the month, e.g. position 1 is
				// February. Other types store position + 1, so the first mah is 1.
				if (event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {

					selectedMonth = position;
					event.setMah(selectedMonth);

				} else {

					selectedMah = position + 1;
					event.setMah(selectedMah);
				}

				// A new month can change the day count or switch to the Gatha list.
				reloadRoj();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spinnerRoj.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {

					selectedDate = position + 1;

				} else {

					selectedRoj = position + 1;
				}

				// The stored roj is position + 1 whatever the calendar type.
				event.setRoj(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		txtEventTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The picker starts from the event's current time and uses 24-hour mode when the
				// preference says so.
				TimePickerDialog timePicker = new TimePickerDialog(AddEventActivity.this, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						event.setHour(hourOfDay);
						event.setMinute(minute);

						// The Calendar from init is reused, so only its hour and minute change
						// before formatting.
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);

						SimpleDateFormat sdf = new SimpleDateFormat(
								appPreferences.isShow24hourFormat() ? "HH:mm" : "hh:mm a");
						txtEventTime.setText(sdf.format(cal.getTime()));
					}

				}, event.getHour(), event.getMinute(), appPreferences.isShow24hourFormat());

				timePicker.show();

			}
		});

		Common.setColor(background, findViewById(R.id.page));
	}

	/**
	 * Rebuilds the day list for the current type, month and frequency, then selects the remembered
	 * one-based day, passed as an index one lower.
	 */
	private void reloadRoj() {

		String[] items;
		int select;

		if (event.getCalendarType() == ParsiCalendarType.ENGLISH.getValue()) {

			// Zero-based months 0, 2, 4, 6, 7, 9 and 11 have 31 days; these and any monthly event
			// get 32 labels, "0" to "31". February (month 1) gets 30 labels, "0" to "29", and the
			// other months get 31, "0" to "30".
			if (Arrays.asList(0, 2, 4, 6, 7, 9, 11).contains(event.getMah()) || event.getFrequency() == Frequency.MONTHLY.getValue()) {

				items = new String[32];

			} else if (event.getMah() == 1) {

				items = new String[30];

			} else {

				items = new String[31];
			}

			for (int i = 0; i < items.length; i++) {

				items[i] = "" + i;
			}

			// For example, day 15 is passed to the loader as index 14.
			select = selectedDate;

		} else {

			// Gatha days apply only to a yearly event in the Gatha mah; every other case uses the
			// normal roj list.
			if (event.getFrequency() != Frequency.MONTHLY.getValue() && event.getMah() == ParsiCalendar.MAH_GATHA) {

				// Types other than Fasli take only the first six Gatha entries, while Fasli takes
				// the whole array.
				if (event.getCalendarType() != ParsiCalendarType.FASLI.getValue()) {

					items = new String[]{CalendarValue.GATHA[0], CalendarValue.GATHA[1], CalendarValue.GATHA[2],
							CalendarValue.GATHA[3], CalendarValue.GATHA[4], CalendarValue.GATHA[5]};
				} else {

					items = CalendarValue.GATHA;
				}

				// Resets to the first entry only when an earlier roj points past the shorter Gatha
				// list (whose first, blank entry is dropped), so a stored Gatha day stays.
				if (selectedRoj > items.length - 1) {
					// For example, with six entries a remembered roj of 6 is past the limit of 5,
					// so it becomes 1.
					selectedRoj = 1;
					event.setRoj(1);
				}

			} else {

				items = CalendarValue.ROJ;
			}

			select = selectedRoj;
		}

		// Both branches hand the loader a zero-based index and true as the last argument.
		Common.loadSpinnerItems(AddEventActivity.this, spinnerRoj, items, select - 1, true);
	}

	private void reloadMah() {

		if (event.getCalendarType() != ParsiCalendarType.ENGLISH.getValue()) {

			// Other types pass the one-based mah minus one with true; English passes the
			// zero-based month as it is, with false.
			Common.loadSpinnerItems(AddEventActivity.this, spinnerMah, CalendarValue.MAH, selectedMah - 1, true);

		} else {

			Common.loadSpinnerItems(AddEventActivity.this, spinnerMah, CalendarValue.MONTH, selectedMonth, false);
		}
	}

	private void reloadFrequency() {

		// Spinner positions equal the stored values, so the value is used directly as the
		// selection.
		spinnerFrequency.setSelection(event.getFrequency());
	}

	private void reloadCalendarType() {

		spinnerCalendarType.setSelection(event.getCalendarType());
	}

	@Override
	protected boolean returnBack() {

		// Events are backed up for the user's account on every exit through this method, including
		// after save and delete.
		Filer.backupEvents(this, appPreferences.getUserAccount());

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

			// The constructor runs where the task is created, so the loading indicator shows
			// before execute. onPostExecute hides it after the empty background step.
			Common.loadingStart(AddEventActivity.this);
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			Common.loadingEnd(AddEventActivity.this);
		}
	}

}
