/*
 * Drives the settings screens end to end under Robolectric against the stub server, always logging
 * in first and then checking what the screens show and what the server and the phone keep
 * afterwards. The helpers chain: settings() opens the home tile and waits for the list, row() taps
 * a row and returns the screen that tap started, and profileForm() adds a wait for the profile
 * form's fields. Screens that Settings hides in SDK mode are started directly with open() and no
 * extras. Server state is read through Peek by user id, so each test can confirm that a change
 * reached the server and not just the screen.
 */
package com.leaf.app.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;
import static start.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import app.net.AppSettings;

import com.leaf.appsdk.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import start.AppTest;
import stubserver.Peek;

/** Settings and its screens: profile, contact change and code, password, photo, logout, about. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {

    /** Home, then the settings tile. */
    Activity settings() throws Exception {
        Activity settings = openTile("onclick_settings");
        // Waits up to 5 s for the last row's label, a sign the list has been filled; the result is
        // not asserted, so a slow list only fails later, at the first click.
        waitFor(() -> text(settings).contains("About Leaf"), 5000);
        return settings;
    }

    /** Taps a row of a screen and opens the screen it starts. */
    Activity row(Activity from, String title) throws Exception {
        click(from, title);
        return openNext(from);
    }

    EditPersonalInfoActivity profileForm() throws Exception {
        EditPersonalInfoActivity form = (EditPersonalInfoActivity) row(settings(), "Personal info");
        // The form's fields stay null until it has built them; asserting the wait makes a timeout
        // fail here instead of as a NullPointerException on the first setText.
        assertTrue(waitFor(() -> form.occupation != null, 10000));
        return form;
    }

    @Test
    public void personalInfoIsSavedOnTheServerAndOnThePhone() throws Exception {
        loginAsAlice();
        EditPersonalInfoActivity form = profileForm();
        form.occupation.getInput().setText("Architect");
        form.aboutMe.getInput().setText("Squash on Sundays.");
        // The form's save button carries the label GENERATE, so the click is made by that text.
        click(form, "GENERATE");
        assertTrue(waitFor(form::isFinishing, 10000));
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // Both fields are read back from user 101's record on the server, the account the default
        // login uses.
        assertEquals("Architect", Peek.user(server, 101).getString("occupation"));
        assertEquals("Squash on Sundays.", Peek.user(server, 101).getString("about_me"));
        // The app's static settings copy must also hold the new occupation, so saving updates the
        // phone as well as the server.
        assertEquals("Architect", AppSettings.occupation);
    }

    @Test
    public void profileWithoutNameAndLegalNameIsNotSent() throws Exception {
        loginAsAlice();
        EditPersonalInfoActivity form = profileForm();
        form.name.getInput().setText("");
        form.legalName.getInput().setText("");
        click(form, "GENERATE");
        // One dialog lists every invalid field, so both messages must appear in the same text.
        String error = text(dialogWith("Please enter a valid"));
        assertTrue(error, error.contains("Please enter a valid Username.") && error.contains("Please enter a valid Legal name."));
        // The stored name is still the old one, which shows the request was never sent.
        assertEquals("Alice Tan", Peek.user(server, 101).getString("name"));
    }

    @Test
    public void newEmailIsConfirmedWithTheCodeSentToIt() throws Exception {
        loginAs("chandra@example.com", "", "");
        EditPersonalInfoActivity form = profileForm();
        // The email field's action icon first shows an explanatory dialog; only its positive
        // button goes on to the change screen.
        form.email.createView().findViewById(R.id.action_icon).performClick();
        press(dialogWith("Your email address is used to sign in."), AlertDialog.BUTTON_POSITIVE);
        ChangeContactActivity change = (ChangeContactActivity) openNext(form);
        waitFor(() -> change.newValueField != null, 5000);
        change.newValueField.getInput().setText("chandra.k@example.com");
        click(change, "CONTINUE");
        // Confirming the sent-code dialog closes the change screen; the code is entered later
        // through its own settings row.
        press(dialogWith("A verification code has been sent"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        EnterVerificationCodeActivity verify = (EnterVerificationCodeActivity) row(settings(), "Verification code");
        waitFor(() -> verify.codeInput != null, 5000);
        // The expected code is read from user 103's pending_change record on the server, so no
        // mail has to be read.
        verify.codeInput.getInput().setText(Peek.user(server, 103).getJSONObject("pending_change").getString("code"));
        click(verify, "SUBMIT");
        assertNotNull(dialogWith("Verified. chandra.k@example.com"));
        // The email changes only once the code is accepted, not when the change was requested.
        assertEquals("chandra.k@example.com", Peek.user(server, 103).getString("email"));
    }

    @Test
    public void wrongVerificationCodeIsRefused() throws Exception {
        loginAsAlice();
        EnterVerificationCodeActivity verify = (EnterVerificationCodeActivity) row(settings(), "Verification code");
        waitFor(() -> verify.codeInput != null, 5000);
        // Any code that differs from the pending one must be refused.
        verify.codeInput.getInput().setText("000000");
        click(verify, "SUBMIT");
        assertNotNull(dialogWith("The verification code is not valid."));
        // A refused code leaves the stored email unchanged.
        assertEquals("alice@example.com", Peek.user(server, 101).getString("email"));
    }

    /** Hidden from Settings in SDK mode (the React Native host); opened as Settings opens it. */
    @Test
    public void passwordChangesOnlyWithTheCurrentPassword() throws Exception {
        loginAsAlice();
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, null);
        waitFor(() -> screen.confirmPasswordField != null, 5000);
        // The new password and its confirmation match, so the only reason left for the refusal is
        // the wrong current password.
        screen.currentPasswordField.getInput().setText("wrong-one");
        screen.newPasswordField.getInput().setText("tennis2025");
        screen.confirmPasswordField.getInput().setText("tennis2025");
        click(screen, "CONTINUE");
        press(dialogWith("Your current password is incorrect."), AlertDialog.BUTTON_POSITIVE);

        // Only the current password is corrected; the new and confirm fields keep their values
        // from the first attempt.
        screen.currentPasswordField.getInput().setText("alice123");
        click(screen, "CONTINUE");
        press(dialogWith("Your password has been changed."), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Only checks that the stored value is no longer the old password, not what it now holds.
        assertNotEquals("alice123", Peek.user(server, 101).getString("password"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        loginAsAlice();
        Activity settings = settings();
        click(settings, "Log out");
        press(dialogWith("Log out of this device?"), AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog must clear the login state and close the settings screen.
        assertFalse(AppSettings.isLoggedIn());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void reportedProblemReachesTheServerWithItsText() throws Exception {
        loginAsAlice();
        click(settings(), "Report a problem");
        android.app.Dialog report = dialogWith("Describe the problem you found.");
        // The report dialog must offer a Cancel negative button next to the send button.
        assertEquals("Cancel", ((AlertDialog) report).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        find(report, EditText.class).setText("The gate tile does nothing.");
        press(report, AlertDialog.BUTTON_POSITIVE);
        // The server's reports are matched as raw JSON text, so the feedback must be stored
        // unescaped under the feedback key.
        assertTrue(waitFor(() -> Peek.state(server, "reports").contains("\"feedback\":\"The gate tile does nothing.\""), 10000));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        loginAsAlice();
        // The about screen's text must begin with the version line.
        assertTrue(text(row(settings(), "About Leaf")).startsWith("Version 1.0.0"));
    }

    /** Photos are decoded and written for real (native graphics, the whole class). */
    @Test
    public void profilePhotoFromTheGalleryIsUploadedShownAndRemoved() throws Exception {
        loginAsAlice();
        Activity settings = settings();
        // The label's own view is not clickable, so the loop climbs to the row that is, and its
        // image opens the photo screen.
        android.view.View row = find(settings, "Personal info");
        while (!row.isClickable()) row = (android.view.View) row.getParent();
        row.findViewById(R.id.rowImage).performClick();
        PhotoSettingsActivity photos = (PhotoSettingsActivity) openNext(settings);
        // The photo screen starts with no photo.
        assertTrue(text(photos).contains("No photo yet"));

        photos.findViewById(com.leaf.appsdk.ViewIds.galleryButton).performClick();
        // The gallery button must start an ACTION_GET_CONTENT pick instead of the camera.
        Intent pick = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the JPEG bytes for the picked URI, so the app decodes
        // a real image as if a gallery had returned it.
        shadowOf(photos.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(jpeg()));
        // The result is delivered to the photo screen as the picker would send it, which then
        // starts the confirm screen.
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Activity confirm = openNext(photos);
        confirm.findViewById(com.leaf.appsdk.ViewIds.buttonConfirmPhotoConfirm).performClick();

        // The photo view becomes visible only after the upload has finished.
        assertTrue(waitFor(() -> photos.findViewById(com.leaf.appsdk.ViewIds.photoImage).isShown(), 10000));
        String md5 = Peek.user(server, 101).getString("md5");
        // 32 characters is the length of an MD5 digest in hex.
        assertEquals(32, md5.length());
        // The local database row for user 101 must hold the same digest as the server.
        assertEquals(md5, app.address.AppDatabase.getInstance(photos).queryFirstString("SELECT profile_photo_md5 FROM users WHERE userid = 101"));

        photos.findViewById(com.leaf.appsdk.ViewIds.removePhotoButton).performClick();
        press(dialogWith("Remove"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> photos.findViewById(com.leaf.appsdk.ViewIds.noPhotoView).isShown(), 10000));
        // After removal the server stores the string "0" in place of a digest.
        assertEquals("0", Peek.user(server, 101).getString("md5"));
    }

    /** The check box in the row showing this label. */
    static android.widget.CheckBox checkBoxOf(Activity screen, String label) {
        // Climbs from the label's view through its parents until the first one whose subtree holds
        // a CheckBox, then returns that box.
        android.view.View v = find(screen, label);
        while (find(v, android.widget.CheckBox.class) == null) v = (android.view.View) v.getParent();
        return find(v, android.widget.CheckBox.class);
    }

    /** Hidden from Settings in SDK mode; opened as Settings opens it. */
    @Test
    public void notificationTypeSwitchIsSavedOnTheServer() throws Exception {
        loginAsAlice();
        NotificationSettingsActivity screen = open(NotificationSettingsActivity.class, null);
        android.widget.CheckBox visitors = checkBoxOf(screen, "Visitor in/out");
        // The visitor in/out box starts out checked.
        assertTrue(visitors.isChecked());
        visitors.performClick();
        // Waits until the key exists, then checks its value, so a slow request is not read as a
        // wrong value.
        assertTrue(waitFor(() -> Peek.user(server, 101).getJSONObject("settings").has("notify_visitor_in_out"), 10000));
        assertEquals(0, Peek.user(server, 101).getJSONObject("settings").getInt("notify_visitor_in_out"));
        // The lookup default is true, so only an explicitly stored false passes.
        assertFalse(app.util.AppUtils.getPreferences(screen).getBoolean("notification_enable_visitor_inout", true));
    }

    @Test
    public void qrBrightnessAndVolunteerSwitches() throws Exception {
        loginAsAlice();
        Activity settings = settings();
        click(settings, "Full brightness for QR codes");
        // Tapping the row alone switches the preference off; the default of true in the lookup
        // means only a stored false passes.
        assertFalse(app.util.AppUtils.getPreferences(settings).getBoolean("show_qrcode_auto_full_brightness", true));

        click(settings, "Nearby volunteer");
        // This switch asks for confirmation before it changes.
        press(dialogWith("Nearby volunteer"), AlertDialog.BUTTON_POSITIVE);
        // Waits for the static copy to change, which follows the server's answer, before checking
        // the server and the box.
        assertTrue(waitFor(() -> AppSettings.rcvNearbyEvent == 1, 10000));
        assertEquals(1, Peek.user(server, 101).getJSONObject("settings").getInt("rcv_nearby_event"));
        assertTrue(checkBoxOf(settings, "Nearby volunteer").isChecked());
    }

    @Test
    public void integrationOpensTheSignedInWebPage() throws Exception {
        loginAsAlice();
        com.leaf.app.WebBrowserActivity web = (com.leaf.app.WebBrowserActivity) row(settings(), "Integration");
        waitFor(() -> shadowOf(web.webView).getLastLoadedUrl() != null, 5000);
        String url = shadowOf(web.webView).getLastLoadedUrl();
        // The page must be loaded from the local stub server with the current session id in the
        // query, so it opens already signed in.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/integration.php") && url.contains("sessionid=" + AppSettings.sessionId));
    }

    @Test
    public void newCommunityIsRequestedOnceEveryFieldIsFilled() throws Exception {
        loginAsAlice();
        Activity promo = open(com.leaf.app.news.NewsActivity2.class, null);
        waitFor(() -> promo.findViewById(com.leaf.appsdk.ViewIds.btnContact).isShown(), 5000);
        promo.findViewById(com.leaf.appsdk.ViewIds.btnContact).performClick();
        click(dialogWith("Request a new community"), "Request a new community");
        RequestCommunityActivity request = (RequestCommunityActivity) openNext(promo);
        ((EditText) request.findViewById(com.leaf.appsdk.ViewIds.communityNameInput)).setText("Taman Seri Orkid");
        request.findViewById(com.leaf.appsdk.ViewIds.submitButton).performClick();
        press(dialogWith("Please fill in all fields."), AlertDialog.BUTTON_POSITIVE);

        ((EditText) request.findViewById(com.leaf.appsdk.ViewIds.communityAddressInput)).setText("Jalan Orkid 3, Shah Alam");
        request.findViewById(com.leaf.appsdk.ViewIds.submitButton).performClick();
        assertNotNull(dialogWith("Your request has been sent."));
        // The first stored request is taken, since this test sends only one.
        org.json.JSONObject sent = new org.json.JSONArray(Peek.state(server, "community_requests")).getJSONObject(0);
        assertEquals("Taman Seri Orkid", sent.getString("community_name"));
        // The type was never set by the test, so the form sends Residential as its default.
        assertEquals("Residential", sent.getString("community_type"));
        // The email comes from the logged-in account, not from a form field.
        assertEquals("alice@example.com", sent.getString("email"));
    }

    @Test
    public void joinRequestSentBeforeTheNearbyCommunitiesCameAsksForAllFields() throws Exception {
        loginAsAlice();
        profileForm(); // loads the settings, and with them the country list
        Activity promo = open(com.leaf.app.news.NewsActivity2.class, null);
        waitFor(() -> promo.findViewById(com.leaf.appsdk.ViewIds.btnContact).isShown(), 5000);
        promo.findViewById(com.leaf.appsdk.ViewIds.btnContact).performClick();
        click(dialogWith("Join a community"), "Join a community");
        // Started as open() does but without its wait, so the country sync is answered and then,
        // while the block holds the server, nearby-taman.php is not.
        RequestCommunityActivity request = org.robolectric.Robolectric.buildActivity(RequestCommunityActivity.class, shadowOf(promo).getNextStartedActivity()).setup().get();
        // The two seconds let the country sync finish before the server is locked.
        Thread.sleep(2000);
        // Holding the server's monitor keeps the nearby-communities request unanswered while the
        // form is checked.
        synchronized (server) {
            // The form must have its countries loaded and a country chosen, so the refusal below
            // comes only from the missing nearby data and empty fields.
            assertTrue(waitFor(() -> request.dataLoaded && request.countryId != 0, 5000));
            request.addressFields.address1Row.getEditText().setText("12 Jalan Melati 3");
            request.findViewById(com.leaf.appsdk.ViewIds.submitButton).performClick();
            assertNotNull(dialogWith("Please fill in all fields."));
            // The refusal keeps the screen open.
            assertFalse(request.isFinishing());
        }
    }

    /** Hidden from Settings in SDK mode; opened as Settings opens it. */
    @Test
    public void locationRowAsksForThePermissionAndShowsTheGrant() throws Exception {
        loginAsAlice();
        PermissionSettingsActivity screen = open(PermissionSettingsActivity.class, null);
        // Location starts unchecked because the permission has not been granted.
        assertFalse(checkBoxOf(screen, "Location").isChecked());
        checkBoxOf(screen, "Location").performClick();
        // Tapping only requests the permission, so the box stays unchecked until the result comes
        // back.
        assertFalse(checkBoxOf(screen, "Location").isChecked());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // The grant is made in the shadow application and the result is passed to the screen by
        // hand, as the system would after the user allowed it.
        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // A plain 300 ms pause, since the condition is never true, letting the screen update
        // before the box is read.
        waitFor(() -> false, 300);
        assertTrue(checkBoxOf(screen, "Location").isChecked());
    }
}
