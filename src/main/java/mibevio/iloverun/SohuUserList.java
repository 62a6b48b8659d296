/*
 * Reads a stored account name and password from the first row of the local "passport" table, logs
 * in and fetches the friend list in a background task, then fills the list with those users or
 * with a one-row notice. onCreate starts getFansDataFromNet only when both credentials are
 * non-empty; its doInBackground fills the accessToken and users fields, and its onPostExecute
 * picks okList, erroList or httperroList by status string. Tapping a user opens a dialog whose
 * first choice sends challengeContent to that user, shows a toast and closes the screen. The
 * database opened in onCreate stays open until onDestroy.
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
import mibevio.weibo.sohuWeibo;

public class SohuUserList extends ListActivity {
	/**
	 * Filled by getToken: entry 0 is a status ("ok", "erro" or "httperro"), and entries 1 and 2
	 * are passed on to getUsers and mailToFriend.
	 */
	private String[] accessToken = null;
	private SQLiteDatabase db = null;
	private String userName = null;
	private String passWord = null;
	/**
	 * Written on the background thread by getFansDataFromNet, or replaced with an empty list by
	 * the notice methods; an empty list makes row clicks do nothing.
	 */
	private List<User> users = null;
	private TextView text = null;
	private Button btn = null;
	/**
	 * Built once in onCreate and sent unchanged as the challenge message to whichever user is
	 * picked.
	 */
	private String challengeContent = null;
	/**
	 * Passed to UserAdapter, where it picks the icon size.
	 */
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout set after it,
		// or the title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohuuserlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		text = (TextView) findViewById(R.id.titletext);
		text.setText("\u641c\u72d0\u5fae\u535a");
		btn = (Button) findViewById(R.id.titlebtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width in pixels, e.g. 320 on a 320-wide screen, which gives 32x32 icons.
		screenWidth = dm.widthPixels;
		
		DatabaseHelper databasehelper = new DatabaseHelper(this, "sportdb");
		db = databasehelper.getReadableDatabase();
		// Only the first row of the table is read; an empty table falls through to the "please
		// set" notice.
		Cursor cursor = db.query("passport", null, null, null, null, null,
				null);
		if (cursor.moveToNext()) {	
			userName = cursor.getString(cursor.getColumnIndexOrThrow("sohuuser"));
			passWord = cursor.getString(cursor.getColumnIndexOrThrow("sohupassword"));
			// Null columns become empty strings so the equals checks below cannot throw and a
			// missing value counts as not set.
			if (userName == null) {
				userName = "";
			}
			if (passWord == null){
				passWord = "";
			}
			if (userName.equals("") || passWord.equals("")) {
				pleasesetList();
			} else {
				// Runs asynchronously; until its onPostExecute runs, the list has no adapter and
				// users is still null.
				new getFansDataFromNet().execute(userName,passWord);
			}
		} else {
			pleasesetList();
		}
		cursor.close();
		
		// The "Str" extra is spliced between fixed text to form the challenge message.
		String challengeStr = getIntent().getStringExtra("Str");
		challengeContent = "$#\u6211\u7231\u8dd1\u6b65#$iloverun--\u5feb\u6765\u6311\u6218\u6211\u7684\u8dd1\u6b65\u8bb0\u5f55\u5427\uff01--"+challengeStr+"--\u6ce8\uff1a\u5982\u679c\u60a8\u4e5f\u5728\u4f7f\u7528\u300a\u6211\u7231\u8dd1\u6b65\u300b\u5e76\u4e14\u51c6\u5907\u63a5\u53d7\u6311\u6218\u9080\u8bf7\uff0c\u8bf7\u4e0d\u8981\u5220\u9664\u8fd9\u5c01\u79c1\u4fe1\uff01";
	}

	/**
	 * Shows the loaded users, or a notice when there are none.
	 */
	private void okList() {
		if (users.size() != 0) {
			UserAdapter userAdapter = new UserAdapter(this, users, screenWidth);
			setListAdapter(userAdapter);
		} else {
			// A single map gives a single notice row; it has no "usericon" value, so only the text
			// is bound.
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", "\u60a8\u8fd8\u6ca1\u6709\u53ef\u4ee5\u9080\u8bf7\u7684\u5bf9\u624b\uff01");
			list.add(map);
			SimpleAdapter sa = new SimpleAdapter(this, list,
					R.layout.sohuuseritem, new String[] { "usericon",
							"username" }, new int[] { R.id.usericon,
							R.id.username });
			setListAdapter(sa);

		}
	}

	/**
	 * Shows a notice that the account name or password is wrong.
	 */
	private void erroList() {
		// Resetting users to empty makes onListItemClick ignore a tap on this notice row.
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.usererro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	/**
	 * Shows a network error notice.
	 */
	private void httperroList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.httperro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	/**
	 * Shows a notice that no account has been set up.
	 */
	private void pleasesetList() {
		users = new ArrayList<User>();
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", getString(R.string.pleaseset));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(this, list,
				R.layout.sohuuseritem, new String[] { "username" },
				new int[] { R.id.username });
		setListAdapter(sa);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Notice rows come with an empty users list, so this blocks taps on them; for real rows
		// the position indexes users directly, because UserAdapter shows users in list order.
		if (users.size() != 0) {
			// Final so the dialog listener and the task inside it can capture it.
			final String selectUserId = users.get(position).getId();
			new AlertDialog.Builder(this).setTitle(R.string.sendchallenge)
					.setItems(R.array.dialogsend, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							if (which == 0) {
								// The message is sent off the UI thread; the toast and finish follow on it.
								new AsyncTask<Void, Void, Integer>() {
									@Override
									protected Integer doInBackground(Void... params) {
										sohuWeibo weibo = new sohuWeibo();
										// Uses the token entries stored by the earlier login; a
										// result of 1 counts as success and any other value as
										// failure.
										return weibo.mailToFriend(accessToken[1], accessToken[2], selectUserId, challengeContent);
									}

									@Override
									protected void onPostExecute(Integer result) {
										if (result == 1) {
											Toast.makeText(SohuUserList.this,R.string.challengeok, Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(SohuUserList.this,R.string.challengeerro, Toast.LENGTH_LONG).show();
										}
										// The screen closes after either outcome.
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
		db.close();
	}

	/**
	 * 捷径键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and the key is still passed on to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs in and loads the user's friends in the background.
	 */
	class getFansDataFromNet extends AsyncTask<String, ProgressDialog, String> {
		ProgressDialog pd = null;

		/**
		 * Returns "ok" only after getToken reports ok and users has been stored; "erro" and
		 * "httperro" pass through unchanged.
		 */
		protected String doInBackground(String... params) {
			sohuWeibo weibo = new sohuWeibo();
			try {

				// params holds the name and then the password, in the order they were given to
				// execute.
				accessToken = weibo.getToken(params[0], params[1]);
				if (accessToken[0].equals("ok")) {
					users = weibo.getUsers(accessToken[1], accessToken[2]);
					return "ok";
				} else if (accessToken[0].equals("erro")) {
					return "erro";
				} else if (accessToken[0].equals("httperro")) {
					return "httperro";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on any exception or an unknown status, so both of those show the
			// network-error notice.
			return "httperro";
		}

		protected void onPostExecute(String result) {
			if (result.equals("ok")) {
				okList();
			} else if (result.equals("erro")) {
				erroList();
			} else if (result.equals("httperro")) {
				httperroList();
			}
			// Closes the dialog opened in onPreExecute once the list has been chosen.
			pd.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The final true makes the dialog indeterminate, a spinner with no progress value.
			pd = ProgressDialog.show(SohuUserList.this,
					getString(R.string.gettingfri), getString(R.string.wait),
					true);
		}
	}
}
