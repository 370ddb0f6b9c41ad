/*
 * Represents a lock row from the local smartdoor table and loads the usable set of them. loadAll
 * queries every row in a fixed display order and turns each one into a device through fromCursor.
 * It then drops bluetooth doors that lack a MAC, serial or long enough ekey, and folds each clone
 * row into the devices it lists. The last-use time of a door lives in the same table as epoch
 * seconds and is read and written by id through the two static helpers.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.address.AppDatabase;
import app.util.AppUtils;
import com.leaf.common.db.BaseDatabase;

public class SmartLockDevice {

    public int smartDoorId;
    public String doorName;
    public String doorSn;
    /**
     * fromCursor derives a fallback bluetooth name only for this type.
     */
    public int doorType = 1;
    public String doorMac;

    public int doorVersion = 0;

    /**
     * Starts far below any real signal reading, so an unset value is distinguishable from a
     * measured one.
     */
    public int rssi = -99999;
    public int reportBack = 0;
    public String ekey;
    public String cardNumber;
    public int distanceRssi;
    public ArrayList<String> cloneIds;
    /**
     * Filled by loadAll with the clone devices whose clone ids list this device's id.
     */
    public ArrayList<SmartLockDevice> linkedDevices = new ArrayList<>();

    public String bluetoothName;

    public String doorMechanism = "bluetooth";
    public int qrcodeGetOnline=1, openDoorOnline=0;
    public boolean canManage = false;
    public String lockIconUrl = "";
    public int coolDownSecs=0;

    /**
     * Returns 0 when no row matches or the stored value can't be parsed as a long, through
     * parseLongOrDefault.
     */
    public static long getLastUseEpochSecond(Context context, SmartLockDevice device){
        long epochLast = 0;
        BaseDatabase db = AppDatabase.getInstance(context);
        String sql = "SELECT last_use_epoch FROM smartdoor WHERE smartdoorid = " + device.smartDoorId;
        String s = db.queryFirstString(sql);
        epochLast = AppUtils.parseLongOrDefault(s, 0L);
        AppUtils.logDebug("SmartLockDevice: getLastUseEpochSecond doorid=" + device.smartDoorId + " ; epoch=" + epochLast);
        return epochLast;
    }

    /**
     * The epoch is written as a quoted string, which getLastUseEpochSecond parses back to a long.
     * An id with no row leaves the table unchanged.
     */
    public static void saveLastUseEpochSecond(Context context, SmartLockDevice device, long epochSeconds){
        AppUtils.logDebug("SmartLockDevice: saveLastUseEpochSecond doorid=" + device.smartDoorId + " ; epoch=" + epochSeconds);
        BaseDatabase db = AppDatabase.getInstance(context);
        String sql = "UPDATE smartdoor SET last_use_epoch = '" + epochSeconds + "'"
                + " WHERE smartdoorid = " + device.smartDoorId;
        db.executeAtomically(sql);
    }

    /**
     * Columns are looked up by name without checking for -1, so the cursor must come from a query
     * that selects all of them, as SELECT * on smartdoor does. doormac and ekey pass through
     * AppUtils.decodeField before use.
     */
    public static SmartLockDevice fromCursor(Cursor cursor) {
        SmartLockDevice dev = new SmartLockDevice();
        dev.smartDoorId = cursor.getInt(cursor.getColumnIndex("smartdoorid"));
        dev.doorName = cursor.getString(cursor.getColumnIndex("doorname"));
        dev.doorSn = cursor.getString(cursor.getColumnIndex("doorsn"));
        dev.doorType = cursor.getInt(cursor.getColumnIndex("doortype"));
        cursor.getInt(cursor.getColumnIndex("id_group"));
        dev.doorMac = AppUtils.decodeField(cursor.getString(cursor.getColumnIndex("doormac")));
        dev.doorVersion = cursor.getInt(cursor.getColumnIndex("door_version"));
        dev.ekey = AppUtils.decodeField(cursor.getString(cursor.getColumnIndex("ekey")));
        dev.cardNumber = cursor.getString(cursor.getColumnIndex("cardnumber"));
        dev.distanceRssi = cursor.getInt(cursor.getColumnIndex("distancerssi"));
        dev.cloneIds = AppUtils.splitByComma(cursor.getString(cursor.getColumnIndex("clone_id_smart_lock")));

        dev.bluetoothName = cursor.getString(cursor.getColumnIndex("door_bluetooth_name"));
        String bleSn = cursor.getString(cursor.getColumnIndex("door_bluetooth_name2")); // not in use
        // if no bluetooth name, fall back to "RD-" + serial number for door type 1
        if (dev.bluetoothName.length() == 0 && dev.doorType == 1) {
            dev.bluetoothName = "RD-" + dev.doorSn;
        }

        dev.doorMechanism = cursor.getString(cursor.getColumnIndex("door_mechanism"));
        dev.qrcodeGetOnline = cursor.getInt(cursor.getColumnIndex("qrcode_get_online"));
        dev.reportBack = cursor.getInt(cursor.getColumnIndex("report_back"));
        // In debug mode every device is manageable, whatever can_manage holds.
        dev.canManage = (cursor.getInt(cursor.getColumnIndex("can_manage"))==1) || AppUtils.isDebugMode();
        dev.lockIconUrl = cursor.getString(cursor.getColumnIndex("lock_icon_url"));
        dev.coolDownSecs = cursor.getInt(cursor.getColumnIndex("cool_down_secs"));
        dev.openDoorOnline = cursor.getInt(cursor.getColumnIndex("open_door_online"));

        return dev;
    }

    public static ArrayList<SmartLockDevice> loadAll(Context context) {
        LinkedHashMap<String, SmartLockDevice> map = new LinkedHashMap<>();
        BaseDatabase db = AppDatabase.getInstance(context);
        Cursor cursor = null;
        // Rows come out qrcode first, then internet, then every other mechanism, each group sorted
        // by order_index, id_group and name. The LinkedHashMap below keeps this order through to
        // the returned list.
        String sql = "SELECT * FROM smartdoor"
                + " ORDER BY CASE WHEN door_mechanism = 'qrcode' THEN 1 WHEN door_mechanism = 'internet' THEN 2 ELSE 3 END, order_index ASC, id_group ASC, doorname ASC";
        try{
            // The transaction is marked successful only after the whole loop finishes, and
            // endTransaction in finally runs either way.
            db.beginTransaction(false);
            cursor = db.rawQuery(sql);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    SmartLockDevice dev = fromCursor(cursor);
                    if (dev.doorMechanism.equals("bluetooth")) {
                        // A bluetooth door is skipped unless it has a MAC, a serial number and an
                        // ekey of at least 68 characters, so a 64-character ekey drops the door.
                        // Doors with other mechanisms are kept as they are.
                        if (dev.doorMac.length() == 0 || dev.doorSn.length() == 0 || dev.ekey.length() < 68) {
                            cursor.moveToNext();
                            continue;
                        }
                    }
                    // Keyed by the id as a string, so clone ids, which come as strings from
                    // splitByComma, can be looked up directly. A repeated id replaces the earlier
                    // device.
                    map.put(dev.smartDoorId + "", dev);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.markTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // Closes the cursor when an exception skipped the close inside the try.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.endTransaction();
        }
        ArrayList<String> oldList = new ArrayList<>(); // keys of clone devices, removed after linking them to their originals
        if (map.size() > 0) {
            // Any device with clone ids is added to the linkedDevices of each listed device
            // present in the map, and ids not in the map are ignored. The device is then removed
            // from the top level even if none of its ids matched. For example, device 7 with
            // cloneIds ["3"] ends up only inside device 3's list. Removal waits for a second pass
            // because the map can't be changed while its entrySet is being iterated.
            for (Map.Entry<String, SmartLockDevice> entry : map.entrySet()) {
                SmartLockDevice dev = entry.getValue();
                if (dev.cloneIds.size() > 0) {
                    for (int i = 0; i < dev.cloneIds.size(); i++) {
                        String cloneId = dev.cloneIds.get(i);
                        if (map.containsKey(cloneId)) {
                            map.get(cloneId).linkedDevices.add(dev);
                        }
                    }
                    oldList.add(entry.getKey());
                }
            }
            if (oldList.size()>0){
                for (int i = 0; i < oldList.size(); i++){
                    map.remove(oldList.get(i));
                }
            }
        }

        // The remaining top-level devices keep their SQL order.
        ArrayList<SmartLockDevice> returnList = new ArrayList<>();
        for (Map.Entry<String, SmartLockDevice> entry : map.entrySet()) {
            returnList.add(entry.getValue());
        }

        return returnList;
    }
}
