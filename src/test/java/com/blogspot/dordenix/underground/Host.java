package com.blogspot.dordenix.underground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.blogspot.dordenix.underground.enums.AppPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part around the program, as a launcher and Android do it: install-time permissions,
 * launching an activity, running the main looper while the program's background work finishes,
 * and delivering each activity the program starts (new, or to a running singleTop/singleTask one).
 */
public final class Host {
    private final List<ActivityController<? extends Activity>> stack =
            new ArrayList<ActivityController<? extends Activity>>();

    /** Below targetSdk 23 Android grants every requested permission at install. */
    public static void grantInstallPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** The device's SIM is ready and reports its network, the test network 001/01 ("Test Net"). */
    public static void insertSim() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("00101");
        shadowOf(tm).setSimOperatorName("Test Net");
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartupScreen.class));
    }

    /**
     * Lets the given time pass: the main looper runs with its clock moving on, and background
     * threads can post their results meanwhile.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the program from the launcher with the given country and city already chosen (as a
     * user who went through the wizard before) and follows it to the map screen.
     */
    public MainScreen startMap(long countryId, long cityId) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreference.SET_SEL_COUNTRY.getValue(), String.valueOf(countryId))
                .putString(AppPreference.SET_SEL_CITY.getValue(), String.valueOf(cityId)).commit();
        grantInstallPermissions();
        insertSim();
        start(launcherIntent());
        return (MainScreen) followNext(20000);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the activity the intent names, as Android would, on top of the current one. */
    public Activity start(Intent intent) throws ClassNotFoundException, PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> running = stack.get(i);
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && i == stack.size() - 1;
            boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            if (running.get().getClass().getName().equals(component.getClassName())
                    && !running.get().isFinishing() && (singleTop || singleTask)) {
                // Activities above a singleTask one are cleared; it gets the intent in onNewIntent.
                while (stack.size() - 1 > i) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.pause().stop().destroy();
                }
                running.pause().newIntent(intent).resume().windowFocusChanged(true);
                return running.get();
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        if (!controller.get().isFinishing()) {
            controller.windowFocusChanged(true);
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
        removeFinished();
        return controller.get();
    }

    /** Ends the activities that called finish(), top one first; the one below comes back. */
    public void removeFinished() {
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                topGone |= i == stack.size() - 1;
                c.pause().stop().destroy();
                stack.remove(i);
            }
        }
        if (topGone && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
        }
    }

    /**
     * Runs the looper until the program starts its next activity (in this package) or the time is
     * up, and starts it. Returns the activity started, or null.
     */
    public Activity followNext(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(20);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    Activity started = start(next);
                    idle(50);
                    removeFinished();
                    return started;
                }
            }
        }
        removeFinished();
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
