/*
 * Pairs an event with a check box flag that is changed in place. The static helpers work over a
 * whole list. They count the ticked items, tick or clear every item, or wrap events as unticked.
 * Each helper treats a null list as empty: a count of 0, no change, or a new empty list.
 */
package quadavex.parsicalendar;

import java.util.ArrayList;

import quadavex.database.EventModel;

/**
 * An event with its check box state on the events list.
 */
public class SelectEventModel {
    public EventModel event;
    public boolean isSelected;

    public SelectEventModel(EventModel event, boolean isSelected) {
        this.event = event;
        this.isSelected = isSelected;
    }

    public static int getSelectedCount(ArrayList<SelectEventModel> events) {
        int count = 0;
        if (events != null) {
            for (SelectEventModel event : events) {
                if (event.isSelected) count++;
            }
        }
        return count;
    }

    public static void selectAll(ArrayList<SelectEventModel> events) {
        setSelected(events, true);
    }

    public static void selectNone(ArrayList<SelectEventModel> events) {
        setSelected(events, false);
    }

    private static void setSelected(ArrayList<SelectEventModel> events, boolean isSelected) {
        if (events == null) return;
        for (SelectEventModel event : events) {
            event.isSelected = isSelected;
        }
    }

    /**
     * Every wrapped event starts unticked, whatever was ticked before.
     */
    public static ArrayList<SelectEventModel> toSelectEventModelList(ArrayList<EventModel> events) {
        ArrayList<SelectEventModel> list = new ArrayList<>();
        if (events != null) {
            for (EventModel event : events) {
                list.add(new SelectEventModel(event, false));
            }
        }
        return list;
    }
}
