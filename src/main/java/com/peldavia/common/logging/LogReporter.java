/*
 * Batches queued log entries and posts them over HTTP. Producers add LogRequest objects to one
 * static list guarded by the static lock. run loops on its own thread until interrupted, and once
 * more than 11 entries are waiting it drains the whole list and hands the batch to a six-thread
 * pool. Each postLogRunnable encodes its batch as one string and POSTs it to BASE_URL, reporting
 * failures back through Logs.
 */
package com.peldavia.common.logging;

import com.peldavia.common.Constants;

import android.util.Log;

import com.peldavia.common.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class provides functionalities for storing and sending log data to the server.
 */
public class LogReporter implements Runnable {
	/**
	 * Guards logs for every access in this class; because it is public, other code can hold it
	 * too.
	 */
	public static Object lock = new Object();

	private static LinkedList<LogRequest> logs = new LinkedList<LogRequest>();

	// Execution service used to enqueue runnable post runner objects
	// for concurrent execution on seperate threads
	ExecutorService executer;

	// base url we are posting against
	public String BASE_URL = Constants.url("http://logserver.example/analytics/log.php");

	// counts number of enqueued and executed http requests
	int enqueuedPosts = 0;
	static int dequeuedPosts = 0;

	/**
	 * Constructor creates a new logreporter instance and initializes the
	 * executingservice with another 6 threads
	 */
	public LogReporter() {
		executer = Executors.newFixedThreadPool(6);
	}

	public static void addLog(LogRequest log) {
		synchronized (lock) {
			logs.add(log);
		}
	}

	/**
	 * Empties the list in one locked step and returns the entries newest first, since removeLast
	 * takes from the tail: after adding A, B, C the array is [C, B, A].
	 */
	public static LogRequest[] popList() {

		synchronized (lock) {

			LogRequest[] array = new LogRequest[logs.size()];

			for (int i = 0; i < array.length; i++) {
				array[i] = logs.removeLast();
			}

			return array;
		}

	}

	public int getSize() {
		synchronized (lock) {
			return logs.size();
		}
	}

	@Override
	public void run() {
		// A batch is sent only when more than 11 entries are queued, so a batch holds at least 12
		// entries; for example, 12 waiting entries are popped and posted together.
		while (!Thread.currentThread().isInterrupted()) {

			int size = getSize();

			if (size > 11) {

				Log.d("LogReporter", "size of the log queue " + size);

				try {
					sendLog(popList());
				} catch (Exception e) {
					// A failure here is logged through Logs, which can queue a new entry into this
					// same list when uploading is enabled.
					Logs.getInstance().createLog(e.getMessage(),
							TimeUtils.getNow());
				}
			}

		}

	}

	private void sendLog(LogRequest[] array) {
		Runnable postRunner = new postLogRunnable(array);
		executer.execute(postRunner);
		// Prints the count before incrementing it, so the first batch prints 0.
		System.out.println("enqueued " + enqueuedPosts++);
	}

	/**
	 * Class posts a batch of log requests to the server.
	 */
	public class postLogRunnable implements Runnable {

		LogRequest[] array;

		public postLogRunnable(LogRequest[] array) {
			this.array = array;
		}

		@Override
		public void run() {
			try {

				OkHttpClient client = new OkHttpClient();

				String output = makePostDataString(array);

				RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), output);
				Request request = new Request.Builder()
						.url(BASE_URL)
						.method("POST", body)
						.build();

				Response response = client.newCall(request).execute();

				int resCode = response.code();
				response.body().close();

				if (resCode != 200)
					Logs.getInstance().createLog(
							"Could not post logs - Response Code: " + resCode,
							TimeUtils.getNow());

			} catch (Exception e) {
				Logs.getInstance().createLog("Could not post logs - " + e.toString(),
						TimeUtils.getNow());
			}
		}

		/**
		 * Merges each entry's numbered fields into one map, with entry i taking suffix i+1, then
		 * joins them as UTF-8 URL-encoded key=value pairs separated by ampersands; the pair order
		 * follows HashMap iteration, not entry order.
		 */
		public String makePostDataString(LogRequest[] data) throws Exception {
			HashMap<String, String> allData = new HashMap<>();

			for (int i = 0; i < data.length; i++) {
				allData.putAll(data[i].getPostArgs(i + 1));
			}

			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (Map.Entry<String, String> entry : allData.entrySet()) {
				if (first)
					first = false;
				else
					sb.append("&");

				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append(
						"=").append(
						URLEncoder.encode(entry.getValue(), "UTF-8"));
			}

			return sb.toString();
		}
	}
}
