/*
 * Chat screen for a single announcement. onCreate takes the announcement id from saved state or
 * the intent and loads the announcement, with its user and group, from the local database. It
 * closes the screen when the id or the record is missing, and otherwise creates the ChatThread
 * controller used for every later load and refresh. A different announcement arriving in
 * onNewIntent restarts the screen. The same announcement, a "newannouncement" notification or a
 * later resume refreshes the conversation.
 */
package com.leaf.app.news;

import app.address.AppDatabase;
import app.model.Announcement;
import app.util.AppUtils;
import app.net.NotificationHelper;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.leaf.app.chat.BaseChatActivity;
import com.leaf.app.chat.ChatThread;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewResIds;

import com.leaf.common.db.BaseDatabase;

import org.json.JSONObject;

public class NewsChatActivity extends BaseChatActivity
{
    /**
     * 0 means no announcement; onCreate accepts only positive ids.
     */
    public int announcementId = 0;
    public Announcement announcement;
    /**
     * Set from the intent; when true, leaving the chat opens the announcement first.
     */
    public boolean backToNewsWhenFinish = false;

    /**
     * The name of this constant, "announcementId", is the bundle key for saving the id across
     * recreation.
     */
    public enum AnnouncementBundleKey
    {
        announcementId
    }

    /**
     * Set in onCreate and cleared in onPause when the activity is finishing, or in onDestroy.
     */
    public static NewsChatActivity instance;

    /**
     * Runs these steps in order: margins, listeners, unsent chats, stored older chats, then
     * marking the thread read.
     */
    @Override
    public void reloadData()
    {
        adjustBottomMargins();
        initListeners();

        controller.loadUnsentChats();

        controller.loadOldChats();

        controller.markAsRead();
    }

    @Override
    public void onBackPressed()
    {
        // A false result means handleBackPressed dealt with the press itself, so the screen stays
        // open.
        if (!handleBackPressed())
        {
            return;
        }

        // go back to the news page
        if (backToNewsWhenFinish && announcement != null)
        {
            AppUtils.openAnnouncement(activity, announcement.announcementId);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppUtils.logDebug("NewsChatActivity: onCreate()");

        if (savedInstanceState != null)
        {
            // A restored id is only a default; an id in the intent overrides it.
            announcementId = savedInstanceState.getInt(AnnouncementBundleKey.announcementId.toString());
        }

        instance = this;
        announcementId = getIntent().getIntExtra("announcementid", announcementId);
        if (announcementId <= 0)
        {
            finish();
            return;
        }

        AppUtils.logDebug("NewsChatActivity: onCreate() announcementId = " + announcementId);

        // back to news list when finished
        backToNewsWhenFinish = getIntent().getBooleanExtra("back_to_news_when_finish", false);

        // get announcementObj from local db
        BaseDatabase db = AppDatabase.getInstance(activity);
        try
        {
            // The read runs inside a transaction that the finally block always ends, even if the
            // query throws.
            db.beginTransaction(false);

            // join with users and groups tables to get more extra info
            String query = "SELECT * FROM announcements AS a LEFT JOIN users AS u ON a.byuserid = u.userid , groups AS g WHERE g.groupid = a.togroupid AND a.deleted = 0 AND a.announcementid = '" + announcementId + "'";
            // Only undeleted announcements with a matching group row are returned. The user join
            // is a LEFT JOIN, so a missing author still gives a row. Only the first row is used.
            Cursor cursor = db.rawQuery(query);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                announcement = new Announcement(activity, cursor);
            }
            cursor.close();

            db.markTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        if (announcement == null)
        {
            AppUtils.logDebug("NewsChatActivity: announcementObj null, quit");
            finish();
            return;
        }

        // autoMarkRead is on only when the announcement's popup option equals 1.
        controller = new ChatThread((BaseChatActivity) activity, ChatThread.ChatType.Announcement, announcementId);
        controller.autoMarkRead = (announcement.groupChatUserOptionsPopupEnabled == 1);

        setContentView(ViewResIds.activity_news_chat);
        initViews();
        setSideMenuEnabled(false, true);

        // The title is chosen in this order: the button text with every "»" removed, else a title
        // naming the role, else the default chat title.
        String chatWith = announcement.groupChatButtonText.length() > 0 ?
                "" + announcement.groupChatButtonText.replace("»", "") :
                announcement.groupChatWithRole.length() > 0 ?
                        "" + getString(StringRes.chat_with_role, announcement.groupChatWithRole) :
                        "" + getString(StringRes.chat_default_title);

        setHeader(chatWith, String.format(getString(StringRes.chat_subtitle_format), announcement.title));

        scheduleReload();
    }

    @Override
    public void onDestroy()
    {
        // The field is cleared only if it still points at this screen, so a newer screen keeps its
        // reference.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        int _announcementId = intent.getIntExtra("announcementid", 0);
        AppUtils.logDebug("onNewIntent() _announcementid=" + _announcementId);
        if (_announcementId > 0)
        {
            // The fields are fixed in onCreate, so another announcement is opened by finishing and
            // starting a new screen with this intent. The same id only refreshes, and a missing or
            // zero id is ignored.
            if (_announcementId != announcementId)
            {
                AppUtils.logDebug("onNewIntent() start new activity");
                finish();
                startActivity(intent);
            }
            else
            {
                if (controller != null)
                {
                    controller.refreshConversation();
                }
            }
        }
    }

    @Override
    public void onNotified(String type, JSONObject jsonData)
    {
        // Notifications are ignored while the window is inactive.
        if (!windowActive)
        {
            return;
        }

        if (type.equals("newannouncement"))
        {
            if (controller != null)
            {
                controller.refreshConversation();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A finishing screen gives up the instance reference here, before onDestroy.
        if (finished)
        {
            instance = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppUtils.logDebug("newschatactivity onResume");
        // isDoubleCall with this key makes a repeated resume return early.
        if (AppUtils.isDoubleCall("NewsChatActivityOnResume"))
        {
            return;
        }

        // cancel chat notification
        NotificationHelper.cancelNotificationByTag(activity, "announcementchat");

        // Later resumes refresh at once; the first resume waits 2000 ms and then calls
        // refreshIfActive.
        if (resumeCount > 1)
        {
            controller.refreshConversation();
        }
        else
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshIfActive();
                }
            }, 2000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreate as the default id.
        outState.putInt(AnnouncementBundleKey.announcementId.toString(), announcementId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshIfActive()
    {
        // Does nothing when activity is null.
        if (activity == null)
        {
            return;
        }

        super.refreshIfActive();
        if (windowActive)
        {
            // While the window is active, the chat notification is removed after the refresh.
            NotificationHelper.cancelNotificationByTag(activity, "announcementchat");
        }
    }
}
