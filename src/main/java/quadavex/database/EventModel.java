/*
 * Holds one stored event: a calendar type, a yearly or monthly frequency, a month and day in mah
 * and roj, and a time of day. ParsiCalendarDbHelper shares the column-name constants, builds these
 * objects from rows and drops any that fail isValid. getParsiCalendar turns the fields into the
 * event's next occurrence from the current moment and caches it on the object.
 */
package quadavex.database;

import java.util.Calendar;

import quadavex.library.Frequency;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class EventModel {
	
	private String eventId;
	private String details;
	private int calendarType;
	private int frequency;
	private int mah;
	private int roj;
	private int hour;
	private int minute;
	/**
	 * Set on the first getParsiCalendar call and never reset, so setters called afterwards do not
	 * move it.
	 */
	private ParsiCalendar parsiCalendar;
	
	public static final String TABLE_NAME = "events";
	public static final String EVENT_ID = "event_id";	
	public static final String EVENT_DETAILS = "details";
	public static final String EVENT_CALENDAR_TYPE = "calendar_type";
	public static final String EVENT_FREQUENCY = "frequency";
	public static final String EVENT_MAH = "mah";
	public static final String EVENT_ROJ = "roj";
	public static final String EVENT_HOUR = "hour";
	public static final String EVENT_MINUTE = "minute";
	
	public EventModel() {
		
	}
	
	/**
	 * Assigns each field through its setter with no checks; isValid is the separate test.
	 */
	public EventModel(String eventId, String details, int calendarType,
			int frequency, int mah, int roj, int hour, int minute) {
		setEventId(eventId);
		setDetails(details);
		setCalendarType(calendarType);
		setFrequency(frequency);
		setMah(mah);
		setRoj(roj);
		setHour(hour);
		setMinute(minute);
	}
	
	public String getEventId() {
		return eventId;
	}
	
	public String getDetails() {
		return details;
	}
	
	public int getCalendarType() {
		return calendarType;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public int getMah() {
		return mah;
	}
	
	public int getRoj() {
		return roj;
	}
	
	public int getHour() {
		return hour;
	}
	
	public int getMinute() {
		return minute;
	}
	
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
	public void setCalendarType(int calendarType) {
		this.calendarType = calendarType;
	}
	
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	public void setMah(int mah) {
		this.mah = mah;
	}
	
	public void setRoj(int roj) {
		this.roj = roj;
	}
	
	public void setHour(int hour) {
		this.hour = hour;
	}
	
	public void setMinute(int minute) {
		this.minute = minute;
	}
	
	/**
	 * Checks run in this order: calendar type, frequency, date range for that calendar, then time.
	 * The first failure returns false.
	 */
	public boolean isValid() {
		
		if(calendarType != ParsiCalendarType.SHENSHAI.getValue() &&
		   calendarType != ParsiCalendarType.FASLI.getValue() &&
		   calendarType != ParsiCalendarType.KADMI.getValue() &&
		   calendarType != ParsiCalendarType.ENGLISH.getValue()) {
			return false;
		}
		
		if(frequency != Frequency.YEARLY.getValue() &&
		   frequency != Frequency.MONTHLY.getValue()) {
			return false;
		}
		
		if(calendarType != ParsiCalendarType.ENGLISH.getValue()) {
			// For Parsi types, mah runs 1 to 13 and roj 1 to 30. The month equal to
			// ParsiCalendar.MAH_GATHA allows roj up to 6 for FASLI and up to 5 for the other Parsi
			// types, so FASLI with roj 6 there passes and SHENSHAI fails.
			if(mah < 1 || mah > 13) {
				return false;
			}
			
			if(roj < 1) {
				return false;
			}
			
			if(mah == ParsiCalendar.MAH_GATHA) {
				if(calendarType == ParsiCalendarType.FASLI.getValue() && this.roj > 6) {
					return false;
				}
				if(calendarType != ParsiCalendarType.FASLI.getValue() && this.roj > 5) {
					return false;
				}
			}
			
			if(this.roj > 30) {
				return false;
			}
		}
		else {
			// ENGLISH months are zero-based as in java.util.Calendar: 1 (February) allows up to
			// 29, and 3, 5, 8, 10 (April, June, September, November) allow up to 30.
			if(mah < 0 || mah > 11) {
				return false;
			}
			
			if(roj < 1 || roj > 31) {
				return false;
			}
			
			if(mah == 1 && roj > 29) {
				return false;
			}
			if((mah == 3 || mah == 5 || mah == 8 || mah == 10) && roj > 30) {
				return false;
			}
		}
		
		if(hour < 0 || hour > 23) {
			return false;
		}
		
		if(minute < 0 || minute > 59) {
			return false;
		}
		
		return true;
	}
	
	public ParsiCalendar getParsiCalendar() {
		
		if(parsiCalendar != null) {
			return parsiCalendar;
		}
		
		try {
			parsiCalendar = new ParsiCalendar(ParsiCalendarType.valueOf(calendarType));
			Calendar now = Calendar.getInstance();
			// The search starts today at the event's time with seconds cleared, or tomorrow if
			// that moment has passed. Example: an event at 10:00 with now at 11:30 starts from
			// tomorrow.
			Calendar temp = Calendar.getInstance();
			temp.set(Calendar.HOUR_OF_DAY, hour);
			temp.set(Calendar.MINUTE, minute);
			temp.set(Calendar.SECOND, 0);
			temp.set(Calendar.MILLISECOND, 0);
			if(temp.before(now)) {
				temp.add(Calendar.DAY_OF_MONTH, 1);
			}
			parsiCalendar.goToGregorianDate(temp);
			// Steps one day at a time until the fields match. Yearly events need both month and
			// day to match, monthly events only the day. Parsi types compare MAH and ROJ, and
			// ENGLISH compares MONTH and DATE.
			if(calendarType != ParsiCalendarType.ENGLISH.getValue()) {
				if(frequency == Frequency.YEARLY.getValue()) {
					while(parsiCalendar.get(ParsiCalendar.MAH) != mah || parsiCalendar.get(ParsiCalendar.ROJ) != roj) {
						parsiCalendar.nextDay();
					}
				}
				else {
					while(parsiCalendar.get(ParsiCalendar.ROJ) != roj) {
						parsiCalendar.nextDay();
					}
				}
			}
			else {
				if(frequency == Frequency.YEARLY.getValue()) {
					while(parsiCalendar.get(ParsiCalendar.MONTH) != mah || parsiCalendar.get(ParsiCalendar.DATE) != roj) {
						parsiCalendar.nextDay();
					}
				}
				else {
					while(parsiCalendar.get(ParsiCalendar.DATE) != roj) {
						parsiCalendar.nextDay();
					}
				}
			}
		} catch (Exception e) {
			// The exception is only printed. If valueOf or the constructor threw, the field stays
			// null and null is returned; otherwise the partly advanced calendar is kept and
			// returned.
			e.printStackTrace();
		}
		
		return parsiCalendar;
	}
}
