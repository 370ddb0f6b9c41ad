/*
 * Stand-in for the app's backend: 1:1 chat, news/notices/feedback and their comments, calendar
 * events, walls, and emergency (panic) events with their chats.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static stubserver.StubServer.*;

final class ChatApi {
	private ChatApi() { }

	/** Message kinds: list key, id key, request target field, target key in the message, media folders prefix. */
	static final String[][] KINDS = {
			{"chats", "chatid", "touserid", "touserid", "chat"},
			{"news_chats", "announcement_chatid", "toannouncementid", "announcementid", "announcement"},
			{"calendar_chats", "calendarevent_chatid", "tocalendareventid", "calendareventid", "calendar"},
			{"emergency_chats", "emergency_chatid", "toeventid", "eventid", "emergency"}};

	static void register(StubServer s) {
		String[][] send = {{"chat/send-chat.php", "0", "text"}, {"chat/send-photo.php", "0", "image"}, {"chat/send-audio.php", "0", "audio"},
				{"chat/send-sticker.php", "0", "sticker"},
				{"announcement/send-announcement-chat.php", "1", "text"}, {"announcement/send-announcement-photo.php", "1", "image"},
				{"announcement/send-announcement-audio.php", "1", "audio"},
				{"calendarevent/send-chat.php", "2", "text"}, {"calendarevent/send-photo.php", "2", "image"}, {"calendarevent/send-audio.php", "2", "audio"},
				{"emergency/send-emergency-chat.php", "3", "text"}, {"emergency/send-emergency-chat-photo.php", "3", "image"},
				{"emergency/send-emergency-chat-audio.php", "3", "audio"}};
		for (String[] x : send) s.route(r -> sendMessage(r, KINDS[Integer.parseInt(x[1])], x[2]), x[0]);

		// 1:1 chat
		s.route(ChatApi::chatSync, "chat/get-chat-v3.php");
		s.route(ChatApi::deleteChat, "chat/delete-chat.php");
		s.route(r -> { r.me.put("in_chat_with", r.i("withuserid")); return ok(); }, "chat/in-chat.php");

		// news, notices, feedback
		s.route(ChatApi::newsSync, "announcement/get-announcement-and-chat-v2.php");
		s.route(ChatApi::viewedGet, "announcement/viewed-get.php");
		s.route(r -> {
			JSONObject a = r.s.find("news", "announcementid", r.i("annid"));
			if (a == null || !visible(r, a)) return st(-9);
			toggleId(a, "liked", r.uid, r.i("like") == 1);
			return likeBlock(r, a, ok());
		}, "announcement/like-announcement.php");
		s.route(r -> {
			JSONObject g = r.s.group(r.i("groupid"));
			if (g == null || !members(g).contains(r.uid)) return st(-1);
			JSONArray houses = new JSONArray();
			for (JSONObject h : r.s.list("houses"))
				if (h.getInt("groupid") == g.getInt("gid") && ResidentApi.houseRole(h, r.uid) != null)
					houses.put(o("id_house", h.getInt("houseid"), "unitid", h.getString("unitid")));
			return ok("categories", g.optJSONArray("feedback_categories") == null ? new JSONArray() : g.getJSONArray("feedback_categories"),
					"add_uncategorized_category", true, "houses", houses);
		}, "announcement/feedback-category.php");
		s.route(r -> {
			int id = postNews(r, r.p, r.files("images"));
			return id <= 0 ? st(id == 0 ? -1 : id) : ok("string", "" + id);
		}, "announcement/post-new.php");

		// calendar
		s.route(ChatApi::calendarSync, "calendarevent/get-calendar-event-and-chat.php");

		// wall
		s.route(ChatApi::wall, "wall/get-wall.php", "wall/get-group-wall.php", "wall/get-friend-wall.php");
		s.route(ChatApi::writeWall, "wall/write-wall.php");
		s.route(r -> {
			JSONObject post = r.s.find("wall", "wallpostid", r.i("wallpostid"));
			if (post == null || !r.has("message")) return st(-1);
			JSONObject reply = o("replyid", r.s.id(), "wallpostid", post.getInt("wallpostid"), "userid", r.uid,
					"message", r.s("message"), "date", now());
			r.s.arr("wall_replies").put(reply);
			JSONArray out = new JSONArray();
			for (JSONObject rep : r.s.list("wall_replies"))
				if (rep.getInt("wallpostid") == post.getInt("wallpostid") && rep.getInt("replyid") > r.i("lastreplyid")) out.put(replyJson(r, rep, post));
			return ok("array", out);
		}, "wall/reply-wallpost.php");
		s.route(r -> {
			JSONObject post = r.s.find("wall", "wallpostid", r.i("wallpostid"));
			if (post == null) return st(-1);
			toggleId(post, "liked", r.uid, r.i("like") == 1);
			return ok();
		}, "wall/like-wallpost.php");
		s.route(r -> {
			JSONObject post = r.s.find("wall", "wallpostid", r.i("wallpostid"));
			if (post == null) return st(-1);
			if (r.i("replyid") == 0) {
				if (!canDelete(r, post, post.getInt("userid"))) return st(-3);
				r.s.remove("wall", post);
				for (JSONObject rep : r.s.list("wall_replies")) if (rep.getInt("wallpostid") == post.getInt("wallpostid")) r.s.remove("wall_replies", rep);
				return ok();
			}
			JSONObject rep = r.s.find("wall_replies", "replyid", r.i("replyid"));
			if (rep == null || !canDelete(r, post, rep.getInt("userid"))) return st(-3);
			r.s.remove("wall_replies", rep);
			return ok();
		}, "wall/delete-wallpost.php");
		s.route(r -> {
			JSONObject post = r.s.find("wall", "wallpostid", r.i("wallpostid"));
			if (post == null || !isWallAdmin(r, post)) return st(-3);
			if (r.i("is_approved") == 1) post.put("is_approved", 1); else r.s.remove("wall", post);
			return ok();
		}, "wall/approve-wallpost.php");

		// emergency
		s.route(r -> newEmergency(r, decode(r.s("msg")), null), "emergency/send-panic-v3.php");  // msg comes URL-encoded inside the multipart form
		s.route(r -> r.file("file") == null ? st(-3) : newEmergency(r, "Photo", r.s.store("emergencyphotos", r.file("file"))), "emergency/send-photo-v3.php");
		s.route(ChatApi::emergencyDetails, "emergency/get-emergency-details-v2.php");
		s.route(r -> {
			JSONObject e = r.s.find("emergencies", "eventid", r.i("eventid"));
			if (e == null || e.getInt("userid") != r.uid) return st(-3);
			e.put("isactive", r.i("active") == 1 ? 1 : 0).put("lastupdate", now());
			return ok();
		}, "emergency/update-event-active.php");
		s.route(r -> {
			JSONObject e = r.s.find("emergencies", "eventid", r.i("eventid"));
			if (e == null || !involved(e, r.uid)) return st(-1);
			for (int uid : csvIds(r.s("touserids"))) if (r.s.user(uid) != null) toggleId(e, "notified", uid, true);
			return ok();
		}, "emergency/share-to-friend.php");
		s.route(r -> {
			JSONObject e = r.s.find("emergencies", "eventid", r.i("eventid"));
			if (e == null) return st(-1);
			toggleId(e, "followers", r.uid, r.i("follow") == 1);
			return ok();
		}, "emergency/update-follow.php");
		s.route(r -> {
			JSONObject e = r.s.find("emergencies", "eventid", r.i("eventid"));
			if (e == null || e.getInt("isactive") != 1) return st(-1);
			boolean already = ids(e, "followers").contains(r.uid);
			toggleId(e, "followers", r.uid, true);
			JSONObject owner = r.s.user(e.getInt("userid"));
			return st(already ? -3 : 1, "userid", e.getInt("userid"), "name", owner.getString("name"), "profile_photo_md5", owner.optString("md5", "0"),
					"email", owner.optString("email"), "eventid", e.getInt("eventid"), "msg", e.getString("msg"), "date", e.getString("date"),
					"image_filename", e.optString("image_filename"));
		}, "emergency/join.php");
		s.route(ChatApi::emergencyChatSync, "emergency/get-emergency-chat-v2.php");
		s.route(r -> {
			int other = r.has("adduserid") ? r.i("adduserid") : r.i("removeuserid");
			if (r.s.user(other) == null) return st(-1);
			toggleId(r.me, "panicpushto", other, r.has("adduserid"));
			return ok();
		}, "emergency/append-contact.php");
		s.route(r -> {
			Set<Integer> to = csvIds(r.s("panicto"));
			int max = UserApi.self(r.s, r.me).optInt("maxpanicto", 25);
			if (to.size() > max) return st(-2, "maxpanicto", max);
			for (int uid : to) if (r.s.user(uid) == null) return st(-3);
			setIds(r.me, "panicpushto", to);
			return ok();
		}, "emergency/update-panic-to.php");
		s.route(r -> {
			for (String e : r.s("emails").split(",")) if (!e.trim().isEmpty() && !e.trim().matches("[^@\\s]+@[^@\\s]+")) return st(-2);
			r.me.put("panic_email_to", r.s("emails"));
			return ok();
		}, "emergency/update-email-to.php");
	}

	// ---- shared message handling ----

	/** Stores a text/photo/voice/sticker message and answers its new id as the string payload. */
	static Object sendMessage(Req r, String[] kind, String type) throws Exception {
		int target = r.i(kind[2]);
		if (!canPostTo(r, kind[0], target)) return st(-1);
		String message;
		if (type.equals("text")) message = r.s("message");
		else if (type.equals("sticker")) message = r.s("stickerjson");
		else {
			Part f = r.file("file");
			if (f == null) return st(-3);
			if (f.data.length == 0) return st(-2);
			message = r.s.store(kind[4] + (type.equals("image") ? "photos" : "sounds"), f);
		}
		if (message.isEmpty()) return st(-1);
		int id = r.s.id();
		r.s.arr(kind[0]).put(o(kind[1], id, "fromuserid", r.uid, kind[3], target,
				"message", message, "date", now(), "type", type));
		if (kind[0].equals("news_chats")) r.s.find("news", "announcementid", target).put("lastupdate", now());
		return ok("string", "" + id);
	}

	static boolean canPostTo(Req r, String list, int target) throws Exception {
		switch (list) {
			case "chats": return target != r.uid && r.s.user(target) != null;
			case "news_chats": { JSONObject a = r.s.find("news", "announcementid", target); return a != null && visible(r, a) && a.optInt("chat_enabled", 1) == 1; }
			case "calendar_chats": { JSONObject c = r.s.find("calendar", "calendareventid", target); return c != null && r.in(c.getInt("togroupid")); }
			default: { JSONObject e = r.s.find("emergencies", "eventid", target); return e != null && involved(e, r.uid); }
		}
	}

	static JSONObject msgJson(JSONObject m, String... keep) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : keep) o.put(k, m.get(k));
		return o;
	}

	// ---- chat ----

	static Object chatSync(Req r) throws Exception {
		JSONArray chats = new JSONArray();
		Set<Integer> peers = new LinkedHashSet<>();
		Set<Integer> blocked = ids(r.me, "blocked");
		for (JSONObject c : r.s.list("chats")) {
			boolean mine = c.getInt("fromuserid") == r.uid, toMe = c.getInt("touserid") == r.uid;
			if (!(mine || toMe) || c.getInt("chatid") <= r.i("lastchatid") || ids(c, "deleted_by").contains(r.uid)) continue;
			if (toMe && blocked.contains(c.getInt("fromuserid"))) continue;
			chats.put(msgJson(c, "chatid", "fromuserid", "touserid", "message", "date", "type"));
			peers.add(mine ? c.getInt("touserid") : c.getInt("fromuserid"));
		}
		return ok("chat", chats, "user", r.s.usersJson(peers));
	}

	static Object deleteChat(Req r) throws Exception {
		int n = 0;
		for (JSONObject c : r.s.list("chats")) {
			boolean mine = c.getInt("fromuserid") == r.uid || c.getInt("touserid") == r.uid;
			int peer = c.getInt("fromuserid") == r.uid ? c.getInt("touserid") : c.getInt("fromuserid");
			if (mine && (r.has("delete_all") || (r.has("chatid") && c.getInt("chatid") == r.i("chatid"))
					|| (r.has("theuserid") && peer == r.i("theuserid")))) {
				toggleId(c, "deleted_by", r.uid, true);
				n++;
			}
		}
		if (r.has("theuserid")) toggleId(r.me, "deleted_conversations", r.i("theuserid"), true);  // the user's other devices drop it at their next sync
		return n == 0 && r.has("chatid") ? st(-2) : ok();
	}

	// ---- news / notices / feedback ----

	static boolean isAdmin(Req r, int gid) throws Exception {
		JSONObject g = r.s.group(gid);
		return g != null && ids(g, "admins").contains(r.uid);
	}

	/** Members see news; a notice to one user only that user and its writer; feedback its writer and the group's admins. */
	static boolean visible(Req r, JSONObject a) throws Exception {
		int gid = a.getInt("togroupid");
		if (!r.in(gid)) return false;
		if (a.getInt("byuserid") == r.uid || isAdmin(r, gid)) return true;
		if (a.getString("newstype").equals("feedback")) return false;
		return a.optInt("notice_touserid") == 0 || a.optInt("notice_touserid") == r.uid;
	}

	static JSONObject annJson(Req r, JSONObject a) throws Exception {
		JSONObject o = r.s.fill("announcement", a);
		for (String k : new String[]{"liked", "viewed"}) o.remove(k);
		o.put("read", ids(a, "viewed").contains(r.uid) ? 1 : 0);
		boolean admin = isAdmin(r, a.getInt("togroupid"));
		o.put("feedback_can_change_status", admin ? 1 : 0).put("feedback_can_change_summary", admin ? 1 : 0);
		if (!a.getString("newstype").equals("feedback")) return o;
		o.put("feedback_ask_rating_if_status", "completed");  // the writer rates the ticket once it is completed
		o.put("feedback_can_upload_summary_photo", admin ? 1 : 0).put("feedback_can_change_severity", admin ? 1 : 0);
		if (admin) {
			o.put("feedback_status_available", new JSONArray().put("pending").put("inprogress").put("completed"));
			o.put("feedback_categories_change", r.s.group(a.getInt("togroupid")).optJSONArray("feedback_categories"));
			o.put("feedback_severity_available", new JSONArray().put("minor").put("major"));
			// An admin takes an open ticket, giving the minutes until arrival, and may give back one taken.
			if (a.optString("feedback_assigned_to_id_user").isEmpty() && !a.getString("feedback_status").matches("completed|resolved"))
				o.put("feedback_can_accept_job_text", "Accept job").put("feedback_can_accept_job_arrival_mins", "15,30,60");
			else if (a.optString("feedback_assigned_to_id_user").equals("" + r.uid)) o.put("feedback_can_unassign_job_text", "Unassign job");
		}
		return o;
	}

	static JSONObject likeBlock(Req r, JSONObject a, JSONObject o) throws Exception {
		Set<Integer> liked = ids(a, "liked");
		return o.put("like_enabled", 1).put("likecount", liked.size()).put("liked", liked.contains(r.uid)).put("like_id_user", new JSONArray(liked));
	}

	static Object newsSync(Req r) throws Exception {
		StubServer s = r.s;
		if (r.has("unsent_feedback")) {
			JSONArray fb = new JSONArray(r.s("unsent_feedback"));
			for (int i = 0; i < fb.length(); i++) {
				JSONObject f = fb.getJSONObject(i);
				java.util.Map<String, String> p = new java.util.HashMap<>();
				for (String k : keys(f)) p.put(k, f.getString(k));
				p.put("feedback_house_unitid", f.optString("feedback_house_unitid"));
				postNews(r, p, r.files("feedback_images_" + f.get("local_annid")));
			}
		}
		JSONObject lastUpdate = r.has("announcementlastupdate") ? new JSONObject(r.s("announcementlastupdate")) : new JSONObject();
		JSONObject lastChat = r.has("lastchatid") ? new JSONObject(r.s("lastchatid")) : new JSONObject();
		JSONArray topics = new JSONArray(), chats = new JSONArray();
		Set<Integer> people = new LinkedHashSet<>();
		for (JSONObject a : s.list("news")) {
			String gid = "" + a.getInt("togroupid");
			if (!visible(r, a)) continue;
			if (a.getString("lastupdate").compareTo(lastUpdate.optString(gid, "")) > 0) {
				topics.put(annJson(r, a));
				people.add(a.getInt("byuserid"));
			}
			for (JSONObject c : s.list("news_chats"))
				if (c.getInt("announcementid") == a.getInt("announcementid") && c.getInt("announcement_chatid") > lastChat.optInt(gid, 0)) {
					chats.put(msgJson(c, "announcement_chatid", "announcementid", "fromuserid", "message", "date", "type").put("read", c.getInt("fromuserid") == r.uid ? 1 : 0));
					people.add(c.getInt("fromuserid"));
				}
		}
		return ok("topics", topics, "deleted", s.arr("news_deleted"), "chats", chats, "users", s.usersJson(people));
	}

	/** Creates news / a notice / feedback; answers the new id, 0 for missing fields, negative when denied. */
	static int postNews(Req r, java.util.Map<String, String> p, List<Part> images) throws Exception {
		int gid = toInt(p.get("groupid"));
		String type = String.valueOf(p.get("newstype")).toLowerCase(), title = p.containsKey("title") ? p.get("title") : "";
		if (!r.in(gid)) return -3;
		if (title.trim().isEmpty() || !type.matches("news|notice|feedback")) return 0;
		if (!type.equals("feedback") && r.s.group(gid).optInt("write_" + type + "_enabled", 1) == 0 && !isAdmin(r, gid)) return -3;
		List<String> names = new ArrayList<>();
		for (Part pt : images) names.add(r.s.store("announcementphotos", pt));
		JSONObject g = r.s.group(gid);
		int catId = toInt(p.get("id_feedback_category"));
		String catName = "";
		JSONArray cats = g.optJSONArray("feedback_categories");
		if (cats != null) for (int i = 0; i < cats.length(); i++) if (cats.getJSONObject(i).getInt("id_feedback_category") == catId) catName = cats.getJSONObject(i).getString("feedback_category_name");
		String unit = p.containsKey("feedback_house_unitid") ? p.get("feedback_house_unitid") : "";
		JSONObject house = r.s.find("houses", "houseid", toInt(p.get("feedback_id_house")));
		if (house != null) unit = house.getString("unitid");
		int id = r.s.id();
		JSONObject a = o("announcementid", id, "togroupid", gid, "byuserid", r.uid, "title", title,
				"content", p.containsKey("content") ? p.get("content") : "", "images_filename", csv(names),
				"date", now(), "lastupdate", now(), "newstype", type, "notice_touserid", toInt(p.get("notice_touserid")));
		if (type.equals("feedback")) {
			a.put("is_feedback_module", 1).put("id_feedback_category", catId).put("feedback_category_name", catName)
					.put("feedback_status", "pending").put("feedback_status_date", now()).put("feedback_house_unitid", unit)
					.put("feedback_ticket_number", "T" + id);
		}
		r.s.arr("news").put(a);
		return id;
	}

	static Object viewedGet(Req r) throws Exception {
		JSONObject a = r.s.find("news", "announcementid", r.i("announcementid"));
		if (a == null || !visible(r, a)) return st(-9);
		boolean admin = isAdmin(r, a.getInt("togroupid")), owner = a.getInt("byuserid") == r.uid;
		if (r.p.containsKey("viewed")) {
			toggleId(a, "viewed", r.uid, true);
			for (int id : csvIds(r.s("viewed"))) { JSONObject o = r.s.find("news", "announcementid", id); if (o != null) toggleId(o, "viewed", r.uid, true); }
		}
		boolean changed = true;
		if (r.has("summary_remark") || r.file("summary_image") != null) {
			if (!admin) return st(-4);
			if (!a.getString("newstype").equals("feedback")) return st(-5);
			JSONArray names = a.optJSONArray("feedback_summary_filename") == null ? new JSONArray() : a.getJSONArray("feedback_summary_filename");
			if (r.file("summary_image") != null) names.put(o("filename", r.s.store("announcementphotos", r.file("summary_image")), "caption", r.s("summary_remark")));
			else a.put("feedback_summary", r.s("summary_remark"));
			a.put("feedback_summary_filename", names);
		} else if (r.p.containsKey("id_feedback_category")) {
			if (!admin) return st(-2);
			a.put("id_feedback_category", r.i("id_feedback_category")).put("feedback_category_name", "");
			JSONArray cats = r.s.group(a.getInt("togroupid")).optJSONArray("feedback_categories");
			if (cats != null) for (int i = 0; i < cats.length(); i++)
				if (cats.getJSONObject(i).getInt("id_feedback_category") == r.i("id_feedback_category")) a.put("feedback_category_name", cats.getJSONObject(i).getString("feedback_category_name"));
		} else if (r.has("feedback_status")) {
			if (!admin && !owner) return st(-2);
			a.put("feedback_status", r.s("feedback_status")).put("feedback_status_date", now());
			if (admin && r.p.containsKey("feedback_summary")) a.put("feedback_summary", r.s("feedback_summary"));
			if (admin && r.has("feedback_severity")) a.put("feedback_severity", r.s("feedback_severity"));
		} else if (r.p.containsKey("feedback_rating")) {
			if (!owner) return st(-2);
			a.put("feedback_rating", r.i("feedback_rating")).put("feedback_rating_comment", r.s("feedback_rating_comment"));
		} else if (r.has("assign_job")) {
			if (!admin) return st(-2);
			a.put("feedback_assigned_to_id_user", "" + r.uid).put("arrival_mins", r.i("arrival_mins")).put("feedback_status", "inprogress").put("feedback_status_date", now());
		} else if (r.has("unassign_job")) {
			if (!admin) return st(-2);
			a.put("feedback_assigned_to_id_user", "");
		} else changed = false;
		if (changed) a.put("lastupdate", now());
		return likeBlock(r, a, merge(ok(), annJson(r, a)));
	}

	// ---- calendar ----

	static Object calendarSync(Req r) throws Exception {
		JSONObject lastEvent = r.has("lasteventid") ? new JSONObject(r.s("lasteventid")) : new JSONObject();
		JSONObject lastChat = r.has("lastchatid") ? new JSONObject(r.s("lastchatid")) : new JSONObject();
		JSONArray events = new JSONArray(), chats = new JSONArray();
		for (JSONObject e : r.s.list("calendar")) {
			String gid = "" + e.getInt("togroupid");
			if (!r.in(e.getInt("togroupid"))) continue;
			if (e.getInt("calendareventid") > lastEvent.optInt(gid, 0)) events.put(e);
			for (JSONObject c : r.s.list("calendar_chats"))
				if (c.getInt("calendareventid") == e.getInt("calendareventid") && c.getInt("calendarevent_chatid") > lastChat.optInt(gid, 0))
					chats.put(msgJson(c, "calendarevent_chatid", "calendareventid", "fromuserid", "message", "date", "type"));
		}
		return ok("events", events, "deleted", r.s.arr("calendar_deleted"), "chats", chats);
	}

	// ---- wall ----

	static boolean isWallAdmin(Req r, JSONObject post) throws Exception {
		return post.getInt("groupid") > 0 && isAdmin(r, post.getInt("groupid"));
	}

	static boolean canDelete(Req r, JSONObject post, int author) throws Exception {
		return author == r.uid || isWallAdmin(r, post) || (post.getInt("groupid") == 0 && post.optInt("wall_userid", post.getInt("userid")) == r.uid);
	}

	static JSONObject replyJson(Req r, JSONObject rep, JSONObject post) throws Exception {
		JSONObject u = r.s.user(rep.getInt("userid"));
		return o("replyid", rep.getInt("replyid"), "wallpostid", rep.getInt("wallpostid"), "message", rep.getString("message"),
				"imageurl", "", "thumburl", "", "userid", rep.getInt("userid"), "name", u == null ? "" : u.getString("name"),
				"date", rep.getString("date"), "deletable", canDelete(r, post, rep.getInt("userid")) ? 1 : 0);
	}

	static Object wall(Req r) throws Exception {
		StubServer s = r.s;
		int theUser = r.i("theuserid"), theGroup = r.i("thegroupid");
		boolean group = r.path.endsWith("get-group-wall.php"), profile = r.path.endsWith("get-wall.php");
		if (group && !r.in(theGroup)) return st(-3);
		if (profile && s.user(theUser) == null) return st(-1);
		Set<Integer> friends = ids(r.me, "friends");
		List<JSONObject> posts = new ArrayList<>();
		for (JSONObject p : s.list("wall")) {
			int gid = p.getInt("groupid"), author = p.getInt("userid");
			boolean show = group ? gid == theGroup : profile ? gid == 0 && author == theUser : gid == 0 && (author == r.uid || friends.contains(author));
			if (!show || (p.optInt("is_approved", 1) != 1 && author != r.uid && !isWallAdmin(r, p))) continue;
			if (r.i("lastpost") > 0 ? p.getInt("wallpostid") <= r.i("lastpost") : r.i("firstpost") > 0 && p.getInt("wallpostid") >= r.i("firstpost")) continue;
			posts.add(p);
		}
		posts.sort((a, b) -> b.optInt("wallpostid") - a.optInt("wallpostid"));
		int page = 10;
		JSONArray out = new JSONArray(), replies = new JSONArray();
		for (JSONObject p : posts.subList(0, Math.min(page, posts.size()))) {
			JSONObject u = s.user(p.getInt("userid"));
			JSONObject g = s.group(p.getInt("groupid"));
			JSONArray thumbs = new JSONArray();
			JSONArray imgs = p.optJSONArray("images");
			if (imgs != null) for (int i = 0; i < imgs.length(); i++) thumbs.put(s.url("wallphotos/" + imgs.getString(i)));
			out.put(o("wallpostid", p.getInt("wallpostid"), "message", p.getString("message"), "thumburls", thumbs,
					"liked_users", s.usersJson(ids(p, "liked")), "userid", p.getInt("userid"), "name", u == null ? "" : u.getString("name"),
					"groupid", p.getInt("groupid"), "group_name", g == null ? "" : g.getString("gname"), "date", p.getString("date"),
					"likecount", ids(p, "liked").size(), "liked", ids(p, "liked").contains(r.uid),
					"deletable", canDelete(r, p, p.getInt("userid")) ? 1 : 0, "replyable", 1,
					"approvable", isWallAdmin(r, p) && p.optInt("is_approved", 1) != 1 ? 1 : 0, "is_approved", p.optInt("is_approved", 1)));
			for (JSONObject rep : s.list("wall_replies")) if (rep.getInt("wallpostid") == p.getInt("wallpostid")) replies.put(replyJson(r, rep, p));
		}
		JSONObject o = ok("max_photo_count", 5, "can_write_wallpost", group || !profile || theUser == r.uid, "post", out, "reply", replies,
				"hasmore", r.i("lastpost") == 0 && posts.size() > page ? 1 : 0);
		if (profile) {
			JSONObject u = s.user(theUser);
			o.put("user", o("userid", theUser, "name", u.getString("name"), "about_me", u.optString("about_me"),
					"website_url", u.optString("website_url")));
		}
		return o;
	}

	static Object writeWall(Req r) throws Exception {
		int gid = r.i("groupid");
		if (gid > 0 && !r.in(gid)) return st(-3);
		if (r.s("message").trim().isEmpty() && r.files("images").isEmpty()) return st(-1);
		long wait = 0;  // one post per user a minute: -4 with the seconds left
		for (JSONObject p : r.s.list("wall"))
			if (p.getInt("userid") == r.uid) wait = Math.max(wait, 60 - (System.currentTimeMillis() - new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.getString("date")).getTime()) / 1000);
		if (wait > 0) return st(-4, "string", "" + wait);
		JSONArray imgs = new JSONArray();
		for (Part pt : r.files("images")) imgs.put(r.s.store("wallphotos", pt));
		JSONObject g = r.s.group(gid);
		boolean approved = g == null || g.optInt("wall_approval") == 0 || ids(g, "admins").contains(r.uid);
		r.s.arr("wall").put(o("wallpostid", r.s.id(), "userid", r.uid, "groupid", gid, "message", r.s("message"),
				"images", imgs, "date", now(), "is_approved", approved ? 1 : -1));
		return ok();
	}

	// ---- emergency ----

	static boolean involved(JSONObject e, int uid) throws Exception {
		return e.getInt("userid") == uid || ids(e, "followers").contains(uid) || ids(e, "notified").contains(uid);
	}

	static Object newEmergency(Req r, String msg, String image) throws Exception {
		if (msg.trim().isEmpty()) return st(-1);
		int id = r.s.id();
		String sound = r.file("sound") == null ? "" : r.s.store("emergencysounds", r.file("sound"));
		JSONObject e = o("eventid", id, "userid", r.uid, "msg", msg, "lat", r.d("lat"), "lng", r.d("long"),
				"date", now(), "lastupdate", now(), "image_filename", image == null ? "" : image, "sound", sound,
				"isactive", 1, "followers", new JSONArray().put(r.uid));
		setIds(e, "notified", ids(r.me, "panicpushto"));
		r.me.put("lat", r.d("lat")).put("lng", r.d("long"));
		r.s.arr("emergencies").put(e);
		return ok("string", "" + id);
	}

	static JSONObject eventMapJson(Req r, JSONObject e) throws Exception {
		JSONObject u = r.s.user(e.getInt("userid"));
		return o("eventid", e.getInt("eventid"), "userid", e.getInt("userid"), "nickname", u.getString("name"),
				"name", u.getString("name"), "email", u.optString("email"), "profile_photo_md5", u.optString("md5", "0"),
				"profilephoto_thumb", r.s.url("user/get-profile-photo.php?userid=" + e.getInt("userid") + "&thumbnail=1"),
				"lat", "" + e.get("lat"), "lng", "" + e.get("lng"), "msg", e.getString("msg"), "date", e.getString("date"),
				"image_filename", e.optString("image_filename"),
				"image", e.optString("image_filename").isEmpty() ? "" : r.s.url("emergencyphotos/" + e.getString("image_filename")),
				"sound", e.optString("sound"), "participants", "" + ids(e, "followers").size());
	}

	static Object emergencyDetails(Req r) throws Exception {
		JSONObject e = r.s.find("emergencies", "eventid", r.i("eventid"));
		if (e == null || !involved(e, r.uid)) return st(-2);
		toggleId(e, "saw", r.uid, true);
		JSONArray people = new JSONArray();
		for (int uid : ids(e, "followers")) {
			JSONObject u = r.s.user(uid);
			if (u != null && u.has("lat")) people.put(r.s.userJson(uid).put("lat", u.getDouble("lat")).put("lng", u.getDouble("lng")).put("nickname", u.getString("name")));
		}
		JSONArray cams = new JSONArray();
		for (JSONObject c : r.s.list("cameras")) if (members(r.s.group(c.getInt("groupid"))).contains(e.getInt("userid"))) cams.put(c);
		return ok("location", e.get("lat") + "," + e.get("lng"), "isactive", e.getInt("isactive"), "people", people,
				"notified", ids(e, "notified").size(), "saw", ids(e, "saw").size(), "lastupdate", e.getString("lastupdate"),
				"sound", e.optString("sound"), "cctv", cams, "triggerhome", e.optString("triggerhome", "0"));
	}

	static Object emergencyChatSync(Req r) throws Exception {
		JSONArray chats = new JSONArray();
		Set<Integer> people = new LinkedHashSet<>();
		for (JSONObject c : r.s.list("emergency_chats")) {
			JSONObject e = r.s.find("emergencies", "eventid", c.getInt("eventid"));
			if (e == null || !involved(e, r.uid) || c.getInt("emergency_chatid") <= r.i("lastchatid")) continue;
			chats.put(msgJson(c, "emergency_chatid", "eventid", "fromuserid", "message", "date", "type"));
			people.add(c.getInt("fromuserid"));
		}
		return ok("chat", chats, "people", r.s.usersJson(people));
	}
}
