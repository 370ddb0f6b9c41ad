/*
 * Robolectric tests drive the chat screens as Alice (userid 101) against a stub server on local
 * port 8765, with Bob (102) and Chandra (103) at the other end. Other residents act through raw
 * HTTP requests to the same server, sent by post, postAudio and send. Each test checks up to three
 * places: the views on screen, the stub server's in-memory JSON store read by reflection
 * (serverDb, lastChat, serverItem), and the app's local database through db. Most tests first call
 * fromHome or openChatWithBob. Because loading and sending finish later, every check polls with
 * until.
 */
package com.leaf.app.chat;

import static start.Screens.click;
import static start.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.address.AppDatabase;

import com.android.internal.view.menu.ContextMenuBuilder;
import app.model.BaseActivity;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import start.AppTest;
import start.Host;

/** 1:1 chat (list, conversation, stickers, voice pop-up) as Alice, with Bob at the other end. */
public class ChatTest extends AppTest {

    @Test
    public void chatListShowsIncomingMessageAndOpensTheConversation() throws Exception {
        // Bob's message goes to the server before Alice logs in, so the list must fetch it; in the
        // form encoding "+" is a space and %3F is "?", which gives "Are you coming?".
        post("bob@example.com", "chat/send-chat.php", "touserid=101&message=Are+you+coming%3F");
        ChatListActivity list = (ChatListActivity) fromHome("onclick_chat");
        // rowWith returns null until a list row's texts include the message, so this polls until
        // the fetched row is on screen.
        assertTrue(until(() -> rowWith(list, "Are you coming?") != null, 20000));
        rowWith(list, "Are you coming?").performClick();
        ChatActivity chat = (ChatActivity) openNext(list);
        // The first text is not posted by this test, so it comes from data already on the server;
        // both must show before the gravity checks.
        assertTrue(until(() -> texts(chat).contains("Hi Alice, tennis this Saturday?") && texts(chat).contains("Are you coming?"), 20000));
        // Bob's messages on the left, Alice's own on the right
        assertEquals(Gravity.LEFT, ((LinearLayout) chat.findChildByTag("1301")).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout) chat.findChildByTag("1302")).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void sentTextReachesTheServerAndGetsItsId() throws Exception {
        ChatActivity chat = openChatWithBob();
        ((EditText) chat.findViewById(ViewIds.q6)).setText("Hello Bob");
        // The send button is tapped after the text is set in q6; lastChat only reports chats newer
        // than 1302, so older messages cannot satisfy the wait below.
        chat.findViewById(ViewIds.Aa).performClick();
        assertTrue(until(() -> lastChat() != null && lastChat().getString("message").equals("Hello Bob"), 20000));
        JSONObject sent = lastChat();
        assertEquals(101, sent.getInt("fromuserid"));
        assertEquals(102, sent.getInt("touserid"));
        // messageMap is keyed by the server's chatid, so this key only appears once the client has
        // the id from the server's reply.
        assertTrue(until(() -> chat.messageMap().containsKey(sent.getInt("chatid")), 20000));
        // The local chats table must hold the same text under the server-assigned id.
        assertEquals("Hello Bob", db("SELECT message FROM chats WHERE chatid = " + sent.getInt("chatid")));
    }

    @Test
    public void textsThatCannotBeSentStayQueuedMarkedFailedAndInSendOrder() throws Exception {
        ChatActivity chat = openChatWithBob();
        // With the stub server stopped, every send from here on fails.
        server.stop();
        server = null;
        ((EditText) chat.findViewById(ViewIds.q6)).setText("Offline hello");
        chat.findViewById(ViewIds.Aa).performClick();
        // Exactly one pending entry, marked failed, shows the first text was queued rather than
        // lost.
        assertTrue(until(() -> chat.pendingMessageMap().size() == 1 && chat.pendingMessageMap().values().iterator().next().failed, 20000));
        // The unsent text is also written to the local unsentchats table.
        assertEquals("Offline hello", db("SELECT unsentmessage FROM unsentchats"));
        ((EditText) chat.findViewById(ViewIds.q6)).setText("Offline again");
        chat.findViewById(ViewIds.Aa).performClick();
        assertTrue(until(() -> chat.pendingMessageMap().size() == 2, 20000));
        // reopened, the queued texts are the last rows, in the order they were written
        ChatActivity reopened = open(ChatActivity.class, new Intent().putExtra("userid", 102));
        // Message 1302 appearing shows the history has loaded, so the row count below is stable.
        assertTrue(until(() -> reopened.findChildByTag("1302") != null, 20000));
        LinearLayout rows = reopened.chatList;
        int n = rows.getChildCount();
        // The last two rows must be the queued texts, older first; on failure the message lists
        // every row's texts.
        assertTrue(texts(rows).toString(), texts(rows.getChildAt(n - 2)).contains("Offline hello"));
        assertTrue(texts(rows).toString(), texts(rows.getChildAt(n - 1)).contains("Offline again"));
    }

    @Test
    public void photoFromTheCameraIsUploaded() throws Exception {
        ChatActivity chat = openChatWithBob();
        // Camera permission is granted before the tap, which is expected to start the capture
        // intent checked next.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chat.findViewById(R.id.chatCameraButton).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 1200x900 JPEG at quality 90 is written to the file the activity handed to the camera.
        try (OutputStream out = new FileOutputStream(chat.getTempPhotoFile())) {
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result comes back with null data because the photo is already in the file.
        chat.onActivityResult(BaseActivity.REQUEST_CAMERA_PHOTO, Activity.RESULT_OK, null);
        assertTrue(until(() -> lastChat() != null && lastChat().getString("type").equals("image"), 20000));
        assertEquals(102, lastChat().getInt("touserid"));
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessage() throws Exception {
        ChatActivity chat = openChatWithBob();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = chat.findViewById(R.id.chatRecordButton);
        // The recording flag must be set on ACTION_DOWN itself, before any release.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(chat.controller.recording);
        // Releasing the button ends the recording, which must then arrive on the server as an
        // audio chat.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(until(() -> lastChat() != null && lastChat().getString("type").equals("audio"), 20000));
        assertTrue(until(() -> chat.messageMap().containsKey(lastChat().getInt("chatid")), 20000));
        // The audio message's text is the uploaded file name, so the file is fetched back from the
        // stub server's chatsounds path.
        byte[] sound = new URL("http://127.0.0.1:8765/chatsounds/" + lastChat().getString("message")).openStream().readAllBytes();
        // The upload must be at least 104 bytes long and begin with the byte 0xff.
        assertTrue(sound.length >= 104 && (sound[0] & 0xff) == 0xff);
    }

    @Test
    public void pickedStickerIsSentAsItsSetAndFile() throws Exception {
        ChatActivity chat = openChatWithBob();
        chat.findViewById(R.id.chatStickerButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout grid = dialog.findViewById(ViewIds.stickerContainer);
        File smile = new File(app.util.AppUtils.stickerFolder + "smileys01/smile.png");
        // The grid fills and the first sticker file lands in the sticker folder at different
        // times, so both are awaited.
        assertTrue(until(() -> grid.getChildCount() > 0 && smile.exists(), 20000));
        // The grid holds rows, so the first sticker is the first child of the first row.
        View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        first.performClick();
        // A single tap must not send a sticker yet.
        assertTrue(lastChat() == null || !lastChat().getString("type").equals("sticker"));
        // A second tap on the same sticker is what sends it.
        first.performClick();
        assertTrue(until(() -> lastChat() != null && lastChat().getString("type").equals("sticker"), 20000));
        // A sticker's message is itself JSON naming its set and file.
        JSONObject sticker = new JSONObject(lastChat().getString("message"));
        assertEquals("smileys01", sticker.getString("set"));
        assertEquals("smile.png", sticker.getString("sticker"));
        // Sending also closes the picker dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deletedMessageLeavesTheScreenAndTheServerList() throws Exception {
        // The send-chat reply carries the new chat id under the key "string"; each view is tagged
        // with its chat id.
        int id = new JSONObject(post("bob@example.com", "chat/send-chat.php", "touserid=101&message=Delete+me")).getInt("string");
        ChatActivity chat = openChatWithBob();
        assertTrue(until(() -> chat.findChildByTag("" + id) != null, 20000));
        // The context menu is built by hand: onCreateContextMenu fills it for the message's view,
        // then item 2 is chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(chat);
        chat.onCreateContextMenu(menu, chat.findChildByTag("" + id), null);
        chat.onContextItemSelected(menu.findItem(2));
        assertTrue(until(() -> chat.findChildByTag("" + id) == null, 20000));
        // The server marks the message as deleted by Alice only, rather than removing it.
        assertEquals("[101]", serverItem("chats", "chatid", id).getJSONArray("deleted_by").toString());
        // The local row is kept but flagged with deleted = "1".
        assertEquals("1", db("SELECT deleted FROM chats WHERE chatid = " + id));
    }

    @Test
    public void conversationDeletedFromTheListIsGone() throws Exception {
        // Chandra (103) sends the first message, so Alice's list gains a new conversation.
        int id = new JSONObject(post("chandra@example.com", "chat/send-chat.php", "touserid=101&message=Hi+from+Chandra")).getInt("string");
        Activity list = fromHome("onclick_chat");
        ChatListActivity chats = (ChatListActivity) list;
        assertTrue(until(() -> texts(list).contains("Hi from Chandra"), 20000));
        // The row count is taken before deleting so the wait below can expect exactly one row
        // fewer.
        int rows = chats.listView.getChildCount();
        View row = rowWith(chats, "Hi from Chandra");
        // A long press opens the options dialog; delete_chat is chosen there and then confirmed.
        row.performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getString(com.leaf.appsdk.StringRes.delete_chat));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> chats.listView.getChildCount() == rows - 1 && !texts(list).contains("Hi from Chandra"), 20000));
        assertEquals("[101]", serverItem("chats", "chatid", id).getJSONArray("deleted_by").toString());
        // No withuserid value may remain for Chandra (103) in the local conversations table.
        assertEquals("", db("SELECT withuserid FROM conversations WHERE withuserid = 103"));
    }

    @Test
    public void blockedUserCannotBeWrittenToUntilUnblocked() throws Exception {
        ChatActivity chat = openChatWithBob();
        // The side-panel item labelled f1 blocks Bob after confirmation; the send button Aa is
        // then disabled.
        click(chat.findViewById(R.id.side_panel_list), chat.getString(com.leaf.appsdk.StringRes.f1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> !chat.findViewById(ViewIds.Aa).isEnabled(), 20000));
        // Alice's blocked list on the server must hold only Bob (102).
        assertEquals("[102]", serverItem("users", "userid", 101).getJSONArray("blocked").toString());
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.S).getVisibility());
        // Tapping ng in the side panel unblocks Bob: Aa is enabled again and the server list is
        // empty.
        click(chat.findViewById(R.id.side_panel_list), chat.getString(com.leaf.appsdk.StringRes.ng));
        assertTrue(until(() -> chat.findViewById(ViewIds.Aa).isEnabled(), 20000));
        assertEquals("[]", serverItem("users", "userid", 101).getJSONArray("blocked").toString());
    }

    @Test
    public void incomingVoiceMessageOpensThePopUpOnceTurnedOn() throws Exception {
        loginAsAlice();
        // The activity is built through its own controller so this test can pause and stop it
        // later.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(host.activity, ChatActivity.class).putExtra("userid", 102)).setup();
        ChatActivity chat = controller.get();
        // pageHelper being set marks the screen as ready before its side panel is used.
        assertTrue(until(() -> chat.pageHelper != null, 20000));
        // The voice pop-up setting starts at "0", and the Z0 side-panel item switches it to "1".
        assertEquals("0", db("SELECT chat_voice_popup FROM mysettings"));
        click(chat.findViewById(R.id.side_panel_list), chat.getString(com.leaf.appsdk.StringRes.Z0));
        assertEquals("1", db("SELECT chat_voice_popup FROM mysettings"));
        // The conversation is paused and stopped before Bob's voice message arrives.
        controller.pause().stop();
        postAudio("bob@example.com", 101);
        Activity list = open(ChatListActivity.class, null);
        // Opening the chat list must start another activity by itself, which openNext then builds.
        assertTrue(until(() -> shadowOf(list).peekNextStartedActivity() != null, 20000));
        Activity popup = openNext(list);
        assertTrue(popup instanceof ChatDialogActivity);
        Dialog dialog = ((ChatDialogActivity) popup).dialog;
        // The pop-up's dialog names the sender.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bob Lee"));
    }

    @Test
    public void chatListSearchFindsAPersonTypedWithACapital() throws Exception {
        ChatListActivity list = (ChatListActivity) fromHome("onclick_chat");
        assertTrue(until(() -> rowWith(list, "Bob Lee") != null, 20000));
        ((EditText) list.findViewById(ViewIds.searchInput)).setText("Bob");
        assertTrue(until(() -> texts(list.findViewById(ViewIds.searchResultContainer)).contains("Bob Lee"), 20000));
    }

    // ---- helpers

    /** Logs in as Alice, opens the home screen and taps the tile with the given action. */
    Activity fromHome(String action) throws Exception {
        // host.module.welcomeToLeaf starts the home screen from host.activity; that started intent
        // is used to build WelcomeActivity.
        loginAsAlice();
        host.module.welcomeToLeaf();
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        // The tiles are added later, so this waits up to 5000 for the tile tagged with the action
        // before tapping it.
        Host.waitFor(() -> tiles.findViewWithTag(action) != null, 5000);
        tiles.findViewWithTag(action).performClick();
        // The activity the tile started is built and returned.
        return openNext(home);
    }

    /** Home, chat list, then the conversation with Bob, as Alice. */
    ChatActivity openChatWithBob() throws Exception {
        ChatListActivity list = (ChatListActivity) fromHome("onclick_chat");
        assertTrue(until(() -> rowWith(list, "Bob Lee") != null, 20000));
        rowWith(list, "Bob Lee").performClick();
        ChatActivity chat = (ChatActivity) openNext(list);
        // Message 1302 being shown marks the conversation as loaded before the caller starts.
        assertTrue(until(() -> chat.findChildByTag("1302") != null, 20000));
        return chat;
    }

    static View rowWith(ChatListActivity list, String text) {
        // Only children currently in listView are scanned, and the first row whose texts contain
        // the text wins.
        for (int i = 0; i < list.listView.getChildCount(); i++) if (texts(list.listView.getChildAt(i)).contains(text)) return list.listView.getChildAt(i);
        return null;
    }


    static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    static List<String> texts(View v) {
        return Host.texts(v);
    }

    String db(String sql) {
        // Returns the first column of the first row as a string.
        return AppDatabase.getInstance(host.activity).queryFirstString(sql);
    }

    /** The server's newest 1:1 chat message, or null. */
    static JSONObject lastChat() throws Exception {
        // Only the last server chat is examined: ids up to 1302 already exist, so a larger id
        // means a message added during the test.
        JSONArray chats = serverDb().getJSONArray("chats");
        JSONObject last = chats.getJSONObject(chats.length() - 1);
        return last.getInt("chatid") > 1302 ? last : null;
    }

    static JSONObject serverItem(String list, String key, int id) throws Exception {
        JSONArray a = serverDb().getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt(key) == id) return a.getJSONObject(i);
        return null;
    }

    static JSONObject serverDb() throws Exception {
        // The stub server keeps its store in a private field "db", read by reflection from the
        // running server instance.
        java.lang.reflect.Field f = stubserver.StubServer.class.getDeclaredField("db");
        f.setAccessible(true);
        return (JSONObject) f.get(server);
    }

    /** Another resident's request to the server: logs in as email, then posts the form. */
    static String post(String email, String path, String form) throws Exception {
        // sdk-verify is called with just an email, and the sessionid it returns authorises the
        // next request.
        String session = new JSONObject(send("user/sdk-verify.php", "application/x-www-form-urlencoded", ("email=" + email).getBytes())).getString("sessionid");
        // The session is appended to the caller's form as one more field.
        return send(path, "application/x-www-form-urlencoded", (form + "&sessionid=" + session).getBytes(StandardCharsets.UTF_8));
    }

    /** Another resident sends a voice message (a few bytes of audio) to the given user. */
    static void postAudio(String email, int toUserId) throws Exception {
        String session = new JSONObject(send("user/sdk-verify.php", "application/x-www-form-urlencoded", ("email=" + email).getBytes())).getString("sessionid");
        // The multipart body uses the boundary "b" and has three parts: sessionid, touserid, and a
        // file v.mp3 whose content is the text "ID3-voice".
        String body = "--b\r\nContent-Disposition: form-data; name=\"sessionid\"\r\n\r\n" + session
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"touserid\"\r\n\r\n" + toUserId
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp3\"\r\nContent-Type: audio/mp3\r\n\r\nID3-voice\r\n--b--\r\n";
        send("chat/send-audio.php", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
    }

    static String send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        c.getOutputStream().write(body);
        // Reading the input stream completes the request; an error status makes getInputStream
        // throw, so the test fails.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
