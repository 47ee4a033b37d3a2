/*
 * Checks that the resource ids compiled into R resolve back to the expected entry names and values
 * under Robolectric, and that the home-screen widget layout inflates through RemoteViews with each
 * view id it must contain.
 */
package com.prilevik.worship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that R.java names exist under R.java's numbers. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourcesKeepTheNumbersOfRJava() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        assertEquals("cover_dawn", res.getResourceEntryName(R.drawable.cover_dawn));
        assertEquals("widget_pause", res.getResourceEntryName(R.drawable.widget_pause));
        assertNotNull(context.getDrawable(R.drawable.cover_trees));
        assertEquals("赞美之声", context.getString(R.string.app_name));
        assertEquals("AppTheme", res.getResourceEntryName(R.style.AppTheme));
        assertEquals("worship_widget_info", res.getResourceEntryName(R.xml.worship_widget_info));

        // RemoteViews.apply inflates the layout as a host would; the FrameLayout only serves as
        // the parent for layout parameters.
        View widget = new RemoteViews(context.getPackageName(), R.layout.worship_widget)
                .apply(context, new FrameLayout(context));
        for (int id : new int[] {R.id.widget_cover, R.id.widget_title, R.id.widget_artist, R.id.widget_queue,
                R.id.widget_play, R.id.widget_previous, R.id.widget_next}) {
            // The id's entry name is the failure message, so a missing view is reported by name.
            assertNotNull(res.getResourceEntryName(id), widget.findViewById(id));
        }
    }
}
