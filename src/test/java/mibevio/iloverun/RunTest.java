/*
 * Drives runactivity through whole runs under Robolectric while the test stands in for every
 * outside source. fix() feeds GPS fixes and advances the main looper's clock, a content provider
 * serves two tracks, ShadowMediaPlayer records every player the screen makes, and the telephony
 * shadow places calls. Each test first calls ready(), which opens the screen and waits through the
 * GPS warm-up until start is enabled. Music and the voice clip run on other threads, so checks on
 * them wait through Host.until instead of asserting at once. After end, or once a goal is reached,
 * the run is read back from the sportdb tables and from the next started activity's extras.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mibevio.run.SQLite.DatabaseHelper;

/** The run screen, with the test playing the GPS, the media store, the phone and the clock. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
	/**
	 * GPS is reported as enabled here, and fix() and the listener checks go through this manager's
	 * shadow.
	 */
	private LocationManager locationManager;
	// Players are also made on the music and voice threads.
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	/**
	 * Controller of the screen ready() opened last, kept so a test can take that screen through
	 * pause, stop and destroy.
	 */
	private ActivityController<runactivity> screen;
	/**
	 * Fix timestamp in ms, advanced by 4,000 on every fix so that consecutive fixes are exactly 4
	 * s apart.
	 */
	private long fixTime = 1000000;

	@Before
	public void setUp() {
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The provider's rows are static, so they are cleared before each test; track 11 is stored
		// with b and track 12 with a, so title order puts 12 first.
		MediaStoreProvider.audio.clear();
		MediaStoreProvider.audio.add(new Object[] { 11, "b", "b" });
		MediaStoreProvider.audio.add(new Object[] { 12, "a", "a" });
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Every track and the voice clip play for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives the manager a GPS location at the start point before any screen opens.
		fix(0);
	}

	/** A GPS fix north of the start by the given number of thousandths of a degree. */
	private void fix(double north) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// A thousandth of a degree of latitude is about 111 m, so going from fix(0.1) to fix(1.1)
		// covers about 0.11 km.
		location.setLatitude(39.9 + north / 1000);
		location.setLongitude(116.3);
		location.setAltitude(50);
		location.setTime(fixTime);
		// The elapsed time is set 4 s ahead to match the idle below, so the fix is current when it
		// is delivered.
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + 4000000000L);
		fixTime += 4000;
		// The run screen asks for a fix every 4 s.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		shadowOf(locationManager).simulateLocation(location);
		// Runs whatever the listener posted to the main thread, so the views are up to date when
		// fix returns.
		ShadowLooper.idleMainLooper();
	}

	private static String text(runactivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the player is set to the media store's track. */
	private static boolean plays(MediaPlayer player, int track) {
		// Compares the player's source with the content URI the media provider serves for that
		// track id.
		return shadowOf(player).getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("content://media/external/audio/media/" + track)));
	}

	/** Opens the run screen and waits, as the runner does, until GPS has a fix and start is on. */
	private runactivity ready(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(runactivity.class, intent).setup();
		final runactivity activity = screen.get();
		// Start stays disabled until GPS has a fix.
		assertFalse(activity.findViewById(R.id.start).isEnabled());
		assertEquals("GPS正在定位，开始热身吧！", text(activity, R.id.datatext));
		fix(0.1);
		// The first fix swaps the listeners; start comes on 5 s later, and the screen is free meanwhile.
		Host.until(() -> shadowOf(locationManager).getLocationUpdateListeners().contains(activity.locationlistener));
		assertFalse(activity.findViewById(R.id.start).isEnabled());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(activity.findViewById(R.id.start).isEnabled());
		assertEquals("GPS已经完成定位！", text(activity, R.id.datatext));
		return activity;
	}

	private static SQLiteDatabase db() {
		// Each call makes a new helper on the same sportdb file the screens use.
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "sportdb").getWritableDatabase();
	}

	@Test
	public void freeRunWithMusic() throws Exception {
		// A weight row of 70.5 kg, which the run writes into its first point's tag in tenths, as
		// 705.
		db().execSQL("create table if not exists weight(nowweight float,time long,back String)");
		ContentValues weight = new ContentValues();
		weight.put("nowweight", 70.5f);
		db().insert("weight", null, weight);
		// runmode 0 makes a free run, saved under a tag that starts with d.
		final runactivity activity = ready(new Intent().putExtra("musiclist_id", 7).putExtra("runmode", 0));
		activity.findViewById(R.id.start).performClick();
		// The first player made after start is the music player.
		MediaPlayer music = players.get(0);
		// The player acts on calls in a wrong state as a device's does: a released one throws.
		shadowOf(music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The tracks are prepared on the music thread.
		Host.until(() -> music.isPlaying() && plays(music, 11));
		// Each track lasts 60 s, so 61 s later the second track, 12, is playing.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		Host.until(() -> music.isPlaying() && plays(music, 12));
		TelephonyManager phone = (TelephonyManager) activity.getSystemService("phone");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		// A ringing call pauses the music and going idle resumes it.
		assertFalse(music.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(music.isPlaying());
		// The playlist ends before the run; a call after that leaves the player alone.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(music.isPlaying());

		// From the fix at 0.1 to 2.1 is 0.002° ≈ 0.222 km, shown as 0.22; the last 4 s step of
		// about 111 m is about 100 km/h, shown as 99.9, and 3600 / 100 gives a pace of 36 s per
		// km.
		fix(1.1);
		fix(2.1);
		assertEquals("0.22", text(activity, R.id.route));
		assertEquals("99.9", text(activity, R.id.runspeed));
		assertEquals("00:36", text(activity, R.id.pace));
		// The clock advances on its own ticks, so the check waits until it leaves zero and then
		// only requires that under a minute has passed.
		Host.until(() -> !text(activity, R.id.timetext).equals("00:00:00"));
		assertTrue(text(activity, R.id.timetext).matches("00:00:\\d\\d"));
		// Ending a free run saves it without asking and opens its detail screen.
		activity.findViewById(R.id.end).performClick();

		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(resultitem.class.getName(), result.getComponent().getClassName());
		String tag = result.getStringExtra("one");
		assertTrue(tag.matches("d\\d{12}"));
		Cursor rows = db().rawQuery("select tag from " + tag, null);
		// Four rows reached the point table, and the first one carries the weight, 70.5 kg, as
		// 705.
		assertEquals(4, rows.getCount());
		rows.moveToFirst();
		assertEquals(705, rows.getInt(0));
		Cursor summary = db().rawQuery("select allroute,alltime from main where timetag=?", new String[] { tag });
		assertTrue(summary.moveToFirst());
		// The saved distance matches the display, and alltime counts at least one whole second.
		assertEquals(0.22, summary.getDouble(0), 0.01);
		assertTrue(summary.getLong(1) >= 1);

		resultitem detail = Robolectric.buildActivity(resultitem.class, result).setup().get();
		assertEquals("距离：0.22公里", ((TextView) detail.findViewById(R.id.resultroute)).getText().toString());
		detail.findViewById(R.id.btnmap).performClick();
		map route = Robolectric.buildActivity(map.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// Four points give six overlays, one more than the three-point run in ResultsTest.
		assertEquals(6, ((com.google.android.maps.MapView) route.findViewById(R.id.map)).getOverlays().size());
		runresult days = Robolectric.setupActivity(runresult.class);
		// The single saved run makes a single day block.
		assertEquals(1, ((android.view.ViewGroup) days.findViewById(R.id.myll)).getChildCount());
		// Once the screen is gone, calls no longer reach it.
		screen.pause().stop().destroy();
		// No assertion follows, so the call passes as long as it does not throw once the screen is
		// destroyed.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
	}

	@Test
	public void allTitlesOrShuffle() throws Exception {
		// All titles play in title order; shuffle plays one of them first.
		runactivity activity = ready(new Intent().putExtra("musiclist_id", -2));
		activity.findViewById(R.id.start).performClick();
		Host.until(() -> players.get(0).isPlaying());
		// Track 12 comes first because its title, a, sorts before b.
		assertTrue(plays(players.get(0), 12));
		// Cleared so that index 0 is the player of the second screen.
		players.clear();
		activity = ready(new Intent().putExtra("musiclist_id", -1));
		activity.findViewById(R.id.start).performClick();
		Host.until(() -> players.get(0).isPlaying());
		assertTrue(plays(players.get(0), 11) || plays(players.get(0), 12));
	}

	@Test
	public void distanceGoalStopsTheRun() throws Exception {
		// A locale that writes a decimal comma.
		Locale.setDefault(Locale.GERMANY);
		// runmode 1 with a distance of 1.0 sets a 1.0 km goal shown above the progress bar; with
		// this playlist setting, the one player made at start stays silent.
		runactivity activity = ready(new Intent().putExtra("musiclist_id", -3).putExtra("runmode", 1)
				.putExtra("distance", 1.0).putExtra("_voice", true).putExtra("_motion", true));
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("目标：1.0公里", text(activity, R.id.bartext));
		activity.findViewById(R.id.start).performClick();
		assertTrue(players.size() == 1 && !players.get(0).isPlaying());
		fix(5.1);
		// 0.005° ≈ 0.556 km of the 1.0 km goal gives 56.
		assertEquals(56, bar.getProgress());
		fix(10.1);
		// 0.010° ≈ 1.11 km passes the goal, and the progress stops at 100.
		assertEquals(100, bar.getProgress());
		assertEquals("您已达成目标，请稍后……", text(activity, R.id.datatext));
		assertTrue(shadowOf((Vibrator) activity.getSystemService("vibrator")).isVibrating());
		// The voice clip is made and started on the voice thread.
		Host.until(() -> players.size() == 3 && players.get(2).isPlaying());
		// The third player is built from the raw voice resource.
		assertEquals(R.raw.voice, shadowOf(players.get(2)).getSourceResId());
		// No result screen opens until 5 s after the goal.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		String tag = shadowOf(activity).getNextStartedActivity().getStringExtra("one");
		// A distance run's tag is j, twelve digits and 10.
		assertTrue(tag.matches("j\\d{12}10"));
		Cursor summary = db().rawQuery("select allroute from main where timetag=?", new String[] { tag });
		assertTrue(summary.moveToFirst());
		// The saved distance is the goal, 1.0 km, not the 1.11 km actually covered.
		assertEquals(1.0, summary.getDouble(0), 0);
	}

	private Intent challenge(String back) {
		// Creates the challenge table if it is absent and adds one row keyed by back, so tests can
		// see whether the row is removed or kept.
		db().execSQL("create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)");
		ContentValues row = new ContentValues();
		row.put("weiboname", "新浪微博");
		row.put("back", back);
		db().insert("challenge", null, row);
		// runmode 2 with a 0.1 km distance and a one-second time limit.
		return new Intent().putExtra("musiclist_id", -3).putExtra("runmode", 2).putExtra("dist", "0.1")
				.putExtra("time", "00:00:01").putExtra("name", "新浪小李").putExtra("id", "1002")
				.putExtra("weiboname", "新浪微博").putExtra("back", back);
	}

	@Test
	public void challengeRunCountsDownAndSaves() throws Exception {
		final runactivity activity = ready(challenge("5001"));
		// The timer starts at the challenge time.
		assertEquals("00:00:01", text(activity, R.id.timetext));
		assertEquals("挑战距离：0.1公里", text(activity, R.id.bartext));
		activity.findViewById(R.id.start).performClick();
		// Once the one second is used up, the timer counts on with a leading plus sign.
		Host.until(() -> text(activity, R.id.timetext).startsWith("+"));
		assertTrue(text(activity, R.id.timetext).matches("\\+00:00:\\d\\d"));
		// 0.1 to 1.1 is about 0.111 km, past the 0.1 km target, so the challenge completes and its
		// row is deleted at once.
		fix(1.1);
		assertEquals("您已完成挑战，请稍后……", text(activity, R.id.datatext));
		assertEquals(0, db().rawQuery("select * from challenge where back='5001'", null).getCount());
		// The detail screen opens 5 s later.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		String tag = shadowOf(activity).getNextStartedActivity().getStringExtra("one");
		assertTrue(tag.matches("t\\d{12}c1i1002n3s1u新浪小李"));
		assertEquals(1, db().rawQuery("select * from main where timetag=?", new String[] { tag }).getCount());
		// The points sit in the table named by the tag's first 13 characters.
		assertTrue(db().rawQuery("select * from " + tag.substring(0, 13), null).getCount() > 0);
	}

	@Test
	public void endingAChallengeEarlySavesNothing() throws Exception {
		// way 0 ends the run with the End button and way 1 with the Back key, and both ask for
		// confirmation.
		for (int way = 0; way < 2; way++) {
			runactivity activity = ready(challenge("600" + way));
			activity.findViewById(R.id.start).performClick();
			if (way == 0) {
				activity.findViewById(R.id.end).performClick();
			} else {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming discards the run: main stays empty, no table starting with t is created,
			// and the challenge row is kept.
			ShadowLooper.idleMainLooper();
			assertEquals(mainactivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertEquals(0, db().rawQuery("select * from main", null).getCount());
			assertEquals(0, db().rawQuery("select name from sqlite_master where name like 't%'", null).getCount());
			assertEquals(1, db().rawQuery("select * from challenge where back=?", new String[] { "600" + way }).getCount());
		}
	}

	@Test
	public void backBeforeStartStopsListening() throws Exception {
		runactivity activity = Robolectric.buildActivity(runactivity.class, new Intent().putExtra("musiclist_id", -3))
				.setup().get();
		// Keys other than Back, such as volume, are left to the default handling.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Before start, exactly one location listener is registered.
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
		activity.findViewById(R.id.back).performClick();
		// Back removes that listener, opens the main screen and finishes the activity.
		assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
		assertEquals(mainactivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
