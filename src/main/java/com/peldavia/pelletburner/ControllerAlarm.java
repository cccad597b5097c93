/*
 * Keeps a process-wide alarm flag and, while it is set, blinks every registered AlarmListener from
 * one background thread. setAlarm(true) stores the flag under alarmLock and starts a new
 * ControllerAlarm thread unless an earlier one has not terminated. That thread loops, posting
 * alarmRed, then after one second alarmwhite, then after another second alarmOff to each listener
 * on its activity's UI thread, until the flag turns false or the thread is interrupted.
 * checkAlarmStatus maps a status string to the flag and to whether the alarm is unrecoverable.
 */
package com.peldavia.pelletburner;

import android.app.Activity;
import android.os.SystemClock;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ControllerAlarm implements Runnable {

    /**
     * Colour arguments handed in turn to alarmRed and alarmwhite.
     */
    final int COLOR_1 = -1426128896;
    final int COLOR_2 = -1;
    /**
     * Read and written only inside alarmLock, which also guards the listener list, so the thread's
     * loop check sees changes made by setAlarm.
     */
    private static boolean alarm = false;

    /**
     * When true, the next setAlarm call still stores its value but skips starting the thread, then
     * clears this flag, so it suppresses one call only.
     */
    private static boolean alarmJustReset;
    public static Object alarmLock = new Object();

    private static List<AlarmListener> alarmListeners = new ArrayList<AlarmListener>();

    public static Thread alarmThread = null;
    public static boolean stopThread;

    private static boolean alarmUnrecoverable = false;

    public synchronized static void setStopThread(boolean stopThread) {
        ControllerAlarm.stopThread = stopThread;
    }

    public static void setAlarmJustReset(boolean alarmJustReset) {
        ControllerAlarm.alarmJustReset = alarmJustReset;
    }

    public static boolean isAlarm() {
        synchronized (ControllerAlarm.alarmLock) {
            return ControllerAlarm.alarm;
        }
    }

    public static void setAlarm(boolean alarm1) {
        synchronized (ControllerAlarm.alarmLock) {
            ControllerAlarm.alarm = alarm1;

            Logs.getInstance().createLog("Alarm status is now " + alarm1, TimeUtils.getNow());

            if (alarmJustReset) {
                Logs.getInstance().createLog("tried to set alarm to " + alarm1 + ", but it was just reset. Ignoring...", TimeUtils.getNow());
                alarmJustReset = false;
            }else if (alarm1 && (alarmThread == null || alarmThread.getState() == Thread.State.TERMINATED)) {
                alarmThread = new Thread(new ControllerAlarm());
                alarmThread.start();
            }
        }
    }

    public static void addToAlarmListener(AlarmListener alarmListenerIn) {
        synchronized (ControllerAlarm.alarmLock) {
            // Duplicates are ignored, so a listener registered twice still gets one call per step.
            if (!ControllerAlarm.alarmListeners.contains(alarmListenerIn)) {
                ControllerAlarm.alarmListeners.add(alarmListenerIn);
            }
        }
    }

    public static void removeFromAlarmListener(AlarmListener alarmListenerIn) {
        synchronized (ControllerAlarm.alarmLock) {
            ControllerAlarm.alarmListeners.remove(alarmListenerIn);
        }
    }

    public void run() {
        try {

            while (!Thread.currentThread().isInterrupted() && isAlarm()) {
                Logs.getInstance().createLog("New loop in ControllerAlarm", TimeUtils.getNow());

                if (isAlarm()) {
                    synchronized (alarmLock) {

                        // Each listener must be an Activity; otherwise the cast throws
                        // ClassCastException, the outer catch logs it and the thread ends. The
                        // posted calls run later on the UI thread, after the lock is released.
                        for (final AlarmListener l : alarmListeners) {
                            ((Activity) l).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logs.getInstance().createLog("alarm red", TimeUtils.getNow());
                                    l.alarmRed(COLOR_1);
                                }
                            });
                        }
                    }
                }

                // Sleeps happen outside alarmLock, so setAlarm and listener changes are not
                // blocked during a cycle.
                SystemClock.sleep(1000);

                if (isAlarm()) {
                    synchronized (alarmLock) {

                        for (final AlarmListener l : alarmListeners) {
                            ((Activity) l).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logs.getInstance().createLog("alarm white", TimeUtils.getNow());
                                    l.alarmwhite(COLOR_2);
                                }
                            });
                        }
                    }
                }

                SystemClock.sleep(1000);

                // Unlike the two steps above this one has no isAlarm check, so when the alarm
                // clears mid-cycle the listeners still get alarmOff before the loop exits.
                synchronized (alarmLock) {

                    for (final AlarmListener l : alarmListeners) {
                        ((Activity) l).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logs.getInstance().createLog("alarm off", TimeUtils.getNow());
                                l.alarmOff();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Logs.getInstance().createLog("An error happened in the alarm thread", TimeUtils.getNow());
        }
    }

    public static void checkAlarmStatus(String status) {

        Logs.getInstance().createLog("checking alarm status", TimeUtils.getNow());

        // "2" and "3" both turn the alarm on, "3" marking it unrecoverable; any other string
        // clears the alarm but leaves the unrecoverable flag as it was, and a null status throws
        // NullPointerException.
        if (status.equals("2")) {
            setAlarmUnrecoverable(false);
            Logs.getInstance().createLog("Alarm status was " + status, TimeUtils.getNow());

            setAlarm(true);

        }
        else if (status.equals("3")) {
            setAlarmUnrecoverable(true);
            Logs.getInstance().createLog("Alarm status was " + status, TimeUtils.getNow());
            setAlarm(true);
        }
        else
        {
            setAlarm(false);
        }

    }

    /**
     * Guarded by the class monitor rather than alarmLock, so it can be read while another thread
     * holds alarmLock.
     */
    public static synchronized boolean isAlarmUnrecoverable() {
        return alarmUnrecoverable;
    }

    public static synchronized void setAlarmUnrecoverable(boolean alarmUnrecover) { ControllerAlarm.alarmUnrecoverable = alarmUnrecover; }
}
