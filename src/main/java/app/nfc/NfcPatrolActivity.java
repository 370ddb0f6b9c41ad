/*
 * Runs NFC checkpoint patrols for one group at a time, for the current date. A repeating sync
 * posts today's date and the local tag list to the server, then saves the returned tags and routes
 * into local tables. refreshUI draws either today's route list or one route's checkpoints from
 * those tables, and it picks the single checkpoint that is waiting for this user's scan. A scan
 * arrives through foreground dispatch and passes through handleNfcIntent and onNfcTagDetected to
 * submitCheckpointTouch; starting a route and skipping a checkpoint use the same server endpoint.
 * When the server cannot be reached, starts and touches are queued in offline_nfc_touch_v2,
 * attached to the next request and deleted once the server confirms them. mainSyncRunning and
 * pendingAction keep two requests from sending the same queued rows at once.
 */
package app.nfc;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.GroupInfo;
import app.model.NfcTag;
import app.model.PatrolCheckpoint;
import app.model.PatrolRouteLocal;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public fields hold the state shared between lifecycle calls, UI click handlers and the
 * response callbacks of the three request paths. Most of them are read again by refreshUI on each
 * redraw.
 */
public class NfcPatrolActivity extends BaseActivity {

    /**
     * Holds one snapshot of the offline queue that goes with a single request: the JSON goes into
     * the offline_touches parameter, and the ids are used afterwards to delete exactly the rows
     * that were sent.
     */
    public class OfflineTouchBatch {
        /**
         * Local primary keys of the queued rows read by loadOfflineTouches, joined into the DELETE
         * ... IN list after the server confirms them.
         */
        public ArrayList<Integer> touchIds;
        /**
         * One JSON object per queued row, URL-encoded as a whole array into offline_touches.
         */
        public JSONArray offlineTouches;

        public OfflineTouchBatch() {
            touchIds = new ArrayList<>();
            offlineTouches = new JSONArray();
        }
    }

    /**
     * Null on devices without NFC hardware; every use checks for null, and checkNfcAvailability
     * shows the "not available" panel in that case.
     */
    public NfcAdapter nfcAdapter;
    /**
     * The route shown in the single-route view. Click handlers and each single-route redraw
     * refresh it from the database, and submitCheckpointTouch returns at once while it is null.
     */
    public PatrolRouteLocal currentRoute;
    /**
     * Set from the offline flag of every sync response; route and checkpoint statuses are built
     * with it, and showOfflineStatus shows the offline label only while it is true.
     */
    public boolean noInternet = false;
    /**
     * 0 means no group is chosen yet; syncPatrol, onGroupSelected and refreshUI all stop early on
     * 0.
     */
    public int currentIdGroup = 0;
    /**
     * One-shot flag: onGroupSelected sets it so that the next syncPatrol shows the loading
     * indicator, and syncPatrol clears it at once.
     */
    public boolean syncRequested = false;
    /**
     * After the first successful current-group sync, this makes sure that one extra sync for all
     * other groups runs only once per activity instance.
     */
    public boolean initialSyncDone = false;
    /**
     * True while a request carries queued offline rows; showOfflineStatus appends a "syncing"
     * marker to the label while it is set.
     */
    public boolean offlineSyncing = false;
    /**
     * True only while a syncPatrol request that carries offline rows is in flight; start and touch
     * requests check it so that they do not send the same rows a second time.
     */
    public boolean mainSyncRunning = false;
    /**
     * At most one deferred start or touch call. syncPatrol's response handler clears it and runs
     * it; a newer deferral replaces an older one.
     */
    public Runnable pendingAction = null;

    /* for checkpoint patrol */
    public Calendar patrolDate;
    /**
     * Empty means the list of today's routes is shown; otherwise it holds the local id of the
     * route shown in the single-route view. onBackPressed clears it to return to the list.
     */
    public String singleJobId = "";
    /**
     * -1 means no checkpoint is waiting for the current user. refreshUI resets and recomputes
     * this together with waitingCheckpoint.
     */
    public int waitingCheckpointIndex = -1;
    public PatrolCheckpoint waitingCheckpoint = null;

    /**
     * Routes scans to this activity while it is in the foreground. The PendingIntent targets the
     * same activity class with SINGLE_TOP, so a scan is delivered to onNewIntent of the running
     * instance instead of opening a new one. Android only accepts this call from a resumed
     * activity, which is why onResume calls it and onPause undoes it.
     */
    public static void enableNfcForegroundDispatch(Activity activity, NfcAdapter nfcAdapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        // The first filter catches NDEF tags with a text/plain payload. The second catches
        // tech-discovered tags and is narrowed by techList below.
        IntentFilter[] intentFiltersArray = new IntentFilter[2];
        intentFiltersArray[0] = new IntentFilter();
        intentFiltersArray[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intentFiltersArray[0].addCategory(Intent.CATEGORY_DEFAULT);
        // The MIME type is a fixed literal, so the checked exception is caught and ignored.
        try {
            intentFiltersArray[0].addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }
        intentFiltersArray[1] = new IntentFilter();
        intentFiltersArray[1].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        // Android matches a tag against techList when the tag supports every technology in at
        // least one of the inner arrays, so a tag must be, for example, both NfcA and Ndef.
        String[][] techList = new String[][]{
                new String[]{NdefFormatable.class.getName(), MifareUltralight.class.getName()},
                new String[]{NfcA.class.getName(), Ndef.class.getName()},
                new String[]{NfcB.class.getName(), Ndef.class.getName()},
        };
        nfcAdapter.enableForegroundDispatch(activity, mPendingIntent, intentFiltersArray, techList);
    }

    /**
     * Two start paths. Without an id_group extra, the picker opens first and the launch intent is
     * handled only after a group is chosen. With the extra, the group is used straight away. In
     * both cases a tag found in the launch intent is matched against a known group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_nfc_patrol);

        // Returns null when the device has no NFC; everything below copes with a null adapter.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // The offline status label stays hidden until a sync response lets showOfflineStatus
        // decide.
        __hide(ViewIds.nfcStatusLabel);
        scheduleReload();

        setSideMenuEnabled(false, true);
        setTitleResWithSubtitle(StringRes.nfcPatrolTitle, getString(StringRes.nfcPatrolSubtitle));
        // The secondary button reopens the group picker without any follow-up action; picking a
        // group still triggers a sync and updates the title through onGroupSelected.
        showSecondaryButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadGroupThenRun(null);
            }
        });

        /* check from launch intent if we have provided id_group */
        currentIdGroup = getIntent().getIntExtra("id_group", 0);
        if (currentIdGroup == 0) {

            // Called with currentIdGroup still 0, so it only hides the route sections until a
            // group is picked.
            refreshUI();

            // The launch intent may carry a scanned tag; it is processed only after the picker
            // returns, because tag lookup compares the tag's group with currentIdGroup.
            loadGroupThenRun(new Runnable() {
                @Override
                public void run() {
                    handleNfcIntent(getIntent());
                }
            });

        } else {

            // Starts the first sync and sets the title before refreshUI draws whatever routes are
            // already stored locally for this group.
            onGroupSelected();
            refreshUI();

            handleNfcIntent(getIntent());
        }
    }

    /**
     * Shows the "patrol by name" field only when the setting nfcPatrolCanChangeByName is 1. The
     * field is prefilled with the saved name, or with legalName when no name has been saved.
     */
    @Override
    public void reloadData() {

        /* show/hide field where user can select patrol by another name */
        final TextView nfcPatrolByName = findViewById(ViewIds.nfcPatrolByName);
        if (AppSettings.nfcPatrolCanChangeByName == 1) {
            findViewById(ViewIds.nfcPatrolByNameCaption).setVisibility(View.VISIBLE);

            nfcPatrolByName.setText(AppSettings.nfcPatrolPersonName.length() == 0 ? AppSettings.legalName : AppSettings.nfcPatrolPersonName);
            nfcPatrolByName.setHint(getString(StringRes.patrolByNameHint));
            // Every edit is written straight into AppSettings and the settings table;
            // startPatrolRoute and submitCheckpointTouch then append the value as patrol_by_name
            // when it is not empty.
            nfcPatrolByName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    AppSettings.nfcPatrolPersonName = s.toString();
                    AppDatabase.updateSetting(activity, "nfc_patrol_person_name", AppSettings.nfcPatrolPersonName);
                }
            });

        } else {
            nfcPatrolByName.setVisibility(View.GONE);
            findViewById(ViewIds.nfcPatrolByNameCaption).setVisibility(View.GONE);
        }
    }

    /**
     * Foreground dispatch must be disabled before super.onPause, as Android requires, and the
     * pending periodic sync is cancelled so that no syncs run while the screen is hidden.
     */
    @Override
    public void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();

        handler.removeCallbacks(periodicSyncTask);
    }

    /**
     * Runs one sync at once, which reschedules itself from its response, and turns foreground
     * dispatch back on.
     */
    @Override
    public void onResume() {
        super.onResume();

        // With currentIdGroup 0, syncPatrol returns early and nothing is scheduled; the periodic
        // cycle begins only once a group is chosen.
        periodicSyncTask.run();

        // On later resumes, the NFC panels are checked again because the user may have switched
        // NFC on through the settings screen opened by the setup button.
        if (resumeCount > 1) {
            /* re-check nfc state */
            checkNfcAvailability();
        }

        if (nfcAdapter != null) {
            enableNfcForegroundDispatch(this, nfcAdapter);
        }
    }

    /**
     * Because of SINGLE_TOP dispatch, every later scan arrives here. The new intent is passed in
     * directly, since getIntent still returns the launch intent.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onNewIntent(Intent intent) {
        AppUtils.logDebug("PatrolV2: nfc new intent!");
        handleNfcIntent(intent);
    }

    /**
     * In the single-route view, Back returns to today's list by clearing the route state that
     * refreshUI uses to choose its branch; only the list view closes the activity. refreshUI also
     * calls this when the selected route no longer exists locally.
     */
    @Override
    public void onBackPressed() {
        if (singleJobId != null && singleJobId.length() > 0) {
            singleJobId = "";
            currentRoute = null;
            patrolDate = null;
            refreshUI();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the group picker with the current group preselected. Once a group is picked, the
     * chosen group is stored and synced, and then the optional follow-up runs; onCreate uses this
     * to handle the launch intent only after the group is known.
     */
    public final void loadGroupThenRun(final Runnable runAfterSelect) {
        ContactDialogs.showGroupPickerFull(activity, currentIdGroup, null, false, false, "nfc_patrol_v2", true, false, new ContactDialogs.GroupSelectListener() {
            @Override
            public void onGroupPicked(int selectedIdGroup) {
                currentIdGroup = selectedIdGroup;

                onGroupSelected();

                if (runAfterSelect != null) {
                    runAfterSelect.run();
                }
            }
        }, false);
    }

    /**
     * Starts a sync for a newly chosen group and shows the group's name as the title.
     * syncRequested makes this first sync show the loading indicator.
     */
    public final void onGroupSelected() {
        if (currentIdGroup == 0) {
            return;
        }
        AppUtils.logDebug("PatrolV2: onSelectedGroup() currentIdGroup=" + currentIdGroup);
        syncRequested = true;
        periodicSyncTask.run();

        setTitleText(AppDatabase.getGroupNameById(activity, currentIdGroup));
    }

    /**
     * The repeating sync. It covers only the current group and shows no loader unless
     * syncRequested is set; syncPatrol's response handler posts it again after the delay the
     * server gives.
     */
    public Runnable periodicSyncTask = new Runnable() {
        @Override
        public void run() {
            syncPatrol(true, false);
        }
    };

    /**
     * Sends one sync-patrol request. With currentGroupOnly, it sends the current group's date, tag
     * list and queued offline rows, and the reply replaces that group's routes. Otherwise it sends
     * except_id_group, and the reply replaces the routes of all other groups. The response handler
     * saves the data, clears mainSyncRunning, runs any deferred action and schedules the next
     * sync.
     */
    public void syncPatrol(boolean currentGroupOnly, boolean showLoading) {
        // Captured so that the response is saved under the group that was requested, even if the
        // user switches group before the reply arrives.
        final int groupId = currentIdGroup; //keep this so we can recall later
        if (groupId == 0) {
            return;
        }

        AppUtils.logDebug("PatrolV2: syncPatrol()");

        // syncRequested is used up here, so only the first sync after a group change shows the
        // loader unless the caller asks for one.
        boolean showLoadingIndicator = syncRequested || showLoading;
        syncRequested = false;
        if (showLoadingIndicator) {
            __showLoadingIndicator(false);
        }

        final String params;
        final Calendar now = Calendar.getInstance();

        // Calendar months start at 0, so the month is sent plus one: a date in March sends
        // month=3. last_nfc_tag_sync is the marker the server returned after the last successful
        // tag save.
        params = "year=" + now.get(Calendar.YEAR) + "&month=" + (now.get(Calendar.MONTH) + 1) + "&day=" + now.get(Calendar.DAY_OF_MONTH)
                + "&last_nfc_tag_sync=" + AppSettings.lastNfcTagSync;

        final OfflineTouchBatch offlineTouchBatch;
        // Only current-group syncs load the offline queue, so the chained sync for other groups
        // never sends queued rows.
        if (currentGroupOnly) {
            offlineTouchBatch = loadOfflineTouches();
        } else {
            offlineTouchBatch = null;
        }

        // True only when there is at least one queued row to send; an empty queue leaves the
        // offline label without a syncing marker.
        offlineSyncing = (offlineTouchBatch != null && offlineTouchBatch.offlineTouches.length() > 0) ? true : false;
        if (offlineSyncing) {
            showOfflineStatus();
        }

        // Marks that this request now carries the queued rows; start and touch calls made before
        // the response arrives park themselves in pendingAction instead of sending the rows again.
        mainSyncRunning = offlineSyncing;

        final String paramsWithOfflineRecord;
        if (offlineTouchBatch != null && offlineTouchBatch.offlineTouches.length() > 0) {
            paramsWithOfflineRecord = params + "&offline_touches=" + AppUtils.urlEncode(offlineTouchBatch.offlineTouches.toString());
        } else {
            paramsWithOfflineRecord = params;
        }

        /* are we loading the nfc tags for current_id_group only? */
        String finalParams;
        // For the current group, the request also lists the tag ids already stored locally, as a
        // comma list such as 3,7,12; the other-group sync sends except_id_group instead.
        if (currentGroupOnly) {
            finalParams = paramsWithOfflineRecord + "&id_group=" + groupId;

            //add id_tags currently in local db
            String idTagsInThisGroup = "";
            BaseDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(true);

                // GROUP_CONCAT always returns one row, holding NULL when the group has no tags,
                // and that NULL becomes an empty id_tags value.
                Cursor cursor = db.rawQuery("SELECT GROUP_CONCAT(id_tag) FROM nfc_tag WHERE id_group = " + currentIdGroup);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    idTagsInThisGroup = cursor.isNull(0) ? "" : cursor.getString(0);
                }
                cursor.close();

                db.markTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            finalParams = finalParams + "&id_tags=" + idTagsInThisGroup;
        } else {
            finalParams = paramsWithOfflineRecord + "&except_id_group=" + groupId;
        }

        AppUtils.logDebug("params=" + finalParams);

        final boolean finalShowLoadingIndicator = showLoadingIndicator;
        // Everything below runs when the reply arrives. It saves the tags and routes, deletes the
        // confirmed offline rows, releases any deferred action, and always schedules the next
        // sync, with the delay depending on the outcome.
        SyncApi.requestAsyncInternal(activity, "nfc/sync-patrol.php", finalParams, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // Once the activity reference is null or finished is set, the reply is dropped. No
                // further sync is scheduled, so the cycle stops.
                if (activity == null || finished) {
                    return;
                }

                // noInternet follows every response. refreshUI and showOfflineStatus read it to
                // render offline state.
                noInternet = response.offline;

                /* update nfc/patrol offline flag */
                offlineSyncing = false;

                // Default gap of 60000 ms between syncs. A successful reply may replace it with
                // sync_interval_ms, and an offline reply cuts it to 10000 ms.
                int nextSyncDelay = 60000;
                if (response.isSuccess()) {
                    AppUtils.logDebug("PatrolV2: sync-patrol.php (sync) OK");

                    /* new next sync time */
                    nextSyncDelay = response.json.optInt("sync_interval_ms", 60000);

                    /* process issue tags */
                    AppSettings.nfcPatrolTagProblems = response.json.optString("nfc_patrol_tag_problems");
                    // The tag-problem list is stored as a JSON object string of reason keys and
                    // labels. showSkipDialog parses it, and an empty value hides the skip button
                    // in refreshUI.
                    AppDatabase.updateSetting(activity, "nfc_patrol_tag_problems", AppSettings.nfcPatrolTagProblems);

                    /* save nfc tags & routes */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    // Tags and routes are written in one transaction. When applyNfcTags reports
                    // failure or anything throws, saveTagsSuccess ends false and the tag sync
                    // marker is not moved forward.
                    boolean saveTagsSuccess = false;
                    try {
                        db.beginTransaction(true);
                        // With a route_index_only value other than -1, saveRoutesLocal replaces
                        // only that one route; with -1, it replaces all routes for the scope of
                        // this sync.
                        saveTagsSuccess = SyncApi.applyNfcTags(activity, response, db);

                        /* save routes */
                        saveRoutesLocal(response.json.optJSONArray("routes"), currentGroupOnly, response.json.optInt("route_index_only", -1), groupId, db);

                        // Only reached when nothing above threw; otherwise endTransaction in the
                        // finally block ends the transaction without this mark.
                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                        saveTagsSuccess = false;
                    } finally {
                        db.endTransaction();
                    }

                    /* use this in next gettag request */
                    if (saveTagsSuccess) {
                        // The marker moves forward only after the tags are stored, so a failed
                        // save makes the next sync ask for the same changes again.
                        AppSettings.lastNfcTagSync = response.json.optLong("last_nfc_tag_sync", 0);
                        AppDatabase.updateSetting(activity, "last_nfc_tag_sync", "" + AppSettings.lastNfcTagSync);
                    }

                    // The other-group sync does not redraw, because refreshUI shows only the
                    // current group.
                    if (currentGroupOnly) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshUI();
                            }
                        });
                    }

                    //do secondary sync (other group)
                    if (!initialSyncDone) {
                        // The flag is set before the recursive call, so the nested reply cannot
                        // chain again. That nested sync sends except_id_group and no offline rows.
                        initialSyncDone = true;
                        syncPatrol(false, false);
                    }

                } else {
                    // Status -2 leads to an access-denied dialog, and confirming it closes the
                    // activity.
                    if (response.hasStatus(-2)) {
                        UiHelper.showMessageBoxResCancelable(activity, StringRes.errorTitle, StringRes.accessDeniedMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false);
                    } else if (response.offline) {
                        // With no connection, the next sync is tried after 10 seconds, and the
                        // current group is redrawn so that its statuses reflect noInternet.
                        nextSyncDelay = 10000;
                        noInternet = true;
                        response.showToastError(activity);

                        if (currentGroupOnly) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }
                    } else {
                        // Any other failure keeps the 60000 ms default and shows the server's
                        // error dialog.
                        response.showErrorDialog(activity);
                    }
                }

                /* extra processing */
                if (response.json != null && response.json.optInt("saved_offline_history") == 1 && offlineTouchBatch != null && offlineTouchBatch.touchIds.size() > 0) {
                    /* delete submitted offline touch history records */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    // Rows are deleted only when the server sets saved_offline_history to 1. The
                    // ids come from the batch read before the request, so rows queued while the
                    // request was in flight stay for the next request.
                    try {
                        db.beginTransaction(true);
                        db.execSql("DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + AppUtils.joinList(offlineTouchBatch.touchIds, ", ") + ")");
                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }

                // mainSyncRunning must be cleared before the deferred action runs, because that
                // action calls startPatrolRoute or submitCheckpointTouch again and would otherwise
                // park itself once more.
                mainSyncRunning = false;
                // The action is taken out and the field is cleared before running it, so a new
                // deferral made during the run is kept for the next sync.
                if (pendingAction != null) {
                    Runnable action = pendingAction;
                    pendingAction = null;
                    action.run();
                }

                // Hidden only if this call showed it, which is the case when syncRequested or
                // showLoading was true at the start.
                if (finalShowLoadingIndicator) {
                    __hideLoadingIndicator();
                }

                showOfflineStatus();
                // Removing before posting keeps a single scheduled sync, even when syncs are also
                // started from onResume, onGroupSelected or the chained other-group sync.
                handler.removeCallbacks(periodicSyncTask);
                handler.postDelayed(periodicSyncTask, nextSyncDelay);
            }
        }, 99, true);
    }

    /**
     * Builds the offline banner from three parts: the last time this group's routes were saved,
     * the number of queued rows, and a syncing marker while a request carries them. It only does
     * this while noInternet is set; otherwise the banner is hidden.
     */
    public final void showOfflineStatus() {
        if (noInternet) {

            String extra = "";

            // The group's last sync time is written by saveRoutesLocal after a full route refresh;
            // an empty value leaves out the "last sync" line.
            GroupInfo obj = AppDatabase.getGroupRecord(activity, currentIdGroup);
            if (obj.lastNfcPatrolSyncDateTime.length() > 0) {
                Date dt = AppUtils.parseDateTime(obj.lastNfcPatrolSyncDateTime);
                if (dt != null) {
                    extra += "\n" + getString(StringRes.lastSyncFormat, AppUtils.dateTimeShort.format(dt));
                }
            }

            /* tell how many offline record unsync */
            AppDatabase db = AppDatabase.getInstance(activity);
            // Counts every queued row, whatever its group.
            String tmp = db.queryFirstString("SELECT COUNT(*) FROM offline_nfc_touch_v2");
            // The count is shown only when it is a real non-zero number, so an empty queue adds no
            // line.
            if (tmp != null && !tmp.equals("null") && tmp.length() > 0 && !tmp.equals("0")) {
                extra += "\n" + getString(StringRes.unsyncedCountFormat, tmp);
            }

            // offlineSyncing is set by whichever request currently carries the queue and cleared
            // in its response handler.
            if (offlineSyncing) {
                extra += " (" + getString(StringRes.syncingCaption) + "..)";
            }

            __setText(ViewIds.nfcStatusLabel, getString(StringRes.offlineTitle) + extra);
            // Only the leading offline title is made bold; the extra lines keep normal weight.
            UiHelper.setBoldSpan((TextView) findViewById(ViewIds.nfcStatusLabel), getString(StringRes.offlineTitle));
            __show(ViewIds.nfcStatusLabel);

        } else {

            __hide(ViewIds.nfcStatusLabel);
        }
    }

    /**
     * Shows exactly one of three panels: no NFC hardware, NFC switched off, or NFC ready. It
     * returns true only in the last case, and handleNfcIntent uses that result to ignore scans
     * otherwise.
     */
    public final boolean checkNfcAvailability() {
        AppUtils.logDebug("checkNfcAvailability()");

        if (nfcAdapter == null) {
            findViewById(ViewIds.nfcStatusNA).setVisibility(View.VISIBLE);
            findViewById(ViewIds.nfcStatusNotOn).setVisibility(View.GONE);
            findViewById(ViewIds.nfcStatusOn).setVisibility(View.GONE);
            return false;
        }

        if (!nfcAdapter.isEnabled()) {
            findViewById(ViewIds.nfcStatusNA).setVisibility(View.GONE);
            findViewById(ViewIds.nfcStatusNotOn).setVisibility(View.VISIBLE);
            findViewById(ViewIds.nfcStatusOn).setVisibility(View.GONE);

            // The listener is attached only while NFC is off. It opens the NFC settings screen on
            // API 16 and later, where ACTION_NFC_SETTINGS exists, and the wireless settings screen
            // on older versions.
            findViewById(ViewIds.nfcSetupButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                    } else {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                }
            });

            return false;
        }

        findViewById(ViewIds.nfcStatusNA).setVisibility(View.GONE);
        findViewById(ViewIds.nfcStatusNotOn).setVisibility(View.GONE);
        findViewById(ViewIds.nfcStatusOn).setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Extracts a tag UID from an intent and passes it on. The UID comes from the tag's id bytes
     * when a real tag is present, otherwise from a tag_uid string extra. Intents without either,
     * or calls made while NFC is not ready, are ignored.
     */
    public final void handleNfcIntent(Intent intent) {
        AppUtils.logDebug("PatrolV2: handleIntent()");

        // This check also hides or shows the NFC panels, so every incoming intent refreshes them.
        if (!checkNfcAvailability()) {
            return;
        }

        String tagUid = null;
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagFromIntent != null) {
            // The raw id bytes are turned into a string by NfcActivity.toHex; that string is the
            // uid used to look the tag up in the nfc_tag table.
            tagUid = NfcActivity.toHex(tagFromIntent.getId());

        } else {
            // Lets an intent supply the UID as text with no physical tag.
            tagUid = intent.getStringExtra("tag_uid");
        }

        if (tagUid == null || tagUid.length() == 0) {
            AppUtils.logDebug("PatrolV2: handleIntent() no nfc tag uid");
            return;

        } else {
            AppUtils.logDebug("PatrolV2: handleIntent() nfc tag uid = " + tagUid);
            onNfcTagDetected(tagUid);
        }
    }

    /**
     * Redraws the whole screen from the local tables. With no group it hides everything. With
     * singleJobId empty, it lists today's routes for the group. Otherwise it shows one route with
     * its checkpoints, and recomputes waitingCheckpoint and waitingCheckpointIndex, which
     * onNfcTagDetected depends on.
     */
    public final void refreshUI() {
        AppUtils.logDebug("PatrolV2: refreshUI() currentIdGroup=" + currentIdGroup);

        /* not yet has initial group */
        if (currentIdGroup == 0) {
            __hide(ViewIds.nfcStatusLabel);
            __hide(ViewIds.nfcTodayPatrolRoutes);
            __hide(ViewIds.singlePatrolRoute);
            return;
        }

        Calendar now = Calendar.getInstance();
        // Today's date in ISO form, matched against for_date, so only routes stored for today
        // appear.
        final String todayDate = AppUtils.isoDate.format(now.getTime());

        /* showing single job? */
        if (singleJobId == null || singleJobId.length() == 0) {

            /* generate list of job for today for current group */
            __show(ViewIds.nfcTodayPatrolRoutes);
            // The single-route sections are hidden in list mode, so a scan has no waiting section
            // to show.
            __hide(ViewIds.singlePatrolRoute);
            __hide(ViewIds.waitingTagSection);

            LinearLayout container = findViewById(ViewIds.nfcTodayPatrolRoutesContainer);
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);

            AppDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(true);

                // Routes are ordered by route_index, which is also the number shown on each row.
                Cursor cursor = db.rawQuery("SELECT * FROM nfc_patrol_route_local WHERE id_group = '" + currentIdGroup + "' AND for_date = '" + BaseDatabase.escapeQuotes(todayDate) + "' ORDER BY route_index");

                AppUtils.logDebug("PatrolV2: " + cursor.getCount() + " jobs today");

                if (cursor.getCount() > 0) {

                    // The count label's "(s)" marker is resolved here: a count of 3 turns it into
                    // "s", a count of 1 removes it. The count is then put into the format as text.
                    String tmp = getString(StringRes.jobsTodayFormat);
                    if (cursor.getCount() > 1) {
                        tmp = tmp.replace("(s)", "s");
                    }

                    if (cursor.getCount() == 1) {
                        tmp = tmp.replace("(s)", "");
                    }

                    __setText(ViewIds.nfcTodayPatrolRoutesLabel, String.format(tmp, "" + cursor.getCount()) + " - " + AppUtils.dayDate.format(now.getTime()));

                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {

                        // Rows that fromCursor cannot turn into a route are skipped, so the
                        // label's count can be higher than the number of rows drawn.
                        final PatrolRouteLocal item = PatrolRouteLocal.fromCursor(cursor);
                        if (item != null) {
                            // The number shown is route_index plus one, so route_index 0 appears
                            // as #1.
                            View row = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.view_itinerary_today_item, container, false);
                            ((TextView) row.findViewById(ViewIds.label)).setText(item.routeName);
                            ((TextView) row.findViewById(ViewIds.labelStartTimeIndex)).setText("#" + (item.routeIndex + 1));
                            ((TextView) row.findViewById(ViewIds.labelStartEndTime)).setText(item.startTimeFormatted + "\nto\n" + item.endTimeFormatted);

                            MyImageView statusIcon = row.findViewById(ViewIds.statusImageView);
                            TextView statusText = row.findViewById(ViewIds.status);

                            // noInternet is passed in so that the status text can reflect offline
                            // mode.
                            PatrolRouteLocal.StatusDisplay status = item.buildStatus(activity, true, true, true, noInternet, false);
                            statusText.setText(status.text);
                            statusText.setTextColor(status.color);

                            if (status.iconRes > 0) {
                                statusIcon.setupResourcePhoto(status.iconRes);
                                statusIcon.setVisibility(View.VISIBLE);
                            } else {
                                statusIcon.setVisibility(View.INVISIBLE);
                            }

                            // Tapping a row switches to the single-route view by setting
                            // singleJobId and currentRoute and redrawing.
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AppUtils.logDebug("clicked one patrol route");
                                    singleJobId = item.localId;
                                    currentRoute = item;

                                    // When geotagging is on, a location fix is requested now so
                                    // that one is ready by the time a checkpoint touch is
                                    // submitted.
                                    if (AppSettings.nfcPatrolEnableGeotagging == 1) {
                                        AppUtils.logDebug("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc touch");
                                        AppUtils.requestLocation(activity);
                                    }

                                    refreshUI();
                                }
                            });

                            container.addView(row);
                        }

                        /* next item */
                        cursor.moveToNext();
                    }

                } else {

                    // No routes stored for today, for example before the first sync finishes.
                    __setText(ViewIds.nfcTodayPatrolRoutesLabel, StringRes.emptyListMessage);
                }

                cursor.close();

                // The reads run inside a transaction that is marked successful only when nothing
                // threw; endTransaction always runs in finally.
                db.markTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        } else {

            /* showing single job */
            AppUtils.logDebug("PatrolV2: refreshUI() atSinglePatrolJobId=" + singleJobId);

            // The date of each render becomes the patrol date that startPatrolRoute and
            // submitCheckpointTouch send and store. A route opened before midnight and used after
            // it therefore uses the date of the latest redraw.
            patrolDate = now;

            // The start button is hidden first and shown again below only when canStartPatrol
            // allows it, so a stale button never stays visible.
            __hide(ViewIds.nfcTodayPatrolRoutes);
            __hide(ViewIds.nfcStartPatrolButton);

            AppDatabase db = AppDatabase.getInstance(activity);
            try {
                db.beginTransaction(true);

                // The route is looked up by group, today's date and local id, so a route from
                // another day or group is not found.
                Cursor cursor = db.rawQuery("SELECT * FROM nfc_patrol_route_local WHERE id_group = '" + currentIdGroup + "' AND for_date = '" + BaseDatabase.escapeQuotes(todayDate) + "' AND id_nfc_patrol_route_local = '" + BaseDatabase.escapeQuotes(singleJobId) + "'");
                AppUtils.logDebug("PatrolV2: found single job id_nfc_patrol_route_local " + singleJobId);

                PatrolRouteLocal item;
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    item = PatrolRouteLocal.fromCursor(cursor);
                    // currentRoute is replaced by the freshly read row, so touches carry the route
                    // id and index of the latest sync.
                    currentRoute = item;
                } else {
                    item = null;
                }

                cursor.close();

                if (item != null) {
                    __show(ViewIds.singlePatrolRoute);
                    __setText(ViewIds.singlePatrolRouteTitle, AppUtils.dayDate.format(now.getTime()) + " - " + getString(StringRes.routeCaption) + " #" + (item.routeIndex + 1));
                    __setText(ViewIds.singlePatrolRouteName, item.routeName);
                    __setText(ViewIds.singlePatrolRouteTime, item.startTimeFormatted + " to " + item.endTimeFormatted);

                    // Each rebuild starts from the route's stored state, and noInternet is passed
                    // into the status here as well.
                    PatrolRouteLocal.StatusDisplay status = item.buildStatus(activity, true, false, false, noInternet, false);
                    __setText(ViewIds.statusLabel, getString(StringRes.statusCaption) + ": " + status.text);
                    UiHelper.setForegroundColorSpan((TextView) findViewById(ViewIds.statusLabel), status.text, status.color);

                    /* allow to start route? */
                    if (item.canStartPatrol()) {
                        // Confirming the dialog sends the start request for the captured route.
                        __show(ViewIds.nfcStartPatrolButton);
                        findViewById(ViewIds.nfcStartPatrolButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UiHelper.showConfirmDialogRes(activity, StringRes.startPatrolTitle, StringRes.startPatrolMessage, StringRes.startButton, StringRes.notNowButton, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startPatrolRoute(item);
                                    }
                                }, null);
                            }
                        });
                    }

                    // The checkpoint list is rebuilt from scratch on every render.
                    LinearLayout container = findViewById(ViewIds.checkpointsList);
                    container.removeAllViews();
                    container.setVisibility(View.VISIBLE);

                    /* reset */
                    waitingCheckpointIndex = -1;
                    // The waiting checkpoint is recomputed on every render. It stays null unless a
                    // checkpoint in this route qualifies below, which hides the waiting section
                    // and makes onNfcTagDetected reject scans.
                    waitingCheckpoint = null;

                    /* check each checkpoint status */
                    try {
                        // The route stores its checkpoints as a JSON array string; a parse error
                        // falls through to the catch, which shows the empty-list message.
                        JSONArray checkpoints = new JSONArray(item.checkpoints);
                        AppUtils.logDebug("PatrolV2: " + checkpoints.length() + " checkpoints in this job");

                        if (checkpoints.length() > 0) {

                            __setText(ViewIds.checkpointCount, checkpoints.length() + " " + getString(StringRes.checkpointCaption));

                            /* has the first waiting checkpoint been marked already? */
                            boolean haveIncompleteSetMarker = false;

                            // Checkpoints are visited in array order. The first one that qualifies
                            // below is claimed as the waiting checkpoint, and later ones only get
                            // their rows drawn.
                            for (int i=0; i<checkpoints.length(); i++) {
                                JSONObject obj = checkpoints.getJSONObject(i);

                                // The third argument marks the last checkpoint of the route;
                                // submitCheckpointTouch uses isLast to queue an extra end_patrol
                                // row when it saves offline.
                                final PatrolCheckpoint checkpoint = PatrolCheckpoint.fromJson(obj, i, i + 1 == checkpoints.length());

                                View row = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.view_checkpoint_item, container, false);

                                ((TextView) row.findViewById(ViewIds.label1)).setText(checkpoint.tagName);
                                ((TextView) row.findViewById(ViewIds.labelStartEndTime)).setText(checkpoint.timeFormatted);

                                AppUtils.logDebug("--- checking checkpoint status for route_index=" + item.routeIndex + "; checkpoint_index=" + i);

                                // The status is computed against the whole route, with noInternet
                                // passed in.
                                PatrolCheckpoint.StatusDisplay checkpointStatus = checkpoint.getStatus(activity, item, noInternet, false);

                                AppUtils.logDebug("route_index=" + item.routeIndex + "; checkpoint_index=" + i + "; NfcPatrolCheckpoint status=" + checkpointStatus.text);

                                // tmp is the text actually shown for this row; the block below may
                                // blank it.
                                String tmp = checkpointStatus.text;

                                /* show the waiting status only on the first waiting checkpoint */
                                if (checkpointStatus.text.startsWith(getString(StringRes.waitingStatusPrefix))) {
                                    // Only the first checkpoint whose status starts with the
                                    // waiting prefix keeps its text and icon; for example, if
                                    // checkpoints 2, 3 and 4 are all waiting, only 2 shows the
                                    // label.
                                    if (!haveIncompleteSetMarker) {
                                        tmp = checkpointStatus.text;
                                        haveIncompleteSetMarker = true;
                                    } else {
                                        tmp = "";
                                        checkpointStatus.iconRes = 0;
                                    }
                                }

                                // The colour span covers the shown text, which is empty for
                                // blanked rows.
                                __setText(row, ViewIds.label2, tmp);
                                UiHelper.setForegroundColorSpan((TextView) row.findViewById(ViewIds.label2), tmp, checkpointStatus.color);

                                MyImageView statusIcon = row.findViewById(ViewIds.checkpointStatusImageView);
                                if (checkpointStatus.iconRes > 0) {
                                    statusIcon.setupResourcePhoto(checkpointStatus.iconRes);
                                    statusIcon.setVisibility(View.VISIBLE);
                                } else {
                                    statusIcon.setVisibility(View.INVISIBLE);
                                }

                                /* checkpoint still open and within its patrol time (or late patrol allowed)? */
                                if (!checkpoint.nfcTouchStatus.equals("Completed") && !checkpoint.nfcTouchStatus.equals("Skipped")
                                          && checkpoint.nfcTouchDate.equals("0000-00-00 00:00:00") && checkpoint.canPatrol(item)
                                        && (checkpoint.isWithinToleranceRange() || (checkpoint.nfcTouchCanLatePatrol == 1 && checkpoint.isPastEndTime() && item.isWithinPatrolWindow()))) {

                                    // This block runs only for a checkpoint that is neither
                                    // Completed nor Skipped and still has the all-zero touch date,
                                    // meaning untouched. canPatrol must also hold, and either it
                                    // is inside its tolerance range, or late patrol is allowed,
                                    // its end time has passed and the route is still inside its
                                    // window. Outside tolerance it can only have got here through
                                    // the late branch, so it is flagged faulty. onNfcTagDetected
                                    // then asks for a late reason before submitting.
                                    if (!checkpoint.isWithinToleranceRange()) {
                                        /* late */
                                        checkpoint.faulty = true;
                                    }

                                    // A qualifying checkpoint is claimed only if the route was
                                    // started by this user, no user has touched the checkpoint
                                    // yet, and nothing has been claimed yet. For example, with
                                    // checkpoint 0 completed and checkpoints 1 and 2 both open,
                                    // index 1 is claimed.
                                    if (item.nfcPatrolStartedByIdUser == AppSettings.userId && checkpoint.nfcTouchByIdUser == 0 && waitingCheckpointIndex == -1) {
                                        AppUtils.logDebug("it is my job and waiting my touch" + (checkpoint.faulty ? ". (Late)" : ""));
                                        waitingCheckpointIndex = i;
                                        waitingCheckpoint = checkpoint;

                                        // The options button appears only on the claimed row, and
                                        // only when the checkpoint allows skipping and the server
                                        // has sent a non-empty tag-problem list.
                                        if (checkpoint.nfcTouchCanSkip == 1) {
                                            if (AppSettings.nfcPatrolTagProblems.length() > 0) {
                                                MyImageView qrButton = row.findViewById(ViewIds.imageButton);
                                                qrButton.setVisibility(View.VISIBLE);
                                                qrButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        /* skip option, plus a fake scan for admins */
                                                        String[] options = new String[]{getString(StringRes.skipCheckpointTitle) + " & " + getString(StringRes.problemCaption),
                                                                AppUtils.isDebugMode() ? "Fake Scan (Admin)" : null};
                                                        // The two actions match the two option labels by
                                                        // position. In debug mode the second is a simulated
                                                        // scan.
                                                        Runnable[] actions = new Runnable[]{new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showSkipDialog(checkpoint);
                                                            }
                                                        }, AppUtils.isDebugMode() ? new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The simulated scan passes the checkpoint's own uid
                                                                // through the same checks as a real tag, including
                                                                // the group match and the late-reason prompt.
                                                                onNfcTagDetected(checkpoint.uid);
                                                            }
                                                        } : null};
                                                        ContactDialogs.showOptionsDialogWithIcons(activity, getString(StringRes.optionsTitle), options, actions, null);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }

                                /* highlight if this is the marked for completion */
                                if (waitingCheckpointIndex == i) {
                                    // Highlights the row of the claimed checkpoint; no row is
                                    // highlighted when waitingCheckpointIndex stays -1.
                                    int col = Color.parseColor("#fffea6");
                                    row.setBackgroundColor(col);
                                }

                                container.addView(row);
                            }

                        } else {

                            /* no any checkpoints in this job !? */
                            __setText(ViewIds.checkpointCount, StringRes.emptyListMessage);
                        }

                    } catch (Exception e) {
                        // A checkpoint string that cannot be parsed is shown as an empty list,
                        // with no waiting checkpoint claimed.
                        e.printStackTrace();

                        /* !? parsing from json error? */
                        __setText(ViewIds.checkpointCount, StringRes.emptyListMessage);
                    }

                } else {

                    /* cannot find the job */
                    onBackPressed();
                    // The route is gone, for example because a sync replaced the routes.
                    // onBackPressed clears singleJobId and redraws the list; returning here skips
                    // the success mark, and finally still ends this transaction.
                    return;
                }

                // Marks the read transaction successful only when the single-route branch
                // completed without throwing.
                db.markTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            /* need to scan "next" checkpoint? */
            if (waitingCheckpoint != null) {
                // The waiting section follows the claim made above; with nothing claimed, it is
                // hidden and scans are rejected in onNfcTagDetected.
                __show(ViewIds.waitingTagSection);

            } else {
                __hide(ViewIds.waitingTagSection);
            }
        }
    }

    /**
     * Lists the skip reasons from the server's tag-problem object, one option per key, plus a last
     * option for free text. For example, an object with keys k1 and k2 gives three options, with
     * the free-text option last. Each choice calls skipCheckpointAsync, which sends the reason to
     * the server.
     */
    public final void showSkipDialog(final PatrolCheckpoint checkpoint) {
        try {
            /* list status where staff can do by themself */
            JSONObject obj = new JSONObject(AppSettings.nfcPatrolTagProblems);
            // One extra slot is reserved for the free-text option.
            String[] options = new String[obj.length() + 1];
            Runnable[] actions = new Runnable[obj.length() + 1];

            /* build dialog options */
            int i = 0;
            // A key whose label cannot be read is skipped without moving i, so the next key reuses
            // that slot.
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                try {
                    final String key = iterator.next();
                    // The label is what the user sees; the key captured below is what is sent as
                    // skip_reason.
                    options[i] = obj.getString(key);

                    actions[i] = new Runnable() {
                        @Override
                        public void run() {
                            skipCheckpointAsync(key, checkpoint);
                        }
                    };

                    i++;
                } catch (JSONException e) {
                }
            }

            /* allow user to enter manual reason */
            options[i] = getString(StringRes.otherReasonOption);
            // The free-text choice opens an input prompt titled with the checkpoint's tag name.
            actions[i] = new Runnable() {
                @Override
                public void run() {
                    UiHelper.showTextInputDialog(activity, getString(StringRes.skipCheckpointTitle), checkpoint.tagName, "",
                            getString(StringRes.okButton), getString(StringRes.cancelButton), new UiHelper.OnTextEnteredListener() {
                        @Override
                        public void onTextEntered(String text) {
                            // Whitespace is trimmed and blank input is ignored, so no request is
                            // sent for an empty reason.
                            if (text.trim().length() > 0) {
                                skipCheckpointAsync(text.trim(), checkpoint);
                            }
                        }
                    }, null);
                }
            };

            // The dialog title names the checkpoint being skipped, so the user can check it before
            // choosing.
            ContactDialogs.showOptionsDialog(activity, getString(StringRes.skipCheckpointTitle) + "\n(" + checkpoint.tagName + ")", options, actions);

        } catch (Exception e) {
            // A tag-problem value that is not valid JSON ends here, and no dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * Sends a skip for a checkpoint without any physical scan. An NfcTag built from the
     * checkpoint's own idTag and uid supplies the tag fields, and the non-null reason makes
     * submitCheckpointTouch build a skip request instead of a touch.
     */
    public void skipCheckpointAsync(String reasonKey, final PatrolCheckpoint checkpoint) {
        AppUtils.logDebug("skipCheckpointAsync() reasonKey=" + reasonKey + " ; cp=" + checkpoint.checkpointIndex);

        NfcTag fakeTag = new NfcTag();
        fakeTag.tagId = "" + checkpoint.idTag;
        fakeTag.uid = checkpoint.uid;

        // The late reason is null because skips never ask for one.
        submitCheckpointTouch(fakeTag, checkpoint, reasonKey, null);
    }

    /**
     * Tells the server that this user starts the route on patrolDate. The request also carries any
     * queued offline rows; it is deferred while a sync already carries them. When the server
     * cannot be reached, a start_patrol row is queued locally instead. A reply containing routes
     * is saved directly; otherwise a full current-group sync follows.
     */
    public final void startPatrolRoute(final PatrolRouteLocal route) {

        // patrolDate must already be set by refreshUI's single-route view.
        final String todayDate = AppUtils.isoDate.format(patrolDate.getTime());

        // Captured so the reply's routes are saved under the group that was started, even if the
        // group changes meanwhile.
        final int groupId = currentIdGroup; //keep this here so we can recall later
        // patrol_by_name is appended only when the name setting is on and a name has been entered.
        String params = "start_patrol=1"
                + "&id_group=" + groupId
                + "&route_index=" + route.routeIndex
                + "&year=" + patrolDate.get(Calendar.YEAR)
                + "&month=" + (patrolDate.get(Calendar.MONTH) + 1)
                + "&day=" + patrolDate.get(Calendar.DAY_OF_MONTH)
                + (AppSettings.nfcPatrolCanChangeByName == 1 && AppSettings.nfcPatrolPersonName.length() > 0 ? "&patrol_by_name=" + AppUtils.urlEncode(AppSettings.nfcPatrolPersonName) : "");

        /* attach queued offline record */
        final OfflineTouchBatch offlineTouchBatch = loadOfflineTouches();

        /* main sync alrd submitting for now with empty params */
        if (mainSyncRunning && offlineTouchBatch.offlineTouches.length() > 0) {

            // A background sync is already sending the queued offline rows. This request would
            // attach the same rows again, so the call is parked in pendingAction. syncPatrol
            // replays it once its response has been handled. The replay reloads the offline table,
            // so it only sees rows the server has not yet confirmed.
            AppUtils.logDebug("has offline thing to submit but main sync alrd submitting");

            /* show loading in button or prevent press any button? show dialog to prevent pressing any button */
            __showLoadingIndicator(false);

            /* do this again after current offline record processed */
            pendingAction = new Runnable() {
                // Runs from syncPatrol's response handler after mainSyncRunning has been cleared,
                // so the repeated call re-reads the queue and sends only rows still left in it.
                @Override
                public void run() {

                    __hideLoadingIndicator();

                    startPatrolRoute(route);
                }
            };

            // The wait message cannot be cancelled and stays until the user closes it; the loader
            // shown above stays until the deferred call runs.
            UiHelper.showMessageBoxResCancelable(activity, StringRes.pleaseWaitTitle, StringRes.syncInProgressMessage, null, false);
            return;
        }

        /* only do if theres existing offline record to submit */
        offlineSyncing = (offlineTouchBatch.offlineTouches.length() > 0) ? true : false;
        // The offline label gets its syncing marker only when queued rows go out with this start
        // request.
        if (offlineSyncing) {
            showOfflineStatus();
        }

        // The queued rows share this request, so the server can apply them before the new start.
        if (offlineTouchBatch.offlineTouches.length() > 0) {
            params += "&offline_touches=" + AppUtils.urlEncode(offlineTouchBatch.offlineTouches.toString());
        }

        /* show loading in form button or in overlay? */
        __showLoadingIndicator(false);

        final String finalParams = params;
        // The response is handled in three ways: offline saves the start locally, success or
        // failure saves returned routes or else triggers a sync, and in every case confirmed
        // offline rows are deleted.
        SyncApi.requestAsyncInternal(activity, "nfc/sync-patrol.php", finalParams, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // A reply that arrives after the activity is gone or finishing is ignored.
                if (activity == null || finished) {
                    return;
                }

                /* update any offline flag */
                offlineSyncing = false;
                // The loader is hidden before any dialog below is shown.
                __hideLoadingIndicator();

                // No connection: the start is queued as a row with id_tag 0 and no checkpoint,
                // using the date captured when the call began.
                if (response.offline) {
                    AppUtils.logDebug("PatrolV2: sync-patrol.php (start_patrol) no internet");

                    /* save this information in local db */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    try {
                        db.beginTransaction(true);

                        // The uuid is a random UUID followed by the user id, stored with the row
                        // so the queued start has its own identifier when it is sent later.
                        String uuid = UUID.randomUUID().toString() + "-" + AppSettings.userId;

                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO offline_nfc_touch_v2 ");
                        sql.append(" (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index)");
                        sql.append(" VALUES ( 0");
                        sql.append(", '" + AppUtils.getCurrentDateTime() + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(uuid) + "'");
                        sql.append(", 'start_patrol'");
                        sql.append(", '" + route.groupId + "'");
                        sql.append(", '" + route.routeId + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(todayDate) + "'");
                        sql.append(", '" + route.routeIndex + "'");
                        sql.append(")");
                        db.execSql(sql.toString());

                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                    /* show dialog popup "system offline" */
                    UiHelper.showMessageBoxRes(activity, StringRes.offlineTitle, StringRes.savedOfflineMessage, null);

                    // The redraw reads only local tables, and this branch does not change the
                    // route row, so the route shows its stored status until a later sync updates
                    // it.
                    refreshUI();

                    // Shows the offline banner with the new queued row included in the count.
                    showOfflineStatus();

                } else {

                    if (response.isSuccess()) {
                        AppUtils.logDebug("PatrolV2: sync-patrol.php (start_patrol) success");

                        // When the reply carries no routes, a current-group sync with the loader
                        // fetches them instead.
                        if (!response.json.has("routes")) {
                            syncPatrol(true, true);
                        } else {

                            /* save new route status */
                            AppDatabase db = AppDatabase.getInstance(activity);
                            try {
                                db.beginTransaction(true);
                                // route_index_only lets the server return just the started route,
                                // so only that one row is replaced.
                                saveRoutesLocal(response.json.optJSONArray("routes"), true, response.json.optInt("route_index_only", -1), groupId, db);
                                db.markTransactionSuccessful();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }

                    } else {

                        AppUtils.logDebug("PatrolV2: sync-patrol.php (start_patrol) failed status_code = " + response.status);

                        // Even after an error dialog, the route data is refreshed below, so the
                        // screen shows the server's view of the route.
                        response.showErrorDialog(activity);

                        if (!response.json.has("routes")) {
                            syncPatrol(true, true);
                        } else {

                            /* save new route status */
                            AppDatabase db = AppDatabase.getInstance(activity);
                            try {
                                db.beginTransaction(true);
                                saveRoutesLocal(response.json.optJSONArray("routes"), true, response.json.optInt("route_index_only", -1), groupId, db);
                                db.markTransactionSuccessful();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }
                    }
                }

                /* extra processing */
                if (response.json != null && response.json.optInt("saved_offline_history") == 1 && offlineTouchBatch.touchIds.size() > 0) {
                    /* delete submitted offline touch history records */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    // The same deletion rule as in syncPatrol: only rows from this request's
                    // batch, and only when the server confirms them.
                    try {
                        db.beginTransaction(true);
                        db.execSql("DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + AppUtils.joinList(offlineTouchBatch.touchIds, ", ") + ")");

                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }

            }
        }, 99, true);
    }

    /**
     * Replaces stored routes with the server's list: it deletes the rows in scope, then inserts
     * every route that parses. It runs inside a transaction opened by the caller and catches its
     * own errors. With a null array nothing is deleted, inserted or timestamped.
     */
    public final void saveRoutesLocal(final JSONArray routes, boolean isSameGroup, int singleRouteIndex, int toIdGroup, AppDatabase db) {
        try {
            /* save into local db */
            ArrayList<Integer> hasIdGroups = new ArrayList<>();

            if (routes != null) {
                /* delete existing record first for this id_group first before re-creating */
                String sql = null;
                // Deletion scope: one route of the group when singleRouteIndex is given, for
                // example index 2 of group 5, all of the group's routes when it is -1, or, for the
                // other-group sync, every route outside toIdGroup.
                if (isSameGroup) {
                    if (singleRouteIndex == -1) {
                        AppUtils.logDebug("PatrolV2: delete all routes in id_group " + toIdGroup + " and re-save " + routes.length());
                        sql = "DELETE FROM nfc_patrol_route_local WHERE id_group = " + toIdGroup;
                    } else {
                        AppUtils.logDebug("PatrolV2: delete routes index " + singleRouteIndex + " in id_group " + toIdGroup + " and re-save " + routes.length());
                        sql = "DELETE FROM nfc_patrol_route_local WHERE id_group = " + toIdGroup + " AND route_index = " + singleRouteIndex;
                    }

                } else {
                    AppUtils.logDebug("PatrolV2: delete routes not in id_group " + toIdGroup + " and re-save " + routes.length());
                    sql = "DELETE FROM nfc_patrol_route_local WHERE NOT id_group = " + toIdGroup;
                }

                db.execSql(sql);

                // The deletion always runs before the inserts, so a route the server no longer
                // returns disappears locally.
                for (int i=0; i<routes.length(); i++) {
                    JSONObject obj = routes.getJSONObject(i);

                    // Entries that fromJson cannot turn into a route are skipped without stopping
                    // the loop.
                    final PatrolRouteLocal newItem = PatrolRouteLocal.fromJson(obj);
                    if (newItem != null) {

                        db.execSql(newItem.toInsertSql());

                        // Collects the distinct groups that received at least one route, for the
                        // timestamp update below.
                        if (!hasIdGroups.contains(newItem.groupId)) {
                            hasIdGroups.add(newItem.groupId);
                        }
                    }
                }
            }

            /* update sync date time for groups */
            if (hasIdGroups.size() > 0 && singleRouteIndex == -1) {
                // The last-sync time is set only after a full refresh, not a single-route one, and
                // only for groups that received routes; showOfflineStatus displays this time.
                db.execSql("UPDATE groups SET last_nfc_patrol_sync_date_time = '" + AppUtils.getCurrentDateTime() + "' WHERE groupid IN (" + AppUtils.joinList(hasIdGroups, ", ") + ");");
            }

        } catch (Exception e) {
            // Errors are swallowed here, so the caller's transaction is still marked successful
            // with whatever statements already ran.
            e.printStackTrace();
        }
    }

    /**
     * Asks the server about a tag that is not stored locally. A known tag is saved locally,
     * provided its group is in the local groups table. A tag unknown to the server can be
     * registered as a checkpoint of the current group by a user who has can_manage_nfc_tag there.
     * The scan itself is not processed, so the tag has to be scanned again after it is saved.
     */
    public final void checkUnknownTag(final String uid) {
        __showLoadingIndicator(false);

        String params = "tag_uid=" + uid;
        SyncApi.requestAsync(activity, "nfc/check-tag-v2.php", params, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null || finished) {
                    return;
                }

                // The loader is hidden before any outcome dialog is shown.
                __hideLoadingIndicator();

                if (response.isSuccess()) {
                    AppUtils.logDebug("PatrolV2: check-tag-v2.php found in cloud server");

                    /* which group is this tag belongs to? */
                    try {

                        // A reply without id_group throws JSONException and ends in the catch
                        // below without any message.
                        int idGroup = response.json.getInt("id_group");

                        AppDatabase db = AppDatabase.getInstance(activity);
                        // An empty result is treated as the group not being available locally, and
                        // the tag is then not saved.
                        String groupName = db.queryFirstString("SELECT groupid FROM groups WHERE groupid = " + idGroup);
                        if (groupName.length() == 0) {

                            UiHelper.showMessageBox(activity, getString(StringRes.tagErrorTitle), getString(StringRes.tagGroupNotFoundMessage), null);
                            return;
                        }

                        NfcTag newTag = NfcTag.fromJson(response.json);
                        if (newTag != null) {
                            AppUtils.logDebug("PatrolV2: save new nfc_tag in local db");
                            // Once stored, the next scan of this uid is found by the local lookup
                            // in onNfcTagDetected.
                            db.executeAtomically(newTag.toInsertSql());

                            /* inform staff */
                            UiHelper.showMessageBoxRes(activity, StringRes.tagSavedTitle, StringRes.tagSavedMessage, null);

                        } else {

                            UiHelper.showMessageBoxRes(activity, StringRes.tagErrorTitle, StringRes.tagInvalidMessage, null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (response.hasStatus(2)) {
                    // Status 2 means the server has no tag with this uid, so the setup flow is
                    // offered.
                    AppUtils.logDebug("PatrolV2: nfc_tag not found in cloud server, try setup now");

                    // With geotagging on, a location fix is requested now, ahead of the setup
                    // request that names the tag.
                    if (AppSettings.nfcPatrolEnableGeotagging == 1) {
                        AppUtils.logDebug("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc tag name");
                        AppUtils.requestLocation(activity);
                    }

                    final String groupName = AppDatabase.getGroupNameById(activity, currentIdGroup);

                    boolean canDo = false;
                    // Setup is allowed only when the current group is among the groups in which
                    // the user has the can_manage_nfc_tag permission.
                    ArrayList<Integer> allowGroups = AppSettings.getGroupIdsWithRolePermission("can_manage_nfc_tag");
                    if (allowGroups.size() > 0) {
                        if (allowGroups.contains(currentIdGroup)) {
                            canDo = true;
                        }
                    }

                    if (canDo) {

                        UiHelper.showConfirmDialog(activity, getString(StringRes.setupTagTitle), getString(StringRes.setupTagMessageFormat, groupName),
                                getString(StringRes.checkpointCaption), getString(StringRes.cancelButton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UiHelper.showTextInputDialog(activity, groupName, getString(StringRes.enterNameFormat, getString(StringRes.checkpointCaption)), "", getString(StringRes.okButton), getString(StringRes.cancelButton),
                                        new UiHelper.OnTextEnteredListener() {
                                            @Override
                                            public void onTextEntered(String text) {
                                                __showLoadingIndicator(false);
                                                // The new tag is registered to the current group
                                                // with type checkpoint and the name the user typed.
                                                String params = "tag_uid=" + uid + "&type=checkpoint&groupid=" + currentIdGroup + "&tagname=" + AppUtils.urlEncode(text);
                                                SyncApi.requestAsync(activity, "nfc/setup-tag.php", params, new SyncApi.ResponseListener() {
                                                    @Override
                                                    public void onResponse(SyncApi.ApiResponse response) {
                                                        if (activity == null || finished) {
                                                            return;
                                                        }

                                                        __hideLoadingIndicator();

                                                        if (response.isSuccess()) {

                                                            AppUtils.logDebug("PatrolV2: setup-tag.php OK");
                                                            UiHelper.showMessageBox(activity, getString(StringRes.setupTagSuccessTitle), getString(StringRes.setupTagSuccessMessage), null);

                                                            /* you can also save this new tag info into local db */
                                                            NfcTag newTag = NfcTag.fromJson(response.json);
                                                            // The tag is also stored locally, so the next scan
                                                            // finds it without asking the server.
                                                            if (newTag != null) {
                                                                AppUtils.logDebug("PatrolV2: save new nfc_tag");
                                                                AppDatabase.getInstance(activity).executeAtomically(newTag.toInsertSql());
                                                            }

                                                        } else if (response.hasStatus(2)) {
                                                            // Status 2 from setup-tag means the uid is already
                                                            // registered.
                                                            AppUtils.logDebug("PatrolV2: nfc_tag already exists");
                                                            UiHelper.showMessageBox(activity, getString(StringRes.errorTitle), getString(StringRes.tagExistsMessage), null);

                                                        } else {

                                                            /* general error handling */
                                                            response.showErrorDialog(activity);
                                                        }
                                                    }
                                                });
                                            }
                                        }, null);
                            }
                        }, null);

                    } else {

                        UiHelper.showMessageBox(activity, getString(StringRes.tagErrorTitle),
                                getString(StringRes.noSetupPermissionFormat, groupName), null);
                    }

                } else if (response.offline) {
                    // Offline: nothing is stored, and the user is told the check needs a
                    // connection.
                    UiHelper.showMessageBoxRes(activity, StringRes.tagErrorTitle, StringRes.checkTagOfflineMessage, null);

                } else {

                    /* general error handling */
                    response.showErrorDialog(activity);
                }
            }
        });
    }

    /**
     * Handles a scanned uid. It finds the tag locally, requires the tag to belong to the current
     * group, and requires it to match the waiting checkpoint. A late checkpoint first asks for a
     * reason, then the touch is submitted. Unknown tags go to checkUnknownTag; a scan with no
     * waiting checkpoint, or of the wrong tag, only shows a message.
     */
    public void onNfcTagDetected(final String uid) {
        AppUtils.logDebug("onNfcTagDetected() id_group=" + currentIdGroup + " ; uid=" + uid);

        /* is tag registered for this group? */
        AppDatabase db = AppDatabase.getInstance(activity);
        NfcTag selectedTagObj = null;

        // The outer finally ends the transaction on every path, including the early return from
        // the inner catch.
        try {
            Cursor cursor;
            try {
                db.beginTransaction(true);

                // Tags are matched only by uid; the group is checked afterwards so that a tag from
                // another group gets its own message.
                cursor = db.rawQuery("SELECT * FROM nfc_tag WHERE uid = '" + BaseDatabase.escapeQuotes(uid) + "'");
                if (cursor.getCount()>0) {
                    cursor.moveToFirst();
                    selectedTagObj = NfcTag.fromCursor(cursor);
                    if (selectedTagObj != null) {

                        if (selectedTagObj.groupId != currentIdGroup) {
                            AppUtils.logDebug("PatrolV2: onNfcTagDetected() id_tag = " + selectedTagObj.tagId + " BUT it is for id_group = " + selectedTagObj.groupId);
                            String groupName = AppDatabase.queryGroupName(activity, currentIdGroup, false);
                            UiHelper.showMessageBox(activity, getString(StringRes.tagErrorTitle), getString(StringRes.tagOtherGroupFormat, groupName), null);

                            // Clearing the object makes the method stop after the transaction
                            // ends.
                            selectedTagObj = null;
                        } else {
                            AppUtils.logDebug("PatrolV2: onNfcTagDetected() id_tag = " + selectedTagObj.tagId);
                        }

                    } else {
                        AppUtils.logDebug("PatrolV2: onNfcTagDetected() tag found but object null");
                    }

                } else {
                    AppUtils.logDebug("PatrolV2: onNfcTagDetected() tag not found");

                    AppUtils.showToast(activity, getString(StringRes.tagNotFoundToast) + ". " + getString(StringRes.checkingServerToast));
                    // The server check runs in the background; selectedTagObj stays null, so this
                    // scan stops here.
                    checkUnknownTag(uid);
                }

            } catch (Exception e1) {
                /* lookup failed: treat as no tag */
                e1.printStackTrace();
                // Returning here skips the success mark, but the outer finally still ends the
                // transaction.
                return;
            }

            try {
                cursor.close();

                db.markTransactionSuccessful();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }

        /* not found? */
        if (selectedTagObj == null) {
            // Covers an unknown tag, a tag from another group, and a failed parse.
            return;
        }

        /* correct group, correct tag */
        final NfcTag currentTag = selectedTagObj;

        /* current user waiting a tag? */
        if (waitingCheckpoint == null) {
            // No checkpoint is waiting for this user, for example in list mode or when the route
            // was not started by this user; the message names the scanned tag.
            AppUtils.logDebug("PatrolV2: onNfcTagDetected() we are not waiting for any tag");
            UiHelper.showMessageBox(activity, getString(StringRes.notWaitingTitle), getString(StringRes.checkpointCaption) + " " + getString(StringRes.detectedCaption) + ": " + currentTag.name, null);
            return;
        }

        /* correct checkpoint to scan? - compare id_tag */
        if (!String.valueOf(waitingCheckpoint.idTag).equals(currentTag.tagId)) {
            // idTag is a number and tagId is text, so they are compared as strings: an idTag of 42
            // matches a tagId of "42".
            AppUtils.logDebug("PatrolV2: onNfcTagDetected() this is NOT the tag we are waiting for");
            UiHelper.showMessageBox(activity, getString(StringRes.wrongTagTitle), getString(StringRes.wrongTagMessageFormat, waitingCheckpoint.tagName, waitingCheckpoint.endTimeFormattedWithTolerance), null);
            return;
        }

        /* handle touch, ask late reason first if need */
        if (waitingCheckpoint.faulty) {
            // The waiting checkpoint is captured, because a redraw while the reason dialog is open
            // can replace waitingCheckpoint.
            final PatrolCheckpoint lateCheckpoint = waitingCheckpoint;
            AppUtils.logDebug("PatrolV2: onNfcTagDetected() this is the tag we are waiting for. ask late reason before submit touch record");

            // The late reason is taken from a validated input dialog and sent with the touch as
            // late_reason.
            UiHelper.showValidatedTextInputDialog(activity, getString(StringRes.lateReasonTitle), getString(StringRes.lateReasonMessage), "",
                    getString(StringRes.okButton), new UiHelper.OnTextEnteredListener() {
                @Override
                public void onTextEntered(String text) {
                    AppUtils.logDebug("PatrolV2: onNfcTagDetected() late reason = " + text);
                    submitCheckpointTouch(currentTag, lateCheckpoint, null, text);
                }
            }, false);

        } else {

            AppUtils.logDebug("PatrolV2: onNfcTagDetected() this is the tag we are waiting for. submit touch record");
            // An on-time touch is sent straight away with no reason.
            submitCheckpointTouch(currentTag, waitingCheckpoint, null, null);
        }
    }

    /**
     * Sends a touch, or a skip when skipReason is set, for one checkpoint of currentRoute on
     * patrolDate. Queued offline rows are attached, and the call is deferred while a sync already
     * carries them. Offline, the action is queued locally, with an extra end_patrol row after the
     * last checkpoint. The checkpoint parameter hides the field of the same name, so the
     * checkpoint passed in is the one used even if a redraw changes the field.
     */
    public final void submitCheckpointTouch(final NfcTag currentTag, final PatrolCheckpoint waitingCheckpoint, String skipReason, final String lateReason) {
        if (currentRoute == null) {
            return;
        }

        AppUtils.logDebug("submitNfcTagTouchAsync()");

        // patrolDate is set by the single-route redraw, which is where touches and skips start.
        final String todayDate = AppUtils.isoDate.format(patrolDate.getTime());
        // Each call gets a new identifier: a random UUID followed by the user id. It is sent with
        // an online touch and stored with an offline row.
        final String uuid = UUID.randomUUID().toString() + "-" + AppSettings.userId;

        // Captured so the reply's routes are saved under the group that was touched.
        final int groupId = currentIdGroup; //keep this here so we can recall later
        String params = "";
        // A touch sends patrol_touch with its uuid; a skip sends skip_patrol_touch with the
        // encoded reason and no uuid.
        if (skipReason == null) {
            params += "patrol_touch=1&uuid=" + uuid;
        } else {
            params += "skip_patrol_touch=1&skip_reason=" + AppUtils.urlEncode(skipReason);
        }

        params += ""
                + "&id_group=" + groupId
                + "&id_route=" + currentRoute.routeId
                + "&route_index=" + currentRoute.routeIndex
                + "&year=" + patrolDate.get(Calendar.YEAR)
                + "&month=" + (patrolDate.get(Calendar.MONTH) + 1)
                + "&day=" + patrolDate.get(Calendar.DAY_OF_MONTH);

        // The tag uid, tag id and checkpoint index tell the server which checkpoint is being
        // touched.
        String paramsWithTagUid = params
                + "&tag_uid=" + currentTag.uid
                + "&id_tag=" + currentTag.tagId
                + "&checkpoint_index=" + waitingCheckpoint.checkpointIndex;

        // A late reason is sent only when it is not empty.
        if (lateReason != null && lateReason.length() > 0) {
            paramsWithTagUid += "&late_reason=" + AppUtils.urlEncode(lateReason);
        }

        /* attach patrol by name if set */
        String paramsWithTagAndGeo = paramsWithTagUid
                + (AppSettings.nfcPatrolCanChangeByName == 1 && AppSettings.nfcPatrolPersonName.length() > 0 ? "&patrol_by_name=" + AppUtils.urlEncode(AppSettings.nfcPatrolPersonName) : "");

        /* attach queued offline record */
        final OfflineTouchBatch offlineTouchBatch = loadOfflineTouches();

        /* main sync alrd submitting for now with empty params */
        if (mainSyncRunning && offlineTouchBatch.offlineTouches.length() > 0) {

            // The same deferral as in startPatrolRoute: the call is stored in pendingAction with
            // all its arguments and runs again after syncPatrol's response, with a fresh queue
            // snapshot.
            AppUtils.logDebug("has offline thing to submit but main sync alrd submitting");

            /* show loading in button or prevent press any button? show dialog to prevent pressing any button */
            __showLoadingIndicator(false);

            /* do this again after current offline record processed */
            pendingAction = new Runnable() {
                @Override
                public void run() {

                    __hideLoadingIndicator();

                    // Both reasons are passed through unchanged, so the repeated call builds the
                    // same kind of request.
                    submitCheckpointTouch(currentTag, waitingCheckpoint, skipReason, lateReason);
                }
            };

            // The wait message stays until the user closes it; the loader stays until the deferred
            // call runs.
            UiHelper.showMessageBoxResCancelable(activity, StringRes.pleaseWaitTitle, StringRes.syncInProgressMessage, null, false);
            return;
        }

        // The syncing marker appears only when queued rows go out with this touch.
        offlineSyncing = (offlineTouchBatch.offlineTouches.length() > 0) ? true : false;
        if (offlineSyncing) {
            showOfflineStatus();
        }

        // params is rebuilt here from the full parameter set; any queued rows are appended at the
        // end.
        if (offlineTouchBatch.offlineTouches.length() > 0) {
            params = paramsWithTagAndGeo + "&offline_touches=" + AppUtils.urlEncode(offlineTouchBatch.offlineTouches.toString());
        } else {
            params = paramsWithTagAndGeo;
        }

        final String finalParams = params;
        __showLoadingIndicator(false);
        // Like startPatrolRoute: offline queues the action locally, a reply with routes is saved
        // directly, a reply without them triggers a sync, and confirmed offline rows are deleted.
        SyncApi.requestAsyncInternal(activity, "nfc/sync-patrol.php", finalParams, new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                if (activity == null || finished) {
                    return;
                }

                // The raw reply is logged before anything is parsed.
                AppUtils.logDebug("PatrolV2: sync-patrol.php (patrol_touch) resp=" + response.rawData);

                /* update any offline flag */
                offlineSyncing = false;
                __hideLoadingIndicator();

                // Offline: the touch or skip is queued with all its fields, including both reasons
                // as empty strings when they are absent.
                if (response.offline) {
                    AppUtils.logDebug("PatrolV2: sync-patrol.php (patrol_touch) no internet");

                    /* save this information in local db */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    try {
                        db.beginTransaction(true);

                        StringBuilder sql = new StringBuilder();
                        sql.append("INSERT INTO offline_nfc_touch_v2 ");
                        sql.append(" (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index, checkpoint_index, skip_reason, late_reason)");
                        // The tag id is written without quotes; the other values are quoted, and
                        // the text fields are escaped.
                        sql.append(" VALUES (").append(currentTag.tagId);
                        sql.append(", '" + AppUtils.getCurrentDateTime() + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(uuid) + "'");
                        sql.append(", '" + (skipReason == null ? "patrol_touch" : "skip_patrol_touch") + "'");
                        sql.append(", '" + groupId + "'");
                        sql.append(", '" + currentRoute.routeId + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(todayDate) + "'");
                        sql.append(", '" + currentRoute.routeIndex + "'");
                        sql.append(", '" + waitingCheckpoint.checkpointIndex + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(skipReason != null ? skipReason : "") + "'");
                        sql.append(", '" + BaseDatabase.escapeQuotes(lateReason != null ? lateReason : "") + "'");
                        sql.append(")");
                        db.execSql(sql.toString());

                        /* need to push another offline record as "end_patrol"? */
                        if (waitingCheckpoint.isLast) {
                            // After the last checkpoint, a second row records that the patrol has
                            // ended, so the server can close the route when the queue is sent.
                            AppUtils.logDebug("is_last_checkpoint! add 'end_patrol' offline record");

                            sql = new StringBuilder();
                            sql.append("INSERT INTO offline_nfc_touch_v2 ");
                            sql.append(" (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index)");
                            sql.append(" VALUES ( 0");
                            sql.append(", '" + AppUtils.getCurrentDateTime() + "'");
                            // A trailing "2" gives the end_patrol row a uuid different from the
                            // touch row's.
                            sql.append(", '" + BaseDatabase.escapeQuotes(uuid) + "2'");
                            sql.append(", 'end_patrol'");
                            sql.append(", '" + currentRoute.groupId + "'");
                            sql.append(", '" + currentRoute.routeId + "'");
                            sql.append(", '" + BaseDatabase.escapeQuotes(todayDate) + "'");
                            sql.append(", '" + currentRoute.routeIndex + "'");
                            sql.append(")");
                            db.execSql(sql.toString());
                        }

                        // Both rows are committed together, so the touch is never queued without
                        // its end_patrol row after the last checkpoint.
                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                    UiHelper.showMessageBoxRes(activity, StringRes.offlineTitle, StringRes.savedOfflineMessage, null);

                    // The redraw reads the stored route, which this branch does not change, so the
                    // checkpoint keeps its status until a later sync updates it.
                    refreshUI();

                    showOfflineStatus();

                } else {

                    if (response.isSuccess()) {
                        AppUtils.logDebug("PatrolV2: sync-patrol.php (patrol_touch) success");

                        // When the reply carries no routes, a current-group sync with the loader
                        // refreshes them.
                        if (!response.json.has("routes")) {
                            syncPatrol(true, true);
                        } else {

                            /* save new route status */
                            AppDatabase db = AppDatabase.getInstance(activity);
                            try {
                                // The reply's routes are saved and redrawn here, the same way as
                                // after starting a route.
                                db.beginTransaction(false);
                                saveRoutesLocal(response.json.optJSONArray("routes"), true, response.json.optInt("route_index_only", -1), groupId, db);

                                db.markTransactionSuccessful();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }

                    } else {

                        AppUtils.logDebug("PatrolV2: sync-patrol.php (patrol_touch) failed status_code = " + response.status);

                        // After the error dialog, the routes are still refreshed, so the
                        // checkpoint shows the server's state.
                        response.showErrorDialog(activity);

                        if (!response.json.has("routes")) {
                            syncPatrol(true, true);
                        } else {

                            /* save new route status */
                            AppDatabase db = AppDatabase.getInstance(activity);
                            try {
                                db.beginTransaction(false);
                                saveRoutesLocal(response.json.optJSONArray("routes"), true, response.json.optInt("route_index_only", -1), groupId, db);

                                db.markTransactionSuccessful();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUI();
                                }
                            });
                        }
                    }
                }

                /* extra processing */
                if (response.json != null && response.json.optInt("saved_offline_history") == 1 && offlineTouchBatch.touchIds.size() > 0) {
                    /* delete submitted offline touch history records */
                    AppDatabase db = AppDatabase.getInstance(activity);
                    try {
                        db.beginTransaction(true);
                        // Deletes only the ids from this request's batch, and only when the server
                        // confirms them.
                        db.execSql("DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + AppUtils.joinList(offlineTouchBatch.touchIds, ", ") + ")");

                        db.markTransactionSuccessful();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }, 99, true);
    }

    /**
     * Reads every queued row, from all groups, into a new batch. The result is never null: on any
     * failure it returns whatever was collected, which may be empty. For example, two queued rows
     * give two ids and a two-element array.
     */
    public final OfflineTouchBatch loadOfflineTouches() {
        OfflineTouchBatch obj = new OfflineTouchBatch();

        /* from offline table, load pending items to be transfer to server */
        AppDatabase db = AppDatabase.getInstance(activity);
        try {
            db.beginTransaction(false);

            // The whole table is read; nothing filters by group or action.
            Cursor cursor = db.rawQuery("SELECT * FROM offline_nfc_touch_v2");
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {

                    // The id is added before the JSON is built, so it is recorded even if building
                    // the object fails.
                    obj.touchIds.add(cursor.getInt(cursor.getColumnIndex("id_offline_nfc_touch_v2")));

                    /* this will be attached in http request */
                    try {
                        // The keys match the table's columns, because the server receives the same
                        // fields for each queued action.
                        JSONObject obj1 = new JSONObject();
                        obj1.put("id_tag", cursor.getInt(cursor.getColumnIndex("id_tag")));
                        obj1.put("datetime", cursor.getString(cursor.getColumnIndex("datetime")));
                        obj1.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
                        obj1.put("action", cursor.getString(cursor.getColumnIndex("action")));
                        obj1.put("id_route", cursor.getInt(cursor.getColumnIndex("id_route")));
                        obj1.put("for_date", cursor.getString(cursor.getColumnIndex("for_date")));
                        obj1.put("id_group", cursor.getInt(cursor.getColumnIndex("id_group")));
                        obj1.put("route_index", cursor.getInt(cursor.getColumnIndex("route_index")));
                        obj1.put("checkpoint_index", cursor.getInt(cursor.getColumnIndex("checkpoint_index")));
                        obj1.put("late_reason", cursor.getString(cursor.getColumnIndex("late_reason")));
                        obj1.put("skip_reason", cursor.getString(cursor.getColumnIndex("skip_reason")));

                        // Rows are added in table order.
                        obj.offlineTouches.put(obj1);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();

            db.markTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Callers check offlineTouches.length(), and an empty batch means nothing is attached to
        // the request.
        return obj;
    }

}
