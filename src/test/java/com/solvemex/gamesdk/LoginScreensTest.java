/*
 * Robolectric tests drive the SDK's login screens end to end against the `server` object inherited
 * from AppTestBase. `setUp` clears any active Facebook session and builds a plain launcher
 * activity. `open` starts LoginProActivity through its static `login` entry, with a listener that
 * records the result code and user into `gotCode` and `got`. `fromGame` starts the same screen
 * through PlatformSDK from a game activity. Each test then finds views by resource name through
 * RHelper, clicks them, and uses `await` to wait until asynchronous requests end before asserting.
 */
package com.solvemex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.facebook.Settings;
import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.thirdPartySDK.ThirdPartySDKPluginsContainer;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.qile.twzw.KingOfTower;
import com.solvemex.qile.twzw.PlatformSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreensTest extends AppTestBase {
	Activity launcher;
	/**
	 * Stays 0 until the listener runs, so `noAnswer` can assert 0 to prove the listener was never
	 * called.
	 */
	int gotCode;
	/**
	 * Filled from the "user" serializable extra of the result intent that the listener receives.
	 */
	User got;

	@Before
	public void setUp() {
		// Clearing the static session keeps a Facebook session left by an earlier test from
		// changing the screen's path.
		Session.setActiveSession(null);
		// The launcher is needed because `login` starts the next activity from it, and that intent
		// is read back through its shadow.
		launcher = Robolectric.buildActivity(Activity.class).setup().get();
	}

	LoginProActivity open() {
		// The code 5 passed here is what `accountLogin` later expects back as `gotCode`.
		LoginProActivity.login(5, (c, i) -> {
			gotCode = c;
			got = (User) i.getSerializableExtra("user");
		}, launcher);
		// Under Robolectric, `login` only records a start intent, so building an activity from
		// that intent is what actually creates the screen.
		return Robolectric.buildActivity(LoginProActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	static LoginProActivity fromGame(KingOfTower game) {
		// The SDK call makes the game activity start the login screen, and the recorded intent is
		// then taken from the game's shadow.
		PlatformSDK.getInstance().SDKShowLogin(false);
		return Robolectric.buildActivity(LoginProActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	static <T extends View> T view(Activity a, String name) {
		// The generic return type lets callers assign the result to EditText or View without a
		// cast, and the id is resolved by name through RHelper.
		return a.findViewById(RHelper.getIdResIDByName(a, name));
	}

	static String str(Context c, String name) {
		return c.getString(RHelper.getStringResIDByName(c, name));
	}

	/**
	 * Assumes the view sits in a RelativeLayout, otherwise the cast throws. Comparing one list
	 * reports all five values in a single failure message.
	 */
	static void assertPlaced(View b, int w, int h, int left, int right, int bottom) {
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) b.getLayoutParams();
		assertEquals(List.of(w, h, left, right, bottom), List.of(p.width, p.height, p.leftMargin, p.rightMargin, p.bottomMargin));
	}

	// screen opens from the game: buttons by the screen's fractions, showcase image from the runtime config, back key ignored
	@Test
	@Config(qualifiers = "w960dp-h540dp-land")
	public void screenOpensFromGame() throws Exception {
		// Port 0 picks a free port, bound to loopback only. The socket just captures the first
		// request line and never answers.
		try (ServerSocket img = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			server.image = "http://127.0.0.1:" + img.getLocalPort() + "/img/showcase.png";
			KingOfTower game = Robolectric.buildActivity(KingOfTower.class).setup().get();
			LoginProActivity pro = fromGame(game);
			DisplayMetrics dm = pro.getResources().getDisplayMetrics();
			// Sizes are fractions of a 1280x720 design. For example, a widthPixels of 960 gives w
			// = 960*419/1280 = 314.25, which truncates to 314.
			int w = (int) (dm.widthPixels * 419f / 1280), h = (int) (dm.heightPixels * 108f / 720);
			int side = (int) (dm.widthPixels * 186f / 1280), bottom = (int) (dm.heightPixels * 220f / 720);
			// The Facebook button is offset from the left and the account button from the right,
			// at the same bottom margin. Quick login sits lower, at 80/720 of the height.
			assertPlaced(view(pro, "btn_to_fblogin"), w, h, side, 0, bottom);
			assertPlaced(view(pro, "btn_to_login"), w, h, 0, side, bottom);
			assertPlaced(view(pro, "btn_to_quick_login"), w, h, 0, 0, (int) (dm.heightPixels * 80f / 720));
			// Both halves of a back press are sent, so the check covers handling on either
			// key-down or key-up.
			pro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			pro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(pro.isFinishing());
			// The screen fetches the runtime config and stores the image URL in the "cof"
			// preferences, and the test waits for that write.
			await(() -> server.image.equals(pro.getSharedPreferences("cof", 0).getString("image", "")));
			// The second opening comes after the URL is stored. `accept` then takes the first
			// queued connection within ten seconds.
			fromGame(game);
			img.setSoTimeout(10000);
			try (Socket s = img.accept()) {
				// Only the request line is compared; it carries the path from the stored URL.
				assertEquals("GET /img/showcase.png HTTP/1.1", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			}
		}
	}

	// quick login from the game: a new quick account reaches PlatformSDK's listener and the screen closes
	@Test
	public void quickLoginFromGame() throws Exception {
		LoginProActivity pro = fromGame(Robolectric.buildActivity(KingOfTower.class).setup().get());
		view(pro, "btn_to_quick_login").performClick();
		await(pro::isFinishing);
		// Takes the first stored account, which relies on the quick login having created the only
		// one.
		Map<String, String> acc = server.accounts.values().iterator().next();
		assertEquals("quick", acc.get("channel"));
		// PlatformSDK exposes the account's uid as the open id and its accesstoken as the token.
		assertEquals(acc.get("uid"), PlatformSDK.getInstance().getSDKOpen_id());
		assertEquals(acc.get("accesstoken"), PlatformSDK.getInstance().getSDKToken());
	}

	// account login: LoginActivity's empty-field toasts, the server's message, then the user to the listener
	@Test
	public void accountLogin() throws Exception {
		// Wrapped in a HashMap so the server can change fields such as accesstoken, since Map.of
		// alone is immutable.
		server.accounts.put("tester", new HashMap<>(Map.of("uid", "10001", "username", "tester", "password", "secret", "channel", "7725", "bind_username", "", "accesstoken", "")));
		LoginProActivity pro = open();
		view(pro, "btn_to_login").performClick();
		// LoginProActivity finishes at once for this button, with no network step, so no wait is
		// needed.
		assertTrue(pro.isFinishing());
		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, shadowOf(pro).getNextStartedActivity()).setup().get();
		EditText name = view(la, "et_login_input_username"), pass = view(la, "et_login_input_pass");
		View go = view(la, "btn_login");
		// Empty fields are rejected before any request. The username is checked first, then the
		// password.
		go.performClick();
		assertEquals(str(la, "p7725_sdk_text_no_username"), ShadowToast.getTextOfLatestToast());
		name.setText("tester");
		go.performClick();
		assertEquals(str(la, "p7725_sdk_text_no_password"), ShadowToast.getTextOfLatestToast());
		pass.setText("wrong");
		go.performClick();
		// The button is disabled while the request runs, so waiting for it to be enabled again
		// marks the end of the reply.
		await(go::isEnabled);
		assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
		assertFalse(la.isFinishing());
		pass.setText("secret");
		go.performClick();
		await(la::isFinishing);
		assertEquals(5, gotCode);
		assertEquals("tester", got.getUsername());
		// The token is compared with the server's stored value, which the login sets.
		assertEquals(server.accounts.get("tester").get("accesstoken"), got.getAccesstoken());
	}

	// Facebook login: the stand-in session's user logs in on the server and reaches the listener
	@Test
	public void facebookLogin() throws Exception {
		LoginProActivity pro = open();
		view(pro, "btn_to_fblogin").performClick();
		await(pro::isFinishing);
		// A Facebook login is reported with code 6 and the "facebook" channel.
		assertEquals(6, got.getCode());
		assertEquals("facebook", got.getChannel());
		// The server keys Facebook accounts as "fb_" plus the session's user id.
		assertEquals(server.accounts.get("fb_" + Settings.standInUserId).get("uid"), got.getUid());
	}

	// no answer from the server: both screens show p7725_sdk_hint_login_fail and stay open
	@Test
	public void noAnswer() throws Exception {
		LoginProActivity pro = open();
		// The server is stopped after the screen is built, so only the login requests fail.
		server.stop();
		View quick = view(pro, "btn_to_quick_login");
		quick.performClick();
		await(quick::isEnabled);
		assertEquals(str(pro, "p7725_sdk_hint_login_fail"), ShadowToast.getTextOfLatestToast());
		assertFalse(pro.isFinishing());
		// The toast is reset so that the later wait for a non-null toast sees only LoginActivity's
		// message.
		ShadowToast.reset();
		view(pro, "btn_to_login").performClick();
		LoginActivity la = Robolectric.buildActivity(LoginActivity.class, shadowOf(pro).getNextStartedActivity()).setup().get();
		((EditText) view(la, "et_login_input_username")).setText("tester");
		((EditText) view(la, "et_login_input_pass")).setText("secret");
		view(la, "btn_login").performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(str(pro, "p7725_sdk_hint_login_fail"), ShadowToast.getTextOfLatestToast());
		assertFalse(la.isFinishing());
		// Still 0 because the listener never ran.
		assertEquals(0, gotCode);
	}

	/**
	 * Returns only the messages, in the order they were logged.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	// trackers: the login screen gives each enabled plugin its lifecycle calls; flags off give the do-nothing plugins
	@Test
	public void trackers() throws Exception {
		open();
		// Each plugin's calls are checked in exact order. Tracker logs the same conversion call
		// twice.
		assertEquals(List.of("MobileAppTracker(mat-id, mat-key)", "trackInstall()", "trackAction(open)"), logs("MobileAppTracker"));
		assertEquals(List.of("setAppsFlyerKey(bearmedia-key)", "sendTracking(com.solvemex.qile.twzw)"), logs("AppsFlyerLib"));
		assertEquals(List.of("initialize(LoginProActivity, inmobi-id)"), logs("InMobi"));
		assertEquals(List.of("initialize(kuadcpa-id, kuadcpa-key)", "startTracking()"), logs("KuADCPA"));
		assertEquals(List.of("conversionTrack(advertiser-id)", "conversionTrack(advertiser-id)"), logs("Tracker"));
		ThirdPartySDKPluginsContainer container = ThirdPartySDKPluginsContainer.getSingleton(launcher);
		// Every String field of the plugin container is treated as a flag, and reflection reaches
		// them even if they are private.
		Field[] flags = ThirdPartySDKPluginsContainer.class.getDeclaredFields();
		try {
			for (Field f : flags)
				if (f.getType() == String.class) {
					f.setAccessible(true);
					// Setting the flags to "false" turns each plugin into its do-nothing version
					// on the next opening.
					f.set(container, "false");
				}
			// Clears the logs so only the second opening's calls are counted.
			ShadowLog.clear();
			open();
			for (String tag : new String[] { "MobileAppTracker", "AppsFlyerLib", "InMobi", "KuADCPA", "Tracker" })
				assertEquals(List.of(), logs(tag));
		} finally {
			// The container is a singleton, so the flags are reset to null to keep them from
			// leaking into later tests.
			for (Field f : flags)
				if (f.getType() == String.class)
					f.set(container, null);
		}
	}
}
