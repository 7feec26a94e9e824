/*
 * Runs the SDK's account screens under Robolectric against the test platform server: account login
 * with heartbeat, quick login and binding, Facebook login, password change, deposit records and
 * runtime config. The static helpers build each screen from the intent the previous one started,
 * fill fields by resource name, and wait on the main looper with await. Results are checked both
 * in the delivered User and in the server's accounts, beats and records. FoundationTest reuses
 * these helpers through a static import.
 */
package com.solvemex.gamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Settings;
import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.floats.FloatDetailMainActivity;
import com.solvemex.gamesdk.manager.HeartManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.platform.PlatformServer;
import com.solvemex.qile.twzw.PlatformSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Seeds an account with uid 9 and a fixed token and timestamp. Map.of is immutable, so it is
	 * copied into a ConcurrentHashMap because the server later changes the password and token.
	 */
	static void account(PlatformServer s, String name, String pw) {
		s.accounts.put(name, new ConcurrentHashMap<>(Map.of("uid", "9", "username", name, "password", pw, "accesstoken", "-",
				"timestamp", "0", "channel", "7725", "bind_username", "", "openuid", "", "email", "")));
	}

	/**
	 * Calls login() from a plain host activity, the way the game does, then builds the activity
	 * that call started. Every callback intent is appended to got.
	 */
	static LoginProActivity loginPro(List<Intent> got) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LoginProActivity.login(5, (code, i) -> got.add(i), host);
		return Robolectric.buildActivity(LoginProActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicks one of the login buttons by id and waits until the listener delivers a user; if none
	 * arrives, await fails after 10 s.
	 */
	static User proLogin(String button) throws Exception {
		List<Intent> got = new ArrayList<>();
		LoginProActivity pro = loginPro(got);
		view(pro, button).performClick();
		await(() -> !got.isEmpty());
		return (User) got.get(0).getSerializableExtra("user");
	}

	/**
	 * Opens the account login screen from LoginProActivity. It waits until the login button is
	 * enabled again, which marks the end of the request. A refused login delivers no intent, so
	 * the method returns null.
	 */
	static User signIn(String name, String pw) throws Exception {
		List<Intent> got = new ArrayList<>();
		LoginProActivity pro = loginPro(got);
		pro.btn_to_login.performClick();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, shadowOf(pro).getNextStartedActivity()).setup().get();
		a.et_login_input_username.setText(name);
		a.et_login_input_pass.setText(pw);
		a.btn_login.performClick();
		await(() -> a.btn_login.isEnabled());
		return got.isEmpty() ? null : (User) got.get(0).getSerializableExtra("user");
	}

	static FloatDetailMainActivity detail(String type) {
		Intent i = new Intent(ctx(), FloatDetailMainActivity.class).putExtra("type", type);
		return Robolectric.buildActivity(FloatDetailMainActivity.class, i).setup().get();
	}

	/**
	 * Generic, so the caller gets back the view type it assigns to without a cast.
	 */
	static <T extends View> T view(Activity a, String id) {
		return a.findViewById(RHelper.getIdResIDByName(a, id));
	}

	/**
	 * Arguments alternate id and text: (a, "x", "1", "y", "2") sets x to "1" and y to "2". An odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	static void type(Activity a, String... idText) {
		for (int i = 0; i < idText.length; i += 2)
			((TextView) view(a, idText[i])).setText(idText[i + 1]);
	}

	/**
	 * Keeps the dialog that was latest before the click, so a dialog left by an earlier submit is
	 * not taken as the answer. It waits for a new MyDialog and returns its message text.
	 */
	static String submit(Activity a, String button) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		view(a, button).performClick();
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MyDialog);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(RHelper.getIdResIDByName(a, "tv_mydialog_message"))).getText().toString();
	}

	// account login: code 1 with token and timestamp, wrong password; heartbeat once, name and token, SDKExit stops it
	@Test
	public void accountLoginAndHeartbeat() throws Exception {
		account(server, "alice", "pw1");
		// A wrong password delivers no user and shows the server's error text in a toast.
		assertNull(signIn("alice", "bad"));
		assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
		User u = signIn("alice", "pw1");
		Map<String, String> acc = server.accounts.get("alice");
		assertEquals(1, u.getCode());
		assertEquals(acc.get("accesstoken"), u.getAccesstoken());
		assertEquals(acc.get("timestamp"), u.getTimestamp());
		// One successful login starts exactly one heartbeat, carrying the account name and the new
		// token.
		await(() -> server.beats.size() == 1);
		assertEquals("alice", server.beats.get(0).get("username"));
		assertEquals(u.getAccesstoken(), server.beats.get(0).get("accesstoken"));
		// Signing in again issues a fresh token.
		assertNotEquals(u.getAccesstoken(), signIn("alice", "pw1").getAccesstoken());
		// Still one beat after half a second, so the second login added no beat of its own in that
		// time.
		Thread.sleep(500);
		assertEquals(1, server.beats.size());
		PlatformSDK.getInstance().SDKExit();
		assertFalse(HeartManager.getHeartManager(ctx()).isRunning());
	}

	// quick login: created (2) then logged in, later the stored account; binding (13), taken name; bound hint
	@Test
	public void quickLoginAndBinding() throws Exception {
		// The existing "taken" account makes the first binding attempt fail.
		account(server, "taken", "x");
		User u = proLogin("btn_to_quick_login");
		String q = UserManager.getCurrentName(ctx());
		assertTrue(q.startsWith("q"));
		assertEquals(1, u.getCode());
		assertEquals(server.accounts.get(q).get("accesstoken"), u.getAccesstoken());
		// The stored quick-login answer has code 2, for a newly created account, while the user
		// delivered to the game has code 1.
		assertEquals(2, new UserManager(ctx(), null).parseJSON((String) new UserManager(ctx(), null).getQuickLoginData().get("user_json")).getCode());
		String uid = server.accounts.get(q).get("uid");
		String again = proLogin("btn_to_quick_login").getAccesstoken();
		assertEquals(server.accounts.get(q).get("accesstoken"), again);
		// The second quick login reuses the stored account: the server still has "taken" plus one
		// quick account.
		assertEquals(2, server.accounts.size());
		FloatDetailMainActivity a = detail("binding");
		type(a, "binding_username", "taken", "binding_password", "np", "binding_password_again", "np", "binding_email", "a@b.c");
		assertEquals("帳號已存在", submit(a, "binding_ok"));
		// Only the username is retyped; the password and email keep their values from the refused
		// attempt.
		type(a, "binding_username", "Bound1");
		submit(a, "binding_ok");
		// Binding renames the quick account in place: the q entry is gone, and "Bound1", stored
		// lower-cased as bound1, keeps its uid and takes the new password.
		assertNull(server.accounts.get(q));
		assertEquals(uid, server.accounts.get("bound1").get("uid"));
		assertEquals("np", server.accounts.get("bound1").get("password"));
		assertEquals("bound1", UserManager.getCurrentName(ctx()));
		// Once the account is bound, quick login is refused with the has-binding hint and creates
		// no account.
		LoginProActivity pro = loginPro(new ArrayList<>());
		pro.btn_to_quick_login.performClick();
		assertEquals(ctx().getString(RHelper.getStringResIDByName(ctx(), "p7725_sdk_hint_quick_login_has_binding")),
				ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.accounts.size());
	}

	// Facebook login: code 6, the same Facebook id comes back to the same account
	@Test
	public void facebookLogin() throws Exception {
		User first = proLogin("btn_to_fblogin");
		User again = proLogin("btn_to_fblogin");
		assertEquals(6, first.getCode());
		assertEquals(6, again.getCode());
		assertEquals(first.getUid(), again.getUid());
		// The server keys Facebook accounts as "fb_" plus the user id from Settings, so both
		// logins land on the one account.
		assertEquals(first.getUid(), server.accounts.get("fb_" + Settings.standInUserId).get("uid"));
		assertEquals(1, server.accounts.size());
	}

	// changing the password (7); a wrong old password is refused
	@Test
	public void changePassword() throws Exception {
		account(server, "alice", "pw1");
		signIn("alice", "pw1");
		FloatDetailMainActivity a = detail("changePassword");
		type(a, "change_password_password_old", "bad", "change_password_password_new", "pw2");
		// The refused change leaves the stored password untouched.
		assertEquals("原密碼錯誤", submit(a, "change_password_ok"));
		assertEquals("pw1", server.accounts.get("alice").get("password"));
		type(a, "change_password_password_old", "pw1");
		submit(a, "change_password_ok");
		assertEquals("pw2", server.accounts.get("alice").get("password"));
		// The new password works for a later login.
		assertEquals(1, signIn("alice", "pw2").getCode());
	}

	// deposit records of the user as the server recorded them
	@Test
	public void depositsRecord() throws Exception {
		account(server, "alice", "pw1");
		// One record for alice, listed under the server's field names.
		server.records.put("alice", List.of(Map.of("game", "twzw", "way", "google", "gold", "60", "money", "1.99 USD", "time", "2026-01-02")));
		signIn("alice", "pw1");
		ListView list = view(detail("depositsRecord"), "deposits_record_list");
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// Each server field comes back in the list item keyed by the view id it is shown in.
		assertEquals(Map.of("deposit_record_game", "twzw", "deposit_record_way", "google", "deposit_record_gold", "60",
				"deposit_record_money", "1.99 USD", "deposit_record_time", "2026-01-02"), list.getAdapter().getItem(0));
	}

	// runtime config kept in "cof" and read back by getConfByKey
	@Test
	public void runtimeConfig() throws Exception {
		// The login screen fetches the config from the server in the background, so await waits
		// for visible_float to be stored. An unknown key reads back as an empty string.
		server.image = "http://127.0.0.1:18725/img/promo.png";
		server.visibleFloat = "0";
		loginPro(new ArrayList<>());
		UserManager m = new UserManager(ctx(), null);
		await(() -> "0".equals(m.getConfByKey("visible_float")));
		assertEquals(server.image, m.getConfByKey("image"));
		assertEquals("", m.getConfByKey("none"));
	}
}
