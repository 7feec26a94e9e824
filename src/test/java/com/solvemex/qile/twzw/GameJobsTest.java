/*
 * Checks the static JniHelper entry points the engine calls, each against the Android side it
 * drives. start builds KingOfTower and fills the shared controller and game fields that most
 * helpers read. gl returns the Cocos2dxGLSurfaceView's queued-event list, whose size tells how
 * many results were handed back to the engine. signIn follows PlatformLogin into LoginProActivity
 * and quick login. Helpers must run after start, and signIn must come before any check that needs
 * a signed-in user, such as the float button or the heartbeat.
 */
package com.solvemex.qile.twzw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.DepositsActivity;
import com.solvemex.gamesdk.LoginProActivity;
import com.solvemex.gamesdk.UserDeclare;
import com.solvemex.gamesdk.entity.Notices;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.floats.FloatView;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.service.OtopGameService;
import com.solvemex.gamesdk.util.RHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

public class GameJobsTest extends AppTestBase {
	/**
	 * Kept so tests can pause, resume and destroy the game after start.
	 */
	private ActivityController<KingOfTower> controller;
	private KingOfTower game;

	private void start() {
		controller = Robolectric.buildActivity(KingOfTower.class).setup();
		game = controller.get();
	}

	/**
	 * Takes the GL view as the content frame's first child. Tests count its queued events to see
	 * how many results went to the engine.
	 */
	private List<Runnable> gl() {
		return ((Cocos2dxGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getQueuedEvents();
	}

	/**
	 * Takes the next started intent as the login screen and waits until the prefs file cof holds
	 * visible_float 1. It then clicks quick login and waits for the screen to finish. The result
	 * is the first account the server holds, which is the quick-login account only if no other was
	 * there.
	 */
	private Map<String, String> signIn() throws Exception {
		JniHelper.PlatformLogin(false);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(LoginProActivity.class.getName(), intent.getComponent().getClassName());
		LoginProActivity login = Robolectric.buildActivity(LoginProActivity.class, intent).setup().get();
		await(() -> "1".equals(login.getSharedPreferences("cof", 0).getString("visible_float", "")));
		login.findViewById(RHelper.getIdResIDByName(login, "btn_to_quick_login")).performClick();
		await(() -> login.isFinishing());
		return server.accounts.values().iterator().next();
	}

	private View floatButton() {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v instanceof FloatView) return v;
		return null;
	}

	/**
	 * The shadow's fake surface holder creates no surface by itself, so surfaceCreated is called
	 * on each callback to let playback begin. The view is read from game.videoView right after
	 * playVideo.
	 */
	private VideoView play(String name) {
		JniHelper.playVideo(name);
		VideoView video = game.videoView;
		for (SurfaceHolder.Callback c : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(video.getHolder());
		return video;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test // job 1: start
	public void splashRegistersReminderAndOpensGameJoinedToEngine() {
		// Splash must schedule an alarm for AlarmReceiver, start KingOfTower and finish.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(KingOfTower.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		game = Robolectric.buildActivity(KingOfTower.class, next).setup().get();
		// The game registers itself as both the JniHelper handler and the Cocos2dx context, and it
		// starts with no engine events queued.
		assertSame(game, JniHelper.Static_SDKHandler);
		assertSame(game, Cocos2dxActivity.getContext());
		assertTrue(gl().isEmpty());
	}

	@Test // job 2: sign-in from the game
	public void platformLoginSignsInThroughSdk() throws Exception {
		start();
		// Before sign-in the token is an empty string, not null.
		assertEquals("", JniHelper.getToken());
		Map<String, String> account = signIn();
		assertTrue(JniHelper.userSDK());
		assertEquals(account.get("accesstoken"), JniHelper.getToken());
		assertEquals(account.get("timestamp"), JniHelper.getTimestamp());
		assertEquals(account.get("uid"), JniHelper.getOpenID());
		// Sign-in hands exactly one event to the engine.
		assertEquals(1, gl().size());
		assertNotNull(floatButton());
		assertTrue(HeartManager.getHeartManager(game).isRunning());
	}

	@Test // job 3: reports
	public void reportsKeepServerRoleAndLevelOnUser() throws Exception {
		start();
		// A level reported before sign-in is later replaced, so the user ends up with 30. Numeric
		// server and role ids are stored as strings.
		JniHelper.PlatformLevelUp(2);
		signIn();
		JniHelper.PlatformLoginServer(7);
		JniHelper.PlatformUpdateNickName(42, "Hero");
		JniHelper.PlatformLevelUp(30);
		User user = UserDeclare.getUser(game);
		assertEquals("7", user.getServerid());
		assertEquals("42", user.getRoleid());
		assertEquals("Hero", user.getRolename());
		assertEquals(30, user.getLevel());
		JniHelper.PlatformRechargeResult(true, "儲值成功");
		assertEquals("儲值成功", ShadowToast.getTextOfLatestToast());
	}

	@Test // job 4: recharge
	public void rechargeNeedsServerAndChannelThenOpensStore() throws Exception {
		start();
		signIn();
		String hint = game.getString(R.string.kingoftower_chargeGem);
		// An empty second argument (the server id), and then an empty fourth argument, each give
		// the chargeGem hint and start nothing. With both set, the store gets the server id, role
		// name and role id, plus the first, seventh and eighth arguments joined as gems:99:600.
		// The values 7725, 30 and 60 are not in that list.
		JniHelper.rechargeFixedGem("gems", "", "Hero", "7725", 42, 30, 99, 600, 60);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// Clears the latest toast so the second check sees a new one.
		ShadowToast.reset();
		JniHelper.rechargeFixedGem("gems", "3", "Hero", "", 42, 30, 99, 600, 60);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
		JniHelper.rechargeFixedGem("gems", "3", "Hero", "7725", 42, 30, 99, 600, 60);
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(DepositsActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(Arrays.asList("3", "Hero", "42", "gems:99:600"), store.getSerializableExtra(DepositsActivity.PARAMS));
	}

	@Test // job 5: exit and crash
	public void exitEndsSessionAndCrashesShowDialogAndReport() throws Exception {
		start();
		signIn();
		assertFalse(JniHelper.showExitGameAlert());
		// Exit must stop the heartbeat and remove the float button.
		JniHelper.PlatformExitGame();
		assertFalse(HeartManager.getHeartManager(game).isRunning());
		assertNull(floatButton());
		JniHelper.KOTCrash("boom");
		assertEquals("boom", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		KingOfTower.throwException("bad state");
		// Exactly one crash- file must exist in filesDir after both calls. It must hold the
		// version name and the exception message, and the dialog shows crashhandler_text1, a
		// newline and the message.
		File[] logs = game.getFilesDir().listFiles((d, n) -> n.startsWith("crash-"));
		assertEquals(1, logs.length);
		String report = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// Passing the report as the assertion message prints it if the check fails.
		assertTrue(report, report.contains("versionName: 1.0") && report.contains("CocosException: bad state"));
		assertEquals(game.getString(RHelper.getStringResIDByName(game, "crashhandler_text1")) + "\nbad state",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test // job 6: share
	public void shareGameOpensChooserWithTextsAndLink() {
		start();
		// The last argument, the icon name, is not checked.
		JniHelper.shareGame("塔王之王", "快來玩", "塔防遊戲", "http://127.0.0.1:18725/files/twzw.apk", "icon.png");
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND. Its subject is the first argument, and its text must
		// contain the two texts and the link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("塔王之王", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("快來玩") && text.contains("塔防遊戲") && text.contains("http://127.0.0.1:18725/files/twzw.apk"));
		assertEquals(1, gl().size());
	}

	@Test // job 7: video, played to its end and a missing one
	public void playVideoOverlaysUntilEndThenTellsEngine() {
		start();
		List<DataSource> asked = new ArrayList<>();
		// Every video that reaches the player reports a 100 ms length and no preparation delay,
		// and asked records each data source opened.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			asked.add(ds);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		VideoView video = play("intro.mp4");
		assertSame(game.getWindow().getDecorView(), video.getParent());
		assertTrue(gl().isEmpty());
		// 200 ms passes the 100 ms end, so completion must have removed the overlay, cleared
		// game.videoView and queued one engine event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(video.getParent());
		assertNull(game.videoView);
		assertEquals(1, gl().size());
		// A missing file never reaches the media provider, so asked stays at one, and it adds no
		// overlay. It still queues a second engine event.
		assertNull(play("missing.mp4").getParent());
		assertEquals(1, asked.size());
		assertEquals(2, gl().size());
	}

	@Test // job 8: update
	public void updateVersionDownloadsAndOpensInstaller() throws Exception {
		start();
		JniHelper.updateVersion("http://127.0.0.1:18725/files/twzw.apk");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the prompt without downloading.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ask.isShowing());
		JniHelper.updateVersion("http://127.0.0.1:18725/files/twzw.apk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place for the next call to take.
		await(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An APK is a zip archive, so the downloaded file must begin with PK.
		assertEquals("PK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), 0, 2, StandardCharsets.UTF_8));
		// A download that fails must show updatemanger_dialogMessage3 and start no installer.
		JniHelper.updateVersion("http://127.0.0.1:1/twzw.apk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String failed = game.getString(RHelper.getStringResIDByName(game, "updatemanger_dialogMessage3"));
		await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test // job 9: device queries
	public void deviceQueriesAnswerFromTheGamesContext() {
		start();
		assertEquals(1, JniHelper.getCurrentVersionCode());
		assertEquals("1.0", JniHelper.getPlatformVersionName());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		// The MAC must come from the WifiManager connection info.
		shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("0a:1b:2c:3d:4e:5f", JniHelper.GetDeviceMac());
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isNetworkAvailable follows the active network and isWifiAvailable follows the TYPE_WIFI
		// entry. Mobile active with wifi down gives true and false; no active network with wifi
		// connected gives false and true.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertTrue(JniHelper.isNetworkAvailable());
		assertFalse(JniHelper.isWifiAvailable());
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(JniHelper.isNetworkAvailable());
		assertTrue(JniHelper.isWifiAvailable());
		assertEquals("", JniHelper.getDiffResourcePath());
	}

	@Test // job 10: home key
	public void homeKeyQueuesLoginHandOverUntilDestroyed() {
		start();
		// Reason recentapps must queue nothing. Only homekey queues one event and shows a home
		// toast.
		game.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
		idle();
		assertTrue(gl().isEmpty());
		game.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertEquals(1, gl().size());
		assertEquals("home", ShadowToast.getTextOfLatestToast());
		// After destroy, a homekey broadcast adds nothing, so the receiver goes away with the
		// game.
		controller.pause().stop().destroy();
		game.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertEquals(1, gl().size());
	}

	@Test // job 11: reminders
	public void dailyAlarmAtNoonPostsReminderAndBootStartsPullService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (int hour : new int[] { 10, 15 }) {
			// Sets the clock to that hour local time on the first day of the epoch. offset(0) is
			// the zone offset at that instant.
			SystemClock.setCurrentTimeMillis(hour * 3600000L - TimeZone.getDefault().getOffset(0));
			AlarmReceiver.registAlarmService(app);
			alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			// At 10 the first trigger is 12 − 10 = 2 hours away. At 15 noon has passed, so it is
			// 36 − 15 = 21 hours away, the next day's noon. The interval is one day.
			assertEquals((hour < 12 ? 12 - hour : 36 - hour) * 3600000L, alarm.triggerAtTime - SystemClock.elapsedRealtime());
		}
		// Fires the alarm from the 15 o'clock pass. It must post one notification that opens
		// Splash and start no service.
		alarm.operation.send();
		idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(Splash.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// Boot must start PullService. Its command starts OtopGameService with the notices action
		// and a Notices holding the current hour, then stops itself.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent pull = shadowOf(app).getNextStartedService();
		assertEquals(PullService.class.getName(), pull.getComponent().getClassName());
		PullService service = Robolectric.buildService(PullService.class, pull).create().startCommand(0, 1).get();
		Intent notice = shadowOf(app).getNextStartedService();
		assertEquals(OtopGameService.class.getName(), notice.getComponent().getClassName());
		assertEquals("com.solvemex.gamesdk.service.NOTICES_FILTER", notice.getAction());
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), ((Notices) notice.getSerializableExtra("notices")).hour);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test // job 12: lifecycle
	public void lifecycleHidesShowsAndRemovesFloatButton() throws Exception {
		start();
		signIn();
		View button = floatButton();
		// Pause hides the button with GONE, resume shows it again, and destroy removes it from the
		// window manager.
		controller.pause();
		assertEquals(View.GONE, button.getVisibility());
		controller.resume();
		assertEquals(View.VISIBLE, button.getVisibility());
		controller.pause().stop().destroy();
		assertNull(floatButton());
	}
}
