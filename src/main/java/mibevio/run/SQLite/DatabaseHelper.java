/*
 * Opens the named SQLite database through SQLiteOpenHelper, which calls onCreate only when the
 * database file is first created.
 */
package mibevio.run.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database (callers pass "sportdb"). It creates table main, which holds one summary
 * row a run; the screens create their other tables themselves.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * With onUpgrade empty, raising this number makes the helper run no schema change at all.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists main(timetag String,starttime long,allroute double,alltime long)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
