/*
 * Talks to a cloud web service for the controller: it logs in with the controller serial and
 * password to get a token, then reads and updates notification settings with that token. The token
 * and the last notification status are static, so all instances share them, and each public call
 * connects first if no token is held yet. Volley requests are made synchronously through a future
 * and block the calling thread. getStokerCloudToken is a separate OkHttp login path that sets the
 * same shared token.
 */
package com.peldavia.pelletburner.helper;

import com.peldavia.common.Constants;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.model.entities.LoginResponse;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.App;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class StokerCloudService {

    public static final String API_URL = Constants.url("https://burner-cloud.example/v2/dataout2/login.php");

    private ControllerConnection service;

    public static final String GET_STATUS_URL = Constants.url("https://burner-cloud.example/v2/dataout2/getmenudata.php?" +
            "menu=notification&token=%s");

    public static final String GET_TOKEN_URL = Constants.url("https://burner-cloud.example/v2/dataout2/" +
            "login.php?user=%s&ctrlpassword=%s");

    public static final String GET_SET_STATUS = Constants.url("https://burner-cloud.example/v2/dataout2/" +
            "updatevalue.php?name=%s&value=%s&token=%s");

    /**
     * Values passed as status to setNotifications to turn a notification on or off.
     */
    public static final String NOTIFICATIONS_ENABLED = "1";

    public static final String NOTIFICATIONS_DISABLED = "0";

    /**
     * Filled by fetchNotificationsOnline and kept until the next explicit fetch, so
     * getNotificationStatus can return stale values.
     */
    public static JSONObject currentNotificationsStatus = null;

    public static String stokercloudToken;

    public StokerCloudService(ControllerConnection service) {
        this.service = service;
    }

    /**
     * Created on first use with the application context, so it does not depend on an activity.
     */
    private RequestQueue queue;

    /**
     * Only checks that a token was stored; an expired token still counts as connected.
     */
    public boolean isConnected() {
        return stokercloudToken != null;
    }

    public void setNotifications(String setting, String status) throws Exception {
        if (!isConnected()) connect();
        // The value has "+" turned into %2B and its spaces removed, so "+1 h" is sent as "%2B1h";
        // the setting name is inserted without encoding.
        makeJsonGetRequest(String.format(GET_SET_STATUS,
                setting,
                status.replace("+", "%2B").replace(" ", ""),
                stokercloudToken));
    }

    public void fetchNotificationsOnline() throws Exception {
        if (!isConnected()) connect();
        // Replaces the shared cached status with the full JSON reply.
        currentNotificationsStatus = makeJsonGetRequest(String.format(GET_STATUS_URL, stokercloudToken));
    }

    public String getNotificationStatus(String notification_type) throws Exception {
        if (!isConnected()) connect();
        // The status is fetched only when nothing is cached yet.
        if (currentNotificationsStatus == null) {
            fetchNotificationsOnline();
        }
        // Expects an object under the notification type key that holds a "val" string; a missing
        // key makes the JSON call throw.
        return currentNotificationsStatus.getJSONObject(notification_type).getString("val");
    }

    public boolean connect() throws Exception {
        // Serial and password are URL-encoded in UTF-8 before being placed in the query string.
        JSONObject token = makeJsonGetRequest(String.format(GET_TOKEN_URL,
                URLEncoder.encode(String.valueOf(service.getControllerSerial()), "UTF-8"),
                URLEncoder.encode(String.valueOf(service.getController().getPassword()), "UTF-8")));

        // Throws if the reply has no "token" field, leaving the stored token unchanged.
        stokercloudToken = token.getString("token");
        Logs.getInstance().createLog("got token from stokercloud");
        return true;
    }

    /**
     * Must be called off the main thread: Volley delivers results on the main thread, and get()
     * blocks until that delivery happens.
     */
    public JSONObject makeJsonGetRequest(String url) throws Exception {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future acts as both success and error listener, so request errors come out of get()
        // as an exception.
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, future, future);
        if (queue == null) {
            Volley volley = new Volley();
            queue = Volley.newRequestQueue(App.getAppContext());
        }
        queue.add(request);
        // Waits with no timeout.
        return future.get(); // this will block and provide a result
    }

    public String getStokerCloudToken() throws IOException {
        Request request;
        HttpUrl url = HttpUrl.get(URI.create(API_URL));
        // OkHttp encodes the query parameters itself, so serial and password are not encoded by
        // hand here.
        HttpUrl finalUrl = url.newBuilder(API_URL)
                .addQueryParameter("user", (ControllerConnection.getInstance().getControllerSerial()))
                .addQueryParameter("ctrlpassword", (ControllerConnection.getInstance().getController().getPassword()))
                .build();

        OkHttpClient client = new OkHttpClient();

        Request.Builder requestBuilder = (new Request.Builder()).url(finalUrl);
        request = requestBuilder
                .method("GET", null)
                .build();
        Response response = client.newCall(request).execute();
        // Any status other than 200 throws an IOException with no message.
        if (response.code() != 200) {
            throw new IOException();
        } else {
            // The body is read as a string and parsed with Gson into LoginResponse before the
            // response is closed.
            LoginResponse loginResponse = GsonHelper.getInstance().fromJson(response.body().string(), LoginResponse
                    .class);
            response.close();
            // Stored in the same static field that connect sets, so later notification calls reuse
            // this token.
            stokercloudToken = loginResponse.getToken();
            return loginResponse.getToken();
        }
    }

}
