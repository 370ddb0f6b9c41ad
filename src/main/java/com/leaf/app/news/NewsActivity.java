/*
 * Shows one announcement or one calendar event read from the local database, and lets the user act
 * on it through a server endpoint. onCreate and onNewIntent both go through processIntent. It
 * resolves which item to show, bumps loadSerial, resets the photo pager, hides the content and
 * schedules a reload. reloadData builds an Announcement from the local row, binds it through
 * bindAnnouncementView, renderAnnouncementDetails and renderFlexibleItems, then reports the view
 * to the server. Each successful server reply goes through applyUpdatedAnnouncement, which
 * rewrites the local row and rebinds the screen. PhotoPageFragment and NewsPagerAdapter read
 * shared static fields, so they must be set before the pager is attached.
 */
package com.leaf.app.news;

import app.address.AppDatabase;
import app.model.Announcement;
import app.model.Announcement.AnnouncementItem;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.GroupInfo;
import app.model.MenuRow;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.SyncApi;
import app.net.SyncApi.ApiResponse;
import app.net.SyncApi.ResponseListener;
import app.util.NetworkHelper;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.leaf.app.CalendarListActivity;
import com.leaf.app.settings.NewsNotificationSettingsActivity;
import com.leaf.app.util.WebViewUtils;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyScrollView;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that the like button and the news-list button share one handler,
 * which branches on the view id. Most other views get their own anonymous listeners, created again
 * on every bind.
 */
public class NewsActivity extends BaseActivity implements OnClickListener {

    /**
     * Static so that PhotoPageFragment can read it without a reference to the activity. A value
     * above zero selects the announcement photo folder and URL path; any other value makes the
     * fragments use the calendar ones. processIntent overwrites it from every intent, and a
     * "groupid" extra can replace it with the newest announcement of that group.
     */
    public static int announcementId = 0;
    /**
     * Consulted only when announcementId is not above zero. processIntent finishes the screen when
     * neither id is above zero.
     */
    public static int calendarEventId = 0;

    /**
     * Holds the item being shown. It is null while a calendar event is shown, and
     * applyUpdatedAnnouncement replaces it with a new object rather than mutating it. Response
     * handlers and helpers check it for null before touching it.
     */
    public Announcement announcement = null;

    /**
     * Generation counter, bumped in processIntent each time a new item is opened. Every async
     * request captures it first and drops its response if the value has changed, so a late reply
     * for the previous item never overwrites the one now shown.
     */
    public static int loadSerial = 0;

    /**
     * Index of the selected pager page. onPageSelected sets it, processIntent resets it to 0 and
     * updateCountText uses it to highlight a bullet.
     */
    public int currentPosition = 0;
    /**
     * Written at the start of each reloadData, as the pixel size of 250dp. It sets the pager
     * height, and the fragments pass it as the target height when decoding a photo.
     */
    public static int photoHeight = 0;
    /**
     * Screen width in pixels, written in reloadData and passed by each PhotoPageFragment as the
     * decode width.
     */
    public static int displayWidth = 0;

    // Photo
    public ViewPager photoPager;

    /**
     * Static list of photo file names, split from a comma-separated column. The adapter takes its
     * page count from it and each fragment takes its file name from it by index. Both bind paths
     * set it to null before parsing, so a list left over from the previous item never shows.
     */
    public static ArrayList<String> photoNames = null;

    /**
     * Created again in processIntent for each opened item. It is attached to the pager only when
     * the bound item has at least one photo.
     */
    public NewsPagerAdapter photoAdapter;

    /**
     * Kept so that a rebind while the rating dialog is on screen does not stack a second one.
     * renderAnnouncementDetails checks isShowing before it builds a new dialog.
     */
    public Dialog ratingDialog;

    /**
     * Looked up again on each renderAnnouncementDetails. The summary edit button forwards its
     * clicks here, so its listener must be set before the summary block runs.
     */
    public Button actionButton;

    /**
     * Target file for a summary photo, from the gallery or the camera. It is replaced before each
     * new pick, its path is kept across instance-state saves, and onDestroy deletes it.
     */
    public File photoFile;
    /**
     * Set when the job-scope web page is opened. On the next resume, onResume clears it and sends
     * a silent refresh, so changes made on that page show up here.
     */
    public boolean pendingReload = false;

    /**
     * Configured lazily on the first bind that needs it. webUrl holds the last URL loaded into it,
     * so a rebind with the same URL does not reload the page.
     */
    public AdvancedWebView webView;
    public String webUrl;


    /**
     * One pager page per photo. It has no link to the activity instance and gets its file name,
     * folder and size from the outer class's static fields, using its own page index.
     */
    public static class PhotoPageFragment extends Fragment {
        /**
         * Page index read from the arguments, or -1 when there are none. A negative index never
         * passes the size check in onActivityCreated.
         */
        public int photoIndex;
        /**
         * Held weakly so that a fragment kept by the state adapter does not pin the view after it
         * is destroyed.
         */
        public WeakReference<MyImageView> photoView;
        /**
         * Counts onResume calls, so that the first call can be told apart from later ones.
         */
        public int visibleCount = 0;

        /**
         * The page index travels in the arguments under "resId". onCreate reads it back as -1 when there
         * are no arguments.
         */
        public static Fragment newInstance(int page) {
            Fragment fragment = new PhotoPageFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("resId", page);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            // The reload runs only from the second call of onResume on. The first image load is left to
            // onActivityCreated.
            visibleCount++;

            if (visibleCount > 1)
                photoView.get().reloadIfNeeded();

            super.onResume();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (photoView != null) {
                if (photoNames != null && photoNames.size() > photoIndex) {
                    final String filename = photoNames.get(photoIndex);

                    // The page index is stored as the view tag, so the image view itself carries
                    // which photo it shows.
                    photoView.get().setTag(Integer.valueOf(photoIndex));

                    int sampleSize;
                    // Set to 0 on Honeycomb or later and to 2 before it. The value is passed
                    // unchanged to MyImageView.
                    sampleSize = AppUtils.isHoneycombOrLater() ? 0 : 2;

                    // Folder and URL path are both chosen from announcementId, and the same file
                    // name is used for both. With announcementId 5 and "a.jpg", the file is
                    // announcementPhotoFolder/a.jpg and the URL is serverUrl +
                    // "announcementphotos/a.jpg".
                    final String dir = (announcementId > 0 ? AppUtils.announcementPhotoFolder : AppUtils.calendarPhotoFolder);
                    final String url = getString(StringRes.serverUrl)+((announcementId > 0) ? "announcementphotos/" : "calendarphotos/")+filename;
                    photoView.get().reuseCache = true;
                    photoView.get().sampleSize = sampleSize;
                    photoView.get().setUrlFileWithSize(url, 0, new File(dir, filename), displayWidth, photoHeight);

                    // Opens the full viewer only once the file exists on disk. A tap before the
                    // download finishes does nothing.
                    photoView.get().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File file = new File(dir, filename);
                            if (file.exists())
                                AppUtils.viewPhoto(getActivity(), url, file);
                        }
                    });
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The fragment manager restores arguments when it recreates the fragment, so the index
            // survives recreation without a saved-state entry.
            photoIndex = (getArguments() != null) ? getArguments().getInt("resId") : -1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(ViewResIds.photoPageItem, container, false);

            // Only the weak reference is kept. The root view is returned to the framework, which
            // owns it.
            photoView = new WeakReference<MyImageView>((MyImageView)rootView.findViewById(ViewIds.pagerPhotoImage));

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Null when onCreateView never ran for this instance.
            if (photoView == null)
                return;

            // Detaches the background's callback so that the drawable no longer refers to the
            // destroyed view.
            if (photoView.get().getBackground() != null)
                photoView.get().getBackground().setCallback(null);

            // Frees the bitmap memory at once. The cast throws when the drawable is missing or is
            // not a BitmapDrawable, and the empty catch simply skips the recycle then.
            try {
                ((BitmapDrawable)photoView.get().getDrawable()).getBitmap().recycle();
            } catch (Exception e) {}

            try {
                // Clears the drawable so that the view no longer points at the bitmap recycled
                // just above.
                photoView.get().setImageDrawable(null);
            } catch (Exception e) {}
        }
    }

    /**
     * Only page selection matters here. It moves currentPosition and refreshes the bullet
     * indicator.
     */
    public ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int pos) {
            currentPosition = pos;

            updateCountText();
        }
    };

    /**
     * A state adapter, so pages that scroll out of range are destroyed and rebuilt through
     * getItem. The page count follows photoNames, and a null list gives zero pages.
     */
    public class NewsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return (photoNames == null) ? 0 : photoNames.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoPageFragment.newInstance(position);
        }
    }


    /**
     * onActivityResult compares incoming request codes with these two values to tell a gallery
     * pick from a camera shot.
     */
    private final static int REQUEST_GET_FILE_FROM_GALLERY = 2888;
    private final static int REQUEST_TAKE_PHOTO_CAMERA = 1888;

    /**
     * Adds one 100dp-square thumbnail for a summary photo to the summary photo list. The thumbnail
     * is fetched with the "fsm-" prefix and the viewer is given the cache file with the same
     * prefix. The caption travels only to the viewer, and the label under the thumbnail is hidden.
     */
    public final void addAnnouncementPhoto(String filename, String caption) {
        LinearLayout parent = (LinearLayout)findViewById(ViewIds.summaryPhotoList);

        final String url = activity.getString(StringRes.serverUrl)+"announcementphotos/"+filename;
        final File file = new File(getCacheDir(), "fsm-"+filename);

        int size = UiHelper.dpToPx(activity, 100);

        View v = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.thumbnailItem, parent, false);

        MyImageView album = (MyImageView)v.findViewById(ViewIds.thumbnailImage);
        album.setUrlWithSize(url, 0, "fsm-", size, size);
        album.setVisibility(View.VISIBLE);
        album.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.startViewPhotoActivity(activity, url, file, true, caption);
            }
        });

        v.findViewById(ViewIds.thumbnailLabel).setVisibility(View.GONE);

        parent.addView(v);
    }


    public final void sendFeedbackCategory(String id) {
        // The category id is URL-encoded. No success callback is passed, and
        // sendAnnouncementAction still shows the success toast.
        sendAnnouncementAction("&id_feedback_category="+ AppUtils.urlEncode(id), null);
    }

    public final void sendFeedback(final String status, final Runnable onSendSuccess, boolean needConfirm) {
        // Passes an empty extraData, so only the feedback_status parameter is sent.
        sendFeedbackStatus(status, "", onSendSuccess, needConfirm);
    }

    /**
     * extraData is appended without encoding, so callers must pass it already encoded and starting
     * with "&". Example: status "resolved" with empty extraData gives "&feedback_status=resolved".
     * With needConfirm the request fires only from the dialog's positive button, and a "no" sends
     * nothing.
     */
    public final void sendFeedbackStatus(final String status, final String extraData, final Runnable onSendSuccess, boolean needConfirm) {
        if (needConfirm) {
            UiHelper.showConfirmDialogRes(activity, StringRes.confirmTitle, StringRes.confirmMessage, StringRes.confirmYes, StringRes.confirmNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendAnnouncementAction("&feedback_status=" + AppUtils.urlEncode(status) + extraData, onSendSuccess);
                }
            }, null);
        } else {
            sendAnnouncementAction("&feedback_status="+ AppUtils.urlEncode(status) + extraData, onSendSuccess);
        }
    }

    public final void sendRatingFeedback(int starsRated, String comment, Runnable onSendSuccess) {
        // Example: 4 stars with comment "ok" gives
        // "&feedback_rating=4&feedback_rating_comment=ok". Only the comment is encoded, since the
        // star count is a plain integer.
        sendAnnouncementAction("&feedback_rating="+starsRated+"&feedback_rating_comment=" + AppUtils.urlEncode(comment), onSendSuccess);
    }

    /**
     * Used by reloadData when the local row is missing. It refreshes the announcements from the
     * server and then counts the row again. If the row now exists the screen reloads on the UI
     * thread, otherwise the activity finishes. Until then the content stays hidden under the
     * loading indicator.
     */
    public final void checkAnnouncementExists() {
        __showLoadingIndicator(false);

        SyncApi.refreshAnnouncementAsync(activity, new Runnable() {
            @Override
            public void run() {
                // The callback can arrive after the activity has been torn down, and then nothing
                // is done.
                if (NewsActivity.this.activity == null)
                    return;

                __hideLoadingIndicator();

                if (AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT COUNT(*) FROM announcements WHERE announcementid = '" + announcementId + "'")) > 0) {
                    AppUtils.logDebug("checkAnnouncementIdAndFinish() now announcementid " + announcementId + " is found");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            reloadData();
                        }
                    });

                } else {
                    AppUtils.logDebug("finish x. announcementid " + announcementId + " really not found!");

                    finish();
                }
            }
        });
    }


    /**
     * Builds the name from the announcement id and the current time in whole seconds. If getTime()
     * returned 12345678 for id 42, the name would end in "42_fs12345.jpg". The folder string is
     * joined directly, so it has to end with a path separator.
     */
    public final File createGalleryPhotoFile() {
        return new File(AppUtils.announcementPhotoFolder+announcementId+"_fs"+(new Date()).getTime()/1000+".jpg");
    }


    public final void submitSummaryPhoto() {
        // Nothing happens when the compressed file is absent. The dialog asks for a remark, and
        // the upload starts only after text is entered.
        if (photoFile.exists()) {
            UiHelper.showTextInputDialogTwoButtons(activity, getString(StringRes.summaryDialogTitle), getString(StringRes.summaryDialogMessage), "", getString(StringRes.summaryDialogSubmit), getString(StringRes.summaryDialogCancel), new UiHelper.OnTextEnteredListener() {
                @Override
                public void onTextEntered(String inputText) {
                    __showLoadingIndicator(false);

                    HashMap<String, String> params = new HashMap<String, String>();
                    // Sent as form fields next to the multipart image part named "summary_image".
                    // The same endpoint as the plain actions is used, so a success reply carries
                    // the updated announcement.
                    params.put("announcementid", ""+announcementId);
                    params.put("summary_remark", inputText);

                    ArrayList<NetworkHelper.FilePart> uploadItems = new ArrayList<NetworkHelper.FilePart>();
                    uploadItems.add(new NetworkHelper.FilePart(photoFile, "summary_image", "image/jpeg"));


                    SyncApi.postWithFilesAsync(activity, "announcement/viewed-get.php", params, uploadItems, new ResponseListener() {
                        public void onResponse(ApiResponse response) {
                            if (activity == null)
                                return;

                            __hideLoadingIndicator();

                            if (response.isSuccess()) {
                                applyUpdatedAnnouncement(response);

                                AppUtils.showToastFromResource(activity, StringRes.updateSuccessToast);

                            } else {
                                // Server status -4 or -2 shows the denied message, -5 shows the
                                // unavailable message, and any other failure falls back to the
                                // response's own error dialog.
                                if (response.hasStatus(-4) || response.hasStatus(-2)) {
                                    UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.summaryUploadDeniedMessage), null);

                                } else if (response.hasStatus(-5)) {
                                    UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.summaryUploadUnavailableMessage), null);

                                } else {
                                    response.showErrorDialog(activity);
                                }
                            }
                        }
                    }, null);
                }
            }, null, false);
        }
    }





    public final void sendAnnouncementAction(String queryParams, Runnable onSucess) {
        // Every action sent through here shows the success toast before the optional callback
        // runs.
        sendAnnouncementRequest(queryParams, true, onSucess);
    }

    public final void sendAnnouncementRequest(final String queryParams, final boolean showSuccessMsg, final Runnable onSendSuccess) {
        // With no announcement id there is nothing to address, so no request is sent and the
        // loading indicator is not shown.
        if (announcementId == 0)
            return;

        __showLoadingIndicator(false);

        // Captures the generation before the request starts. A reply for an item the user has
        // since left is then dropped below.
        final int serial = loadSerial;

        // Makes sure exactly one "&" separates the id from the extra parameters. Example with id
        // 5: "unassign_job=1" and "&unassign_job=1" both become "announcementid=5&unassign_job=1",
        // while "" becomes "announcementid=5&".
        String params = "announcementid="+announcementId+(queryParams.startsWith("&") ? queryParams: ("&"+queryParams));
        SyncApi.requestAsync(activity, "announcement/viewed-get.php", params, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (NewsActivity.this.activity == null || finished)
                    return;
                // The indicator is hidden before the staleness check, so it does not stay on
                // screen when the reply is dropped.
                __hideLoadingIndicator();
                if (loadSerial != serial || announcement == null)
                    return;

                if (response.isSuccess()) {
                    applyUpdatedAnnouncement(response);

                    if (showSuccessMsg)
                        AppUtils.showToastFromResource(activity, StringRes.updateSuccessToast);

                    if (onSendSuccess != null)
                        onSendSuccess.run();
                } else {
                    response.showErrorDialog(activity);
                }
            }
        });
    }

    @Override
    public void onNotified(String action, JSONObject json) {
        // Notifications that arrive while the window is not active are ignored. onResume refreshes
        // the badge anyway once the screen comes back.
        if (!windowActive)
            return;

        // Only a new-announcement push matters here, and it only refreshes the chat unread badge.
        if (action.equals("newannouncement")) {
            updateUnreadCount();
        }
    }

    /**
     * Rebuilds the whole screen from the local database for the current announcementId, or else
     * for calendarEventId. The content container was hidden by processIntent, and it becomes
     * visible only at the end when binding succeeds. Every early return or finish leaves it
     * hidden.
     */
    @Override
    public void reloadData() {
        // Sizes are computed before any binding, because the pager and its fragments read these
        // static fields.
        displayWidth = UiHelper.getScreenWidth(activity);
        photoHeight = UiHelper.dpToPx(activity, 250);

        // Like, chat and the menu icon start hidden. updateLikeInfo, showAssignedJob and the menu
        // setup below turn them back on as the data allows.
        findViewById(ViewIds.likeCountText).setVisibility(View.GONE);
        findViewById(ViewIds.likeButton).setVisibility(View.GONE);
        findViewById(ViewIds.chatButton).setVisibility(View.GONE);
        findViewById(ViewIds.chatUnreadBadge).setVisibility(View.GONE);
        setIconVisible(1, false);

        if (announcementId > 0) {
            // The like button starts grey. updateLikeInfo colours it only when the server says the
            // user has liked the item.
            UiHelper.setImageButtonGrayscale((ImageButton)findViewById(ViewIds.likeButton), true);

            final BaseDatabase db = AppDatabase.getInstance(activity);
            boolean notFound = false;

            try {
                // The row is read inside a transaction, and endTransaction in the finally block
                // closes it even if the query or the Announcement constructor throws.
                db.beginTransaction(false);

                // LEFT JOIN keeps announcements whose sender has no row in users. The comma join
                // with groups requires a matching group row, so an announcement without one counts
                // as not found.
                String sql = "SELECT * FROM announcements AS a LEFT JOIN users AS u ON a.byuserid = u.userid, groups AS g WHERE g.groupid = a.togroupid AND a.announcementid = '"+announcementId+"'";
                Cursor c = db.rawQuery(sql);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    announcement = new Announcement(activity, c);
                } else {
                    notFound = true;
                }
                c.close();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // A missing row is not treated as final: checkAnnouncementExists asks the server first
            // and either reloads or finishes.
            if (notFound) {
                AppUtils.logDebug("finish x. announcementid " + announcementId + " not found?");

                checkAnnouncementExists();
                return;
            }

            showIconButton(1, DrawableResIds.menuIcon, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageHelper.toggle();
                }
            });
            buildMenu();

            bindAnnouncementView();

            // Marks the item read locally at once, before the server is told. The unread banner
            // query below therefore no longer counts this item.
            final String sql = "UPDATE announcements SET read = 1 WHERE announcementid = "+announcementId;
            AppDatabase.getInstance(activity).executeAtomically(sql);

            final int serial = loadSerial;

            // Send to server to update
            final int annId = announcementId;
            // annids_viewed holds ids whose view report failed earlier, and they are sent along
            // with this one. A success clears the list; a failure adds this id if it is absent.
            // Example: stored "3,7" and a failed report for 9 gives "3,7,9", while a failed report
            // for 7 leaves "3,7".
            String ids = AppDatabase.getInstance(activity).queryFirstString("SELECT annids_viewed FROM mysettings WHERE rowid=1");

            final String idsStr = ids;

            String params = "announcementid="+announcementId+"&viewed="+ AppUtils.urlEncode(ids);
            SyncApi.requestAsync(activity, "announcement/viewed-get.php", params, new ResponseListener() {
                public void onResponse(ApiResponse response) {
                    if (activity == null)
                        return;

                    // A stale reply still updates the setting and the local database. Only the
                    // screen updates are skipped.
                    boolean ignoreResponse = (loadSerial != serial);

                    if (response.isSuccess()) {
                        AppDatabase.updateSetting(activity, "annids_viewed", "");

                        if (ignoreResponse)
                            return;

                        if (announcement == null)
                            return;

                        applyUpdatedAnnouncement(response);

                    } else {
                        ArrayList<String> idsList = new ArrayList<String>();
                        // An empty string means no pending ids, so the split is skipped and the
                        // list starts empty.
                        if (idsStr.length() > 0) {
                            idsList = AppUtils.splitByComma(idsStr);
                        }

                        if (idsList.indexOf(""+annId) < 0) {
                            idsList.add(""+annId);
                            AppDatabase.updateSetting(activity, "annids_viewed", AppUtils.joinWithComma(idsList));
                        }

                        AppUtils.logDebug("failed to report back. annids="+AppUtils.joinWithComma(idsList));

                        // Status -9 removes the announcement locally and closes the screen if it
                        // is still shown.
                        if (response.hasStatus(-9)) {
                            AppUtils.logDebug("delete this case and quit");

                            String sql = "DELETE FROM announcements WHERE announcementid = "+annId;
                            AppDatabase.getInstance(activity).executeAtomically(sql);

                            // The row is deleted even when the reply is stale. The toast and the
                            // finish happen only while the same item is still shown.
                            if (ignoreResponse)
                                return;

                            AppUtils.showToastFromResource(activity, StringRes.announcementRemovedToast);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }
            });

            findViewById(ViewIds.likeButton).setOnClickListener(this);

            // The previous/next bar is only for the "news" type. Both neighbours are looked up in
            // the same group and type among rows that are not deleted. Example: ids 10, 12 and 15
            // with 12 open give 15 as next and 10 as previous.
            if (announcement.newsType.equals("news")) {
                findViewById(ViewIds.newsNavigationBar).setVisibility(View.VISIBLE);

                final int nextId = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT announcementid FROM announcements WHERE togroupid = "+ announcement.toGroupId +" AND newstype = "+ DatabaseUtils.sqlEscapeString(announcement.newsType) +" AND deleted = 0 AND announcementid > "+announcementId+" ORDER BY announcementid ASC LIMIT 1"));
                if (nextId > 0) {
                    findViewById(ViewIds.nextNewsButton).setEnabled(true);
                    findViewById(ViewIds.nextNewsButton).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.nextNewsButton).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openAnnouncement(activity, nextId);
                        }
                    });
                }else {
                    // At either end the button is disabled and INVISIBLE rather than GONE, so the
                    // bar keeps its layout.
                    findViewById(ViewIds.nextNewsButton).setEnabled(false);
                    findViewById(ViewIds.nextNewsButton).setVisibility(View.INVISIBLE);
                }

                final int prevId = AppUtils.parseIntOrZero(AppDatabase.getInstance(activity).queryFirstString("SELECT announcementid FROM announcements WHERE togroupid = "+ announcement.toGroupId +" AND newstype = "+ DatabaseUtils.sqlEscapeString(announcement.newsType) +" AND deleted = 0 AND announcementid < "+announcementId+" ORDER BY announcementid DESC LIMIT 1"));
                if (prevId > 0) {
                    findViewById(ViewIds.previousNewsButton).setEnabled(true);
                    findViewById(ViewIds.previousNewsButton).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.previousNewsButton).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openAnnouncement(activity, prevId);
                        }
                    });
                } else {
                    findViewById(ViewIds.previousNewsButton).setEnabled(false);
                    findViewById(ViewIds.previousNewsButton).setVisibility(View.INVISIBLE);
                }

                findViewById(ViewIds.newsListButton).setOnClickListener(this);

            } else {
                findViewById(ViewIds.newsNavigationBar).setVisibility(View.GONE);
            }

            // Work orders get no unread banner. For other types, all unread, sent, undeleted items
            // of the same type are counted across all groups.
            if (!announcement.newsType.equals("work_order")) {

                final BaseDatabase db2 = AppDatabase.getInstance(activity);

                int unreadCount = 0;
                int gotoId = 0;

                try {
                    db2.beginTransaction(false);

                    String unreadSql = "SELECT * FROM announcements WHERE read = 0 AND deleted = 0 AND sent = 1 AND newstype = "+DatabaseUtils.sqlEscapeString(announcement.newsType)+" ORDER BY announcementid DESC";
                    Cursor c = db2.rawQuery(unreadSql);
                    if (c.getCount() > 0) {
                        unreadCount = c.getCount();

                        c.moveToFirst();
                        // Rows come newest first, and the loop stops at the first row in this
                        // item's group. If none match, it ends on the last, oldest row. Example:
                        // rows (20,B), (18,A), (15,B) give 18 for group A and 15 for group C, and
                        // the banner count is 3 either way.
                        while (!c.isAfterLast()) {
                            if (c.getInt(c.getColumnIndex("togroupid")) == announcement.toGroupId) {
                                gotoId = c.getInt(c.getColumnIndex("announcementid"));
                                break;
                            }
                            gotoId = c.getInt(c.getColumnIndex("announcementid"));
                            c.moveToNext();
                        }
                    }
                    c.close();

                    if (gotoId > 0) {
                        findViewById(ViewIds.unreadNewsBanner).setVisibility(View.VISIBLE);
                        TextView tv = (TextView)findViewById(ViewIds.unreadNewsBanner);
                        tv.setText(Html.fromHtml(getString(StringRes.unreadNewsFormat, ""+unreadCount, announcement.getTypeLabel(activity))));

                        final int finalGotoId = gotoId;
                        findViewById(ViewIds.unreadNewsBanner).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtils.openAnnouncement(activity, finalGotoId);
                            }
                        });
                    } else {
                        findViewById(ViewIds.unreadNewsBanner).setVisibility(View.GONE);
                    }

                    db2.setTransactionSuccessful();
                } finally {
                    db2.endTransaction();
                }

            } else {
                findViewById(ViewIds.unreadNewsBanner).setVisibility(View.GONE);
            }

        } else {
            // Calendar branch. announcement is cleared so that every announcement-only method
            // returns early for an event.
            announcement = null;
            boolean valid = true;
            int photoIconSize = UiHelper.dpToPx(activity, 50);

            final BaseDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(false);

                String sql = "SELECT * FROM calendar_event AS ce, groups AS g WHERE g.groupid=ce.togroupid AND ce.calendareventid = "+calendarEventId;
                Cursor c = db.rawQuery(sql);
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    setAllTitleTexts(getString(StringRes.calendarEventTitle));

                    int groupId = c.getInt(c.getColumnIndex("togroupid"));
                    // The group's photo stands in for a sender photo, at 50dp square.
                    Bitmap groupPhoto = ContactDialogs.loadGroupPhoto(activity, groupId, photoIconSize, photoIconSize, false, false);
                    ((ImageView)findViewById(ViewIds.senderPhoto)).setImageBitmap(groupPhoto);

                    ((TextView)findViewById(ViewIds.senderNameText)).setText(c.getString(c.getColumnIndex("groupname")));

                    ((TextView)findViewById(ViewIds.subtitleText)).setText(getString(StringRes.calendarPostedFormat, AppUtils.formatRelativeDateTime(activity, c.getString(c.getColumnIndex("date")))));

                    ((TextView)findViewById(ViewIds.subjectText)).setText(c.getString(c.getColumnIndex("title")));

                    String startDate = c.getString(c.getColumnIndex("start_date"));
                    String endDate = c.getString(c.getColumnIndex("end_date"));
                    String startTime = c.getString(c.getColumnIndex("start_time"));
                    String endTime = c.getString(c.getColumnIndex("end_time"));
                    ((TextView)findViewById(ViewIds.dateText)).setText(CalendarListActivity.buildEventText(activity, startDate, endDate, startTime, endTime, true));

                    String content = c.getString(c.getColumnIndex("content"));

                    ((TextView)findViewById(ViewIds.contentText)).setText(content);

                    String imagesFilename = c.getString(c.getColumnIndex("images_filename"));
                    // A calendar event without photos must not inherit the previous item's list
                    // through the shared static field.
                    photoNames = null; // must reset to null

                    // Photo
                    if (imagesFilename != null && imagesFilename.length() > 0) {
                        photoNames = AppUtils.splitByComma(imagesFilename);
                        if (photoNames.size() > 0) {
                            photoPager.setVisibility(View.VISIBLE);
                            photoPager.getLayoutParams().height = photoHeight;
                            photoPager.setAdapter(photoAdapter);
                            photoPager.setOnPageChangeListener(onPageChangeListener);
                        } else {
                            photoPager.setVisibility(View.GONE);
                        }
                    } else {
                        photoPager.setVisibility(View.GONE);
                    }

                    // Events have no summary or flexible items, so those sections are hidden
                    // explicitly rather than left from a previous announcement.
                    __hide(ViewIds.summaryContainer);
                    __hide(ViewIds.flexibleItemsContainer);

                    updateCountText();

                } else {
                    valid = false;
                }
                c.close();

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // The event is marked read only once it was found and bound. A missing event finishes
            // the screen while the content is still hidden.
            if (valid) {
                String sql = "UPDATE calendar_event SET read = 1 WHERE calendareventid = "+calendarEventId;
                AppDatabase.getInstance(activity).executeAtomically(sql);

                findViewById(ViewIds.newsNavigationBar).setVisibility(View.GONE);
            } else {
                AppUtils.logDebug("finish e");
                finish();
                return;
            }
        }

        // Runs for both announcements and calendar events. The content container was hidden in
        // processIntent and is only shown once binding has finished.
        renderAnnouncementDetails();
        renderFlexibleItems();

        findViewById(ViewIds.contentContainer).setVisibility(View.VISIBLE);
    }

    /**
     * Adds the delete/restore entry and, for news, a notification-settings entry to the drawer.
     * Both delete and restore labels are removed first, so a rebuild after a restore swaps the
     * entry instead of adding a second one. Deleting finishes the screen, while restoring rebinds
     * and rebuilds the menu so the entry flips back to delete.
     */
    public final void buildMenu() {
        if (pageHelper == null)
            pageHelper = new DrawerPanel(1, activity);

        pageHelper.removeItem(getString(StringRes.deleteMenu));
        pageHelper.removeItem(getString(StringRes.restoreMenu));
        pageHelper.addItem(new MenuRow(getString(announcement.deleted == 0 ? StringRes.deleteMenu :StringRes.restoreMenu), announcement.deleted == 0 ? DrawableResIds.deleteIcon : DrawableResIds.restoreIcon, new OnClickListener() {
            @Override
            public void onClick(View view) {
                pageHelper.hide();

                UiHelper.showConfirmDialogRes(activity, StringRes.confirmTitle, StringRes.confirmMessage, StringRes.confirmYes, StringRes.confirmNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (announcement.deleted == 0) {
                            if (announcement != null)
                                announcement.deleteAndRemoveFiles(activity);
                            AppUtils.showToastFromResource(activity, StringRes.deletedToast);

                            finish();

                        } else {
                            if (announcement != null)
                                announcement.restore(activity);
                            AppUtils.showToastFromResource(activity, StringRes.restoredToast);

                            bindAnnouncementView();
                            buildMenu();
                        }
                    }
                }, null);
            }
        }));
        if (announcement.newsType.equals("news")){
            pageHelper.addItem(new MenuRow(getString(StringRes.notificationSettingsMenu), DrawableResIds.systemIcon, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pageHelper.hide();
                    AppUtils.openActivity(activity, NewsNotificationSettingsActivity.class);
                }
            }));
        }
        pageHelper.refresh();
    }

    /**
     * Replaces the current Announcement with one parsed from the reply, then writes it back with
     * getUpdateSql so the local row matches. sender, extras and deleted are kept from the previous
     * object rather than taken from the reply. It reads the old object's fields, so announcement
     * must already be set. The screen is rebound only while the activity is not finishing, but the
     * database write happens either way.
     */
    public final void applyUpdatedAnnouncement(ApiResponse response) {
        if (activity== null)
            return;

        Announcement origAnn = announcement;

        announcement = new Announcement(activity, response.json, false);
        announcement.sender = origAnn.sender;
        announcement.extras = origAnn.extras;
        announcement.deleted = origAnn.deleted;

        AppDatabase.getInstance(activity).executeAtomically(announcement.getUpdateSql());

        if (!finished) {
            bindAnnouncementView();
            renderAnnouncementDetails();
            renderFlexibleItems();
            updateLikeInfo(response.json);
        }
    }

    /**
     * Shows server-defined items from the announcement's flexibleUiItems JSON string. The
     * container is cleared on every call, so rebinding replaces the rows instead of appending to
     * them. An empty string hides the container.
     */
    public final void renderFlexibleItems() {
        if (announcement == null)
            return;

        LinearLayout parent = (LinearLayout)findViewById(ViewIds.flexibleItemsContainer);

        AppUtils.logDebug("announcementObj.flexible_ui_items.length()="+announcement.flexibleUiItems.length());
        AppUtils.logDebug("announcementObj.flexible_ui_items="+announcement.flexibleUiItems);

        int count = announcement.flexibleUiItems.length();
        parent.removeAllViews();

        if (count > 0) {
            parent.setVisibility(View.VISIBLE);

            // A parse error is printed and leaves the container visible but empty, since
            // visibility was set before parsing.
            try {
                ArrayList<AnnouncementItem> arrayList = Announcement.AnnouncementItem.parseItems(new JSONArray(announcement.flexibleUiItems));
                AppUtils.logDebug("flexibleUiItems arraylist size="+arrayList.size());

                if (arrayList.size() > 0) {

                    for (AnnouncementItem item: arrayList) {
                        // Only items with id "output" and type "text" get a row, and any other
                        // item is skipped without a placeholder.
                        if (item.itemId.equals("output") && item.type.equals("text")) {
                            View view = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.flexibleItem, parent, false);

                            TextView title = (TextView)view.findViewById(ViewIds.flexibleItemTitle);
                            title.setText(item.getTitlesText(activity));

                            TextView content = (TextView)view.findViewById(ViewIds.flexibleItemContent);

                            if (item.autoLink) {
                                // Links are found with Linkify over all link types. The movement
                                // method is what makes the spans respond to taps.
                                SpannableString spannableString = new SpannableString(item.getFormattedContent(activity));
                                Linkify.addLinks(spannableString, Linkify.ALL);

                                content.setAutoLinkMask(-1);
                                content.setText(spannableString);
                                content.setMovementMethod(LinkMovementMethod.getInstance());

                            } else {
                                content.setText(item.getFormattedContent(activity));
                            }

                            parent.addView(view);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the feedback-module views: category, priority, due date, ticket, status, resolve and
     * rating prompts, action buttons, summary, job scope and the change-category menu. For
     * anything else, the five feedback rows are hidden and the method returns. It runs after
     * bindAnnouncementView in both reloadData and applyUpdatedAnnouncement, so its job buttons can
     * override the link button bound there.
     */
    public final void renderAnnouncementDetails() {
        if (announcement == null || announcement.isFeedbackModule != 1) {
            __hide(ViewIds.feedbackCategoryText);
            __hide(ViewIds.feedbackPriorityText);
            __hide(ViewIds.feedbackStatusContainer);
            __hide(ViewIds.feedbackDueDateText);
            __hide(ViewIds.feedbackTicketText);
            return;
        }

        __show(ViewIds.feedbackCategoryText);

        String text = announcement.feedbackCategoryName;
        // Category id 0 has no name of its own and shows the fixed "general / other" labels
        // instead.
        if (announcement.feedbackCategoryId == 0)
            text = getString(StringRes.generalCategoryLabel)+" / "+getString(StringRes.otherCategoryLabel);

        text = String.format(getString(StringRes.categoryFormat), text);

        // Feedback items use a formatted house-unit line, and other types get a plain "label:
        // value" line.
        if (announcement.feedbackHouseUnitId != null && announcement.feedbackHouseUnitId.length() > 0) {
            if (announcement.newsType.equals("feedback")) {
                text += "\n"+getString(StringRes.houseUnitFormat, announcement.feedbackHouseUnitId);

            } else {
                text += "\n"+getString(StringRes.houseUnitLabel)+": "+announcement.feedbackHouseUnitId;
            }
        }
        __setText(ViewIds.feedbackCategoryText, text);

        if (announcement.feedbackPriority != null && announcement.feedbackPriority.length() > 0) {
            TextView labelTextView = (TextView)findViewById(ViewIds.feedbackPriorityText);
            labelTextView.setVisibility(View.VISIBLE);
            labelTextView.setText(getString(StringRes.priorityLabel)+": "+announcement.feedbackPriority);
            // The background comes from getPriorityColor, and Color.parseColor throws if that
            // string is not a valid colour.
            labelTextView.setBackgroundColor(Color.parseColor(announcement.getPriorityColor()));
        } else {
            __hide(ViewIds.feedbackPriorityText);
        }

        TextView tv = (TextView)findViewById(ViewIds.feedbackDueDateText);

        if (announcement.feedbackDueDate != null && announcement.feedbackDueDate.length() > 0) {
            String text2 = activity.getString(StringRes.dueDateLabel)+": "+AppUtils.formatRelativeDateTime(activity, announcement.feedbackDueDate);
            // An overdue item gets the overdue label appended and then styled red and bold. The
            // spans find the label by its text within the line.
            if (announcement.feedbackIsOverdue == 1)
                text2 += " ("+activity.getString(StringRes.overdueLabel)+")";
            tv.setText(text2);
            tv.setVisibility(View.VISIBLE);

            if (announcement.feedbackIsOverdue == 1) {
                UiHelper.setForegroundColorSpan(tv, getString(StringRes.overdueLabel), Color.RED);
                UiHelper.setBoldSpan(tv, getString(StringRes.overdueLabel));
            }
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView)findViewById(ViewIds.feedbackTicketText);
        if (announcement.feedbackTicketNumber != null && announcement.feedbackTicketNumber.length() > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(StringRes.ticketNumberLabel)+": "+ announcement.feedbackTicketNumber);
            UiHelper.setBoldSpan(tv, getString(StringRes.ticketNumberLabel));

        } else {
            tv.setVisibility(View.GONE);
        }


        // Job acceptance takes precedence over unassigning. When neither text is set, the link
        // button keeps whatever bindAnnouncementView gave it.
        if (announcement.feedbackCanAcceptJobText.length() > 0) {
            String title = GroupInfo.localizedTitle(activity, announcement.feedbackCanAcceptJobText, announcement.feedbackCanAcceptJobText);

            Button button = (Button)findViewById(ViewIds.actionLinkButton);
            button.setVisibility(View.VISIBLE);
            button.setText(title);
            button.setBackgroundColor(getColor(AppColors.accent));
            button.setTextColor(0xffffffff);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> texts = new ArrayList<String>();
                    ArrayList<Runnable> runnables = new ArrayList<Runnable>();

                    // Each comma-separated arrival time becomes one option. Example: "15,30" gives
                    // two options, the first sending "&assign_job=1&arrival_mins=15". The value is
                    // sent without encoding.
                    String[] arrivalMins = announcement.feedbackCanAcceptJobArrivalMins.split(",");
                    for (final String arrivalMin: arrivalMins) {
                        texts.add(String.format(getString(StringRes.arrivalMinutesFormat), arrivalMin));

                        runnables.add(new Runnable() {
                            public void run() {
                                sendAnnouncementRequest("&assign_job=1&arrival_mins="+arrivalMin, true, null);
                            }
                        });
                    }

                    ContactDialogs.showOptionsDialog(activity, getString(StringRes.acceptJobTitle), texts.toArray(new String[0]), runnables.toArray(new Runnable[0]));
                }
            });

        } else if (announcement.feedbackCanUnassignJobText.length() > 0) {
            Button button = (Button)findViewById(ViewIds.actionLinkButton);
            button.setVisibility(View.VISIBLE);
            button.setText(GroupInfo.localizedTitle(activity, announcement.feedbackCanUnassignJobText, announcement.feedbackCanUnassignJobText));
            button.setBackgroundColor(0xff888888);
            button.setTextColor(0xffffffff);
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    sendAnnouncementRequest("&unassign_job=1", true, null);
                }
            });
        }

        __show(ViewIds.feedbackStatusContainer);

        String date = "";
        // The all-zero datetime is skipped as "no date", and a string that fails to parse also
        // leaves the date off.
        if (!announcement.feedbackStatusDate.equals("0000-00-00 00:00:00")) {
            Date d = AppUtils.parseDateTime(announcement.feedbackStatusDate);
            if (d != null)
                date = " @ "+AppUtils.dayDateTime.format(d);
        }

        String suffix = "";
        if (announcement.feedbackSeverity.length() > 0) {
            suffix = "\n"+getString(StringRes.severityLabel)+": "+announcement.getSeverityText(activity);
        }

        __setText(ViewIds.feedbackStatusText, announcement.getStatusText(activity)+date+suffix);

        // The resolve/reopen prompt is shown only to the author, when the server asks for it and
        // the status is "completed". Both answers go through a confirmation dialog.
        if (announcement.byUserId == AppSettings.userId && announcement.feedbackAskResolved == 1 && announcement.feedbackStatus.equals("completed")) {
            __show(ViewIds.resolvedPromptContainer);
            findViewById(ViewIds.resolvedButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFeedback("resolved", null, true);
                }
            });
            findViewById(ViewIds.reopenButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFeedback("reopen", null, true);
                }
            });

            if (announcement.feedbackAutoResolvedHours > 0) {
                __show(ViewIds.autoResolveText);
                __setText(ViewIds.autoResolveText, getString(StringRes.autoResolveFormat, ""+announcement.feedbackAutoResolvedHours));
            } else {
                __hide(ViewIds.autoResolveText);
            }
        } else {
            __hide(ViewIds.resolvedPromptContainer);
        }


        // The rating dialog opens only for the author of an unrated item whose status equals the
        // status named by feedbackAskRatingIfStatus. The isShowing check keeps a rebind from
        // opening a second copy.
        if (announcement.byUserId == AppSettings.userId && announcement.feedbackRating <= 0 && announcement.feedbackStatus.equals(announcement.feedbackAskRatingIfStatus)) {
            if (ratingDialog == null || !ratingDialog.isShowing()) {
                ratingDialog = new Dialog(activity);
                ratingDialog.setCanceledOnTouchOutside(false);
                ratingDialog.setCancelable(true);

                ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                ratingDialog.setContentView(ViewResIds.ratingDialog);

                ratingDialog.findViewById(ViewIds.ratingSubmitButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        RatingBar ratingBar = (RatingBar)ratingDialog.findViewById(ViewIds.ratingBar);
                        // A rating of zero is refused with a message and the dialog stays open.
                        // Otherwise the stars are cast to int, so 3.5 would be sent as 3.
                        if (ratingBar.getRating() <= 0.0f) {
                            UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.ratingRequiredMessage, null);
                            return;
                        }

                        TextView messageEditText = (TextView)ratingDialog.findViewById(ViewIds.ratingCommentText);
                        sendRatingFeedback((int)ratingBar.getRating(), messageEditText.getText().toString(), new Runnable() {
                            public void run() {
                                // The dialog is dismissed only once the server confirms, so a
                                // failed send leaves the input in place.
                                if (ratingDialog != null)
                                    ratingDialog.dismiss();

                                AppUtils.showToastFromResource(activity, StringRes.ratingThanksToast);
                            }
                        });
                    }
                });

                ratingDialog.show();
            }
        }


        actionButton = (Button)findViewById(ViewIds.feedbackActionButton);
        // Hidden first, so that an item which lost its permissions since the last bind does not
        // keep an old button.
        actionButton.setVisibility(View.GONE);

        // When the flag is -99, the rights are decided here: a non-author who manages the target
        // group gets change-status and change-summary. Example: managedGroups "4,9" with toGroupId
        // 9 matches "9".
        if (announcement.feedbackCanChangeStatus == -99) {
            if (announcement.byUserId != AppSettings.userId && AppSettings.managedGroups.length() > 0 && AppUtils.splitByComma(AppSettings.managedGroups).contains(""+announcement.toGroupId)) {
                announcement.feedbackCanChangeStatus = 1;
                announcement.feedbackCanChangeSummary = 1;
            }
        }

        // Mark-resolved takes precedence. Otherwise the update button appears only with at least
        // one change permission and at least one non-empty status or severity list.
        if (announcement.feedbackCanMarkResolved == 1) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(StringRes.markResolvedButton);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFeedback("resolved", null, true);
                }
            });

        } else if ((announcement.feedbackCanChangeStatus == 1 || announcement.feedbackCanChangeSeverity == 1 || announcement.feedbackCanChangeSummary == 1) && (
                (announcement.feedbackStatusAvailable != null && announcement.feedbackStatusAvailable.length > 0)
                  || (announcement.feedbackSeverityAvailable != null && announcement.feedbackSeverityAvailable.length > 0)
         )) {

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(StringRes.updateStatusButton);
            actionButton.setOnClickListener(new FeedbackDialogClickListener(this));
        }

        // The summary block shows when there is summary text, an edit right, or a non-empty photo
        // list. The string "[]" counts as no photos.
        if (announcement.feedbackSummary.length() > 0 || announcement.feedbackCanChangeSummary == 1 || (announcement.feedbackSummaryFilename.length() > 0 && !announcement.feedbackSummaryFilename.equals("[]"))) {
            __show(ViewIds.summaryContainer);

            __setText(ViewIds.summaryText, announcement.feedbackSummary.length() > 0 ? announcement.feedbackSummary : "-");

            // With edit rights, the action button becomes INVISIBLE and the edit button forwards
            // taps to it. The forward uses a != GONE check, so the INVISIBLE button still takes
            // the click.
            if (announcement.feedbackCanChangeSummary == 1 && actionButton != null && actionButton.getVisibility() == View.VISIBLE) {
                actionButton.setVisibility(View.INVISIBLE);

                Button editButton = (Button)findViewById(ViewIds.summaryEditButton);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionButton != null && actionButton.getVisibility() != View.GONE)
                            actionButton.performClick();
                    }
                });

                // Waits for layout so the edit button has a real width. The title's right padding
                // becomes that width plus 30 pixels, so the text does not run under the button.
                UiHelper.whenViewLaidOut(activity, editButton, new UiHelper.OnViewReadyListener() {
                    @Override
                    public void onViewReady(View view) {
                        TextView t = (TextView)findViewById(ViewIds.summaryTitleText);
                        t.setPadding(t.getPaddingLeft(), t.getPaddingTop(), findViewById(ViewIds.summaryEditButton).getWidth() + 30, t.getPaddingBottom());
                    }
                });
            } else {
                __hide(ViewIds.summaryEditButton);
            }

            if (announcement.feedbackSummaryFilename.length() > 0 && !announcement.feedbackSummaryFilename.equals("[]")) {
                ((LinearLayout)findViewById(ViewIds.summaryPhotoList)).removeAllViews();
                try {
                    JSONArray jsonArray = new JSONArray(announcement.feedbackSummaryFilename);
                    if (jsonArray.length() > 0) {
                        __show(ViewIds.summaryPhotoContainer);

                        for (int i=0; i<jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // Each entry needs both "filename" and "caption". A missing key
                            // throws, the catch prints it, and the remaining photos are skipped.
                            addAnnouncementPhoto(json.getString("filename"), json.getString("caption"));
                        }
                    } else {
                        __hide(ViewIds.summaryPhotoContainer);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                __hide(ViewIds.summaryPhotoContainer);
            }

            View.OnClickListener onClickListener = null;
            View uploadTextView = findViewById(ViewIds.uploadSummaryPhotoButton);
            if (announcement.feedbackCanUploadSummaryPhoto == 1) {
                __show(ViewIds.uploadSummaryPhotoButton);

                onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String[] optionsList = new String[] {
                                getString(StringRes.galleryOption),
                                getString(StringRes.cameraOption),
                        };

                        final Runnable[] onClickCalls = new Runnable[] {
                                // Photos
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The previous file is deleted before a new name is made,
                                        // so abandoned picks do not pile up in the folder.
                                        if (photoFile != null) {
                                            if (photoFile.exists())
                                                photoFile.delete();
                                        }
                                        photoFile = createGalleryPhotoFile();

                                        __getGalleryPhoto();
                                    }
                                },
                                // Camera
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (photoFile != null) {
                                            if (photoFile.exists())
                                                photoFile.delete();
                                        }
                                        photoFile = createGalleryPhotoFile();
                                        __getCameraPhoto(photoFile);
                                    }
                                },
                        };

                        int[] iconImage = new int[] {DrawableResIds.galleryIcon, DrawableResIds.cameraIcon};

                        ContactDialogs.showOptionsDialogWithIcons(activity, null, optionsList, onClickCalls, iconImage);
                    }
                };
            } else {
                __hide(ViewIds.uploadSummaryPhotoButton);
            }
            // Passing null when upload is not allowed also clears a listener left from an earlier
            // bind.
            uploadTextView.setOnClickListener(onClickListener);

        } else {
            __hide(ViewIds.summaryContainer);
        }

        if (announcement.feedbackJobScopeTitle.length() > 0) {
            __show(ViewIds.jobScopeContainer);
            __setText(ViewIds.jobScopeTitleText, announcement.feedbackJobScopeTitle);

            if (announcement.feedbackJobScopeText.length() > 0) {
                __show(ViewIds.jobScopeText);
                __setText(ViewIds.jobScopeText, announcement.feedbackJobScopeText);
            } else {
                __hide(ViewIds.jobScopeText);
            }

            if (announcement.feedbackJobScopeButtonText.length() > 0 && announcement.feedbackJobScopeButtonUrl.length() > 0) {
                __show(ViewIds.jobScopeButton);
                __setText(ViewIds.jobScopeButton, announcement.feedbackJobScopeButtonText);
                findViewById(ViewIds.jobScopeButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Marks the screen for a silent refresh on return, since the page may
                        // change this item on the server.
                        pendingReload = true;
                        AppUtils.openWebView(activity, AppUtils.prepareUrl(activity, announcement.feedbackJobScopeButtonUrl), true, null);
                    }
                });
            } else {
                __hide(ViewIds.jobScopeButton);
            }

        } else {
            __hide(ViewIds.jobScopeContainer);
        }

        // The change-category drawer entry is removed and added again on each bind, and removed
        // when the list is empty. This keeps exactly one copy in the drawer.
        if (announcement.feedbackCategoriesChange != null && announcement.feedbackCategoriesChange.size() > 0) {
            if (pageHelper == null)
                pageHelper = new DrawerPanel(1, activity);

            pageHelper.removeItem(getString(StringRes.changeCategoryMenu));
            pageHelper.addItem(new MenuRow(getString(StringRes.changeCategoryMenu), DrawableResIds.categoryIcon, new OnClickListener() {
                public void onClick(View v) {
                    pageHelper.hide();

                    final String[] optionsList = new String[announcement.feedbackCategoriesChange.size()];
                    final Runnable[] onClickCalls = new Runnable[announcement.feedbackCategoriesChange.size()];

                    // The index keeps optionsList and onClickCalls parallel, so the label at
                    // position i sends the key from the same map entry.
                    int index = 0;
                    for (Map.Entry<String, String> item: announcement.feedbackCategoriesChange.entrySet()) {
                        optionsList[index] = item.getValue();

                        final String id = item.getKey();
                        onClickCalls[index] = new Runnable() {
                            @Override
                            public void run() {
                                sendFeedbackCategory(id);
                            }
                        };
                        index++;
                    }
                    ContactDialogs.showOptionsDialog(activity, getString(StringRes.changeCategoryMenu), optionsList, onClickCalls);
                }
            }));

            pageHelper.refresh();

        } else {
            if (pageHelper != null)
                pageHelper.removeItem(getString(StringRes.changeCategoryMenu));
        }
    }

    /**
     * Sets up the chat button. Group chat comes first, with its text taken from the button text,
     * then the role, then a default label. Otherwise a direct chat with the sender is offered,
     * only when chat is enabled and the sender is another user with an id above zero. With
     * neither, the button is hidden.
     */
    public final void showAssignedJob() {
        if (announcement.groupChatEnabled == 1) {
            findViewById(ViewIds.chatButton).setVisibility(View.VISIBLE);
            if (announcement.groupChatButtonText.length() > 0)
                ((TextView)findViewById(ViewIds.chatButton)).setText(announcement.groupChatButtonText);
            else if (announcement.groupChatWithRole.length() > 0)
                ((TextView)findViewById(ViewIds.chatButton)).setText(getString(StringRes.chatWithFormat, announcement.groupChatWithRole));
            else
                ((TextView)findViewById(ViewIds.chatButton)).setText(StringRes.groupChatLabel);

            findViewById(ViewIds.chatButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(activity, NewsChatActivity.class);
                        intent.putExtra("announcementid", announcement.announcementId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The badge is refreshed only on the group-chat path, since updateUnreadCount counts
            // only group chats.
            updateUnreadCount();

        } else if (announcement.chatEnabled == 1 && announcement.byUserId != AppSettings.userId && announcement.byUserId > 0) {
            findViewById(ViewIds.chatButton).setVisibility(View.VISIBLE);

            ((TextView)findViewById(ViewIds.chatButton)).setText(String.format(getString(StringRes.chatWithFormat), announcement.sender.name));

            findViewById(ViewIds.chatButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.openChat(activity, announcement.byUserId, false, String.format(getString(StringRes.chatAboutFormat), announcement.title)+" \n");
                }
            });

        } else {
            findViewById(ViewIds.chatButton).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the group-chat unread count as a badge. The badge is hidden when there is no
     * announcement, group chat is off, or the count is zero.
     */
    public final void updateUnreadCount() {
        if (announcement != null && announcement.groupChatEnabled == 1) {
            int unreadCount = announcement.countUnreadChatsLocked(activity);

            if (unreadCount > 0) {
                findViewById(ViewIds.chatUnreadBadge).setVisibility(View.VISIBLE);
                __setText(ViewIds.chatUnreadBadge, ""+unreadCount);
                return;
            }
        }

        findViewById(ViewIds.chatUnreadBadge).setVisibility(View.GONE);
    }

    public final void scrollToTop() {
        ((MyScrollView)findViewById(ViewIds.scrollView)).scrollToTop();
    }

    /**
     * Called for the first intent and for every later one. It works out which item to show and
     * clears what the previous item left before any reload starts. The order matters: loadSerial
     * is bumped before the reload so that replies for the old item are dropped.
     */
    public final void processIntent(Intent intent, boolean newIntent) {
        AppUtils.logDebug("processIntent()");

        int groupId = intent.getIntExtra("groupid", 0);

        announcementId = intent.getIntExtra("announcementid", 0);
        calendarEventId = intent.getIntExtra("calendareventid", 0);

        // A group id overrides the announcement id with the newest undeleted announcement in that
        // group. An empty group opens the news list instead and finishes this screen.
        if (groupId > 0) {
            String sql = "SELECT announcementid FROM announcements WHERE togroupid = "+groupId+" AND deleted = 0 ORDER BY announcementid DESC LIMIT 1";
            String annId = AppDatabase.getInstance(activity).queryFirstString(sql);
            if (annId == null || annId.length() == 0) {
                Intent intent2 = new Intent(activity, NewsListActivity.class);
                intent2.putExtra("groupid", groupId);
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent2);

                AppUtils.logDebug("finish because no news in this group. go to news list.");
                finish();
                return;
            }

            announcementId = AppUtils.parseIntOrZero(annId);
        }

        // Opening an item cancels the fixed notification IDs for its kind: three for announcements
        // and one for calendar events. With no valid id the screen finishes.
        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (announcementId > 0) {
            mgr.cancel(-1593276697);
            mgr.cancel(1000600869);
            mgr.cancel(172722296);
        } else if (calendarEventId > 0) {
            mgr.cancel(-743454596);
        } else {
            AppUtils.logDebug("finish a");
            finish();
            return;
        }

        // Invalidates every in-flight reply captured under the previous value.
        loadSerial++;
        currentPosition = 0;

        // Photo
        photoAdapter = new NewsPagerAdapter(getSupportFragmentManager());

        photoPager = (ViewPager)findViewById(ViewIds.photoPager);
        // The pager is emptied and detached here. The new adapter is attached only when the bound
        // item has photos.
        photoPager.removeAllViews();
        photoPager.setAdapter(null);
        photoPager.setOnPageChangeListener(null);

        // Stays hidden until reloadData has finished binding, so a half-bound screen or a previous
        // item's content is not visible.
        findViewById(ViewIds.contentContainer).setVisibility(View.INVISIBLE);

        setAllTitleTexts("");
        scheduleReload();
        scrollToTop();
    }

    /**
     * The bullet indicator appears only with two or more photos. Example: 3 photos on the second
     * page pass (3, 1) to createBulletList.
     */
    public final void updateCountText() {
        if (photoNames != null && photoNames.size() > 1) {
            findViewById(ViewIds.photoIndicatorText).setVisibility(View.VISIBLE);
            ((TextView)findViewById(ViewIds.photoIndicatorText)).setText(UiHelper.createBulletList(photoNames.size(), currentPosition));
        } else {
            findViewById(ViewIds.photoIndicatorText).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() ==  ViewIds.likeButton) {
            toggleLike(true);

        } else if (view.getId() ==  ViewIds.newsListButton) {
            // The list button means nothing for a calendar event, which has no announcement.
            if (announcement == null)
                return;

            Intent intent = new Intent(activity, NewsListActivity.class);
            intent.putExtra("groupid", announcement.toGroupId);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Binds the general part of an announcement: sender, subject, date, content, link button,
     * inner web page, title bar, photos and PDF attachments. It needs announcement to be non-null,
     * and photoPager and photoAdapter from processIntent.
     */
    public final void bindAnnouncementView() {
        // PHOTO
        MyImageView photo = (MyImageView)findViewById(ViewIds.senderPhoto);
        photo.loading = false;

        // A sender id of -1 shows the system icon instead of a profile photo.
        if (announcement.byUserId == -1)
            photo.setupResourcePhoto(DrawableResIds.systemIcon);
        else
            photo.setupProfilePhoto(announcement.byUserId);

        showAssignedJob();

        // TOP BAR
        ((TextView)findViewById(ViewIds.senderNameText)).setText(announcement.sender.name);

        ((TextView)findViewById(ViewIds.subtitleText)).setText(announcement.extras.groupName);

        TextView subject = (TextView)findViewById(ViewIds.subjectText);
        subject.setText(announcement.label+announcement.title);

        // The label is coloured only when it is non-empty and its colour starts with "#" with at
        // least 7 characters, such as "#FF8800". A bad colour is printed and the label stays
        // uncoloured.
        if (announcement.label.length() > 0 && announcement.labelColor != null && announcement.labelColor.length() >= 7) {
            if (announcement.labelColor.startsWith("#")) {
                try {
                    int color = Color.parseColor(announcement.labelColor);
                    UiHelper.setForegroundColorSpan(subject, announcement.label, color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ((TextView)findViewById(ViewIds.dateText)).setText(activity.getString(StringRes.postedLabel)+": "+AppUtils.formatRelativeDateTime(activity, announcement.date));

        // PLAIN TEXT
        TextView textView = (TextView)findViewById(ViewIds.contentText);
        textView.setText(announcement.content);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
        // Empty content gets no padding or margin, so no blank box is left. Otherwise it gets 10dp
        // of padding and a 20dp bottom margin.
        if (announcement.content.length() > 0) {
            int padding = UiHelper.dpToPx(activity, 10);
            textView.setPadding(padding, padding, padding, padding);

            params.bottomMargin = UiHelper.dpToPx(activity, 20);

        } else {
            textView.setPadding(0, 0, 0, 0);
            params.bottomMargin = UiHelper.dpToPx(activity, 0);
        }
        textView.setLayoutParams(params);

        if (announcement.buttonTitle.length() > 0 && announcement.buttonUrl.length() > 0) {
            __show(ViewIds.actionLinkButton);
            __setText(ViewIds.actionLinkButton, announcement.buttonTitle);
            findViewById(ViewIds.actionLinkButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppUtils.openUrl(activity, announcement.buttonUrl);
                }
            });
        } else {
            __hide(ViewIds.actionLinkButton);
        }


        // The inner page needs both a URL and a positive height. The height is applied only when
        // the URL changes.
        if (announcement.innerWebviewUrl.length() > 0 && announcement.innerWebviewHeight > 0) {
            __show(ViewIds.innerWebView);

            if (webView == null) {
                webView = (AdvancedWebView)findViewById(ViewIds.innerWebView);
                webView.setBackgroundColor(0xffffffff);

                WebViewUtils.configureWebView(activity, webView, null, new WebViewUtils.NativePageCallback() {
                    @Override
                    public void onNativePageAction(String action) {
                        // The page can ask for a silent refresh by sending the "viewed_get"
                        // action.
                        if (action != null && action.equals("viewed_get")) {
                            sendAnnouncementRequest("", false, null);
                        }
                    }
                });
            }

            if (webUrl == null || !webUrl.equals(announcement.innerWebviewUrl)) {
                webView.loadUrl(AppUtils.prepareUrl(activity, announcement.innerWebviewUrl), true);
                webUrl = announcement.innerWebviewUrl;

                webView.getLayoutParams().height = announcement.innerWebviewHeight;
            }

        } else {
            __hide(ViewIds.innerWebView);
        }


        // Title Bar
        if (announcement.newsType.equals("notice")) {
            String typeLabel = (announcement.noticeToUserId == AppSettings.userId) ? getString(StringRes.noticeToYouTitle) : getString(StringRes.noticeToUserFormat, announcement.noticeToUserName);
            showTitleOnly(typeLabel);

        } else if (announcement.isFeedbackModule == 1) {
            String sub = getString(StringRes.statusLabel)+": "+announcement.statusLabel(activity, true);
            if (announcement.feedbackSeverity.length() > 0)
                sub += " , "+getString(StringRes.severityLabel)+": "+announcement.getSeverityText(activity);
            showTitleAndSubtitle(announcement.getTypeLabel(activity), sub);

        } else {
            showTitleOnly(announcement.getTypeLabel(activity));
        }

        // The previous item's photo list is dropped before the new one is parsed, since the pager
        // and fragments read it through the static field.
        photoNames = null; // must reset to null

        // Photo
        if (announcement.imagesFilename.length() > 0) {
            photoNames = AppUtils.splitByComma(announcement.imagesFilename);
            if (photoNames.size() > 0) {
                photoPager.setVisibility(View.VISIBLE);
                photoPager.getLayoutParams().height = photoHeight;
                photoPager.setAdapter(photoAdapter);
                photoPager.setOnPageChangeListener(onPageChangeListener);
            } else {
                photoPager.setVisibility(View.GONE);
            }
        } else {
            photoPager.setVisibility(View.GONE);
        }

        // PDF
        if (announcement.pdfFilename.length() > 0) {
            // Each PDF becomes a 70x50dp tile with a PDF icon. The file is fetched from the
            // announcement photo path and cached under an "npdf-" prefix by DownloadClickListener.
            ArrayList<String> pdfFilenames = AppUtils.splitByComma(announcement.pdfFilename);

            __show(ViewIds.attachmentsContainer);
            __setText(ViewIds.attachmentsTitleText, getString(StringRes.attachmentsLabel)+" ("+ pdfFilenames.size()+")");
            ((LinearLayout)findViewById(ViewIds.attachmentsList)).removeAllViews();

            for (String filename: pdfFilenames) {
                LinearLayout parentView = (LinearLayout)findViewById(ViewIds.attachmentsList);

                String url = activity.getString(StringRes.serverUrl)+"announcementphotos/"+filename;
                File file = new File(getCacheDir(), "npdf-"+filename);

                int imageWidth = UiHelper.dpToPx(activity, 70);
                int imageHeight = UiHelper.dpToPx(activity, 50);

                View v = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.thumbnailItem, parentView, false);
                v.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));

                MyImageView album = (MyImageView)v.findViewById(ViewIds.thumbnailImage);

                album.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                album.setupResourcePhoto(DrawableResIds.pdfIcon);

                album.setVisibility(View.VISIBLE);
                album.setOnClickListener(new DownloadClickListener(this, file, url));

                v.findViewById(ViewIds.thumbnailLabel).setVisibility(View.GONE);

                parentView.addView(v);
            }

        } else {
            ((LinearLayout)findViewById(ViewIds.attachmentsList)).removeAllViews();
            __hide(ViewIds.attachmentsContainer);
        }

        // Runs after photoNames is set, so the indicator matches the new list.
        updateCountText();
    }

    /**
     * The button tag is the state: null means not bound yet, "2" a request in flight, "1" liked
     * and "0" not liked. The count and colour change at once, before the server answers. callApi
     * false only flips the view, which is how a failed request is undone.
     */
    public final void toggleLike(boolean callApi) {
        ImageButton button = (ImageButton)findViewById(ViewIds.likeButton);
        if (button.getTag() == null) {
            // not yet bind at all
            return;
        }

        // A second tap while a request is in flight is ignored, so two requests never race.
        if (button.getTag().toString().equals("2")) // In progress
            return;

        // It was not 2. But now toggle for the view first
        boolean hasLiked = button.getTag().toString().equals("1");
        int finalLike;

        final int liked;
        if (hasLiked) {
            announcement.reserved--;
            finalLike = 0;

            UiHelper.setImageButtonGrayscale((ImageButton)findViewById(ViewIds.likeButton), true);
            if (announcement.reserved==0) {
                ((TextView)findViewById(ViewIds.likeCountText)).setText("");
            } else {
                ((TextView)findViewById(ViewIds.likeCountText)).setText(""+announcement.reserved);
            }
        } else {
            announcement.reserved++;
            finalLike = 1;

            UiHelper.setImageButtonGrayscale((ImageButton)findViewById(ViewIds.likeButton), false);
            ((TextView)findViewById(ViewIds.likeCountText)).setText(""+announcement.reserved);
        }

        if (!callApi)
            return;

        // Marks the request as in flight until the reply comes back.
        button.setTag(Integer.valueOf(2));

        liked = finalLike;

        String params = "like="+liked+"&annid="+announcementId;

        final int serial = loadSerial;
        final ImageButton likeButton = button;
        SyncApi.requestAsync(activity, "announcement/like-announcement.php", params, new ResponseListener() {
            public void onResponse(ApiResponse response) {
                if (NewsActivity.this.activity == null || loadSerial != serial)
                    return;

                // The reply's handling starts by setting the tag to the new state. On failure,
                // toggleLike(false) then reads that tag and reverses the view. Example: liking
                // sets tag 1, the failure toggles the count back down and greys the button, and
                // the tag ends at 0.
                likeButton.setTag((liked==0) ? Integer.valueOf(0) : Integer.valueOf(1));

                if (response.isSuccess()) {
                    updateLikeInfo(response.json);

                } else {
                    response.showToastError(activity);

                    toggleLike(false);

                    likeButton.setTag((liked==0) ? Integer.valueOf(1) : Integer.valueOf(0));
                }
            }
        });
    }

    /**
     * Applies like data from a reply: whether likes are enabled, the count, whether this user
     * liked the item, and who liked it. like_enabled defaults to 1 when absent.
     */
    public final void updateLikeInfo(JSONObject json) {
        if (announcement == null)
            return;

        try {
            boolean likeEnabled = (json.optInt("like_enabled", 1) != 0);
            if (!likeEnabled) {
                findViewById(ViewIds.likeButton).setVisibility(View.GONE);
                findViewById(ViewIds.likeCountText).setVisibility(View.GONE);
                return;
            }

            // getInt, getBoolean and getJSONArray throw when a key is missing. The catch then
            // stops here with the like views still hidden, since they are shown only at the end.
            announcement.reserved = json.getInt("likecount");
            __setText(ViewIds.likeCountText, announcement.reserved>0 ? (""+announcement.reserved) : "");

            // A liked item is coloured and tagged 1. Otherwise only the tag is set to 0, and the
            // grey state set by reloadData or toggleLike stays.
            if (json.getBoolean("liked")) {
                UiHelper.setImageButtonGrayscale((ImageButton)findViewById(ViewIds.likeButton), false);
                findViewById(ViewIds.likeButton).setTag(1);
            } else {
                findViewById(ViewIds.likeButton).setTag(0);
            }

            // selectedIds is rebuilt on each reply, and tapping the count shows those users with
            // the count in the title.
            JSONArray ids = json.getJSONArray("like_id_user");
            announcement.selectedIds = new ArrayList<>();
            if (ids.length() > 0) {
                for (int i=0; i<ids.length(); i++) {
                    announcement.selectedIds.add(ids.getInt(i));
                }
            }

            findViewById(ViewIds.likeCountText).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactDialogs.showUserList(activity, String.format(getString(StringRes.likedByFormat), "" + announcement.selectedIds.size()), announcement.selectedIds);
                }
            });

            findViewById(ViewIds.likeButton).setVisibility(View.VISIBLE);
            findViewById(ViewIds.likeCountText).setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // handleBackPressed returning false consumes the back press, so the activity stays open.
        if (!handleBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must exist before processIntent looks up the pager and other views.
        setContentView(ViewResIds.activityNews);

        setSideMenuEnabled(false, true);
        showTitle("");

        // Restores the target path after the activity is recreated, so a camera or gallery result
        // can still find where to write.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null)
            photoFile = new File(savedInstanceState.getString("photoFile"));

        processIntent(getIntent(), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved. The file itself stays on disk until onDestroy or the next pick.
        if (photoFile != null)
            outState.putString("photoFile", photoFile.getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any leftover summary photo when the screen is destroyed.
        if (photoFile != null && photoFile.exists())
            photoFile.delete();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Opening another item while this screen is on top reuses the instance and goes through
        // the same reset as a fresh start.
        processIntent(intent, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume is skipped because processIntent has just scheduled a full reload.
        // Later resumes refresh the badge and run a pending silent refresh once.
        if (resumeCount > 1) {
            updateUnreadCount();
            if (pendingReload) {
                pendingReload = false;
                sendAnnouncementRequest("", false, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick is first copied to a fixed temp file, then confirmed. The confirmed image
        // is compressed into photoFile, with 600 passed to compressImageToFile, before the remark
        // dialog opens.
        if (requestCode == REQUEST_GET_FILE_FROM_GALLERY && resultCode == RESULT_OK) {
            File tempFile = new File(AppUtils.tempDir+"tempgalleryphoto.jpg");

            copyActivityResultGalleryContentToTempFile(data, tempFile);
            if (tempFile.exists()) {
                AppUtils.confirmPhoto(activity, tempFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                    @Override
                    public void onFileReady(File file) {
                        UiHelper.compressImageToFile(file, photoFile, 600);

                        submitSummaryPhoto();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            } else {
                AppUtils.showToastFromResource(activity, StringRes.photoNotFoundToast);
            }

        } else if (requestCode == REQUEST_TAKE_PHOTO_CAMERA && resultCode == RESULT_OK) {
            AppUtils.confirmPhoto(activity, photoFile.getAbsolutePath(), new ConfirmPhotoActivity.PhotoSaveListener() {
                @Override
                public void onFileReady(File file) {
                    UiHelper.compressImageToFile(file, photoFile, 600);

                    submitSummaryPhoto();
                }
            }, new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }

    // Accessors for the feedback and download listener classes of this package.
    public static BaseActivity contextForAnnouncementLoad(NewsActivity self) {
        // Each of these static accessors returns the activity field of the given instance as it
        // is.
        return self.activity;
    }
    public static BaseActivity contextForDialogOwner(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForLikeDone(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForLikeError(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForLikeFeedback(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForLikeRetry(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForLikeUpdate(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForNotifyDone(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForPhotoDelete(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForPhotoLoad(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForRatingSource(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForStatusDialog(NewsActivity self) {
        return self.activity;
    }
    public static BaseActivity contextForSummaryError(NewsActivity self) {
        return self.activity;
    }
    public static Announcement getAnnouncement(NewsActivity self) {
        // Returns the current announcement, which is null while a calendar event is shown.
        return self.announcement;
    }
    public static void sendFeedbackWithDialog(NewsActivity self, String status, String extraData, Runnable onSendSuccess, boolean needConfirm) {
        // Delegates to sendFeedbackStatus, so extraData must already be URL-encoded and start with
        // "&".
        self.sendFeedbackStatus(status, extraData, onSendSuccess, needConfirm);
    }
}
