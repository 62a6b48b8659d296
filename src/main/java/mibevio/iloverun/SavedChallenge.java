package mibevio.iloverun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mibevio.run.SQLite.DatabaseHelper;
import mibevio.weibo.sinaWeibo;
import mibevio.weibo.sohuWeibo;
import mibevio.weibo.wangyiWeibo;

public class SavedChallenge extends ListActivity {
	private TextView text=null;
    private Button btn=null;
    private SQLiteDatabase db =null;
    private int playlist_id;
    /**
     * Sent as runmode so runactivity starts in challenge mode.
     */
    private static int MODE = 2;                           //挑战模式   
    private String userName=null;
    private String passWord=null;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sohudmessagelist);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.title);
		text = (TextView) findViewById(R.id.titletext);
		btn =(Button )findViewById(R.id.titlebtn);
		text.setText("已保存的挑战项目");	
		btn.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v){
                Intent intent = new Intent();
                intent.setClass(SavedChallenge.this, selectactivity.class);
                startActivity(intent);
                finish();
            }
        });
		// Falls back to playlist 1 when no extra is given. The value is passed on to runactivity.
		playlist_id=getIntent().getIntExtra("musiclist_id", 1);
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
        db=databasehelper.getWritableDatabase();   
        // Every column is text. Creating the table if absent keeps the query in buildList from
        // failing on first run.
        String cha_table="create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)"; 
		db.execSQL(cha_table);
		   
		buildList();
	}
	private void buildList(){
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		Cursor cursor=db.query("challenge", null, null,  null, null, null, null);
		if(cursor.getCount()!=0){
			while(cursor.moveToNext()){
				String dist=cursor.getString(cursor.getColumnIndexOrThrow("dist"));
				String name=cursor.getString(cursor.getColumnIndexOrThrow("weiboname"));
				// Here id holds the name column and name holds weiboname. The row shows them as
				// name@weiboname.
				String id=cursor.getString(cursor.getColumnIndexOrThrow("name"));
				String time=cursor.getString(cursor.getColumnIndexOrThrow("time"));
				String date=cursor.getString(cursor.getColumnIndexOrThrow("date"));
				//______日期格式化相关_____//
				SimpleDateFormat sdf1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy",Locale.US);
				Date da=null;
				try {
					da=sdf1.parse(date);
				} catch (Exception e) {	
					e.printStackTrace();
				} 
				// Output uses the device's default locale for the weekday and its default time
				// zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 EEE HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());
				date=sdf.format(da);
				HashMap<String, String> item = new HashMap<String, String>();
                // SimpleAdapter resolves a numeric string as a drawable resource id.
                item.put("dmicon", String.valueOf(R.drawable.icon));
				item.put("dmname", "邀请者："+id+"@"+name);
				item.put("dmdistance", "距离：" + dist + "公里");
				item.put("dmtime", "耗时：" + time);
				item.put("dmdate",date);
				data.add(item);
			}
		SimpleAdapter sa = new SimpleAdapter(this, data,
				R.layout.sohudmessageitem, new String[] { "dmicon", "dmname",
						"dmdistance", "dmtime", "dmdate" }, new int[] {
						R.id.dmicon, R.id.dmname, R.id.dmdistance,
						R.id.dmtime, R.id.dmdate });
		setListAdapter(sa);
		}else {
			HashMap<String, String> item = new HashMap<String, String>();
            item.put("dmname", "抱歉，没有记录！");
			data.add(item);
			SimpleAdapter sa = new SimpleAdapter(this, data,
					R.layout.sohudmessageitem, new String[] { "dmname"}
					, new int[] {R.id.dmname});
			setListAdapter(sa);
		}
		cursor.close();
	}
	protected void onListItemClick(ListView l, View v,final int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor cursor=db.query("challenge", null, null,  null, null, null, null);
		// An empty table shows only the placeholder row, so clicking it opens no dialog.
		if(cursor.getCount()!=0){
		new AlertDialog.Builder(this)
		.setTitle(R.string.appname)
		.setItems(R.array.dialogchallenge,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					Cursor cursor=db.query("challenge", null, null,  null, null, null, null);
					// The list position is used as the cursor row. This holds only while this
					// unordered query returns rows in the same order as the one in buildList.
					cursor.moveToPosition(position);
					String dist=cursor.getString(cursor.getColumnIndexOrThrow("dist"));
					String name=cursor.getString(cursor.getColumnIndexOrThrow("name"));
					String time=cursor.getString(cursor.getColumnIndexOrThrow("time"));
					String id=cursor.getString(cursor.getColumnIndexOrThrow("id"));
					String weiboName=cursor.getString(cursor.getColumnIndexOrThrow("weiboname"));
					String back=cursor.getString(cursor.getColumnIndexOrThrow("back"));
					cursor.close();
					Intent intent = new Intent();
					intent.putExtra("dist", dist);
					intent.putExtra("time", time);
					intent.putExtra("musiclist_id", playlist_id);
					intent.putExtra("runmode", MODE);
					intent.putExtra("name", name);
					intent.putExtra("id", id);
					intent.putExtra("weiboname", weiboName);
					intent.putExtra("back", back);
					intent.setClass(SavedChallenge.this, runactivity.class);
					startActivity(intent);
					// Finishing keeps this screen off the back stack once the run starts.
					finish();
				}else if (which==1) { //取消挑战
					if(isNetworkAvailable(SavedChallenge.this)) {
						String back=null;
						String weiboName=null;
						String id=null;
						String name=null;
						Cursor cursor=db.query("challenge", null, null,  null, null, null, null);
						// This uses the same position-to-row mapping as the "start" branch. Rows
						// must not change between building the list and the click.
						cursor.moveToPosition(position);
						back=cursor.getString(cursor.getColumnIndexOrThrow("back"));
						weiboName=cursor.getString(cursor.getColumnIndexOrThrow("weiboname"));
						id=cursor.getString(cursor.getColumnIndexOrThrow("id"));
						name=cursor.getString(cursor.getColumnIndexOrThrow("name"));
						cursor.close();
						// Only the first passport row is read. A weibo name matching none of the
						// three platforms leaves the credentials unset.
						cursor=db.query("passport", null, null,  null, null, null, null);
						if(cursor.moveToNext()){
							if(weiboName.equals("搜狐微博")){
								userName=cursor.getString(cursor.getColumnIndexOrThrow("sohuuser"));
								passWord=cursor.getString(cursor.getColumnIndexOrThrow("sohupassword"));	
							}else if(weiboName.equals("网易微博")){
								userName=cursor.getString(cursor.getColumnIndexOrThrow("user"));
								passWord=cursor.getString(cursor.getColumnIndexOrThrow("password"));	
							}else if(weiboName.equals("新浪微博")){
								userName=cursor.getString(cursor.getColumnIndexOrThrow("sinauser"));
								passWord=cursor.getString(cursor.getColumnIndexOrThrow("sinapassword"));	
							}
						}
						cursor.close();
						// Null becomes "" so that the emptiness check below cannot throw. A
						// missing passport row also ends up here.
						if(userName==null)userName="";
						if(passWord==null)passWord="";
						if(!userName.equals("")&&!passWord.equals("")) {
							// For 网易微博 the recipient is the stored name column, not the id column.
							if(weiboName.equals("网易微博")) id=name;
							// Argument order is fixed: doInBackground reads params[0] as the
							// platform, then user, password, recipient and back.
							new renShu().execute(weiboName,userName,passWord,id,back);
							// Clearing the fields makes the next cancel read the passport row
							// again. A platform with no stored account then falls through to the
							// toast.
							userName=null;
							passWord=null;
						}else {
							Toast.makeText(SavedChallenge.this, "请设置您的微博账户！", Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(SavedChallenge.this, "请确认您的手机可以接入互联网", Toast.LENGTH_LONG).show();
					}
				}
				
			}
		})
		.setNeutralButton(R.string.cancel,new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
		}
		cursor.close();
	}
	
	protected void onDestroy(){
		super.onDestroy();  
		this.db.close();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Back always returns to selectactivity instead of the previous screen.
	     if (keyCode == KeyEvent.KEYCODE_BACK) {  
	         Intent intent = new Intent();
			 intent.setClass(this, selectactivity.class);
			 startActivity(intent);
			 finish();
	     }
	     return super.onKeyDown(keyCode, event);
	}
	public static boolean isNetworkAvailable(Activity activity)
	{
	    Context context = activity.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity == null){
	        return false;
	    }else {
	        NetworkInfo[] info = connectivity.getAllNetworkInfo();
	        if (info != null) {
	            for (int i = 0; i < info.length; i++) {
	                // Any single connected network counts, whatever its type.
	                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	} 
	
	class renShu extends AsyncTask<String, ProgressDialog, Integer> {
		String back=null;
		ProgressDialog pd=null;
		String content="$#我爱跑步#$#$挑战回复私信$#----L----我认输了！----来自《我爱跑步》客户端。";
		@Override
		protected Integer doInBackground(String... params) {
			back=params[4];
			if(params[0].equals("搜狐微博")) {
				sohuWeibo sh=new sohuWeibo();
				try {
					String [] tokens=sh.getToken(params[1],params[2]);
					if(tokens[0].equals("ok")){
						return sh.mailToFriend(tokens[1], tokens[2], params[3], content);
					}else if(tokens[0].equals("erro")) {
						return 2;
					}else if(tokens[0].equals("httperro")) {
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if(params[0].equals("网易微博")) {
				wangyiWeibo wy=new wangyiWeibo();
                try {
					String [] tokens=wy.getToken(params[1], params[2]);
					if(tokens[0].equals("ok")){
						return wy.mailToFriend(tokens[1], tokens[2], params[3], content);
					}else if(tokens[0].equals("erro")) {
						return 2;
					}else if(tokens[0].equals("httperro")) {
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(params[0].equals("新浪微博")) {
				sinaWeibo sn=new sinaWeibo();
				try {
					String [] tokens=sn.getToken(params[1],params[2]);
					if(tokens[0].equals("ok")){
						return sn.mailToFriend(tokens[1], tokens[2], params[3], content);
					}else if(tokens[0].equals("erro")) {
						return 2;
					}else if(tokens[0].equals("httperro")) {
						return 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Exceptions, unknown platforms and unknown token states all end here and are reported
			// as a network error.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// 1 means sent, 2 means bad credentials and 0 means a network failure. Any other value
			// from mailToFriend shows no toast but still reloads the list.
			// If the screen was destroyed while sending, its database is closed: the row is then
			// deleted through a connection opened here and closed again.
			boolean reopened = !db.isOpen();
			if(reopened) db=new DatabaseHelper(SavedChallenge.this,"sportdb").getWritableDatabase();
			if(result==1){
				// Deletion is by the back value, so every row sharing it goes. It runs only when
				// the send reports 1.
				db.delete("challenge", "back=?", new String[]{back});
				Toast.makeText(SavedChallenge.this, "成功取消挑战邀请！", Toast.LENGTH_LONG).show();
			}else if(result==2){
				Toast.makeText(SavedChallenge.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
			}else if(result==0){
				Toast.makeText(SavedChallenge.this, "网络连接错误！", Toast.LENGTH_LONG).show();
			}
			buildList();
			if(reopened) db.close();
			// pd is created in onPreExecute on the UI thread, so it is set by the time this runs.
			pd.dismiss();
			back=null;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			 super.onPreExecute();
			 pd = ProgressDialog.show(SavedChallenge.this,getString(R.string.dating),getString(R.string.wait), true);
		}
		
	}
}
