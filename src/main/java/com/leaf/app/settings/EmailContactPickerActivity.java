/*
 * Lets the user choose which device contacts' email addresses receive emergency emails, then saves
 * the choice to the server and to local settings. onCreate checks the contacts permission; once it
 * is held, reloadData wires up the search, refresh and scroll handlers. Each of these handlers
 * calls reloadInBackground, which runs refreshList on a worker thread under the activity's lock,
 * and refreshList builds one page of rows through addContactRow. selectedEmails is shared state:
 * it starts from AppSettings.panicEmailTo, checkbox listeners edit it, and the save listener joins
 * it with commas. When the gologinsync extra is set, every exit goes through finishAndSave to
 * SyncActivity.
 */
package com.leaf.app.settings;

import app.model.BaseActivity;
import app.address.AppDatabase;
import app.home.SyncActivity;
import app.net.AppSettings;
import app.util.AppUtils;
import app.net.ContactCache;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.UiHelper;

import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;

public class EmailContactPickerActivity extends BaseActivity {
    /**
     * emails and names are parallel lists filled from the same contact map, so index i in one
     * matches index i in the other. They are replaced only while the activity's lock is held.
     */
    public ArrayList<String> emails;
    public ArrayList<String> names;
    /**
     * The addresses currently chosen. UI listeners and the page-building thread both read and
     * write this list.
     */
    public ArrayList<String> selectedEmails;
    /**
     * Selected addresses that have no matching contact. They are shown as rows that use the
     * address as their own name.
     */
    public ArrayList<String> pendingNames;
    /**
     * Search matches, kept parallel to filteredNames. They are rebuilt only on page 0 and reused
     * for later pages of the same search.
     */
    public ArrayList<String> filteredEmails;
    public ArrayList<String> filteredNames;
    public boolean fromLogin;
    /**
     * Rows per page. Page n covers indices n*pageSize up to, but not including, (n+1)*pageSize.
     */
    public int pageSize;
    /**
     * True while rows beyond the current page remain; the scroll callback reads it to decide
     * whether to load the next page.
     */
    public boolean hasMorePages = false;
    /**
     * The next page to build. refreshList increments it after each page, and only a reload with
     * fromStart sets it back to 0.
     */
    public int pageIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen closes at once when emergency features are off.
        if (AppSettings.enableEmergency == 0) {
            finish();
            return;
        }

        setContentView(ViewResIds.emailContactPicker);

        fromLogin = getIntent().getBooleanExtra("gologinsync", false);
        // pendingNames starts as a copy so that addresses with no matching contact can still be
        // shown. refreshList replaces it on page 0.
        selectedEmails = AppUtils.splitByComma(AppSettings.panicEmailTo);
        pendingNames = new ArrayList<String>(selectedEmails);

        setSideMenuEnabled(false, true);

        showTitle(getString(StringRes.emailContactsTitle));
        // The header's Done and the bottom action button both save.
        View.OnClickListener saveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button reads Done or Continue until a checkbox change sets it to
                // Save. Those two labels therefore mean nothing changed, and the screen just
                // closes without a request.
                if (!((Button)findViewById(ViewIds.actionButton)).getText().equals(getString(StringRes.doneLabel)) &&
                        !((Button)findViewById(ViewIds.actionButton)).getText().equals(getString(StringRes.continueLabel))) {
                    __showLoadingIndicator(false);

                    String apiEndPoint = "emergency/update-email-to.php";
                    // All addresses are joined with commas and URL-encoded as a single parameter.
                    String params = "emails=" + AppUtils.urlEncode(AppUtils.joinWithComma(selectedEmails));

                    SyncApi.requestAsync(activity, apiEndPoint, params, new SyncApi.ResponseListener() {
                        @Override
                        public void onResponse(SyncApi.ApiResponse response) {
                            // The response can arrive after activity has been cleared; in that
                            // case nothing is shown.
                            if (activity == null) {
                                return;
                            }

                            __hideLoadingIndicator();

                            if (response.isSuccess()) {
                                // The local setting and database row are written only after the
                                // server accepts, so they stay in step with the server.
                                AppSettings.panicEmailTo = AppUtils.joinWithComma(selectedEmails);
                                AppDatabase.updateSetting(activity, "panic_email_to", AppSettings.panicEmailTo);

                                AppUtils.showToastFromResource(activity, StringRes.savedMessage);

                                finishAndSave();
                            } else {
                                response.showErrorDialog(activity);
                            }
                        }
                    });
                } else {
                    finishAndSave();
                }
            }
        };
        // Header slot 1 and the bottom button share one listener, so both follow the same
        // Done/Continue/Save rule.
        setTextButton(1, getString(StringRes.doneLabel), saveListener);
        findViewById(ViewIds.actionButton).setOnClickListener(saveListener);

        if (fromLogin) {
            ((TextView)findViewById(ViewIds.actionButton)).setText(StringRes.continueLabel);
        }

        boolean permissionGranted = AppUtils.hasContactsPermission(activity);

        // In the login flow a missing permission skips the screen instead of asking for it.
        if (fromLogin) {
            if (!permissionGranted) {
                finishAndSave();
                return;
            }
        } else if (!permissionGranted) {
            //Ask for permission
            if (AppUtils.isMarshmallowOrLater()) {
                // Granting the permission starts the list load; refusing it closes the screen.
                __requestPermission(Manifest.permission.READ_CONTACTS, new Runnable() {
                    @Override
                    public void run() {
                        scheduleReload();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finishAndSave();
                    }
                }, 0, false);
            } else {
                // When AppUtils.isMarshmallowOrLater() is false, an in-app dialog asks instead and
                // records consent in the allow_get_contacts preference.
                UiHelper.showConfirmDialogRes(activity, StringRes.contactsPermissionTitle, StringRes.contactsPermissionMessage, StringRes.allowLabel, StringRes.denyLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.getPreferences(activity).edit().
                                putBoolean("allow_get_contacts", true).
                                apply();

                        scheduleReload();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndSave();
                    }
                });
            }
        } else {
            scheduleReload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public  void reloadData() {
        // The page size is the result of ContactDialogs.computeColumnCount with 45 as its
        // argument.
        pageSize = ContactDialogs.computeColumnCount(activity, 45);

        reloadInBackground(false);

        ((MyScrollView)findViewById(ViewIds.scrollView)).setAlmostScrolledBottomRunnable(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before loading, so repeated near-bottom scroll events start
                // only one extra page load.
                if (hasMorePages) {
                    hasMorePages = false;
                    reloadInBackground(false);
                }
            }
        });

        findViewById(ViewIds.clearSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(ViewIds.searchInput)).setText("");
            }
        });

        showIconButton(2, DrawableResIds.reloadIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-reads contacts on a new thread, passing false as the second argument
                // where refreshList's first load passes true.
                setIconVisible(1, false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.ContactMaps contacts = ContactCache.loadContacts(activity, false, true, true);

                        // The lists are swapped under the same lock that refreshList holds, so a
                        // page is never built from half-replaced lists.
                        synchronized (EmailContactPickerActivity.this) {
                            emails = new ArrayList(contacts.map.keySet());
                            names = new ArrayList(contacts.map.values());
                        }

                        // If the screen finished during the read, there is no toast and no
                        // rebuild.
                        if (finished) {
                            return;
                        }

                        AppUtils.showToastFromResource(activity, StringRes.doneLabel);

                        // fromStart true restarts paging at page 0 with the new lists.
                        reloadInBackground(true);
                    }
                }).start();
            }
        });

        ((EditText)findViewById(ViewIds.searchInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty search text shows the search icon; any other text shows the clear button,
                // which empties the field.
                if (s.toString().toLowerCase().length() == 0) {
                    __hide(ViewIds.clearSearchButton);
                    __show(ViewIds.searchIcon);
                } else {
                    __show(ViewIds.clearSearchButton);
                    __hide(ViewIds.searchIcon);
                }

                // Every change to the search text rebuilds the list from page 0 with the new
                // filter.
                reloadInBackground(true);
            }
        });

        findViewById(ViewIds.headerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyScrollView)findViewById(ViewIds.scrollView)).scrollToTop();
            }
        });
    }

    /**
     * Builds one checkable row for a contact and adds it to container. Because it can be called
     * from the page-building thread, only the addView step is posted to the UI thread.
     */
    public final void addContactRow(String name, String email, final ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());

        final View itemView = inflater.inflate(ViewResIds.contactRow, container, false);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox)itemView.findViewById(ViewIds.checkBox)).performClick();
            }
        });

        //Name
        ((TextView)itemView.findViewById(ViewIds.nameText)).setText(name);
        //Email
        ((TextView)itemView.findViewById(ViewIds.detailText)).setVisibility(View.VISIBLE);
        ((TextView)itemView.findViewById(ViewIds.detailText)).setText(email);
        //Profile photo
        itemView.findViewById(ViewIds.profilePhoto).setVisibility(View.GONE);

        //Checkbox
        final CheckBox checkBox = (CheckBox)itemView.findViewById(ViewIds.checkBox);
        checkBox.setVisibility(View.VISIBLE);
        // Storing the address as the tag lets the shared listener tell which contact changed.
        checkBox.setTag(email);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String email = buttonView.getTag().toString();

                if (isChecked) {
                    // The contains check keeps each address in the list at most once, and a
                    // saved address being checked again when its row is shown changes nothing.
                    if (!selectedEmails.contains(email)) {
                        selectedEmails.add(email);
                    } else {
                        return;
                    }
                } else {
                    // remove does nothing when the address was not in the list.
                    selectedEmails.remove(email);
                    // Unchecking is a change even when nothing stays selected.
                    ((Button)findViewById(ViewIds.actionButton)).setText(StringRes.saveLabel);
                }

                AppUtils.logDebug("selected_emails=" + selectedEmails);

                // updateActionButton also refreshes the count shown in the title.
                updateActionButton();
            }
        });

        //Divider
        itemView.findViewById(ViewIds.divider).setVisibility(View.VISIBLE);

        //Append to UI
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked rows go in at index 0, so selected rows end up above the rest, with the
                // last one added on top; adding A then B gives B, A, then the unselected rows.
                // Checking the box here fires the listener, which returns early because the
                // address is already selected.
                if (selectedEmails.contains(email)) {
                    checkBox.setChecked(true);
                    //Append to top
                    container.addView(itemView, 0);
                } else {
                    //Append to bottom
                    container.addView(itemView);
                }
            }
        });
    }

    /** fromStart resets pageIndex under the list's lock, so a page load still running can't raise it again. */
    public final void reloadInBackground(final boolean fromStart) {
        // The flag is cleared at once so the scroll callback can't start another load while this
        // one is queued.
        hasMorePages = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (EmailContactPickerActivity.this) {
                    if (fromStart) pageIndex = 0;
                    refreshList();
                }
            }
        }).start();
    }

    public final void finishAndSave() {
        // In the login flow the current time is stored as lastremind_no_em_contact and
        // SyncActivity opens. This screen then finishes 2000 ms later rather than at once.
        if (fromLogin) {
            AppSettings.lastRemindNoEmContact = AppUtils.getUnixTimeSeconds();
            AppDatabase.updateSetting(activity, "lastremind_no_em_contact", "" + AppSettings.lastRemindNoEmContact);
            AppUtils.openActivity(activity, SyncActivity.class);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);

            return;
        }

        finish();
    }

    /**
     * Shown when there are no contacts; in the login flow the screen is skipped instead.
     */
    public final void showEmptyState() {
        if (fromLogin) {
            finishAndSave();

            return;
        }

        __addNoneAtTheMomentTextView((ViewGroup) findViewById(ViewIds.listContainer));
        findViewById(ViewIds.actionButton).setVisibility(View.VISIBLE);
        ((Button)findViewById(ViewIds.actionButton)).setText(StringRes.doneLabel);
        __hide(ViewIds.searchPanel);
    }

    /**
     * Adds a row for each selected address that had no contact, using the address as both name and
     * detail. pendingNames is then emptied so these rows are added only once.
     */
    public final void addPendingRows() {
        //Add all selected contacts first
        if (pendingNames.size() > 0) {
            LinearLayout layout = (LinearLayout) findViewById(ViewIds.listContainer);

            for ( String email : pendingNames) {
                addContactRow(email, email, layout);
            }

            pendingNames.clear();
        }
    }

    //Update the count # of contacts selected
    public final void updateActionButton() {
        // With contacts present, this test needs at least one selection, since 1 >= min(1, 50).
        // With no contacts, min gives 0 and the test always passes. When it passes, the button is
        // shown and reads Save.
        if(selectedEmails.size() >= Math.min(1, emails.size())) {
            findViewById(ViewIds.actionButton).setVisibility(View.VISIBLE);
            ((Button)findViewById(ViewIds.actionButton)).setText(StringRes.saveLabel);
        }

        updateTitleCount();
    }

    public final void updateTitleCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The title shows selected count over total contacts; 3 chosen of 120 gives
                // "(3/120)". It is posted to the UI thread because callers may run in the
                // background.
                setAllTitleTexts(getString(StringRes.emailContactsTitle) + " (" + selectedEmails.size() + "/" + emails.size() + ")");
            }
        });
    }

    /**
     * Builds the page at pageIndex. It runs on a worker thread and is synchronized on the
     * activity, the same lock that reloadInBackground and the refresh thread take.
     */
    public final synchronized void refreshList() {
        String searchKey = __getText(ViewIds.searchInput).toLowerCase();
        final LinearLayout layout = (LinearLayout) findViewById(ViewIds.listContainer);

        __showLoadingIndicator(true);

        //Load data only once
        if (emails == null) {
            // Contacts are read only on the first call; later pages and searches reuse the same
            // lists.
            AppUtils.ContactMaps contacts = ContactCache.loadContacts(activity, true, true, true);

            emails = new ArrayList(contacts.map.keySet());
            names = new ArrayList(contacts.map.values());
        }

        __hideLoadingIndicator();

        // No contacts means no pages, so pageIndex is not advanced.
        if (emails.size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showEmptyState();
                }
            });

            return;
        } else {
            //clear contacts in UI
            if (pageIndex == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeAllViews();
                    }
                });
            } else {
                __removeLoadMoreTextView(layout);
            }
        }

        if(searchKey.length() > 0) {
            //if page index is 0, we build the search array
            if (pageIndex == 0) {
                filteredEmails = new ArrayList<String>();
                filteredNames = new ArrayList<String>();

                for(int i = 0; i < emails.size(); i++) {
                    // A match is a case-insensitive substring of the address or the name; "ann"
                    // matches "Joanne".
                    if(emails.get(i).toLowerCase().indexOf(searchKey) != -1
                            || names.get(i).toLowerCase().indexOf(searchKey) != -1) {
                        filteredEmails.add(emails.get(i));
                        filteredNames.add(names.get(i));
                    }
                }
            }

            if (filteredEmails != null && filteredEmails.size() > 0) {
                // With pageSize 20 and pageIndex 2, the page covers indices 40 to 59, cut short at
                // the end of the list.
                int startIndex = pageIndex * pageSize;
                int stopIndex = startIndex + pageSize;

                for (int i = startIndex; i < stopIndex && i < filteredEmails.size(); i++) {
                    addContactRow(filteredNames.get(i), filteredEmails.get(i), layout);
                }

                // More pages exist only when matches run past this page; 45 matches with stopIndex
                // 40 leaves one more page.
                hasMorePages = filteredEmails.size() > stopIndex;

                if (hasMorePages) {
                    __addLoadMoreTextView(layout);
                }
            }
        } else {
            //if list is not empty, show selected items first
            //Add selected emails
            if (pageIndex == 0) {
                // Selected addresses found among the contacts are listed first and dropped from
                // pendingNames, so what remains has no contact.
                pendingNames = new ArrayList<String>(selectedEmails);
                for (String email : selectedEmails) {
                    int index = emails.indexOf(email);

                    if (index >= 0) {
                        addContactRow(names.get(index), emails.get(index), layout);
                        pendingNames.remove(email);
                    }
                }
                updateTitleCount();
            }

            int startIndex = pageIndex * pageSize;
            int stopIndex = startIndex + pageSize;

            for (int i = startIndex; i < stopIndex && i < emails.size(); i++) {
                // Chosen addresses are already listed by the pass above.
                if (!selectedEmails.contains(emails.get(i))) {
                    addContactRow(names.get(i), emails.get(i), layout);
                }
            }

            if (pageIndex == 0) {
                // Addresses without a contact are added once, after the first page's rows.
                addPendingRows();
            }

            hasMorePages = emails.size() > stopIndex;

            if (hasMorePages) {
                __addLoadMoreTextView(layout);
            }
        }

        pageIndex++;
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active search. Only with an empty search does it leave the screen,
        // and in the login flow back is ignored.
        if (__getText(ViewIds.searchInput).length() > 0) {
            findViewById(ViewIds.clearSearchButton).performClick();
        } else {
            if (fromLogin){
                return; //disable back action
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
