package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.annotation.KeepName;
import com.leaf.appsdk.StringRes;

import app.address.AppDatabase;
import app.net.AppSettings;
import app.util.AppUtils;
import app.util.NetworkHelper;
import com.leaf.common.db.BaseDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads user and group photos to files on a background thread and
 * broadcasts when a new photo has been stored.
 */
@KeepName
public class GetPhotoIntentService extends JobIntentService {

	/**
	 * Shared across all service instances and created lazily, so either list may be null. Keys are
	 * "<userid>" for users and "g<groupid>" for groups. downloadedPhotoKeys holds photos stored or
	 * already on disk. emptyPhotoKeys holds ids whose md5 is "" or "0".
	 */
	public static ArrayList<String> downloadedPhotoKeys;
	public static ArrayList<String> emptyPhotoKeys;
	
	public Context context;
	

	@Override
	public void onHandleWork(Intent intent) {
		processIntent(intent);
	}

	/**
	 * context is set before the downloads because the download methods read it. The downloads run
	 * on the job's thread, so the job ends only when they are done.
	 */
	public void processIntent(Intent intent) {
		
		context = this;
		
		// A null intent is only logged.
		if (intent == null) {
			
			AppUtils.logDebug("GetPhotoIntentService: onHandleIntent NULL!!!!!!!!! @@@@@@@@@@@@@");
			return;
		}
		
		new Runnable() {
			@Override
			public void run() {
				
				AppUtils.logDebug("GetPhotoIntentService: start thread");
				
				try {
					
					// A missing extra reads as 0, so ids of 0 or below are skipped. One intent may
					// carry both a user and a group.
					int userid = intent.getIntExtra("in_userid", 0);
					if (userid > 0) {
						AppUtils.logDebug("GetPhotoIntentService: userid=" + userid);
						fetchUserPhoto(GetPhotoIntentService.this, userid);
					}

					int groupid = intent.getIntExtra("in_groupid", 0);
					if (groupid > 0) {
						AppUtils.logDebug("GetPhotoIntentService: groupid=" + groupid);
						fetchGroupPhoto(GetPhotoIntentService.this, groupid);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.run();

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug("GetPhotoIntentService completed");
	}
	
	
	public static void fetchUserPhoto(GetPhotoIntentService getPhotoIntentService, int userid) {
		getPhotoIntentService.downloadUserPhoto(userid);
	}
	
	/**
	 * Removes the key from both lists, so the next lookup treats the photo as unknown. Null lists
	 * are skipped.
	 */
	public static synchronized void removeFromPhotoQueues(String photoUpdateKey) {
		if (downloadedPhotoKeys != null) {
			if (downloadedPhotoKeys.contains(photoUpdateKey)) {
				downloadedPhotoKeys.remove(photoUpdateKey);
			}
		}
		if (emptyPhotoKeys != null) {
			if (emptyPhotoKeys.contains(photoUpdateKey)) {
				emptyPhotoKeys.remove(photoUpdateKey);
			}
		}
	}
	
	public final void downloadUserPhoto(int userid) {

		File file;
		
		// The own photo is kept as a full file in photoDir. Other users are cached, e.g. user 42
		// becomes cacheDir/user-42.jpg.
		if (userid == AppSettings.userId) {
			file = new File(AppUtils.photoDir + userid + ".jpg");
		} else {
			file = new File(context.getCacheDir(), "user-" + userid + ".jpg");
		}
		
		// check pending update and md5
		BaseDatabase db = AppDatabase.getInstance(context);
		// These stay "" when no row exists. That is then handled like "no photo", which deletes
		// any local file.
		String profilePhotoPending = "";
		String profilePhotoMd5 = "";
		
		try {
			
			db.beginTransaction(false);
			
			String sql = "SELECT profile_photo_pending, profile_photo_md5 FROM users WHERE userid = " + userid;
			Cursor row = db.rawQuery(sql);
	
			if (row.getCount() > 0) {
				row.moveToFirst();
				profilePhotoPending = row.getString(row.getColumnIndex("profile_photo_pending"));
				profilePhotoMd5 = row.getString(row.getColumnIndex("profile_photo_md5"));
			}
			row.close();
			
			db.markTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		boolean broadcast = true;
		boolean downloadFailed = false;
		
		// An md5 of "" or "0" means the user has no photo. The stale local file is removed and
		// nothing is broadcast.
		if (profilePhotoMd5.equals("") == true || profilePhotoMd5.equals("0")) {
			
			if (file.exists()) { file.delete(); }
			broadcast = false;
		
		} else {
			
			// if the photo file already exist, don't download again unless it is a pending update
			if (file.exists() == false || profilePhotoPending.equals("1")) {
				
				String folderName;
				if (userid == AppSettings.userId) {
					// full photo file, e.g. 1234.jpg
					folderName = "";
				} else {
					// thumbnail photo file, e.g. 5839.jpg
					folderName = "thumbnail/";
				}

				// E.g. for user 5839 with md5 abc: serverUrl +
				// "profilephotos/thumbnail/5839_abc.jpg". The own photo has no "thumbnail/" part.
				String url = context.getString(StringRes.serverUrl) + "profilephotos/" + folderName + userid + "_" + profilePhotoMd5 + ".jpg";
				
				if (NetworkHelper.downloadFile(url, file)) {
					
					// update pending = 1 to 0
					if (profilePhotoPending.equals("1")) {
						// The flag is cleared only if it is still 1, so a change made meanwhile is
						// not overwritten.
						AppDatabase
							.getInstance(context)
							.executeAtomically("UPDATE users SET profile_photo_pending = 0 WHERE userid = " + userid + " AND profile_photo_pending = 1");
					}

				} else {
					// download to file failed
					downloadFailed = true;
					broadcast = false;
				}
				
			} else {
				// already have the file. do not have to download again
				broadcast = false;
			}
		}

		// a failed download is not recorded, so it is tried again next time
		if (profilePhotoMd5.equals("") == false && profilePhotoMd5.equals("0") == false) {
			
			if (downloadFailed == false) {
				synchronized (GetPhotoIntentService.class) {
					if (downloadedPhotoKeys == null) {
						downloadedPhotoKeys = new ArrayList<String>();
					}
					if (downloadedPhotoKeys.contains("" + userid) == false) {
						downloadedPhotoKeys.add("" + userid);
					}
				}
			}

		} else {
			// md5 is "" or "0"
			synchronized (GetPhotoIntentService.class) {
				if (emptyPhotoKeys == null) {
					emptyPhotoKeys = new ArrayList<String>();
				}
				if (emptyPhotoKeys.contains("" + userid) == false) {
					emptyPhotoKeys.add("" + userid);
				}
			}
		}

		
		// A broadcast is sent only when a file was newly downloaded. Users and groups share this
		// action and differ by the out_userid or out_groupid extra.
		if (broadcast) {
			Intent result = new Intent();
			result.setAction("com.leaf.app.action.NEW_USERTHUMB");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("out_userid", userid);
			sendBroadcast(result);
		}
			
	}
	
	public static void fetchGroupPhoto(GetPhotoIntentService getPhotoIntentService, int groupid) {
		getPhotoIntentService.downloadGroupPhoto(groupid);
	}

	public final void downloadGroupPhoto(int groupid) {

		// Group photos always go to photoDir, e.g. group 17 is stored as g17.jpg and fetched from
		// profilephotos/g17_<md5>.jpg.
		File file = new File(AppUtils.photoDir + "g" + groupid + ".jpg");
		
		// check pending update and md5
		BaseDatabase db = AppDatabase.getInstance(context);
		String groupPhotoPending = "";
		String groupPhotoMd5 = "";
		
		try {
			
			db.beginTransaction(false);
			
			String sql = "SELECT group_photo_pending, group_photo_md5 FROM groups WHERE groupid = " + groupid;
			Cursor row = db.rawQuery(sql);
	
			if (row.getCount() > 0) {
				row.moveToFirst();
				groupPhotoPending = row.getString(row.getColumnIndex("group_photo_pending"));
				groupPhotoMd5 = row.getString(row.getColumnIndex("group_photo_md5"));
			}
			row.close();
			
			db.markTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		boolean broadcast = true;
		boolean downloadFailed = false;

		if (groupPhotoMd5.equals("") == true || groupPhotoMd5.equals("0")) {
			
			if (file.exists()) { file.delete(); }
			broadcast = false;
		
		} else {
			
			// if the photo file already exist, don't download again unless it is a pending update
			if (file.exists() == false || groupPhotoPending.equals("1")) {
				
				// group photo filename is in gXXX.jpg format.
				String url = context.getString(StringRes.serverUrl) + "profilephotos/g" + groupid + "_" + groupPhotoMd5 + ".jpg";
				
				if (NetworkHelper.downloadFile(url, file)) {
					
					// set pending = 1 to 0
					if (groupPhotoPending.equals("1")) {
						AppDatabase
							.getInstance(context)
							.executeAtomically("UPDATE groups SET group_photo_pending = 0 WHERE groupid = " + groupid + " AND group_photo_pending = 1");
					}

				} else {
					// download to file failed
					downloadFailed = true;
					broadcast = false;
				}
			} else {
				// already have the file. do not have to download again
				broadcast = false;
			}
		}
		
		// a failed download is not recorded, so it is tried again next time
		if (groupPhotoMd5.length() == 0 || groupPhotoMd5.equals("0")) {
			
			synchronized (GetPhotoIntentService.class) {
				if (emptyPhotoKeys == null) {
					emptyPhotoKeys = new ArrayList<String>();
				}
				if (emptyPhotoKeys.contains("g" + groupid) == false) {
					emptyPhotoKeys.add("g" + groupid);
				}
			}
		} else {
			
			if (downloadFailed == false) {
				synchronized (GetPhotoIntentService.class) {
					if (downloadedPhotoKeys == null) {
						downloadedPhotoKeys = new ArrayList<String>();
					}
					if (downloadedPhotoKeys.contains("g" + groupid) == false) {
						downloadedPhotoKeys.add("g" + groupid);
					}
				}
			}
		}
		
		if (broadcast) {
			Intent result = new Intent();
			// Same action as user photos. Receivers tell them apart by the out_groupid extra.
			result.setAction("com.leaf.app.action.NEW_USERTHUMB");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra("out_groupid", groupid);
			sendBroadcast(result);
		}
		
	}

}
