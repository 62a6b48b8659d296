/*
 * Lists past runs from the "main" table of sportdb, showing each run's start time and total route.
 * Each row's starttime is formatted as a date and time, and allroute is shown to two decimals with
 * the km string. timetags is filled in the same order as the displayed rows, so a tap at a
 * position opens resultitem with that row's timetag under "one".
 */
package mibevio.iloverun;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import mibevio.run.SQLite.DatabaseHelper;

public class resultactivity extends ListActivity {
	/**
	 * Holds one timetag per displayed record, at the same index as its row in the list.
	 */
	private ArrayList<String> timetags=null;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result);
		
		ArrayList<HashMap<String,String>> list=new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map;
		timetags=new ArrayList<String>();
		
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		Cursor cursor=db.query("main",null,null,null,null,null,null);
		
		// A null cursor produces a single placeholder row instead of records.
		if(cursor==null){
			map=new HashMap<String,String>();
			map.put("recordtime","没有记录");
			map.put("recordroute","");
			list.add(map);
		}
		else if(cursor!=null){
			while(cursor.moveToNext()){
				
				// starttime is treated as milliseconds since the epoch and shown with a two-digit
				// year in the device's time zone.
				long starttime=cursor.getLong(cursor.getColumnIndex("starttime"));
				SimpleDateFormat formatter=new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				formatter.setTimeZone(TimeZone.getDefault());
				Date date=new Date(starttime);
				String starttimestr=formatter.format(date);
				String timetag=cursor.getString(cursor.getColumnIndex("timetag"));
				
				double allroute=cursor.getDouble(cursor.getColumnIndex("allroute"));
				// Rounds to two decimals, for example 3.456 becomes "3.46", and the km string is
				// appended.
				NumberFormat decformatter=new DecimalFormat("0.00");
				String routestr=decformatter.format(allroute)+getString(R.string.km);
				
				map=new HashMap<String,String>();
				map.put("recordtime", starttimestr);
				map.put("recordroute",routestr);
				list.add(map);
				
				timetags.add(timetag);
			}
			cursor.close();
		}
		db.close();
		
		// The two map keys fill the recordtime and recordroute views of each row.
		SimpleAdapter listadapter=new SimpleAdapter(this,list,R.layout.record,new String[]{"recordtime","recordroute"},new int[]{R.id.recordtime,R.id.recordroute});
		setListAdapter(listadapter);
	}
	
	protected void onListItemClick(ListView l,View v,int position,long id){
		Intent intent=new Intent();
		// The position indexes timetags, which lines up with the adapter rows because both were
		// filled in the same loop.
		intent.putExtra("one", timetags.get(position));
		intent.setClass(resultactivity.this, resultitem.class);
		startActivity(intent);
		// Closes the list so going back from resultitem does not return here.
		finish();
		super.onListItemClick(l, v, position, id);
	}
}
