/*
 * Shows logged burner parameters as a line chart over a chosen window of hours, one x slot per
 * minute, and can overlay controller events as vertical lines. onCreateView builds one checkbox
 * and colour picker per parameter index passed in the arguments, plus an interval spinner and a
 * lock toggle. checkForUpdate sets the window from the controller clock and starts an
 * UpdateChartDataTask; its result either rebuilds the chart or, on a follow-up pass, appends older
 * values. checkForMissingData decides whether another pass is needed by moving the window's end
 * back, so passes chain until the start is reached. A Timer repeats checkForUpdate every minute
 * unless a load is running or the graph is locked; the updating flag is shared with the timer
 * thread under a lock.
 */
package com.peldavia.pelletburner.fragments;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.peldavia.common.Constants;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.ControllerVersionManager;
import com.peldavia.networkingrework.core.State;
import com.peldavia.pelletburner.App;
import com.peldavia.pelletburner.BaseActivity;
import com.peldavia.pelletburner.CustomAlertDialogBuilder;
import com.peldavia.pelletburner.GraphActivity;
import com.peldavia.pelletburner.R;
import com.peldavia.pelletburner.adaptors.EventListAdapter;
import com.peldavia.pelletburner.helper.GraphCache;
import com.peldavia.pelletburner.helper.UDGraphPHelper;
import com.peldavia.pelletburner.task.PopulateChartEventsTask;
import com.peldavia.pelletburner.utils.RoundedRecangleWithColor;
import com.peldavia.pelletburner.utils.graphValueFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Also serves as the chart's value-selected listener: a selected x index is snapped to the nearest
 * event line and the events around it are shown in a dialog.
 */
public class ChartFragment extends Fragment implements OnChartValueSelectedListener {
    //indexes to use
    public static final String ARG_INDEX = "ARG_INDEX";
    /**
     * Keys for the arguments bundle written by newInstance and read back in onCreateView.
     */
    public static final String ARG_VIEW_NUM = "ARG_VIEW_NUMBER";
    /**
     * The list click handler finds the highlighted line by comparing its colour with
     * EVENT_LINE_COLOUR_SELECTED, so these two values must stay different.
     */
    private final int EVENT_LINE_COLOUR = 0x66FFD900;
    private final int EVENT_LINE_COLOUR_SELECTED = 0xFFFFEF00;
    private static final String TAG = ChartFragment.class.getSimpleName();
    /**
     * Fallback line colour per parameter index, used by getIndexColor when no colour is stored;
     * with 110 slots, indexes 0 to 109 can be looked up.
     */
    static int[] standardColors = new int[110];
    static HashMap<Integer, String> indexTextMapper; //maps an index to its parameter text
    static HashMap<Integer, String> indexUnitMapper; //maps an index to its unit
    /**
     * Last full result stored by InsertValuesInChart, keyed by parameter index with a
     * time-to-value map each; checkForUpdate sets it to null before a new load.
     */
    HashMap<Integer, TreeMap<DateTime, Float>> allCharts;
    /**
     * Used only by the fetch path that runs without resolution support.
     */
    GraphCache cache = new GraphCache();
    /**
     * Stays empty when no index array is passed, in which case makeCheckBoxes creates no rows.
     */
    int[] indexes = new int[0];
    /**
     * Used in the preference key for the chosen interval, so each view number remembers its own
     * spinner position.
     */
    Integer viewNumber;
    LineChart chart;
    HashMap<Integer, CheckBox> checkBoxes;
    HashMap<Integer, View> colorPickers;
    TextView colorLabel, parameterLabel;
    LinearLayout checkboxLayout;
    ProgressBar progressBar;
    TextView percentDone;
    /**
     * Parameter indexes plotted against the right axis; setMaxAndMins grows the right-axis bounds
     * for them instead of the left.
     */
    List<Integer> highValueIndexes;
    Spinner intervals;
    Timer myTimer;
    ImageView lockImage;
    /**
     * Window length in hours; set only when the spinner's item-selected listener parses the
     * selected label.
     */
    int hours;
    /**
     * Maps an x index to all events that fall on that minute; filled by addEventListToChart and
     * read by the touch handlers.
     */
    HashMap<Integer, List<Events>> indexEventMapper;
    /**
     * When true the periodic timer skips its refresh; manual changes still reload.
     */
    boolean graphLocked;
    UDGraphPHelper udGraphPHelper;
    /**
     * Labels and timestamps are built together by makeXvals, so position x in one matches position
     * x in the other.
     */
    ArrayList<String> xvals;
    ArrayList<DateTime> xvalsDates; //to keep track of all the timestamps for the x values
    /**
     * The window; while older data is being fetched, checkForMissingData moves to back towards
     * from.
     */
    DateTime from, to;
    Queue<UpdateChartDataTask> updateRequests;
    AlertDialog eventAlert;
    /**
     * Reset to fixed defaults in checkForUpdate and only ever widened by setMaxAndMins during a
     * load.
     */
    float axisLeftMax, axisLeftMin, axisRightMin, axisRightMax;
    boolean tabletLayout;
    private final Object lock = new Object();
    /**
     * Number of minute slots searched on each side of a touched x index when looking for events.
     */
    int eventTouchRange = 20;
    /**
     * Read from the timer thread, so it is only accessed through getUpdateStatus and
     * setUpdateStatus.
     */
    boolean updating = false;
    /**
     * When true the next task result is appended to the existing datasets instead of rebuilding
     * them.
     */
    boolean statusFetchingMissingData = false;
    /**
     * x slot where the previous pass stopped; appendMissingChartValues starts each parameter from
     * here.
     */
    int currentXIndex = 0;
    PopulateChartEventsTask updateEventData;
    private ListView eventsList;
    ArrayList<Events> eventList;

    private EventListAdapter eventListAdapter;
    private boolean showEvents;
    private CheckBox showEventsCheckBox;
    private Map<Integer, Integer> hourResolutions;

    private int selectedEventItem;


    static {
        //standard colors if no custom color has been set
        standardColors[0] = 16711680;
        standardColors[1] = -65536;
        standardColors[2] = -16777216;
        standardColors[3] = -1160096512;
        standardColors[4] = -16776961;
        standardColors[5] = -16776961;
        standardColors[6] = -65536;
        standardColors[7] = -1160096512;
        standardColors[8] = -256;
        standardColors[9] = -256;
        standardColors[10] = -1341456384;
        standardColors[11] = -568427008;
        standardColors[12] = -505348096;
        standardColors[13] = -1160096512;
        standardColors[14] = -251744512;
        standardColors[15] = -1407378432;
        standardColors[16] = -87368192;
        standardColors[17] = -16711936;
        standardColors[18] = -568427008;
        standardColors[19] = -505348096;
        standardColors[20] = -1160096512;
        standardColors[21] = -14678827;
        standardColors[22] = -1407378432;
        standardColors[23] = -16777216;
        standardColors[24] = -568427008;
        standardColors[25] = -505348096;
        standardColors[26] = -87368192;
        standardColors[27] = -87368192;
        standardColors[28] = -1407378432;
        standardColors[29] = -1341456384;
        standardColors[30] = -568427008;
        standardColors[31] = -256;
        standardColors[32] = -1160096512;
        standardColors[33] = -256;
        standardColors[34] = -1407378432;
        standardColors[35] = -87368192;
        standardColors[36] = -1160096512;
        standardColors[37] = -1407378432;
        standardColors[38] = -1407378432;
        standardColors[39] = -1341456384;
        standardColors[40] = -568427008;
        standardColors[41] = -505348096;
        standardColors[42] = -1160096512;
        standardColors[43] = -251744512;
        standardColors[44] = -1407378432;
        standardColors[45] = -87368192;
        standardColors[46] = -1341456384;
        standardColors[47] = -568427008;
        standardColors[48] = -505348096;
        standardColors[49] = -1160096512;
        standardColors[50] = -251744512;
        standardColors[51] = -1407378432;
        standardColors[52] = -87368192;
        standardColors[53] = -568427008;
        standardColors[54] = -505348096;
        standardColors[55] = -87368192;
        standardColors[56] = -87368192;
        standardColors[57] = -1407378432;
        standardColors[58] = -1407378432;
        standardColors[59] = -1341456384;
        standardColors[60] = -568427008;
        standardColors[61] = -505348096;
        standardColors[62] = -1160096512;
        standardColors[63] = -251744512;
        standardColors[64] = -1341456384;
        standardColors[65] = -568427008;
        standardColors[66] = -505348096;
        standardColors[67] = -1160096512;
        standardColors[68] = -251744512;
        standardColors[69] = -1160096512;
        // Slots 70 to 100 and 102 to 109 are not set and keep the int default 0.
        standardColors[101] = -505348096;

        // Values are language keys, turned into display text by LanguageLoaderSingleton in
        // makeCheckBoxes.
        indexTextMapper = new HashMap<>();
        indexTextMapper.put(1, "drift_kedel_temp");
        indexTextMapper.put(2, "drift_smoke_temp");
        indexTextMapper.put(3, "drift_return_temp");
        indexTextMapper.put(4, "drift_water_temp");
        indexTextMapper.put(5, "drift_exttemp");
        indexTextMapper.put(6, "t6_temp");
        indexTextMapper.put(7, "t7_temp");
        indexTextMapper.put(8, "drift_distance");
        indexTextMapper.put(9, "drift_light");
        indexTextMapper.put(10, "drift_skakt_temp");
        indexTextMapper.put(12, "drift_oxygen");
        indexTextMapper.put(11, "milli_ampere");
        indexTextMapper.put(13, "drift_literperhour");
        indexTextMapper.put(14, "drift_sunflow");
        indexTextMapper.put(15, "drift_flow3");
        indexTextMapper.put(17, "drift_effekt");
        indexTextMapper.put(18, "drift_effektkw");
        indexTextMapper.put(19, "drift_oxygen_ref");
        indexTextMapper.put(21, "drift_avgout");
        indexTextMapper.put(23, "drift_flowsetpoint");
        indexTextMapper.put(24, "drift_sunpanel2");
        indexTextMapper.put(25, "drift_sundhw");
        indexTextMapper.put(27, "windspeed_chart");
        indexTextMapper.put(28, "drift_pressure");
        indexTextMapper.put(29, "drift_airflow");
        indexTextMapper.put(30, "drift_sunpanel1");
        indexTextMapper.put(31, "drift_weathervalvepos");
        indexTextMapper.put(32, "drift_chill");
        indexTextMapper.put(33, "drift_sunpumppct");
        indexTextMapper.put(34, "drift_sunpowerkw");
        indexTextMapper.put(35, "clouds_chart");
        indexTextMapper.put(36, "drift_avgout2");
        indexTextMapper.put(37, "drift_flowsetpoint2");
        indexTextMapper.put(38, "drift_weathervalvepos2");
        indexTextMapper.put(39, "drift_chill2");
        indexTextMapper.put(40, "drift_forward_temp");
        indexTextMapper.put(41, "drift_forward2_temp");
        indexTextMapper.put(42, "drift_out_temp_v10");
        indexTextMapper.put(43, "drift_flowtemp");
        indexTextMapper.put(44, "drift_back_pressure");
        // Index 47 shares its text key with index 4.
        indexTextMapper.put(47, "drift_water_temp");
        indexTextMapper.put(48, "drift_rssi");
        indexTextMapper.put(52, "drift_oxygen_low");
        indexTextMapper.put(53, "drift_oxygen_mid");
        indexTextMapper.put(54, "drift_oxygen_high");
        indexTextMapper.put(55, "drift_o2_corr_low");
        indexTextMapper.put(56, "drift_o2_corr_medium");
        indexTextMapper.put(57, "drift_o2_corr_high");
        indexTextMapper.put(58, "drift_hopper");
        indexTextMapper.put(59, "drift_fanspeed");
        indexTextMapper.put(60, "drift_exhaust_fan");
        indexTextMapper.put(61, "lng_boil_24");
        indexTextMapper.put(62, "drift_boiler_ext_input");
        indexTextMapper.put(101, "drift_wantedairflow");

        // Values are language keys for the unit label; onPostExecute also checks them for
        // LNG_DEGREE and LNG_KW to decide which series to convert.
        indexUnitMapper = new HashMap<>();
        indexUnitMapper.put(17, "LNG_PERCENT");
        indexUnitMapper.put(18, "LNG_KW");
        indexUnitMapper.put(1, "LNG_DEGREE");
        indexUnitMapper.put(10, "LNG_DEGREE");
        indexUnitMapper.put(2, "LNG_DEGREE");
        indexUnitMapper.put(12, "LNG_PERCENT");
        indexUnitMapper.put(19, "LNG_PERCENT");
        indexUnitMapper.put(9, "LNG_LUX");
        indexUnitMapper.put(3, "LNG_DEGREE");
        indexUnitMapper.put(47, "LNG_DEGREE");
        indexUnitMapper.put(4, "LNG_DEGREE");
        indexUnitMapper.put(13, "lng_literhour");
        indexUnitMapper.put(42, "LNG_DEGREE");
        indexUnitMapper.put(43, "LNG_DEGREE");
        indexUnitMapper.put(21, "LNG_DEGREE");
        indexUnitMapper.put(28, "LNG_BAR");
        indexUnitMapper.put(32, "LNG_DEGREE");
        indexUnitMapper.put(23, "LNG_DEGREE");
        indexUnitMapper.put(31, "LNG_PERCENT");
        indexUnitMapper.put(30, "LNG_DEGREE");
        indexUnitMapper.put(24, "LNG_DEGREE");
        indexUnitMapper.put(14, "lng_literhour");
        indexUnitMapper.put(33, "LNG_PERCENT");
        indexUnitMapper.put(34, "LNG_KW");
        indexUnitMapper.put(25, "LNG_DEGREE");
        indexUnitMapper.put(27, "LNG_METERSECOND");
        indexUnitMapper.put(35, "LNG_PERCENT");
        indexUnitMapper.put(38, "LNG_PERCENT");
        indexUnitMapper.put(36, "LNG_DEGREE");
        indexUnitMapper.put(39, "LNG_DEGREE");
        indexUnitMapper.put(37, "LNG_DEGREE");
        indexUnitMapper.put(40, "LNG_DEGREE");
        indexUnitMapper.put(41, "LNG_DEGREE");
        indexUnitMapper.put(52, "LNG_PERCENT");
        indexUnitMapper.put(53, "LNG_PERCENT");
        indexUnitMapper.put(54, "LNG_PERCENT");
        indexUnitMapper.put(55, "LNG_PERCENT");
        indexUnitMapper.put(56, "LNG_PERCENT");
        indexUnitMapper.put(57, "LNG_PERCENT");
        indexUnitMapper.put(58, "LNG_KG");
        indexUnitMapper.put(44, "lng_bp");
        indexUnitMapper.put(8, "LNG_CM");
        indexUnitMapper.put(61, "LNG_PA");
        indexUnitMapper.put(62, "LNG_DEGREE");
        indexUnitMapper.put(48, "");
    }

    /**
     * The fragment framework needs a public no-argument constructor to recreate the fragment;
     * configuration goes through newInstance.
     */
    public ChartFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the parameter indexes and view number into the arguments bundle, which the framework
     * keeps across recreation, so onCreateView can read them back.
     */
    public static ChartFragment newInstance(int[] indexes, int viewNum) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_INDEX, indexes);
        args.putInt(ARG_VIEW_NUM, viewNum);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the views in a fixed order: hour resolutions are set before any task can run, the
     * arguments are read before makeCheckBoxes uses indexes, and the chart exists before the
     * spinner listener can start a load. hours stays 0 until that listener runs, so it is the
     * listener that starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        udGraphPHelper = new UDGraphPHelper();
        View view;
        // The host activity must be a GraphActivity, or this cast throws.
        tabletLayout = ((GraphActivity) getActivity()).showTabletLayout();
        if (tabletLayout) {
            view = inflater.inflate(R.layout.tablet_graph_layout_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.graph_layout_fragment, container, false);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.GONE);
        percentDone = (TextView) view.findViewById(R.id.percentDone);
        percentDone.setVisibility(View.GONE);
        showEventsCheckBox = (CheckBox) view.findViewById(R.id.graph_show_events);

        // Must run before any UpdateChartDataTask, since onPreExecute reads hourResolutions.
        initHourResolutions();

        // The events list exists only in the tablet layout, so eventsList stays null otherwise and
        // every later use is guarded by tabletLayout.
        if (tabletLayout) {
            eventsList = (ListView) view.findViewById(R.id.graph_event_list);
            initEventsControls();
        }
        indexEventMapper = new HashMap<>();
        highValueIndexes = new ArrayList<>();

        // With the US language, smoke temperature is converted to Fahrenheit and plotted on the
        // right axis with the other high values.
        if (Constants.getCurrentLang().equals("lang_us")) {
            highValueIndexes.add(2); //add smoke temp for US since unit has to be in Fahrenheit
        }
        highValueIndexes.add(13); //add l p h flow
        highValueIndexes.add(14); //add sun panel flow
        //retrieve the arguments (indexes)
        if (getArguments() != null) {
            // Each argument replaces its field only when present; otherwise indexes stays empty
            // and viewNumber stays null.
            if (getArguments().containsKey(ARG_INDEX))
                indexes = getArguments().getIntArray(ARG_INDEX);
            if (getArguments().containsKey(ARG_VIEW_NUM))
                viewNumber = getArguments().getInt(ARG_VIEW_NUM);
        }
        checkboxLayout = (LinearLayout) view.findViewById(R.id.check_box_layout);
        makeCheckBoxes(getActivity());
        //style the lock image
        lockImage = (ImageView) view.findViewById(R.id.lock_image);
        // Layer 0 is the open lock and layer 1 the closed one, so a forward transition shows
        // locked.
        final Drawable[] drawables = {getResources().getDrawable(R.drawable.ic_lock_open_black_24dp), getResources().getDrawable(R.drawable.ic_lock_black_24dp)};
        final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
        transitionDrawable.setCrossFadeEnabled(true);
        lockImage.setImageDrawable(transitionDrawable);
        lockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking jumps to the closed layer with a zero-length transition and then fades
                // back to open over 500 ms, so the fade always starts from the locked image.
                if (graphLocked) {
                    graphLocked = false;
                    transitionDrawable.startTransition(0);
                    transitionDrawable.reverseTransition(500);
                } else {
                    graphLocked = true;
                    transitionDrawable.startTransition(500);
                }
            }
        });

        //style the chart itself
        chart = (LineChart) view.findViewById(R.id.graph_fragment);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);
        // InsertValuesInChart turns this off again after each rebuild.
        chart.setHighlightIndicatorEnabled(true); //only draw position indications when touched
        updateRequests = new LinkedList<>();

        //style the text
        colorLabel = (TextView) view.findViewById(R.id.color_text);
        parameterLabel = (TextView) view.findViewById(R.id.checkbox_text);
        colorLabel.setText(LanguageLoaderSingleton.getStringFromLanguage("graph_color_text"));
        parameterLabel.setText(LanguageLoaderSingleton.getStringFromLanguage("graph_parameter_text"));

        //style the interval spinner
        String[] intervalStrings = new String[6];
        String hours_string = LanguageLoaderSingleton.getStringFromLanguage("interval_hour_ref_single");
        String hour_string = LanguageLoaderSingleton.getStringFromLanguage("interval_hour_ref_mult");
        intervalStrings[0] = getInterval(0) + " " + hours_string;
        intervalStrings[1] = getInterval(1) + " " + hour_string;
        intervalStrings[2] = getInterval(2) + " " + hour_string;
        intervalStrings[3] = getInterval(3) + " " + hour_string;
        intervalStrings[4] = getInterval(4) + " " + hour_string;
        intervalStrings[5] = getInterval(5) + " " + hour_string;
        intervals = (Spinner) view.findViewById(R.id.interval_spinner);
        ArrayAdapter<String> adapter;

        if (((BaseActivity) getActivity()).showTabletLayout()) {
            adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.tablet_layout_spinner, intervalStrings);
        } else {
            adapter = new ArrayAdapter<>(getActivity(),
                    R.layout.layout_spinner, intervalStrings);
        }
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        intervals.setAdapter(adapter);

        //load the last position from the shared preferences
        intervals.setSelection(SecurePreferences.getIntPreference(getActivity(), "interval" + viewNumber));
        intervals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int position,
                                       long arg3) {
                SecurePreferences.savePreferences(getActivity(), "interval" + String.valueOf(viewNumber), position);
                String selectedItem = adapter.getItemAtPosition(position)
                        .toString();
                //split to get the number of hours from string
                String[] res = selectedItem.split(" ");
                hours = Integer.parseInt(res[0]);
                // Restarting the timer makes the next automatic refresh come a full minute after
                // this manual load.
                resetTimer();
                checkForUpdate();
                App.getApp().trackEvent("User Activity", "Chart Interval - " + selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        return view;
    }

    /**
     * Starts the periodic refresh once the host activity exists, since the timer task calls
     * getActivity().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resetTimer();
    }

    /**
     * Cancelling the timer stops refreshes from reaching views that are being torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myTimer.cancel();
    }

    /**
     * Tablet only: wires the show-events checkbox and the event list. Toggling the checkbox sets
     * showEvents and reloads, and InsertValuesInChart then either fetches events or removes all
     * event lines.
     */
    private void initEventsControls() {
        eventList = new ArrayList<>();
        showEventsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    eventsList.setVisibility(View.VISIBLE);
                    showEvents = true;
                } else {
                    eventsList.setVisibility(View.GONE);
                    showEvents = false;
                }
                resetTimer();
                checkForUpdate();
            }
        });

        showEventsCheckBox.setText(LanguageLoaderSingleton.getStringFromLanguage("graph_show_events_check"));
        eventListAdapter = new EventListAdapter(getActivity(), R.layout.graph_event_list_item, eventList);

        eventsList.setAdapter(eventListAdapter);
        eventsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Clicking an event resets every highlighted limit line to the normal colour, then
        // recolours the line stored in the event's limitLinePos, which is its position in the x
        // axis's limit line list.
        eventItemClickedListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                XAxis test = chart.getXAxis();

                List<LimitLine> lines = test.getLimitLines();
                Log.d(TAG, lines.size() + "");
                for (LimitLine line : lines) {
                    //reset all lines (we only want one highlighted)
                    if (line.getLineColor() == EVENT_LINE_COLOUR_SELECTED) {
                        line.setLineColor(EVENT_LINE_COLOUR);
                    }

                }
                //highlight this one only
                lines.get(eventList.get(position).getLimitLinePos()).setLineColor(EVENT_LINE_COLOUR_SELECTED);
                chart.invalidate();
            }
        };
        eventsList.setOnItemClickListener(eventItemClickedListener);
    }

    /**
     * Kept as a field so enableControls can reattach it after disableControls removed it during a
     * load.
     */
    private AdapterView.OnItemClickListener eventItemClickedListener;

    //will reset the timer, managed the interval at which it will update
    public void resetTimer() {
        // Cancelling first keeps only one timer alive. The first run comes after 60000 ms and then
        // every 60000 ms; Timer runs on a background thread, so checkForUpdate is posted to the UI
        // thread.
        if (myTimer != null) {
            myTimer.cancel(); //reset the timer
        }
        //update the chart every 60 seconds
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips this tick while a load is in progress or the graph is locked.
                if (!getUpdateStatus() && !graphLocked)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            checkForUpdate();
                        }
                    });
            }
        }, 60000, 60000);
    }

    /**
     * Starts a load for all checked parameters. The axis defaults are reset first because
     * setMaxAndMins only widens them. to is the controller clock floored to the minute and from is
     * hours earlier; for 14:37:20 with 3 hours that gives 11:37 to 14:37, and makeXvals, which
     * must run after these are set, yields 180 slots from 11:38 to 14:37.
     */
    private void checkForUpdate() {
        // Returns without changing the update status or controls when the app is not visible.
        if (!App.isAppVisible())
            return; //if the app isn't visible don't update the graph
        axisLeftMin = 0;
        axisLeftMax = 20;
        axisRightMin = 50;
        axisRightMax = 100;
        ArrayList<Integer> diagrams = getCheckedBoxes();
        // With nothing checked the chart is emptied and no task is started.
        if (diagrams.size() == 0) {
            setUpdateStatus(false);
            chart.clear();
            chart.invalidate(); //remove graph data if there are no boxes checked
        } else {
            setUpdateStatus(true);
            to = ControllerConnection.getInstance().getControllerClock().getTime().minuteOfHour().roundFloorCopy();
            from = to.minusHours(hours);
            disableControls();
            allCharts = null; //reset charts data
            xvals = makeXvals();
            asyncTask = new UpdateChartDataTask();
            asyncTask.execute(diagrams);
        }
    }

    /**
     * Order follows the HashMap, not the order of the indexes argument.
     */
    public ArrayList<Integer> getCheckedBoxes() {
        ArrayList<Integer> diagrams = new ArrayList<>();
        for (Map.Entry<Integer, CheckBox> checkboxEntry : checkBoxes.entrySet())
            if (checkboxEntry.getValue().isChecked())
                diagrams.add(checkboxEntry.getKey());
        return diagrams;
    }

    //Inner class to fetch log data asynchronously
    public class UpdateChartDataTask extends AsyncTask<ArrayList<Integer>, Integer, HashMap<Integer, TreeMap<DateTime, Float>>> {

        /**
         * Holds the per-task state: resolution and hasResolutionSupport are chosen in onPreExecute
         * on the UI thread and read by the other steps. A chained pass always creates a new
         * instance, since an AsyncTask can be executed only once.
         */
        LineData data;
        ArrayList<LineDataSet> datasets;
        int resolution;
        DateTime totalFrom;
        DateTime totalTo;
        boolean hasResolutionSupport = false;

        /**
         * Runs off the UI thread and picks one of two fetch paths by hasResolutionSupport. Any
         * exception is logged and null is returned, which onPostExecute treats as no data.
         */
        @Override
        protected HashMap<Integer, TreeMap<DateTime, Float>> doInBackground(ArrayList<Integer>... params) {
            HashMap<Integer, TreeMap<DateTime, Float>> allCharts = null;

            if (!hasResolutionSupport)
                cache.addIndexesToFetch(getActivity(), params[0]);
            try {
                if (!hasResolutionSupport)
                    allCharts = cache.fetchData(from, from, to);
                else {
                    allCharts = udGraphPHelper.getChartsWithMidnight(params[0], from, from, to, resolution);
                }
            } catch (Exception e) {
                Logs.getInstance().createLog("An error happened fetching graph data - " + e.toString());
            }

            return allCharts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ControllerVersionManager man = new ControllerVersionManager(getContext());
            totalFrom = from;
            totalTo = to;
            if (hourResolutions != null) {
                Log.d("yyy", resolution + ", " + hours + ", " + hourResolutions);
                // The resolution equals the hour count, for example 12 for a 12 hour window;
                // checkForMissingData uses it as a step in minutes.
                resolution = hourResolutions.get(hours);
                hasResolutionSupport = true;
            }
        }

        @Override
        protected void onPostExecute(HashMap<Integer, TreeMap<DateTime, Float>> allCharts) {
            super.onPostExecute(allCharts);
            if (allCharts == null) {
                // Without resolution support and with more than one minute of window left, a null
                // result steps to back 6 hours and retries while the controller is connected.
                if (from.isBefore(to.minusMinutes(1))
                        && !hasResolutionSupport) { //more than 1 min of data left, try fetching further back
                    to = to.minusHours(6);
                    //resume updates
                    if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                        asyncTask = new UpdateChartDataTask();
                        asyncTask.execute(getCheckedBoxes());
                        statusFetchingMissingData = true;
                    }
                } else {
                    setUpdateStatus(false);
                    enableControls();
                    statusFetchingMissingData = false;
                }
                return;
            }
            try {
                //convert temperatures and power values to US units when the US language is selected
                if (IsConvertToFahrenheit()) {
                    for (Map.Entry<Integer, TreeMap<DateTime, Float>> entry : allCharts.entrySet()) {
                        int indx = entry.getKey();
                        if ("LNG_DEGREE".equalsIgnoreCase(indexUnitMapper.get(indx))) {
                            for (Map.Entry<DateTime, Float> valueEntry : entry.getValue().entrySet()) {
                                float getvalue = valueEntry.getValue();
                                float setvalue = celsiusToFahrenheit(getvalue);
                                valueEntry.setValue(setvalue);
                            }
                        } else if ("LNG_KW".equalsIgnoreCase(indexUnitMapper.get(indx))) {
                            for (Map.Entry<DateTime, Float> valueEntry : entry.getValue().entrySet()) {
                                float getvalue = valueEntry.getValue();
                                float setvalue = kwToBtu(getvalue);
                                valueEntry.setValue(setvalue);
                            }
                        }


                    }
                }
                // The flag is cleared before appending so that checkForMissingData, which runs
                // inside both paths, can set it again if data is still missing.
                if (statusFetchingMissingData) {
                    statusFetchingMissingData = false;
                    appendMissingChartValues(allCharts);
                } else {
                    InsertValuesInChart(allCharts);
                }
                // A flag set again by checkForMissingData chains the next pass; these passes
                // repeat until the start of the window is reached or the controller disconnects.
                if (statusFetchingMissingData) {
                    ArrayList<Integer> diagrams = getCheckedBoxes();
                    //resume updates
                    if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
                        asyncTask = new UpdateChartDataTask();
                        asyncTask.execute(diagrams);
                    } else {
                        statusFetchingMissingData = false;
                        setUpdateStatus(false);
                        enableControls();
                    }
                } else {
                    setUpdateStatus(false);
                    enableControls();
                }
            } catch (Exception e) {
                setUpdateStatus(false);
                enableControls();
                statusFetchingMissingData = false;
            }
        }

        /**
         * The result depends only on the stored language preference matching "lang_us" ignoring
         * case.
         */
        public boolean IsConvertToFahrenheit() {
            String currentlang = SecurePreferences.getStringPreference(getActivity(), Constants.prefLanguage);

            try {
                String newstringappend = "";
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                String[] array = version.split("\\.");
                if (array.length >= 0) {
                    for (int i = 0; i < array.length; i++) {
                        newstringappend += array[i];
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String langcompare = "lang_us";
            if (currentlang.equalsIgnoreCase(langcompare)) {
                return true;
            } else {
                return false;
            }

        }

        /**
         * Standard conversion, for example 20 becomes 20 * 9 / 5 + 32 = 68.
         */
        public Float celsiusToFahrenheit(Float current_value) {
            float result = ((current_value * 9) / 5) + 32;
            return result;
        }

        /**
         * Multiplies by 3412.142 and divides by 1000, so 10 becomes about 34.12.
         */
        public Float kwToBtu(Float current_value) {
            double result = (current_value * 3412.142) / 1000;
            return (float) result;
        }

        /**
         * Adds older values to the datasets already on the chart, found by the label that
         * InsertValuesInChart gave them, the index as a string. Each parameter's walk starts at
         * currentXIndex. latestX and lastKey keep the values from the last parameter iterated, and
         * only those go to checkForMissingData.
         */
        public void appendMissingChartValues(HashMap<Integer, TreeMap<DateTime, Float>> allCharts) {
            Logs.getInstance().createLog("appending graph values");
            //get the lineData set and replace the data set
            int latestX = 0;
            DateTime lastKey = null;
            for (Map.Entry<Integer, TreeMap<DateTime, Float>> entry : allCharts.entrySet()) {
                LineDataSet yvals = (LineDataSet) chart.getData().getDataSetByLabel(entry.getKey().toString(),true);
                int x = currentXIndex;
                if (entry.getValue().size() == 0) continue;
                for (Map.Entry<DateTime, Float> valueEntry : entry.getValue().entrySet()) {
                    boolean isHighValue = highValueIndexes.contains(entry.getKey());
                    // move x back while the value lies before the time stamp of x
                    while (valueEntry.getKey().minuteOfHour().roundFloorCopy().isBefore(xvalsDates.get(x).minuteOfHour().roundFloorCopy())
                            && --x != 0) {
                    }
                    float value = valueEntry.getValue();
                    int intervaldivider = getGraphDivedFactor(hours);
                    //speedoptimazition, when adding the values try to magically avoid overlapping intervals
                    if (x % intervaldivider == 0 || hasResolutionSupport) {
                        yvals.addEntry(new Entry(value, x));
                        setMaxAndMins(value, isHighValue);
                    }
                    // Each value uses up one slot; once x drops below 0 the rest of this
                    // parameter's values are dropped.
                    if (--x < 0) {
                        Logs.getInstance().createLog("GraphViewPageAdaptor : an index went out of range creating graph in 'InsertValuesInChart' ");
                        break; //this happens when the last line in the graph is a looong time ago and there are too few log entry's to fill a line
                    }
                }
                latestX = x;
                try {
                    lastKey = entry.getValue().lastKey();
                } catch (NoSuchElementException ex) {
                    Logs.getInstance().createLog("GraphViewPageAdaptor -- could not retrieve last key of treemap -- " + "entry: " + " -- " + entry.toString());
                }
            }
            checkForMissingData(lastKey, latestX);
            updtaeMinMaxOnAxis();
            chart.notifyDataSetChanged();
            chart.invalidate();
        }

        /**
         * Pushes the bounds gathered by setMaxAndMins onto both axes, overriding the library's
         * automatic scaling.
         */
        public void updtaeMinMaxOnAxis() {
            chart.getAxisLeft().setAxisMaxValue(axisLeftMax);
            chart.getAxisLeft().setAxisMinValue(axisLeftMin);
            chart.getAxisRight().setAxisMaxValue(axisRightMax);
            chart.getAxisRight().setAxisMinValue(axisRightMin);
        }

        /**
         * Widens a bound with a margin whenever a value passes it: 10 on the left axis, 30 on the
         * right. With left max 20, a value of 25 sets it to 35, and a later 30 leaves it at 35.
         */
        public void setMaxAndMins(float value, boolean isHighValue) {
            if (isHighValue) {
                axisRightMax = (value > axisRightMax) ? (value + 30) : axisRightMax;
                axisRightMin = (value < axisRightMin) ? (value - 30) : axisRightMin;
            } else {
                axisLeftMax = (value > axisLeftMax) ? (value + 10) : axisLeftMax;
                axisLeftMin = (value < axisLeftMin) ? (value - 10) : axisLeftMin;
            }
        }

        /**
         * Rebuilds the chart from scratch: one dataset per parameter, labelled with its index so
         * the append path and the colour picker can find it again, then axis styling and, if
         * enabled, events. Each parameter's walk starts at the last x slot, and
         * checkForMissingData runs per parameter, so the last parameter iterated decides whether
         * another pass follows.
         */
        public void InsertValuesInChart(HashMap<Integer, TreeMap<DateTime, Float>> allCharts) {

            long mStart = System.currentTimeMillis();

            Logs.getInstance().createLog("Started inserting graph values");
            ChartFragment.this.allCharts = allCharts;
            datasets = new ArrayList<LineDataSet>();
            // Drops the previous data before the new datasets are set.
            chart.clear();
            for (Map.Entry<Integer, TreeMap<DateTime, Float>> entry : ChartFragment.this.allCharts.entrySet()) {
                ArrayList<Entry> yvals = new ArrayList<>();
                int x = (xvals.size() - 1);
                for (Map.Entry<DateTime, Float> valueEntry : entry.getValue().entrySet()) {
                    boolean isHighValue = highValueIndexes.contains(entry.getKey());
                    // move x back while the value lies before the time stamp of x
                    while (valueEntry.getKey().minuteOfHour().roundFloorCopy().isBefore(xvalsDates.get(x).minuteOfHour().roundFloorCopy())
                            && --x != 0) {
                    }
                    float value = valueEntry.getValue();
                    int intervaldivider = getGraphDivedFactor(hours);
                    //speedoptimazition, when adding the values try to magically avoid overlapping intervals
                    if (x % intervaldivider == 0 || hasResolutionSupport) {
                        yvals.add(new Entry(value, x));
                        setMaxAndMins(value, isHighValue);
                    }
                    if (--x < 0) {
                        Logs.getInstance().createLog("GraphViewPageAdaptor : an index went out of range creating graph in 'InsertValuesInChart' ");
                        break; //this happens when the last line in the graph is a looong time ago and there are too few log entry's to fill a line
                    }
                }
                try {
                    // lastKey throws NoSuchElementException on an empty map; that is logged and
                    // this parameter does not affect the missing-data check.
                    checkForMissingData(entry.getValue().lastKey(), x);
                } catch (NoSuchElementException ex) {
                    Logs.getInstance().createLog("GraphViewPageAdaptor -- could not retrieve last key of treemap -- " + "entry: " + " -- " + entry.toString());
                }
                LineDataSet set = new LineDataSet(yvals, entry.getKey().toString());
                set.setCircleSize(0f);
                int color = getIndexColor(entry.getKey());
                set.setColor(color);

                // Thicker lines on devices whose isTablet resource is true.
                set.setLineWidth(getResources().getBoolean(R.bool.isTablet) ? 3: 1f);
                set.setDrawValues(false);

                if (highValueIndexes.contains(entry.getKey()))
                    set.setAxisDependency(YAxis.AxisDependency.RIGHT);
                else
                    set.setAxisDependency(YAxis.AxisDependency.LEFT);

                datasets.add(set);
            }
            try {
                // If building the data throws IllegalArgumentException it is only logged, and the
                // chart stays empty after the clear above.
                data = new LineData(xvals, datasets);
                chart.setData(data);
            } catch (IllegalArgumentException ex) {
                Logs.getInstance().createLog("An exception happened when making the data for the chart" + ex.toString());

            }
            Logs.getInstance().createLog("Started customizing the graphs");
            int color= getActivity().getResources().getColor(R.color.graph_views_text_color);

            chart.getAxisLeft().setValueFormatter(new graphValueFormatter());
            chart.getAxisRight().setValueFormatter(new graphValueFormatter());
            chart.getLegend().setEnabled(false);
            chart.setDescription("");
            chart.setDrawGridBackground(false);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.setNoDataText(""); //tell the chart not to draw a 'no data to draw op-schrift'
            chart.getXAxis().setTextSize(tabletLayout ? 14 : 10);
            chart.getXAxis().setGridColor(color);
            chart.getXAxis().setTextColor(color);
            chart.getXAxis().setDrawAxisLine(false);
            chart.getAxisLeft().setTextSize(tabletLayout ? 14 : 10);
            chart.getAxisLeft().setTextColor(color);
            chart.getAxisLeft().setGridColor(color);
            chart.getAxisLeft().setDrawAxisLine(false);
            chart.getAxisLeft().setSpaceTop(50);
            chart.getAxisLeft().setStartAtZero(false);
            chart.getAxisRight().setTextSize(!tabletLayout ? 10 : 14);
            chart.getAxisRight().setTextColor(color);
            chart.getAxisRight().setGridColor(color);
            chart.getAxisRight().setDrawAxisLine(false);

            // The right axis is shown only when a checked parameter is one of the high values.
            if (!containsHighValues())
                chart.getAxisRight().setEnabled(false);
            else
                chart.getAxisRight().setEnabled(true);
            chart.getAxisRight().setSpaceTop(50);
            chart.getAxisRight().setStartAtZero(false);

            chart.setBackground(new RoundedRecangleWithColor(0x10101010));
            chart.setHighlightIndicatorEnabled(false); //only draw position indications when touched
            // Animation time is (datasets / 3 + hours / 10) * 200 ms with integer division; 4
            // parameters over 24 hours give (1 + 2) * 200 = 600 ms.
            chart.animateX((allCharts.size() / 3 + hours / 10) * 200, Easing.EasingOption.Linear);

            chart.notifyDataSetChanged();
            chart.invalidate();


            long mEnd = System.currentTimeMillis();
            // Events are fetched over the snapshot window from onPreExecute; otherwise old event
            // lines are removed.
            if (showEvents) {
                fetchEvents(new Date(totalFrom.getMillis()), totalTo);
            } else {
                XAxis test = chart.getXAxis();
                test.removeAllLimitLines();
            }

            Log.d(TAG, "DEBUG: Logic graph took " + (mEnd - mStart) + " MilliSeconds");
            System.out.println();
        }

        /**
         * Thinning step for the path without resolution support: only every n-th minute slot gets
         * a point, for example every 12th for 24 or 48 hours. Hour counts not listed keep every
         * slot.
         */
        public int getGraphDivedFactor(int hours) {
            switch (hours) {
                case 1:
                    return 1;
                case 3:
                    return 3;
                case 6:
                    return 3;
                case 12:
                    return 6;
                case 24:
                    return 12;
                case 48:
                    return 12;
                default:
                    return 1;
            }
        }

        /**
         * Checks the checked boxes, not the fetched data, so a checked high-value parameter with
         * no data still turns on the right axis.
         */
        public boolean containsHighValues() {
            ArrayList<Integer> indexes = getCheckedBoxes();
            for (Integer i : indexes)
                if (highValueIndexes.contains(i)) {
                    Logs.getInstance().createLog("Found high value index " + i);
                    return true;
                }
            return false;
        }

        /**
         * x above 0 means the values did not reach the first slot. It then schedules another pass
         * by setting the flag and currentXIndex and moving to to the given timestamp minus
         * resolution minutes, but never before from: 12:00 with resolution 3 gives 11:57, or from
         * if that is later. Progress is 100 minus the share of slots still open: x 45 of 180 slots
         * gives 25, so 75 %.
         */
        public void checkForMissingData(DateTime earliestTimeStamp, int x) {
            if (x > 0) {
                statusFetchingMissingData = true;
                currentXIndex = x;
                to = ((earliestTimeStamp.minusMinutes(resolution).isBefore(from))) ? from : earliestTimeStamp.minusMinutes(resolution);
                Float currentProgress = (float) x;
                Float length = (float) xvals.size();
                Double xPercent = (currentProgress / length) * 100.0;
                Integer realPercent = 100 - xPercent.intValue();
                progressBar.setProgress(realPercent);
                percentDone.setText(realPercent.toString() + " %");
            } else {
                statusFetchingMissingData = false;
                progressBar.setProgress(100);
                percentDone.setText("100 %");
            }
        }
    }

    /**
     * Places events on the chart: an event whose minute equals a slot in xvalsDates gets a limit
     * line at that x; later events on the same slot join that slot's list and reuse its
     * limitLinePos. limitLinePos is i, the number of lines this call added before, matching the
     * axis list position because fetchEvents removes all lines first. Events outside the window
     * get no line.
     */
    public void addEventListToChart(ArrayList<Events> eventList) {
        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<DateTime> xValues = new ArrayList<>();
        int i = 0;

        for (Events event : eventList) {
            DateTime eventTime = eventToDateTime(event);
            Logs.getInstance().createLog("found event on time stamp " + eventTime);
            for (DateTime t : xvalsDates)
                if (t.isEqual(eventTime)) {

                    // Slot timestamps are unique minutes, so indexOf returns the matching slot's
                    // position.
                    int index = xvalsDates.indexOf(t);
                    Logs.getInstance().createLog("Found event on time stamp with value " + xvalsDates.indexOf(t) + " and time was " + t.toString());
                    List<Events> events = indexEventMapper.get(index);
                    if (events != null) {
                        int limitLinePos = events.get(0).getLimitLinePos(); //all events inhabit the same line
                        event.setLimitLinePos(limitLinePos);
                        events.add(event); //so that the events can be lumped together
                        // Moves on to the next slot; since slots are unique, this event matches
                        // none of them.
                        continue;
                    }

                    XAxis test = chart.getXAxis();
                    LimitLine ll1 = new LimitLine(index);
                    ll1.setLineColor(EVENT_LINE_COLOUR);
                    ll1.setLineWidth(tabletLayout ? 3f : 1f);
                    ll1.setLabelPosition(LimitLine.LimitLabelPosition.POS_LEFT);

                    test.addLimitLine(ll1);
                    event.setLimitLinePos(i);

                    List<Events> l = new ArrayList<>();
                    l.add(event);
                    indexEventMapper.put(index, l);

                    i++;
                }
        }


        LineDataSet set1 = new LineDataSet(yVals, "events");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Snaps the selected x index to the nearest event slot and collects every event within
     * eventTouchRange of it. A non-empty text replaces any open event dialog, so at most one is
     * shown.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        Logs.getInstance().createLog("Recieved callback from valueselected " + entry.toString() + " And highlight x " + highlight.getXIndex() + " and i was " + dataSetIndex);
        int nearestEventIndex = highlight.getXIndex();
        nearestEventIndex = findnearestEvent(nearestEventIndex);
        Logs.getInstance().createLog("The nearest event was at index " + nearestEventIndex + " and the highlight x was " + highlight.getXIndex());

        String message = MakeStringOfNearestEvents(nearestEventIndex);
        if (!message.isEmpty()) {
            if (eventAlert != null)
                eventAlert.dismiss();
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
            builder.setMessage(message);
            builder.setNegativeButton(LanguageLoaderSingleton.getStringFromLanguage("lng_ok"), null);
            eventAlert = builder.show();
        }
    }

    /**
     * Concatenates the events of the 41 slots from index - 20 to index + 20; for index 100 that is
     * slots 80 to 120, earliest first.
     */
    public String MakeStringOfNearestEvents(int index) {
        String rv = "";
        for (int i = (eventTouchRange * -1); i <= eventTouchRange; i++)
            rv += makeEventString(index + i);
        return rv;
    }

    /**
     * Each event's date and time are joined and parsed as yyMMddHHmmss, then shown as dd/MM/yy
     * HH:mm followed by the text and values, with a blank line between events. A null second value
     * is left out.
     */
    public String makeEventString(int index) {
        List<Events> events = indexEventMapper.get(index);
        String rv = "";
        if (events != null)
            for (Events e : events) {
                DateTime eventTime = DateTime.parse(e.getDate() + e.getTime(), DateTimeFormat.forPattern("yyMMddHHmmss"));
                rv += eventTime.toString(DateTimeFormat.forPattern("dd/MM/yy HH:mm")) + "\n" + e.getEventText() + "  " + e.getFirstValue() + " " + (e.getSecondValue() == null ? "" : e.getSecondValue()) + "\n\n";
            }
        return rv;
    }

    /**
     * Finds the closest slot with events within 20 on each side; 100 marks a side with no event.
     * For touched 50 with events at 53 and 48, ahead is 3 and behind 2, giving 48; a tie goes
     * ahead. With no event on either side the result is 100, above the range, so touched is
     * returned unchanged.
     */
    public int findnearestEvent(int touched) {
        int ahead = 100;
        int behind = 100;
        for (int i = 0; i < eventTouchRange; i++)
            if (indexEventMapper.containsKey(touched + i)) {
                ahead = i;
                break;
            }
        for (int i = 0; i < eventTouchRange; i++)
            if (indexEventMapper.containsKey(touched - i)) {
                behind = i;
                break;
            }
        int res = (ahead > behind) ? (behind * - 1) : ahead;
        return res > eventTouchRange ? touched : (res + touched);
    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Builds one slot per minute from from + 1 up to and including to, filling xvalsDates in
     * parallel. Labels are HH:mm only, so a 48 hour window repeats label text.
     */
    public ArrayList<String> makeXvals() {
        ArrayList<String> xVals = new ArrayList<>();
        xvalsDates = new ArrayList<>();
        for (DateTime counter = new DateTime(from.plusMinutes(1)); counter.isBefore(to.plusMinutes(1)); counter = counter.plusMinutes(1)) {
            xVals.add(counter.toString(DateTimeFormat.forPattern("HH:mm")));
            xvalsDates.add(counter);
        }
        return xVals;
    }

    /**
     * Adds a row per parameter index: a checkbox labelled from the language file with its unit,
     * and a colour picker tinted with the index colour, each followed by a separator line. Both
     * are stored by index for later lookup.
     */
    public void makeCheckBoxes(FragmentActivity act) {
        checkBoxes = new HashMap<>();
        colorPickers = new HashMap<>();
        for (int i = 0; i < indexes.length; i++) {
            LayoutInflater inflater = (LayoutInflater) act
                    .getSystemService(act.LAYOUT_INFLATER_SERVICE);
            View v;
            if (((BaseActivity) getActivity()).showTabletLayout()) {
                v = inflater.inflate(R.layout.tablet_graph_row_parameter, null);
            } else {
                v = inflater.inflate(R.layout.graph_row_parameter, null);
            }
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.graphCheckBox);
            String text = LanguageLoaderSingleton.getStringFromLanguage(indexTextMapper.get(indexes[i]));
            // When the unit lookup gives "null" only the parameter text is shown. Otherwise the
            // text is cut at its first "(" and the unit is added with its own parentheses removed,
            // so "Name (old)" with unit "(u)" becomes "Name  (u)".
            if(LanguageLoaderSingleton.getStringFromLanguage(indexUnitMapper.get(indexes[i])).equalsIgnoreCase("null")){
                checkBox.setText("" + text);
            }else {
                checkBox.setText(""+text.split("\\(")[0] + " (" + LanguageLoaderSingleton.getStringFromLanguage(indexUnitMapper.get(indexes[i])).replace("(", "").replace(")", "") + ")");
            }
            // The saved state is set before the listener is attached, so restoring it does not
            // start a load.
            checkBox.setChecked(getBoxCheckedStatus(indexes[i]));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    App.getApp().trackEvent("User Activity", "Chart Parameter - " + buttonView.getText() + " - " + isChecked);
                    // Saves the state of every box, not only this one, then reloads.
                    setBoxCheckedStatus();
                    resetTimer();
                    checkForUpdate();
                }
            });
            checkBoxes.put(indexes[i], checkBox);
            final View colorPicker = v.findViewById(R.id.colorPicker);
            final int index = indexes[i];
            final Drawable roundbtn = getActivity().getResources().getDrawable(R.drawable.color_picker);
            // MULTIPLY tints the round picker shape with the current colour of the index.
            roundbtn.setColorFilter(getIndexColor(index), PorterDuff.Mode.MULTIPLY);
            colorPicker.setBackground(roundbtn);
            colorPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog opens at the current colour. On OK the colour is stored and the
                    // matching dataset is recoloured; String.format("%d", index) gives the same
                    // label as the index's toString used when the dataset was built.
                    AmbilWarnaDialog diag = new AmbilWarnaDialog(getActivity(), getIndexColor(index), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            roundbtn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            v.setBackground(roundbtn);
                            setIndexColor(index, color);
                            //recolor the matching data set
                            LineData data = (LineData) chart.getLineData();
                            if(data!=null){
                                LineDataSet set = (LineDataSet)chart.getLineData().getDataSetByLabel(String.format("%d", index), true);
                                if(set!=null){
                                    set.setColor(color);
                                chart.invalidate();}
                            }
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {

                        }
                    });
                    diag.show();
                }
            });
            colorPickers.put(indexes[i], colorPicker);

            //create horizontal line
            LinearLayout seperator = new LinearLayout(act);
            // A separator 2 px high with 50 px side margins, all raw pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            params.setMargins(50, 0, 50, 0);
            seperator.setLayoutParams(params);
            seperator.setBackground(getActivity().getResources().getDrawable(R.drawable.graph_index_seperator));
            checkboxLayout.addView(v);
            checkboxLayout.addView(seperator);
        }
    }

    /**
     * Any stored value other than 0 counts as checked; setBoxCheckedStatus writes 1 or 0.
     */
    public boolean getBoxCheckedStatus(int index) {
        int i = SecurePreferences.getIntPreference(getActivity(), "graphCheckBox" + index);
        if (i == 0)
            return false;

        return true;
    }

    /**
     * Writes the current state of every checkbox, so all of them stay in step with the screen.
     */
    public void setBoxCheckedStatus() {
        for (Map.Entry<Integer, CheckBox> ch : checkBoxes.entrySet()) {
            if (ch.getValue().isChecked())
                SecurePreferences.savePreferences(getActivity(), "graphCheckBox" + String.valueOf(ch.getKey()), 1);
            else
                SecurePreferences.savePreferences(getActivity(), "graphCheckBox" + String.valueOf(ch.getKey()), 0);
        }
    }

    /**
     * A stored 0 means no custom colour, so the standard colour is returned; a picked colour whose
     * int value is 0 therefore also reads back as the standard one.
     */
    public int getIndexColor(int index) {
        int i = SecurePreferences.getIntPreference(getActivity(), "graphIndexColor" + index);
        if (i == 0)
            return standardColors[index];
        return i;
    }

    public void setIndexColor(int index, int color) {
        SecurePreferences.savePreferences(getActivity(), "graphIndexColor" + index, color);
    }

    /**
     * The most recent task; checkForUpdate and each chained pass replace it.
     */
    public UpdateChartDataTask asyncTask;

    /**
     * Undoes disableControls: controls come back, the progress display is hidden and controller
     * communication resumes. Every path that ends a load calls this.
     */
    public void enableControls() {
        for (Map.Entry<Integer, CheckBox> ch : checkBoxes.entrySet()) {
            ch.getValue().setEnabled(true);
        }
        progressBar.setVisibility(View.GONE);
        percentDone.setVisibility(View.GONE);
        percentDone.setText("");
        intervals.setEnabled(true);
        if (tabletLayout) {
            eventsList.setOnItemClickListener(eventItemClickedListener);
            showEventsCheckBox.setEnabled(true);
        }
        ControllerConnection.getInstance().pauseCommunication.set(false);

    }

    /**
     * Locks the controls and shows progress at 0 while a load runs, and pauses controller
     * communication until enableControls.
     */
    public void disableControls() {
        for (Map.Entry<Integer, CheckBox> ch : checkBoxes.entrySet()) {
            ch.getValue().setEnabled(false);
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        percentDone.setVisibility(View.VISIBLE);
        percentDone.setText("0");
        intervals.setEnabled(false);
        if (tabletLayout) {
            eventsList.setOnItemClickListener(null);
            showEventsCheckBox.setEnabled(false);
        }
        ControllerConnection.getInstance().pauseCommunication.set(true);


    }

    /**
     * Called from the timer thread; the lock makes it see the latest value written on the UI
     * thread.
     */
    public boolean getUpdateStatus() {
        synchronized (lock) {        //this will prevent the variable to be updated while evaluating it
            return updating;
        }
    }

    public void setUpdateStatus(boolean status) {
        synchronized (lock) {
            updating = status;
        }
    }

    /**
     * Looks up the language text for the key and prefixes a space.
     */
    public String getUnit(String string) { //return the result from lng file
        return " " + LanguageLoaderSingleton.getStringFromLanguage(string);
    }

    //return the amount of hours corresponding to a position on the intervals spinner
    private int getInterval(int position) {
        // Positions 0 to 5 map to 1, 3, 6, 12, 24 and 48 hours; these must match the keys of
        // hourResolutions and the cases of getGraphDivedFactor. Anything else gives 1.
        switch (position) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 6;
            case 3:
                return 12;
            case 4:
                return 24;
            case 5:
                return 48;
            default:
                return 1;
        }
    }

    /**
     * Clears the old events, limit lines and slot map first, so lines added by addEventListToChart
     * start at list position 0. The hour count comes from the spinner. Partial batches go onto the
     * chart as they arrive; the final batch also fills the tablet event list.
     */
    private void fetchEvents(final Date from, final DateTime to) {
        int index = intervals.getSelectedItemPosition();
        int h = getInterval(index);

        //Clear previous events
        eventList.clear();

        chart.getXAxis().removeAllLimitLines();
        indexEventMapper.clear();

        updateEventData = new PopulateChartEventsTask(from, to, h, new PopulateChartEventsTask.PopulateChartEventsTaskListener() {
            @Override
            public void onEventsFetched(ArrayList<Events> events, Date newDate) {
                eventList.addAll(events);

                eventListAdapter.setData(eventList);
                eventListAdapter.notifyDataSetChanged();

                addEventListToChart(events);

            }

            @Override
            public void onProgressUpdated(ArrayList<Events> events) {
                addEventListToChart(events);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        });

        updateEventData.execute();
    }

    /**
     * Flooring to the minute lets the event time equal a slot in xvalsDates, whose entries are
     * whole minutes.
     */
    public DateTime eventToDateTime(Events event) {
        DateTime rv = DateTime.parse(event.getDate() + "-" + event.getTime(), DateTimeFormat.forPattern("yyMMdd-HHmmss"));
        return rv.minuteOfHour().roundFloorCopy();
    }

    /**
     * This method initializes all the different resolution for the important times
     */
    private Map<Integer, Integer> initHourResolutions() {
        // Each supported hour count maps to a resolution of the same value; the map is stored in
        // the field as well as returned.
        hourResolutions = new HashMap<>();

        hourResolutions.put(1, 1); // 1h
        hourResolutions.put(3, 3); // 3h
        hourResolutions.put(6, 6); // 6h
        hourResolutions.put(12, 12); // 12h
        hourResolutions.put(24, 24); // 24h
        hourResolutions.put(48, 48); // 48h

        return hourResolutions;
    }
}
