/**
 * Stand-in for the app's own servers under .example (api., service., payment., pay., course-api.,
 * updates., server.), which cannot be had here. It is an HTTP proxy on loopback: it answers plain
 * proxied requests and CONNECT (then TLS with its own certificate), with real logic on in-memory
 * state loaded from stubs/data. Billing (WeChat pay, Alipay) and SMS are plain stand-ins: an order
 * stays unpaid until markPaid, a message code is only kept for messageCode.
 */
package harness;

import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
	private static final String PASS = "backend";
	private static final String HOSTS = "dns:api.example,dns:service.example,dns:payment.example,dns:pay.example,"
			+ "dns:course-api.example,dns:updates.example,dns:server.example";
	private static final String TEXT = "Content-Type: text/plain; charset=utf-8\r\n";
	private static final String BIN = "Content-Type: application/octet-stream\r\n";
	private static Backend instance;

	/** Public half of the key handed out as AppPrivateSecert, so a run can verify the app's signature. */
	public final PublicKey aliPublicKey;
	private final String aliPrivateKey;
	private final Path data;
	private final SSLContext ssl;
	private final ServerSocket server;
	private final ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	private final SecureRandom random = new SecureRandom();
	private long seq = 100000; // login and password change order; UserNum is a login's seq

	private JsonObject conf;
	private Map<String, JsonObject> books;
	private Map<String, User> users;
	private Map<String, String> sessions; // UserNum -> UserID
	private Map<String, String> codes; // phone -> last message code
	private Map<String, Order> orders;
	private String lastOrder;
	private List<JsonObject> feedback;
	private Map<String, List<Pkg>> courses; // book id -> packages, newest first
	private Pkg app;
	private Map<String, byte[]> files; // URL path -> bytes
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<>()); // scheme://host/path

	private static class User {
		JsonObject info; // UserID, UserName, PassWord, UserPhone, UserEmail, UserSchool, UserGrade
		String id, pwd;
		JsonArray useInfo;
		boolean disabled;
		long lastLogin, pwdAt;
	}

	private static class Order {
		String userId, grade;
		JsonObject product;
		boolean paid;
		String claim; // the State of the app's last PaySuccess report
	}

	private static class Pkg {
		String version, url, md5;
		boolean forced;
	}

	public static synchronized Backend start() {
		if (instance == null) {
			try {
				instance = new Backend(Paths.get(System.getProperty("backend.data", "stubs/data")));
			} catch (Exception e) {
				throw new IllegalStateException("backend did not start", e);
			}
		}
		return instance;
	}

	private Backend(Path data) throws Exception {
		this.data = data;
		Path store = Files.createTempDirectory("backend").resolve("backend.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=api.example", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", PASS, "-keypass", PASS)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool: " + out);
		store.toFile().deleteOnExit();
		store.getParent().toFile().deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		aliPublicKey = kp.getPublic();
		aliPrivateKey = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()); // PKCS#8

		reset();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		}, "backend-accept");
		acceptor.setDaemon(true);
		acceptor.start();

		String host = InetAddress.getLoopbackAddress().getHostAddress(), port = "" + server.getLocalPort();
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", host);
			System.setProperty(scheme + ".proxyPort", port);
		}
		System.setProperty("javax.net.ssl.trustStore", store.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// the default SSL context may already be made before the properties are set
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	// ---- run-side API ----

	/** State back to the data files' state. */
	public synchronized void reset() {
		try {
			conf = JsonParser.parseString(Files.readString(data.resolve("backend.json"))).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		books = new LinkedHashMap<>();
		for (JsonElement b : conf.getAsJsonArray("books"))
			books.put(str(b.getAsJsonObject(), "ID"), b.getAsJsonObject());
		users = new LinkedHashMap<>();
		for (JsonElement e : conf.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = user(o);
			for (JsonElement i : o.getAsJsonArray("UseInfo"))
				u.useInfo.add(useEntry(i.getAsJsonObject(), str(i.getAsJsonObject(), "OtherID")));
		}
		sessions = new HashMap<>();
		codes = new HashMap<>();
		orders = new LinkedHashMap<>();
		lastOrder = null;
		feedback = new ArrayList<>();
		courses = new HashMap<>();
		files = new HashMap<>();
		requested.clear();
		for (JsonObject b : books.values())
			publishCourse(str(b, "ID"), str(b, "Version"), b.get("Forced").getAsBoolean());
		JsonObject a = conf.getAsJsonObject("app");
		publishApp(str(a, "Version"), a.get("Forced").getAsBoolean());
	}

	/** Whether the app has asked for that URL (scheme, host and path) since the last reset. */
	public boolean requested(String url) {
		return requested.contains(url);
	}

	public synchronized String messageCode(String phone) {
		return codes.get(phone);
	}

	public synchronized String lastOrderId() {
		return lastOrder;
	}

	/** The State the app last reported for the order with PaySuccess; null if none. */
	public synchronized String claim(String orderId) {
		return orders.get(orderId).claim;
	}

	/** Billing stand-in: the order is paid; the first time, the user becomes VIP for the order's grade. */
	public synchronized void markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null)
			throw new IllegalArgumentException("no order " + orderId);
		if (o.paid)
			return;
		o.paid = true;
		User u = users.get(o.userId);
		JsonObject e = find(u.useInfo, "OtherID", o.grade);
		if (e == null) {
			e = useEntry(conf.getAsJsonObject("newUser"), o.grade);
			u.useInfo.add(e);
		}
		long now = System.currentTimeMillis(), end = e.get("EndDate").getAsLong();
		long from = e.get("IsVip").getAsBoolean() && end > now ? end : now;
		e.addProperty("EndDate", Instant.ofEpochMilli(from).atZone(ZoneId.systemDefault())
				.plusMonths(o.product.get("ComboTimes").getAsInt()).toInstant().toEpochMilli());
		e.addProperty("TrialUnit", 999);
		e.addProperty("IsVip", true);
	}

	public synchronized void signInElsewhere(String userName) {
		newSession(named(userName));
	}

	public synchronized void changePassword(String userName, String newPassword) {
		setPassword(named(userName), newPassword);
	}

	public synchronized void disable(String userName) {
		named(userName).disabled = true;
	}

	public synchronized void publishApp(String version, boolean forced) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("app " + version).getBytes(UTF_8));
			z.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		app = pkg(version, forced, "http://updates.example/files/app-" + version + ".apk", bo.toByteArray());
	}

	/** A new whole-package version of the book: a zip of its folder plus version.txt. */
	public synchronized void publishCourse(String bookId, String version, boolean forced) {
		if (!books.containsKey(bookId))
			throw new IllegalArgumentException("no book " + bookId);
		String folder = str(books.get(bookId), "Folder");
		Path root = data.resolve("courses").resolve(folder);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo); Stream<Path> walk = Files.walk(root)) {
			for (Path p : walk.sorted().collect(Collectors.toList())) { // a folder comes before its files
				String rel = root.relativize(p).toString().replace('\\', '/');
				String name = rel.isEmpty() ? folder : folder + "/" + rel;
				boolean dir = Files.isDirectory(p);
				z.putNextEntry(new ZipEntry(dir ? name + "/" : name));
				if (!dir)
					z.write(Files.readAllBytes(p));
				z.closeEntry();
			}
			z.putNextEntry(new ZipEntry(folder + "/version.txt"));
			z.write(version.getBytes(UTF_8));
			z.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String url = "http://course-api.example/files/" + bookId + "-" + version + ".zip";
		courses.computeIfAbsent(bookId, k -> new ArrayList<>()).add(0, pkg(version, forced, url, bo.toByteArray()));
	}

	/** The file at that URL is served with other bytes than its MD5 says (same length). */
	public synchronized void breakFile(String url) {
		byte[] b = files.get(URI.create(url).getPath());
		b[b.length / 2] ^= 0x5a;
	}

	public synchronized void removeFile(String url) {
		files.remove(URI.create(url).getPath());
	}

	// ---- transport ----

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(20000);
			InputStream in = sock.getInputStream();
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = headers(in);
			if (!"CONNECT".equals(line[0])) {
				exchange(line[1], headers, in, sock.getOutputStream());
				return;
			}
			sock.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			sock.getOutputStream().flush();
			String host = line[1].split(":")[0];
			try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(sock, host, 443, true)) {
				tls.setUseClientMode(false);
				InputStream tin = tls.getInputStream();
				String[] inner = readLine(tin).split(" ");
				exchange("https://" + host + inner[1], headers(tin), tin, tls.getOutputStream());
			}
		} catch (Exception e) {
			// the client went away or sent no request
		}
	}

	private void exchange(String uri, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
		URI u = URI.create(uri);
		String path = u.getRawPath();
		requested.add(u.getScheme() + "://" + u.getHost() + path);
		// The body is read only by its Content-Length, so a chunked body, which HTTP/1.1 also
		// allows, is read here as empty.
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0").trim()));
		if (path.endsWith("/UserState.ashx")) {
			reply(out, 200, "OK", TEXT, Integer.toHexString(userState(u.getRawQuery())).getBytes(ISO_8859_1));
		} else if (path.endsWith(".ashx")) {
			String ashx = path.substring(path.lastIndexOf('/') + 1);
			reply(out, 200, "OK", TEXT, ascii(post(ashx, new String(body, ISO_8859_1)).toString()).getBytes(ISO_8859_1));
		} else {
			byte[] b;
			synchronized (this) {
				b = files.get(path);
			}
			String range = headers.get("range");
			if (b == null) {
				reply(out, 404, "Not Found", TEXT, "Not Found".getBytes(ISO_8859_1));
			} else if (range == null || !range.startsWith("bytes=")) {
				reply(out, 200, "OK", BIN, b);
			} else {
				// Only the first number of the range is used, so a request for bytes=0-99 gets
				// everything from byte 0 to the end, where HTTP range rules would send just bytes
				// 0 to 99.
				int from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
				if (from >= b.length)
					reply(out, 416, "Requested Range Not Satisfiable", TEXT + "Content-Range: bytes */" + b.length + "\r\n", new byte[0]);
				else
					reply(out, 206, "Partial Content", BIN + "Content-Range: bytes " + from + "-" + (b.length - 1) + "/" + b.length
							+ "\r\n", Arrays.copyOfRange(b, from, b.length));
			}
		}
	}

	private static void reply(OutputStream out, int code, String reason, String extra, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\n" + extra + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new IOException("closed");
			if (c != '\r')
				b.append((char) c);
		}
		return b.toString();
	}

	private static Map<String, String> headers(InputStream in) throws IOException {
		Map<String, String> h = new HashMap<>();
		for (String l; !(l = readLine(in)).isEmpty();) {
			int i = l.indexOf(':');
			h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
		}
		return h;
	}

	/** Non-ASCII as \\u escapes, so the reply reads the same whatever charset the client decodes with. */
	private static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	// ---- requests ----

	/** UserState.ashx: unum decodes twice to Base64 of AES/CBC of userNum|userID|time. */
	private int userState(String query) {
		String[] f;
		try {
			String v = query.substring(query.indexOf("unum=") + 5);
			v = URLDecoder.decode(URLDecoder.decode(v, UTF_8), UTF_8);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(UTF_8), "AES"),
					new IvParameterSpec("1234567890abcdef".getBytes(UTF_8)));
			f = new String(c.doFinal(Base64.getMimeDecoder().decode(v)), UTF_8).split("\\|");
		} catch (Exception e) {
			return 0x8000; // unreadable
		}
		synchronized (this) {
			String userId = sessions.get(f[0]);
			if (userId == null || !userId.equals(f[1]))
				return 0x4000; // no such session
			User u = users.get(userId);
			long at = Long.parseLong(f[0]);
			if (u.disabled || u.pwdAt > at)
				return 0x1000;
			return u.lastLogin > at ? 0x2000 : 0;
		}
	}

	private JsonObject post(String ashx, String body) {
		String form = body;
		for (String kv : body.split("&"))
			if (kv.startsWith("Form="))
				form = URLDecoder.decode(kv.substring(5), UTF_8);
		JsonObject req, d;
		try {
			req = JsonParser.parseString(form).getAsJsonObject();
			JsonElement e = req.has("data") ? req.get("data") : req.get("Data");
			d = e == null ? new JsonObject()
					: e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
		} catch (RuntimeException e) {
			return env(false, "", "请求格式错误");
		}
		synchronized (this) {
			return call(ashx + "/" + str(req, "Function"), d);
		}
	}

	private JsonObject call(String fn, JsonObject d) {
		switch (fn) {
		case "Account.ashx/AppLogin": {
			User u = byName(str(d, "UserName"));
			if (u == null || u.disabled)
				return env(false, "", "用户不存在或已被禁用");
			if (!u.pwd.equals(str(d, "PassWord")))
				return env(false, "", "密码错误");
			JsonObject r = new JsonObject();
			for (String k : new String[] { "UserID", "UserName", "UserPhone", "UserEmail", "UserSchool", "UserGrade" })
				r.addProperty(k, str(u.info, k));
			r.addProperty("UserNum", newSession(u));
			r.addProperty("UseInfo", u.useInfo.toString());
			return env(true, r, "");
		}
		case "Account.ashx/AppRegisterMessage": {
			String phone = str(d, "TelePhone");
			if (!phone.matches("1\\d{10}"))
				return env(false, "", "手机号码格式不正确");
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			return env(true, "验证码已发送", "");
		}
		case "Account.ashx/AppCheckPhoneCode":
			return codeOk(str(d, "TelePhone"), d) ? env(true, "", "") : env(false, "", "验证码错误");
		case "Account.ashx/CheckPhone":
			return byName(str(d, "TelePhone")) == null ? env(true, "", "") : env(false, "", "该手机号已注册");
		case "Account.ashx/AppRegister": {
			String phone = str(d, "UserName");
			if (!codeOk(phone, d))
				return env(false, "", "验证码错误");
			if (byName(phone) != null)
				return env(false, "", "该手机号已注册");
			if (str(d, "PassWord").isEmpty())
				return env(false, "", "密码不能为空");
			codes.remove(phone);
			JsonObject o = new JsonObject();
			o.addProperty("UserID", "" + (users.keySet().stream().mapToLong(Long::parseLong).max().orElse(1000) + 1));
			o.addProperty("UserName", phone);
			o.addProperty("PassWord", str(d, "PassWord"));
			o.addProperty("UserPhone", phone);
			User u = user(o);
			for (String book : books.keySet())
				u.useInfo.add(useEntry(conf.getAsJsonObject("newUser"), book));
			return env(true, "注册成功", "");
		}
		case "Account.ashx/AppResetPassWord": {
			String phone = str(d, "TelePhone");
			if (!codeOk(phone, d))
				return env(false, "", "验证码错误");
			User u = byName(phone);
			if (u == null)
				return env(false, "", "该手机号未注册");
			if (str(d, "PassWord").isEmpty())
				return env(false, "", "密码不能为空");
			codes.remove(phone);
			setPassword(u, str(d, "PassWord"));
			return env(true, "密码重置成功", "");
		}
		case "Account.ashx/AppModifyPassWord": {
			User u = users.get(str(d, "UserID"));
			if (u == null || u.disabled)
				return env(false, "", "用户不存在或已被禁用");
			if (!u.pwd.equals(str(d, "OldPasswrod")))
				return env(false, "", "原密码错误");
			if (str(d, "PassWord").isEmpty())
				return env(false, "", "密码不能为空");
			setPassword(u, str(d, "PassWord"));
			return env(true, "密码修改成功", "");
		}
		case "Account.ashx/AppLoginOut":
			sessions.remove(str(d, "UserNum"), str(d, "UserID"));
			return env(true, "", "");
		case "Query.ashx/InsertFeedBack":
			if (str(d, "Content").trim().isEmpty())
				return env(false, "", "反馈内容不能为空");
			feedback.add(d);
			return env(true, "提交成功", "");
		case "Query.ashx/QueryCombo": {
			User u = users.get(str(d, "UserID"));
			return u == null ? env(false, "", "用户不存在") : env(true, u.useInfo, "");
		}
		case "Query.ashx/QueryComboList":
			return env(true, conf.get("products"), "");
		case "Query.ashx/QueryCourseData": {
			JsonObject b = books.get(str(d, "OtherID"));
			if (b == null)
				return env(false, "", "该课程不存在");
			Pkg p = courses.get(str(b, "ID")).get(0);
			JsonObject r = new JsonObject();
			r.addProperty("UpdateURL", p.url);
			r.addProperty("UpdateMD5", p.md5);
			r.addProperty("Version", p.version);
			r.addProperty("CourseName", str(b, "CourseName"));
			r.addProperty("OtherID", Integer.parseInt(str(b, "ID")));
			return env(true, r, "");
		}
		case "Query.ashx/CheckUpdate": {
			List<Pkg> list = courses.get(str(d, "OtherID"));
			if (list == null)
				return env(false, "", "该课程不存在");
			String have = str(d, "Version");
			JsonArray l = new JsonArray();
			boolean forced = false;
			for (Pkg p : list) {
				if (compare(p.version, have) <= 0)
					break;
				forced |= p.forced;
				JsonObject o = new JsonObject();
				o.addProperty("Version", p.version);
				o.addProperty("UpdateURL", p.url);
				o.addProperty("UpdateMD5", p.md5);
				o.addProperty("CompleteURL", p.url);
				o.addProperty("CompleteMD5", p.md5);
				l.add(o);
			}
			JsonObject r = new JsonObject();
			r.addProperty("UpdateType", l.size() == 0 ? -1 : 1);
			r.addProperty("TryUpdate", forced ? 1 : 0);
			r.add("CourseList", l);
			return env(true, r, "");
		}
		case "Query.ashx/CheckAPPUpdate": {
			JsonArray l = new JsonArray();
			if (compare(app.version, str(d, "Version")) > 0) {
				JsonObject o = new JsonObject();
				o.addProperty("ID", "app-" + app.version);
				o.addProperty("Version", app.version);
				o.addProperty("UpdateURL", app.url);
				o.addProperty("UpdateMD5", app.md5);
				o.addProperty("IsUpdate", app.forced);
				l.add(o);
			}
			JsonObject r = new JsonObject();
			r.addProperty("UpdateType", l.size() == 0 ? -1 : 1);
			r.add("CourseList", l);
			return env(true, r, "");
		}
		case "Pay.ashx/GetPayList":
			return env(true, conf.get("payWays"), "");
		case "Pay.ashx/GetOrderID":
			return order(d);
		case "Pay.ashx/PaySuccess": {
			Order o = orders.get(str(d, "OrderID"));
			JsonObject msg = new JsonObject(), r = new JsonObject();
			msg.addProperty("State", o == null ? -3 : o.paid ? 1 : 0);
			if (o != null && o.paid)
				msg.addProperty("UseInfo", users.get(o.userId).useInfo.toString());
			if (o != null)
				o.claim = str(d, "State");
			r.addProperty("Success", o != null && o.paid);
			r.add("Msg", msg);
			return env(true, r, "");
		}
		default:
			return env(false, "", "未知的接口 " + fn);
		}
	}

	/** GetOrderID: keeps an unpaid order and answers what the chosen pay way needs to start paying. */
	private JsonObject order(JsonObject d) {
		User u = users.get(str(d, "UserID"));
		JsonObject product = find(conf.getAsJsonArray("products"), "ID", str(d, "FeeComboID"));
		JsonObject way = find(conf.getAsJsonArray("payWays"), "PayWayID", str(d, "PayWayID"));
		String grade = str(d, "ByEditionName");
		if (u == null || u.disabled)
			return env(false, "", "用户不存在或已被禁用");
		if (product == null || way == null || !books.containsKey(grade))
			return env(false, "", "订单信息有误");
		Order o = new Order();
		o.userId = u.id;
		o.grade = grade;
		o.product = product;
		String id = String.format("%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis()) + (++seq);
		orders.put(id, o);
		lastOrder = id;
		JsonObject r = new JsonObject();
		r.addProperty("orderid", id);
		if (str(way, "PayWayName").contains("微信")) {
			JsonObject wx = conf.getAsJsonObject("wechat");
			Map<String, String> f = new TreeMap<>();
			f.put("partnerid", str(wx, "partnerid"));
			f.put("prepayid", "wx" + hex(12));
			f.put("noncestr", hex(16));
			f.put("timestamp", "" + System.currentTimeMillis() / 1000);
			f.put("package", "Sign=WXPay");
			StringBuilder s = new StringBuilder();
			f.forEach((k, v) -> s.append(k).append('=').append(v).append('&'));
			f.put("sign", md5(s.append("key=").append(str(wx, "key")).toString().getBytes(UTF_8)).toUpperCase());
			f.forEach(r::addProperty);
		} else {
			JsonObject ali = conf.getAsJsonObject("alipay");
			r.addProperty("PartnerID", str(ali, "PartnerID"));
			r.addProperty("AccountID", str(ali, "AccountID"));
			r.addProperty("ProductName", str(product, "FeeName"));
			r.addProperty("ProductCount", 1);
			r.addProperty("PayWayID", way.get("PayWayID").getAsInt());
			r.add("TotalMoney", product.get("FeePrice"));
			r.addProperty("NotifyUrl", str(ali, "NotifyUrl"));
			r.addProperty("AppPrivateSecert", aliPrivateKey);
		}
		return env(true, r, "");
	}

	// ---- helpers ----

	private static JsonObject env(boolean success, Object data, String error) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", success);
		o.addProperty("Data", data instanceof JsonElement ? data.toString() : (String) data);
		o.addProperty("ErrorMsg", error);
		return o;
	}

	private User user(JsonObject o) {
		User u = new User();
		u.info = o;
		u.id = str(o, "UserID");
		u.pwd = str(o, "PassWord");
		u.useInfo = new JsonArray();
		users.put(u.id, u);
		return u;
	}

	private String newSession(User u) {
		u.lastLogin = ++seq;
		sessions.put("" + seq, u.id);
		return "" + seq;
	}

	private void setPassword(User u, String pwd) {
		u.pwd = pwd;
		u.pwdAt = ++seq;
	}

	private boolean codeOk(String phone, JsonObject d) {
		String code = codes.get(phone);
		return code != null && code.equals(str(d, "MessageCode"));
	}

	private User named(String userName) {
		User u = byName(userName);
		if (u == null)
			throw new IllegalArgumentException("no user " + userName);
		return u;
	}

	private User byName(String name) {
		for (User u : users.values())
			if (str(u.info, "UserName").equals(name) || str(u.info, "UserPhone").equals(name))
				return u;
		return null;
	}

	/** A UseInfo entry for the book from a template with EndDays (days from now). */
	private JsonObject useEntry(JsonObject t, String bookId) {
		JsonObject e = new JsonObject();
		e.addProperty("OtherID", Integer.parseInt(bookId));
		e.addProperty("CourseName", str(books.get(bookId), "CourseName"));
		e.addProperty("EndDate", System.currentTimeMillis() + t.get("EndDays").getAsLong() * 86400000L);
		e.add("TrialUnit", t.get("TrialUnit"));
		e.add("OtherlUnit", t.get("OtherlUnit"));
		e.add("IsVip", t.get("IsVip"));
		return e;
	}

	private Pkg pkg(String version, boolean forced, String url, byte[] bytes) {
		Pkg p = new Pkg();
		p.version = version;
		p.forced = forced;
		p.url = url;
		p.md5 = md5(bytes);
		files.put(URI.create(url).getPath(), bytes);
		return p;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a)
			if (str(e.getAsJsonObject(), key).equals(value))
				return e.getAsJsonObject();
		return null;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** Dotted versions compared number by number; a missing or odd part counts as 0. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] v, int i) {
		try {
			return Integer.parseInt(v[i].trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private String hex(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static String md5(byte[] b) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
