/*
 * Robolectric tests cover the notice service, the network-error log, install-referrer receivers
 * and crash-report setup. `runNoticeService` runs PullService once and takes the intent it starts
 * for OtopGameService, keeping its Notices extra in `sent`. It then runs OtopGameService with that
 * intent until the service stops itself. Tests then inspect the NotificationManager shadow,
 * DBManager_NetworkError's stored errors and what the inherited `server` received. Notice title,
 * content and image come from fields of that `server`.
 */
package com.solvemex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.application.GameAppAppliactionDemo;
import com.solvemex.gamesdk.db.DBManager_NetworkError;
import com.solvemex.gamesdk.entity.Notices;
import com.solvemex.gamesdk.service.OtopGameService;
import com.solvemex.gamesdk.thirdPartySDK.AirPushSDKPluginImpl;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.qile.twzw.PullService;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import sun.misc.Unsafe;

public class NoticesTest extends AppTestBase {
	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Notices sent;

	ServiceController<OtopGameService> runNoticeService() throws Exception {
		// `startCommand(0, 1)` passes no flags and start id 1.
		Robolectric.buildService(PullService.class).create().startCommand(0, 1);
		Intent in = shadowOf(app).getNextStartedService();
		// The action check ensures the started service intent is the notice intent before its
		// extra is read.
		assertEquals("com.solvemex.gamesdk.service.NOTICES_FILTER", in.getAction());
		sent = (Notices) in.getSerializableExtra("notices");
		ServiceController<OtopGameService> sc = Robolectric.buildService(OtopGameService.class, in).create().startCommand(0, 1);
		// `stopSelf` marks the end of the service's work, including any download.
		await(() -> shadowOf(sc.get()).isStoppedBySelf());
		return sc;
	}

	// notices: PullService starts the service, which posts the server's notice with image, text and time; cancelled 20 minutes after it ends
	@Test
	public void noticePostedThenCancelled() throws Exception {
		ServiceController<OtopGameService> sc = runNoticeService();
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(server.noticeTitle, n.tickerText.toString());
		// `contentView` is RemoteViews, and applying it inflates a real view whose text and image
		// can be read.
		View v = n.contentView.apply(app, new FrameLayout(app));
		assertEquals(server.noticeContent, ((TextView) v.findViewById(RHelper.getIdResIDByName(app, "com_7725_msg"))).getText().toString());
		String time = ((TextView) v.findViewById(RHelper.getIdResIDByName(app, "com_7725_time"))).getText().toString();
		assertTrue(time, time.matches("(上午|下午): \\d{1,2}:\\d\\d"));
		// The marker is chosen by hour >= 12, and the hour is converted to 12-hour form. Hour 0
		// gives (0+11)%12+1 = 12, hour 13 gives 1, and hour 12 gives 12 with the afternoon marker.
		assertEquals(time, (sent.hour >= 12 ? "下午" : "上午") + ": " + ((sent.hour + 11) % 12 + 1), time.substring(0, time.lastIndexOf(':')));
		assertEquals(96, ((BitmapDrawable) ((ImageView) v.findViewById(RHelper.getIdResIDByName(app, "com_7725_img"))).getDrawable()).getBitmap().getWidth());
		// Destroying the service leaves its Timer tasks scheduled, so the cancel task is looked up
		// in the Timer's queue.
		sc.destroy();
		// Timer keeps its tasks in private fields of java.util.TimerThread and its queue. Unsafe
		// reads those fields by offset.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Unsafe u = (Unsafe) f.get(null);
		long at = 0;
		TimerTask cancel = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("java.util.TimerThread")) {
				Object q = u.getObject(t, u.objectFieldOffset(t.getClass().getDeclaredField("queue")));
				for (Object task : (Object[]) u.getObject(q, u.objectFieldOffset(q.getClass().getDeclaredField("queue"))))
					if (task != null && task.getClass().getName().startsWith(OtopGameService.class.getName())) {
						long next = u.getLong(task, u.objectFieldOffset(TimerTask.class.getDeclaredField("nextExecutionTime")));
						if (next > at) {
							at = next;
							cancel = (TimerTask) task;
						}
					}
			}
		long delay = at - System.currentTimeMillis();
		// 20 minutes is 1,200,000 ms, and the lower bound allows up to 10 s to have passed since
		// scheduling.
		assertTrue(String.valueOf(delay), delay > 1190000 && delay <= 1200000);
		assertEquals(1, shadowOf(nm).size());
		// The task is run directly instead of waiting 20 minutes. The later `cancel()` keeps the
		// Timer from running it again.
		cancel.run();
		assertEquals(0, shadowOf(nm).size());
		cancel.cancel();
	}

	// notices: a notice with an empty image posts nothing
	@Test
	public void emptyImagePostsNothing() throws Exception {
		server.noticeImage = "";
		runNoticeService();
		assertEquals(0, shadowOf(nm).size());
		// `queryErrors` returns null when nothing is stored, so an empty image is not logged as a
		// network error either.
		assertNull(new DBManager_NetworkError(app).queryErrors());
	}

	// network-error log: failed requests kept (ten at most), sent with the heartbeat after login, then deleted
	@Test
	public void networkErrorsGoWithHeartbeat() throws Exception {
		// Port 1 on loopback refuses connections, so every image download fails and is logged.
		server.noticeImage = "http://127.0.0.1:1/img/notice.png";
		// Eleven failures are made, one more than the log keeps.
		for (int i = 0; i < 11; i++)
			runNoticeService();
		assertEquals(10, new DBManager_NetworkError(app).queryErrors().size());
		Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
		// A quick login is what starts the heartbeat that carries the stored errors.
		LoginProActivity.login(1, (c, i) -> {}, launcher);
		LoginProActivity pro = Robolectric.buildActivity(LoginProActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		pro.findViewById(RHelper.getIdResIDByName(app, "btn_to_quick_login")).performClick();
		await(() -> !server.beats.isEmpty());
		JSONArray errors = new JSONArray(server.beats.get(0).get("errors"));
		assertEquals(10, errors.length());
		// Index 9 is the last entry, and its "naction" holds the failed URL.
		assertEquals(server.noticeImage, errors.getJSONObject(9).getString("naction"));
		// After the heartbeat is sent, the rows are deleted and the query returns null again.
		await(() -> new DBManager_NetworkError(app).queryErrors() == null);
	}

	// install referrer: the manifest receiver hands the broadcast to InMobi's tracker; AirPush, off by its flag, does nothing;
	// AirPush's own tracker still reads the guid when another parameter has no value
	@Test
	public void installReferrer() throws Exception {
		// The broadcast goes through the receivers declared in the manifest.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "guid=abc&src=play"));
		await(() -> !ShadowLog.getLogsForTag("IMAdTrackerReceiver").isEmpty());
		assertEquals("onReceive(referrer=guid=abc&src=play)", ShadowLog.getLogsForTag("IMAdTrackerReceiver").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("TrackingReceiver").isEmpty());
		// Removes the active network before calling AirPush's tracker directly.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AirPushSDKPluginImpl.getSingleton(app).trackerInstall(new Intent().putExtra("referrer", "guid=abc&src="));
		// "src=" has no value, so only guid and the sdkVersion entry are listed.
		assertEquals("Values: [guid=abc, sdkVersion=1.1]", ShadowLog.getLogsForTag("TrackingReceiver").get(0).msg);
	}

	// crash reports: the manifest's application initialises ACRA when the app starts
	@Test
	public void acraStartsWithApp() {
		assertTrue(app instanceof GameAppAppliactionDemo);
		assertNotNull(ACRA.getErrorReporter());
		// Either message is accepted, because ACRA may already have been initialised in the same
		// JVM by an earlier test.
		assertTrue(ShadowLog.getLogsForTag("ACRA").stream().anyMatch(l -> l.msg.equals("ACRA is enabled for com.solvemex.qile.twzw, intializing...")
				|| l.msg.startsWith("ACRA#init called more than once")));
		assertEquals("https://crash-reports.example/acra/report.php", ACRA.getConfig().formUri());
	}
}
