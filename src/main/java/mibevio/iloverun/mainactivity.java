/*
 * Home screen that sends the user to the run results, about, settings and weather screens, or into
 * starting a run. At creation it fills a radio group with a shuffle choice (id 0) and then one
 * button per audio playlist found in MediaStore. Each playlist button's id is its position plus
 * one, so a checked id maps back to a playlist id through list. Two image buttons switch the music
 * flag. The start button checks that GPS is enabled, then passes the chosen playlist id (or -3
 * with music off) to selectactivity. Leaving by back or exit sets _exit, and onDestroy then kills
 * the process.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class mainactivity extends Activity {
	private Button btnresult=null;
	private ImageButton btnmusic=null;
	private ImageButton btnmusicoff=null;
	private Button btnstartrun=null;
	private Button btnabout=null;
	private Button btnexit=null;
	private Button btnsetting=null;
	private ImageButton btnweather=null;
	private Cursor cursor;
	/**
	 * True only after the back key or the exit button; onDestroy checks it to decide whether to
	 * end the whole process.
	 */
	private Boolean _exit;
	/**
	 * Next id to give a playlist radio button; starts at 1 because id 0 is the shuffle entry.
	 */
	private int radioId;
	private RadioGroup radgroup=null;
	/**
	 * Selected playlist: -2 until something is picked, -1 for shuffle, otherwise a MediaStore
	 * playlist _id.
	 */
	private int listid;
	/**
	 * Playlist ids in cursor order; the radio button with id n holds the entry at index n - 1.
	 */
	private ArrayList<Integer> list;
	private LocationManager locationmanager=null;
	/**
	 * Whether music is on; starts off and is switched only by the two music image buttons.
	 */
	private Boolean _music=false;
	
	static {
		//广告
        AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.33");//youmi
    }
	
	public void onCreate(Bundle savedInstanceState) {
		
	//初始化
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
	//控件获取
		
		btnresult=(Button)findViewById(R.id.btnresult);
		btnmusic=(ImageButton)findViewById(R.id.btnmusic);
		btnmusicoff=(ImageButton)findViewById(R.id.btnmusicoff);
		btnstartrun=(Button)findViewById(R.id.btnstartrun);
		btnabout=(Button)findViewById(R.id.btnabout);
		btnexit=(Button)findViewById(R.id.btnexit);
		btnsetting=(Button)findViewById(R.id.btnsettingmy);
		btnweather=(ImageButton)findViewById(R.id.mainweatherbtn);
		radgroup=(RadioGroup)findViewById(R.id.radgroup);
	
		//获取主屏宽高
		
		DisplayMetrics dm=new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenw=dm.widthPixels;
		int screenh=dm.heightPixels;
		
	//初始化变量
		
		_exit=false;
		radioId=1;
		listid=-2;
		list=new ArrayList<Integer>();
		
		locationmanager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		//控件监听
		
		btnresult.setOnClickListener(new resultlistener());
		btnstartrun.setOnClickListener(new startlistener());
		btnexit.setOnClickListener(new exitlistener());
		btnabout.setOnClickListener(new aboutlistener());
		btnmusic.setOnClickListener(new musiclistener());
		btnmusicoff.setOnClickListener(new mofflistener());
		btnsetting.setOnClickListener(new setlistener());
		btnweather.setOnClickListener(new weatherlistener());
	
	//创建 shuffle 项
		
		RadioButton radbtn0=new RadioButton(this);
        // Id 0 is reserved for shuffle so the check listener can tell it apart from playlist
        // buttons, which start at 1.
        radbtn0.setId(0);
		radbtn0.setText(R.string.shuffle);
		radbtn0.setTextColor(Color.BLACK);
		radbtn0.setBackgroundResource(R.drawable.radbtn);
		radbtn0.setButtonDrawable(R.drawable.radbtnbtn);
		// Three size presets, picked below by screen pixel area; an area not listed leaves the
		// button's size and padding unset.
		ViewGroup.LayoutParams par240=new ViewGroup.LayoutParams(220,35);
		ViewGroup.LayoutParams par320=new ViewGroup.LayoutParams(300,52);
		ViewGroup.LayoutParams par480=new ViewGroup.LayoutParams(440,74);
		if(screenw*screenh==76800){
			radbtn0.setPadding(40, 2, 50, 2);
			radbtn0.setLayoutParams(par240);
		}
		else if(screenw*screenh==153600){
			radbtn0.setPadding(50, 2, 50, 2);
			radbtn0.setLayoutParams(par320);
		}
		else if(screenw*screenh==384000 || screenw*screenh==409920){
			radbtn0.setPadding(70, 3, 100, 3);
			radbtn0.setLayoutParams(par480);
		}
		radgroup.addView(radbtn0);
		
	//获得歌曲列表
		
		ContentResolver content=getContentResolver();
		Uri uri=MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		// Asks for all playlists with every column; if the cursor is null, only the shuffle button
		// is shown.
		cursor=content.query(uri, null, null, null, null);
		if(cursor!=null){
			while(cursor.moveToNext()){
				// getColumnIndexOrThrow throws IllegalArgumentException if the column is absent,
				// which would stop onCreate.
				String musiclist_name=cursor.getString(cursor.getColumnIndexOrThrow("name"));
				int musiclist_id=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				list.add(musiclist_id);
				
		       	RadioButton radbtn=new RadioButton(this);
		        // Gives the id as position plus one, so the first playlist gets id 1 and later
		        // maps to list.get(0).
		        radbtn.setId(radioId);
		       	
				radbtn.setText(musiclist_name);
				radbtn.setTextColor(Color.BLACK);
				radbtn.setBackgroundResource(R.drawable.radbtn);
				radbtn.setButtonDrawable(R.drawable.radbtnbtn);
				
				if(screenw*screenh==76800){
					radbtn.setLayoutParams(par240);
					radbtn.setPadding(40, 2, 50, 2);
				}
				else if(screenw*screenh==153600){
					radbtn.setLayoutParams(par320);
					radbtn.setPadding(50, 2, 50, 2);
				}
				else if(screenw*screenh==384000 || screenw*screenh==409920){
					radbtn.setPadding(70, 3, 100, 3);
					radbtn.setLayoutParams(par480);
				}
				
				radgroup.addView(radbtn);
				radioId++;
			}
			cursor.close();
		}	
		
		radgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			// When the checked id is -1 (the group was cleared), neither branch runs and listid
			// keeps its previous value.
			public void onCheckedChanged(RadioGroup group,int checkedId) {
				if(checkedId==0)
					listid=-1;
				if(checkedId>0)
					listid=list.get(checkedId-1);
			}
		});
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Marks the exit so onDestroy kills the process after finish.
		if((keyCode==KeyEvent.KEYCODE_BACK)){
			_exit=true;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Opens a fixed web page with an ACTION_VIEW intent in whatever app handles it.
		if(item.getItemId()==R.id.link360){
            String url="http://shouji.360.cn/partner/html/101449.and.html";
		 
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            
            startActivity(intent);
		}
        return super.onOptionsItemSelected(item);
    }
	
	protected void onDestroy(){
		super.onDestroy();
		
		try{
			// Wrapped in try so a failure while releasing the ad view cannot stop the process kill
			// below.
			AdView adView=(AdView) findViewById(R.id.mainad);
			if(adView!= null) {
				adView.onDestroy();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(_exit){
			// Ends the app's whole process, not only this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	class resultlistener implements View.OnClickListener{

		public void onClick(View v) {
			Intent intent=new Intent();
			// Finishing removes the home screen from the back stack, so leaving the results screen
			// does not come back here.
			intent.setClass(mainactivity.this, runresult.class);
			startActivity(intent);
			finish();
		}
	}
	
	class exitlistener implements View.OnClickListener{

		public void onClick(View v) {
			_exit=true;
			finish();
		}
	}
	
	class aboutlistener implements View.OnClickListener{

		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(mainactivity.this, about.class);
			startActivity(intent);
		}
	}
	
	class startlistener implements View.OnClickListener{

		public void onClick(View v) {
			// With GPS off, the user gets a dialog whose button opens the location settings, and
			// this screen stays open; no run starts.
			if(locationmanager.isProviderEnabled( LocationManager.GPS_PROVIDER)==false){
				new AlertDialog.Builder(mainactivity.this)
				.setTitle(getText(R.string.gpsstatus))
				.setMessage(getText(R.string.alertdialogmessage))
				.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}).show();
			}
			else if(locationmanager.isProviderEnabled( LocationManager.GPS_PROVIDER)==true){
				Intent intent=new Intent();
				// With music on, the current listid is sent as is, so it can be -2 if no radio
				// button was checked; with music off, -3 is sent.
				if(_music){
					intent.putExtra("musiclist_id", listid);
				}
				else if(_music==false){
					intent.putExtra("musiclist_id", -3);
				}
				intent.setClass(mainactivity.this, selectactivity.class);
				startActivity(intent);
				finish();
			}
	    }
	}
	
	class musiclistener implements View.OnClickListener{

		public void onClick(View v) {
			// The two music buttons swap, so only one of them is visible and enabled at a time.
			btnmusicoff.setEnabled(true);
			btnmusicoff.setVisibility(View.VISIBLE);
			btnmusic.setEnabled(false);
			btnmusic.setVisibility(View.INVISIBLE);
			_music=true;
		}
	}
	
	class mofflistener implements View.OnClickListener{

		public void onClick(View v) {
			btnmusic.setEnabled(true);
			btnmusic.setVisibility(View.VISIBLE);
			btnmusicoff.setEnabled(false);
			btnmusicoff.setVisibility(View.INVISIBLE);
			_music=false;
		}
	}
	
	class setlistener implements View.OnClickListener{

		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(mainactivity.this, setting.class);
			startActivity(intent);
		}
	}
	

	class weatherlistener implements View.OnClickListener{

		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(mainactivity.this, WeatherActivity.class);
			startActivity(intent);
		}
	}
}
