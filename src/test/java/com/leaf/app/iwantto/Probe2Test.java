package com.leaf.app.iwantto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import start.AppTest;
import start.Host;

public class Probe2Test extends AppTest {
    static boolean until(java.util.concurrent.Callable<Boolean> c, long ms) {
        return Host.waitFor(() -> { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); return c.call(); }, ms);
    }
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + Host.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
    static void p(String tag, Activity a) { until(() -> false, 1500); System.out.println("PROBE " + tag + " " + a.getClass().getSimpleName() + " finishing=" + a.isFinishing() + " " + Host.texts(a.getWindow().getDecorView())); }
    static void pd(String tag) { Dialog d = ShadowDialog.getLatestDialog(); System.out.println("PROBE " + tag + " dialog " + (d == null ? null : Host.texts(d.getWindow().getDecorView()))); }
    Activity next(Activity a) throws Exception { Activity n = openNext(a); p("next", n); return n; }

    @Test public void visitors() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        loginAsAlice();
        Activity a = open(com.leaf.app.iwantto.appointment.PreAppointmentActionActivity.class, new Intent().putExtra("groupid", 1));
        p("pre", a);
        try { click(a.getWindow().getDecorView(), "Visit"); next(a); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { click(a.getWindow().getDecorView(), "Guest list"); pd("gl"); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Activity r = open(com.leaf.app.iwantto.appointment.AppointmentRequestActivity.class, new Intent().putExtra("appointmentid", 1601)); p("req", r); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Activity r = open(com.leaf.app.iwantto.appointment.AppointmentRequestActivity.class, null); p("reqall", r); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Activity r = open(com.leaf.app.iwantto.appointment.MakeAppointmentActivity.class, new Intent().putExtra("userid", 102)); p("make", r); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Activity r = open(com.leaf.app.iwantto.appointment.GuestListActivity.class, new Intent().putExtra("glid", 1701).putExtra("type", "guest")); p("gla", r); } catch (Throwable t) { t.printStackTrace(System.out); }
    }

    @Test public void invited() throws Exception {
        loginAs("bob@example.com", "", "");
        Activity r = open(com.leaf.app.iwantto.appointment.GuestListInvitedActivity.class, new Intent().putExtra("glid", 1701));
        p("invited", r);
    }

    @Test public void inout() throws Exception {
        loginAsAlice();
        Activity a = open(InOutRecordActivity.class, null);
        p("inout", a);
        android.widget.ListView l = a.findViewById(com.leaf.appsdk.ViewIds.list_view);
        l.performItemClick(null, l.getHeaderViewsCount(), 0);
        next(a);
    }

    @Test public void season() throws Exception {
        loginAsAlice();
        Activity a = open(com.leaf.app.iwantto.seasonpass.SeasonPassListActivity.class, null);
        p("slist", a);
        try { click(a.getWindow().getDecorView(), "A-1-2"); next(a); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { Activity r = open(com.leaf.app.iwantto.seasonpass.RequestSeasonPassActivity.class, null); p("sreq", r); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
