// Stand-in for the app's web service `heroapp_plm`, written for this project (an SMS gateway is not rebuilt: codes are printed to the console).
package com.lorrodor.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PlmService {
	/** The live data, loaded from seed.json on every start. */
	public final JsonObject db;
	/** phone -> last verification code, and the time it was issued (ms). */
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	public final Map<String, Long> codeTimes = new ConcurrentHashMap<>();

	private static final long CODE_LIFE = 5 * 60_000L;
	private static final String[] HOME_BTNS = {"普乐精选", "新品速递", "每日抢购", "人气推荐", "全部分类", "优惠券", "婴标秀", "投票记录"};
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private final Map<String, Integer> seq = new HashMap<>();
	private final Random random = new Random();
	private final HttpServer server;
	private int uploadCount, orderCount;

	private PlmService(HttpServer server) throws IOException {
		this.server = server;
		try (InputStream in = PlmService.class.getResourceAsStream("seed.json")) {
			db = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
		}
	}

	public static PlmService start(int port) {
		try {
			HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			PlmService s = new PlmService(hs);
			hs.createContext("/", s::handle);
			hs.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		PlmService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("heroapp_plm stand-in listening on " + s.url());
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/heroapp_plm/")) {
				JsonObject r;
				synchronized (this) {
					r = call(path.substring("/heroapp_plm/".length()), form(new String(body, UTF_8)));
				}
				send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
			} else if (path.equals("/uploadFile.aspx")) {
				JsonObject r;
				synchronized (this) {
					r = upload(multipart(body, ex.getRequestHeaders().getFirst("Content-Type")));
				}
				send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(UTF_8));
			} else {
				byte[] img = image(path);
				if (img == null) {
					send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
				} else {
					send(ex, 200, "image/png", img);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static P form(String s) {
		P p = new P();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return p;
	}

	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) {
				continue;
			}
			Matcher m = name.matcher(part.substring(0, h));
			m.find();
			String content = part.substring(h + 4);
			parts.put(m.group(1), content.substring(0, content.length() - 2).getBytes(ISO_8859_1));
		}
		return parts;
	}

	/** Uploaded files from memory; /img/nameN.png falls back to the placeholder name.png. */
	private byte[] image(String path) throws IOException {
		if (uploads.containsKey(path)) {
			return uploads.get(path);
		}
		if (!path.startsWith("/img/") || !path.endsWith(".png") || path.indexOf('/', 5) >= 0) {
			return null;
		}
		String name = path.substring(5, path.length() - 4);
		InputStream in = PlmService.class.getResourceAsStream("img/" + name + ".png");
		if (in == null) {
			in = PlmService.class.getResourceAsStream("img/" + name.replaceAll("\\d+$", "") + ".png");
		}
		if (in == null) {
			return null;
		}
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private JsonObject call(String m, P p) {
		switch (m) {
		case "getVerifycode":
			return getVerifycode(p);
		case "userRegistered":
			return userRegistered(p);
		case "userLogin":
			return userLogin(p);
		case "findPassword":
			return findPassword(p);
		case "modifyPwd":
			return modifyPwd(p);
		case "userInfoEdit":
			return userInfoEdit(p);
		case "feedback":
			return feedback(p);
		case "userAddressList":
			return userAddressList(p);
		case "userAddressAddOrModify":
			return userAddressAddOrModify(p);
		case "userAddressDelete":
			return userAddressDelete(p);
		case "homePage":
			return homePage(p);
		case "commodityList":
			return commodityList(p);
		case "commodityDetail":
			return commodityDetail(p);
		case "collectAdd":
			return collectAdd(p);
		case "collectDelete":
			return collectDelete(p);
		case "collectList":
			return collectList(p);
		case "shoppingcart":
			return shoppingcart(p);
		case "shoppingcartAddOrModity":
			return shoppingcartAddOrModity(p);
		case "shoppingcartAddOrModity_detail":
			return shoppingcartAddDetail(p);
		case "shoppingcartDelete":
			return shoppingcartDelete(p);
		case "commodityCommentList":
			return commodityCommentList(p);
		case "commodityCommentAdd":
			return commodityCommentAdd(p);
		case "couponList":
			return couponList();
		case "couponReceive":
			return couponReceive(p);
		case "coupon_myList":
			return couponMyList(p);
		case "userOrderAdd":
			return userOrderAdd(p);
		case "userOrderList":
			return userOrderList(p);
		case "userOrderShipment":
			return userOrderShipment(p);
		case "informationList":
			return informationList(p);
		case "informationDetail":
			return informationDetail(p);
		case "articleSchoolList":
			return articleSchoolList(p);
		case "article_NutritionalDetail":
			return articleDetail(p);
		case "babyVote_myHistroy":
			return babyVoteHistory(p);
		case "babyVote":
			return babyVote(p);
		case "babyDetailInfo":
			return babyDetailInfo(p);
		default:
			return fail("-1", "未知的方法: " + m);
		}
	}

	// ---- users

	private JsonObject getVerifycode(P p) {
		String phone = p.v("phoneNum");
		if (!phone.matches("\\d{11}")) {
			return fail("-1", "手机号不正确");
		}
		boolean known = first("users", "mobile", phone) != null;
		if ("1".equals(p.v("type")) && known) {
			return fail("-2", "该手机号已经被注册");
		}
		if ("2".equals(p.v("type")) && !known) {
			return fail("-3", "该手机号未注册");
		}
		String code = String.format("%06d", random.nextInt(1_000_000));
		codes.put(phone, code);
		codeTimes.put(phone, System.currentTimeMillis());
		System.out.println("verification code for " + phone + ": " + code);
		return ok("验证码已发送");
	}

	/** null when the code is right (it is then used up), else the reply: wrong (with the caller's code) or expired (-6). */
	private JsonObject checkCode(String phone, String code, String wrong) {
		if (!code.equals(codes.get(phone))) {
			return fail(wrong, "验证码不正确");
		}
		if (System.currentTimeMillis() - codeTimes.get(phone) > CODE_LIFE) {
			return fail("-6", "验证码已过期");
		}
		codes.remove(phone);
		codeTimes.remove(phone);
		return null;
	}

	private JsonObject userRegistered(P p) {
		String phone = p.v("phoneNum");
		if (first("users", "mobile", phone) != null) {
			return fail("-2", "该手机号已经被注册");
		}
		JsonObject refused = checkCode(phone, p.v("verificationCode"), "-5");
		if (refused != null) {
			return refused;
		}
		db.getAsJsonArray("users").add(obj("userId", next("users", "userId"), "mobile", phone, "password", p.v("loginPwd"),
				"nickname", "用户" + phone.substring(7), "email", "", "actualName", "", "userImg", "/img/avatar.png"));
		return ok("注册成功");
	}

	private JsonObject userLogin(P p) {
		JsonObject u = first("users", "mobile", p.v("phoneNum"), "password", p.v("loginPwd"));
		if (u == null) {
			return fail("-1", "用户名或密码错误");
		}
		JsonObject r = ok("登录成功");
		r.add("userInfo", pick(u, "userId", "mobile", "nickname", "email", "actualName", "userImg"));
		return r;
	}

	private JsonObject findPassword(P p) {
		String phone = p.v("phoneNum");
		JsonObject u = first("users", "mobile", phone);
		if (u == null) {
			return fail("-3", "该手机号未注册");
		}
		JsonObject refused = checkCode(phone, p.v("verificationCode"), "2");
		if (refused != null) {
			return refused;
		}
		u.addProperty("password", p.v("newPwd"));
		JsonObject r = ok("密码修改成功");
		r.addProperty("code", "0");
		return r;
	}

	private JsonObject modifyPwd(P p) {
		JsonObject u = first("users", "mobile", p.v("phoneNum"));
		if (!s(u, "password").equals(p.v("oldPwd"))) {
			return fail("-1", "原密码不正确");
		}
		u.addProperty("password", p.v("newPwd"));
		return ok("密码修改成功");
	}

	private JsonObject userInfoEdit(P p) {
		String key;
		switch (p.v("type")) {
		case "昵称":
			key = "nickname";
			break;
		case "真实姓名":
			key = "actualName";
			break;
		default:
			key = "email";
			break;
		}
		user(p).addProperty(key, p.v("value"));
		return ok("修改成功");
	}

	private JsonObject upload(Map<String, byte[]> parts) {
		String userId = new String(parts.get("userId"), UTF_8);
		String path = "/upload/u" + userId + "_" + (++uploadCount) + ".png";
		uploads.put(path, parts.get("file"));
		first("users", "userId", userId).addProperty("userImg", path);
		return ok("上传成功");
	}

	private JsonObject feedback(P p) {
		db.getAsJsonArray("feedback").add(obj("contact", p.v("contact"), "opinion", p.v("opinion")));
		return ok("提交成功");
	}

	// ---- addresses

	private JsonObject userAddressList(P p) {
		List<JsonObject> l = where("addresses", "userId", p.v("userId"));
		l.sort(Comparator.comparing((JsonObject a) -> !"1".equals(s(a, "isDefault"))).thenComparing(a -> Integer.parseInt(s(a, "id"))));
		JsonObject r = ok("");
		r.add("list_address", rows(l, "id", "isDefault", "name", "phoneNum", "address"));
		return r;
	}

	private JsonObject userAddressAddOrModify(P p) {
		JsonObject a;
		if (p.v("addressId").isEmpty()) {
			a = obj("id", next("addresses", "id"), "userId", p.v("userId"));
			db.getAsJsonArray("addresses").add(a);
		} else {
			a = first("addresses", "id", p.v("addressId"));
		}
		a.addProperty("name", p.v("name"));
		a.addProperty("phoneNum", p.v("phoneNum"));
		a.addProperty("address", p.v("address"));
		boolean def = "默认".equals(p.v("isDefault"));
		if (def) {
			for (JsonObject o : where("addresses", "userId", p.v("userId"))) {
				o.addProperty("isDefault", "0");
			}
		}
		a.addProperty("isDefault", def ? "1" : "0");
		return ok("保存成功");
	}

	private JsonObject userAddressDelete(P p) {
		removeIf("addresses", a -> s(a, "id").equals(p.v("addressId")));
		return ok("删除成功");
	}

	// ---- goods

	private JsonObject homePage(P p) {
		JsonArray btns = new JsonArray();
		for (int i = 0; i < HOME_BTNS.length; i++) {
			btns.add(obj("name", HOME_BTNS[i], "imgUrl", "/img/btn" + (i + 1) + ".png"));
		}
		JsonObject r = ok("");
		r.add("list_homeBtn", btns);
		r.add("list_commodity", rows(where("goods", "hot", "1"), "commodityId", "imgUrl", "name", "price"));
		r.add("babyShow", pick(all("babyShows").get(0), "babyShowId", "title", "addTime", "introductions"));
		return r;
	}

	private JsonObject commodityList(P p) {
		String key = p.v("searchKey"), plant = p.v("plant"), cat = p.v("category"), phase = p.v("phase");
		boolean phased = plant.equals("1") || plant.equals("2");
		TreeSet<Integer> phases = new TreeSet<>();
		for (JsonObject g : where("goods", "plant", plant)) {
			if (!s(g, "phase").isEmpty()) {
				phases.add(Integer.parseInt(s(g, "phase")));
			}
		}
		if (phased && phase.isEmpty()) {
			phase = String.valueOf(phases.last());
		}
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject g : all("goods")) {
			if (s(g, "name").contains(key) && (plant.isEmpty() || plant.equals(s(g, "plant")))
					&& (cat.isEmpty() || cat.equals("0") || cat.equals(s(g, "categoryId"))) && (!phased || phase.equals(s(g, "phase")))) {
				l.add(g);
			}
		}
		JsonObject r = ok("");
		r.addProperty("imgUrl", "/img/header" + plant + ".png");
		r.addProperty("phaseCount", phased ? String.valueOf(phases.size()) : "");
		JsonArray cats = new JsonArray();
		cats.add(obj("categoryId", "0", "name", "全部"));
		for (JsonObject c : all("categories")) {
			cats.add(pick(c, "categoryId", "name"));
		}
		r.add("list_category", cats);
		r.add("list_commodity", rows(page(l, p), "commodityId", "imgUrl", "title", "name", "price", "description5"));
		return r;
	}

	private JsonObject commodityDetail(P p) {
		JsonObject g = first("goods", "commodityId", p.v("commodityId"));
		if (g == null) {
			return fail("-1", "商品不存在");
		}
		JsonObject c = first("collects", "userId", p.v("userId"), "commodityId", p.v("commodityId"));
		JsonObject r = ok("");
		r.addProperty("isCollect", c == null ? "" : "已收藏");
		r.addProperty("collectId", s(c, "collectId"));
		r.add("commodityDetail", pick(g, "name", "price", "imgUrl", "shippingCosts", "description1", "description2", "description3",
				"description4"));
		return r;
	}

	// ---- collects

	private JsonObject collectAdd(P p) {
		List<String> ids = new ArrayList<>();
		for (String cid : p.v("commodityIds").split(",")) {
			JsonObject c = first("collects", "userId", p.v("userId"), "commodityId", cid);
			if (c == null) {
				c = obj("collectId", next("collects", "collectId"), "userId", p.v("userId"), "commodityId", cid);
				db.getAsJsonArray("collects").add(c);
			}
			ids.add(s(c, "collectId"));
		}
		JsonObject r = ok("收藏成功");
		r.addProperty("collectId", String.join(",", ids));
		return r;
	}

	private JsonObject collectDelete(P p) {
		List<String> ids = Arrays.asList(p.v("collectId").split(","));
		if (!removeIf("collects", c -> s(c, "userId").equals(p.v("userId")) && ids.contains(s(c, "collectId")))) {
			return fail("-1", "收藏不存在");
		}
		return ok("已取消收藏");
	}

	private JsonObject collectList(P p) {
		List<JsonObject> l = where("collects", "userId", p.v("userId"));
		l.sort(Comparator.comparing((JsonObject c) -> Integer.parseInt(s(c, "collectId"))).reversed());
		JsonArray a = new JsonArray();
		for (JsonObject c : page(l, p)) {
			JsonObject row = pick(first("goods", "commodityId", s(c, "commodityId")), "commodityId", "imgUrl", "name", "price");
			row.addProperty("collectId", s(c, "collectId"));
			a.add(row);
		}
		JsonObject r = ok("");
		r.add("list_commodity", a);
		return r;
	}

	// ---- shopping cart

	private JsonObject shoppingcart(P p) {
		if (user(p) == null) {
			return fail("-1", "请先登录");
		}
		JsonArray a = new JsonArray();
		for (JsonObject c : where("carts", "userId", p.v("userId"))) {
			JsonObject row = pick(first("goods", "commodityId", s(c, "commodityId")), "commodityId", "imgUrl", "name", "price", "shippingCosts");
			row.addProperty("shoppingcartId", s(c, "shoppingcartId"));
			row.addProperty("quantity", s(c, "quantity"));
			a.add(row);
		}
		JsonObject r = ok("");
		r.add("list_commodity", a);
		return r;
	}

	private void addToCart(String userId, String commodityId, String quantity) {
		JsonObject c = first("carts", "userId", userId, "commodityId", commodityId);
		if (c == null) {
			db.getAsJsonArray("carts").add(obj("shoppingcartId", next("carts", "shoppingcartId"), "userId", userId,
					"commodityId", commodityId, "quantity", quantity));
		} else {
			c.addProperty("quantity", String.valueOf(Integer.parseInt(s(c, "quantity")) + Integer.parseInt(quantity)));
		}
	}

	private JsonObject shoppingcartAddOrModity(P p) {
		if (p.v("shoppingcartId").isEmpty()) {
			String[] ids = p.v("commodityIds").split(",");
			for (String cid : ids) {
				if (first("goods", "commodityId", cid) == null) {
					return fail("-1", "商品不存在");
				}
			}
			for (String cid : ids) {
				addToCart(p.v("userId"), cid, p.v("quantity"));
			}
			return ok("已加入购物车");
		}
		first("carts", "shoppingcartId", p.v("shoppingcartId")).addProperty("quantity", p.v("quantity"));
		return ok("修改成功");
	}

	private JsonObject shoppingcartAddDetail(P p) {
		addToCart(p.v("userId"), p.v("commodityId"), p.v("quantity"));
		return ok("已加入购物车");
	}

	private JsonObject shoppingcartDelete(P p) {
		List<String> ids = Arrays.asList(p.v("shoppingcartIds").split(","));
		removeIf("carts", c -> ids.contains(s(c, "shoppingcartId")));
		return ok("删除成功");
	}

	// ---- comments

	private JsonObject commodityCommentList(P p) {
		List<JsonObject> l = where("comments", "commodityId", p.v("commodityId"));
		l.sort(Comparator.comparing((JsonObject c) -> s(c, "date")).thenComparing(c -> Integer.parseInt(s(c, "commentId"))).reversed());
		JsonObject r = ok("");
		r.add("list_commodityComment", rows(page(l, p), "commodityId", "userImg", "name", "content", "date"));
		return r;
	}

	private JsonObject commodityCommentAdd(P p) {
		JsonObject o = first("orders", "orderCode", p.v("orderCode"));
		if (!"待评价".equals(s(o, "orderStatus"))) {
			return fail("-1", "该订单不能评价");
		}
		JsonObject u = user(p);
		for (JsonElement e : JsonParser.parseString(p.v("commentJson")).getAsJsonArray()) {
			JsonObject c = e.getAsJsonObject();
			db.getAsJsonArray("comments").add(obj("commentId", next("comments", "commentId"), "commodityId", s(c, "commodityId"),
					"name", s(u, "nickname"), "userImg", s(u, "userImg"), "content", s(c, "comment"), "date", now().substring(0, 16)));
		}
		o.addProperty("orderStatus", "已完成");
		return ok("评论成功");
	}

	// ---- coupons

	private static boolean expired(JsonObject coupon) {
		return LocalDate.parse(s(coupon, "expireDate")).isBefore(LocalDate.now());
	}

	private JsonObject couponList() {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject c : all("coupons")) {
			if (!expired(c)) {
				l.add(c);
			}
		}
		JsonObject r = ok("");
		r.add("list_coupon", rows(l, "couponId", "price", "expireDate", "description", "title"));
		return r;
	}

	private JsonObject couponReceive(P p) {
		if (first("coupons", "couponId", p.v("couponId")) == null) {
			return fail("-1", "优惠券不存在");
		}
		if (first("userCoupons", "userId", p.v("userId"), "couponId", p.v("couponId")) != null) {
			return fail("-1", "您已领取过该优惠券");
		}
		db.getAsJsonArray("userCoupons").add(obj("userCouponId", next("userCoupons", "userCouponId"), "userId", p.v("userId"),
				"couponId", p.v("couponId"), "used", "0"));
		return ok("领取成功");
	}

	private JsonObject couponMyList(P p) {
		JsonArray a = new JsonArray();
		for (JsonObject uc : page(where("userCoupons", "userId", p.v("userId"), "used", "0"), p)) {
			JsonObject c = first("coupons", "couponId", s(uc, "couponId"));
			JsonObject row = pick(c, "limitPrice", "price", "expireDate", "description", "title");
			row.addProperty("userCouponId", s(uc, "userCouponId"));
			row.addProperty("isOutOfDate", expired(c) ? "已过期" : "未过期");
			a.add(row);
		}
		JsonObject r = ok("");
		r.add("list_coupon", a);
		return r;
	}

	// ---- orders

	private JsonObject userOrderAdd(P p) {
		JsonArray lines = new JsonArray();
		double total = 0;
		for (JsonElement e : JsonParser.parseString(p.v("commodityJson")).getAsJsonArray()) {
			JsonObject it = e.getAsJsonObject();
			JsonObject g = first("goods", "commodityId", s(it, "commodityId"));
			JsonObject line = pick(g, "commodityId", "imgUrl", "name", "price");
			line.addProperty("quantity", s(it, "quantity"));
			lines.add(line);
			total += Double.parseDouble(s(g, "price")) * Integer.parseInt(s(it, "quantity")) + Double.parseDouble(s(g, "shippingCosts"));
		}
		if (!p.v("userCouponId").isEmpty()) {
			JsonObject uc = first("userCoupons", "userCouponId", p.v("userCouponId"));
			JsonObject c = first("coupons", "couponId", s(uc, "couponId"));
			if (expired(c)) {
				return fail("-1", "优惠券已过期");
			}
			total -= Double.parseDouble(s(c, "price"));
			uc.addProperty("used", "1");
		}
		String code = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", ++orderCount);
		JsonObject o = obj("orderCode", code, "userId", p.v("userId"), "date", now(), "orderStatus", "待发货", "totalPrice", money(total));
		o.add("list_commodity", lines);
		db.getAsJsonArray("orders").add(o);
		return ok("下单成功");
	}

	private JsonObject userOrderList(P p) {
		String st = p.v("orderStatus");
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject o : where("orders", "userId", p.v("userId"))) {
			if (st.equals("全部") || st.equals(s(o, "orderStatus"))) {
				l.add(0, o);
			}
		}
		l.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).reversed());
		JsonArray a = new JsonArray();
		for (JsonObject o : page(l, p)) {
			JsonObject row = pick(o, "orderCode", "date", "orderStatus", "totalPrice");
			row.add("list_commodity", o.getAsJsonArray("list_commodity").deepCopy());
			a.add(row);
		}
		JsonObject r = ok("");
		r.add("list_order", a);
		return r;
	}

	private JsonObject userOrderShipment(P p) {
		JsonObject o = first("orders", "orderCode", p.v("orderCode"));
		JsonObject sh;
		if (o.has("shipment")) {
			sh = o.getAsJsonObject("shipment").deepCopy();
			List<JsonObject> data = new ArrayList<>();
			for (JsonElement e : sh.getAsJsonArray("data")) {
				data.add(e.getAsJsonObject());
			}
			data.sort(Comparator.comparing((JsonObject d) -> s(d, "time")).reversed());
			sh.add("data", rows(data, "context", "time"));
		} else {
			sh = obj("state", "暂无物流信息", "com", "", "nu", "");
		}
		JsonObject r = ok("");
		r.addProperty("imgUrl", "/img/shipment.png");
		r.add("shipment", sh);
		return r;
	}

	// ---- messages and articles

	private JsonObject informationList(P p) {
		List<JsonObject> l = all("infos");
		l.sort(Comparator.comparing((JsonObject i) -> s(i, "date")).reversed());
		JsonObject r = ok("");
		r.add("list_info", rows(page(l, p), "infoId", "title", "subTitle", "date"));
		return r;
	}

	private JsonObject informationDetail(P p) {
		JsonObject i = first("infos", "infoId", p.v("informationId"));
		if (i == null) {
			return fail("-1", "消息不存在");
		}
		JsonObject r = ok("");
		r.add("detail", pick(i, "title", "date", "content"));
		return r;
	}

	private JsonObject articleSchoolList(P p) {
		JsonArray imgs = new JsonArray();
		for (int i = 1; i <= 3; i++) {
			imgs.add(obj("imgUrl", "/img/carousel" + i + ".png"));
		}
		JsonObject r = ok("");
		r.add("list_imgUrl", imgs);
		r.add("list_article", rows(page(all("articles"), p), "articleId", "imgUrl", "title"));
		return r;
	}

	private JsonObject articleDetail(P p) {
		JsonObject r = ok("");
		r.add("articleNutritional", pick(first("articles", "articleId", p.v("articleId")), "title", "addTime", "content"));
		return r;
	}

	// ---- baby show

	private String canVote(String userId, String babyId) {
		return first("votes", "userId", userId, "babyId", babyId, "date", LocalDate.now().toString()) == null ? "可投票" : "已投票";
	}

	private JsonObject babyVoteHistory(P p) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject b : where("babies", "babyShowId", p.v("babyShowId"))) {
			if (first("votes", "userId", p.v("userId"), "babyId", s(b, "babyId")) != null) {
				l.add(b);
			}
		}
		l.sort(Comparator.comparing(b -> Integer.parseInt(s(b, "babyId"))));
		List<JsonObject> pg = page(l, p);
		if (pg.isEmpty()) {
			return fail("-4", "没有更多宝宝了");
		}
		JsonArray a = new JsonArray();
		for (JsonObject b : pg) {
			JsonObject row = pick(b, "babyId", "imgUrl", "code", "name", "votes");
			row.addProperty("canVote", canVote(p.v("userId"), s(b, "babyId")));
			a.add(row);
		}
		JsonObject r = ok("");
		r.add("list_babyInfo", a);
		return r;
	}

	private JsonObject babyVote(P p) {
		if (canVote(p.v("userId"), p.v("babyId")).equals("已投票")) {
			return fail("-1", "今天已经投过票了");
		}
		db.getAsJsonArray("votes").add(obj("userId", p.v("userId"), "babyId", p.v("babyId"), "date", LocalDate.now().toString()));
		JsonObject b = first("babies", "babyId", p.v("babyId"));
		b.addProperty("votes", b.get("votes").getAsInt() + 1);
		return ok("投票成功");
	}

	private JsonObject babyDetailInfo(P p) {
		JsonObject b = first("babies", "babyId", p.v("babyId"));
		b.addProperty("visit", b.get("visit").getAsInt() + 1);
		int ranking = 1;
		for (JsonObject o : where("babies", "babyShowId", s(b, "babyShowId"))) {
			if (o.get("votes").getAsInt() > b.get("votes").getAsInt()) {
				ranking++;
			}
		}
		JsonObject info = pick(b, "code", "name", "imgUrl", "votes", "visit", "message");
		info.addProperty("ranking", String.valueOf(ranking));
		info.addProperty("canVote", canVote(p.v("userId"), s(b, "babyId")));
		JsonObject r = ok("");
		r.add("babyInfo", info);
		return r;
	}

	// ---- helpers

	/** Request parameters; v(key) is "" when absent. */
	static class P extends HashMap<String, String> {
		String v(String k) {
			String s = get(k);
			return s == null ? "" : s;
		}
	}

	private static JsonObject ok(String content) {
		JsonObject r = new JsonObject();
		r.add("status", obj("code", "0", "content", content));
		return r;
	}

	private static JsonObject fail(String code, String content) {
		JsonObject r = new JsonObject();
		r.add("status", obj("code", code, "content", content));
		r.addProperty("code", code);
		r.addProperty("content", content);
		return r;
	}

	private JsonObject user(P p) {
		return first("users", "userId", p.v("userId"));
	}

	private static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.addProperty(kv[i], kv[i + 1]);
		}
		return o;
	}

	/** Value as text, "" when absent or null. */
	private static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) {
			o.addProperty(k, s(src, k));
		}
		return o;
	}

	private static JsonArray rows(List<JsonObject> l, String... keys) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l) {
			a.add(pick(o, keys));
		}
		return a;
	}

	private List<JsonObject> all(String coll) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : db.getAsJsonArray(coll)) {
			l.add(e.getAsJsonObject());
		}
		return l;
	}

	/** Rows of coll whose keys equal the given values (key, value, key, value...). */
	private List<JsonObject> where(String coll, String... kv) {
		List<JsonObject> l = new ArrayList<>();
		outer:
		for (JsonObject o : all(coll)) {
			for (int i = 0; i < kv.length; i += 2) {
				if (!s(o, kv[i]).equals(kv[i + 1])) {
					continue outer;
				}
			}
			l.add(o);
		}
		return l;
	}

	private JsonObject first(String coll, String... kv) {
		List<JsonObject> l = where(coll, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Removes the rows of coll that pass the test; true when any was removed. */
	private boolean removeIf(String coll, Predicate<JsonObject> test) {
		return db.getAsJsonArray(coll).asList().removeIf(e -> test.test(e.getAsJsonObject()));
	}

	/** Next numeric id of coll (one more than the largest seen). */
	private String next(String coll, String key) {
		int n = seq.computeIfAbsent(coll, c -> {
			int max = 0;
			for (JsonObject o : all(c)) {
				max = Math.max(max, Integer.parseInt(s(o, key)));
			}
			return max;
		}) + 1;
		seq.put(coll, n);
		return String.valueOf(n);
	}

	private static <T> List<T> page(List<T> l, P p) {
		int size = Integer.parseInt(p.v("pageSize")), from = Math.min(l.size(), (Integer.parseInt(p.v("pageIndex")) - 1) * size);
		return l.subList(from, Math.min(l.size(), from + size));
	}

	private static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}
}
