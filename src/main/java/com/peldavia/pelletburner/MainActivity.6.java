package com.peldavia.pelletburner;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.CountUpTimer;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener,UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {

    public static List<String> internetWeatherParams = new ArrayList<>();
    TextView mBoilerTextView, mHooperTextView, mDhwTextView;
    TextView mWeatherTextView, mWeatherTextView2, mSunControlTextView, mConsumptionTextView;
    TextView mChartsTextView, mDownloadTextView, mLogTextView, mSystemTextView;
    TextView mScreenTextView, mManualTextView, mLoginTextView, mMailTextView;
    CountDownTimer countdown;
    TextView txtSubstate, txtSubstateCounter;
    TextView updateAvailableTxt;
    boolean isCounter = false;
    String currentSubstate = "", boiler = "", boilerWanted = "", hopperContent = "", dhwTemp = "", dhwTempWanted = "", state = "", subState = "", sub_state_sec = "", appendToState = "",subStateValue="",distance="";
    View hopperViews[], weatherViews[], vvbViews[], boilerViews[];
    TextView llabels[], lrlabels[], lslabels[], wLabels[], wrLabels[], sLabels[], rlabels[], rrlabels[], rslabels[], mrlabels[], mlabels[], mslabels[];
    TextView boilertemp, boilertempWantedTemp, hoppercontent, DHWTemp, mStoppedTempTextView, DHWTempWanted, boilertempTxt, boilertempWantedTxt,
            hoppercontentTxt, DHWTempTxt, DHWTempWantedTxt;
    TextView distanceTxt;
    public static Map<String, TextView> zone1ValuesMap;
    public static Map<String, TextView> zone2ValuesMap;
    public static Map<String, TextView> zoneTextMap;
    TextView onOffText;
    public CustomButtonRegularSans warningResetButton,alarmResetButton,warningIgnoreButton, pauseVacuumButton;
    Handler networkHandler;
    Runnable networkRunnable;
    private CountUpTimer countUpTimer;

    public void handleState(){
        appendToState = "";
        if (state != null) {
            if (state.equals("7") || state.equals("5")) {

                Parameter boilerPower = Parameter.boiler.get("power_pct");

                Parameter outputPower = Parameter.boiler.get("power_kw");

                appendToState = "  " + boilerPower.getValueAndUnit() + "  " + outputPower.getValueAndUnit();
            }
        }
        if(state != null) {
            final String displayState = (state.equals("") ? "" : LanguageLoaderSingleton.getStringFromLanguage("state_" + state) + appendToState);
            mStoppedTempTextView.setText(displayState);
        }
        if (subState.trim().equals("0") || subState.trim().equals("")) {
            txtSubstate.setVisibility(View.INVISIBLE);
        }else{
            if (!isCounter || !currentSubstate.equals(subState)) {
                            isCounter = true;
                            currentSubstate = subState;
                            txtSubstate.setVisibility(View.VISIBLE);
                            txtSubstateCounter.setVisibility(View.VISIBLE);
                            txtSubstate.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState));
                            subStateValue = LanguageLoaderSingleton.getStringFromLanguage("lng_substate_" + subState);
                            if (sub_state_sec != null) {
                                if (!sub_state_sec.equals("0")) {
                                    try {
                                        long time = Long.parseLong(sub_state_sec);
                                        long millisInFuture = 1000 * time;
                                        long countDownInterval=1000;
                                        if (countdown != null) {
                                            if (isCounter)
                                                countdown.cancel();
                                        }
                                        if(subState.equals("18")) {
                                            if (countUpTimer != null) {
                                                countUpTimer.start(millisInFuture);
                                            } else {

                                                countUpTimer = new CountUpTimer(countDownInterval) {
                                                    public void onTick(long elapsedTime) {
                                                        String mSecond = elapsedTime % 60000 / 1000 < 10 ? "0" + elapsedTime % 60000 / 1000 : elapsedTime % 60000 / 1000 + "";
                                                        String mMinute = elapsedTime / 60000 < 10 ? "0" + elapsedTime / 60000 : elapsedTime / 60000 + "";
                                                        txtSubstate.setText(subStateValue + " ( " + mMinute + " : " + mSecond + " )");
                                                    }
                                                };
                                                countUpTimer.start(millisInFuture);
                                            }
                                        }else if(subState.equals("21")){

                                            String trimmedVal = String.valueOf(Float.parseFloat(sub_state_sec) / 10);
                                            txtSubstate.setText(subStateValue + " " + trimmedVal + "%");

                                        }else {
                                            countdown = new CountDownTimer(millisInFuture, countDownInterval) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {

                                                    String mSecond = millisUntilFinished % 60000 / 1000 < 10 ? "0" + millisUntilFinished % 60000 / 1000 : millisUntilFinished % 60000 / 1000 + "";
                                                    String mMinute = millisUntilFinished / 60000 < 10 ? "0" + millisUntilFinished / 60000 : millisUntilFinished / 60000 + "";
                                                    txtSubstate.setText(subStateValue + " ( " + mMinute + " : " + mSecond + " )");

                                                }

                                                @Override
                                                public void onFinish() {
                                                    txtSubstate.setText("over");
                                                    txtSubstate.setVisibility(View.INVISIBLE);
                                                    currentSubstate = "";
                                                    isCounter = false;
                                                }
                                            }.start();

                                        }
                                    } catch (NumberFormatException e) {
                                        Logs.getInstance().createLog("An error occured in parsing the substate to long -- " + e);
                                    }
                                }
                            }
                        }
            }
    }

    public String removeInvalidTemp(String temp){
        if(temp.equals("999.9°C"))
            return "N/A";
        else
            return temp;
    }

    public void DisplayDataFromParametersMap(Map<String, Parameter> paramMap,String deviceName,TextView[] leftSideTextViews,TextView[] leftValuesTextViews,TextView[] rightValuesTextViews,View[] parentViews) {

        for(Integer i = 0; i < leftSideTextViews.length; i++ ){
            String param_key =  SecurePreferences.getStringPreference(this,deviceName+ (i+1));
            if (!param_key.equals("")) {
                Log.wtf("-this", "2518 MainAct paramKey not null");
                if(shouldHideOnNoControllerInternet(param_key)){
                    if(parentViews[i].getVisibility() ==  View.VISIBLE)
                        parentViews[i].setVisibility(View.GONE);
                }else{
                    if(parentViews[i].getVisibility() == View.GONE)
                        parentViews[i].setVisibility(View.VISIBLE);
                }
                showParam(param_key,paramMap,leftSideTextViews,leftValuesTextViews,rightValuesTextViews,i);
            }else {
                Log.wtf("-this", "2528 MainAct paramKey null");
                parentViews[i].setVisibility(View.GONE);
            }
        }
    }

    private void showParam(final String paramKey,final Map<String, Parameter> paramMap,final TextView[] leftSideTextViews,final TextView[] leftValuesTextViews,final TextView[] rightValuesTextViews,final int i) {
        Log.wtf("-this", "2543 MainAct showParam called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Parameter param = paramMap.get(paramKey);
                if (param != null) {
                    Log.wtf("-this", "2540 MainAct param NotNull");
                    ControllerConnection.getInstance().getController().getVersionString();
                    leftSideTextViews[i].setText(getNoUnitString(param.getLangRef()));
                    leftValuesTextViews[i].setText(param.getValue() + param.getUnit());
                    if (param.getWanted() != null) {
                        Log.wtf("-this", "2548 MainAct wanted NotNull");
                        if(paramKey.equalsIgnoreCase("airflow")){
                            if (!param.getWantedValue().equalsIgnoreCase("")) {
                                rightValuesTextViews[i].setText("(" + Math.round(Float.parseFloat(param.getWantedValue())) + ")");
                                rightValuesTextViews[i].setVisibility(View.VISIBLE);
                            }
                        }else {
                            rightValuesTextViews[i].setText("(" + param.getWantedValue() + ")");
                            rightValuesTextViews[i].setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.wtf("-this", "2562 MainAct wanted Null");
                        if(param.getLangRef().equalsIgnoreCase(LanguageLoaderSingleton.getStringFromLanguage("drift_boiler_vacuum"))){
                            Log.wtf("-this", "2564 MainAct drift_boiler_vacuum : param.getWantedKey() : " + param.getWantedKey());
                            Log.wtf("-this", "2564 MainAct drift_boiler_vacuum : param.getWantedValue() : " + param.getWantedValue());
                            rightValuesTextViews[i].setVisibility(View.VISIBLE);
                        }else {
                            rightValuesTextViews[i].setText("");
                            rightValuesTextViews[i].setVisibility(View.GONE);
                        }
                    }
                } else {
                    Log.wtf("-this", "2578 MainAct param Null");
                    leftValuesTextViews[i].setText("N/A");
                    leftSideTextViews[i].setText("N/A");
                }
            }
        });
    }

    public boolean shouldHideOnNoControllerInternet(String paramKey) {
        if(ControllerConnection.getInstance().controllerHasInternet){
            return false;
        }
        return internetWeatherParams.contains(paramKey);
    }
    public boolean IsConvertToFahrenheit() {
        String retrieveCurrentLang = SecurePreferences.getStringPreference(this, Constants.prefLanguage);
        try {
            String newstringappend = "";
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentApkVersion = pInfo.versionName;
            String[] arrayversion = currentApkVersion.split("\\.");
            if(arrayversion.length >=0) {
                for(int i = 0; i< arrayversion.length; i++){
                    newstringappend = newstringappend + arrayversion[i];
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String langcompare = "lang_us";
        if(retrieveCurrentLang.equalsIgnoreCase(langcompare)){
            return true;
        }else
            return false;
    }
    public void displayData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boilertempWantedTemp.setText("(" + removeInvalidTemp((((boilerWanted + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", ""))))) + ")");
                boilertemp.setText(removeInvalidTemp((boiler + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", ""))));
                if (ControllerVersionManager.getVer() == 940 || ControllerVersionManager.getVer() == 640) {
                    hopperContent = hopperContent.replace(".", "");
                }
                String tempHopp = (hopperContent + LanguageLoaderSingleton.getStringFromLanguage("LNG_KG").replace("(", "").replace(")", ""));
                hoppercontent.setText(tempHopp);
                if(!distance.contains("999") && distanceTxt != null){
                    distanceTxt.setVisibility(View.VISIBLE);
                    distanceTxt.setText(distance + LanguageLoaderSingleton.getStringFromLanguage("LNG_CM"));
                }else {
                    if(distanceTxt != null){
                        distanceTxt.setVisibility(View.GONE);
                    }
                }
                String tempDHW = removeInvalidTemp((dhwTemp + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "")));
                DHWTemp.setText(tempDHW);
                String tempDHWWanted = removeInvalidTemp((dhwTempWanted + LanguageLoaderSingleton.getStringFromLanguage("LNG_DEGREE").replace("(", "").replace(")", "")));
                DHWTempWanted.setText("(" + tempDHWWanted + ")");
                if(Objects.equals(dhwTemp, "999.9")){
                    DHWTemp.setVisibility(View.GONE);
                    DHWTempWanted.setVisibility(View.GONE);
                }else{
                    DHWTemp.setVisibility(View.VISIBLE);
                    DHWTempWanted.setVisibility(View.VISIBLE);
                }

                Log.wtf("-this", "2696 MainAct DisplayDataFromParametersMap 2694 kedel");
                DisplayDataFromParametersMap(Parameter.boiler,"kedel",lslabels,llabels,lrlabels,boilerViews);
                Log.wtf("-this", "2698 MainAct DisplayDataFromParametersMap 2596 vejr");
                DisplayDataFromParametersMap(Parameter.weather,"vejr",wLabels,sLabels,wrLabels,weatherViews);
                Log.wtf("-this", "2700 MainAct DisplayDataFromParametersMap 2698 silo");
                DisplayDataFromParametersMap(Parameter.Hopper,"silo",mslabels,mlabels,mrlabels,hopperViews);
                Log.wtf("-this", "2702 MainAct DisplayDataFromParametersMap 2700 vvb");
                DisplayDataFromParametersMap(Parameter.DHW,"vvb",rslabels,rlabels,rrlabels,vvbViews);
                //Displaying zone
                        for (Map.Entry<String, TextView> item : zoneTextMap.entrySet()) {
                            item.getValue().setText(LanguageLoaderSingleton.getStringFromLanguage(item.getKey()));
                        }
                        for (Map.Entry<String, TextView> item : zone1ValuesMap.entrySet()) {
                            if (Parameter.zoneTableParams.containsKey(item.getKey())) {
                                if (item.getKey().equalsIgnoreCase("weather1_out") && IsConvertToFahrenheit()) {
                                    String TempVal = celsiusToFahrenheit(Parameter.zoneTableParams.get(item.getKey()).getValue());
                                    item.getValue().setText(TempVal + Parameter.zoneTableParams.get(item.getKey()).getUnit());
                                } else {
                                    item.getValue().setText(Parameter.zoneTableParams.get(item.getKey()).getValueAndUnit());
                                }
                            }
                        }
                        for (Map.Entry<String, TextView> item : zone2ValuesMap.entrySet()) {
                            if (Parameter.zoneTableParams.containsKey(item.getKey())) {
                                if (item.getKey().equalsIgnoreCase("weather2_out") && IsConvertToFahrenheit()) {
                                    String TempVal = celsiusToFahrenheit(Parameter.zoneTableParams.get(item.getKey()).getValue());
                                    item.getValue().setText(TempVal + Parameter.zoneTableParams.get(item.getKey()).getUnit());
                                } else {
                                    item.getValue().setText(Parameter.zoneTableParams.get(item.getKey()).getValueAndUnit());
                                }
                            }
                        }
            }
        });

    }

    public static String celsiusToFahrenheit(String celsiusTemp){
        double f = Double.parseDouble(String.valueOf(celsiusTemp));
        Double valF = f * 9/5 + 32;
         valF = (double) Math.round(valF);
        long intValue = valF.longValue();
        return String.valueOf(intValue);
    }

    public void changeLanguage() {
        ((TextView) findViewById(R.id.unstable_connection_warning_text)).setText(LanguageLoaderSingleton.getStringFromLanguage("lng_connection_unstable", true));
        mLoginTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_login"));
        mMailTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_mail"));
        mBoilerTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_setup_screen_boiler_header"));
        mHooperTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_hopper"));
        mDhwTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_dhw"));
        mWeatherTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather"));
        mWeatherTextView2.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather2"));
        mSunControlTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_sun"));
        mConsumptionTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_consumption"));
        mChartsTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_charts"));
        mDownloadTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_download"));
        mLogTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_log"));
        mSystemTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"));
        mScreenTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_screen"));
        mManualTextView.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_button_manual"));
        onOffText.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_onoff"));
        alarmResetButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_alarm"));
        warningResetButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_reset_warning"));
        warningIgnoreButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_ignore_warning"));
        pauseVacuumButton.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_pause_vacuum"));

        boilertempTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_boil_1").split("\\(")[0]);
        boilertempWantedTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_boil_2").split("\\(")[0]);
        hoppercontentTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_hopper_1").split("\\(")[0]);
        DHWTempTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_1").split("\\(")[0]);
        DHWTempWantedTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_dhw_2").split("\\(")[0]);
        if(isTablet)
            updateAvailableTxt.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_download_ready"));
    }

    @Override
    public void onBackPressed() {
        SecurePreferences.savePreferences(this,"intended_app_kill",1);
        Logs.getInstance().createLog("Onbackpressed was called");
        Logs.getInstance().createLog(Log.getStackTraceString(new Exception()));
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        SecurePreferences.savePreferences(this,"intended_app_kill",0);
        networkHandler = new Handler();
        networkRunnable = new Runnable() {
            @Override
            public void run() {
                Logs.getInstance().createLog("Setting network icon");
                setNetworkIcon();
                networkHandler.postDelayed(networkRunnable, 5000);
            }
        };
        networkHandler.postDelayed(networkRunnable, 1000);
            if(Build.MODEL.toLowerCase().contains("rk312")){
                startApkDownloader();
            }
        super.onStart();
    }

    public void quickUpdateData() {
        Logs.getInstance().createLog("Making a quick update of data");
    }
}
