package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mibevio.iloverun.service.DownloadXmlToFileService;
import mibevio.run.SQLite.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@Rule
	public final Host.Server server = new Host.Server();

	/** Plays the host: runs the service the screen started and lets its broadcast arrive. */
	static void runUpdate(WeatherActivity activity) throws Exception {
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadXmlToFileService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadXmlToFileService.class, started).create().startCommand(0, 1);
		Button button = (Button) activity.findViewById(R.id.weather_updata);
		Host.until(button::isEnabled);
	}

	private static String text(ViewGroup item, int child) {
		return ((TextView) item.getChildAt(child)).getText().toString();
	}

	private static void storeCity(String city) {
		ContentValues address = new ContentValues();
		address.put("city", city);
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "sportdb");
		helper.getWritableDatabase().execSQL("create table if not exists address(city String,back String)");
		helper.getWritableDatabase().insert("address", null, address);
	}

	@Test
	public void updateShowsTheStoredCitysWeather() throws Exception {
		WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
		Button button = (Button) activity.findViewById(R.id.weather_updata);
		assertEquals(activity.getString(R.string.updating), button.getText().toString());
		runUpdate(activity);

		File dir = new File(Environment.getExternalStorageDirectory(), "iloverun");
		assertTrue(new File(dir, "weather.xml").exists());
		assertTrue(new File(dir, "Sunny.gif").exists());
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.weatherlayout);
		assertEquals(4, layout.getChildCount());
		ViewGroup card = (ViewGroup) layout.getChildAt(0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(card, 0));
		assertEquals("Beijing", text(card, 1));
		assertNotNull(((ImageView) card.getChildAt(2)).getDrawable());
		assertEquals("Sunny", text(card, 3));
		assertEquals("温度：3℃    湿度： 20%", text(card, 4));
		assertEquals("风向： N    风速：4mph", text(card, 5));
		ViewGroup row = (ViewGroup) layout.getChildAt(1);
		assertEquals("Partly Cloudy", text(row, 4));
		assertEquals("6/-3℃", text(row, 3));
		assertEquals("Snow", text((ViewGroup) layout.getChildAt(2), 4));
		assertTrue(button.getText().toString().startsWith(activity.getString(R.string.updatetime)));

		button.performClick();
		assertEquals(activity.getString(R.string.updating), button.getText().toString());
		runUpdate(activity);
		assertEquals(4, layout.getChildCount());
		assertEquals("Beijing", text((ViewGroup) layout.getChildAt(0), 1));
	}

	@Test
	public void cityNameWithASpace() throws Exception {
		storeCity("Hong Kong");
		WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
		runUpdate(activity);
		ViewGroup card = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.weatherlayout)).getChildAt(0);
		assertEquals("Hong Kong", text(card, 1));
	}

	@Test
	public void unknownCityAndServerDownFail() throws Exception {
		storeCity("Atlantis");
		WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
		runUpdate(activity);
		Button button = (Button) activity.findViewById(R.id.weather_updata);
		assertEquals(activity.getString(R.string.retry), button.getText().toString());
		ViewGroup card = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.weatherlayout)).getChildAt(0);
		assertEquals("--", text(card, 1));

		server.stop();
		button.performClick();
		runUpdate(activity);
		assertEquals(activity.getString(R.string.updatefail), button.getText().toString());
		assertTrue(button.isEnabled());
	}
}
