/*
 * Checks the setting screen, which fills the city from a network fix, stores the accounts, the
 * weight and the city in sportdb, and shows them again when reopened. Geocoder is replaced through
 * @Config by HostGeocoder, whose static answer a test sets before it presses the city button.
 * Results are read from toasts, the screen's views and fresh database reads. Weight input is
 * checked for empty and out-of-range values and for a decimal-comma locale.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import mibevio.run.SQLite.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingTest.HostGeocoder.class)
public class SettingTest {

	/** The host's geocoder: every Geocoder answers with the given addresses. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static, so every Geocoder sees whatever a test last assigned; it starts out empty.
		 */
		static List<Address> answer = Collections.emptyList();

		/**
		 * Replaces getFromLocation and ignores the coordinates and the maximum count.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return answer;
		}
	}

	private static String text(setting activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreStoredAndShownAgain() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		// The city button reads a network fix, and the geocoder answers with Shanghai.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		shadowOf(lm).simulateLocation(location);
		Address address = new Address(Locale.ENGLISH);
		address.setLocality("Shanghai");
		HostGeocoder.answer = Collections.singletonList(address);

		setting activity = Robolectric.setupActivity(setting.class);
		// With no stored address, the city shows the default text.
		assertEquals("北京", text(activity, R.id.settextadd));
		activity.findViewById(R.id.setbtnadd).performClick();
		assertEquals("Shanghai", text(activity, R.id.settextadd));
		Host.account(activity, R.id.sohupass, "runner@sohu", "pw1");
		Host.account(activity, R.id.wangyipass, "runner163", "pw2");
		// This account has an empty user, so it is refused with the reinput toast and nothing is
		// stored for it.
		Host.account(activity, R.id.sinapass, "", "pw3");
		assertEquals(activity.getString(R.string.reinput), ShadowToast.getTextOfLatestToast());
		// A stored account shows as the site's label, four spaces, then the user.
		assertEquals("搜狐微博    runner@sohu", text(activity, R.id.sohutext));
		((EditText) activity.findViewById(R.id.setweightinput)).setText("65.5");
		// Confirm writes everything and finishes the screen.
		activity.findViewById(R.id.setconfirm).performClick();
		assertTrue(activity.isFinishing());

		SQLiteDatabase db = new DatabaseHelper(activity, "sportdb").getReadableDatabase();
		Cursor cursor = db.rawQuery("select sohuuser,sohupassword,user,password,sinauser from passport", null);
		// All accounts share one passport row.
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("runner@sohu", cursor.getString(0));
		// Column 3 holds the password of the second account.
		assertEquals("pw2", cursor.getString(3));
		// The refused account leaves its user column null.
		assertEquals(null, cursor.getString(4));
		cursor = db.rawQuery("select city from address", null);
		cursor.moveToFirst();
		assertEquals("Shanghai", cursor.getString(0));

		// A fresh screen reads everything back from sportdb.
		activity = Robolectric.setupActivity(setting.class);
		assertEquals("Shanghai", text(activity, R.id.settextadd));
		assertEquals("网易微博    runner163", text(activity, R.id.wangyitext));
		// An account that was never set shows the pleaseset text.
		assertEquals("新浪微博    " + activity.getString(R.string.pleaseset), text(activity, R.id.sinatext));
		assertEquals("65.5", text(activity, R.id.setweightinput));
	}

	@Test
	public void weightOutsideItsRangeIsRefused() {
		setting activity = Robolectric.setupActivity(setting.class);
		((EditText) activity.findViewById(R.id.setweightinput)).setText("");
		// An empty weight is refused with the weightno toast.
		activity.findViewById(R.id.setconfirm).performClick();
		assertEquals(activity.getString(R.string.weightno), ShadowToast.getTextOfLatestToast());

		activity = Robolectric.setupActivity(setting.class);
		((EditText) activity.findViewById(R.id.setweightinput)).setText("250");
		activity.findViewById(R.id.setconfirm).performClick();
		// 250 is outside the accepted range, so the screen shows weighterro and writes no weight
		// row.
		assertEquals(activity.getString(R.string.weighterro), ShadowToast.getTextOfLatestToast());
		Cursor cursor = new DatabaseHelper(activity, "sportdb").getReadableDatabase().rawQuery("select * from weight", null);
		assertEquals(0, cursor.getCount());
	}

	@Test
	public void weightIsSavedUnderADecimalCommaLocale() {
		Locale.setDefault(Locale.GERMANY);
		setting activity = Robolectric.setupActivity(setting.class);
		((EditText) activity.findViewById(R.id.setweightinput)).setText("70");
		// Under a decimal-comma locale, the entered 70 is still parsed and stored as 70.0.
		activity.findViewById(R.id.setconfirm).performClick();
		Cursor cursor = new DatabaseHelper(activity, "sportdb").getReadableDatabase().rawQuery("select nowweight from weight", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(70, cursor.getFloat(0), 0);
	}

	@Test
	public void noNetworkLocationKeepsTheCity() {
		setting activity = Robolectric.setupActivity(setting.class);
		// No network provider is enabled here, so the button shows networkerro and the city stays
		// at its default.
		activity.findViewById(R.id.setbtnadd).performClick();
		assertEquals(activity.getString(R.string.networkerro), ShadowToast.getTextOfLatestToast());
		assertEquals("北京", text(activity, R.id.settextadd));
	}
}
