/*
 * Polls the controller's firmware version on a timer and tells a listener when a newer one
 * appears. start schedules a runnable on a Handler, and each run launches a FetchVersionTask. Only
 * that task's result or error callback schedules the next run, so each fetch finishes before
 * another is queued. stop removes the pending run and cancels the current task.
 */
package com.peldavia.pelletburner.utils;

import android.content.Context;
import android.os.Handler;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.ControllerFwVersion;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;

public class VersionFetcher {
    private FetchVersionTask task;
    Context context;
    private VersionListener listener;
    /**
     * In milliseconds: the first fetch starts 3 s after start, and each later one starts 3 s after
     * the previous reply or error.
     */
    private final int delay = 3000;
    private Handler mHandler;
    private Runnable mRunner;

    public VersionFetcher(Context context, VersionListener listener){
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        mRunner = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("Fetching the current version");
                task = new FetchVersionTask(new FetchVersionTask.FetchVersionTaskListener() {
                    @Override
                    public void onVersionFetched(ControllerFwVersion newVersion) {
                        // The current version is rebuilt from the controller's major number plus
                        // the minor and build kept in ControllerVersionManager. When
                        // compareVersions returns true, both the manager and the controller object
                        // take the fetched minor and build before the listener is called.
                        int oldVersion = ControllerVersionManager.getVer();
                        int oldBuild = ControllerVersionManager.getBuild();
                        ControllerFwVersion old = new ControllerFwVersion(
                                ControllerConnection.getInstance().getController().getMajorVersion(),
                                oldVersion, oldBuild);
                        boolean isNewer = Utils.compareVersions(old,newVersion);
                        if (isNewer) {
                            ControllerVersionManager.setVer(newVersion.getMinor()+"");
                            ControllerVersionManager.setBuild(newVersion.getBuild());
                            ControllerConnection.getInstance().getController().setMinorVersion(newVersion.getMinor());
                            ControllerConnection.getInstance().getController().setBuild(newVersion.getBuild());
                            listener.newVersion();
                        }
                        mHandler.postDelayed(mRunner, delay);
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.postDelayed(mRunner, delay);
                    }
                });
                task.execute();
            }
        };
        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one, such as the main thread.
        mHandler = new Handler();
        mHandler.postDelayed(mRunner,delay);
    }

    public void stop() {
        if (mHandler != null)
            mHandler.removeCallbacks(mRunner);
        if (task != null)
            task.cancel(true);
    }

    public interface VersionListener{
        void newVersion();
    }
}
