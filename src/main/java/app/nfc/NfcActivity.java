/*
 * Handles a scanned NFC tag by routing the user to the patrol or check-in screen of the group that
 * owns the tag. handleIntent reads the tag from the intent, converts its id with toHex and looks
 * it up in the local database. A known tag uses its stored group, while an unknown tag opens a
 * group picker and routes with the group the user picks. In both cases the group's flags choose
 * the destination, with patrol taking priority over check-in, and this activity finishes itself.
 */
package app.nfc;

import app.address.AppDatabase;
import app.model.BaseActivity;
import app.model.GroupInfo;
import app.model.NfcTag;
import app.util.AppUtils;
import app.net.ContactDialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.leaf.appsdk.ViewResIds;

public class NfcActivity extends BaseActivity {
    /**
     * A missing tag extra finishes the activity at once. The destination screen receives id_group
     * and the hex tag_uid. When the group has neither feature flag set to 1, the activity finishes
     * without starting anything.
     */
    public final void handleIntent(Intent intent) {
        AppUtils.logDebug("NfcActivity: handleIntent()");

        Tag tag = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (null == tag)
        {
            // not a suitable tag.
            finish();
        } else {
            String uid = toHex(tag.getId()); //uid in hex
            AppUtils.logDebug("nfc tag uid = " + uid);

            NfcTag nfcTag = AppDatabase.getNfcTagByUid(activity, uid);
            if (nfcTag != null) {
                AppUtils.logDebug("NfcActivity: tag found");
                Intent intent2;

                GroupInfo groupInfo = AppDatabase.getGroupRecord(activity, nfcTag.groupId);

                // bring user to the activity enabled for this group
                if (groupInfo.nfcPatrolV2Enabled == 1) {
                    AppUtils.logDebug("NfcActivity: bring to NfcPatrolV2Activity");
                    finish();
                    intent2 = new Intent(activity, NfcPatrolActivity.class);
                } else if (groupInfo.nfcCheckInEnabled == 1) {
                    AppUtils.logDebug("NfcActivity: bring to NfcCheckInV1Activity");
                    finish();
                    intent2 = new Intent(activity, NfcCheckInActivity.class);
                } else {
                    AppUtils.logDebug("NfcActivity: impossible. finish");
                    finish();
                    return;
                }

                intent2.putExtra("id_group", groupInfo.groupId);
                intent2.putExtra("tag_uid", uid);
                // Brings an existing instance of the target activity to the front instead of
                // stacking a new one.
                intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent2);
            } else {
                // tag not found. ask user to select a group, then continue with that group
                AppUtils.logDebug("NfcActivity: tag not found. showSelectGroupDialog ask user to choose group");
                // The picker's callback repeats the same flag routing for the picked group and
                // uses the uid captured from the scan that opened the picker.
                ContactDialogs.showGroupPickerFull(activity, 0, null, false, false, "nfc_patrol_v1_and_v2", true, false,
                        new ContactDialogs.GroupSelectListener() {
                            @Override
                            public void onGroupPicked(int newGroupId) {
                                AppUtils.logDebug("NfcActivity: selected newGroupId = " + newGroupId);

                                GroupInfo groupInfo = AppDatabase.getGroupRecord(activity, newGroupId);
                                Intent intent2;
                                // bring user to the activity enabled for the selected group
                                if (groupInfo.nfcPatrolV2Enabled == 1) {
                                    AppUtils.logDebug("NfcActivity: bring to NfcPatrolV2Activity");
                                    finish();
                                    intent2 = new Intent(activity, NfcPatrolActivity.class);
                                    intent2.putExtra("id_group", groupInfo.groupId);
                                    intent2.putExtra("tag_uid", uid);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    activity.startActivity(intent2);
                                } else if (groupInfo.nfcCheckInEnabled == 1) {
                                    AppUtils.logDebug("NfcActivity: bring to NfcCheckInV1Activity");
                                    finish();
                                    intent2 = new Intent(activity, NfcCheckInActivity.class);
                                    intent2.putExtra("id_group", groupInfo.groupId);
                                    intent2.putExtra("tag_uid", uid);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    activity.startActivity(intent2);
                                } else {
                                    AppUtils.logDebug("NfcActivity: impossible. finish");
                                    finish();
                                }
                            }
                        }, false);
            }
        }
    }

    /**
     * Encodes each byte as two lowercase hex digits after a "0x" prefix; for example, bytes 0x04
     * and 0xA1 give "0x04a1". A null or empty array returns null.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("0x");

        if(bytes == null || bytes.length <= 0) {
            return null;
        }

        char[] chars = new char[2];
        for(int index = 0; index < bytes.length; index++) {
            // The unsigned shift runs on the sign-extended int, so the 0x0F mask is what keeps
            // only the high nibble. For 0xA1 (-95) this gives 10, which is written as 'a'.
            chars[0] = Character.forDigit((bytes[index] >>> 4) & 0x0F,16);
            chars[1] = Character.forDigit(bytes[index] & 0x0F,16);
            buffer.append(chars);
        }
        return buffer.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ViewResIds.activity_nfc);

        // The intent that created the activity carries the first scanned tag.
        handleIntent(getIntent());
    }

    /**
     * Called when a new tag intent arrives while this activity is already running; the intent is
     * handled the same way as at creation.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onNewIntent(Intent intent) {
        AppUtils.logDebug("NfcActivity: nfc new intent!");

        //handle nfc tag.
        handleIntent(intent);
    }

    @Override
    public void reloadData() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
