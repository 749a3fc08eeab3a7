package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        driver.start();
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_screens);
        try {
            for (String screen : screens) {
                RuntimeEnvironment.getApplication().getSharedPreferences("com.dravitix.md." + screen + ".PlaylistManager", 0)
                    .edit().putString("STATUS", screen.endsWith("9") ? "LOADING" : "EXPANDING").commit();
                int title = driver.top().getResources().getIdentifier(screen + "_activity_title", "string", driver.top().getPackageName());
                driver.act("open=" + driver.top().getString(title));
                RecyclerView list = driver.top().findViewById(R.id.recycler);
                int tracks = driver.top().getResources().getIdentifier(screen + "_track_files", "array", driver.top().getPackageName());
                assertEquals(screen, driver.top().getResources().getStringArray(tracks).length, list.getAdapter().getItemCount());

                int unbound = shadowOf(driver.top().getApplication()).getUnboundServiceConnections().size();
                for (ServiceConnection c : new ArrayList<>(shadowOf(driver.top().getApplication()).getBoundServiceConnections())) {
                    c.onServiceDisconnected(new ComponentName(driver.top(), AudioService.class));
                }
                driver.act("back");
                assertEquals(screen, unbound + 1, shadowOf(driver.top().getApplication()).getUnboundServiceConnections().size());
            }
        } finally {
            driver.stop();
        }
    }
}
