package com.just.print.simclient;

import org.junit.Test;

/**
 * Starts the app as the launcher does, in Robolectric (its host here), against the server that
 * -Dsim.server names, and prints what the screen then shows. Not part of the test suite.
 */
public class SimClientLauncher extends AppTest {
    @Test
    public void start() throws Exception {
        launch(System.getProperty("sim.server", ""), null);
        String[] last = {""};
        long[] steady = {System.currentTimeMillis()};
        // Runs until the status line has stood still for two seconds.
        idleUntil("a steady screen", () -> {
            if (!status().equals(last[0])) {
                last[0] = status();
                steady[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - steady[0] > 2000;
        });
        System.out.println("Status: " + status());
        System.out.println("Screen: " + texts(activity.getWindow().getDecorView()));
    }
}
