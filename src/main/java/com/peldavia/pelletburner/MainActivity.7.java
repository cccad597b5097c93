package com.peldavia.pelletburner;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.CountUpTimer;
import com.peldavia.common.utils.Parameter;
import com.peldavia.common.utils.SecurePreferences;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.pelletburner.DataFetching.ControllerDataFetcher;
import com.peldavia.pelletburner.datamodel.LocalDataModel;
import com.peldavia.pelletburner.model.NetworkState;
import com.peldavia.pelletburner.utils.LeftSideGridView;
import com.peldavia.pelletburner.utils.RightSideGridView;
import com.peldavia.pelletburner.views.NetworkStateView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

public class MainActivity extends BaseActivity implements
		View.OnClickListener, AlarmListener, UpdateDataListener, LanguageChangedListener, ControllerDataFetcher.OnDataFetchedListener {

	int controllerRssi; // The RSSI of the controller connection

	ImageView globeIcon;

	TextView txtSubstate;

	TextSwitcher txtInfoMessages;

	// text view for local weather
	TextView cityTempTxtView;
	// text view for weather header
	TextView mWeatherHeaderTextView, mConsumptionTextView;// text view for consumption

	// text views for clock, stopped temperature and charts
	TextView clock, mStoppedTempTextView, mChartsTextView;

	// text views for boiler
	TextView boilertemp,boilertempWantedTemp,DHWTemp,DHWTempWanted,hoppercontent;

	// text view for login
	TextView mLoginTextView;

	// text views array for left icons
	TextView llabels[],lslabels[],lrlabels[];

	// text views array for middle icons
	TextView mlabels[],mslabels[],mrlabels[];

	// text views array for right icons
	TextView rlabels[],rslabels[],rrlabels[];

	TextView sLabels[];

	TextView [] wLabels, wrLabels;


	// imageview for login icon
	ImageView img_login;
	// imageview for charts icon
	ImageView img_charts;
	// imageview for consumption icon
	ImageView img_compustion;

	LeftSideGridView gridViewLeftIcons;
	RightSideGridView gridViewRightIcons;

	ArrayList<View> viewList = new ArrayList<View>();
	View[] boilerViews, hopperViews, weatherViews, vvbViews;
	private CountUpTimer countUpTimer;
	CountDownTimer countdown;
	Thread BackgroundThread;
	public static Thread graphCleaner;
	String state = "", subState = "", sub_state_sec = "", city = "", cityTemp = "";
	Double consumption = 0.0;
	public List<Integer> infoMessages;

	HashMap<String, String> LeftGridValues;
	NetworkStateView networkStateView;
	NetworkState networkState;

	boolean isCounter = false;

	WifiManager wifimaneger;

	TextView onOffText;
	ImageView onoff;

	public void clearParameterFields() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(TextView s : wLabels) {
					s.setText("");
				}
				for(TextView s : sLabels) {
					s.setText("");
				}
				for(TextView s : wrLabels) {
					s.setText("");
				}
				for(TextView s : lslabels) {
					s.setText("");
				}
				for(TextView s : llabels) {
					s.setText("");
				}
				for(TextView s : lrlabels) {
					s.setText("");
				}
				for(TextView s : mslabels) {
					s.setText("");
				}
				for(TextView s : mlabels) {
					s.setText("");
				}
				for(TextView s : mrlabels) {
					s.setText("");
				}
				for(TextView s : rslabels) {
					s.setText("");
				}
				for(TextView s : rlabels) {
					s.setText("");
				}
				for(TextView s : rrlabels) {
					s.setText("");
				}

				mStoppedTempTextView.setText("");
				txtSubstate.setText("");
				txtInfoMessages.setText("");
				clock.setText("");

				gridViewLeftIcons.clear();
				gridViewRightIcons.clear();

				boilertemp.setText("");
				boilertempWantedTemp.setText("");
				DHWTemp.setText("");
				DHWTempWanted.setText("");
				hoppercontent.setText("");
				cityTempTxtView.setText("");

				state = "";
				subState = "0";
				sub_state_sec = "0";

				if (countdown != null) {
					if (isCounter) {
						countdown.cancel();
						isCounter = false;
					}
				}
				if (countUpTimer != null) {

					countUpTimer.reset();
					countUpTimer.stop();
				}

				txtSubstate.setText("");
				mWeatherHeaderTextView.setText("");
				clock.setText("");
			}
		});
	}

	// Stops all running threads
	public void stopThreads() {

		Logs.getInstance().createLog("Stopping threads");

		if (BackgroundThread != null) {
			BackgroundThread.interrupt();
		}
		if (graphCleaner != null) {
			graphCleaner.interrupt();
		}

		if ( (!isFinishing() || (SecurePreferences.getIntPreference(this, "intended_app_kill") != 0 ))
				&& Logs.reporter != null) {  // stop the log reporter thread
			Logs.setStopLogging(true);
			    Logs.reporter.interrupt();
			    Logs.reporter = null;
		}

		if (ControllerAlarm.alarmThread != null) {
			ControllerAlarm.setAlarm(false);
			ControllerAlarm.alarmThread.interrupt();
		}

	}


	protected void scheduleReLaunchApp(){

		Logs.getInstance().createLog("Scheduling a relaunch of the app");

		Intent mStartActivity = new Intent(this, MainActivity.class);
		int mPendingIntentId = 123456;
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,  PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	}

	public void LogResourceUsage(){

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		final long availableMegs = mi.availMem / 1048576L;
		final long totalMegs = mi.totalMem / 1048576L;
		Double percentAvail = (Long.valueOf(mi.availMem).doubleValue() / Long.valueOf(mi.totalMem).doubleValue())*100;
		Logs.getInstance().createLog("Available MB was ="+availableMegs+" , which is "+percentAvail+"  percentage of the total amount("+totalMegs+") " );
	}

	public String getNoUnitString(String s) {
		String[] split;
		split = s.split("\\(");
		return split[0];
	}
	public void logDeviceInfo(){

		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		float density = displayMetrics.density;

		float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

		Point size = new Point();

		this.getWindowManager().getDefaultDisplay().getSize(size);
		Logs.getInstance().createLog("Device info: \n"
				+ "Display size -- "
				+ size.x+" x "+size.y+"\n"
				+"Density is -- "
				+density+"\n"
				+"dp height is -- "
				+ dpHeight+"\n"
				+"dp width is -- "
				+dpWidth);

	}

	public void assignValuesFromMapToParameter(Map<String, String> source, Map<String, Parameter> paramsMap) {

		for(Map.Entry<String, Parameter> entry :paramsMap.entrySet()){
			String value = source.get(entry.getKey());
			String wantedKey = entry.getValue().getWanted();

			if (value != null) { entry.getValue().setValue(value); }
			if (wantedKey != null) {
				String wantedValue = source.get(wantedKey);
				if (wantedValue != null) {
					entry.getValue().setWantedValue(wantedValue);
				}
			}
		}
	}

	public void assignTextViewArrays() {

		final View
				b1 = v.findViewById(R.id.llBoiler1),
				b2 = v.findViewById(R.id.llBoiler2),
				b3 = v.findViewById(R.id.llBoiler3),
				b4 = v.findViewById(R.id.llBoiler4),
				b5 = v.findViewById(R.id.llBoiler5),
				b6 = v.findViewById(R.id.llBoiler6),
				b7 = v.findViewById(R.id.llBoiler7),
				b8 = v.findViewById(R.id.llBoiler8),
				b9 = v.findViewById(R.id.llBoiler9),
				b10 = v.findViewById(R.id.llBoiler10);
		boilerViews = new View[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b10};

		hopperViews = new View[] {
				v.findViewById(R.id.llHopper1),
				v.findViewById(R.id.llHopper2),
				v.findViewById(R.id.llHopper3),
				v.findViewById(R.id.llHopper4),
				v.findViewById(R.id.llHopper5),
				v.findViewById(R.id.llHopper6),
				v.findViewById(R.id.llHopper7),
				v.findViewById(R.id.llHopper8),
				v.findViewById(R.id.llHopper9),
				v.findViewById(R.id.llHopper10)
		};

		weatherViews = new View[] {
				v.findViewById(R.id.llWeather1),
				v.findViewById(R.id.llWeather2),
				v.findViewById(R.id.llWeather3),
				v.findViewById(R.id.llWeather4),
				v.findViewById(R.id.llWeather5),
		};

		vvbViews = new View[] {
				v.findViewById(R.id.llDHW1),
				v.findViewById(R.id.llDHW2),
				v.findViewById(R.id.llDHW3),
				v.findViewById(R.id.llDHW4),
				v.findViewById(R.id.llDHW5),
				v.findViewById(R.id.llDHW6),
				v.findViewById(R.id.llDHW7),
				v.findViewById(R.id.llDHW8),
				v.findViewById(R.id.llDHW9),
				v.findViewById(R.id.llDHW10)
		};



		wLabels = new TextView[] {
			(TextView) v.findViewById(R.id.weather_label1),
			(TextView) v.findViewById(R.id.weather_label2),
			(TextView) v.findViewById(R.id.weather_label3),
			(TextView) v.findViewById(R.id.weather_label4),
			(TextView) v.findViewById(R.id.weather_label5),
		};

		sLabels =  new TextView[] {
				(TextView) v.findViewById(R.id.w_label1),
				(TextView) v.findViewById(R.id.w_label2),
				(TextView) v.findViewById(R.id.w_label3),
				(TextView) v.findViewById(R.id.w_label4),
				(TextView) v.findViewById(R.id.w_label5),
		};

		wrLabels = new TextView[] {
			(TextView) v.findViewById(R.id.wr_label1),
			(TextView) v.findViewById(R.id.wr_label2),
			(TextView) v.findViewById(R.id.wr_label3),
			(TextView) v.findViewById(R.id.wr_label4),
			(TextView) v.findViewById(R.id.wr_label5),
		};

		llabels = new TextView[] {
			(TextView) v.findViewById(R.id.left_label1),
			(TextView) v.findViewById(R.id.left_label2),
			(TextView) v.findViewById(R.id.left_label3),
			(TextView) v.findViewById(R.id.left_label4),
			(TextView) v.findViewById(R.id.left_label5),
			(TextView) v.findViewById(R.id.left_label6),
			(TextView) v.findViewById(R.id.left_label7),
			(TextView) v.findViewById(R.id.left_label8),
			(TextView) v.findViewById(R.id.left_label9),
			(TextView) v.findViewById(R.id.left_label10),
		};

		lslabels = new TextView[] {
			(TextView) v.findViewById(R.id.l_label1),
			(TextView) v.findViewById(R.id.l_label2),
			(TextView) v.findViewById(R.id.l_label3),
			(TextView) v.findViewById(R.id.l_label4),
			(TextView) v.findViewById(R.id.l_label5),
			(TextView) v.findViewById(R.id.l_label6),
			(TextView) v.findViewById(R.id.l_label7),
			(TextView) v.findViewById(R.id.l_label8),
			(TextView) v.findViewById(R.id.l_label9),
			(TextView) v.findViewById(R.id.l_label10),
		};

		lrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.lr_label1),
			(TextView) v.findViewById(R.id.lr_label2),
			(TextView) v.findViewById(R.id.lr_label3),
			(TextView) v.findViewById(R.id.lr_label4),
			(TextView) v.findViewById(R.id.lr_label5),
			(TextView) v.findViewById(R.id.lr_label6),
			(TextView) v.findViewById(R.id.lr_label7),
			(TextView) v.findViewById(R.id.lr_label8),
			(TextView) v.findViewById(R.id.lr_label9),
			(TextView) v.findViewById(R.id.lr_label10),
		};

		mlabels = new TextView[] {
			(TextView) v.findViewById(R.id.mid_label1),
			(TextView) v.findViewById(R.id.mid_label2),
			(TextView) v.findViewById(R.id.mid_label3),
			(TextView) v.findViewById(R.id.mid_label4),
			(TextView) v.findViewById(R.id.mid_label5),
			(TextView) v.findViewById(R.id.mid_label6),
			(TextView) v.findViewById(R.id.mid_label7),
			(TextView) v.findViewById(R.id.mid_label8),
			(TextView) v.findViewById(R.id.mid_label9),
			(TextView) v.findViewById(R.id.mid_label10),
		};

		mslabels = new TextView[] {
			(TextView) v.findViewById(R.id.m_label1),
			(TextView) v.findViewById(R.id.m_label2),
			(TextView) v.findViewById(R.id.m_label3),
			(TextView) v.findViewById(R.id.m_label4),
			(TextView) v.findViewById(R.id.m_label5),
			(TextView) v.findViewById(R.id.m_label6),
			(TextView) v.findViewById(R.id.m_label7),
			(TextView) v.findViewById(R.id.m_label8),
			(TextView) v.findViewById(R.id.m_label9),
			(TextView) v.findViewById(R.id.m_label10),
		};

		mrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.mr_label1),
			(TextView) v.findViewById(R.id.mr_label2),
			(TextView) v.findViewById(R.id.mr_label3),
			(TextView) v.findViewById(R.id.mr_label4),
			(TextView) v.findViewById(R.id.mr_label5),
			(TextView) v.findViewById(R.id.mr_label6),
			(TextView) v.findViewById(R.id.mr_label7),
			(TextView) v.findViewById(R.id.mr_label8),
			(TextView) v.findViewById(R.id.mr_label9),
			(TextView) v.findViewById(R.id.mr_label10),
		};

		rlabels = new TextView[] {
			(TextView) v.findViewById(R.id.right_label1),
			(TextView) v.findViewById(R.id.right_label2),
			(TextView) v.findViewById(R.id.right_label3),
			(TextView) v.findViewById(R.id.right_label4),
			(TextView) v.findViewById(R.id.right_label5),
			(TextView) v.findViewById(R.id.right_label6),
			(TextView) v.findViewById(R.id.right_label7),
			(TextView) v.findViewById(R.id.right_label8),
			(TextView) v.findViewById(R.id.right_label9),
			(TextView) v.findViewById(R.id.right_label10),
		};

		rslabels = new TextView[] {
			(TextView) v.findViewById(R.id.r_label1),
			(TextView) v.findViewById(R.id.r_label2),
			(TextView) v.findViewById(R.id.r_label3),
			(TextView) v.findViewById(R.id.r_label4),
			(TextView) v.findViewById(R.id.r_label5),
			(TextView) v.findViewById(R.id.r_label6),
			(TextView) v.findViewById(R.id.r_label7),
			(TextView) v.findViewById(R.id.r_label8),
			(TextView) v.findViewById(R.id.r_label9),
			(TextView) v.findViewById(R.id.r_label10),
		};

		rrlabels = new TextView[] {
			(TextView) v.findViewById(R.id.rr_label1),
			(TextView) v.findViewById(R.id.rr_label2),
			(TextView) v.findViewById(R.id.rr_label3),
			(TextView) v.findViewById(R.id.rr_label4),
			(TextView) v.findViewById(R.id.rr_label5),
			(TextView) v.findViewById(R.id.rr_label6),
			(TextView) v.findViewById(R.id.rr_label7),
			(TextView) v.findViewById(R.id.rr_label8),
			(TextView) v.findViewById(R.id.rr_label9),
			(TextView) v.findViewById(R.id.rr_label10),
		};


		for(TextView tw : sLabels){
			tw.setSelected(true);
		}
		for(TextView tw : llabels){
			tw.setSelected(true);
		}
		for(TextView tw : mlabels){
			tw.setSelected(true);
		}
		for(TextView tw : rlabels){
			tw.setSelected(true);
		}

		viewList.add(v.findViewById(R.id.mainContent));
		viewList.add(v.findViewById(R.id.controller_name_holder));
		viewList.add(onoff);
		viewList.add(onOffText);
		viewList.add(mLoginTextView);
		viewList.add(img_login);

		viewList.add(mChartsTextView);
		viewList.add(img_charts);

		viewList.add(mConsumptionTextView);
		viewList.add(img_compustion);

		addclicklistner();

	}



	public void setNetworkIcon() {

		if (ControllerConnection.getInstance().getState() == State.CONNECTED) {
			NetworkState state;
			WifiInfo info = wifimaneger.getConnectionInfo();
			if (info.getSSID().contains("RTB-")) {
				state = NetworkState.build(
						0,
						info.getSSID().replace("\"", ""), info.getRssi());
			}

			else {
				String controllerSsid = LocalDataModel.getInstance().getCurrentControllerNetwork()
						.replace("\"", "");
				state = NetworkState.build(1,
						controllerSsid, controllerRssi);
			}

			if (ControllerConnection.getInstance().connectedOnAppRelay()) {
				globeIcon.setVisibility(View.VISIBLE);
			} else {
				globeIcon.setVisibility(View.INVISIBLE);
			}

			networkState = NetworkState.build(1, "---", controllerRssi);

			if (networkStateView != null) {
				networkStateView.setState(networkState, state);
			}

		}

	}

	public int getWifiStrength() {

		int levels = 5;
		WifiInfo info = wifimaneger.getConnectionInfo();
		int strength = WifiManager.calculateSignalLevel(info.getRssi(), levels);

		return strength;

	}

	@Override
	public void onOperationDataFethced(Map<String, String> operationData) {

	}

	@Override
	public void onAdvancedOperationDataFethced(final Map<String, String> operationData) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				assignValuesFromMapToParameter(operationData, Parameter.weather);
				cityTemp = makeCityString(operationData.get("outdoor_temp"));
				LeftGridValues.put("WeatherData10_2", operationData.get("forward2_temp"));
				city = operationData.get("city");
				ControllerConnection.getInstance().controllerHasInternet = ((city == null) || (city.equals("") == false));
				Parameter wdir = Parameter.weather.get("wind_direction");
				wdir.setValue(makeWindDirection(wdir.getValue()));
				updateView();
			}
		});
	}

	@Override
	public void onConsumptionDataFetched(final Map<String, String> consumptionData, final String timeSpan) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Parameter paramConsump;
				switch (timeSpan) {
					case "total_days":
						paramConsump = Parameter.Hopper.get("consumption_midnight");
						consumption = 0.0;
						if (paramConsump != null) {
							consumption = calculateConsumption(consumptionData.get("total_days"));
							paramConsump.setValue(String.format("%.1f", consumption).replace(",","."));
						}
						break;

					case "total_years":
						paramConsump = Parameter.Hopper.get("consumption_total");
						Double totalConsumption = 0.0;
						if (paramConsump != null) {
							totalConsumption = calculateTotalConsumption(consumptionData.get("total_years"));
							paramConsump.setValue(String.format("%.0f", totalConsumption).replace(",","."));
						}

						break;

					case "dhw_days":
						paramConsump = Parameter.DHW.get("consumption_heat_vvb");
						Double vvbPercent = 0.0;
						if (paramConsump != null) {
							vvbPercent = calculateVvPercent(consumptionData.get("dhw_days"), consumption);
							Double heatPercent = 100 - vvbPercent;
							paramConsump.setValue(
							  String.format("%.0f", heatPercent).replace(",",".") + "/"
							+ String.format("%.0f", vvbPercent).replace(",",".") +  " ");
						}
						break;
				}
				updateView();
			}
		});
	}

	@Override
	public void onConsumptionDataFetchedFromCustumPacket(final Map<String, String> map) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		});
	}

	@Override
	public void onSetupValuesFethced(final Map<String, String> setupData, final String setupPrefix) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}

		});
	}

	@Override
	public void onCustomValuesFethced(Map<String, String> data, String value) {

	}

	@Override
	public void onInfoItemsFetched(final List items) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				infoMessages = items;

				updateView();
			}

		});

	}

	@Override
	public void onAllValuesFethced() {

		Logs.getInstance().createLog("mainview parameters", "--------------------finished fetching----------------");

	}

	protected Double calculateConsumption(String values) {

		DateTime currentTime = controllerClock.getTime();
		int index = currentTime.getDayOfMonth() - 1;

		if (index < 0) {
			index = 31;
		}
		Double value = Double.parseDouble(values.split("\\,")[index]);
		return value;
	}

}
