package com.peldavia.pelletburner;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.drawerlayout.widget.DrawerLayout;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.drawerItem;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.adaptors.DrawerListAdapter;
import com.peldavia.pelletburner.utils.CustomButtonRegularSans;
import com.peldavia.pelletburner.utils.LeftSideGridView;
import com.peldavia.pelletburner.utils.RightSideGridView;
import com.peldavia.pelletburner.views.HopperImageView;
import com.peldavia.pelletburner.views.NetworkStateView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {
	TextSwitcher txtInfoMessages;
	TextView txtSubstate;
	TextView txtSubstateCounter;
	LeftSideGridView gridViewLeftIcons;
	RightSideGridView gridViewRightIcons;
	public static Map<String, TextView> zone1ValuesMap;
	public static Map<String, TextView> zone2ValuesMap;
	public static Map<String, TextView> zoneTextMap;
	LinearLayout zoneTableValues;
	ImageView onoff;
	ImageView img_login;
	ImageView img_mail;
	ImageView img_boiler;
	ImageView img_hooper;
	ImageView img_dhw;
	ImageView img_weather;
	ImageView img_weather2;
	ImageView img_suncontrol;
	ImageView img_compustion;
	ImageView img_charts;
	ImageView img_download;
	ImageView img_log;
	ImageView img_system;
	ImageView img_manual;
	ImageView img_screen;
	ImageView img_o2;
	ImageView img_cleaning;
	ImageView img_regulation;
	ImageView img_fan;
	ImageView img_ignition;
	ImageView img_pump;
	ImageView img_update;
	RelativeLayout screen;
	Drawable screenDrawable;
	View alarmLayout;
	private RelativeLayout rootView;
	Typeface myTypeface;
	TextView clock;
	TextView onOffText;

	ArrayList<drawerItem> mDrawerItems;
	private DrawerListAdapter drawerAdapter;

	public CustomButtonRegularSans alarmResetButton;
	public CustomButtonRegularSans warningResetButton;
	public CustomButtonRegularSans warningIgnoreButton;
	public CustomButtonRegularSans pauseVacuumButton;
	private TextView pauseVacuumReadout;
	RelativeLayout mailHolder;
	RelativeLayout loginView;
	RelativeLayout updateAvailableView;
	NetworkStateView networkStateView;
	LinearLayout unstableConnectionWarning;

	TextView mLoginTextView;
	TextView mMailTextView;
	TextView mBoilerTextView;
	TextView mHooperTextView;
	TextView mDhwTextView;
	TextView mWeatherTextView;
	TextView mWeatherTextView2;
	TextView mSunControlTextView;
	TextView mConsumptionTextView;
	TextView mChartsTextView;
	TextView mDownloadTextView;
	TextView mLogTextView;
	TextView mSystemTextView;
	TextView mScreenTextView;
	TextView mManualTextView;
	TextView mWeatherHeaderTextView;

	RelativeLayout mDrawerPane;
	RelativeLayout mProfileBox;

	ListView mDrawerListView;
	ImageButton burger;

	TextView txtDisconnected;


	ImageView boilerImage;
	HopperImageView hopperImage;
	ImageView DHWImage;
	TextView controllerName;

	String cityTemp="";
	String distance="";
	TextView cityTempTxtView;
	TextView boilertempTxt;
	TextView boilertemp;
	TextView boilertempWantedTxt;
	TextView boilertempWantedTemp;
	TextView hoppercontent;
	TextView hoppercontentTxt;
	TextView distanceTxt;

	TextView updateAvailableTxt;
	TextView mStoppedTempTextView;
	ImageView mStopImageView;
	ImageView sunPanel;

	TextView DHWTemp;
	TextView DHWTempTxt;
	TextView DHWTempWanted;

	TextView DHWTempWantedTxt;

	Drawable alarmdarwable;

	ImageView addboiler;
	ImageView addhopper;
	ImageView adddhw;
	ImageView addweather;



	public void init(){
		rootView = (RelativeLayout) findViewById(R.id.root);
		rootView.setBackground(getResources().getDrawable(R.drawable.background_transition));

		if (isTablet) {
			txtDisconnected = (TextView) findViewById(R.id.txt_disconnected);
			txtDisconnected.setText(LanguageLoaderSingleton.getStringFromLanguage("lng_disconnected"));
		}

		networkStateView = (NetworkStateView) findViewById(R.id.network_state);
		if (networkStateView != null){
			networkStateView.setOnClickListener(this);
		}

		mailHolder = (RelativeLayout) findViewById(R.id.linearMail);

		if (ControllerConnection.getInstance() != null && ControllerConnection.getInstance().getController() != null){
			if(ControllerConnection.getInstance().getController().isAccessPoint()){
				mailHolder.setVisibility(View.GONE);
			}else{
				mailHolder.setVisibility(View.VISIBLE);
			}
		} else {
			mailHolder.setVisibility(View.GONE);
		}

		loginView = (RelativeLayout) findViewById(R.id.linearLogin);
		findViewById(R.id.img_login).setOnClickListener(this);

		if (isTablet) {
			updateAvailableView = (RelativeLayout) findViewById(R.id.linear_update_available);
			findViewById(R.id.img_update_available).setOnClickListener(this);
		}

		gridViewLeftIcons = (LeftSideGridView) v.findViewById(R.id.gridView1);
		gridViewRightIcons = (RightSideGridView) v.findViewById(R.id.gridView2);

		zoneTableValues = (LinearLayout) v.findViewById(R.id.zone_outer_ll);
		alarmdarwable = getResources().getDrawable(
				R.drawable.border_alarm);
		screenDrawable = getResources().getDrawable(
				R.drawable.main_panel_warning_transition);
		screen = (RelativeLayout) v.findViewById(R.id.buttons);
		mStopImageView = (ImageView) v.findViewById(R.id.boilerimage);
		mWeatherHeaderTextView = (TextView) v.findViewById(R.id.weather_header);

		mLoginTextView = (TextView) v.findViewById(R.id.txt_login);
		mMailTextView = (TextView) v.findViewById(R.id.txt_mail);
		mBoilerTextView = (TextView) v.findViewById(R.id.txt_boiler);
		mHooperTextView = (TextView) v.findViewById(R.id.txt_hooper);
		mDhwTextView = (TextView) v.findViewById(R.id.txt_dhw);
		mWeatherTextView = (TextView) v.findViewById(R.id.txt_weather);
		mWeatherTextView2 = (TextView) v.findViewById(R.id.txt_weather2);
		mSunControlTextView = (TextView) v.findViewById(R.id.txt_suncontrol);
		mConsumptionTextView = (TextView) v.findViewById(R.id.txt_compustion);
		mChartsTextView = (TextView) v.findViewById(R.id.txt_charts);
		mDownloadTextView = (TextView) v.findViewById(R.id.txt_download);
		mLogTextView = (TextView) v.findViewById(R.id.txt_log);
		mSystemTextView = (TextView) v.findViewById(R.id.txt_system);
		mScreenTextView = (TextView) v.findViewById(R.id.txt_screen);
		mManualTextView = (TextView) v.findViewById(R.id.txt_manual);

		mStoppedTempTextView = (TextView) v.findViewById(R.id.stopped_reached_temp);

		onoff = (ImageView) v.findViewById(R.id.onoff);
		onoff.setOnClickListener(this);

		alarmResetButton = (CustomButtonRegularSans) v.findViewById(R.id.alarm_reset_button);
		warningResetButton = (CustomButtonRegularSans) v.findViewById(R.id.warning_reset_button);
		warningIgnoreButton = (CustomButtonRegularSans) v.findViewById(R.id.warning_ignore_button);
		pauseVacuumButton = (CustomButtonRegularSans) v.findViewById(R.id.vacuum_pause_button);
		pauseVacuumReadout = (TextView) v.findViewById(R.id.vacuum_paused_readout);
		pauseVacuumReadout.setOnClickListener(this);

		controllerName = (TextView) v.findViewById(R.id.controller_name);
		cityTempTxtView=(TextView) v.findViewById(R.id.cityTemp);
		boilertempTxt=(TextView) v.findViewById(R.id.boilertempTxt);
		boilertemp=(TextView) v.findViewById(R.id.boilertemp);
		boilertempWantedTxt=(TextView) v.findViewById(R.id.boilertempWantedTxt);
		boilertempWantedTemp=(TextView) v.findViewById(R.id.boilertempWanted);
		hoppercontent=(TextView) v.findViewById(R.id.content);
		hoppercontentTxt=(TextView) v.findViewById(R.id.contentTxt);
		distanceTxt=(TextView) v.findViewById(R.id.distance);
		DHWTemp=(TextView) v.findViewById(R.id.dhwtemp);
		DHWTempTxt=(TextView) v.findViewById(R.id.dhwtempTxt);
		DHWTempWanted=(TextView) v.findViewById(R.id.dhwtempWanted);
		DHWTempWantedTxt=(TextView) v.findViewById(R.id.dhwtempWantedTxt);
		updateAvailableTxt = (TextView) v.findViewById(R.id.txt_update_available);

		if (showTabletLayout()) {
			boilerImage = (ImageView) v.findViewById(R.id.boilerimage);
			boilerImage.setOnClickListener(this);
			hopperImage = (HopperImageView) v.findViewById(R.id.hopperImage);
			hopperImage.setOnClickListener(this);
			DHWImage = (ImageView) v.findViewById(R.id.DHWImage);
			DHWImage.setOnClickListener(this);
		}

		clock = (TextView) v.findViewById(R.id.clock);
		txtSubstate = (TextView) v.findViewById(R.id.txtSubstate);
		txtSubstateCounter = (TextView) v.findViewById(R.id.txtSubstateCounter);
		txtInfoMessages = (TextSwitcher) v.findViewById(R.id.txtInfoMessages);
		sunPanel = (ImageView) v.findViewById(R.id.sun_panel);

		txtInfoMessages.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {
				LayoutInflater inflaer = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				if (showTabletLayout()){
					TextView infoTxt =  (TextView) inflaer.inflate(R.layout.tablet_infomessage_layout, null);
					infoTxt.setTypeface(myTypeface);
					return infoTxt;
				} else {
					TextView infoTxt = (TextView) inflaer.inflate(R.layout.infomessage_layout, null);
					infoTxt.setTypeface(myTypeface);
					return infoTxt;
				}
			}
		});

		txtInfoMessages.setInAnimation(this, R.anim.abc_fade_in);
		txtInfoMessages.setOutAnimation(this, R.anim.abc_fade_out);

		onOffText =  (TextView) v.findViewById(R.id.on_off_text);

		myTypeface = Typeface.createFromAsset(getAssets(), "OPENSANS-REGULAR.TTF");
		mStoppedTempTextView.setTypeface(myTypeface, Typeface.BOLD);
		txtSubstate.setTypeface(myTypeface, Typeface.BOLD);
		txtSubstateCounter.setTypeface(myTypeface, Typeface.BOLD);

		img_login = (ImageView) v.findViewById(R.id.img_login);
		img_mail = (ImageView) v.findViewById(R.id.img_mail);
		img_boiler = (ImageView) v.findViewById(R.id.img_boiler);
		img_hooper = (ImageView) v.findViewById(R.id.img_hooper);
		img_dhw = (ImageView) v.findViewById(R.id.img_dhw);
		img_weather = (ImageView) v.findViewById(R.id.img_weather);
		img_weather2 = (ImageView) v.findViewById(R.id.img_weather2);
		img_suncontrol = (ImageView) v.findViewById(R.id.img_suncontrol);
		img_compustion = (ImageView) v.findViewById(R.id.img_compustion);
		img_charts = (ImageView) v.findViewById(R.id.img_charts);
		img_download = (ImageView) v.findViewById(R.id.img_download);
		img_log = (ImageView) v.findViewById(R.id.img_log);
		img_system = (ImageView) v.findViewById(R.id.img_system);
		img_screen = (ImageView) v.findViewById(R.id.img_screen);
		img_manual = (ImageView) v.findViewById(R.id.img_manual);


		addboiler = (ImageView) v.findViewById(R.id.addboiler);
		addhopper = (ImageView) v.findViewById(R.id.addhopper);
		adddhw = (ImageView) v.findViewById(R.id.adddhw);
		addweather = (ImageView) v.findViewById(R.id.addweather);

		unstableConnectionWarning = (LinearLayout) findViewById(R.id.unstable_connection_warning);
		unstableConnectionWarning.setOnClickListener(this);

		if(!showTabletLayout()){
			mDrawerListView = (ListView) v.findViewById(R.id.navList);

			img_o2 = new ImageView(this);
			img_o2.setOnClickListener(this);
			img_cleaning = new ImageView(this);
			img_cleaning.setOnClickListener(this);
			img_regulation = new ImageView(this);
			img_regulation.setOnClickListener(this);
			img_fan = new ImageView(this);
			img_fan.setOnClickListener(this);
			img_ignition = new ImageView(this);
			img_ignition.setOnClickListener(this);
			img_pump = new ImageView(this);
			img_pump.setOnClickListener(this);
			img_update = new ImageView(this);
			img_update.setOnClickListener(this);



			burger = (ImageButton) v.findViewById(R.id.burger);


			mDrawerPane = (RelativeLayout) v.findViewById(R.id.drawerPane);
			mProfileBox = (RelativeLayout) v.findViewById(R.id.profileBox);
			mProfileBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawerLayout)v).closeDrawer(mDrawerPane);
				}
			});
			burger.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawerLayout)v).openDrawer(mDrawerPane);
				}
			});

			mDrawerItems = new ArrayList<drawerItem>();
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_mail"), R.drawable.btnmail,img_mail));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_setup_screen_boiler_header"), R.drawable.btn_boiler_rtb,img_boiler));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_hopper"), R.drawable.btnhopper,img_hooper));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_dhw"), R.drawable.btnhwt,img_dhw));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_weather"), R.drawable.btnweather,img_weather));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_sun"), R.drawable.button_solar_heat,img_suncontrol));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_oxygen"), R.drawable.button_o2,img_o2));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_cleaning"), R.drawable.button_cleaning,img_cleaning));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_regulation"), R.drawable.button_regulation,img_regulation));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_fan"), R.drawable.button_fan,img_fan));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_ignition"), R.drawable.button_ignition,img_ignition));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_pump"), R.drawable.button_pump,img_pump));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_consumption"), R.drawable.cascade_btn_barchart,img_compustion));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_charts"), R.drawable.uuntitled,img_charts));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_log"), R.drawable.btnlog,img_log));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_button_system"), R.drawable.btnsystem,img_system));
			mDrawerItems.add(new drawerItem(LanguageLoaderSingleton.getStringFromLanguage("lng_onoff"), R.drawable.button_onoff,onoff));

            drawerAdapter = new DrawerListAdapter(this, mDrawerItems);
			mDrawerListView.setAdapter(drawerAdapter);
			mDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    mDrawerItems.get(i).clickView();
					((DrawerLayout)v).closeDrawer(mDrawerPane);
				}
			});

		}

		alarmLayout = v.findViewById(R.id.alarmView);

		img_login.setOnClickListener(this);
		img_mail.setOnClickListener(this);
		img_boiler.setOnClickListener(this);
		img_hooper.setOnClickListener(this);
		img_dhw.setOnClickListener(this);
		img_weather.setOnClickListener(this);
		img_weather2.setOnClickListener(this);
		img_suncontrol.setOnClickListener(this);
		img_compustion.setOnClickListener(this);
		img_charts.setOnClickListener(this);
		img_download.setOnClickListener(this);
		img_log.setOnClickListener(this);
		img_system.setOnClickListener(this);
		img_screen.setOnClickListener(this);
		img_manual.setOnClickListener(this);
		alarmResetButton.setOnClickListener(this);
		warningResetButton.setOnClickListener(this);
		warningIgnoreButton.setOnClickListener(this);
		pauseVacuumButton.setOnClickListener(this);
		clock.setOnClickListener(this);

		addboiler.setOnClickListener(this);
		addhopper.setOnClickListener(this);
		adddhw.setOnClickListener(this);
		addweather.setOnClickListener(this);
		assignTextViewArrays();
		assignZoneTablesArrays();
	}

	public void assignZoneTablesArrays() {
		zone1ValuesMap = new HashMap<String, TextView>();

		zone1ValuesMap.put("forward_ref", (TextView) v.findViewById(R.id.zone1_text_2));
		zone1ValuesMap.put("forward_temp", (TextView) v.findViewById(R.id.zone1_text_3));
		zone1ValuesMap.put("house_valve_state", (TextView) v.findViewById(R.id.zone1_text_4));
		zone1ValuesMap.put("weather1_out", (TextView) v.findViewById(R.id.zone1_text_5));
		zone1ValuesMap.put("chill_out", (TextView) v.findViewById(R.id.zone1_text_6));

		zone2ValuesMap = new HashMap<String, TextView>();
		zone2ValuesMap.put("forward2_ref", (TextView) v.findViewById(R.id.zone2_text_2));
		zone2ValuesMap.put("forward2_temp", (TextView) v.findViewById(R.id.zone2_text_3));
		zone2ValuesMap.put("house2_valve_state", (TextView) v.findViewById(R.id.zone2_text_4));
		zone2ValuesMap.put("weather2_out", (TextView) v.findViewById(R.id.zone2_text_5));
		zone2ValuesMap.put("chill2_out", (TextView) v.findViewById(R.id.zone2_text_6));

		zoneTextMap = new HashMap<String, TextView>();
		zoneTextMap.put("lng_parameter", (TextView) v.findViewById(R.id.zone_text_1));
		zoneTextMap.put("lng_zone1", (TextView) v.findViewById(R.id.zone1_text_1));
		zoneTextMap.put("lng_zone2", (TextView) v.findViewById(R.id.zone2_text_1));
		zoneTextMap.put("weather_table_wanted_t6", (TextView) v.findViewById(R.id.zone_text_2));
		zoneTextMap.put("weather_table_actual_t6", (TextView) v.findViewById(R.id.zone_text_3));
		zoneTextMap.put("weather_table_valve", (TextView) v.findViewById(R.id.zone_text_4));
		zoneTextMap.put("weather_table_actual_t5", (TextView) v.findViewById(R.id.zone_text_5));
		zoneTextMap.put("lng_weather_calc", (TextView) v.findViewById(R.id.zone_text_6));

	}

}
