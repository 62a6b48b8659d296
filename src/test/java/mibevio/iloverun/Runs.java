/*
 * Writes one finished run straight into sportdb, as a summary row in main keyed by timetag plus a
 * table of three points, so the screens can be tested without recording a run.
 */
package mibevio.iloverun;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import mibevio.run.SQLite.DatabaseHelper;

/** Test data: recorded runs as runactivity stores them. */
class Runs {

	/** A run's summary row in main and its own table of points, 0.001 degrees apart. */
	static void insertRun(Context context, String timetag, long starttime, double km, long seconds) {
		SQLiteDatabase db = new DatabaseHelper(context, "sportdb").getWritableDatabase();
		// A t tag's points go in a table named by the tag's first 13 characters, which is the name
		// the map extra carries.
		String table = timetag.startsWith("t") ? timetag.substring(0, 13) : timetag;
		db.execSQL("create table " + table + "(tag int,longitude double,latitude double,altitude double,speed float)");
		for (int i = 0; i < 3; i++) {
			ContentValues row = new ContentValues();
			// The first point's tag holds the weight in tenths of a kilogram, so 650 means 65 kg.
			row.put("tag", i == 0 ? 650 : 1);
			row.put("longitude", 116.3 + i * 0.001);
			row.put("latitude", 39.9 + i * 0.001);
			row.put("altitude", 50);
			row.put("speed", 8 + i);
			db.insert(table, null, row);
		}
		ContentValues main = new ContentValues();
		main.put("timetag", timetag);
		main.put("starttime", starttime);
		main.put("allroute", km);
		main.put("alltime", seconds);
		db.insert("main", null, main);
		db.close();
	}
}
