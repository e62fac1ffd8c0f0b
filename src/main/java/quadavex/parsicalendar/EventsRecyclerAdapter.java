/*
 * Binds the activity's selectable event list to RecyclerView rows. Each row shows an event's
 * details, calendar type, frequency, next occurrence, and month and day labels. Colors are read
 * once from AppPreferences in the constructor, so a new adapter is needed to pick up changed
 * colors. Row clicks and checkbox changes are not handled here. Each CustomViewHolder forwards the
 * row's adapter position to one of the two listener interfaces, and the caller decides what that
 * means.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import quadavex.database.EventModel;
import quadavex.library.CalendarValue;
import quadavex.library.Frequency;
import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class EventsRecyclerAdapter extends RecyclerView.Adapter<EventsRecyclerAdapter.CustomViewHolder> {

    //region Data Members
    private ArrayList<SelectEventModel> items;
    private OnListItemClickListener onListItemClickListener;
    private OnListItemCheckedChangeListener onListItemCheckedChangeListener;
    private Context context;
    AppPreferences appPreferences;
    /**
     * colorDark carries the stored alpha and color is opaque. background is a grey built from one
     * stored value used for all three channels; for example, 240 gives rgb(240,240,240).
     */
    private int colorDark, color, background;
    //endregion

    //region Constructors
    public EventsRecyclerAdapter(Context context, ArrayList<SelectEventModel> items, OnListItemClickListener onListItemClickListener
            , OnListItemCheckedChangeListener onListItemCheckedChangeListener) {
        this.onListItemClickListener = onListItemClickListener;
        this.onListItemCheckedChangeListener = onListItemCheckedChangeListener;
        this.items = items;
        this.context = context;

        appPreferences = new AppPreferences(context);
        colorDark = Color.argb(appPreferences.getColorAlpha(), appPreferences.getColorRed(), appPreferences.getColorGreen(), appPreferences.getColorBlue());
        color = Color.rgb(appPreferences.getColorRed(), appPreferences.getColorGreen(), appPreferences.getColorBlue());
        background = Color.rgb(appPreferences.getColorBackground(), appPreferences.getColorBackground(), appPreferences.getColorBackground());
    }
    //endregion

    //region Overrideses
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_events_item, parent, false);
        // The background color is applied once per created holder, not on each bind.
        return new CustomViewHolder(view, onListItemClickListener, onListItemCheckedChangeListener, background);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        EventModel event = items.get(position).event;

        holder.listDetails.setText(event.getDetails());
        if(event.getDetails() == null || event.getDetails().isEmpty())
            holder.listDetails.setVisibility(View.GONE);
        else
            holder.listDetails.setVisibility(View.VISIBLE);

        Common.setColor(color, holder.listDetails);

        // setChecked fires the checkbox listener set in CustomViewHolder whenever the state
        // changes, so binding reports the row's stored flag back to the activity.
        holder.listSelect.setChecked(items.get(position).isSelected);

        // The stored int values index resource string arrays directly, so they must stay within
        // the bounds of those arrays.
        holder.listCalendarType.setText(context.getResources().getStringArray(R.array.calendarTypeEntries)[event.getCalendarType()]);
        holder.listFrequency.setText(context.getResources().getStringArray(R.array.frequencyEntries)[event.getFrequency()]);

        // A preference chooses between a 24-hour clock and a 12-hour clock with AM/PM.
        String pattern = appPreferences.isShow24hourFormat() ? "dd MMM yyyy, EEE HH:mm" : "dd MMM yyyy, EEE hh:mm a";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Formatted with the device's default locale and time zone.
        String date = simpleDateFormat.format(event.getParsiCalendar().toGregorianDate());
        holder.listNextOccurrence.setText("Next occurrence: " + date);

        // The month row is hidden for monthly events.
        if(event.getFrequency() != Frequency.MONTHLY.getValue())
            holder.layout_mah.setVisibility(View.VISIBLE);
        else
            holder.layout_mah.setVisibility(View.GONE);

        // Non-English types show mah and roj names from CalendarValue. When mah equals
        // ParsiCalendar.MAH_GATHA, roj indexes the GATHA table instead. The English type shows the
        // month name and the plain day number.
        if(event.getCalendarType() != ParsiCalendarType.ENGLISH.getValue()) {
            holder.listMah.setText(CalendarValue.MAH[event.getMah()] + " mah");
            String roj = CalendarValue.ROJ[event.getRoj()];
            if(event.getMah() == ParsiCalendar.MAH_GATHA)
                roj = CalendarValue.GATHA[event.getRoj()];
            holder.listRoj.setText(roj + " roj");
        }
        else {
            holder.listMah.setText(CalendarValue.MONTH[event.getMah()]);
            holder.listRoj.setText("" + event.getRoj());
        }
    }

    @Override
    public int getItemCount() {
        // A null list, which the activity passes when nothing was loaded, shows zero rows.
        return items == null ? 0 : items.size();
    }
    //endregion

    //region Interfaces
    public interface OnListItemClickListener {
        void onClick(int position);
    }
    public interface OnListItemCheckedChangeListener {
        void onCheckedChange(int position, boolean isChecked);
    }
    //endregion

    //region Nested Classes
    public static class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        //region Data Members
        private OnListItemClickListener onListItemClickListener;
        private OnListItemCheckedChangeListener onListItemCheckedChangeListener;
        private TextView listDetails;
        private CheckBox listSelect;
        private TextView
                listCalendarType,
                listFrequency,
                listNextOccurrence,
                listMah,
                listRoj;
        private LinearLayout layout_mah;
        //endregion

        //region Constructors
        public CustomViewHolder(View itemView, OnListItemClickListener onListItemClickListener
                , OnListItemCheckedChangeListener onListItemCheckedChangeListener, int background) {
            super(itemView);

            this.onListItemClickListener = onListItemClickListener;
            this.onListItemCheckedChangeListener = onListItemCheckedChangeListener;

            // Obtain views
            listDetails = (TextView) itemView.findViewById(R.id.listDetails);
            listSelect = (CheckBox) itemView.findViewById(R.id.listSelect);
            listCalendarType = (TextView) itemView.findViewById(R.id.listCalendarType);
            listFrequency = (TextView) itemView.findViewById(R.id.listFrequency);
            listNextOccurrence = (TextView) itemView.findViewById(R.id.listNextOccurrence);
            listMah = (TextView) itemView.findViewById(R.id.listMah);
            listRoj = (TextView) itemView.findViewById(R.id.listRoj);

            layout_mah = (LinearLayout) itemView.findViewById(R.id.layout_mah);

            // Clicks are listened for on the page_item_container view and forwarded by onClick
            // below.
            itemView.findViewById(R.id.page_item_container).setOnClickListener(this);

            Common.setColor(background, itemView.findViewById(R.id.page_item));

            listSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition is read when the change happens, not at bind time, so it
                    // follows the row's current place in the list.
                    onListItemCheckedChangeListener.onCheckedChange(getAdapterPosition(), isChecked);
                }
            });
        }
        //endregion

        //region Overrideses
        @Override
        public void onClick(View view) {
            onListItemClickListener.onClick(getAdapterPosition());
        }
        //endregion
    }
    //endregion
}
