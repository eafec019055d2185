/*
 * Stands in for the SDK maker's payment and sign-in server, which cannot be had. It runs in-process
 * on 127.0.0.1 (a free port) with the JDK's HTTP server and keeps real state: orders, users, wallet
 * balances, bound cards. Every reply is computed from the request and that state. An order stays
 * unpaid until the test itself calls markPaid (or pays from a wallet balance the test gave the
 * user). The channel list is read from channels.json next to this class.
 */
package payserver;

import com.prinevia.paysdk.PaymentState;
import com.prinevia.sdk.BaseApi;
import com.prinevia.sdk.PaymentStates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayServer {
	private static final int KEY_BITS = 1024;
	/** Wallet tokens per unit of the order currency. */
	private static final int TOKENS_PER_UNIT = 100;
	private static final long PASSWORD_GRACE_MS = 30 * 60 * 1000L;

	private final String appSecret;
	private final HttpServer http;
	private final ExecutorService pool;
	private final KeyPair keyPair;
	private final String publicKey;
	private final String base;
	private final JSONObject config;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	/** cpUserId or device id -> user id. */
	private final Map<String, String> userKeys = new HashMap<>();
	private final List<String> paths = new ArrayList<>();
	private final List<String> queries = new ArrayList<>();
	private final List<String> statusReports = new ArrayList<>();
	private final List<Map<String, String>> errorReports = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();
	private int nextId = 1000;
	private String lastOrderId;
	private int successPolls = 6;
	private int failPolls = 3;
	private long pollPeriod = 3000;
	private boolean survey;

	private static final class User {
		String id, userName = "", password, email = "", accessToken = "", lastChannelType = "";
		boolean temp = true;
		int balance;
		final List<Card> cards = new ArrayList<>();
	}

	private static final class Card {
		String id, number, password, hidden;
		int type;
		long lastUsed;
	}

	private static final class Order {
		String id, appId, cpOrderId, currency, country, productName, productDetail, deviceDetail,
				cpOrderTime, userId, serialId, channelId = "", channelType = "", state = "created",
				closedAt = "";
		double amount, charge;
		int partPay, cyToken, topupTokens, walletTokens;
		boolean question;
	}

	private record Reply(int status, String type, String body) {
	}

	private PayServer(String appSecret) throws IOException {
		this.appSecret = appSecret;
		try {
			// Each start makes a new RSA key pair, so the publicKey sent in preorder and
			// device-info replies differs from run to run. Only text encrypted with this run's key
			// decrypts here.
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(KEY_BITS);
			keyPair = gen.generateKeyPair();
		} catch (Exception e) {
			throw new IOException(e);
		}
		publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
		// The server listens on the loopback address, on a port the system picks. Only processes
		// on this machine can reach it, and baseUrl changes with each start.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		try (InputStream in = PayServer.class.getResourceAsStream("channels.json")) {
			if (in == null) throw new IOException("channels.json not found next to PayServer");
			config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "payserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts the server; appSecret is the md5 sign secret the app ships. */
	public static PayServer start(String appSecret) throws IOException {
		PayServer server = new PayServer(appSecret);
		server.http.start();
		return server;
	}

	public String baseUrl() {
		return base;
	}

	/**
	 * This overwrites the SDK's static host fields, so every later SDK request in the process
	 * comes to this server. Call it after start and before the SDK sends anything.
	 */
	public void pointSdkHere() {
		BaseApi.apiHost = base;
		BaseApi.coreHost = base;
		BaseApi.consoleHost = base;
		BaseApi.monitorUrl = base + "/monitor/error";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The test's own call: the order becomes paid and consumed. */
	public synchronized void markPaid(String orderId) {
		close(order(orderId), "paid");
	}

	/**
	 * Closing happens once: close ignores an order that is already paid or failed, so a later
	 * markPaid or markFailed on it changes nothing.
	 */
	public synchronized void markFailed(String orderId) {
		close(order(orderId), "failed");
	}

	/** The server order id of the newest preorder. */
	public synchronized String lastOrderId() {
		return lastOrderId;
	}

	/** Paths of all requests received, in order. */
	public synchronized List<String> paths() {
		return new ArrayList<>(paths);
	}

	/** Raw query strings of all requests received, in order (null for none). */
	public synchronized List<String> queries() {
		return new ArrayList<>(queries);
	}

	/** SDK status reports received, each "orderId:status" (5 success, 13 pending, 14 error). */
	public synchronized List<String> statusReports() {
		return new ArrayList<>(statusReports);
	}

	/** Error reports posted to monitorUrl (errorCode, errorMsg). */
	public synchronized List<Map<String, String>> errorReports() {
		return new ArrayList<>(errorReports);
	}

	/** Bodies of device-info and cache uploads and questionnaire answers. */
	public synchronized List<String> uploads() {
		return new ArrayList<>(uploads);
	}

	/** Creates a registered user, bound to cpUserId when given; returns its cyUserId. */
	public synchronized String createUser(String cpUserId, String userName, String password) {
		User u = newUser(cpUserId);
		u.temp = false;
		u.userName = userName;
		u.password = password;
		return u.id;
	}

	public synchronized void setBalance(String cyUserId, int tokens) {
		users.get(cyUserId).balance = tokens;
	}

	public synchronized int balance(String cyUserId) {
		return users.get(cyUserId).balance;
	}

	/** Poll settings sent with each preorder (defaults 6, 3, 3000 ms). */
	public synchronized void setPolling(int successTimes, int failTimes, long periodMs) {
		successPolls = successTimes;
		failPolls = failTimes;
		pollPeriod = periodMs;
	}

	/** Whether new preorders ask for the questionnaire on failure or cancel. */
	public synchronized void setSurvey(boolean on) {
		survey = on;
	}

	// ---------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.UTF_8);
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				p.putAll(parse(text));
			}
			synchronized (this) {
				paths.add(path);
				queries.add(ex.getRequestURI().getRawQuery());
				reply = route(path, p, text);
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = JSONObject.quote(String.valueOf(e));
			reply = new Reply(200, "application/json", "{\"code\":500,\"msg\":" + msg + ",\"data\":{}}");
		}
		byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
		if (reply.status() == 302) {
			ex.getResponseHeaders().set("Location", reply.body());
			ex.sendResponseHeaders(302, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
			ex.sendResponseHeaders(reply.status(), out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	private Reply route(String path, Map<String, String> p, String body) throws Exception {
		switch (path) {
		case "/api/order/preorder.htm": return json(preorder(p));
		case "/api/order/payment.htm": return payment(p);
		case "/api/order/getChannels.htm": return json(channels(p));
		case "/api/order/query.htm": return json(query(p));
		case "/api/order/updateOrderSdkStatus.htm": return json(updateStatus(p));
		case "/api/order/getTopupChannels.htm": return json(topupChannels(p));
		case "/api/account/getBalance.htm": return json(balance(p));
		case "/api/account/getAccessToken.htm": return json(accessToken(p));
		case "/api/account/searchTransactions.htm": return json(searchTransactions(p));
		case "/api/account/transactionDetail.htm": return json(transactionDetail(p));
		case "/api/creditCard/getBrainTreeCards.htm": return json(cards(p));
		case "/api/creditCard/brainTreePay.htm": return json(cardPay(p));
		case "/api/creditCard/checkCard.htm":
			return json(cardInfo(p.get("cardInfo")) == null ? err(1401, "Invalid card details") : ok(null));
		case "/api/creditCard/bandingCard.htm": return json(bindCard(p));
		case "/api/creditCard/getBandingCardToken.htm":
			// The binding token is just a random six-digit number returned in the reply; it is not
			// sent to the user by any other route.
			return json(ok(null).put("token", String.format("%06d", random.nextInt(1000000))));
		case "/api/creditCard/unbandingCard.htm": return json(unbindCard(p));
		case "/api/creditCard/getRanCardNum.htm": return json(cardNumber(p));
		case "/api/creditCard/recoverdPassword.htm": return json(recoverPassword(p));
		case "/api/creditCard/getLegalTerms.htm":
			return new Reply(200, "text/html", "<h3>Card payment terms</h3><p>Cards are charged only for orders"
					+ " you confirm. Bound cards can be removed at any time with the card password.</p>");
		case "/api/virtualcoin/loginBind.htm": return json(loginBind(p));
		case "/api/virtualcoin/regbind.htm": return json(register(p));
		case "/api/virtualcoin/login.htm": return json(login(p));
		case "/api/virtualcoin/validateUser.htm": return json(validateUser(p));
		case "/api/virtualcoin/bindEmail.htm": return json(bindEmail(p));
		case "/api/virtualcoin/sendEmail.htm": return json(sendEmail(p));
		case "/api/virtualcoin/updatePassword.htm": return json(updatePassword(p));
		case "/api/survey/check.htm": return json(surveyCheck(p));
		case "/survey/page.htm": return surveyPage(p);
		case "/survey/submit.htm":
			uploads.add("survey " + p.get("orderId") + ": " + p.get("answer"));
			return page("Thank you", "Your answer was received.", "");
		case "/api/device/info.htm": return json(deviceInfo(body));
		case "/api/log/upload.htm":
			uploads.add(body);
			return json(ok(null));
		case "/monitor/error":
			errorReports.add(p);
			return json(ok(null));
		case "/pay/page.htm": return payPage(p);
		case "/channel/shortcode.htm": return json(smsOrder(p, false));
		case "/channel/sms.htm": return json(smsOrder(p, true));
		case "/channel/voucher.htm": return new Reply(200, "text/plain", voucher(p));
		case "/channel/molcard.htm": return json(molCard(p));
		case "/channel/notify.htm": return json(notifyPayment(p));
		// A path this server does not know is logged to stderr but still answered with code 0 and
		// empty data, so the client takes it as a success.
		default:
			System.err.println("payserver: unknown path " + path + " " + p);
			return json(ok(null));
		}
	}

	// --- orders ----------------------------------------------------------------------------------

	private JSONObject preorder(Map<String, String> p) throws Exception {
		String signed = "appId=" + p.get("appId") + "&cpOrderId=" + p.get("cpOrderId") + "&receivableAmount="
				+ p.get("receivableAmount") + "&currency=" + p.get("currency") + "&countryCode="
				+ p.get("countryCode") + "&oid=" + p.get("oid");
		if (!md5(signed + appSecret).equals(p.get("sign"))) return err(1001, "Invalid sign");
		double amount = number(p.get("receivableAmount"));
		if (!(amount > 0) || empty(p.get("cpOrderId")) || empty(p.get("currency")) || empty(p.get("countryCode"))) {
			return err(1003, "Invalid order details");
		}
		Order o = new Order();
		if ("1".equals(p.get("chargeType"))) {
			JSONObject rule = rule(p.get("cytokenSetId"));
			if (rule == null || !String.valueOf(rule.optInt("tokenCount")).equals(p.get("cyToken"))
					|| !same(rule.optDouble("price"), amount)) {
				return err(1003, "Unknown token pack");
			}
			o.topupTokens = rule.optInt("tokenCount");
		}
		String key = empty(p.get("cpUserId")) ? deviceId(p.get("deviceDetail")) : p.get("cpUserId");
		User u = userFor(key);
		o.id = "CY" + (++nextId);
		o.appId = p.get("appId");
		o.cpOrderId = p.get("cpOrderId");
		o.currency = p.get("currency");
		o.country = p.get("countryCode");
		o.amount = amount;
		o.charge = amount;
		o.cyToken = (int) Math.ceil(amount * TOKENS_PER_UNIT - 1e-6);
		o.productName = p.get("productName");
		o.productDetail = p.get("productDetail");
		o.deviceDetail = p.get("deviceDetail");
		o.cpOrderTime = p.get("cpOrderTime");
		o.partPay = (int) number(p.get("partPay"));
		o.userId = u.id;
		o.question = survey;
		orders.put(o.id, o);
		lastOrderId = o.id;

		JSONObject data = new JSONObject().put("orderId", o.id).put("cpOrderId", o.cpOrderId)
				.put("cyUserId", u.id).put("accountId", u.id).put("userId", u.id).put("userName", u.userName)
				.put("nickname", u.userName).put("email", u.email).put("avatar", "")
				.put("accessToken", u.accessToken).put("amount", amount).put("localAmount", amount)
				.put("currency", o.currency).put("localCurency", o.currency).put("cyToken", o.cyToken)
				.put("CYD", u.balance).put("cyTokenAmount", u.balance / (double) TOKENS_PER_UNIT)
				.put("appType", 1).put("sdk_log_level", 0).put("sdk_success_query_times", successPolls)
				.put("sdk_fail_query_times", failPolls).put("sdk_query_time_period", pollPeriod)
				.put("userType", 0).put("isTemp", u.temp ? 1 : 0).put("publicKey", publicKey)
				.put("isQuestion", o.question ? 1 : 0).put("merchantType", 0).put("isCombination", 1)
				.put("combinationToken", 0);
		return ok(data).put("channelContainer", container(o.country, o.currency, amount, true));
	}

	private Reply payment(Map<String, String> p) throws Exception {
		Order o = orders.get(p.get("cyOrderId"));
		JSONObject ch = channel(p.get("channelId"));
		boolean web = ch != null && ch.optInt("channelMethod") != 1;
		String signed = "appId=" + p.get("appId") + "&cyOrderId=" + p.get("cyOrderId") + "&receivableAmount="
				+ p.get("receivableAmount") + "&currency=" + p.get("currency") + "&countryCode="
				+ p.get("countryCode") + "&channelId=" + p.get("channelId") + "&oid=" + p.get("oid");
		JSONObject error = null;
		User u = o == null ? null : users.get(o.userId);
		int wallet = u != null && "1".equals(p.get("isCombination")) ? Math.min(u.balance, o.cyToken) : 0;
		double charge = o == null ? 0 : round2(o.amount - wallet / (double) TOKENS_PER_UNIT);
		if (!md5(signed + appSecret).equals(p.get("sign"))) {
			error = err(1001, "Invalid sign");
		} else if (o == null) {
			error = err(1002, "Unknown order");
		} else if (ch == null) {
			error = err(1005, "Unknown channel");
		} else if (closed(o)) {
			error = err(1004, "The order is already closed");
		} else if (!same(number(p.get("receivableAmount")), charge)) {
			error = err(1006, "Amount does not match the order");
		} else if ("-1".equals(ch.optString("channelType")) && u.balance < o.cyToken) {
			error = err(1101, "Insufficient wallet balance");
		}
		if (error != null) return web ? page("Payment failed", error.getString("msg"), "") : json(error);
		o.serialId = "S" + (++nextId);
		o.channelId = ch.optString("channelId");
		o.channelType = ch.optString("channelType");
		o.charge = charge;
		o.walletTokens = wallet;
		o.state = "pending";
		// Within payment, only the wallet channel (type -1) closes the order at once, taking the
		// tokens from the balance. Every other channel leaves the order pending until the test
		// calls markPaid or markFailed.
		if ("-1".equals(o.channelType)) {
			u.balance -= o.cyToken;
			close(o, "paid");
		}
		if (web) return new Reply(302, "", base + "/pay/page.htm?serialId=" + o.serialId);
		return json(ok(new JSONObject().put("orderId", o.id).put("cpOrderId", o.cpOrderId)
				.put("serialId", o.serialId).put("refCode", o.serialId).put("currency", o.currency)
				.put("amount", o.charge)));
	}

	/**
	 * No bank is involved: the page only shows the order's state. Its Done and Cancel buttons call
	 * the page's Android object and change nothing on the server.
	 */
	private Reply payPage(Map<String, String> p) {
		Order o = bySerial(p.get("serialId"));
		if (o == null) return page("Payment", "Unknown payment.", "");
		return page("Pay " + o.productName, o.charge + " " + o.currency + " for order " + o.id + " is "
				+ o.state + ". Complete the payment with your bank, then press Done.",
				"<button onclick=\"Android.showToast()\">Done</button> "
						+ "<button onclick=\"Android.closePage()\">Cancel</button>");
	}

	private JSONObject channels(Map<String, String> p) throws Exception {
		String signed = p.get("appId") + p.get("cyUserId") + p.get("receivableAmount") + p.get("currency")
				+ p.get("countryCode") + p.get("oid");
		if (!md5(signed + appSecret).equals(p.get("sign"))) return err(1001, "Invalid sign");
		User u = user(p.get("cyUserId"));
		if (u == null) return err(1201, "Unknown user");
		double amount = number(p.get("receivableAmount"));
		if (!(amount >= 0)) return err(1003, "Invalid amount");
		double rest = Math.max(0, round2(amount - u.balance / (double) TOKENS_PER_UNIT));
		return ok(new JSONObject().put("receivableAmount", rest).put("CYD", u.balance)
				.put("cyTokenAmount", u.balance / (double) TOKENS_PER_UNIT).put("currency", p.get("currency"))
				.put("channelContainer", container(p.get("countryCode"), p.get("currency"), rest, false)));
	}

	private JSONObject query(Map<String, String> p) throws Exception {
		Order o = orders.get(p.get("orderId"));
		if (!md5("orderId=" + p.get("orderId") + "&oid=" + p.get("oid") + appSecret).equals(p.get("sign"))) {
			return new JSONObject().put("code", -1).put("msg", "Invalid sign");
		}
		if (o == null || (!empty(p.get("serialId")) && !p.get("serialId").equals(o.serialId))) {
			return new JSONObject().put("code", -1).put("msg", "Unknown order");
		}
		boolean paid = "paid".equals(o.state);
		return ok(new JSONObject().put("orderId", o.id).put("cpOrderId", o.cpOrderId).put("merchantId", o.appId)
				.put("appId", o.appId).put("receivedAmount", paid ? o.amount : 0).put("receivedCurrency", o.currency)
				.put("currency", o.currency).put("partPay", o.partPay).put("productName", o.productName)
				.put("productDetail", o.productDetail).put("deviceDetail", o.deviceDetail)
				.put("cpOrderTime", o.cpOrderTime).put("status", status(o)).put("consumeStatus", paid ? 2 : 0)
				.put("cpNotifyUrl", "").put("cpReturnUrl", "").put("rate", 1.0));
	}

	private JSONObject updateStatus(Map<String, String> p) throws Exception {
		String plain = decrypt(p.get("sign"));
		if (plain == null || !plain.equals(p.get("orderId") + p.get("status"))) return err(1001, "Invalid sign");
		if (!orders.containsKey(p.get("orderId"))) return err(1002, "Unknown order");
		// Status reports are only stored for the test to read; they never change an order's state.
		statusReports.add(p.get("orderId") + ":" + p.get("status"));
		return ok(null);
	}

	private JSONObject topupChannels(Map<String, String> p) throws Exception {
		if (!"8".equals(p.get("type"))) return err(1003, "Unsupported channel list type");
		return ok(new JSONObject().put("country", p.get("country")).put("currency", p.get("currency"))
				.put("rules", config.getJSONArray("rules"))
				.put("channelContainer", container(p.get("country"), p.get("currency"), 0, false)));
	}

	private JSONObject surveyCheck(Map<String, String> p) throws Exception {
		Order o = orders.get(p.get("cyOrderId"));
		if (o == null || !o.question) return err(1301, "No questionnaire for this order");
		return ok(new JSONObject().put("url", base + "/survey/page.htm?orderId=" + o.id));
	}

	private Reply surveyPage(Map<String, String> p) {
		return page("Tell us why", "What stopped you from paying for order " + p.get("orderId") + "?",
				"<form action=\"/survey/submit.htm\"><input type=\"hidden\" name=\"orderId\" value=\""
						+ p.get("orderId") + "\"><textarea name=\"answer\"></textarea>"
						+ "<button type=\"submit\">Send</button></form>");
	}

	// --- wallet and transactions -----------------------------------------------------------------

	private JSONObject balance(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId"));
		JSONObject data = new JSONObject().put("balance", u == null ? 0 : u.balance)
				.put("cyTokenAmount", u == null ? 0 : u.balance / (double) TOKENS_PER_UNIT);
		return u == null ? err(1201, "Unknown user").put("data", data) : ok(data);
	}

	private JSONObject accessToken(Map<String, String> p) throws Exception {
		if (empty(p.get("cpUserId"))) return err(1003, "Missing cpUserId");
		User u = userFor(p.get("cpUserId"));
		u.accessToken = "T" + Long.toHexString(random.nextLong());
		return ok(new JSONObject().put("accessToken", u.accessToken).put("userId", u.id).put("cyUserId", u.id)
				.put("userName", u.userName).put("channelType", u.lastChannelType));
	}

	private JSONObject searchTransactions(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId"));
		if (u == null) return err(1201, "Unknown user");
		boolean charge = "true".equals(p.get("isCharge")) || "1".equals(p.get("isCharge"));
		String from = p.get("startDate") == null ? "" : p.get("startDate");
		String to = p.get("endDate") == null ? "9999" : p.get("endDate");
		JSONArray list = new JSONArray();
		for (Order o : orders.values()) {
			String day = o.closedAt.length() >= 10 ? o.closedAt.substring(0, 10) : "";
			if (o.userId.equals(u.id) && closed(o) && (o.topupTokens > 0) == charge
					&& day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
				list.put(transaction(o));
			}
		}
		return ok(new JSONObject().put("list", list));
	}

	private JSONObject transactionDetail(Map<String, String> p) throws Exception {
		Order o = orders.get(p.get("orderId"));
		if (o == null || !closed(o)) return err(1002, "Unknown transaction");
		return ok(transaction(o).put("channelId", o.channelId).put("serialId", o.serialId)
				.put("cpOrderId", o.cpOrderId));
	}

	private JSONObject transaction(Order o) throws Exception {
		boolean topup = o.topupTokens > 0;
		return new JSONObject().put("orderId", o.id).put("amount", String.valueOf(o.amount))
				.put("currency", o.currency).put("state", "paid".equals(o.state) ? "Paid" : "Failed")
				.put("paymentTime", o.closedAt).put("goodsName", o.productName).put("appName", o.appId)
				.put("needToken", String.valueOf(topup ? 0 : o.cyToken))
				.put("returnToken", String.valueOf(topup ? o.topupTokens : 0));
	}

	// --- cards -----------------------------------------------------------------------------------

	private JSONObject cards(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId"));
		JSONArray list = new JSONArray();
		for (Card c : u == null ? Collections.<Card>emptyList() : u.cards) {
			String n = c.number;
			list.put(new JSONObject().put("id", c.id).put("lastFourNum", n.substring(n.length() - 4))
					.put("pwdType", needsPassword(c) ? 1 : 0));
		}
		return ok(new JSONObject().put("list", list));
	}

	private JSONObject cardPay(Map<String, String> p) throws Exception {
		Order o = bySerial(p.get("serialId"));
		if (o == null) return payReply(1002, "Unknown payment", null);
		User u = users.get(o.userId);
		if ("1".equals(p.get("type"))) {
			if (cardInfo(p.get("cardInfo")) == null) return payReply(1401, "Invalid card details", o);
		} else if ("2".equals(p.get("type"))) {
			Card c = card(u, p.get("cardId"));
			if (c == null) return payReply(1402, "Card not found", o);
			if (needsPassword(c) || p.get("password") != null) {
				String pw = decrypt(p.get("password"));
				if (pw == null) return payReply(228, "Please enter the card password", o);
				if (!pw.equals(c.password)) return payReply(1403, "Wrong card password", o);
			}
			c.lastUsed = System.currentTimeMillis();
		} else {
			return payReply(1003, "Invalid payment type", o);
		}
		if (!isAmountOf(o, p.get("amount"))) return payReply(1006, "Amount does not match the order", o);
		// A card payment that passes every check charges nothing and leaves the order pending. The
		// reply says it is being processed unless markPaid has already closed it.
		return payReply(0, "paid".equals(o.state) ? "" : "The card payment is being processed", o);
	}

	private JSONObject payReply(int code, String msg, Order o) throws Exception {
		User u = o == null ? null : users.get(o.userId);
		return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject()
				.put("status", o == null ? code(PaymentState.STATUS_PROCESSING) : status(o))
				.put("consumeStatus", o != null && "paid".equals(o.state) ? 2 : 0)
				.put("userName", u == null ? "" : u.userName).put("cyUserId", u == null || u.temp ? "" : u.id));
	}

	private JSONObject bindCard(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId"));
		String[] card = cardInfo(p.get("cardInfo"));
		String pw = decrypt(p.get("password"));
		if (u == null) return err(1201, "Unknown user");
		if (card == null) return err(1401, "Invalid card details");
		if (empty(pw)) return err(1003, "Invalid card password");
		for (Card c : u.cards) {
			if (c.number.equals(card[0])) return err(1404, "This card is already bound");
		}
		Card c = new Card();
		c.id = String.valueOf(++nextId);
		c.number = card[0];
		c.password = pw;
		int type = (int) number(p.get("type"));
		c.type = type >= 1 && type <= 3 ? type : 3;
		c.lastUsed = System.currentTimeMillis();
		u.cards.add(c);
		return ok(null);
	}

	private JSONObject unbindCard(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId"));
		Card c = card(u, p.get("cardId"));
		if (c == null) return err(1402, "Card not found");
		String pw = decrypt(p.get("password"));
		if (pw == null || !pw.equals(c.password)) return err(1403, "Wrong card password");
		u.cards.remove(c);
		return ok(null);
	}

	/** Shows the first 4 and last 2 digits; the user must type the hidden ones. */
	private JSONObject cardNumber(Map<String, String> p) throws Exception {
		Card c = card(user(p.get("cyUserId")), p.get("cardId"));
		if (c == null) return err(1402, "Card not found");
		String n = c.number;
		c.hidden = n.substring(4, n.length() - 2);
		return ok(new JSONObject().put("cardNum", n.substring(0, 4) + c.hidden.replaceAll(".", "_")
				+ n.substring(n.length() - 2)));
	}

	private JSONObject recoverPassword(Map<String, String> p) throws Exception {
		Card c = card(user(p.get("cyUserId")), p.get("cardId"));
		String pw = decrypt(p.get("password"));
		if (c == null) return err(1402, "Card not found");
		if (c.hidden == null || !c.hidden.equals(p.get("cardNum"))) return err(1403, "The card number does not match");
		if (empty(pw)) return err(1003, "Invalid card password");
		c.password = pw;
		c.hidden = null;
		return ok(null);
	}

	// --- sign-in ---------------------------------------------------------------------------------

	private JSONObject loginBind(Map<String, String> p) throws Exception {
		User u = byName(p.get("userName"));
		String pw = decrypt(p.get("password"));
		if (u == null || pw == null || !pw.equals(u.password)) return err(1202, "Wrong user name or password");
		rebind(p.get("tempUserId"), u);
		return ok(new JSONObject().put("cyUserId", u.id).put("userName", u.userName));
	}

	private JSONObject register(Map<String, String> p) throws Exception {
		String name = p.get("userName");
		String pw = decrypt(p.get("password"));
		if (empty(name) || empty(pw)) return err(1003, "Enter a user name and password");
		if (byName(name) != null) return err(1203, "This user name is taken");
		User u = user(p.get("tempUserId"));
		if (u == null || !u.temp) {
			u = newUser(p.get("tempUserId"));
		}
		u.temp = false;
		u.userName = name;
		u.password = pw;
		return ok(new JSONObject().put("cyUserId", u.id));
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		User u = byName(p.get("userName"));
		if (u == null || !secret(p.get("password")).equals(u.password)) {
			return err(1202, "Wrong user name or password");
		}
		rebind(p.get("cyUserId"), u);
		return ok(new JSONObject().put("cyUserId", u.id).put("userName", u.userName));
	}

	private JSONObject validateUser(Map<String, String> p) throws Exception {
		User u = user(p.get("cyUserId") != null ? p.get("cyUserId") : p.get("userId"));
		if (u == null) return err(1201, "Unknown user");
		JSONObject data = new JSONObject().put("email", u.email).put("userName", u.userName);
		return empty(u.email) ? ok(data) : err(242, "An e-mail address is already bound").put("data", data);
	}

	/** The password is not checked when an address is bound, so only the user and address are checked. */
	private JSONObject bindEmail(Map<String, String> p) throws Exception {
		User u = byName(p.get("userName"));
		String email = p.get("email");
		if (u == null) return err(1201, "Unknown user");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(1003, "Invalid e-mail address");
		u.email = email;
		return ok(null);
	}

	/**
	 * Only checks the given address against the one bound to the user; no e-mail is sent.
	 */
	private JSONObject sendEmail(Map<String, String> p) throws Exception {
		User u = user(p.get("userId"));
		if (u == null || empty(u.email) || !u.email.equalsIgnoreCase(String.valueOf(p.get("email")))) {
			return err(1003, "The e-mail address does not match the account");
		}
		return ok(null);
	}

	private JSONObject updatePassword(Map<String, String> p) throws Exception {
		User u = byName(p.get("userName"));
		if (u == null || !secret(p.get("oldPassword")).equals(u.password)) {
			return err(1202, "Wrong user name or password");
		}
		String pw = secret(p.get("newPassword"));
		if (!pw.matches("^[0-9a-zA-Z]{6,20}$")) {
			return err(1003, "The new password must be 6 to 20 letters or digits");
		}
		u.password = pw;
		return ok(null);
	}

	private JSONObject deviceInfo(String body) throws Exception {
		uploads.add(body);
		JSONObject data = new JSONObject().put("publicKey", publicKey);
		String deviceId = deviceId(body);
		if (!empty(deviceId)) {
			data.put("deviceUserId", userFor(deviceId).id);
		}
		return ok(data);
	}

	// --- channel-supplied URLs -------------------------------------------------------------------

	/** Short-code (71) and operator SMS (79) orders: where to send which text. */
	private JSONObject smsOrder(Map<String, String> p, boolean operator) throws Exception {
		Order o = bySerial(p.get("serialId"));
		JSONObject ch = channel(p.get("channelId"));
		if (o == null) return err(1002, "Unknown payment");
		if (ch == null || !o.channelId.equals(p.get("channelId"))) return err(1005, "Unknown channel");
		if (!isAmountOf(o, p.get("amount"))) return err(1006, "Amount does not match the order");
		// Returns only the short code and keyword from the channel's server entry. No SMS is sent
		// or received, so the order stays pending.
		JSONObject sms = ch.getJSONObject("server");
		if (!operator) {
			return ok(new JSONObject().put("shortcode", sms.getString("shortcode")).put("keyword", sms.getString("keyword")));
		}
		return ok(new JSONObject().put("confirmType", sms.getString("confirmType"))
				.put("phoneNumber", sms.getString("shortcode")).put("smsContent", sms.getString("keyword"))
				.put("info", "One SMS to " + sms.getString("shortcode") + " pays " + o.charge + " " + o.currency + "."));
	}

	/** Scratch-card gateway (10): 13 "|"-separated fields, "00" when the card is accepted. */
	private String voucher(Map<String, String> p) {
		JSONObject cfg = channel("channelType", "10").optJSONObject("other");
		Order o = byRef(p.get("ref_code"));
		String code = "00";
		String msg = "Card accepted";
		if (!cfg.optString("merchant_id").equals(p.get("merchant_id")) || !md5(cfg.optString("merchant_id") + "|"
				+ cfg.optString("ngv_password")).equals(p.get("merchant_password"))) {
			code = "02";
			msg = "Invalid merchant";
		} else if (o == null) {
			code = "03";
			msg = "Unknown order";
		} else if (empty(p.get("pin_card")) || empty(p.get("card_serial"))
				|| !Arrays.asList("VIETTEL", "VNP", "VMS", "GATE").contains(p.get("type_card"))) {
			code = "04";
			msg = "Invalid card";
		}
		// The card is not checked with any carrier: any non-empty pin and serial of the four
		// listed types gets code 00. Even then the order stays open; the reply only reports its
		// charge.
		String[] f = {code, msg, p.get("merchant_id"), p.get("merchant_account"), o == null ? "" : o.serialId,
				p.get("type_card"), p.get("card_serial"), p.get("pin_card"), p.get("ref_code"),
				p.get("client_fullname"), "00".equals(code) ? String.valueOf(o.charge) : "0",
				md5(code + p.get("ref_code") + cfg.optString("ngv_password")), ""};
		StringBuilder sb = new StringBuilder();
		for (String s : f) {
			sb.append(sb.length() == 0 ? "" : "|").append(s == null ? "" : s);
		}
		return sb.toString();
	}

	/** Card gateway (12, 40-43, 46): reason_code "0" when the signed request is well-formed. */
	private JSONObject molCard(Map<String, String> p) throws Exception {
		Order o = byRef(p.get("mref_id"));
		JSONObject ch = o == null ? null : channel(o.channelId);
		JSONObject other = ch == null ? null : ch.optJSONObject("other");
		String code = "0";
		if (other == null || empty(ch.optString("privateKey"))) {
			code = "101";
		} else if (!ch.optString("merchantId").equals(p.get("merchantid")) || !md5(p.get("merchantid")
				+ p.get("mref_id") + ch.optString("privateKey")).equals(p.get("signature"))) {
			code = "102";
		} else if (!other.optString("c").equals(p.get(other.optString("r")))) {
			code = "103";
		} else if (empty(p.get("cardno")) && empty(p.get("pin_no"))) {
			code = "104";
		}
		// Code 0 means only that the merchant, signature and channel field match and that a card
		// number or pin is present. The card itself is never checked, and the order stays open.
		JSONObject r = new JSONObject().put("reason_code", code);
		if (!"0".equals(code)) return r;
		return r.put("amount", String.valueOf(o.charge)).put("serial_no", p.getOrDefault("serial_no", ""))
				.put("pin_no", p.getOrDefault("pin_no", "")).put("cardno", p.getOrDefault("cardno", ""))
				.put("mref_id", p.get("mref_id")).put("merchantid", p.get("merchantid")).put("orderid", o.id)
				.put("channel", p.get("channel")).put("transdatetime", now()).put("cus_id", p.get("cus_id"))
				.put("gameid", p.get("gameid")).put("signature", md5(o.id + p.get("mref_id") + ch.optString("privateKey")));
	}

	/** Notification from a channel page or gateway; the order stays as it is. code is a number text. */
	private JSONObject notifyPayment(Map<String, String> p) throws Exception {
		Order o = byRef(p.get("serialId") != null ? p.get("serialId") : p.get("mref_id"));
		return new JSONObject().put("code", o == null ? "1" : "0").put("msg", o == null ? "Unknown payment" : "")
				.put("data", o == null ? "" : o.state);
	}

	// --- state helpers ---------------------------------------------------------------------------

	private Order order(String id) {
		Order o = orders.get(id);
		if (o == null) throw new IllegalArgumentException("unknown order " + id);
		return o;
	}

	private Order bySerial(String serialId) {
		for (Order o : orders.values()) {
			if (o.serialId != null && o.serialId.equals(serialId)) return o;
		}
		return null;
	}

	private Order byRef(String ref) {
		return orders.containsKey(ref) ? orders.get(ref) : bySerial(ref);
	}

	private static boolean closed(Order o) {
		return "paid".equals(o.state) || "failed".equals(o.state);
	}

	private void close(Order o, String state) {
		if (closed(o)) {
			return;
		}
		o.state = state;
		o.closedAt = now();
		User u = users.get(o.userId);
		if ("paid".equals(state)) {
			u.balance += o.topupTokens - Math.min(o.walletTokens, u.balance);
			u.lastChannelType = o.channelType;
		}
	}

	private int status(Order o) {
		return code("paid".equals(o.state) ? PaymentState.STATUS_FULL
				: "failed".equals(o.state) ? PaymentState.STATUS_REFUND : PaymentState.STATUS_PROCESSING);
	}

	/** The status number the client maps to this state (its PaymentStates table). */
	private static int code(PaymentState state) {
		for (Map.Entry<Integer, PaymentState> e : PaymentStates.stateMap.entrySet()) {
			if (e.getValue() == state) return e.getKey();
		}
		throw new IllegalStateException("no status code for " + state);
	}

	private User newUser(String key) {
		User u = new User();
		u.id = "U" + (++nextId);
		users.put(u.id, u);
		if (!empty(key)) {
			userKeys.put(key, u.id);
		}
		return u;
	}

	/** The user bound to a cpUserId or device id; a new temporary user when none is. */
	private User userFor(String key) {
		User u = empty(key) ? null : users.get(userKeys.get(key));
		return u != null ? u : newUser(key);
	}

	/** A user by cyUserId, or by the cpUserId / device id bound to it. */
	private User user(String ref) {
		if (ref == null) return null;
		return users.containsKey(ref) ? users.get(ref) : users.get(userKeys.get(ref));
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (!u.temp && u.userName.equals(name)) return u;
		}
		return null;
	}

	/** After a sign-in, the temporary user's keys (cpUserId, device id) point at the signed-in user. */
	private void rebind(String tempRef, User u) {
		User temp = user(tempRef);
		if (!empty(tempRef) && !users.containsKey(tempRef)) {
			userKeys.put(tempRef, u.id);
		}
		if (temp != null && temp.temp && temp != u) {
			for (Map.Entry<String, String> e : userKeys.entrySet()) {
				if (e.getValue().equals(temp.id)) {
					e.setValue(u.id);
				}
			}
		}
	}

	private static Card card(User u, String cardId) {
		for (Card c : u == null ? Collections.<Card>emptyList() : u.cards) {
			if (c.id.equals(cardId)) return c;
		}
		return null;
	}

	/** Bind type 1 never asks, 2 asks 30 minutes after the last use, 3 always asks. */
	private static boolean needsPassword(Card c) {
		return c.type == 3 || (c.type == 2 && System.currentTimeMillis() - c.lastUsed > PASSWORD_GRACE_MS);
	}

	/** Decrypts "<digits>-<cvv>-<yyyy>-<MM>" and checks it; null when invalid or expired. */
	private String[] cardInfo(String encrypted) {
		String plain = decrypt(encrypted);
		if (plain == null || !plain.matches("\\d{12,19}-\\d{3,4}-\\d{4}-\\d{1,2}")) return null;
		String[] f = plain.split("-");
		int month = Integer.parseInt(f[3]);
		String expiry = f[2] + String.format("%02d", month);
		// Only the format, the month range and the expiry against the current month are checked;
		// no card network is asked whether the card exists.
		return month >= 1 && month <= 12 && expiry.compareTo(new SimpleDateFormat("yyyyMM").format(new Date())) >= 0
				? f : null;
	}

	private JSONObject channel(String channelId) {
		return channel("channelId", channelId);
	}

	private JSONObject channel(String field, String value) {
		JSONArray list = config.optJSONArray("channels");
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString(field).equals(value)) return list.optJSONObject(i);
		}
		return null;
	}

	/** A top-up pack by id, from the shared packs or a card channel's own. */
	private JSONObject rule(String tokenSetId) {
		List<JSONArray> sets = new ArrayList<>();
		sets.add(config.optJSONArray("rules"));
		JSONArray list = config.optJSONArray("channels");
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).has("rules")) {
				sets.add(list.optJSONObject(i).optJSONArray("rules"));
			}
		}
		for (JSONArray set : sets) {
			for (int i = 0; i < set.length(); i++) {
				if (String.valueOf(set.optJSONObject(i).optInt("tokenSetId")).equals(tokenSetId)) {
					return set.optJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The channel list as the client reads it: one category of type 2, every URL on this server. */
	private JSONObject container(String country, String currency, double price, boolean withWallet) throws Exception {
		JSONArray channels = new JSONArray();
		JSONArray list = config.getJSONArray("channels");
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = new JSONObject(list.getJSONObject(i).toString());
			if (!withWallet && "-1".equals(c.optString("channelType"))) {
				continue;
			}
			c.remove("server");
			channels.put(c.put("price", price));
		}
		JSONObject category = new JSONObject().put("categorId", 1).put("categoryName", config.optString("categoryName"))
				.put("categorySort", 1).put("categoryType", 2).put("channels", channels);
		return new JSONObject().put("country", country).put("countryStyle", 0).put("currency", currency)
				.put("price", price).put("categorys", new JSONArray().put(category));
	}

	// --- crypto and plumbing ---------------------------------------------------------------------

	/** Base64 (line-wrapped) of 128-byte RSA/PKCS#1 blocks, as RsaUtils writes it; null when not. */
	private String decrypt(String encrypted) {
		if (encrypted == null) return null;
		try {
			byte[] data = Base64.getMimeDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int block = KEY_BITS / 8;
			if (data.length == 0 || data.length % block != 0) return null;
			for (int i = 0; i < data.length; i += block) {
				out.write(cipher.doFinal(data, i, block));
			}
			return out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Fields the client may send encrypted or as typed. */
	private String secret(String value) {
		String plain = decrypt(value);
		return plain != null ? plain : String.valueOf(value);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String deviceId(String deviceDetail) {
		try {
			return new JSONObject(deviceDetail).optString("deviceId");
		} catch (Exception e) {
			return "";
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** The channel's part of the order, or the whole price (the SMS pages send the channel's full fee). */
	private static boolean isAmountOf(Order o, String amount) {
		return same(number(amount), o.charge) || same(number(amount), o.amount);
	}

	private static boolean same(double a, double b) {
		return Math.abs(a - b) < 0.005;
	}

	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static JSONObject ok(JSONObject data) throws Exception {
		return new JSONObject().put("code", 0).put("msg", "").put("data", data == null ? new JSONObject() : data);
	}

	private static JSONObject err(int code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject());
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json", o.toString());
	}

	private static Reply page(String title, String text, String actions) {
		return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + text + "</p>" + actions
				+ "</body></html>");
	}
}
