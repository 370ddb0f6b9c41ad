/*
 * Stand-in for the app's backend: stores, cart checkout and orders, group-purchase coupons,
 * points/rewards, and the web pages the app opens in a WebView. The payment gateway is a billing
 * service, so its stand-in never takes a payment: every payment stays unpaid.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

final class ShopApi {
	private ShopApi() { }

	static void register(StubServer s) throws Exception {
		// Neither the seed nor a seed file given as a setting can mark a payment paid; only a test changes that state.
		for (JSONObject p : s.list("payments")) p.put("paid", false);
		s.route(ShopApi::getStores, "store/get-stores.php");
		s.route(r -> {
			JSONObject st = r.s.find("stores", "id", r.i("storeid"));
			for (JSONObject x : r.s.list("stores")) if (r.has("productid") && findProduct(r.s, x.getInt("id"), r.i("productid")) != null) st = findProduct(r.s, x.getInt("id"), r.i("productid"));
			if (st == null) return st(-1);
			st.put("views", st.optInt("views") + 1);   // a store's or a product's view count
			return ok();
		}, "store/store-view.php");
		s.route(r -> {
			boolean store = r.i("productid") == 0;   // productid 0: the store itself
			if (store ? r.s.find("stores", "id", r.i("storeid")) == null : findProduct(r.s, r.i("storeid"), r.i("productid")) == null) return st(-1);
			toggleId(r.me, store ? "favorite_stores" : "favorite_products", store ? r.i("storeid") : r.i("productid"), r.i("fav") == 1);
			return ok();
		}, "store/favorite.php");
		s.route(ShopApi::orderProduct, "store/order-product.php");
		s.route(r -> {
			JSONObject p = r.s.find("payments", "id_payment", r.i("paymentid"));
			if (p == null || p.getInt("userid") != r.uid || p.getInt("storeid") != r.i("storeid")) return st(-2);
			return ok("paid", p.optBoolean("paid"));
		}, "store/check-payment.php");
		s.route(ShopApi::myPurchase, "store/my-purchase.php");
		s.route(ShopApi::customerOrders, "store/customer-orders.php");
		s.route(ShopApi::coupon, "store/gp-coupon.php");
		s.route(ShopApi::points, "wallet/leafpoints.php");
		s.openRoute(ShopApi::page, "payment-prepare.php", "payment-success.php", "payment-cancel.php", "calendar.php", "integration.php",
				"collab.php", "whoopie.php", "management.php", "report-nfc-tag.php", "forgot-password.php", "seasonpass-terms.php", "forms/submissions.php");
	}

	static double money(double v) { return Math.round(v * 100) / 100.0; }

	static JSONObject findProduct(StubServer s, int storeId, int productId) throws Exception {
		JSONObject st = s.find("stores", "id", storeId);
		if (st == null) return null;
		JSONArray p = st.getJSONArray("product");
		for (int i = 0; i < p.length(); i++) if (p.getJSONObject(i).getInt("id") == productId) return p.getJSONObject(i);
		return null;
	}

	static JSONObject ownerJson(StubServer s, int uid) throws Exception {
		JSONObject u = s.userJson(uid);
		return o("userid", uid, "name", u.getString("name"), "email", u.getString("email"), "md5", u.getString("md5"));
	}

	static JSONObject storeJson(Req r, JSONObject st) throws Exception {
		JSONObject o = r.s.fill("store", st);
		JSONArray products = new JSONArray(), src = st.getJSONArray("product");
		for (int i = 0; i < src.length(); i++)
			products.put(copy(src.getJSONObject(i)).put("favorite", ids(r.me, "favorite_products").contains(src.getJSONObject(i).getInt("id"))));
		o.put("product", products).put("favorite", ids(r.me, "favorite_stores").contains(st.getInt("id"))).put("loaded_all_products", true).put("owner", ownerJson(r.s, st.getInt("ownerid")));
		// Where the store delivers to this customer: the address of the customer's last delivery order here, else the one in the profile.
		String last = null;
		for (JSONObject od : r.s.list("orders"))
			if (od.getInt("userid") == r.uid && od.getInt("storeid") == st.getInt("id") && od.optString("deliveryaddress").startsWith("{")) last = od.getString("deliveryaddress");
		JSONObject city = r.s.find("cities", "id_city", r.me.optInt("id_city")), state = r.s.find("states", "id_state", r.me.optInt("id_state"));
		o.put("customer_address", last != null ? new JSONObject(last) : o("name", r.me.optString("legalname", r.me.getString("name")), "phone", r.me.optString("phonenumber"), "street", r.me.optString("address1"),
				"area", "", "city", city == null ? "" : city.getString("city_name"), "id_city", r.me.optInt("id_city"),
				"state", state == null ? "" : state.getString("state_name"), "id_state", r.me.optInt("id_state")));
		o.remove("ownerid");
		o.remove("views");
		return o;
	}

	static Object getStores(Req r) throws Exception {
		StubServer s = r.s;
		int points = r.me.optInt("leafpoints");
		if (r.has("storeid")) {
			JSONObject st = s.find("stores", "id", r.i("storeid"));
			return st == null ? st(-2) : ok("store", new JSONArray().put(storeJson(r, st)), "myleafpoints", points);
		}
		List<JSONObject> all = s.list("stores");
		// Near me: the phone's position, else the last one it saved; without either, an address must be on file.
		double lat = r.has("lat") ? r.d("lat") : r.me.optDouble("lat", 0), lng = r.has("lat") ? r.d("lng") : r.me.optDouble("lng", 0);
		if (lat == 0 && lng == 0 && r.me.optString("address1").isEmpty()) return st(-2);
		if (lat != 0 || lng != 0) all.sort((a, b) -> Double.compare(UserApi.dist(lat, lng, a), UserApi.dist(lat, lng, b)));
		int page = Math.max(1, r.i("page")), per = Math.max(1, r.has("itemsperpage") ? r.i("itemsperpage") : 20);
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) out.put(storeJson(r, all.get(i)));
		Map<Integer, JSONObject> cats = new LinkedHashMap<>();
		for (JSONObject st : all) cats.put(st.getInt("catid"), o("id", st.getInt("catid"), "name", st.getString("catname"), "transkey", st.getString("catname_transkey")));
		return ok("store", out, "myleafpoints", points, "hasnextpage", all.size() > page * per, "category", new JSONArray(cats.values()));
	}

	/** Closed when opening hours are given (Monday first, each day a list of {start,end}) and the time is in none of today's. */
	static boolean closed(JSONObject st) throws Exception {
		JSONArray hours = st.optJSONArray("openinghours");
		if (hours == null || hours.length() < 7) return false;
		Calendar c = Calendar.getInstance();
		JSONArray day = hours.getJSONArray((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		for (int i = 0; i < day.length(); i++) {
			int start = ResidentApi.hm(day.getJSONObject(i).getString("start")), end = ResidentApi.hm(day.getJSONObject(i).getString("end"));
			if (start <= now && now <= end || end < start && (now >= start || now <= end)) return false;   // an end before the start: open past midnight
		}
		return true;
	}

	/** The store's zone for a delivery address: the zone of its city, else the one (without a city) covering its state. */
	static JSONObject zone(JSONObject st, String address) throws Exception {
		JSONObject a = new JSONObject(address.isEmpty() ? "{}" : address), whole = null;
		for (JSONObject z : items(st, "deliverylocations")) {
			if (z.optInt("id_city") > 0 && z.optInt("id_city") == a.optInt("id_city")) return z;
			if (z.optString("city").isEmpty() && z.optInt("id_state") == a.optInt("id_state")) whole = z;
		}
		return whole;
	}

	/** The zone's cost for an order of this amount: the range with the highest threshold it reaches. */
	static double deliveryCost(JSONObject zone, double amount) throws Exception {
		double cost = 0, reached = -1;
		for (JSONObject t : items(zone, "costranges"))
			if (t.getDouble("threshold") <= amount && t.getDouble("threshold") > reached) { reached = t.getDouble("threshold"); cost = t.getDouble("cost"); }
		return cost;
	}

	/** The entry of the store's list (arrival slots, pickup companies) with this id, or null. */
	static JSONObject item(JSONObject st, String key, String idField, int id) throws Exception {
		for (JSONObject x : items(st, key)) if (x.getInt(idField) == id) return x;
		return null;
	}

	static boolean delivers(String method) { return method.equals("delivery") || method.equals("cashondelivery"); }

	static Object orderProduct(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject st = s.find("stores", "id", r.i("storeid"));
		if (st == null) return st(-3);
		if (closed(st) && !st.optBoolean("alloworder_whenclosed", true)) return st(-2);
		JSONArray cart = new JSONArray(r.has("cart") ? r.s("cart") : "[]");
		if (cart.length() == 0) return st(-1, "error", "The cart is empty.");
		Map<String, JSONArray> byMethod = new LinkedHashMap<>();
		double total = 0;
		int pointsUsed = 0;
		for (int i = 0; i < cart.length(); i++) {
			JSONObject c = cart.getJSONObject(i);
			JSONObject p = findProduct(s, st.getInt("id"), c.getInt("productid"));
			if (p == null || c.getInt("quantity") < 1 || c.getInt("quantity") > p.optInt("stockquantity", Integer.MAX_VALUE)) return st(-3);
			double unit = p.getDouble("discountedprice");
			JSONArray attrs = new JSONArray(), chosen = c.optJSONArray("attributes") == null ? new JSONArray() : c.getJSONArray("attributes");
			for (int k = 0; k < chosen.length(); k++) {
				JSONArray pa = p.optJSONArray("attributes");
				JSONObject a = null;
				if (pa != null) for (int j = 0; j < pa.length(); j++) if (pa.getJSONObject(j).getInt("id_attribute") == chosen.getInt(k)) a = pa.getJSONObject(j);
				if (a == null) return st(-3);
				attrs.put(o("id_attribute", a.getInt("id_attribute"), "attribute_price", a.getDouble("attribute_price"), "name", a.getString("name"), "price", a.getDouble("attribute_price")));
				unit += a.getDouble("attribute_price");
			}
			int pts = Math.min(c.optInt("leafpoints"), p.optInt("maxleafpoints") * c.getInt("quantity"));   // points per unit times quantity
			pointsUsed += pts;
			double value = st.optInt("leafpointsvalue") > 0 ? money(pts / (double) st.getInt("leafpointsvalue")) : 0;   // leafpointsvalue: points per currency unit
			double line = money(unit * c.getInt("quantity") - value);
			total += line;
			String method = c.optString("deliverymethod", "pickup");
			byMethod.computeIfAbsent(method, k -> new JSONArray()).put(o("id_product", p.getInt("id"), "name", p.getString("name"),
					"unit_price", unit, "discount", money(p.getDouble("normalprice") - p.getDouble("discountedprice")), "quantity", c.getInt("quantity"),
					"leaf_points", pts, "attributes", attrs, "price", line, "unitprice_beforediscount", p.getDouble("normalprice"),
					"photo", p.optString("photos").replaceAll(",.*", ""), "leafpoints", pts,
					"totaldiscount", money((p.getDouble("normalprice") - p.getDouble("discountedprice")) * c.getInt("quantity") + value)));
		}
		if (pointsUsed > r.me.optInt("leafpoints")) return st(-1, "error", "Not enough points.");
		// Delivery groups cost what the zone of the address asks for their amount.
		JSONObject zone = zone(st, r.s("deliveryaddress"));
		Map<String, Double> cost = new LinkedHashMap<>(), groupTotal = new LinkedHashMap<>();
		for (Map.Entry<String, JSONArray> e : byMethod.entrySet()) {
			double t = 0;
			for (int i = 0; i < e.getValue().length(); i++) t += e.getValue().getJSONObject(i).getDouble("price");
			cost.put(e.getKey(), delivers(e.getKey()) ? deliveryCost(zone, t) : 0);
			groupTotal.put(e.getKey(), t + cost.get(e.getKey()));
			total += cost.get(e.getKey());
		}
		String mode = r.s("mode");
		if (mode.equals("review")) {
			JSONArray orders = new JSONArray();
			for (Map.Entry<String, JSONArray> e : byMethod.entrySet()) {
				int pts = 0;
				for (int i = 0; i < e.getValue().length(); i++) pts += e.getValue().getJSONObject(i).getInt("leaf_points");
				orders.put(o("delivery_method", e.getKey(), "document_status", 0, "leaf_points_used", pts,
						"delivery_cost_by_location", delivers(e.getKey()) && zone != null, "delivery_cost_by_weight", false, "delivery_weight", 0, "delivery_weight_cost", 0,
						"delivery_location_cost", cost.get(e.getKey()), "total_price", money(groupTotal.get(e.getKey())), "items", e.getValue()));
			}
			return ok("company_name", st.getString("name"), "currency_name", st.getString("currency"), "currency_code", st.optString("currency_code", st.getString("currency")),
					"total_price", money(total), "total_delivery_weight", 0, "total_online_payment", st.optBoolean("acceptonlinepayment") ? money(total) : 0,
					"free_delivery", !cost.values().stream().anyMatch(c -> c > 0), "amount_until_free_delivery", 0, "orders", orders);
		}
		if (mode.equals("getpaymentid")) {
			int id = s.id();
			s.arr("payments").put(o("id_payment", id, "userid", r.uid, "storeid", st.getInt("id"), "amount", money(total), "paid", false));
			return ok("id_payment", id);
		}
		JSONObject pay = null;
		if (r.has("paid")) {
			pay = s.find("payments", "id_payment", r.i("paymentid"));
			if (pay == null || !pay.optBoolean("paid")) return st(-1, "error", "The payment was not received.");
		}
		JSONArray created = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byMethod.entrySet()) {
			int id = s.id();
			for (int i = 0; i < e.getValue().length(); i++) {
				JSONObject it = e.getValue().getJSONObject(i);
				JSONObject p = findProduct(s, st.getInt("id"), it.getInt("id_product"));
				if (p.has("stockquantity")) p.put("stockquantity", p.getInt("stockquantity") - it.getInt("quantity"));
			}
			s.arr("orders").put(o("orderid", id, "storeid", st.getInt("id"), "userid", r.uid, "date", now(),
					"items", e.getValue(), "totalprice", money(groupTotal.get(e.getKey())), "deliverymethod", e.getKey(), "remark", r.s("remark"),
					"pickuptime", r.s("pickuptime"), "deliveryaddress", r.s("deliveryaddress"), "documentnumber", "SO-" + id,
					"orderstatus", "in process", "timestamp", System.currentTimeMillis() / 1000, "deliverylocationcost", cost.get(e.getKey()),
					"deliveryarrivaloptionid", r.i("deliveryarrivaloptionid"), "communitypickuparrivaloptionid", r.i("communitypickuparrivaloptionid"),
					"communitypickupcompanyid", r.i("communitypickupcompanyid"),
					"paid", pay != null, "paiddate", pay == null ? "" : pay.optString("paiddate", now())));
			created.put(o("orderid", id, "documentnumber", "SO-" + id));
		}
		if (pointsUsed > 0) {
			r.me.put("leafpoints", r.me.optInt("leafpoints") - pointsUsed);
			s.arr("points_history").put(o("id_points_transaction", s.id(), "userid", r.uid, "reason", "Used at " + st.getString("name"),
					"transaction_value", -pointsUsed, "entry_date", now(), "erp_id_order", created.getJSONObject(0).getInt("orderid"), "erp_id_company", st.getInt("id")));
		}
		return ok("neworders", created);
	}

	static JSONObject orderJson(StubServer s, JSONObject o) throws Exception {
		JSONObject st = s.find("stores", "id", o.getInt("storeid"));
		double sub = 0, disc = 0;
		int pts = 0;
		JSONArray items = o.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			sub += items.getJSONObject(i).getDouble("unitprice_beforediscount") * items.getJSONObject(i).getInt("quantity");
			disc += items.getJSONObject(i).getDouble("totaldiscount");
			pts += items.getJSONObject(i).getInt("leafpoints");
		}
		JSONObject company = item(st, "communitypickuplocations", "companyid", o.optInt("communitypickupcompanyid"));
		return copy(o).put("type", "storeorder").put("storename", st.getString("name")).put("currency", st.getString("currency"))
				.put("subtotal", money(sub)).put("totaldiscount", money(disc)).put("totaltax", 0).put("deliverytrackingurl", "")
				.put("starttime", "").put("endtime", "").put("leafpoints", pts).put("deliveryweightcost", 0)
				.put("communitypickupcompany", company == null ? "" : company.getString("companyname")).put("deliverylocationcost", o.optDouble("deliverylocationcost", 0))
				.put("deliveryarrivaltime", item(st, "deliveryarrivaloptions", "optionid", o.optInt("deliveryarrivaloptionid")))
				.put("communitypickuparrivaltime", item(st, "deliveryarrivaloptions", "optionid", o.optInt("communitypickuparrivaloptionid")))
				.put("deliveryaddress", addressText(o.optString("deliveryaddress")))
				.put("orderuser", ownerJson(s, o.getInt("userid"))).put("storeowner", ownerJson(s, st.getInt("ownerid")))
				.put("splittedorders", new JSONArray()).put("storephotos", st.getString("photos"));
	}

	/** A delivery address sent as JSON, in lines as the app shows it: name (phone), street, area, city, state. */
	static String addressText(String json) throws Exception {
		if (!json.startsWith("{")) return json;
		JSONObject a = new JSONObject(json);
		StringBuilder sb = new StringBuilder(a.optString("name") + (a.optString("phone").isEmpty() ? "" : " (" + a.optString("phone") + ")"));
		for (String k : new String[]{"street", "area", "city", "state"}) if (!a.optString(k).isEmpty()) sb.append("\n").append(a.optString(k));
		return sb.toString();
	}

	/** Newest first, items older than lastloadedtimestamp (0 = from the newest). */
	static JSONObject page(List<JSONObject> rows, long before, int per, String key) throws Exception {
		rows.sort((a, b) -> Long.compare(b.optLong("timestamp"), a.optLong("timestamp")));
		JSONArray out = new JSONArray();
		long last = before;
		int n = 0;
		boolean more = false;
		for (JSONObject o : rows) {
			if (before > 0 && o.optLong("timestamp") >= before) continue;
			if (n == per) { more = true; break; }
			out.put(o);
			last = o.optLong("timestamp");
			n++;
		}
		return ok(key, out, "lastloadedtimestamp", last, "hasmore", more);
	}

	static Object myPurchase(Req r) throws Exception {
		StubServer s = r.s;
		if (r.has("rate")) {
			for (JSONObject c : s.list("coupons")) {
				JSONArray h = c.getJSONArray("usedhistory");
				for (int i = 0; i < h.length(); i++)
					if (h.getJSONObject(i).getInt("transactionid") == r.i("transactionid") && h.getJSONObject(i).getInt("userid") == r.uid) {
						if (r.i("rate") < 1 || r.i("rate") > 5) return st(-1);
						h.getJSONObject(i).put("rating", r.i("rate"));
						return ok();
					}
			}
			return st(-2);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject o : s.list("orders")) if (o.getInt("userid") == r.uid) rows.add(orderJson(s, o));
		for (JSONObject c : s.list("coupons"))
			if (c.getJSONObject("couponowner").getInt("userid") == r.uid) {
				JSONObject st = s.find("stores", "id", c.getInt("storeid"));
				// The buyer's own coupon: the store's side of it (no couponowner), so the buyer can rate the uses.
				JSONObject mine = couponJson(r, c);
				mine.remove("couponowner");
				rows.add(mine.put("type", "gpcoupon").put("storephotos", st.getString("photos")).put("timestamp", ResidentApi.epoch(c.getString("date"))));
			}
		return page(rows, Long.parseLong("0" + r.s("lastloadedtimestamp").replaceAll("[^0-9]", "")), Math.max(1, r.i("itemsperpage")), "purchase");
	}

	static Object customerOrders(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject st = s.find("stores", "id", r.i("storeid"));
		if (st == null) return st(-1);
		boolean owner = r.s("mode").equals("storeowner");
		if (owner && st.getInt("ownerid") != r.uid) return st(-3);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject o : s.list("orders"))
			if (o.getInt("storeid") == st.getInt("id") && (owner || o.getInt("userid") == r.uid) && (!r.has("orderid") || o.getInt("orderid") == r.i("orderid")))
				rows.add(orderJson(s, o));
		return page(rows, Long.parseLong("0" + r.s("lastloadedtimestamp").replaceAll("[^0-9]", "")), Math.max(1, r.has("itemsperpage") ? r.i("itemsperpage") : 30), "orders")
				.put("storename", st.getString("name")).put("currency", st.getString("currency"));
	}

	static JSONObject couponJson(Req r, JSONObject c) throws Exception {
		JSONObject st = r.s.find("stores", "id", c.getInt("storeid"));
		int used = 0;
		JSONArray h = c.getJSONArray("usedhistory");
		for (int i = 0; i < h.length(); i++) used += h.getJSONObject(i).getInt("quantity");
		return copy(c).put("couponowner", ownerJson(r.s, c.getJSONObject("couponowner").getInt("userid"))).put("storeowner", ownerJson(r.s, st.getInt("ownerid")))
				.put("currency", st.getString("currency")).put("remaining", c.getInt("quantity") - used);
	}

	static Object coupon(Req r) throws Exception {
		JSONObject c = r.s.find("coupons", "couponid", r.i("couponid"));
		if (c == null) return st(-2);
		boolean mine = c.getJSONObject("couponowner").getInt("userid") == r.uid;
		JSONObject st = r.s.find("stores", "id", c.getInt("storeid"));
		if (!mine && st.getInt("ownerid") != r.uid) return st(-3);
		if (r.s("action").equals("use")) {
			int left = couponJson(r, c).getInt("remaining");
			if (r.i("qty") < 1 || r.i("qty") > left) return st(-2, "error", "Only " + left + " left.");
			c.getJSONArray("usedhistory").put(o("transactionid", r.s.id(), "userid", c.getJSONObject("couponowner").getInt("userid"),
					"quantity", r.i("qty"), "rating", 0, "date", now()));
		}
		return merge(ok(), couponJson(r, c));
	}

	static Object points(Req r) throws Exception {
		int per = Math.max(1, r.has("itemsperpage") ? r.i("itemsperpage") : 20);
		boolean checklist = r.s("mode").equals("checklist");
		String list = checklist ? "reward_events" : "points_history", id = checklist ? "id_points_reward_event" : "id_points_transaction";
		int after = checklist ? r.i("lasteventid") : r.i("lasttransactionid");
		JSONArray out = new JSONArray();
		int total = 0;
		List<JSONObject> rows = r.s.list(list);
		rows.sort((a, b) -> b.optInt(id) - a.optInt(id));   // newest first; the app pages with the smallest id it has
		for (JSONObject o : rows) {
			if (!checklist && o.getInt("userid") != r.uid) continue;
			if (after > 0 && o.getInt(id) >= after) continue;
			total++;
			if (out.length() < per) {
				JSONObject x = copy(o);
				x.remove("userid");
				if (checklist) x.put("unlocked", ids(o, "unlocked_by").contains(r.uid)).remove("unlocked_by");
				out.put(x);
			}
		}
		return ok(checklist ? "checklist" : "history", out, "hasmore", total > per, "myleafpoints", r.me.optInt("leafpoints"));
	}

	// ---- web pages ----

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static Object page(Req r) throws Exception {
		StubServer s = r.s;
		Integer uid = s.sessions.get(r.s("sessionid"));
		JSONObject me = uid == null ? null : s.user(uid);
		String who = me == null ? "" : "<p>Signed in as " + esc(me.getString("name")) + ".</p>";
		switch (r.path) {
			case "payment-prepare.php":
				return Raw.html("<h3>Payment</h3><p>No payment service is connected to this server, so nothing can be paid here. "
						+ "The " + esc(r.s("type").equals("facility") ? "booking" : "order") + " stays unpaid.</p><a href='" + s.url("payment-cancel.php") + "'>Back</a>");
			case "payment-success.php":
			case "payment-cancel.php":
				return Raw.html("<p>Payment closed.</p>");
			case "calendar.php": {
				JSONObject f = s.find("facilities", "itemid", r.i("facid"));
				String d = ResidentApi.isoDate(r.s("selecteddate"));
				if (f == null || d == null) return Raw.html("<p>Unknown facility or date.</p>");
				StringBuilder sb = new StringBuilder("<h3>" + esc(f.getString("eqpname")) + " - " + d + "</h3><ul>");
				for (JSONObject b : ResidentApi.bookingsOn(s, f, d)) {
					JSONArray sl = b.getJSONArray("slots");
					for (int i = 0; i < sl.length(); i++)
						sb.append("<li>").append(ResidentApi.hms(sl.getJSONObject(i).getInt("start")), 0, 5).append(" - ")
								.append(ResidentApi.hms(sl.getJSONObject(i).getInt("end")), 0, 5).append(" booked</li>");
				}
				return Raw.html(sb.append("</ul>").toString());
			}
			case "seasonpass-terms.php":
				return Raw.html("<h3>Season pass terms</h3><p>" + esc(s.group(r.i("id_group")) == null ? "" : s.group(r.i("id_group")).optString("season_pass_terms")) + "</p>");
			case "report-nfc-tag.php":
			case "forgot-password.php":
				if (r.p.size() > 1) s.arr("reports").put(o("page", r.path, "userid", uid == null ? 0 : uid, "fields", new JSONObject(r.p), "date", now()));
				// fall through: the other pages show who is signed in and the units
			default: {
				StringBuilder units = new StringBuilder();
				if (me != null) for (JSONObject h : s.list("houses"))
					if (ResidentApi.houseRole(h, uid) != null) units.append("<li>").append(esc(h.getString("unitid"))).append("</li>");
				return Raw.html("<h3>" + esc(r.path) + "</h3>" + who + (units.length() == 0 ? "" : "<ul>" + units + "</ul>")
						+ "<p>This page has no service behind it on this server.</p>");
			}
		}
	}
}
