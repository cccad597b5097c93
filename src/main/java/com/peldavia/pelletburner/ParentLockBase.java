package com.peldavia.pelletburner;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.peldavia.common.logging.Logs;

/**
 * This abstract class handles locking/unlocking functionality for inheriting activities.
 */
public abstract class ParentLockBase extends BaseActivity {
    Handler lockHandler;
    Runnable parentChecker;

    /**
     * Reset timeout when anything is touched.
     *
     * @param ev The MotionEvent
     * @return true if event was handled successfully
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any child view sees the touch, so every touch restarts the lock timeout
        // while the lock is enabled, even one a child consumes.
        if (ParentLock.getEnabled(this)) {
            ParentLock.resetTimeout(this);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected abstract View getInflatedView();

    /**
     * Periodically checks whether the parent lock timed out and finishes the activity if so.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The checker is only set up if the lock is enabled at start. Enabling the lock later has
        // no effect here until the next onStart.
        if (ParentLock.getEnabled(this)) {
            lockHandler = new Handler();
            parentChecker = new Runnable() {
                @Override
                public void run() {
                    Logs.getInstance().createLog("Checking parent lock");
                    if (ParentLock.getTimeout(ParentLockBase.this)) {
                        finish();
                    } else {
                        Logs.getInstance().createLog("ParentLock was not timed out -- " +
                                "scheduling a new check in 10 sec");
                        // Rechecks every 10000 ms (10 s) until the lock times out. The first check
                        // runs at once through post().
                        lockHandler.postDelayed(parentChecker, 10000);
                    }
                }
            };
            lockHandler.post(parentChecker);
        }
    }

    @Override
    protected void onStop() {
        // Removes the pending check so a stopped activity does not finish itself in the
        // background. lockHandler stays null when the lock was never enabled.
        if (lockHandler != null) {
            lockHandler.removeCallbacks(parentChecker);
        }

        super.onStop();
    }


}
