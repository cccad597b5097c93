package com.peldavia.pelletburner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.PushAppTask;
import com.peldavia.networkingrework.core.State;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.model.Leftmenugriditem;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import com.peldavia.pelletburner.utils.LeftSideGridView;
import com.peldavia.pelletburner.utils.RightSideGridView;
import com.peldavia.pelletburner.views.NetworkStateView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joda.time.format.DateTimeFormat;

public class MainActivity extends BaseActivity implements
        View.OnClickListener,
        AlarmListener,
        UpdateDataListener,
        LanguageChangedListener,
        ControllerDataFetcher.OnDataFetchedListener
{

    // region Variables

    TextView llabels[], clock, cityTempTxtView, controllerName, mStoppedTempTextView,
            mWeatherHeaderTextView, txtSubstate;
    RelativeLayout screen, loginView;
    LinearLayout zoneTableValues;
    String boiler = "", state = "", subState = "", appendToState = "", weather_active = "", city = "", cityTemp = "";
    String weather_active2;
    boolean isWarning = false;
    ImageView addboiler, adddhw, addhopper, addweather;
    View[] boilerViews, vvbViews, hopperViews, weatherViews;
    boolean showaddiconboiler = false, showddicondhw = false, showaddiconhopper = false, showaddiconweather = false;
    LeftSideGridView gridViewLeftIcons;
    RightSideGridView gridViewRightIcons;
    ArrayList<Leftmenugriditem> leftmenuArray;

    public CustomButtonRegularSans alarmResetButton;
    public CustomButtonRegularSans warningResetButton;
    public CustomButtonRegularSans warningIgnoreButton;
    private boolean isAlarmState = false;

    HashMap<String, String> RightGridValues;
    HashMap<String, String> LeftGridValues;

    private ProgressDialog firmwareInstallDialog;
    private AlertDialog promptFirmwareUpdateDialog;

    public static Map<String, TextView> zoneTextMap;
    public static Map<String, TextView> zone1ValuesMap;
    public static Map<String, TextView> zone2ValuesMap;

    NetworkStateView networkStateView;

    private Handler warningHandler = new Handler();
    private boolean warningDirection = true;
    private TransitionDrawable warningTransition;
    private boolean isShowingWarning = false, isWarningIgnored = false;

    Drawable alarmdarwable;
    public List<Integer> infoMessages;
    public static Thread graphCleaner;

    // endregion

    // region Listeners

    @Override
    public void updateData() {
        clearParameterFields();
        Logs.getInstance().createLog("quickupdate from updateData");
        quickUpdateData();
    }

    @Override
    public void languageChanged() {
        mStoppedTempTextView.setText(!state.equals("") ? LanguageLoaderSingleton.getStringFromLanguage("state_" + state) + appendToState : "");
        txtSubstate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState));
        displayData();
    }

    public void promptUserUpdateController(final ControllerVersionManager controllerVersionManager) {
        if(this.promptFirmwareUpdateDialog == null) {
            this.promptFirmwareUpdateDialog = new AlertDialog.Builder(this)
                    .setMessage(
                            LanguageLoaderSingleton.getStringFromLanguage("lng_should_install_controller_version") + "\n\n" +
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_old_controller_version") + ": " +
                                    ControllerConnection.getInstance().getController().getVersionString() + "\n" +
                                    LanguageLoaderSingleton.getStringFromLanguage("lng_new_controller_version") + ": " +
                                    controllerVersionManager.getStandardControllerVersion(
                                            getResources().getInteger(R.integer.controller13),
                                            getResources().getInteger(R.integer.build)))
                    .setIcon(R.drawable.ic_warning_white_24dp)
                    .setTitle(LanguageLoaderSingleton.getStringFromLanguage("lng_push_warning"))
                    .setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_no"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InputStream controllerVersionStream;
                            controllerVersionStream = controllerVersionManager.getFileStream(R.raw.version13);

                            new PushAppTask(MainActivity.this,
                                    getResources().getInteger(R.integer.controller13),
                                    getResources().getInteger(R.integer.build),
                                    new PushAppTask.PushAppTaskListener() {
                                        @Override
                                        public void onFinished() {
                                            exchangeKeys();
                                            firmwareInstallDialog = new ProgressDialog(MainActivity.this);
                                            firmwareInstallDialog.setIndeterminate(true);
                                            firmwareInstallDialog.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_installing_version", true));
                                            firmwareInstallDialog.setCancelable(false);
                                            firmwareInstallDialog.show();
                                        }
                                    }).execute(controllerVersionStream);
                            if (graphCleaner != null) {
                                graphCleaner.interrupt();
                            }
                        }
                    })
                    .create();
        }

        if(!this.promptFirmwareUpdateDialog.isShowing()) {
            this.promptFirmwareUpdateDialog.show();
        }
    }

    @Override
    public void alarmRed(int color) {

        alarmdarwable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        screen.setBackground(alarmdarwable);

        if (!ControllerAlarm.isAlarmUnrecoverable() && !ControllerConnection.getInstance().getReadOnly()) {
            alarmResetButton.setVisibility(View.VISIBLE);
        }
        isAlarmState = true;
    }



    @Override
    public void alarmwhite(int color) {
        alarmdarwable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        screen.setBackground(alarmdarwable);
        if (!ControllerAlarm.isAlarmUnrecoverable() && !ControllerConnection.getInstance().getReadOnly()) {
            alarmResetButton.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void alarmOff() {

        Drawable[] drawables = new Drawable[]{
                getResources().getDrawable(R.drawable.text_bg),
                getResources().getDrawable(R.drawable.text_bg_warning)
        };
        final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
        screen.setBackground(transitionDrawable);
        alarmResetButton.setVisibility(View.GONE);
        isAlarmState = false;
    }

    // endregion

    // region View manipulation
    private void hidingViews() {
        loginView.setVisibility(View.GONE);
        Logs.getInstance().createLog("Show / Hide Views...");

        String val = SecurePreferences.getStringPreference(this, "kedel"+(1));

        showaddiconboiler = false;
        showaddiconhopper = false;
        showaddiconweather = false;
        showddicondhw = false;

        for (int i = 0; i < boilerViews.length; i++) {
            val = SecurePreferences.getStringPreference(this, "kedel"+(i+1));

            if(val.equals(""))
            {
                boilerViews[i].setVisibility(View.GONE);
                showaddiconboiler = true;

            }
            else
            {
                boilerViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconboiler, addboiler);

        for (int i = 0; i < vvbViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "vvb"+(i+1));

            if(val.equals(""))
            {
                vvbViews[i].setVisibility(View.GONE);
                showddicondhw = true;

            }
            else
            {
                vvbViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showddicondhw, adddhw);

        for (int i = 0; i < hopperViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "silo"+(i+1));

            if(val.equals(""))
            {
                hopperViews[i].setVisibility(View.GONE);
                showaddiconhopper = true;

            }
            else
            {
                hopperViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconhopper, addhopper);

        for (int i = 0; i < weatherViews.length; i++) {

            val = SecurePreferences.getStringPreference(this, "vejr"+(i+1));

            if(val.equals(""))
            {
                weatherViews[i].setVisibility(View.GONE);
                showaddiconweather = true;

            }
            else
            {
                weatherViews[i].setVisibility(View.VISIBLE);
            }

        }
        addiconvisiblilty(showaddiconweather, addweather);

    }


    private void addiconvisiblilty(boolean visiblitylay, ImageView addimage) {
        if(visiblitylay)
        {
            addimage.setVisibility(View.VISIBLE);

        }
        else
        {
            addimage.setVisibility(View.GONE);
        }
    }


    public void addclicklistner()
    {



        for (int i = 0; i < boilerViews.length; i++) {
            final int finalI = i+1;
            boilerViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey = "kedel"+finalI;
                    temp = llabels[finalI - 1];
                    showDataListDialog(Parameter.boiler, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < vvbViews.length; i++) {

            final int finalI = i+1;
            vvbViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="vvb"+finalI;
                    temp = llabels[finalI-1];
                    showDataListDialog(Parameter.DHW, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < hopperViews.length; i++) {

            final int finalI = i+1;
            hopperViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="silo"+finalI;
                    temp = llabels[finalI-1];
                    showDataListDialog(Parameter.Hopper, tempKey, temp);
                }
            });
        }

        for (int i = 0; i < weatherViews.length; i++) {

            final int finalI = i+1;
            weatherViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempKey="vejr"+finalI;
                    temp = llabels[finalI-1];
                    showDataListDialog(Parameter.weather, tempKey, temp);
                }
            });
        }

    }


    Map<String, Parameter> tempMap;
    String tempArray[];

    /*Shows a dialog for choosing which parameter a field displays. */
    private void showDataListDialog(Map<String, Parameter> map, String tempKey, TextView temp) {
        FragmentManager fm = getSupportFragmentManager();
        DataListDialogFragment editNameDialog = new DataListDialogFragment();
        Bundle args = new Bundle();
        List titleList = Parse(tempKey);
        String title = (String) titleList.get(0)+" "+(String) titleList.get(1);
        tempMap = map;
        args.putStringArray("data", makeArrayFromMap(map));
        args.putString("title", title);
        args.putString("currentValue", temp.getText().toString());
        args.putString("currentValueWithHeader", LanguageLoaderSingleton.getStringFromLanguage("lng_current_selected") + ": " + temp.getText().toString());
        editNameDialog.setArguments(args);
        editNameDialog.show(fm, "fragment_country_list");
    }

    /*Method used for making an array from a map of title and units*/
    private String[] makeArrayFromMap(Map<String, Parameter> map) {

        String[] array = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, Parameter> e : map.entrySet()) {
            array[i] = e.getValue().getTitleAndUnit();
            i++;
        }
        Arrays.sort(array);
        tempArray = array;
        return array;
    }

    private List<String> Parse(String string) {
        List<String> output = new ArrayList<>();
        Matcher match = Pattern.compile("[0-9]+|[a-z]+|[A-Z]+")
                .matcher(string);
        while (match.find()) {
            output.add(match.group());
        }
        return output;
    }

    String tempKey;
    TextView temp;

    /*Stores the chosen parameter for the tapped field; otherwise the base activity handles the selection*/
    @Override
    public void onDataSelected(int result) {
        if (tempMap != null) {
            for (Map.Entry<String, Parameter> e : tempMap.entrySet()) {
                if (tempArray[result].equals(e.getValue().getTitleAndUnit())) {
                    final String key = e.getKey();
                    temp.setText(e.getValue().getTitleAndUnit());
                    SecurePreferences.savePreferences(MainActivity.this, tempKey, e.getKey());
                    ScreenSettings.changedScreenSettings = true;
                    temp=null;
                    tempKey="";
                    tempMap = null;
                    break;
                }
            }

        } else {
            super.onDataSelected(result);
        }
        onResume();
    }

    // endregion

    // region controller operation and parameters viewing methods

    public void setControllerName() {
        if ((ControllerConnection.getInstance().getController().getSerial() != null) &&
                (ControllerConnection.getInstance().getState() != State.DISCONNECTED)) {
            String name = SecurePreferences.getStringPreference(MainActivity.this, "name" + ControllerConnection.getInstance().getController().getSerial());
            if (name.equals("")) {
                name = "sn: " + ControllerConnection.getInstance().getController().getSerial();
            } else {
                name += " / " + ControllerConnection.getInstance().getController().getSerial();
            }
            controllerName.setText(name);
        } else {
            controllerName.setText("");
        }
    }

    protected String makeCityString(String temp1) {
        String tmp = "";
        try {
            Double temp = Double.parseDouble(temp1);
            String  onlyOneDigit = String.format("%.1f",temp).replace(",", ".");// only  1 digit
             tmp = onlyOneDigit + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "");
        } catch (Exception e) {
            Logs.getInstance().createLog("error creating city string -- " + e.toString());
        }
        return tmp;
    }

    protected String makeWindDirection(String wd) {
        try {
            Integer tmpWD = Integer.parseInt(wd);
            int index = (int) ((((tmpWD + 11) / 22.5) % 16));
            String[] windlabel = {LanguageLoaderSingleton.getStringFromLanguage("lng_wind_n"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nne"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ne"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ene"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_e"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ese"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_se"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_sse"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_s"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_ssw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_sw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_wsw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_w"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_wnw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nw"),
                    LanguageLoaderSingleton.getStringFromLanguage("lng_wind_nnw")};
            return windlabel[index];
        } catch (Exception e) {
            Logs.getInstance().createLog(e.toString());
            return "";
        }
    }

         // endregion

     // region controller data handling and helper methods
    public void setWeatherTableVisibility(boolean w1active, boolean w2active){
       if(!w1active&&!w2active)
       {
           zoneTableValues.setVisibility(View.INVISIBLE);
       }else
       {
           zoneTableValues.setVisibility(View.VISIBLE);

           for (Map.Entry<String, TextView> e : zone1ValuesMap.entrySet()) {
               e.getValue().setVisibility(w1active?View.VISIBLE:View.GONE);
           }
           zoneTextMap.get("lng_zone1").setVisibility(w1active?View.VISIBLE:View.GONE);

           for (Map.Entry<String, TextView> e : zone2ValuesMap.entrySet()) {
               e.getValue().setVisibility(w2active?View.VISIBLE:View.GONE);
           }

           zoneTextMap.get("lng_zone2").setVisibility(w2active?View.VISIBLE:View.GONE);
       }
    }

    private void startWarning() {
        if (!isShowingWarning) {
            isShowingWarning = true;
            warningHandler.postDelayed(new Runnable() {
                public void run() {
                    if (isWarning) {
                        if (screen.getBackground() instanceof GradientDrawable) {
                            if (!isAlarmState) {
                                Drawable[] drawables = new Drawable[]{
                                        getResources().getDrawable(R.drawable.text_bg),
                                        getResources().getDrawable(R.drawable.text_bg_warning)
                                };
                                final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                                transitionDrawable.setCrossFadeEnabled(true);
                                screen.setBackground(transitionDrawable);
                            }
                        }
                        if (!isAlarmState) {
                            warningTransition = (TransitionDrawable) screen.getBackground();
                            warningTransition.setCrossFadeEnabled(true);
                            warningResetButton.setVisibility(View.VISIBLE);

                            if (!isWarningIgnored) {
                                warningIgnoreButton.setVisibility(View.VISIBLE);
                            }

                            if (!isWarningIgnored) {
                                if (warningDirection) {
                                    warningTransition.startTransition(800);
                                } else {
                                    warningTransition.reverseTransition(400);
                                }
                            }
                            warningDirection = !warningDirection;
                        } else {
                            warningIgnoreButton.setVisibility(View.GONE);
                            warningResetButton.setVisibility(View.GONE);

                        }
                        warningHandler.postDelayed(this, 1250);

                    } else {
                        warningTransition.resetTransition();
                    }
                }
            }, 3000);
        }
    }

    private void clearWarning() {
        warningIgnoreButton.setVisibility(View.GONE);
        warningResetButton.setVisibility(View.GONE);
        isShowingWarning = false;
        isWarning = false;
        isWarningIgnored = false;
    }

    private void ignoreWarning() {
        warningTransition.resetTransition();
        warningIgnoreButton.setVisibility(View.GONE);
        isWarningIgnored = true;
    }

    public void updateView(){

        // info messages 40 and 41 are warnings
        if (infoMessages != null) {
            if (infoMessages.contains(40) || infoMessages.contains(41))
            {
                startWarning();
                isWarning=true;
            }else{

            clearWarning();
            }
        }
        boolean w1active = (weather_active != null) && weather_active.equals("1");
        boolean w2active = (weather_active2 != null) && weather_active2.equals("1");
        setWeatherTableVisibility(w1active,w2active);
        leftmenuArray.trimToSize();
        leftmenuArray.clear();
        if (ControllerConnection.getInstance().controllerHasInternet) {
            ((View) mWeatherHeaderTextView.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) mWeatherHeaderTextView.getParent()).setVisibility(View.INVISIBLE);
        }
        mWeatherHeaderTextView.setText(city);
        cityTempTxtView.setText(cityTemp);



        clock.setText(controllerClock.getTime().toString(DateTimeFormat.forPattern("HH:mm")));
        gridViewLeftIcons.updateItems(LeftGridValues);



        try {
            gridViewRightIcons.updateItems(RightGridValues);
        } catch (NullPointerException ne) {
            Logs.getInstance().createLog("Nullpointer in getting vlaue for RightGrifValues " + ne.toString());
        }

        if (networkStateView != null) {
            networkStateView.setVisibility(View.VISIBLE);
        }

        handleState();
        displayData();
        String val = SecurePreferences.getStringPreference(MainActivity.this, "boilertype");

        if(val.equals("blackstar"))
        {
            selectSiloDrawable(1);
        }
        else
        {
            selectSiloDrawable(0);
        }

    }




         // endregion
}
