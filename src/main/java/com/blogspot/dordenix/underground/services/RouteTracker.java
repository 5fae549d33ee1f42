/*
 * Runs a background service that keeps a route-following timer alive and shows an ongoing tray
 * notification with two progress bars: one for the current leg and one for the whole route. Start
 * and rebind requests go through processStartCommand, which cancels any old timer, builds a new
 * RouteFollowerTimer over the App's route, starts it and moves the service to the foreground.
 * Unbind and destroy go through processStopCommand. The public updateTrayProgress recomputes the
 * bars from the App's trace start and end times and reposts the notification under the same id.
 * startForeground and stopForeground are looked up by reflection, and plain notify or cancel calls
 * are used when the lookup fails.
 */
package com.blogspot.dordenix.underground.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.blogspot.dordenix.underground.App;
import com.blogspot.dordenix.underground.MainScreen;
import com.blogspot.dordenix.underground.R;
import com.blogspot.dordenix.underground.commons.Strings;
import com.blogspot.dordenix.underground.jaxb.Way;
import com.blogspot.dordenix.underground.timers.RouteFollowerTimer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public final class RouteTracker extends Service {

    /**
     * One id is used for startForeground, notify and cancel, so each update replaces the same tray
     * entry instead of adding one.
     */
    private static final int NOTIFY_ID = 2405;
    /**
     * Parameter types for the reflective lookup of startForeground(int, Notification) and
     * stopForeground(boolean).
     */
    private static final Class[] mStartForegroundSignature = new Class[]{int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[]{boolean.class};
    /**
     * Current timer; non-null only between processStartCommand and the next processStopCommand.
     */
    private RouteFollowerTimer rt = null;
    private NotificationManager mNM = null;
    private Method mStartForeground = null;
    private Method mStopForeground = null;
    /**
     * Argument arrays are reused and filled just before each reflective invoke.
     */
    private final Object[] mStartForegroundArgs = new Object[2];
    private final Object[] mStopForegroundArgs = new Object[1];
    /**
     * Gates updateTrayProgress; it is set to true only as the last step of processStartCommand.
     */
    private boolean isAlive = false;
    /**
     * Flipped on every updateTrayProgress call, so only every second call rebuilds the
     * notification.
     */
    private boolean inversable = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding exposes no interface, but bind and unbind still start and stop tracking through
        // onRebind and onUnbind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        isAlive = false;
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // getMethod finds public methods inherited from Service; when either lookup fails both
        // stay null and the compat wrappers fall back to notify and cancel.
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = null;
            mStartForeground = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isAlive = false;
        // The timer and its notification are cleared before the foreground state is dropped.
        processStopCommand();
        stopForegroundCompat();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        processStartCommand();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request tears down and recreates the timer, so repeated starts leave one
        // timer, not several.
        processStartCommand();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Legacy start entry point that does the same restart as onStartCommand.
        processStartCommand();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the timer and removes the notification but does not leave the foreground state;
        // only onDestroy does that.
        processStopCommand();

        return super.onUnbind(intent);
    }

    private void processStartCommand() {
        // Stopping first guarantees the previous timer is cancelled before its reference is
        // overwritten.
        processStopCommand();
        rt = new RouteFollowerTimer(null, ((App) getApplication()).getNavyRoute(), true, this);
        rt.start();
        // Foreground starts only after the timer is running, using a placeholder notification.
        startForegroundCompat();
        // Set last so that updateTrayProgress ignores calls until setup is complete.
        isAlive = true;
    }


    private void processStopCommand() {
        // Cleared before cancelling so that an update arriving during teardown does nothing.
        isAlive = false;
        if (rt != null) {
            rt.cancel3();
            rt = null;
            // The notification is cancelled only when a timer existed, matching the case where one
            // was posted.
            mNM.cancel(NOTIFY_ID);
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    private void startForegroundCompat() {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = NOTIFY_ID;
            // Placeholder with "..." for both stations and both bars at 0 of 100, so each time
            // field shows 100 ms remaining.
            mStartForegroundArgs[1] = buildNotify("...", "...", 100, 0, 100, 0);
            try {
                mStartForeground.invoke(RouteTracker.this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("UndergroundService", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("UndergroundService", "Unable to invoke startForeground", e);
            }
        } else {
            // Without startForeground the same notification is posted as a plain ongoing one.
            mNM.notify(NOTIFY_ID, buildNotify("...", "...", 100, 0, 100, 0));
        }
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    private void stopForegroundCompat() {

        if (mStopForeground != null) {
            // TRUE asks stopForeground to remove the notification as well.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(RouteTracker.this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("UndergroundService", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("UndergroundService", "Unable to invoke stopForeground", e);
            }
        } else {
            mNM.cancel(NOTIFY_ID);
        }

    }


    private Notification buildNotify(String fromSt, String toSt, int pb1Max, int pb1Val, int pb2Max, int pb2Val) {
        // Both bars are measured in milliseconds, so max minus value is time left; for example
        // pb2Max 600000 and pb2Val 150000 give 450000 ms, an arrival 7.5 minutes from now.
        int leftRouteMs = pb2Max - pb2Val;
        int leftStationMs = pb1Max - pb1Val;

        Calendar arriveStationTime = Calendar.getInstance();
        Calendar arriveRouteTime = Calendar.getInstance();
        arriveStationTime.add(Calendar.MILLISECOND, leftStationMs);
        arriveRouteTime.add(Calendar.MILLISECOND, leftRouteMs);

        // Text is the arrival clock time followed by the remaining time in parentheses with a
        // leading minus.
        String humanArriveStationTime = new StringBuilder()
                .append(Strings.formatDateHhMm(arriveStationTime.getTime()))
                .append("(-")
                .append(Strings.formatTimeMmSs(leftStationMs))
                .append(")").toString();


        String humanArriveRouteTime = new StringBuilder()
                .append(Strings.formatDateHhMm(arriveRouteTime.getTime()))
                .append("(-")
                .append(Strings.formatTimeMmSs(leftRouteMs))
                .append(")").toString();


        final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.rt_notification_layout);

        contentView.setTextViewText(R.id.rt_tray_text, fromSt + " > " + toSt);
        contentView.setProgressBar(R.id.pb_001, pb1Max, pb1Val, false);
        contentView.setProgressBar(R.id.pb_002, pb2Max, pb2Val, false);
        contentView.setTextViewText(R.id.rt_tray_left_st_time, humanArriveStationTime);
        contentView.setTextViewText(R.id.rt_tray_left_total_time, humanArriveRouteTime);

        // The icon switches once either bar passes 80%; for example 85000 of 100000 is 0.85, which
        // selects cur_pos_02.
        if ((((float) pb1Val) / pb1Max) > 0.8f || (((float) pb2Val) / pb2Max) > 0.8f) {
            contentView.setImageViewResource(R.id.pb_notify_img, R.drawable.cur_pos_02);
        } else {
            contentView.setImageViewResource(R.id.pb_notify_img, R.drawable.cur_pos_01);
        }


        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent;
        notificationIntent = new Intent(this, MainScreen.class);

        long when = System.currentTimeMillis();
        // Tapping the notification opens MainScreen; request code and flags are both 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification(R.drawable.time, getResources().getString(R.string.metro24_tray_label), when);
        // FLAG_ONGOING_EVENT keeps the entry from being dismissed by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = contentIntent;
        notification.contentView = contentView;

        return notification;
    }

    public void updateTrayProgress() {
        // The toggle happens before the isAlive check, so the halving continues even while
        // tracking is stopped.
        inversable = !inversable;

        if (isAlive) {
            if (inversable) {
                App app = (App) getApplication();

                // Updates happen only while tracing is on and a route exists.
                if (app.isTraceRoute() && app.getNavyRoute() != null) {
                    long curTime = System.currentTimeMillis();
                    long startTime = app.getTraceRouteStartTime();
                    long endTime = app.getTraceRouteEndTime();
                    int pb1Max = 0;
                    int pb1Val = 0;
                    // Route bar: total planned duration as max and elapsed time as value, both in
                    // ms, cast to int.
                    int pb2Max = (int) (endTime - startTime);
                    int pb2Val = (int) (curTime - startTime);
                    Way route = app.getNavyRoute().getFirst();
                    int sumTime = 0;
                    String from;
                    String to;

                    // Walks the legs, adding each getNextGoTime (seconds times 1000) until the
                    // running sum reaches the elapsed time; with legs of 120 s and 90 s and 150000
                    // ms elapsed, the sum goes 120000 then 210000 and stops on the third station.
                    while (route != null && sumTime < pb2Val) {
                        if (route.getNextGoTime() != null) {
                            sumTime += (int) (route.getNextGoTime() * 1000L);
                        }
                        route = route.getNext();
                    }

                    // Elapsed time passed the last leg, so the last station is shown with both
                    // bars full.
                    if (route == null) {
                        from = app.getNavyRoute().getLast().getStation().getName().getName();
                        to = "...";
                        pb1Max = 100;
                        pb1Val = 100;
                        pb2Max = 100;
                        pb2Val = 100;

                    } else {
                        from = route.getPrevious().getStation().getName().getName();
                        to = route.getStation().getName().getName();
                        pb1Max = route.getPrevGoTime().intValue() * 1000;
                        // Time into the current leg is the leg length minus the time still left
                        // until sumTime; in the example, a 90 s leg gives 90000 - (210000 -
                        // 150000) = 30000 ms.
                        pb1Val = pb1Max - (sumTime - pb2Val);
                    }

                    mNM.notify(NOTIFY_ID, buildNotify(from, to, pb1Max, pb1Val, pb2Max, pb2Val));
                }

            }
        }

    }


}
