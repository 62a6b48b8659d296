/*
 * Opens every listed activity through Robolectric's full lifecycle and checks that each one builds
 * a window and does not finish itself right away. The GPS provider is enabled first, and a run is
 * inserted through Runs because resultitem and map read its rows through their extras. The helper
 * sets each screen's class on the intent it is given, so any extras already on that intent reach
 * the screen.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenOpens() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// resultitem and map are opened with this run's tag and read its rows.
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", 0, 2.5, 900);
		Class<?>[] screens = { mainactivity.class, about.class, distancesetting.class, resultactivity.class,
				runactivity.class, runresult.class, selectactivity.class, setting.class, test.class,
				WeatherActivity.class, SavedChallenge.class, SohuDMessageList.class, WangyiDMessageList.class,
				SinaDMessageList.class, SohuUserList.class, WangyiUserList.class, SinaUserList.class };
		for (Class<?> screen : screens) {
			open(screen, new Intent());
		}
		open(resultitem.class, new Intent().putExtra("one", "d121212101010"));
		open(map.class, new Intent().putExtra("map", "d121212101010"));
	}

	@SuppressWarnings("unchecked")
	private void open(Class<?> screen, Intent intent) {
		// Setting the class on the given intent keeps the extras that were put on it.
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
		assertNotNull(screen.getName(), activity.getWindow().getDecorView());
		// The class name labels whichever screen fails.
		assertFalse(screen.getName(), activity.isFinishing());
	}
}
