/*
 * Shows challenge invitations that arrive as Sohu Weibo private messages and lets the user accept
 * or refuse each one. onCreate reads the stored Sohu credentials from the local "sportdb" passport
 * table. If both are non-empty it starts getDataFromNet, which fetches a token and the messages
 * into the shared meses field; its onPostExecute then picks one of four list renderings. Tapping
 * an invitation stores it in selectedMes and runs mailtoAndDel, which replies, deletes the message
 * and refetches meses, then saves a challenge row, starts runactivity, or just redraws.
 */
package mibevio.iloverun;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mibevio.messagemodel.message;
import mibevio.run.SQLite.DatabaseHelper;
import mibevio.weibo.sohuWeibo;

public class SohuDMessageList extends ListActivity {
	private TextView text = null;
	private Button btn = null;
	private SQLiteDatabase db = null;
	private String userName = null;
	private String passWord = null;
	/**
	 * Result of sohuWeibo.getToken: index 0 is a status ("ok", "erro" or "httperro"), and on "ok"
	 * indices 1 and 2 are passed to every later API call.
	 */
	private String[] accessToken = null;
	/**
	 * List positions map one-to-one to indices here when it is non-empty; the error and
	 * placeholder views reset it to an empty list so clicks on their single row are ignored.
	 */
	private List<message> meses = null;
	/**
	 * Passed unchanged to runactivity as "musiclist_id"; it is 1 when the launching intent carries
	 * no value.
	 */
	private int playlist_id;
	/**
	 * Forwarded to runactivity as "runmode" when an accepted challenge starts at once.
	 */
	private static int MODE = 2;
	/**
	 * Kept so mailtoAndDel.onPostExecute can still read the chosen invitation after the refetch
	 * has replaced meses.
	 */
	private message selectedMes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohudmessagelist);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		text = (TextView) findViewById(R.id.titletext);
		btn = (Button) findViewById(R.id.titlebtn);
		text.setText("来自搜狐微博的挑战邀请");
		// The title button does the same as the back key: open selectactivity and close this
		// screen.
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SohuDMessageList.this, selectactivity.class);
				startActivity(intent);
				finish();
			}

		});
		Intent intent = getIntent();
		playlist_id = intent.getIntExtra("musiclist_id", 1);
		DatabaseHelper databasehelper = new DatabaseHelper(this, "sportdb");
		db = databasehelper.getWritableDatabase();
		// Both tables are created if absent, so the passport query below and the later challenge
		// inserts also work on a fresh database.
		db.execSQL("create table if not exists passport(sohuuser String,sohupassword String,renuser String,renpassword String,sinauser String,sinapassword String,user String,password String,back String)");
		db.execSQL("create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)");
		Cursor cursor = db.query("passport", null, null, null, null, null, null);
		// only the first stored account is used
		int flag = 0;
		// flag stays 0 when the table has no rows, which leads to the please-set view.
		while (cursor.moveToNext()) {
			userName = cursor.getString(cursor.getColumnIndexOrThrow("sohuuser"));
			passWord = cursor.getString(cursor.getColumnIndexOrThrow("sohupassword"));
			flag = 1;
			break;
		}
		cursor.close();
		if (flag == 1) {
			// Null columns become "" so the single emptiness check below covers both missing and
			// blank credentials.
			if (userName == null) {

				userName = "";
			}
			if (passWord == null) {

				passWord = "";
			}
			if (userName.equals("") || passWord.equals("")) {
				pleasesetList();
			} else {
				new getDataFromNet().execute(userName, passWord);

			}
		} else {
			pleasesetList();
		}
	}

	/**
	 * Builds one row per message in meses, or a single placeholder row when it is empty. The
	 * string keys are bound to the view ids of sohudmessageitem in the adapter at the end.
	 */
	private void okList() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (meses.size() != 0) {
			for (int i = 0; i < meses.size(); i++) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("dmicon", String.valueOf(R.drawable.icon));
				item.put("dmname", "邀请者：" + meses.get(i).getSenderName());
				// distance and time are cut out of the invitation text
				String content = meses.get(i).getText();
				String distance = textBetween(content, "距离", 3, "时间");
				String time = textBetween(content, "时间", 2, "平均速度");
				item.put("dmdistance", "距离：" + distance);
				item.put("dmtime", "耗时：" + time);
				String date = meses.get(i).getTime();
				// The message time is parsed with English day and month names and a numeric zone
				// offset, then reformatted below in the device's default zone. A parse failure is
				// only printed, leaving da null.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
				Date da = null;
				try {
					da = sdf.parse(date);
				} catch (Exception e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf1 = new SimpleDateFormat(
						"yyyy年MM月dd日 EEE HH:mm:ss");
				sdf1.setTimeZone(TimeZone.getDefault());
				item.put("dmdate", sdf1.format(da));
				list.add(item);
			}
		} else {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("dmname", "还没有人邀请您！");
			list.add(item);
		}

		SimpleAdapter sa = new SimpleAdapter(SohuDMessageList.this, list,
				R.layout.sohudmessageitem, new String[] { "dmicon", "dmname",
						"dmdistance", "dmtime", "dmdate" }, new int[] {
						R.id.dmicon, R.id.dmname, R.id.dmdistance, R.id.dmtime,
						R.id.dmdate });
		setListAdapter(sa);
	}

	/**
	 * Returns the text from offset characters past the first occurrence of start up to the first
	 * occurrence of end, or "" for null content or out-of-order bounds. Example:
	 * textBetween("k=AB: 12;C", "AB", 4, ";") finds "AB" at 2, so begin is 6, and ";" at 8, giving
	 * "12".
	 */
	private static String textBetween(String content, String start,
			int offset, String end) {
		if (content == null) {
			return "";
		}
		int begin = content.indexOf(start) + offset;
		int finish = content.indexOf(end);
		// A missing end makes finish -1 and yields "". finish < begin also covers an end marker
		// that appears before the start.
		if (begin < 0 || finish < begin || begin > content.length()) {
			return "";
		}
		return content.substring(begin, finish);
	}

	/**
	 * Shown when the token status is "erro"; like the two views below, it shows a single string
	 * resource in sohuuseritem and empties meses.
	 */
	private void erroList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("username", SohuDMessageList.this.getString(R.string.usererro));
		list.add(item);
		SimpleAdapter sa = new SimpleAdapter(SohuDMessageList.this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	/**
	 * Shown for "httperro", which the tasks also return on any exception or unknown status.
	 */
	private void httperroList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("username", SohuDMessageList.this.getString(R.string.httperro));
		list.add(item);
		SimpleAdapter sa = new SimpleAdapter(SohuDMessageList.this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	/**
	 * Shown when no stored account exists or its name or password is blank.
	 */
	private void pleasesetList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("username", SohuDMessageList.this.getString(R.string.pleaseset));
		list.add(item);
		SimpleAdapter sa = new SimpleAdapter(SohuDMessageList.this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		super.onListItemClick(l, v, position, id);
		// With an empty meses this ignores the click, which covers every placeholder and error
		// row.
		if (meses.size() != 0) {
			final message mes = meses.get(position);
			selectedMes=mes;
			// The three items of R.array.dialogrecei map by index to action codes "1", "2" and
			// "3". Items 0 and 1 send the same acceptance reply; item 2 sends a refusal, marked
			// ----N---- instead of ----R----.
			new AlertDialog.Builder(SohuDMessageList.this)
					.setTitle(R.string.appname)
					.setIcon(R.drawable.icon)
					.setItems(R.array.dialogrecei,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (which == 0) {
										String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
										// Parameter order for mailtoAndDel: user, password,
										// recipient id, reply body, id of the message to delete,
										// action code.
										new mailtoAndDel()
												.execute(userName, passWord,
														mes.getSenderId(),
														toChallengeStr,
														mes.getId(), "1");
									} else if (which == 1) {
										String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
										new mailtoAndDel()
												.execute(userName, passWord,
														mes.getSenderId(),
														toChallengeStr,
														mes.getId(), "2");
									} else if (which == 2) {
										String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----N----很抱歉，我不能接受您发来的挑战邀请！----来自《我爱跑步》客户端。";
										new mailtoAndDel()
												.execute(userName, passWord,
														mes.getSenderId(),
														toChallengeStr,
														mes.getId(), "3");
									}
								}

							}).setNeutralButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).show();
		}
	}

	/**
	 * Takes user name and password, logs in, and fills meses on success. The returned status
	 * drives which list onPostExecute draws.
	 */
	class getDataFromNet extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		@Override
		protected String doInBackground(String... params) {
			sohuWeibo sohu = new sohuWeibo();
			try {
				accessToken = sohu.getToken(params[0], params[1]);
				if (accessToken[0].equals("ok")) {
					// meses is assigned on the background thread and read only in okList, which
					// runs from onPostExecute.
					meses = sohu.getMes(accessToken[1],accessToken[2]);
					return "ok";
				} else if (accessToken[0].equals("erro")) {
					return "erro";
				} else if (accessToken[0].equals("httperro")) {
					return "httperro";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "httperro";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				okList();
			} else if (result.equals("erro")) {
				erroList();
			} else if (result.equals("httperro")) {
				httperroList();
			}
			// pd is never null here because onPreExecute runs before the background work.
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(SohuDMessageList.this,
					SohuDMessageList.this.getString(R.string.gettingmessa),
					SohuDMessageList.this.getString(R.string.wait), true);
		}
	}

	/**
	 * Replies to the sender, deletes the invitation, refetches messages with a fresh token, and
	 * maps the action code to a result. The refetch comes last so the redrawn list is read after
	 * the reply and delete calls.
	 */
	class mailtoAndDel extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		@Override
		protected String doInBackground(String... params) {
			sohuWeibo sohu = new sohuWeibo();
			try {
				accessToken = sohu.getToken(params[0], params[1]);
				if (accessToken[0].equals("ok")) {
					sohu.mailToFriend(accessToken[1], accessToken[2],params[2], params[3]);
					sohu.delMessage(accessToken[1], accessToken[2], params[4]);
					meses = sohu.getMes(accessToken[1],accessToken[2]);
					// "1" starts the run right away, "2" saves it and refreshes the list, "3" (a
					// refusal) only refreshes the list
					if(params[5].equals("2")){
						return "ok";
					}else if(params[5].equals("1")){
						return "intent";
					}else if(params[5].equals("3")){
						return "refused";
					}
				} else if (accessToken[0].equals("erro")) {
					return "erro";
				} else if (accessToken[0].equals("httperro")) {
					return "httperro";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "httperro";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				// back is the current time in milliseconds and goes into the stored row. In the
				// "intent" branch the same value is also passed to runactivity.
				String back=String.valueOf(System.currentTimeMillis());
				String content = selectedMes.getText();
				// Each offset equals the label's length, plus one extra character after the
				// distance label. The end markers here are longer than in okList.
				String distance = textBetween(content, "距离", 3, "公里时间");
				String chaltime = textBetween(content, "时间", 2, "平均速度");
				String avespeed = textBetween(content, "平均速度", 4, "公里/小时");
				ContentValues cv=new ContentValues();
				cv.put("dist", distance);
				cv.put("time", chaltime);
				cv.put("id", selectedMes.getSenderId());
				cv.put("name", selectedMes.getSenderName());
				cv.put("weiboname", "搜狐微博");
				cv.put("date", selectedMes.getTime());
				cv.put("avespeed", avespeed);
				cv.put("back", back);
				// Only accepted challenges are stored; a refusal never writes a row.
				db.insert("challenge", null, cv);
				selectedMes=null;
				// The list is redrawn from the refetched meses.
				okList();
			} else if (result.equals("erro")) {
				erroList();
			} else if (result.equals("httperro")) {
				httperroList();
			} else if (result.equals("refused")) {
				okList();
			}else if(result.equals("intent")){
				String back=String.valueOf(System.currentTimeMillis());
				String content = selectedMes.getText();
				String distance = textBetween(content, "距离", 3, "公里时间");
				String chaltime = textBetween(content, "时间", 2, "平均速度");
				String avespeed = textBetween(content, "平均速度", 4, "公里/小时");
				ContentValues cv=new ContentValues();
				cv.put("dist", distance);
				cv.put("time", chaltime);
				cv.put("id", selectedMes.getSenderId());
				cv.put("name", selectedMes.getSenderName());
				cv.put("weiboname", "搜狐微博");
				cv.put("date", selectedMes.getTime());
				cv.put("avespeed", avespeed);
				cv.put("back", back);
				db.insert("challenge", null, cv);
				Intent intent = new Intent();
				intent.putExtra("dist", distance);
				intent.putExtra("time", chaltime);
				intent.putExtra("musiclist_id", playlist_id);
				intent.putExtra("runmode", MODE);
				intent.putExtra("name", selectedMes.getSenderName());
				intent.putExtra("id", selectedMes.getSenderId());
				intent.putExtra("weiboname", "搜狐微博");
				intent.putExtra("back", back);
				intent.setClass(SohuDMessageList.this, runactivity.class);
				selectedMes=null;
				startActivity(intent);
				finish();
			}
			// Dismissed on every branch, including after finish() has been called.
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(SohuDMessageList.this,
					SohuDMessageList.this.getString(R.string.dating),
					SohuDMessageList.this.getString(R.string.wait), true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to selectactivity and closes this screen. super.onKeyDown still runs and its
		// result is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(SohuDMessageList.this, selectactivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
