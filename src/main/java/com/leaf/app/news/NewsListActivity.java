package com.leaf.app.news;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.address.AppDatabase;
import app.chat.adapter.NewsListAdapter;
import app.model.Announcement;
import app.model.BaseActivity;
import app.net.ContactDialogs;

import com.leaf.appsdk.R;
import com.leaf.appsdk.StringRes;

import com.leaf.common.db.BaseDatabase;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * List of the news, notices and feedback items stored locally, one tab per kind; a tap opens the
 * item (NewsActivity), a draft opens in WriteNewsActivity.
 *
 * Extras: initialtab ("news", "notice" or "feedback"), newstype (one exact type within the
 * feedback tab), groupid (only that group's items), hidetabs.
 */
public class NewsListActivity extends BaseActivity {
	/** Most items listed per tab. */
	private static final int MAX_ITEMS = 200;

	/** Current tab: "news", "notice" or "feedback". */
	public String tab = "news";
	/** One exact type to list instead of the whole feedback tab; null for the whole tab. */
	public String newsType;
	public int groupId = 0;
	public boolean hideTabs = false;
	public ListView listView;
	public NewsListAdapter adapter;
	public final ArrayList<Announcement> items = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list_activity);
		setSideMenuEnabled(false, true);
		setTitleResource(StringRes.news);
		listView = (ListView) findViewById(R.id.newsListView);
		adapter = new NewsListAdapter(this, R.layout.image_view_holder_row, items);
		listView.setAdapter(adapter);
		setupTab(R.id.newsTabNews, "news");
		setupTab(R.id.newsTabNotice, "notice");
		setupTab(R.id.newsTabFeedback, "feedback");
		readExtras(getIntent());
		scheduleReload();
	}

	private void setupTab(int viewId, final String tabName) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (tabName.equals(tab) && newsType == null) return;
				tab = tabName;
				newsType = null;
				reloadList(true, false);
			}
		});
	}

	private void readExtras(Intent intent) {
		String initialTab = intent.getStringExtra("initialtab");
		if (initialTab != null) tab = initialTab;
		newsType = intent.getStringExtra("newstype");
		groupId = intent.getIntExtra("groupid", 0);
		hideTabs = intent.getBooleanExtra("hidetabs", false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readExtras(intent);
		reloadList(true, false);
	}

	@Override
	public void reloadData() {
		reloadList(true, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// items read or written meanwhile change their rows
		if (resumeCount > 1) reloadList(false, true);
	}

	@Override
	public void onNotified(String eventType, JSONObject data) {
		if (windowActive && "newannouncement".equals(eventType)) reloadList(false, true);
	}

	/**
	 * Reads the current tab's items again. scrollToTop: show the list from its start;
	 * keepPosition: stay at the row shown first now.
	 */
	public void reloadList(boolean scrollToTop, boolean keepPosition) {
		int firstVisible = listView.getFirstVisiblePosition();
		updateTabs();
		items.clear();
		items.addAll(loadItems());
		adapter.setType(newsType != null ? newsType : tab);
		adapter.notifyDataSetChanged();
		findViewById(R.id.newsListEmpty).setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		if (scrollToTop) listView.setSelection(0);
		else if (keepPosition && firstVisible < items.size()) listView.setSelection(firstVisible);
	}

	private void updateTabs() {
		findViewById(R.id.newsTabs).setVisibility(hideTabs ? View.GONE : View.VISIBLE);
		ContactDialogs.setTabHighlight(activity, R.id.newsTabNews, tab.equals("news"));
		ContactDialogs.setTabHighlight(activity, R.id.newsTabNotice, tab.equals("notice"));
		ContactDialogs.setTabHighlight(activity, R.id.newsTabFeedback, tab.equals("feedback"));
		View write = findViewById(R.id.newsWriteButton);
		// residents post feedback to a group; news and notices come from the management
		write.setVisibility(tab.equals("feedback") && groupId > 0 ? View.VISIBLE : View.GONE);
		write.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(activity, WriteNewsActivity.class);
				i.putExtra("type", newsType != null ? newsType : "feedback");
				i.putExtra("groupid", groupId);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});
	}

	/** The stored, not deleted items of the current tab (and group), pinned first, newest first. */
	private ArrayList<Announcement> loadItems() {
		ArrayList<Announcement> result = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();
		String sql = "SELECT * FROM announcements AS a LEFT JOIN users AS u ON a.byuserid = u.userid, groups AS g"
				+ " WHERE g.groupid = a.togroupid AND a.deleted = 0";
		if (newsType != null) {
			sql += " AND a.newstype = ?";
			args.add(newsType);
		} else if (tab.equals("feedback")) {
			sql += " AND (a.newstype = ? OR a.is_feedback_module = 1)";
			args.add(tab);
		} else {
			sql += " AND a.newstype = ?";
			args.add(tab);
		}
		if (groupId > 0) {
			sql += " AND a.togroupid = ?";
			args.add(String.valueOf(groupId));
		}
		sql += " ORDER BY a.is_pinned DESC, a.announcementid DESC LIMIT " + MAX_ITEMS;
		BaseDatabase db = AppDatabase.getInstance(activity);
		try {
			db.beginTransaction(false);
			Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
			while (cursor.moveToNext()) result.add(new Announcement(activity, cursor));
			cursor.close();
			db.markTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}
}
