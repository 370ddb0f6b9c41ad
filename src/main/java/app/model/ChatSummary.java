/*
 * Holds one chat summary built from a database cursor row, plus an unread count.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import app.address.AppDatabase;
import app.util.AppUtils;

public class ChatSummary {
  public UserProfile lastMessage;
  public ChatMessage contact;
  public boolean flagged = false;
  public int unreadCount;
  public int withUserId;
  public int lastChatId;


  public ChatSummary() {}


  /**
   * Reads a column only when the cursor has it, since getColumnIndex returns -1 for an absent one.
   * withUserId stays 0 when withuserid is missing.
   */
  public ChatSummary(Context ctx, Cursor c) {
    this.lastMessage = new UserProfile(c);
    this.contact = new ChatMessage(ctx, c);

    int i = c.getColumnIndex("withuserid");
    if (i >= 0) {
      this.withUserId = c.getInt(i);
    }

    i = c.getColumnIndex("withgroupid");
    if (i >= 0) {
      c.getInt(i);
    }

    i = c.getColumnIndex("lastchatid");
    if (i >= 0) {
      this.lastChatId = c.getInt(i);
    }

    i = c.getColumnIndex("draft");
    if (i >= 0) {
      String draft = c.getString(i);
    }

    // Runs a separate count query on each construction. AppUtils.parseIntOrZero turns the returned
    // string into the int.
    this.unreadCount = AppUtils.parseIntOrZero(AppDatabase.getInstance(ctx).queryFirstString("SELECT COUNT(*) AS cnt FROM chats WHERE single_withuserid = "+ withUserId +" AND read = 0", false));
  }
}
