/*
 * Shows the saved summary of one finished run and offers actions on it. onCreate reads the run's
 * row from table main and the speed rows from the run's own table, then builds the shown strings
 * (distance, time, average speed and calories) into fields. The challenge dialog and the share
 * listeners reuse those strings. Sharing does its network work in publishTask off the main thread.
 * Deleting removes the run's data and returns to runresult. The database handle opened in onCreate
 * is shared by every listener until onDestroy closes it.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import mibevio.run.SQLite.DatabaseHelper;
import mibevio.weibo.sinaWeibo;
import mibevio.weibo.sohuWeibo;
import mibevio.weibo.wangyiWeibo;

/**
 * One run's detail. The extra "one" is the run's timetag, as table main stores it. The run's own
 * table is named like the timetag, but a challenge run's ("t" + stamp + "c" + seconds + "i" + id +
 * "n" + site + "s1u" + name) only by its "t" and twelve-digit stamp, as runactivity names it.
 */
public class resultitem extends Activity {
	/**
	 * Opened in onCreate and closed in onDestroy; every listener and publishTask's caller use this
	 * one handle.
	 */
	private SQLiteDatabase db = null;
	private String timetag;
	private String tableName;
	/**
	 * kmStr, timeStr, aveStr and calorieStr are set once in onCreate and are read later by the
	 * click listeners.
	 */
	private String kmStr;
	private String timeStr;
	private String aveStr;
	private String calorieStr;

	static {
		// A static initializer, so it runs once when the class is first loaded, before any
		// instance is created.
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.33");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resultitem);

		timetag = getIntent().getStringExtra("one");
		// For a challenge tag "t201201011230c1800i5n0s1uabc" this gives "t201201011230", the first
		// 13 characters; any other tag is used as it stands.
		tableName = timetag.startsWith("t") ? timetag.substring(0, 13) : timetag;

		DatabaseHelper databasehelper = new DatabaseHelper(this, "sportdb");
		db = databasehelper.getWritableDatabase();
		// Creating passport here means sharelistener's query finds the table even on a fresh
		// database; the statement does nothing if the table already exists.
		db.execSQL("create table if not exists passport(sohuuser String,sohupassword String,renuser String,renpassword String,sinauser String,sinapassword String,user String,password String,back String)");

		// These stay 0 when main has no row for the tag, so the screen then shows zero values
		// instead of failing.
		long starttime = 0;
		double allroute = 0;
		long alltime = 0;
		Cursor cursor = db.query("main", null, "timetag=?", new String[] { timetag }, null, null, null);
		if (cursor.moveToFirst()) {
			starttime = cursor.getLong(cursor.getColumnIndexOrThrow("starttime"));
			allroute = cursor.getDouble(cursor.getColumnIndexOrThrow("allroute"));
			alltime = cursor.getLong(cursor.getColumnIndexOrThrow("alltime"));
		}
		cursor.close();

		// The first row's tag is the weight in kg times 10; the speeds are the rows' own.
		float weight = 0;
		float maxSpeed = 0;
		float minSpeed = 0;
		// The table name is joined into the SQL text because table names cannot be bound as "?"
		// arguments.
		cursor = db.rawQuery("select tag,speed from " + tableName, null);
		if (cursor.moveToFirst()) {
			weight = cursor.getInt(0) / 10f;
			// Max and min both start from the first row's speed, so a single-row table shows that
			// speed for both; an empty table leaves weight and both speeds at 0.
			maxSpeed = cursor.getFloat(1);
			minSpeed = maxSpeed;
			while (cursor.moveToNext()) {
				maxSpeed = Math.max(maxSpeed, cursor.getFloat(1));
				minSpeed = Math.min(minSpeed, cursor.getFloat(1));
			}
		}
		cursor.close();

		NumberFormat twoDecimals = new DecimalFormat("0.00");
		NumberFormat oneDecimal = new DecimalFormat("0.0");
		kmStr = twoDecimals.format(allroute);
		// alltime is in seconds; 3725 gives 01:02:05.
		timeStr = String.format("%02d:%02d:%02d", alltime / 3600, alltime % 3600 / 60, alltime % 60);
		// This gives kilometres per hour: 5 km in 1800 s gives 5 × 3600 / 1800 = 10.0. A zero time
		// shows 0.0 instead of dividing by zero.
		aveStr = oneDecimal.format(alltime > 0 ? allroute * 3600 / alltime : 0);
		// For example, 65 kg over 5 km gives 65 × 5 × 1.036 = 336.7.
		calorieStr = oneDecimal.format(weight * allroute * 1.036);
		// The date part of the pattern comes from a string resource, so its layout follows the
		// app's locale resources.
		SimpleDateFormat dateformat = new SimpleDateFormat(getString(R.string.datepartern) + " HH:mm:ss");
		dateformat.setTimeZone(TimeZone.getDefault());

		((TextView) findViewById(R.id.datetext)).setText(dateformat.format(new Date(starttime)));
		((TextView) findViewById(R.id.resultroute)).setText(getString(R.string.distance) + "：" + kmStr + getString(R.string.km));
		((TextView) findViewById(R.id.resulttime)).setText(getString(R.string.time) + "：" + timeStr);
		((TextView) findViewById(R.id.heatcalorie)).setText(getString(R.string.calorie) + "：" + calorieStr);
		((TextView) findViewById(R.id.resultavespeed)).setText(getString(R.string.avespeed) + "：" + aveStr + "公里/小时");
		((TextView) findViewById(R.id.resultmaxspeed)).setText(getString(R.string.maxspeed) + "：" + oneDecimal.format(maxSpeed) + "公里/小时");
		((TextView) findViewById(R.id.resultminspeed)).setText(getString(R.string.minspeed) + "：" + oneDecimal.format(minSpeed) + "公里/小时");
		TextView challengetext = (TextView) findViewById(R.id.challengetext);
		// For non-challenge runs challengetext keeps whatever the layout gives it.
		if (timetag.startsWith("t")) {
			// Judged as runresult judges it: the run beats the challenge when it took no longer.
			long challengetime = Long.valueOf(timetag.substring(timetag.indexOf("c") + 1, timetag.indexOf("i")));
			challengetext.setText(challengetime >= alltime ? "挑战成功！" : "挑战失败！");
		}

		((Button) findViewById(R.id.btnmap)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// map receives the table name, not the timetag, because the route points live in
				// that table.
				intent.putExtra("map", tableName);
				intent.setClass(resultitem.this, map.class);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.btnchallenge)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(resultitem.this).setTitle(R.string.selectweibo)
						.setItems(R.array.dialogweibo, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Indexed by the dialog's which, so this order must match the
								// order of the items in R.array.dialogweibo.
								Class<?>[] lists = { SohuUserList.class, WangyiUserList.class, SinaUserList.class };
								// The message lists and runactivity read the figures back out of
								// this form.
								Intent intent = new Intent();
								intent.putExtra("Str", "距离：" + kmStr + "公里时间" + timeStr + "平均速度" + aveStr + "公里/小时");
								intent.setClass(resultitem.this, lists[which]);
								startActivity(intent);
							}
						}).show();
			}
		});
		((Button) findViewById(R.id.btnsohu)).setOnClickListener(new sharelistener(0));
		((Button) findViewById(R.id.btnwangyi)).setOnClickListener(new sharelistener(1));
		((Button) findViewById(R.id.btnsina)).setOnClickListener(new sharelistener(2));
		((Button) findViewById(R.id.btndel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The points table is dropped by its possibly shortened name, while the main row
				// is matched by the full timetag; both are needed to remove the run completely.
				db.execSQL("drop table if exists " + tableName);
				db.delete("main", "timetag=?", new String[] { timetag });
				toRunresult();
			}
		});
		((Button) findViewById(R.id.btnback)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toRunresult();
			}
		});
	}

	/**
	 * Finishing after the start keeps Back from returning to a run that may just have been
	 * deleted.
	 */
	private void toRunresult() {
		Intent intent = new Intent();
		intent.setClass(resultitem.this, runresult.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Publishes the run on one weibo (0 Sohu, 1 NetEase, 2 Sina) with the account stored in table
	 * passport.
	 */
	class sharelistener implements View.OnClickListener {
		private int site;

		sharelistener(int site) {
			this.site = site;
		}

		public void onClick(View v) {
			// Indexed by site; site 1 reads the plain "user" and "password" columns of passport.
			String[][] columns = { { "sohuuser", "sohupassword" }, { "user", "password" }, { "sinauser", "sinapassword" } };
			String user = null;
			String password = null;
			Cursor cursor = db.query("passport", null, null, null, null, null, null);
			// Only the first passport row is read; with no rows, user and password stay null and
			// the toast below is shown.
			if (cursor.moveToNext()) {
				user = cursor.getString(cursor.getColumnIndexOrThrow(columns[site][0]));
				password = cursor.getString(cursor.getColumnIndexOrThrow(columns[site][1]));
			}
			cursor.close();
			if (user == null || password == null || user.equals("") || password.equals("")) {
				Toast.makeText(resultitem.this, R.string.pleaseset, Toast.LENGTH_LONG).show();
				return;
			}
			String content = "我刚刚用《我爱跑步》跑了" + kmStr + "公里，用时" + timeStr + "，平均速度" + aveStr
					+ "公里/小时，消耗" + calorieStr + "卡路里！";
			// The parameters are positional: publishTask reads the site as params[0], the account
			// as [1] and [2], and the text as [3].
			new publishTask().execute(String.valueOf(site), user, password, content);
		}
	}

	class publishTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String[] tokens;
				if (params[0].equals("0")) {
					sohuWeibo weibo = new sohuWeibo();
					tokens = weibo.getToken(params[1], params[2]);
					if (tokens[0].equals("ok"))
						return weibo.publishBlogWithoutPic(tokens[1], tokens[2], params[3]);
				} else if (params[0].equals("1")) {
					wangyiWeibo weibo = new wangyiWeibo();
					tokens = weibo.getToken(params[1], params[2]);
					if (tokens[0].equals("ok"))
						return weibo.publishBlogWithoutPic(tokens[1], tokens[2], params[3]);
				} else {
					sinaWeibo weibo = new sinaWeibo();
					tokens = weibo.getToken(params[1], params[2]);
					if (tokens[0].equals("ok"))
						return weibo.publishBlogWithoutPic(tokens[1], tokens[2], params[3]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only a publish result of exactly 1 counts as success; any other value shows the
			// error text.
			Toast.makeText(resultitem.this, result == 1 ? R.string.blog : R.string.blogerro, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handle is closed here, so no listener may run after the activity is destroyed.
		db.close();
		// The ad view's cleanup is wrapped in try so that a failure there does not escape
		// onDestroy after the database is already closed.
		try {
			AdView adView = (AdView) findViewById(R.id.resultitemad);
			if (adView != null) {
				adView.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
