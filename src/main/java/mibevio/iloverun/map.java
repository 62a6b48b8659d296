/*
 * Shows one recorded run on a satellite map. Longitude and latitude rows are read from the sportdb
 * table named by the "map" extra. The points are chained into MyOverlay objects tagged 1 for the
 * first point, 2 for middle segments and 3 for the last segment, plus start and end bitmap markers
 * drawn by bmpOverlay. The map is then centred on the midpoint of the points' bounding box and
 * zoomed to its span. getGeopointm turns degree values into the integer microdegree GeoPoints that
 * every overlay uses.
 */
package mibevio.iloverun;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Window;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import mibevio.run.SQLite.DatabaseHelper;

public class map extends MapActivity {
	
	private MapView map=null;
	private MapController mapcontroller=null;
	/**
	 * Number of rows read; both coordinate lists hold exactly this many entries.
	 */
	private int count;
	private ArrayList<Double> longitudelist;
	private ArrayList<Double> latitudelist;
	private GeoPoint gstart=null;
	private GeoPoint gend=null;
	
	static {
		//广告
        AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.33");//youmi
    }
	
	protected void onCreate(Bundle icicle){
		
	//初始化
		
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.map);
		
	//控件获取
		
		map=(MapView)findViewById(R.id.map);
		mapcontroller=map.getController();
		
		map.setBuiltInZoomControls(true);
		map.setSatellite(true);
		
	//获取日期
			
		Intent intent=getIntent();
		// The extra is used directly as the table name in the query below.
		String timetag=intent.getStringExtra("map");
		
	//查询数据库
		
		longitudelist=new ArrayList<Double>();
		latitudelist=new ArrayList<Double>();
		
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		
		// No ordering is given, so the route follows the order in which the database returns the
		// rows.
		Cursor cursor=db.query(timetag, new String[]{"longitude","latitude"}, null, null, null, null, null);
		count=cursor.getCount();
		
		while(cursor.moveToNext()){
			double longitude=cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
			double latitude=cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
			longitudelist.add(longitude);
			latitudelist.add(latitude);
		}
		cursor.close();
		db.close();
		// A run with no recorded points has no route to draw.
		if(count==0){
			// Stops before the index 0 reads below, which would throw on empty lists; the map
			// stays at its default view.
			return;
		}
		
	//判断区域经度最大值、最小值
		
		double longimax=longitudelist.get(0);
		double longimin=longitudelist.get(0);
		for(int i=0;i<count;i++){
			if(longitudelist.get(i)<longimin){
				longimin=longitudelist.get(i);
				continue;
			}
			if(longitudelist.get(i)>longimax){
				longimax=longitudelist.get(i);
				continue;
			}
		}
		double longi=longimax-longimin;
	
	//判断区域纬度最大值、最小值
		
		double latimax=latitudelist.get(0);
		double latimin=latitudelist.get(0);
		for(int i=0;i<count;i++){
			if(latitudelist.get(i)<latimin){
				latimin=latitudelist.get(i);
				continue;
			}
			if(latitudelist.get(i)>latimax){
				latimax=latitudelist.get(i);
				continue;
			}
		}
		double lati=latimax-latimin;
	
	//确定区域中心
		
		double longcenter=longimin+longi/2;
		double laticenter=latimin+lati/2;
		
		GeoPoint gpcenter=getGeopointm(longcenter,laticenter);
		
	//绘制路线
		
		double longitude=longitudelist.get(0);
		double latitude=latitudelist.get(0);
		GeoPoint gp1=getGeopointm(longitude, latitude);
		GeoPoint gp2=null;
		
		gstart=gp1;
		
		// The first overlay gets no second point (gp2 is still null) and tag 1.
		MyOverlay myoverlaystart=new MyOverlay(gp1,gp2,1);
		List<Overlay>overlays=map.getOverlays();
		overlays.add(myoverlaystart);
		
		// Middle segments join each point to the one before, for indices 1 to count-2; with one or
		// two points this loop does nothing.
		for(int i=1;i<count-1;i++){
			longitude=longitudelist.get(i);
			latitude=latitudelist.get(i);
			gp2=getGeopointm(longitude, latitude);
			MyOverlay myoverlays=new MyOverlay(gp1,gp2,2);
			overlays.add(myoverlays);
			gp1=gp2;
		}
		
		longitude=longitudelist.get(count-1);
		latitude=latitudelist.get(count-1);
		// With a single point, index count-1 is 0 again, so the end marker lands on the start
		// point.
		gp2=getGeopointm(longitude, latitude);
		
		gend=gp2;
		
		MyOverlay myoverlayend=new MyOverlay(gp1,gp2,3);
		overlays.add(myoverlayend);
		
		Bitmap bmps=BitmapFactory.decodeResource(getResources(),R.drawable.start);
		// The offset 13 shifts the bitmap 13 pixels left and up from the point, which centres a
		// 26-pixel image.
		bmpOverlay bmpos=new bmpOverlay(gstart,bmps,13);
		overlays.add(bmpos);
		
		Bitmap bmpe=BitmapFactory.decodeResource(getResources(),R.drawable.end);
		bmpOverlay bmpoe=new bmpOverlay(gend,bmpe,13);
		overlays.add(bmpoe);
		
		mapcontroller.animateTo(gpcenter);
		// zoomToSpan takes the latitude span first, then the longitude span, in microdegrees; a
		// span of 0.01 degrees becomes 10000.
		mapcontroller.zoomToSpan((int)(lati*1E6),(int)(longi*1E6));
		
	}
	
	//销毁后关闭数据库
	
	protected void onDestroy(){
		super.onDestroy();
		// Clears the overlays, then opens and closes a database handle through a new helper.
		List<Overlay>overlays=map.getOverlays();
		overlays.clear();
		DatabaseHelper databasehelper=new DatabaseHelper(this,"sportdb");
		SQLiteDatabase db=databasehelper.getReadableDatabase();
		db.close();
		
		try{
			AdView adView=(AdView) findViewById(R.id.mapad);
			if(adView!= null) {
				adView.onDestroy();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Scales degrees by 1E6 and truncates to int, latitude first, for example 1.5 becomes 1500000;
	 * if the constructor throws, the exception is printed and null is returned.
	 */
	private GeoPoint getGeopointm(double longitude,double latitude){
		
		GeoPoint gp=null;
		double geola=latitude*1E6;
		double geolo=longitude*1E6;
		
		try{
			gp=new GeoPoint((int)geola,(int)geolo);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return gp;
	}
	
	/**
	 * Draws a bitmap at a fixed GeoPoint, moved up and left by side pixels from the projected
	 * position.
	 */
	public class bmpOverlay extends Overlay{
		
		private GeoPoint geop;
		private Bitmap bmp;
		private int side;
		
		public bmpOverlay(GeoPoint geop,Bitmap bmp,int side){
			
			this.geop=geop;
			this.bmp=bmp;
			this.side=side;
		}
		
		public void draw(Canvas canvas,MapView mapView,boolean shadow){
			
			super.draw(canvas,mapView,shadow);
			
			Projection proj=mapView.getProjection();
			Point point=new Point();
			
			// Projects on every draw, so the marker follows panning and zooming.
			proj.toPixels(geop,point);
			
			canvas.drawBitmap(bmp,point.x-side,point.y-side,null);
			
		}	
	}
	
	protected boolean isRouteDisplayed() {
		
		// Required by MapActivity; returns false.
		return false;
	}

}
