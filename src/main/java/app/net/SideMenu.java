package app.net;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.BadgeCounts;
import app.model.BaseActivity;
import app.model.MenuRow;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;

/**
 * The left side menu of a screen (sideMenuScroll in the header layout): the user's name on top,
 * then rows to the main screens with their unread counts. Shown by BaseActivity when the side menu
 * is enabled.
 */
public class SideMenu {
	/** Width of the menu in dp. */
	private static final int MENU_WIDTH_DP = 280;
	/** Scroll position of the menu, kept across screens. */
	private static int savedScrollY = 0;

	public final BaseActivity activity;
	private LinearLayout list;
	/** User and login state the rows were built for; a change rebuilds them. */
	private String builtFor;
	private MenuRow chatRow, newsRow, eventsRow;

	public SideMenu(BaseActivity activity) {
		this.activity = activity;
		build();
	}

	/** Width of the side menu in dp (the name is the one screens call). */
	public static int getHeaderHeight(Activity activity) {
		return MENU_WIDTH_DP;
	}

	private ScrollView scroll() {
		return (ScrollView) activity.findViewById(ViewIds.sideMenuScroll);
	}

	private String state() {
		return AppSettings.userId + "/" + AppSettings.isLoggedIn() + "/" + AppSettings.userName;
	}

	private void build() {
		ScrollView scroll = scroll();
		if (scroll == null) return;
		if (list == null) {
			if (scroll.getChildCount() > 0 && scroll.getChildAt(0) instanceof LinearLayout) {
				list = (LinearLayout) scroll.getChildAt(0);
			} else {
				list = new LinearLayout(activity);
				list.setOrientation(LinearLayout.VERTICAL);
				scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		// the header views of the layout (if it has them) stay; the rows after them are rebuilt
		for (int i = list.getChildCount() - 1; i >= 0; i--) {
			if ("sidemenurow".equals(list.getChildAt(i).getTag())) list.removeViewAt(i);
		}
		builtFor = state();
		TextView name = activity.__addDarkGrayTitleTextView(list, AppSettings.userName);
		name.setTag("sidemenurow");
		addRow(new MenuRow(activity.getString(com.leaf.appsdk.R.string.side_menu_home), 0, opener(WelcomeActivity.class)));
		chatRow = addRow(new MenuRow(activity.getString(StringRes.chats), 0, opener(ChatListActivity.class)));
		newsRow = addRow(new MenuRow(activity.getString(StringRes.news), 0, opener(NewsListActivity.class)));
		eventsRow = addRow(new MenuRow(activity.getString(StringRes.events), 0, opener(EventListActivity.class)));
		addRow(new MenuRow(activity.getString(StringRes.settings), 0, opener(SettingsActivity.class)));
		loadUnreadCounts();
	}

	private MenuRow addRow(MenuRow row) {
		View view = row.createView(activity, list, 1);
		view.setTag("sidemenurow");
		view.setContentDescription(row.title);
		list.addView(view);
		return row;
	}

	private View.OnClickListener opener(final Class<?> screen) {
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.setSideMenuOpen(false, true);
				if (activity.getClass() != screen) activity.startActivity(new Intent(activity, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		};
	}

	private void setCount(MenuRow row, int count) {
		if (list == null || row == null) return;
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if (!row.title.equals(view.getContentDescription())) continue;
			TextView label = (TextView) view.findViewById(ViewIds.menu_title);
			if (label != null) label.setText(count > 0 ? row.title + " (" + count + ")" : row.title);
		}
	}

	/** Shows the unread counts (chats, news, events) on their rows. */
	public void loadUnreadCounts() {
		if (list == null || !AppSettings.isLoggedIn()) return;
		BadgeCounts counts = NotificationHelper.getBadgeCounts(activity, 0);
		setCount(chatRow, counts.chat);
		setCount(newsRow, counts.news);
		setCount(eventsRow, counts.events);
	}

	/** Rebuilds the rows when the user or login state changed since they were built. */
	public void rebuildIfChanged() {
		if (list == null || !state().equals(builtFor)) build();
	}

	/** Shows the current user's name at the top. */
	public void refreshHeader() {
		if (list == null) return;
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			if ("sidemenurow".equals(view.getTag()) && view.getContentDescription() == null) {
				if (view instanceof TextView) ((TextView) view).setText(AppSettings.userName);
				return;
			}
		}
	}

	public void saveScroll() {
		ScrollView scroll = scroll();
		if (scroll != null) savedScrollY = scroll.getScrollY();
	}

	public void restoreScroll() {
		final ScrollView scroll = scroll();
		if (scroll == null) return;
		scroll.post(new Runnable() {
			@Override public void run() { scroll.scrollTo(0, savedScrollY); }
		});
	}
}
