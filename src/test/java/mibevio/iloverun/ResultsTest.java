/*
 * Seeds the database through Runs and then drives the history screens under Robolectric. runresult
 * groups runs into one collapsible block per day, resultactivity lists every run in one flat list,
 * resultitem shows one run's figures and can delete it, and map draws the run's points. Each test
 * inserts its own rows and starts the screens afresh, so the setUp timestamps are the only shared
 * state. A run is keyed by its timetag string, which the screens pass on in the "one" or "map"
 * extra. Views are reached by child position, so these tests break if a layout reorders its
 * children.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.maps.MapView;

import mibevio.run.SQLite.DatabaseHelper;

/** Results by day, the flat result list, a run's detail and its map. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	/**
	 * Local start time of the first day's runs; day2 is 24 × 3600 × 1000 = 86,400,000 ms later, so
	 * runs at the two times fall into separate day groups.
	 */
	private long day1;
	private long day2;

	@Before
	public void setUp() {
		Calendar calendar = Calendar.getInstance();
		// set() leaves the millisecond field at its current value, which the screens' formats, all
		// to the second, never show.
		calendar.set(2012, Calendar.DECEMBER, 12, 10, 10, 10);
		day1 = calendar.getTimeInMillis();
		day2 = day1 + 24 * 3600 * 1000L;
	}

	/**
	 * Casts to TextView, so a layout position that holds another widget fails at once with a
	 * ClassCastException.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void runresultGroupsRunsByDay() {
		// Two runs on the first day, two hours apart, with tags starting d and j; the third run,
		// tagged t, falls on the next day.
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", day1, 2.5, 900);
		Runs.insertRun(RuntimeEnvironment.getApplication(), "j121212121010" + "50", day1 + 7200000, 4.0, 1500);
		Runs.insertRun(RuntimeEnvironment.getApplication(), "t121213101010c1000i7n1s1uzhang", day2, 3.0, 1200);
		runresult activity = Robolectric.setupActivity(runresult.class);
		LinearLayout days = (LinearLayout) activity.findViewById(R.id.myll);
		// There is one child per day that has runs, so both first-day runs share one block.
		assertEquals(2, days.getChildCount());

		ViewGroup first = (ViewGroup) days.getChildAt(0);
		ViewGroup title = (ViewGroup) first.getChildAt(1);
		assertEquals("2012年12月12日", text(title.getChildAt(1)));
		// The day header sums that day's distances with two decimals: 2.5 + 4.0 = 6.50 km.
		assertEquals("6.50公里", text(title.getChildAt(2)));
		ViewGroup runs = (ViewGroup) first.getChildAt(2);
		// A day's runs start collapsed, and ticking the header's CheckBox expands them.
		assertEquals(View.GONE, runs.getVisibility());
		((CheckBox) title.getChildAt(0)).setChecked(true);
		assertEquals(View.VISIBLE, runs.getVisibility());
		assertEquals(2, runs.getChildCount());

		// The earlier run comes first and the run two hours later second; the icon in slot 3
		// follows the tag's first letter: d gives the free icon, j the distance icon and t the
		// timer icon.
		ViewGroup distanceRun = (ViewGroup) ((ViewGroup) runs.getChildAt(1)).getChildAt(0);
		assertEquals("4.00公里", text(distanceRun.getChildAt(2)));
		assertEquals(R.drawable.udistanceicon, shadowOf(((ImageView) distanceRun.getChildAt(3)).getDrawable()).getCreatedFromResId());
		ViewGroup freeRun = (ViewGroup) ((ViewGroup) runs.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.freeicon, shadowOf(((ImageView) freeRun.getChildAt(3)).getDrawable()).getCreatedFromResId());
		// Reaches the only run of the second day by going through the day block, its run list, the
		// row and the row's content.
		ViewGroup challengeRun = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) days.getChildAt(1)).getChildAt(2)).getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.utimericon, shadowOf(((ImageView) challengeRun.getChildAt(3)).getDrawable()).getCreatedFromResId());

		// Clicking a run row's first view opens resultitem and passes the full timetag in the
		// "one" extra.
		freeRun.getChildAt(0).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(resultitem.class.getName(), next.getComponent().getClassName());
		assertEquals("d121212101010", next.getStringExtra("one"));

		// Under a locale with a decimal comma, the distance run is still judged by its total.
		Locale.setDefault(Locale.GERMANY);
		// The activity is rebuilt so that formatting picks up the new default locale, which
		// renders 4.0 as 4,00.
		days = (LinearLayout) Robolectric.setupActivity(runresult.class).findViewById(R.id.myll);
		runs = (ViewGroup) ((ViewGroup) days.getChildAt(0)).getChildAt(2);
		distanceRun = (ViewGroup) ((ViewGroup) runs.getChildAt(1)).getChildAt(0);
		assertEquals("4,00公里", text(distanceRun.getChildAt(2)));
		assertEquals(R.drawable.udistanceicon, shadowOf(((ImageView) distanceRun.getChildAt(3)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void runresultWithoutRowsSaysSo() {
		runresult activity = Robolectric.setupActivity(runresult.class);
		LinearLayout days = (LinearLayout) activity.findViewById(R.id.myll);
		// With no rows in main, the day container holds a single text view showing the norecord
		// string instead of day blocks.
		assertEquals(activity.getString(R.string.norecord), text(days.getChildAt(0)));
	}

	@Test
	public void resultListShowsEveryRun() {
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", day1, 2.5, 900);
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121213101010", day2, 3.456, 1200);
		resultactivity activity = Robolectric.setupActivity(resultactivity.class);
		ListView list = activity.getListView();
		// There is one list item per row in main, whatever the day.
		assertEquals(2, list.getCount());
		// Item 1 is the day2 run; its time is shown as two-digit year, month and day with 24-hour
		// time, and 3.456 km rounds to 3.46.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("12-12-13 10:10:10", text(row.findViewById(R.id.recordtime)));
		assertEquals("3.46公里", text(row.findViewById(R.id.recordroute)));
		// A list click sends the same "one" extra that a click in the day view sends.
		shadowOf(list).performItemClick(1);
		assertEquals("d121213101010", shadowOf(activity).getNextStartedActivity().getStringExtra("one"));
	}

	@Test
	public void runDetailShowsItsFigures() {
		Runs.insertRun(RuntimeEnvironment.getApplication(), "t121213101010c1000i7n1s1uzhang", day2, 3.0, 900);
		resultitem activity = Robolectric.buildActivity(resultitem.class,
				new Intent().putExtra("one", "t121213101010c1000i7n1s1uzhang")).setup().get();
		assertEquals("2012年12月13日 10:10:10", text(activity.findViewById(R.id.datetext)));
		// 900 s gives 00:15:00, and 3.0 km in 0.25 h averages 12.0 km/h; Runs stores point speeds
		// 8, 9 and 10, which give the lowest 8.0 and the highest 10.0, and its first point's tag
		// of 650 supplies the 65 kg used for 202.02 calories.
		assertEquals("距离：3.00公里", text(activity.findViewById(R.id.resultroute)));
		assertEquals("时间：00:15:00", text(activity.findViewById(R.id.resulttime)));
		// 65 kg x 3 km x 1.036
		assertEquals("卡路里：202.0", text(activity.findViewById(R.id.heatcalorie)));
		assertEquals("平均速度：12.0公里/小时", text(activity.findViewById(R.id.resultavespeed)));
		assertEquals("最高速度：10.0公里/小时", text(activity.findViewById(R.id.resultmaxspeed)));
		assertEquals("最低速度：8.0公里/小时", text(activity.findViewById(R.id.resultminspeed)));
		assertEquals("挑战成功！", text(activity.findViewById(R.id.challengetext)));

		activity.findViewById(R.id.btnmap).performClick();
		// The map extra is the tag cut to its first 13 characters, which is the name Runs gives a
		// t run's point table.
		assertEquals("t121213101010", shadowOf(activity).getNextStartedActivity().getStringExtra("map"));

		activity.findViewById(R.id.btnchallenge).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the dialog opens the user list with a text that joins distance, time and
		// average speed.
		shadowOf(dialog).clickOnItem(2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SinaUserList.class.getName(), next.getComponent().getClassName());
		assertEquals("距离：3.00公里时间00:15:00平均速度12.0公里/小时", next.getStringExtra("Str"));
	}

	@Test
	public void deleteRemovesTheRun() {
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", day1, 2.5, 900);
		resultitem activity = Robolectric.buildActivity(resultitem.class,
				new Intent().putExtra("one", "d121212101010")).setup().get();
		// A d run has no challenge verdict, so this text is empty.
		assertEquals("", text(activity.findViewById(R.id.challengetext)));
		activity.findViewById(R.id.btndel).performClick();
		assertEquals(runresult.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SQLiteDatabase db = new DatabaseHelper(activity, "sportdb").getReadableDatabase();
		// Delete removes the main row, drops the run's own point table and returns to the day
		// view.
		assertEquals(0, db.rawQuery("select * from main", null).getCount());
		Cursor tables = db.rawQuery("select name from sqlite_master where name='d121212101010'", null);
		assertEquals(0, tables.getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapDrawsTheRoute() {
		// The three points step 0.001° north and east together, so the route runs diagonally from
		// the lower left to the upper right.
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", day1, 2.5, 900);
		map activity = Robolectric.buildActivity(map.class, new Intent().putExtra("map", "d121212101010")).setup().get();
		MapView mapView = (MapView) activity.findViewById(R.id.map);
		// Three points give five overlays.
		assertEquals(5, mapView.getOverlays().size());
		// A manual layout to 300 × 300 gives the view a size without a window, and the native
		// graphics mode makes draw produce real pixels.
		mapView.layout(0, 0, 300, 300);
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		// The route fills the view from the start marker at the lower left to the end marker at the
		// upper right.
		assertEquals(Color.rgb(0x2E, 0x7D, 0x32), bitmap.getPixel(30, 270));
		assertEquals(Color.rgb(0xC6, 0x28, 0x28), bitmap.getPixel(270, 30));
		for (int[] p : new int[][] { { 90, 210 }, { 150, 150 }, { 210, 90 } }) {
			int pixel = bitmap.getPixel(p[0], p[1]);
			// Pixels on the diagonal between the two markers carry the line's strong blue.
			assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 100);
		}
		// (90, 90) lies off the diagonal, so it does not show the line's full blue.
		assertNotEquals(255, Color.blue(bitmap.getPixel(90, 90)));

		// A run table with no points opens with no route.
		new DatabaseHelper(activity, "sportdb").getWritableDatabase()
				.execSQL("create table d121213101010(tag int,longitude double,latitude double,altitude double,speed float)");
		activity = Robolectric.buildActivity(map.class, new Intent().putExtra("map", "d121213101010")).setup().get();
		// A point table with no rows gets no overlays at all, not even markers.
		assertEquals(0, ((MapView) activity.findViewById(R.id.map)).getOverlays().size());
	}
}
