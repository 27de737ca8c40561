/*
 * Turns package install or replace broadcasts and install-referrer broadcasts into
 * conversion-tracking requests sent through EventTrackingTask. For an installed or replaced
 * package, it looks up a cached event URL keyed by a package name from the broadcast UID and sends
 * it. On success, that event is deleted from the cache. The cache is opened before the lookup and
 * closed in either listener callback. For a referrer broadcast, it appends the referrer's
 * key/value pairs and a hashed device id to a fixed tracking URL, then sends it. Both sending
 * paths run only when NetworkUtil reports a network.
 */
package c1x.lib.adhive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import c1x.lib.adhive.dao.interfaces.ConversionEventListener;
import c1x.lib.adhive.threads.EventTrackingTask;
import c1x.lib.adhive.util.CacheUtil;
import c1x.lib.adhive.util.NetworkUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdHiveReceiver extends BroadcastReceiver {

	private static final String TAG = "AdHive Mobile ADS";
	private final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	private final String IN_APP_REDIRECT_BROADCAST = "c1x.lib.adhive.appRedirect";
	private final String APP_INSTALL_BROADCAST = "android.intent.action.PACKAGE_ADDED";
	private final String APP_INSTALL_UPDATED = "android.intent.action.PACKAGE_REPLACED";
	private final String APP_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private CacheUtil cacheUtil;
	private String[] packagesForUid;
	private NetworkUtil networkUtil;
	private Bundle bundle;

	@Override
	public void onReceive(Context context, Intent intent) {
		networkUtil = new NetworkUtil(context);
		String action = intent.getAction();
		
		if (action.equals(APP_INSTALL_BROADCAST) || action.equals(APP_INSTALL_UPDATED)) {

			if (networkUtil.isNetworkAvailable()) {
				try {

					bundle = intent.getExtras();
					// The UID extra identifies the added package, and only the first package name
					// returned for that UID is used as the cache key.
					packagesForUid = context.getPackageManager()
							.getPackagesForUid(
									bundle.getInt(Intent.EXTRA_UID));
					cacheUtil = CacheUtil.getInstance(context);
					cacheUtil.openCache();
					String eventURL = cacheUtil.getInstallEvent(packagesForUid[0]);

					if (eventURL != null) {

						EventTrackingTask trackingTask = new EventTrackingTask(context, new ConversionEventListener() {
							
							@Override
							public void registrationSuccess() {
								Log.d(getClass().getName(), "Conversion tracked " + eventURL);
								// Only a confirmed send removes the cached event, so after a
								// failed send the event stays in the cache.
								cacheUtil.deleteInstallEvent(eventURL);
								cacheUtil.closeCache();
							}
							
							@Override
							public void registrationFailed() {
								// Closing here as well as on success closes the cache opened above
								// whichever way the task ends.
								cacheUtil.closeCache();
							}
						});
						trackingTask.execute(eventURL);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals(CONNECTIVITY_CHANGE)) {

			if (networkUtil.isNetworkAvailable()) {
				// nothing is done when the network becomes available
			}
		} else if (action.equals(APP_INSTALL_REFERRER)) {
			
			// check network availability
			if (networkUtil.isNetworkAvailable())
			{
				// get extras
				Bundle intentExtras = intent.getExtras();
				String referrer = null;
				
				try {
					if (intentExtras != null) {
						referrer = intentExtras.getString("referrer");
						Log.d(TAG, "referrer: " + referrer);
					}
					// parse referral
					if (referrer != null) {
						String[] parameters = referrer.split("&");
						String[] keyValuePair;
						StringBuilder eventUrl = new StringBuilder();
						
						// Every referrer event starts from this fixed conversion URL with goal 0,
						// and each referrer pair is appended after it.
						eventUrl.append("http://ht.adhive.example:8080/health?type=conv&goal=0");

						for (String keyValue : parameters) {
							// A parameter with no '=' gets one appended so the split always yields
							// two elements, and the limit of 2 keeps any later '=' inside the
							// value: 'src' becomes ['src', ''] and 'a=b=c' becomes ['a', 'b=c'].
							keyValuePair = (keyValue.contains("=") ? keyValue : keyValue + "=").split("=", 2);
							// Each side is decoded and then re-encoded, so the referrer's own
							// encoding is normalised before it joins the URL: 'a%20b' decodes to
							// 'a b' and re-encodes as 'a+b'.
							eventUrl.append("&" + URLEncoder.encode(URLDecoder.decode(keyValuePair[0], "UTF-8"), "UTF-8") + "=" + URLEncoder.encode(URLDecoder.decode(keyValuePair[1], "UTF-8"), "UTF-8"));
							Log.d(TAG, "key: " + keyValuePair[0] + " , value: " + keyValuePair[1]);
						}
						
						// append device id
						eventUrl.append("&android_id=" + getDeviceId(context));
						
						Log.d(TAG, "Install Event URL: " + eventUrl.toString());
						
						// send install event
						EventTrackingTask trackingTask = new EventTrackingTask(context, new ConversionEventListener() {
							
							@Override
							public void registrationSuccess() {
								Log.d(TAG, "Install event logged.");
							}
							
							@Override
							public void registrationFailed() {
								Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent.");
							}
						});
						trackingTask.execute(eventUrl.toString());
					}
				} catch (Exception e) {
					// log error
					Log.e(TAG, "Unexpected error caught in INSTALL_REFERRER intent receiver. Install event will not be sent." + e.getMessage());
				}
			} else {
				// network not available, event will not be logged
				Log.e(TAG, "No network for INSTALL_REFERRER intent receiver. Install event will not be sent.");
			}
		}
	}

	private String getDeviceId(Context context) {
		// The raw ANDROID_ID is not sent; its upper-case MD5 hex digest is appended instead.
		return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase();
	}

	private final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF maps a negative byte into 0..255 before hex conversion, so
				// byte -1 gives 'ff' rather than 'ffffffff'.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Left-padding gives each byte exactly two characters, e.g. 0x0a becomes '0a', so
				// a successful digest is 32 characters.
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable.
		return "";
	}
}
