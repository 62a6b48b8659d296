/*
 * Lists friends fetched through wangyiWeibo so the user can send one of them a running-challenge
 * private message. onCreate reads the stored credentials from the first row of the passport table.
 * With both values present it starts getFansDataFromNet; otherwise it shows a single placeholder
 * row. The background task fills the accessToken and users fields, and its status string picks
 * which list builder runs on the UI thread. Tapping a row uses accessToken, that row's screen name
 * and challengeContent to send the message in a second background task, which then shows a toast
 * and finishes.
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
import mibevio.weibo.wangyiWeibo;

/**
 * 网易微薄朋友列表
 */
public class WangyiUserList extends ListActivity {

	private int screenWidth;
	/**
	 * Filled by getFansDataFromNet. Element 0 is a status word compared with "ok", "erro" and
	 * "httperro". Elements 1 and 2 are passed unchanged to both getUsers and mailToFriend.
	 */
	private String[] accessToken = null;
	private SQLiteDatabase db = null;
	private String userName = null;
	private String passWord = null;
	/**
	 * Holds the list rows when the fetch succeeded. Every failure or placeholder path sets it to
	 * an empty list, and that empty list is what makes onListItemClick ignore taps on message
	 * rows.
	 */
	private List<User> users = null;
	private TextView text = null;
	private Button btn = null;
	/**
	 * The message body sent to the chosen friend. It is built at the end of onCreate, after the
	 * fetch has started but before any row can be tapped.
	 */
	private String challengeContent = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohuuserlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		text = (TextView) findViewById(R.id.titletext);
		text.setText("网易微博");
		btn = (Button) findViewById(R.id.titlebtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Passed to UserAdapter when the friend rows are built.
		screenWidth = dm.widthPixels;
		DatabaseHelper databasehelper = new DatabaseHelper(this, "sportdb");
		db = databasehelper.getReadableDatabase();
		Cursor cursor = db.query("passport", null, null, null, null, null,
				null);
		// Only the first stored row is read. A missing row, or a null or empty user or password,
		// shows the "please set" row and never touches the network.
		if (cursor.moveToNext()) {
			userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
			passWord = cursor.getString(cursor
					.getColumnIndexOrThrow("password"));
			if (userName == null)
				userName = "";
			if (passWord == null)
				passWord = "";
			if (userName.equals("") || passWord.equals(""))
				pleasesetList();
			else {
				new getFansDataFromNet().execute(userName, passWord);
			}

		} else {
			pleasesetList();
		}
		cursor.close();
		// The Str extra is spliced into the text as is, so an absent extra becomes the word "null"
		// through string concatenation.
		String challengeStr = getIntent().getStringExtra("Str");
		challengeContent = "$#我爱跑步#$iloverun--快来挑战我的跑步记录吧！--"
				+ challengeStr
				+ "--注：如果您也在使用《我爱跑步》并且准备接受挑战邀请，请不要删除这封私信！";
	}

	/**
	 * Runs login and the friend fetch off the UI thread. The outcome reaches onPostExecute as a
	 * status string, not as an exception.
	 */
	class getFansDataFromNet extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog progressDialog = null;

		@Override
		protected String doInBackground(String... params) {

			wangyiWeibo weibo = new wangyiWeibo();
			try {
				accessToken = weibo.getToken(params[0], params[1]);
				if (accessToken[0].equals("ok")) {
					users = weibo.getUsers(accessToken[1], accessToken[2]);
					return "ok";
				}
				else if (accessToken[0].equals("erro")) {
					// the list is built in onPostExecute on the UI thread
					return "erro";
				}else if(accessToken[0].equals("httperro")){
					return "httperro";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when the weibo calls throw, or when the status word is none of the three
			// checked, so both cases show the network-error row.
			return "httperro";
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground only ever returns these three strings. The progress dialog opened in
			// onPreExecute is dismissed after the adapter has been set.
			if (result.equals("ok"))
				okList();
			else if (result.equals("erro"))
				erroList();
			else if (result.equals("httperro"))
				httperroList();
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(WangyiUserList.this,
					getString(R.string.gettingfri), getString(R.string.wait),
					true);
		}

	}

	/**
	 * When friends exist, UserAdapter renders them. An empty friend list shows one text row
	 * instead, and because users is then empty, taps on that row do nothing.
	 */
	private void okList() {
		if (users.size() != 0) {

			UserAdapter userAdapter = new UserAdapter(
					WangyiUserList.this, users, screenWidth);
			setListAdapter(userAdapter);
		} else {
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", "您还没有可以邀请的对手！");
			list.add(map);
			SimpleAdapter sa = new SimpleAdapter(WangyiUserList.this,
					list, R.layout.sohuuseritem, new String[] {
							"usericon", "username" }, new int[] {
							R.id.usericon, R.id.username });
			setListAdapter(sa);
		}
	}

	/**
	 * Shows one text row from R.string.usererro. Resetting users to an empty list keeps
	 * onListItemClick from indexing into it; httperroList and pleasesetList repeat this pattern
	 * with their own strings.
	 */
	private void erroList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.usererro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiUserList.this,
				list, R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	private void httperroList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.httperro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiUserList.this,
				list, R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	private void pleasesetList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.pleaseset));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiUserList.this,
				list, R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position is used directly as an index into users, the same list handed to UserAdapter.
		// The size check skips the single message rows.
		if (users.size() != 0) {
			final String selectUserId = users.get(position).getScreenName();
			new AlertDialog.Builder(WangyiUserList.this)
					.setTitle(R.string.sendchallenge)
					.setItems(R.array.dialogsend,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Only the first entry of R.array.dialogsend sends the
									// message; any other choice just closes the dialog.
									if (which == 0) {
										// Sent off the UI thread; the toast and finish follow on it.
										new AsyncTask<Void, Void, Integer>() {
											@Override
											protected Integer doInBackground(Void... params) {
												wangyiWeibo weibo = new wangyiWeibo();
												return weibo
														.mailToFriend(
																accessToken[1],
																accessToken[2],
																selectUserId,
																challengeContent);
											}

											@Override
											protected void onPostExecute(Integer sendResult) {
												// Only a return value of 1 counts as success;
												// anything else shows the failure toast. Both
												// branches finish the activity.
												if (sendResult == 1) {
													Toast.makeText(
															WangyiUserList.this,
															R.string.challengeok,
															Toast.LENGTH_LONG).show();
												} else {
													Toast.makeText(
															WangyiUserList.this,
															R.string.challengeerro,
															Toast.LENGTH_LONG).show();
												}
												finish();
											}
										}.execute();
									}
								}
							}).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate. It stays open for the whole life of the activity
		// even though it is queried only once.
		db.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity explicitly and still passes the key on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

}
