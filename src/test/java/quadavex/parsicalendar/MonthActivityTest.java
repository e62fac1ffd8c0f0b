/*
 * Robolectric tests of the month list. Each test first puts the shared Common.ParsiCalendar on a
 * Parsi date and then builds MonthActivity, whose toolbar title and rows follow that date. The
 * second test opens the list from MainActivity's month menu, taps a row and hands the result back,
 * so MainActivity's day view moves to the tapped roj.
 */
package quadavex.parsicalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import quadavex.library.ParsiCalendar;
import quadavex.library.ParsiCalendarType;

public class MonthActivityTest extends AppTestBase {

    /**
     * The date must be set before buildActivity, because the titles asserted later, such as "
     * Gatha 1395", come from it. The last two arguments set the time to 14:20, which the tap test
     * finds unchanged afterwards.
     */
    private MonthActivity startAt(ParsiCalendarType type, int sal, int mah, int roj) throws Exception {
        Common.ParsiCalendar = new ParsiCalendar(type).goToParsiDate(sal, mah, roj, 14, 20);
        MonthActivity activity = Robolectric.buildActivity(MonthActivity.class).setup().get();
        layout(activity);
        return activity;
    }

    private static RecyclerView layout(MonthActivity activity) {
        return layout((RecyclerView) activity.findViewById(R.id.recyclerView));
    }

    /**
     * The item view is itself the TextView. For a position that is not laid out,
     * findViewHolderForAdapterPosition gives null, so this throws a NullPointerException.
     */
    private static String row(MonthActivity activity, int position) {
        return ((TextView) layout(activity).findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void gathaListsTheCalendarsOwnCountOfDays() throws Exception {
        // Mah 13 is the Gatha. Shenshai 1395 lists 5 days, starting with Ahunavad on 10 Aug 2026,
        // while Fasli 1392 lists 6, the sixth being Avardad-sal-Gah on 20 Mar 2024.
        MonthActivity shenshai = startAt(ParsiCalendarType.SHENSHAI, 1395, 13, 2);
        assertEquals(5, layout(shenshai).getAdapter().getItemCount());
        assertEquals("  Gatha 1395", ((Toolbar) shenshai.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Ahunavad\n10 Aug 2026, Mon", row(shenshai, 0));

        MonthActivity fasli = startAt(ParsiCalendarType.FASLI, 1392, 13, 1);
        assertEquals(6, layout(fasli).getAdapter().getItemCount());
        assertTrue(row(fasli, 5).startsWith("Avardad-sal-Gah\n20 Mar 2024"));

        // Paging treats the Gatha as a month. Going right from Gatha 1392 gives Fravardin 1393
        // with 30 rows, and two steps left give Gatha 1392 and then Asfandarmad 1392.
        fasli.findViewById(R.id.btnMonthR).performClick();
        assertEquals(30, layout(fasli).getAdapter().getItemCount());
        assertEquals("  Fravardin 1393", ((Toolbar) fasli.findViewById(R.id.toolbar)).getTitle().toString());
        fasli.findViewById(R.id.btnMonthL).performClick();
        fasli.findViewById(R.id.btnMonthL).performClick();
        assertEquals("  Asfandarmad 1392", ((Toolbar) fasli.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aTappedRojShowsOnTheDayView() throws Exception {
        setLicensed();
        setAccount("user@example.com");
        addEvent("Jashan", 0, 0, 1, 10, 10, 0);
        // This event is added with 4 where "Jashan" has 1, yet row 9 of mah 1 lists it too, so its
        // second argument 1 lets it show outside that mah.
        addEvent("Monthly prayer", 0, 1, 4, 10, 9, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Common.ParsiCalendar.goToParsiDate(1395, 1, 1, 14, 20);
        shadowOf(main).clickMenuItem(R.id.menuMonth);
        Intent month = nextActivity(main);

        MonthActivity activity = Robolectric.buildActivity(MonthActivity.class, month).setup().get();
        assertEquals(30, layout(activity).getAdapter().getItemCount());
        // Position 9 is roj 10, Avan. Each event of that day adds a bullet line under the roj name
        // and the Gregorian date.
        assertEquals("Avan roj\n24 Aug 2025, Sun\n\u2022 Jashan\n\u2022 Monthly prayer", row(activity, 9));

        layout(activity).findViewHolderForAdapterPosition(9).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(10, Common.ParsiCalendar.get(ParsiCalendar.ROJ));
        assertEquals(14, Common.ParsiCalendar.get(ParsiCalendar.HOUR_OF_DAY));
        assertEquals(20, Common.ParsiCalendar.get(ParsiCalendar.MINUTE));

        // Robolectric does not pass the result to MainActivity by itself, so it is handed over
        // here, and the roj text is then polled until it changes.
        shadowOf(main).receiveResult(month, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        waitFor(() -> ((TextView) main.findViewById(R.id.txtRoj)).getText().toString().equals("Avan roj"));
        assertEquals("24 Aug 2025", ((TextView) main.findViewById(R.id.txtDate)).getText().toString());
    }
}
