/*
 * Shows the device's contact phone numbers and email addresses in a searchable, paged list, and
 * lets the user send a preset message to one of them by SMS or email. Contacts load on a
 * background thread into two maps keyed by address, and showContentOrEmpty then renders the first
 * page. After that, the search box and the scroll view's near-bottom callback both call
 * populateList, which shares pageIndex, hasMore and the shown lists as state. Each row's button is
 * tagged with a mode letter plus the address, and actionClickListener decodes that tag to open the
 * send dialog. onCreate calls scheduleReload only after contacts access is granted or confirmed.
 */
package com.leaf.app.contacts;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.net.AppSettings;
import app.net.ContactCache;
import app.net.ContactDialogs;
import app.util.UiHelper;

import com.leaf.appsdk.R;
import com.leaf.common.view.MyScrollView;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactSearchActivity extends BaseActivity {

    /**
     * Contacts keyed by address, with the contact name as the value; phoneEntries has the same
     * shape. Both stay null until the background load assigns them, and populateList returns early
     * while they are null. A value may be null, which the search filter checks for.
     */
    public LinkedHashMap<String, String> emailEntries;
    public LinkedHashMap<String, String> phoneEntries;
    /**
     * Set in showContentOrEmpty from ContactDialogs.computeColumnCount. A page spans phones and
     * emails as one sequence, so one page may hold both kinds.
     */
    public int pageSize; // how many items to load at once
    /**
     * Number of pages already rendered. populateList increments it after each page, and setting it
     * back to 0 makes the next call clear the layout and start over.
     */
    public int pageIndex;
    /**
     * True when entries remain beyond the last rendered page; the scroll callback reads it to
     * decide whether to load another page.
     */
    public boolean hasMore;
    public MyScrollView sv;
    /**
     * Names already rendered in the current listing, used to skip a later entry with the same name
     * in the same category. Cleared whenever paging restarts.
     */
    public ArrayList<String> shownEmails;
    public ArrayList<String> shownPhones;

    /**
     * Decodes the tag set by addEntryRow: the first character is the mode and the rest is the
     * address, so "p123" opens the SMS choice for address "123".
     */
    public View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                String sTag = v.getTag().toString();
                String sAddr = sTag.substring(1);
                if (sTag.charAt(0) == 'e') {
                    showActionDialog("e", sAddr);
                } else if (sTag.charAt(0) == 'p') {
                    showActionDialog("p", sAddr);
                }
            }
        }
    };

    /**
     * Appends the next page of rows, filtered by the search text, then updates hasMore and
     * pageIndex. Setting hasMore to false first stops the scroll callback from asking for another
     * page while this one is built.
     */
    public final void populateList() {
        hasMore = false;
        LinearLayout ll = (LinearLayout)findViewById(R.id.ll);
        // Data is not loaded yet; the background load renders later through showContentOrEmpty.
        if (emailEntries == null || phoneEntries == null) return;
        final String sSearch = __getText(R.id.et).toLowerCase();
        if (emailEntries.size() == 0 && phoneEntries.size() == 0) {
            __addNoneAtTheMomentTextView(ll);
        } else {
            // The first page rebuilds the list. Later pages only drop the trailing load-more view,
            // so new rows append after the existing ones.
            if (pageIndex == 0) ll.removeAllViews();
            else __removeLoadMoreTextView(ll);

            LinkedHashMap<String, String> phoneFilter;
            LinkedHashMap<String, String> emailFilter;
            // One iterator walks phoneEntries and then emailEntries, and bPhone tells which map
            // the current entry came from. The top check covers an empty phone map. The bottom
            // check switches maps right after the last phone entry, and the put runs before that
            // switch, so the entry still lands in phoneFilter.
            if (sSearch.length() > 0) {
                phoneFilter = new LinkedHashMap<String, String>();
                emailFilter = new LinkedHashMap<String, String>();
                boolean bPhone = true;
                for (Iterator<Map.Entry<String,String>> iter = phoneEntries.entrySet().iterator(); ; ) {
                    if (!iter.hasNext()) {
                        if (bPhone) {
                            bPhone = false;
                            iter = emailEntries.entrySet().iterator();
                            if (!iter.hasNext()) break;
                        } else {
                            break;
                        }
                    }
                    Map.Entry<String,String> e = iter.next();
                    // Matches when the lowercased search text occurs in the address or in the
                    // non-null name, so "ann" matches the name "Joanna".
                    if ((e.getKey().toLowerCase().indexOf(sSearch) != -1) ||
                            (e.getValue() != null && e.getValue().toLowerCase().indexOf(sSearch) != -1)) {
                        if (bPhone) phoneFilter.put(e.getKey(), AppUtils.safeToString(e.getValue()));
                        else emailFilter.put(e.getKey(), AppUtils.safeToString(e.getValue()));
                    }
                    if (!iter.hasNext() && bPhone) {
                        bPhone = false;
                        iter = emailEntries.entrySet().iterator();
                    }
                }
            } else {
                // Without search text the full maps are used directly.
                phoneFilter = phoneEntries;
                emailFilter = emailEntries;
            }

            // Positions count phones first, then emails, in one sequence. With pageSize 10 and
            // pageIndex 2, cap is 20: positions 0 through 19 are skipped, 20 through 29 are
            // rendered, and the loop breaks at 30.
            int cap = pageIndex * pageSize;
            int nCount = 0;
            boolean bPhone = true;
            // nCount is bumped by the for update, so it also advances on every continue, including
            // a duplicate skipped below; a skipped duplicate still takes up a slot in the page.
            for (Iterator<Map.Entry<String,String>> iter = phoneFilter.entrySet().iterator(); ; nCount++) {
                if (!iter.hasNext()) {
                    if (bPhone) {
                        bPhone = false;
                        iter = emailFilter.entrySet().iterator();
                        if (!iter.hasNext()) break;
                    } else {
                        break;
                    }
                }
                Map.Entry<String,String> e = iter.next();
                // the entry belongs to the map it was taken from, even when the iterator switches below
                boolean bEntryPhone = bPhone;
                if (!iter.hasNext() && bPhone) {
                    bPhone = false;
                    iter = emailFilter.entrySet().iterator();
                }
                if (nCount < cap) continue;
                if (nCount >= cap + pageSize) break;
                if (bEntryPhone) {
                    if (shownPhones.contains(e.getValue())) {
                        continue;
                    } else {
                        shownPhones.add(e.getValue());
                    }
                    addEntryRow(e.getValue(), "p", e.getKey(), ll);
                } else {
                    if (shownEmails.contains(e.getValue())) {
                        continue;
                    } else {
                        shownEmails.add(e.getValue());
                    }
                    addEntryRow(e.getValue(), "e", e.getKey(), ll);
                }
            }
            // Compares the total of both filtered maps with the end of this page. With 25 matches,
            // cap 10 and pageSize 10, 25 > 20, so a load-more view is added.
            hasMore = ((phoneFilter.size() + emailFilter.size()) > cap + pageSize);
            if (hasMore) __addLoadMoreTextView(ll);
            pageIndex ++;
        }
    }

    /**
     * Inflates one row with the name in tvLine and the address in tvDesc, and hides the image
     * button. For tags other than "e" or "p", only the name and a visible button with no tag or
     * listener are set.
     */
    public final void addEntryRow(String sLine, String sTag, String sAddr, ViewGroup vg) {
        View layoutItem = LayoutInflater.from(activity.getBaseContext()).
                inflate(R.layout.activity_settings_item_handler, vg, false);
        int iTextViewId = R.id.tvLine;
        int iButtonId = R.id.btn;
        int iDescId = R.id.tvDesc;
        layoutItem.findViewById(R.id.ib).setVisibility(View.GONE);
        Button button = (Button)layoutItem.findViewById(iButtonId);
        button.setVisibility(View.VISIBLE);
        ((TextView)layoutItem.findViewById(iTextViewId)).setText(sLine);
        if (sTag.equals("e") || sTag.equals("p")) {
            layoutItem.findViewById(R.id.llRight).setVisibility(View.GONE);
            layoutItem.setClickable(false);
            ((TextView)layoutItem.findViewById(iDescId)).setVisibility(View.VISIBLE);
            ((TextView)layoutItem.findViewById(iDescId)).setText(sAddr);
            button.setTag(sTag + sAddr);
            button.setText(R.string.send_to_contact);
            button.setOnClickListener(actionClickListener);
        }
        vg.addView(layoutItem);
    }

    /**
     * Builds a borderless, cancelable dialog with a "send by" header and one command for the mode:
     * SMS for "p", email for "e". Both send the contact_message text formatted with
     * AppSettings.userName.
     */
    public final void showActionDialog(String sMode, final String sAddr) {
        String sName = (sMode.equals("p")) ? phoneEntries.get(sAddr) : emailEntries.get(sAddr);
        // The name lookup only gates the dialog: nothing is shown when the current map holds no
        // name for this address.
        if (sName == null) return;
        final String message = getString(R.string.contact_message, AppSettings.userName);

        final Dialog dialog = new Dialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_item_command_for_double_buttons_in_one_line);
        LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.llWrapper);
        dialog.findViewById(R.id.llSub).setPadding(0, 0, 0, 0);

        LayoutInflater li = LayoutInflater.from(activity.getBaseContext());
        View lItem = li.inflate(R.layout.menu_item_line_text_view, ll, false);
        int iLineId = R.id.tvLine;
        TextView tvLine = (TextView)lItem.findViewById(iLineId);
        tvLine.setText(R.string.send_by);
        ll.addView(lItem);

        View subItem;
        if (sMode.equals("p")) {
            // Phone SMS
            subItem = LayoutInflater.from(activity.getBaseContext()).inflate(R.layout.menu_item_command, ll, false);
            subItem.findViewById(R.id.info).setVisibility(View.GONE);
            subItem.findViewById(iLineId).setVisibility(View.GONE);
            subItem.findViewById(R.id.cmd).setVisibility(View.VISIBLE);
            TextView tv = (TextView)subItem.findViewById(R.id.cmd);
            tv.setText(R.string.sms);
            subItem.findViewById(R.id.ivRightArrow).setVisibility(View.VISIBLE);
            subItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty address the click does nothing and the dialog stays open.
                    if (sAddr.length() > 0) {
                        AppUtils.sendSms(activity, getString(R.string.send_title), sAddr, message);
                        dialog.dismiss();
                    }
                }
            });
            ll.addView(subItem);
        }

        if (sMode.equals("e")) {
            // E-mail
            subItem = LayoutInflater.from(activity.getBaseContext()).inflate(R.layout.menu_item_command, ll, false);
            subItem.findViewById(R.id.info).setVisibility(View.GONE);
            subItem.findViewById(iLineId).setVisibility(View.GONE);
            subItem.findViewById(R.id.cmd).setVisibility(View.VISIBLE);
            TextView tv = (TextView)subItem.findViewById(R.id.cmd);
            tv.setText(R.string.email);
            subItem.findViewById(R.id.ivRightArrow).setVisibility(View.VISIBLE);
            subItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sAddr.length() > 0) {
                        // Same empty-address rule as the SMS command; the subject comes from the
                        // email_subject string.
                        AppUtils.sendEmail(activity, getString(R.string.send_title), sAddr,
                                getString(R.string.email_subject), message);
                        dialog.dismiss();
                    }
                }
            });
            ll.addView(subItem);
        }

        dialog.show();
        UiHelper.setDialogWidthFill(dialog);
    }

    /**
     * Resets the shown lists, wires up the search box, the scroll callback and the refresh icon,
     * and starts the first contact load on a background thread.
     */
    @Override
    public void reloadData() {
        shownEmails = new ArrayList<String>();
        shownPhones = new ArrayList<String>();
        findViewById(R.id.ivClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.et)).setText("");
            }
        });
        ((EditText)findViewById(R.id.et)).setHint(R.string.search_contacts_hint);
        ((EditText)findViewById(R.id.et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any text change restarts paging from page 0 with empty shown lists, so
                // populateList clears the layout and lists the new matches. The clear icon shows
                // only while there is text.
                String sKey = s.toString().toLowerCase();
                shownEmails.clear();
                shownPhones.clear();
                if (sKey.length() == 0) {
                    findViewById(R.id.ivClear).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.ivClear).setVisibility(View.VISIBLE);
                }
                pageIndex = 0;
                populateList();
            }
        });

        sv = (MyScrollView)findViewById(R.id.sv);
        sv.setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                // hasMore is cleared before loading so the callback does not start a second load
                // while this one runs; populateList then sets it again.
                if (hasMore) {
                    hasMore = false;
                    populateList();
                }
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The maps are assigned on the worker thread. The finished check skips the UI
                // update once the activity has closed, and rendering is posted to the UI thread.
                AppUtils.ContactMaps maps = ContactCache.loadContacts(activity, true, true, true);
                emailEntries = maps.emails;
                phoneEntries = maps.phones;
                if (finished) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContentOrEmpty();
                    }
                });
            }
        }).start();

        showIconButton(1, R.drawable.ic_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh icon is made not visible until the reload finishes, and it is shown
                // again in the posted runnable.
                setIconVisible(1, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final AppUtils.ContactMaps maps = ContactCache.loadContacts(activity, false, true, true);
                        if (finished) return;
                        AppUtils.showToastFromResource(activity, R.string.contacts_reloaded);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the first load, the new maps are swapped in on the UI
                                // thread together with the paging reset, so the next populateList
                                // starts from page 0 with the new data and the current search
                                // text.
                                emailEntries = maps.emails;
                                phoneEntries = maps.phones;
                                shownEmails.clear();
                                shownPhones.clear();
                                pageIndex = 0;
                                setIconVisible(1, true);
                                showContentOrEmpty();
                            }
                        });
                    }
                }).start();
            }
        });

    }

    /**
     * Runs once the maps are assigned. With no contacts at all, it shows a message box whose
     * button closes the activity. Otherwise it computes the page size, renders the first page and
     * reveals the scroll view and fbLeft.
     */
    public final void showContentOrEmpty() {
        if (emailEntries.size() == 0 && phoneEntries.size() == 0) {
            UiHelper.showMessageBoxRes(activity, R.string.no_contacts_title, R.string.no_contacts_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            pageSize = ContactDialogs.computeColumnCount(activity, 45);
            populateList();
            __show(R.id.sv);
            __show(R.id.fbLeft);
        }
    }

    /**
     * Only passes through to the superclass, as onDestroy and onResume do.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search);
        setSideMenuEnabled(false, true);
        setTitleAndSubtitleResource(R.string.contacts, R.string.contacts_subtitle);

        /************* Views with visibility *************/
        __hide(R.id.dummy);
        // Kept hidden until showContentOrEmpty has contacts to show.
        __hide(R.id.sv);
        __hide(R.id.fbLeft);

        /************* Start to work *************/
        if (AppUtils.hasContactsPermission(activity)) {
            scheduleReload();
        } else if (AppUtils.isMarshmallowOrLater()) {
            // Where runtime permissions apply, asks for READ_CONTACTS: the first runnable reloads
            // once access is granted, and the second closes the activity.
            __requestPermission(Manifest.permission.READ_CONTACTS, new Runnable() {
                @Override
                public void run() {
                    scheduleReload();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 0, false);
        } else {
            // On older platform levels the app asks for its own consent. One listener saves
            // allow_get_contacts in preferences and reloads, and the other closes the activity.
            UiHelper.showConfirmDialogRes(activity, R.string.contacts_access_title,
                    R.string.contacts_access_message, R.string.no, R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.getPreferences(activity).edit().putBoolean("allow_get_contacts", true).apply();
                            scheduleReload();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
