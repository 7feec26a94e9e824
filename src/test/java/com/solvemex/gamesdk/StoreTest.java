/*
 * Robolectric tests cover the store screen DepositsActivity: checks before paying, the binding
 * form for quick accounts, Google Play in-app billing, the page's JavaScript interface and the
 * offline page. `signIn` creates an account through UserManager on the inherited `server`, logs in
 * and saves it as the current user with server s1, role id 5 and role name hero. `store` builds
 * the activity with those same parameters. Store pages list items as `android.deposit('...')`
 * calls, which `items` extracts and `oid` turns into order ids. `Play` answers billing calls and
 * counts buy requests and consumptions, and `buy` drives one deposit through it.
 */
package com.solvemex.gamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.android.vending.billing.IInAppBillingService;
import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.manager.OtherManager;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.RHelper;
import com.solvemex.qile.twzw.KingOfTower;
import com.solvemex.qile.twzw.PlatformSDK;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppTestBase {
	final Application app = RuntimeEnvironment.getApplication();

	@Test // recharge: pay refuses without server, role id or role name; otherwise the signed store opens
	public void rechargeOpensSignedStore() throws Exception {
		KingOfTower game = Robolectric.buildActivity(KingOfTower.class).setup().get();
		PlatformSDK sdk = PlatformSDK.getInstance();
		// Nobody is signed in yet, so no activity starts.
		sdk.rechargeFixedGem("gems", "s1", "hero", "7725", 5, 1, 99, 300, 0);
		assertNull(shadowOf(game).getNextStartedActivity());
		String user = signIn(false);
		sdk.rechargeFixedGem("gems", "", "hero", "7725", 5, 1, 99, 300, 0);
		assertEquals(str("p7725_sdk_text_no_serverid"), ShadowToast.getTextOfLatestToast());
		sdk.rechargeFixedGem("gems", "s1", "", "7725", 5, 1, 99, 300, 0);
		assertEquals(str("p7725_sdk_text_no_role"), ShadowToast.getTextOfLatestToast());
		// The role name is set so that only the blank role id fails the check in `pay`.
		UserDeclare.getUser(game).setRolename("hero");
		UserDeclare.getUser(game).setRoleid("");
		DepositsActivity.pay(game, "gems");
		assertEquals(str("p7725_sdk_text_no_roleid"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
		sdk.rechargeFixedGem("gems", "s1", "hero", "7725", 5, 1, 99, 300, 0);
		Intent intent = shadowOf(game).getNextStartedActivity();
		// The fourth entry joins the item name with the two numbers passed as 99 and 300,
		// separated by colons.
		assertEquals(Arrays.asList("s1", "hero", "5", "gems:99:300"), intent.getStringArrayListExtra(DepositsActivity.PARAMS));
		HttpURLConnection c = (HttpURLConnection) new URL(loaded(Robolectric.buildActivity(DepositsActivity.class, intent).setup().get())).openConnection();
		// Redirects are turned off so the 302 and its Location header can be inspected.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String store = c.getHeaderField("Location");
		assertTrue(store, store.startsWith("http://127.0.0.1:18725/pay/store?") && store.contains("roleid=5"));
		List<String> items = items(read(store));
		assertEquals(2, items.size());
		// The first item's order is recorded under its id, with the signed-in user's server and
		// role.
		Map<String, String> o = server.orders.get(oid(items.get(0)));
		assertEquals(Arrays.asList(user, "s1", "hero", "5"), Arrays.asList(o.get("username"), o.get("server"), o.get("role"), o.get("roleid")));
	}

	@Test // unbound quick account: binding form first; "not now" and a successful binding both lead to the store
	public void quickAccountBindsBeforeStore() throws Exception {
		String quick = signIn(true);
		DepositsActivity a = store().setup().get();
		// Fields are read directly. The binding layout is shown because the signed-in account is
		// an unbound quick account.
		assertEquals(View.VISIBLE, a.bindingRelativeLayout.getVisibility());
		// Going back from the form acts as "not now" and loads the store for the quick account.
		a.btn_binding_back.performClick();
		assertTrue(loaded(a).contains("username=" + quick));
		a = store().setup().get();
		String[] fields = { "newname", "pw1", "pw2", "n@x.tw" };
		// Each click fills one more field. Nothing filled gives no_username, then username gives
		// no_password, then password gives no_password_sure, then confirmation gives no_email.
		// Finally the email gives no_password2, because "pw2" differs from "pw1".
		String[] toasts = { "no_username", "no_password", "no_password_sure", "no_email", "no_password2" };
		for (int i = 0; i < toasts.length; i++) {
			if (i > 0) Arrays.asList(a.et_binding_input_username, a.et_binding_input_pass, a.et_binding_input_passok, a.et_binding_input_email).get(i - 1).setText(fields[i - 1]);
			a.btn_binding.performClick();
			assertEquals(str("p7725_sdk_text_" + toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		a.et_binding_input_passok.setText("pw1");
		a.btn_binding.performClick();
		assertTrue(loaded(a).contains("username=newname"));
		assertEquals(str("p7725_sdk_tv_binding_success"), ShadowToast.getTextOfLatestToast());
		assertEquals("newname", server.accounts.get("newname").get("bind_username"));
		// Binding renames the quick account, so its old key is gone.
		assertFalse(server.accounts.containsKey(quick));
		assertEquals(2, items(read(shadowOf(a.webView).getLastLoadedUrl())).size());
		// After binding, the account is no longer unbound, so the form layout is never set up.
		assertNull(store().setup().get().bindingRelativeLayout);
	}

	@Test // deposit with the billing stand-in: the player is told billing is unavailable, nothing charged
	public void depositWithoutBillingService() throws Exception {
		signIn(false);
		DepositsActivity a = store().setup().get();
		String item = items(read(loaded(a))).get(0);
		js(a).deposit(item);
		// With no billing service to bind, setup fails and the unavailable message is shown, and
		// the order stays pending.
		await(() -> str("com_7725_setup_isSuccess_BILLING_UNAVAILABLE").equals(alertText()));
		assertEquals("pending", server.orders.get(oid(item)).get("state"));
	}

	@Test // deposit with a paid service: cancel cancels the order, a forged purchase is refused, a signed one is credited and closes the store
	public void depositWithPaidService() throws Exception {
		String user = signIn(false);
		// A fresh RSA pair is created, and its public key is injected so the activity verifies
		// against it.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Play play = new Play();
		// `bindService` for this component returns `play`, and the package-manager entry below
		// makes the BIND intent resolve to it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "com.android.vending";
		ri.serviceInfo.name = "Billing";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
		ActivityController<DepositsActivity> c = store();
		// The key is set on the instance before `setup` runs the activity's lifecycle.
		c.get().base64EncodedPublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		DepositsActivity a = c.setup().get();
		List<String> items = items(read(loaded(a)));
		buy(a, play, items.get(0), Activity.RESULT_CANCELED, null, null);
		await(() -> "cancelled".equals(server.orders.get(oid(items.get(0))).get("state")));
		// A purchase JSON is signed with SHA1withRSA, the signature form Play billing uses.
		String json = new JSONObject().put("orderId", "GPA.1").put("productId", "gem_300").put("purchaseTime", 1)
				.put("developerPayload", "otopgame.sdk").put("purchaseToken", "tok").toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(json.getBytes(StandardCharsets.UTF_8));
		String sig = Base64.getEncoder().encodeToString(s.sign());
		Map<String, String> o = server.orders.get(oid(items.get(1)));
		// The JSON is altered after signing, so the signature no longer matches. After idling the
		// main looper, the order must still be pending.
		buy(a, play, items.get(1), Activity.RESULT_OK, json.replace("GPA.1", "GPA.2"), sig);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pending", o.get("state"));
		buy(a, play, items.get(1), Activity.RESULT_OK, json, sig);
		await(() -> String.valueOf(alertText()).startsWith("儲值成功"));
		// The verified purchase is consumed exactly once.
		assertEquals(1, play.consumed);
		// The order stores the signed data, the signature, and the purchase's orderId as
		// agent_order.
		assertEquals(Arrays.asList("credited", json, sig, "GPA.1"), Arrays.asList(o.get("state"), o.get("signed_data"), o.get("signature"), o.get("agent_order")));
		assertEquals(1, server.records.get(user).size());
		// The neutral button of the success alert closes the store.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	@Test // page interface: closeButton, MyCard links, outTime back to login; only the platform's pages load in the store, others open in the browser
	public void pageInterface() throws Exception {
		signIn(false);
		DepositsActivity a = store().setup().get();
		loaded(a);
		js(a).closeButton();
		assertTrue(a.isFinishing());
		String[] links = { "MyCardPoint", "MyCardBilling" };
		for (String link : links) {
			a = store().setup().get();
			loaded(a);
			DepositsActivity.JsInterface js = js(a);
			// Each link method is invoked by name. An empty URL starts nothing.
			js.getClass().getMethod(link, String.class).invoke(js, "");
			assertNull(shadowOf(a).getNextStartedActivity());
			js.getClass().getMethod(link, String.class).invoke(js, "http://127.0.0.1:18725/mycard/" + link);
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://127.0.0.1:18725/mycard/" + link, view.getDataString());
			assertTrue(a.isFinishing());
		}
		a = store().setup().get();
		loaded(a);
		// Only the text after the "message:" prefix is shown in the alert.
		js(a).outTime("message:登入已失效");
		assertEquals("登入已失效", alertText());
		assertFalse(a.isFinishing());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		a = store().setup().get();
		String head = loaded(a);
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		// An outside URL is handled by returning true: the WebView keeps its page and a browser
		// intent is started.
		assertTrue(client.shouldOverrideUrlLoading(a.webView, "https://outside.example/pay"));
		assertEquals(head, shadowOf(a.webView).getLastLoadedUrl());
		assertEquals("https://outside.example/pay", shadowOf(a).getNextStartedActivity().getDataString());
		// A platform URL is loaded in the WebView itself.
		client.shouldOverrideUrlLoading(a.webView, "http://127.0.0.1:18725/pay/store");
		assertEquals("http://127.0.0.1:18725/pay/store", shadowOf(a.webView).getLastLoadedUrl());
	}

	@Test // no network: the offline page is shown
	public void offlinePage() throws Exception {
		signIn(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Only `create` runs, which is enough to show the offline page.
		DepositsActivity a = store().create().get();
		assertEquals("file:///android_asset/html/error/error.html", shadowOf(a.webView).getLastLoadedUrl());
		// The asset must exist and contain markup.
		assertTrue(new String(a.getAssets().open("html/error/error.html").readAllBytes(), StandardCharsets.UTF_8).contains("<"));
		loaded(a);
	}

	/**
	 * Billing answers use 0, the billing API's OK code. Purchases are reported empty, so there is
	 * nothing owned to restore.
	 */
	static class Play extends IInAppBillingService.Stub {
		/**
		 * Volatile because billing calls may come from a thread other than the test's.
		 */
		volatile int buys, consumed;

		public int isBillingSupported(int v, String p, String t) {
			return 0;
		}

		public Bundle getSkuDetails(int v, String p, String t, Bundle q) {
			ArrayList<String> list = new ArrayList<>();
			// Echoes each requested SKU with a fixed price.
			for (String sku : q.getStringArrayList("ITEM_ID_LIST")) list.add("{\"productId\":\"" + sku + "\",\"price\":\"$9.99\"}");
			Bundle b = new Bundle();
			b.putStringArrayList("DETAILS_LIST", list);
			return b;
		}

		public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
			Bundle b = new Bundle();
			// Returns an immutable PendingIntent to a dummy action, and counts the call so `buy`
			// can wait for it.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			buys++;
			return b;
		}

		public Bundle getPurchases(int v, String p, String t, String token) {
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
			return b;
		}

		public int consumePurchase(int v, String p, String token) {
			consumed++;
			return 0;
		}
	}

	/**
	 * Snapshots the buy count, then waits until the store requests a buy intent before feeding a
	 * result. The result is delivered as Play would, through `onActivityResult` with RC_REQUEST.
	 */
	private static void buy(DepositsActivity a, Play play, String item, int result, String json, String sig) throws Exception {
		int buys = play.buys;
		js(a).deposit(item);
		await(() -> play.buys > buys);
		a.onActivityResult(DepositsActivity.RC_REQUEST, result, new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sig));
	}

	private String signIn(boolean quick) {
		UserManager um = new UserManager(app, null);
		JSONObject q = um.quickLogin();
		// Saving the quick-login data is what makes the account an unbound quick account for the
		// binding path.
		if (quick) um.saveQuickLoginData(q.toString(), false);
		JSONObject r = um.login(q.optString("username"), q.optString("password"));
		User u = um.parseJSON(r);
		OtherManager.rememberCurrentUserName(app, u.getUsername());
		UserDeclare.setUser(u);
		UserDeclare.saveUserToSP(app, r);
		// Set after saving to preferences, so these values exist only on the in-memory user.
		u.setServerid("s1");
		u.setRoleid("5");
		u.setRolename("hero");
		return u.getUsername();
	}

	private ActivityController<DepositsActivity> store() {
		Intent i = new Intent(app, DepositsActivity.class);
		i.putStringArrayListExtra(DepositsActivity.PARAMS, new ArrayList<>(Arrays.asList("s1", "hero", "5", "gems")));
		return Robolectric.buildActivity(DepositsActivity.class, i);
	}

	private static String loaded(DepositsActivity a) throws Exception {
		// `String.valueOf` turns a null URL into "null", so the wait simply continues until a page
		// starts loading.
		await(() -> String.valueOf(shadowOf(a.webView).getLastLoadedUrl()).startsWith("http"));
		return shadowOf(a.webView).getLastLoadedUrl();
	}

	private static DepositsActivity.JsInterface js(DepositsActivity a) {
		// The interface is registered as "android", matching the `android.deposit` calls in the
		// page.
		return (DepositsActivity.JsInterface) shadowOf(a.webView).getJavascriptInterface("android");
	}

	private static String read(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static List<String> items(String page) {
		List<String> l = new ArrayList<>();
		Matcher m = Pattern.compile("android\\.deposit\\('([^']*)'\\)").matcher(page);
		while (m.find()) l.add(m.group(1));
		return l;
	}

	private static String oid(String item) {
		// Takes the first comma-separated field and drops its first four characters. For example,
		// "abcd42,x" gives "42".
		return item.split(",")[0].substring(4);
	}

	/**
	 * Returns the last showing AlertDialog, skipping ProgressDialog because it is also an
	 * AlertDialog.
	 */
	private static AlertDialog alert() {
		AlertDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) last = (AlertDialog) d;
		return last;
	}

	private static void click(int button) {
		alert().getButton(button).performClick();
		// Idling runs the work that the click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String alertText() {
		// Returns null when no alert is showing.
		return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
	}

	private String str(String name) {
		return app.getString(RHelper.getStringResIDByName(app, name));
	}
}
