/*
 * Binds wall posts into list rows and drives their interactions. getView fills a recycled
 * WallViewHolder with the avatar, caption, approval bar, collapsible message, photo grid, likes
 * and latest replies, and wires their clicks to the delete and like listeners, approvePost and the
 * activity's dialogs. A missing avatar is requested through loadImageAsync; onBitmapLoaded caches
 * it in photoBitmaps and redraws, so the next bind shows it. The photo grid and the replies use
 * view tags as keys to skip rebuilding content that has not changed, and most paths read the
 * activity supplied by setActivity.
 */
package app.chat.adapter;

import app.model.WallPost;
import app.model.WallReply;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.AppUtils;
import app.util.UiHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.leaf.app.wall.WallActivity;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewResIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WallAdapter extends AsyncImageAdapter<WallPost> {

    /**
     * Set through setActivity and reached by the helper classes through getActivity; approvePost
     * does nothing while it is null or finished.
     */
    public WallActivity activity;
    /**
     * Avatar bitmaps keyed by user id, filled by onBitmapLoaded and read in getView.
     */
    public LinkedHashMap<Integer, Bitmap> photoBitmaps;

    /**
     * Pixel width and height requested for each avatar: 40dp converted for this context's density.
     */
    public int avatarSize = (UiHelper.dpToPx(getContext(), 40));

    public WallAdapter(Context context, int resource, List<WallPost> objects) {
        super(context, resource, objects);
        UiHelper.dpToPx(getContext(), 170);
        UiHelper.dpToPx(getContext(), 530);
        UiHelper.dpToPx(getContext(), 350);

        photoBitmaps = new LinkedHashMap<>();
    }

    public static WallActivity getActivity(WallAdapter adapter) {
        return adapter.activity;
    }

    @Override
    public void onBitmapLoaded(String type, int id, Bitmap bitmap) {
        // Only user photos are cached; any other type is logged and still triggers a redraw.
        if (type.equals("userphoto")) {
            if (photoBitmaps == null)
                photoBitmaps = new LinkedHashMap<>();

            photoBitmaps.put(id, bitmap);
        } else
            AppUtils.logDebug("onBitmapLoaded type " + type);

        final WallAdapter self = this;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                self.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WallViewHolder viewHolder;
        View row = convertView;
        final WallPost post = getItem(position);

        // A recycled row reuses the holder stored in its tag; otherwise a new row is inflated and
        // its holder is tagged so later binds skip the view lookups.
        if (row != null && row.getTag() != null) {
            viewHolder = (WallViewHolder) row.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(ViewResIds.wallPostItem, parent, false);

            viewHolder = new WallViewHolder(row);
            row.setTag(viewHolder);
        }

        final WallViewHolder vh = viewHolder;

        vh.container.setBackgroundColor(Color.WHITE);

        // With a cached avatar, the photo is set and a tap opens the poster's profile, except on a
        // profile wall already showing that user. Without one, the image and click are cleared so
        // a recycled row shows no stale avatar, and a load is requested.
        if (photoBitmaps != null && photoBitmaps.containsKey(post.userId)) {
            vh.photoView.post(new Runnable() {
                public void run() {
                    vh.photoView.setImageBitmap(photoBitmaps.get(post.userId));
                }
            });

            vh.photoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (activity.wallType == WallActivity.WallType.Profile && post.userId == activity.targetId)
                        return;

                    AppUtils.openUserProfile(activity, post.userId);
                }
            });
        } else {
            vh.photoView.setImageBitmap(null);
            vh.photoView.setOnClickListener(null);

            loadImageAsync("userphoto", post.userId, post.userId, avatarSize, avatarSize);
        }

        String caption = post.userName;
        // A post in a group reads "userName ▶ groupName", with the activity's title in place of
        // the group name when the group is the wall being shown.
        if (post.groupId > 0)
            caption = caption + "  \u25B6  " + (post.groupId == activity.targetId ? activity.getTitleText() : post.groupName);

        vh.captionText.setText(caption);

        // A non-empty group name becomes a black clickable span that opens the group info; the
        // transparent highlight colour suppresses the tap highlight.
        if (post.groupName.length() > 0) {
            UiHelper.setClickableSpan(vh.captionText, post.groupName, new View.OnClickListener() {
                public void onClick(View v) {
                    ContactDialogs.showGroupInfo(activity, post.groupId, null);
                }
            });

            vh.captionText.setMovementMethod(LinkMovementMethod.getInstance());
            vh.captionText.setHighlightColor(Color.TRANSPARENT);

            UiHelper.setForegroundColorSpan(vh.captionText, post.groupName, Color.BLACK);
        }

        vh.timeText.setText(post.date);

        // An isApproved of -1 shows the approval bar. Approve and reject appear only for
        // approvable posts; otherwise they are INVISIBLE, which still keeps their space.
        if (post.isApproved == -1) {
            vh.approveLayout.setVisibility(View.VISIBLE);

            if (post.approvable) {
                vh.approveButton.setVisibility(View.VISIBLE);
                vh.rejectButton.setVisibility(View.VISIBLE);

                vh.approveButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        approvePost(position, post.wallPostId, 1);
                    }
                });

                vh.rejectButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        approvePost(position, post.wallPostId, 0);
                    }
                });
            } else {
                vh.approveButton.setVisibility(View.INVISIBLE);
                vh.rejectButton.setVisibility(View.INVISIBLE);
            }
        } else
            vh.approveLayout.setVisibility(View.GONE);

        // Each bind resets the message to the collapsed five-line state and clears the indicator
        // tag, because a recycled row may have been expanded or long before.
        vh.detailsView.setVisibility(View.GONE);
        vh.detailsView.setTag(null);
        vh.moreText.setMaxLines(5);
        if (post.message.length() > 0) {
            vh.moreText.setText(post.message);
            vh.moreText.setVisibility(View.VISIBLE);
        } else
            vh.moreText.setVisibility(View.GONE);

        // Taps toggle only once the indicator tag is set. At a limit of five lines or fewer, the
        // message expands fully and hides the indicator; otherwise it collapses to five and shows
        // it.
        vh.moreText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (vh.detailsView.getTag() == null) return;

                TextView t = (TextView) v;
                if (t.getMaxLines() <= 5) {
                    t.setMaxLines(Integer.MAX_VALUE);
                    vh.detailsView.setVisibility(View.GONE);
                } else {
                    t.setMaxLines(5);
                    vh.detailsView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The real line count is known only after layout. A message wrapping to six or more lines
        // shows the indicator and tags it active, which enables the tap toggle above.
        UiHelper.whenViewLaidOut(activity, vh.moreText, new UiHelper.OnViewReadyListener() {
            public void onViewReady(View view) {
                TextView t = (TextView) view;

                // only long messages get the expand indicator
                if (t.getLineCount() > 5) {
                    vh.detailsView.setVisibility(View.VISIBLE);
                    vh.detailsView.setTag("active");
                }
            }
        });

        if (post.deletable) {
            vh.menuButton.setVisibility(View.VISIBLE);
            vh.menuButton.setOnClickListener(new DeleteClickListener(this, post));
        } else
            vh.menuButton.setVisibility(View.GONE);

        if (post.thumbUrls.size() > 0) {
            // A single photo spans 2 by 2 cells; otherwise each photo starts at 1 by 1.
            int spanSize = post.thumbUrls.size() == 1 ? 2 : 1;
            // A cell is half of the screen width less 76 pixels; a 1080-pixel screen gives 1004 /
            // 2 = 502.
            int layoutWidth = UiHelper.getScreenWidth(activity) - (19 * 4);
            int cellSize = (layoutWidth / 2);

            // Grid height in cells: two photos fill one row, and three take three rows (two small
            // photos, then one 2 by 2). One photo, or four or more, take two rows.
            if (post.thumbUrls.size() == 2) {
                vh.gridView.getLayoutParams().height = cellSize;
            } else if (post.thumbUrls.size() == 3) {
                vh.gridView.getLayoutParams().height = cellSize * 3;
            } else if (post.thumbUrls.size() == 1 || post.thumbUrls.size() >= 4) {
                vh.gridView.getLayoutParams().height = cellSize * 2;
            }

            ArrayList<String> ul = new ArrayList<>();
            ArrayList<WallPhotoItem> items = new ArrayList<>();
            // Every URL goes into ul, but only the first four become grid items.
            for (int j = 0; j < post.thumbUrls.size(); j++) {
                ul.add(post.thumbUrls.get(j));

                if (j >= 4)
                    continue;

                int columnSpan = spanSize;
                int rowSpan = spanSize;
                if (post.thumbUrls.size() == 3) {
                    if (j == 2) {
                        columnSpan = 2;
                        rowSpan = 2;
                    }
                }

                WallPhotoItem item;
                // The fourth item of a larger set carries the number of hidden photos; for
                // example, 7 photos gives 3.
                if (j == 3 && post.thumbUrls.size() > 4)
                    item = new WallPhotoItem(columnSpan, rowSpan, j, post.thumbUrls.get(j), post.thumbUrls.size() > 4 ? post.thumbUrls.size() - 4 : 0);
                else
                    item = new WallPhotoItem(columnSpan, rowSpan, j, post.thumbUrls.get(j), 0);

                items.add(item);
            }

            vh.gridView.setVisibility(View.VISIBLE);

            String thumbsKey = AppUtils.joinWithComma(post.thumbUrls);
            // The tag holds the comma-joined URLs, so a recycled row already showing the same
            // photos keeps its grid adapter instead of rebuilding it.
            if (vh.gridView.getTag() == null || !vh.gridView.getTag().toString().equals(thumbsKey)) {
                vh.gridView.setTag(thumbsKey);

                WallPhotoAdapter photoAdapter = new WallPhotoAdapter(activity, ViewResIds.wallPhotoItem, items, ul);
                AsymmetricGridViewAdapter aga = new AsymmetricGridViewAdapter(activity, vh.gridView, photoAdapter);
                vh.gridView.setAdapter(aga);
            }
        } else {
            if (vh.gridView.getAdapter() != null) {
                // This cast holds because the only adapter ever set on the grid is a
                // WallPhotoAdapter wrapped as above.
                WallPhotoAdapter photoAdapter = (WallPhotoAdapter) ((AsymmetricGridViewAdapter) vh.gridView.getAdapter()).getWrappedAdapter();
                photoAdapter.clear();
            }

            // Replacing the URL key with the position means the next post with photos does not
            // match, so it gets a fresh adapter.
            vh.gridView.setTag(position);
            vh.gridView.setVisibility(View.GONE);
        }

        // The count opens a list of the users who liked the post, titled with the count. With zero
        // likes, the count and icon are hidden and the click is cleared.
        if (post.likeCount > 0) {
            vh.likeCountText.setVisibility(View.VISIBLE);
            vh.likeIcon.setVisibility(View.VISIBLE);
            vh.likeCountText.setText("" + post.likeCount);

            vh.likeCountText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ContactDialogs.showUserList(activity, String.format(activity.getString(StringRes.likedByFormat), "" + post.likeCount), post.likedUserIds);
                }
            });
        } else {
            vh.likeCountText.setVisibility(View.GONE);
            vh.likeIcon.setVisibility(View.GONE);
            vh.likeCountText.setOnClickListener(null);
        }

        // The button is grey when the post is not liked; a new LikeClickListener on each bind
        // keeps its position and holder current.
        UiHelper.setImageButtonGrayscale(vh.likeButton, !post.liked);

        vh.likeButton.setOnClickListener(new LikeClickListener(this, position, vh));

        hv:
        {
            // The key joins the post id and the replies' hash code, so a row showing the same post
            // with unchanged replies keeps its reply views; the labeled break skips the rebuild.
            Object tag = vh.repliesLayout.getTag();
            if (tag != null && tag.toString().equals("" + post.wallPostId + post.comments.hashCode()))
                break hv;

            vh.repliesLayout.removeAllViews();
            vh.repliesLayout.setTag("" + post.wallPostId + post.comments.hashCode());

            if (post.comments.size() > 0) {
                int replyCount = post.comments.size();

                // More than three replies adds a view-all entry that opens the replies dialog.
                if (replyCount > 3) {
                    TextView t = activity.__addCenterTextView(vh.repliesLayout, String.format(activity.getString(StringRes.viewAllRepliesFormat), "" + post.comments.size()), "viewall", true);

                    t.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.showRepliesDialog(post);
                        }
                    });
                }

                // Only the last three replies are shown: 5 replies give start 2 and end 5, and 2
                // replies give 0 and 2.
                int start = Math.max(0, replyCount - 3);
                int end = Math.min(replyCount, start + 3);
                if (end - start > 0) {
                    for (int i = start; i < end; i++) {
                        WallReply reply = post.comments.get(i);

                        vh.repliesLayout.addView(activity.createReplyView(vh.repliesLayout, reply, false));
                    }
                }
            }
        }

        // A tap opens the replies dialog only when the post accepts replies or already has some,
        // and the label below reads write, view or nothing to match.
        vh.commentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post.replyable || post.comments.size() > 0)
                    activity.showRepliesDialog(post);
            }
        });

        if (post.replyable) {
            vh.commentsText.setText(StringRes.writeReply);
        } else if (post.comments.size() > 0) {
            vh.commentsText.setText(StringRes.viewReplies);
        } else {
            vh.commentsText.setText("");
        }

        return row;
    }

    /**
     * Sends an approve (1) or reject (0) decision while a loading indicator shows. On success, a
     * rejected post is removed from the activity's list by id, and an approved post at the given
     * position gets isApproved 1, which hides its bar on the next bind. On failure, the error
     * toast shows.
     */
    public final void approvePost(final int position, final int postId, final int approve) {
        if (activity == null || activity.finished)
            return;

        activity.__showLoadingIndicator(false);

        String url = "wall/approve-wallpost.php";
        String postData = "wallpostid=" + postId + "&is_approved=" + approve;
        SyncApi.ResponseListener responseListener = new SyncApi.ResponseListener() {
            @Override
            public void onResponse(SyncApi.ApiResponse response) {
                // The activity may have finished while the request ran; in that case the reply is
                // dropped.
                if (activity == null || activity.finished)
                    return;

                activity.__hideLoadingIndicator();

                if (response.isSuccess()) {
                    AppUtils.showToastFromResource(activity, approve == 1 ? StringRes.postApproved : StringRes.postRejected);

                    if (approve != 1) {
                        for (int i = 0; i < activity.posts.size(); i++) {
                            if (activity.posts.get(i).wallPostId == postId) {
                                activity.posts.remove(i);
                                break;
                            }
                        }
                    } else
                        getItem(position).isApproved = approve;

                    activity.adapter.notifyDataSetChanged();
                } else
                    response.showToastError(activity);
            }
        };
        SyncApi.requestAsync(activity, url, postData, responseListener);
    }

    public void setActivity(WallActivity activity) {
        this.activity = activity;
    }
}
