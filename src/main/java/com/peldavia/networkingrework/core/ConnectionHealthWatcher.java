/*
 * Keeps a single process-wide watcher that records recent request outcomes as a rolling list of 1s
 * and 0s. It also runs a loop every 4 seconds on its own handler thread. ControllerClient reports
 * each success or failure, and getPacketHealth turns the list into a percentage. The loop does
 * nothing until setListener and then start are called. While running, it checks how old the
 * controller data is, and either tells the listener the link is lost or starts the local and
 * controller data runners; stop makes the loop idle again.
 */
package com.peldavia.networkingrework.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.peldavia.pelletburner.datamodel.ControllerDataModel;

import java.util.ArrayList;

public class ConnectionHealthWatcher {

    private static final String TAG = ConnectionHealthWatcher.class.getSimpleName();
    private final String THREAD_NAME = "NBEConnectionHealthThread";
    private final int DELAY = 4000;
    private final int RECONNECT_TIME_TRIGGER = 18000; // attempt to reconnect if there is no connection in 18 seconds
    private final int PACKET_HEALTH_LIST_SIZE = 100; // number of recent packets kept for the health percentage
    /**
     * Holds 1 for each successful request and 0 for each failed one, oldest first.
     */
    private ArrayList<Integer> packetHealth = new ArrayList<>();
    private ConnectionHealthListener listener; // must be set
    private HealthRunnable runnable = new HealthRunnable();
    /**
     * Written by start and stop and read on the handler thread, so volatile makes changes visible
     * to the loop.
     */
    private volatile boolean running = false;


    private static ConnectionHealthWatcher instance = new ConnectionHealthWatcher();
    private Handler handler;

    /**
     * Posts the first run at once; every path through the runnable reposts itself, so the loop
     * keeps ticking for the life of the thread.
     */
    private ConnectionHealthWatcher() {
        HandlerThread handlerThread = new HandlerThread(THREAD_NAME);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(runnable);
        running = false;
    }

    public static ConnectionHealthWatcher getInstance() {
        return instance;
    }

    void packetSuccess() {
        // Trimming happens before adding, so the list settles at 101 entries: at 100 nothing is
        // removed and the add makes 101, and after that each call removes one entry and adds one.
        if (packetHealth.size() > PACKET_HEALTH_LIST_SIZE) {
            packetHealth.remove(0);
        }
        packetHealth.add(1);
    }

    void packetFailed() {
        if (packetHealth.size() > PACKET_HEALTH_LIST_SIZE) {
            packetHealth.remove(0);
        }
        packetHealth.add(0);
    }

    public synchronized int getPacketHealth() {
        int numberOfGoodPackits = 0;
        Object[] packetHealthArrayList = packetHealth.toArray();

        for (Object packet : packetHealthArrayList) {
            int packetInt = (Integer) packet;

            if (packetInt == 1) {
                numberOfGoodPackits += 1;
            }
        }

        // Example: 75 ones among 100 entries gives 75.0, returned as 75. An empty list gives 0/0,
        // which is NaN, and NaN.intValue() returns 0.
        Double percent = ((double) numberOfGoodPackits / (double) packetHealth.size()) * (double) 100;

        return percent.intValue();
    }

    public void resetPacketHealth() {
        packetHealth.clear();
    }

    public void setListener(ConnectionHealthListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener == null) {
            throw new RuntimeException("Health listener must not be null");
        }

        if (!running) {
            Log.e(TAG, "Health Watcher - Starting");
            running = true;
        }
    }

    public void stop() {
        Log.e(TAG, "Health Watcher - Stopping");
        running = false;
    }

    private class HealthRunnable implements Runnable {
        @Override
        public void run() {
            // Idle ticks still reschedule, so start takes effect on the next tick, up to 4 seconds
            // later.
            if (!running) {
                handler.postDelayed(runnable, DELAY);
                return;
            }

            long updatedDelta = ControllerDataModel.getInstance().getUpdatedDelta();

            // A paused link or a key exchange in progress counts as fresh data, so neither can
            // trigger a reconnect.
            if (ControllerConnection.getInstance().pauseCommunication.get()) {
                updatedDelta = 0;
            }

            if (ControllerConnection.getInstance().exchangingKeys.get()) {
                updatedDelta = 0;
            }

            if (!ControllerConnection.getInstance().pauseCommunication.get()) {
                // Each 4-second tick re-checks the delta, so onDisconnected fires on every tick
                // while the delta stays above 18000, not just once.
                if (updatedDelta > RECONNECT_TIME_TRIGGER) {
                    Log.e(TAG, "Should reconnect");

                    if (listener != null) {
                        listener.onDisconnected();
                    }
                } else {
                    if (ControllerConnection.getInstance().getLocalDataRunner() != null) {
                        ControllerConnection.getInstance().getLocalDataRunner().start();
                    }

                    if (ControllerConnection.getInstance().getControllerDataRunner() != null) {
                        ControllerConnection.getInstance().getControllerDataRunner().start();
                    }
                }
            }

            handler.postDelayed(runnable, DELAY);
        }
    }

    public interface ConnectionHealthListener {
        void onDisconnected();
    }
}
