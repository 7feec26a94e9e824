/*
 * Drives the floating menu end to end under Robolectric. login signs in through the game and
 * LoginProActivity with a chosen visible_float value, and floatView finds the button among the
 * window manager's views. menu, userCenter and start follow started intents into
 * FloatMenuMainActivity and FloatDetailMainActivity. The fields game and menu are shared state:
 * login sets game, and menu(index) and userCenter set menu. closesWith10022 reads menu, so it
 * works only after userCenter has opened the detail screen. Each helper that takes a started
 * intent consumes it, so calls must follow the order in which the app starts screens.
 */
package com.solvemex.gamesdk.floats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.library.providers.downloads.ui.DownloadListActivity;
import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.LoginProActivity;
import com.solvemex.gamesdk.MyDialog;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.qile.twzw.JniHelper;
import com.solvemex.qile.twzw.KingOfTower;
import com.solvemex.qile.twzw.PlatformSDK;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class FloatsTest extends AppTestBase {
	ActivityController<KingOfTower> game;
	/**
	 * This is the last FloatMenuMainActivity built by menu(index). userCenter takes its started
	 * intent and closesWith10022 hands it the detail screen's result, so a new menu call replaces
	 * what both of them read.
	 */
	FloatMenuMainActivity menu;

	/**
	 * Looks up a view id by resource name through RHelper against the application context, so
	 * tests reach views without naming generated R fields.
	 */
	static int id(String name) {
		return RHelper.getIdResIDByName(RuntimeEnvironment.getApplication(), name);
	}

	/**
	 * Does two lookups, from name to string resource id and then to text, so expected toasts and
	 * dialog messages follow the app's own strings.
	 */
	static String str(String name) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getString(RHelper.getStringResIDByName(c, name));
	}

	/**
	 * Casts the found view to TextView. A name that finds no view ends in a NullPointerException.
	 */
	static String text(Activity a, String name) {
		return ((TextView) a.findViewById(id(name))).getText().toString();
	}

	static void type(Activity a, String name, String value) {
		((EditText) a.findViewById(id(name))).setText(value);
	}

	/**
	 * Sets the server's visible_float before the game starts, so the configuration the login
	 * screen fetches carries it. The test then builds the login screen from the game's next
	 * started intent and waits for the value to be stored. Only after that does it click quick
	 * login, and it waits for a non-empty SDK token as the end of sign-in.
	 */
	void login(String visible) throws Exception {
		server.visibleFloat = visible;
		game = Robolectric.buildActivity(KingOfTower.class).setup();
		JniHelper.PlatformLogin(false);
		LoginProActivity lp = Robolectric.buildActivity(LoginProActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup().get();
		await(() -> visible.equals(new UserManager(lp, null).getConfByKey("visible_float")));
		lp.findViewById(id("btn_to_quick_login")).performClick();
		await(() -> !PlatformSDK.getInstance().getSDKToken().isEmpty());
	}

	/**
	 * Scans every view the shadow window manager holds and returns the first FloatView. It returns
	 * null when none was added, which is what noFloatButtonWhenConfigHidesIt asserts.
	 */
	static FloatView floatView() {
		Context c = RuntimeEnvironment.getApplication();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v instanceof FloatView) return (FloatView) v;
		return null;
	}

	/**
	 * Checks that the intent targets type before building, so a screen that opens the wrong
	 * activity fails at the class-name comparison. A null intent fails with a
	 * NullPointerException.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The index extra picks the page. The popup entries for game list, strategy, fans and personal
	 * map to 0 through 3, and 3 serves as the user center.
	 */
	FloatMenuMainActivity menu(int index) {
		menu = Robolectric.buildActivity(FloatMenuMainActivity.class, new Intent().putExtra("index", index)).setup().get();
		return menu;
	}

	/**
	 * Opens user center page 3, clicks the named button and follows the started intent into
	 * FloatDetailMainActivity. Each call replaces menu with a fresh one.
	 */
	FloatDetailMainActivity userCenter(String button) {
		menu(3).findViewById(id(button)).performClick();
		return start(FloatDetailMainActivity.class, shadowOf(menu).getNextStartedActivity());
	}

	/**
	 * Hands await the condition that the latest dialog differs from before and is a MyDialog.
	 * Passing the previous dialog keeps a second dialog in the same test from matching the first,
	 * while null accepts any MyDialog.
	 */
	static MyDialog dialog(Dialog before) throws Exception {
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MyDialog);
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(id("tv_mydialog_message"))).getText().toString();
	}

	/**
	 * OK must set result 10022 and finish the detail screen. That result is then delivered back to
	 * menu through the intent it started for result, and menu must finish too. If the detail
	 * screen was started without a result request, no such intent exists and this fails.
	 */
	void closesWith10022(FloatDetailMainActivity d, Dialog ok) {
		ok.findViewById(id("btn_mydialog_ok")).performClick();
		assertEquals(10022, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, 10022, null);
		assertTrue(menu.isFinishing());
	}

	/**
	 * Sends down at 0, move to x and up at x. With x 0 there is no movement, and the tests expect
	 * the popup to open. With three quarters of screenWidth the button is dragged to the right
	 * half and no popup opens.
	 */
	static void tap(View v, float x) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
		v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
	}

	// Job: visible_float 1 shows the button after login; pause and resume hide and show it.
	@Test
	public void floatButtonAfterLogin() throws Exception {
		login("1");
		FloatView v = floatView();
		assertNotNull(v);
		game.pause();
		assertEquals(View.GONE, v.getVisibility());
		game.resume();
		assertEquals(View.VISIBLE, v.getVisibility());
	}

	// Job: visible_float 0 leaves the button out.
	@Test
	public void noFloatButtonWhenConfigHidesIt() throws Exception {
		login("0");
		assertNull(floatView());
	}

	// Job: a tap opens the popup on the side facing the centre; each entry opens its page.
	@Test
	public void tapOpensPopupAndEntries() throws Exception {
		login("1");
		FloatView v = floatView();
		// A zero-length tap with the button on its starting side opens the popup, and both the
		// padding and the window x point right.
		tap(v, 0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View root = popup.getContentView();
		// isExpand is a static flag that tracks the popup, and dismiss must clear it.
		assertTrue(popup.isShowing() && FloatView.isExpand);
		assertTrue(root.getPaddingLeft() > root.getPaddingRight());
		assertTrue(((WindowManager.LayoutParams) root.getRootView().getLayoutParams()).x > 0);
		popup.dismiss();
		assertFalse(FloatView.isExpand);
		tap(v, FloatManager.screenWidth * 3 / 4);
		assertFalse(popup.isShowing());
		// Runs the work the drag posted on the main thread before the next tap, so the tap sees
		// the button at its new side.
		shadowOf(Looper.getMainLooper()).idle();
		// With the button now on the right half, the popup must open leftward: smaller left
		// padding and a negative window x.
		tap(v, 0);
		assertTrue(popup.isShowing());
		assertTrue(root.getPaddingLeft() < root.getPaddingRight());
		assertTrue(((WindowManager.LayoutParams) root.getRootView().getLayoutParams()).x < 0);
		String[] entries = { "tv_gamelist_left", "tv_strategy_left", "tv_fans_left", "tv_personal_left" };
		for (int i = 0; i < 4; i++) {
			root.findViewById(id(entries[i])).performClick();
			assertFalse(popup.isShowing());
			// start consumes each intent, so every pass of the loop reads the one its own click
			// started.
			assertEquals(i, start(FloatMenuMainActivity.class, shadowOf(game.get()).getNextStartedActivity()).getIntent().getIntExtra("index", -1));
		}
	}

	// Job: game center lists the server's games; detail shows the game; download queues it and the download list shows it.
	@Test
	public void gameCenterDetailAndDownload() throws Exception {
		ListView list = menu(0).findViewById(id("game_center_list"));
		await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Clicks position 1, the second of the two games, with id 1. The view argument is null.
		list.performItemClick(null, 1, 1);
		FloatDetailMainActivity d = start(FloatDetailMainActivity.class, shadowOf(menu).getNextStartedActivity());
		assertEquals("寶石探險", text(d, "game_list_name"));
		assertEquals("寶石探險：好玩的手機遊戲。", text(d, "game_list_detail_text"));
		assertEquals("12MB", text(d, "game_list_size"));
		assertEquals(4f, ((RatingBar) d.findViewById(id("game_list_good"))).getRating(), 0);
		assertEquals(2, ((ViewGroup) d.findViewById(id("game_detail_pictures"))).getChildCount());
		d.findViewById(id("game_list_download")).performClick();
		DownloadManager manager = (DownloadManager) d.getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty query matches every download, so a count of 1 means the click queued exactly
		// one.
		Cursor c = manager.query(new DownloadManager.Query());
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("http://127.0.0.1:18725/files/gemquest.apk", c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
		FloatDetailMainActivity dm = userCenter("user_center_download_manager");
		DownloadListActivity dl = start(DownloadListActivity.class, shadowOf(dm).getNextStartedActivity());
		ListView rows = (ListView) ((ViewGroup) dl.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, rows.getCount());
		// The row text is the game name, two spaces, then the status text.
		assertTrue(rows.getItemAtPosition(0).toString().equals("寶石探險  等待中"));
	}

	// Job: strategy and fans open their web pages.
	@Test
	public void strategyAndFansPages() {
		assertEquals("http://127.0.0.1:18725/web/strategy", shadowOf((WebView) menu(1).findViewById(id("webview_content"))).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:18725/web/fans", shadowOf((WebView) menu(2).findViewById(id("webview_content"))).getLastLoadedUrl());
	}

	// Job: binding validates its fields, shows the server's refusal, and success closes with 10022.
	@Test
	public void bindingScreen() throws Exception {
		login("1");
		String name = UserManager.getCurrentName(game.get());
		FloatDetailMainActivity d = userCenter("user_center_binding_username");
		// The current name is read from the user center page held in menu, not from the detail
		// screen.
		assertEquals(name, text(menu, "user_center_username"));
		String[] fields = { "binding_username", "binding_password", "binding_password_again", "binding_email" };
		String[] values = { "Taken", "pw1234", "pw9999", "a@b.tw" };
		String[] toasts = { "no_username", "no_password", "no_password_sure", "no_email", "no_password2" };
		// Each pass clicks OK, checks the toast, then fills one more field. With nothing filled
		// the toast is no_username, and after the username it is no_password. After the password
		// it is no_password_sure, and after a mismatched repeat it is no_email. With the email
		// filled too, i is 4, nothing is typed, and the mismatch gives no_password2.
		for (int i = 0; i < 5; i++) {
			d.findViewById(id("binding_ok")).performClick();
			assertEquals(str("p7725_sdk_text_" + toasts[i]), ShadowToast.getTextOfLatestToast());
			if (i < 4) type(d, fields[i], values[i]);
		}
		// The name is stored in lower case while the form says Taken. The expected refusal, and
		// newname being stored later for NewName, show that names are compared in lower case.
		server.accounts.put("taken", Map.of("accesstoken", ""));
		type(d, "binding_password_again", "pw1234");
		d.findViewById(id("binding_ok")).performClick();
		MyDialog refused = dialog(null);
		assertEquals("帳號已存在", message(refused));
		refused.findViewById(id("btn_mydialog_ok")).performClick();
		// Closing the refusal leaves the form open for another try.
		assertFalse(d.isFinishing());
		type(d, "binding_username", "NewName");
		d.findViewById(id("binding_ok")).performClick();
		// Passing refused makes the wait skip the refusal, which is still recorded as the latest
		// dialog.
		MyDialog ok = dialog(refused);
		assertEquals(str("p7725_sdk_tv_binding_success"), message(ok));
		assertTrue(server.accounts.containsKey("newname"));
		closesWith10022(d, ok);
	}

	// Job: change password validates its fields, shows a wrong old password, and success closes with 10022.
	@Test
	public void changePasswordScreen() throws Exception {
		login("1");
		String name = UserManager.getCurrentName(game.get());
		FloatDetailMainActivity d = userCenter("user_center_change_password");
		assertEquals(name, text(d, "change_password_username"));
		// An empty old password gives no_password; an old password with an empty new one gives
		// no_password_new.
		d.findViewById(id("change_password_ok")).performClick();
		assertEquals(str("p7725_sdk_text_no_password"), ShadowToast.getTextOfLatestToast());
		type(d, "change_password_password_old", "wrong");
		d.findViewById(id("change_password_ok")).performClick();
		assertEquals(str("p7725_sdk_text_no_password_new"), ShadowToast.getTextOfLatestToast());
		type(d, "change_password_password_new", "newpass");
		d.findViewById(id("change_password_ok")).performClick();
		// With both filled and a wrong old password, the request reaches the server, whose refusal
		// shows in a dialog and keeps the screen open.
		MyDialog refused = dialog(null);
		assertEquals("原密碼錯誤", message(refused));
		assertFalse(d.isFinishing());
		// The server's stored password for the signed-in name is the correct old one.
		type(d, "change_password_password_old", server.accounts.get(name).get("password"));
		d.findViewById(id("change_password_ok")).performClick();
		MyDialog ok = dialog(refused);
		assertEquals(str("p7725_sdk_text_changepass_ok"), message(ok));
		assertEquals("newpass", server.accounts.get(name).get("password"));
		closesWith10022(d, ok);
	}

	// Job: deposit records lists the server's records; none hides the list.
	@Test
	public void depositRecordsScreen() throws Exception {
		login("1");
		String name = UserManager.getCurrentName(game.get());
		// Records are keyed by the signed-in name; this one has gold 60 and money 1.99 USD.
		server.records.put(name, List.of(Map.of("game", "twzw", "way", "google", "gold", "60", "money", "1.99 USD", "time", "2015-06-01")));
		ListView list = userCenter("user_center_deposits_record").findViewById(id("deposits_record_list"));
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("60", ((TextView) row.findViewById(id("deposit_record_gold"))).getText().toString());
		assertEquals("1.99 USD", ((TextView) row.findViewById(id("deposit_record_money"))).getText().toString());
		// With no records for the name, a fresh user center page must hide the list rather than
		// show it empty.
		server.records.remove(name);
		ListView none = userCenter("user_center_deposits_record").findViewById(id("deposits_record_list"));
		await(() -> none.getVisibility() == View.GONE);
	}
}
