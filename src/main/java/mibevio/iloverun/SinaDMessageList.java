/*
 * Shows the Sina Weibo direct messages that carry running-challenge invitations and lets the user
 * answer one. onCreate reads the stored Sina credentials from the passport table and starts
 * getDataFromNet, which fills accessToken and meses off the UI thread; its onPostExecute then
 * picks one of four list builders. Tapping a message stores it in selectedMes and starts
 * mailtoAndDel, which replies, deletes and re-fetches with the same accessToken, then may save a
 * challenge row and open runactivity. meses, selectedMes and accessToken are shared between the
 * activity and both tasks, so a tap does nothing unless a fetch has left meses non-empty.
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
import mibevio.weibo.sinaWeibo;

public class SinaDMessageList extends ListActivity {
	private TextView text = null;
	private Button btn = null;
	private SQLiteDatabase db = null;

	private String userName = null;
	private String passWord = null;
	private String[] accessToken = null;

	/**
	 * Messages from the last fetch; okList rows index into it by position, and every failure
	 * builder resets it to empty so a tap on their single placeholder row is ignored.
	 */
	private List<message> meses = null;
	/**
	 * Message being answered; kept in a field because mailtoAndDel.onPostExecute reads it after
	 * the dialog has closed, and set back to null once its fields are used.
	 */
	private message selectedMes = null;
	
	/**
	 * Playlist id from the starting intent, default 1, handed on unchanged to runactivity when a
	 * challenge is accepted and run.
	 */
	private int playlist_id;
	/**
	 * Sent to runactivity as the runmode extra.
	 */
	private static int MODE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohudmessagelist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		text = (TextView) findViewById(R.id.titletext);
		btn = (Button) findViewById(R.id.titlebtn);
		text.setText("来自新浪微博的挑战邀请");
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SinaDMessageList.this, selectactivity.class);
				startActivity(intent);
				SinaDMessageList.this.finish();
			}
		});

		playlist_id = getIntent().getIntExtra("musiclist_id", 1);
		DatabaseHelper databasehelper = new DatabaseHelper(this,// 创建数据库
				"sportdb");
		db = databasehelper.getWritableDatabase();// 指定数据库为可写
		// Both tables are created if absent, so the passport query below and the later challenge
		// inserts never meet a missing table.
		db
				.execSQL("create table if not exists passport(sohuuser String,sohupassword String,renuser String,renpassword String,sinauser String,sinapassword String,user String,password String,back String)");
		db
				.execSQL("create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)");

		// Only the first passport row is read; an empty table, or a null or empty Sina user or
		// password, shows the setup prompt instead of contacting the network.
		Cursor cursor = db.query("passport", null, null, null, null, null,
				null);
		if (cursor.moveToNext()) {
			userName = cursor.getString(cursor.getColumnIndexOrThrow("sinauser"));
			passWord = cursor.getString(cursor
					.getColumnIndexOrThrow("sinapassword"));
			if (userName == null) {
				userName = "";
			}
			if (passWord == null) {
				passWord = "";
			}
			if (userName.equals("") || passWord.equals("")) 
			{
				pleasesetList();
			}
			else
			{new getDataFromNet().execute(userName, passWord); 
			}
		} else {
			pleasesetList();
		}
		cursor.close();
	}

	private void okList() {
		// Each message becomes one row keyed to the sohudmessageitem fields; an empty meses gives
		// a single prompt row with only dmname set.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (meses.size() != 0) {
			for (int i = 0; i < meses.size(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("dmicon", String.valueOf(R.drawable.icon));
				map.put("dmname", "邀请者：" + meses.get(i).getSenderName());
				String content = meses.get(i).getText();
				// Distance ends at the first 时间, so any text between the number and that word,
				// such as 公里 in 公里时间, stays in the shown value, while the value saved by
				// mailtoAndDel stops before 公里时间.
				String distance = textBetween(content, "距离", 3, "时间");
				String time = textBetween(content, "时间", 2, "平均速度");
				map.put("dmdistance", "距离：" + distance);
				map.put("dmtime", "耗时：" + time);
				String date = meses.get(i).getTime();
				// The message time is parsed with English day and month names and a numeric zone,
				// then written back out with 年月日 in the device time zone.
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
                Date parsed = null;
                try {
                	parsed = format.parse(date);
                }
               catch (Exception e) {
                   e.printStackTrace();
               }
             SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy年MM月dd日 EEE HH:mm:ss");
             outputFmt.setTimeZone(TimeZone.getDefault());
				map.put("dmdate", outputFmt.format(parsed));
				list.add(map);
			}
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("dmname", "还没有人邀请您！");
			list.add(map);
		}
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohudmessageitem,
				new String[] { "dmicon", "dmname","dmdistance","dmtime","dmdate"}, new int[] {
						 R.id.dmicon,R.id.dmname,R.id.dmdistance,R.id.dmtime,R.id.dmdate});
		setListAdapter(sa);
	}

	/**
	 * Returns the text from offset characters after the first start up to the first end, searched
	 * from the beginning of content; it gives empty for null content, a missing start, or an end
	 * that is missing or sits before that point. offset covers start plus any separator:
	 * textBetween("A:12B", "A", 2, "B") has from 0 and to 4, so it returns "12".
	 */
	private static String textBetween(String content, String start, int offset,
			String end) {
		if (content == null) {
			return "";
		}
		int from = content.indexOf(start);
		int to = content.indexOf(end);
		if (from < 0 || to < from + offset) {
			return "";
		}
		return content.substring(from + offset, to);
	}

	/**
	 * The three failure builders share one shape: they empty meses and show one row under the
	 * username key of sohuuseritem, differing only in the string resource.
	 */
	private void erroList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.usererro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
				new String[] { "username"}, new int[] { R.id.username });
		setListAdapter(sa);
	}

	private void httperroList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.httperro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
				new String[] { "username"}, new int[] { R.id.username });
		setListAdapter(sa);
	}
	
	private void pleasesetList() {
		meses = new ArrayList<message>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.pleaseset));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
				new String[] { "username"}, new int[] { R.id.username });
		setListAdapter(sa);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();// 退出应用程序将数据库关闭
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Placeholder rows exist only when meses is empty, so this skips them.
		if (meses.size() != 0) {
			final message mes = meses.get(position);
			selectedMes = mes;
			new AlertDialog.Builder(this)
			.setTitle(R.string.appname)
			.setIcon(R.drawable.icon)
			.setItems(R.array.dialogrecei,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 accepts and passes "1", which starts a run. Item 1 also
							// accepts but passes "2", which saves it and refreshes the list. Item 2
							// declines with the ----N---- text instead of ----R---- and passes "3",
							// which saves nothing.
							if (which == 0) {
								String toChallengeStr="$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
								// Parameters are user name, password, sender id to reply to, reply
								// text, message id to delete and mode; mailtoAndDel uses the
								// accessToken from the earlier fetch rather than the first two.
								new mailtoAndDel().execute(userName, passWord, mes.getSenderId(), toChallengeStr, mes.getId(),"1");
							} else if (which == 1) {
								String toChallengeStr="$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
								new mailtoAndDel().execute(userName, passWord, mes.getSenderId(), toChallengeStr, mes.getId(),"2");
							}
							else if (which == 2) {
								String toChallengeStr="$#我爱跑步#$#$挑战回复私信$#----N----很抱歉，我不能接受您发来的挑战邀请！----来自《我爱跑步》客户端。";
								new mailtoAndDel().execute(userName, passWord, mes.getSenderId(), toChallengeStr, mes.getId(),"3");
							}
						}
					}).setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
	}
	}
	
	/**
	 * Back opens selectactivity, the same as the title button, and closes this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(SinaDMessageList.this, selectactivity.class);
			startActivity(intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Logs in with the stored credentials and fetches the messages; the result is ok, erro or
	 * httperro, and an exception or unknown status also gives httperro. accessToken[0] holds the
	 * status, and [1] and [2] are passed to every later Sina call.
	 */
	class getDataFromNet extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		@Override
		protected String doInBackground(String... params) {
			sinaWeibo weibo = new sinaWeibo();
			try {
				accessToken=weibo.getToken(params[0],params[1]);
				if(accessToken[0].equals("ok"))
				{
					meses = weibo.getMes(accessToken[1],accessToken[2]);
					return "ok";
				}
				else if(accessToken[0].equals("erro"))
				{
					return "erro";
				}
				else if(accessToken[0].equals("httperro"))
				{
					return "httperro";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "httperro";
			}
			return "httperro";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				okList();
			} else if(result.equals("erro")) {
				erroList();
			}
			else if(result.equals("httperro")) {
				httperroList();
			}
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(SinaDMessageList.this, getString(R.string.gettingmessa),
					getString(R.string.wait), true);
		}
	}

	/**
	 * Replies to the selected sender, deletes the answered message and re-fetches meses, then maps
	 * mode "2" to ok, "1" to intent and "3" to refused; a non-ok token gives its status, and any
	 * other mode or an exception gives httperro.
	 */
	class mailtoAndDel extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		@Override
		protected String doInBackground(String... params) {
			sinaWeibo weibo = new sinaWeibo();
			try {
				if(accessToken[0].equals("ok"))
				{
					weibo.mailToFriend(accessToken[1],accessToken[2],params[2],params[3]);
					weibo.delMessage(accessToken[1],accessToken[2],params[4]);
					// Re-fetched before returning so okList in onPostExecute rebuilds from the
					// server's list after the deletion.
					meses = weibo.getMes(accessToken[1],accessToken[2]);
				
				     if(params[5].equals("2")){
					return "ok";
				     }
				     else if(params[5].equals("1"))
				     {return "intent";
				     }
				     else if(params[5].equals("3"))
				     {return "refused";
				     }
				}
				else if(accessToken[0].equals("erro"))
				{
					return "erro";
				}
				else if(accessToken[0].equals("httperro"))
				{
					return "httperro";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "httperro";
			}
			return "httperro";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
					// back is the current time in milliseconds as text, stored in the row; the
					// intent branch also passes the same value to runactivity with the other row
					// fields.
					String back=String.valueOf(System.currentTimeMillis());
						String content = selectedMes.getText();
						// Speed skips the four characters of 平均速度 and stops at 公里/小时: for
						// "平均速度12公里/小时" from is 0 and to is 6, so substring(4, 6) gives "12".
						String distance = textBetween(content, "距离", 3, "公里时间");
						String time = textBetween(content, "时间", 2, "平均速度");
						String avespeed = textBetween(content, "平均速度", 4, "公里/小时");
						ContentValues cv = new ContentValues();
						cv.put("dist", distance);
						cv.put("time", time);
						cv.put("id", selectedMes.getSenderId());
						cv.put("name", selectedMes.getSenderName());
						cv.put("weiboname", "新浪微博");
						cv.put("date", selectedMes.getTime());
						cv.put("avespeed", avespeed);
						cv.put("back", back);
						db.insert("challenge", null, cv);
						
					// Cleared only after every field has been copied into the row.
					selectedMes=null;
					okList();
			} else if(result.equals("erro")) {
				erroList();
			}
			else if(result.equals("httperro")) {
				httperroList();
			}
			else if(result.equals("refused")) {
				// A refusal saves nothing and only redraws the list.
				okList();
			}
			else if(result.equals("intent"))
			{String back=String.valueOf(System.currentTimeMillis());
			
			String content = selectedMes.getText();
			String distance = textBetween(content, "距离", 3, "公里时间");
			String time = textBetween(content, "时间", 2, "平均速度");
			String avespeed = textBetween(content, "平均速度", 4, "公里/小时");
			ContentValues cv = new ContentValues();
			cv.put("dist", distance);
			cv.put("time", time);
			cv.put("id", selectedMes.getSenderId());
			cv.put("name", selectedMes.getSenderName());
			cv.put("weiboname", "新浪微博");
			cv.put("date", selectedMes.getTime());
			cv.put("avespeed", avespeed);
			cv.put("back", back);
			db.insert("challenge", null, cv);
			Intent intent = new Intent();
			intent.putExtra("dist", distance);
			intent.putExtra("time", time);
			intent.putExtra("musiclist_id", playlist_id);
			intent.putExtra("runmode",MODE);
			intent.putExtra("name", selectedMes.getSenderName());
			intent.putExtra("id", selectedMes.getSenderId());
			intent.putExtra("weiboname", "新浪微博");
			intent.putExtra("back", back);
			intent.setClass(SinaDMessageList.this, runactivity.class);
			selectedMes=null;
			startActivity(intent);
			SinaDMessageList.this.finish();
			}
			// Reached on every branch, including after finish() in the intent branch.
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(SinaDMessageList.this, getString(R.string.dating),
					getString(R.string.wait), true);
		}
	}
}
