/*
 * Shows a tabbed screen: a chat list built from the local conversations, chats and users tables; a
 * contacts tab with system groups, their paged member lists and the user's friends; and a user
 * search typed into a search box. A tab click goes through onClick, which sets tab, calls
 * updateTabs to flip the ViewFlipper and recolour the bar, then loads that tab's data
 * (refreshChatsDelayed for chats; refreshGroupList, then refreshSeenIfChanged and loadSeenFriends
 * for contacts). A group row opens showGroup, which pages members through loadGroupMembers using
 * pageIndex and pageSize, while each search keystroke starts a UserSearchTask that pages results
 * the same way. The adapter, lists, scroll views and drawer are created in reloadData and must
 * exist before the other methods run. The intent extras "showgroupmember" and "showallgroup" pick
 * the starting tab and a group or section to reveal.
 */
package com.leaf.app.chat;

import app.chat.adapter.ChatListAdapter;
import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.ChatSummary;
import app.model.Contact;
import app.model.MenuRow;
import app.model.UserProfile;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.ui.form.ImageViewHolder;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;
import com.leaf.app.contacts.FriendsActivity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyListView;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChatListActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * The declaration order matters: updateTabs uses ordinal() as the ViewFlipper child index, so
	 * Chat, Contact and Search map to children 0, 1 and 2.
	 */
	public enum ChatTab { Chat, Contact, Search };
	
	/**
	 * Null until the first tab click, so that first performClick in reloadData never hits the
	 * "already on this tab" early return in onClick.
	 */
	public ChatTab tab;
	public ViewFlipper flipper;
	public ChatListAdapter adapter;
	public MyListView listView;
	public MyScrollView searchScroll;
	public MyScrollView memberScroll;
	public MyScrollView friendsScroll;
	/**
	 * Friend ids already seen by the user. createUserRow gives the friend-section rows (groupId
	 * -1) a highlight background when their id is missing from this list.
	 */
	public ArrayList<String> seenFriendIds;
	/**
	 * Backing list handed to the adapter in reloadData; refreshChatList swaps its contents in
	 * place so the adapter keeps the same list object.
	 */
	public ArrayList<ChatSummary> chatItems;
	/**
	 * One signature string per entry of chatItems, in the same order; refreshChatList compares
	 * their joined form to detect changes.
	 */
	public ArrayList<String> chatItemKeys;
	/**
	 * Rows per page for member and search queries, used as the SQL LIMIT count, and set in
	 * reloadData from ContactDialogs.computeColumnCount(activity, 45).
	 */
	public int pageSize = 0;
	/**
	 * True from the start of refreshChatsDelayed until its sync callback finishes, so overlapping
	 * calls are dropped.
	 */
	public boolean loading = false;
	/**
	 * Set on the first refreshGroupList call and never cleared in this class, so the group rows
	 * are built once per activity.
	 */
	public boolean groupsLoading = false;
	/**
	 * Next member page to load: showGroup resets it to 0 and each loadGroupMembers call increments
	 * it after its query.
	 */
	public int pageIndex = 0;
	/**
	 * Last lowercased search text seen by afterTextChanged; a repeat of the same text starts no
	 * new search.
	 */
	public String searchQuery;
	/**
	 * Lazily loaded by loadFriendMap and then reused for the activity's lifetime; keys are user
	 * ids as strings.
	 */
	public LinkedHashMap<String, Contact> friendCache;
	/**
	 * Lazily loaded by loadMemberMap; like friendCache, keys are user ids as strings.
	 */
	public LinkedHashMap<String, Contact> memberCache;
	/**
	 * Pixel size of 40dp, used for the tab icons.
	 */
	public int smallImageSize;
	/**
	 * Pixel size of 56dp, passed to createUserRow for member, friend and search rows.
	 */
	public int largeImageSize;
	/* system group ids by group type */
	public ArrayList<Integer> tamanGroupIds = new ArrayList<Integer>();
	/**
	 * Groups of type "country"; showGroup clears the member list for them and loads no members.
	 */
	public ArrayList<Integer> countryGroupIds = new ArrayList<Integer>();
	/**
	 * Groups of type "public" whose member_invite_enabled column is "1"; their member list starts
	 * with an invite row.
	 */
	public ArrayList<Integer> inviteGroupIds = new ArrayList<Integer>();
	/**
	 * Group request from the intent: -99 means none, -1 means scroll to the friends section, a
	 * positive value is a group to open once its row exists. Handlers set it to 0 once done.
	 */
	public int pendingGroupId;
	/**
	 * Group whose members are on screen, or 0 when none; it scopes searches, the invite request
	 * and the user-actions dialog.
	 */
	public int selectedGroupId;
	/**
	 * Group id to its row view, so a later refreshGroupList call can click a pending group's row
	 * without rebuilding the list.
	 */
	private LinkedHashMap<Integer, View> groupRows = new LinkedHashMap<Integer, View>();
	/**
	 * friendIds followed by blockedIds as they were at the last friend-section build; null until
	 * the first build.
	 */
	public String lastFriendsKey;
	/**
	 * Points at the live activity; cleared in onDestroy only when it still refers to this one, so
	 * a newer activity keeps its reference.
	 */
	public static ChatListActivity instance;
	
	@Override
	public void onNotified(String type, JSONObject obj)
	{
		// Always hides the progress indicator; only a "newchat" notice while the window is active
		// reloads the list.
		setProgressVisible(false);
		
		if(windowActive)
		{
			if(type.equals("newchat"))
			{
				refreshChatList();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The tab icons stay invisible until updateTabs shows them, so no icon appears before its
		// tint is applied.
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		smallImageSize = UiHelper.dpToPx(activity, 40);
		largeImageSize = UiHelper.dpToPx(activity, 56);
		
		setContentView(ViewResIds.activityChatList);
		setSideMenuEnabled(false, true);
		
	    setTitleResource(StringRes.chats);
		// Slot 1 toggles the side drawer; pageHelper is only created in reloadData, so this click
		// depends on reloadData having run.
		showIconButton(1, DrawableResIds.icMenu, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				pageHelper.toggle();
			}
		});
		
		// hide first, will show up in updateTabs()
		
		((MyImageView)findViewById(ViewIds.chatTabIcon)).setVisibility(View.INVISIBLE);
		((MyImageView)findViewById(ViewIds.contactTabIcon)).setVisibility(View.INVISIBLE);
		((MyImageView)findViewById(ViewIds.searchTabIcon)).setVisibility(View.INVISIBLE);
		
		scheduleReload();
	}
	
	@Override
	public void onDestroy()
	{
		// Only clears the static reference if no newer activity has replaced it.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Stored so later getIntent() calls see the newest request.
		this.setIntent(intent);
		
		// -1 asks for the friends section: on the contacts tab refreshSeenIfChanged rebuilds it if
		// the friend or blocked ids changed, otherwise the tab click does it through
		// refreshGroupList.
		pendingGroupId = intent.getIntExtra("showgroupmember", -99);
		
		if(pendingGroupId == -1)
		{
			if(tab == ChatTab.Contact)
			{
				refreshSeenIfChanged();
			}
			else
			{
				findViewById(ViewIds.contactTab).performClick();
			}
		}
		else if(pendingGroupId != -99)
		{
			if(tab == ChatTab.Contact)
			{
				refreshGroupList();
			}
			else
			{
				findViewById(ViewIds.contactTab).performClick();
			}
		}
		
		// On the contacts tab this click is a no-op, as onClick returns early for the current tab.
		if(intent.getBooleanExtra("showallgroup", false))
		{
			findViewById(ViewIds.contactTab).performClick();
		}
	}
	
	@Override
	public void reloadData()
	{
		// Page size for members and search comes from the column-count helper with 45 as its
		// argument.
		pageSize = ContactDialogs.computeColumnCount(activity, 45);
		
		chatItems = new ArrayList<ChatSummary>();
		chatItemKeys = new ArrayList<String>();
		// The adapter holds chatItems itself; replacing the field later would detach it from the
		// list view.
		adapter = new ChatListAdapter(activity, ViewResIds.chatListRow, chatItems);
		adapter.setActivity(this);
		listView = (MyListView)findViewById(ViewIds.chatListView);
		listView.setAdapter(adapter);
		
		searchScroll = (MyScrollView)findViewById(ViewIds.searchScrollView);
		searchScroll.setHideNonVisibleImages(true);
		memberScroll = (MyScrollView)findViewById(ViewIds.memberScrollView);
		memberScroll.setHideNonVisibleImages(true);
		friendsScroll = (MyScrollView)findViewById(ViewIds.friendsScrollView);
		friendsScroll.setHideNonVisibleImages(true);
		
		((MyImageView)findViewById(ViewIds.chatTabIcon)).setResourceSourceAndLoad(DrawableResIds.icChat, smallImageSize, smallImageSize, false);
		((MyImageView)findViewById(ViewIds.contactTabIcon)).setResourceSourceAndLoad(DrawableResIds.icContacts, smallImageSize, smallImageSize, false);
		((MyImageView)findViewById(ViewIds.searchTabIcon)).setResourceSourceAndLoad(DrawableResIds.icSearch, smallImageSize, smallImageSize, false);
	
		pageHelper = new DrawerPanel(1, this);
		pageHelper.addItem(new MenuRow(getString(StringRes.findFriends),DrawableResIds.icFindFriends,new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				pageHelper.hide();
				AppUtils.showToastFromResource(activity, StringRes.findFriendsHint);
				findViewById(ViewIds.contactTab).performClick();
			}
		}));
		// The shortcut entry is offered only outside SDK mode.
		if(!LeafAppSDKManager.getIsSdkMode())
		{
			pageHelper.addItem(new MenuRow(getString(StringRes.createShortcut),DrawableResIds.icShortcut,new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent shortcutIntent = new Intent(activity, ChatListActivity.class);
					// With this flag, tapping the shortcut brings an existing instance forward
					// instead of stacking a new one.
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							
					int iconResId = DrawableResIds.icShortcutLauncher;
						
					AppUtils.createShortcutWithResourceIcon(activity, shortcutIntent, getString(StringRes.shortcutLabel), iconResId);
					
					pageHelper.hide();
				}
			}));
		}
		pageHelper.addItem(new MenuRow(getString(StringRes.markAllAsRead),DrawableResIds.icMarkRead,new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				BaseDatabase impl = AppDatabase.getInstance(activity);
				// Marks every chat read in the local table directly, then reloads the list so
				// unread counts and row keys change.
				String sql = "UPDATE chats SET read = 1 WHERE read = 0";
				impl.execSql(sql);
				refreshChatList();
				pageHelper.hide();
			}
		}));
		pageHelper.addItem(new MenuRow(getString(StringRes.deleteAllChats),DrawableResIds.icDelete,new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				pageHelper.hide();
				// The list refreshes only in the callback, after SyncApi has finished deleting.
				SyncApi.deleteAllChats(activity, new Runnable(){public void run(){refreshChatList();}});
			}
		}));
		pageHelper.refresh();
		
		flipper = (ViewFlipper)findViewById(ViewIds.tabFlipper);
		findViewById(ViewIds.chatTab).setOnClickListener(this);
		findViewById(ViewIds.contactTab).setOnClickListener(this);
		findViewById(ViewIds.searchTab).setOnClickListener(this);
		
		// -99 is the default for "no group request", matching the checks in onNewIntent and
		// onBackPressed.
		pendingGroupId = getIntent().getIntExtra("showgroupmember", -99);
		
		boolean showAllGroup = getIntent().getBooleanExtra("showallgroup", false);
		
		// Any group or friends request, or "showallgroup", starts on the contacts tab; otherwise
		// the chat tab loads first.
		if(pendingGroupId != -99 || showAllGroup)
		{
			findViewById(ViewIds.contactTab).performClick();
		}
		else
		{
			findViewById(ViewIds.chatTab).performClick();
		}
		
		findViewById(ViewIds.clearSearchButton).setOnClickListener(this);
		
		((EditText)findViewById(ViewIds.searchInput)).addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s)
			{
				// Lowercased here and in each UserSearchTask check, so the comparisons there match
				// this value.
				String search = s.toString().toLowerCase();
				
				if(searchQuery != null && searchQuery.equals(search))
				{
					return;
				}
				
				searchQuery = search;
				
				// Empty text hides the clear button and the results but starts no task; older
				// tasks then drop out because their query no longer matches.
				if(search.length() == 0)
				{
					findViewById(ViewIds.clearSearchButton).setVisibility(View.GONE);
					searchScroll.setVisibility(View.GONE);
				}
				else
				{
					findViewById(ViewIds.clearSearchButton).setVisibility(View.VISIBLE);
					searchScroll.setVisibility(View.VISIBLE);
					
					UserSearchTask task = new UserSearchTask(search, 1);
					// Newer platforms run the task on the thread pool so it does not wait behind
					// other AsyncTasks on the default serial executor.
					if(AppUtils.isHoneycombOrLater())
					{
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else
					{
						task.execute();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
		});
	}
	
	/**
	 * Concatenates the ids with no separator, and returns "" for null or empty input; for example
	 * ["4210573", "whoopiecust"] gives "4210573whoopiecust". refreshChatList compares two such
	 * strings.
	 */
	public final String joinIds(ArrayList<String> ids)
	{
		StringBuilder sb = new StringBuilder();
		if(ids != null)
		{
			for(int i=0;i<ids.size();++i)
			{
				sb.append(ids.get(i));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds one user row from the cursor's current position, reading userid, contact_name, name
	 * and, if that column exists, extra_info. A non-empty contact_name replaces the name. An empty
	 * extra_info is replaced by the "friend" label when the id is in the friend map, else by the
	 * group-member label when it is in the member map. The row's clicks go to this activity's
	 * onClick.
	 */
	public final View createUserRow(ViewGroup parentView, int imageSize, Cursor cursor, MyScrollView imageScrollView,
			int groupId)
	{
		int userId = cursor.getInt(cursor.getColumnIndex("userid"));
		
		int iColExtraInfo = cursor.getColumnIndex("extra_info");
		String extraInfo = (iColExtraInfo >= 0 ? cursor.getString(iColExtraInfo) : "");
		String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
		String fullName = cursor.getString(cursor.getColumnIndex("name"));
		
		if(contactName.length() > 0)
		{
			fullName = contactName;
		}
		
		ImageViewHolder imageHolder = new ImageViewHolder(activity, parentView);
		imageHolder.getThumbView().setupProfilePhoto(userId);
		imageHolder.getThumbView().attachToScroll(imageScrollView);
		imageHolder.setUserId(userId);
		imageHolder.setClickable(true);
		imageHolder.setOnClickListener(this);
		
		if(extraInfo.length() <= 0)
		{
			LinkedHashMap<String, Contact> friendMap = loadFriendMap(false);
			// The cached maps are keyed by id strings, hence the ""+userId lookup.
			if(friendMap.containsKey(""+userId))
			{
				extraInfo = getString(StringRes.friend);
			}
			else
			{
				LinkedHashMap<String, Contact> memberMap = loadMemberMap(false);
				if(memberMap.containsKey(""+userId))
				{
					extraInfo = getString(StringRes.groupMember);
				}
			}
		}
		
		if(extraInfo.length() == 0)
		{
			imageHolder.setTitle(fullName.trim());
		}
		else
		{
			imageHolder.setTitleAndSubtitle(fullName.trim(), extraInfo, null);
		}
		
		View row = imageHolder.getView();
		
		// Only rows in the friend section (groupId -1) are highlighted, and only after
		// loadSeenFriends has filled seenFriendIds.
		if(groupId == -1 && seenFriendIds != null && !seenFriendIds.contains(""+userId))
		{
			row.setBackgroundColor(Color.parseColor("#DFEFF2"));
		}
		
		return row;
	}
	
	/**
	 * The clear flag is passed only on the first load; once friendCache is set, later calls return
	 * the same map whatever the flag.
	 */
	public LinkedHashMap<String, Contact> loadFriendMap(boolean clear)
	{
		if(friendCache == null)
		{
			friendCache = AppDatabase.getGuardHouseContacts(activity, 0, clear);
		}
		
		return friendCache;
	}
	
	/**
	 * Same caching as loadFriendMap, for group-member contacts.
	 */
	public LinkedHashMap<String, Contact> loadMemberMap(boolean clear)
	{
		if(memberCache == null)
		{
			memberCache = AppDatabase.getManagementOfficeContacts(activity, 0, clear);
		}
		
		return memberCache;
	}
	
	/**
	 * Resetting selectedGroupId to 0 makes later searches span all groups. The container keeps its
	 * tag, so reopening the same group shows the old rows without reloading.
	 */
	public final void hideMemberList()
	{
		memberScroll.setVisibility(View.GONE);
		setAllTitleTexts(getString(StringRes.contacts));
		selectedGroupId = 0;
	}
	
	/**
	 * Refreshes from the local database at once, then after 1000 ms shows progress and syncs from
	 * the server, refreshing again in the callback. A call made while loading is true returns
	 * without even the local refresh.
	 */
	public final void refreshChatsDelayed()
	{
		if(loading)
		{
			return;
		}
		
		loading = true;
		refreshChatList();
		
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				setProgressVisible(true);
				SyncApi.refreshChatAsync(activity, new Runnable(){
					@Override
					public void run()
					{
						setProgressVisible(false);
						refreshChatList();
						loading = false;
					}
				});
			}
		}, 1000);
	}
	
	/**
	 * Appends one page of members of groupId to the member container. An empty container after
	 * removing the load-more row marks the first page, which also adds the special rows at the
	 * top.
	 */
	public final void loadGroupMembers(final int groupId)
	{
		LinearLayout container = (LinearLayout)findViewById(ViewIds.memberListContainer);
		
		boolean findFeedback = false;
		__removeLoadMoreTextView(container);
		
		if(container.getChildCount() == 0)
		{
			findFeedback = true;
		}
		
		BaseDatabase impl = AppDatabase.getInstance(activity);
		
		try
		{
			impl.beginTransaction(false);
			
			String excludeBlockedIds = "";
			
			// Private user ids for this group are left out of both the page query and the count
			// query.
			ArrayList<String> privateIds = AppDatabase.getPrivateUids(activity, groupId, false);
			if(privateIds.size() > 0)
			{
				String idStr = AppUtils.joinWithComma(privateIds);
				excludeBlockedIds = " AND NOT u.userid IN (" + idStr + ") ";
			}
		
			String orderBy = "";
			
			LinkedHashMap<String, Contact> memberIdMap = loadMemberMap(false);
			
			int orderCounter = 0;
			
			// Builds a CASE order from member-map keys then friend-map keys, in insertion order.
			// For member keys 12 and 40 and friend key 7 it gives " CASE u.userid WHEN 12 THEN 0
			// WHEN 40 THEN 1 WHEN 7 THEN 2 ELSE 3 END, ", so known members come first, then
			// friends, then everyone else. An id in both maps takes its first WHEN.
			if(memberIdMap.size() > 0)
			{
				for(Iterator<String> it = memberIdMap.keySet().iterator();it.hasNext();++orderCounter)
				{
					String id = it.next();
					orderBy += " WHEN " + id + " THEN " + orderCounter + " ";
				}
			}
		
			LinkedHashMap<String, Contact> friendIdMap = loadFriendMap(false);
			
			if(friendIdMap.size() > 0)
			{
				for(Iterator<String> it = friendIdMap.keySet().iterator();it.hasNext();++orderCounter)
				{
					String id = it.next();
					orderBy += " WHEN " + id + " THEN " + orderCounter + " ";
				}
			}
			
			if(orderBy.length() > 0)
			{
				orderBy += " ELSE " + orderCounter + " ";
				orderBy = " CASE u.userid " + orderBy + " END, ";
			}
			
			// The offset is pageIndex*pageSize: with pageIndex 2 and pageSize 10 this reads "LIMIT
			// 20, 10".
			String sql = "SELECT u.*, gu.* FROM users u, groupusers gu WHERE u.userid = gu.userid AND " +
					"u.userid <> " + AppSettings.userId + " AND " +
					"gu.groupid = " + groupId + " " + excludeBlockedIds + " ORDER BY " + orderBy + " " +
					"LOWER(u.name) ASC LIMIT " + pageIndex*pageSize + ", " + (pageSize);
			Cursor cursor = impl.rawQuery(sql);
			if(cursor.getCount() > 0)
			{
				for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
				{
					container.addView(createUserRow(container, largeImageSize, cursor, memberScroll, groupId));
				}
			}
			cursor.close();
			// The increment comes before the count query, so the count is compared with the rows
			// shown so far. A count above that adds the load-more row.
			++pageIndex;
			String sqlCount = "SELECT COUNT(u.userid) FROM users u WHERE " + 
					"u.userid <> " + AppSettings.userId + " " +
					"AND u.userid IN (SELECT userid FROM groupusers WHERE groupid = " + groupId + ") " + 
					excludeBlockedIds + " ORDER BY " + orderBy + " LOWER(u.name) ASC";
			Cursor c1 = impl.rawQuery(sqlCount);
			if(c1.getCount() > 0)
			{
				for(c1.moveToFirst();!c1.isAfterLast();)
				{
					int count = c1.getInt(0);
					// With pageSize 10 and 25 members, after the first page pageIndex is 1 and 25
					// > 10 adds a load-more row; after the third page 25 > 30 fails and none is
					// added.
					if(count > pageIndex*pageSize)
					{
						__addLoadMoreTextView(container);
					}
					
					break;
				}
			}
			c1.close();
			
			impl.markTransactionSuccessful();
		}
		finally
		{
			impl.endTransaction();
		}
		
		// Re-enables the flag that the almost-bottom runnable in showGroup turns off before
		// loading, so the next page can be triggered again.
		memberScroll.setScrolledTopRunnableEnabled(true);
		
		// The special rows are added only on the first page. Each goes in at index 0, so the last
		// one added is on top: invite, then guards, then customer service, then members.
		if(findFeedback)
		{
			// The customer-service row needs both this package name and the setting
			// "memberlist_show_whoopie_feedback" equal to "1".
			if(activity.getPackageName().equals("com.example.community") &&
					AppDatabase.getSettingValue(this.activity, "memberlist_show_whoopie_feedback").equals("1"))
			{
				ImageViewHolder customerServiceHolder = new ImageViewHolder(this.activity, container);
				customerServiceHolder.setTitleAndSubtitle("Example Customer Service", getString(StringRes.customerServiceSubtitle),null);
				customerServiceHolder.getThumbView().setupResourcePhoto(DrawableResIds.icCustomerService);
				
				customerServiceHolder.setPhotoUrl("");
				customerServiceHolder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						AppUtils.openFeedback(activity, groupId, "whoopie");
					}
				});
				
				customerServiceHolder.setClickable(true);
				
				View childView = customerServiceHolder.getView();
				
				container.addView(childView, 0);
			}
			
			if(this.tamanGroupIds != null && tamanGroupIds.contains(groupId))
			{
				ImageViewHolder guardHolder = new ImageViewHolder(this.activity, container);
				// The thumbnail uses selectedGroupId, which showGroup sets before it calls this
				// method.
				guardHolder.getThumbView().setupGroupPhoto(selectedGroupId);
				
				guardHolder.getFullView().setupResourcePhoto(DrawableResIds.icGuards);
				guardHolder.getFullView().setImageAlpha(200);
				int dp8 = UiHelper.dpToPx(this.activity, 8);
				guardHolder.getFullView().setPadding(dp8,dp8,dp8,dp8);
				
				guardHolder.setTitleRes(StringRes.guards);
				guardHolder.setClickable(true);
				
				guardHolder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						ContactDialogs.showGuardsDialog(activity, groupId);
					}
				});
				
				View guardRow = guardHolder.getView();
				
				View img = guardRow.findViewById(ViewIds.rowImage);
				ViewGroup.LayoutParams lp = img.getLayoutParams();
				// The row image is made four times its layout height.
				lp.height = lp.height * 4;
				
				container.addView(guardRow, 0);
			}
			
			if(this.inviteGroupIds != null && inviteGroupIds.contains(groupId))
			{
				// Ids of current group members, read as one comma-joined string, passed to the
				// picker as exceptions; parseIntOrZero turns any non-numeric part into 0.
				final ArrayList<Integer> exceptionIds = new ArrayList<Integer>();
				{
					String sql = "SELECT group_concat(userid, ',') FROM groupusers WHERE groupid = " + groupId;
					BaseDatabase memberDb = AppDatabase.getInstance(this.activity);
					String memberIds = memberDb.queryFirstString(sql);
					ArrayList<String> ids = AppUtils.splitByComma(memberIds);
					
					for(String id:ids)
					{
						exceptionIds.add(AppUtils.parseIntOrZero(id));
					}
				}
				
				ImageViewHolder inviteHolder = new ImageViewHolder(this.activity, container);
				
				inviteHolder.getFullView().setupResourcePhoto(DrawableResIds.icInvite);
				int dp13 = UiHelper.dpToPx(this.activity, 13);
				inviteHolder.getFullView().setPadding(dp13,dp13,dp13,dp13);
				
				inviteHolder.setTitleRes(StringRes.inviteFriends);
				inviteHolder.setClickable(true);
				
				inviteHolder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						
						ContactDialogs.MemberSelectListener listener = new ContactDialogs.MemberSelectListener() {
							
							@Override
							public void onMembersConfirmed(ArrayList<UserProfile> uids) 
							{
								// An empty selection sends nothing. The request posts
								// selectedGroupId as it is when the picker confirms, not the
								// captured groupId.
								if(uids.size() > 0)
								{
									ArrayList<String> userids = new ArrayList<String>();
									for(UserProfile c:uids)
									{
										userids.add(c.userId+"");
									}
									__showLoadingIndicator(false);
									String formData = "groupid=" + selectedGroupId + "&" +
											"userids=" + AppUtils.joinWithComma(userids);
									SyncApi.requestAsync(activity, "groups/invite-friends.php", formData, new SyncApi.ResponseListener() {
										
										@Override
										public void onResponse(SyncApi.ApiResponse r) 
										{
											__hideLoadingIndicator();
											
											if(r.isSuccess())
											{
												// A missing "approval_needed" counts as true. Only
												// an explicit false schedules a reload after 500 ms;
												// both branches show the same message.
												if(r.json.optBoolean("approval_needed", true) == false)
												{
													UiHelper.showMessageBoxRes(activity, StringRes.inviteDialogTitle,StringRes.inviteDialogMessage,
															null);
													scheduleReloadAfter(500);
												}
												else
												{
													UiHelper.showMessageBoxRes(activity, StringRes.inviteDialogTitle, StringRes.inviteDialogMessage,
															null);
												}
											}
											else
											{
												r.showToastError(activity);
											}
										}
									});
																		
								}
							}

							@Override
							public void onMemberToggled(UserProfile uid) {
								
							}
						};
						
						ContactDialogs.showMemberPickerFull(activity, listener, getString(StringRes.selectFriendsToInvite), exceptionIds);
					}
				});
				
				View inviteRow = inviteHolder.getView();
				
				View img = inviteRow.findViewById(ViewIds.rowImage);
				ViewGroup.LayoutParams lp = img.getLayoutParams();
				lp.height = lp.height * 4;
				
				container.addView(inviteRow, 0);
			}
		}
	}
	
	public final void refreshGroupList()
	{
		// Once groupsLoading is set, later calls leave the group rows as they are, open a pending
		// group and refresh the friends section.
		if(groupsLoading)
		{
			View pendingRow = groupRows.get(pendingGroupId);
			if(pendingGroupId > 0 && pendingRow != null)
			{
				pendingRow.performClick();
				pendingGroupId = 0;
			}
			refreshSeenIfChanged();
			
			return;
		}
		
		// Later calls take the early-return branch above, so the rows and the three group-id lists
		// are filled only here.
		groupsLoading = true;
		LinearLayout container = (LinearLayout)findViewById(ViewIds.groupListContainer);
		
		View lastView = null;
		
		// Count of comma-separated suggested friend ids, shown as the suggested row's subtitle
		// when above zero.
		int size = AppUtils.splitByComma(AppSettings.suggestedFriendIds).size();
		
		// The suggested-friends row appears only when the setting
		// "memberlist_show_suggested_friend" is "1"; it opens FriendsActivity.
		boolean showSuggestedFriend = AppDatabase.getSettingValue(this.activity, "memberlist_show_suggested_friend").equals("1");
		if(showSuggestedFriend)
		{
			ImageViewHolder suggestFriendHolder = new ImageViewHolder(this.activity, container);
			
			if(size > 0)
			{
				suggestFriendHolder.setTitleAndSubtitle(getString(StringRes.suggestedFriends), size + " " + getString(StringRes.friendsCountLabel), null);
			}
			else
			{
				suggestFriendHolder.setTitleRes(StringRes.suggestedFriends);
			}
			
			suggestFriendHolder.getThumbView().setupResourcePhoto(DrawableResIds.icSuggestedFriends);
			suggestFriendHolder.getThumbView().attachToScroll(friendsScroll);
			
			suggestFriendHolder.getFullView().setupResourcePhoto(DrawableResIds.icRowArrow);
			suggestFriendHolder.getFullView().setImageAlpha(110);
			suggestFriendHolder.setClickable(true);
			suggestFriendHolder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					AppUtils.openActivity(activity, FriendsActivity.class);
				}
			});
			
			View childView = suggestFriendHolder.getView();
			
			container.addView(childView);
		}
		
		BaseDatabase impl = AppDatabase.getInstance(this.activity);
		
		try
		{
			impl.beginTransaction(false);
			
			__addDarkGrayTitleTextView(container, StringRes.groups);
			
			// Only system-created groups are listed; each is classified by grouptype into the id
			// lists used by loadGroupMembers and showGroup.
			String sql = "SELECT * FROM groups WHERE issystemcreated = 1";
			Cursor cursor = impl.rawQuery(sql);
			if(cursor.getCount() > 0)
			{
				for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
				{
					final int groupId = cursor.getInt(cursor.getColumnIndex("groupid"));
					String groupType = cursor.getString(cursor.getColumnIndex("grouptype"));
					if(groupType.equals("taman"))
					{
						tamanGroupIds.add(groupId);
					}
					else if(groupType.equals("country"))
					{
						countryGroupIds.add(groupId);
					}
					else if(groupType.equals("public"))
					{
						String memberInviteEnabled = cursor.getString(cursor.getColumnIndex("member_invite_enabled"));
						if(memberInviteEnabled.equals("1"))
						{
							inviteGroupIds.add(groupId);
						}
					}
					final String groupName = cursor.getString(cursor.getColumnIndex("groupname"));
					
					ImageViewHolder groupHolder = new ImageViewHolder(this.activity, container);
					
					groupHolder.getThumbView().setupGroupPhoto(groupId);
					groupHolder.getThumbView().attachToScroll(friendsScroll);
					groupHolder.setTitle(groupName);
					
					groupHolder.getFullView().setupResourcePhoto(DrawableResIds.icRowArrow);
					groupHolder.getFullView().setImageAlpha(110);
					
					groupHolder.setClickable(true);
					groupHolder.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							showGroup(groupId, groupName);
						}
					});
					
					View groupRow = groupHolder.getView();
					groupRows.put(groupId, groupRow);
					
					// The pending group's row is remembered and clicked only after the loop and
					// the transaction have ended.
					if(pendingGroupId > 0 && pendingGroupId == groupId)
					{
						lastView = groupRow;
					}
					
					container.addView(groupRow);
				}
			}
			else
			{
				// Shown when no system-created group exists.
				__addNoneAtTheMomentTextView(container);
			}
			cursor.close();
			
			impl.markTransactionSuccessful();
		}
		finally
		{
			impl.endTransaction();
		}
		
		if(lastView != null)
		{
			lastView.performClick();
			// Reset so a later call does not open the same group again.
			pendingGroupId = 0;
		}
		
		// Builds the friends section, but only if the friend or blocked ids differ from the last
		// build.
		refreshSeenIfChanged();
	}
	
	/**
	 * Rebuilds the chat list from the database into fresh lists and copies them into chatItems
	 * only when the count or the joined keys differ, calling notifyDataSetChanged once after the
	 * transaction.
	 */
	public void refreshChatList()
	{
		BaseDatabase impl = AppDatabase.getInstance(activity);
		boolean refresh = false;
		
		ArrayList<ChatSummary> currentChatItems = new ArrayList<ChatSummary>();
		ArrayList<String> currentChatItemKeys = new ArrayList<String>();
		
		try
		{
			impl.beginTransaction(false);
			
			// With this package name and the setting "chatlist_show_whoopie_feedback" at "1", a
			// flagged empty summary is placed first with the fixed key "whoopiecust".
			if(activity.getPackageName().equals("com.example.community") &&
					AppDatabase.querySetting(activity, "chatlist_show_whoopie_feedback", false).equals("1"))
			{
				ChatSummary cs = new ChatSummary();
				cs.flagged = true;
				currentChatItems.add(cs);
				currentChatItemKeys.add("whoopiecust");
			}
			
			// Joins each conversation with its last chat and that chat's other user, skipping
			// chats with the own user id, newest last chat first.
			String sql = "SELECT * FROM conversations AS cv, chats AS c, users AS u " +
					"WHERE c.single_withuserid = u.userid " +
					"AND c.single_withuserid <> '" + AppSettings.userId + "' AND c.chatid = cv.lastchatid ORDER BY cv.lastchatid DESC";
			Cursor cursor = impl.rawQuery(sql);
			for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
			{
				ChatSummary row = new ChatSummary(activity, cursor);
				
				currentChatItems.add(row);
				
				// The key is the user id, last chat id and unread count run together: 42, 1057 and
				// 3 give "4210573", so a new message or a read-state change alters it.
				currentChatItemKeys.add("" + row.withUserId + row.lastChatId + row.unreadCount);
			}
			
			int userCount = cursor.getCount();
			cursor.close();
			
			// With no chats, the drawer drops its mark-all-read and delete-all entries by label.
			if(userCount == 0)
			{
				if(pageHelper != null)
				{
					pageHelper.removeItem(getString(StringRes.markAllAsRead));
					pageHelper.removeItem(getString(StringRes.deleteAllChats));
					pageHelper.refresh();
				}
			}
			
			if(currentChatItems.size() != chatItems.size() || !joinIds(currentChatItemKeys).equals(joinIds(chatItemKeys)))
			{
				// Cleared and refilled rather than reassigned, because the adapter holds this
				// list.
				chatItems.clear();
				chatItems.addAll(currentChatItems);
				chatItemKeys = currentChatItemKeys;
				refresh = true;
			}
			
			impl.markTransactionSuccessful();
		}
		finally
		{
			impl.endTransaction();
		}
		
		if(refresh)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	public final void updateTabs()
	{
		// The flipper child index equals the tab's ordinal.
		flipper.setDisplayedChild(tab.ordinal());
		
		final String tabsFlag = getString(StringRes.chatListTabsFlag);
		
		// A tabs flag of "0" hides the bar and removes the flipper's bottom margin; returning here
		// leaves the tab icons invisible as onCreate set them.
		if(tabsFlag.equals("0"))
		{
			findViewById(ViewIds.tabBar).setVisibility(View.GONE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)findViewById(ViewIds.tabFlipper).getLayoutParams();
			lp.bottomMargin = 0;
			return;
		}
		
		findViewById(ViewIds.tabBar).setVisibility(View.VISIBLE);
		
		int opaqueWhite = getResources().getColor(AppColors.tabBackground);
		int lightGray = getResources().getColor(AppColors.tabBackgroundSelected);
		int primary = getResources().getColor(AppColors.tabIcon);
		int accent = getResources().getColor(AppColors.tabIconSelected);
		
		MyImageView chatIcon = (MyImageView)findViewById(ViewIds.chatTabIcon);
		MyImageView userIcon = (MyImageView)findViewById(ViewIds.contactTabIcon);
		MyImageView magnifyIcon = (MyImageView)findViewById(ViewIds.searchTabIcon);
		
		RelativeLayout chatPanel = (RelativeLayout)findViewById(ViewIds.chatTab);
		// A panel without a tag is set to null so its background is never tinted below.
		if(chatPanel.getTag() == null)
		{
			chatPanel = null;
		}
		
		RelativeLayout userPanel = (RelativeLayout)findViewById(ViewIds.contactTab);
		if(userPanel.getTag() == null)
		{
			userPanel = null;
		}
		
		RelativeLayout magnifyPanel = (RelativeLayout)findViewById(ViewIds.searchTab);
		if(magnifyPanel.getTag() == null)
		{
			magnifyPanel = null;
		}
		
		chatIcon.setVisibility(View.VISIBLE);
		userIcon.setVisibility(View.VISIBLE);
		magnifyIcon.setVisibility(View.VISIBLE);
		
		// Starts at 3 and drops one for each of the contact and search tabs whose setting is not
		// "1". The chat tab is always counted, so a count of 1 means it stands alone and the
		// container is hidden.
		int numVisibleTabs = 3;
		
		final String showMemberTab = AppDatabase.getSettingValue(this.activity, "chatlist_show_member_tab");
		
		if(showMemberTab.equals("1"))
		{
			__show(ViewIds.contactTab);
		}
		else
		{
			__hide(ViewIds.contactTab);
			--numVisibleTabs;
		}
		
		final String showSearchTab = AppDatabase.getSettingValue(this.activity, "chatlist_show_search_tab");
		
		if(showSearchTab.equals("1"))
		{
			__show(ViewIds.searchTab);
		}
		else
		{
			__hide(ViewIds.searchTab);
			--numVisibleTabs;
		}
		
		LinearLayout container = (LinearLayout)findViewById(ViewIds.tabContainer);
		// Weight sum matches the visible tabs: with the member setting "1" and search "0" it is 2.
		container.setWeightSum(numVisibleTabs);
		
		if(numVisibleTabs == 1)
		{
			__hide(ViewIds.tabContainer);
		}
		
		View chatBar = findViewById(ViewIds.chatTabIndicator);
		View userBar = findViewById(ViewIds.contactTabIndicator);
		View magnifyBar = findViewById(ViewIds.searchTabIndicator);
		
		chatBar.setVisibility(View.INVISIBLE);
		userBar.setVisibility(View.INVISIBLE);
		magnifyBar.setVisibility(View.INVISIBLE);
		
		// Each tab gets the accent tint, a visible indicator and the selected background when it
		// is current, and the plain tint and background otherwise; colorFilterColor is kept in
		// step with the tint.
		if(tab != ChatTab.Chat)
		{
			UiHelper.setImageViewTint(chatIcon, primary);
			chatIcon.colorFilterColor = primary;
			
			if(chatPanel != null)
			{
				chatPanel.getBackground().setColorFilter(opaqueWhite, PorterDuff.Mode.SRC_ATOP);
			}
		}
		else
		{
			UiHelper.setImageViewTint(chatIcon, accent);
			chatIcon.colorFilterColor = accent;
			
			chatBar.setVisibility(View.VISIBLE);
			
			if(chatPanel != null)
			{
				chatPanel.getBackground().setColorFilter(lightGray, PorterDuff.Mode.SRC_ATOP);
			}
		}
		
		if(tab != ChatTab.Contact)
		{
			UiHelper.setImageViewTint(userIcon, primary);
			userIcon.colorFilterColor = primary;
			
			if(userPanel != null)
			{
				userPanel.getBackground().setColorFilter(opaqueWhite, PorterDuff.Mode.SRC_ATOP);
			}
		}
		else
		{
			UiHelper.setImageViewTint(userIcon, accent);
			userIcon.colorFilterColor = accent;
			
			userBar.setVisibility(View.VISIBLE);
			
			if(userPanel != null)
			{
				userPanel.getBackground().setColorFilter(lightGray, PorterDuff.Mode.SRC_ATOP);
			}
		}
	
		if(tab != ChatTab.Search)
		{
			UiHelper.setImageViewTint(magnifyIcon, primary);
			magnifyIcon.colorFilterColor = primary;
			
			if(magnifyPanel != null)
			{
				magnifyPanel.getBackground().setColorFilter(opaqueWhite, PorterDuff.Mode.SRC_ATOP);
			}
		}
		else
		{
			UiHelper.setImageViewTint(magnifyIcon, accent);
			magnifyIcon.colorFilterColor = accent;
			
			magnifyBar.setVisibility(View.VISIBLE);
			
			if(magnifyPanel != null)
			{
				magnifyPanel.getBackground().setColorFilter(lightGray, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each tab branch returns early when that tab is already current, so repeated clicks
		// reload nothing.
		if(v.getId() == ViewIds.chatTab)
		{
			if(tab == ChatTab.Chat)
			{
				return;
			}
			
			tab = ChatTab.Chat;
			setAllTitleTexts(getString(StringRes.chats));
			// The search bar belongs to the contacts tab and is hidden on the chat tab; drawer
			// icon slot 1 is shown only on the chat tab.
			findViewById(ViewIds.searchBar).setVisibility(View.GONE);
			
			setIconVisible(1, true);
			updateTabs();
			refreshChatsDelayed();
		}
		else if(v.getId() == ViewIds.contactTab)
		{
			if(tab == ChatTab.Contact)
			{
				return;
			}
			
			tab = ChatTab.Contact;
			setAllTitleTexts(getString(StringRes.contacts));
			findViewById(ViewIds.searchBar).setVisibility(View.VISIBLE);
			
			setIconVisible(1, false);
			updateTabs();
			
			// The group list is built through __runOnUiThreadNoBlocking after updateTabs has
			// flipped to the contacts child.
			__runOnUiThreadNoBlocking(new Runnable(){
				public void run()
				{
					refreshGroupList();
				}
			});
		}
		else if(v.getId() == ViewIds.searchTab)
		{
			// The search tab does not change tab; it opens FriendsActivity.
			AppUtils.openActivity(this.activity, FriendsActivity.class);
		}
		else if(v.getId() == ViewIds.clearSearchButton)
		{
			((EditText)findViewById(ViewIds.searchInput)).setText("");
		}
		else if(v.getTag() != null)
		{
			// Any other tagged view, such as a user row, has its tag parsed as an int; only a
			// value above 0 opens the user-actions dialog with selectedGroupId.
			int groupId = AppUtils.parseIntOrZero(v.getTag().toString());
			if(groupId > 0)
			{
				ContactDialogs.showUserActionsForGroup(activity, groupId, selectedGroupId, true);
			}
		}
	}
	
	/**
	 * Loads the seen-friend ids, then rebuilds the friends section on the UI thread and arms a
	 * scroll listener that marks the current friends as seen.
	 */
	public final void loadSeenFriends()
	{
		seenFriendIds = AppUtils.splitByComma(AppDatabase.getSettingValue(activity, "seenfriends"));
		// On a first run with no stored ids, every current friend counts as seen and is saved, so
		// nothing is highlighted.
		if(seenFriendIds.size() == 0 && AppSettings.friendIds.length() > 0)
		{
			/*
			 * mark all as seen for first time run
			 */
			
			seenFriendIds = AppUtils.splitByComma(AppSettings.friendIds);
			
			AppDatabase.updateSetting(activity, "seenfriends", AppSettings.friendIds);
		}
		
		__runOnUiThreadNoBlocking(new Runnable()
		{
			@Override
			public void run()
			{
				final LinearLayout friendContainer = (LinearLayout)findViewById(ViewIds.friendListContainer);
				// Returns quietly if the layout has no friend container.
				if(friendContainer == null)
				{
					return;
				}
				
				friendContainer.removeAllViews();
				
				if(AppSettings.friendIds.length() > 0)
				{
					__addDarkGrayTitleTextView(friendContainer, StringRes.friends);
					
					BaseDatabase impl = AppDatabase.getInstance(activity);
					
					try
					{
						impl.beginTransaction(false);
						
						String friendIds[] = AppSettings.friendIds.split(",");
						
						// Orders friends by reversed position in friendIds: for "3,8,5" the CASE
						// gives 3→2, 8→1, 5→0, so the last listed friend comes first.
						String orderBySql = "ORDER BY CASE userid ";
						for(int i=0;i<friendIds.length;++i)
						{
							orderBySql += "WHEN " + friendIds[i] + " THEN " + (friendIds.length-1-i) + " ";
						}
						orderBySql += "END ";
						
						if(AppSettings.blockedIds.length() > 0)
						{
							// The blocked-id filter is put in front of the ORDER BY so it stays
							// part of the WHERE clause.
							orderBySql = "AND NOT userid IN (" + AppSettings.blockedIds + ") " + orderBySql;
						}
						
						Cursor cursor = impl.rawQuery("SELECT * FROM users WHERE userid IN (" + AppSettings.friendIds + ") " + orderBySql);
						if(cursor.getCount() > 0)
						{
							for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
							{
								// groupId -1 marks these as friend-section rows so unseen friends
								// get highlighted.
								friendContainer.addView(createUserRow(friendContainer, largeImageSize, cursor, friendsScroll, -1));
							}
						}
						cursor.close();
						
						impl.markTransactionSuccessful();
					}
					finally
					{
						impl.endTransaction();
					}
				}
				
				friendsScroll.setScrollChangeListener(new MyScrollView.ScrollChangeListener(){
					@Override
					public void onScrollChanged(int x, int y)
					{
						// Fires once the container's top is within 50 px above the viewport
						// bottom: with top 1200 and height 800, y must reach 450. The listener
						// then removes itself after saving.
						if(y >= friendContainer.getTop()-friendsScroll.getHeight()+50)
						{
							AppDatabase.updateSetting(activity, "seenfriends", AppSettings.friendIds);
							friendsScroll.setScrollChangeListener(null);
						}
					}
				});
				
				// A friends-section request scrolls to the container after 400 ms when friends
				// exist, and is reset to 0 either way.
				if(pendingGroupId == -1)
				{
					if(AppSettings.friendIds.length() > 0)
					{
						friendContainer.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								friendsScroll.scrollToChild(friendContainer);
							}
						}, 400);
					}
					pendingGroupId = 0;
				}
			}
		});
	}
	
	/**
	 * Shows the member list for groupId, reusing the rows already there when the container is
	 * tagged with the same id.
	 */
	public final void showGroup(final int groupId, String groupName)
	{
		setAllTitleTexts(groupName);
		selectedGroupId = groupId;
		LinearLayout container = (LinearLayout)findViewById(ViewIds.memberListContainer);
		
		memberScroll.setVisibility(View.VISIBLE);
		memberScroll.post(new Runnable(){
			public void run()
			{
				memberScroll.fullScroll(View.FOCUS_UP);
			}
		});
		
		/* same group no need refresh again */
		if(container.getTag() != null && container.getTag().toString().equals("" + groupId))
		{
			return;
		}
		// The tag is stored as an Integer and compared through toString with ""+groupId above.
		container.setTag(groupId);

		container.removeAllViews();
		
		/* country groups do not list their members */
		if(countryGroupIds != null && countryGroupIds.contains(groupId))
		{
			return;
		}
		
		// Reaching the bottom loads the next page; the scrolled-top flag is turned off until
		// loadGroupMembers re-enables it.
		memberScroll.setAlmostScrolledBottomRunnable(new Runnable(){
			@Override
			public void run()
			{
				memberScroll.setScrolledTopRunnableEnabled(false);
				
				loadGroupMembers(groupId);
			}
		});
		
		// Paging restarts at offset 0 for a newly opened group.
		pageIndex = 0;
		loadGroupMembers(groupId);
	}
	
	@Override
	public void onBackPressed(){
		// When handleBackPressed returns false, the press ends here.
		if(!handleBackPressed()){
			return;
		}
		
		// Any value other than -99, including 0 left after a request was handled, leaves the
		// activity at once; otherwise back closes the member list, then the search, then leaves
		// from the chat tab, else returns to it.
		if(pendingGroupId != -99)
		{
			super.onBackPressed();
		}
		else if(memberScroll.getVisibility() == View.VISIBLE)
		{
			hideMemberList();
		}
		else if(searchScroll.getVisibility() == View.VISIBLE)
		{
			findViewById(ViewIds.clearSearchButton).performClick();
		}
		else if(tab == ChatTab.Chat)
		{
			super.onBackPressed();
		}
		else
		{
			findViewById(ViewIds.chatTab).performClick();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears these two notification ids whenever the screen resumes.
		mgr.cancel(914076576);
		mgr.cancel(256225640);
		
		// The first resume is skipped, as onCreate already loads; later ones refresh the chats
		// and, on the contacts tab, the friends section.
		if(resumeCount > 1)
		{
			setProgressVisible(false);
			refreshChatList();
			
			if(tab == ChatTab.Contact)
			{
				refreshSeenIfChanged();
			}
		}
	}
	
	/**
	 * lastFriendsKey starts null, so the first call always builds the section; later calls rebuild
	 * only when friend or blocked ids change.
	 */
	public void refreshSeenIfChanged()
	{
		if((AppSettings.friendIds + AppSettings.blockedIds).equals(lastFriendsKey) == false)
		{
			lastFriendsKey = AppSettings.friendIds + AppSettings.blockedIds;
			loadSeenFriends();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// A finishing activity drops the static reference here, before onDestroy.
		if(finished)
		{
			instance = null;
		}
	}
	
	/**
	 * Each text change starts page 1. A task whose query no longer equals the lowercased input text does
	 * nothing in its pre-execute, progress and post-execute steps.
	 */
	public class UserSearchTask extends AsyncTask<Void, Object, Void>{
		/**
		 * Lowercased search text this task runs for, compared against the current input at each
		 * UI-thread step.
		 */
		public String query;
		/**
		 * 1-based page number; the SQL offset is (page-1)*pageSize.
		 */
		public int page;
		public LinearLayout resultContainer;
		/**
		 * Cleared in onPreExecute when the query is stale, so doInBackground returns without
		 * querying.
		 */
		public boolean active;
		
		public UserSearchTask(String q, int page){
			active = true;
			query = q;
			this.page = page;
			resultContainer = (LinearLayout)findViewById(ViewIds.searchResultContainer);
		}
		
		@Override
		public void onPreExecute(){
			super.onPreExecute();
			if(!query.equals(((EditText)findViewById(ViewIds.searchInput)).getText().toString().toLowerCase())){
				active = false;
				return;
			}
			
			// Page 1 clears earlier results; later pages only remove the load-more row, through a
			// progress message.
			if(page == 1){
				resultContainer.removeAllViews();
			}else{
				publishProgress("removeloadmore");
			}
		}

		@Override
		public Void doInBackground(Void... v) {
			if(!active) return null;
			
			if(query.length() > 0){
				BaseDatabase impl = AppDatabase.getInstance(activity);
				
				try
				{
					impl.beginTransaction(false);
					
					// Private ids of the selected group are excluded; with no group selected this
					// uses group id 0.
					ArrayList<String> privateIds = AppDatabase.getPrivateUids(activity, 
							selectedGroupId, false);
					
					String whereExclusion = "";
					if(privateIds.size() > 0)
					{
						whereExclusion = " AND NOT gu.userid IN (" + AppUtils.joinWithComma(privateIds) + ") ";
					}
					
					String orderBy = "ORDER BY ";
					if(AppSettings.friendIds.length() > 0)
					{
						orderBy = "ORDER BY CASE WHEN u.userid IN (" + AppSettings.friendIds + ") THEN 1 ELSE 2 END, ";
					}
					orderBy += "LOWER(name) ASC";
					
					String emailOr = "";
					// Email columns are matched by prefix only when the query contains "@"; names
					// and contact names match anywhere.
					if(query.indexOf("@") >= 0)
					{
						emailOr = " OR LOWER(u.email) LIKE '" + BaseDatabase.escapeQuotes(query) + "%' "
								+ "OR LOWER(u.contact_email) LIKE '" + BaseDatabase.escapeQuotes(query) + "%' ";
					}
					
					String queryGroup = "";
					if(selectedGroupId != 0)
					{
						 queryGroup = "AND gu.groupid = " + BaseDatabase.intToString(selectedGroupId);
					}
					
					String queryPart2 = " " +
							queryGroup +
							" AND (" +
							"LOWER(u.name) LIKE '%" + BaseDatabase.escapeQuotes(query) + "%' OR " +
							"LOWER(u.contact_name) LIKE '%" + BaseDatabase.escapeQuotes(query) + "%' " + emailOr + ")";
					
					// GROUP BY u.userid keeps a user who is in several groups to one row; friends
					// sort before others, then by name.
					String basicQuery = "SELECT u.*, gu.* FROM " +
							"users u, groupusers gu " +
							"WHERE gu.userid = u.userid AND u.userid <> " + AppSettings.userId + queryPart2 + " " + whereExclusion + " GROUP BY u.userid " + orderBy;
					
					// Page 3 with pageSize 10 reads "LIMIT 20, 10".
					Cursor cursor = impl.rawQuery(basicQuery + " LIMIT " + ((page-1)*pageSize) + ", " + (pageSize));
					
					if(cursor.getCount() > 0)
					{
						for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext())
						{
							View userRow = createUserRow(resultContainer, largeImageSize, cursor, searchScroll, selectedGroupId);
							
							publishProgress(userRow);
						}
					}
					else
					{
						// "noresult" adds the message only when the container is empty, so an
						// empty later page adds nothing under earlier results.
						publishProgress("noresult");
					}
					cursor.close();
					
					int nextPage = page+1;
					// Probes the next page; a row there whose first column is above 0 arms the
					// load-more row and the almost-bottom runnable, otherwise the runnable is
					// removed.
					cursor = impl.rawQuery(basicQuery + " LIMIT " + ((nextPage-1)*pageSize) + ", " + (pageSize));
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						int count = cursor.getInt(0);
						if(count > 0)
						{
							publishProgress("nextpage");
							
							searchScroll.setAlmostScrolledBottomRunnable(new Runnable(){
								@Override
								public void run()
								{
									// Disabled until onPostExecute of the new task turns it back
									// on, so one bottom reach starts one task.
									searchScroll.setScrolledBottomRunnableEnabled(false);
									
									UserSearchTask task = outerActivity().new UserSearchTask(query, page+1);
									if(AppUtils.isHoneycombOrLater())
									{
										task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
									else
									{
										task.execute();
									}
								}
							});
						}
						else
						{
							searchScroll.setAlmostScrolledBottomRunnable(null);
						}
					}
					cursor.close();
					
					impl.markTransactionSuccessful();
				}
				finally
				{
					impl.endTransaction();
				}
			}
			
			return null;
		}
		
		@Override
		public void onProgressUpdate(Object... values){
			super.onProgressUpdate(values);
			// Results from a task whose query no longer matches the input are dropped.
			if(!query.equals(((EditText)findViewById(ViewIds.searchInput)).getText().toString().toLowerCase())){
				return;
			}
			
			if(values[0] instanceof View){
				resultContainer.addView((View)values[0]);
			}else if(values[0].toString().equals("removeloadmore")){
				__removeLoadMoreTextView(resultContainer);
			}else if(values[0].toString().equals("noresult")){
				if(resultContainer.getChildCount() == 0){
					View txtView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.noResultText, resultContainer, false);
					((TextView)txtView).setText(StringRes.noResults);
					
					resultContainer.addView(txtView);
				}
			}else if(values[0].toString().equals("nextpage")){
				__addLoadMoreTextView(resultContainer);
			}
		}
		
		@Override
	    public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only the task matching the current input re-enables bottom loading and hides
			// progress.
			if(!query.equals(((EditText)findViewById(ViewIds.searchInput)).getText().toString().toLowerCase())){
				return;
			}
			searchScroll.setScrolledBottomRunnableEnabled(true);
			setProgressVisible(false);
		}
		
		/**
		 * Gives the anonymous Runnable in doInBackground the outer instance that the inner-class
		 * constructor needs.
		 */
		final ChatListActivity outerActivity()
		{
			return ChatListActivity.this;
		}
	}
}
