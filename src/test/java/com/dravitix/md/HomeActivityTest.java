package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
