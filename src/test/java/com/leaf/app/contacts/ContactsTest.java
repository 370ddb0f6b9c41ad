/*
 * Robolectric tests cover friends, people and group search, group joins, join requests, privacy
 * and contact settings, new-community requests and SMS invites, built on ScreenSteps helpers. Each
 * test logs in as a resident and drives the screens that resident would use. Some tests first
 * change the stub server's JSON records directly with serverItem(...).put(...), so the screen
 * starts from a known state. Waits use waitFor, which only pauses: EmergencyTest also calls it
 * with a condition that is never true, as a plain delay. The assertion that follows each wait is
 * what checks the result. PhoneBook serves a fixed contact to screens that read the device's
 * contacts.
 */
package com.leaf.app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.Host.waitFor;
import static start.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.address.AppDatabase;

import com.leaf.app.news.ScreenSteps;
import com.leaf.app.settings.ContactSettingsActivity;
import com.leaf.app.settings.JoinGroupRequestActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.appsdk.ViewIds;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** Friends, searching people and groups, joining groups, join requests, privacy and contact settings. */
public class ContactsTest extends ScreenSteps {

    /** The friends screen as a resident reaches it: home, "I want to", Friends. */
    Activity friends(String email) throws Exception {
        // Home tile "onclick_iwantto" opens a dashboard, and its Friends entry opens the friends
        // screen.
        Activity dashboard = fromHome(email, "onclick_iwantto");
        click(dashboard, "Friends");
        return openNext(dashboard);
    }

    Activity settingsItem(String email, String item) throws Exception {
        // Opens the settings screen from its home tile, taps the entry whose text is item, and
        // returns the next screen.
        Activity settings = fromHome(email, "onclick_settings");
        click(settings, item);
        return openNext(settings);
    }

    @Test
    public void acceptedFriendRequestMakesFriendsOnTheServer() throws Exception {
        Activity friends = friends("alice@example.com");
        // Chandra already has a request pending to Alice, so her name shows under received
        // requests.
        waitFor(() -> text(friends).contains("Chandra Kumar"), 3000);
        // The primary button inside the received section accepts the request.
        friends.findViewById(ViewIds.receivedLayout).findViewById(ViewIds.primaryButton).performClick();
        waitFor(() -> serverItem("users", "userid", 101).getJSONArray("friends").toString().contains("103"), 5000);
        // Friendship is recorded on both users, so Chandra's list must hold Alice too.
        assertTrue(serverItem("users", "userid", 103).getJSONArray("friends").toString().contains("101"));
    }

    @Test
    public void personFoundBySearchGetsAFriendRequest() throws Exception {
        Activity friends = friends("chandra@example.com");
        // Chandra's friends screen must offer the search tab.
        assertTrue(friends.findViewById(ViewIds.searchTab).isShown());
        friends.findViewById(ViewIds.searchTab).performClick();
        Activity search = openNext(friends);
        ((EditText) search.findViewById(ViewIds.ra)).setText("Bob");
        // The progress indicator going GONE shows the search for "Bob" has finished.
        waitFor(() -> search.findViewById(ViewIds.progressIndicator).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, search.findViewById(ViewIds.progressIndicator).getVisibility());
        click(search, "Bob Lee");
        // "Add friend" is chosen in the person's dialog, and ok confirms it.
        click(dialog(), "Add friend");
        ok();
        // The request is stored on both sides: Bob's friendrequests holds 103 and Chandra's
        // sentfriendrequests holds 102.
        waitFor(() -> serverItem("users", "userid", 102).getJSONArray("friendrequests").toString().contains("103"), 5000);
        assertTrue(serverItem("users", "userid", 103).getJSONArray("sentfriendrequests").toString().contains("102"));
    }

    @Test
    public void suggestedNeighbourGetsAFriendRequest() throws Exception {
        Activity friends = friends("alice@example.com");
        // Exactly one suggestion is expected.
        shows(friends, "Suggested friends (1)");
        // The view tagged "a2" is tapped; the checks below expect user 2 to receive Alice's
        // request.
        friends.findViewById(ViewIds.suggestionsLayout).findViewWithTag("a2").performClick();
        ok();
        waitFor(() -> serverItem("users", "userid", 2).getJSONArray("friendrequests").toString().contains("101"), 5000);
        // Alice's sent requests must be exactly [2].
        assertEquals("[2]", serverItem("users", "userid", 101).getJSONArray("sentfriendrequests").toString());
    }

    /** The info panel of a group found by the online group search from the friends screen. */
    Dialog groupFoundOnline(String email, String query, String name) throws Exception {
        Activity friends = friends(email);
        friends.findViewById(ViewIds.searchTab).performClick();
        Activity search = openNext(friends);
        // The f4 view is tapped before the query is typed into ra.
        search.findViewById(ViewIds.f4).performClick();
        ((EditText) search.findViewById(ViewIds.ra)).setText(query);
        // findViewWithTag compares with equals, so the boxed Integer -2 matches only an Integer
        // tag of -2 inside R9.
        waitFor(() -> search.findViewById(ViewIds.R9).findViewWithTag(-2) != null, 5000);
        search.findViewById(ViewIds.R9).findViewWithTag(-2).performClick();
        waitFor(() -> text(search).contains(name), 5000);
        click(search, name);
        // Tapping the group's name opens its info panel, which is the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void groupFoundOnlineIsJoined() throws Exception {
        Dialog info = groupFoundOnline("alice@example.com", "joggers", "Melati Joggers");
        info.findViewById(ViewIds.joinButton).performClick();
        ok();
        // Group members are objects, so the test looks for the text "userid":101 in the array.
        waitFor(() -> serverItem("groups", "gid", 2).getJSONArray("members").toString().contains("\"userid\":101"), 5000);
        assertTrue(serverItem("groups", "gid", 2).getJSONArray("members").toString().contains("\"userid\":101"));
    }

    @Test
    public void pendingJoinRequestIsCancelled() throws Exception {
        // With Chandra already in requestedtojoin, the join button on her panel cancels her
        // request instead of joining.
        serverItem("groups", "gid", 2).put("requestedtojoin", new JSONArray().put(103));
        Dialog info = groupFoundOnline("chandra@example.com", "joggers", "Melati Joggers");
        info.findViewById(ViewIds.joinButton).performClick();
        waitFor(() -> serverItem("groups", "gid", 2).getJSONArray("requestedtojoin").length() == 0, 5000);
        assertEquals("[]", serverItem("groups", "gid", 2).getJSONArray("requestedtojoin").toString());
        // Cancelling must not make her a member.
        assertTrue(!serverItem("groups", "gid", 2).getJSONArray("members").toString().contains("\"userid\":103"));
    }

    @Test
    public void adminApprovesAJoinRequest() throws Exception {
        // User 203 is made a pending requester, and Bob opens the join-request screen as admin.
        serverItem("groups", "gid", 2).put("requestedtojoin", new JSONArray().put(203));
        loginAs("bob@example.com", "", "");
        Activity requests = open(JoinGroupRequestActivity.class, null);
        // The request row shows the requester's name, role and group.
        waitFor(() -> text(requests).contains("Ahmad (Patrol Guard) wants to join Melati Joggers"), 5000);
        requests.findViewById(ViewIds.approve_button).performClick();
        waitFor(() -> serverItem("groups", "gid", 2).getJSONArray("members").toString().contains("\"userid\":203"), 5000);
        // Approval adds 203 to the members and clears the request list.
        assertEquals("[]", serverItem("groups", "gid", 2).getJSONArray("requestedtojoin").toString());
    }

    @Test
    public void communityHiddenInGroupPrivacyIsSaved() throws Exception {
        Activity privacy = settingsItem("alice@example.com", "Community privacy");
        waitFor(() -> text(privacy).contains("Taman Melati Residence"), 5000);
        // Tapping the community's name marks it; SAVE sends the choice, which the server stores as
        // private_groups [1].
        click(privacy, "Taman Melati Residence");
        click(privacy, "SAVE");
        waitFor(() -> serverItem("users", "userid", 101).has("private_groups"), 5000);
        assertEquals("[1]", serverItem("users", "userid", 101).getJSONArray("private_groups").toString());
    }

    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        // Chandra is blocked on the server before the screen opens, so she must be listed.
        serverItem("users", "userid", 101).put("blocked", new JSONArray().put(103));
        Activity blocked = settingsItem("alice@example.com", "Selected users");
        waitFor(() -> text(blocked).contains("Chandra Kumar"), 5000);
        click(blocked, "Chandra Kumar");
        // Tapping her name and confirming unblocks her; the row must then leave the screen.
        ok();
        waitFor(() -> serverItem("users", "userid", 101).getJSONArray("blocked").length() == 0, 5000);
        waitFor(() -> !text(blocked).contains("Chandra Kumar"), 3000);
        assertTrue(!text(blocked).contains("Chandra Kumar"));
    }

    @Test
    public void turningOffAutoAcceptIsSaved() throws Exception {
        loginAsAlice();
        Activity settings = open(ContactSettingsActivity.class, null);
        waitFor(() -> text(settings).contains("Accept friend requests automatically"), 3000);
        // A single tap turns the option off, so it starts out on.
        click(settings, "Accept friend requests automatically");
        waitFor(() -> serverItem("users", "userid", 101).getJSONObject("settings").has("auto_accept_contact"), 5000);
        // The server stores 0 in Alice's settings, and the local setting must read "0" as well.
        assertEquals(0, serverItem("users", "userid", 101).getJSONObject("settings").getInt("auto_accept_contact"));
        waitFor(() -> AppDatabase.getSettingValue(settings, "auto_accept_contact").equals("0"), 3000);
        assertEquals("0", AppDatabase.getSettingValue(settings, "auto_accept_contact"));
    }

    @Test
    public void newCommunityRequestReachesTheServer() throws Exception {
        loginAsAlice();
        Activity page = open(com.leaf.app.news.NewsActivity2.class, null);
        page.findViewById(ViewIds.btnContact).performClick();
        // The contact button's dialog offers "Request a new community", which opens the request
        // form.
        click(dialog(), "Request a new community");
        Activity request = openNext(page);
        ((EditText) request.findViewById(ViewIds.communityNameInput)).setText("Taman Kenanga");
        ((EditText) request.findViewById(ViewIds.communityAddressInput)).setText("Jalan Kenanga 1, Petaling Jaya");
        request.findViewById(ViewIds.submitButton).performClick();
        // A confirming alert dialog appears once the request is sent.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Request sent"));
        String sent = db().getJSONArray("community_requests").toString();
        // The stored request must carry the typed name and Alice's legal name; a failure prints
        // the whole stored array.
        assertTrue(sent, sent.contains("\"community_name\":\"Taman Kenanga\"") && sent.contains("\"legalname\":\"Alice Tan Mei Ling\""));
    }

    /** The phone book: one person with a phone number and an e-mail address. */
    public static class PhoneBook extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each row is built from the caller's own projection, so that projection needs exactly two
         * columns, value then name, because addRow wants one value per column.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            // Phone and e-mail URIs each get one row for the same person; any other URI gets an
            // empty cursor.
            if (uri.toString().contains("phones")) cursor.addRow(new Object[]{"+60129876543", "Dewi Lestari"});
            if (uri.toString().contains("emails")) cursor.addRow(new Object[]{"dewi@example.com", "Dewi Lestari"});
            return cursor;
        }
        /**
         * The writing and type methods do nothing and return null or 0.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void phoneContactIsInvitedBySms() throws Exception {
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach PhoneBook.
        org.robolectric.Robolectric.buildContentProvider(PhoneBook.class).create("com.android.contacts");
        org.robolectric.Shadows.shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity friends = friends("alice@example.com");
        friends.findViewById(ViewIds.inviteTab).performClick();
        Activity contacts = openNext(friends);
        waitFor(() -> text(contacts).contains("Dewi Lestari"), 5000);
        // The first contact's btn starts the invite, and "SMS" is picked in the dialog that
        // follows.
        contacts.findViewById(com.leaf.appsdk.R.id.btn).performClick();
        click(dialog(), "SMS");
        Intent chooser = org.robolectric.Shadows.shadowOf(contacts).getNextStartedActivity();
        // The app starts a chooser, and the SMS intent itself travels inside it as EXTRA_INTENT.
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+60129876543", sms.getDataString());
        // The text is addressed to Dewi's phone number and mentions Alice by name.
        assertTrue(sms.getStringExtra("sms_body").contains("Alice Tan"));
    }
}
