/*
 * Shows a dialog with sticker sets as a row of tab thumbnails and the chosen set's stickers as a
 * grid, read from the local sticker_set and sticker tables, and sends a chosen sticker through the
 * chat activity's controller. show() sizes the window, builds the tabs with loadStickers and calls
 * refreshStickers unless the controller's stickersRefreshed flag is set. refreshStickers syncs
 * both tables with the server, then calls loadStickers again. A tab click runs selectStickerSet,
 * which fills the grid, and a sticker click runs onStickerClick, which highlights on the first tap
 * and sends on the second. Sticker files sit under AppUtils.stickerFolder in one folder per set
 * md5, and paths built from database values are checked with isWithin before use.
 */
package com.leaf.app.chat;

import app.address.AppDatabase;
import app.model.ContextPanel;
import app.net.SyncApi;
import app.util.AppUtils;
import app.net.AppSettings;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.GifMovieView;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerDialog extends ContextPanel {
    public BaseChatActivity activity;
    /**
     * Md5 of the set whose stickers fill the grid, or empty when none is selected; set only in
     * selectStickerSet when the set has sticker rows, and cleared by loadStickers(true).
     */
    public String selectedMd5 = "";
    /**
     * Comma-joined sticker_setid list the tabs were last built from; loadStickers compares against
     * it to skip rebuilding unchanged tabs.
     */
    public String setListHash = "";
    /**
     * Stays 0 until the first loadStickers derives it from the window width; selectStickerSet
     * divides the sticker count by it.
     */
    public int columnCount;
    /**
     * Pixel sizes converted from dp: tab thumbnail, padding on each side of every item, and grid
     * cell size, which loadStickers may resize to fill the width.
     */
    public int thumbSize, padding, stickerSize;

    public StickerDialog(BaseChatActivity activity) {
        super(activity);
        this.activity = activity;

        thumbSize = UiHelper.dpToPx(activity, 50);
        padding = UiHelper.dpToPx(activity, 8);
        stickerSize = UiHelper.dpToPx(activity, 110);

        // Requested before setContentView, the order Android needs for window features; taps
        // outside the dialog don't close it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(ViewResIds.stickerDialog);
    }

    @Override
    public void show() {
        super.show();

        int w = UiHelper.dpToPx(activity, 20);
        // Passed to setDialogMargins as 20dp and 17.5% of the screen height; e.g. a 2000px tall
        // screen gives h = 2000 * 0.35 / 2 = 350.
        int h = (int) (UiHelper.getScreenHeight(activity) * 0.35 / 2f);

        UiHelper.setDialogMargins(activity, this, w, h);

        // Forced load, so the tabs are rebuilt from whatever the database holds now.
        loadStickers(true);

        // The server sync is skipped once refreshStickers has set the controller's flag after a
        // successful sync.
        if (!activity.controller.stickersRefreshed)
            this.refreshStickers();
    }

    public final void loadStickers(boolean forceRefresh) {
        int count = 0;

        String lastSetMd5 = AppUtils.getPreferences(activity).getString("last_sticker_set_md5", "");

        View s1Tab = null, defaultSelection = null;

        if (columnCount == 0) {
            float screenWidth = getWindow().getAttributes().width;

            // Fit as many columns as the dialog width allows, then spread the remaining width over them
            columnCount = Math.round(screenWidth / (stickerSize + padding + padding));

            // E.g. window width 1000px, stickerSize 330px and padding 24px: 1000 / 378 rounds to 3
            // columns, then stickerSize becomes round(333.3 - 48) = 285.
            stickerSize = Math.round((screenWidth / columnCount) - padding - padding);
        }

        LinearLayout stickerSetContainer = (LinearLayout) findViewById(ViewIds.stickerSetContainer);

        // A forced load forgets the selection and clears the hash the check below compares
        // against, and empties both the tab row and the grid.
        if (forceRefresh) {
            selectedMd5 = "";
            setListHash = "";
            stickerSetContainer.removeAllViews();
            ((LinearLayout) findViewById(ViewIds.stickerContainer)).removeAllViews();
        }

        BaseDatabase db = AppDatabase.getInstance(activity);

        try {
            db.beginTransaction(false);

            // The for header only opens the cursor; the body runs once and leaves through the
            // break at its end.
            for (Cursor c = db.rawQuery("SELECT * FROM sticker_set"); ; ) {
                if (c.getCount() > 0) {
                    ArrayList<String> setids = new ArrayList<String>();

                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        setids.add("" + c.getInt(c.getColumnIndex("sticker_setid")));
                    }

                    // Same set ids in the same order as the last build keep tabs and selection as
                    // they are; the return also skips the loading indicator, default click and
                    // dismiss steps below, while the finally block still ends the transaction.
                    if (setListHash != null && AppUtils.joinWithComma(setids).equals(setListHash)) {
                        c.close();
                        return;
                    }

                    stickerSetContainer.removeAllViews();

                    setListHash = AppUtils.joinWithComma(setids);

                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        int setid = c.getInt(c.getColumnIndex("sticker_setid"));
                        final String md5 = c.getString(c.getColumnIndex("md5"));

                        Cursor c2 = db.rawQuery("SELECT * FROM sticker WHERE sticker_setid = " + setid);

                        if (c2.getCount() > 0) {
                            // Download URL carries the user and session ids and the set md5; the
                            // sticker filename is appended.
                            String stickerUrlPrefix = activity.getString(StringRes.baseUrl)
                                    + "sticker/get-sticker.php?userid=" + AppSettings.userId + "&sessionid=" + AppSettings.sessionId
                                    + "&set=" + md5 + "&sticker=";

                            final File stickerRoot = new File(AppUtils.stickerFolder + md5 + "/");

                            // The set's first sticker row becomes its tab icon.
                            c2.moveToFirst();
                            String stickerFilename = c2.getString(c2.getColumnIndex("filename"));

                            File stickerFile = new File(stickerRoot, stickerFilename);
                            // Drops the set if its md5 or filename would resolve outside the
                            // sticker folder, e.g. a name with "..", closing c2 here because
                            // continue jumps past the close below.
                            if (!isWithin(new File(AppUtils.stickerFolder), stickerRoot) || !isWithin(stickerRoot, stickerFile)) {
                                c2.close();
                                continue;
                            }

                            String stickerUrl = stickerUrlPrefix + stickerFilename;

                            MyImageView imgSticker = new MyImageView(activity);
                            // The placeholder is shown only while the file is not on disk yet;
                            // setUrlFileWithSize is given stickerFile as its target.
                            if (!stickerFile.exists())
                                imgSticker.setImageBitmap(UiHelper.decodeResource(activity.getResources(), DrawableResIds.stickerSetPlaceholder, thumbSize / 2, thumbSize / 2));
                            imgSticker.setUrlFileWithSize(stickerUrl, DrawableResIds.stickerSetPlaceholder, stickerFile, thumbSize, thumbSize);

                            imgSticker.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                            imgSticker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imgSticker.setAdjustViewBounds(true);

                            imgSticker.setPadding(padding, padding, padding, padding);
                            // selectStickerSet finds the tabs by this tag to clear their
                            // highlight.
                            imgSticker.setTag("tabtitle");

                            stickerSetContainer.addView(imgSticker);

                            imgSticker.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectStickerSet(v, md5);
                                }
                            });

                            // The first tab built is the fallback selection.
                            if (s1Tab == null) {
                                s1Tab = imgSticker;
                            }

                            // Prefers the tab of the set remembered from the last selection.
                            if (defaultSelection == null && lastSetMd5.length() > 0 && lastSetMd5.equals(md5)) {
                                defaultSelection = imgSticker;
                            }

                            // Counts tabs actually added, not set rows.
                            count++;
                        }

                        c2.close();
                    }
                }
                c.close();
                break;
            }
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // No tab was built: show the loading indicator, which refreshStickers hides when its
        // response arrives.
        if (count == 0)
            findViewById(ViewIds.loadingIndicator).setVisibility(View.VISIBLE);

        if (defaultSelection == null) {
            defaultSelection = s1Tab;
        }

        // The click runs selectStickerSet, which fills the grid and sets selectedMd5.
        if (defaultSelection != null)
            defaultSelection.performClick();

        // A non-forced load that ends with nothing selected closes the dialog, e.g. a sync that
        // leaves no sets when none was selected before.
        if (!forceRefresh && selectedMd5.length() == 0)
            dismiss();
    }

    public final void selectStickerSet(View v, final String md5) {
        // Tapping the current tab only re-whitens it and keeps the grid.
        if (md5.equals(selectedMd5)) {
            v.setBackgroundColor(Color.WHITE);
            return;
        }

        // Read back by loadStickers to pick the default tab next time.
        AppUtils.getPreferences(activity).edit().putString("last_sticker_set_md5", md5).apply();

        ArrayList<View> tabs = UiHelper.findViewsByTag((LinearLayout) findViewById(ViewIds.stickerSetContainer), "tabtitle");
        if (tabs.size() > 0) {
            for (View view : tabs) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        v.setBackgroundColor(Color.WHITE);

        LinearLayout stickerContainer = (LinearLayout) findViewById(ViewIds.stickerContainer);
        stickerContainer.removeAllViews();

        MyScrollView scrollView = (MyScrollView) findViewById(ViewIds.scrollView);
        // Out-of-view images are hidden and the scroll view's images reset before the new image
        // views attach to it below.
        scrollView.setHideNonVisibleImages(true);
        scrollView.resetImages();

        BaseDatabase db = AppDatabase.getInstance(activity);
        try {
            db.beginTransaction(false);

            // The md5 sits inside a SQL string literal, so its quotes are escaped.
            Cursor c = db.rawQuery("SELECT s.* FROM sticker s, sticker_set st WHERE s.sticker_setid = st.sticker_setid AND st.md5 = '" + BaseDatabase.escapeQuotes(md5) + "'");
            if (c.getCount() > 0) {
                // A set with no sticker rows leaves selectedMd5 unchanged over an empty grid.
                selectedMd5 = md5;

                // E.g. 7 stickers in 3 columns: ceil(2.33) = 3 rows, the last holding one sticker.
                int rowCount = (int) Math.ceil((float) c.getCount() / columnCount);

                for (int i = 0; i < rowCount; i++) {
                    LinearLayout ll = new LinearLayout(activity);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    stickerContainer.addView(ll);
                }

                String stickerUrlPrefix = activity.getString(StringRes.baseUrl)
                        + "sticker/get-sticker.php?userid=" + AppSettings.userId + "&sessionid=" + AppSettings.sessionId
                        + "&set=" + selectedMd5 + "&sticker=";

                File stickerRoot = new File(AppUtils.stickerFolder + selectedMd5 + "/");

                // Row and column of the next free cell.
                int r = 0, c_ = 0;
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    String stickerFilename = c.getString(c.getColumnIndex("filename"));

                    final String stickerUrl = stickerUrlPrefix + stickerFilename;

                    LinearLayout ll = (LinearLayout) stickerContainer.getChildAt(r);

                    // Guards against a row index past the rows created above.
                    if (ll != null) {
                        final File stickerFile = new File(stickerRoot, stickerFilename);

                        // A sticker outside the folder is skipped before c_ moves on, so it takes
                        // no cell.
                        if (!isWithin(new File(AppUtils.stickerFolder), stickerRoot) || !isWithin(stickerRoot, stickerFile))
                            continue;

                        // GIFs play in a GifMovieView; other files load into a MyImageView tied to
                        // the scroll view.
                        if (stickerFilename.endsWith(".gif")) {
                            GifMovieView gifMovie = new GifMovieView(activity);
                            gifMovie.setLayoutParams(new LinearLayout.LayoutParams(stickerSize, stickerSize));

                            gifMovie.setPadding(padding, padding, padding, padding);
                            gifMovie.loadFile(activity, stickerFile, stickerUrl);

                            gifMovie.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onStickerClick(v, stickerFile);
                                }
                            });

                            ll.addView(gifMovie);

                        } else {
                            MyImageView img = new MyImageView(activity);
                            img.setLayoutParams(new LinearLayout.LayoutParams(stickerSize, stickerSize));

                            img.setPadding(padding, padding, padding, padding);
                            img.attachToScroll(scrollView);
                            if (!stickerFile.exists())
                                img.setImageBitmap(UiHelper.decodeResource(activity.getResources(), DrawableResIds.stickerPlaceholder, thumbSize / 2, thumbSize / 2));
                            img.setUrlFileWithSize(stickerUrl, DrawableResIds.stickerPlaceholder, stickerFile, stickerSize, stickerSize);

                            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            img.setAdjustViewBounds(true);

                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onStickerClick(v, stickerFile);
                                }
                            });

                            ll.addView(img);
                        }

                        c_++;

                        // Wraps to the next row once the row holds columnCount items.
                        if (c_ >= columnCount) {
                            r++;
                            c_ = 0;
                        }
                    }
                }
            }
            c.close();

            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final void onStickerClick(View v, File file) {
        // Taps do nothing until the sticker file is on disk.
        if (file == null || !file.exists())
            return;

        LinearLayout stickerContainer = ((LinearLayout) findViewById(ViewIds.stickerContainer));

        // Two-tap flow: an untagged view is highlighted and tagged; tapping a tagged view sends
        // it.
        if (v.getTag() == null) {
            // Clears the highlight and tag on the views findViewsByTag returns for "1".
            ArrayList<View> stickers = UiHelper.findViewsByTag(stickerContainer, "1");
            if (stickers.size() > 0) {
                for (View v2 : stickers) {
                    v2.setBackgroundColor(Color.TRANSPARENT);
                    v2.setTag(null);
                }
            }

            v.setBackgroundColor(activity.getResources().getColor(AppColors.stickerSelected));
            v.setTag(1);
        } else {
            // Sends only the file name and the selected set md5, then closes the dialog.
            activity.controller.sendSticker(file.getName(), selectedMd5);

            dismiss();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test, and the added separator
     * stops a sibling folder matching: with base /s/stickers, /s/stickers2/a fails the test for
     * "/s/stickers/". The base path itself is not counted as within.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // A path that can't be resolved counts as outside.
            return false;
        }
    }

    public final void refreshStickers() {
        // Requests with no parameters; the response is handled in the listener below.
        SyncApi.requestAsync(activity, "sticker/refresh-stickers.php", null, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse resp) {
                if (activity == null)
                    return;

                // Hidden on every response, success or failure.
                findViewById(ViewIds.loadingIndicator).setVisibility(View.GONE);

                boolean changed = false;

                if (resp.isSuccess()) {
                    BaseDatabase db = AppDatabase.getInstance(activity);
                    try {
                        // All table writes share one write transaction, and an exception skips
                        // markTransactionSuccessful before endTransaction.
                        db.beginWrite();

                        JSONObject data = resp.json;

                        ArrayList<String> setids = new ArrayList<String>();

                        // Each "set" entry needs setid, md5, name, desc and groupid; a missing key
                        // throws into the catch below.
                        JSONArray sets = data.getJSONArray("set");
                        for (int i = 0; i < sets.length(); i++) {
                            JSONObject set = sets.getJSONObject(i);
                            setids.add("" + set.getInt("setid"));
                            // REPLACE rewrites an existing set row with the server's values.
                            db.execSql("INSERT OR REPLACE INTO sticker_set (sticker_setid, md5, name, desc, groupid) VALUES "
                                    + "(" + set.getInt("setid") + ", '" + BaseDatabase.escapeQuotes(set.getString("md5")) + "', '"
                                    + BaseDatabase.escapeQuotes(set.getString("name")) + "', '"
                                    + BaseDatabase.escapeQuotes(set.getString("desc")) + "', " + set.getInt("groupid") + ")");
                        }

                        JSONArray stickers = data.getJSONArray("sticker");
                        for (int i = 0; i < stickers.length(); i++) {
                            JSONObject sticker = stickers.getJSONObject(i);
                            // IGNORE keeps any existing row that would conflict; stickers are
                            // keyed to sets by setid.
                            db.execSql("INSERT OR IGNORE INTO sticker (stickerid, sticker_setid, filename, ord) VALUES "
                                    + "(" + sticker.getInt("stickerid") + ", " + sticker.getInt("setid") + ", '"
                                    + BaseDatabase.escapeQuotes(sticker.getString("filename")) + "', " + sticker.getInt("ord") + ")");
                        }

                        // An empty set list wipes both tables, and counts as a change only if a
                        // set was selected.
                        if (setids.size() == 0) {
                            db.execSql("DELETE FROM sticker_set");
                            db.execSql("DELETE FROM sticker");
                            if (selectedMd5.length() > 0) {
                                changed = true;
                            }
                        } else {
                            // Sets missing from the response are removed with their stickers and
                            // their download folder.
                            Cursor c = db.rawQuery("SELECT * FROM sticker_set WHERE NOT sticker_setid IN (" + AppUtils.joinWithComma(setids) + ")");
                            if (c.getCount() > 0) {
                                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                                    // Removing the selected set means the grid must be rebuilt.
                                    if (selectedMd5.equals(c.getString(c.getColumnIndex("md5"))))
                                        changed = true;

                                    int setId = c.getInt(c.getColumnIndex("sticker_setid"));
                                    db.execSql("DELETE FROM sticker_set WHERE sticker_setid = " + setId);
                                    db.execSql("DELETE FROM sticker WHERE sticker_setid = " + setId);

                                    String md5 = c.getString(c.getColumnIndex("md5"));
                                    File setDir = new File(AppUtils.stickerFolder + md5);
                                    // The folder is deleted only if it resolves inside the sticker
                                    // folder.
                                    if (isWithin(new File(AppUtils.stickerFolder), setDir))
                                        AppUtils.deleteDirectory(setDir);
                                }
                            }
                            c.close();
                        }

                        db.markTransactionSuccessful();

                        // Stops show() from syncing again.
                        activity.controller.stickersRefreshed = true;
                    } catch (Exception e) {
                        // Any failure while parsing or writing shows a sync error toast.
                        AppUtils.showToastFromResource(activity, StringRes.syncError);
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                    // Followed by the forced load further down, so a change reloads twice,
                    // non-forced first.
                    if (changed)
                        loadStickers(false);

                } else
                    resp.showToastError(activity);

                // Runs on every response: after a change the tabs are rebuilt from scratch;
                // otherwise the non-forced load returns early if the set ids match the tabs on
                // screen.
                if (changed)
                    loadStickers(true);
                else
                    loadStickers(false);
            }
        });
    }
}
