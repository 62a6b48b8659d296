/*
 * Lets the runner choose a target distance with a slider and two on/off options, then starts
 * runactivity with those choices. The playlist id arrives from the previous screen and is passed
 * on unchanged. Slider progress 0 to 18 is turned into a distance of 1.0 to 10.0 in steps of 0.5
 * by onProgressChanged, which keeps the field and the label in step. The confirm button sends
 * every choice to runactivity, and the back key returns to selectactivity carrying only the
 * playlist id.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class distancesetting  extends Activity implements SeekBar.OnSeekBarChangeListener{
	
	private SeekBar seekbar=null;
	private TextView text=null;
	private CheckBox voice=null;
	private CheckBox motion=null;
	private ImageButton confirm=null;
	private LinearLayout seekbarll=null;
	/**
	 * The chosen distance, always equal to the number shown in the label; starts at 1.0 and only
	 * onProgressChanged changes it afterwards.
	 */
	private double distance;
	private Boolean _isvoice;
	private Boolean _ismotion;
	/**
	 * playlist_id is read from the "musiclist_id" extra; mode is set to 1 and nothing in this
	 * class changes it before it is sent as "runmode".
	 */
	private int playlist_id,mode;
	
	protected void onCreate(Bundle savedInstanceState){
		
		//初始化
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.distancesetting);
		
		//获取主屏宽高
		DisplayMetrics dm=new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenw=dm.widthPixels;
		int screenh=dm.heightPixels;
		
		//控件获取
		voice=(CheckBox)findViewById(R.id.voice);
		motion=(CheckBox)findViewById(R.id.motion);
		confirm=(ImageButton)findViewById(R.id.confirm);
		text=(TextView)findViewById(R.id.distancetext);
		seekbarll=(LinearLayout)findViewById(R.id.seekbarll);
		// The slider is built in code rather than in the layout so that its width and padding can
		// depend on the screen.
		seekbar=new SeekBar(this);	
		
		//获取控件后的操作
		if(screenw*screenh==76800){
			seekbar.setLayoutParams(new ViewGroup.LayoutParams(198,ViewGroup.LayoutParams.WRAP_CONTENT));
			seekbar.setPadding(8, 0, 8, 0);
		}
		else if(screenw*screenh==153600){
			seekbar.setLayoutParams(new ViewGroup.LayoutParams(263,ViewGroup.LayoutParams.WRAP_CONTENT));
			seekbar.setPadding(14, 0, 14, 0);
		}
		else if(screenw*screenh==384000){
			seekbar.setLayoutParams(new ViewGroup.LayoutParams(373,ViewGroup.LayoutParams.WRAP_CONTENT));
			seekbar.setPadding(18, 0, 18, 0);
		}
		seekbar.setBackgroundResource(R.drawable.seekbarbg);
		seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        seekbar.setThumb(getResources().getDrawable(R.drawable.seekbarthumb));
		// With max 18, the top position gives 1 + 0.5 × 18 = 10.0.
		seekbar.setMax(18);
        seekbar.setProgress(0);
        seekbarll.addView(seekbar);
        
        //初始化默认值
		text.setText("1.0");
		distance=1.00;
		mode=1;
		_isvoice=true;
		_ismotion=false;
		
		//获取上一Activity的参数
		Intent intent=getIntent();
		// Falls back to 1 when the previous screen sent no playlist id.
		playlist_id=intent.getIntExtra("musiclist_id", 1);
		
		//监听
		seekbar.setOnSeekBarChangeListener(this);
		voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				_isvoice=isChecked;
			}
		});
		motion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				_ismotion=isChecked;
			}
		});
		confirm.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Builds a fresh intent from the current field values, so the last slider and
				// checkbox changes before the tap are what runactivity receives.
				Intent intent=new Intent();
				intent.putExtra("musiclist_id", playlist_id);
				intent.putExtra("distance", distance);
				intent.putExtra("_voice", _isvoice);
				intent.putExtra("_motion", _ismotion);
				intent.putExtra("runmode", mode);
				intent.setClass(distancesetting.this, runactivity.class);
				startActivity(intent);
				// Finishing here keeps this screen off the back stack behind the run screen.
				finish();
			}
		});
	}


	/**
	 * Maps slider progress to distance, for example progress 3 gives 1 + 0.5 × 3 = 2.5.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if(progress==0){
			distance=1;
		}
		else
			distance=1+0.5*progress;
		// The label uses Java's double-to-string form, so whole values show as "2.0" and top
		// progress as "10.0".
		text.setText(""+distance);
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/**
	 * Back restarts selectactivity with the same playlist id and closes this screen, then still
	 * hands the key to the default handling.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if((keyCode==KeyEvent.KEYCODE_BACK)){
			Intent myintent=new Intent();
			myintent.putExtra("musiclist_id",playlist_id);
			myintent.setClass(distancesetting.this, selectactivity.class);
			startActivity(myintent);
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}
}
