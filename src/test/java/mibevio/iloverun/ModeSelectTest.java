/*
 * Robolectric tests of the mode select screen, the distance setting screen and the about screen.
 * Each select screen is started with musiclist_id 7, and the tests check that this id and the
 * right runmode reach the next screen. They also check that each item in the challenge dialog
 * opens its own list screen, and that the about text is built from its two string resources.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mode select, distance setting and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ModeSelectTest {

	private selectactivity select() {
		// Every test uses playlist 7 so it can check that the id is passed along unchanged.
		return Robolectric.buildActivity(selectactivity.class, new Intent().putExtra("musiclist_id", 7)).setup().get();
	}

	@Test
	public void freeRunAndDistance() {
		selectactivity activity = select();
		activity.findViewById(R.id.btnfree).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(runactivity.class.getName(), next.getComponent().getClassName());
		// Free run sends runmode 0; distance runs send 1, as distanceSettingSendsTheGoal checks.
		assertEquals(0, next.getIntExtra("runmode", -1));
		assertEquals(7, next.getIntExtra("musiclist_id", 0));

		activity = select();
		activity.findViewById(R.id.btndistance).performClick();
		next = shadowOf(activity).getNextStartedActivity();
		assertEquals(distancesetting.class.getName(), next.getComponent().getClassName());
		assertEquals(7, next.getIntExtra("musiclist_id", 0));
	}

	@Test
	public void challengeDialogOpensEachScreen() {
		Class<?>[] screens = { SohuDMessageList.class, WangyiDMessageList.class, SinaDMessageList.class,
				SavedChallenge.class };
		for (int which = 0; which < screens.length; which++) {
			// A fresh activity each time means getNextStartedActivity sees only the intent from
			// this one click.
			selectactivity activity = select();
			activity.findViewById(R.id.btntimer).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(which);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[which].getName(), next.getComponent().getClassName());
			assertEquals(7, next.getIntExtra("musiclist_id", 0));
		}
	}

	@Test
	public void distanceSettingSendsTheGoal() {
		distancesetting activity = Robolectric.buildActivity(distancesetting.class,
				new Intent().putExtra("musiclist_id", -1)).setup().get();
		SeekBar seekbar = (SeekBar) ((LinearLayout) activity.findViewById(R.id.seekbarll)).getChildAt(0);
		TextView text = (TextView) activity.findViewById(R.id.distancetext);
		// The asserted pairs fit 1 + 0.5 × progress: the start shows 1.0, 18 gives 10.0 and 3
		// gives 2.5.
		assertEquals("1.0", text.getText().toString());
		seekbar.setProgress(18);
		assertEquals("10.0", text.getText().toString());
		seekbar.setProgress(3);
		assertEquals("2.5", text.getText().toString());
		// Voice starts checked; the test turns it off and turns motion on to see both choices
		// carried over.
		assertTrue(((CheckBox) activity.findViewById(R.id.voice)).isChecked());
		((CheckBox) activity.findViewById(R.id.voice)).setChecked(false);
		((CheckBox) activity.findViewById(R.id.motion)).setChecked(true);
		activity.findViewById(R.id.confirm).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(runactivity.class.getName(), next.getComponent().getClassName());
		// The last shown value, 2.5, is what gets sent, along with the -1 playlist id the screen
		// was started with.
		assertEquals(2.5, next.getDoubleExtra("distance", 0), 0);
		assertFalse(next.getBooleanExtra("_voice", true));
		assertTrue(next.getBooleanExtra("_motion", false));
		assertEquals(1, next.getIntExtra("runmode", 0));
		assertEquals(-1, next.getIntExtra("musiclist_id", 0));
	}

	@Test
	public void aboutShowsItsText() {
		about activity = Robolectric.setupActivity(about.class);
		String text = ((TextView) activity.findViewById(R.id.abouttext)).getText().toString();
		assertTrue(text.startsWith(activity.getString(R.string.aboutcontent)));
		// The text must be aboutcontent, then a blank line, then update121.
		assertTrue(text.endsWith("\n\n" + activity.getString(R.string.update121)));
	}
}
