package app.model;

/**
 * Unread and pending counts for the badges and the side menu (NotificationHelper.getBadgeCounts).
 * total is the badge number; categoryCount is how many kinds are non-zero. The group* counts are
 * those of one group and are not part of the totals.
 */
public class BadgeCounts {
    public int total;
    public int categoryCount;
    /** Unread chat messages. */
    public int chat;
    /** Active emergency events. */
    public int events;
    /** Unread messages in emergency events. */
    public int eventReminders;
    public int friends;
    public int joinRequests;
    public int news;
    public int notices;
    public int feedback;
    public int groupNews;
    public int groupNotice;
    public int groupFeedback;
    public int appointments;
    public int pendingReviews;
}
