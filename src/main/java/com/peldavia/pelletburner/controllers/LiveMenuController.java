/*
 * Supplies the live menu: a singleton forwards a menu entry's command to the shared
 * ControllerConnection as a read, operation or advanced request, and GetMenuTask downloads the
 * menu list as JSON. Each successful download is stored in SecurePreferences under the same key as
 * a built-in default menu, which initBasicMenu seeds when nothing is stored, so a failed download
 * falls back to the last stored copy. On a device that has never downloaded a menu, initBasicMenu
 * must run before the first GetMenuTask for that fallback to exist.
 */
package com.peldavia.pelletburner.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.adaptors.LiveMenuAdapter;
import com.peldavia.pelletburner.model.LiveMenuItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveMenuController implements ILiveMenuController {
    public static final String TAG = LiveMenuController.class.getSimpleName();

    private static LiveMenuController instance;

    private static final String DEFAULT_MENU_PREF_ID = "live_menu_default";
    private static final String DEFAULT_MENU_JSON = "[" +
            "{\"udpCommand\":\"fan.use_fan_rpm\",\"createBy\":\"Jordan\",\"createdDate\":1512547504348,\"nameId\":\"Airflow on/off\",\"unitId\":\"\",\"inputType\":\"i\", \"readOnly\":\"0\"}," +
            "{\"udpCommand\":\"fan.airflow_10\",\"createBy\":\"Jordan\",\"createdDate\":1512547508596,\"nameId\":\"Airflow 10\",\"unitId\":\"\",\"inputType\":\"i\", \"readOnly\":\"0\"}," +
            "{\"udpCommand\":\"fan.airflow_50\",\"createBy\":\"Jordan\",\"createdDate\":1512547508596,\"nameId\":\"Airflow 50\",\"unitId\":\"\",\"inputType\":\"i\", \"readOnly\":\"0\"}," +
            "{\"udpCommand\":\"fan.airflow_100\",\"createBy\":\"Jordan\",\"createdDate\":1512547508596,\"nameId\":\"Airflow 100\",\"unitId\":\"\",\"inputType\":\"i\", \"readOnly\":\"0\"}" +
            "]";

    public static LiveMenuController getInstance() {
        if(instance == null) {
            instance = new LiveMenuController();
        }
        return instance;
    }

    /**
     * Writes DEFAULT_MENU_JSON only when the stored value equals the empty string, so a previously
     * downloaded menu is never overwritten.
     */
    public void initBasicMenu(Context context) {
        String defaultMenuJson = SecurePreferences.getStringPreference(context, DEFAULT_MENU_PREF_ID);
        if(defaultMenuJson.equals("")) {
            SecurePreferences.savePreferences(context, DEFAULT_MENU_PREF_ID, DEFAULT_MENU_JSON);
        }
    }

    /**
     * Dispatches on model.getFunctionId(); any id other than 1, 4 or 5 returns an empty map
     * without contacting the controller, and each handled reply is logged as JSON.
     */
    @Override
    public Map<String, String> readNewValue(LiveMenuAdapter.GetUdpDataModal model) throws IOException, ParseException {
        Map<String, String> result = new HashMap<>();

        switch (model.getFunctionId()) {
            case 1: // read
                result = ControllerConnection.getInstance().requestRead(model.getUdpCommand());
                Log.d(TAG, GsonHelper.getInstance().toJson(result));
                break;
            case 4: // operation
                result = ControllerConnection.getInstance().requestOperation(model.getUdpCommand());
                Log.d(TAG, GsonHelper.getInstance().toJson(result));
                break;
            case 5: // advanced
                result = ControllerConnection.getInstance().requestAdvanced(model.getUdpCommand());
                Log.d(TAG, GsonHelper.getInstance().toJson(result));
                break;
        }

        return result;
    }


    /**
     * Downloads the menu from the URL passed as the first execute() argument and delivers either
     * the list or an exception to the listener on the main thread.
     */
    public static class GetMenuTask extends AsyncTask<String, Void, AsyncTaskResult<ArrayList<LiveMenuItem>>> {
        private TaskListener listener;
        private Context context;

        public interface TaskListener {
            void onTaskCompleted(ArrayList<LiveMenuItem> response);
            void onTaskFailed(Exception e);
        }

        public GetMenuTask(Context context, TaskListener listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<ArrayList<LiveMenuItem>> doInBackground(String... params) {
            AsyncTaskResult<ArrayList<LiveMenuItem>> response;
            ArrayList<LiveMenuItem> menuList;
            menuList = new ArrayList<>();

            try {
                // params[0] must be a URL; a malformed one throws MalformedURLException, which is
                // an IOException, so it also takes the stored-menu fallback.
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

                try {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine strips line endings, so a newline is appended after each line; the
                    // JSON parser ignores this whitespace.
                    while ((line = reader.readLine()) != null) {
                        result.append(line).append("\n");
                        Log.d("Response: ", "> " + line);
                    }

                    menuList = GsonHelper.getInstance().fromJson(result.toString(), new TypeToken<List<LiveMenuItem>>(){}.getType());
                    // Only a non-null parse is saved, replacing the default menu; a null parse is
                    // not saved and reaches the listener as a null list.
                    if(menuList != null) {
                        SecurePreferences.savePreferences(context, DEFAULT_MENU_PREF_ID, result.toString());
                    }

                } finally {
                    // Runs even when reading or parsing throws, before the catch below handles the
                    // failure.
                    urlConnection.disconnect();
                }

                response = new AsyncTaskResult<>(menuList);


            } catch (IOException | JsonParseException e) {
                // Fall back to the last stored menu when the download or parsing fails
                String defaultMenuJson = SecurePreferences.getStringPreference(context, DEFAULT_MENU_PREF_ID);
                // The original exception becomes the error only when nothing is stored; with a
                // stored menu the failure is not reported, and the listener sees success.
                if(!defaultMenuJson.equals("")) {
                    menuList = GsonHelper.getInstance().fromJson(defaultMenuJson, new TypeToken<List<LiveMenuItem>>(){}.getType());
                    response = new AsyncTaskResult<>(menuList);
                } else {
                    response = new AsyncTaskResult<>(e);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<LiveMenuItem>> response) {
            super.onPostExecute(response);
            // A null listener makes the task silent; otherwise, whether an error is set decides
            // between the failure and success callbacks.
            if(listener != null) {
                if(response.getError() == null) {
                    listener.onTaskCompleted(response.getResult());
                } else {
                    listener.onTaskFailed(response.getError());
                }
            }
        }
    }
}
