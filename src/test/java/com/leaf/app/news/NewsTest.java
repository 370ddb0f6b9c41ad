/*
 * Exercises news, notices, feedback tickets, calendar events and news notification settings
 * through their screens. Each test reaches a screen with the ScreenSteps helpers, which log in and
 * wait until the local announcements table has synced. It then acts on the views and checks three
 * places: the server's records through serverItem and db(), local SQLite rows through query, and
 * the screen's text. Server records are sometimes changed before a screen opens, so the screen
 * loads a given ticket state.
 */
package com.leaf.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;
import static start.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.settings.NewsNotificationSettingsActivity;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** News, notices, feedback tickets and calendar events: list, read, like, comment, write, ticket workflow. */
public class NewsTest extends ScreenSteps {

    @Test
    public void newsTileListsTheNewsAndReadingOneReportsItViewed() throws Exception {
        // fromHome waits for the first announcement row before tapping the tile, so the list has
        // data to draw.
        Activity list = fromHome("alice@example.com", "onclick_news");
        waitFor(() -> text(list).contains("Water supply interruption"), 3000);
        // Checks every tab label against its own background, which must be a plain ColorDrawable
        // for the cast to succeed.
        for (int tab : new int[]{R.id.newsTabNews, R.id.newsTabNotice, R.id.newsTabFeedback}) {
            TextView label = list.findViewById(tab);
            double text = Color.luminance(label.getCurrentTextColor()), back = Color.luminance(((ColorDrawable) label.getBackground()).getColor());
            // Contrast ratio (lighter + 0.05) / (darker + 0.05) must reach 4.5. Example: white
            // text (luminance 1.0) on a background of luminance 0.2 gives 1.05 / 0.25 = 4.2, which
            // fails.
            assertTrue(label.getText() + " can be read on its tab", (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 4.5);
        }
        click(list, "Water supply interruption");
        Activity item = openNext(list);
        // Opening the item must add user 101 to the server item's viewed list, and the wait allows
        // for that round trip.
        waitFor(() -> serverItem("news", "announcementid", 1101).getJSONArray("viewed").toString().contains("101"), 5000);
        assertTrue(text(item).contains("Water supply will be cut on Saturday"));
        // The local row is also flagged read.
        assertEquals("1", query("SELECT read FROM announcements WHERE announcementid = 1101"));
    }

    @Test
    public void likeIsCountedByTheServer() throws Exception {
        Activity item = openItem("alice@example.com", 1101);
        // The like button only appears once the item has loaded, so clicking earlier would have no
        // effect.
        waitFor(() -> item.findViewById(ViewIds.likeButton).getVisibility() == View.VISIBLE, 5000);
        item.findViewById(ViewIds.likeButton).performClick();
        waitFor(() -> serverItem("news", "announcementid", 1101).getJSONArray("liked").toString().contains("101"), 5000);
        // The condition never holds, so this is a plain 300 ms pause that lets the reply update
        // the count view.
        waitFor(() -> false, 300);
        // The count goes to 2 after this like, so the item starts with one like from its server
        // data.
        assertEquals("2", ((TextView) item.findViewById(ViewIds.likeCountText)).getText().toString());
    }

    @Test
    public void commentGoesToTheItemsGroupChat() throws Exception {
        Activity item = openItem("alice@example.com", 1101);
        waitFor(() -> item.findViewById(ViewIds.chatButton).getVisibility() == View.VISIBLE, 5000);
        item.findViewById(ViewIds.chatButton).performClick();
        Activity chat = openNext(item);
        waitFor(() -> text(chat).contains("Thanks for the notice."), 5000);
        ((EditText) chat.findViewById(ViewIds.q6)).setText("Noted, thank you");
        chat.findViewById(ViewIds.Aa).performClick();
        // The message counts as sent once it appears in the server's news_chats list. The next
        // line checks that it is attributed to user 101.
        waitFor(() -> db().getJSONArray("news_chats").toString().contains("Noted, thank you"), 5000);
        assertTrue(db().getJSONArray("news_chats").toString().contains("\"fromuserid\":101"));
    }

    @Test
    public void feedbackWrittenFromTheFeedbackTabReachesTheServer() throws Exception {
        Activity list = fromHome("alice@example.com", "onclick_news");
        list.findViewById(R.id.newsTabFeedback).performClick();
        waitFor(() -> text(list).contains("Leaking pipe at B1"), 3000);
        list.findViewById(R.id.newsWriteButton).performClick();
        Activity write = openNext(list);
        // Waits until the category spinner is visible and holds more than one entry, meaning the
        // categories have loaded.
        waitFor(() -> write.findViewById(R.id.category_spinner).getVisibility() == View.VISIBLE && ((Spinner) write.findViewById(R.id.category_spinner)).getCount() > 1, 5000);
        // The write screen asks for a unit in a dialog, and A-1-1 is picked there.
        click(dialog(), "A-1-1");
        ((EditText) write.findViewById(R.id.title_edit)).setText("Lift stuck");
        ((EditText) write.findViewById(R.id.content_edit)).setText("Lift B stops at floor 3.");
        Spinner categories = write.findViewById(R.id.category_spinner);
        // The loop has no break, so the last entry named Security would win. It selects by label
        // because positions depend on the server's category order.
        for (int i = 0; i < categories.getCount(); i++) if (categories.getItemAtPosition(i).toString().equals("Security")) categories.setSelection(i);
        // Short pause so the spinner selection is applied before submit reads it.
        waitFor(() -> false, 200);
        write.findViewById(R.id.submit_button).performClick();
        // Confirms the submit prompt.
        ok();
        waitFor(() -> db().getJSONArray("news").toString().contains("Lift stuck"), 5000);
        String posted = "";
        // Copies the posted record's JSON so the assertion can check the category, unit and author
        // fields together.
        for (int i = 0; i < db().getJSONArray("news").length(); i++) if (db().getJSONArray("news").getJSONObject(i).getString("title").equals("Lift stuck")) posted = db().getJSONArray("news").getJSONObject(i).toString();
        assertTrue(posted, posted.contains("\"feedback_category_name\":\"Security\"") && posted.contains("\"feedback_house_unitid\":\"A-1-1\"") && posted.contains("\"byuserid\":101"));
        // sent becomes 1 in the local row once the upload has gone through.
        waitFor(() -> query("SELECT sent FROM announcements WHERE title = 'Lift stuck'").equals("1"), 5000);
        assertEquals("1", query("SELECT sent FROM announcements WHERE title = 'Lift stuck'"));
    }

    @Test
    public void officeWritesNewsWithItsOwnRole() throws Exception {
        // The office account's home screen shows a write-news tile, which opens the write screen
        // directly.
        Activity write = fromHome("office@melati.example", "onclick_write_news");
        ((EditText) write.findViewById(R.id.title_edit)).setText("Pool closed Monday");
        ((EditText) write.findViewById(R.id.content_edit)).setText("Cleaning all day.");
        write.findViewById(R.id.submit_button).performClick();
        ok();
        assertTrue(waitFor(() -> db().getJSONArray("news").toString().contains("Pool closed Monday"), 5000));
        // The role check found can_write_news in the synced roles (no exception, no fallback).
        assertTrue(ShadowLog.getLogsForTag("appdebug").stream().anyMatch(l -> l.msg.matches("hasRolePermission\\(\\) permission=can_write_news ; id_group=\\d+ \\? YES")));

        // opened without a type, the screen closes instead of sending an item of no type
        assertTrue(open(WriteNewsActivity.class, new Intent().putExtra("groupid", 1)).isFinishing());
    }

    @Test
    public void managementChangesTheTicketStatus() throws Exception {
        Activity item = openItem("office@melati.example", 1103);
        // The summary edit button is shown only to management once the ticket has loaded.
        waitFor(() -> item.findViewById(ViewIds.summaryEditButton).getVisibility() == View.VISIBLE, 5000);
        item.findViewById(ViewIds.summaryEditButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup panel = dialog.findViewById(ViewIds.content_panel);
        find(panel, Spinner.class).setSelection(1);  // severity first, then the summary, then the status
        find(panel.getChildAt(2), Spinner.class).setSelection(2);
        ((EditText) find(dialog.findViewById(ViewIds.content_panel), EditText.class)).setText("Pipe replaced");
        dialog.findViewById(ViewIds.dialog_submit).performClick();
        // The assertions below expect severity position 1 to be stored as major and status
        // position 2 as completed.
        waitFor(() -> serverItem("news", "announcementid", 1103).getString("feedback_status").equals("completed"), 5000);
        assertEquals("Pipe replaced", serverItem("news", "announcementid", 1103).getString("feedback_summary"));
        assertEquals("major", serverItem("news", "announcementid", 1103).getString("feedback_severity"));
        waitFor(() -> text(item).contains("Completed"), 3000);
        assertEquals("completed", query("SELECT feedback_status FROM announcements WHERE announcementid = 1103"));
    }

    @Test
    public void managementAcceptsTheTicketWithAnArrivalTime() throws Exception {
        // Sets the server's copy to pending with no assignee before opening, so the screen offers
        // Accept job.
        serverItem("news", "announcementid", 1103).put("feedback_status", "pending").remove("feedback_assigned_to_id_user");
        Activity item = openItem("office@melati.example", 1103);
        TextView job = item.findViewById(ViewIds.actionLinkButton);
        assertTrue(waitFor(() -> job.getText().toString().equals("Accept job"), 10000));
        job.performClick();
        // Picking an arrival option in the dialog sends it as arrival_mins along with the
        // assignment.
        click(dialog(), "Arriving in 30 min");
        waitFor(() -> serverItem("news", "announcementid", 1103).optInt("arrival_mins") == 30, 5000);
        assertEquals("202", serverItem("news", "announcementid", 1103).getString("feedback_assigned_to_id_user"));
        // Once assigned, the same button changes to offer unassigning.
        assertTrue(waitFor(() -> job.getText().toString().equals("Unassign job"), 5000));
    }

    @Test
    public void summaryPhotoFromTheGalleryIsShownWithItsCaption() throws Exception {
        Activity item = openItem("office@melati.example", 1103);
        waitFor(() -> item.findViewById(ViewIds.uploadSummaryPhotoButton).isShown(), 5000);
        item.findViewById(ViewIds.uploadSummaryPhotoButton).performClick();
        click(dialog(), "Choose from gallery");
        // Captures the gallery intent the app started, so the picked result can be returned to it.
        Intent pick = shadowOf(item).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // Registers the JPEG bytes from jpeg() for the content URI, so the app can open it through
        // its content resolver.
        shadowOf(item.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(item).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The returned pick opens a confirm screen, and confirming it leads on to the caption
        // prompt.
        openNext(item).findViewById(ViewIds.buttonConfirmPhotoConfirm).performClick();
        Dialog remark = dialogWith("Enter a summary of the work done.");
        find(remark, EditText.class).setText("New pipe fitted");
        press(remark, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> serverItem("news", "announcementid", 1103).has("feedback_summary_filename"), 5000);
        // The caption is stored on the first entry of the server's summary photo array.
        assertEquals("New pipe fitted", serverItem("news", "announcementid", 1103).getJSONArray("feedback_summary_filename").getJSONObject(0).getString("caption"));
        assertTrue(waitFor(() -> item.findViewById(ViewIds.summaryPhotoContainer).isShown(), 5000));
    }

    @Test
    public void writerRatesTheCompletedTicket() throws Exception {
        // A completed ticket makes the screen prompt its writer for a rating as soon as it opens.
        serverItem("news", "announcementid", 1103).put("feedback_status", "completed");
        openItem("alice@example.com", 1103);
        // The rating dialog appears after the item loads, so the test waits for a dialog that
        // contains the rating bar.
        waitFor(() -> dialog() != null && dialog().findViewById(ViewIds.ratingBar) != null, 5000);
        Dialog rating = dialog();
        ((RatingBar) rating.findViewById(ViewIds.ratingBar)).setRating(4);
        ((TextView) rating.findViewById(ViewIds.ratingCommentText)).setText("Fixed the same day");
        rating.findViewById(ViewIds.ratingSubmitButton).performClick();
        waitFor(() -> serverItem("news", "announcementid", 1103).optInt("feedback_rating") == 4, 5000);
        assertEquals("Fixed the same day", serverItem("news", "announcementid", 1103).getString("feedback_rating_comment"));
        // The dialog closes itself after a successful submit.
        assertTrue(waitFor(() -> !rating.isShowing(), 5000));
    }

    @Test
    public void itemRemovedOnTheServerIsDroppedWhenOpened() throws Exception {
        loginAsAlice();
        // Waits until item 1102 has synced locally before removing it from the server data.
        waitFor(() -> !query("SELECT count(*) FROM announcements WHERE announcementid = 1102").equals("0"), 10000);
        for (int i = 0; i < db().getJSONArray("news").length(); i++) if (db().getJSONArray("news").getJSONObject(i).getInt("announcementid") == 1102) db().getJSONArray("news").remove(i);
        Activity item = open(NewsActivity.class, new Intent().putExtra("announcementid", 1102));
        waitFor(item::isFinishing, 5000);
        // Opening an item the server no longer has closes the screen and deletes the local row.
        assertEquals("0", query("SELECT count(*) FROM announcements WHERE announcementid = 1102"));
        // The dropped id is still recorded in annids_viewed.
        assertEquals("1102", query("SELECT annids_viewed FROM mysettings WHERE rowid = 1"));
    }

    @Test
    public void calendarTileListsTheEventAndOpensIt() throws Exception {
        Activity list = fromHome("alice@example.com", "onclick_calendar");
        waitFor(() -> text(list).contains("Community clean-up day"), 5000);
        click(list, "Community clean-up day");
        Activity event = openNext(list);
        waitFor(() -> text(event).contains("Meet at the clubhouse. Gloves provided."), 3000);
        // Opening the event also marks its local calendar_event row as read.
        assertEquals("1", query("SELECT read FROM calendar_event WHERE calendareventid = 1201"));
    }

    @Test
    public void newsNotificationsMutedForAGroup() throws Exception {
        loginAsAlice();
        Activity settings = open(NewsNotificationSettingsActivity.class, null);
        waitFor(() -> text(settings).contains("Taman Melati Residence"), 5000);
        click(settings, "Taman Melati Residence");
        // Tapping the group toggles it, and saving sends the muted groups.
        click(settings, "SAVE");
        waitFor(settings::isFinishing, 5000);
        // The server stores the muted group ids as an array, here only group 1.
        assertEquals("[1]", serverItem("users", "userid", 101).getJSONArray("stop_id_group").toString());
    }
}
