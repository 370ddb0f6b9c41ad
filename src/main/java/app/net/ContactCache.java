package app.net;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.util.AppUtils;

import java.util.LinkedHashMap;

/**
 * The phone book's e-mail addresses and phone numbers (address -> display name), read once and
 * kept until a caller asks for a fresh read.
 */
public class ContactCache {

    private static LinkedHashMap<String, String> emails;
    private static LinkedHashMap<String, String> phones;

    /**
     * useCache false reads the phone book again. Runs a content query: call it off the UI thread.
     * A list not asked for comes back empty; `map` is the e-mail list.
     */
    public static synchronized AppUtils.ContactMaps loadContacts(Activity activity, boolean useCache, boolean withEmails, boolean withPhones) {
        if (!useCache || emails == null || phones == null) {
            emails = read(activity, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
            phones = read(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        }
        AppUtils.ContactMaps maps = new AppUtils.ContactMaps();
        maps.emails = withEmails ? new LinkedHashMap<String, String>(emails) : new LinkedHashMap<String, String>();
        maps.phones = withPhones ? new LinkedHashMap<String, String>(phones) : new LinkedHashMap<String, String>();
        maps.map = maps.emails;
        return maps;
    }

    private static LinkedHashMap<String, String> read(Activity activity, android.net.Uri uri, String addressColumn, String nameColumn) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[]{addressColumn, nameColumn}, null, null, nameColumn + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(0);
                    String name = cursor.getString(1);
                    if (address != null && address.trim().length() > 0 && !result.containsKey(address.trim())) {
                        result.put(address.trim(), name != null ? name : "");
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logDebug("ContactCache: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
