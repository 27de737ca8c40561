/*
 * Keeps one shared SQLite cache of pending install events, each row pairing a package name with an
 * event URL. Callers open the cache, look up a URL by package, delete it by URL, then close the
 * cache.
 */
package c1x.lib.adhive.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheUtil extends SQLiteOpenHelper {

	/**
	 * Created lazily from the application context and reused by every caller.
	 */
	private static CacheUtil instance;
	private SQLiteDatabase database;

	private CacheUtil(Context context) {
		super(context, "adhive_cache.db", null, 1);
	}

	public static synchronized CacheUtil getInstance(Context context) {
		if (instance == null) {
			instance = new CacheUtil(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or uniqueness rule, so a package can have several rows, and a
		// lookup returns only the first of them.
		db.execSQL("CREATE TABLE install_events (package_name TEXT, event_url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openCache() {
		database = getWritableDatabase();
	}

	public void closeCache() {
		close();
	}

	/**
	 * Requires openCache first, because database is null until then. Returns null when no row
	 * matches.
	 */
	public String getInstallEvent(String packageName) {
		try (Cursor cursor = database.rawQuery("SELECT event_url FROM install_events WHERE package_name = ?", new String[] { packageName })) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public void deleteInstallEvent(String eventURL) {
		// Removes every row with this URL, whatever its package.
		database.delete("install_events", "event_url = ?", new String[] { eventURL });
	}
}
