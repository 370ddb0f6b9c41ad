/*
 * Shows one request form, chosen by the "action" intent extra, for asking to create a community,
 * registering a store, or joining a nearby taman, and posts it to the server. reloadData sets the
 * title, switches the layout sections for the chosen type, prefills contact fields from
 * AppSettings and wires the submit button. The submit button builds a form-encoded body whose
 * fields depend on requestType and sends it through SyncApi. For a taman request, reloadData first
 * syncs country states and runs again once dataLoaded is set; loadNearbyGroups then fills the
 * group spinner and groupIds side by side. A taman submit also reads countryId, stateId and
 * cityId, which the location spinner callbacks keep updated.
 */
package com.leaf.app.settings;

import app.ui.form.FormViews;
import app.net.AppSettings;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.LayoutResIds;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommunityActivity extends BaseActivity {
    /**
     * Which form is shown. reloadData sets it from the "action" extra, and both the submit handler
     * and the success dialog read it.
     */
    public static enum RequestType { JoinTaman, Community, Store };
    public RequestType requestType;

    /**
     * Group ids that line up with the taman spinner entries, so spinner position i maps to
     * groupIds[i]. It stays null until loadNearbyGroups gets a non-empty list, and a taman submit
     * is refused while it is null.
     */
    public int[] groupIds;

    /**
     * Set true by the country-states sync success callback, so the next reloadData pass skips the
     * sync. Nothing shown here resets it, so later reloads go straight to the form.
     */
    public boolean dataLoaded = false;
    /**
     * Written by the location spinner listener. A countryId of zero blocks a taman submit.
     */
    public int countryId, stateId, cityId;

    /**
     * Rebuilt on every reloadData pass. For a taman request its rows supply the address values
     * sent on submit.
     */
    public FormViews addressFields;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ViewResIds.requestCommunity);
        setSideMenuEnabled(false, true);
        showTitle("");

        // Does the whole first setup of the form, including the possible sync for a taman request.
        reloadData();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed() {
        // When handleBackPressed returns false, the press is consumed here. Only a true result
        // lets the default back handling run.
        if (!handleBackPressed()) return;

        super.onBackPressed();
    }

    @Override public void reloadData() {
        // An action other than the three checked below leaves requestType and section visibility
        // unchanged, but the prefill and the submit wiring still run.
        String action = getIntent().getStringExtra("action");

        if (action.equals("community"))
        {
            requestType = RequestType.Community;
            setAllTitleTexts(getString(StringRes.requestCommunityTitle));

            ((TextView)findViewById(ViewIds.infoText)).setText(StringRes.requestInfoLink);
            // Tapping the info text opens an external web page through AppUtils.openUrl.
            findViewById(ViewIds.infoText).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                AppUtils.openUrl(activity, "http://vendor.example");
            }});

            findViewById(ViewIds.communityLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.tamanLayout).setVisibility(View.GONE);
            findViewById(ViewIds.storeLayout).setVisibility(View.GONE);
            findViewById(ViewIds.addressLayout).setVisibility(View.GONE);
        }
        else if (action.equals("taman"))
        {
            requestType = RequestType.JoinTaman;
            setAllTitleTexts(getString(StringRes.joinTamanTitle));

            // The nearby groups section stays hidden until loadNearbyGroups gets a successful
            // reply.
            findViewById(ViewIds.nearbyGroupsLayout).setVisibility(View.GONE);

            if (!dataLoaded)
            {
                // Sync first and reload this screen when done; offer a retry button on failure
                __showLoadingIndicator(true);
                __hideCenterButton();

                // The success runnable sets dataLoaded before calling reloadData, so the
                // re-entered call takes the else branch instead of syncing again. On failure a
                // center button appears, and tapping it runs reloadData, which retries the sync
                // because dataLoaded is still false.
                SyncApi.syncCountryStates(activity, AppSettings.countryId, true, new Runnable() { @Override public void run() {
                    dataLoaded = true;
                    reloadData();
                }}, new Runnable() { @Override public void run() {
                    __hideLoadingIndicator();
                    __showCenterButton(new Runnable() { @Override public void run() {
                        reloadData();
                    }});
                }});
                // Returning here means the rest of the setup runs only in the call made after the
                // sync succeeds.
                return;
            }
            else
            {
                __hideLoadingIndicator();
                __hideCenterButton();
            }

            // The group list is requested again on every taman pass, and its reply is handled
            // asynchronously after this method continues.
            loadNearbyGroups();

            ((EditText)findViewById(ViewIds.emailInput)).setEnabled(false);
            ((TextView)findViewById(ViewIds.infoText)).setText(StringRes.joinTamanInfo);

            findViewById(ViewIds.communityLayout).setVisibility(View.GONE);
            findViewById(ViewIds.tamanLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.storeLayout).setVisibility(View.GONE);
            // Only the taman form shows the address section. The check below uses this visibility
            // to decide whether to prefill the address rows and set up the location spinners.
            findViewById(ViewIds.addressLayout).setVisibility(View.VISIBLE);
        }
        else if (action.equals("store"))
        {
            requestType = RequestType.Store;
            setAllTitleTexts(getString(StringRes.requestStoreTitle));

            ((TextView)findViewById(ViewIds.infoText)).setText(StringRes.requestInfoLink);
            findViewById(ViewIds.infoText).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                AppUtils.openUrl(activity, "http://vendor.example");
            }});

            findViewById(ViewIds.communityLayout).setVisibility(View.GONE);
            findViewById(ViewIds.tamanLayout).setVisibility(View.GONE);
            findViewById(ViewIds.storeLayout).setVisibility(View.VISIBLE);
            findViewById(ViewIds.addressLayout).setVisibility(View.GONE);
        }

        ((TextView)findViewById(ViewIds.legalNameInput)).setText(AppSettings.legalName);
        ((TextView)findViewById(ViewIds.emailInput)).setText(AppSettings.email);
        ((TextView)findViewById(ViewIds.phoneNumberInput)).setText(AppSettings.phoneNumber);

        addressFields = new FormViews(activity);
        if (findViewById(ViewIds.addressLayout).getVisibility() == View.VISIBLE)
        {
            addressFields.address1Row.getEditText().setText(AppSettings.address1);
            addressFields.address2Row.getEditText().setText(AppSettings.address2);
            addressFields.postcodeRow.getEditText().setText(AppSettings.postcode);
            // These callbacks copy the selected ids into the fields, and the submit handler reads
            // the fields rather than the spinners.
            ContactDialogs.setupLocationSpinners(activity, addressFields.countrySpinner, false, addressFields.stateSpinner, addressFields.citySpinner, new ContactDialogs.LocationSelectListener() {
                @Override public void onCountryChanged(int id)
                    { countryId = id; }
                @Override public void onStateChanged(int id)
                    { stateId = id; }
                @Override public void onCityChanged(int id)
                    { cityId = id; }
            });
        }

        // Legal name and phone number are required for every type, then each type checks its own
        // fields. Any empty required field shows the fillAllFields message and sends nothing.
        findViewById(ViewIds.submitButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            final String legalName = ((EditText)findViewById(ViewIds.legalNameInput)).getText().toString();
            String phoneNumber = ((EditText)findViewById(ViewIds.phoneNumberInput)).getText().toString();

            if (legalName.length() == 0 || phoneNumber.length() == 0)
            {
                UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.fillAllFields, null);
                return;
            }

            // Each field is appended with a leading '&', so the body starts with '&', for example
            // "&legalname=...&phonenumber=...&action=store&store_name=...".
            String postData = "";
            postData += "&legalname=" + AppUtils.urlEncode(legalName);
            postData += "&phonenumber=" + AppUtils.urlEncode(phoneNumber);

            if (requestType == RequestType.Community)
            {
                int categoryIndex = ((Spinner) findViewById(ViewIds.communityTypeSpinner)).getSelectedItemPosition();
                // The category is the entry at the spinner's selected position in the
                // LayoutResIds.layoutId string array, so the spinner's entries must be in the same
                // order as that array.
                String category = getResources().getStringArray(LayoutResIds.layoutId)[categoryIndex];
                String name = ((EditText)findViewById(ViewIds.communityNameInput)).getText().toString();
                String address = ((EditText)findViewById(ViewIds.communityAddressInput)).getText().toString();
                String email = ((EditText)findViewById(ViewIds.emailInput)).getText().toString();

                if (name.length() == 0 || category.length() == 0 || address.length() == 0 || email.length() == 0)
                {
                    UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.fillAllFields, null);
                    return;
                }
                postData += ("&action=community");
                postData += ("&community_name=" + AppUtils.urlEncode(name));
                postData += ("&community_type=" + category);
                postData += ("&address=" + AppUtils.urlEncode(address));
                postData += ("&email=" + AppUtils.urlEncode(email));
            }
            else if (requestType == RequestType.Store)
            {
                String address = ((EditText)findViewById(ViewIds.storeAddressInput)).getText().toString();
                String email = ((EditText)findViewById(ViewIds.emailInput)).getText().toString();
                String storeName = ((EditText)findViewById(ViewIds.storeNameInput)).getText().toString();
                String storeType = ((EditText)findViewById(ViewIds.storeTypeInput)).getText().toString();
                // For a store request, all four store fields must be non-empty.
                if (storeName.length() == 0 || storeType.length() == 0 || address.length() == 0 || email.length() == 0)
                {
                    UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.fillAllFields, null);
                    return;
                }

                postData += "&action=store";
                postData += "&store_name=" + AppUtils.urlEncode(storeName);
                postData += "&store_type=" + AppUtils.urlEncode(storeType);
                postData += "&address=" + AppUtils.urlEncode(address);
                postData += "&email=" + AppUtils.urlEncode(email);
            }
            else
            {
                // This branch handles a taman request and reads the address from the FormViews
                // rows. address2 and the postcode are not checked and may be sent empty.
                String address1 = addressFields.address1Row.getValue();
                String address2 = addressFields.address2Row.getValue();
                String postcode = addressFields.postcodeRow.getValue();

                // A null groupIds means no group list has arrived yet. stateId and cityId are not
                // checked here, so either may be sent as 0.
                if (address1.length() == 0 || countryId == 0 || groupIds == null)
                {
                    UiHelper.showMessageBoxRes(activity, StringRes.errorTitle, StringRes.fillAllFields, null);
                    return;
                }

                Spinner tamanSpinner = (Spinner)findViewById(ViewIds.tamanSpinner);
                postData += ("&action=jointaman");
                // The spinner position indexes groupIds directly; for example, choosing the third
                // group sends groupIds[2]. This works because the adapter and groupIds were built
                // from the same list.
                postData += ("&groupid=" + groupIds[tamanSpinner.getSelectedItemPosition()]);

                postData += ("&address1=" + AppUtils.urlEncode(address1));
                postData += ("&address2=" + AppUtils.urlEncode(address2));
                postData += ("&postcode=" + AppUtils.urlEncode(postcode));
                postData += ("&id_city=" + cityId);
                postData += ("&id_state=" + stateId);
                postData += ("&id_country=" + countryId);
            }

            __showLoadingIndicator(false);
            // The body built above is posted to the request endpoint. The listener runs when the
            // reply arrives, after this click handler has returned.
            SyncApi.requestAsync(activity, "groups/request-community-v2.php", postData, new SyncApi.ResponseListener() { @Override public void onResponse(SyncApi.ApiResponse response) {
                // Skip if the activity is no longer available
                if (activity == null) return;

                __hideLoadingIndicator();
                if (response.isSuccess())
                {
                    // When the dialog button is clicked, a taman request refreshes settings. Any
                    // other type hides the submit button, so the same form cannot be sent again
                    // from this screen.
                    UiHelper.showMessageBoxResCancelable(activity, StringRes.requestSentTitle, StringRes.requestSentMessage, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                        if (requestType == RequestType.JoinTaman)
                        {
                            SyncApi.refreshSettingsAsync(activity, null, null);
                        }
                        else
                        {
                            findViewById(ViewIds.submitButton).setVisibility(View.GONE);
                        }
                    }}, false);
                }
                else
                {
                    // On failure the response shows its own error dialog, and the form stays
                    // filled so the user can try again.
                    response.showErrorDialog(activity);
                }
            }});
        }});
    }

    /**
     * Requests the nearby taman groups with a loading indicator. A non-empty "groups" array fills
     * the spinner names and groupIds. An empty array, a JSON error or status -2 shows the
     * no-nearby-taman dialog, which closes the screen when its button is clicked. Any other
     * failure leaves the screen as it is, with the groups section hidden and groupIds unchanged.
     */
    public final void loadNearbyGroups() {
        SyncApi.requestWithLoading(activity, "groups/nearby-taman.php", null, new SyncApi.ResponseListener() { @Override public void onResponse(SyncApi.ApiResponse response) {
            if (response.isSuccess())
            {
                // The section is shown on any success, even if the list then turns out to be empty
                // and the no-nearby-taman dialog follows.
                findViewById(ViewIds.nearbyGroupsLayout).setVisibility(View.VISIBLE);
                try
                {
                    JSONArray list = response.json.getJSONArray("groups");
                    if (list.length() > 0)
                    {
                        // Both arrays are sized from the list, so items[i] and groupIds[i] always
                        // describe the same group.
                        String[] items = new String[list.length()];
                        groupIds = new int[list.length()];
                        for (int i=0; i < list.length(); i++)
                        {
                            JSONObject obj = list.getJSONObject(i);
                            int groupId = obj.getInt("groupid");
                            String groupName = obj.getString("groupname");

                            items[i] = groupName;
                            groupIds[i] = groupId;
                        }

                        ((Spinner)findViewById(ViewIds.tamanSpinner)).setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, items));
                        // Returning skips the no-groups dialog below, which is reached only when
                        // the list is empty or parsing failed.
                        return;
                    }
                }
                catch (JSONException e)
                {
                    // The error is logged, and control falls through to the same dialog as an
                    // empty list.
                    e.printStackTrace();
                }

                // No nearby groups (or unreadable reply): tell the user and close
                UiHelper.showMessageBoxResCancelable(activity, StringRes.errorTitle, StringRes.noNearbyTaman, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    finish();
                }}, false);
            }
            else if (response.hasStatus(-2))
            {
                UiHelper.showMessageBoxResCancelable(activity, StringRes.errorTitle, StringRes.noNearbyTaman, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    finish();
                }}, false);
            }
        }});
    }
}
