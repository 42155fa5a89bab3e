/*
 * Checks how ColumnGridLayoutManager sets its span count once a RecyclerView is laid out, under
 * Robolectric device qualifiers. A large, dense landscape screen gets more than the three columns
 * asked for, and a normal portrait phone keeps three. spanCountOnceLaidOut() attaches the view,
 * idles the main looper so layout runs, and fails if the view still has no width.
 */
package com.music.davidpsalms1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private Activity activity;
    private RecyclerView recyclerView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
    }

    private int spanCountOnceLaidOut() {
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recyclerView.getWidth() > 0);
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large-land-xhdpi")
    public void addsColumnsOnLargeDenseScreen() {
        int widened = spanCountOnceLaidOut();
        assertTrue(widened > 3);
        // detached and attached again, as when a fragment returns
        activity.setContentView(new View(activity));
        // The count must stay the same after reattaching, not be widened a second time.
        assertEquals(widened, spanCountOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "normal-port-xhdpi")
    public void keepsColumnsOnPhone() {
        assertEquals(3, spanCountOnceLaidOut());
    }
}
