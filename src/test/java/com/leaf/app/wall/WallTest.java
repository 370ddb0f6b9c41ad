/*
 * Exercises the group wall under Robolectric against the stub server, using ScreenSteps for
 * fromHome, db and serverItem. groupWall opens the wall tile as the given user and waits until the
 * loaded posts list has entries. shows() checks that list, while post() scrolls the ListView so
 * the matching row is bound, then climbs from the text to the list's direct child, on which tests
 * find buttons. Server effects are checked in the stub's wall and wall_replies arrays or by post
 * id.
 */
package com.leaf.app.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;
import static start.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.leaf.app.news.ScreenSteps;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.ViewIds;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import start.Host;

/** The group wall: read, write (with the server's minimum time between posts), reply, like, delete, moderate. */
public class WallTest extends ScreenSteps {

    Activity groupWall(String email) throws Exception {
        Activity wall = fromHome(email, "onclick_wall");
        // The wait is not asserted; a wall with no posts only fails later, at the first lookup.
        waitFor(() -> ((WallActivity) wall).posts.size() > 0, 5000);
        return wall;
    }

    static boolean shows(Activity wall, String text) {
        // Messages must match exactly, whole text and case.
        for (app.model.WallPost p : ((WallActivity) wall).posts) if (p.message.equals(text)) return true;
        return false;
    }

    /** The row of the post showing the text, scrolled into view. */
    static android.view.View post(Activity wall, String text) {
        WallActivity screen = (WallActivity) wall;
        // ListView positions count header views, so the header count is added; if several posts
        // match, the last one is selected.
        for (int i = 0; i < screen.posts.size(); i++) if (screen.posts.get(i).message.equals(text)) screen.listView.setSelection(i + screen.listView.getHeaderViewsCount());
        waitFor(() -> find(wall, text) != null, 2000);
        android.view.View v = find(wall, text);
        while (!(v.getParent() instanceof ListView)) v = (android.view.View) v.getParent();
        return v;
    }

    @Test
    public void wallTileShowsTheGroupsPostsWithTheirReplies() throws Exception {
        Activity wall = groupWall("alice@example.com");
        assertTrue(Host.texts(post(wall, "Has anyone seen a grey cat near block B?")).contains("I saw one at the playground this morning."));
    }

    @Test
    public void writtenPostReachesTheServerAndASecondWithinAMinuteIsRefused() throws Exception {
        Activity wall = groupWall("bob@example.com");
        wall.findViewById(ViewIds.write_post_button).performClick();
        Activity write = openNext(wall);
        ((EditText) write.findViewById(ViewIds.message_input)).setText("Lost keys at the gym");
        click(write, "SUBMIT");
        waitFor(write::isFinishing, 5000);
        // The first post must be stored on the server.
        assertTrue(db().getJSONArray("wall").toString().contains("Lost keys at the gym"));

        wall.findViewById(ViewIds.write_post_button).performClick();
        Activity again = openNext(wall);
        ((EditText) again.findViewById(ViewIds.message_input)).setText("Found them");
        click(again, "SUBMIT");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // The second post, sent within the server's minimum interval, is refused with a message
        // that begins with this text.
        assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString().contains("Please wait a moment before posting again. (#"));
        // The refused post is not stored.
        assertTrue(!db().getJSONArray("wall").toString().contains("Found them"));
    }

    @Test
    public void cameraPhotoIsStillConfirmedWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        Activity wall = groupWall("bob@example.com");
        shadowOf(wall.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        wall.findViewById(ViewIds.write_post_button).performClick();
        // Started as openNext does, but keeping its controller, to recreate the screen (as a
        // rotation does) while the camera is open.
        ActivityController<WriteWallPostActivity> write = Robolectric.buildActivity(WriteWallPostActivity.class, shadowOf(wall).getNextStartedActivity()).setup();
        // A 300 ms pause so the write screen finishes starting.
        waitFor(() -> false, 300);
        write.get().findViewById(ViewIds.add_photo_button).performClick();
        click(dialog(), "Take a photo");
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(write.get()).getNextStartedActivityForResult().intent.getAction());
        // The path the screen chose for the camera is filled with a real JPEG, as the camera app
        // would.
        File photo = write.get().tempPhotoFile;
        Files.write(photo.toPath(), jpeg());
        // Recreating builds a new instance of the screen, and the result goes to that instance.
        write.recreate();
        write.get().onActivityResult(app.model.BaseActivity.REQUEST_CAMERA_PHOTO, Activity.RESULT_OK, null);
        Intent confirm = shadowOf(write.get()).getNextStartedActivity();
        assertEquals(ConfirmPhotoActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen must get the same path, so the photo file is kept across recreation.
        assertEquals(photo.getAbsolutePath(), confirm.getStringExtra("photo_path"));
    }

    @Test
    public void replyIsPostedUnderThePost() throws Exception {
        Activity wall = groupWall("alice@example.com");
        // The comments text opens the replies dialog.
        post(wall, "Has anyone seen a grey cat near block B?").findViewById(ViewIds.commentsText).performClick();
        Dialog replies = ShadowDialog.getLatestDialog();
        ((EditText) replies.findViewById(ViewIds.reply_input)).setText("It is back home now");
        replies.findViewById(ViewIds.send_reply_button).performClick();
        // The reply is first checked on the server, then in the open dialog.
        waitFor(() -> db().getJSONArray("wall_replies").toString().contains("It is back home now"), 5000);
        waitFor(() -> Host.texts(replies.getWindow().getDecorView()).contains("It is back home now"), 3000);
        assertTrue(Host.texts(replies.getWindow().getDecorView()).contains("It is back home now"));
    }

    @Test
    public void likeIsCountedByTheServer() throws Exception {
        Activity wall = groupWall("chandra@example.com");
        post(wall, "Has anyone seen a grey cat near block B?").findViewById(ViewIds.likeButton).performClick();
        // Post 1401's liked list must contain user 103's id.
        waitFor(() -> serverItem("wall", "wallpostid", 1401).getJSONArray("liked").toString().contains("103"), 5000);
        waitFor(() -> false, 300);
        // After the like, the row must show a count of 2.
        assertTrue(Host.texts(post(wall, "Has anyone seen a grey cat near block B?")).contains("2"));
    }

    @Test
    public void authorDeletesTheirPost() throws Exception {
        Activity wall = groupWall("alice@example.com");
        post(wall, "Anyone keen on a weekday carpool to KL Sentral?").findViewById(ViewIds.menuButton).performClick();
        click(dialog(), "Delete post");
        // Deleted on the server first, then removed from the local list.
        waitFor(() -> serverItem("wall", "wallpostid", 1404) == null, 5000);
        waitFor(() -> !shows(wall, "Anyone keen on a weekday carpool to KL Sentral?"), 3000);
        assertTrue(!shows(wall, "Anyone keen on a weekday carpool to KL Sentral?"));
    }

    @Test
    public void managementApprovesAPendingPost() throws Exception {
        Activity wall = groupWall("office@melati.example");
        post(wall, "Selling a used stroller, good condition.").findViewById(ViewIds.approveButton).performClick();
        // The management account's approval sets is_approved to 1 on the server.
        waitFor(() -> serverItem("wall", "wallpostid", 1403).getInt("is_approved") == 1, 5000);
        assertEquals(1, serverItem("wall", "wallpostid", 1403).getInt("is_approved"));
    }

    @Test
    public void replyAuthorsPhotoOpensTheirProfileWall() throws Exception {
        Activity wall = groupWall("chandra@example.com");
        post(wall, "Has anyone seen a grey cat near block B?").findViewById(ViewIds.commentsText).performClick();
        // The first reply photo in the replies dialog opens that author's profile wall.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.replies_layout).findViewById(ViewIds.reply_photo).performClick();
        Activity profile = openNext(wall);
        waitFor(() -> text(profile).contains("Hello neighbours!"), 5000);
        // The profile text must show the author's name followed by their about line.
        assertTrue(text(profile), text(profile).contains("Alice Tan\nTennis on weekends."));
    }
}
