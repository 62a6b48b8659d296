/*
 * Test helpers shared by the screen tests. Server is a JUnit rule that gives each test a freshly
 * started stub server and can stop it to simulate a network failure. until polls a condition while
 * draining the main looper, which lets AsyncTask results land. storeAccounts drives the setting
 * screen like a user would, and inbox reads an account's messages through the app's own weibo
 * classes.
 */
package mibevio.iloverun;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mibevio.messagemodel.message;
import mibevio.weibo.sinaWeibo;
import mibevio.weibo.sohuWeibo;
import mibevio.weibo.wangyiWeibo;
import stubserver.StubServer;

/** The tests' part of the host: background work, the setting screen and the weibo accounts. */
class Host {
	/** The runner's account on each weibo (Sohu, NetEase, Sina), from the stub server's seed. */
	static final String[][] RUNNER = { { "user@mail.example", "YOUR_PASSWORD" }, { "runner163", "run163" },
			{ "runner@sina.example", "runsina" } };
	/**
	 * The order matches RUNNER: index i holds the button for site i.
	 */
	static final int[] ACCOUNT_BUTTONS = { R.id.sohupass, R.id.wangyipass, R.id.sinapass };

	/** The stub server, fresh for each test. */
	static class Server extends ExternalResource {
		StubServer server;

		@Override
		protected void before() throws Throwable {
			// Runs before each test, so each test starts on the seed data.
			server = StubServer.start();
		}

		@Override
		protected void after() {
			stop();
		}

		/** A fresh server on the seed data. */
		void restart() throws java.io.IOException {
			stop();
			server = StubServer.start();
		}

		/** Takes the server down, as when the network fails. */
		void stop() {
			// The null check makes stop safe to call twice, so after() does nothing when a test
			// has already stopped the server.
			if (server != null) {
				server.stop();
				server = null;
			}
		}
	}

	/** Lets background tasks finish and their results reach the main thread. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// This waits at most 400 × 50 ms, or 20 s. Idling the main looper runs posted work such as
		// onPostExecute, which would otherwise never run under Robolectric.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The assertion fails the test if the condition still does not hold once time runs out.
		assertTrue(done.getAsBoolean());
	}

	/** Types an account into one of the setting screen's dialogs. */
	static void account(setting activity, int button, String user, String password) {
		activity.findViewById(button).performClick();
		// The click opens the dialog, so the latest dialog is the one for this button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialoguser)).setText(user);
		((EditText) dialog.findViewById(R.id.dialogpass)).setText(password);
		dialog.findViewById(R.id.dialogbtn).performClick();
	}

	/** Stores accounts through the setting screen; a null site is left unset. */
	static void storeAccounts(String[]... sites) {
		setting activity = Robolectric.setupActivity(setting.class);
		for (int i = 0; i < sites.length; i++) {
			if (sites[i] != null) {
				account(activity, ACCOUNT_BUTTONS[i], sites[i][0], sites[i][1]);
			}
		}
		((EditText) activity.findViewById(R.id.setweightinput)).setText("65");
		activity.findViewById(R.id.setconfirm).performClick();
	}

	/** An account's direct messages from this app, read through the app's own weibo classes. */
	static List<message> inbox(int site, String user, String password) throws Exception {
		// Site 0 and site 1 pick their own classes; any other value uses the third.
		if (site == 0) {
			// Indexes 1 and 2 of the token array are the two tokens, as publishTask also uses
			// them.
			String[] t = new sohuWeibo().getToken(user, password);
			return new sohuWeibo().getMes(t[1], t[2]);
		} else if (site == 1) {
			String[] t = new wangyiWeibo().getToken(user, password);
			return new wangyiWeibo().getMes(t[1], t[2]);
		}
		String[] t = new sinaWeibo().getToken(user, password);
		return new sinaWeibo().getMes(t[1], t[2]);
	}
}
