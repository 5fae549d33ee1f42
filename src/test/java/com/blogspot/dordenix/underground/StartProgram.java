package com.blogspot.dordenix.underground;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the program in its host as a launcher would and follows each activity it
 * starts, saving a PNG of every screen under target/screens/. Not a test: it checks nothing.
 * Run it with the command in README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Host.grantInstallPermissions();
        Host.insertSim();
        Host host = new Host();
        Activity activity = host.start(Host.launcherIntent());
        int n = 0;
        while (activity != null) {
            Host.idle(300);
            String name = activity.getClass().getSimpleName();
            File png = Host.screenshot(activity, new File("target/screens", (++n) + "-" + name + ".png"));
            System.out.println("Screen " + n + ": " + activity.getClass().getName() + " -> " + png);
            activity = host.followNext(15000);
        }
        Activity top = host.top();
        System.out.println("Program is on " + (top == null ? "no screen" : top.getClass().getName()));
    }
}
