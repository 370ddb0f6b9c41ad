/*
 * Tests the intercom under Robolectric against the stub server: a call to the guard house from the
 * home tile, a call started with explicit extras, incoming gate calls built from a push, and a
 * resident with no SIP account. openHome logs in and builds the home screen; gateCall adds the
 * call id, caller and group to a push JSON, hands it to PushManager and returns the incoming-call
 * screen it starts. Results are read from the stub server's private db object by reflection:
 * lastCall gives the newest call record and queuedFor201 gives the actions queued for the gate
 * guard under this test's cid. The fields home and cid are set by these helpers and read by later
 * steps of the same test.
 */
package com.leaf.app.sip;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.util.PushManager;
import com.leaf.appsdk.R;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.AppTest;
import start.Host;

/** Intercom: calling the guard house from the home screen, a visitor call from the gate answered or decided, no SIP account. */
public class CallTest extends AppTest {
    /**
     * Set by openHome; the screen that calls are started from.
     */
    WelcomeActivity home;
    /**
     * Set by gateCall; queuedFor201 uses it to pick this test's call from the server's records.
     */
    String cid;

    @Test
    public void guardHouseCallFromTheIntercomTileIsAnsweredByTheOnlineGuardAndReportsTheConnection() throws Exception {
        openHome("alice@example.com");
        // The microphone permission is granted first so that placing the call is not held up by a
        // permission request.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ((ViewGroup) home.findViewById(R.id.homeTiles)).findViewWithTag("onclick_intercom").performClick();
        Dialog guards = ShadowDialog.getLatestDialog();
        ViewGroup rows = guards.findViewById(ViewIds.menuContainer);
        // The guard list fills from the server, so this waits up to 20 s for its three rows.
        assertTrue(until(() -> rows.getChildCount() == 3, 20000));
        // The phone row comes first and the online guard second; each row's texts are compared in
        // order.
        assertEquals("[+60312345678, Guard house (phone)]", Host.texts(rows.getChildAt(0)).toString());
        assertEquals("[Main Gate Guard House, Guard house, Online]", Host.texts(rows.getChildAt(1)).toString());
        rows.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
        SIPOutActivity call = (SIPOutActivity) openNext(home);
        assertEquals("Main Gate Guard House (Taman Melati Residence Guard house)", text(call, ViewIds.callerNameText));
        // The SIP address is derived from the chosen guard.
        assertEquals("sip:201@sip.callservice.example", call.otherPartySipAddress);
        assertEquals(call.getString(StringRes.connecting), text(call, ViewIds.callStatusTV));
        assertTrue(until(() -> text(call, ViewIds.callStatusTV).equals(call.getString(StringRes.callOngoing)), 20000));
        // Advances the main looper's clock by 61 seconds, so any one-minute timeout would have
        // fired; the status must still read ongoing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals(call.getString(StringRes.callOngoing), text(call, ViewIds.callStatusTV));
        call.findViewById(ViewIds.hangupButton).performClick();
        // Waits until the newest server record belongs to this call and has reached the hangup
        // state.
        assertTrue(until(() -> call.callId.equals(lastCall().getString("cid")) && "hangup".equals(lastCall().getString("state")), 20000));
        // The server must have recorded the call as connected before the hang-up.
        assertEquals(1, lastCall().getInt("connected"));
    }

    @Test
    public void guardCallPlacedOnTheGuardsCallbackEndsOnAnEarlyHangup() throws Exception {
        openHome("alice@example.com");
        SIPOutActivity call = (SIPOutActivity) open(SIPOutActivity.class, new android.content.Intent().putExtra("name", "Main Gate")
                .putExtra("guardid", 1).putExtra("groupid", 1).putExtra("sipaddress", "MjAxQHNpcC5jYWxsc2VydmljZS5leGFtcGxl"));
        // The hang-up is pressed only once a pending call exists, so it ends a call that was
        // really started.
        assertTrue(until(() -> call.pendingCall != null, 20000));
        call.findViewById(ViewIds.hangupButton).performClick();
        assertFalse(call.sipCore.l());
        assertTrue(until(() -> "hangup".equals(lastCall().getString("state")), 20000));
        // The record shows registration happened before the early hang-up.
        assertEquals(1, lastCall().getInt("registered"));
        assertTrue(until(call::isFinishing, 20000));
    }

    @Test
    public void incomingCallAnsweredAndHungUpWithin4sEndsInHangupWithNoLaterCallback() throws Exception {
        // false means the visitor call does not require an entry decision, so it can be hung up
        // freely.
        SIPInActivity call = visitorCall(false);
        call.findViewById(ViewIds.answerButton).performClick();
        assertTrue(until(() -> text(call, ViewIds.callStatusTV).equals(call.getString(StringRes.callOngoing)), 20000));
        call.findViewById(ViewIds.hangupAfterAnswerButton).performClick();
        assertTrue(until(() -> cid.equals(lastCall().getString("cid")) && "hangup".equals(lastCall().getString("state")), 20000));
        assertEquals(1, lastCall().getInt("connected"));
        assertEquals(call.getString(StringRes.callEnded), text(call, ViewIds.callStatusTV));
        // A 4.5 s pause, longer than the 4 s in the test's name, so any delayed callback would
        // have reached the server by now.
        until(() -> false, 4500);
        assertEquals("hangup", lastCall().getString("state"));
        // The only action queued for the gate guard is the hangup.
        assertEquals("[hangup]", queuedFor201().toString());
    }

    @Test
    public void visitorAtTheGateIsLetInAndTheGuardIsTold() throws Exception {
        SIPInActivity call = visitorCall(false);
        // Name and vehicle are shown as two labelled lines in one text.
        assertTrue(Host.texts(call.getWindow().getDecorView()).contains(call.getString(StringRes.visitorNameLabel) + ": Dave\n" + call.getString(StringRes.vehicleNoLabel) + ": WXY 1234"));
        call.findViewById(ViewIds.allowEntryButton).performClick();
        // Allowing entry queues allowentry for the gate guard and then shows the result on the
        // screen.
        assertTrue(until(() -> queuedFor201().contains("allowentry"), 20000));
        assertTrue(until(() -> text(call, ViewIds.entryResultText).equals(call.getString(StringRes.entryAllowed)), 20000));
    }

    @Test
    public void visitorCallIsNotHungUpBeforeTheEntryDecision() throws Exception {
        // true means the call requires an allow or deny decision.
        SIPInActivity call = visitorCall(true);
        call.findViewById(ViewIds.hangupButton).performClick();
        // Hanging up first only shows a toast naming the two entry options.
        assertEquals(String.format(call.getString(StringRes.selectEntryOptionFormat), call.getString(StringRes.allowEntry), call.getString(StringRes.denyEntry)), ShadowToast.getTextOfLatestToast());
        until(() -> false, 1000);
        // After a 1 s pause nothing has been queued, so the hangup was refused.
        assertEquals("[]", queuedFor201().toString());
        call.findViewById(ViewIds.denyEntryButton).performClick();
        assertTrue(until(() -> queuedFor201().size() == 2, 20000));
        // Denying queues disallowentry and then hangup, in that order.
        assertEquals("[disallowentry, hangup]", queuedFor201().toString());
    }

    @Test
    public void gateCallWithVideoButNoVisitorOpensTheCallScreenWithThePhoto() throws Exception {
        // A push with video but no visitor fields.
        SIPInActivity call = gateCall(new JSONObject().put("video", 1).put("videourl", "rtsp://127.0.0.1:8554/gate"));
        assertEquals(View.VISIBLE, call.findViewById(ViewIds.profilePhoto).getVisibility());
        assertFalse(call.isFinishing());
    }

    @Test
    public void residentWithoutSipAccountIsToldAndTheCallScreenCloses() throws Exception {
        // This account has no SIP account, so the call screen shows a message instead of calling.
        openHome("ahmad@example.com");
        SIPOutActivity call = (SIPOutActivity) open(SIPOutActivity.class, new android.content.Intent().putExtra("name", "Main Gate")
                .putExtra("guardid", 1).putExtra("groupid", 1).putExtra("sipaddress", "MjAxQHNpcC5jYWxsc2VydmljZS5leGFtcGxl"));
        String message = call.getString(StringRes.sipNoAccountMessage);
        // A one-element array lets the lambda hand out the dialog it found; if several shown
        // dialogs hold the message, the last one is kept.
        Dialog[] shown = new Dialog[1];
        assertTrue(until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(message)) shown[0] = d;
            return shown[0] != null;
        }, 20000));
        AlertDialog dialog = (AlertDialog) shown[0];
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the message must close the call screen within 2 s.
        assertTrue(until(call::isFinishing, 2000));
    }

    // ---- helpers

    void openHome(String email) {
        loginAs(email, "", "");
        // Starting the app through the host module makes the host activity start the home screen;
        // that intent is then built into a real activity.
        host.module.welcomeToLeaf();
        home = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        // Home is ready once its tile container has children.
        Host.waitFor(() -> ((ViewGroup) home.findViewById(R.id.homeTiles)).getChildCount() > 0, 5000);
    }

    /** The gate's visitor call push (gate guard 201 to Alice) for a new call, handed to the app's push parser. */
    SIPInActivity visitorCall(boolean decisionRequired) throws Exception {
        return gateCall(new JSONObject().put("allowvisitor", 1).put("allowvisitor_comp", decisionRequired ? 1 : 0)
                .put("v_name", "Dave").put("v_vehicleno", "WXY 1234"));
    }

    /** The gate's call push (gate guard 201 to Alice) for a new call, with these extra fields, handed to the app's push parser. */
    SIPInActivity gateCall(JSONObject push) throws Exception {
        openHome("alice@example.com");
        // nanoTime gives each call its own cid, so records from earlier calls are not counted.
        cid = "gate-" + System.nanoTime();
        push.put("cid", cid).put("name", "Main Gate").put("fromuserid", "201").put("web", 1)
                .put("groupid", "1").put("sipaddress", "MjAxQHNpcC5jYWxsc2VydmljZS5leGFtcGxl");
        // The push goes through the app's own parser, which starts the incoming-call screen.
        PushManager.parseCallAttributesAndLaunchSipIn(home, push);
        SIPInActivity call = (SIPInActivity) openNext(home);
        assertEquals("Main Gate", text(call, ViewIds.callerNameText));
        return call;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    static JSONObject lastCall() throws Exception {
        // The newest record is the last one in the array; with no calls, getJSONObject(-1) throws
        // a JSONException.
        JSONArray calls = serverDb().getJSONArray("calls");
        return calls.getJSONObject(calls.length() - 1);
    }

    /** Actions queued by the server for the gate guard (201) in this test's call. */
    List<String> queuedFor201() throws Exception {
        List<String> actions = new java.util.ArrayList<>();
        JSONArray calls = serverDb().getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            // Only records with this test's cid are read.
            if (!calls.getJSONObject(i).getString("cid").equals(cid)) continue;
            JSONArray q = calls.getJSONObject(i).getJSONArray("queue");
            // Each queue entry stores its payload as a JSON string, which is parsed again to read
            // its action; queue order is kept.
            for (int j = 0; j < q.length(); j++) actions.add(new JSONObject(q.getJSONObject(j).getString("json")).getString("action"));
        }
        return actions;
    }

    static JSONObject serverDb() throws Exception {
        // db is a private field of the stub server, so it is read by reflection.
        java.lang.reflect.Field f = stubserver.StubServer.class.getDeclaredField("db");
        f.setAccessible(true);
        return (JSONObject) f.get(server);
    }
}
