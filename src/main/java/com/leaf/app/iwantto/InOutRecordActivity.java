/*
 * Shows a paged list of in/out records fetched from resident/in-out-records.php, with optional
 * filters by group, type and date range. loadRecords sends the paging cursor, the active filter
 * string and the date range, then appends the returned rows to the list the adapter renders. After
 * each successful response it rebuilds the filter bar from the filter definitions kept from the
 * first response. Every filter change resets the cursor, clears the list and reloads from the
 * first page, and a sequence counter drops responses from superseded requests. Active filters live
 * in one ';;;'-separated string of field=value entries, seeded from the launching intent.
 */
package com.leaf.app.iwantto;

import app.address.AppDatabase;
import app.chat.adapter.VisitorListAdapter;
import app.model.Address;
import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.Contact;
import app.model.GateEntry;
import app.model.GroupInfo;
import app.model.HomeRow;
import app.model.Visit;
import app.net.ContactDialogs;
import app.net.SyncApi;
import app.util.UiHelper;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.leaf.common.view.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InOutRecordActivity extends BaseActivity {
    /**
     * Rows handed to the adapter in onCreate; this list is changed in place, and each change is
     * followed by adapter.notifyDataSetChanged.
     */
    public ArrayList<HomeRow> records = new ArrayList<>();
    public MyListView listView;
    public VisitorListAdapter adapter;
    /**
     * Paging cursor sent as lasttimestamp: 0 requests the first page, and each successful response
     * replaces it with the server's lasttimestamp.
     */
    public int lastTimestamp = 0;
    /**
     * Incremented by each loadRecords call; a response whose captured seq no longer matches is
     * ignored.
     */
    private int requestSeq = 0;
    /**
     * Mirrors the server's hasmore; the load-more callback clears it before calling loadRecords,
     * so further scroll triggers do nothing until the next response sets it again.
     */
    public boolean hasMore = false;
    /**
     * Both this flag and maxDateFilterDays are overwritten from enable_date_filter and
     * date_filter_max_days on every successful response; 31 is also the fallback when the key is
     * absent.
     */
    public boolean dateFilterEnabled = false;
    public int maxDateFilterDays = 31;

    /**
     * Parses one filter definition: field names the filter, the title comes localized from titles
     * or else plain title, and filters holds the options. An exception stops parsing early, so a
     * missing field key leaves options null, which showFilterOptions treats as nothing to show.
     */
    public class FilterGroup {
        public String title, fieldName;
        public ArrayList<FilterOption> options;

        public FilterGroup(Context context, JSONObject object) {
            try {
                fieldName = object.getString("field");
                if (object.has("titles")) {
                    title = GroupInfo.localizedTitle(context, object.getString("titles"), "");
                } else {
                    title = object.optString("title");
                }

                options = new ArrayList<>();
                if (object.optJSONObject("filters") != null)
                    options = FilterOption.parseList(context, object.getJSONObject("filters"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class FilterOption {
        public String title;
        public String filterBy;

        /**
         * Creates one option per key of the filters object, in key iteration order; an entry that
         * is not an object or lacks filter_by is logged and skipped while the rest still load.
         * Each filterBy is a whole field=value entry, matched against findFilterEntry results.
         */
        public static ArrayList<FilterOption> parseList(Context context, JSONObject object) {
            ArrayList<FilterOption> result = new ArrayList<>();
            Iterator<String> keys = object.keys();

            while (keys.hasNext()) {
                try {
                    JSONObject jo = object.getJSONObject(keys.next());
                    FilterOption option = new FilterOption();

                    option.filterBy = jo.getString("filter_by");
                    if (jo.has("titles")) {
                        option.title = GroupInfo.localizedTitle(context, jo.getString("titles"), "");
                    } else {
                        option.title = jo.optString("title");
                    }

                    result.add(option);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * Active filters as entries joined by ';;;', e.g. "a=1;;;b=2"; null or empty means no
     * filter_by parameter is sent.
     */
    public String filterBy = null;
    public FilterGroup idGroupFilter, typeFilter;
    /**
     * Both set or both null; updateDateLabel clears both if only one is set.
     */
    public Date startDate, endDate = null;

    /**
     * Filter definitions from the first successful response; while null, the filter bar stays
     * hidden and the list has no top padding.
     */
    public JSONObject availableFilters;

    /**
     * Rebuilds both filter groups, their labels and click handlers, so it can run after every
     * successful load. A missing id_group or type key throws JSONException, which skips the rest
     * of the try block while the bar is still shown.
     */
    public final void buildFilterViews() {
        if (availableFilters != null) {
            try {
                idGroupFilter = new FilterGroup(activity, availableFilters.getJSONObject("id_group"));
                typeFilter = new FilterGroup(activity, availableFilters.getJSONObject("type"));

                refreshFilterLabel(idGroupFilter, (TextView) findViewById(ViewIds.id_group_filter));
                findViewById(ViewIds.id_group_filter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterOptions(idGroupFilter, (TextView) findViewById(ViewIds.id_group_filter));
                    }
                });

                refreshFilterLabel(typeFilter, (TextView) findViewById(ViewIds.type_filter));
                findViewById(ViewIds.type_filter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterOptions(typeFilter, (TextView) findViewById(ViewIds.type_filter));
                    }
                });

                // The date filter is shown only when the latest response enabled it; otherwise it
                // is hidden.
                if (dateFilterEnabled) {
                    updateDateLabel();
                    findViewById(ViewIds.date_filter).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.date_filter).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Index 0 clears the date range and index 1 starts picking a range;
                            // the callbacks array below matches this order.
                            String[] optionTitles = new String[] { getString(StringRes.all_format, getString(StringRes.date)),
                                getString(StringRes.select_date_range)
                            };

                            Runnable[] callbacks = new Runnable[] {
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the range and then resetting the cursor, flag
                                        // and list makes the reload start from the first page
                                        // instead of appending to old rows.
                                        startDate = null;
                                        endDate = null;
                                        updateDateLabel();

                                        lastTimestamp = 0;
                                        hasMore = false;
                                        records.clear();
                                        adapter.notifyDataSetChanged();

                                        loadRecords();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showLongToast(activity, getString(StringRes.select_start_date));
                                        // The start picker opens on the current start date at
                                        // midnight, or on today when no range is set.
                                        UiHelper.showDatePickerForCalendar(activity,
                                                startDate != null ? AppUtils.parseCalendar(AppUtils.isoDate.format(startDate) + " 00:00:00") : Calendar.getInstance(),
                                                new DatePickerDialog.OnDateSetListener() {
                                                    @Override
                                                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                                        // Acts only while the picker view is still shown.
                                                        if (!datePicker.isShown())
                                                            return;

                                                        Calendar cld = Calendar.getInstance();
                                                        // set changes only the date fields, so the time of
                                                        // day from getInstance carries over; start and end
                                                        // therefore differ by whole days plus the few
                                                        // milliseconds between the two getInstance calls.
                                                        cld.set(year, month, day);
                                                        final Date _startDate = cld.getTime();
                                                        AppUtils.showLongToast(activity, getString(StringRes.select_end_date));

                                                        // The end picker opens on the chosen start date, so
                                                        // the user moves forward from it.
                                                        UiHelper.showDatePickerForCalendar(activity,
                                                            AppUtils.parseCalendar(AppUtils.isoDateTime.format(_startDate)),
                                                            new DatePickerDialog.OnDateSetListener() {
                                                                @Override
                                                                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                                                    if (!datePicker.isShown())
                                                                        return;

                                                                    Calendar cld = Calendar.getInstance();
                                                                    cld.set(year, month, day);
                                                                    final Date _endDate = cld.getTime();

                                                                    // An end before the start is rejected with a
                                                                    // message, and the previous range stays in effect.
                                                                    if (_startDate.getTime() > _endDate.getTime()) {
                                                                        UiHelper.showMessageBoxRes(activity, StringRes.invalid_date_range, StringRes.end_date_before_start_date, null);
                                                                        return;
                                                                    } else {
                                                                        // Integer division truncates to whole days. For
                                                                        // example, 1 March to 1 April gives 31 and passes a
                                                                        // limit of 31, while 1 March to 2 April gives 32 and
                                                                        // is rejected.
                                                                        long diffDays = (Math.abs(_endDate.getTime() - _startDate.getTime()) / (24 * 60 * 60 * 1000));
                                                                        if (diffDays > maxDateFilterDays) {
                                                                            UiHelper.showMessageBox(activity,
                                                                                getString(StringRes.invalid_date_range),
                                                                                getString(StringRes.date_range_limit_format, getString(StringRes.days_format, "" + maxDateFilterDays)),
                                                                                null);
                                                                            return;
                                                                        }
                                                                    }

                                                                    // The range is stored only after both checks pass,
                                                                    // then the list reloads from the first page.
                                                                    startDate = _startDate;
                                                                    endDate = _endDate;
                                                                    updateDateLabel();

                                                                    //Refresh
                                                                    lastTimestamp = 0;
                                                                    hasMore = false;
                                                                    records.clear();
                                                                    adapter.notifyDataSetChanged();
                                                                    loadRecords();
                                                                }
                                                            }
                                                        );
                                                    }
                                                }
                                        );
                                    }
                                }
                            };

                            // Preselects the range option when a range is active.
                            int preSelectedIndex = 0;
                            if (startDate != null && endDate != null) {
                                preSelectedIndex = 1;
                            }

                            ContactDialogs.showOptionsDialogFull(activity, getString(StringRes.date), optionTitles, callbacks, null, null, preSelectedIndex);
                        }
                    });
                } else {
                    findViewById(ViewIds.date_filter).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The 45dp top padding keeps the first list rows from sitting under the shown filter
            // bar.
            __show(ViewIds.filter_bar);
            if (listView != null)
                listView.setPadding(0, UiHelper.dpToPx(activity, 45), 0, 0);

        } else {
            __hide(ViewIds.filter_bar);
            if (listView != null)
                listView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Returns the whole "field=value" entry whose key equals fieldName, or null. For example, with
     * "a=1;;;b=2" and "b" it returns "b=2"; empty or '='-less pieces are skipped.
     */
    public final String findFilterEntry(String fieldName) {
        if (filterBy != null) {
            String[] filters = filterBy.split(";;;");
            if (filters.length > 0) {
                for (String x : filters) {
                    String[] keyValue = x.split("=");
                    if (keyValue.length > 1) {
                        if (keyValue[0].equals(fieldName))
                            return x; //key=value
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lists "all" at index 0 and each option after it; picking one rewrites filterBy for this
     * group's field, relabels the view and reloads from the first page.
     */
    public final void showFilterOptions(final FilterGroup group, final TextView v) {
        if (group == null)
            return;
        if (group.options == null || group.options.size() == 0)
            return;

        // One slot more than the options, for the leading "all" choice.
        final String[] optionTitles = new String[group.options.size() + 1];
        final Runnable[] callbacks = new Runnable[group.options.size() + 1];

        String preSelectedEntry = findFilterEntry(group.fieldName);
        int i = 1, preSelectedIndex = 0;
        optionTitles[0] = String.format(getString(StringRes.all_format), group.title);
        callbacks[0] = new Runnable() {
            @Override
            public void run() {
                updateFilterBy(group.fieldName, null);
                refreshFilterLabel(group, v);
                //Refresh
                lastTimestamp = 0;
                hasMore = false;
                records.clear();
                adapter.notifyDataSetChanged();
                loadRecords();
            }
        };

        for (final FilterOption option : group.options) {
            optionTitles[i] = option.title;
            callbacks[i] = new Runnable() {
                @Override
                public void run() {
                    updateFilterBy(group.fieldName, option.filterBy);
                    refreshFilterLabel(group, v);
                    //Refresh
                    lastTimestamp = 0;
                    hasMore = false;
                    records.clear();
                    adapter.notifyDataSetChanged();
                    loadRecords();
                }
            };

            // Marks the option whose entry equals the active one for this field, so the dialog
            // opens on it; no match leaves "all" selected.
            if (preSelectedEntry != null && preSelectedEntry.equals(option.filterBy))
                preSelectedIndex = i;

            ++i;
        }

        ContactDialogs.showOptionsDialogFull(activity, group.title, optionTitles, callbacks, null, null, preSelectedIndex);
    }

    /**
     * Shows the title of the option whose entry matches the active filter for this field, or the
     * "all" text when nothing matches or no filter is active.
     */
    public final void refreshFilterLabel(FilterGroup group, TextView v) {
        String noPrefix = String.format(getString(StringRes.all_format), group.title);
        String text = noPrefix;

        String filter = findFilterEntry(group.fieldName);
        if (filter != null) {
            boolean found = false;
            for (FilterOption option : group.options) {
                if (option.filterBy.equals(filter)) {
                    found = true;
                    text = option.title;
                    break;
                }
            }

            if (!found) {
                text = noPrefix;
            }
        }

        v.setText(text);
    }

    /**
     * Replaces or removes this field's entry, or appends a new one. With "a=1;;;b=2", passing "a"
     * and null gives ";;;b=2", which the trim below turns into "b=2". Passing "c" and "c=3" gives
     * "a=1;;;b=2;;;c=3".
     */
    public final void updateFilterBy(String fieldName, String replaceNewValue) {
        if (filterBy != null && filterBy.contains(fieldName + "=")) {
            String oldValue = findFilterEntry(fieldName);
            if (oldValue != null) {
                if (replaceNewValue != null)
                    filterBy = filterBy.replace(oldValue, replaceNewValue);
                else
                    filterBy = filterBy.replace(oldValue, "");
            }
        } else {
            if (replaceNewValue != null) {
                if (filterBy == null)
                    filterBy = "";
                else if (filterBy.length() > 0)
                    filterBy += ";;;";
                filterBy += replaceNewValue;
            }
        }

        // Trims one leading or trailing separator left by removing the first or last entry.
        if (filterBy != null) {
            if (filterBy.endsWith(";;;"))
                filterBy = filterBy.substring(0, filterBy.length() - 3);

            if (filterBy.startsWith(";;;"))
                filterBy = filterBy.substring(3);
        }

        AppUtils.logDebug("updateFilterBy() latest filterBy=" + filterBy);
    }

    /**
     * The label shows both dates when a range is set; otherwise it normalizes both to null and
     * shows the "all" text.
     */
    public final void updateDateLabel() {
        TextView label = (TextView) findViewById(ViewIds.date_filter);
        String text = "";

        if (startDate != null && endDate != null) {
            text = AppUtils.dateFormat.format(startDate) + " - " + AppUtils.dateFormat.format(endDate);

        } else {
            startDate = null;
            endDate = null;
            text = getString(StringRes.all_format, getString(StringRes.date));
        }

        label.setText(text);
    }

    /**
     * Requests the page after lastTimestamp using the current filters; callers reset the cursor
     * and list first when they want a fresh first page.
     */
    public final void loadRecords() {
        listView.showLoading(true);
        String dateRangeFilter = "";
        // Captured per call so that only the latest request's response is applied.
        final int seq = ++requestSeq;

        AppUtils.logDebug("InOutRecordActivity load_records() filterBy="+filterBy);

        // Sending 00:00:00 on the start day and 23:59:59 on the end day makes the end day
        // inclusive.
        if (startDate != null && endDate != null) {
            dateRangeFilter = "&filter_start_date=" + AppUtils.urlEncode(AppUtils.isoDate.format(startDate) + " 00:00:00")
                            + "&filter_end_date=" + AppUtils.urlEncode(AppUtils.isoDate.format(endDate) + " 23:59:59");
        }

        // Fifty items per page, with filter_by added only when filterBy is non-empty.
        SyncApi.requestAsync(activity, "resident/in-out-records.php",
                "itemsperpage=50&lasttimestamp=" + lastTimestamp + (filterBy == null || filterBy.length() == 0 ? "" : "&filter_by=" + AppUtils.urlEncode(filterBy)) + dateRangeFilter,
                new SyncApi.ResponseListener() {
                    @Override
                    public void onResponse(SyncApi.ApiResponse response) {
                        // Stops if the activity is gone.
                        if (activity == null)
                            return;
                        // A newer request has superseded this one.
                        if (seq != requestSeq)
                            return;

                        __hideLoadingIndicator();

                        if (response.isSuccess()) {
                            try {
                                JSONArray jar = response.json.getJSONArray("records");
                                ArrayList<HomeRow> newRows = HomeRow.listFromJson(activity, jar);
                                // Rows are appended, so paging accumulates until a filter change
                                // clears the list.
                                records.addAll(newRows);

                                lastTimestamp = response.json.getInt("lasttimestamp");
                                hasMore = response.json.getBoolean("hasmore");

                                adapter.notifyDataSetChanged();

                                // Empty shows the empty state; otherwise the footer shows loading
                                // while more pages exist, or the end.
                                if (records == null || records.size() == 0) {
                                    listView.showEmpty(true);
                                } else {
                                    if (hasMore) {
                                        listView.showLoading(true);
                                    } else {
                                        listView.showEnd();
                                    }
                                }

                                //Only for first time load
                                if (availableFilters == null)
                                    availableFilters = response.json.optJSONObject("available_filters");

                                // These date settings are refreshed on every success, and
                                // buildFilterViews applies them together with the filter
                                // definitions.
                                dateFilterEnabled = response.json.optInt("enable_date_filter") == 1;
                                maxDateFilterDays = response.json.optInt("date_filter_max_days", 31);
                                buildFilterViews();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            response.showToastError(activity);
                            // On failure the cursor is unchanged, so retry requests the same page.
                            listView.showRetry(new Runnable() {
                                @Override
                                public void run() {
                                    loadRecords();
                                }
                            });
                        }
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_in_out_record);
        setSideMenuEnabled(false, true);
        showTitle(getString(StringRes.in_out_records));

        listView = (MyListView) findViewById(ViewIds.list_view);

        filterBy = getIntent().getStringExtra("filter_by");
        AppUtils.logDebug("InOutRecordActivity intent filterBy="+filterBy);

        // availableFilters is still null at this point, so this hides the filter bar until the
        // first response arrives.
        buildFilterViews();
        
        adapter = new VisitorListAdapter(activity, ViewResIds.item_in_out_record, records);
        listView.setup();
        listView.setAdapter(adapter);
        // Loads the next page only while hasMore is true.
        listView.setOnLoadMore(4, new Runnable() {
            @Override
            public void run() {
                if (hasMore) {
                    hasMore = false;
                    loadRecords();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
                // Ignores clicks beyond the loaded rows, such as the list footer.
                if (records.size() <= position)
                    return;

                if (records.get(position).visitor != null) {
                    Visit row = records.get(position).visitor;
                        
                    // Visitor rows open the details screen with the row's raw JSON.
                    Intent intent = new Intent(activity, ViewVisitorDetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("json", row.rawJson);
                    activity.startActivity(intent);

                } else if (records.get(position).card != null) {
                    GateEntry row = records.get(position).card;
                    // For card rows owned by a user (ownerType 0 and a positive ownerUserId),
                    // shows who issued the card: a fixed message for the management office,
                    // otherwise the user's display name and the card number.
                    if (row.ownerType == 0 && row.ownerUserId > 0) {
                        if (AppDatabase.getContactRoleForUser(activity, row.ownerUserId, true).role == Contact.ContactRole.ManagementOffice) {
                            UiHelper.showMessageBoxRes(activity, StringRes.access_card, StringRes.card_issued_by_management, null);
                        } else {
                            String name = AppDatabase.getUserDisplayName(activity, row.ownerUserId);
                            UiHelper.showMessageBox(activity, getString(StringRes.access_card), getString(StringRes.card_issued_by_user_format, name, row.cardNumber), null);
                        }
                    }

                } else {
                    Address row = records.get(position).generic;
                }
            }
        });

        loadRecords();
    }

    @Override
    public void reloadData() {

    }
}
