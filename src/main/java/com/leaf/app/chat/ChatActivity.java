/*
 * One-to-one chat screen. onCreate takes the partner's user id from the intent (falling back to
 * saved state), creates a ChatThread controller, and loads the partner's record from the local
 * database or fetches it from the server before calling scheduleReload. reloadData sorts the
 * partner into management office, guard house or ordinary contact, then sets up the header
 * buttons, drawer menu and input state, loads messages, restores a draft and tells the server the
 * chat is open. refreshMenu rebuilds drawer items from comma-separated id lists in AppSettings,
 * and each item's server callback reruns it. The static current field tracks the live instance,
 * and onPause saves the typed draft.
 */
package com.leaf.app.chat;

import app.address.AppDatabase;
import app.cart.StoreActivity2;
import app.home.MainApplication;
import app.model.BaseActivity;
import app.model.Contact;
import app.model.MenuRow;
import app.model.UserProfile;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.NotificationHelper;
import app.net.SyncApi;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.leaf.app.settings.NotificationSettingsActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatActivity extends BaseChatActivity {

    /**
     * The enum constant's name, "userid", is the Bundle key used in onSaveInstanceState and read
     * back in onCreate.
     */
    public enum StateKey { userid; }

    /**
     * Points to the most recently created instance; onDestroy and onPause clear it only under the
     * conditions they check.
     */
    static public ChatActivity current;
    /**
     * Set by refreshMenu from the blocked-id list and read by blockIfMuted to stop calls to a
     * blocked user.
     */
    public boolean isMuted = false;
    public boolean isManagementOffice = false;
    public boolean isGuardHouse = false;
    public UserProfile conversation;
    public int userId = 0;
    public String initialContent;

    @Override
    public void reloadData() {
        // Without a partner record nothing below can be built, so the screen closes.
        if (conversation == null) {
            finish(); return;
        }

        // The role decides which of three layouts follows: management office, guard house, or an
        // ordinary contact with the full drawer menu.
        Contact assignment = AppDatabase.getContactRoleForUser(activity, userId, true);
        Contact.ContactRole role = assignment.role;
        if (role == Contact.ContactRole.ManagementOffice) {
            isManagementOffice = true;
        } else if (role == Contact.ContactRole.GuardHouse) {
            isGuardHouse = true;
        }

        adjustBottomMargins();
        initListeners();

        // The listener reads pageHelper only when clicked, so it can be attached before the
        // DrawerPanel is created a few lines below.
        showIconButton(1, DrawableResIds.i, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageHelper.toggle();
            }
        });

        showIconButton(2, DrawableResIds.d0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (blockIfMuted()) return;
                AppUtils.showCallOptions(activity, conversation.name, userId, true);
            }
        });

        // The profile entry is added only for ordinary contacts; special roles get no profile link
        // in the drawer.
        pageHelper = new DrawerPanel(1, this);
        if (!isManagementOffice && !isGuardHouse) {
            pageHelper.addItem(new MenuRow(getString(StringRes.lh), DrawableResIds.h0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUserProfile(activity, userId);
                    pageHelper.hide();
                }
            }));
        }
        // Builds the items without rendering (refreshUI false), because pageHelper.refresh() right
        // after draws them once.
        refreshMenu(false);
        pageHelper.refresh();

        // This runs after refreshMenu, which never touches the input for guard houses. For other
        // roles only z and sb are changed here, so the enabled state that refreshMenu set for a
        // blocked contact is kept.
        if (isGuardHouse) {
            findViewById(ViewIds.z).setVisibility(View.GONE);
            findViewById(ViewIds.sb).setVisibility(View.GONE);
            findViewById(ViewIds.S).setVisibility(View.VISIBLE);
            findViewById(ViewIds.Aa).setEnabled(false);
            findViewById(ViewIds.q6).setEnabled(false);
        } else {
            findViewById(ViewIds.z).setVisibility(View.VISIBLE);
            findViewById(ViewIds.sb).setVisibility(View.VISIBLE);
        }

        if (isManagementOffice || isGuardHouse) {
            // Subtitle is the assignment's name followed by a role label, e.g. name "Block A" plus
            // the management-office string.
            showTitleAndSubtitle(conversation.name, assignment.name + " " + getString(isManagementOffice ? StringRes.F8 : StringRes.D6));

            showIconButton(3, DrawableResIds.R, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showMessageBoxWithButtonCancelable(activity, getString(StringRes.Gh),
                            getString(StringRes.o2), getString(StringRes.y6), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openActivity(activity, NotificationSettingsActivity.class);
                                }
                            }, true);
                }
            });
        } else {
            // Ordinary contacts replace icon button 1 with the partner's profile photo, which
            // still toggles the drawer.
            showTitleOnly(conversation.name);

            setIconButton(1, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageHelper.toggle();
                }
            }, false);

            MyImageView ivContactPhoto = findViewById(getIconViewId(1));
            // One specific application package shows the photo in a separate view (Jc) instead of
            // restyling the icon-button view.
            if (activity.getPackageName().equals("com.leaf.ewcommunity")) {
                ivContactPhoto = findViewById(ViewIds.Jc);
                ivContactPhoto.setVisibility(View.VISIBLE);
            } else {
                // 6 dp on every side, converted to pixels for the device density.
                int padding = UiHelper.dpToPx(activity, 6);
                ivContactPhoto.setPadding(padding, padding, padding, padding);
                ivContactPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivContactPhoto.setAdjustViewBounds(true);
            }
            ivContactPhoto.setupProfilePhoto(userId);

            showSecondaryButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUserProfile(activity, userId);
                }
            });
        }

        controller.loadUnsentChats();
        controller.loadOldChats();
        controller.markAsRead();

        // Text passed in the "initialcontent" extra wins over a saved draft, and only a non-empty
        // stored draft replaces the field.
        if (initialContent == null) {
            String draft = AppDatabase.getInstance(activity).queryFirstString("SELECT draft FROM conversations WHERE withuserid = " + userId);
            if (draft.length() > 0) {
                ((EditText) findViewById(ViewIds.q6)).setText(draft);
            }
        } else {
            ((EditText) findViewById(ViewIds.q6)).setText(initialContent);
        }

        // Example for user 7 chatting with 42 after coming from StoreActivity2:
        // "userid=7&sessionid=…&withuserid=42&fromstore=1".
        String postVars = "userid=" + AppSettings.userId + "&sessionid=" + AppSettings.sessionId + "&withuserid=" + userId;
        if (!LeafAppSDKManager.getIsSdkMode()) {
            MainApplication mainApp = (MainApplication) getApplicationContext();
            BaseActivity prev = mainApp.getPreviousActivity();
            if (prev != null && prev instanceof StoreActivity2) {
                AppUtils.logDebug("store-customer r/s!");
                postVars += "&fromstore=1";
            }
        }
        // Fire-and-forget: the null listener means the response is not handled here.
        SyncApi.requestAsync(activity, "chat/in-chat.php", postVars, null);
    }

    public void refreshMenu(boolean refreshUI) {
        // refreshMenu can be reached before reloadData has created the drawer; in that case it
        // does nothing.
        if (pageHelper == null) return;

        if (!isManagementOffice && !isGuardHouse) {
            ArrayList<String> alBlocked = AppUtils.splitByComma(AppSettings.blockedIds);

            // Both block and unblock labels are removed first, so each rerun replaces the single
            // block-state item instead of stacking copies.
            pageHelper.removeItem(getString(StringRes.ng));
            pageHelper.removeItem(getString(StringRes.f1));
            // Ids are compared as whole decimal strings after splitting, so 42 matches the token
            // "42" but not "142".
            if (alBlocked.contains("" + userId)) {
                // A blocked partner gets an unblock item, and the input views Aa and q6 are
                // disabled until the unblock callback reruns this method.
                isMuted = true;

                pageHelper.addItem(new MenuRow(getString(StringRes.ng), DrawableResIds.s, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SyncApi.unblockUser(activity, userId, new Runnable() {
                            @Override
                            public void run() {
                                refreshMenu(true);
                            }
                        }, false);
                        pageHelper.hide();
                    }
                }));

                findViewById(ViewIds.S).setVisibility(View.VISIBLE);
                findViewById(ViewIds.Aa).setEnabled(false);
                findViewById(ViewIds.q6).setEnabled(false);
            } else {
                // For an unblocked partner the input is re-enabled and S hidden, undoing the
                // blocked state after a successful unblock.
                isMuted = false;

                pageHelper.addItem(new MenuRow(getString(StringRes.f1), DrawableResIds.s, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SyncApi.blockUser(activity, userId, new Runnable() {
                            @Override
                            public void run() {
                                refreshMenu(true);
                            }
                        }, true);
                        pageHelper.hide();
                    }
                }));

                findViewById(ViewIds.S).setVisibility(View.GONE);
                findViewById(ViewIds.Aa).setEnabled(true);
                findViewById(ViewIds.q6).setEnabled(true);
            }
        }

        // Friendship-dependent items are also cleared by label first, so a friend/non-friend
        // change swaps the whole group on the next call.
        if (!isManagementOffice && !isGuardHouse) {
            ArrayList<String> alFriend = AppUtils.splitByComma(AppSettings.friendIds);
            ArrayList<String> alPanicContactTo = AppUtils.splitByComma(AppSettings.panicPushTo);
            ArrayList<String> alLocationPublicTo = AppUtils.splitByComma(AppSettings.locationPublicTo);

            pageHelper.removeItem(getString(StringRes.l));
            pageHelper.removeItem(getString(StringRes.p));
            pageHelper.removeItem(getString(StringRes.A8));
            pageHelper.removeItem(getString(StringRes.u4));
            pageHelper.removeItem(getString(StringRes.c5));
            if (alFriend.contains("" + userId)) {
                // The appointment item appears when either the local database reports a group or
                // the partner's record has hasTaman equal to 1.
                if (AppDatabase.hasTamanGroup(activity) || conversation.hasTaman == 1) {
                    pageHelper.addItem(new MenuRow(getString(StringRes.dc), DrawableResIds.N, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactDialogs.showAppointmentOptions(activity, conversation.name, userId);
                            pageHelper.hide();
                        }
                    }));
                }

                // The emergency-contact item appears only when the feature is on and the partner
                // is not already in the panic push list; once added there, the next refresh drops
                // the item.
                if (AppSettings.enableEmergency == 1 && !alPanicContactTo.contains("" + userId)) {
                    pageHelper.addItem(new MenuRow(getString(StringRes.p), DrawableResIds.e1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageHelper.hide();
                            SyncApi.addEmergencyContact(activity, userId, new Runnable() {
                                @Override
                                public void run() {
                                    refreshMenu(true);
                                }
                            }, true);
                        }
                    }));
                }

                // Location sharing is a toggle: partners already in locationPublicTo get the
                // remove item (u4), others get the add item (c5).
                if (alLocationPublicTo.contains("" + userId)) {
                    pageHelper.addItem(new MenuRow(getString(StringRes.u4), DrawableResIds.Y, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageHelper.hide();
                            SyncApi.removeLocationPublicTo(activity, userId, new Runnable() {
                                @Override
                                public void run() {
                                    refreshMenu(true);
                                }
                            }, true);
                        }
                    }));
                } else {
                    pageHelper.addItem(new MenuRow(getString(StringRes.c5), DrawableResIds.Y, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageHelper.hide();
                            SyncApi.addLocationPublicTo(activity, userId, new Runnable() {
                                @Override
                                public void run() {
                                    refreshMenu(true);
                                }
                            }, true);
                        }
                    }));
                }
            } else {
                // Non-friends see only the add-friend action among the friendship items; its
                // callback reruns this method so friend items appear once the list changes.
                pageHelper.addItem(new MenuRow(getString(StringRes.l), DrawableResIds.K, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pageHelper.hide();
                        SyncApi.confirmAddFriend(activity, userId, new Runnable() {
                            @Override
                            public void run() {
                                refreshMenu(true);
                            }
                        }, true);
                    }
                }));
            }
        }

        // Guard-house chats skip the voice-popup toggle. Otherwise one item with the same label
        // flips the setting between 1 and 0, changing only its icon.
        if (!isGuardHouse) {
            pageHelper.removeItem(getString(StringRes.Z0));
            if (AppSettings.chatVoicePopup == 1) {
                pageHelper.addItem(new MenuRow(getString(StringRes.Z0), DrawableResIds.z, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new value is stored in memory and persisted as a string setting,
                        // then the menu is rebuilt so the icon matches; the drawer stays open.
                        AppSettings.chatVoicePopup = 0;
                        AppDatabase.updateSetting(activity, "chat_voice_popup", "" + AppSettings.chatVoicePopup);
                        refreshMenu(true);
                    }
                }));
            } else {
                pageHelper.addItem(new MenuRow(getString(StringRes.Z0), DrawableResIds.A0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.chatVoicePopup = 1;
                        AppDatabase.updateSetting(activity, "chat_voice_popup", "" + AppSettings.chatVoicePopup);
                        refreshMenu(true);
                    }
                }));
            }
        }

        // The home-screen shortcut is offered only outside SDK mode.
        if (!LeafAppSDKManager.getIsSdkMode()) {
            pageHelper.removeItem(getString(StringRes.M3));
            pageHelper.addItem(new MenuRow(getString(StringRes.M3), DrawableResIds.p0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two flags bring an existing chat screen forward and route the intent to
                    // onNewIntent, which restarts the screen only if the user id differs.
                    Intent shortcutIntent = new Intent(activity, ChatActivity.class);
                    shortcutIntent.putExtra("userid", userId);
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The partner's photo is used as the shortcut icon when its file exists;
                    // otherwise a bundled drawable is used.
                    if (ContactDialogs.getUserPhotoFile(activity, userId).exists()) {
                        Bitmap bitmap = ContactDialogs.loadUserPhotoBitmap(activity, userId, ContactDialogs.getLauncherIconSize(activity), false, true, false);
                        AppUtils.createShortcut(activity, shortcutIntent, conversation.name, bitmap);
                    } else {
                        AppUtils.createShortcutWithResourceIcon(activity, shortcutIntent, conversation.name, DrawableResIds.Z0);
                    }
                    pageHelper.hide();
                }
            }));
        }

        // Callers from menu callbacks pass true so the changed item list is redrawn at once.
        if (refreshUI) {
            pageHelper.renderItems(true);
        }
    }

    /**
     * Returns true and shows a toast when the partner is blocked, so the caller can stop; returns
     * false otherwise.
     */
    public final boolean blockIfMuted() {
        if (isMuted) {
            AppUtils.showToastFromResource(activity, StringRes.og);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The parent handler is called only when handleBackPressed returns true; on false the
        // press is consumed here.
        if (!handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // darkTheme is set before super.onCreate so the base class sees it while creating the
        // window.
        darkTheme = true; super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved id only becomes the default for the intent extra below, so an intent id
            // still takes precedence; e.g. saved 42 and no extra gives 42.
            userId = savedInstanceState.getInt(StateKey.userid.toString());
        }

        current = this;
        userId = getIntent().getIntExtra("userid", userId);
        // A missing or non-positive id closes the screen before any controller or layout is
        // created.
        if (userId <= 0) { finish(); return; }
        controller = new ChatThread((BaseChatActivity) activity, ChatThread.ChatType.Single, userId);
        initialContent = getIntent().getStringExtra("initialcontent");
        setContentView(ViewResIds.y0);
        initViews();

        // Checked after the layout is set: a chat with oneself closes right away.
        if (userId == AppSettings.userId) {
            finish(); return;
        }

        setSideMenuEnabled(false, true);
        setTitleResource(StringRes.n2);

        // A locally known partner is reloaded right away; otherwise the record is fetched while a
        // loading indicator shows.
        conversation = AppDatabase.getUserRecord(activity, userId);
        if (conversation != null) {
            scheduleReload();
        } else {
            __showLoadingIndicator(false);
            SyncApi.requestAsync(activity, "user/get-user-data.php", "the_id_user=" + userId, new SyncApi.ResponseListener() {
                @Override
                public void onResponse(SyncApi.ApiResponse apiResponse) {
                    // The response may arrive after the screen has closed, so it is ignored in
                    // that case.
                    if (activity == null || finished) return;
                    __hideLoadingIndicator();
                    if (apiResponse.isSuccess()) {
                        try {
                            final JSONObject joUser = apiResponse.json.getJSONObject("user");
                            // The fetched JSON is stored first and then read back, so conversation
                            // has the same form as a locally loaded record.
                            AppDatabase.saveUserJson(activity, joUser);
                            conversation = AppDatabase.getUserRecord(activity, userId);
                            scheduleReload();
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                    } else {
                        // A failed request shows the server error and closes the screen when the
                        // dialog is dismissed.
                        apiResponse.showError(activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already have set current (for example one started from
        // onNewIntent), so only this instance's own reference is cleared.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int _userId = intent.getIntExtra("userid", 0);
        AppUtils.logDebug("onNewIntent() _userid=" + _userId);
        // A missing id (0) or the same partner keeps this screen; a different partner finishes it
        // and starts a fresh one with the new intent.
        if (_userId > 0 && _userId != userId) {
            AppUtils.logDebug("onNewIntent() start new activity");
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onNotified(String dataType, JSONObject joData) {
        // Notifications are handled only while the window is active, and only the "newchat" type
        // triggers a conversation refresh.
        if (!windowActive) return;

        if (dataType.equals("newchat")) {
            if (controller != null) {
                controller.refreshConversation();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logDebug("ChatActivity onPause() finished=" + finished);
        // A finishing screen stops being current at pause, before onDestroy runs.
        if (finished) {
            current = null;
        }

        // save draft
        String draft = ((EditText) findViewById(ViewIds.q6)).getText().toString();
        // Runs on every pause, so an empty field overwrites an earlier draft; quotes are escaped
        // because the text is spliced into the SQL string.
        AppDatabase.getInstance(activity).executeAtomically("UPDATE conversations SET draft = '"
                + BaseDatabase.escapeQuotes(draft) + "' WHERE withuserid = " + userId);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logDebug("chatactivity onResume");
        // Repeated onResume calls caught by isDoubleCall are skipped.
        if (AppUtils.isDoubleCall("ChatActivityOnResume")) return;
        // Later resumes refresh the conversation at once; the first resume waits 2000 ms and then
        // calls refreshIfActive.
        if (resumeCount > 1) {
            controller.refreshConversation();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshIfActive();
                }
            }, 2000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the partner id is saved; everything else is rebuilt from it in onCreate.
        outState.putInt(StateKey.userid.toString(), userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshIfActive() {
        // Guards a delayed call (such as the one posted from onResume) that arrives when activity
        // is null.
        if (activity == null) { return; }

        super.refreshIfActive();

        if (!windowActive) return; // window is not active, return
        // With the chat visible, notifications tagged for single and multiple chats are cleared
        // and the chat notification is shown again with false.
        NotificationHelper.cancelNotificationByTag(activity, "singlechat");
        NotificationHelper.cancelNotificationByTag(activity, "multiplechat");
        NotificationHelper.showChatNotification(activity, false);
    }
}
