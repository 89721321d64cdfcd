package org.nornevo.ui.jazzy;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A list's Jazzy listener set up from attributes: a speed limit alone does not restrict it to flings. */
@RunWith(RobolectricTestRunner.class)
public class JazzyScrollListenerTest {

    @Test
    public void maxVelocityDoesNotTurnOnFlingOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JazzyScrollListener jazzy = new JazzyScrollListener(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.jazzy_effect, "2").addAttribute(R.attr.jazzy_max_velocity, "1000").build());
        LinearLayout rows = new LinearLayout(activity);
        // Six children, indexes 0-5, are handed straight to updateVisibleItems.
        for (int i = 0; i < 6; i++) rows.addView(new View(activity));
        ListView list = new ListView(activity);
        // First visible 0, 5 visible, 20 in total. The list only feeds this state.
        jazzy.onScroll(list, 0, 5, 20); // rows 0-4 on screen
        jazzy.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        jazzy.updateVisibleItems(rows, 1, 5, 20); // dragged: row 5 comes in at the bottom
        // Child 4 is row 1 + 4 = 5, the new bottom row. At alpha 0 its effect ran during a drag,
        // which fling-only would have skipped.
        assertEquals(0f, rows.getChildAt(4).getAlpha(), 0f); // its fade-in starts from transparent
        // Child 0, row 1, was already showing and is left untouched.
        assertEquals(1f, rows.getChildAt(0).getAlpha(), 0f);
    }
}
