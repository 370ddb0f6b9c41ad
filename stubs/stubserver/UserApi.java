/*
 * Stand-in for the app's backend: login, group/user/settings sync, refresh-all, profile and
 * settings, contacts/friends, groups, addresses and the avatar/sticker images.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import static stubserver.StubServer.*;

final class UserApi {
	private UserApi() { }

	/** Profile fields copied as they are into the settings object ("self"). */
	static final String[] PROFILE = {"userid", "email", "name", "legalname", "dob", "ic", "occupation", "phonenumber",
			"home_phonenumber", "alarm_phonenumber", "address1", "address2", "postcode", "id_city", "id_state", "id_country",
			"website_url", "about_me", "phonenumber_visible_to", "email_visible_to", "leafpoints", "panic_email_to", "loginvia"};
	/** Id lists kept as arrays in state and sent as CSV settings. */
	static final String[] LISTS = {"friends", "seenfriends", "friendrequests", "sentfriendrequests", "suggestedfriends",
			"blocked", "panicpushto", "locationpublicto"};

	static void register(StubServer s) {
		s.openRoute(UserApi::login, "user/sdk-verify.php");
		s.route(UserApi::sync, "groups/get-my-groups-and-users-v6.php");
		s.route(UserApi::refreshSettings, "user/refresh-settings.php");
		s.route(UserApi::refreshAll, "user/refresh-all.php");
		s.route(UserApi::syncCountry, "address/sync-country.php");
		s.route(r -> {
			JSONArray reports = new JSONArray(r.has("json") ? r.s("json") : "[]");
			for (int i = 0; i < reports.length(); i++) r.report("report", reports.get(i));
			return ok();
		}, "user/pending-report.php");
		s.route(r -> { r.report("feedback", r.s("feedback"), "log", r.s("log")); return ok(); }, "recordfc.php");
		s.route(r -> r.me.optString("pushid").length() == 0 || !r.me.optString("pushid").equals(r.s("pushid")) ? st(-2) : ok(), "user/check-pushid.php");
		s.route(r -> {
			if (!r.has("pushid")) return st(-1);
			r.me.put("pushid", r.s("pushid")).put("phonemodel", r.s("phonemodel"));
			return ok();
		}, "user/set-pushid.php");
		s.openRoute(r -> {
			String latest = r.s.db.getJSONObject("app").getString("latest_version");
			return ok("has_new", compareVersions(latest, r.s("appversion")) > 0, "latest_version", latest,
					"force_update", compareVersions(r.s.db.getJSONObject("app").optString("min_version", "0"), r.s("appversion")) > 0);
		}, "user/has-new-version.php");
		s.route(r -> {
			if (!r.has("nudge")) r.me.put("lat", r.d("lat")).put("lng", r.d("long")).put("acc", r.d("acc")).put("location_date", now());
			return ok();
		}, "user/save-location.php");
		s.route(r -> {
			if (!r.s("field").matches("auto_add_contact|auto_accept_contact") || !r.has("value")) return st(-1);
			settings(r.me).put(r.s("field"), r.i("value"));
			return ok();
		}, "user/save-settings.php");
		s.route(UserApi::notificationSettings, "user/notification-settings.php");
		s.route(r -> ok("private", r.me.optJSONArray("private_groups") == null ? new JSONArray() : r.me.getJSONArray("private_groups")), "user/get-group-privacy.php");
		s.route(r -> { setIds(r.me, "private_groups", csvIds(r.s("private"))); return ok(); }, "user/save-group-privacy.php");
		s.route(UserApi::savePersonalInfo, "user/save-personal-info.php");
		s.route(r -> {
			String pwd = r.me.optString("password");
			if (!r.s("oldpwd").equals(pwd) && !r.s("oldpwd").equals(encode(pwd))) return st(-2);
			if (!r.has("newpwd") || !r.s("newpwd").equals(r.s("newpwd2"))) return st(-1, "error", "The new passwords do not match.");
			r.me.put("password", r.s("newpwd"));
			return ok();
		}, "user/change-password.php");
		s.route(r -> changeContact(r, "email", r.s("newemail"), r.s("newemail").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")), "user/change-email.php");
		s.route(r -> changeContact(r, "phonenumber", r.s("newphone"), r.s("newphone").matches("\\+?[0-9]{6,15}")), "user/change-phone.php");
		s.route(r -> {
			JSONObject pending = r.me.optJSONObject("pending_change");
			if (pending == null || !pending.getString("code").equals(r.s("code").trim()))
				return ok("code", 0, "msg", "The verification code is not valid.", "englishmsg", "The verification code is not valid.");
			r.me.put(pending.getString("field"), pending.getString("value"));
			r.me.remove("pending_change");
			return ok("code", 1, "msg", pending.getString("value"));
		}, "user/verify-code.php");
		s.route(UserApi::changePhoto, "user/change-profile-photo.php");
		s.route(r -> { r.me.put(photoKey(r), "0"); return ok(); }, "user/remove-profile-photo.php");
		s.route(UserApi::rotatePhoto, "user/rotate-profile-photo.php");
		s.route(r -> r.s.user(r.i("the_id_user")) == null ? st(-2) : ok("user", r.s.userJson(r.i("the_id_user"))), "user/get-user-data.php");
		s.route(UserApi::mainPage, "user/get-main-page-v2.php");
		s.route(r -> {
			JSONArray cams = new JSONArray();
			for (JSONObject c : r.s.list("cameras")) if (r.in(c.getInt("groupid"))) cams.put(c);
			return ok("array", cams);
		}, "user/get-cctv.php");
		s.route(r -> { toggleId(r.me, "blocked", r.i("theuserid"), r.i("blocked") == 1); return ok(); }, "user/set-blocked.php");
		s.openRoute(r -> {
			JSONObject u = r.s.user(r.i("userid"));
			return u == null ? null : r.s.files.get("profilephotos/" + (r.has("thumbnail") ? "thumbnail/" : "") + u.getInt("userid") + "_" + u.optString("md5", "0") + ".jpg");
		}, "user/get-profile-photo.php");
		s.openRoute(r -> r.s.files.get("stickers/" + r.s("set") + "/" + r.s("sticker")), "sticker/get-sticker.php");
		s.route(r -> {
			JSONArray sets = new JSONArray(), stickers = new JSONArray();
			for (JSONObject set : r.s.list("sticker_sets")) {
				if (set.getInt("groupid") != 0 && !r.in(set.getInt("groupid"))) continue;
				sets.put(o("setid", set.getInt("setid"), "md5", set.getString("md5"), "name", set.getString("name"),
						"desc", set.getString("desc"), "groupid", set.getInt("groupid")));
				JSONArray names = set.getJSONArray("stickers");
				for (int i = 0; i < names.length(); i++) stickers.put(o("stickerid", set.getInt("setid") * 100 + i,
						"setid", set.getInt("setid"), "filename", names.getString(i), "ord", i));
			}
			return ok("set", sets, "sticker", stickers);
		}, "sticker/refresh-stickers.php");

		// friends
		s.route(UserApi::addFriend, "friends/add-friend.php");
		s.route(r -> friendRequest(r, false), "friends/cancel-sent-request.php");
		s.route(r -> friendRequest(r, true), "friends/accept-request.php", "friends/reject-request.php");
		s.route(r -> {
			int other = r.has("adduserid") ? r.i("adduserid") : r.i("removeuserid");
			if (r.s.user(other) == null) return st(-1);
			toggleId(r.me, "locationpublicto", other, r.has("adduserid"));
			return ok();
		}, "friends/append-location-publicto.php");
		s.route(UserApi::searchUser, "friends/search-user-v2.php");

		// groups
		s.route(UserApi::inviteFriends, "groups/invite-friends.php");
		s.route(UserApi::joinGroup, "groups/join-v2.php");
		s.route(UserApi::respondJoin, "groups/respond-join-request.php");
		s.route(r -> {
			JSONArray groups = new JSONArray();
			Set<Integer> people = new LinkedHashSet<>();
			for (JSONObject g : r.s.myGroups(r.uid)) {
				if (!ids(g, "admins").contains(r.uid) || ids(g, "requestedtojoin").isEmpty()) continue;
				groups.put(o("groupid", g.getInt("gid"), "requestedtojoin", csv(ids(g, "requestedtojoin"))));
				people.addAll(ids(g, "requestedtojoin"));
			}
			return ok("groups", groups, "users", r.s.usersJson(people));
		}, "groups/refresh-group-requests.php");
		s.route(r -> {
			JSONObject g = r.s.group(r.i("groupid"));
			return g == null ? st(-2) : ok("desc", g.getString("gdesc"), "descphoto", g.optString("descphoto"));
		}, "groups/get-group-info.php");
		s.route(UserApi::searchGroup, "groups/search-group.php");
		s.route(r -> {
			String action = r.s("action");
			boolean complete = action.equals("community") ? r.has("community_name") : action.equals("store") ? r.has("store_name")
					: action.equals("jointaman") && r.s.group(r.i("groupid")) != null;
			if (!complete) return st(-1);
			JSONObject req = o("id", r.s.id(), "userid", r.uid, "date", now());
			for (String k : r.p.keySet()) if (!k.matches("sessionid|userid|app.*|android.*|apiversion|reqfrom")) req.put(k, r.s(k));
			r.s.arr("community_requests").put(req);
			if (action.equals("jointaman")) {
				JSONObject g = r.s.group(r.i("groupid"));
				if (!members(g).contains(r.uid)) toggleId(g, "requestedtojoin", r.uid, true);
			}
			return ok();
		}, "groups/request-community-v2.php");
		s.route(r -> {
			JSONArray groups = new JSONArray();
			for (JSONObject g : r.s.list("groups"))
				if (g.optString("gtype").equals("taman") && !members(g).contains(r.uid)) groups.put(o("groupid", g.getInt("gid"), "groupname", g.getString("gname")));
			return groups.length() == 0 ? st(-2) : ok("groups", groups);
		}, "groups/nearby-taman.php");
		s.route(r -> {
			settings(r.me).put("rcv_nearby_event", r.i("volunteer") == 1 ? 1 : 0);
			return st(r.i("volunteer") == 1 ? 1 : 2);
		}, "groups/volunteer-nearby.php");

		// check-in at a place
		s.route(r -> {
			double lat = r.d("latitude"), lng = r.d("longitude");
			java.util.List<JSONObject> found = new java.util.ArrayList<>();
			for (JSONObject p : r.s.list("places"))
				if (!r.has("keyword") || p.getString("name").toLowerCase().contains(r.s("keyword").toLowerCase())) found.add(p);
			found.sort((a, b) -> Double.compare(dist(lat, lng, a), dist(lat, lng, b)));
			return ok("places", new JSONArray(found));
		}, "address/geocoder.php");
		s.route(r -> {
			if (!r.has("json")) return st(-1);
			r.s.arr("checkins").put(o("userid", r.uid, "place", new JSONObject(r.s("json")),
					"lat", r.d("user_latitude"), "lng", r.d("user_longitude"), "id_group", r.i("id_group"), "date", now()));
			return ok();
		}, "address/check-in.php");
	}

	// ---- login and sync ----

	static Object login(Req r) throws Exception {
		String email = r.s("email").trim(), phone = r.s("phone").replaceAll("[^0-9]", ""), internal = r.s("internal_unique_userid").trim();
		if (email.isEmpty() && phone.isEmpty() && internal.isEmpty()) return st(-1, "error", "email, phone or internal_unique_userid is required");
		for (JSONObject u : r.s.list("users")) {
			if ((!email.isEmpty() && email.equalsIgnoreCase(u.optString("email")))
					|| (!phone.isEmpty() && phone.equals(u.optString("phonenumber").replaceAll("[^0-9]", "")))
					|| (!internal.isEmpty() && internal.equals(u.optString("internal_id")))) {
				return ok("userid", u.getInt("userid"), "sessionid", r.s.newSession(u.getInt("userid")));
			}
		}
		return st(2);
	}

	static JSONObject settings(JSONObject u) throws Exception {
		if (u.optJSONObject("settings") == null) u.put("settings", new JSONObject());
		return u.getJSONObject("settings");
	}

	/** The settings object: group-wide defaults, the user's own switches, profile and lists. */
	static JSONObject self(StubServer s, JSONObject u) throws Exception {
		JSONObject o = merge(copy(s.db.optJSONObject("settings")), u.optJSONObject("settings"));
		for (String k : PROFILE) if (u.has(k)) o.put(k, u.get(k));
		for (String k : LISTS) o.put(k, csv(ids(u, k)));
		o.put("suggestedfriends", csv(suggestedFriends(s, u)));
		Set<Integer> managed = new LinkedHashSet<>();
		for (JSONObject g : s.myGroups(u.getInt("userid"))) if (ids(g, "admins").contains(u.getInt("userid"))) managed.add(g.getInt("gid"));
		o.put("managedgroups", csv(managed));
		int pending = 0;
		for (JSONObject a : s.list("appointments")) if (a.getInt("touserid") == u.getInt("userid") && a.getInt("agreed") == 0) pending++;
		o.put("pending_appointment", pending);
		JSONObject sip = u.optJSONObject("sip");
		if (sip != null) {
			JSONObject def = s.db.getJSONObject("sip");
			JSONObject cred = new JSONObject()
					.put("sipaddr", encode(sip.getString("sipaddr")))
					.put("proxy", encode(sip.optString("proxy", def.getString("proxy"))))
					.put("pwd", encode(sip.getString("pwd")))
					.put("proxyport", encode(sip.optString("proxyport", def.getString("proxyport"))));
			o.put("sipcred", encode(cred.toString()));
		}
		return o;
	}

	/** Residents and tenants of the user's groups who are not yet friends, asked, asking or blocked. */
	static Set<Integer> suggestedFriends(StubServer s, JSONObject u) throws Exception {
		Set<Integer> out = new LinkedHashSet<>();
		int uid = u.getInt("userid");
		for (JSONObject g : s.myGroups(uid)) {
			JSONArray m = g.getJSONArray("members");
			for (int i = 0; i < m.length(); i++) {
				int other = m.getJSONObject(i).getInt("userid");
				if (other != uid && m.getJSONObject(i).optString("roletype").matches("resident|tenant")) out.add(other);
			}
		}
		for (String k : new String[]{"friends", "friendrequests", "sentfriendrequests", "blocked"}) out.removeAll(ids(u, k));
		return out;
	}

	static Object sync(Req r) throws Exception {
		StubServer s = r.s;
		JSONArray groups = new JSONArray(), hasTaman = new JSONArray();
		JSONObject groupUsers = new JSONObject(), users = new JSONObject(), roles = new JSONObject();
		for (String role : new String[]{"can_write_notice", "can_write_news", "can_manage_nfc_tag"}) roles.put(role, o("main", new JSONArray()));
		Set<Integer> people = new LinkedHashSet<>();
		Set<String> managed = new LinkedHashSet<>();
		for (JSONObject g : s.myGroups(r.uid)) {
			int gid = g.getInt("gid");
			groups.put(groupJson(s, g, r.uid));
			JSONArray gu = new JSONArray(), m = g.getJSONArray("members");
			for (int i = 0; i < m.length(); i++) {
				JSONObject mem = m.getJSONObject(i);
				gu.put(o("userid", mem.getInt("userid"), "roletype", mem.optString("roletype"),
						"extra_info", mem.optString("extra_info"), "chat_without_friend", mem.optInt("chat_without_friend")));
				people.add(mem.getInt("userid"));
			}
			groupUsers.put("" + gid, gu);
			if (ids(g, "admins").contains(r.uid)) {
				managed.add("" + gid);
				roles.getJSONObject("can_write_notice").getJSONArray("main").put("" + gid);
				roles.getJSONObject("can_write_news").getJSONArray("main").put("" + gid);
			}
			JSONObject gr = g.optJSONObject("roles");
			if (gr != null) for (String role : keys(gr)) if (ids(gr, role).contains(r.uid)) {
				if (!roles.has(role)) roles.put(role, o("main", new JSONArray()));
				roles.getJSONObject(role).getJSONArray("main").put("" + gid);
			}
			if (ids(g, "admins").contains(r.uid)) people.addAll(ids(g, "requestedtojoin"));
		}
		for (String k : LISTS) people.addAll(ids(r.me, k));
		for (int uid : people) {
			JSONObject u = s.user(uid);
			if (u == null) continue;
			users.put("" + uid, o("e", u.optString("email"), "n", u.getString("name"),
					"p5", u.optString("md5", "0"), "f5", u.optString("face_md5", "0"), "ph", u.optString("phonenumber")));
			for (JSONObject g : s.list("groups")) if (g.optString("gtype").equals("taman") && members(g).contains(uid)) { hasTaman.put(uid); break; }
		}
		Set<Integer> deleted = ids(r.me, "deleted_conversations");
		r.me.remove("deleted_conversations");
		return ok("self", self(s, r.me), "groups", groups, "deleted_conversations", csv(deleted), "mymanagedgroups", csv(managed),
				"role_permissions", roles.toString(), "hasnewusers", true, "users", users, "hasnewgroupusers", true, "groupusers", groupUsers,
				"has_taman", hasTaman, "last_app_sync", System.currentTimeMillis() / 1000, "beacons", s.arr("beacons"));
	}

	/** A group as GroupInfo.fromJson reads it. */
	static JSONObject groupJson(StubServer s, JSONObject g, int uid) throws Exception {
		JSONObject o = s.fill("group", g);
		for (String k : new String[]{"members", "admins", "roles", "needapproval", "descphoto", "feedback_categories", "guard_phones", "season_pass_terms", "wall_approval"}) o.remove(k);
		o.put("requestedtojoin", ids(g, "admins").contains(uid) ? csv(ids(g, "requestedtojoin")) : "");
		return o;
	}

	static Object refreshSettings(Req r) throws Exception {
		StubServer s = r.s;
		if (r.has("offline_touches")) ResidentApi.saveOfflineTouches(r, new JSONArray(r.s("offline_touches")));
		JSONObject o = merge(ok(), self(s, r.me));
		JSONArray tiles = new JSONArray();
		for (JSONObject t : s.list("app_tiles")) {
			JSONArray gids = t.getJSONArray("id_groups");
			for (int i = 0; i < gids.length(); i++) if (s.group(gids.getInt(i)) != null && members(s.group(gids.getInt(i))).contains(r.uid)) { tiles.put(t); break; }
		}
		o.put("iwantto_show_webview_items", tiles).put("beacons", s.arr("beacons")).put("countries", s.arr("countries"));
		ResidentApi.putChangedTags(r, o);
		return o;
	}

	/** Several syncs in one request; each part is the reply the matching endpoint gives, as text. */
	static Object refreshAll(Req r) throws Exception {
		String[][] parts = {{"param_refreshchat", "chat/get-chat-v3.php", "refreshchat_response"},
				{"param_refreshsmartlock", "resident/smart-card.php", "refreshsmartlock_response"},
				{"param_refreshemergencychat", "emergency/get-emergency-chat-v2.php", "refreshemergencychat_response"},
				{"param_refreshsetting", "user/refresh-settings.php", "refreshsetting_response"},
				{"param_refreshannouncement", "announcement/get-announcement-and-chat-v2.php", "refreshannouncement_response"},
				{"param_refreshcalendar", "calendarevent/get-calendar-event-and-chat.php", "refreshcalendar_response"}};
		JSONObject o = ok();
		for (String[] p : parts) if (r.p.containsKey(p[0])) o.put(p[2], r.s.routes.get(p[1]).call(r.sub(r.s(p[0]))).toString());
		return o;
	}

	static Object syncCountry(Req r) throws Exception {
		JSONObject c = r.s.find("countries", "id_country", r.i("id_country"));
		if (c == null) return st(-2);
		JSONArray states = new JSONArray(), cities = new JSONArray();
		for (JSONObject st : r.s.list("states")) if (st.getInt("id_country") == r.i("id_country")) {
			states.put(st);
			for (JSONObject ct : r.s.list("cities")) if (ct.getInt("id_state") == st.getInt("id_state")) cities.put(ct);
		}
		String md5 = md5((states.toString() + cities).getBytes("UTF-8"));
		if (md5.equals(r.s("md5"))) return ok("hasnew", false);
		return ok("hasnew", true, "state", states, "city", cities, "md5", md5);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? toInt(x[i]) : 0, i < y.length ? toInt(y[i]) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	// ---- profile and settings ----

	static Object notificationSettings(Req r) throws Exception {
		JSONObject set = settings(r.me);
		if (r.s("type").equals("news")) {
			if (r.has("get")) return ok("stop_id_group", r.me.optJSONArray("stop_id_group") == null ? new JSONArray() : r.me.getJSONArray("stop_id_group"));
			setIds(r.me, "stop_id_group", csvIds(r.s("stop_id_group")));
			return ok();
		}
		if (!r.s("type").matches("access_card_use|visitor_in_out|facility_booking_reminder") || !r.has("value")) return st(-1);
		set.put("notify_" + r.s("type"), r.i("value"));
		return ok();
	}

	static Object savePersonalInfo(Req r) throws Exception {
		if (r.s("name").trim().isEmpty()) return st(-1, "error", "Name is required.");
		String[][] map = {{"name", "name"}, {"phone", "phonenumber"}, {"homephone", "home_phonenumber"}, {"dob", "dob"}, {"ic", "ic"},
				{"occupation", "occupation"}, {"legalname", "legalname"}, {"website_url", "website_url"}, {"about_me", "about_me"},
				{"email_visible_to", "email_visible_to"}, {"phonenumber_visible_to", "phonenumber_visible_to"}, {"address1", "address1"},
				{"address2", "address2"}, {"postcode", "postcode"}, {"id_city", "id_city"}, {"id_state", "id_state"}, {"id_country", "id_country"}};
		for (String[] m : map) if (r.p.containsKey(m[0])) r.me.put(m[1], m[1].startsWith("id_") ? (Object) r.i(m[0]) : r.s(m[0]));
		return ok();
	}

	/** A new e-mail or phone waits for the code sent to it (the stand-in prints the code). */
	static Object changeContact(Req r, String field, String value, boolean valid) throws Exception {
		if (!valid) return st(-2);
		for (JSONObject u : r.s.list("users")) if (u != r.me && value.equalsIgnoreCase(u.optString(field))) return st(-3, "error", "Already used by another account.");
		String code = String.valueOf(100000 + (int) (Math.random() * 900000));
		r.me.put("pending_change", o("field", field, "value", value, "code", code));
		System.out.println("[stub server] verification code for user " + r.uid + " (" + value + "): " + code);
		return ok();
	}

	static String photoKey(Req r) { return r.s("photomode").equals("facephoto") ? "face_md5" : "md5"; }

	static void savePhoto(Req r, byte[] data) throws Exception {
		String md5 = md5(data);
		String folder = photoKey(r).equals("md5") ? "profilephotos/" : "facephotos/";
		r.s.putFile(folder + r.uid + "_" + md5 + ".jpg", data);
		r.s.putFile(folder + "thumbnail/" + r.uid + "_" + md5 + ".jpg", data);
		r.me.put(photoKey(r), md5);
	}

	static Object changePhoto(Req r) throws Exception {
		Part f = r.file("file");
		if (f == null) return st(-3);
		if (ImageIO.read(new ByteArrayInputStream(f.data)) == null) return st(-2);
		savePhoto(r, f.data);
		return ok("string", r.me.getString(photoKey(r)));
	}

	static Object rotatePhoto(Req r) throws Exception {
		String key = photoKey(r), folder = key.equals("md5") ? "profilephotos/" : "facephotos/";
		StubServer.Raw cur = r.s.files.get(folder + r.uid + "_" + r.me.optString(key, "0") + ".jpg");
		if (cur == null) return st(-2);
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(cur.data));
		if (src == null) return st(-2);
		boolean right = !r.s("direction").equals("left");
		BufferedImage dst = new BufferedImage(src.getHeight(), src.getWidth(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < src.getWidth(); x++)
			for (int y = 0; y < src.getHeight(); y++)
				dst.setRGB(right ? src.getHeight() - 1 - y : y, right ? x : src.getWidth() - 1 - x, src.getRGB(x, y));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		savePhoto(r, out.toByteArray());
		String md5 = r.me.getString(key);
		return ok("url", r.s.url(folder + r.uid + "_" + md5 + ".jpg"), "md5", md5);
	}

	static double dist(double lat, double lng, JSONObject o) {
		double dx = o.optDouble("lat", 0) - lat, dy = o.optDouble("lng", 0) - lng;
		return dx * dx + dy * dy;
	}

	static Object mainPage(Req r) throws Exception {
		StubServer s = r.s;
		JSONObject o = ok();
		if (r.me.has("home_lat")) o.put("myhome", o("lat", "" + r.me.get("home_lat"), "lng", "" + r.me.get("home_lng")));
		JSONArray people = new JSONArray();
		for (JSONObject u : s.list("users"))
			if (u != r.me && u.has("lat") && ids(u, "locationpublicto").contains(r.uid))
				people.put(o("lat", "" + u.get("lat"), "lng", "" + u.get("lng"), "visible", "1",
						"userid", u.getInt("userid"), "nickname", u.getString("name")));
		JSONArray stores = new JSONArray();
		for (JSONObject st : s.list("stores"))
			stores.put(o("id", st.getInt("id"), "name", st.getString("name"), "desc", st.getString("desc"),
					"lat", st.getDouble("lat"), "lng", st.getDouble("lng"), "advertisekm", st.getDouble("advertisekm"),
					"mapicon", st.optString("mapicon", s.url("stores/" + st.getInt("id") + ".png"))));
		JSONArray events = new JSONArray();
		for (JSONObject e : s.list("emergencies")) if (e.getInt("isactive") == 1) events.put(ChatApi.eventMapJson(r, e));
		JSONObject search = s.db.optJSONObject("map_search");
		return o.put("people", people).put("stores", stores).put("event", events).put("search", search == null ? new JSONObject() : search);
	}

	// ---- friends ----

	static Object addFriend(Req r) throws Exception {
		if (r.has("deleteuserid")) {
			JSONObject other = r.s.user(r.i("deleteuserid"));
			if (other == null) return st(-1);
			toggleId(r.me, "friends", other.getInt("userid"), false);
			toggleId(other, "friends", r.uid, false);
			return ok();
		}
		JSONObject other = r.s.user(r.i("adduserid"));
		if (other == null || other == r.me) return st(-1);
		int oid = other.getInt("userid");
		if (ids(r.me, "friends").contains(oid) || ids(r.me, "sentfriendrequests").contains(oid)) return st(-2);
		if (ids(r.me, "friendrequests").contains(oid) || settings(other).optInt("auto_accept_contact", 0) == 1) {
			makeFriends(r.me, other);
		} else {
			toggleId(r.me, "sentfriendrequests", oid, true);
			toggleId(other, "friendrequests", r.uid, true);
		}
		return ok();
	}

	static void makeFriends(JSONObject a, JSONObject b) throws Exception {
		for (JSONObject[] pair : new JSONObject[][]{{a, b}, {b, a}}) {
			int other = pair[1].getInt("userid");
			toggleId(pair[0], "friends", other, true);
			toggleId(pair[0], "friendrequests", other, false);
			toggleId(pair[0], "sentfriendrequests", other, false);
		}
	}

	/** accept/reject answer a request made to me; cancel withdraws one I sent. -2 when there is none. */
	static Object friendRequest(Req r, boolean answer) throws Exception {
		JSONObject other = r.s.user(r.i("theuserid"));
		if (other == null) return st(-1);
		int oid = other.getInt("userid");
		JSONObject to = answer ? r.me : other, from = answer ? other : r.me;
		if (!ids(to, "friendrequests").contains(from.getInt("userid"))) return st(-2);
		if (r.path.endsWith("accept-request.php")) { makeFriends(r.me, other); return ok(); }
		toggleId(to, "friendrequests", from.getInt("userid"), false);
		toggleId(from, "sentfriendrequests", to.getInt("userid"), false);
		return ok();
	}

	static Object searchUser(Req r) throws Exception {
		String k = r.s("keyword").trim().toLowerCase();
		if (k.isEmpty()) return st(-1);
		Set<Integer> exclude = csvIds(r.s("exclude"));
		JSONArray a = new JSONArray();
		for (JSONObject u : r.s.list("users")) {
			int uid = u.getInt("userid");
			if (uid == r.uid || exclude.contains(uid) || u.has("guard") || ids(u, "blocked").contains(r.uid)) continue;
			if (u.getString("name").toLowerCase().contains(k) || u.optString("email").equalsIgnoreCase(k) || u.optString("phonenumber").equals(k))
				a.put(r.s.userJson(uid).put("thumburl", r.s.url("user/get-profile-photo.php?userid=" + uid + "&thumbnail=1")));
		}
		return a.length() == 0 ? st(-2) : ok("array", a);
	}

	// ---- groups ----

	static Object inviteFriends(Req r) throws Exception {
		JSONObject g = r.s.group(r.i("groupid"));
		if (g == null || !members(g).contains(r.uid)) return st(-1);
		boolean admin = ids(g, "admins").contains(r.uid) || g.optInt("needapproval") == 0;
		for (int uid : csvIds(r.s("userids"))) {
			if (r.s.user(uid) == null || members(g).contains(uid)) continue;
			if (admin) addMember(g, uid); else toggleId(g, "requestedtojoin", uid, true);
		}
		return ok("approval_needed", !admin);
	}

	static void addMember(JSONObject g, int uid) throws Exception {
		g.getJSONArray("members").put(o("userid", uid, "roletype", "member"));
		toggleId(g, "requestedtojoin", uid, false);
	}

	static Object joinGroup(Req r) throws Exception {
		JSONObject g = r.s.group(r.i("groupid"));
		if (g == null) return st(-1);
		boolean requested = ids(g, "requestedtojoin").contains(r.uid);
		if (r.has("cancelrequest")) {
			if (!requested) return st(-2);
			toggleId(g, "requestedtojoin", r.uid, false);
			return ok();
		}
		if (members(g).contains(r.uid)) return st(-2);
		if (requested) return st(2);
		if (g.optInt("needapproval") == 1) toggleId(g, "requestedtojoin", r.uid, true);
		else addMember(g, r.uid);
		return ok();
	}

	static Object respondJoin(Req r) throws Exception {
		JSONObject g = r.s.group(r.i("groupid"));
		if (g == null || !ids(g, "admins").contains(r.uid)) return st(-3);
		if (!ids(g, "requestedtojoin").contains(r.i("theuserid"))) return st(-2);
		if (r.i("action") == 1) addMember(g, r.i("theuserid"));
		else toggleId(g, "requestedtojoin", r.i("theuserid"), false);
		return ok();
	}

	static Object searchGroup(Req r) throws Exception {
		String k = r.s("gname").trim().toLowerCase();
		if (k.isEmpty()) return st(-1);
		Set<Integer> exclude = csvIds(r.s("exclude"));
		JSONArray a = new JSONArray();
		for (JSONObject g : r.s.list("groups")) {
			int gid = g.getInt("gid");
			if (exclude.contains(gid) || !g.getString("gname").toLowerCase().contains(k)) continue;
			String photo = g.optString("gmd5", "0").equals("0") ? "" : r.s.url("profilephotos/g" + gid + "_" + g.getString("gmd5") + ".jpg");
			int in = members(g).contains(r.uid) ? 1 : ids(g, "requestedtojoin").contains(r.uid) ? 3 : 0;
			a.put(o("groupid", gid, "name", g.getString("gname"), "desc", g.getString("gdesc"),
					"thumburl", photo, "photourl", photo, "membercount", members(g).size(), "iscp", g.optInt("iscp"),
					"ingroup", in, "needapproval", g.optInt("needapproval")));
		}
		return a.length() == 0 ? st(-2) : ok("array", a);
	}
}
