/*
 * Shows current conditions and a short forecast for the saved city, built from a weather XML file
 * read through FileUtils, and refreshes that file through DownloadXmlToFileService. onCreate reads
 * the city from the address table, falling back to "Beijing". It then renders from the file if the
 * file exists, or shows placeholders and starts a download. When the service broadcasts the
 * "mibevio" action, DownFinishReceiver reads resultNum: 1 clears the first four rows and rebuilds,
 * while 0 re-enables the button with a failure label. buildWeather must fill weathers before
 * buildCur or buildCurNull read it, and every path adds rows to weatherLayout and updates
 * btnupdata.
 */
package mibevio.iloverun;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import mibevio.WeatherModel.Weather;
import mibevio.iloverun.service.DownloadXmlToFileService;
import mibevio.run.SQLite.DatabaseHelper;
import mibevio.utils.FileUtils;
import mibevio.xml.WeatherContentHandler;

/**
 * 该类实现 功能 > 显示 > 天气
 */
public class WeatherActivity extends Activity {

	private Button btnupdata = null;
	private String curCity = null;
	/**
	 * fileName and path together locate the cached XML; both are handed to FileUtils for the
	 * existence check and the read.
	 */
	private String fileName = "weather.xml";
	private String path = "iloverun";
	/**
	 * Listens for the "mibevio" broadcast; registered in onCreate and unregistered in onDestroy.
	 */
	private DownFinishReceiver receiver = new DownFinishReceiver();
	private List<Weather> weathers = null;
	private LinearLayout weatherLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weather);
		
		IntentFilter filter = new IntentFilter("mibevio");
		registerReceiver(receiver, filter);

		DatabaseHelper databasehelper = new DatabaseHelper(this, "sportdb");
		SQLiteDatabase db = databasehelper.getReadableDatabase();
		// Creating the table if it is missing lets the query below run on first launch. Only the
		// first row's city is used.
		db.execSQL("create table if not exists address(city String,back String)");
		Cursor cursor = db.query("address", null, null, null, null, null, null);
		if (cursor.moveToNext()) {
			curCity = cursor.getString(cursor.getColumnIndexOrThrow("city"));
		} else {
			curCity = "Beijing";
		}
		cursor.close();
		db.close();

		weatherLayout = (LinearLayout) findViewById(R.id.weatherlayout);
		btnupdata = (Button) findViewById(R.id.weather_updata);
		btnupdata.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				btnupdata.setText(getString(R.string.updating));
				// Disabling the button blocks a second download request until buildWeather,
				// buildNull or the receiver enables it again.
				btnupdata.setEnabled(false);
				upData();
			}
		});
		// If the file exists but rendering throws, placeholders replace it and no download starts
		// on its own; the button then reads "retry".
		if (isFileExist(fileName, path)) {
			try {
				buildWeather();
			} catch (Exception e) {
				e.printStackTrace();
				buildNull();
			}
		} else {
			buildNull();
			btnupdata.setText(getString(R.string.updating));
			btnupdata.setEnabled(false);
			upData();
		}
	}

	/**
	 * Parse errors are printed and swallowed, so the caller gets whatever the handler had added
	 * before the failure, which may be an empty list.
	 */
	private List<Weather> parseXml(String xmlStr) {
		List<Weather> weathers = new ArrayList<Weather>();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// WeatherContentHandler reads localName, which only a namespace-aware parser fills in.
		saxParserFactory.setNamespaceAware(true);
		try {
			XMLReader xmlReader = saxParserFactory.newSAXParser()
					.getXMLReader();
			// Refuse external entities where the parser supports it
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}

			WeatherContentHandler handler = new WeatherContentHandler(weathers);

			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(new StringReader(xmlStr)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return weathers;
	}

	private String getXmlFromFile() {
		FileUtils fu = new FileUtils();
		return fu.getStringFromFile(fileName, path);
	}

	private Boolean isFileExist(String fileName, String path) {
		FileUtils fu = new FileUtils();
		return fu.isFileExist(fileName, path);
	}

	private void upData() {
		Intent intent = new Intent();
		intent.putExtra("curCity", curCity);
		intent.setClass(this, DownloadXmlToFileService.class);
		startService(intent);
	}

	/**
	 * Fills the weathercur layout by child position 0 to 5, so these casts depend on the order of
	 * the children in that layout. The address always comes from element 0 and the icon from
	 * element count. When element count has no content, the text of element count+1 is shown
	 * instead.
	 */
	private void buildCur(int count, String str) {

		RelativeLayout item = (RelativeLayout) LayoutInflater
				.from(WeatherActivity.this).inflate(R.layout.weathercur, null);
		TextView dateText = (TextView) item.getChildAt(0);
		TextView addText = (TextView) item.getChildAt(1);
		ImageView ima0 = (ImageView) item.getChildAt(2);
		TextView dataText = (TextView) item.getChildAt(3);
		TextView tempAndHumText = (TextView) item.getChildAt(4);
		TextView windText = (TextView) item.getChildAt(5);
		dateText.setText(str);

		ima0.setImageBitmap(getPic(weathers.get(count).getWeatherContent()));
		addText.setText(weathers.get(0).getWeatherAdress());
		if (weathers.get(count).getWeatherContent() == null)
			dataText.setText(weathers.get(count + 1).getWeatherContent());
		else
			dataText.setText(weathers.get(count).getWeatherContent());

		// Element 0 supplies the temperature as stored, plus the humidity string from its tenth
		// character on. Other elements convert the high and low with (t-32)*5/9; for example, 77
		// gives 25.
		if (count == 0)
			tempAndHumText.setText(getString(R.string.temp)
					+ weathers.get(count).getWeatherTempHi() + "℃"
					+ "    " + getString(R.string.hum)
					+ weathers.get(count).getWeatherHumidity().substring(9));
		else
			tempAndHumText
					.setText(getString(R.string.temp)
							+ Math
									.round(((weathers.get(count)
											.getWeatherTempHi() - 32) * 5 / 9))
							+ "/"
							+ Math
									.round(((weathers.get(count)
											.getWeatherTempLow() - 32)
											* 5 / 9))
							+ "℃" + "    " + getString(R.string.hum) + "--%");
		// Wind direction and strength are shown only for element 0; other days get dashes.
		if (count == 0)
			windText.setText(getString(R.string.ori)
					+ weathers.get(count).getWeatherWindOrient() + "   "
					+ getString(R.string.winds)
					+ weathers.get(count).getWeatherWindStronIntension()
					+ "mph");
		else
			windText.setText(getString(R.string.ori) + "--" + "   "
					+ getString(R.string.winds) + "--" + "mph");
		// Inserted at index 0 so the current row sits above every day row.
		weatherLayout.addView(item, 0);
	}

	/**
	 * Used when today is not within the feed's first four days. It still reads element 0 for the
	 * address, so weathers must not be empty.
	 */
	private void buildCurNull(String str) {
		RelativeLayout item = (RelativeLayout) LayoutInflater
				.from(WeatherActivity.this).inflate(R.layout.weathercur, null);
		TextView dateText = (TextView) item.getChildAt(0);
		TextView addText = (TextView) item.getChildAt(1);
		ImageView ima0 = (ImageView) item.getChildAt(2);
		TextView dataText = (TextView) item.getChildAt(3);
		TextView tempAndHumText = (TextView) item.getChildAt(4);
		TextView windText = (TextView) item.getChildAt(5);
		dateText.setText(str);
		ima0.setImageResource(R.drawable.unkown);
		addText.setText(weathers.get(0).getWeatherAdress());
		dataText.setText("--");
		tempAndHumText.setText(getString(R.string.temp) + "--" + "℃"
				+ "    " + getString(R.string.hum) + "--%");
		windText.setText(getString(R.string.ori) + "-" + "   "
				+ getString(R.string.winds) + "-" + "mph");
		weatherLayout.addView(item, 0);
	}

	private void buildWeather() {
		weathers = parseXml(getXmlFromFile());		
		long curTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getDefault());
		Date curTimeD = new Date(curTime);
		String curTimeStr = format.format(curTimeD);

		int dayIndex = 0;

		String firstElemTimeStr = weathers.get(0).getWeatherdate();
		String timeStr = firstElemTimeStr;
		Date firstDate = null;
		// If the first date cannot be parsed, the failure is printed, firstDate stays null and the
		// next line throws. onCreate and the receiver catch that and call buildNull.
		try {
			firstDate = format.parse(firstElemTimeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long mill = firstDate.getTime();
		// Steps one day plus one millisecond at a time from the feed's first date until the
		// formatted date equals today, stopping after 4 steps. If the first date is yesterday, one
		// step matches and dayIndex is 1. If today comes before the first date, nothing ever
		// matches and dayIndex ends at 4.
		while (!curTimeStr.equals(timeStr)) {
			if (dayIndex >= 4)
				break;
			mill = mill + 3600 * 24 * 1000 + 1;
			Date d = new Date(mill);
			timeStr = format.format(d);
			dayIndex++;
		}

		// dayIndex 0 uses element 0, and 1 to 3 use element dayIndex+1; for example, 2 picks
		// element 3. A value of 4 shows the placeholder current row.
		if (dayIndex == 0)
			buildCur(0, curTimeStr);
		else if (dayIndex > 0 && dayIndex < 4)
			buildCur(dayIndex + 1, curTimeStr);
		else if (dayIndex == 4)
			buildCurNull(curTimeStr);

		int viewIndex = 1;
		if (dayIndex < 4) {
			// Day rows begin right after the element used for today and go in from layout index 1.
			// Children 1 to 4 of weatherday hold the icon, date, temperatures and condition text.
			for (int i = dayIndex + 2; i < weathers.size(); i++) {

				RelativeLayout dayItem = (RelativeLayout) LayoutInflater.from(
						WeatherActivity.this).inflate(R.layout.weatherday, null);
				ImageView ima = (ImageView) dayItem.getChildAt(1);
				TextView textD = (TextView) dayItem.getChildAt(2);
				TextView textC = (TextView) dayItem.getChildAt(4);
				TextView textT = (TextView) dayItem.getChildAt(3);
				ima.setImageBitmap(getPic(weathers.get(i).getWeatherContent()));
				textC.setText(weathers.get(i).getWeatherContent());
				textT.setText(String.valueOf(Math
						.round(((weathers.get(i).getWeatherTempHi() - 32) * 5 / 9)))
						+ "/"
						+ String
								.valueOf(Math
										.round((((weathers.get(i)
												.getWeatherTempLow() - 32) * 5) / 9)))
						+ "℃");
				textD.setText(weathers.get(i).getWeatherdate());
				weatherLayout.addView(dayItem, viewIndex);
				viewIndex++;
			}
			// Then dayIndex blank rows are appended. As long as the feed has at least dayIndex+2
			// elements, real and blank rows together number size−2; a five-element feed gives
			// three day rows under the current row.
			for (int i = 1; i < dayIndex + 1; i++) {
				RelativeLayout item1 = (RelativeLayout) LayoutInflater.from(
						WeatherActivity.this).inflate(R.layout.weatherday, null);
				weatherLayout.addView(item1, viewIndex);
				viewIndex++;
			}
		} else if (dayIndex == 4)
			for (int i = 0; i < 3; i++) {
				RelativeLayout item1 = (RelativeLayout) LayoutInflater.from(
						WeatherActivity.this).inflate(R.layout.weatherday, null);
				weatherLayout.addView(item1, viewIndex);
			}
		// Takes the first 19 characters of the update time, parses them as UTC, shifts the result
		// back 14 hours and formats it in the device's zone for the button label. A parse failure
		// leaves date null, and the next use then throws.
		String updataTimeStr = weathers.get(0).getUpdateTime()
				.substring(0, 19);
		SimpleDateFormat format1 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		TimeZone utcZone = TimeZone.getTimeZone("UTC");
		format1.setTimeZone(utcZone);
		Date date = null;
		try {
			date = format1.parse(updataTimeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long dmill = date.getTime();
		Date d1 = new Date(dmill - 3600 * 14 * 1000);
		SimpleDateFormat format2 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		format2.setTimeZone(TimeZone.getDefault());
		String disp = format2.format(d1);
		btnupdata.setText(getString(R.string.updatetime) + disp);
		btnupdata.setEnabled(true);
	}

	/**
	 * Lays out one placeholder current row and three blank day rows, the four views that the
	 * receiver's removeViews(0, 4) clears. The button is left enabled as a retry control.
	 */
	private void buildNull() {		
		long curTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getDefault());
		Date curTimeD = new Date(curTime);
		String curTimeStr = format.format(curTimeD);
		RelativeLayout item = (RelativeLayout) LayoutInflater.from(
				WeatherActivity.this).inflate(R.layout.weathercur, null);
		TextView dateText = (TextView) item.getChildAt(0);
		TextView addText = (TextView) item.getChildAt(1);
		ImageView ima0 = (ImageView) item.getChildAt(2);
		TextView dataText = (TextView) item.getChildAt(3);
		TextView tempAndHumText = (TextView) item.getChildAt(4);
		TextView windText = (TextView) item.getChildAt(5);
		dateText.setText(curTimeStr);
		ima0.setImageResource(R.drawable.unkown);
		addText.setText("--");
		dataText.setText("--");
		tempAndHumText.setText(getString(R.string.temp) + "--" + "℃"
				+ "    " + getString(R.string.hum) + "--%");
		windText.setText(getString(R.string.ori) + "-" + "   "
				+ getString(R.string.winds) + "-" + "mph");
		weatherLayout.addView(item, 0);
		for (int i = 0; i < 3; i++) {
			RelativeLayout item1 = (RelativeLayout) LayoutInflater.from(
					WeatherActivity.this).inflate(R.layout.weatherday, null);
			weatherLayout.addView(item1, i + 1);
		}
		btnupdata.setText(getString(R.string.retry));
				if (btnupdata.isEnabled() == false)
					btnupdata.setEnabled(true);
	}

	/**
	 * Loads "<content>.gif" from an iloverun folder on external storage. decodeFile returns null
	 * when the file is missing, which leaves the ImageView blank.
	 */
	private Bitmap getPic(String picName) {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "iloverun"
				+ File.separator;
		return BitmapFactory.decodeFile(path + picName + ".gif");
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	public class DownFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Any resultNum other than 1 or 0 leaves the screen unchanged.
			int down = intent.getExtras().getInt("resultNum");
			if (down == 1) {
				// Drops the four rows added by the previous build before rebuilding, so the layout
				// does not grow on each refresh.
				weatherLayout.removeViews(0, 4);
				try {
					buildWeather();
				} catch (Exception e) {
					e.printStackTrace();
					buildNull();
				}
			} else if (down == 0) {
				btnupdata.setText(getString(R.string.updatefail));
					btnupdata.setEnabled(true);
			}
		}

	}

}
