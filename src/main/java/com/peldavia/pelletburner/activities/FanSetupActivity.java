/*
 * Drives a fan setup screen on top of SetupBaseActivity: initialize picks the settings XML by
 * controller version, and LoadCustomView adds a fan/exhaust curve graph or a calibration button
 * when a field of type "fan_graph" or "fancalibrate" is laid out. onCreate starts a background
 * fetch of an airflow profile, and when the menu data marks "fan.available" as "1", a second graph
 * is appended once the data arrives. Saving writes the field value into the shared
 * ControllerDataModel menu data, redraws the fan graph from that model, and runs a
 * SaveSettingTask. A successful save of "fan.use_fan_rpm" restarts the activity. The graph lists
 * are activity fields: the fan-curve lists are rebuilt on every assignGraphValues call, while the
 * airflow lists are created once in onCreate and filled by the fetch task.
 */
package com.peldavia.pelletburner.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.AsyncTaskResult;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.SettingSubMenuField;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.networkingrework.task.ReadValueTask;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.CustomAlertDialogBuilder;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.SetupGraphMaker;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.datamodel.MenuField;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FanSetupActivity extends SetupBaseActivity {
    private final String TAG = FanSetupActivity.class.getSimpleName();

    SetupGraphMaker setupGraphMaker;
    /**
     * Fan-curve series: fan1 and fan2 hold the fan and exhaust values, yVals holds both series,
     * and colors and labels are matched to yVals by index; all are replaced by assignGraphValues.
     */
    List<String> fan1, fan2;
    List<List<String>> yVals;
    List<String> xVals;
    List<Integer> colors;
    List<String> labels;
    /**
     * Airflow graph data with a single series, so colorsAirflow and labelsAirflow each hold one
     * entry that pairs with the one list added to yValsAirflow.
     */
    List<Integer> colorsAirflow;
    List<List<String>> yValsAirflow;
    ArrayList<String> xValsAirflow;
    List<String> labelsAirflow;
    SetupGraphMaker setupGraphMakerAirflow;

    @Override
    protected void initialize() {
        try {
            // Controllers reporting version 1006 or higher get the alternative field definition
            // file; if getVer throws NumberFormatException, settingsXmlFile stays unset and the
            // activity finishes.
            if (ControllerVersionManager.getVer() >= 1006) {
                settingsXmlFile = "fan.min.1006.xml";
            } else {
                settingsXmlFile = "fan.xml";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getApp().trackScreenView("Fan");

        // The airflow lists must exist before the fetch task starts, because its onPostExecute
        // appends into them rather than creating them.
        labelsAirflow = new ArrayList<>();

        colorsAirflow = new ArrayList<>();
        colorsAirflow.add(Color.RED);

        yValsAirflow = new ArrayList<>();
        xValsAirflow = new ArrayList<>();
        labelsAirflow = new ArrayList<>();


        labelsAirflow.add(
                LanguageLoaderSingleton.getStringFromLanguage("lng_fan_effect_graph")
        );

        // Runs asynchronously, so the airflow graph is added after the base class has built its
        // fields and ends up below them.
        new fetchAirflowProfileData().execute();

    }

    @Override
    public void LoadCustomView(SettingSubMenuField f, int index) {
        super.LoadCustomView(f, index);

        // If it asks for a fan graph
        if (f.getFieldstype().equals("fan_graph")) {
            // The graph view is appended in field order, at the point where the "fan_graph" field
            // is laid out.
            lvSubmenuFields.addView(makeFanGraph());
        }


        if (f.getFieldstype().equals("fancalibrate")) {
            // The calibration button is only shown when the field's UDP dependency is met;
            // otherwise the field produces no view.
            if (isDependencySatisfied(f.getUdpDependency(), f.getUdpDependencyValue())) {
                lvSubmenuFields.addView(makeCalibrationButton(f));
            }
        }

    }

    // ############################ Calibrate stuff ###############################################
    public View makeCalibrationButton(SettingSubMenuField f) {
        // put value here
        f.setFieldValue(
                ((MenuField) ControllerDataModel
                        .getInstance()
                        .getMenuData()
                        .get(f.getUdp()))
                        .getValue()
        );

        // Tablet and phone use different button layouts; both must provide the_button, imgHelp,
        // textViewFieldname and timer ids, or the casts below fail.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(showTabletLayout() ? R.layout.tablet_buttonfield : R.layout.buttonfield, null);

        final CustomButtonRegularSans start = (CustomButtonRegularSans) v.findViewById(R.id.the_button);
        ImageView help = (ImageView) v.findViewById(R.id.imgHelp);
        TextView text = (TextView) v.findViewById(R.id.textViewFieldname);
        TextView view = (TextView) v.findViewById(R.id.timer);
        final String title = LanguageLoaderSingleton.getStringFromLanguage(f.getFieldsTxtId());
        final String helpText = LanguageLoaderSingleton.getStringFromLanguage(f.getFieldshelptxtid());
        start.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_fancalibrate"));

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip(title, helpText);
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the "smith" password dialog is needed, the click stops here and none of the
                // later checks or the calibration run.
                if (shouldShowPasswordDiag("smith")) {
                    showPasswordDialog("smith", start);
                    return;
                }

                if (ControllerConnection.getInstance().getReadOnly()) {
                    Toast.makeText(
                            FanSetupActivity.this,
                            LanguageLoaderSingleton.getStringFromLanguage("lng_currently_readonly"),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (Integer.valueOf((String) LocalDataModel.getInstance().getFrontData().get("state")) != 14) {
                    Toast.makeText(
                            FanSetupActivity.this,
                            LanguageLoaderSingleton.getStringFromLanguage("lng_fancalibration_wrongstate"),
                            Toast.LENGTH_LONG)
                            .show();
                } else {

                    // The warning dialog has only an OK button, so calibration starts only on OK;
                    // dismissing it any other way does nothing.
                    AlertDialog.Builder alert = new AlertDialog.Builder(FanSetupActivity.this);

                    alert.setMessage(LanguageLoaderSingleton.getStringFromLanguage("lng_fancalibrate_warning", true));
                    alert.setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            FanCalibrator cal = new FanCalibrator();
                            cal.execute();

                        }
                    });

                    alert.show();
                }
            }
        });

        text.setText(title);
        // The button is registered in the base class's smithItems list, the same "smith" group
        // checked by the password dialog above.
        smithItems.add(start);

        return v;
    }

    /**
     * Sends a single "fan.calibrate" = "1" request off the UI thread and then shows a success or
     * failure dialog on the UI thread.
     */
    public class FanCalibrator extends AsyncTask<Void, Void, Void> {

        boolean status;
        AlertDialog.Builder onFinished;
        String udpValue;
        Map<String, String> response;

        @Override
        protected void onPreExecute() {

            udpValue = "fan.calibrate";
            response = null;
            // Reset before each run; status only becomes true if requestSet returns true without
            // throwing.
            status = false;

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Ask the controller to start the fan calibration


            try {

                // On ParseException or IOException the error is only logged, status stays false,
                // and onPostExecute shows the failure dialog.
                status = ControllerConnection.getInstance().requestSet(udpValue, "1");

            }catch (ParseException ex){

                Logs.getInstance().createLog(ex.toString());

            }catch (IOException ex ){

                Logs.getInstance().createLog(ex.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if(status){

                showSucces();

            }else{

                showFail();

            }

            super.onPostExecute(aVoid);
        }

        protected void showFail(){

            onFinished = new CustomAlertDialogBuilder(FanSetupActivity.this);

            onFinished.setMessage(
                    LanguageLoaderSingleton.getStringFromLanguage("lng_fancalibrate_error"))

                    .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }

        protected void showSucces(){

            onFinished = new CustomAlertDialogBuilder(FanSetupActivity.this);

            onFinished.setMessage(
            LanguageLoaderSingleton.getStringFromLanguage("lng_fancalibrate_success"))
            .setPositiveButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .show();
        }

    }

    // ############################ Airflow Graph part ###############################################
    private View makeAirflowGraph() {

        // A new graph maker is created on each call; the field keeps the most recent one.
        setupGraphMakerAirflow = new SetupGraphMaker(this, showTabletLayout());

        setupGraphMakerAirflow.updateGraphData(
                xValsAirflow,
                yValsAirflow,
                colorsAirflow,
                labelsAirflow,
                false);

        return setupGraphMakerAirflow.GetGraphView();
    }

    public View makeFanGraph() {
        // Must run first, so the lists passed to updateGraphData reflect the current menu data.
        assignGraphValues();

        setupGraphMaker = new SetupGraphMaker(this, showTabletLayout());

        setupGraphMaker.updateGraphData(
                xVals,
                yVals,
                colors,
                labels,
                true);

        View graph = setupGraphMaker.GetGraphView();

        return graph;
    }

    @Override
    public void saveValues(final SettingSubMenuField f) {

        // For "fan.use_fan_rpm" the calibration state is read first; the value is saved either way
        // and the activity is reloaded after a successful save.
        if (f.getUdp().equals("fan.use_fan_rpm")) {

            // The ReadValueTask reads "fan.calibrated" before saving; every outcome (calibrated,
            // not calibrated, or read error) ends in the same save(f) call.
            new ReadValueTask(new ReadValueTask.ReadControllerValueListener() {

                @Override
                public void onFinished(AsyncTaskResult<Map<String, String>> response) {
                    if (response.getError() == null) {

                        if (response.getResult().get("calibrated").equals("1")) {
                            save(f);
                        } else {
                            save(f);
                        }
                    } else {
                        save(f);
                    }
                }

            }).execute("fan.calibrated");

        } else {
            save(f);
        }
    }

    /**
     * Copies the edited value into the shared menu data before the task runs, so assignGraphValues
     * in onPreExecute already draws the new value.
     */
    private void save(final SettingSubMenuField f) {
        ((MenuField) ControllerDataModel.getInstance().getMenuData().get(f.getUdp()))
                .setValue(f.FieldValue);

        saveTask = new SaveSettingTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Update graphs
                assignGraphValues();
                // Uses the setupGraphMaker created by makeFanGraph, refreshing the existing fan
                // graph instead of adding a new view.
                setupGraphMaker.updateGraphData(
                        xVals, yVals, colors, labels, true
                );
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                if (success) {
                    // Reload activity if necessary
                    if (f.getUdp().equals("fan.use_fan_rpm")) {
                        Intent openMainActivity = new Intent(FanSetupActivity.this, FanSetupActivity.class);
                        FanSetupActivity.this.finish();
                        FanSetupActivity.this.startActivity(openMainActivity);
                    }
                }
            }
        };
        saveTask.execute(f);
    }

    public void assignGraphValues() {

        // Fresh lists on each call keep repeated saves from appending extra points or series to
        // the graph.
        fan1 = new ArrayList<>();
        fan2 = new ArrayList<>();
        yVals = new ArrayList<>();
        xVals = new ArrayList<>();
        colors = new ArrayList<>();
        labels = new ArrayList<>();

        // Just the names
        xVals.add("10%");
        xVals.add("50%");
        xVals.add("100%");


        // Y values
        fan1.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.speed_10")).getValue());


        fan1.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.speed_50")).getValue());


        fan1.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.speed_100")).getValue());


        fan2.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.exhaust_10")).getValue());


        fan2.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.exhaust_50")).getValue());


        fan2.add(
                ((MenuField) ControllerDataModel.getInstance().
                        getMenuData().get("fan.exhaust_100")).getValue());


        yVals.add(fan1);
        yVals.add(fan2);

        // Colors and labels follow the order fan1 then fan2 in yVals: red for the fan curve, blue
        // for the smoke curve.
        colors.add(Color.RED);
        colors.add(Color.BLUE);

        labels.add(
                LanguageLoaderSingleton.getStringFromLanguage("lng_fan_effect_graph"));
        labels.add(
                LanguageLoaderSingleton.getStringFromLanguage("lng_smoke_effect_graph"));


    }

    class fetchAirflowProfileData extends AsyncTask<Void, Void, AsyncTaskResult<Integer[]>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AsyncTaskResult<Integer[]> doInBackground(Void... voids) {
            try {
                // Errors are wrapped in the AsyncTaskResult instead of being thrown, so
                // onPostExecute handles both outcomes.
                Integer[] results = ControllerConnection.getInstance().function14Request();
                return new AsyncTaskResult<>(results);
            } catch (IOException | ParseException e) {
                return new AsyncTaskResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Integer[]> test) {
            super.onPostExecute(test);

            // The graph is only built when the menu data contains "fan.available" with the value
            // "1"; otherwise the fetched data is discarded.
            if (ControllerDataModel
                    .getInstance()
                    .getMenuData()
                    .containsKey("fan.available")) {

                if (((MenuField) ControllerDataModel
                        .getInstance()
                        .getMenuData()
                        .get("fan.available")).getValue().equals("1")) {

                    // If the request was successful
                    if (test.getError() == null) {
                        List<String> list = new ArrayList<>();
                        int i = 0;
                        // x label, updated every 10th value to "<index>%"
                        String label = "";

                        // Each value becomes one y point and one x label. The label changes only
                        // when i is a multiple of 10, so with 101 values indices 0–9 are labelled
                        // "0%", 10–19 "10%", up to index 100 labelled "100%".
                        for (int j : test.getResult()) {
                            list.add(""+j);

                            if (i % 10 == 0)
                                label = i + "%";

                            xValsAirflow.add(label);
                            i++;
                        }
                        // All values form one series, matching the single color and label set up
                        // in onCreate.
                        yValsAirflow.add(list);

                        // Added at the end of lvSubmenuFields, after every field view that already
                        // exists when the fetch finishes.
                        lvSubmenuFields.addView(makeAirflowGraph());

                    } else {
                        // A failed fetch only prints the stack trace; no graph is added and the
                        // airflow lists stay empty.
                        test.getError().printStackTrace();
                    }
                }
            }
        }
    }
}
