/*
 * Runs the full connection sequence for one controller off the main thread. It registers the
 * controller on the shared ControllerConnection and discovers it to read its type and version. It
 * then looks up the account type over HTTP and stores the version globally. Next it loads min/max
 * values and the initial menus through one ConnectionController, attaches runners, resets packet
 * health and marks the connection CONNECTED. Stage numbers go to the listener as progress.
 * onPostExecute turns the result into exactly one of onFailed, onSuccess or onNotV13.
 */
package com.peldavia.networkingrework.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.MinMax;
import com.peldavia.networkingrework.controllers.ConnectionController;
import com.peldavia.networkingrework.core.ConnectionHealthWatcher;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.IControllerDataModel;
import com.peldavia.pelletburner.datamodel.MinMaxModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionTask extends AsyncTask<Controller, Integer, AsyncTaskResult<Boolean>> {
    private static final String TAG = ConnectionTask.class.getSimpleName();
    /**
     * Stage numbers sent to ConnectionListener.onProgress in increasing order; doInBackground
     * never publishes STAGE_3_KEY_EXCHANGE.
     */
    public static final int STAGE_1_STARTING    = 1;
    public static final int STAGE_2_FINDING     = 2;
    public static final int STAGE_3_KEY_EXCHANGE= 3;
    public static final int STAGE_4_MINMAX      = 4;
    public static final int STAGE_5_POPULATE    = 5;
    public static final int STAGE_6_CONNECTED   = 6;

    public static final String FAILED_KEY_EXCHANGE = "failed_key_exchange";
    public static final String FAILED_NOT_FOUND = "failed_not_found";
    public static final String FAILED_UNKNOWN = "failed_unknown";

    /**
     * All callbacks run on the main thread: onProgress comes from onProgressUpdate, and the others
     * come once from onPostExecute. onNotV13 means discovery found an unsupported controller type.
     */
    public interface ConnectionListener {
        void onProgress(int stage);
        void onSuccess();
        void onFailed(String message);
        void onNotV13();
    }

    private ConnectionListener listener;
    /**
     * The context is held weakly so a running task does not keep the activity alive; get() may
     * return null once it has been collected.
     */
    private WeakReference<Context> weakContext;

    public static final int TYPE_V13 = 0;
    public static final int TYPE_AIR = 1;
    /**
     * buildType only picks the min/max menu set; the initial menu set is chosen from the type
     * string the controller reports.
     */
    private int buildType;

    public ConnectionTask(Context activity, int type, ConnectionListener listener) {
        this.listener = listener;
        weakContext = new WeakReference<>(activity);
        this.buildType = type;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Controller... multiController) {
        Log.e(TAG, "CONNECTING");
        // 0. Get the provided controller
        Controller controller = multiController[0];
        // The controller is registered on the shared connection first, since the discovery and
        // serial lookups below read from that singleton.
        ControllerConnection.getInstance().setController(controller);
        // 1. Discover the controller ==========================================================
        // #1.1 Start discovery
        publishProgress(com.peldavia.networkingrework.connection.ConnectionTask.STAGE_1_STARTING);
        // #1.2 Find the controller
        String controllerType = "";
        try {
            publishProgress(com.peldavia.networkingrework.connection.ConnectionTask.STAGE_2_FINDING);
            String response[] = ControllerConnection.getInstance().requestDiscovery(controller.getSerial());

            int controllerTypeId;

            // response[2] holds the type, and its digits form the id: "v13" gives 13, while
            // "rtb_air", having no digits, gives -1.
            String controllerTypeRaw = response[2];
            String controllerTypeString = controllerTypeRaw.replaceAll("\\D+","");
            if(controllerTypeString.length() > 0) {
                controllerTypeId = Integer.parseInt(controllerTypeString);
            } else {
                controllerTypeId = -1;
            }
            controllerType = controllerTypeRaw;

            // Only V13 and rtb_air controllers are supported
            if (controllerTypeId != 13 && !controllerTypeRaw.equals("rtb_air")) {
                return new AsyncTaskResult<>(false);
            }else {
                // parse the response
                int verMinor = Integer.parseInt(response[3]), verBuild = 0;
                if (response[4] != null) {
                    verBuild = Integer.parseInt(response[4]);
                }
                controller.setType(controllerTypeId);
                controller.setMajorVersion(controllerTypeId);
                controller.setMinorVersion(verMinor);
                controller.setBuild(verBuild);
                Logs.getInstance().setSerial(ControllerConnection.getInstance().getControllerSerial());
                String controllerJson = GsonHelper.getInstance().toJson(controller);
                // The discovered controller is saved as JSON under "last_connected" before the
                // later steps, so it is stored even if they fail.
                SecurePreferences.savePreferences(weakContext.get(), "last_connected", controllerJson);
                if (Constants.loggingEnabled) {
                    Log.d(TAG, GsonHelper.getInstance().toJson(response));
                }
            }
        }
        catch (ParseException | IOException ex) {
            ex.printStackTrace();
            return new AsyncTaskResult<>(ex);
        }
        // The account-type lookup does not stop the connection: each listed exception is only
        // printed and the account type keeps its previous value. A non-200 reply sets standard. A
        // 200 reply must be a JSON object whose "status" names an AccountType constant; otherwise
        // valueOf or the missing field throws and the exception is caught below.
        try {
            // Look up the account type of the controller
            HttpUrl.Builder urlBuilder = HttpUrl.get(URI.create(Constants.url("http://info-service.example/v13info.php"))).newBuilder()
                    .addQueryParameter("serial", ControllerConnection.getInstance().getControllerSerial());
            HttpUrl url = urlBuilder.build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .method("GET", null)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(responseBody);
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                controller.setAccountType(Controller.AccountType.valueOf(jsonObject.get("status").getAsString()));
            }
            else {
                controller.setAccountType(Controller.AccountType.standard);
            }
        }
        catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }
        catch (MalformedJsonException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Store the version
        ControllerVersionManager.setVer(controller.getMinorVersion() + "");
        ControllerVersionManager.setBuild(controller.getBuild());

        // 2. Populate MinMax ====================================================================
        publishProgress(com.peldavia.networkingrework.connection.ConnectionTask.STAGE_4_MINMAX);
        // One ConnectionController carries state across min/max loading, menu population and
        // attachRunners, which run in that order; failure of either of the first two ends the task
        // with that exception.
        ConnectionController controllerBuilder = new ConnectionController();
        try {

            String[] menu = IControllerDataModel.minMaxMenus;
            if (buildType == TYPE_AIR) {
                menu = IControllerDataModel.minMaxAirMenus;
            }
            ArrayList<MinMax> minMax = controllerBuilder.populateMinMax(weakContext.get(), controller, menu);
            MinMaxModel.getInstance().set(minMax);
        } catch (IOException | ParseException e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(e);
        }
        // 3. Populate the menus =================================================================
        publishProgress(com.peldavia.networkingrework.connection.ConnectionTask.STAGE_5_POPULATE);
        try {
            // This compares the raw discovery string, so it can pick a different menu family than
            // the buildType-based choice above.
            if (controllerType.equals("rtb_air")) {
                controllerBuilder.populateInitial(ControllerDataModel.airMenus);
            } else {
                controllerBuilder.populateInitial(ControllerDataModel.controllerMenus);
            }
        }
        catch (IOException | ParseException e) {
            e.printStackTrace();
            return new AsyncTaskResult<>(e);
        }
        controllerBuilder.attachRunners();


        // 4. Clean up ===========================================================================
        ConnectionHealthWatcher.getInstance().resetPacketHealth();

        ControllerConnection.getInstance().setState(State.CONNECTED);
        publishProgress(com.peldavia.networkingrework.connection.ConnectionTask.STAGE_6_CONNECTED);
        return new AsyncTaskResult<>(true);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is forwarded; each publishProgress call above sends a single stage.
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);
        // The communication pause is cleared on every outcome, before the listener is told.
        ControllerConnection.getInstance().pauseCommunication.set(false);
        // An error takes precedence; otherwise true means connected and false means an unsupported
        // type. The message may be null for exceptions that carry none.
        if (result.getError() != null) {
            listener.onFailed(result.getError().getMessage());
        }
        else if (result.getResult()) {
            listener.onSuccess();
        }
        else {
            listener.onNotV13();
        }
    }
}
