/*
 * Tests ColumnGridLayoutManager and CustomCheckboxPreference on views built inside a bare
 * Activity. spanCounts lays out grids one and two screen widths wide: in portrait their span
 * counts end up as 3 and 6, in landscape both stay 3. The change appears only after the main
 * looper is idled, which runs the manager's layout listener. The checkbox test binds a single-line
 * title view and expects the preference to have turned single-line off.
 */
package com.miletia.cricketssounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Lays out one grid as wide as the screen and one twice as wide; returns their span counts. */
    private static int[] spanCounts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        ColumnGridLayoutManager[] managers = new ColumnGridLayoutManager[2];
        // The grid widths are multiples of this, so the expected counts do not depend on the
        // emulated device.
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        for (int i = 0; i < 2; i++) {
            RecyclerView recyclerView = new RecyclerView(activity);
            managers[i] = new ColumnGridLayoutManager(activity, 3);
            recyclerView.setLayoutManager(managers[i]);
            // Widths of 1 and 2 screen widths with 3 columns give 3 and 6 columns in portrait,
            // since the count grows with the width.
            layout.addView(recyclerView, new LinearLayout.LayoutParams(screenWidth * (i + 1), 100));
        }
        activity.setContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Attached but not laid out yet: the count waits for the layout listener.
        assertEquals(3, managers[1].getSpanCount());
        // Runs the posted layout work, and with it the listener that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {managers[0].getSpanCount(), managers[1].getSpanCount()};
    }

    @Test
    public void gridScalesItsColumnsToItsWidthInPortrait() {
        int[] counts = spanCounts();
        assertEquals(3, counts[0]);
        assertEquals(6, counts[1]);
    }

    @Test
    @Config(qualifiers = "land")
    public void gridKeepsItsColumnsInLandscape() {
        int[] counts = spanCounts();
        assertEquals(3, counts[0]);
        assertEquals(3, counts[1]);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        String title = "Download the night recordings over mobile data as well as over Wi-Fi";
        preference.setTitle(title);
        LinearLayout view = new LinearLayout(activity);
        TextView titleView = new TextView(activity);
        titleView.setId(android.R.id.title);
        // Single-line from the start, so the check below proves that binding turned it off.
        titleView.setSingleLine(true);
        view.addView(titleView);

        // The title view is found by android.R.id.title inside the item view.
        preference.onBindViewHolder(new PreferenceViewHolder(view));
        assertEquals(title, titleView.getText().toString());
        assertFalse(titleView.isSingleLine());
    }
}
