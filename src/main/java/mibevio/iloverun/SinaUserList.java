/*
 * Lists the Sina Weibo users returned by getUsers and sends a challenge invitation to the one
 * tapped. onCreate reads the first passport row for the Sina credentials and, if both are set,
 * starts getFansDataFromNet, which fills accessToken and users off the UI thread before its
 * onPostExecute picks a list builder. onCreate also builds challengeContent from the Str extra.
 * The send task started from onListItemClick reuses accessToken and challengeContent, shows the
 * outcome as a toast and closes the screen.
 */
package mibevio.iloverun;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mibevio.run.SQLite.DatabaseHelper;
import mibevio.usermodel.User;
import mibevio.weibo.sinaWeibo;

public class SinaUserList extends ListActivity {
	/**
	 * Screen width in pixels, passed to UserAdapter.
	 */
	private int screenWidth;

	/**
	 * Filled by getFansDataFromNet; [0] is the status and [1], [2] are the values every Sina call
	 * here takes.
	 */
	private String[] accessToken = null;
	private SQLiteDatabase db = null;
	private String userName = null;
	private String passWord = null;
	/**
	 * Fetched users; rows index into it by position, and each failure builder resets it to empty
	 * so taps on the placeholder row are ignored.
	 */
	private List<User> users = null;
	private TextView text = null;
	private Button btn = null;
	private String challengeContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohuuserlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);

		text = (TextView) findViewById(R.id.titletext);
		text.setText("新浪微博");
		btn = (Button) findViewById(R.id.titlebtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SinaUserList.this.finish();
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		DatabaseHelper databasehelper = new DatabaseHelper(this,// 创建数据库
				"sportdb");
		// Opened readable and, unlike SinaDMessageList, without creating passport, so the query
		// relies on the table already existing.
		db = databasehelper.getReadableDatabase();// 指定数据库为可读

		// Only the first row counts; a missing row or a null or empty user or password shows the
		// setup prompt and skips the network.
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
			if (userName.equals("") || passWord.equals("")) {
				pleasesetList();
			}
			else
			{new getFansDataFromNet().execute(userName, passWord); }
		} else {
			pleasesetList();
		}
		cursor.close();
		
		String challengeStr =getIntent().getStringExtra("Str");  
		// Built after the fetch task starts, but still within onCreate on the UI thread, so it is
		// ready before any tap can send it.
		challengeContent = "$#我爱跑步#$iloverun--快来挑战我的跑步记录吧！--"+challengeStr+"--注：如果您也在使用《我爱跑步》并且准备接受挑战邀请，请不要删除这封私信！";
		
	}

	private void okList() {

		  // A non-empty list uses UserAdapter; otherwise one prompt row is shown with
		  // SimpleAdapter, whose usericon key has no value in the map.
		  if(users.size()!=0)
		  {
			  UserAdapter userAdapter=new UserAdapter(this, users,screenWidth);
			  setListAdapter(userAdapter);
		  }
		  else 
		  {
			  List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			  HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", "您还没有可以邀请的对手！");
				list.add(map);
				SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
						new String[] { "usericon","username"}, new int[] { R.id.usericon,R.id.username });
				setListAdapter(sa);
		  }
	}

	/**
	 * The three failure builders differ only in the string resource shown.
	 */
	private void erroList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.usererro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
				new String[] { "username"}, new int[] { R.id.username });
		setListAdapter(sa);
	}

	private void httperroList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.httperro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list, R.layout.sohuuseritem,
				new String[] { "username"}, new int[] { R.id.username });
		setListAdapter(sa);
	}

	private void pleasesetList() {
		users = new ArrayList<User>();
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
		// Skips taps on the placeholder row.
		if (users.size() != 0) {
			final String selectUserId = users.get(position).getId();
			new AlertDialog.Builder(this).setTitle(R.string.sendchallenge)
					.setItems(R.array.dialogsend,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the first dialog item sends; the others do nothing.
									if (which == 0) {
										// Sent off the UI thread; the toast and finish follow on it.
										new AsyncTask<Void, Void, Integer>() {
											@Override
											protected Integer doInBackground(Void... params) {
												sinaWeibo weibo = new sinaWeibo();
												return weibo.mailToFriend(
														accessToken[1],
														accessToken[2], selectUserId,
														challengeContent);
											}

											@Override
											protected void onPostExecute(Integer status) {
												// A status of 1 from mailToFriend counts as sent and
												// any other value shows the failure toast; the
												// screen closes either way.
												if (status == 1) {
													Toast
															.makeText(SinaUserList.this,
																	R.string.challengeok,
																	Toast.LENGTH_LONG)
															.show();
												} else {
													Toast
															.makeText(SinaUserList.this,
																	R.string.challengeerro,
																	Toast.LENGTH_LONG)
															.show();
												}
												SinaUserList.this.finish();
											}
										}.execute();
									}
								}
							}).show();
		}
	}


	/**
	 * Back closes this screen, and the default handling still runs afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);

	}


	/**
	 * Same flow as getDataFromNet in SinaDMessageList, but an exception here is logged and falls
	 * through to the final httperro return.
	 */
	class getFansDataFromNet extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		@Override
		protected String doInBackground(String... params) {
			sinaWeibo weibo = new sinaWeibo();
			try {
				accessToken=weibo.getToken(params[0],params[1]);
				if(accessToken[0].equals("ok"))
				{
					users = weibo.getUsers(accessToken[1],accessToken[2]);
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
			pd = ProgressDialog.show(SinaUserList.this, getString(R.string.gettingfri),
					getString(R.string.wait), true);
		}
	}
}
