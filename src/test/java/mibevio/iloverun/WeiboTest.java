package mibevio.iloverun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mibevio.messagemodel.message;
import mibevio.run.SQLite.DatabaseHelper;
import mibevio.weibo.sinaWeibo;
import mibevio.weibo.sohuWeibo;
import mibevio.weibo.wangyiWeibo;

/** Challenges and shared runs over the three weibo services, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	static final Class<?>[] USER_LISTS = { SohuUserList.class, WangyiUserList.class, SinaUserList.class };
	static final Class<?>[] MESSAGE_LISTS = { SohuDMessageList.class, WangyiDMessageList.class, SinaDMessageList.class };
	static final String[] WEIBO = { "搜狐微博", "网易微博", "新浪微博" };
	static final String[] SERVICE = { "sohu", "163", "sina" };
	/** Who invited the runner in the seed data, and with what, on each site. */
	static final String[][] INVITER = { { "xiaoli@sohu.example", "li123", "小李", "336583", "3.00", "00:20:00" },
			{ "li163", "li163", "li163", "8002", "5.00", "00:30:00" },
			{ "li@sina.example", "lisina", "新浪小李", "1002", "2.50", "00:15:00" } };
	@Rule
	public final Host.Server stub = new Host.Server();

	private static String row(ListActivity activity, int position, int id) {
		ListAdapter adapter = activity.getListAdapter();
		View view = adapter.getView(position, null, activity.getListView());
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static ListActivity open(Class<?> screen, Intent intent) throws InterruptedException {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		final ListActivity activity = Robolectric.buildActivity((Class<ListActivity>) screen, intent).setup().get();
		Host.until(() -> activity.getListAdapter() != null);
		return activity;
	}

	private static SQLiteDatabase db() {
		return new DatabaseHelper(RuntimeEnvironment.getApplication(), "sportdb").getWritableDatabase();
	}

	@Test
	public void sendAChallenge() throws Exception {
		Host.storeAccounts(Host.RUNNER);
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", 0, 3.0, 900);
		String[][] followers = { { "小李", "小张", "小王" }, { "li163" }, { "新浪小王", "新浪小张", "新浪小李" } };
		String[][] recipient = { { "xiaoli@sohu.example", "li123" }, { "li163", "li163" },
				{ "wang@sina.example", "wangsina" } };
		for (int site = 0; site < 3; site++) {
			Activity detail = Robolectric.buildActivity(resultitem.class, new Intent().putExtra("one", "d121212101010"))
					.setup().get();
			detail.findViewById(R.id.btnchallenge).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(site);
			Intent next = shadowOf(detail).getNextStartedActivity();
			assertEquals(USER_LISTS[site].getName(), next.getComponent().getClassName());

			ListActivity list = open(USER_LISTS[site], next);
			assertEquals(followers[site].length, list.getListAdapter().getCount());
			for (int i = 0; i < followers[site].length; i++) {
				assertEquals(followers[site][i], row(list, i, R.id.username));
			}
			// The icon and the message go over the network off the UI thread.
			View first = list.getListAdapter().getView(0, null, list.getListView());
			ImageView icon = (ImageView) first.findViewById(R.id.usericon);
			assertNull(icon.getDrawable());
			Host.until(() -> icon.getDrawable() != null);
			shadowOf(list.getListView()).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertFalse(list.isFinishing());
			Host.until(list::isFinishing);
			assertEquals(list.getString(R.string.challengeok), ShadowToast.getTextOfLatestToast());

			List<message> inbox = Host.inbox(site, recipient[site][0], recipient[site][1]);
			assertTrue(inbox.get(inbox.size() - 1).getText()
					.contains("--距离：3.00公里时间00:15:00平均速度12.0公里/小时--"));
		}
	}

	@Test
	public void acceptAndStartARun() throws Exception {
		Host.storeAccounts(Host.RUNNER);
		for (int site = 0; site < 3; site++) {
			String[] inviter = INVITER[site];
			ListActivity list = open(MESSAGE_LISTS[site], new Intent().putExtra("musiclist_id", 7));
			assertEquals(1, list.getListAdapter().getCount());
			assertEquals("邀请者：" + inviter[2], row(list, 0, R.id.dmname));
			assertEquals("距离：" + inviter[4] + "公里", row(list, 0, R.id.dmdistance));
			assertEquals("耗时：" + inviter[5], row(list, 0, R.id.dmtime));
			assertTrue(row(list, 0, R.id.dmdate).startsWith("2026年12月15日"));

			shadowOf(list.getListView()).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Host.until(list::isFinishing);
			Intent run = shadowOf(list).getNextStartedActivity();
			assertEquals(runactivity.class.getName(), run.getComponent().getClassName());
			assertEquals(2, run.getIntExtra("runmode", 0));
			assertEquals(7, run.getIntExtra("musiclist_id", 0));
			assertEquals(inviter[4], run.getStringExtra("dist"));
			assertEquals(inviter[5], run.getStringExtra("time"));
			assertEquals(inviter[2], run.getStringExtra("name"));
			assertEquals(inviter[3], run.getStringExtra("id"));
			assertEquals(WEIBO[site], run.getStringExtra("weiboname"));
			Cursor saved = db().rawQuery("select back from challenge where weiboname=?", new String[] { WEIBO[site] });
			assertTrue(saved.moveToFirst());
			assertEquals(run.getStringExtra("back"), saved.getString(0));

			assertEquals(0, Host.inbox(site, Host.RUNNER[site][0], Host.RUNNER[site][1]).size());
			assertTrue(stub.server.messages(SERVICE[site], inviter[3]).get(0).contains("----R----"));
		}
	}

	@Test
	public void acceptForLaterOrRefuse() throws Exception {
		Host.storeAccounts(Host.RUNNER);
		for (int site = 0; site < 3; site++) {
			for (int which = 1; which <= 2; which++) {
				stub.restart();
				final ListActivity list = open(MESSAGE_LISTS[site], new Intent());
				shadowOf(list.getListView()).performItemClick(0);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
				Host.until(() -> row(list, 0, R.id.dmname).equals("还没有人邀请您！"));
				Cursor saved = db().rawQuery("select dist from challenge where weiboname=?", new String[] { WEIBO[site] });
				// Accepting for later saves the challenge once; refusing adds nothing.
				assertEquals(1, saved.getCount());
				saved.moveToFirst();
				assertEquals(Double.valueOf(INVITER[site][4]), saved.getDouble(0), 0);
				String reply = stub.server.messages(SERVICE[site], INVITER[site][3]).get(0);
				assertTrue(reply.contains(which == 1 ? "----R----" : "----N----"));
				assertEquals(0, Host.inbox(site, Host.RUNNER[site][0], Host.RUNNER[site][1]).size());
			}
		}
	}

	@Test
	public void savedChallengesStartOrGiveUp() throws Exception {
		Host.storeAccounts(Host.RUNNER);
		for (int site = 0; site < 3; site++) {
			ContentValues row = new ContentValues();
			row.put("weiboname", WEIBO[site]);
			row.put("name", INVITER[site][2]);
			row.put("id", INVITER[site][3]);
			row.put("dist", INVITER[site][4]);
			row.put("time", INVITER[site][5]);
			row.put("avespeed", "9.0");
			row.put("date", "Tue Dec 15 08:00:00 +0000 2026");
			row.put("back", "100" + site);
			db().execSQL("create table if not exists challenge(weiboname String,name String,id String,dist String,time String,avespeed String,date String,back String)");
			db().insert("challenge", null, row);
		}
		ListActivity list = open(SavedChallenge.class, new Intent().putExtra("musiclist_id", -1));
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("邀请者：小李@搜狐微博", row(list, 0, R.id.dmname));
		// The table's columns take SQLite's numeric affinity, so "3.00" comes back as 3.
		assertEquals("距离：3公里", row(list, 0, R.id.dmdistance));
		shadowOf(list.getListView()).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent run = shadowOf(list).getNextStartedActivity();
		assertEquals(runactivity.class.getName(), run.getComponent().getClassName());
		assertEquals(2, run.getIntExtra("runmode", 0));
		assertEquals(-1, run.getIntExtra("musiclist_id", 0));
		assertEquals("li163", run.getStringExtra("name"));
		assertEquals("5", run.getStringExtra("dist"));
		assertEquals("1001", run.getStringExtra("back"));

		for (int site = 0; site < 3; site++) {
			ActivityController<SavedChallenge> saved = Robolectric.buildActivity(SavedChallenge.class).setup();
			final int rows = 3 - site;
			shadowOf(saved.get().getListView()).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			if (site == 2) {
				// The screen is gone (turned, say) before the message is sent.
				saved.pause().stop().destroy();
			}
			Host.until(() -> rows - 1 == db().rawQuery("select * from challenge", null).getCount());
			assertTrue(stub.server.messages(SERVICE[site], INVITER[site][3]).get(0).contains("----L----"));
		}
	}

	@Test
	public void shareARun() throws Exception {
		Runs.insertRun(RuntimeEnvironment.getApplication(), "d121212101010", 0, 3.0, 900);
		Activity detail = Robolectric.buildActivity(resultitem.class, new Intent().putExtra("one", "d121212101010"))
				.setup().get();
		detail.findViewById(R.id.btnsohu).performClick();
		assertEquals(detail.getString(R.string.pleaseset), ShadowToast.getTextOfLatestToast());

		Host.storeAccounts(Host.RUNNER);
		int[] buttons = { R.id.btnsohu, R.id.btnwangyi, R.id.btnsina };
		String[] runner = { "336590", "8001", "1001" };
		for (int site = 0; site < 3; site++) {
			ShadowToast.reset();
			detail.findViewById(buttons[site]).performClick();
			Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(detail.getString(R.string.blog), ShadowToast.getTextOfLatestToast());
			List<String> statuses = stub.server.statuses(SERVICE[site], runner[site]);
			assertEquals(1, statuses.size());
			assertTrue(statuses.get(0).contains("跑了3.00公里，用时00:15:00"));
		}
		stub.stop();
		ShadowToast.reset();
		detail.findViewById(R.id.btnsina).performClick();
		Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(detail.getString(R.string.blogerro), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testScreenShowsTheFollowersPage() {
		test activity = Robolectric.setupActivity(test.class);
		activity.findViewById(R.id.testbtn).performClick();
		String text = ((TextView) activity.findViewById(R.id.testtext)).getText().toString();
		assertTrue(text.startsWith("result---------->"));
		assertTrue(text.contains("<screen_name>小李</screen_name>"));
	}

	@Test
	public void signInSendsPasswordsEncodedAndOutOfUrls() throws Exception {
		String password = "zhang&1=2+3%";
		assertEquals("ok", new sohuWeibo().getToken("xiaozhang@sohu.example", password)[0]);
		assertEquals("ok", new wangyiWeibo().getToken("zhang163", password)[0]);
		assertEquals("ok", new sinaWeibo().getToken("zhang@sina.example", password)[0]);
		for (String target : stub.server.requests()) {
			assertFalse(target, target.contains("passwd"));
		}
	}

	@Test(timeout = 60000)
	public void aRefusedPageEndsTheFetch() {
		// An unknown token: every follower and message page is refused.
		assertEquals(0, new sohuWeibo().getUsers("none", "none").size());
		assertEquals(0, new sohuWeibo().getMes("none", "none").size());
		assertEquals(0, new wangyiWeibo().getUsers("none", "none").size());
		assertEquals(0, new sinaWeibo().getUsers("none", "none").size());
	}

	@Test
	public void noticesOnTheirPaths() throws Exception {
		ListActivity list = open(SohuDMessageList.class, new Intent());
		assertEquals(list.getString(R.string.pleaseset), row(list, 0, R.id.username));
		Host.storeAccounts(new String[] { "user@mail.example", "wrong" }, new String[] { "runner163", "wrong" },
				new String[] { "runner@sina.example", "wrong" });
		int[] wrongPassword = { R.string.usererro, R.string.httperro, R.string.usererro };
		for (int site = 0; site < 3; site++) {
			for (Class<?> screen : new Class<?>[] { USER_LISTS[site], MESSAGE_LISTS[site] }) {
				list = open(screen, new Intent());
				assertEquals(screen.getName(), list.getString(wrongPassword[site]), row(list, 0, R.id.username));
			}
		}
		stub.stop();
		for (Class<?> screen : new Class<?>[] { SohuUserList.class, WangyiDMessageList.class, SinaUserList.class }) {
			list = open(screen, new Intent());
			assertEquals(list.getString(R.string.httperro), row(list, 0, R.id.username));
		}
	}
}
