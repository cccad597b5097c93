/*
 * Runs on a background thread and every two seconds builds a string of 0 and 1 characters marking
 * which outputs are active. The call order is start, then prepareHandler, and only then addOutput
 * or quit, because those use the handler that prepareHandler creates on this thread's looper. The
 * output list is shared between callers and the looper thread, and it is guarded by the object's
 * monitor.
 */
package com.peldavia.model.entities;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

public class ManuelOutputLooper extends HandlerThread {
    final int DELAY = 2000;
    Handler mHandler;
    int numberOfOutputs;
    List<Output> outputs;


    public ManuelOutputLooper(String name, int numberOfOutputs) {
        super(name);
        this.numberOfOutputs = numberOfOutputs;
        outputs = new ArrayList<Output>();
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    public void prepareHandler() {

        mHandler = new Handler(getLooper());
        mHandler.post(mRunner);
    }

    @Override
    public boolean quit() {
        mHandler.removeCallbacks(mRunner);
        return super.quit();
    }

    Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            // send UDP signals each two seconds
            sendUDPSignals();

            // it will have to do this again later
            mHandler.postDelayed(mRunner, DELAY);
        }
    };

    private synchronized void sendUDPSignals() {

        StringBuilder requestString = new StringBuilder();
        // Initialize everything to 0
        for (int i = 0; i < numberOfOutputs; i++) {
            requestString.append('0');
        }

        // Activate specified outputs
        int number;
        for (Output o : outputs) {
            number = o.getIntegerNumber();
            // Output numbers are 1-based and must lie in 1..numberOfOutputs; with 4 outputs and
            // numbers 1 and 3 active, the string becomes 1010.
            requestString.setCharAt(number - 1, '1');
        }
    }

    public synchronized void addOutput(Output output) {
        // Drops the pending run and posts one at once, so a new output takes effect without
        // waiting for the delay.
        mHandler.removeCallbacks(mRunner);
        mHandler.post(mRunner);
        outputs.add(output);
    }

    public synchronized void removeOutput(Output output) {
        outputs.remove(output);
    }
}
