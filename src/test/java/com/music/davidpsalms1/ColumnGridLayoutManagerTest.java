package com.music.davidpsalms1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private int spanCountOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recyclerView.getWidth() > 0);
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large-land-xhdpi")
    public void addsColumnsOnLargeDenseScreen() {
        assertTrue(spanCountOnceLaidOut() > 3);
    }

    @Test
    @Config(qualifiers = "normal-port-xhdpi")
    public void keepsColumnsOnPhone() {
        assertEquals(3, spanCountOnceLaidOut());
    }
}
