/*
 * Checks the home screen's list and every screen it opens. The first test counts nine entries,
 * matches each one to its screen's "_activity_title" string in home_screens order, and taps entry
 * 6 to check that Audio548185 starts. The second uses AppDriver to open each screen by title, with
 * a stored playlist-manager status already written, and compares the recycler's item count with
 * the screen's track-files array. It then disconnects the audio service connections and goes back,
 * expecting exactly one more unbound connection per screen.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheNineScreensAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals(9, list.getCount());
        String[] screens = home.getResources().getStringArray(R.array.home_screens);
        for (int i = 0; i < screens.length; i++) {
            int title = home.getResources().getIdentifier(screens[i] + "_activity_title", "string", home.getPackageName());
            assertEquals(home.getString(title), list.getItemAtPosition(i));
        }
        // Taps position 6, the seventh entry, with row id 6.
        list.performItemClick(null, 6, 6);
        assertEquals(Audio548185.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A playlist manager's stored LOADING or EXPANDING outlives a process that ended mid-job: each
     * screen opened afresh still loads its list. And a screen whose audio service disconnected
     * lets its bind go when it stops.
     */
    @Test
    public void eachScreenLoadsPastAnEndedProcessAndLetsItsBindGo() throws Exception {
        AppDriver driver = new AppDriver();
        // The driver is stopped in the finally block, so a failing screen still shuts it down.
        driver.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (String screen : app.getResources().getStringArray(R.array.home_screens)) {
                // Each screen reads its status from its own preferences file; screens whose name
                // ends in "9" get LOADING and the others EXPANDING, so both stored states are
                // tried.
                app.getSharedPreferences("com.dravitix.md." + screen + ".PlaylistManager", 0)
                    .edit().putString("STATUS", screen.endsWith("9") ? "LOADING" : "EXPANDING").commit();
                driver.act("open=" + app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())));
                RecyclerView list = driver.top().findViewById(R.id.recycler);
                int tracks = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
                // The screen name is the assertion message, naming the screen that fails.
                assertEquals(screen, app.getResources().getStringArray(tracks).length, list.getAdapter().getItemCount());

                // Counted before going back, so the check concerns this screen's unbind alone.
                int unbound = shadowOf(app).getUnboundServiceConnections().size();
                // A copy of the list, so the loop runs over a fixed snapshot while the disconnect
                // callbacks run.
                for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
                    c.onServiceDisconnected(new ComponentName(app, AudioService.class));
                }
                driver.act("back");
                // Going back must unbind exactly one connection, even after the disconnect.
                assertEquals(screen, unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
            }
        } finally {
            driver.stop();
        }
    }
}
