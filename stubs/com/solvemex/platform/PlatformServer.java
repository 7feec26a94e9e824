// Stand-in for the 7725 platform server (the game's account, payment and content server): a small
// in-memory HTTP server on 127.0.0.1 speaking the wire protocol of the SDK. Plain, but every answer
// is computed from the request and the accounts, orders and records it keeps.
package com.solvemex.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class PlatformServer {
	/** username -> password, uid, accesstoken, timestamp, channel, bind_username, openuid, email */
	public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
	/** oid -> the 18 deposit-string keys, state (pending / credited / cancelled) and what submit sent */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
	/** username -> deposit records (game, way, gold, money, time) */
	public final Map<String, List<Map<String, String>>> records = new ConcurrentHashMap<>();
	/** heartbeats received: username, accesstoken, errors (the JSON array as sent) */
	public final List<Map<String, String>> beats = Collections.synchronizedList(new ArrayList<>());
	public volatile String image, visibleFloat = "1", noticeTitle = "塔王之王", noticeContent = "新活動開始了，快來看看！", noticeImage;

	static final String[] USER_KEYS = { "uid", "username", "password", "accesstoken", "timestamp", "channel", "bind_username" };
	static final String[] DEPOSIT_KEYS = { "oid", "game", "server", "role", "roleid", "username", "amount", "currency", "gold",
			"way", "item", "info", "timestamp", "package_name", "channel", "uid", "note", "sku" };
	// store items: sku, gold, amount (USD)
	static final String[][] ITEMS = { { "gem_60", "60", "1.99" }, { "gem_300", "300", "9.99" } };

	final Map<String, String> routes = new HashMap<>(); // path -> properties key
	final String token, base, noticePath;
	final int port;
	final Random random = new Random();
	int nextUid = 10001, nextOid = 1;
	String lastHeadUser;
	HttpServer server;

	public PlatformServer(Properties props, String signToken) {
		port = URI.create(props.getProperty("login_url")).getPort();
		base = "http://127.0.0.1:" + port;
		token = signToken;
		for (String k : props.stringPropertyNames())
			routes.put(URI.create(props.getProperty(k)).getPath(), k);
		noticePath = URI.create(props.getProperty("clock_url")).getPath();
		image = base + "/img/showcase.png";
		noticeImage = base + "/img/notice.png";
	}

	public static PlatformServer startDefault() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("src/main/assets/p7725sdk.properties")) {
			p.load(in);
		}
		PlatformServer s = new PlatformServer(p, "twzw7725token");
		s.start();
		return s;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// one dispatcher thread: requests are handled one at a time
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath();
		Map<String, String> p = new HashMap<>();
		parse(x.getRequestURI().getRawQuery(), p);
		parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		String key = routes.get(path);
		if (key == null && path.startsWith(noticePath) && path.length() > noticePath.length())
			key = "clock_url";
		if (path.startsWith("/img/") && path.endsWith(".png")) {
			send(x, 200, "image/png", png(path.substring(5, path.length() - 4)));
			return;
		}
		if (path.startsWith("/files/") && path.endsWith(".apk")) {
			send(x, 200, "application/vnd.android.package-archive", apk(path.substring(7)));
			return;
		}
		if (key == null) {
			send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		switch (key) { // unsigned GETs
		case "api_time_url":
			json(x, Map.of("time", System.currentTimeMillis() / 1000));
			return;
		case "deposit_url":
			html(x, store(p));
			return;
		case "clock_url":
			json(x, map("title", noticeTitle, "content", noticeContent, "image", noticeImage == null ? "" : noticeImage));
			return;
		case "game_list_url":
			json(x, map("code", 1, "games", games()));
			return;
		case "game_detail_url":
			for (Map<String, Object> g : games())
				if (g.get("alias").equals(p.get("alias"))) {
					json(x, map("code", 1, "game", g));
					return;
				}
			json(x, msg(0, "遊戲不存在"));
			return;
		case "strategy_url":
		case "fans_url":
			html(x, "<h1>" + ("fans_url".equals(key) ? "粉絲團" : "遊戲攻略") + "</h1><p>" + p.getOrDefault("game", "") + "</p>");
			return;
		}
		if (!signed(p)) {
			if ("deposit_head_url".equals(key))
				html(x, "<h1>簽名錯誤</h1>");
			else
				json(x, msg(-1, "sign error"));
			return;
		}
		String user = p.getOrDefault("username", "");
		Map<String, String> acc = accounts.get(user);
		boolean tokenOk = acc != null && acc.get("accesstoken").equals(p.get("accesstoken"));
		switch (key) {
		case "login_url":
			if (acc == null || !acc.get("password").equals(p.get("password")))
				json(x, msg(0, "帳號或密碼錯誤"));
			else
				json(x, answer(1, "登入成功", renew(acc)));
			return;
		case "quick_login_url":
			do
				user = "q" + (100000 + random.nextInt(900000));
			while (accounts.containsKey(user));
			json(x, answer(2, "快速帳號已建立", renew(create(user, "quick", ""))));
			return;
		case "open_login_url":
			String openuid = p.getOrDefault("openuid", "");
			if (openuid.isEmpty()) {
				json(x, msg(0, "缺少openuid"));
				return;
			}
			acc = null;
			for (Map<String, String> c : accounts.values())
				if (openuid.equals(c.get("openuid")))
					acc = c;
			json(x, answer(6, "登入成功", renew(acc != null ? acc : create("fb_" + openuid, "facebook", openuid))));
			return;
		case "binding_url":
			String old = p.getOrDefault("old_username", "");
			acc = accounts.get(old);
			if (acc == null || !acc.get("accesstoken").equals(p.get("accesstoken")))
				json(x, msg(0, "帳號驗證失敗"));
			else if (user.isEmpty() || !user.equals(old) && accounts.containsKey(user))
				json(x, msg(0, "帳號已存在"));
			else {
				accounts.remove(old);
				acc.put("username", user);
				acc.put("password", p.getOrDefault("password", ""));
				acc.put("bind_username", user);
				acc.put("email", p.getOrDefault("email", ""));
				accounts.put(user, acc);
				List<Map<String, String>> r = records.remove(old);
				if (r != null)
					records.put(user, r);
				json(x, answer(13, "綁定成功", acc));
			}
			return;
		case "change_password_url":
			if (acc == null || !acc.get("password").equals(p.get("password")))
				json(x, msg(0, "原密碼錯誤"));
			else {
				acc.put("password", p.getOrDefault("password_new", ""));
				json(x, answer(7, "密碼修改成功", acc));
			}
			return;
		case "deposits_record_url":
			json(x, tokenOk ? map("code", 1, "records", records.getOrDefault(user, List.of())) : msg(0, "登入已失效"));
			return;
		case "runtime_conf_url":
			json(x, map("code", 1, "image", image, "visible_float", visibleFloat));
			return;
		case "heart_url":
			beats.add(Map.of("username", user, "accesstoken", p.getOrDefault("accesstoken", ""), "errors", p.getOrDefault("errors", "")));
			json(x, msg(1, "ok"));
			return;
		case "deposit_head_url":
			if (!tokenOk) {
				html(x, "<h1>登入已失效，請重新登入</h1>");
				return;
			}
			lastHeadUser = user;
			x.getResponseHeaders().set("Location", URLDecoder.decode(p.getOrDefault("redirect_url", ""), "UTF-8"));
			x.sendResponseHeaders(302, -1);
			x.close();
			return;
		case "submit_url":
			Map<String, String> o = orders.get(p.getOrDefault("oid", ""));
			if (o == null || !o.get("username").equals(user) || "cancelled".equals(o.get("state")))
				json(x, msg(0, "訂單不存在"));
			else {
				if ("pending".equals(o.get("state"))) { // credited once; a repeated submit answers the same
					for (String k : new String[] { "agent_order", "agent_money", "signed_data", "signature", "pay_time", "note" })
						o.put(k, p.getOrDefault(k, ""));
					o.put("state", "credited");
					records.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<>())).add(map("game", o.get("game"),
							"way", o.get("way"), "gold", o.get("gold"), "money", o.get("amount") + " " + o.get("currency"),
							"time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
				}
				json(x, msg(4, "儲值成功，已獲得" + o.get("gold") + "寶石"));
			}
			return;
		case "cancel_url":
			o = orders.get(p.getOrDefault("oid", ""));
			if (o == null || !"pending".equals(o.get("state")) || !o.get("username").equals(user))
				json(x, msg(0, "訂單無法取消"));
			else {
				o.put("state", "cancelled");
				json(x, msg(5, "訂單已取消"));
			}
			return;
		}
		send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	Map<String, String> create(String user, String channel, String openuid) {
		Map<String, String> a = new ConcurrentHashMap<>(map("uid", String.valueOf(nextUid++), "username", user,
				"password", String.valueOf(100000 + random.nextInt(900000)), "channel", channel, "bind_username", "",
				"openuid", openuid, "email", ""));
		accounts.put(user, a);
		return a;
	}

	static Map<String, String> renew(Map<String, String> a) {
		a.put("accesstoken", UUID.randomUUID().toString().replace("-", ""));
		a.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		return a;
	}

	static Map<String, Object> answer(int code, String message, Map<String, String> a) {
		Map<String, Object> m = msg(code, message);
		for (String k : USER_KEYS)
			m.put(k, a.getOrDefault(k, ""));
		return m;
	}

	static Map<String, Object> msg(int code, String message) {
		return map("code", code, "message", message);
	}

	@SuppressWarnings("unchecked")
	static <V> Map<String, V> map(Object... kv) {
		Map<String, V> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], (V) kv[i + 1]);
		return m;
	}

	/** Store page: one freshly created pending order per item. */
	String store(Map<String, String> q) {
		String user = q.getOrDefault("username", lastHeadUser == null ? "" : lastHeadUser);
		Map<String, String> acc = accounts.getOrDefault(user, Map.of());
		StringBuilder b = new StringBuilder("<h1>商城</h1><p>" + esc(user) + "</p><ul>");
		for (String[] it : ITEMS) {
			String oid = "O" + System.currentTimeMillis() + (nextOid++);
			List<String> v = Arrays.asList(oid, q.getOrDefault("game", ""), q.getOrDefault("server", ""), q.getOrDefault("role", ""),
					q.getOrDefault("roleid", ""), user, it[2], "USD", it[1], "google", it[1] + " 寶石", q.getOrDefault("info", ""),
					String.valueOf(System.currentTimeMillis() / 1000), q.getOrDefault("package_name", ""),
					acc.getOrDefault("channel", ""), acc.getOrDefault("uid", ""), "", it[0]);
			Map<String, String> o = new ConcurrentHashMap<>();
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < DEPOSIT_KEYS.length; i++) {
				String val = v.get(i).replaceAll("[,:'\"<>%&\\\\]", " "); // nothing that breaks the string or the link
				o.put(DEPOSIT_KEYS[i], val);
				s.append(i > 0 ? "," : "").append(DEPOSIT_KEYS[i]).append(':').append(val);
			}
			o.put("state", "pending");
			orders.put(oid, o);
			b.append("<li><a href=\"javascript:android.deposit('").append(s).append("')\">").append(it[1]).append(" 寶石 - ")
					.append(it[2]).append(" USD</a></li>");
		}
		return b.append("</ul>").toString();
	}

	List<Map<String, Object>> games() {
		return List.of(game("kingoftower", "塔王之王", "策略"), game("gemquest", "寶石探險", "休閒"));
	}

	Map<String, Object> game(String alias, String name, String type) {
		String img = base + "/img/" + alias;
		return map("type", type, "name", name, "alias", alias, "info", name + "：好玩的手機遊戲。", "size", "12MB",
				"link", base + "/files/" + alias + ".apk", "icon", img + "_icon.png", "picture", img + "_pic.png", "stars", 4,
				"package_name", "com.solvemex." + alias, "os", "Android", "date", "2015-06-01", "qr_code", img + "_qr.png",
				"home", base + "/web/strategy", "sdk_pic", List.of(map("picture", img + "_shot1.png"), map("picture", img + "_shot2.png")));
	}

	boolean signed(Map<String, String> p) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
			if (!"sign".equals(e.getKey()))
				s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		byte[] d = MessageDigest.getInstance("MD5").digest((s + token).getBytes(StandardCharsets.UTF_8));
		StringBuilder h = new StringBuilder();
		for (byte c : d)
			h.append(String.format("%02x", c));
		return h.toString().equals(p.get("sign"));
	}

	static void parse(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/**
	 * Each image is one flat 96 by 96 colour, not the picture the real server serves. The hue
	 * comes from the low 12 bits of the name's hash, so the same name always gives the same
	 * colour.
	 */
	static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int c = Color.HSBtoRGB((name.hashCode() & 0xfff) / 4096f, 0.6f, 0.9f);
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				img.setRGB(x, y, c);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/**
	 * The download is a zip that holds only readme.txt naming the requested file, not the game
	 * package that the real server's link gives.
	 */
	static byte[] apk(String name) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(o)) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write(("stand-in download " + name).getBytes(StandardCharsets.UTF_8));
		}
		return o.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String toJson(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				b.append(b.length() > 0 ? "," : "{").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o)
				b.append(b.length() > 0 ? "," : "[").append(toJson(e));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (o instanceof Number)
			return o.toString();
		b.append('"');
		for (char c : String.valueOf(o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static void json(HttpExchange x, Object o) throws IOException {
		send(x, 200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	static void html(HttpExchange x, String body) throws IOException {
		send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
