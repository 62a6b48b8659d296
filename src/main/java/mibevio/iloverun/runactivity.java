/*
 * Records one run. It waits for a fresh GPS fix, then on Start times the run, adds up distance
 * from each tracked fix, shows distance, speed, pace and calories, and stores every point in a new
 * per-run table of the sportdb database. handler1 enables Start once a polling thread sees a newer
 * last-known fix, and it swaps the warm-up listener for the 4 s tracking listener. The _switch
 * flag, set by Start, gates recording; a timer thread counts seconds, music and a closing voice
 * clip play on their own HandlerThreads, and main-thread handlers update the views. A run ends
 * when a goal or challenge distance is reached, or by End or Back: a summary row goes to the main
 * table and the result screen opens with the run's timetag, except that an abandoned challenge
 * drops its table and saves nothing.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import mibevio.run.SQLite.DatabaseHelper;

public class runactivity extends Activity
{
	private TextView timetext=null;
	private TextView routetext=null;
	private TextView datatext=null;
	private TextView runspeed=null;
	private TextView pace=null;
	private TextView calorie=null;
	private Button start=null;
	private Button end=null;
	private Button back=null;

	private LocationManager locationmanager=null;

	private Location mlocation=null;
	/**
	 * True from Start until the run ends; the tracking listener records only while it is set, and
	 * End and Back choose between finishing a run and just leaving by it.
	 */
	private Boolean _switch=false;
	
	/**
	 * Each flag tracks whether its listener is registered, so leaving removes only listeners that
	 * are actually registered.
	 */
	private Boolean _locationl;
	private Boolean _testl;
	/**
	 * Keeps the polling thread looping; clearing it on leaving ends the loop and stops it from
	 * messaging handler1.
	 */
	private Boolean _threadswitch;
	/**
	 * The provider chosen in onCreate; every update request and last-known lookup uses it.
	 */
	private String locationproviderstr;

	/**
	 * Previous and latest fix as microdegree GeoPoints; both are set to null when a run ends.
	 */
	private GeoPoint geop1;
	private GeoPoint geop2;

	
	/**
	 * Goal distance in km, used in modes 1 and 2.
	 */
	private double mydistance;
	/**
	 * Distance run so far in km.
	 */
	private double allroute;
	/**
	 * Incremented once per second on the timer thread; the handler reads it for the display and it
	 * is stored as alltime.
	 */
	private long seconds;
	/**
	 * Speed in km/h and pace in seconds per km, from the latest segment.
	 */
	private float speedbytime;
	private float pacebytime;
	/**
	 * Timestamps in ms of the previous and current fix; speed is computed from their difference.
	 */
	private long m1, m2;
	/**
	 * Fix time of the last known location at creation and at each poll; polling stops once they
	 * differ.
	 */
	private long time1,time2;
	/**
	 * Counts fixes whose segment distance came out NaN.
	 */
	private int nan;
	
	/**
	 * Cleared when there are no tracks or music is turned off; it gates both starting playback and
	 * the call handling.
	 */
	private Boolean _music=true;
	private MediaPlayer mp;
	/**
	 * Kept open after building the list because the completion listener reads its count; closed in
	 * onDestroy.
	 */
	private Cursor cursor;
	/**
	 * Index in list of the track now playing.
	 */
	private int id;
	/**
	 * Audio IDs in play order.
	 */
	private ArrayList<Integer> list;
	private MediaPlayer vmp;
	
	/**
	 * Set only when a call paused the music, so idle resumes only playback that a call
	 * interrupted.
	 */
	private boolean _iscall;
	private phonecalllistener calllistener;
	// The runner's weight from the weight table, read at start; 1 when none is stored.
	private float nowWeight=1;
	private Thread thread;
	private int mode;//0: free run, 1: distance goal, 2: challenge
	private ProgressBar progressbar=null;
	private LinearLayout runll=null;
	private TextView bartext=null;
	
	private Boolean _ismotion,_isvoice;
	private Vibrator vibrator=null;

	/**
	 * Challenge time limit in seconds.
	 */
	private long challengeTime;
	private String challengeName;
	private String challengeId;
	private String challengeWeibo;
	/**
	 * Value that identifies the challenge row deleted when the challenge is completed.
	 */
	private String challengeBack;
	/**
	 * Start time in ms, stored as starttime in the summary.
	 */
	private long databasetimestart;
	/**
	 * Name of this run's point table.
	 */
	private String databaseName;
	/**
	 * Key of this run in the main table, passed to the result screen as "one"; cleared when the
	 * screen is left.
	 */
	private String timetag;
	/**
	 * Voice and music each run on their own HandlerThread, so prepare and playback start off the
	 * main thread.
	 */
	private HandlerThread voicethread;
	private VoiceHandler voicehandler;
	private HandlerThread handlerthread;
	private MyHandler myhandler;

	/**
	 * Runs once when the class is loaded, before the first onCreate, to initialize the ad library.
	 */
	static
	{
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 50, false, "1.33");
	}

	/**
	 * Sets up the views, the call listener and the GPS warm-up, builds the track list from
	 * musiclist_id and reads the mode settings.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.run);
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		TelephonyManager tm=(TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
		calllistener=new phonecalllistener();
		// Unregistered in onDestroy with LISTEN_NONE.
		tm.listen(calllistener, PhoneStateListener.LISTEN_CALL_STATE);
		
		seconds=0;
		allroute=0;
		speedbytime=0;
		pacebytime=0;
		
		_testl=false;
		_locationl=false;
		nan=0;
		
		timetext=(TextView)this.findViewById(R.id.timetext);
		routetext=(TextView)this.findViewById(R.id.route);
		datatext=(TextView)this.findViewById(R.id.datatext);
		runspeed=(TextView)this.findViewById(R.id.runspeed);
		pace=(TextView)this.findViewById(R.id.pace);
		calorie=(TextView)this.findViewById(R.id.calorie);
		start=(Button)this.findViewById(R.id.start);
		end=(Button)this.findViewById(R.id.end);
		back=(Button)this.findViewById(R.id.back);
		runll=(LinearLayout)this.findViewById(R.id.runll);
		progressbar = (ProgressBar) this.findViewById(R.id.progressbar);
		bartext=(TextView)this.findViewById(R.id.bartext);

		start.setOnClickListener(new startlistener());
		end.setOnClickListener(new endlistener());
		back.setOnClickListener(new backlistener());

		locationmanager=(LocationManager) this.getSystemService(Service.LOCATION_SERVICE);
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
		databasehelper.getReadableDatabase();

		geop1=null;
		geop2=null;

		// Asks for a fine, low-power, cost-free provider; getBestProvider with true considers only
		// enabled providers.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		locationproviderstr = locationmanager.getBestProvider(criteria, true);


		// The test listener's callbacks do nothing; registering it keeps the provider producing
		// fixes, which the polling thread sees through getLastKnownLocation.
		locationmanager.requestLocationUpdates(locationproviderstr, 2000, 0, testlistener);
		_testl=true;
		Location locationtest = locationmanager.getLastKnownLocation(locationproviderstr);
		// time1 is the cached fix's time, or 0 with none, so polling waits for any fix newer than
		// that.
		if(locationtest==null)
		{
			time1=0;
		}
		else{
		time1=locationtest.getTime();
		}
		datatext.setText("GPS正在定位，开始热身吧！");
		_threadswitch=true;
		// Starts the polling loop r, which ends in handler1.
		thread=new Thread(r);
		thread.start();

		timetext.setText("00:00:00");
		
		list=new ArrayList<Integer>();
		id=0;
		Intent mainintent=getIntent();
		// -2 plays all tracks by title, -1 all tracks shuffled, -3 no music, and 0 or more names a
		// playlist; the default is 1.
		int playlist_id=mainintent.getIntExtra("musiclist_id", 1);

		if(playlist_id==-2)
		{
			ContentResolver contentresolver = getContentResolver();
			cursor = contentresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, null, null, MediaStore.Audio.Media.TITLE_KEY);
			// An empty library turns music off, so Start never posts a play message.
			if(cursor.getCount()!=0)
			{
				while(cursor.moveToNext())
				{
					int a_id=cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
					list.add(a_id);
				}
			}else if(cursor.getCount()==0)
			{
				_music=false;
			}
		}else if(playlist_id==-1)//随机模式
		{
			// Pool of IDs still to be drawn for the shuffle.
			ArrayList<Integer> pre_list=new ArrayList<Integer>();
			ContentResolver contentR = getContentResolver();
			cursor = contentR.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, null, null, null);
			if(cursor.getCount()==0)
			{
				_music=false;
			}
			else if(cursor.getCount()!=0)
			{
				while(cursor.moveToNext())
				{
					pre_list.add(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
				}
			Random random=new Random();
			int n;
			int m;
			n=cursor.getCount();
			
			int i;
			// Each step draws one of the n-i IDs left and moves it to list, so every track appears
			// exactly once. For example, pool [7,8,9] with draws m=1, 0, 0 gives [8,7,9].
			for(i=0;i<n;i++)
				{
				m=random.nextInt(n-i);
				list.add(pre_list.get(m));//随机取第m首歌
				pre_list.remove(m);//将id从待选id序列中去掉，之后就不会随机到这首歌了
				}
			}
		}else if(playlist_id==-3)
		{
			_music=false;
		}
		else if(playlist_id>=0)//自己建立的MusicList
		{
			// Reads AUDIO_ID from the playlist's member rows, in the order the query returns them.
			Uri u = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
			ContentResolver contentresolver = getContentResolver();
			cursor = contentresolver.query(u, null, null, null, null);
			while(cursor.moveToNext())
			{
				int a_id =cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
				list.add(a_id);
			}
		}
		// One player serves every track; MyHandler resets it before each new source.
		mp=new MediaPlayer();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		public void onCompletion(MediaPlayer mp)
		{
				// Playback advances while id is below the cursor's last index. After the final
				// track the player is reset, so that later state checks on it still work; it is
				// released when the screen is destroyed.
				if(id<(cursor.getCount()-1))
				{
				id++;
				// The next track is loaded on the music thread, not in this callback.
				Message mes1=myhandler.obtainMessage();
				mes1.sendToTarget();
				}else if(id>=cursor.getCount()-1)
				mp.reset();
		}	
		});

		// The music thread's looper must exist before Start posts the first play message.
		handlerthread = new HandlerThread("handlert");
		handlerthread.start();
		myhandler = new MyHandler(handlerthread.getLooper());

		// Mode defaults to 0, free run, when the intent has no runmode.
		mode=mainintent.getIntExtra("runmode", 0);
		// Modes 1 and 2 show a 0 to 100 bar for the share of the goal done.
		if(mode==1){
			
			progressbar.setVisibility(View.VISIBLE);
			bartext.setVisibility(View.VISIBLE);
			progressbar.setMax(100);
			progressbar.setProgress(0);
			
			// Goal defaults to 1.0 km; voice defaults to on and vibration to off.
			mydistance=mainintent.getDoubleExtra("distance", 1.0);
			bartext.setText(getString(R.string.goal)+mydistance+getString(R.string.km));
			_isvoice=mainintent.getBooleanExtra("_voice", true);
			_ismotion=mainintent.getBooleanExtra("_motion", false);
		}else if(mode==2){
			
			progressbar.setVisibility(View.VISIBLE);
			bartext.setVisibility(View.VISIBLE);
			progressbar.setMax(100);
			progressbar.setProgress(0);
			
			// In challenge mode the distance comes as a string, and voice and vibration are both
			// on.
			mydistance=Double.valueOf(mainintent.getStringExtra("dist"));
			bartext.setText(getString(R.string.challengedistance)+mydistance+getString(R.string.km));
			_isvoice=true;
			_ismotion=true;
			
			// The time is read at fixed positions as HH:MM:SS; "01:05:30" gives 1*3600+5*60+30 =
			// 3930 seconds.
			String ctStr=mainintent.getStringExtra("time");
			String hourStr=ctStr.substring(0, 2);
			String minStr=ctStr.substring(3, 5);
			String secStr=ctStr.substring(6, 8);
			challengeTime=(Long.valueOf(hourStr)*60*60)+(Long.valueOf(minStr)*60)+(Long.valueOf(secStr));
			challengeName=mainintent.getStringExtra("name");
			challengeId=mainintent.getStringExtra("id");
			challengeWeibo=mainintent.getStringExtra("weiboname");
			challengeBack=mainintent.getStringExtra("back");
			// The display starts at the full limit because challenge mode counts down.
			timetext.setText(ctStr);
		}
	}

	/**
	 * Polls every 2 s on a background thread until the last known fix time differs from time1 or
	 * _threadswitch is cleared. With time1=0 and still no fix, time2 stays 0 and the loop goes on;
	 * the first fix ends it.
	 */
	Runnable r=new Runnable(){
		
		public void run()
			{
			do{
				try{
					Thread.sleep(2000);
				}
				catch(Exception e){}
				if(locationmanager.getLastKnownLocation(locationproviderstr)==null){
					time2=0;
				}else{
				time2=locationmanager.getLastKnownLocation(locationproviderstr).getTime();
				}
				}while(((time1==time2))&_threadswitch);

				// No message is sent if the screen was left while polling.
				if(_threadswitch)handler1.sendEmptyMessage(0);
			}
	};

	/**
	 * Created while the activity is constructed on the main thread, so it runs on that thread's
	 * looper and may touch views.
	 */
	Handler handler1=new Handler(){

		public void handleMessage(Message msg)
			{
			// Runs on the main thread. It swaps the 2 s test listener for the 4 s tracking
			// listener, then enables Start 5 s later, posted so that the main thread is free
			// meanwhile.
			locationmanager.removeUpdates(testlistener);
			locationmanager.requestLocationUpdates(locationproviderstr, 4000, 0, locationlistener);
			_testl=false;
			_locationl=true;
			locationmanager.getLastKnownLocation(locationproviderstr);
			postDelayed(new Runnable() {
				public void run()
				{
					locationmanager.getLastKnownLocation(locationproviderstr);
					start.setEnabled(true);
					datatext.setText("GPS已经完成定位！");
				}
			}, 5000);
			super.handleMessage(msg);
			}
	};


	/**
	 * Gets a fix every 4 s once handler1 registers it, but does work only while _switch is set.
	 * Each fix adds one segment, refreshes the views, stores a point row and, in modes 1 and 2,
	 * checks the goal.
	 */
	public final LocationListener locationlistener = new LocationListener()
	{

		public void onLocationChanged(Location location)
		{
			if(_switch)
			{
				geop2=getGeoByLocation(location);
				double longitude=location.getLongitude();
				double latitude=location.getLatitude();
				double altitude=location.getAltitude();
				m2=location.getTime();
				// distanceTo gives metres, so dividing by 1000 gives km.
				float mroute=(location.distanceTo(mlocation))/1000;
				// A NaN segment is only counted; mlocation and m1 stay put, so the next segment is
				// measured from the last good fix.
				if(!Double.isNaN( mroute))
				{
					allroute=allroute+mroute;
					// km/h is 3600 * km * 1000 / ms; 0.012 km in 4000 ms gives 10.8 km/h. Equal
					// timestamps give 0 to avoid dividing by zero.
					if(m2!=m1)speedbytime=3600*mroute*1000/(m2-m1);
					else speedbytime=0;

					geop1=geop2;
					mlocation=location;
					m1=m2;
				}
				else if(Double.isNaN( mroute)) nan=nan+1;
				if(speedbytime!=0){
					// Pace in seconds per km: 3600/10.8 = 333.3, which the "0" format below rounds
					// to 333 and shows as "05:33".
					pacebytime=3600/speedbytime;
				}else pacebytime=0;
				NumberFormat decformatter = new DecimalFormat("0.00");
				String  all=decformatter.format(allroute);
				NumberFormat decformatter1 = new DecimalFormat("0.0");
				NumberFormat decformatter2 = new DecimalFormat("0");
				String speedbytimestr=decformatter1.format(speedbytime);
				// The speed is rounded to one decimal before it is stored, so the database row
				// matches the displayed value.
				// The text is parsed with the same format, so a locale's decimal comma reads back.
				float speedbytime_input=decformatter1.parse(speedbytimestr, new ParsePosition(0)).floatValue();
				long pacebytimeint=Integer.parseInt(decformatter2.format(pacebytime));
				String pacebytimestr=DateUtils.formatElapsedTime(pacebytimeint);
				routetext.setText(all);
				runspeed.setText(speedbytimestr);
				pace.setText(pacebytimestr);
				
				// Calories as the result screen counts them: weight in kg times km times 1.036.
				calorie.setText(decformatter1.format(nowWeight*allroute*1.036));

				// Each fix opens a writable database, and the close at the end covers the point
				// row and any summary.
				DatabaseHelper databasehelper=new DatabaseHelper(runactivity.this,"sportdb");
				SQLiteDatabase db=databasehelper.getWritableDatabase();
			    ContentValues values =new ContentValues();
				// Tag 1 marks a track point; the first row, written at Start, holds the weight in
				// tenths instead.
				values.put("tag", 1);
				
				values.put("longitude",longitude);
				values.put("latitude",latitude);
				values.put("altitude",altitude);
				values.put("speed",speedbytime_input);

				db.insert(databaseName, null, values);

				
				// Percent of the goal, rounded: 2.37 km of 5 km gives 47.4, so 47; values past 100
				// are capped.
				if(mode==1){
					int prog=Integer.parseInt(decformatter2.format(allroute*100/mydistance));
					if(prog<=100){progressbar.setProgress(prog);}
					else if(prog>100){progressbar.setProgress(100);}
					// Goal reached: recording and the timer stop and End is disabled before the
					// summary is written.
					if(allroute>=mydistance)
					{
						_switch=false;
						task.cancel(); 
						timer.cancel();
						end.setEnabled(false);

						// Music is stopped only if it is playing.
						if(mp.isPlaying()){
							mp.stop();
							mp.release();
						}
						// The summary records the goal distance even when the last fix overshot
						// it.
						allroute=mydistance;
						
						datatext.setText("您已达成目标，请稍后……");
						
						// The summary row is keyed by timetag, which the result screen receives
						// too.
						ContentValues summaryValues =new ContentValues();
						summaryValues.put("timetag", timetag);
						summaryValues.put("starttime", databasetimestart);	
						summaryValues.put("allroute", allroute);
						summaryValues.put("alltime", seconds);
						db.insert("main", null, summaryValues);

						// Run state is reset and tracking removed so no later fix adds to a
						// finished run.
						geop1=null;
						geop2=null;
						mlocation=null;
						allroute=0;
						databasetimestart=0;
						seconds=0;
						locationmanager.removeUpdates(locationlistener);
						
						if(_ismotion)
						{
							vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
							// Each pair waits 500 ms and then vibrates 1500 ms, five times over;
							// -1 plays the pattern once.
							long[] pattern = {500, 1500, 500, 1500,500,1500,500,1500,500,1500};
							vibrator.vibrate(pattern, -1);

						}
						if(_isvoice){
							vmp =new MediaPlayer();

							vmp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
								}	
							});
							// VoiceHandler replaces vmp with a player for the voice clip and
							// starts it on this thread.
							voicethread = new HandlerThread("voicet");
							voicethread.start();
							voicehandler = new VoiceHandler(voicethread.getLooper());
							Message mes2=voicehandler.obtainMessage();
							mes2.sendToTarget();
							
						}
						// The result screen opens 5 s later, after the vibration and voice have
						// begun.
						endhandler.sendEmptyMessageDelayed(1, 5000);
					}
				}else if(mode==2){
					// Same finish as mode 1, and the completed challenge's row is also deleted.
					int prog=Integer.parseInt(decformatter2.format(allroute*100/mydistance));
					if(prog<=100){progressbar.setProgress(prog);}
					else if(prog>100){progressbar.setProgress(100);}
					if(allroute>=mydistance)
					{
						_switch=false;
						task.cancel(); 
						timer.cancel();
						end.setEnabled(false);

						if(mp.isPlaying()){
							mp.stop();
							mp.release();
						}
						allroute=mydistance;
						
						datatext.setText("您已完成挑战，请稍后……");
						
						ContentValues summaryValues =new ContentValues();
						summaryValues.put("timetag", timetag);
						summaryValues.put("starttime", databasetimestart);	
						summaryValues.put("allroute", allroute);
						summaryValues.put("alltime", seconds);
						db.insert("main", null, summaryValues);

						// The completed challenge is removed from the challenge table by its back
						// value.
						String[] delchallengePara={challengeBack};
						db.delete("challenge", "back=?", delchallengePara);	

						geop1=null;
						geop2=null;
						mlocation=null;
						allroute=0;
						databasetimestart=0;
						seconds=0;
						locationmanager.removeUpdates(locationlistener);
						
						if(_ismotion)
						{
							vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
							long[] pattern = {500, 1500, 500, 1500,500,1500,500,1500,500,1500};
							vibrator.vibrate(pattern, -1);
						}
						if(_isvoice){
							vmp =new MediaPlayer();
							vmp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
								}	
							});

							voicethread = new HandlerThread("voicet");
							voicethread.start();
							voicehandler = new VoiceHandler(voicethread.getLooper());
							Message mes2=voicehandler.obtainMessage();
							mes2.sendToTarget();
						}
						endhandler.sendEmptyMessageDelayed(1, 5000);
					}
				}
				db.close();
			}
		}

		public void onProviderDisabled(String provider)
		{}

		public void onProviderEnabled(String provider)
		{}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
	};
	
	/**
	 * Opens the result screen for this run's timetag and closes the run screen.
	 */
	Handler endhandler=new Handler(){

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Intent intent = new Intent();
			intent.putExtra("one", timetag);
			intent.setClass(runactivity.this, resultitem.class);
			startActivity(intent);
			// The intent already holds the tag, so clearing it doesn't affect the result screen.
			timetag=null;
			runactivity.this.finish();
		}
	};

    /**
     * Timer(true) runs on a daemon thread. A TimerTask can be scheduled only once and a cancelled
     * Timer takes no new tasks, so one screen instance times a single run.
     */
    Timer timer = new Timer(true); 
    TimerTask task = new TimerTask() { 
    public void run() 
    { 
    	// Counts on the timer thread and hands the display update to the main-thread handler.
    	seconds++; 
    	Message message = new Message(); 
    	message.what = 1; 
    	handler.sendMessage(message); 
    } 
    };

	/**
	 * Runs on the main thread once per tick to redraw the time display.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg)
			{
			
				if((mode==0)||(mode==1)){
				String timerecordstr=DateUtils.formatElapsedTime(seconds);
				// formatElapsedTime returns "MM:SS" under an hour, so "00:" keeps the display in
				// HH:MM:SS form. For example, seconds=75 gives "00:01:15".
				if(seconds<3600)
				{
					timetext.setText("00:"+timerecordstr);
				}else if(seconds>=3600)
				{
					timetext.setText(timerecordstr);
				}
				}else if(mode==2){
					// Challenge mode counts down to challengeTime and then counts the overrun with
					// a "+" prefix. With challengeTime 3930 and seconds=4000 the display is "+00:01:10".
					if(challengeTime>=seconds){
					long chdisptime=challengeTime-seconds;
					String timerecordstr=DateUtils.formatElapsedTime(chdisptime);
					if(chdisptime<3600)
					{
						timetext.setText("00:"+timerecordstr);
					}else if(chdisptime>=3600)
					{
						timetext.setText(timerecordstr);
					}
				}else if(challengeTime<seconds){
					long chdisptime=seconds-challengeTime;
					String timerecordstr=DateUtils.formatElapsedTime(chdisptime);
					if(chdisptime<3600)
					{
						timetext.setText("+00:"+timerecordstr);
					}else if(chdisptime>=3600)
					{
						timetext.setText("+"+timerecordstr);
					}
				}}
			super.handleMessage(msg);
		}
	};
	/**
	 * Great-circle distance in km by the spherical law of cosines. For two points 0.01 degrees of
	 * latitude apart on one meridian, the angle is 1.745e-4 rad, which times 6371 is about 1.11
	 * km.
	 */
	public  double getDistance(GeoPoint gp1,GeoPoint gp2)
	{
		double lat1r,lat2r,long1r,long2r,R,d;
		// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees.
		lat1r=ConvertDegreeToRadian(gp1.getLatitudeE6()/1E6);
		lat2r=ConvertDegreeToRadian(gp2.getLatitudeE6()/1E6);
		long1r=ConvertDegreeToRadian(gp1.getLongitudeE6()/1E6);
		long2r=ConvertDegreeToRadian(gp2.getLongitudeE6()/1E6);
		R=6371;//地球半径
		d=Math.acos(Math.sin(lat1r)*Math.sin(lat2r)+Math.cos(lat1r)*Math.cos(lat2r)*Math.cos(long2r-long1r))*R;

		return d;//返回的是距离，单位km
	}

	private double ConvertDegreeToRadian(double degrees)
	{
		// 180 degrees gives pi.
		return (Math.PI*degrees)/180;
	}
	/**
	 * Turns a Location into microdegrees, truncated to int: 12.3456789 becomes 12345678. A null
	 * location gives null.
	 */
	private GeoPoint getGeoByLocation(Location location)
	{
		GeoPoint gp = null;
		try
		{
			if (location != null)
			{
				    double geolat=location.getLatitude()*1E6;
				    double geolon=location.getLongitude()*1E6;

					     gp = new GeoPoint( (int) (geolat), (int) (geolon));


			}
		}
		catch (Exception e)
		{
			e.printStackTrace();   
		}
		return gp;
	}

	/**
	 * Warm-up listener with empty callbacks, registered in onCreate and removed by handler1 or on
	 * leaving.
	 */
	public final LocationListener testlistener = new LocationListener()
	{

		public void onLocationChanged(Location location)
		{
		}

		public void onProviderDisabled(String provider)
		{}

		public void onProviderEnabled(String provider)
		{}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
	};

	/**
	 * Releases the screen's resources; onDestroy's existing note lists them.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		db.close();
		// Releases what the screen still holds: the call listener, the players, the media cursor
		// and the music and voice threads.
		((TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE)).listen(calllistener, PhoneStateListener.LISTEN_NONE);
		mp.release();
		if(vmp!=null)vmp.release();
		if(cursor!=null)cursor.close();
		handlerthread.quit();
		if(voicethread!=null)voicethread.quit();
		// A failure while tearing down the ad view is printed, so the rest of onDestroy isn't
		// affected.
		try {       
			AdView adView = (AdView)this.findViewById(R.id.runad);            
			if (adView != null) {               
				adView.onDestroy();            
			}        
		} catch (Exception e) {            
			e.printStackTrace();        
		}   
	}
	/**
	 * Before a run, Back leaves for the main screen. During a run it confirms and abandons a
	 * challenge, or otherwise ends the run like End.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// No run yet: the registered listeners are removed and polling stops before leaving.
			if(!_switch)
			{
				if(_testl){
					locationmanager.removeUpdates(testlistener);
					_testl=false;
				}
				if(_locationl){
						locationmanager.removeUpdates(locationlistener);
						_locationl=false;
				}
				    _threadswitch=false;
					Intent intent = new Intent();
					intent.setClass(runactivity.this, mainactivity.class);
					startActivity(intent);
					runactivity.this.finish();
			} else if(_switch){
				
				// Abandoning a challenge drops the point table and writes no summary, so nothing
				// of the run remains.
				if(mode==2){
					new AlertDialog.Builder(runactivity.this)
					.setTitle("结束挑战")
					.setMessage("你还没有完成挑战距离，此时结束跑步将不会保存记录！")
					.setPositiveButton("结束", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
							_switch=false;
							if(mp.isPlaying()){
							mp.stop();
							mp.release();
							}
							task.cancel(); 
					    	timer.cancel();
							end.setEnabled(false);
							start.setEnabled(true);
							
							geop1=null;
							geop2=null;
							mlocation=null;
							allroute=0;
							databasetimestart=0;
							seconds=0;
							locationmanager.removeUpdates(locationlistener);
							_locationl=false;
							DatabaseHelper databasemp =new DatabaseHelper(runactivity.this,"sportdb");
							SQLiteDatabase dbmp=databasemp.getWritableDatabase();
							String sql="drop table "+databaseName;
							dbmp.execSQL(sql);
					    	Intent intent = new Intent();
					    	intent.setClass(runactivity.this, mainactivity.class);
					    	startActivity(intent);
					    	timetag=null;
					    	finish();
					}
					})
					.setNeutralButton("返回", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
					}
					})
					.show();
				}else{
					// Free and goal runs end with the last known location as the final point,
					// adding its segment from mlocation.
					_switch=false;
					if(mp.isPlaying()){
					mp.stop();
					mp.release();
					}
					task.cancel(); 
			    	timer.cancel();
			    	Location endlocation =locationmanager.getLastKnownLocation(locationproviderstr);
					double longitude=endlocation.getLongitude();
					double latitude=endlocation.getLatitude();
					double altitude=endlocation.getAltitude();
					float speed=endlocation.getSpeed();
					geop2=getGeoByLocation(endlocation);
					// The end time is taken from the clock, not from the fix.
					m2=System.currentTimeMillis();
					float mroute=(endlocation.distanceTo(mlocation))/1000;
					if(!Double.isNaN( mroute))allroute=allroute+mroute;
					
					end.setEnabled(false);
							start.setEnabled(true);
							DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
							SQLiteDatabase db=databasehelper.getWritableDatabase();

						    ContentValues values =new ContentValues();
							values.put("tag", 1);
							values.put("longitude",longitude);
							values.put("latitude",latitude);
							values.put("altitude",altitude);
							// This row stores the provider's own speed, which Location gives in
							// m/s, while tracked rows store km/h.
							values.put("speed",speed);
							db.insert(databaseName, null, values);

							ContentValues summaryValues =new ContentValues();
							summaryValues.put("timetag", timetag);
							summaryValues.put("starttime", databasetimestart);	
							summaryValues.put("allroute", allroute);
							summaryValues.put("alltime", seconds);
							db.insert("main", null, summaryValues);

							geop1=null;
							geop2=null;
							mlocation=null;
							allroute=0;
							databasetimestart=0;
							seconds=0;
							locationmanager.removeUpdates(locationlistener);
							_locationl=false;
							
					    	// The result screen gets the timetag of the run just saved.
					    	Intent intent = new Intent();
					    	intent.putExtra("one", timetag);
					    	intent.setClass(runactivity.this, resultitem.class);
					    	startActivity(intent);
					    	timetag=null;
					    	finish();
			}
			}
		}
		// Back is reported as handled; other keys, such as volume, go on to the default handling.
		return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Pauses music when a call rings or is answered and resumes it when the line goes idle, but
	 * only if a call paused it.
	 */
	class phonecalllistener extends PhoneStateListener{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if(_music){
				switch(state)
				{
				// Off-hook falls through to the ringing case, so both pause the music.
				case TelephonyManager.CALL_STATE_OFFHOOK://摘机
				case TelephonyManager.CALL_STATE_RINGING:
					if(mp.isPlaying())
					{
						_iscall=true;
						mp.pause();
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if(_iscall)
					{
						_iscall=false;
						mp.start();
					}
				break;
				}}
				super.onCallStateChanged(state, incomingNumber);
		}
	}
	/**
	 * Plays list[id] on the music thread: reset, point the player at the track's content URI,
	 * prepare synchronously, then start. An IllegalStateException or IOException leaves that track
	 * unplayed.
	 */
	class MyHandler extends Handler{ 
		public MyHandler(){} 

		public MyHandler(Looper looper){super(looper);} 

		@Override 
		public void handleMessage(Message msg) 
		{ try{ 
			if (mp != null) { 
			mp.reset(); 
			} 
			int audioid=list.get(id);
			// The content URI is built from the stored audio ID.
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioid); 
			mp.setDataSource(runactivity.this,uri);
			mp.prepare();
			mp.start(); 
			 } 
			 catch (IllegalStateException e) { 
			 } 
			 catch (IOException e) { 
			 } 	
			super.handleMessage(msg); 
			} 
	} 
	/**
	 * Plays the voice clip on the voice thread after releasing any earlier player;
	 * MediaPlayer.create returns a prepared player, so start follows directly.
	 */
	class VoiceHandler extends Handler{ 
		public VoiceHandler(){} 

		public VoiceHandler(Looper looper){super(looper);} 

		@Override 
		public void handleMessage(Message msg) 
		{ try{ 
			if (vmp != null) { 
			vmp.release(); 
			} 
			vmp =MediaPlayer.create(runactivity.this, R.raw.voice);
			vmp.start(); 
			 } 
			 catch (IllegalStateException e) { 
			 } 	
			super.handleMessage(msg); 
			} 
	}
	/**
	 * Starts a run: creates the point table, stores the starting point and weight, and turns
	 * recording and music on.
	 */
	class startlistener implements View.OnClickListener
	{
		public void onClick(View v)
		{

			// The first tick comes after 1 s and then every 1 s, so seconds counts the elapsed seconds.
			timer.schedule(task, 1000, 1000); 

			// The last known fix is the start point and the reference for the first segment.
			Location startlocation =locationmanager.getLastKnownLocation(locationproviderstr);
			mlocation=startlocation;


			geop1=getGeoByLocation(startlocation);
			double longitude=startlocation.getLongitude();
			double latitude=startlocation.getLatitude();
			
			long time=System.currentTimeMillis(); 
			// Twelve local-time digits, two each for year, month, day, hour, minute and second.
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");     
			formatter.setTimeZone(TimeZone.getDefault());         
			Date starttime= new Date(time); 
			// The first letter marks the mode: "d" free run, "j" goal, "t" challenge.
			if(mode==0){
				timetag="d"+formatter.format(starttime);
				databaseName="d"+formatter.format(starttime);
			}else if(mode==1){
				// The goal is appended in tenths of a km, truncated: 5.0 km gives 50 and 2.55 km
				// gives 25.
				int goaltenths=(int)(mydistance*10);
				timetag="j"+formatter.format(starttime)+goaltenths;
				databaseName= "j"+formatter.format(starttime)+goaltenths;
			}else if(mode==2){
				// Maps the three known weibo names to codes 1 to 3; any other name gives 0.
				int weibo=0;
				if(challengeWeibo.equals("搜狐微博")){
					weibo=1;
				}else if(challengeWeibo.equals("网易微博")){
					weibo=2;
				}else if(challengeWeibo.equals("新浪微博")){
					weibo=3;
				}
				// The challenge tag packs the limit, id, weibo code, a fixed 1 and the name after
				// the letters c, i, n, s and u; the table name keeps only the mode letter and time
				// stamp.
				timetag="t"+formatter.format(starttime)+"c"+challengeTime+"i"+challengeId+"n"+weibo+"s"+"1"+"u"+challengeName;
				databaseName="t"+formatter.format(starttime);
			}
			databasetimestart=time;
			double altitude=startlocation.getAltitude();
			float speed=startlocation.getSpeed();
			// The start fix's time is the base for the first speed.
			m1=startlocation.getTime();
			// One table per run, holding the tag, position, altitude and speed of each point.
			String sql="create table "+databaseName+"(tag int,longitude double,latitude double,altitude double,speed float)";
			DatabaseHelper databasehelper=new DatabaseHelper(runactivity.this,"sportdb");
			SQLiteDatabase db2=databasehelper.getWritableDatabase();
			
	        // Creating the weight table if it is missing lets the query run on first use; only the
	        // first row's weight is read.
	        db2.execSQL("create table if not exists weight(nowweight float,time long,back String)");
	        Cursor mCursor= db2.query("weight", null, null, null, null, null, null);
	        nowWeight=1;
	        if (mCursor.moveToNext()){
	        	nowWeight=mCursor.getFloat(mCursor.getColumnIndexOrThrow("nowweight"));
	        }
	        mCursor.close();
			
			db2.execSQL(sql);
			// The weight is stored in tenths as the first row's tag: 62.5 kg gives 625.
			int weighttenths=(int)(nowWeight*10);
			ContentValues values =new ContentValues();
			values.put("tag", weighttenths);
			values.put("longitude",longitude);
			values.put("latitude",latitude);
			values.put("altitude",altitude);
			values.put("speed",speed);

			db2.insert(databaseName, null, values);
			db2.close();

			// Recording starts only after the table exists, so the tracking listener always has a
			// table to insert into.
			_switch=true;
			end.setEnabled(true);
			start.setEnabled(false);
			// The Back button is hidden during the run; the Back key is handled in onKeyDown.
			back.setVisibility(Button.INVISIBLE);
			datatext.setText("像风一样奔跑吧！！");

			// The first track, list[0], is loaded on the music thread.
			if(_music)
			{
				Message mes1=myhandler.obtainMessage();
				mes1.sendToTarget();			
			}	
		}
	}
	/**
	 * Leaves before a run starts: removes the registered listeners, stops polling and opens the
	 * main screen.
	 */
	class backlistener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(_testl){
				locationmanager.removeUpdates(testlistener);
				_testl=false;
			}
			if(_locationl){
					locationmanager.removeUpdates(locationlistener);
					_locationl=false;
			}
			_threadswitch=false;
			Intent intent = new Intent();
			intent.setClass(runactivity.this, mainactivity.class);
			startActivity(intent);
			runactivity.this.finish();
		}
	}
	/**
	 * Ends the run from the End button, as the Back key does during a run: a challenge is
	 * confirmed and dropped, other modes are saved and shown on the result screen.
	 */
	class endlistener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(mode==2){
				new AlertDialog.Builder(runactivity.this)
				.setTitle("结束挑战")
				.setMessage("你还没有完成挑战距离，此时结束跑步将不会保存记录！")
				.setPositiveButton("结束", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					_switch=false;
					if(mp.isPlaying()){
					mp.stop();
					mp.release();
					}
					task.cancel(); 
			    	timer.cancel();
					end.setEnabled(false);
					start.setEnabled(true);
					
					geop1=null;
					geop2=null;
					mlocation=null;
					allroute=0;
					databasetimestart=0;
					seconds=0;
					locationmanager.removeUpdates(locationlistener);
					_locationl=false;
					DatabaseHelper databasemp =new DatabaseHelper(runactivity.this,"sportdb");
					SQLiteDatabase dbmp=databasemp.getWritableDatabase();
					String sql="drop table "+databaseName;
					dbmp.execSQL(sql);
			    	Intent intent = new Intent();
			    	intent.setClass(runactivity.this, mainactivity.class);
			    	startActivity(intent);
			    	timetag=null;
			    	finish();
				}
				})
				.setNeutralButton("返回", new DialogInterface.OnClickListener() {
				// Dismissing the dialog leaves the run going.
				public void onClick(DialogInterface dialog, int which){
				}
				})
				.show();
				
			}else{
			_switch=false;
			if(mp.isPlaying()){
			mp.stop();
			mp.release();
			}
			task.cancel(); 
	    	timer.cancel();
	    	Location endlocation =locationmanager.getLastKnownLocation(locationproviderstr);
			double longitude=endlocation.getLongitude();
			double latitude=endlocation.getLatitude();
			double altitude=endlocation.getAltitude();
			float speed=endlocation.getSpeed();
			geop2=getGeoByLocation(endlocation);
			// The end time comes from the clock; the final segment is added only if it isn't NaN.
			m2=System.currentTimeMillis();
			float mroute=(endlocation.distanceTo(mlocation))/1000;
			if(!Double.isNaN( mroute))allroute=allroute+mroute;
			
			end.setEnabled(false);
					start.setEnabled(true);
					DatabaseHelper databasehelper=new DatabaseHelper(runactivity.this,"sportdb");
					SQLiteDatabase db=databasehelper.getWritableDatabase();

				    ContentValues values =new ContentValues();
					values.put("tag", 1);
					values.put("longitude",longitude);
					values.put("latitude",latitude);
					values.put("altitude",altitude);
					values.put("speed",speed);
					// The final point is stored with tag 1 before the summary row.
					db.insert(databaseName, null, values);

					ContentValues summaryValues =new ContentValues();
					summaryValues.put("timetag", timetag);
					summaryValues.put("starttime", databasetimestart);	
					summaryValues.put("allroute", allroute);
					summaryValues.put("alltime", seconds);
					db.insert("main", null, summaryValues);
					
					geop1=null;
					geop2=null;
					mlocation=null;
					allroute=0;
					databasetimestart=0;
					seconds=0;
					locationmanager.removeUpdates(locationlistener);
					_locationl=false;
			    	Intent intent = new Intent();
			    	intent.putExtra("one", timetag);
			    	intent.setClass(runactivity.this, resultitem.class);
			    	startActivity(intent);
			    	timetag=null;
			    	finish();
		}
		}
	}
}
