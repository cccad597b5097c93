/*
 * Keeps one process-wide link to a controller: it holds the selected Controller, builds a request
 * for each kind of query or setting, sends it through one shared ControllerClient from the phone's
 * address to the controller's address, and turns the reply into maps, lists or objects, converting
 * units when the current language needs it. A state field moves between DISCONNECTED, CONNECTING
 * and CONNECTED, and setState stops or resumes the controller DataRunner and starts the
 * ConnectionHealthWatcher, whose onDisconnected callback lands back here. Two DataRunners push
 * fetched data into ControllerDataModel and LocalDataModel and post EventBus events. Reconnection
 * runs on a dedicated HandlerThread: it rediscovers the saved controller, runs a ConnectionTask
 * and then a KeyExchangeTask, and retries every five seconds on failure. Most request methods are
 * synchronized on the single instance, so those calls reach the controller one at a time.
 */
package com.peldavia.networkingrework.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.peldavia.common.Constants;
import com.peldavia.common.events.FrontDataUpdatedEvent;
import com.peldavia.common.events.InfoDataUpdatedEvent;
import com.peldavia.common.events.OperationDataUpdatedEvent;
import com.peldavia.common.events.SetLoggedInEvent;
import com.peldavia.common.events.SetupDataLocalUpdatedEvent;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.common.utils.TimeUtils;
import com.peldavia.common.utils.UnitConverter;
import com.peldavia.common.utils.Utils;
import com.peldavia.model.entities.AutoTestItem;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.ControllerFwVersion;
import com.peldavia.model.entities.ControllerNetworkState;
import com.peldavia.model.entities.ControllerVersion;
import com.peldavia.model.entities.Events;
import com.peldavia.model.entities.RemoteSensor;
import com.peldavia.networkingrework.App;
import com.peldavia.networkingrework.connection.ConnectionTask;
import com.peldavia.networkingrework.connection.ReconnectTask;
import com.peldavia.networkingrework.exception.ChecksumException;
import com.peldavia.networkingrework.exception.ControllerNotFoundException;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.exception.VersionNotFoundException;
import com.peldavia.networkingrework.task.KeyExchangeTask;
import com.peldavia.networkingrework.util.NetworkUtils;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.IControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.RandomStringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the connection implementation and as the health watcher's listener; the private
 * constructor makes getInstance the only way to obtain it, so every caller shares the same
 * controller, client, runners and state.
 */
public class ControllerConnection implements IControllerConnection, ConnectionHealthWatcher.ConnectionHealthListener {
    private static final String TAG = ControllerConnection.class.getSimpleName();

    /**
     * Created by the first getInstance call and returned unchanged after that; getInstance itself
     * holds no lock.
     */
    private static ControllerConnection instance;

    /**
     * Public flag that starts false; nothing in this class reads or writes it after that.
     */
    public boolean controllerHasInternet = false;

    /**
     * These three public AtomicBooleans can be read and flipped from any thread without locking;
     * this class only initialises them and never changes them.
     */
    public AtomicBoolean pauseCommunication = new AtomicBoolean(false);
    public AtomicBoolean firmwareUpdating = new AtomicBoolean(false);
    public AtomicBoolean exchangingKeys = new AtomicBoolean(false);
    /**
     * Starts DISCONNECTED and in this class changes only through setState, which also starts or
     * stops the watcher and the controller runner.
     */
    private State state = State.DISCONNECTED;
    /**
     * Target of almost every request: its IP, password and serial are read on each call, so a
     * controller must be set before any request method, connectedOnAppRelay or reconnect runs.
     */
    private Controller controller;
    private ControllerClock controllerClock;
    /**
     * Stays null until the first transition to CONNECTED fetches the watcher singleton, so
     * startHealthWatcher must only be called after that transition.
     */
    private ConnectionHealthWatcher healthWatcher;
    /**
     * Non-null while a connection attempt is set up or running; the reconnect runnable returns
     * early while it is set, and the task's listeners reset it to null on success or failure.
     */
    private ConnectionTask connectionTask;
    /**
     * Set to true in the constructor; when false, exchangeKeys returns 0 at once and requestSet
     * sends a single space as the format instead of the caller's.
     */
    private AtomicBoolean EnableEncryption;
    /**
     * The one client through which every request method sends; it is created in the constructor
     * and never replaced.
     */
    private ControllerClient client;
    /**
     * Runner whose callbacks feed ControllerDataModel and drive the connection state; see
     * setControllerDataRunner.
     */
    private DataRunner controllerDataRunner;
    /**
     * Runner whose callbacks feed LocalDataModel and never touch the connection state; see
     * setLocalDataRunner.
     */
    private DataRunner localDataRunner;
    private AtomicBoolean readOnly = new AtomicBoolean(false);
    /**
     * Created on the first reconnect and set back to null after a successful key exchange, so the
     * next reconnect builds a fresh Handler on the same reconnect thread.
     */
    private Handler reconnectHandler;
    /**
     * Started once and kept running for the rest of the process; every later reconnect handler is
     * attached to its looper.
     */
    private HandlerThread reconnectThread;
    /**
     * Wi-Fi swap started from the reconnect error path; a new one is built only when none exists
     * or the old one has finished.
     */
    private NetworkUtils.SwapWifiTask swapWifiTask;
    /**
     * True while a reconnect runnable is inside its discovery and task setup; reconnect posts no
     * new runnable while it is set, and the runnable's finally block clears it.
     */
    private AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * Key exchange started after each successful ConnectionTask; a new one is built only when none
     * exists or the old one has finished, because an AsyncTask can execute just once.
     */
    private KeyExchangeTask keyTask;

    /**
     * The clock and client live for the whole process; encryption starts enabled until
     * setEnableEncryption turns it off.
     */
    private ControllerConnection() {
        Log.e(TAG, "Setting disconnected from ControllerConnection Constructor");
        EnableEncryption = new AtomicBoolean(true);
        controllerClock = new ControllerClock();
        client = new ControllerClient();
    }

    /**
     * Lazy creation: the first call builds the instance and every later call returns that same
     * object.
     */
    public static ControllerConnection getInstance() {
        if (instance == null)
            instance = new ControllerConnection();
        return instance;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * The IP is logged before the field is assigned, so a null argument throws
     * NullPointerException and leaves the previous controller in place.
     */
    public void setController(Controller controller) {
        Log.d(TAG, "Setting controller IP: " + controller.getIp());
        this.controller = controller;
    }

    /**
     * Assumes healthWatcher is already set, which first happens when setState reaches CONNECTED.
     */
    public void startHealthWatcher() {
        healthWatcher.start();
    }


    /**
     * Safe to call before any CONNECTED transition, since a watcher that was never created is
     * simply skipped.
     */
    public void stopHealthWatcher() {
        if (healthWatcher != null)
            healthWatcher.stop();
    }

    public DataRunner getControllerDataRunner() {
        return controllerDataRunner;
    }


    /**
     * Reads the controller network name from LocalDataModel rather than from the Controller object
     * held here.
     */
    public String getControllersAccessPoint() {
        return LocalDataModel.getInstance().getCurrentControllerNetwork();
    }

    /**
     * Registers the callbacks before storing the runner. Each successful fetch writes into
     * ControllerDataModel and then marks the connection CONNECTED, which resumes this same runner
     * and starts the health watcher again. This setter must run before setState or reconnect,
     * since both call stop, resume or start on the stored runner.
     */
    public void setControllerDataRunner(DataRunner d) {

        d.setListener(new DataRunner.DataRunnerListener() {
            @Override
            public void onError(int errorCode) {
                // Errors are only logged; the state is left as it is, so dropping the connection
                // is left to the health watcher.
                Log.e(TAG, "CONTROLLER DATA RUNNER - CONNECTION ERROR");
            }

            @Override
            public void onSetupDataFetched(int id, ArrayList<MenuField> controllerDataModel) {

                // The menus are stored first and only then is the state changed, so listeners
                // woken by CONNECTED already find the new data in the model.
                ControllerDataModel.getInstance().updateMenus(controllerDataModel);

                // Every successful fetch asserts CONNECTED again, so a reply that arrives after a
                // DISCONNECTED transition moves the state back to CONNECTED.
                setState(State.CONNECTED);
            }

            @Override
            public void onOperationDataFetched(int id, HashMap<String, String> controllerDataModel) {
                ControllerDataModel.getInstance().updateOperation(controllerDataModel);

                setState(State.CONNECTED);
            }

            @Override
            public void onFrontDataFetched(int id, HashMap<String, String> controllerDataModel) {
                ControllerDataModel.getInstance().updateFrontData(controllerDataModel);

                setState(State.CONNECTED);
            }

            @Override
            public void onEventsDataFetched(int id, HashSet<Events> controllerDataModel) {
                ControllerDataModel.getInstance().updateEvents(controllerDataModel);

                setState(State.CONNECTED);

            }

            @Override
            public void onInfoDataFetched(int id, List<Integer> ids) {
                ControllerDataModel.getInstance().updateInfoMessages(ids);
                // The info callback is the only one here that posts its own EventBus event after
                // updating the model.
                EventBus.getDefault().post(new InfoDataUpdatedEvent());

                setState(State.CONNECTED);

            }

            @Override
            public void onIsPaused() {
                // When the runner reports it is paused, only the front data time in
                // ControllerDataModel is updated and the connection state is not touched.
                ControllerDataModel.getInstance().updateFrontDataTime();
            }
        });
        controllerDataRunner = d;

    }

    public DataRunner getLocalDataRunner() {
        return localDataRunner;
    }

    /**
     * Unlike the controller runner, these callbacks never change the connection state: setup,
     * operation and front data go into LocalDataModel, each followed by its own EventBus event,
     * while event and info results are dropped.
     */
    public void setLocalDataRunner(DataRunner d) {

        d.setListener(new DataRunner.DataRunnerListener() {
            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "LOCAL DATA - RUNNER ERROR");
            }

            @Override
            public void onSetupDataFetched(int id, ArrayList<MenuField> controllerDataModel) {
                LocalDataModel.getInstance().updateMenus(controllerDataModel);
                EventBus.getDefault().post(new SetupDataLocalUpdatedEvent());
            }

            @Override
            public void onOperationDataFetched(int id, HashMap<String, String> controllerDataModel) {
                LocalDataModel.getInstance().updateOperation(controllerDataModel);
                EventBus.getDefault().post(new OperationDataUpdatedEvent());
            }

            @Override
            public void onFrontDataFetched(int id, HashMap<String, String> controllerDataModel) {
                LocalDataModel.getInstance().updateFrontData(controllerDataModel);
                EventBus.getDefault().post(new FrontDataUpdatedEvent());
            }

            // Events and info messages fetched by the local runner are not stored anywhere.
            @Override
            public void onEventsDataFetched(int id, HashSet<Events> controllerDataModel) {
            }

            @Override
            public void onInfoDataFetched(int id, List<Integer> ids) {
            }

            @Override
            public void onIsPaused() {

            }
        });
        localDataRunner = d;
    }

    /*
     * Public Interface methods
     */

    @Override
    public void setControllerConnection(Context ctx, Controller controller) {
        Log.e(TAG, "=== Clearing Controller ===");
        this.controller = controller;
    }

    /**
     * Disconnect from controller: stops the health watcher and the controller data runner.
     */
    @Override
    public void disconnect() {
        Log.e(TAG, "Setting disconnected from disconnect()");
        // setState does the stopping, because DISCONNECTED stops the watcher and the controller
        // runner; clearController runs only after that.
        setState(State.DISCONNECTED);
        clearController();
    }

    public State getState() {
        return state;
    }

    /**
     * Synchronized so transitions from runner callbacks, the reconnect thread and the watcher do
     * not interleave. All side effects run before the field is written, so code called from here
     * still sees the previous state through getState. There is no check against the current state,
     * so each CONNECTED call resumes the runner and starts the watcher again, and both must
     * tolerate repeated calls.
     */
    public synchronized void setState(State newState) {

        switch (newState) {
            case DISCONNECTED:
                Log.i(TAG, "Setting State: Disconnected");

                if (healthWatcher != null)
                    healthWatcher.stop();

                // The controller data runner must already be set, or this throws and the state is
                // never set to DISCONNECTED.
                getInstance().getControllerDataRunner().stop();

                break;
            case CONNECTING:
                Log.i(TAG, "Setting State: Connecting");
                break;
            case CONNECTED:

                Log.i(TAG, "Setting State: Connected");

                // The watcher singleton is fetched and this instance registered as its listener
                // only once; later CONNECTED transitions reuse it.
                if (healthWatcher == null) {
                    healthWatcher = ConnectionHealthWatcher.getInstance();
                    healthWatcher.setListener(this);
                }

                getInstance().getControllerDataRunner().resume();
                healthWatcher.start();

                break;
        }
        // Written last, after the watcher and runner have been stopped or started for the new
        // state.
        state = newState;

    }

    private void clearController() {
    }

    /**
     * Get the controller type.
     **/
    public int getControllerType() {
        // Throws NullPointerException when no controller is set, unlike getControllerSerial and
        // getControllerIp, which fall back to defaults.
        return getController().getType();
    }

    /**
     * @return Returns controller internal timeclock.
     */
    public ControllerClock getControllerClock() {
        return controllerClock;
    }

    public boolean isEnableEncryption() {
        return EnableEncryption.get();
    }

    public void setEnableEncryption(boolean enableEncryption) {
        EnableEncryption.set(enableEncryption);
    }

    /**
     * Return client that talks to the controller
     */
    public ControllerClient getClient() {
        return client;
    }

    /**
     * Returns "000000" when there is no controller or it has no serial; otherwise it returns the
     * serial passed through Utils.removePrefixedZeroes. requestDiscoverSelf compares discovered
     * serials against this processed form, not against the raw stored serial.
     */
    public String getControllerSerial() {
        String defaultSerial = "000000";
        Controller c = getController();

        if (c == null)
            return defaultSerial;

        if (getController().getSerial() != null)
            defaultSerial = Utils.removePrefixedZeroes(getController().getSerial());

        return defaultSerial;
    }

    /**
     * Null-tolerant form of controller.getIp(); remoteSensorRequest uses it to resolve the
     * controller address.
     */
    public String getControllerIp() {
        if (controller != null) {
            return controller.getIp();
        } else {
            return "";
        }
    }

    /**
     * Returns the 12 character id that identifies the App, creating and storing it if missing.
     */
    public String createAppId(Context context) {

        if (Logs.testing)
            return RandomStringUtils.randomAlphabetic(12);
        else {
            String id = SecurePreferences.getStringPreference(context, "app_id");
            if (id.equals("")) {
                id = RandomStringUtils.randomAlphabetic(12);
                SecurePreferences.savePreferences(context, "app_id", id);
            }
            Logs.getInstance().createLog(
                    "Requsted appid. returning " + id, TimeUtils.getNow());
            return id;
        }
    }

    @Override
    public synchronized boolean requestSet(String command, String payload)
            throws ParseException, IOException {
        // Uses "-" as the format, which requestSet sends as is only while encryption is enabled.
        return requestSet(command, payload, "-");
    }

    /**
     * Send a set request to the controller.
     *
     * @param command The setting that must be written to the controller
     * @param payload The new value.
     * @return true if the controller accepted the value.
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public synchronized boolean requestSet(String command, String payload, String fmt)
            throws ParseException, IOException {


        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();


        // Both addresses are resolved on every call, so a changed controller IP takes effect on
        // the next request; when the IP is a host name, getByName may look it up and throw
        // UnknownHostException, which is an IOException.
        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        // When UnitConverter reports the current language as one it converts for, the payload is
        // converted for this command before it is put into the request.
        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            payload = converter.convertSetValues(command, payload, App.getContext());
        }

        controllerRequest.setSetRequest(controller.getPassword(), command, payload);

        // With encryption off, the caller's format is replaced by a single space, the same value
        // the plain read requests send; with it on, callers pass "-" by default or "*" for the key
        // setup in exchangeKeys.
        String fmtToSend = isEnableEncryption() ? fmt : " ";

        ControllerResponse response = client.sendRequest(androidIp, controllerIp, controllerRequest, Constants.getAppId(), controller.getSerial(), fmtToSend, connectedOnAppRelay());


        // A status code of 0 is the only success; any other code returns false rather than
        // throwing, so callers must check the result.
        return response.getStatusCode() == 0;

    }

    /**
     * Works like requestRead but always sends "-" as the format, whatever the encryption flag
     * says, and converts the values by the command's group, which is the text before the first
     * dot: "wifi.router" converts with group "wifi".
     */
    private Map<String, String> requestEncryptedRead(String payload, int format)
            throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());


        controllerRequest.setReadRequest(controller.getPassword(), payload);

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), "-", connectedOnAppRelay());


        Map<String, String> result = null;
        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            result = converter.convertReadValues(response.getReadValues(),
                    payload.split("\\.")[0], App.getContext());
        } else {
            result = response.getReadValues();
        }

        return result;

    }

    /**
     * Send a read request to the controller.
     *
     * @param command The name of the command that needs to be read
     * @return Hashmap of the name of the information and its value.
     */
    @Override
    public synchronized Map<String, String> requestRead(String command)
            throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter.getInstance();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setReadRequest(controller.getPassword(), command);

        ControllerResponse response = client
                .sendRequest(androidIp, controllerIp, controllerRequest, Constants.getAppId(),
                        controller.getSerial(), " ",
                        connectedOnAppRelay());

        Map<String, String> result = null;

        result = response.getReadValues();

        return result;

    }

    /**
     * Send a read request and return the raw binary answer.
     *
     * @param command
     * @throws ParseException
     * @throws IOException
     */
    public byte[] requestByteRead(String command) throws ParseException,
            IOException, ChecksumException, VersionNotFoundException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();
        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));
        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setReadRequest(controller.getPassword(), command);

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());

        return response.getReadBinaryValues();

    }

    /**
     * Send a consumption request to the controller.
     *
     * @param command The name of the command that needs to be read
     * @return Hashmap of the name of the information and its value.
     */
    @Override
    public synchronized Map<String, String> requestConsumption(String command)
            throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setConsuptionRequest(controller.getPassword(), command);

        ControllerResponse response = client
                .sendRequest(androidIp, controllerIp, controllerRequest, Constants.getAppId(),
                        controller.getSerial(), " ",
                        connectedOnAppRelay());

        if (converter.checkIfConvertionLanguage(Constants.currentLang)) {
            return converter.convertConsumptionValues(response.getConsuptionValues());
        } else {
            return response.getConsuptionValues();
        }
    }

    /**
     * Send an info request to the controller.
     *
     * @return List of the info message ids.
     */
    @Override
    public synchronized List<Integer> requestInfo() throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setInfoRequest(controller.getPassword(), "*");

        ControllerResponse response = client
                .sendRequest(androidIp, controllerIp, controllerRequest,
                        Constants.getAppId(),
                        controller.getSerial(), " ",
                        connectedOnAppRelay());

        return response.getInfoValues();
    }

    /**
     * Send an operation request to the controller.
     *
     * @return Hashmap of the name of the information and its value.
     */
    @Override
    public synchronized Map<String, String> requestOperation(String type) throws ParseException, IOException {
        // The "time" type is only logged; it is sent the same way as any other operation type.
        if (type.equals("time")) {
            Log.e(TAG, "Connection request for Time");
        }


        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        // This explicit check makes a missing controller fail with a RuntimeException before any
        // address lookup; most other request methods fail with NullPointerException at
        // controller.getIp().
        if (controller == null) {
            throw new RuntimeException("Controller cannot be null");
        }

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setOperationRequest(controller.getPassword(), type);

        ControllerResponse response = client
                .sendRequest(androidIp, controllerIp, controllerRequest,
                        Constants.getAppId(),
                        controller.getSerial(), " ",
                        connectedOnAppRelay());

        Map<String, String> result;

        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            result = converter.convertOperationValues(response.getOperationValues());
        } else {
            result = response.getOperationValues();
        }

        return result;

    }

    /**
     * Send an advanced request to the controller.
     *
     * @return Hashmap of the name of the information and its value.
     */
    @Override
    public synchronized Map<String, String> requestAdvanced(String type) throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setAdvancedRequest(controller.getPassword(), type);
        ControllerResponse response = client
                .sendRequest(androidIp, controllerIp, controllerRequest, Constants.getAppId(),
                        controller.getSerial(), " ",
                        connectedOnAppRelay());

        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            return converter.convertOperationValues(response.getAdvancedValues());
        } else {
            return response.getAdvancedValues();
        }
    }


    @Override
    public String[] readF11() throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();
        InetAddress androidIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setF11Request(controller.getPassword(), "main");

        ControllerResponse response = client.sendRequest(androidIp, controllerIp, controllerRequest, Constants.getAppId(), controller.getSerial(), " ", connectedOnAppRelay());

        return response.getF11Values();

    }


    @Override
    public synchronized Map<String, String> requestF11Identified() throws ParseException, IOException {
        UnitConverter converter = UnitConverter.getInstance();

        String[] raw = readF11();
        String[] ids = IControllerDataModel.f11Identifiers;

        // Shortest length of the two arrays, so the loop below cannot index past either of them.
        int length = 0;
        if (raw.length < ids.length) {
            length = raw.length;
        } else {
            length = ids.length;
        }

        Map<String, String> idAndValueJoin = new HashMap<>();
        for (int i = 0; i < length; i++) {
            String tmpStr = raw[i];

            // The '16' (ASCII: DLE : Data Link Escape) is a placeholder for ',',
            // and is replaced back here.
            if (ids[i] == "wifi.router") {
                tmpStr = tmpStr.replace((char) 16, ',');
            }

            idAndValueJoin.put(ids[i], tmpStr);
        }

        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            return converter.converF11Values(idAndValueJoin);
        } else {
            return idAndValueJoin;
        }

    }


    /**
     * Read events from the controller.
     *
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public synchronized Set<Events> requestEvents(String type)
            throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setEventRequest(controller.getPassword(), type);

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());

        return response.getEventValues();

    }

    @Override
    public List<ControllerVersion> requestVersionList() throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setVersionListRequest(controller.getPassword());

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());

        return response.getVersionListValues();

    }

    @Override
    public synchronized Map<String, String> requestMinMax(String id)
            throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setMinMaxRequest(controller.getPassword(), id);
        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());

        Map<String, String> result;

        if (converter.checkIfConvertionLanguage(Constants.currentLang)) {
            result = converter.convertMinMax(response.getMinMaxValues(),
                    (id.split("\\."))[0]);

        } else {
            result = response.getMinMaxValues();
        }

        return result;
    }

    /**
     * Request chart data from the controller.
     *
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public synchronized String requestGraph(String name)
            throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setChartRequest(controller.getPassword(),
                name);

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());
        return response.getChartValues();
    }

    /**
     * Discover the controller that the app is connected to.
     *
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public synchronized String[] requestDiscovery() throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress ControllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setDiscoveryRequest();

        ControllerResponse response = client.sendRequest(androidIp,
                ControllerIp, controllerRequest, Constants.getAppId(), controller
                        .getSerial(), " ", connectedOnAppRelay());
        return response.getDiscoveryValues();
    }

    /**
     * Same as requestDiscovery but tags the request with the given serial instead of the current
     * controller's, so a different serial can be probed at the current address.
     */
    public synchronized String[] requestDiscovery(String serial) throws ParseException, IOException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setDiscoveryRequest();

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), serial, " ", connectedOnAppRelay());
        return response.getDiscoveryValues();
    }

    /**
     * Reads fields by position. Index 2 is the type with every non-digit removed, so "1.2" becomes
     * 12 and a value with no digits gives -1. Index 3 is the minor version and must be numeric,
     * and index 4 is the build when it is not null. The array needs at least five elements, or
     * indexing throws.
     */
    public ControllerFwVersion parseDiscoveryVersion(String[] discoveryResponse) {
        int minor = 0;
        int build = 0;

        String regex = "\\D+";
        String type_value = discoveryResponse[2].replaceAll(regex, "");
        int type = -1;
        if (type_value.length() > 0) {
            type = Integer.parseInt(type_value);
        }

        minor = Integer.parseInt(discoveryResponse[3]);
        if (discoveryResponse[4] != null) {
            build = Integer.parseInt(discoveryResponse[4]);
        }

        return new ControllerFwVersion(type, minor, build);
    }

    /**
     * Parses the same fields as parseDiscoveryVersion but writes them into the current controller
     * object and returns that same instance, so every holder of that Controller sees the new
     * values. The type number is stored as both the type and the major version.
     */
    public Controller parseDiscoveryResponse(String[] discoveryResponse) {
        Controller controller = getController();

        int minor = 0, build = 0;

        String regex = "\\D+";
        String type_value = discoveryResponse[2].replaceAll(regex, "");
        int type = -1;
        if (type_value.length() > 0) {
            type = Integer.parseInt(type_value);
        }

        minor = Integer.parseInt(discoveryResponse[3]);
        if (discoveryResponse[4] != null) {
            build = Integer.parseInt(discoveryResponse[4]);
        }

        controller.setType(type);
        controller.setMajorVersion(type);
        controller.setMinorVersion(minor);
        controller.setBuild(build);

        return controller;
    }

    /**
     * Create a Remote Sensor request
     *
     * @return Returns data for remote sensors
     * @throws ParseException
     * @throws IOException
     */
    public synchronized ArrayList<RemoteSensor> remoteSensorRequest() throws IOException, ParseException {
        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(
                NetworkUtils.getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(
                getControllerIp());

        controllerRequest.setRemoteSensorReadRequest();

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), getControllerSerial(), " ", connectedOnAppRelay());

        if (response.getPayload() == null) {
            return new ArrayList<>();
        }

        //Process the payload, and return in a workable format.
        String result = Utils.bytesToUTFString(response.getPayload());
        // Records are separated by ";" and fields by ","; a trailing ";" adds no record, because
        // String.split drops trailing empty strings.
        String[] resultsSplit = result.split(";");
        ArrayList<RemoteSensor> sensors = new ArrayList<>();

        for (int i = 0; i < resultsSplit.length; i++) {

            // Fields are passed to the constructor in a different order than they arrive. The
            // record "m1,21.5,3.0,600,30,x,42" gives MAC "m1", temperature 21.5, battery 3.0,
            // timeout 600 and 30 seconds since the last update, with field 5 skipped and 42 stored
            // as transmissions sent. A record with fewer than five fields, or a non-numeric value
            // in fields 1 to 4, throws and drops the whole list.
            String[] params = resultsSplit[i].split(",");

            //MAC, temp, battery, (int)timeout, seconds since update
            RemoteSensor s = new RemoteSensor(
                    Double.parseDouble(params[1]),
                    Integer.parseInt(params[4]),
                    params[0],
                    Double.parseDouble(params[2]),
                    Integer.parseInt(params[3])
            );
            // The transmission count is optional; a non-numeric value is only printed, and the
            // sensor is still added with that field left unset.
            if (params.length > 6) {
                try {
                    s.setTransmissionsSent(Integer.parseInt(params[6]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            sensors.add(s);
        }

        return sensors;
    }

    /**
     * Create a function call 14 request.
     *
     * @return Returns data for Function 14.
     * @throws ParseException
     * @throws IOException
     */
    public synchronized Integer[] function14Request() throws IOException, ParseException {

        ControllerRequest request = new ControllerRequestImpl();
        InetAddress androidIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));
        InetAddress ControllerIp = InetAddress.getByName(getController().getIp());

        request.setFunctionId(14);
        request.setPayload(" ".getBytes());

        ControllerResponse response = client.sendRequest(androidIp, ControllerIp, request, Constants.getAppId(), getController().getSerial(), " ", connectedOnAppRelay());

        return response.getFunction14Values();
    }

    /**
     * Create a function call 15 request.
     *
     * @return Returns data for Function 15.
     * @throws ParseException
     * @throws IOException
     */
    public synchronized ArrayList<AutoTestItem> function15Request() throws IOException, ParseException {

        ControllerRequest request = new ControllerRequestImpl();
        InetAddress androidIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));
        InetAddress ControllerIp = InetAddress.getByName(getController().getIp());

        request.setFunctionId(15);
        request.setPayload(" ".getBytes());

        ControllerResponse response = client.sendRequest(androidIp, ControllerIp, request, Constants.getAppId(), getController().getSerial(), " ", connectedOnAppRelay());

        return response.getFunction15Values();
    }

    /**
     * Runs a discovery at the current address and builds a new Controller from the reply without
     * changing the controller field. The reply's serial at index 1 must equal
     * getControllerSerial(), or ControllerNotFoundException is thrown. The current password is
     * read before the request and carried over, so the rebuilt controller can log in the same way.
     */
    private synchronized Controller requestDiscoverSelf(boolean isAppRelay) throws ParseException, IOException, ControllerNotFoundException {
        String currentControllerPassword = controller.getPassword();

        ControllerRequest controllerRequest = new ControllerRequestImpl();

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setDiscoveryRequest();

        ControllerResponse response = client.sendRequest(androidIp,
                controllerIp, controllerRequest, Constants.getAppId(), controller.getSerial(), " ", connectedOnAppRelay());

        String[] results = response.getDiscoveryValues();

        String foundSerial = results[1];

        if (!foundSerial.equals(getControllerSerial())) {
            throw new ControllerNotFoundException(getControllerSerial() + " Not Found");
        } else {
            // The type number also serves as the major version. The minor version is read once the
            // reply has at least four elements, and a parse failure there propagates. The build is
            // read from index 4 only when the reply has six or more elements, so a five-element
            // reply keeps a build of 0, and a build that fails to parse is printed and left at 0.
            int major = 0, minor = 0, build = 0;
            String regex = "\\D+";

            String type_value = results[2].replaceAll(regex, "");
            int type = -1;
            if (type_value.length() > 0) {
                type = Integer.parseInt(type_value);
            }

            if (results.length >= 3)
                major = type;
            if (results.length >= 4)
                minor = Integer.parseInt(results[3]);
            if (results.length > 5) {
                try {
                    build = Integer.parseInt(results[4]);
                } catch (NumberFormatException n) {
                    n.printStackTrace();
                }
            }

            Log.d(TAG, "Found: " + GsonHelper.getInstance().toJson(results));

            Controller controller;

            // isAppRelay only picks which Controller builder is used; the discovery itself was
            // already routed by connectedOnAppRelay() from the current IP.
            if (isAppRelay) {
                controller = com.peldavia.model.entities.Controller.buildAppRelay(foundSerial, type, major, minor, build, currentControllerPassword);
            } else {
                controller = com.peldavia.model.entities.Controller.buildLocal(foundSerial, type, major, minor, build, currentControllerPassword);
            }

            return controller;
        }
    }


    /**
     * Maps each configured output to the language key of its function.
     */
    @Override
    public Map<String, String> getOutputMappings() throws ParseException, IOException {

        UnitConverter.getInstance();

        HashMap<String, String> parametersOutput = new HashMap<>();

        Map<String, String> tempMap;

        tempMap = requestRead("alarm.output");
        // put overwrites on equal keys, so when two functions report the same output the one read
        // later wins: if pump.output and hot_water.output both report "3", key "3" maps to
        // LNG_SETUP_UDGANG_VVB. A field missing from a reply becomes the null key, which HashMap
        // allows once.
        parametersOutput.put(tempMap.get("output"), "LNG_SETUP_ALARM_UDGANG");


        tempMap = requestRead("cleaning.*");
        parametersOutput.put(tempMap.get("output_ash"), "LNG_SETUP_RENS_UDGANG_ASKESNEGL");
        parametersOutput.put(tempMap.get("output_burner"), "LNG_SETUP_UDGANG_KOMPRESSOR");
        parametersOutput.put(tempMap.get("output_boiler1"), "LNG_SETUP_KOMP_RENS_VENTIL1");
        parametersOutput.put(tempMap.get("output_boiler2"), "LNG_SETUP_KOMP_RENS_VENTIL2");
        parametersOutput.put(tempMap.get("output_compressor"), "lng_cleaning_compressor_output");


        tempMap = requestRead("fan.output_exhaust");
        parametersOutput.put(tempMap.get("output_exhaust"), "LNG_SETUP_ROGSUGER_UDGANG");

        tempMap = requestRead("pump.output");
        parametersOutput.put(tempMap.get("output"), "LNG_SETUP_UDGANG_PUMPE");

        tempMap = requestRead("hot_water.output");
        parametersOutput.put(tempMap.get("output"), "LNG_SETUP_UDGANG_VVB");


        tempMap = requestRead("weather.*");

        parametersOutput.put(tempMap.get("output_pump"), "LNG_SETUP_VEJR_UDGANG_PUMPE");

        parametersOutput.put(tempMap.get("output_up"), "LNG_SETUP_VEJR_UDGANG_VENTIL_1");

        parametersOutput.put(tempMap.get("output_down"), "LNG_SETUP_VEJR_UDGANG_VENTIL_2");


        tempMap = requestRead("weather2.*");
        parametersOutput.put(tempMap.get("output_pump"), "LNG_SETUP_VEJR_UDGANG_PUMPE_2");

        parametersOutput.put(tempMap.get("output_up"), "LNG_SETUP_VEJR_UDGANG_VENTIL_1_2");

        parametersOutput.put(tempMap.get("output_down"), "LNG_SETUP_VEJR_UDGANG_VENTIL_2_2");

        tempMap = requestRead("sun.*");
        parametersOutput.put(tempMap.get("output_pump"), "LNG_SETUP_UDGANG_SOLFANGERPUMPE");

        parametersOutput.put(tempMap.get("output_excess"), "LNG_SETUP_UDGANG_OVERSKUDSVARME");

        tempMap = requestRead("vacuum.*");
        parametersOutput.put(tempMap.get("output_auger"), "lng_ext_feed_vacuum_output_auger");

        parametersOutput.put(tempMap.get("output_vacuum"), "lng_ext_feed_vacuum_output_vacuum");

        return parametersOutput;

    }


    @Override
    public int exchangeKeys(boolean withXtea) throws Exception {
        if (!isEnableEncryption()) {
            return 0;
        }

        Log.d(TAG, "KEY - Reading RSA");
        //FETCH PUBLIC KEY
        String rsa;
        try {
            // Read with requestRead, so no conversion touches the key text; the reply's "rsa_key"
            // entry is handed to RSAHelper.
            rsa = requestRead("misc.rsa_key").get("rsa_key");
        } catch (ParseException | IOException e) {
            e.printStackTrace();
            return 2;
        }
        Log.d(TAG, "KEY - RSA: " + rsa);
        new RSAHelper().loadPubKey(rsa);

        //Without XTEA, only the public key is loaded.
        if (!withXtea) {
            return 0;
        }


        //CHECK IF OLD KEY IS STILL VALID
        String oldXTEA = XTEAHelper.getKey();
        // Probes the stored key with a harmless "wifi.alive" set; a status code of 0 means the
        // controller still accepts it, so no new key is sent.
        if (!oldXTEA.equals("")) {

            try {
                Log.d(TAG, "KEY - Checking if old key works");


                boolean result = requestSet("wifi.alive", " ");

                if (result) {
                    Log.d(TAG, "KEY - Old key worked");
                    return 0;
                }
            } catch (ParseException | IOException e) {
                Log.d(TAG, "KEY - Error when checking old key: " + e.getMessage());
            }
        }

        Log.d(TAG, "KEY - Old key failed");

        //OLD KEY WASNT VALID, ENCRYPT AND SEND NEW KEY
        String newXTEA = XTEAHelper.loadKey();
        try {

            boolean result = requestSet(XTEAHelper.XTEA_SETUP_VALUE, newXTEA, "*");


            if (result) {
                Log.d(TAG, "KEY - New key set");
                return 0;
            } else {
                // Only a rejected key makes the code hand the previous key back to
                // XTEAHelper.setKey; when the send throws ParseException or IOException, it
                // returns 1 without calling setKey.
                XTEAHelper.setKey(oldXTEA);
                return 1;
            }
        } catch (ParseException | IOException e) {
            e.printStackTrace();
            return 1;
        }
    }


    @Override
    public boolean connectedOnAppRelay() {
        return controller.getIp().contains("apprelay");
    }

    /**
     * Returns status of the wifi network the controller is connected to.
     *
     * @return ControllerNetworkState object, containing Connected and RouterState.
     * @throws ParseException
     * @throws IOException
     */
    @Override
    public synchronized ControllerNetworkState getControllerNetworkState() throws ParseException, IOException {

        ControllerRequest controllerRequest = new ControllerRequestImpl();
        UnitConverter converter = UnitConverter.getInstance();

        String command = "wifi.router";

        InetAddress androidIp = InetAddress.getByName(NetworkUtils
                .getIPAddress(true));

        InetAddress controllerIp = InetAddress.getByName(controller.getIp());

        controllerRequest.setReadRequest(controller.getPassword(), command);

        ControllerResponse response = client
                .sendRequest(androidIp,
                        controllerIp,
                        controllerRequest,
                        Constants.getAppId(),
                        controller.getSerial(),
                        " ",
                        connectedOnAppRelay());

        Map<String, String> result = null;

        if (converter.checkIfConvertionLanguage(Constants.getCurrentLang())) {
            result = converter.convertReadValues(
                    response.getReadValues(),
                    command.split("\\.")[0],
                    App.getContext());
        } else {
            result = response.getReadValues();
        }

        // The comma split happens before the placeholder is restored, so a network name holding
        // character 16 in place of its commas stays in field 0.
        String[] split = result.get("router").split(",");

        // The '16' (ASCII: DLE : Data Link Escape) is a placeholder for ',',
        // and is replaced back here.
        String networkName = split[0].replace((char) 16, ',');

        int connectionState = Integer.parseInt(split[1]);
        int routerState = Integer.parseInt(split[2]);
        int cloudState = Integer.parseInt(split[3]);
        String controllerIpResp = split[4];
        String gateway = split[5];
        int rssi = Integer.parseInt(split[6]);
        int reconnectCount = 0;
        int reconnectSeconds = 0;
        if (split.length > 8) {
            reconnectCount = Integer.parseInt(split[7]);
            reconnectSeconds = Integer.parseInt(split[8]);
        }
        // The timestamp is always passed as an empty string; nothing in this method fills it.
        String timeStamp = "";
        return new ControllerNetworkState(networkName, connectionState, routerState, cloudState, controllerIpResp, gateway, rssi, reconnectCount, reconnectSeconds, timeStamp);
    }

    /**
     * Hands the input stream to a Pusher aimed at the current controller with the
     * "misc.push_version" command, attaches the listener before sending, and returns the size that
     * sendFile reports. The local InetAddress named controller hides the field inside this method.
     */
    public synchronized int pushVersion(InputStream controllerVersionInputStream, final Pusher.PushListener listener) throws Exception {
        InetAddress androidIp = InetAddress.getByName(NetworkUtils.getIPAddress(true));
        InetAddress controller = InetAddress.getByName(getController().getIp());
        Pusher pusher = new Pusher(androidIp, controller, this.getController().getPassword(), Constants.getAppId(), this.getController().getSerial(), "misc.push_version");
        pusher.setListener(listener);
        int returnSize = pusher.sendFile(controllerVersionInputStream);
        return returnSize;
    }

    /**
     * Read-only flag kept in an AtomicBoolean so other threads can read and set it without
     * locking; this class only stores it.
     */
    public boolean getReadOnly() {
        return readOnly.get();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly.set(readOnly);
    }

    /**
     * A reconnect starts only from DISCONNECTED; CONNECTING and CONNECTED do nothing. The method
     * returns true in every case, whatever reconnect does.
     */
    public boolean startReconnect() {
        if (getState() == State.CONNECTING) {

        } else if (getState() == State.DISCONNECTED) {
            reconnect();
        }

        return true;
    }


    /**
     * Creates the reconnect thread and handler lazily, stops both data runners, and posts the
     * reconnect runnable only when the state is DISCONNECTED and no runnable is inside its
     * discovery step. Both runners must already be set. The boolean result is always false.
     */
    private synchronized boolean reconnect() {
        if (reconnectThread == null) {
            reconnectThread = new HandlerThread("ReconnectThread");
            reconnectThread.start();
        }
        if (reconnectHandler == null) {
            // Runs again after a successful key exchange has set the handler to null, building a
            // new Handler on the existing thread's looper.
            reconnectHandler = new Handler(reconnectThread.getLooper());
        }


        controllerDataRunner.stop();
        localDataRunner.stop();

        Log.d(TAG, "Reconnecting - State: " + getState());
        if (getState() != State.CONNECTING) {
            if (getState() == State.DISCONNECTED) {
                if (reconnectHandler != null && !isReconnecting.get()) {

                    // Runs on the reconnect thread, so discovery and its blocking network calls
                    // stay off the caller's thread.
                    reconnectHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Kept so the listener callbacks can schedule this runnable again.
                            final Runnable reconnectRunnable = this;

                            // Returns without rescheduling once connected, while connecting, or
                            // while a ConnectionTask exists, so only one attempt runs at a time
                            // and the retry loop ends after a success.
                            if (getState() == State.CONNECTED) {
                                return;
                            } else if (getState() == State.CONNECTING) {
                                return;
                            } else if (connectionTask != null) {
                                return;
                            }

                            // The last successful controller, saved as JSON under
                            // "last_connected", decides which discovery path is taken.
                            String initialControllerString = SecurePreferences.getStringPreference(App.getContext(), "last_connected");
                            Controller initialController = GsonHelper.getInstance().fromJson(initialControllerString, Controller.class);
                            try {
                                // Set before the state changes and cleared in finally, so
                                // reconnect cannot post a second runnable during discovery.
                                isReconnecting.set(true);

                                setState(State.CONNECTING);

                                Controller response;
                                // For a saved controller that is not an access point, local
                                // discovery is chosen when the phone's Wi-Fi SSID contains the
                                // current controller's access point name, and relay discovery
                                // otherwise. Checking contains rather than equality means the
                                // quotes Android puts around SSIDs do not matter.
                                if (!initialController.isAccessPoint()) {
                                    WifiManager wm = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    if (wm != null && wm.getConnectionInfo().getSSID().contains(ControllerConnection.getInstance().getController().getAccessPoint())) {
                                        response = ControllerConnection.getInstance().requestDiscoverSelf(false);

                                    } else {
                                        response = ControllerConnection.getInstance().requestDiscoverSelf(true);
                                    }
                                } else {
                                    // For a saved access-point controller, the current controller
                                    // is replaced by the saved one unless it is already an access
                                    // point, so discovery targets the access point's address.
                                    if (!getController().isAccessPoint()) {
                                        setController(initialController);
                                    }
                                    response = ControllerConnection.getInstance().requestDiscoverSelf(false);
                                }
                                Log.d(TAG, GsonHelper.getInstance().toJson(response));

                                // A finished AsyncTask cannot run again, so a new ConnectionTask
                                // is built when none exists or the old one has finished; it runs
                                // with the freshly discovered controller, not the controller
                                // field.
                                if (connectionTask == null || connectionTask.getStatus() == AsyncTask.Status.FINISHED) {

                                    connectionTask = new ConnectionTask(App.getContext(), 0, new ConnectionTask.ConnectionListener() {
                                        @Override
                                        public void onSuccess() {
                                            // setState(CONNECTED) has just created the health
                                            // watcher if it was null, so healthWatcher.start()
                                            // below has a watcher to call.
                                            setState(State.CONNECTED);
                                            connectionTask = null;

                                            healthWatcher.start();
                                            Log.e(TAG, "connected");

                                            // A new key exchange is built only when none exists or
                                            // the last one finished; a pending one is reused and
                                            // started below.
                                            if (keyTask == null || keyTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                keyTask = new KeyExchangeTask(new KeyExchangeTask.KeyExchangeListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        Log.e(TAG, "KEY EXCHANGE SUCCESSFUL");
                                                        // After the keys are set, the handler is set to null
                                                        // so the next reconnect builds a fresh one, both
                                                        // runners restart, and SetLoggedInEvent tells
                                                        // subscribers the session is ready.
                                                        reconnectHandler = null;
                                                        controllerDataRunner.start();
                                                        localDataRunner.start();
                                                        EventBus.getDefault().post(new SetLoggedInEvent());
                                                    }

                                                    @Override
                                                    public void onFail(int reason) {
                                                        // Key exchange failures are only logged, with reason
                                                        // 1 labelled as a bad password; no retry is
                                                        // scheduled from here.
                                                        switch (reason) {
                                                            case 1:
                                                                Log.e(TAG, "KEY EXCHANGE FAILED: Bad Password");
                                                                break;
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(Exception e) {
                                                        Log.e(TAG, "KEY EXCHANGE FAILED: " + e.getMessage());

                                                    }
                                                });
                                            }

                                            if (keyTask.getStatus() != AsyncTask.Status.RUNNING) {
                                                keyTask.execute();

                                            }
                                        }

                                        @Override
                                        public void onProgress(int stage) {
                                            Log.e(TAG, " reconnect stage: " + stage);
                                        }

                                        @Override
                                        public void onFailed(String msg) {
                                            // Clears the task before setting DISCONNECTED and
                                            // posting this runnable again after 5000 ms, so the
                                            // retry passes the connectionTask check at the top.
                                            connectionTask = null;
                                            setState(State.DISCONNECTED);
                                            reconnectHandler.postDelayed(reconnectRunnable, 5000);

                                        }

                                        @Override
                                        public void onNotV13() {

                                        }
                                    });
                                }

                                // execute is called only when the task is not running, since
                                // calling execute twice on one AsyncTask throws
                                // IllegalStateException.
                                if (connectionTask != null && connectionTask.getStatus() != AsyncTask.Status.RUNNING) {
                                    connectionTask.execute(response);
                                }
                            } catch (ParseException | IOException | ControllerNotFoundException e) {
                                e.printStackTrace();


                                // Parses the same saved JSON again, because initialController may
                                // have been handed to setController above.
                                Controller c = GsonHelper.getInstance().fromJson(initialControllerString, Controller.class);
                                if (c.isAccessPoint()) {
                                    if (SecurePreferences.getBooleanPreference(App.getContext(), "main_activity_visible")) {
                                        Log.e("main", "visible");
                                        WifiManager wm = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        if (wm != null) {
                                            Log.e("wifi", wm.getConnectionInfo().getSSID());
                                            Log.e("controller", ControllerConnection.getInstance().getController().getAccessPoint());
                                            if (!wm.getConnectionInfo().getSSID().contains(ControllerConnection.getInstance().getController().getAccessPoint())) {
                                                Log.e("swapwifi", "reconnect");


                                                // The swap task is rebuilt only when none exists or
                                                // the old one has finished, and it is started below
                                                // only when it is not already running.
                                                if (swapWifiTask == null || swapWifiTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                    swapWifiTask = new NetworkUtils.SwapWifiTask(wm, new NetworkUtils.SwapWifiTask.OnTaskCompletedListener() {
                                                        @Override
                                                        public void onSuccess() {
                                                            // After the swap succeeds, the same ConnectionTask
                                                            // and key exchange sequence as the discovery path
                                                            // runs, without a discovery step.
                                                            if (connectionTask == null || connectionTask.getStatus() == AsyncTask.Status.FINISHED) {

                                                                connectionTask = new ConnectionTask(App.getContext(), 0, new ConnectionTask.ConnectionListener() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        setState(State.CONNECTED);
                                                                        connectionTask = null;

                                                                        healthWatcher.start();
                                                                        Log.e(TAG, "connected");

                                                                        if (keyTask == null || keyTask.getStatus() == AsyncTask.Status.FINISHED) {
                                                                            keyTask = new KeyExchangeTask(new KeyExchangeTask.KeyExchangeListener() {
                                                                                @Override
                                                                                public void onSuccess() {
                                                                                    Log.e(TAG, "KEY EXCHANGE SUCCESSFUL");
                                                                                    reconnectHandler = null;
                                                                                    controllerDataRunner.start();
                                                                                    localDataRunner.start();
                                                                                    EventBus.getDefault().post(new SetLoggedInEvent());
                                                                                }

                                                                                @Override
                                                                                public void onFail(int reason) {
                                                                                    switch (reason) {
                                                                                        case 1:
                                                                                            Log.e(TAG, "KEY EXCHANGE FAILED: Bad Password");
                                                                                            break;
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onFail(Exception e) {
                                                                                    Log.e(TAG, "KEY EXCHANGE FAILED: " + e.getMessage());

                                                                                }
                                                                            });
                                                                        }

                                                                        if (keyTask.getStatus() != AsyncTask.Status.RUNNING) {
                                                                            keyTask.execute();

                                                                        }

                                                                    }

                                                                    @Override
                                                                    public void onProgress(int stage) {
                                                                        Log.e(TAG, "catch stage: " + stage);
                                                                    }

                                                                    @Override
                                                                    public void onFailed(String msg) {
                                                                        connectionTask = null;
                                                                        setState(State.DISCONNECTED);
                                                                        // Posts the outer reconnect runnable, captured as
                                                                        // reconnectRunnable, not this listener.
                                                                        reconnectHandler.postDelayed(reconnectRunnable, 5000);
                                                                    }

                                                                    @Override
                                                                    public void onNotV13() {

                                                                    }
                                                                });
                                                            }
                                                            // No discovery result exists on this path, so the
                                                            // task runs with the current controller object as it
                                                            // stands.
                                                            if (connectionTask != null && connectionTask.getStatus() != AsyncTask.Status.RUNNING) {
                                                                connectionTask.execute(ControllerConnection.getInstance().getController());
                                                            }

                                                        }

                                                        // A swap that finds nothing or fails does nothing
                                                        // here; the 5000 ms retry posted below keeps trying.
                                                        @Override
                                                        public void onNotFound() {

                                                        }

                                                        @Override
                                                        public void onFailed(Exception e) {

                                                        }
                                                    });
                                                }

                                                if (swapWifiTask.getStatus() != AsyncTask.Status.RUNNING) {
                                                    swapWifiTask.execute(c.getAccessPoint());
                                                }


                                            } else {
                                                Log.e("both have same wifi", "but error ocurr in reconnet");
                                            }
                                        }
                                    } else {
                                        Log.e("main", "invisble");
                                    }
                                }


                                // Runs even when a swap was just started. The retry then finds
                                // connectionTask set, if the swap has already created one, and
                                // returns early.
                                setState(State.DISCONNECTED);
                                reconnectHandler.postDelayed(this, 5000);
                            } finally {

                                // Runs after success and after failure, so the next reconnect call
                                // may post again while a ConnectionTask is still running; the
                                // connectionTask check in the runnable covers that case.
                                isReconnecting.set(false);
                            }
                        }
                    });
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any running task's base activity belongs to this app's package. Since
     * Android 5.0, getRunningTasks lists only the caller's own tasks, which is enough for this
     * check.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }

    @Override
    public void onDisconnected() {
        Log.e(TAG, "Setting disconnected from onDisconnected");
        setState(State.DISCONNECTED);

        // Run the reconnect code
        new ReconnectTask(new ReconnectTask.ReconnectListener() {
            @Override
            public void onFailed() {

            }

            @Override
            public void onReConnected() {

            }

        }
        ).execute(new Controller[]{});
    }


}
