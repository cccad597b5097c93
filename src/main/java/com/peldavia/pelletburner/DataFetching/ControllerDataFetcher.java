package com.peldavia.pelletburner.DataFetching;

import com.peldavia.common.logging.Logs;
import com.peldavia.networkingrework.core.ControllerConnection;
import com.peldavia.networkingrework.exception.ParseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Base for polling the controller. Subclasses supply the runner, and the fetch helpers hand their
 * results to the listener. Parse and IO failures are logged, not thrown, so one failed request
 * does not end the polling loop.
 */
public abstract class ControllerDataFetcher {

	/**
	 * Read and written only through the synchronized accessors below, so a stop from another
	 * thread is seen by the runner thread's loop check.
	 */
	private boolean runFetcher;
	DataFetcherRunner runner;
	boolean pauseFetching;
	public OnDataFetchedListener onDataFetchedListener;

	
	protected synchronized boolean isRunFetcher() {
		return runFetcher;
	}
	
	protected synchronized void setRunFetcher(boolean runFetcher) {
		this.runFetcher = runFetcher;
	}
	
	/**
	 * sets the response listener to the controller data fetcher
	 * @param onDataFetchedListener
	 */
	public void setOnDataFetchedListener(
			OnDataFetchedListener onDataFetchedListener) {
		this.onDataFetchedListener = onDataFetchedListener;
	}
	
	
	/**
	 * starts the data fetching
	 */
	public  void startFetching() {
		// Every call builds a new runner and starts a new thread.
		runner = getRunner();
		// The flag is set before the thread starts so its first loop check sees true; in the other
		// order the loop could exit at once.
		setRunFetcher(true);
		runner.start();
	}
	
	
	/**
	 * implement to get an correct executable runner for the fetcher
	 * @return
	 */
	protected abstract DataFetcherRunner getRunner();
	
	/**
	 * stops the fetching of data
	 */
	public void stopFetching() {
		// Only clears the flag, so the runner thread ends after its current doFetches pass.
		setRunFetcher(false);
	}
	
	/**
	 * returns true if the fetching should pause
	 * @return
	 */
	public boolean isPauseFetching() {
		return pauseFetching;
	}
	/**
	 * sets if the fetche should pause
	 * @param pauseFetching
	 */
	public void setPauseFetching(boolean pauseFetching) {
		this.pauseFetching = pauseFetching;
	}
	
	/**
	 * called from runners to fetch the operation data
	 */
	protected void fetchOperaionData(String values) {
		try {
			Map<String, String> map = ControllerConnection.getInstance().requestOperation(values);
			// The listener is optional. With none set, the request still goes to the controller
			// and its result is dropped.
			if (onDataFetchedListener != null) {
				onDataFetchedListener.onOperationDataFethced(map);
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog(e.toString());
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		} 
		
	}
	
	/**
	 * called from runners to fetch the advanced operation data
	 */
	protected void fetchAdvancedOperaionData(String values) {
		try {
			Map<String, String> map = ControllerConnection.getInstance().requestAdvanced(values);
			if (onDataFetchedListener != null) {
				onDataFetchedListener.onAdvancedOperationDataFethced(map);
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog(e.toString());
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		} 
		
	}

	/**
	 * Reads "prefix.values"; for example prefix "boiler" with values "*" reads "boiler.*". The
	 * prefix is passed back so the listener knows which setup group the map holds.
	 */
	protected void fetchSetupData(String prefix, String values) {
		try {
			Map<String, String> map = ControllerConnection.getInstance().requestRead((prefix+"."+values));
			if (onDataFetchedListener != null) {
				onDataFetchedListener.onSetupValuesFethced(map, prefix);
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog(e.toString());
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		}
	}
	
	/**
	 * fetches the consumption data from the controller
	 * @param values
	 */
	protected void fetchConsumptionData(String values) {
		try {
			Map<String, String> map = ControllerConnection.getInstance().requestConsumption(values);
			if (onDataFetchedListener != null) {
				// The requested parameter is passed back so the listener knows which consumption
				// series the map holds.
				onDataFetchedListener.onConsumptionDataFetched(map,values);
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog(e.toString());
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		}
	}

	/**
	 * fethes the info items form the controller
	 */
	protected void fetchInfoItems() {
		try {
			List<Integer> items = ControllerConnection.getInstance().requestInfo();
			if (onDataFetchedListener != null) {
				onDataFetchedListener.onInfoItemsFetched(items);
			}
		} catch (ParseException e) {
			Logs.getInstance().createLog(e.toString());
		} catch (IOException e) {
			Logs.getInstance().createLog(e.toString());
		}
	}
	
	
	/**
	 * notifies the listener that a all data has been fethced successfully
	 **/
	public void notififyAllDatafethced() {
		if (onDataFetchedListener != null) {
			onDataFetchedListener.onAllValuesFethced();
		}
	}
	
	/**
	 * Blocks the calling thread for time milliseconds. An interrupt ends the sleep early and is
	 * only logged; it does not stop the fetcher.
	 */
	public void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Logs.getInstance().createLog(e.toString());
		}
	}
	
	/**
	 * Callbacks run on the thread that did the fetch, not on the thread that registered the
	 * listener.
	 */
	public interface OnDataFetchedListener {
		/**fired when all generel data has been fethced from the controller */
		public void onAllValuesFethced();
		/**fired when the advanced operation data has been fetched */
		public void onAdvancedOperationDataFethced(Map<String, String> map);
		/**fired when the operation data has been fetched */
		public void onOperationDataFethced(Map<String, String> map);
		/**when the setup data for the paramter specified has been fetched this callback will fire*/
		public void onSetupValuesFethced(Map<String, String> map, String parameter);
		/**when the consumption data for the paramter specified has been fetched this callback will fire*/
		public void onConsumptionDataFetched(Map<String, String> map, String parameter);
		/**when the info items has been fethced from the conroller this method is called **/
		public void onInfoItemsFetched(List items);
		/**when the custom values has been fetched from the controller */
		public void onCustomValuesFethced(Map<String, String> map, String parameter);
		/**when the consumption data has been fetched from the F11 packet from the controler */
		public void onConsumptionDataFetchedFromCustumPacket(Map<String, String> map);
	} 
	
	

}
