package com.peldavia.networkingrework.controllers;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.peldavia.common.Constants;
import com.peldavia.common.utils.GsonHelper;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Controller;
import com.peldavia.model.entities.MinMax;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.DataRunner;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.PopulateMenusTask;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.datamodel.MinMaxModel;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Handles loading and saving of data received from the boiler
 */
public class ConnectionController{

    private final static String TAG = ConnectionController.class.getSimpleName();

    /**
     * ConnectionController's Constructor
     */
    public ConnectionController(){
    }


    /**
     * Populate the minmax values, using the cached values when present
     * @param context               The context of the caller
     * @param controller            The current controller
     * @param menusByController     A string array containing all the menu names
     * @throws IOException
     * @throws ParseException
     */
    public synchronized ArrayList<MinMax> populateMinMax(Context context, Controller controller, String[] menusByController) throws IOException, ParseException, NumberFormatException {
        Log.d(TAG,"Starting MinMax populating");
        // Key built from serial and firmware version, e.g. serial A1 at 2.3 build 17 gives
        // "min-max-A1-2.3.17"; a new firmware version misses the cache. clearCache must build the
        // same format.
        String minmax_key = "min-max-"+controller.getSerial()+"-"+controller.getMajorVersion()+"."+controller.getMinorVersion()+"."+controller.getBuild();

        String minmax_string = SecurePreferences.getStringPreference(context, minmax_key);
        ArrayList<MinMax> values;
        // Any non-empty stored string is taken as the cached list and the controller is not asked.
        if(!Objects.equals(minmax_string, "")){
            // The TypeToken carries the generic element type so Gson builds MinMax objects.
            Type listType = new TypeToken<ArrayList<MinMax>>() {
            }.getType();

            Log.d(TAG,"Cached minmax found");
            values = GsonHelper.getInstance().fromJson(minmax_string,listType);

            return values;
        }


        values = new ArrayList<>();
        for (String menuRequest : menusByController){
            Log.d(TAG, "Requesting "+menuRequest+" minmax from controller");
            // One request per menu with a wildcard, e.g. "boiler" becomes "boiler.*".
            Map<String, String> minMaxValues = ControllerConnection.getInstance().requestMinMax(menuRequest+".*");

            //Loop through the values
            for (Map.Entry<String ,String> entry : minMaxValues.entrySet()){
                MinMax minMax = new MinMax();
                String value = entry.getValue();

                // Value is "min,max,default,decimals", e.g. "0,100,50,1" gives min 0.0, max 100.0,
                // default 50.0 and 1 decimal.
                String[] minMaxDefValues = value.split(",");

                try {
                    minMax.setMenu(menuRequest);
                    minMax.setName(entry.getKey());
                    minMax.setMin(Double.parseDouble(minMaxDefValues[0]));
                    minMax.setMax(Double.parseDouble(minMaxDefValues[1]));
                    minMax.setDefaultValue(Double.parseDouble(minMaxDefValues[2]));
                    minMax.setDecimals(Integer.parseInt(minMaxDefValues[3]));
                }catch (ArrayIndexOutOfBoundsException ex){
                    Log.e(TAG,"FAILED FOR: "+entry.getKey());
                }

                values.add(minMax);
            }
        }

        Log.d(TAG, "Saving minmax");
        // Saved only after every menu has been read, so a call that throws caches nothing and the
        // next call asks the controller again.
        SecurePreferences.savePreferences(context,minmax_key,GsonHelper.getInstance().toJson(values));

        return values;
    }

    /**
     * Deletes the stored value for the minmax of a controller
     * @param context   The context of the caller
     * @param serial    The serial of the current controller
     * @param major     The major version of the current controller
     * @param minor     The minor version of the current controller
     * @param build     The build version of the current controller
     */
    public void clearCache(Context context, String serial, int major, int minor, int build){
        // Must match the key format built in populateMinMax, or the wrong entry is removed.
        String minmax_key = "min-max-"+serial+"-"+major +"."+minor+"."+build;
        SecurePreferences.remove(context,minmax_key);
    }

    /**
     * Populates the initial data that is required for the application to work.
     * @param menusByController     String array containing the menu names
     * @throws IOException
     * @throws ParseException
     */
    public void populateInitial(String[] menusByController) throws IOException, ParseException {
        // The identity data goes into both the controller model and the local model before misc is
        // read.
        Map<String, String> identifyMap =  ControllerConnection.getInstance().requestF11Identified();
        ControllerDataModel.getInstance().updateFrontData(identifyMap);
        LocalDataModel.getInstance().updateFrontData(identifyMap);

        Map<String, String> miscMap = ControllerConnection.getInstance().requestRead("misc.*");
        LocalDataModel.getInstance().updateMisc(miscMap);

        if(Constants.loggingEnabled)
            Log.d(TAG, GsonHelper.getInstance().toJson(ControllerDataModel.getInstance().getFrontData()));

        // Populate the setup menu in the background
        new PopulateMenusTask(new PopulateMenusTask.PopulateMenuListener() {
            @Override
            public void onFinished() {
                //If the setup menu was populated, we are good to go
                Log.d(TAG, "Setup menu's populated");
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Error while populating setup menus: "+e.getMessage());
            }
        }).execute(menusByController);

    }

    /**
     * Placeholder for checking for updates on the controller; currently does nothing
     * @param controller        The current controller
     */
    public void checkForControllerUpdates(Controller controller){

    }


    /**
     * Each runner is stored and started only when the connection has none, so repeat calls start
     * nothing new.
     */
    public void attachRunners(){
        DataRunner dataRunner = DataRunner.getInstanceOfController();

        if(ControllerConnection.getInstance().getControllerDataRunner() == null) {
            ControllerConnection.getInstance().setControllerDataRunner(dataRunner);
            dataRunner.start();
        }

        DataRunner localDataRunner = DataRunner.getInstanceOfLocal();

        if(ControllerConnection.getInstance().getLocalDataRunner() == null) {
            ControllerConnection.getInstance().setLocalDataRunner(localDataRunner);
            localDataRunner.start();
        }
    }

    /**
     * Populate a single menu item
     * @param menu                  The menu item that is requested
     * @throws IOException
     * @throws ParseException
     */
    public void populateSingleMenuItem(String menu) throws IOException, ParseException {
        Map<String, String> returnValue =  ControllerConnection.getInstance().requestRead(menu);

        // The menu must contain a dot. The lookup key is the part after the first dot, e.g.
        // "boiler.temp" gives "temp", and a missing key passes null to updateSingle.
        String value = returnValue.get(menu.split("\\.")[1]);

        ControllerDataModel.getInstance().updateSingle(menu, value);
    }

    /**
     * Populate all values for a given menu
     * @param menu                  Menu name
     * @throws IOException
     * @throws ParseException
     */
    public void populateMenu(String menu) throws IOException, ParseException {
        ArrayList<MenuField> menuFields = new ArrayList<>();

        Map<String, String> returnValue =  ControllerConnection.getInstance().requestRead(menu+".*");

        Iterator iterator = returnValue.entrySet().iterator();
        while(iterator.hasNext()){

            Map.Entry pair = (Map.Entry) iterator.next();

            String key = (String)pair.getKey();
            String value = (String)pair.getValue();

            // Limits come from MinMaxModel by menu and key, not from this response.
            MinMax minMax = MinMaxModel.getInstance().getSingle(menu, key);
            MenuField menuField = new MenuField(menu, key, minMax);
            menuField.setValue(value);
            // Wall-clock milliseconds at conversion time.
            menuField.setLastRead(new Date().getTime());

            // Entries are removed from the returned map as they are converted.
            iterator.remove();
            menuFields.add(menuField);
        }

        ControllerDataModel.getInstance().updateMenus(menuFields);
    }
}
