/*
 * Shows each string in the TextView of one row layout. The highlight colour is built once in the
 * constructor from the four stored colour parts, so later preference changes need a new adapter.
 * Clicks are wired in each view holder and report the row's position at click time to the listener
 * given in the constructor.
 */
package quadavex.parsicalendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row per item, the selected row marked in the chosen colour; a tap reports the row's
 * position.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.CustomViewHolder> {

    private List<String> items;
    private int selected;
    private OnListItemClickListener onListItemClickListener;
    private int colorDark;

    public RecyclerAdapter(Context context, List<String> items, int selected, OnListItemClickListener onListItemClickListener) {
        this.items = items;
        this.selected = selected;
        this.onListItemClickListener = onListItemClickListener;

        AppPreferences appPreferences = new AppPreferences(context);
        // Alpha, red, green and blue are read separately and joined into one ARGB int.
        colorDark = Color.argb(appPreferences.getColorAlpha(), appPreferences.getColorRed(), appPreferences.getColorGreen(), appPreferences.getColorBlue());
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_item, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        holder.listItem.setText(items.get(position));
        // Set on every bind because holders are recycled; otherwise a reused row could keep an old
        // highlight.
        holder.listItem.setBackgroundColor(position == selected ? colorDark : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    public interface OnListItemClickListener {
        void onClick(int position);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView listItem;

        public CustomViewHolder(View itemView) {
            super(itemView);
            listItem = (TextView) itemView.findViewById(R.id.listItem);
            // The position is looked up when the row is clicked, not when it was bound, so it
            // follows the row after changes.
            itemView.setOnClickListener(view -> onListItemClickListener.onClick(getAdapterPosition()));
        }
    }
}
