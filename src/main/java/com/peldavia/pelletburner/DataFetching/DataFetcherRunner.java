package com.peldavia.pelletburner.DataFetching;

import com.peldavia.common.logging.Logs;

/**
 * Repeats doFetches on its own thread while the fetcher's run flag is set. The flag is checked
 * only between passes, so a stop takes effect after the current pass.
 */
public abstract class DataFetcherRunner implements Runnable {
	ControllerDataFetcher fetcher;
	
	public DataFetcherRunner(ControllerDataFetcher fetcher) {
		this.fetcher = fetcher;
	}
	
	@Override
	public void run() {
		while (fetcher.isRunFetcher()) {
			Logs.getInstance().createLog("fetcher should run "+fetcher.isRunFetcher());
			doFetches();
		}
	}
	
	
	/**
	 * implement this method to do the fetches from an parent class 
	 */
	abstract void doFetches();
	
	/**
	 * returns true if the communication should pause
	 * @return
	 */
	boolean shouldPauseCommunication() {
		return fetcher.isPauseFetching();
	};
	
	/**
	 * starts the runner
	 */
	public void start() {
		// Each call starts another thread on this same runner.
		new Thread(this).start();
	}
}
