/*
 * Shows challenge invitations that arrive as private messages through wangyiWeibo, and lets the
 * user accept or refuse each one. onCreate reads the stored account from the local passport table
 * and, when both user and password are set, runs getDataFromNet. That task fetches a token and the
 * messages off the UI thread, then fills the list through okList or a one-row status list. Tapping
 * a message opens a choice dialog that runs mailtoAndDel, which replies, deletes the message and
 * reloads the list. It then records the challenge, starts runactivity, or just redraws.
 * accessToken, meses and selectedMes carry the state between these steps.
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
import mibevio.weibo.wangyiWeibo;

public class WangyiDMessageList extends ListActivity {
	private TextView text = null;
	private Button btn = null;
	private SQLiteDatabase db = null;
	private String userName = null;
	private String passWord = null;
	/**
	 * Filled by getDataFromNet. Index 0 holds the status ("ok", "erro" or "httperro"), and indexes
	 * 1 and 2 are passed back to every later wangyiWeibo call.
	 */
	private String[] accessToken= null;
	/**
	 * Messages behind the list rows, index for index. The status lists set it to an empty list so
	 * that onListItemClick ignores taps on their single row.
	 */
	private List<message> meses = null;
	/**
	 * Set when a row is tapped and read by mailtoAndDel.onPostExecute once the reply has gone out,
	 * so it must still point at the tapped message then.
	 */
	private message selectedMes = null;
	private int playlist_id;
	/**
	 * Sent to runactivity as "runmode" when a challenge is accepted and run at once.
	 */
	private static int MODE = 2;
	
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title feature to be requested before setContentView;
		// setFeatureInt then installs the title layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.sohudmessagelist);
	    /*init title*/
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		text = (TextView) findViewById(R.id.titletext);
		btn = (Button) findViewById(R.id.titlebtn);
		text.setText("来自网易微博的挑战邀请");
		// The title button leaves for selectactivity in the same way the back key does.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WangyiDMessageList.this, selectactivity.class);
				startActivity(intent);
				finish();
				
			}
		});
		//获取音乐列表的id
		this.playlist_id = getIntent().getIntExtra("musiclist_id", 1);
	    /*init db */
	    DatabaseHelper databasehelper = new DatabaseHelper(this,"sportdb");
	    db = databasehelper.getWritableDatabase();
	    // Both tables are created on demand so that the query below and the later inserts into
	    // challenge work on a fresh database.
	    db.execSQL("create table if not exists passport(sohuuser String,sohupassword String,renuser String,renpassword String,sinauser String,sinapassword String,user String,password String,back String)");
	    db.execSQL("create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)");//创建challenge表格
	    Cursor cursor = db.query("passport" , null, null, null, null, null, null);
	    // Only the first passport row is read. A missing row, a null field or an empty field all
	    // end in the "please set" row instead of a network call.
	    if(cursor.moveToNext()){
	    	userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
	    	passWord = cursor.getString(cursor.getColumnIndexOrThrow("password"));
	    	if(userName==null)userName="";
	    	if(passWord==null)passWord="";
	    	if(!userName.equals("")&&!passWord.equals("")){
	    		new getDataFromNet().execute(userName,passWord);
	    	}else pleasesetList();
	    }else pleasesetList();
	    // The cursor is closed right after the fields are read; the network task has already been
	    // handed copies of the strings.
	    cursor.close();
	}
	
	/**
	 * Builds one row per message. The row shows the sender, plus the distance and time cut out of
	 * the message text between fixed markers, plus the send time reformatted. If there are no
	 * messages it shows a single placeholder row with only a name.
	 */
	private void okList(){
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		if(meses.size()!=0){
		for(int i=0;i<meses.size();i++){
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("dmicon", String.valueOf(R.drawable.icon));
			map.put("dmname", "邀请者："+meses.get(i).getSenderName());
			String content = meses.get(i).getText();
			// The +3 skips the two marker characters and one character after them, while time
			// skips only its two. If a marker is absent, indexOf gives -1 and substring throws.
			String distance = content.substring(content.indexOf("距离")+3, content.indexOf("时间"));
			String time = content.substring(content.indexOf("时间")+2, content.indexOf("平均速度"));
			map.put("dmdistance","距离："+distance);
			map.put("dmtime", "耗时："+time);
			
			String date = meses.get(i).getTime();
	          // The incoming time uses English day and month names and a numeric zone offset,
	          // which is why the parser is pinned to Locale.US.
	          SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy",Locale.US); 	
	          Date da = null;
	          try{
	        	  da = sdf.parse(date);
	          }
	          catch (Exception e)
	          {
	        	  e.printStackTrace();
	          }
	          // Output uses the device's default locale and time zone, so the shown time is local.
	          SimpleDateFormat datesdf = new SimpleDateFormat("yyyy年MM月dd日 EEE HH:mm:ss");
	          datesdf.setTimeZone(TimeZone.getDefault());
	          map.put("dmdate", datesdf.format(da));
			
			list.add(map);
		}
		}else{
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("dmname", "还没有人邀请您！");
			list.add(map);
		}
		// Keys absent from a map, as in the placeholder row, leave the matching view without a
		// value.
		SimpleAdapter sa = new SimpleAdapter(WangyiDMessageList.this, list, R.layout.sohudmessageitem, new String[]{"dmicon","dmname","dmdistance","dmtime","dmdate"}, new int[]{R.id.dmicon,R.id.dmname,R.id.dmdistance,R.id.dmtime,R.id.dmdate});
		setListAdapter(sa);
	}
	
	/**
	 * Same shape as httperroList and pleasesetList: one status row from a string resource on the
	 * simpler user-item layout, with meses emptied first.
	 */
	private void erroList(){
		meses = new ArrayList<message>();
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("username", getString(R.string.usererro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiDMessageList.this, list, R.layout.sohuuseritem, new String[]{"username"}, new int[]{R.id.username});
		setListAdapter(sa);
	}
	
	private void httperroList(){
		meses = new ArrayList<message>();
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("username", getString(R.string.httperro));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiDMessageList.this, list, R.layout.sohuuseritem, new String[]{"username"}, new int[]{R.id.username});
		setListAdapter(sa);
	}
	
	private void pleasesetList(){
		meses = new ArrayList<message>();
		List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("username", getString(R.string.pleaseset));
		list.add(map);
		SimpleAdapter sa = new SimpleAdapter(WangyiDMessageList.this, list, R.layout.sohuuseritem, new String[]{"username"}, new int[]{R.id.username});
		setListAdapter(sa);
	}	
	
	
	/**
	 * Logs in and loads messages. doInBackground sets accessToken and meses, and onPostExecute
	 * picks the list to show on the UI thread.
	 */
	class getDataFromNet extends AsyncTask<String,ProgressDialog,String>{
		ProgressDialog pd = null;
		@Override
		protected String doInBackground(String... params) {
			wangyiWeibo weibo = new wangyiWeibo();
			try{
			// Any exception, or a status other than the three known ones, ends at the final
			// "httperro" return.
			accessToken = weibo.getToken(params[0],params[1]);
			if(accessToken[0].equals("ok")){
				meses = weibo.getMes(accessToken[1],accessToken[2]);
				return "ok";
			}
			else if(accessToken[0].equals("erro"))
				return "erro";
			else if(accessToken[0].equals("httperro"))
				return "httperro";
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return "httperro";
		}
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("ok")) okList();
			else if(result.equals("erro")) erroList();
			else if(result.equals("httperro")) httperroList();
			// The dialog is dismissed after the list is swapped, whichever branch ran.
			pd.dismiss();
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(WangyiDMessageList.this,getString(R.string.gettingmessa), getString(R.string.wait), true); 
		}
		
	}

/**
 * Called with user, password, recipient name, reply text, message id and an action code. It relies
 * on accessToken already holding "ok", which is the case whenever a row can be tapped.
 */
class mailtoAndDel extends AsyncTask<String,ProgressDialog,String>{
	ProgressDialog pd = null;
	@Override
	protected String doInBackground(String... params) {
		wangyiWeibo weibo = new wangyiWeibo();
		try{
		if(accessToken[0].equals("ok")){
			weibo.mailToFriend(accessToken[1], accessToken[2],params[2], params[3]);
			weibo.delMessage(accessToken[1], accessToken[2],params[4]);
			// The list is reloaded after the delete, so the redraw below no longer shows the
			// answered message.
			meses = weibo.getMes(accessToken[1], accessToken[2]);
			// params[5] picks what happens after replying: "1" opens the run screen, "2" saves the
			// challenge and stays on the list, and "3" (a refusal) only stays on the list. Any other
			// value falls through to "httperro". params[0] and params[1] are not used here.
			if(params[5].equals("2")){
				return "ok";
			}else if(params[5].equals("1")){
				return "intent";
			}else if(params[5].equals("3")){
				return "refused";
			}
		}
		else if(accessToken[0].equals("erro"))
			return "erro";
		else if(accessToken[0].equals("httperro"))
			return "httperro";
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return "httperro";
	}
	@Override
	protected void onPostExecute(String result) {
		if(result.equals("ok")){
           String curTime = String.valueOf(System.currentTimeMillis());
			
			String content = selectedMes.getText();
			// Unlike okList, distance here stops at the marker that includes the unit characters,
			// so the stored value has no unit. avespeed starts 4 characters in, past its
			// four-character marker, and ends at the unit marker.
			String distance = content.substring(content.indexOf("距离")+3, content.indexOf("公里时间"));
			String time = content.substring(content.indexOf("时间")+2, content.indexOf("平均速度"));
			String avespeed = content.substring(content.indexOf("平均速度")+4, content.indexOf("公里/小时"));

			
			ContentValues cv = new ContentValues();
			cv.put("dist", distance);
			cv.put("time", time);
			cv.put("id", selectedMes.getSenderId());
			cv.put("name", selectedMes.getSenderName());
			cv.put("weiboname", "网易微博");
			cv.put("date", selectedMes.getTime());
			cv.put("avespeed", avespeed);
			// The current time in milliseconds tags the saved challenge, and the same value is
			// passed to runactivity as "back".
			cv.put("back", curTime);
			
	        db.insert("challenge", null, cv);
			// Cleared before okList so that a stale message is not reused by a later reply.
			selectedMes = null;
			okList();
		}
		else if(result.equals("erro")) 
			erroList();
		else if(result.equals("httperro")){
		   	httperroList();
		  }
		else if(result.equals("refused"))
			okList();
		else if(result.equals("intent")){
			
	         // This branch saves the same challenge row as the "ok" branch and then opens
	         // runactivity with the parsed values, the playlist id and the sender details.
	         String curTime = String.valueOf(System.currentTimeMillis());
			
				String content = selectedMes.getText();
				String distance = content.substring(content.indexOf("距离")+3, content.indexOf("公里时间"));
				String time = content.substring(content.indexOf("时间")+2, content.indexOf("平均速度"));
				String avespeed = content.substring(content.indexOf("平均速度")+4, content.indexOf("公里/小时"));
				
				ContentValues cv = new ContentValues();
				cv.put("dist", distance);
				cv.put("time", time);
				cv.put("id", selectedMes.getSenderId());
				cv.put("name", selectedMes.getSenderName());
				cv.put("weiboname", "网易微博");
				cv.put("date", selectedMes.getTime());
				cv.put("avespeed", avespeed);
				cv.put("back", curTime);
				
		        db.insert("challenge", null, cv);
		        
				Intent intent = new Intent();
				 intent.putExtra("dist", distance);
				 intent.putExtra("time", time);
				 intent.putExtra("musiclist_id", playlist_id);
					intent.putExtra("runmode", MODE);
					
					intent.putExtra("name", selectedMes.getSenderName());
					intent.putExtra("id", selectedMes.getSenderId());
					intent.putExtra("weiboname", "网易微博");
					intent.putExtra("back", curTime);
					
				 
				 intent.setClass(WangyiDMessageList.this, runactivity.class);
				 selectedMes = null;
				 startActivity(intent);
				 finish();
		}
		// Runs for every result, including "intent", after finish() has been requested.
		pd.dismiss();
		super.onPostExecute(result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = ProgressDialog.show(WangyiDMessageList.this,getString(R.string.dating), getString(R.string.wait), true); 
	}
	
}


	/**
	 * Closes the database opened in onCreate; no task touches db after this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	/**
	 * Shows the dialog only for real messages. The index of the chosen dialog item picks action
	 * code "1", "2" or "3" for mailtoAndDel.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(meses.size()!=0){
		final message mes = meses.get(position);
		selectedMes = mes;
		new AlertDialog.Builder(WangyiDMessageList.this)
		.setTitle(R.string.appname)
		.setIcon(R.drawable.icon)
		.setItems(R.array.dialogrecei, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Items 0 and 1 send the same acceptance text and differ only in whether the run
				// starts now. Item 2 sends a refusal.
				if(which==0){
					String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
					new mailtoAndDel().execute(userName,passWord,mes.getSenderName(),toChallengeStr,mes.getId(),"1");
				}else if(which==1){
					String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----R----我已经接受了您发来的挑战邀请！----来自《我爱跑步》客户端。";
					new mailtoAndDel().execute(userName,passWord,mes.getSenderName(),toChallengeStr,mes.getId(),"2");
				}else if(which==2){
					String toChallengeStr = "$#我爱跑步#$#$挑战回复私信$#----N----很抱歉，我不能接受您发来的挑战邀请！----来自《我爱跑步》客户端。";
					new mailtoAndDel().execute(userName,passWord,mes.getSenderName(),toChallengeStr,mes.getId(),"3");
				}

			}
		})
		.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
			}
		})
		.show();
	   }
	}
	
	//按回退键时返回选择界面
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back opens selectactivity and finishes this screen. The event is still passed to the
			// superclass afterwards.
			if(keyCode==KeyEvent.KEYCODE_BACK){
				Intent intent = new Intent();
				intent.setClass(WangyiDMessageList.this, selectactivity.class);
				startActivity(intent);
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

	

}
