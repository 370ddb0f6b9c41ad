/*
 * Holds the child views of one inflated wall-post row, looked up once in the constructor so that
 * WallAdapter can rebind a recycled row through its tag without searching the view tree again.
 */
package app.chat.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.ViewIds;

public class WallViewHolder {
    public RelativeLayout container;
    /**
     * Reply views, keyed through its tag by post id and the replies' hash code.
     */
    public LinearLayout repliesLayout;
    public TextView captionText;
    public TextView timeText;
    /**
     * Post message, clamped to five lines until expanded.
     */
    public TextView moreText;
    /**
     * Expand indicator, shown only for messages longer than five lines; its tag records that
     * state.
     */
    public TextView detailsView;
    public ImageView likeIcon;
    public TextView likeCountText;
    public TextView commentsText;
    public MyImageView photoView;
    public MyImageView menuButton;
    /**
     * Photo grid whose tag keys the photo set it currently shows.
     */
    public AsymmetricGridView gridView;
    public ImageButton likeButton;
    /**
     * Bar shown for posts whose isApproved is -1.
     */
    public RelativeLayout approveLayout;
    public Button approveButton;
    public Button rejectButton;

    public WallViewHolder(View v) {
        container = (RelativeLayout) v.findViewById(ViewIds.postContainer);
        LinearLayout scrollView = (LinearLayout) v.findViewById(ViewIds.repliesWrapper);
        repliesLayout = (LinearLayout) v.findViewById(ViewIds.repliesLayout);
        captionText = (TextView) v.findViewById(ViewIds.captionText);
        timeText = (TextView) v.findViewById(ViewIds.timeText);
        moreText = (TextView) v.findViewById(ViewIds.messageText);
        detailsView = (TextView) v.findViewById(ViewIds.detailsText);
        likeCountText = (TextView) v.findViewById(ViewIds.likeCountText);
        likeIcon = (ImageView) v.findViewById(ViewIds.likeIcon);
        commentsText = (TextView) v.findViewById(ViewIds.commentsText);
        photoView = (MyImageView) v.findViewById(ViewIds.userPhoto);
        menuButton = (MyImageView) v.findViewById(ViewIds.menuButton);
        // No cast is needed here because findViewById's generic return type is inferred from the
        // field.
        gridView = v.findViewById(ViewIds.photoGrid);
        likeButton = (ImageButton) v.findViewById(ViewIds.likeButton);
        approveLayout = (RelativeLayout) v.findViewById(ViewIds.approveLayout);
        approveButton = (Button) v.findViewById(ViewIds.approveButton);
        rejectButton = (Button) v.findViewById(ViewIds.rejectButton);
    }
}
