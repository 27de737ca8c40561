/*
 * Sends broadcasts to the receiver under Robolectric and routes HTTP traffic to a mock server,
 * then checks which tracking URLs are requested. A referrer broadcast should become a conversion
 * URL only when a network is available. Package added and replaced broadcasts should send the
 * cached URL for that package and remove it only after a successful response.
 */
package c1x.lib.adhive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import c1x.lib.adhive.util.CacheUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AdHiveReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	/**
	 * A single thread means an empty task queued after the AsyncTask can finish only once that
	 * task has run.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();

	@Before
	public void setUp() throws Exception {
		server.start();
		// Routing plain HTTP through the mock server as a proxy lets the fake hosts resolve, and
		// it puts the full absolute URL in each request line.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", "" + server.getPort());
		// AsyncTask work runs on this executor instead of Robolectric's paused default.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	private void send(Intent intent) throws Exception {
		context.sendBroadcast(intent);
		// The first idle delivers the broadcast and queues the task. The empty submit waits for
		// the task's HTTP call, and the second idle runs onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
		background.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String received() throws Exception {
		// Waits up to five seconds and returns the request target, which is the absolute URL
		// because of the proxy setting. On a timeout takeRequest returns null, so the test fails.
		return server.takeRequest(5, TimeUnit.SECONDS).getRequestLine().split(" ")[1];
	}

	private Intent referrer() {
		return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&utm_term=red%20shoes&utm_content=YWI=&flag");
	}

	private Intent installed(String action, String packageName) {
		// Maps a fixed uid to the package so the uid in the intent resolves to that package name.
		shadowOf(context.getPackageManager()).setPackagesForUid(10042, packageName);
		return new Intent(action).putExtra(Intent.EXTRA_UID, 10042);
	}

	private void store(String packageName, String eventURL) {
		// Writes straight through the helper, bypassing openCache, to seed rows before a
		// broadcast.
		CacheUtil.getInstance(context).getWritableDatabase().execSQL("INSERT INTO install_events VALUES (?, ?)", new Object[] { packageName, eventURL });
	}

	@Test
	public void referrerIsSentAsConversionURL() throws Exception {
		server.enqueue(new MockResponse());
		send(referrer());
		// In the expected URL, the referrer's %20 becomes +, an = inside a value becomes %3D, and
		// the bare flag gains an empty value.
		assertEquals("http://ht.adhive.example:8080/health?type=conv&goal=0&utm_source=ads&utm_term=red+shoes&utm_content=YWI%3D&flag="
				+ "&android_id=4032AF8D61035123906E58E067140CC5", received());
	}

	@Test
	public void referrerIsNotSentWithoutNetwork() throws Exception {
		// A null active network makes NetworkUtil report no connectivity.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.enqueue(new MockResponse());
		send(referrer());
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void storedEventIsSentAndDeletedWhenPackageIsAdded() throws Exception {
		store("com.example.shop", "http://ht.adhive.example/1");
		store("com.example.other", "http://ht.adhive.example/2");
		server.enqueue(new MockResponse());
		send(installed(Intent.ACTION_PACKAGE_ADDED, "com.example.shop"));
		assertEquals("http://ht.adhive.example/1", received());
		CacheUtil cache = CacheUtil.getInstance(context);
		cache.openCache();
		assertNull(cache.getInstallEvent("com.example.shop"));
		// Only the added package's row is removed, and the other package's row stays.
		assertEquals("http://ht.adhive.example/2", cache.getInstallEvent("com.example.other"));
		cache.closeCache();
	}

	@Test
	public void failedEventStaysAndIsSentAgainWhenPackageIsReplaced() throws Exception {
		store("com.example.game", "http://ht.adhive.example/3");
		// The first answer fails with 500, so the row should survive for the replace broadcast.
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse());
		send(installed(Intent.ACTION_PACKAGE_ADDED, "com.example.game"));
		send(installed(Intent.ACTION_PACKAGE_REPLACED, "com.example.game"));
		assertEquals("http://ht.adhive.example/3", received());
		assertEquals("http://ht.adhive.example/3", received());
	}
}
