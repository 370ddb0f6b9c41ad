/*
 * Shows a scrollable wall of posts and replies for a user profile, a group or the friends feed,
 * chosen from the launching intent's extras. reloadData picks the wall type and target, builds the
 * list and header, and starts loadWallPosts; WallLoadCallback then applies settings, merges posts
 * through parseWallResponse and redraws the header with updateHeader. The posts list, the two
 * post-id bounds and the hasMore and firstLoad flags are shared between these steps and decide
 * what the next request asks for. Replies are shown and sent through a dialog kept in a field, so
 * the delete and submit callbacks can find and edit its rows.
 */
package com.leaf.app.wall;

import app.chat.adapter.WallAdapter;
import app.address.AppDatabase;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.UserProfile;
import app.model.WallPost;
import app.model.WallReply;
import app.net.AppSettings;
import app.net.ContactAction;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.UiHelper;
import com.leaf.common.db.BaseDatabase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.settings.EditPersonalInfoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.AppColors;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;
import com.leaf.common.view.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallActivity extends BaseActivity {
	public MyListView listView;
	/**
	 * Shared with the adapter, so the adapter must be notified after every change to this list.
	 */
	public ArrayList<WallPost> posts = new ArrayList<>();
	public WallAdapter adapter;
	public View headerView;
	/**
	 * The open replies dialog; the reply submit and delete callbacks read it to reach its input
	 * and rows.
	 */
	public Dialog dialog;
	
	/**
	 * Stays true until a load succeeds; while true each load clears posts and uses the centre
	 * loading indicator.
	 */
	public boolean firstLoad = true;
	/**
	 * Set before the near-end listener may request older posts, and cleared as soon as it does so
	 * one scroll cannot start two requests.
	 */
	public boolean hasMore = false;
	/**
	 * Lowest post id seen so far, and 0 before any post arrives; sent as firstpost when paging.
	 */
	public int firstPostId;
	/**
	 * Highest post id seen so far; sent as lastpost when fetching posts newer than the list.
	 */
	public int lastPostId;
	
	/**
	 * A user id for Profile walls, a group id for Group walls, and the groupid extra (-1) for the
	 * Friend wall.
	 */
	public int targetId;
	public WallType wallType;
	
	/**
	 * Default until the server's max_photo_count arrives; passed to the post writer.
	 */
	public int maxPhotoCount = 10;
	
 	public enum WallType {
		Profile,
		Friend,
		Group
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ViewResIds.activity_wall);
		this.listView = (MyListView) findViewById(ViewIds.wall_list);

		setSideMenuEnabled(false, true);
		setTitleResWithSubtitle(StringRes.wall, "");
		
		scheduleReload();
	}
	
	@Override
	public void reloadData() {
		// The list is looked up again and a new adapter bound on each reload, so the header and
		// footer are set up against the current view.
		this.listView = (MyListView) findViewById(ViewIds.wall_list);
		
		adapter = new WallAdapter(activity, ViewResIds.item_wall_post, posts);
		adapter.setActivity(this);
		
		listView.initFooter();
		listView.setAdapter(adapter);
		// The check-and-clear of hasMore runs before the request, so near-end calls arriving while
		// that request is in flight do nothing.
		listView.setOnNearEndListener(4, new Runnable() {
			@Override
			public void run() {
				if (hasMore) {
					hasMore = false;
					loadWallPosts(false);
				}
			}
		});
		
		headerView = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.wall_header, listView, false);
		// The profile block starts hidden and only updateHeader shows it, once the user row
		// exists.
		headerView.findViewById(ViewIds.profile_section).setVisibility(View.GONE);
		listView.addHeaderView(headerView);

		// -99 marks a missing extra; -1 selects the friends feed and any other value a group.
		int groupId = getIntent().getIntExtra("groupid", -99);
		
		if (groupId != -99) {
			wallType = groupId == -1
				? WallType.Friend
				: WallType.Group;
			
			// Only positive ids are looked up; -1 and 0 skip the database and count as enabled, so
			// a group id of 0 opens a Group wall with target 0.
			String wallEnabled = groupId > 0
				? AppDatabase.getInstance(activity).queryFirstString("SELECT wall_enabled FROM groups WHERE groupid = " + groupId)
				: "1";
			
			// If the group's wall is off, control falls through to the userid extra, and the
			// activity closes when that is missing too.
			if (wallEnabled.equals("1")) {
				this.targetId = groupId;
				updateHeader();
				loadWallPosts(false);
				return;
			}
		}
		
		int userId = getIntent().getIntExtra("userid", -99);
		
		if (userId == -99) {
			finish();
		} else {
			wallType = WallType.Profile;
			this.targetId = userId;
			setAllTitleTexts(getString(userId != AppSettings.userId ? StringRes.user_wall : StringRes.my_wall));
			updateHeader();
			loadWallPosts(false);
		}
	}
	
	/**
	 * Linear scan of the loaded posts; returns null when the post is not in the list, for example
	 * one that has not been loaded.
	 */
	public final WallPost findPostById(int wallPostId) {
		for (int i = 0; i < posts.size(); i++) {
			if (posts.get(i).wallPostId == wallPostId) {
				return posts.get(i);
			}
		}
		return null;
	}
	
	/**
	 * With isLoadMore the request carries lastPostId and the results are put above the current
	 * posts; without it the request carries firstPostId and the results are appended below.
	 */
	public final void loadWallPosts(final boolean isLoadMore) {
		if (firstLoad) {
			posts.clear();
		}
		String url = "wall/";
		// On the first load firstPostId is still 0, so the first request sends firstpost=0.
		String par = "userid=" + AppSettings.userId + "&sessionid=" + AppSettings.sessionId + (isLoadMore ? "&lastpost=" + lastPostId : "&firstpost=" + firstPostId);
		
		if (wallType == WallType.Profile) {
			url += "get-wall.php";
			par += "&theuserid=" + targetId;
		} else if (wallType == WallType.Group) {
			url += "get-group-wall.php";
			par += "&thegroupid=" + targetId;
		} else if (wallType == WallType.Friend) {
			url += "get-friend-wall.php";
			par += "";
		}
		// The centre indicator is used for newer-post loads and the first load; paging from the
		// list end shows only the footer spinner.
		final boolean showLoadingIndicator = isLoadMore || firstLoad;
		
		if (showLoadingIndicator) {
			__showLoadingIndicator(true);
		} else {
			listView.showFooterLoading(true);
		}
		
		__hideCenterButton();
		
		// The callback keeps both flags so a failed request can be retried in the same mode.
		SyncApi.requestAsync(activity, url, par, new WallLoadCallback(this, isLoadMore, showLoadingIndicator));
	}

	public final void parseWallResponse(boolean isLoadMore, JSONObject json) throws JSONException {
		// The user may come back as one object or as an array, and both forms are saved to the
		// local database.
		JSONObject user = json.optJSONObject("user");
		if (user != null) {
			AppDatabase.saveUserJson(activity, user);
		} else {
			JSONArray userArr = json.optJSONArray("user");
			if (userArr != null) {
				AppDatabase.saveUsers(activity, userArr);
			}
		}
		
		JSONArray postArray = json.getJSONArray("post");
		ArrayList<WallPost> listServerPosts = WallPost.listFromJson(activity, postArray);
		
		// Newer posts go before the existing ones: the old list is copied, cleared, and refilled
		// with the server posts first.
		if (isLoadMore) {
			ArrayList<WallPost> oldPosts = new ArrayList<>(posts);
			posts.clear();
			for (int i = 0; i < listServerPosts.size(); i++) {
				posts.add(listServerPosts.get(i));
			}
			for (int i = 0; i < oldPosts.size(); i++) {
				posts.add(oldPosts.get(i));
			}
		} else {
			for (int i = 0; i < listServerPosts.size(); i++) {
				posts.add(listServerPosts.get(i));
			}
		}
		
		// Paging hides the footer first; it is shown again below only if the server says more
		// posts exist.
		if (!isLoadMore) {
			hasMore = false;
			listView.setFooterText(false, "");
		}
		if (postArray.length() != 0) {
			listView.setBackgroundColor(getResources().getColor(AppColors.wall_background));
			
			// Tracks the lowest and highest ids. For ids 50, 48, 47 on the first load, 50 sets
			// both bounds, 48 and 47 only lower firstPostId, leaving 47 and 50; a later 53 then
			// raises lastPostId to 53.
			for (int i = 0; i < listServerPosts.size(); i++) {
				int postId = listServerPosts.get(i).wallPostId;
				
				if (firstPostId == 0) {
					firstPostId = postId;
				} else {
					if (postId < firstPostId) {
						firstPostId = postId;
					}
					if (postId <= lastPostId) {
						continue;
					}
				}
				
				lastPostId = postId;
			}
			
			// Only a paging response's hasmore value controls the "load more" footer; a newer-post
			// response just leaves an empty footer.
			if (!isLoadMore) {
				this.hasMore = json.getInt("hasmore") == 1;
				if (hasMore) {
					listView.setFooterText(true, getString(StringRes.load_more));
				} else {
					listView.hideFooter();
				}
			} else {
				listView.setFooterText(true, "");
			}
		}

		if (posts.size() == 0) {
			listView.showEmptyView(true);
		} else if (posts.size() == 1 && isLoadMore) {
			listView.setFooterText(true, "");
		}
		
		// Each reply is added to every loaded post whose id matches; replies for posts not in the
		// list are dropped.
		JSONArray replyArray = json.getJSONArray("reply");
		
		if (replyArray.length() > 0) {
			for (int i = 0; i < replyArray.length(); i++) {
				JSONObject o = replyArray.getJSONObject(i);
				WallReply reply = WallReply.fromJson(activity, o);
				
				for (int j = 0; j < posts.size(); j++) {
					if (posts.get(j).wallPostId == reply.wallPostId) {
						posts.get(j).comments.add(reply);
					}
				}
			}
		}
		
		adapter.notifyDataSetChanged();		
	}

	/**
	 * Picks one of three header button layouts: edit profile for your own wall, a request state
	 * for non-friends, or friend and chat buttons for friends.
	 */
	public final void updateFriendButton() {
		final View headerView = this.headerView;
		if (targetId == AppSettings.userId) {
			headerView.findViewById(ViewIds.secondary_button).setVisibility(View.GONE);
			headerView.findViewById(ViewIds.primary_button).setVisibility(View.VISIBLE);
			
			((Button) headerView.findViewById(ViewIds.primary_button)).setText(StringRes.edit_profile);
			headerView.findViewById(ViewIds.primary_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openActivity(activity, EditPersonalInfoActivity.class);
				}
			});
			return;
		}
		// Friend and request lists are kept as comma-separated ids, and the target id is matched
		// as a string token.
		if (!AppUtils.splitByComma(AppSettings.friendIds).contains("" + targetId)) {
			Button button = (Button) headerView.findViewById(ViewIds.primary_button);
			button.setVisibility(View.VISIBLE);
			
			boolean requested = AppUtils.splitByComma(AppSettings.sentFriendRequests).contains("" + targetId);
			boolean requesting = AppUtils.splitByComma(AppSettings.friendRequests).contains("" + targetId);
			if (requested) {
				button.setText(StringRes.friend_request_sent);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactDialogs.showUserActions(activity, targetId, 0,
								new ContactAction[]{ContactAction.AddFriend}, true, true);
					}
				});
			} else if (requesting) {
				button.setText(StringRes.friend_request_received);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactDialogs.showUserActions(activity, targetId, 0,
								new ContactAction[]{ContactAction.AddFriend}, true, true);
					}
				});
			} else {
				button.setText(StringRes.add_friend);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After the add is confirmed the method runs again so the button shows the
						// new request state.
						SyncApi.confirmAddFriend(activity, targetId, new Runnable() {
							@Override
							public void run() {
								updateFriendButton();
							}
						}, true);
					}
				});
			}
			
			headerView.findViewById(ViewIds.secondary_button).setVisibility(View.GONE);
			
		} else {
			headerView.findViewById(ViewIds.primary_button).setVisibility(View.VISIBLE);
			((Button) headerView.findViewById(ViewIds.primary_button)).setText("\u2714 " + getString(StringRes.friends));
			
			headerView.findViewById(ViewIds.primary_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactDialogs.showUserActions(activity, targetId, 0, new ContactAction[]{ContactAction.Unfriend}, true, true);
				}
			});
			headerView.findViewById(ViewIds.secondary_button).setVisibility(View.VISIBLE);
			headerView.findViewById(ViewIds.secondary_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openChat(activity, targetId, true, null);
				}
			});			
		}
	}

	/**
	 * Opens a group picker; choosing another wall opens it and closes this one, while choosing the
	 * current target does nothing.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContactDialogs.showGroupPickerSimple(activity, WallActivity.this.targetId, true, false,
					"wall", true, new ContactDialogs.GroupSelectListener() {
						@Override
						public void onGroupPicked(int groupId) {
							if (targetId != groupId) {
								AppUtils.openWall(activity, groupId);
								finish();
							}
						}
					});
		}
	};
	
	/**
	 * Run from reloadData and again after each successful load, so the title and header follow the
	 * latest database state.
	 */
	public final void updateHeader() {
		// Group and Friend walls get a switch button in icon slot 1; Profile walls may use slot 1
		// for user actions instead.
		if (wallType == WallType.Group || wallType == WallType.Friend){
			showIconButton(1, DrawableResIds.ic_switch_group, clickListener);
			showSecondaryButton(clickListener);
		}
		
		if (wallType == WallType.Group) {
			String groupname = AppDatabase.getInstance(activity).queryFirstString("SELECT groupname FROM groups WHERE groupid = " + targetId);
			setTitleText(groupname);
			
			return;
		} else if (wallType == WallType.Friend) {
			setTitleText(getString(StringRes.friends_wall));
			
		} else if (wallType == WallType.Profile) {
			// The user row is read in a transaction; the finally block always closes the cursor
			// and ends the transaction, and it is marked successful only when no exception was
			// thrown.
			final BaseDatabase db = AppDatabase.getInstance(activity);
			
			Cursor cursor = null;
			try {
				db.beginTransaction(false);
				cursor = db.rawQuery("SELECT * FROM users WHERE userid = " + targetId);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					headerView.findViewById(ViewIds.profile_section).setVisibility(View.VISIBLE);
					
					MyImageView imageView = (MyImageView) headerView.findViewById(ViewIds.profile_photo);
					imageView.setupProfilePhoto(targetId);
					if (targetId != AppSettings.userId) {
						showIconButton(1, DrawableResIds.ic_user_actions, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ContactDialogs.showUserActionsSimple(activity, targetId, true);
							}
						});
					}
					
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.viewUserPhoto(activity, targetId); 
						}
					});
					
					updateFriendButton();
					
					final UserProfile profile = new UserProfile(cursor);
					
					setTitleText(profile.displayName);
					((TextView) headerView.findViewById(ViewIds.profile_name)).setText(profile.displayName);
					
					// Shown only on other users' walls. For contactName "Ann" and contactPhone
					// "555" the text is "Ann - 555"; if the phone equals the name, only the name
					// is shown.
					String contact = "";
					
					if (targetId != AppSettings.userId) {
						if (profile.contactName.length() > 0) {
							contact += profile.contactName;
						}
						if (profile.contactPhone.length() > 0 && !profile.contactPhone.equals(profile.contactName)) {
							if (contact.length() > 0) {
								contact += " - ";
							}
							contact += profile.contactPhone;
						}
					}
					
					if (contact.length() > 0) {
						headerView.findViewById(ViewIds.contact_section).setVisibility(View.VISIBLE);
						((TextView) headerView.findViewById(ViewIds.contact_text)).setText(contact);
					} else {
						headerView.findViewById(ViewIds.contact_section).setVisibility(View.GONE);
					}
					
					// Phone and email get icon slots 2 and 3, each with a copy option and a call
					// or email option.
					if (targetId != AppSettings.userId) {
						if (profile.phoneNumber.length() > 0) {
							showIconButton(2, DrawableResIds.ic_phone, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ContactDialogs.showOptionsDialog(activity, profile.phoneNumber,
											new String[]{getString(StringRes.copy), getString(StringRes.call)},
											new Runnable[]{new Runnable() {
												@Override
												public void run() {
													AppUtils.copyToClipboard(activity, profile.phoneNumber);
													AppUtils.showToastFromResource(activity, StringRes.copied_to_clipboard);
												}
											}, new Runnable() {
												@Override
												public void run() {
													AppUtils.dialPhoneNumber(activity, profile.phoneNumber);
												}
											}});
								}
							});
						}
						if (profile.email.length() > 0) {
							showIconButton(3, DrawableResIds.ic_email, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ContactDialogs.showOptionsDialog(activity, profile.email,
											new String[]{getString(StringRes.copy), getString(StringRes.email)},
											new Runnable[]{new Runnable() {
												@Override
												public void run() {
													AppUtils.copyToClipboard(activity, profile.email);
													AppUtils.showToastFromResource(activity, StringRes.copied_to_clipboard);
												}
											}, new Runnable() {
												@Override
												public void run() {
													AppUtils.sendEmail(activity, getString(StringRes.email) + ": " + profile.email, profile.email, "", "");
												}
											}});
								}
							});
						}
					}
					
				} else { // user not found
					((TextView) headerView.findViewById(ViewIds.profile_name)).setText("");
				}
				db.markTransactionSuccessful();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				db.endTransaction();
			}
		}
	}
	
	/**
	 * The write button sends groupid 0 for walls that are not groups, plus the server's photo
	 * limit.
	 */
	public final void setWriteButtonVisible(boolean show) {
		if (show) {
			__show(ViewIds.write_post_button);
			
			findViewById(ViewIds.write_post_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, WriteWallPostActivity.class);
					// Brings an existing writer instance to the front instead of stacking a new
					// one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("groupid", WallActivity.this.wallType == WallType.Group ? WallActivity.this.targetId : 0);
					intent.putExtra("max_photo", maxPhotoCount);
					
					startActivity(intent);
				}
			});
		} else {
			__hide(ViewIds.write_post_button);
		}
	}
	
	/**
	 * Fills the profile text from the server's user object; a missing name falls back to the
	 * signed-in user's name.
	 */
	public final void bindProfileInfo(JSONObject user) {
		if (user == null) {
			return;
		}

		String name = user.optString("name", AppSettings.userName);
		setTitleText(name);
		((TextView) headerView.findViewById(ViewIds.profile_name)).setText(name);		
		
		String aboutMe = user.optString("about_me");
		TextView aboutTextView = (TextView) headerView.findViewById(ViewIds.about_me_text);
		if (aboutMe.length() > 0) {
			headerView.findViewById(ViewIds.about_me_text).setVisibility(View.VISIBLE);
			
			aboutTextView.setText(aboutMe);
			// Without this movement method, links in the about text would not respond to taps.
			aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
			aboutTextView.setLinksClickable(true);
		} else {
			headerView.findViewById(ViewIds.about_me_text).setVisibility(View.GONE);
		}
		
		final String url = user.optString("website_url");
		
		if (url.length() > 0) {
			headerView.findViewById(ViewIds.website_section).setVisibility(View.VISIBLE);
			((TextView) headerView.findViewById(ViewIds.website_text)).setText(url);
			headerView.findViewById(ViewIds.website_text).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AppUtils.copyToClipboard(activity, url);
					AppUtils.showToastFromResource(activity, StringRes.copied_to_clipboard);
					// The long press is consumed, so the click listener does not also open the url.
					return true;
				}
			});
			headerView.findViewById(ViewIds.website_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.openUrl(activity, url);
				}
			});
		} else {
			headerView.findViewById(ViewIds.website_section).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a replies dialog for one post; its rows come from post.comments, and its send button
	 * and keyboard appear only if the post accepts replies.
	 */
	public void showRepliesDialog(final WallPost post) {
		if (post == null) return;
		
		// Stored in a field so the reply and delete callbacks can reach the dialog that is open.
		this.dialog = new Dialog(activity);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ViewResIds.dialog_replies);
		
		LinearLayout layout = (LinearLayout) dialog.findViewById(ViewIds.replies_layout);
		
		if (post.comments.size() > 0) {
			for (int i = 0; i < post.comments.size(); i++) {
				layout.addView(createReplyView(layout, post.comments.get(i), true));
			}
		} else {
			__addNoneAtTheMomentTextView(layout);
		}
		
		dialog.findViewById(ViewIds.send_reply_button).setOnClickListener(new ReplySubmitListener(this, post, layout));
		
		dialog.show();
		// The window is adjusted after show() so the layout resizes when the keyboard opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		UiHelper.setDialogFullScreen(activity, dialog);
		
		if (!post.replyable) {
			dialog.findViewById(ViewIds.reply_input_section).setVisibility(View.GONE);
			
		} else {
			((EditText) dialog.findViewById(ViewIds.reply_input)).requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	/**
	 * Offers a single delete action for one reply; does nothing if the post is no longer in the
	 * list.
	 */
	public final void showReplyDeleteDialog(final int postId, final int replyId) {
		final WallPost post = findPostById(postId);
		if (post == null) {
			return;
		}
		
		String[] items = {
			getString(StringRes.delete),
		};
		
		Runnable[] callbacks = {
				new DeleteReplyRunnable(this, postId, replyId, post)
		};
		
		int[] imageIds = {
				DrawableResIds.ic_delete,
		};
		
		ContactDialogs.showOptionsDialogWithIcons(activity, null, items, callbacks, imageIds);
	}
	
	/**
	 * With main true the view is a row in the replies dialog; otherwise it is a preview inside the
	 * list that opens the dialog on tap.
	 */
	public View createReplyView(ViewGroup viewGroup, final WallReply reply, boolean main) {
		final View view = LayoutInflater.from(activity.getBaseContext()).inflate(ViewResIds.item_wall_reply,
				viewGroup, false);
		
		// This tag is how DeleteReplyCallback finds the row to remove, e.g. "r12|w340" for reply
		// 12 of post 340.
		view.setTag("r" + reply.replyId + "|w" + reply.wallPostId);
		
		UiHelper.dpToPx(activity, 40);
		
		MyImageView image = (MyImageView) view.findViewById(ViewIds.reply_photo);
		image.setupProfilePhoto(reply.userId);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a profile wall, tapping the wall owner's photo would only reopen the same
				// profile, so the tap is ignored.
				if (wallType == WallType.Profile && reply.userId == targetId) {
					return;
				}
				AppUtils.openUserProfile(activity, reply.userId);
			}
		});
		
		if (!main) {
			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRepliesDialog(findPostById(reply.wallPostId));
				}
			});
			
		} else {
			// In the dialog, only replies marked deletable react to taps, and a tap opens the
			// delete option.
			if (!reply.deletable) {
				view.setClickable(false);
			} else {
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showReplyDeleteDialog(reply.wallPostId, reply.replyId);
					}
				});
			}
		}
		
		String message = reply.message;
		
		if (!main) {
			// Previews show the message on one line by turning newlines into spaces.
			message = message.replace("\n", " ");
		}
		
		((TextView) view.findViewById(ViewIds.reply_user_name)).setText(reply.userName);
		((TextView) view.findViewById(ViewIds.reply_message)).setText(message);
		((TextView) view.findViewById(ViewIds.reply_date)).setText(reply.date);
		
		return view;
	}
	
	@Override
	public void onNotified(String event, JSONObject data) {
		// A friendship change refreshes the header button only when it concerns the user whose
		// profile wall is shown.
		if ("modifyfriend".equals(event) && data != null) {
			int userId = data.optInt("userid");
			if (userId == targetId && wallType == WallType.Profile) {
				updateFriendButton();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default back action runs only when handleBackPressed returns true.
		if (!handleBackPressed()) {
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Flags set by the writer and the profile editor are cleared first so one change triggers
		// one reload, and then posts newer than lastPostId are fetched.
		if (WriteWallPostActivity.wallPosted || EditPersonalInfoActivity.profileSaved) {
			if (WriteWallPostActivity.wallPosted) {
				WriteWallPostActivity.wallPosted = false;
			}
			if (EditPersonalInfoActivity.profileSaved) {
				EditPersonalInfoActivity.profileSaved = false;
			}
			
			loadWallPosts(true);
		}
	}

	/**
	 * Holds the ids and the post object so the response can update the same post the dialog shows.
	 */
	private static class DeleteReplyRunnable implements Runnable {
		final WallActivity wall;
		final int wallPostId;
		final int replyId;
		final WallPost post;

		public DeleteReplyRunnable(WallActivity wall, int wallPostId, int replyId, WallPost post) {
			this.wall = wall;
			this.wallPostId = wallPostId;
			this.replyId = replyId;
			this.post = post;
		}

		@Override
		public void run() {
			String url = "wall/delete-wallpost.php";
			String par = "wallpostid=" + wallPostId + "&replyid=" + replyId;
			SyncApi.requestAsync(wall.activity, url, par, new DeleteReplyCallback(this));
		}
	}

	private static class DeleteReplyCallback implements SyncApi.ResponseListener {
		private final DeleteReplyRunnable runnable;

		public DeleteReplyCallback(DeleteReplyRunnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onResponse(SyncApi.ApiResponse response) {
			// The response may arrive after the activity is gone, and then it is ignored.
			if (runnable.wall.activity == null) {
				return;
			}
			if (response.isSuccess()) {
				AppUtils.showToastFromResource(runnable.wall.activity, StringRes.deleted);

				// Removes only the first comment with this reply id from the post.
				for (int i = 0; i < runnable.post.comments.size(); i++) {
					if (runnable.post.comments.get(i).replyId == runnable.replyId) {
						runnable.post.comments.remove(i);
						break;
					}
				}

				runnable.wall.adapter.notifyDataSetChanged();

				// The dialog row is found by the tag set in createReplyView and removed only while
				// the dialog is still showing.
				if (runnable.wall.dialog != null && runnable.wall.dialog.isShowing()) {
					LinearLayout layout = (LinearLayout) runnable.wall.dialog.findViewById(ViewIds.replies_layout);
					View v2 = layout.findViewWithTag("r" + runnable.replyId + "|w" + runnable.wallPostId);
					if (v2 != null) {
						layout.removeView(v2);
					}
				}
			} else {
				response.showToastError(runnable.wall.activity);
			}
		}
	}

	private static class ReplySubmitCallback implements SyncApi.ResponseListener {
		private final ReplySubmitListener listener;
		private final EditText input;
		private final View submitButton;

		public ReplySubmitCallback(ReplySubmitListener listener, EditText input, View submitButton) {
			this.listener = listener;
			this.input = input;
			this.submitButton = submitButton;
		}

		@Override
		public void onResponse(SyncApi.ApiResponse response) {
			if (listener.wall.activity == null) {
				return;
			}
			// Re-enabled on every response, success or failure, since the listener disabled both
			// before sending.
			input.setEnabled(true);
			submitButton.setEnabled(true);

			if (response.isSuccess()) {
				input.setText("");

				try {
					JSONArray replies = response.array;
					if (replies.length() > 0) {
						for (int i = 0; i < replies.length(); i++) {
							WallReply reply = WallReply.fromJson(listener.wall.activity, replies.getJSONObject(i));
							// The reply is added to the post found again by id in the current
							// list, then appended as a row to the open dialog.
							listener.wall.findPostById(listener.post.wallPostId).comments.add(reply);

							View v2 = listener.wall.createReplyView(listener.layout, reply, true);
							listener.layout.addView(v2);
						}
					}
					listener.wall.adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				response.showToastError(listener.wall.activity);
			}
		}
	}

	private static class ReplySubmitListener implements View.OnClickListener {
		private final WallActivity wall;
		private final WallPost post;
		private final LinearLayout layout;

		public ReplySubmitListener(WallActivity wall, WallPost post, LinearLayout layout) {
			this.wall = wall;
			this.post = post;
			this.layout = layout;
		}

		@Override
		public void onClick(View view) {
			EditText input = (EditText) wall.dialog.findViewById(ViewIds.reply_input);
			String s = input.getText().toString();
			// Empty input sends nothing and leaves the controls enabled.
			if (s.length() > 0) {
				view.setEnabled(false);
				input.setEnabled(false);

				// Sends the highest reply id already held, e.g. 7 for replies 3, 7 and 5, or 0
				// when there are none.
				int replyId = 0;
				for (int i = 0; i < post.comments.size(); i++) {
					if (post.comments.get(i).replyId > replyId) {
						replyId = post.comments.get(i).replyId;
					}

				}

				String url = "wall/reply-wallpost.php";
				String par = "message=" + AppUtils.urlEncode(s) + "&image_filename=" + "" + "&wallpostid=" + post.wallPostId + "&lastreplyid=" + replyId;

				SyncApi.requestAsync(wall.activity, url, par, new ReplySubmitCallback(this, input, view));
			}
		}
	}

	private static class WallLoadCallback implements SyncApi.ResponseListener {
		private final WallActivity wall;
		private final boolean loadMore;
		private final boolean showLoading;

		public WallLoadCallback(WallActivity wall, boolean loadMore, boolean showLoading) {
			this.wall = wall;
			this.loadMore = loadMore;
			this.showLoading = showLoading;
		}

		@Override
		public void onResponse(SyncApi.ApiResponse response) {
			// Skips any work once the activity is gone or finishing.
			if (wall.activity == null || wall.activity.finished) {
				return;
			}

			wall.__hideLoadingIndicator();
			if (response.isSuccess()) {
				try {
					JSONObject json = response.json;

					// Settings and profile info are applied before the posts are merged; any
					// missing key ends the whole update in the catch.
					wall.maxPhotoCount = json.getInt("max_photo_count");
					wall.setWriteButtonVisible(response.json.getBoolean("can_write_wallpost"));

					if (wall.wallType == WallType.Profile) {
						wall.bindProfileInfo(json.getJSONObject("user"));
					}
					wall.parseWallResponse(loadMore, json);
					wall.updateHeader();
					// Set only after a full success, so a failed first load still clears the list
					// and uses the centre indicator next time.
					wall.firstLoad = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Centre-indicator loads offer a retry button; a failed page load restores hasMore
				// so the next near-end scroll tries again, with a tap-to-retry footer.
				if (showLoading) {
					wall.__showCenterButton(new RetryLoadRunnable(this));
				} else {
					wall.hasMore = true;
					wall.listView.setFooterText(true, wall.getString(StringRes.tap_to_retry));
				}
			}
		}
	}

	/**
	 * Repeats the load with the same isLoadMore flag; firstLoad is read again when the retry runs.
	 */
	private static class RetryLoadRunnable implements Runnable {
		private final WallLoadCallback callback;

		public RetryLoadRunnable(WallLoadCallback callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			callback.wall.loadWallPosts(callback.loadMore);
		}
	}
}
