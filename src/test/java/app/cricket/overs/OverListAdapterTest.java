/*
 * Tests OverListAdapter under Robolectric with a fixed two-over map of balls, shown through a real
 * ExpandableListView. They check group and child counts and the text of the group and child rows
 * the adapter builds. The adapter lists nothing until a primary filter is set, and a secondary
 * filter narrows that result further.
 */
package app.cricket.overs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.newscorp.api.sports.model.BallStats;
import com.newscorp.twt.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverListAdapterTest {

    /**
     * The arguments follow BallStats' constructor order: over index, legal ball number, runs,
     * wicket flag, wides, no-balls and commentary text.
     */
    private static BallStats ball(int over, int legalBall, int runs, boolean wicket, int wides, int noBalls, String text) {
        return new BallStats(over, legalBall, runs, wicket, wides, noBalls, text);
    }

    /**
     * Over 0 holds a four and then a wicket, for 4 runs and 1 wicket. Over 1 holds a wide and a no
     * ball, both at legal ball 1, then a six, for 1 + 2 + 6 = 9 runs. Each list is wrapped in an
     * ArrayList so the adapter gets mutable lists.
     */
    private static Map<Integer, List<BallStats>> twoOvers() {
        Map<Integer, List<BallStats>> data = new HashMap<>();
        data.put(0, new ArrayList<>(List.of(ball(0, 1, 4, false, 0, 0, "four"), ball(0, 2, 0, true, 0, 0, "bowled"))));
        data.put(1, new ArrayList<>(List.of(ball(1, 1, 1, false, 1, 0, "wide"), ball(1, 1, 2, false, 0, 1, "no ball"),
                ball(1, 2, 6, false, 0, 0, "six"))));
        return data;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOversNewestFirstWithTheirBalls() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ExpandableListView list = new ExpandableListView(context);
        OverListAdapter adapter = new OverListAdapter(context, new HashMap<>(twoOvers()));
        list.setAdapter(adapter);
        // No filter has been set yet, so the adapter reports no overs even though data was given.
        assertEquals(0, adapter.getGroupCount());

        adapter.setPrimaryFilter(b -> true);
        assertEquals(2, adapter.getGroupCount());
        // Group 0 is the newest over, over index 1, so it is headed "Over 2" and sums to 9 runs
        // and 0 wickets.
        View newest = adapter.getGroupView(0, true, null, list);
        assertEquals("Over 2", text(newest, R.id.over_text));
        assertEquals("9 runs, 0 wickets", text(newest, R.id.summary));
        assertEquals("4 runs, 1 wickets", text(adapter.getGroupView(1, true, null, list), R.id.summary));

        // Both extras are recorded at legal ball 1, yet each is expected to read "1.2". The
        // wicket, recorded at legal ball 2 of over 0, is expected to read "0.2".
        View wide = adapter.getChildView(0, 0, false, null, list);
        assertEquals("1.2", text(wide, R.id.over));
        assertEquals("wide", text(wide, R.id.commentary));
        assertEquals("1.2", text(adapter.getChildView(0, 1, false, null, list), R.id.over));
        View wicket = adapter.getChildView(1, 1, false, null, list);
        // The round badge shows "W" for a wicket ball and the run count, such as "6", for any
        // other ball.
        assertEquals("W", text(wicket, R.id.wicket_round));
        assertEquals("0.2", text(wicket, R.id.over));
        assertEquals("6", text(adapter.getChildView(0, 2, false, null, list), R.id.wicket_round));
    }

    @Test
    public void filtersNarrowTheOversAndBalls() {
        OverListAdapter adapter = new OverListAdapter(RuntimeEnvironment.getApplication(), new HashMap<>(twoOvers()));
        // Only the bowled ball is a wicket, so one over with one ball remains.
        adapter.setPrimaryFilter(BallStats::is_wicket);
        assertEquals(1, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        // The wicket ball scored 0 runs, so with both filters applied nothing passes and no over
        // is left.
        adapter.setSecondaryFilter(b -> b.getTotal_runs() > 0);
        assertEquals(0, adapter.getGroupCount());
    }
}
