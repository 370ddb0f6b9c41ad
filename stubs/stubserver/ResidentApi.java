/*
 * Stand-in for the app's backend: facility booking, visits and appointments, guest lists, houses
 * and their services, season passes, access cards, ID card codes, smart locks, in/out records,
 * intercom (SIP) calls and NFC check-in / guard patrol.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stubserver.StubServer.*;

final class ResidentApi {
	private ResidentApi() { }

	static void register(StubServer s) {
		s.route(ResidentApi::facilities, "iwantto/get-facilities.php");
		s.route(ResidentApi::bookFacility, "iwantto/book-facility.php");
		s.route(ResidentApi::getBooking, "iwantto/get-booking.php");
		s.route(r -> {
			JSONObject b = r.s.find("bookings", "bookingid", r.i("bookingid"));
			if (b == null || b.getInt("userid") != r.uid) return st(-2);
			r.s.remove("bookings", b);
			return ok();
		}, "iwantto/delete-booking.php");
		s.route(ResidentApi::appointmentRequest, "iwantto/appointment-request.php");
		s.route(ResidentApi::makeAppointment, "iwantto/make-appointment.php");
		s.route(ResidentApi::guestlist, "iwantto/guestlist.php");
		s.route(ResidentApi::inOutRecords, "resident/in-out-records.php");
		s.route(ResidentApi::seasonPass, "iwantto/seasonpass.php");
		s.route(ResidentApi::barcode, "iwantto/barcode.php");
		s.route(ResidentApi::residentSettings, "resident/get-resident-settings.php");
		s.route(ResidentApi::saveResidentSettings, "resident/save-resident-settings.php");
		s.route(ResidentApi::sysAppointment, "resident/sys-appointment.php");
		s.route(ResidentApi::homeService, "resident/home-service.php");
		s.route(r -> {
			JSONArray forms = new JSONArray();
			for (JSONObject f : r.s.list("forms")) if (r.in(f.getInt("id_group"))) forms.put(f);
			return ok("forms", forms, "submission_url", r.s.url("forms/submissions.php?list=1"), "other_pages", new JSONArray());
		}, "resident/digital-form.php");
		s.route(r -> {
			JSONArray pending = new JSONArray(), history = new JSONArray();
			for (JSONObject inv : r.s.list("invoices")) {
				JSONObject h = r.s.find("houses", "houseid", inv.getInt("id_house"));
				if (h == null || houseRole(h, r.uid) == null) continue;
				(inv.optString("paid_date").isEmpty() ? pending : history).put(copy(inv).put("type", "managementfee"));
			}
			return ok("pending", pending, "history", history);
		}, "resident/management-fee.php");
		s.openRoute(r -> r.get || s.checkSession(r) ? sharedFiles(r) : "0", "resident/file.php");  // GET: file by request_code
		s.route(ResidentApi::accessCards, "resident/my-access-card.php");
		s.route(ResidentApi::smartCard, "resident/smart-card.php");
		s.route(r -> { r.report("smart_lock_debug", r.s("log")); return ok(); }, "resident/smart-card-debug.php");

		// intercom
		s.route(ResidentApi::guards, "sip/get-guards.php");
		s.route(ResidentApi::sipRespond, "sip/respond.php");
		s.route(r -> {
			JSONObject call = r.s.find("calls", "cid", r.s("cid"));
			if (call == null) call = placedCall(r);
			if (call == null || (call.getInt("from") != r.uid && call.getInt("to") != r.uid)) return st(-2);
			JSONArray mine = new JSONArray(), rest = new JSONArray(), q = call.optJSONArray("queue");
			if (q != null) for (int i = 0; i < q.length(); i++) {
				JSONObject m = q.getJSONObject(i);
				if (m.getInt("to") == r.uid) mine.put(m.getString("json")); else rest.put(m);
			}
			call.put("queue", rest);
			return ok("pushjson", mine);
		}, "sip/refresh-call.php");
		s.route(r -> {
			JSONObject call = r.s.find("calls", "cid", r.s("cid"));
			if (call == null || (call.getInt("from") != r.uid && call.getInt("to") != r.uid)) return st(-2);
			JSONObject other = r.s.user(call.getInt("from") == r.uid ? call.getInt("to") : call.getInt("from"));
			if (other == null || other.optJSONObject("sip") == null) return st(-2);
			return ok("sipaddress", encode(other.getJSONObject("sip").getString("sipaddr")));
		}, "sip/check.php");
		s.route(r -> { r.s.arr("sip_logs").put(new JSONObject(r.p).put("userid", r.uid).put("date", now())); return ok(); }, "sip/log.php");

		// NFC
		s.route(ResidentApi::checkTag, "nfc/check-tag.php", "nfc/check-tag-v2.php");
		s.route(ResidentApi::setupTag, "nfc/setup-tag.php");
		s.route(ResidentApi::touchTag, "nfc/touch-tag.php");
		s.route(ResidentApi::patrolSchedule, "nfc/get-patrol-schedule.php");
		s.route(ResidentApi::syncPatrol, "nfc/sync-patrol.php");
	}

	// ---- dates ----

	static Date parse(String s, String pattern) {
		try { java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern); f.setLenient(false); return f.parse(s); } catch (Exception e) { return null; }
	}

	/** "2024-5-7" (the app does not zero-pad) to "2024-05-07", or null. */
	static String isoDate(String ymd) {
		String[] p = ymd.split("-");
		if (p.length != 3) return null;
		Date d = parse(toInt(p[0]) + "-" + toInt(p[1]) + "-" + toInt(p[2]), "yyyy-M-d");
		return d == null ? null : fmt(d, "yyyy-MM-dd");
	}

	/** "9-5" to minutes of the day. */
	static int hm(String s) {
		String[] p = s.split("[-:]");
		return p.length < 2 ? -1 : toInt(p[0]) * 60 + toInt(p[1]);
	}

	static String hms(int minutes) { return String.format("%02d:%02d:00", minutes / 60, minutes % 60); }


	// ---- facilities ----

	static Object facilities(Req r) throws Exception {
		if (!r.has("itemid")) {
			JSONArray a = new JSONArray();
			for (JSONObject f : r.s.list("facilities")) if (r.in(f.getInt("id_group"))) a.put(facilityJson(r.s, f));
			return ok("array", a);
		}
		JSONObject f = r.s.find("facilities", "itemid", r.i("itemid"));
		String date = isoDate(r.s("date"));
		if (f == null || !r.in(f.getInt("id_group"))) return st(-1);
		if (date == null) return st(9);
		JSONArray opening = new JSONArray(), booked = new JSONArray();
		JSONArray slots = f.getJSONArray("opening");
		for (int i = 0; i < slots.length(); i++) {
			JSONObject sl = copy(slots.getJSONObject(i));
			if (f.optInt("is_book_by_slot") == 1)
				sl.put("quantity_available", Math.max(0, capacity(f) - used(r.s, f, date, hm(sl.getString("opening")), hm(sl.getString("closing")), 0)));
			opening.put(sl);
		}
		for (JSONObject b : bookingsOn(r.s, f, date)) {
			JSONArray bs = b.getJSONArray("slots");
			for (int i = 0; i < bs.length(); i++)
				booked.put(o("userid", b.getInt("userid"), "start_time", hms(bs.getJSONObject(i).getInt("start")),
						"end_time", hms(bs.getJSONObject(i).getInt("end")), "byyou", b.getInt("userid") == r.uid, "title", b.optString("title")));
		}
		return ok("opening_array", opening, "booked_array", booked, "is_book_by_slot", f.optInt("is_book_by_slot"),
				"minute_per_step", f.optInt("minute_per_step", 15), "session_mins", f.getInt("session_mins"), "max_slot_selection", f.optInt("max_slot_selection", 1));
	}

	static JSONObject facilityJson(StubServer s, JSONObject f) throws Exception {
		JSONObject o = s.fill("facility", f);
		o.put("groupname", s.gname(f.getInt("id_group")));
		for (String k : new String[]{"opening", "is_book_by_slot", "minute_per_step", "max_slot_selection", "max_active_bookings"}) o.remove(k);
		return o;
	}

	static int capacity(JSONObject f) { return Math.max(1, f.optInt("quantity")); }

	static List<JSONObject> bookingsOn(StubServer s, JSONObject f, String date) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject b : s.list("bookings")) if (b.getInt("itemid") == f.getInt("itemid") && b.getString("date").equals(date)) l.add(b);
		return l;
	}

	/** Units of the facility taken between start and end (minutes) on date, by everyone or (uid > 0) by that user. */
	static int used(StubServer s, JSONObject f, String date, int start, int end, int uid) throws Exception {
		int n = 0;
		for (JSONObject b : bookingsOn(s, f, date)) {
			if (uid > 0 && b.getInt("userid") != uid) continue;
			JSONArray bs = b.getJSONArray("slots");
			for (int i = 0; i < bs.length(); i++)
				if (bs.getJSONObject(i).getInt("start") < end && start < bs.getJSONObject(i).getInt("end")) { n += f.getInt("type") == 3 ? b.getInt("quantity") : 1; break; }
		}
		return n;
	}

	static double charge(String per, double amount, int slots, double hours, int guest, int qty) {
		switch (per) {
			case "hour": return amount * hours;
			case "headcount": return amount * Math.max(1, guest);
			case "quantity": return amount * Math.max(1, qty);
			default: return amount * slots;
		}
	}

	static Object bookFacility(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject f = s.find("facilities", "itemid", r.i("itemid"));
		if (f == null || !r.in(f.getInt("id_group")) || f.optInt("is_booking_enabled", 1) == 0) return st(6);
		String date = isoDate(r.s("date"));
		if (date == null) return st(9);
		if (!r.has("timestart")) return st(-2);
		String[] starts = r.s("timestart").split(","), ends = r.has("timeend") ? r.s("timeend").split(",") : new String[0];
		if (starts.length > f.optInt("max_slot_selection", 1)) return st(5);
		int qty = f.getInt("type") == 3 ? r.i("bookquantity") : 1;
		if (f.getInt("type") == 3 && (qty < 1 || qty > f.getInt("max_book_quantity"))) return st(7, "available_quantity", f.getInt("max_book_quantity"));
		JSONArray slots = new JSONArray();
		double hours = 0;
		Date day = parse(date, "yyyy-MM-dd");
		for (int i = 0; i < starts.length; i++) {
			int st = hm(starts[i]);
			int en = i < ends.length ? hm(ends[i]) : st + f.getInt("session_mins");
			if (st < 0 || en <= st) return st(-2);
			boolean inside = false;
			JSONArray open = f.getJSONArray("opening");
			for (int k = 0; k < open.length(); k++)
				if (st >= hm(open.getJSONObject(k).getString("opening")) && en <= hm(open.getJSONObject(k).getString("closing"))) inside = true;
			if (!inside) return st(-2);
			long startMs = day.getTime() + st * 60000L;
			if (startMs < System.currentTimeMillis() + f.optInt("min_hours_ahead") * 3600000L) return st(9);
			if (f.optInt("max_hours_ahead") > 0 && startMs > System.currentTimeMillis() + f.getInt("max_hours_ahead") * 3600000L) return st(9);
			int taken = used(s, f, date, st, en, 0);
			// A price quote only prices the request; whether the time is still free is checked when booking.
			if (!r.has("get_payment_amount")) {
				if (used(s, f, date, st, en, r.uid) > 0) return st(3);
				if (f.getInt("type") == 3 && taken + qty > capacity(f)) return st(7, "available_quantity", Math.max(0, capacity(f) - taken));
				if (f.getInt("type") != 3 && taken >= capacity(f)) return st(2, "eqp_name", f.getString("eqpname"));
			}
			slots.put(o("start", st, "end", en));
			hours += (en - st) / 60.0;
		}
		int active = 0;
		for (JSONObject b : s.list("bookings")) if (b.getInt("userid") == r.uid && b.getInt("itemid") == f.getInt("itemid") && b.getString("date").compareTo(fmt(new Date(), "yyyy-MM-dd")) >= 0) active++;
		if (f.optInt("max_active_bookings") > 0 && active >= f.getInt("max_active_bookings")) return st(4);
		double fee = charge(f.getString("fee_per"), f.getDouble("fee"), starts.length, hours, r.i("guest"), qty);
		double deposit = charge(f.getString("deposit_per"), f.getDouble("deposit"), starts.length, hours, r.i("guest"), qty);
		double tax = Math.round(fee * f.optDouble("tax_percentage", 0)) / 100.0;
		if (r.has("get_payment_amount")) return ok("payment_amount", fee + deposit + tax, "fee_amount", fee, "deposit_amount", deposit, "tax_amount", tax);
		if (r.has("user_legalname")) r.me.put("legalname", r.s("user_legalname"));
		if (r.has("user_ic")) r.me.put("ic", r.s("user_ic"));
		int id = s.id();
		s.arr("bookings").put(o("bookingid", id, "itemid", f.getInt("itemid"), "userid", r.uid, "date", date,
				"slots", slots, "guest", r.i("guest"), "quantity", qty, "title", r.s("title"),
				"fee_amount", fee, "deposit_amount", deposit, "tax_amount", tax, "total_amount", fee + deposit + tax, "created", now()));
		return ok("bookingid", id);
	}

	static JSONObject bookingJson(StubServer s, JSONObject b) throws Exception {
		JSONObject f = s.find("facilities", "itemid", b.getInt("itemid"));
		JSONArray starts = new JSONArray(), ends = new JSONArray(), slots = b.getJSONArray("slots");
		boolean now = false;
		Date day = parse(b.getString("date"), "yyyy-MM-dd");
		for (int i = 0; i < slots.length(); i++) {
			long st = day.getTime() + slots.getJSONObject(i).getInt("start") * 60000L, en = day.getTime() + slots.getJSONObject(i).getInt("end") * 60000L;
			starts.put(fmt(new Date(st), "yyyy-MM-dd HH:mm:ss"));
			ends.put(fmt(new Date(en), "yyyy-MM-dd HH:mm:ss"));
			if (System.currentTimeMillis() >= st && System.currentTimeMillis() < en) now = true;
		}
		double total = b.getDouble("total_amount");
		JSONObject o = s.fill("booking", new JSONObject()).put("type", "facility").put("eqptype", f.getInt("type")).put("bookingid", b.getInt("bookingid"))
				.put("title", b.optString("title")).put("start_time", starts).put("end_time", ends).put("session_mins", f.getInt("session_mins"))
				.put("itemid", f.getInt("itemid")).put("groupname", s.gname(f.getInt("id_group"))).put("groupid", f.getInt("id_group"))
				.put("eqpname", f.getString("eqpname")).put("eqpdesc", f.getString("eqpdesc")).put("imageurl", f.getString("imageurl")).put("now", now)
				.put("guest", b.getInt("guest")).put("quantity", b.getInt("quantity")).put("currency", f.getString("currency"))
				.put("tax_name", f.getString("tax_name")).put("deposit_amount", b.getDouble("deposit_amount")).put("fee_amount", b.getDouble("fee_amount"))
				.put("tax_amount", b.getDouble("tax_amount")).put("total_amount", total).put("pay_online", total > 0)
				.put("is_pay_immediately", f.optBoolean("is_pay_immediately")).put("paid", false)
				.put("glid", b.optInt("glid")).put("can_invite_guest", f.optBoolean("can_invite_guest")).put("created_date", b.getString("created"));
		// An unpaid booking that must be paid at once is held for 15 minutes from its creation.
		if (f.optBoolean("is_pay_immediately") && total > 0)
			o.put("unpaid_cancel_date", fmt(new Date(parse(b.getString("created"), "yyyy-MM-dd HH:mm:ss").getTime() + 15 * 60000L), "yyyy-MM-dd HH:mm:ss"));
		return o;
	}

	static Object getBooking(Req r) throws Exception {
		StubServer s = r.s;
		if (r.s("type").equals("facility")) {
			JSONObject b = s.find("bookings", "bookingid", r.i("id"));
			if (b == null || b.getInt("userid") != r.uid) return st(-2);
			if (r.s("action").equals("edit")) b.put("title", r.s("title"));
			return merge(ok(), bookingJson(s, b));
		}
		String date = isoDate(r.s("date"));
		if (date == null) return st(-1);
		String nowStr = date + " " + hms(Math.max(0, hm(r.s("time"))));
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject b : s.list("bookings")) if (b.getInt("userid") == r.uid) rows.add(bookingJson(s, b));
		for (JSONObject a : s.list("appointments"))
			if (a.getInt("fromuserid") == r.uid || a.getInt("touserid") == r.uid) rows.add(appointmentJson(s, a).put("type", "appointment"));
		for (JSONObject a : s.list("sys_appointments")) {
			JSONObject h = s.find("houses", "houseid", a.getInt("id_house"));
			if (h != null && houseRole(h, r.uid) != null) rows.add(sysAppointmentJson(s, a).put("type", "sys_appointment"));
		}
		for (JSONObject g : s.list("guestlists"))
			if (g.getInt("owneruserid") == r.uid) rows.add(s.fill("guestlist", g).put("type", "guestlist").put("groupname", s.gname(g.getInt("id_group"))));
		JSONArray today = new JSONArray(), future = new JSONArray(), past = new JSONArray();
		rows.sort((a, b) -> rowDate(a).compareTo(rowDate(b)));
		for (JSONObject row : rows) {
			String d = rowDate(row), end = row.has("end_time") && row.optJSONArray("end_time") != null ? row.optJSONArray("end_time").optString(0, d) : d;
			if (end.compareTo(nowStr) < 0) past.put(row);
			else if (d.startsWith(date) || d.compareTo(nowStr) < 0) today.put(row);
			else future.put(row);
		}
		return ok("today", today, "future", future, "past", past);
	}

	static String rowDate(JSONObject row) {
		JSONArray st = row.optJSONArray("start_time");
		if (st != null) return st.optString(0, "");
		return row.optString("visitdate", row.optString("start_time", ""));
	}

	// ---- visits, appointments, guest lists ----

	static JSONObject appointmentJson(StubServer s, JSONObject a) throws Exception {
		JSONObject h = s.find("houses", "houseid", a.optInt("houseid"));
		String group = h == null ? "" : s.gname(h.getInt("groupid"));
		return copy(a).put("group_name", group).put("groupname", group);
	}

	static Object appointmentRequest(Req r) throws Exception {
		if (r.i("appointmentid") == 0 && r.s("action").equals("get")) {
			JSONArray pending = new JSONArray();
			for (JSONObject a : r.s.list("appointments"))
				if (a.getInt("touserid") == r.uid && a.getInt("agreed") == 0) pending.put(appointmentJson(r.s, a));
			return ok("appointment", pending);
		}
		JSONObject a = r.s.find("appointments", "appointmentid", r.i("appointmentid"));
		if (a == null || (a.getInt("touserid") != r.uid && a.getInt("fromuserid") != r.uid)) return st(-2);
		String action = r.s("action");
		if (!action.equals("get")) {
			if (a.getInt("touserid") != r.uid) return st(-3);
			if (r.has("tolerance")) a.put("tolerance", r.i("tolerance"));
			if (action.equals("reject")) a.put("agreed", -1);
			else if (action.equals("approve")) {
				if (r.i("timechanged") == 1) {
					String d = isoDate(r.s("newdate"));
					if (d == null || hm(r.s("newtime")) < 0) return st(-1);
					a.put("visitdate", d + " " + hms(hm(r.s("newtime"))));
				}
				a.put("agreed", 1);
			} else return st(-1);
		}
		return ok("appointment", new JSONArray().put(appointmentJson(r.s, a)));
	}

	static Object makeAppointment(Req r) throws Exception {
		StubServer s = r.s;
		int host = r.has("check") ? r.i("check") : r.i("appoint");
		if (s.user(host) == null) return st(-1);
		if (r.has("check")) {
			JSONArray houses = new JSONArray();
			for (JSONObject h : s.list("houses"))
				if (houseRole(h, host) != null) houses.put(o("houseid", h.getInt("houseid"), "housename", h.getString("unitid") + ", " + s.gname(h.getInt("groupid"))));
			return ok("houses", houses, "prefill_name", r.me.getString("name"), "prefill_phonenumber", r.me.optString("phonenumber"),
					"prefill_email", r.me.optString("email"), "prefill_carplate", r.me.optString("vehicle_number"));
		}
		JSONObject h = s.find("houses", "houseid", r.i("houseid"));
		String d = isoDate(r.s("date"));
		if (h == null || houseRole(h, host) == null) return st(-2);
		if (d == null || hm(r.s("time")) < 0 || !r.has("name")) return st(-1);
		int id = s.id();
		s.arr("appointments").put(o("appointmentid", id, "fromuserid", r.uid, "touserid", host, "houseid", h.getInt("houseid"),
				"visitdate", d + " " + hms(hm(r.s("time"))), "tolerance", UserApi.self(s, r.me).optInt("appointment_tolerance_default", 30),
				"agreed", 0, "usedtime", "", "msg", r.s("msg"), "name", r.s("name"), "phonenumber", r.s("phonenumber"),
				"email", r.s("email"), "carplate", r.s("carplate")));
		return ok("appointmentid", id);
	}

	static Object guestlist(Req r) throws Exception {
		StubServer s = r.s;
		if (r.has("save")) return saveGuestlist(r);
		if (r.i("glid") > 0) {
			JSONObject g = s.find("guestlists", "glid", r.i("glid"));
			if (g == null || g.getInt("owneruserid") != r.uid) return st(-2);
			JSONArray guests = new JSONArray();
			for (int uid : ids(g, "guests")) guests.put(o("userid", uid, "name", s.user(uid).getString("name")));
			return ok("glid", g.getInt("glid"), "id_group", g.getInt("id_group"), "eventname", g.getString("eventname"),
					"visitdate", g.getString("visitdate"), "expire_date", g.getString("expire_date"), "guests", guests);
		}
		if (r.has("invited")) {
			JSONObject g = s.find("guestlists", "glid", r.i("invited"));
			if (g == null || !(g.getInt("owneruserid") == r.uid || ids(g, "guests").contains(r.uid))) return st(-2);
			return ok("visitdate", g.getString("visitdate"), "start_date", g.getString("visitdate"), "expire_date", g.getString("expire_date"),
					"fromuserid", g.getInt("owneruserid"), "eventname", g.getString("eventname"), "groupname", s.gname(g.getInt("id_group")),
					"isover", g.getString("expire_date").compareTo(now()) < 0 ? 1 : 0);
		}
		int with = r.i("withuserid");
		boolean upcoming = r.s("show").equals("upcoming");
		JSONArray a = new JSONArray();
		for (JSONObject g : s.list("guestlists")) {
			boolean mine = g.getInt("owneruserid") == r.uid || ids(g, "guests").contains(r.uid);
			int isOver = g.getString("expire_date").compareTo(now()) < 0 ? 1 : 0;
			if (!mine || (r.i("id_group") > 0 && g.getInt("id_group") != r.i("id_group")) || (upcoming && isOver == 1)) continue;
			if (with > 0 && g.getInt("owneruserid") != with && !ids(g, "guests").contains(with)) continue;
			a.put(s.fill("guestlist", g).put("appointment_from_userid", 0).put("appointment_agreed", 0).put("isover", isOver)
					.put("groupname", s.gname(g.getInt("id_group"))).put("guestcnt", ids(g, "guests").size()));
		}
		if (r.has("includeappointments")) for (JSONObject ap : s.list("appointments")) {
			if (ap.getInt("fromuserid") != r.uid && ap.getInt("touserid") != r.uid) continue;
			int other = ap.getInt("fromuserid") == r.uid ? ap.getInt("touserid") : ap.getInt("fromuserid");
			int isOver = ap.getString("visitdate").compareTo(fmt(new Date(), "yyyy-MM-dd")) < 0 ? 1 : 0;
			if ((with > 0 && other != with) || (upcoming && isOver == 1)) continue;
			JSONObject h = s.find("houses", "houseid", ap.optInt("houseid"));
			a.put(s.fill("guestlist", new JSONObject()).put("glid", ap.getInt("appointmentid")).put("owneruserid", ap.getInt("touserid"))
					.put("appointment_from_userid", ap.getInt("fromuserid")).put("isover", isOver).put("visitdate", ap.getString("visitdate"))
					.put("groupname", h == null ? "" : s.gname(h.getInt("groupid"))).put("appointment_agreed", ap.getInt("agreed")));
		}
		return ok("array", a);
	}

	/**
	 * Creates or updates the user's guest list; a facility booking's list takes the booking's time and group, any
	 * other the visit time given (else now) until the end of that day; a time sent again unchanged keeps both. A single guest's list is titled by that guest.
	 */
	static Object saveGuestlist(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject g = r.i("glid") > 0 ? s.find("guestlists", "glid", r.i("glid")) : null;
		if (r.i("glid") > 0 && (g == null || g.getInt("owneruserid") != r.uid)) return st(-2);
		JSONObject b = r.i("facilitybookingid") > 0 ? s.find("bookings", "bookingid", r.i("facilitybookingid")) : null;
		if (r.i("facilitybookingid") > 0 && (b == null || b.getInt("userid") != r.uid)) return st(-2);
		int gid = b != null ? s.find("facilities", "itemid", b.getInt("itemid")).getInt("id_group") : r.i("id_group");
		if (g == null && !r.in(gid)) return st(-1);
		Set<Integer> guests = new LinkedHashSet<>();
		JSONArray list = new JSONArray(r.has("guests") ? r.s("guests") : "[]");
		for (int i = 0; i < list.length(); i++) if (s.user(list.getJSONObject(i).optInt("userid")) != null) guests.add(list.getJSONObject(i).getInt("userid"));
		if (g == null) {
			int id = s.id();
			String start = now(), end = fmt(new Date(), "yyyy-MM-dd") + " 23:59:59";
			if (b != null) {
				JSONObject bj = bookingJson(s, b);
				start = bj.getJSONArray("start_time").getString(0);
				end = bj.getJSONArray("end_time").getString(bj.getJSONArray("end_time").length() - 1);
				b.put("glid", id);
			}
			g = o("glid", id, "id_group", gid, "owneruserid", r.uid, "visitdate", start, "expire_date", end, "code", "GL" + id,
					"is_single_guest", r.i("is_single_guest"), "is_delivery", r.i("is_delivery"));
			s.arr("guestlists").put(g);
		}
		if (r.has("visitdate") && !r.s("visitdate").equals(g.getString("visitdate"))) g.put("visitdate", r.s("visitdate")).put("expire_date", r.s("visitdate").substring(0, 10) + " 23:59:59");
		g.put("eventname", r.s("eventname"));
		setIds(g, "guests", guests);
		if (g.optInt("is_single_guest") == 1 && !guests.isEmpty())
			g.put("single_guest_userid", guests.iterator().next()).put("single_guest_name", s.user(guests.iterator().next()).getString("name"));
		return ok("glid", g.getInt("glid"));
	}

	static Object inOutRecords(Req r) throws Exception {
		StubServer s = r.s;
		Set<Integer> houses = new LinkedHashSet<>();
		for (JSONObject h : s.list("houses")) if (houseRole(h, r.uid) != null) houses.add(h.getInt("houseid"));
		String filter = r.s("filter_by"), from = r.s("filter_start_date"), to = r.s("filter_end_date");
		long before = r.i("lasttimestamp") > 0 ? r.i("lasttimestamp") : Long.MAX_VALUE;
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject v : s.list("records")) {
			boolean card = v.getString("row_type").equals("card");
			if (card ? v.optInt("owner_id_user") != r.uid : !houses.contains(v.optInt("id_house"))) continue;
			if (filter.contains("type=access_card") && !card) continue;
			if (filter.contains("type=visitor") && card) continue;
			if (filter.contains("id_group=") && !java.util.Arrays.asList(filter.split(";;;")).contains("id_group=" + v.optInt("id_group"))) continue;
			if (filter.contains("card_number=") && !filter.contains("card_number=" + v.optString("card_number") + ";")) continue;
			String d = v.getString("entry_date");
			if ((!from.isEmpty() && d.compareTo(from) < 0) || (!to.isEmpty() && d.compareTo(to) > 0)) continue;
			if (epoch(d) >= before) continue;
			rows.add(v);
		}
		rows.sort((a, b) -> b.optString("entry_date").compareTo(a.optString("entry_date")));
		int per = Math.max(1, r.i("itemsperpage") == 0 ? 50 : r.i("itemsperpage"));
		JSONArray out = new JSONArray();
		long last = 0;
		for (JSONObject v : rows.subList(0, Math.min(per, rows.size()))) {
			out.put(s.fill(v.getString("row_type").equals("card") ? "gate_entry" : "visit", v));
			last = epoch(v.getString("entry_date"));
		}
		// Filters offered: the groups of the user's houses and the two kinds of record.
		JSONObject groups = new JSONObject(), types = new JSONObject();
		for (JSONObject h : s.list("houses"))
			if (houses.contains(h.getInt("houseid"))) groups.put("" + h.getInt("groupid"), o("filter_by", "id_group=" + h.getInt("groupid"), "title", s.gname(h.getInt("groupid"))));
		types.put("visitor", o("filter_by", "type=visitor", "title", "Visitors"));
		types.put("access_card", o("filter_by", "type=access_card", "title", "Access cards"));
		JSONObject filters = o("id_group", o("field", "id_group", "title", "Communities", "filters", groups),
				"type", o("field", "type", "title", "Types", "filters", types));
		return ok("records", out, "lasttimestamp", last, "hasmore", rows.size() > per, "enable_date_filter", 1, "date_filter_max_days", 31,
				"available_filters", filters);
	}

	static long epoch(String dateTime) {
		Date d = parse(dateTime, "yyyy-MM-dd HH:mm:ss");
		return d == null ? 0 : d.getTime() / 1000;
	}

	// ---- houses ----

	/** "owner", "tenant", "member" or null when the user is not in the house. */
	static String houseRole(JSONObject h, int uid) throws Exception {
		if (h.getInt("ownerid") == uid) return "owner";
		JSONArray m = h.getJSONArray("members");
		for (int i = 0; i < m.length(); i++)
			if (m.getJSONObject(i).optInt("userid") == uid && m.getJSONObject(i).optInt("pending") == 0) return m.getJSONObject(i).optInt("istenant") == 1 ? "tenant" : "member";
		return null;
	}

	static JSONObject houseJson(StubServer s, JSONObject h, int uid) throws Exception {
		JSONObject o = s.fill("house", h);
		boolean owner = h.getInt("ownerid") == uid, agent = h.optInt("agentid") == uid;
		o.remove("members");
		o.put("groupname", s.gname(h.getInt("groupid"))).put("i_am_owner", owner).put("i_am_agent", agent)
				.put("i_am_bill_person", owner).put("can_add_resident", owner || agent).put("can_add_tenant", owner || agent)
				.put("can_edit_resident", owner || agent).put("can_edit_tenant", owner || agent).put("can_manage_agent", owner)
				.put("agent", h.optInt("agentid") == 0 ? "" : s.userJson(h.getInt("agentid")));
		JSONArray under = new JSONArray(), m = h.getJSONArray("members");
		JSONObject ou = s.user(h.getInt("ownerid"));
		under.put(s.fill("house_member", o("housememberid", 0, "userid", h.getInt("ownerid"), "name", ou.getString("name"),
				"email", ou.optString("email"), "phone", ou.optString("phonenumber"), "md5", ou.optString("md5", "0"), "isowner", 1)));
		for (int i = 0; i < m.length(); i++) {
			JSONObject mem = s.fill("house_member", m.getJSONObject(i));
			JSONObject u = s.user(mem.optInt("userid"));
			if (u != null) mem.put("md5", u.optString("md5", "0"));
			under.put(mem);
		}
		return o.put("under", under);
	}

	static Object residentSettings(Req r) throws Exception {
		StubServer s = r.s;
		JSONArray owner = new JSONArray(), under = new JSONArray();
		for (JSONObject h : s.list("houses")) {
			String role = houseRole(h, r.uid);
			if (role == null && h.optInt("agentid") != r.uid) continue;
			if (r.has("id_group") && h.getInt("groupid") != r.i("id_group")) continue;
			if (r.has("id_house") && h.getInt("houseid") != r.i("id_house")) continue;
			if (r.has("appointment_type") && !s.fill("house", h).optBoolean(r.s("appointment_type") + "_appointment")) continue;
			if ("owner".equals(role) || h.optInt("agentid") == r.uid) owner.put(houseJson(s, h, r.uid));
			else under.put(o("groupid", h.getInt("groupid"), "groupname", s.gname(h.getInt("groupid")),
					"unitid", h.getString("unitid"), "ownername", s.user(h.getInt("ownerid")).getString("name"), "tenant", "tenant".equals(role)));
		}
		return ok("owner", owner, "under", under);
	}

	static Object saveResidentSettings(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject h = s.find("houses", "houseid", r.i("houseid"));
		if (h == null) return st(-1);
		boolean owner = h.getInt("ownerid") == r.uid || h.optInt("agentid") == r.uid;
		if (!owner) return st(-3);
		String action = r.s("action");
		JSONArray m = h.getJSONArray("members");
		if (action.equals("updateowner")) {
			for (String k : new String[]{"dontstayhere", "forrent", "rentedout", "moved_in"}) if (r.p.containsKey(k)) h.put(k, r.i(k) == 1);
			for (String k : new String[]{"description", "company_name", "alarm_phonenumber"}) if (r.p.containsKey(k)) h.put(k, r.s(k));
			if (r.p.containsKey("agentemail")) {
				JSONObject agent = null;
				for (JSONObject u : s.list("users")) if (!r.s("agentemail").isEmpty() && u.optString("email").equalsIgnoreCase(r.s("agentemail"))) agent = u;
				if (agent == null && !r.s("agentemail").isEmpty()) return st(-2, "error", "No user has this e-mail address.");
				h.put("agentid", agent == null ? 0 : agent.getInt("userid"));
			}
		} else if (action.equals("deletemember")) {
			boolean found = false;
			for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).getInt("housememberid") == r.i("housememberid")) { m.remove(i); found = true; break; }
			if (!found) return st(-2);
		} else if (action.equals("updatemember")) {
			if (!r.has("name")) return st(-1, "error", "Name is required.");
			JSONObject mem = null;
			for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).getInt("housememberid") == r.i("housememberid")) mem = m.getJSONObject(i);
			if (mem == null) { mem = o("housememberid", s.id()); m.put(mem); }
			String[][] map = {{"name", "name"}, {"email", "email"}, {"phone", "phone"}, {"relationship", "relationship"}, {"occupation", "occupation"},
					{"nationality", "nationality"}, {"gender", "gender"}, {"dob", "dob"}, {"ic", "ic"}, {"vehicle_number", "vehicle_number"},
					{"vehicle_model", "vehicle_model"}, {"vehicle_color", "vehicle_color"}, {"emergency_contact_name", "emergency_contact_name"},
					{"emergency_contact_phonenumber", "emergency_contact_phonenumber"}, {"emergency_contact_relationship", "emergency_contact_relationship"},
					{"rentstartdate", "rentstartdate"}, {"rentenddate", "rentenddate"}};
			for (String[] k : map) if (r.p.containsKey(k[0])) mem.put(k[1], r.s(k[0]));
			mem.put("istenant", r.i("istenant")).put("rental", r.d("rental"));
			JSONObject u = null;
			for (JSONObject x : s.list("users")) if (!mem.optString("email").isEmpty() && x.optString("email").equalsIgnoreCase(mem.optString("email"))) u = x;
			mem.put("userid", u == null ? 0 : u.getInt("userid"));
			if (r.file("icphoto") != null) mem.put("ic_photo_url", s.url("icphotos/" + s.store("icphotos", r.file("icphoto"))));
			else if (r.i("remove_ic_photo") == 1) mem.put("ic_photo_url", "");
		} else return st(-1);
		return residentSettings(r.sub(""));
	}

	static JSONObject sysAppointmentJson(StubServer s, JSONObject a) throws Exception {
		JSONObject t = s.find("house_appointment_types", "type_id", a.getInt("type_id"));
		return copy(a).put("type_key", t.getString("key")).put("type_name", t.getString("type_name"))
				.put("is_cancelable", a.getString("status").equals("confirmed") && a.getString("start_time").compareTo(now()) > 0);
	}

	static Object sysAppointment(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject h = s.find("houses", "houseid", r.i("id_house"));
		if (h == null || houseRole(h, r.uid) == null) return st(-1, "string", "This unit is not yours.");
		String action = r.s("action");
		if (action.equals("check_appointment")) {
			JSONArray types = new JSONArray(), list = new JSONArray();
			for (JSONObject t : s.list("house_appointment_types"))
				if (r.s("appointment_type").equals("all") || t.getString("key").equals(r.s("appointment_type")))
					types.put(o("type_id", t.getInt("type_id"), "type_name", t.getString("type_name"),
							"min_date", fmt(new Date(System.currentTimeMillis() + t.getInt("min_days") * 86400000L), "yyyy-MM-dd"),
							"max_date", fmt(new Date(System.currentTimeMillis() + t.getInt("max_days") * 86400000L), "yyyy-MM-dd")));
			for (JSONObject a : s.list("sys_appointments")) if (a.getInt("id_house") == h.getInt("houseid")) list.put(sysAppointmentJson(s, a));
			return ok("type", types, "appointment", list);
		}
		if (action.equals("get_slot")) {
			String d = isoDate(r.s("date"));
			if (d == null) return st(-1, "string", "Invalid date.");
			JSONArray slots = new JSONArray();
			for (int hr = 9; hr < 17; hr++) {
				String start = d + " " + hms(hr * 60), key = h.getInt("houseid") + "|" + start;
				boolean taken = false;
				for (JSONObject a : s.list("sys_appointments")) if (a.getString("start_time").equals(start) && a.getString("status").equals("confirmed")) taken = true;
				slots.put(o("free_slot", taken || start.compareTo(now()) < 0 ? 0 : 1, "start_time", hms(hr * 60),
						"end_time", hms(hr * 60 + 60), "book_key", key));
			}
			return ok("slot", slots);
		}
		String key = r.s("book_key");
		if (action.equals("book_slot")) {
			String[] k = key.split("\\|");
			JSONObject t = s.find("house_appointment_types", "type_id", r.i("type_id"));
			if (k.length != 2 || toInt(k[0]) != h.getInt("houseid") || t == null || parse(k[1], "yyyy-MM-dd HH:mm:ss") == null) return st(-1, "string", "Invalid slot.");
			for (JSONObject a : s.list("sys_appointments")) if (a.getString("start_time").equals(k[1]) && a.getString("status").equals("confirmed")) return st(-2, "string", "This slot was just taken.");
			s.arr("sys_appointments").put(o("book_key", key, "id_house", h.getInt("houseid"), "id_group", h.getInt("groupid"),
					"type_id", t.getInt("type_id"), "start_time", k[1], "status", "confirmed", "userid", r.uid));
			return ok();
		}
		if (action.equals("cancel_appointment")) {
			JSONObject a = s.find("sys_appointments", "book_key", key);
			if (a == null || a.getInt("id_house") != h.getInt("houseid")) return st(-2, "string", "No such appointment.");
			s.remove("sys_appointments", a);
			return ok();
		}
		return st(-1);
	}

	static Object homeService(Req r) throws Exception {
		StubServer s = r.s;
		if (r.has("request")) {
			JSONObject svc = s.find("home_services", "id_home_service", r.i("id_home_service"));
			JSONObject h = s.find("houses", "houseid", r.i("id_house"));
			if (svc == null || h == null || houseRole(h, r.uid) == null) return st(-1);
			if (parse(r.s("service_date"), "yyyy-MM-dd HH:mm:ss") == null) return st(-2, "error", "Please choose a date and time.");
			s.arr("home_service_requests").put(o("id_home_service_request", s.id(), "id_home_service", svc.getInt("id_home_service"),
					"id_house", h.getInt("houseid"), "unitid", h.getString("unitid"), "service_name", svc.getString("name"),
					"service_date", r.s("service_date"), "remark", r.s("remark"), "comment", "", "status", "pending", "userid", r.uid));
			return ok();
		}
		if (r.has("cancel")) {
			JSONObject q = s.find("home_service_requests", "id_home_service_request", r.i("id_home_service_request"));
			if (q == null || q.getInt("userid") != r.uid) return st(-2);
			q.put("status", "cancelled");
		}
		JSONArray services = new JSONArray(), upcoming = new JSONArray(), past = new JSONArray();
		for (JSONObject svc : s.list("home_services")) {
			if (!r.in(svc.getInt("id_group"))) continue;
			JSONArray houses = new JSONArray();
			for (JSONObject h : s.list("houses"))
				if (h.getInt("groupid") == svc.getInt("id_group") && houseRole(h, r.uid) != null) houses.put(o("id_house", h.getInt("houseid"), "unitid", h.getString("unitid")));
			services.put(copy(svc).put("group_name", s.gname(svc.getInt("id_group"))).put("houses", houses));
		}
		for (JSONObject q : s.list("home_service_requests")) {
			if (q.getInt("userid") != r.uid) continue;
			boolean open = q.getString("status").equals("pending") && q.getString("service_date").compareTo(now()) > 0;
			(open ? upcoming : past).put(copy(q).put("is_cancelable", open));
		}
		return ok("services", services, "upcoming_service_requests", upcoming, "past_service_requests", past, "other_pages", new JSONArray());
	}

	static Object sharedFiles(Req r) throws Exception {
		StubServer s = r.s;
		if (r.get) {
			JSONObject f = s.find("shared_files", "id_file", r.i("id_file"));
			JSONObject code = s.find("file_codes", "code", r.s("request_code"));
			if (f == null || code == null || code.getInt("id_file") != f.getInt("id_file")) return null;
			return s.files.get("sharedfiles/" + f.getString("filename"));
		}
		if (r.has("downloaded_id_file")) {
			r.report("downloaded_id_file", r.i("downloaded_id_file"));
			return ok();
		}
		if (r.has("id_file")) {
			JSONObject f = s.find("shared_files", "id_file", r.i("id_file"));
			if (f == null || !r.in(f.getInt("id_group")) || !s.files.containsKey("sharedfiles/" + f.optString("filename"))) return st(2);
			String code = java.util.UUID.randomUUID().toString().replace("-", "");
			s.arr("file_codes").put(o("code", code, "id_file", f.getInt("id_file")));
			return ok("request_code", code);
		}
		JSONArray groups = new JSONArray();
		for (JSONObject g : s.myGroups(r.uid)) {
			JSONArray tree = fileTree(r, g.getInt("gid"), 0);
			if (tree.length() > 0) groups.put(o("id_group", g.getInt("gid"), "group_name", g.getString("gname"), "files", tree));
		}
		return ok("files", groups);
	}

	static JSONArray fileTree(Req r, int gid, int parent) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject f : r.s.list("shared_files")) {
			if (f.getInt("id_group") != gid || f.getInt("parent_id_file") != parent) continue;
			JSONObject o = r.s.fill("file", f);
			o.put("url", f.getBoolean("is_folder") ? "" : r.s.url("sharedfiles/" + f.getString("filename")));
			Raw data = r.s.files.get("sharedfiles/" + f.optString("filename"));
			o.put("size", data == null ? 0 : Math.round(data.data.length / 102.4) / 10.0);  // KB, as the app shows it
			if (f.getBoolean("is_folder")) o.put("files", fileTree(r, gid, f.getInt("id_file")));
			o.remove("filename");
			a.put(o);
		}
		return a;
	}

	// ---- access cards, ID card codes, season passes, smart locks ----

	static Object accessCards(Req r) throws Exception {
		StubServer s = r.s;
		List<JSONObject> cards = new ArrayList<>();
		for (JSONObject c : s.list("access_cards")) if (c.getInt("userid") == r.uid) cards.add(c);
		if (r.s("action").equals("update")) {
			JSONObject c = null;
			for (JSONObject x : cards)
				if (x.getString("type").equals(r.s("type")) && x.getString("identifier").equals(r.s("identifier")) && x.getInt("guardid") == r.i("guardid")) c = x;
			if (c == null) return st(-2);
			if (c.getInt("locked_by_management") == 1) return st(-3, "error", "This card was locked by the management office.");
			boolean lock = r.i("lock") == 1;
			// "indefinite" has no end; a date comes unpadded ("2030-3-5 9:5:00")
			Date until = parse(r.s("lockuntil"), "yyyy-M-d H:m:ss");
			if (lock && !r.s("lockuntil").equals("indefinite") && until == null) return st(-1);
			c.put("status", lock ? "locked" : "active").put("lockuntil", until == null ? "" : fmt(until, "yyyy-MM-dd HH:mm:ss")).put("last_update", now());
			return ok();
		}
		if (r.s("action").equals("update_vehicle")) {
			JSONObject c = s.find("access_cards", "id_access_card", r.i("id_access_card"));
			if (c == null || c.getInt("userid") != r.uid || c.optInt("can_edit_vehicle") != 1) return st(-2);
			c.put("vehicle_number", r.s("vehicle_number")).put("vehicle_model", r.s("vehicle_model")).put("last_update", now());
			return ok();
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : cards) {
			JSONObject g = s.group(c.getInt("groupid")), guard = null;
			for (JSONObject u : s.list("users")) if (u.has("guard") && u.getJSONObject("guard").getInt("id_guard") == c.getInt("guardid")) guard = u;
			out.put(s.fill("access_card", c).put("groupname", g.getString("gname")).put("guardname", guard == null ? "" : guard.getString("name")));
		}
		return ok("cards", out);
	}

	/** Rotating codes: the resident's ID card code changes every valid_secs; a season pass holder's likewise. */
	static String code(String prefix, int id, int validSecs) {
		long slot = System.currentTimeMillis() / 1000 / validSecs;
		return prefix + id + "-" + Long.toString((slot * 7919 + id * 104729L) % 1000000007L, 36).toUpperCase();
	}

	static Object barcode(Req r) throws Exception {
		StubServer s = r.s;
		int valid = 180;
		if (r.s("action").equals("get")) {
			String c = code("U", r.uid, valid);
			return ok("valid_secs", valid, "barcode", c, "qrcode", c, "type", "barcode_and_qrcode", "extra_text", r.me.getString("name"));
		}
		if (r.has("screenshot_detected")) {
			r.report("screenshot", "id_card");
			return ok();
		}
		if (!r.s("action").equals("check") || !r.has("string")) return st(-1);
		String str = r.s("string").trim();
		for (JSONObject u : s.list("users"))
			if (str.equals(code("U", u.getInt("userid"), valid)))
				return merge(ok("type", "user"), s.userJson(u.getInt("userid")));
		for (JSONObject g : s.list("guestlists")) if (str.equals(g.optString("code"))) {
			g.put("reached", now());
			return ok("type", "visitor_reached", "datetime", g.getString("reached"));
		}
		for (JSONObject c : s.list("coupons")) if (str.equalsIgnoreCase(c.getString("uniqueid")))
			return merge(ok("type", c.getJSONObject("couponowner").getInt("userid") == r.uid ? "mygpcoupon" : "gpcoupon"), ShopApi.couponJson(r, c));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("STORE:(\\d+)(?::(\\d+))?").matcher(str);
		if (m.matches() && s.find("stores", "id", toInt(m.group(1))) != null)
			return ok("type", "leaf_store", "storeid", toInt(m.group(1)), "productid", m.group(2) == null ? 0 : toInt(m.group(2)));
		return ok("type", "message", "title", "Unknown code", "message", "This code is not known here: " + str);
	}

	static Object seasonPass(Req r) throws Exception {
		StubServer s = r.s;
		int valid = 120;
		if (r.has("get_barcode") || r.has("screenshot_detected")) {
			JSONObject pass = null, holder = null;
			for (JSONObject p : s.list("season_passes")) {
				JSONArray m = p.getJSONArray("members");
				for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).getInt("id_season_pass_member") == r.i("id_season_pass_member")) { pass = p; holder = m.getJSONObject(i); }
			}
			if (pass == null || !isHolder(r, holder) && pass.getInt("userid") != r.uid) return st(-2);
			if (r.has("screenshot_detected")) { r.report("screenshot", "season_pass", "barcode", r.s("barcode")); return ok(); }
			JSONObject h = s.find("houses", "houseid", pass.getInt("id_house"));
			return ok("barcode", code("P", holder.getInt("id_season_pass_member"), valid), "barcode_valid_secs", valid,
					"start_date", pass.getString("start_date"), "start_time", pass.getString("start_time"), "end_date", pass.getString("end_date"),
					"end_time", pass.getString("end_time"), "unitid", h.getString("unitid"), "group_name", s.gname(h.getInt("groupid")));
		}
		JSONObject pass = r.has("id_season_pass") && r.i("id_season_pass") > 0 ? s.find("season_passes", "id_season_pass", r.i("id_season_pass")) : null;
		if (r.has("id_season_pass") && r.i("id_season_pass") > 0 && (pass == null || pass.getInt("userid") != r.uid)) return st(-2);
		if (r.has("get_all")) {
			JSONArray rows = new JSONArray();
			for (JSONObject p : s.list("season_passes")) {
				JSONObject h = s.find("houses", "houseid", p.getInt("id_house"));
				JSONObject base = o("group_name", s.gname(h.getInt("groupid")), "unitid", h.getString("unitid"),
						"title", p.getString("title"), "start_date", p.getString("start_date"), "end_date", p.getString("end_date"),
						"start_time", p.getString("start_time"), "end_time", p.getString("end_time"), "id_season_pass", p.getInt("id_season_pass"),
						"is_expired", (p.getString("end_date") + " " + p.getString("end_time")).compareTo(now()) < 0 ? 1 : 0, "is_approved", p.getInt("is_approved"),
						"holder_barcode", "", "holder_barcode_valid_secs", 0, "holder_id_season_pass_member", 0);
				if (p.getInt("userid") == r.uid) rows.put(copy(base).put("row_type", "submission"));
				JSONArray m = p.getJSONArray("members");
				for (int i = 0; i < m.length(); i++)
					if (isHolder(r, m.getJSONObject(i)) && p.getInt("is_approved") == 1) {
						int mid = m.getJSONObject(i).getInt("id_season_pass_member");
						rows.put(copy(base).put("row_type", "holder").put("holder_barcode", code("P", mid, valid)).put("holder_barcode_valid_secs", valid).put("holder_id_season_pass_member", mid));
					}
			}
			return ok("season_passes", rows);
		}
		if (r.has("delete")) {
			if (pass == null || pass.getInt("is_approved") != 0) return st(-2);
			s.remove("season_passes", pass);
			return ok();
		}
		if (r.has("extend")) {
			if (pass == null || pass.getInt("is_approved") != 1 || parse(r.s("extend_end_date"), "yyyy-MM-dd") == null) return st(-2);
			pass.put("extend_end_date", r.s("extend_end_date")).put("extend_reason", r.s("extend_reason"));
		}
		if (r.has("submit")) {
			JSONObject saved = (JSONObject) submitSeasonPass(r, pass);
			if (saved.getInt("status_code") != 1) return saved;
			pass = s.find("season_passes", "id_season_pass", saved.getInt("id_season_pass"));
		}
		// A load, and the answer to a submit or an extension: the form with the pass as saved.
		JSONArray houses = new JSONArray();
		for (JSONObject h : s.list("houses")) {
			if (houseRole(h, r.uid) == null) continue;
			houses.put(s.fill("season_pass_house", new JSONObject()).put("url", s.url("seasonpass-terms.php?id_group=" + h.getInt("groupid")))
					.put("unitid", h.getString("unitid")).put("group_name", s.gname(h.getInt("groupid"))).put("id_group", h.getInt("groupid"))
					.put("id_house", h.getInt("houseid")).put("id_house_member", h.getInt("houseid") * 100000 + r.uid));
		}
		if (houses.length() == 0) return st(-3, "error", "You have no unit for a season pass.");
		JSONObject form = new JSONObject();
		if (pass != null) {
			form = copy(pass);
			JSONArray m = form.getJSONArray("members");
			form.remove("members");
			form.put("season_pass_member", m).put("can_edit", pass.getInt("is_approved") == 0).put("can_delete", pass.getInt("is_approved") == 0)
					.put("can_extend", pass.getInt("is_approved") == 1);
		}
		return ok("houses", houses, "form_values", form);
	}

	static boolean isHolder(Req r, JSONObject m) throws Exception {
		return (!r.me.optString("email").isEmpty() && r.me.optString("email").equalsIgnoreCase(m.optString("email")))
				|| (!r.me.optString("phonenumber").isEmpty() && r.me.optString("phonenumber").equals(m.optString("phone_number")));
	}

	static Object submitSeasonPass(Req r, JSONObject pass) throws Exception {
		StubServer s = r.s;
		int hm = r.i("id_house_member");   // house id * 100000 + user id, as the form gave it
		JSONObject h = s.find("houses", "houseid", hm / 100000);
		if (h == null || houseRole(h, r.uid) == null || hm % 100000 != r.uid) return st(-1, "error", "Please choose your unit.");
		if (!r.has("type") || parse(r.s("start_date"), "yyyy-MM-dd") == null || parse(r.s("end_date"), "yyyy-MM-dd") == null
				|| r.s("end_date").compareTo(r.s("start_date")) < 0) return st(-1, "error", "Please fill in the type and a valid period.");
		if (pass != null && pass.getInt("is_approved") != 0) return st(-2);
		if (pass == null) {
			pass = o("id_season_pass", s.id(), "userid", r.uid, "is_approved", 0, "members", new JSONArray());
			s.arr("season_passes").put(pass);
		}
		pass.put("id_house", h.getInt("houseid")).put("id_house_member", hm).put("title", r.s("title")).put("type", r.s("type"))
				.put("start_date", r.s("start_date")).put("start_time", r.s("start_time")).put("end_date", r.s("end_date")).put("end_time", r.s("end_time"))
				.put("status_last_update", now());
		Set<Integer> drop = csvIds(r.s("delete_id_season_pass_member"));
		JSONArray old = pass.getJSONArray("members"), members = new JSONArray();
		for (int i = 0; i < old.length(); i++) if (!drop.contains(old.getJSONObject(i).getInt("id_season_pass_member"))) members.put(old.getJSONObject(i));
		for (int i = 0; r.p.containsKey("holder_name[" + i + "]"); i++) {
			JSONObject m = null;
			for (int k = 0; k < members.length(); k++) if (members.getJSONObject(k).getInt("id_season_pass_member") == r.i("holder_id[" + i + "]")) m = members.getJSONObject(k);
			if (m == null) { m = o("id_season_pass_member", s.id()); members.put(m); }
			m.put("name", r.s("holder_name[" + i + "]")).put("ic", r.s("holder_ic[" + i + "]")).put("email", r.s("holder_email[" + i + "]"))
					.put("phone_number", r.s("holder_phone[" + i + "]")).put("vehicle_number", r.s("holder_vehicle_number[" + i + "]"))
					.put("vehicle_model", r.s("holder_vehicle_model[" + i + "]"));
			String[][] files = {{"photo[" + i + "]", "photo_url"}, {"ic_photo[" + i + "]", "ic_photo_url"}, {"other_file[" + i + "]", "other_file_url"}};
			for (String[] f : files) for (Part pt : r.parts) if (pt.name.equals(f[0])) m.put(f[1], s.url("seasonpass/" + s.store("seasonpass", pt)));
		}
		pass.put("members", members);
		return ok("id_season_pass", pass.getInt("id_season_pass"));
	}

	static Object smartCard(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject door = r.has("id_smart_lock") ? s.find("smart_doors", "id_smartdoor", r.i("id_smart_lock")) : null;
		boolean allowed = door != null && ids(door, "users").contains(r.uid);
		if (r.has("open_door")) {
			if (door == null) return st(-3);
			if (!allowed || door.optInt("open_door_online") != 1) return st(-2);
			s.arr("door_log").put(o("id_smartdoor", door.getInt("id_smartdoor"), "userid", r.uid, "via", "internet", "date", now()));
			return ok();
		}
		if (r.has("get_qrcode")) {
			if (!allowed) return st(-2);
			int valid = 300;
			return ok("qrcode_content", code("D" + door.getInt("id_smartdoor") + "U", r.uid, valid), "max_use_count", 1,
					"description", door.getString("door_name"), "expire_date", fmt(new Date((System.currentTimeMillis() / 1000 / valid + 1) * valid * 1000), "yyyy-MM-dd HH:mm:ss"));
		}
		if (r.has("screenshot_detected")) {
			r.report("screenshot", "smart_lock", "id_smart_lock", r.i("id_smart_lock"));
			return ok();
		}
		JSONArray doors = new JSONArray();
		for (JSONObject d : s.list("smart_doors")) {
			if (!ids(d, "users").contains(r.uid)) continue;
			JSONObject o = s.fill("smart_door", d);
			o.remove("users");
			o.put("door_mac", encode(d.getString("door_mac"))).put("ekey", encode(d.getString("ekey"))).put("can_manage", ids(d, "managers").contains(r.uid) ? 1 : 0);
			o.remove("managers");
			doors.put(o);
		}
		return ok("smartdoors", doors);
	}

	// ---- intercom ----

	static Object guards(Req r) throws Exception {
		JSONObject g = r.s.group(r.i("groupid"));
		if (g == null || !members(g).contains(r.uid)) return st(-1);
		JSONArray a = new JSONArray();
		JSONArray phones = g.optJSONArray("guard_phones");
		if (phones != null) for (int i = 0; i < phones.length(); i++) a.put(copy(phones.getJSONObject(i)).put("type", "phone_number"));
		for (JSONObject u : r.s.list("users")) {
			JSONObject gd = u.optJSONObject("guard");
			if (gd == null || gd.getInt("groupid") != g.getInt("gid") || u.optJSONObject("sip") == null) continue;
			a.put(o("type", "system_account", "userid", u.getInt("userid"), "id_guard", gd.getInt("id_guard"),
					"name", u.getString("name"), "sipaddress", encode(u.getJSONObject("sip").getString("sipaddr")),
					"xmppaddress", u.getInt("userid") + "@" + r.s.db.getJSONObject("sip").getString("proxy"),
					"management", gd.optInt("management"), "online", gd.optBoolean("online", true)));
		}
		return a.length() == 0 ? st(-1) : ok("array", a);
	}

	/**
	 * A call its caller polls before the server has seen it: SIPOutActivity's cid is the seconds,
	 * the caller's id and the callee's id (a guard id, or else a user id) run together. The server
	 * plays the called guard's phone: an online guard answers with the callback its call screen
	 * sends (IncomingCallActivity.scheduleCallbackIfNoResponse). Anyone else never answers.
	 */
	static JSONObject placedCall(Req r) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{10}" + r.uid + "(\\d+)").matcher(r.s("cid"));
		if (!m.matches()) return null;
		int to = toInt(m.group(1));
		JSONObject guard = null;
		for (JSONObject u : r.s.list("users")) {
			JSONObject gd = u.optJSONObject("guard");
			if (gd != null && gd.getInt("id_guard") == to && r.in(gd.getInt("groupid")) && u.optJSONObject("sip") != null) guard = u;
		}
		JSONObject call = o("cid", r.s("cid"), "from", r.uid, "to", guard == null ? to : guard.getInt("userid"), "queue", new JSONArray(), "date", now());
		if (guard != null && guard.getJSONObject("guard").optBoolean("online", true))
			call.put("state", "callback").getJSONArray("queue").put(o("to", r.uid, "json", o("msg", "sipresp", "cid", r.s("cid"),
					"sipaddress", guard.getJSONObject("sip").getString("sipaddr"), "action", "callback").toString()));
		r.s.arr("calls").put(call);
		return call;
	}

	/** Call signalling: the other party gets the action on its next refresh-call poll. */
	static Object sipRespond(Req r) throws Exception {
		String cid = r.s("cid");
		if (cid.isEmpty() || !r.s("action").matches("hangup|callback|allowentry|disallowentry")) return st(-1);
		JSONObject call = r.s.find("calls", "cid", cid);
		if (call == null) {
			if (r.i("theuserid") != 0 && r.s.user(r.i("theuserid")) == null) return st(-1);  // 0: a guard-house call, rung by push
			call = o("cid", cid, "from", r.uid, "to", r.i("theuserid"), "queue", new JSONArray(), "date", now());
			r.s.arr("calls").put(call);
		}
		int other = call.getInt("from") == r.uid ? call.getInt("to") : call.getInt("from");
		call.getJSONArray("queue").put(o("to", other, "json", o("action", r.s("action"), "cid", cid, "fromuserid", r.uid).toString()));
		call.put("state", r.s("action"));
		if (r.has("connected")) call.put("connected", r.i("connected")).put("registered", r.i("registered"));  // a hangup's report
		return ok();
	}

	// ---- NFC check-in (V1) and patrol (V2) ----

	static JSONObject tagByUid(StubServer s, String uid) throws Exception {
		for (JSONObject t : s.list("nfc_tags")) if (t.getString("uid").equalsIgnoreCase(uid.replaceFirst("^0x", "")) && t.optInt("deleted") == 0) return t;
		return null;
	}

	/** A tag as the app keeps it (NfcTag.fromJson): its uid written as NfcActivity.toHex writes a tag's id. */
	static JSONObject appTag(JSONObject t) throws Exception {
		JSONObject x = copy(t);
		x.remove("last_update");
		return x.put("uid", "0x" + t.getString("uid").toLowerCase());
	}

	static boolean canManageTags(Req r, int gid) throws Exception {
		JSONObject g = r.s.group(gid);
		JSONObject roles = g == null ? null : g.optJSONObject("roles");
		return roles != null && ids(roles, "can_manage_nfc_tag").contains(r.uid);
	}

	static Object checkTag(Req r) throws Exception {
		boolean v2 = r.path.endsWith("v2.php");
		JSONObject t = tagByUid(r.s, v2 ? r.s("tag_uid") : r.s("tagid"));
		if (t == null || !r.in(t.getInt("id_group"))) return st(2);
		JSONObject g = r.s.group(t.getInt("id_group"));
		if (v2) return merge(ok(), appTag(t));
		if (g.optInt("nfc_patrol_v2_enabled") == 1) return st(3, "id_group", g.getInt("gid"), "group_name", g.getString("gname"));
		return ok("groupid", t.getInt("id_group"), "type", t.optString("type", "checkpoint"), "tagname", t.getString("name"));
	}

	static Object setupTag(Req r) throws Exception {
		String uid = (r.has("tag_uid") ? r.s("tag_uid") : r.s("tagid")).replaceFirst("^0x", "");
		if (uid.isEmpty() || !r.has("tagname") || !r.s("type").matches("checkpoint|securitygate")) return st(-1);
		if (!canManageTags(r, r.i("groupid"))) return st(-3, "error", "You may not set up tags in this group.");
		if (tagByUid(r.s, uid) != null) return st(2);
		JSONObject t = o("id_tag", "" + r.s.id(), "id_group", r.i("groupid"), "name", r.s("tagname"), "uid", uid,
				"type", r.s("type"), "lat", "", "lng", "", "is_faulty", 0, "is_possible_faulty", 0, "faulty_date", "",
				"possible_faulty_date", "", "last_update", System.currentTimeMillis() / 1000);
		r.s.arr("nfc_tags").put(t);
		return merge(ok(), appTag(t));
	}

	static void saveOfflineTouches(Req r, JSONArray touches) throws Exception {
		for (int i = 0; i < touches.length(); i++) {
			JSONObject t = touches.getJSONObject(i);
			JSONObject tag = tagByUid(r.s, t.optString("tagid"));
			if (tag != null && r.s.find("nfc_touches", "uuid", t.optString("uuid")) == null)
				r.s.arr("nfc_touches").put(o("id_tag", tag.getString("id_tag"), "userid", r.uid, "date", t.optString("datetime", now()),
						"uuid", t.optString("uuid"), "offline", 1));
		}
	}

	static void putChangedTags(Req r, JSONObject o) throws Exception {
		long since = r.p.containsKey("last_nfc_tag_sync") ? Long.parseLong("0" + r.s("last_nfc_tag_sync").replaceAll("[^0-9]", "")) : 0, last = since;
		JSONArray tags = new JSONArray();
		for (JSONObject t : r.s.list("nfc_tags")) {
			if (!r.in(t.getInt("id_group")) || t.optLong("last_update") <= since) continue;
			tags.put(appTag(t));
			last = Math.max(last, t.optLong("last_update"));
		}
		o.put("nfc_tags", tags).put("last_nfc_tag_sync", last);
	}

	static Object touchTag(Req r) throws Exception {
		if (r.has("offline_touches")) saveOfflineTouches(r, new JSONArray(r.s("offline_touches")));
		JSONObject t = tagByUid(r.s, r.s("tagid"));
		if (t == null || !r.in(t.getInt("id_group"))) return st(2);
		r.s.arr("nfc_touches").put(o("id_tag", t.getString("id_tag"), "userid", r.uid, "date", now(),
				"person", r.s("patrol_person_name"), "problem", r.s("problem"), "report_id_tag", r.s("report_id_tag")));
		return ok();
	}

	static Object patrolSchedule(Req r) throws Exception {
		Date day = parse(r.i("year") + "-" + r.i("month") + "-" + r.i("day"), "yyyy-M-d");
		if (day == null) return st(-1);
		String d = fmt(day, "yyyy-MM-dd");
		JSONArray jobs = new JSONArray();
		for (JSONObject g : r.s.myGroups(r.uid)) {
			StringBuilder html = new StringBuilder("<b>" + g.getString("gname") + "</b><ul>");
			int n = 0;
			for (JSONObject t : r.s.list("nfc_tags")) {
				if (t.getInt("id_group") != g.getInt("gid") || t.optInt("deleted") == 1) continue;
				String last = "";
				for (JSONObject x : r.s.list("nfc_touches")) if (x.getString("id_tag").equals(t.getString("id_tag")) && x.getString("date").startsWith(d)) last = x.getString("date").substring(11, 16);
				html.append("<li>").append(t.getString("name")).append(last.isEmpty() ? " - not touched" : " - touched at " + last).append("</li>");
				n++;
			}
			if (n > 0) jobs.put(o("id_group", g.getInt("gid"), "route_html", html.append("</ul>").toString()));
		}
		return ok("jobs", jobs, "enable_report_problem", true, "show_jobs_now", true);
	}

	/** Today's scheduled runs of each route of a group, as PatrolRouteLocal objects. */
	static JSONArray routes(Req r, int gid, Date day) throws Exception {
		StubServer s = r.s;
		String d = fmt(day, "yyyy-MM-dd");
		List<long[]> runs = new ArrayList<>();   // {start minute, route id}
		for (JSONObject rt : s.list("patrol_routes")) {
			if (rt.getInt("id_group") != gid) continue;
			for (int m = hm(rt.getString("start")); m < 24 * 60; m += rt.optInt("repeat_minute", 24 * 60)) runs.add(new long[]{m, rt.getInt("id_route")});
		}
		runs.sort((a, b) -> Long.compare(a[0], b[0]));
		JSONArray out = new JSONArray();
		long nowSec = System.currentTimeMillis() / 1000;
		for (int idx = 0; idx < runs.size(); idx++) {
			JSONObject rt = s.find("patrol_routes", "id_route", runs.get(idx)[1]);
			int tol = rt.getInt("tolerance_minute"), len = rt.getInt("length_minute");
			long start = day.getTime() / 1000 + runs.get(idx)[0] * 60, end = start + len * 60L;
			JSONObject st = patrolState(s, gid, d, idx);
			JSONArray tagIds = rt.getJSONArray("checkpoints"), cps = new JSONArray();
			int done = 0;
			for (int i = 0; i < tagIds.length(); i++) {
				JSONObject tag = s.find("nfc_tags", "id_tag", tagIds.getString(i));
				long at = start + (long) len * 60 * i / Math.max(1, tagIds.length());
				JSONObject touch = st.getJSONObject("touches").optJSONObject("" + i);
				String status = touch == null ? (nowSec > at + tol * 60L ? "Not Touched" : "") : touch.getString("status");
				if (touch != null) done++;
				JSONObject cp = stamp(new JSONObject(), "epoch", "", "", at);
				stamp(cp, "start_epoch_with_tolerance", "start_", "_with_tolerance", at - tol * 60L);
				cps.put(stamp(cp, "end_epoch_with_tolerance", "end_", "_with_tolerance", at + tol * 60L).put("id_tag", Integer.parseInt(tag.getString("id_tag"))).put("tag_name", tag.getString("name"))
						.put("uid", appTag(tag).getString("uid")).put("is_faulty", tag.optInt("is_faulty")).put("faulty_date", tag.optString("faulty_date"))
						.put("possible_faulty_date", tag.optString("possible_faulty_date")).put("epoch", at)
						.put("nfc_touch_date", touch == null ? "0000-00-00 00:00:00" : touch.getString("date")).put("nfc_touch_by_id_user", touch == null ? 0 : touch.getInt("by"))
						.put("nfc_touch_can_skip", 1).put("nfc_touch_can_late_patrol", 1).put("nfc_touch_status", status)
						.put("nfc_touch_extra_status", touch == null ? "" : touch.optString("extra", "")).put("nfc_touch_lat", "").put("nfc_touch_lng", ""));
			}
			String status;
			boolean started = st.optInt("started_by") > 0;
			if (started) status = st.optBoolean("ended") ? (done == tagIds.length() ? "Completed" : "Ended (Incomplete)")
					: done == tagIds.length() ? "Completed" : nowSec > end + tol * 60L ? "Not Finished" : "Started";
			else status = nowSec > start + rt.getInt("max_late_start_minute") * 60L ? "Not Attended" : "";
			boolean canStart = !started && nowSec >= start - tol * 60L && nowSec <= start + rt.getInt("max_late_start_minute") * 60L;
			JSONObject o = o("id_nfc_patrol_route_local", gid + "-" + d + "-" + idx, "for_date", d, "route_index", idx,
					"id_group", gid, "id_route", rt.getInt("id_route"), "route_name", rt.getString("route_name"),
					"tolerance_minute", tol, "length_minute", len, "max_late_start_minute", rt.getInt("max_late_start_minute"),
					"checkpoints", cps.toString(), "nfc_patrol_status", status, "nfc_patrol_can_start_patrol", canStart ? 1 : 0,
					"nfc_patrol_started", started ? 1 : 0, "nfc_patrol_started_by_id_user", st.optInt("started_by"),
					"nfc_patrol_started_by_name", st.optString("started_by_name"), "nfc_patrol_skipped_by_name", st.optString("skipped_by_name"));
			stamp(o, "start_epoch", "start_", "", start);
			stamp(o, "start_epoch_with_tolerance", "start_", "_with_tolerance", start - tol * 60L);
			stamp(o, "end_epoch", "end_", "", end);
			stamp(o, "end_epoch_with_tolerance", "end_", "_with_tolerance", end + tol * 60L);
			out.put(o);
		}
		return out;
	}

	/** One point in time as the app reads it: the epoch, "HH:mm" and "h:mm a". */
	static JSONObject stamp(JSONObject o, String epochKey, String prefix, String suffix, long epoch) throws Exception {
		Date d = new Date(epoch * 1000);
		return o.put(epochKey, epoch).put(prefix + "time_hi" + suffix, fmt(d, "HH:mm")).put(prefix + "time_formatted" + suffix, fmt(d, "h:mm a"));
	}

	static JSONObject patrolState(StubServer s, int gid, String date, int idx) throws Exception {
		JSONObject all = s.db.optJSONObject("patrols");
		if (all == null) { all = new JSONObject(); s.db.put("patrols", all); }
		String key = gid + "|" + date + "|" + idx;
		if (!all.has(key)) all.put(key, o("touches", new JSONObject()));
		return all.getJSONObject(key);
	}

	/** Applies one patrol action (start / touch / skip / end); null when it is accepted, else the refusal. */
	static String patrolAction(Req r, String action, int gid, String date, int idx, int cpIndex, String idTag, String when, String reason, String byName) throws Exception {
		if (!r.in(gid)) return "Access denied.";
		Date day = parse(date, "yyyy-MM-dd");
		JSONArray rs = day == null ? new JSONArray() : routes(r, gid, day);
		if (idx < 0 || idx >= rs.length()) return "No such patrol route.";
		JSONObject route = rs.getJSONObject(idx), st = patrolState(r.s, gid, date, idx);
		String name = byName.isEmpty() ? r.me.getString("name") : byName;
		if (action.equals("start_patrol")) {
			if (st.optInt("started_by") > 0) return "This route was already started by " + st.optString("started_by_name") + ".";
			if (route.getInt("nfc_patrol_can_start_patrol") != 1 && !r.has("offline_touches")) return "This route cannot be started now.";
			st.put("started_by", r.uid).put("started_by_name", name).put("started", when);
			return null;
		}
		if (st.optInt("started_by") == 0) return "Start the route first.";
		if (action.equals("end_patrol")) { st.put("ended", true); return null; }
		JSONArray cps = new JSONArray(route.getString("checkpoints"));
		if (cpIndex < 0 || cpIndex >= cps.length()) return "No such checkpoint.";
		if (!idTag.isEmpty() && !idTag.equals("" + cps.getJSONObject(cpIndex).getInt("id_tag"))) return "Wrong checkpoint: please touch " + cps.getJSONObject(cpIndex).getString("tag_name") + ".";
		boolean skip = action.equals("skip_patrol_touch");
		JSONObject problems = r.s.db.optJSONObject("patrol_tag_problems");
		if (skip && problems != null) reason = problems.optString(reason, reason);
		st.getJSONObject("touches").put("" + cpIndex, o("date", when, "by", r.uid, "status", skip ? "Skipped" : "Completed",
				"extra", skip ? "Skipped: " + reason : reason.isEmpty() ? "" : "Late: " + reason));
		if (skip) st.put("skipped_by_name", name);
		return null;
	}

	static Object syncPatrol(Req r) throws Exception {
		Date day = parse(r.i("year") + "-" + r.i("month") + "-" + r.i("day"), "yyyy-M-d");
		if (day == null) return st(-1);
		String d = fmt(day, "yyyy-MM-dd");
		JSONObject o = ok("sync_interval_ms", 60000);
		if (r.s.db.has("patrol_tag_problems")) o.put("nfc_patrol_tag_problems", r.s.db.getJSONObject("patrol_tag_problems").toString());
		if (r.has("offline_touches")) {
			JSONArray t = new JSONArray(r.s("offline_touches"));
			for (int i = 0; i < t.length(); i++) {
				JSONObject x = t.getJSONObject(i);
				if (r.s.find("nfc_touches", "uuid", x.optString("uuid")) != null) continue;
				patrolAction(r, x.optString("action"), x.optInt("id_group"), x.optString("for_date"), x.optInt("route_index"), x.optInt("checkpoint_index"),
						x.optString("id_tag").equals("0") ? "" : x.optString("id_tag"), x.optString("datetime", now()),
						x.optString("skip_reason", x.optString("late_reason")), "");
				r.s.arr("nfc_touches").put(o("uuid", x.optString("uuid"), "id_tag", x.optString("id_tag"), "userid", r.uid, "date", x.optString("datetime")));
			}
			o.put("saved_offline_history", 1);
		}
		String error = null;
		if (r.has("start_patrol")) error = patrolAction(r, "start_patrol", r.i("id_group"), d, r.i("route_index"), -1, "", now(), "", r.s("patrol_by_name"));
		else if (r.has("patrol_touch") || r.has("skip_patrol_touch")) {
			error = patrolAction(r, r.has("patrol_touch") ? "patrol_touch" : "skip_patrol_touch", r.i("id_group"), d, r.i("route_index"),
					r.i("checkpoint_index"), r.s("id_tag"), now(), r.has("skip_reason") ? r.s("skip_reason") : r.s("late_reason"), r.s("patrol_by_name"));
			if (error == null && r.has("uuid")) r.s.arr("nfc_touches").put(o("uuid", r.s("uuid"), "id_tag", r.s("id_tag"), "userid", r.uid, "date", now()));
		}
		if (r.has("id_group") && !r.in(r.i("id_group"))) return st(-2);
		JSONArray routes = new JSONArray();
		for (JSONObject g : r.s.myGroups(r.uid)) {
			int gid = g.getInt("gid");
			if ((r.has("id_group") && gid != r.i("id_group")) || (r.has("except_id_group") && gid == r.i("except_id_group"))) continue;
			JSONArray rs = routes(r, gid, day);
			for (int i = 0; i < rs.length(); i++) routes.put(rs.get(i));
		}
		o.put("routes", routes).put("route_index_only", -1);
		putChangedTags(r, o);
		if (error != null) o.put("status_code", -3).put("error", error);
		return o;
	}
}
