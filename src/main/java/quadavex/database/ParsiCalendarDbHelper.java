/*
 * Stores EventModel objects in one SQLite table and reads them back as lists. Each public method
 * opens the database through SQLiteOpenHelper, runs an insert, a delete or queries, and closes the
 * database before returning. Every query selects all eight columns, sorts by ORDER_BY and goes
 * through cursorToArrayList, which drops rows failing EventModel.isValid. addEvent is private and
 * only addEventIfNotExists calls it, so every insert first passes a duplicate check that ignores
 * event_id.
 */
package quadavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import quadavex.library.Frequency;
import quadavex.library.ParsiCalendarType;

public class ParsiCalendarDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "ParsiCalendarDbHelper";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "parsi_calendar_db";
    /**
     * calendar_type and frequency have text affinity, so the ints that addEvent puts there are
     * stored as decimal text and match the String.valueOf arguments in the where clauses. The
     * number columns get numeric affinity.
     */
    private static final String CREATE_TABLE_EVENTS = "create table " +
    		EventModel.TABLE_NAME + "(" +
    		EventModel.EVENT_ID + " text, " +
    		EventModel.EVENT_DETAILS + " text, " +
    		EventModel.EVENT_CALENDAR_TYPE + " text, " +
    		EventModel.EVENT_FREQUENCY + " text, " +    		
    		EventModel.EVENT_MAH + " number, " +
    		EventModel.EVENT_ROJ + " number, " +
    		EventModel.EVENT_HOUR + " number, " +
    		EventModel.EVENT_MINUTE + " number" +
    		");";
    /**
     * Version 1 tables had no hour or minute. These four statements add both columns and then set
     * every existing row to 10 and 0, giving old events a 10:00 time that passes isValid.
     */
    private static final String V2_ALTER_TABLE_EVENTS_ADD_COLUMN_HOUR = "alter table " +
    		EventModel.TABLE_NAME + " add column " +
    		EventModel.EVENT_HOUR + " number;";
    private static final String V2_ALTER_TABLE_EVENTS_ADD_COLUMN_MINUTE = "alter table " +
    		EventModel.TABLE_NAME + " add column " +
    		EventModel.EVENT_MINUTE + " number;";
    private static final String V2_UPDATE_TABLE_EVENTS_HOUR = "update " +
    		EventModel.TABLE_NAME + " set " +
    		EventModel.EVENT_HOUR + "=10;";
    private static final String V2_UPDATE_TABLE_EVENTS_MINUTE = "update " +
    		EventModel.TABLE_NAME + " set " +
    		EventModel.EVENT_MINUTE + "=0;";
	/**
	 * Shared sort key for all queries: month, then day, then hour, then minute.
	 */
	private static final String ORDER_BY = EventModel.EVENT_MAH + "," + EventModel.EVENT_ROJ + "," + EventModel.EVENT_HOUR + "," + EventModel.EVENT_MINUTE;
    
    /**
     * The super constructor only records the name and version. The file is opened, and onCreate or
     * onUpgrade run, on the first getReadableDatabase or getWritableDatabase call.
     */
    public ParsiCalendarDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "Database created...");
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
        // New installs get the full version 2 schema here, so the version 1 upgrade steps are not
        // needed for them.
        db.execSQL(CREATE_TABLE_EVENTS);
        Log.i(TAG, "Table " + EventModel.TABLE_NAME + " created...");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only an upgrade from version 1 changes the schema. For any other oldVersion, only the
		// log line runs.
		if(oldVersion == 1) {
			db.execSQL(V2_ALTER_TABLE_EVENTS_ADD_COLUMN_HOUR);
			db.execSQL(V2_ALTER_TABLE_EVENTS_ADD_COLUMN_MINUTE);
			db.execSQL(V2_UPDATE_TABLE_EVENTS_HOUR);
			db.execSQL(V2_UPDATE_TABLE_EVENTS_MINUTE);
		}
		
		Log.i(TAG, "Table " + EventModel.TABLE_NAME + " updated...");
	}
	
	/**
	 * Compares every column except event_id, so two events with equal details, type, frequency,
	 * date and time count as the same whatever their ids.
	 */
	public boolean exists(EventModel event) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
        
        String selection = EventModel.EVENT_DETAILS + "=? AND " +
        				   EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
        				   EventModel.EVENT_FREQUENCY + "=? AND " +
        				   EventModel.EVENT_MAH + "=? AND " +
        				   EventModel.EVENT_ROJ + "=? AND " +
        				   EventModel.EVENT_HOUR + "=? AND " +
        				   EventModel.EVENT_MINUTE + "=?";
        
        String[] selectionArgs = {
        		event.getDetails(),
        		String.valueOf(event.getCalendarType()),
        		String.valueOf(event.getFrequency()),
        		String.valueOf(event.getMah()),
        		String.valueOf(event.getRoj()),
        		String.valueOf(event.getHour()),
        		String.valueOf(event.getMinute())
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        // On a fresh cursor, moveToNext is true only if at least one row matched.
        boolean result = cursor.moveToNext();
        
        cursor.close();
        db.close();
        
        return result;
	}
	
	/**
	 * Returns true only when a row was inserted. exists and addEvent each open and close the
	 * database on their own.
	 */
	public boolean addEventIfNotExists(EventModel event) {
		if(!exists(event)) {
			addEvent(event);
			return true;
		}
		else {
			return false;
		}
	}
	
	private void addEvent(EventModel event) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
        values.put(EventModel.EVENT_ID, event.getEventId());
        values.put(EventModel.EVENT_DETAILS, event.getDetails());
        values.put(EventModel.EVENT_CALENDAR_TYPE, event.getCalendarType());
        values.put(EventModel.EVENT_FREQUENCY, event.getFrequency());
        values.put(EventModel.EVENT_MAH, event.getMah());
        values.put(EventModel.EVENT_ROJ, event.getRoj());
        values.put(EventModel.EVENT_HOUR, event.getHour());
        values.put(EventModel.EVENT_MINUTE, event.getMinute());
 
        db.insert(EventModel.TABLE_NAME, null, values);
        db.close();
		
        Log.i(TAG, "1 row inserted");
	}
		
	/**
	 * Removes every row whose event_id equals the argument. When nothing matches, the table is
	 * left unchanged.
	 */
	public void deleteEvent(String eventId) {
		
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(EventModel.TABLE_NAME,
        		  EventModel.EVENT_ID + "=?",
                  new String[] { eventId });
        db.close();
	}
	
	/**
	 * Builds models in cursor order, runs isValid on each row before keeping it and closes the
	 * cursor. getInt reads the text-typed calendar_type and frequency columns by converting their
	 * stored text.
	 */
	private ArrayList<EventModel> cursorToArrayList(Cursor cursor) {
		
		ArrayList<EventModel> events = new ArrayList<EventModel>();
		
        while (cursor.moveToNext()) {
        	EventModel event = new EventModel(cursor.getString(cursor.getColumnIndex(EventModel.EVENT_ID)),
        									  cursor.getString(cursor.getColumnIndex(EventModel.EVENT_DETAILS)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_CALENDAR_TYPE)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_FREQUENCY)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_MAH)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_ROJ)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_HOUR)),
        									  cursor.getInt(cursor.getColumnIndex(EventModel.EVENT_MINUTE)));
        	// A stored ENGLISH row with mah 1 and roj 30 fails isValid and is skipped, so the list
        	// can be shorter than the cursor's row count.
        	if(event.isValid()) {
        		events.add(event);
        	}
        }
        
        // Because the cursor is closed here, callers only need to close the database afterwards.
        cursor.close();
        return events;
	}
	
	/**
	 * Every stored event that passes isValid, in ORDER_BY order. An empty table gives an empty
	 * list.
	 */
	public ArrayList<EventModel> getAllEvents() {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, null, null, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        db.close();
		
		return events;
	}
	
	public ArrayList<EventModel> getEvents(String search) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
        
        // This is a substring match, case-insensitive for ASCII letters. Any % or _ inside search
        // also acts as a wildcard, and a null search becomes the pattern %null%.
        String selection = EventModel.EVENT_DETAILS + " like ?";
        
        String[] selectionArgs = {
        		'%' + search + '%'
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        db.close();
		
		return events;
	}
	
	/**
	 * Exact match on both the calendar type and the whole details text.
	 */
	public ArrayList<EventModel> getEvents(ParsiCalendarType calendarType, String details) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
        
        String selection = EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
        				   EventModel.EVENT_DETAILS + "=?";
        
        String[] selectionArgs = {
        		String.valueOf(calendarType.getValue()),
        		details
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        db.close();
		
		return events;
	}
	
	/**
	 * All events of one calendar type, whatever their frequency or date.
	 */
	public ArrayList<EventModel> getEvents(ParsiCalendarType calendarType) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
        
        String selection = EventModel.EVENT_CALENDAR_TYPE + "=?";
        
        String[] selectionArgs = {
        		String.valueOf(calendarType.getValue())
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        db.close();
		
		return events;
	}
	
	/**
	 * Finds events falling on a date: yearly events with this mah and roj, plus monthly events
	 * with this roj in any month. Example: mah 4, roj 12 returns the yearly 4/12 events first,
	 * then every monthly day-12 event. Each block is sorted, but the joined list is not sorted
	 * again.
	 */
	public ArrayList<EventModel> getEvents(ParsiCalendarType calendarType, int mah, int roj) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
		
        String selection = EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
        				   EventModel.EVENT_FREQUENCY + "=? AND " +
        				   EventModel.EVENT_MAH + "=? AND " +
        				   EventModel.EVENT_ROJ + "=?";
        
        String[] selectionArgs = {
        		String.valueOf(calendarType.getValue()),
        		String.valueOf(Frequency.YEARLY.getValue()),
        		String.valueOf(mah),
        		String.valueOf(roj)
        };
        
        String selection2 = EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
				   			EventModel.EVENT_FREQUENCY + "=? AND " +
				   			EventModel.EVENT_ROJ + "=?";

        String[] selectionArgs2 = {
        		String.valueOf(calendarType.getValue()),
        		String.valueOf(Frequency.MONTHLY.getValue()),
        		String.valueOf(roj)
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        // Reassigning cursor is fine because cursorToArrayList has already closed the first one.
        // Both queries use the same open db, which is closed once at the end.
        cursor = db.query(EventModel.TABLE_NAME, columns, selection2, selectionArgs2, null, null, ORDER_BY);
        events.addAll(cursorToArrayList(cursor));
        
        db.close();
		
		return events;
	}
	
	/**
	 * The same two-part lookup as the three-argument overload, narrowed to events whose hour and
	 * minute also match exactly.
	 */
	public ArrayList<EventModel> getEvents(ParsiCalendarType calendarType, int mah, int roj, int hour, int minute) {
		
        String[] columns = {
        		EventModel.EVENT_ID,
        		EventModel.EVENT_DETAILS,
        		EventModel.EVENT_CALENDAR_TYPE,
        		EventModel.EVENT_FREQUENCY,
        		EventModel.EVENT_MAH,
        		EventModel.EVENT_ROJ,
        		EventModel.EVENT_HOUR,
        		EventModel.EVENT_MINUTE
        };
		
        String selection = EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
						   EventModel.EVENT_FREQUENCY + "=? AND " +
						   EventModel.EVENT_MAH + "=? AND " +
						   EventModel.EVENT_ROJ + "=? AND " +
						   EventModel.EVENT_HOUR + "=? AND " +
						   EventModel.EVENT_MINUTE + "=?";
        
        String[] selectionArgs = {
        		String.valueOf(calendarType.getValue()),
        		String.valueOf(Frequency.YEARLY.getValue()),
        		String.valueOf(mah),
        		String.valueOf(roj),
        		String.valueOf(hour),
        		String.valueOf(minute)
        };
        
        String selection2 = EventModel.EVENT_CALENDAR_TYPE + "=? AND " +
				   			EventModel.EVENT_FREQUENCY + "=? AND " +
				   			EventModel.EVENT_ROJ + "=? AND " +
				   			EventModel.EVENT_HOUR + "=? AND " +
				   			EventModel.EVENT_MINUTE + "=?";

        String[] selectionArgs2 = {
        		String.valueOf(calendarType.getValue()),
        		String.valueOf(Frequency.MONTHLY.getValue()),
        		String.valueOf(roj),
        		String.valueOf(hour),
        		String.valueOf(minute)
        };
        
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(EventModel.TABLE_NAME, columns, selection, selectionArgs, null, null, ORDER_BY);
        
        ArrayList<EventModel> events = cursorToArrayList(cursor);
        
        cursor = db.query(EventModel.TABLE_NAME, columns, selection2, selectionArgs2, null, null, ORDER_BY);
        events.addAll(cursorToArrayList(cursor));
        
        db.close();
		
		return events;
	}
}
