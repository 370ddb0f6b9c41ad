package com.leaf.app.news;

import static start.Host.waitFor;

import android.app.Activity;
import android.content.Intent;

import app.address.AppDatabase;

import start.AppTest;

/** Steps the news, wall and contacts tests share: log in and wait for the news sync, then reach a screen. */
public abstract class ScreenSteps extends AppTest {

    protected String query(String sql) {
        return AppDatabase.getInstance(host.activity).queryFirstString(sql);
    }

    /** Logs in, waits for the news sync, opens the home screen and taps the tile with the action. */
    protected Activity fromHome(String email, String action) throws Exception {
        loginAs(email, "", "");
        waitFor(() -> !query("SELECT count(*) FROM announcements").equals("0"), 10000);
        return openTile(action);
    }

    protected Activity openItem(String email, int announcementId) throws Exception {
        loginAs(email, "", "");
        waitFor(() -> !query("SELECT count(*) FROM announcements WHERE announcementid = " + announcementId).equals("0"), 10000);
        return open(NewsActivity.class, new Intent().putExtra("announcementid", announcementId));
    }
}
