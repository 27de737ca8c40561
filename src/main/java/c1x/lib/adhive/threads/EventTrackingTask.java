/*
 * Sends one HTTP GET to a conversion URL off the main thread, then reports the outcome to a
 * ConversionEventListener on the main thread.
 */
package c1x.lib.adhive.threads;

import android.content.Context;
import android.os.AsyncTask;

import c1x.lib.adhive.dao.interfaces.ConversionEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class EventTrackingTask extends AsyncTask<String, Void, Boolean> {

	private final ConversionEventListener listener;

	public EventTrackingTask(Context context, ConversionEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Only status 200 counts as success, so any other code, including other 2xx codes,
			// reports failure.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			// Network and URL errors are reported as a failure rather than thrown.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			listener.registrationSuccess();
		} else {
			listener.registrationFailed();
		}
	}
}
