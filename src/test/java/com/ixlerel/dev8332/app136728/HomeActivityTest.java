/*
 * Checks the launcher screen that Host starts: its title, one list entry per class in
 * R.array.activity_000_classes shown under that class's title string, and a tap that starts that
 * class. It then checks that Up goes back home from a top-level screen but only finishes an
 * episode.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsTheTopLevelScreensByTitleAndOpensTheOneTapped() throws Exception {
        Activity home = new Host().launch();
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        ListView list = home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        // Five top-level screens; each title is the string resource named class +
        // "_activity_title", and a missing one makes getString fail on id 0.
        assertEquals(5, classes.length);
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            int title = home.getResources().getIdentifier(classes[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            // Each click queues one started activity, and this read consumes it so the next
            // iteration sees its own.
            assertEquals(home.getPackageName() + "." + classes[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upFromATopLevelScreenReturnsHomeAndFromAnEpisodeToItsList() throws Exception {
        Host host = new Host();
        Activity screen = host.open(host.launch(), "Morning Tunes");
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        Activity list = host.open(host.launch(), "Loopback Podcast");
        ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = host.startNext(list);
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }
}
