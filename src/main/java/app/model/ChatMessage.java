/*
 * Builds a chat message from one database cursor row, keeping the peer user id, group sender id,
 * direction flag, type, message text and a display-ready date. It also offers helpers that read a
 * JSON button choice from the message text and delete the image or audio file a message refers to.
 * Each column is read only if the cursor has it, so a query with fewer columns leaves the matching
 * fields at their defaults.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;


import java.io.File;

import org.json.JSONObject;

import app.util.AppUtils;

public class ChatMessage {

    public int singleWithUserId;
    public int groupFromUserId;
    public int isIncoming;

    public String type;
    public String message;
    public String date;

    /**
     * getColumnIndex returns -1 for an absent column, so every read is guarded by colIndex >= 0;
     * an int field then stays 0 and a String field stays null.
     */
    public ChatMessage(Context context, Cursor cursor){
        int colIndex = cursor.getColumnIndex("chatid");

        if (colIndex >= 0){
            int id = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("single_withuserid");
        if (colIndex >= 0){
            singleWithUserId = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("group_withgroupid");
        if (colIndex >= 0){
            int group_withgroupid = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("group_fromuserid");
        if (colIndex >= 0){
            groupFromUserId = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("isincoming");
        if (colIndex >= 0){
            isIncoming = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("read");
        if (colIndex >= 0){
            int read = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("deleted");
        if (colIndex >= 0){
            int deleted = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("group_changes");
        if (colIndex >= 0){
            String changesJson = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("type");
        if (colIndex >= 0){
            type = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("message");
        if (colIndex >= 0){
            message = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("date");
        if (colIndex >= 0){
            String d = cursor.getString(colIndex);
            // date holds only the formatted relative text, not the raw cursor value, so the stored
            // timestamp can't be read back from this object.
            date = AppUtils.formatRelativeDateTimeWithOptions(context, d, true, true);
        }
    }

    /**
     * Returns the optString value of button_pressed, which is empty when the key is missing. An
     * empty input or the literal "[]" skips parsing, and text that isn't a JSON object is caught,
     * both giving an empty result. json must not be null, since length() is called first.
     */
    public static String parseButtonPressed(String json){
        String buttonPressed = "";
        if (json.length()>0 && !json.equals("[]")){
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
                buttonPressed = jsonObj.optString("button_pressed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buttonPressed;
    }
    /**
     * Images resolve under the single-chat photo folder and audio under the sound folder, both by
     * fileName. Any other type returns without touching disk, and the boolean from delete() is
     * ignored.
     */
    public static void deleteAttachment(com.leaf.app.chat.ChatMessage chatItem){
        File f = null;
        if (chatItem.type == com.leaf.app.chat.ChatMessage.MessageType.Image){
            f = new File(AppUtils.singleChatPhotoFolder + chatItem.fileName);
        }
        else if (chatItem.type == com.leaf.app.chat.ChatMessage.MessageType.Audio){
            f = new File(AppUtils.singleChatSoundFolder + chatItem.fileName);
        }
        else {
            return;
        }
        f.delete();
    }
    /**
     * Uses the same folders as deleteAttachment, but the file name is the message text and the
     * type is matched as the strings "image" and "audio". type must be non-null, or equals throws.
     */
    public void deleteLocalFile(){
        File f = null;
        if (type.equals("image")){
            f = new File(AppUtils.singleChatPhotoFolder + message);
        }
        else if (type.equals("audio")){
            f = new File(AppUtils.singleChatSoundFolder + message);
        }
        else {
            return;
        }
        f.delete();
    }

    /**
     * A null message would throw inside parseButtonPressed at json.length().
     */
    public String getButtonPressed(){
        return parseButtonPressed(message);
    }
}
