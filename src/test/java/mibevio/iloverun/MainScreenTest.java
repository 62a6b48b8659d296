/*
 * Robolectric tests of the main screen. Before each test, the fake media store is filled with two
 * playlists and registered under the "media" authority, and GPS is switched on. Each test then
 * clicks the screen's controls and checks the intent it starts. They cover the music choice and
 * the musiclist_id it sends, the dialog shown when GPS is off, the menu link, and the two ways of
 * leaving the app.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private LocationManager locationManager;

	@Before
	public void setUp() {
		// The list is static and survives between tests in the same JVM, so it is cleared before
		// it is refilled.
		MediaStoreProvider.playlists.clear();
		MediaStoreProvider.playlists.add(new Object[] { 7, "晨跑" });
		MediaStoreProvider.playlists.add(new Object[] { 9, "夜跑" });
		// Registering the provider under "media" sends the activity's media store queries to it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		// GPS is on by default here; gpsOffShowsTheGpsDialog turns it off for its own case.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void musicOnSendsTheCheckedPlaylist() {
		mainactivity activity = Robolectric.setupActivity(mainactivity.class);
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.radgroup);
		// There are three buttons: a fixed first choice, then one for each playlist in the order
		// the provider returns them.
		assertEquals(3, group.getChildCount());
		assertEquals("随机播放", ((RadioButton) group.getChildAt(0)).getText().toString());
		assertEquals("夜跑", ((RadioButton) group.getChildAt(2)).getText().toString());

		activity.findViewById(R.id.btnmusic).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnmusicoff).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnmusic).getVisibility());
		((RadioButton) group.getChildAt(2)).performClick();
		activity.findViewById(R.id.btnstartrun).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(selectactivity.class.getName(), next.getComponent().getClassName());
		assertEquals(9, next.getIntExtra("musiclist_id", 0));
		// Starting a run also finishes the main screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shuffleAndMusicOff() {
		mainactivity activity = Robolectric.setupActivity(mainactivity.class);
		activity.findViewById(R.id.btnmusic).performClick();
		((RadioGroup) activity.findViewById(R.id.radgroup)).check(0);
		activity.findViewById(R.id.btnstartrun).performClick();
		// The shuffle choice sends -1.
		assertEquals(-1, shadowOf(activity).getNextStartedActivity().getIntExtra("musiclist_id", 0));

		activity = Robolectric.setupActivity(mainactivity.class);
		activity.findViewById(R.id.btnmusic).performClick();
		activity.findViewById(R.id.btnmusicoff).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnmusic).getVisibility());
		activity.findViewById(R.id.btnstartrun).performClick();
		// With music switched off again, the extra is -3.
		assertEquals(-3, shadowOf(activity).getNextStartedActivity().getIntExtra("musiclist_id", 0));
	}

	@Test
	public void gpsOffShowsTheGpsDialog() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		mainactivity activity = Robolectric.setupActivity(mainactivity.class);
		activity.findViewById(R.id.btnstartrun).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.alertdialogmessage), shadowOf(dialog).getMessage().toString());
		// The neutral button leads to the location settings, and the main screen stays open.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the looper lets the click's posted work run before the started intent is read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void menuLinkOpensThePage() {
		mainactivity activity = Robolectric.setupActivity(mainactivity.class);
		shadowOf(activity).clickMenuItem(R.id.link360);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The menu item opens its page as a VIEW intent with a fixed address.
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("http://shouji.360.cn/partner/html/101449.and.html", next.getDataString());
	}

	@Test
	public void exitAndBackEndTheApp() {
		mainactivity activity = Robolectric.setupActivity(mainactivity.class);
		activity.findViewById(R.id.btnexit).performClick();
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(mainactivity.class);
		// The Back key finishes the activity just as the exit button does.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
