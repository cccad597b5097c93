/*
 * Talks to a cloud backup endpoint over HTTP GET; each call builds a URL from the shared static
 * token plus an action parameter and maps a non-200 reply to an empty list, false, or a response
 * with status -1. startUpdating runs a poll on a dedicated handler thread: a BackupCheckerRunnable
 * lists backups on that thread and sends the outcome back to the same handler as a message. The
 * handler posts the outcome to EventBus and schedules the next poll, and stopUpdating ends that
 * loop. ChangeControllerTask sends a handover request on an AsyncTask and reports to a listener on
 * the main thread.
 */
package com.peldavia.pelletburner.controllers;

import com.peldavia.common.Constants;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.peldavia.common.events.BackupsListUpdatedErrorEvent;
import com.peldavia.common.events.BackupsListUpdatedEvent;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.model.entities.Backup;
import com.peldavia.model.entities.BackupListResponse;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.helper.StokerCloudService;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class BackupController implements IBackupController {
    public static final String API_URL = Constants.url("https://stokercloud.dk/v2beta/dataout2/configbackup.php");
    /**
     * Handler bound to updateHandlerThread's looper; stopUpdating sets it to null, and the
     * runnable checks for null before sending.
     */
    private Handler updateHandler;
    private HandlerThread updateHandlerThread;
    /**
     * Delay in milliseconds before each poll, both the first one and every one queued after a
     * result.
     */
    private int UPDATE_DELAY = 5000;

    private StokerCloudService stokerCloudService;

    public BackupController(StokerCloudService stokerCloudService) {
        this.stokerCloudService = stokerCloudService;
    }

    /**
     * Requests action=list and deserializes the body into a BackupListResponse; the list is
     * reversed in place, so the caller gets the server's order backwards. A null list in the
     * response is returned as null, a non-200 code yields an empty list rather than an exception,
     * and network failures throw from execute().
     */
    @Override
    public ArrayList<Backup> list() throws Exception {
        HttpUrl url = HttpUrl.get(URI.create(API_URL));
        url = url.newBuilder()
                .addQueryParameter("token", StokerCloudService.stokercloudToken)
                .addQueryParameter("action", "list")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .method("GET", null)
                .build();
        Response response = client.newCall(request).execute();

        if(response.code() == 200) {
            String bodyString = response.body().string();
            ArrayList<Backup> backups = GsonHelper.getInstance().fromJson(bodyString, BackupListResponse.class).getList();
            if(backups != null) {
                Collections.reverse(backups);
            }
            return backups;
        }
        return new ArrayList<>();
    }

    /**
     * Asks the server to push the backup with this blob id; the raw body is logged before it is
     * parsed, and a non-200 code returns status -1 with an empty message.
     */
    @Override
    public BackupResponse push(int id) throws Exception {
        HttpUrl url = HttpUrl.get(URI.create(API_URL))
                .newBuilder()
                .addQueryParameter("token", StokerCloudService.stokercloudToken)
                .addQueryParameter("action", "push")
                .addQueryParameter("blobid", "" + id)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();

        if (response.code() == 200) {
            String bodyString = response.body().string();
            Log.d("asdasd", bodyString);
            return GsonHelper.getInstance().fromJson(bodyString, BackupResponse.class);
        }
        return new BackupResponse(-1, "");
    }

    /**
     * Success is judged by the HTTP code alone: true only for 200, and the body is never read.
     */
    @Override
    public boolean delete(int id) throws IOException {
        HttpUrl url = HttpUrl.get(URI.create(API_URL))
                .newBuilder()
                .addQueryParameter("token", StokerCloudService.stokercloudToken)
                .addQueryParameter("action", "delete")
                .addQueryParameter("blobid", "" + id)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();

        return response.code() == 200;
    }

    /**
     * Sends the backup's id and its current name with action=name, so the caller sets the new name
     * on the Backup before calling.
     */
    @Override
    public BackupResponse rename(Backup backup) throws IOException {
        HttpUrl url = HttpUrl.get(URI.create(API_URL))
                .newBuilder()
                .addQueryParameter("token", StokerCloudService.stokercloudToken)
                .addQueryParameter("blobid", String.valueOf(backup.getId()))
                .addQueryParameter("name", backup.getName())
                .addQueryParameter("action", "name")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();

        if (response.code() == 200) {
            String bodyString = response.body().string();
            return GsonHelper.getInstance().fromJson(bodyString, BackupResponse.class);
        }
        return new BackupResponse(-1, "");
    }

    /**
     * Requests a new backup via action=requestbackup and returns the parsed reply, or status -1 on
     * a non-200 code.
     */
    @Override
    public BackupResponse backup() throws IOException {
        HttpUrl url = HttpUrl.get(URI.create(API_URL))
                .newBuilder()
                .addQueryParameter("token", StokerCloudService.stokercloudToken)
                .addQueryParameter("action", "requestbackup")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();

        if (response.code() == 200) {
            String bodyString = response.body().string();
            return GsonHelper.getInstance().fromJson(bodyString, BackupResponse.class);
        }
        return new BackupResponse(-1, "");
    }

    /**
     * Must precede stopUpdating, which dereferences updateHandlerThread. The thread is created
     * here and not yet started, so the isAlive check always starts it; getLooper then blocks until
     * the looper exists, and the handler is built on it so that handleMessage and each
     * BackupCheckerRunnable run off the main thread.
     */
    public void startUpdating() {
        updateHandlerThread = new HandlerThread("HandlerThread");
        if(!updateHandlerThread.isAlive()) {
            updateHandlerThread.start();
        }
        updateHandler = new Handler(updateHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == BackupCheckerRunnable.MSG_UPDATE) {
                    final Bundle bundle = msg.getData();
                    EventBus.getDefault().post(new BackupsListUpdatedEvent(bundle));
                } else if(msg.what == BackupCheckerRunnable.MSG_ERROR) {
                    final Bundle bundle = msg.getData();
                    EventBus.getDefault().post(new BackupsListUpdatedErrorEvent(bundle));
                }
                // Schedule the next poll after every result
                updateHandler.postDelayed(new BackupCheckerRunnable(), UPDATE_DELAY);
            }
        };
        // Starts the first poll; handleMessage queues each later one after a result, so only one
        // poll chain is active at a time.
        updateHandler.postDelayed(new BackupCheckerRunnable(), UPDATE_DELAY);
    }

    /**
     * Quitting the thread's looper drops pending polls and messages; nulling the handler lets a
     * poll that is already running skip sending its result.
     */
    public void stopUpdating() {
        updateHandlerThread.quit();
        updateHandler = null;
    }

    /**
     * One poll: it builds a fresh BackupController, lists the backups, and sends either the list
     * or the exception to updateHandler, tagged MSG_UPDATE or MSG_ERROR.
     */
    public class BackupCheckerRunnable implements Runnable{
        private static final int MSG_UPDATE = 1;
        private static final int MSG_ERROR = 2;
        /**
         * Bundle keys under which the list (as a parcelable array list) and the caught exception
         * (as a serializable) are stored before the bundle is wrapped in the posted event.
         */
        public static final String ARG_BACKUPS = "backups";
        public static final String ARG_ERROR = "error";
        private int errorCount = 0;
        private final int ERROR_LIMIT = 10;
        @Override
        public void run() {
            BackupController backupController = new BackupController(new StokerCloudService(ControllerConnection.getInstance()));

            ArrayList<Backup> backup = null;

            // Any exception thrown by list() produces an error message instead of an update, and
            // run returns before the success path.
            try {
                backup = backupController.list();
            } catch (Exception e) {
                e.printStackTrace();
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_ERROR, e);
                Message msg = Message.obtain();
                msg.what = MSG_ERROR;
                msg.setData(bundle);
                if(updateHandler != null) {
                    updateHandler.sendMessage(msg);
                }
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ARG_BACKUPS, backup);
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE;
            msg.setData(bundle);
            if(updateHandler != null) {
                updateHandler.sendMessage(msg);
            }
            errorCount = 0;
        }
    }

    /**
     * Reply of push, rename, backup and the handover request, deserialized from the response body;
     * for non-200 replies the controller builds one itself with status -1 and an empty message.
     */
    public static class BackupResponse {
        private int status;
        private String message;

        public BackupResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ChangeControllerTaskListener {
        void onFinished(AsyncTaskResult<BackupResponse> result);
    }

    /**
     * Hands over a controller identified by serial and password via action=handover; type is sent
     * as given, and isDev adds noaccountmove=true. The listener is called on the main thread and
     * must not be null.
     */
    public static class ChangeControllerTask extends AsyncTask<Void, Void, AsyncTaskResult<BackupResponse>> {
        int type;
        String serial;
        String password;
        boolean isDev;
        ChangeControllerTaskListener listener;

        public ChangeControllerTask(String serial, String password, int type, boolean isDev, ChangeControllerTaskListener listener) {
            this.serial = serial;
            this.password = password;
            this.type = type;
            this.isDev = isDev;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<BackupResponse> doInBackground(Void... params) {
            // With no token set, connect() is tried first; a failure there is only printed, and
            // the request is still sent with whatever token is then set.
            if(StokerCloudService.stokercloudToken == null) {
                StokerCloudService s = new StokerCloudService(ControllerConnection.getInstance());
                try {
                    s.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            AsyncTaskResult<BackupResponse> result;

            try {
                HttpUrl url;
                if(isDev) {
                    url = HttpUrl.get(URI.create(API_URL))
                            .newBuilder()
                            .addQueryParameter("token", StokerCloudService.stokercloudToken)
                            .addQueryParameter("action", "handover")
                            .addQueryParameter("type", String.valueOf(type))
                            .addQueryParameter("serial", serial)
                            .addQueryParameter("password", password)
                            .addQueryParameter("noaccountmove", String.valueOf(true))
                            .build();
                } else {
                    url = HttpUrl.get(URI.create(API_URL))
                            .newBuilder()
                            .addQueryParameter("token", StokerCloudService.stokercloudToken)
                            .addQueryParameter("action", "handover")
                            .addQueryParameter("type", String.valueOf(type))
                            .addQueryParameter("serial", serial)
                            .addQueryParameter("password", password)
                            .build();
                }


                BackupResponse handoverResponse;

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = client.newCall(request).execute();

                // A non-200 code gives a result with status -1, not an error; only an IOException
                // becomes an error result.
                if (response.code() == 200) {
                    String bodyString = response.body().string();
                    handoverResponse = GsonHelper.getInstance().fromJson(bodyString, BackupResponse.class);
                } else {
                    handoverResponse = new BackupResponse(-1, "");
                }

                result = new AsyncTaskResult<>(handoverResponse);

            } catch(IOException e){
                e.printStackTrace();
                result = new AsyncTaskResult<>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<BackupResponse> backupResponse) {
            super.onPostExecute(backupResponse);
            listener.onFinished(backupResponse);
        }
    }
}
