/*
 * Builds a run-history screen from the main table of the sportdb database. onCreate reads every
 * row and groups neighbouring rows whose start times format to the same day, then adds one myView
 * per group to myll. Each myView shows the day and its summed distance, plus a check box that
 * shows or hides one intentView per run. An intentView opens resultitem with that run's timetag
 * and picks a mode icon from the timetag's first letter. The back button and the hardware back key
 * both start mainactivity and finish this screen.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import mibevio.run.SQLite.DatabaseHelper;

public class runresult extends Activity {
	static{
		//初始化有米广告：应用ID、应用密钥及其余配置参数，版本号(1.33)
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false,"1.33");
	}
	private LinearLayout myll=null;
	private Button runresultback=null;
	/**
	 * The four lists are parallel buffers for the day group being built: index i in each describes
	 * the same run. They are cleared after every flush.
	 */
	private ArrayList<String> timetaglist;
	private ArrayList<String> timestartlist;
	private ArrayList<String> allroutelist;
	private ArrayList<Long> alltimelist;
	/**
	 * Raw, unrounded sum of allroute for the current day group. Only the per-run strings are
	 * rounded to two decimals.
	 */
	private double myroute;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.runresult);
		myll=(LinearLayout)findViewById(R.id.myll);
		runresultback=(Button)findViewById(R.id.runresultback);
		//获取内容
		myroute=0.0;
		timetaglist=new ArrayList<String>();
		timestartlist=new ArrayList<String>();
		allroutelist=new ArrayList<String>();
		alltimelist=new ArrayList<Long>();
		
		runresultback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(runresult.this, mainactivity.class);
				runresult.this.startActivity(intent);
				runresult.this.finish();
			}});
		DatabaseHelper databasehelper=new DatabaseHelper(runresult.this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		// No ordering is requested, so rows come in database order. Grouping below merges only
		// adjacent rows, so one day split by another day yields two groups.
		Cursor mycs=db.query("main", null, null, null, null, null, null);
		// An empty table shows only the norecord text and builds no groups.
		if(mycs.getCount()==0){
			TextView mytv=new TextView(this);
			mytv.setText(this.getString(R.string.norecord));
			mytv.setTextColor(Color.WHITE);
			mytv.setGravity(Gravity.CENTER_HORIZONTAL);
			myll.addView(mytv);
		}else if(mycs.getCount()!=0){
			mycs.moveToFirst();
			// day0 is seeded from the first row so that the first loop pass always matches and
			// starts a group.
			long time0=mycs.getLong(mycs.getColumnIndexOrThrow("starttime"));
			SimpleDateFormat dateformat = new SimpleDateFormat(this.getString(R.string.datepartern));
			dateformat.setTimeZone(TimeZone.getDefault());
			Date cdate0=new Date(time0);
			String day0=dateformat.format(cdate0);
			//获取列表中第一个，只显示date
			String day;
			// Stepping before the first row lets the moveToNext loop begin at row 0.
			mycs.moveToPrevious();
			NumberFormat mf=new DecimalFormat("0.00");
			while(mycs.moveToNext()){
				long timestart = mycs.getLong(mycs.getColumnIndexOrThrow("starttime"));
				String timetag=mycs.getString(mycs.getColumnIndexOrThrow("timetag"));
				double allroute=mycs.getDouble(mycs.getColumnIndexOrThrow("allroute"));
				long alltime=mycs.getLong(mycs.getColumnIndexOrThrow("alltime"));
				Date cdate = new Date(timestart);
				day=dateformat.format(cdate);
				//将时间放入list
				SimpleDateFormat myformat = new SimpleDateFormat("yy-MM-dd  HH:mm");
				myformat.setTimeZone(TimeZone.getDefault());
				String starttimestr=myformat.format(timestart);
				String routestr=mf.format(allroute);
				// Example with days A, A, B: both A rows are added, and the B row flushes group A,
				// then is re-read and added. The final flush after the loop shows group B.
				if(day.equals(day0)){
					timestartlist.add(starttimestr);
					allroutelist.add(routestr);
					timetaglist.add(timetag);
					alltimelist.add(alltime);
					myroute=myroute+allroute;
					day0=day;
				}else{
					if(!day.equals(day0)){
						// myView builds its rows from these lists inside its constructor, so
						// clearing and reusing the same lists afterwards does not change what it
						// shows.
						myView myview=new myView(this,day0,myroute,timestartlist,allroutelist,timetaglist,alltimelist);
						myll.addView(myview);
						day0=day;
						// Steps back so the next moveToNext re-reads this row, which now matches
						// day0 and starts the new group.
						mycs.moveToPrevious();
						timestartlist.clear();
						allroutelist.clear();
						timetaglist.clear();
						alltimelist.clear();
						myroute=0.0;
					}
				}
			}
			// Flushes the last group; it always holds at least the final row read.
			myView myview=new myView(this,day0,myroute,timestartlist,allroutelist,timetaglist,alltimelist);
			myll.addView(myview);
		}
		mycs.close();
		db.close();
	}
	//自定义listview的布局文件
	public class myView extends LinearLayout{
		//声明listview的布局文件
		private RelativeLayout rl;
		private TextView mdate;
		private TextView mkm;
		private CheckBox cb=null;
		private LinearLayout ll1;
		private LinearLayout ll2;
		public myView(Context context,String date,double kmtotal,ArrayList<String> starttimes,ArrayList<String> km,ArrayList<String> timetags,ArrayList<Long> alltimes) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			ll1=new LinearLayout(context);
			this.addView(ll1,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			rl=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.runresulttitle, null);
			this.addView(rl,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));	
			// Relies on the runresulttitle layout having the check box, date and distance views as
			// children 0, 1 and 2.
			cb=(CheckBox)rl.getChildAt(0);
			mdate=(TextView)rl.getChildAt(1);
			mkm=(TextView)rl.getChildAt(2);
			cb.setBackgroundResource(R.drawable.checkbox);
			cb.setButtonDrawable(R.drawable.radbtnbtn);
			mdate.setText(date);
			NumberFormat mf=new DecimalFormat("0.00");
			String kmtotalstr=mf.format(kmtotal);
			mkm.setText(kmtotalstr+runresult.this.getString(R.string.km));
			// The listener reads ll2 only when the box is toggled, and by then ll2 has been
			// assigned below.
			cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						ll2.setVisibility(View.VISIBLE);
					}else{
						ll2.setVisibility(View.GONE);
					}
				}});
			ll2=new LinearLayout(context);
			ll2.setVisibility(View.GONE);
			ll2.setOrientation(LinearLayout.VERTICAL);
			this.addView(ll2,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			// Assumes all four lists have the same length, as onCreate fills them together.
			int count=starttimes.size();
			for(int i=0;i<count;i++){
				intentView item=new intentView(context,starttimes.get(i),km.get(i),timetags.get(i),alltimes.get(i));
				ll2.addView(item);
			}
		}
	}
	public class intentView extends LinearLayout{
		private RelativeLayout rl;
		private TextView mdate;
		private TextView mkm;
		private Button btnto=null;
		private String timetagid;
		private ImageView modebar;
		public intentView(Context context,String date,String km,String timetag,long alltime) {
			super(context);
			rl=(RelativeLayout)LayoutInflater.from(context).inflate(R.layout.runresultcontent, null);
			this.addView(rl,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));			
			// The runresultcontent layout is read by position: 0 is the button, 1 the date, 2 the
			// distance and 3 the mode icon.
			mdate=(TextView)rl.getChildAt(1);
			mdate.setText(date);
			mkm=(TextView)rl.getChildAt(2);
			mkm.setText(km+runresult.this.getString(R.string.km));
			timetagid=timetag;
			btnto=(Button)rl.getChildAt(0);
			btnto.setBackgroundResource(R.drawable.resultto);
			btnto.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					// The run's timetag travels to resultitem under the key "one".
					intent.putExtra("one", timetagid);
					intent.setClass(runresult.this, resultitem.class);
					runresult.this.startActivity(intent);
					runresult.this.finish();
				}});
			modebar=(ImageView)rl.getChildAt(3);
			//自由模式
			if(timetag.startsWith("d")){
				modebar.setImageResource(R.drawable.freeicon);
			}
			//距离挑战
			if(timetag.startsWith("j")){
				//得到挑战距离
				double mydistance=(Double.valueOf(timetag.substring(13)))/10;
				// km is the locale-formatted total, so it is read back with the same format.
				double kmvalue=new DecimalFormat("0.00").parse(km, new ParsePosition(0)).doubleValue();
				// The target is timetag from index 13 onward, parsed and divided by 10. A suffix
				// of 50 gives 5.0, so a parsed total of 5.00 or more shows distanceicon.
				if(kmvalue>=mydistance){									//我的总里程不小于距离挑战要求
					modebar.setImageResource(R.drawable.distanceicon);
				}else if(kmvalue<mydistance){							//我的总里程小于距离挑战要求
					modebar.setImageResource(R.drawable.udistanceicon);
				}
			}
			//时间挑战
			if(timetag.startsWith("t")){
				// Takes the digits between the first 'c' and the first 'i'; for a tag containing
				// c1800i the limit is 1800, compared directly with the run's alltime.
				String timetagstr=timetag.substring(timetag.indexOf("c")+1,timetag.indexOf("i"));
				long challengetime=Long.valueOf(timetagstr);
				// A run exactly equal to the limit counts as meeting it. A tag matching none of
				// the d, j or t prefixes keeps the layout's default image.
				if(challengetime>=alltime){									//我的总时间不大于时间挑战要求
					modebar.setImageResource(R.drawable.timericon);
				}else if(challengetime<alltime){							//我的总时间大于时间挑战要求
					modebar.setImageResource(R.drawable.utimericon);
				}
			}
		}
	}
	
	//关闭程序时，做数据库软连接关闭，有米广告关闭
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A new helper connection is opened only to be closed; the cursor and database used in
		// onCreate were already closed there.
		DatabaseHelper databasehelper=new DatabaseHelper(runresult.this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		db.close();
		
		try{
			// 在结束本 Activity 时回收互动广告资源。
			AdView adView =(AdView) findViewById(R.id.resultad);
			// The ad view may be absent from the layout, and any exception is printed so that
			// teardown continues.
			if(adView != null){
				adView.onDestroy();	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always returns to mainactivity instead of an earlier screen on the stack.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent();
			intent.setClass(runresult.this, mainactivity.class);
			runresult.this.startActivity(intent);
			runresult.this.finish();
		}
		// The event still goes to the default handler after the redirect.
		return super.onKeyDown(keyCode, event);
	}
}
