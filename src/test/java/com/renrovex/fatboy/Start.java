package com.renrovex.fatboy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app under Robolectric as Android starts it, with the update server stand-in running;
 * prints what came up. Run with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Creating the runner brings up the application and the update server, so everything after
        // it runs inside the try and stop() always follows.
        AppRunner runner = new AppRunner();
        try {
            System.out.println("application: " + runner.app.getClass().getName());
            System.out.println("launcher:    " + runner.launch().getClass().getName() + " (update server " + runner.server.getBaseUrl() + ")");
            MainActivity main = runner.toMain();
            System.out.println("screen:      " + main.getClass().getName() + ", root view "
                    + main.findViewById(android.R.id.content).getClass().getSimpleName() + " > "
                    + ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
            System.out.println("registered:  " + runner.registered());
        } finally {
            // Runs even when a step above throws, so the server never outlives the run.
            runner.stop();
        }
    }
}
