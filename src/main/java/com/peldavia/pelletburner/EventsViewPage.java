/*
 * Shows the controller's event log as a list that grows at both ends. A NewEventsTask asks for
 * events up to the controller's current clock. It runs from onCreate and then every 8 seconds from
 * a handler loop started in onStart, and it either fills the empty list or puts unseen events at
 * the top. Scrolling to the bottom starts an OldEventsTask, which asks from the bottom entry's
 * date and time and appends unseen events. Both tasks take their request key from the shared
 * DataToLoad field and filter results with isDuplicate against the adapter's data. The
 * isCollectingEvents and endOfEvents flags decide when another older page may be requested.
 */
package com.peldavia.pelletburner;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldavia.common.logging.Logs;
import com.peldavia.common.utils.LanguageLoaderSingleton;
import com.peldavia.model.entities.Events;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.core.State;
import com.peldavia.networkingrework.exception.ParseException;
import com.peldavia.pelletburner.adaptors.EventsAdaptor;
import com.peldavia.pelletburner.datamodel.ControllerDataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;

public class EventsViewPage extends BaseActivity implements
		AbsListView.OnScrollListener {
	private ListView listView;
	/**
	 * Replaced with a fresh instance on each bottom-of-list load, because an AsyncTask instance
	 * can be executed only once.
	 */
	public OldEventsTask oldEventsTask = new OldEventsTask();
	/**
	 * Key passed to requestEvents: either the clock's digits joined by a dash, or the bottom
	 * entry's Date and Time joined by a dash. Both the refresh loop and onScroll overwrite it, and
	 * each task reads it only when its background step runs.
	 */
	public String DataToLoad;
	/**
	 * Set once a NewEventsTask finishes while its dialog is showing, so the progress dialog
	 * appears only until the first completed load.
	 */
	public boolean hasLoadedEventsBefore = false;
	public ProgressBar progressBar;
	private EventsAdaptor mAdapter;
	/**
	 * True while an OldEventsTask is running; onScroll starts no other until onPostExecute clears
	 * it, on success or on error.
	 */
	private boolean isCollectingEvents = false;
	/**
	 * Once set, it stays set and stops all further bottom-of-list loads for this activity
	 * instance.
	 */
	private boolean endOfEvents = false;
	LinearLayout main_container;
	// Periodic refresh of the newest events
	private Handler m_handler;
	private Runnable m_handlerTask;
	private TextView txtback, txthelp;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = ((TextView) (v.findViewById(R.id.txtHeaderTop)));
		title.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_screen_events"));

		progressBar = ((ProgressBar) v.findViewById(R.id.progressBar));
		progressBar.setVisibility(ProgressBar.INVISIBLE);

		Events.SetEventImagesFromImagesID();

		// Formats the controller clock and keeps only its digits. A time of 09:05:30 gives the
		// time part "090530", and the date part is built the same way from yy, MM and dd, so the
		// key becomes six digits, a dash, then six digits.
		String Splitted[] = ControllerConnection.getInstance().getControllerClock().getTime().toString(DateTimeFormat.forPattern("yy-MM-dd HH:mm:ss")).split(" ");
		String Date[] = Splitted[0].split("-");
		String Time[] = Splitted[1].split(":");
		String sendDate = "";
		String sendTime = "";
		for (String str : Date) {
			sendDate += str;
		}
		for (String str : Time) {
			sendTime += str;
		}

		DataToLoad = sendDate + "-" + sendTime;

		mAdapter = new EventsAdaptor(this);
		listView = (ListView) v.findViewById(R.id.listView1);

		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(this);

		NewEventsTask ne = new NewEventsTask();
		// First fetch. The runnable in onStart also runs at once, so a new activity starts two
		// NewEventsTasks in a row.
		ne.execute(new ArrayList[0]);

		txtback = ((TextView) v.findViewById(R.id.txtBack));
		txthelp = ((TextView) v.findViewById(R.id.txtHelp));

		txtback.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_button_back"));

		txthelp.setText(LanguageLoaderSingleton
				.getStringFromLanguage("lng_button_help"));

		v.findViewById(R.id.llBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onBackPressed();
					}
				});

	}

	protected View getInflatedView() {
		return ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				showTabletLayout() ? R.layout.tablet_activity_events_view_page
						: R.layout.activity_events_view_page, null, false);

	}

	@Override
	protected void onStart() {
		super.onStart();
		m_handler = new Handler();
		m_handlerTask = new Runnable() {
			@Override
			public void run() {
				Logs.getInstance().createLog("Updating event data");
				String Splitted[] = ControllerConnection.getInstance().getControllerClock().getTime().toString(DateTimeFormat.forPattern("yy-MM-dd HH:mm:ss")).split(" ");
				String Date[] = Splitted[0].split("-");
				String Time[] = Splitted[1].split(":");
				String sendDate = "";
				String sendTime = "";
				for (String str : Date) {
					sendDate += str;
				}
				for (String str : Time) {
					sendTime += str;
				}

				DataToLoad = sendDate + "-" + sendTime;
				NewEventsTask ne = new NewEventsTask();
				ne.execute(new ArrayList[0]);
				// Reposting itself on the same handler repeats the refresh every 8000 ms until
				// onStop removes the callback.
				m_handler.postDelayed(m_handlerTask, 8000);
			}
		};
		// Runs the first refresh immediately on the main thread instead of after the delay.
		m_handlerTask.run();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this the runnable would keep firing and starting network tasks after the
		// activity stops.
		m_handler.removeCallbacks(m_handlerTask);
	}

	/**
	 * Returns true if any entry matches Data on event text, time, date and first value, each
	 * compared by toString. An entry whose comparison throws is logged and counts as no match, and
	 * an empty list gives false.
	 */
	public static boolean isDuplicate(List<Events> ListOfData, Events Data) {
		for (int index = 0; index < ListOfData.size(); index++) {
			try {
				if (ListOfData.get(index).getEventText().toString().equals(Data.getEventText().toString())) {
					if (ListOfData.get(index).getTime().toString().equals(Data.getTime().toString())) {
						if (ListOfData.get(index).getDate().toString().equals(Data.getDate().toString())) {
							if (ListOfData.get(index).getFirstValue().toString().equals(Data.getFirstValue().toString())) {
								return true;
							}
						}
					}
				}
			} catch (Exception ex) {
				Logs.getInstance().createLog("An error happened in the events page during isDuplicate - " + ex.toString());
			}
		}
		return false;
	}

	/**
	 * Fetches the newest events in the background and merges them into the adapter on the UI
	 * thread in onPostExecute.
	 */
	public class NewEventsTask extends AsyncTask<ArrayList<Events>, Void, ArrayList<Events>> {
		ProgressDialog diag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			diag = new ProgressDialog(EventsViewPage.this);
			// A dialog is created on every run but shown only until a load has completed once.
			if (!hasLoadedEventsBefore) {
				diag.show();
			}
		}

		@Override
		protected ArrayList<Events> doInBackground(ArrayList<Events>... params) {
			ArrayList<Events> events = new ArrayList<>(0);
			try {
				// When not connected, returns the model's stored event data directly, with no
				// request and no call to updateEvents.
				if (ControllerConnection.getInstance().getState() != State.CONNECTED) {
					return ControllerDataModel.getInstance().getEventData();
				}
				Set<Events> result = ControllerConnection.getInstance().requestEvents(DataToLoad);

				if (result != null) {
					events.addAll(result);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				// Invalid communication
				e.printStackTrace();
			}

			// Reached on success and also after a caught IOException or ParseException; in the
			// failure case events is still empty, so the model receives an empty list.
			ControllerDataModel.getInstance().updateEvents(events);
			return events;
		}

		@Override
		protected void onPostExecute(ArrayList<Events> ArrayeventsNew) {
			super.onPostExecute(ArrayeventsNew);
			if (diag.isShowing()) {
				diag.dismiss();
				hasLoadedEventsBefore = true;
			}
			// First fill: entries flagged as header go through addSectionHeaderItem, and the rest
			// are inserted at their own index i.
			if (mAdapter.getAllData().size() == 0) {
				for (int i = 0; i < ArrayeventsNew.size(); i++) {
					if (ArrayeventsNew.get(i).getIsHeader()) {
						Logs.getInstance().createLog("Added Header");
						mAdapter.addSectionHeaderItem(ArrayeventsNew.get(i));
					} else {
						Logs.getInstance().createLog("Added New Data");
						mAdapter.addItem(i, ArrayeventsNew.get(i));
					}
				}
			} else {
				ArrayeventsNew.trimToSize();
				for (int i = 0; i < ArrayeventsNew.size(); i++) {
					if (!isDuplicate(mAdapter.getAllData(), ArrayeventsNew.get(i))) {
						Logs.getInstance().createLog("Added New Data");
						((Events) mAdapter.getAllData().get(0)).setIsHeader(false);
						ArrayeventsNew.get(i).setIsHeader(true);
						mAdapter.addItem(0, ArrayeventsNew.get(i));
					}
				}

			}
			
			mAdapter.notifyDataSetChanged();
			listView.invalidate();
		}
	}

	/**
	 * Fetches events from the key set by onScroll and appends unseen ones at the bottom. Failures
	 * come back wrapped in an AsyncTaskResult rather than thrown, so onPostExecute can tell them
	 * apart.
	 */
	public class OldEventsTask extends AsyncTask<ArrayList<Events>, Void, com.peldavia.common.utils.AsyncTaskResult<ArrayList<Events>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(ProgressBar.VISIBLE);
			// Set before the background step starts, so onScroll calls arriving during the request
			// do not start another task.
			isCollectingEvents = true;
		}

		@Override
		protected com.peldavia.common.utils.AsyncTaskResult<ArrayList<Events>> doInBackground(ArrayList<Events>... params) {
			ArrayList<Events> events = new ArrayList<>(0);
			try {
				Set<Events> result = ControllerConnection.getInstance().requestEvents(DataToLoad);
				if (result != null) {
					events.addAll(result);
				}
			} catch (IOException | ParseException e) {

				// Invalid communication
				return new com.peldavia.common.utils.AsyncTaskResult<>(e);
			}
			return new com.peldavia.common.utils.AsyncTaskResult<>(events);
		}
		
		@Override
		protected void onPostExecute(com.peldavia.common.utils.AsyncTaskResult<ArrayList<Events>> result) {
			super.onPostExecute(result);
			if (result.getError() == null) {
				// Success
				result.getResult().trimToSize();
				// Checked before the count is raised. repeatCount counts responses holding exactly
				// one event; after six of those, the next successful response sets endOfEvents and
				// shows the end toast, and its events are still processed below.
				if (repeatCount > 5) {
					endOfEvents = true;
					progressBar.setVisibility(ProgressBar.INVISIBLE);
					Toast.makeText(EventsViewPage.this, LanguageLoaderSingleton.getStringFromLanguage("lng_end_events"), Toast.LENGTH_SHORT).show();
				}
				if(result.getResult().size()==1){
					repeatCount++;
				}
				
				for (int i = 0; i < result.getResult().size(); i++) {
					if (!isDuplicate(mAdapter.getAllData(), result.getResult().get(i))) {
						Logs.getInstance().createLog("Added New Data");
						int idx = mAdapter.getAllData().size();
						// (idx-1)+1 equals idx, the current size, so each unseen event is appended
						// at the end.
						mAdapter.addItem((idx-1)+1, result.getResult().get(i));
						mAdapter.notifyDataSetChanged();
					} 
				}
				isCollectingEvents = false;
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				
				mAdapter.notifyDataSetChanged();
				listView.invalidate();
			} else {
				// On error no events are added, and the flag is cleared so a later scroll can
				// retry.
				result.getError().printStackTrace();
				isCollectingEvents = false;
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				
			}
		}
	}
	

	/**
	 * Never reset, so single-event responses are counted across every older-page load of this
	 * instance.
	 */
	int repeatCount = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load older events once the end of the list is reached
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > 1 && mAdapter.getAllData().size() > 0
				&& !isCollectingEvents
				&& !endOfEvents) {
			// The conditions above allow this only when the list end is visible, there is more
			// than one row, no load is running and the end has not been reached.
			oldEventsTask.cancel(true);

			Events eventLast = mAdapter
					.getItem(mAdapter.getAllData().size() -1);
			// The bottom adapter entry's Date and Time fields become the key, so the next page
			// starts from the last listed event.
			DataToLoad = eventLast.Date + "-" + eventLast.Time;
			oldEventsTask = new OldEventsTask();
			oldEventsTask.execute(new ArrayList[0]);

		}

	}
	// ********* Start Help box Functions*********

	public void showHelpBox(View v) {
		Toast.makeText(this, "Not Implemented", Toast.LENGTH_SHORT).show();
	}

	// ********* End Help box Functions*********

}
