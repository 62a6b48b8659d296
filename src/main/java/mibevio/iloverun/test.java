/*
 * Screen with a custom title bar whose button closes it, and a second button that gets tokens from
 * sohuWeibo.getToken using the user name and password held in fields. It then passes tokens[1] and
 * tokens[2] with a fixed id to getFans and shows the result in the text view. The tokens array is
 * kept in a field across clicks.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import mibevio.weibo.sohuWeibo;

public class test extends Activity
{
	private String[] tokens;  
	private TextView text = null;
	private Button btn = null; 
	private String userName = "user@mail.example";
	private String passWord = "YOUR_PASSWORD";   
	
	private TextView titletext = null;
	private Button titlebtn = null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		// The custom title feature must be requested before setContentView, and setFeatureInt must
  		// follow it, for the title layout to apply.
  		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
  		    setContentView(R.layout.test);
  		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
  		btn = (Button) findViewById(R.id.testbtn);
  		text = (TextView) findViewById(R.id.testtext);
  		titletext = (TextView)findViewById(R.id.titletext);
  		
  		titlebtn = (Button)findViewById(R.id.titlebtn);
  		
  		titlebtn.setOnClickListener(new OnClickListener()
  		{

			@Override
			public void onClick(View v)
			{
				test.this.finish();
			}
  		});
  		
  		btn.setOnClickListener(new OnClickListener()
  		{
  			@Override
  			public void onClick(View v) 
  			{
  				sohuWeibo weibo = new sohuWeibo();   
  				
  				try
  				{
  					tokens = weibo.getToken(userName, passWord);
  				}
  				catch(Exception e)
  				{
  					e.printStackTrace();
  				}
  				
  				String fans = weibo.getFans(tokens[1], tokens[2], "336584");   
  				text.setText("result---------->"+fans);
  			}
		});
  		
	}
	
}
