package com.leaf.app.news;

import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.address.AppDatabase;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import start.AppTest;
import start.Host;

/** Steps the news, wall and contacts tests share: reach a screen as a person does, read the server's state. */
public abstract class ScreenSteps extends AppTest {

    /** One list of the stand-in server's state (users, groups, news, wall ...). */
    protected static JSONArray serverList(String list) throws Exception {
        java.lang.reflect.Field f = server.getClass().getDeclaredField("db");
        f.setAccessible(true);
        return ((JSONObject) f.get(server)).getJSONArray(list);
    }

    /** The item of that server list whose key holds the id. */
    protected static JSONObject serverItem(String list, String key, int id) throws Exception {
        JSONArray a = serverList(list);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt(key) == id) return a.getJSONObject(i);
        return null;
    }

    protected static String texts(Activity a) {
        return String.join("|", Host.texts(a.getWindow().getDecorView()));
    }

    protected String query(String sql) {
        return AppDatabase.getInstance(host.activity).queryFirstString(sql);
    }

    /** Logs in, waits for the news sync, opens the home screen and taps the tile with the action. */
    protected Activity fromHome(String email, String action) throws Exception {
        loginAs(email, "", "");
        waitFor(() -> !query("SELECT count(*) FROM announcements").equals("0"), 10000);
        host.module.welcomeToLeaf();
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        waitFor(() -> tiles.findViewWithTag(action) != null, 5000);
        tiles.findViewWithTag(action).performClick();
        return openNext(home);
    }

    protected Activity openItem(String email, int announcementId) throws Exception {
        loginAs(email, "", "");
        waitFor(() -> !query("SELECT count(*) FROM announcements WHERE announcementid = " + announcementId).equals("0"), 10000);
        return open(NewsActivity.class, new Intent().putExtra("announcementid", announcementId));
    }

    protected static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the row showing the text (the row is the text's clickable ancestor). */
    protected static void tapRow(View root, String text) {
        View v = withText(root, text);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    protected static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }
}
