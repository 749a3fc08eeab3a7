package com.dravitix.md;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: opens the launcher as a user would, runs the actions given in
 * the "actions" property (';'-separated, see README) and prints what the screen shows after each,
 * with a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start();
        try {
            System.out.println("== start");
            driver.show();
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    System.out.println("== " + action.trim());
                    driver.act(action.trim());
                    driver.show();
                }
            }
        } finally {
            driver.stop();
        }
    }
}
