/*
 * Settings screen that lets the user pick a city from the device's last network location, enter a
 * user name and password for three accounts, and enter a body weight, then writes them to the
 * "sportdb" database when the confirm button is pressed. Each table (address, passport, weight) is
 * treated as holding a single row: confirm reads the first row and updates it, or inserts one when
 * the table is empty. onCreate creates the tables, wires the click handlers, then reads those rows
 * back to fill the views. onDestroy closes the shared database handle. Dialog input is kept in
 * fields until confirm, so nothing is saved if the screen is left any other way.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import mibevio.run.SQLite.DatabaseHelper;

public class setting extends Activity
{
	   
	private ImageButton btnadd = null;
	private ImageButton btnconfirm = null;
	private TextView textadd = null;
	private LocationManager locationManager = null;
	/**
	 * Locality name from the English-locale geocoder, stored in the city column; it stays null
	 * until a lookup succeeds, which is also how confirm decides whether to save an address.
	 */
	private String addStr = null;
	/**
	 * Locality name from the default-locale geocoder, stored in the back column and shown to the
	 * user.
	 */
	private String addDisStr = null;
	/**
	 * Opened writable in onCreate and shared by every handler; closed in onDestroy.
	 */
	private SQLiteDatabase db = null;
	
	private ImageButton sohubtn = null;
	private ImageButton wangyibtn = null;
	private ImageButton sinabtn = null;
	private TextView sohuPass = null;
	private TextView wangyiPass = null;
	private TextView sinaPass = null;
	
	/**
	 * Empty until a dialog is accepted; confirm saves a pair only when both its name and password
	 * are non-empty.
	 */
	private String sohuPassport = "";
	private String sohuPassword = "";
	
	private String wangyiPassport = "";
	private String wangyiPassword = "";
	
	private String sinaPassport = "";
	private String sinaPassword = "";
	
	private EditText weightInput = null;
	
	/**
	 * Holds the weight loaded in onCreate, then is overwritten by the parsed input on confirm.
	 */
	private float nowWeight;
	
	// initialise the ad SDK
	static {  
        // Runs once when the class is loaded, before any instance exists.
        AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.33");  
  
    }  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		
		DatabaseHelper helper = new DatabaseHelper(this, "sportdb");
		db = helper.getWritableDatabase();
				
		// SQLite treats declared column types as affinities, so these statements run even with
		// String as a type name; "if not exists" keeps stored rows on later launches.
		db.execSQL("create table if not exists address(city String,back String)");
		db.execSQL("create table if not exists passport(sohuuser String,sohupassword String,renuser String,renpassword String,sinauser String,sinapassword String,user String,password String,back String)");
		db.execSQL("create table if not exists weight(nowweight float,time long,back String)");
		
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		textadd = (TextView)findViewById(R.id.settextadd);
		
		sohuPass = (TextView)findViewById(R.id.sohutext);
		wangyiPass = (TextView)findViewById(R.id.wangyitext);
		sinaPass = (TextView)findViewById(R.id.sinatext);
		
		sohubtn = (ImageButton)findViewById(R.id.sohupass);
		wangyibtn = (ImageButton)findViewById(R.id.wangyipass);
		sinabtn = (ImageButton)findViewById(R.id.sinapass);
		
		btnadd = (ImageButton)findViewById(R.id.setbtnadd);
		btnconfirm = (ImageButton)findViewById(R.id.setconfirm);	
		
		weightInput = (EditText) findViewById(R.id.setweightinput);
		
		btnadd.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// Only the network provider's cached last fix is used and no new location request
				// is made, so a device without a cached fix gets the error toast.
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					
					if(location != null)
					{
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						
						// The English geocoder supplies the value stored in the city column, and
						// the default-locale one supplies the name that is shown.
						Geocoder geo = new Geocoder(setting.this,Locale.ENGLISH);
						Geocoder geoDis = new Geocoder(setting.this);
						
						List<Address> addresses = new ArrayList<Address>();
						List<Address> addressesDis = new ArrayList<Address>();
						
						try
						{
							// If either lookup throws, the exception is logged and at least one
							// list stays empty, so the size check below shows the error toast.
							addresses = geo.getFromLocation(latitude, longitude, 3);
							addressesDis = geoDis.getFromLocation(latitude, longitude, 3);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
							
						if((addresses.size() == 0) || (addressesDis.size() == 0))
						{
							Toast.makeText(setting.this, R.string.networkerro,Toast.LENGTH_LONG).show();
						}
						else
						{
							// Up to three matches are requested, but only the first of each list
							// is used.
							Address address = addresses.get(0);
							Address addressDis = addressesDis.get(0);
							
							addStr = address.getLocality();
							addDisStr = addressDis.getLocality();
				
							// Only the fields and the label change here; nothing is written until
							// confirm.
							textadd.setText(addDisStr);
						}
					}
					else
					{
						Toast.makeText(setting.this, R.string.networkerro,Toast.LENGTH_LONG).show();
						
					}
				}				
				else
				{
					Toast.makeText(setting.this, R.string.networkerro,Toast.LENGTH_LONG).show();
				}
			}
		});
		
		sohubtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A new dialog is built on every click, using the passportdia layout shared by all
				// three account buttons.
				final Dialog dialog = new Dialog(setting.this);
				
				dialog.setContentView(R.layout.passportdia);				
				dialog.setTitle(getString(R.string.pleaseset));
	                
				final EditText passportInput = (EditText) dialog.findViewById(R.id.dialoguser);	            
				final EditText passwordInput = (EditText) dialog.findViewById(R.id.dialogpass);	            
				final Button btn = (Button) dialog.findViewById(R.id.dialogbtn);	            
	            dialog.show();
	            
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The fields are overwritten even when the input is rejected, so an empty
						// entry clears a previously typed pair and confirm then skips it.
						sohuPassport = passportInput.getText().toString();
						sohuPassword = passwordInput.getText().toString();
						
						if(sohuPassport.equals("") || sohuPassword.equals(""))
						{
							Toast.makeText(setting.this, getString(R.string.reinput), Toast.LENGTH_LONG).show();
						}
						else 
						{
								if(!sohuPassport.equals(""))
								{
									sohuPass.setText(getString(R.string.sohu)+"    "+ sohuPassport);
								}
						}
						
						// Dismissed in both branches, so a rejected entry must be retyped by
						// reopening the dialog.
						dialog.dismiss();
					}
				});
			}
		});
		
		// Same flow as the sohu dialog, but fills the wangyi fields and label.
		wangyibtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				final Dialog dialog = new Dialog(setting.this);
				
				dialog.setContentView(R.layout.passportdia);				
				dialog.setTitle(getString(R.string.pleaseset));
	                
				final EditText passportInput = (EditText) dialog.findViewById(R.id.dialoguser);	            
				final EditText passwordInput = (EditText) dialog.findViewById(R.id.dialogpass);	            
				final Button btn = (Button) dialog.findViewById(R.id.dialogbtn);	            
	            dialog.show();
	            
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						wangyiPassport = passportInput.getText().toString();
						wangyiPassword = passwordInput.getText().toString();
						
						if(wangyiPassport.equals("") || wangyiPassword.equals(""))
						{
							Toast.makeText(setting.this, getString(R.string.reinput), Toast.LENGTH_LONG).show();
						}
						else 
						{
								if(!wangyiPassport.equals(""))
								{
									wangyiPass.setText(getString(R.string.wangyi)+"    "+ wangyiPassport);
								}
						}
						
						dialog.dismiss();
					}
				});
			}
		});
		
		
		// Same flow again, filling the sina fields and label.
		sinabtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				final Dialog dialog = new Dialog(setting.this);
				
				dialog.setContentView(R.layout.passportdia);				
				dialog.setTitle(getString(R.string.pleaseset));
	                
				final EditText passportInput = (EditText) dialog.findViewById(R.id.dialoguser);	            
				final EditText passwordInput = (EditText) dialog.findViewById(R.id.dialogpass);	            
				final Button btn = (Button) dialog.findViewById(R.id.dialogbtn);	            
	            dialog.show();
	            
				btn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						sinaPassport = passportInput.getText().toString();
						sinaPassword = passwordInput.getText().toString();
						
						if(sinaPassport.equals("") || sinaPassword.equals(""))
						{
							Toast.makeText(setting.this, getString(R.string.reinput), Toast.LENGTH_LONG).show();
						}
						else 
						{
								if(!sinaPassport.equals(""))
								{
									sinaPass.setText(getString(R.string.sina)+"    "+ sinaPassport);
								}
						}
						
						dialog.dismiss();
					}
				});
			}
		});
		
		btnconfirm.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A null addStr means no lookup succeeded on this screen, so the stored address is
				// left as it is.
				if(addStr != null)
				{
					ContentValues cv = new ContentValues();
					
					cv.put("city", addStr);
					cv.put("back", addDisStr);
					
					Cursor cursoradd = db.query("address", null, null,null,null, null, null);
					
					if(cursoradd.moveToNext())
					{
						String cur = cursoradd.getString(cursoradd.getColumnIndexOrThrow("city"));
						
						// Matches the existing row by its old city value, so the single stored
						// address is replaced in place.
						db.update("address", cv, "city=?", new String[]{cur});
					}
					else
					{
						db.insert("address", null, cv);
					}
					cursoradd.close();
				}
				
				if(!(sohuPassport.equals("") || sohuPassword.equals("")))
				{
					ContentValues cv = new ContentValues();
					
					cv.put("sohuuser", sohuPassport);
					cv.put("sohupassword", sohuPassword);
					
					Cursor cursorPass = db.query("passport", null, null,null,null, null, null);
					
					if(cursorPass.moveToNext())
					{
						// Update with no where clause writes every row, and only the columns put
						// in cv change, so the other accounts keep their values. If this block
						// inserts the first row, the blocks below in the same click find it and
						// update it instead of adding a second row.
						db.update("passport", cv, null, null);
					}
					else
					{
						db.insert("passport", null, cv);
					}
					cursorPass.close();
				}
				
				if(!(wangyiPassport.equals("") || wangyiPassword.equals("")))
				{
					ContentValues cv = new ContentValues();
					
					// These values go in the user and password columns, which onCreate reads back
					// for the wangyi label.
					cv.put("user", wangyiPassport);
					cv.put("password", wangyiPassword);
					
					Cursor cursorPass = db.query("passport", null, null,null,null, null, null);
					
					if(cursorPass.moveToNext())
					{
						db.update("passport", cv, null, null);
					}
					else
					{
						db.insert("passport", null, cv);
					}	
					cursorPass.close();
				}
				
				if(!(sinaPassport.equals("") || sinaPassword.equals("")))
				{
					ContentValues cv = new ContentValues();
					
					cv.put("sinauser", sinaPassport);
					cv.put("sinapassword", sinaPassword);
					
					Cursor cursorPass = db.query("passport", null, null,null,null, null, null);
					
					if(cursorPass.moveToNext())
					{
						db.update("passport", cv, null, null);
					}
					else
					{
						db.insert("passport", null, cv);
					}	
					cursorPass.close();
				}
				
				NumberFormat nf = new DecimalFormat("0.0");
				try
				{
					// Parsed with the same format, so a locale's decimal comma reads back.
					nowWeight = nf.parse(nf.format(Double.valueOf(weightInput.getText().toString())), new ParsePosition(0)).floatValue();
				}
				catch(NumberFormatException e)
				{
					// an empty or unreadable input counts as no weight
					nowWeight = 0;
				}
				
				
				// Accepted range is above 1 up to 200 inclusive: input 72.46 is rounded to 72.5
				// and saved, 1, -5 or 250 give the error toast, and an empty input, parsed as 0,
				// gives the no-weight toast.
				if((nowWeight > 1)&&(nowWeight <= 200))
				{
					ContentValues cv = new ContentValues();
					
					cv.put("nowweight", nowWeight);
					Cursor cursorweight = db.query("weight",null,null,null,null,null,null);
					
					
					if(cursorweight.moveToNext())
					{
						// The weight table keeps one row; its time and back columns are not set
						// here.
						db.update("weight", cv, null, null);
					}
					else
					{
						db.insert("weight", null, cv);
					}
					cursorweight.close();
				}
				else if(nowWeight == 0)
				{
					Toast.makeText(setting.this, R.string.weightno, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(setting.this, R.string.weighterro, Toast.LENGTH_LONG).show();				
				}
				
				// The screen closes after every confirm, even when a toast reports a bad weight,
				// so the address and accounts saved above stay saved while the weight is not.
				setting.this.finish();
			}
		});
		
		// Saved values are read after the handlers are wired, so the views start with what is
		// stored.
		String city;
		Cursor cursoradd = db.query("address", null, null,null,null, null, null);
		
		if(cursoradd.moveToNext())
		{
			city = cursoradd.getString(cursoradd.getColumnIndexOrThrow("back"));
		}
		else
		{
			// Fixed default city name, shown when no address row exists.
			city = "北京";
		}
		cursoradd.close();
		
		textadd.setText(city);
		
		String sohuUser;
		String wangyiUser;
		String sinaUser;
		Cursor cursorPass = db.query("passport", null, null,null,null, null, null);
		
		if(cursorPass.moveToNext())
		{
			// Columns of accounts that were never saved read back as null, and the checks below
			// replace them with the prompt text.
			sohuUser = cursorPass.getString(cursorPass.getColumnIndexOrThrow("sohuuser"));
			wangyiUser = cursorPass.getString(cursorPass.getColumnIndexOrThrow("user"));
			sinaUser = cursorPass.getString(cursorPass.getColumnIndexOrThrow("sinauser"));
		}
		else
		{
			sohuUser = getString(R.string.pleaseset);
			wangyiUser = getString(R.string.pleaseset);
			sinaUser = getString(R.string.pleaseset);
		}
		cursorPass.close();
		
		if(sohuUser == null)
		{
			sohuUser = getString(R.string.pleaseset);
		}
		
		if(wangyiUser == null)
		{
			wangyiUser = getString(R.string.pleaseset);
		}
		
		if(sinaUser == null)
		{
			sinaUser = getString(R.string.pleaseset);
		}
		
		sohuPass.setText(getString(R.string.sohu)+"    "+ sohuUser);
		wangyiPass.setText(getString(R.string.wangyi)+"    "+ wangyiUser);
		sinaPass.setText(getString(R.string.sina)+"    "+ sinaUser);
		
		Cursor cursorWeight = db.query("weight", null, null,null,null, null, null);
		
		if(cursorWeight.moveToNext())
		{
			nowWeight = cursorWeight.getFloat(cursorWeight.getColumnIndexOrThrow("nowweight"));
		}
		else
		{
			nowWeight = 0;
		}
		cursorWeight.close();
		
		// With no stored weight the input shows "0.0"; confirming it unchanged parses to 0 and
		// gives the no-weight toast.
		weightInput.setText(""+ nowWeight);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();  
		// Closes the handle shared by all the handlers; no database work can run after this.
		db.close();
		
		try{            
			// The ad view is looked up by id and destroyed if present; any failure there is
			// logged, not thrown.
			AdView adView = (AdView) findViewById(R.id.settingad);            
			if (adView != null) {                
				adView.onDestroy();          
			}        
		}
		catch(Exception e)        
		{            
			e.printStackTrace();  
		}
	}
}
