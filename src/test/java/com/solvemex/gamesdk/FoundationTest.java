/*
 * Checks the SDK's lower layers against the test platform server: the stored login that outlives
 * the in-memory user, the remembered name, the order queue kept in orders.db, and request signing.
 * It reuses AccountTest's static helpers.
 */
package com.solvemex.gamesdk;

import static com.solvemex.gamesdk.AccountTest.*;
import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.facebook.Settings;
import com.solvemex.AppTestBase;
import com.solvemex.gamesdk.entity.Order;
import com.solvemex.gamesdk.entity.User;
import com.solvemex.gamesdk.entity.PayResult;
import com.solvemex.gamesdk.manager.UserManager;
import com.solvemex.gamesdk.util.HttpUtils;
import com.solvemex.gamesdk.util.SignUtils;
import com.solvemex.gamesdk.util.WebUtil;
import com.solvemex.platform.PlatformServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;

public class FoundationTest extends AppTestBase {
	// signed-in user survives the process: stored login answer comes back, isLogin follows it
	@Test
	public void signedInUserSurvivesProcess() throws Exception {
		assertFalse(UserDeclare.isLogin(ctx()));
		account(server, "alice", "pw1");
		User u = signIn("alice", "pw1");
		// Clearing the in-memory user makes getUser rebuild it from what was stored at login.
		UserDeclare.setUser(null);
		assertEquals(u.getAccesstoken(), UserDeclare.getUser(ctx()).getAccesstoken());
		assertEquals("alice", UserDeclare.getUser(ctx()).getUsername());
		assertTrue(UserDeclare.isLogin(ctx()));
	}

	// remembered names: the name Facebook login remembers is what the heartbeat and the password screen read back
	@Test
	public void rememberedName() throws Exception {
		// Facebook login delivers an empty username; the remembered "fb_" name is what the
		// heartbeat and the password screen show.
		assertEquals("", proLogin("btn_to_fblogin").getUsername());
		String name = "fb_" + Settings.standInUserId;
		await(() -> !server.beats.isEmpty());
		assertEquals(name, server.beats.get(0).get("username"));
		assertEquals(name, ((TextView) view(detail("changePassword"), "change_password_username")).getText().toString());
	}

	// stored orders: kept until the server answered, kept when it did not
	@Test
	public void storedOrders() throws Exception {
		List<Message> got = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				// Message.obtain copies m, because the looper recycles m after handleMessage
				// returns.
				got.add(Message.obtain(m));
			}
		};
		server.orders.put("O1", new ConcurrentHashMap<>(Map.of("oid", "O1", "username", "alice", "state", "pending", "game", "twzw",
				"way", "google", "gold", "60", "amount", "1.99", "currency", "USD")));
		Order o = new Order(ctx());
		o.oid = "O1";
		o.username = "alice";
		DepositsActivity.submitOrder(ctx(), o, "0", h);
		// Waits for both the callback and the removal of O1's row in tb_orders.
		await(() -> got.size() == 1 && stored("O1") == 0);
		// An order the server credits comes back as a PayResult with code 4.
		assertEquals(4, ((PayResult) got.get(0).getData().getSerializable("pay")).getCode());
		assertEquals("credited", server.orders.get("O1").get("state"));
		// With the server stopped, the request fails: the handler gets what 2 and the O2 row stays
		// in tb_orders.
		server.stop();
		o.oid = "O2";
		DepositsActivity.submitOrder(ctx(), o, "0", h);
		await(() -> got.size() == 2);
		assertEquals(2, got.get(1).what);
		assertTrue(stored("O2") > 0);
		// Restarted so that the base class's stopServer has a running server to stop.
		server = PlatformServer.startDefault();
	}

	/**
	 * Counts tb_orders rows with this oid, read-only.
	 */
	static long stored(String oid) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("orders.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "tb_orders", "oid=?", new String[] { oid });
		} finally {
			db.close();
		}
	}

	// request signing: odd names sign as the server recomputes; parameters changed after signing are refused
	@Test
	public void requestSigning() throws Exception {
		// The name has CJK text, a space and &, =, + and %, so login only succeeds if the client
		// encodes and signs it exactly as the server recomputes it.
		String name = "玩家 a&b=1+%";
		account(server, name, "pw1");
		assertEquals(1, signIn(name, "pw1").getCode());
		HashMap<String, Object> p = UserManager.addCommon(ctx());
		p.put("username", name);
		p.put("password", "bad");
		// The sign covers password "bad". Swapping in the correct password afterwards must make
		// the server answer code -1, even though that password is right.
		p.put("sign", SignUtils.getSign(ctx(), p));
		p.put("password", "pw1");
		String url = new WebUtil().getProperties(ctx()).getProperty("login_url");
		assertEquals(-1, new JSONObject(HttpUtils.post(ctx(), url, p)).getInt("code"));
	}
}
