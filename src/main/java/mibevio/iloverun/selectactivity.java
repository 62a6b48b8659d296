/*
 * Shows the run-mode picker: a header animation starts shortly after creation, and three buttons
 * route the user onward, each forwarding the musiclist_id it received. Free mode goes straight to
 * runactivity with runmode 0, and distance mode goes to distancesetting. The timer button opens a
 * dialog whose four entries each lead to a challenge-list screen. Each route, including the back
 * key to mainactivity, finishes this activity after starting the next one.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

public class selectactivity extends Activity {
	private int playlist_id;
	private int mode;
	//自定义功能
	private Button btnfree=null;
	private Button btndistance=null;
	private Button btntimer=null;
	//头部动画定义
	private AnimationDrawable animd=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select);
		//头部动画实现
		ImageView ima=(ImageView)findViewById(R.id.selectima);
		animd=(AnimationDrawable)ima.getBackground();
		//自定义功能
		btnfree=(Button)this.findViewById(R.id.btnfree);
		btndistance=(Button)this.findViewById(R.id.btndistance);
		btntimer=(Button)this.findViewById(R.id.btntimer);
		btnfree.setOnClickListener(new freelistener());
		btndistance.setOnClickListener(new distancelistener());
		btntimer.setOnClickListener(new timerlistener());
		// Falls back to 1 when the launching intent carries no musiclist_id.
		playlist_id=this.getIntent().getIntExtra("musiclist_id", 1);
		// Nothing here changes mode, so free runs always start with runmode 0.
		mode=0;		
		//开启动画线程
		handler.postDelayed(animthread, 200);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	//头部动画线程
	Handler handler=new Handler();
	/**
	 * Posted from onCreate with a 200 ms delay, so start() runs after onCreate has returned, on
	 * the thread that created handler.
	 */
	Runnable animthread=new Runnable(){
		@Override
		public void run() {
			animd.start();
		}};
		
	class freelistener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.putExtra("musiclist_id", playlist_id);
			// runactivity receives both the playlist and the mode; distancesetting and the dialog
			// targets receive only the playlist.
			intent.putExtra("runmode", mode);
			intent.setClass(selectactivity.this,runactivity.class);
			selectactivity.this.startActivity(intent);
			selectactivity.this.finish();
		}}
	class distancelistener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent myintent=new Intent();
			myintent.putExtra("musiclist_id", playlist_id);
			myintent.setClass(selectactivity.this, distancesetting.class);
			selectactivity.this.startActivity(myintent);
			selectactivity.this.finish();
		}
	}
	class timerlistener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Items come from the dialogchallengeweibo array, and their positions must match the
			// which checks below.
			new AlertDialog.Builder(selectactivity.this)
			.setTitle(selectactivity.this.getString(R.string.selectweibo))   
			.setItems(R.array.dialogchallengeweibo, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positions 0 to 3 map to the Sohu, Wangyi, Sina and saved-challenge screens.
					// Any other position does nothing.
					if(which==0){
						Intent intent=new Intent();
						intent.putExtra("musiclist_id", playlist_id);
						intent.setClass(selectactivity.this, SohuDMessageList.class);
						selectactivity.this.startActivity(intent);
						selectactivity.this.finish();
					}else if(which==1){
						Intent intent=new Intent();
						intent.putExtra("musiclist_id", playlist_id);
						intent.setClass(selectactivity.this, WangyiDMessageList.class);
						selectactivity.this.startActivity(intent);
						selectactivity.this.finish();
					}else if(which==2){
						Intent intent=new Intent();
						intent.putExtra("musiclist_id", playlist_id);
						intent.setClass(selectactivity.this, SinaDMessageList.class);
						selectactivity.this.startActivity(intent);
						selectactivity.this.finish();
					}else if(which==3){
						Intent intent=new Intent();
						intent.putExtra("musiclist_id", playlist_id);
						intent.setClass(selectactivity.this, SavedChallenge.class);
						selectactivity.this.startActivity(intent);
						selectactivity.this.finish();
					}
				}}).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener(){
					// Cancel only dismisses the dialog, leaving the user on this screen.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}}).show();
		}
	}
//返回键
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back always goes to mainactivity and closes this picker.
			if(keyCode==KeyEvent.KEYCODE_BACK){
				Intent intent=new Intent();
				intent.setClass(selectactivity.this, mainactivity.class);
				selectactivity.this.startActivity(intent);
				selectactivity.this.finish();
			}
			// The key event is still passed to the default handling afterwards.
			return super.onKeyDown(keyCode, event);
		}
}
