/*
 * Shows a season pass: unit and group details, the validity period and a Code 128 barcode, and can
 * renew the barcode on a timer. init fills the fields from the launching intent or from the server
 * by member id, then hands off to scheduleReload. reloadData draws everything and, when
 * barcodeValidSecs is positive, posts refreshRunnable, which calls init again, so a timed pass
 * keeps cycling through a server fetch and a redraw. loadCount is shared by these methods and
 * reset by onNewIntent, and it decides whether intent extras may be used.
 */
package com.leaf.app.iwantto.seasonpass;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.model.MenuRow;
import app.net.ContactDialogs;
import app.net.DrawerPanel;
import app.net.NotificationHelper;
import app.net.SyncApi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.appsdk.DrawableResIds;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.util.UiHelper;

import org.json.JSONException;

public class ViewSeasonPassActivity extends BaseActivity
{
    /**
     * Number of times reloadData has run. While it is zero, init may show complete intent extras
     * directly; after that, init always asks the server, so a timed refresh never reuses the
     * barcode from the intent.
     */
    public int loadCount = 0;
    public int seasonPassMemberId;

    public String barcode;
    public String startDate;
    public String endDate;
    public String unitId;
    public String groupName;
    /**
     * Seconds until the barcode is renewed; zero or a negative value turns auto refresh off.
     */
    public int barcodeValidSecs;

    /**
     * Posted by reloadData to run when the barcode expires. It hides the current image first, so
     * an expired code is not on screen while the new one is fetched.
     */
    public Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // refresh barcode
            AppUtils.showToastFromResource(activity, StringRes.barcode_refreshing);
            ((ImageView) findViewById(ViewIds.barcode_image)).setVisibility(View.INVISIBLE);

            init();
        }
    };

    /**
     * Reads the intent extras on every call, then either uses them or fetches the pass from the
     * server.
     */
    public void init()
    {
        barcode = getIntent().getStringExtra("barcode");
        barcodeValidSecs = getIntent().getIntExtra("barcode_valid_secs", 0);
        startDate = getIntent().getStringExtra("start_date");
        endDate = getIntent().getStringExtra("end_date");
        unitId = getIntent().getStringExtra("unitid");
        groupName = getIntent().getStringExtra("group_name");
        seasonPassMemberId = getIntent().getIntExtra("id_season_pass_member", 0);

        // Only the five strings are checked; barcodeValidSecs and the member id default to 0 when
        // absent.
        boolean hasEnoughInfo = (barcode != null && startDate != null && endDate != null && unitId != null && groupName != null);
        if (loadCount == 0 && hasEnoughInfo)
        {
            scheduleReload();
        }
        else
        {
            // A shortcut built in onCreate carries only the member id, so it always comes through
            // this server path. Without a positive id there is nothing to load and the screen
            // closes.
            if (seasonPassMemberId > 0)
            {
                __showLoadingIndicator(false);
                SyncApi.requestAsync(activity, "iwantto/seasonpass.php", "get_barcode=1&id_season_pass_member=" + seasonPassMemberId, new SyncApi.ResponseListener()
                {
                    @Override
                    public void onResponse(SyncApi.ApiResponse response)
                    {
                        // The request is asynchronous, and the screen may already be closed when
                        // the reply arrives.
                        if (activity == null || finished)
                        {
                            return;
                        }

                        __hideLoadingIndicator();
                        if (response.isSuccess())
                        {
                            try
                            {
                                barcode = response.json.getString("barcode");
                                barcodeValidSecs = response.json.getInt("barcode_valid_secs");
                                // The server sends date and time separately; for both start and
                                // end they are joined with a space, parsed and reformatted for
                                // display.
                                startDate = AppUtils.dayDateTime.format(AppUtils.parseDateTime(response.json.getString("start_date") + " " + response.json.getString("start_time")));
                                endDate = AppUtils.dayDateTime.format(AppUtils.parseDateTime(response.json.getString("end_date") + " " + response.json.getString("end_time")));
                                unitId = response.json.getString("unitid");
                                groupName = response.json.getString("group_name");

                                scheduleReload();
                            }
                            catch (JSONException e)
                            {
                                // A malformed reply is only logged. scheduleReload is skipped, so
                                // no new refresh is posted and the timed cycle stops.
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // On an error reply the user sees the server's message, and the screen
                            // closes when they tap the button.
                            response.showPopupError(activity, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void reloadData()
    {
        // Counting here moves every later init call to the server path.
        loadCount++;

        // Clears the notification tagged for this member, e.g. "seasonpass_barcode42" for member
        // 42.
        NotificationHelper.cancelNotificationByTag(activity, "seasonpass_barcode" + seasonPassMemberId);

        TextView detailView = (TextView) findViewById(ViewIds.pass_details);
        // The separator appears only for a non-empty unit id: "A-3" and "Tower" give "A-3, Tower",
        // while "" and "Tower" give "Tower".
        String message = getString(StringRes.season_pass_unit_group, unitId + (unitId.length() > 0 ? ", " : "") + groupName);
        detailView.setText(message + "\n\n\n" + getString(StringRes.validity_period) + ":\n" + startDate + " - " + endDate);

        // The spans are applied after setText because they find the given substrings in the text
        // already set.
        UiHelper.setBoldSpan(detailView, getString(StringRes.validity_period));
        UiHelper.setRelativeSizeSpan(detailView, message, 1.2f);
        UiHelper.setBoldSpan(detailView, message);

        // The barcode is drawn at this view's current width and height.
        ImageView codeView = (ImageView) findViewById(ViewIds.barcode_image);

        // render the barcode into the image view
        ContactDialogs.encodeCode128(activity, barcode, codeView, codeView.getWidth(), codeView.getHeight());

        startScreenshotDetection();

        ((TextView)findViewById(ViewIds.id_card_button_text)).setText(StringRes.view_id_card);
        findViewById(ViewIds.id_card_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppUtils.openActivity(activity, LeafIDCardActivity.class);
            }
        });

        // show the content panel
        findViewById(ViewIds.content_panel).setVisibility(View.VISIBLE);

        // Each reload posts one new refresh. For example, 30 seconds gives a 30000 ms delay, after
        // which refreshRunnable fetches a fresh barcode and this line posts the next refresh.
        if (barcodeValidSecs != 0 && barcodeValidSecs > 0)
        {
            // auto refresh barcode
            handler.postDelayed(refreshRunnable, barcodeValidSecs * 1000);
        }
        else
        {
            // Removes any pending refresh, so a pass without expiry is not renewed by one queued
            // earlier.
            handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // prevent screenshots
        if (!AppUtils.isScreenshotAllowed())
        {
            // FLAG_SECURE stops the window content from being captured in screenshots.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(ViewResIds.activity_view_season_pass);
        setSideMenuEnabled(false, true);
        showTitle(getString(StringRes.season_pass_title));

        // The side menu and its shortcut item are built only outside SDK mode.
        pageHelper = new DrawerPanel(1, activity);
        if (!LeafAppSDKManager.getIsSdkMode())
        {
            pageHelper.addItem(new MenuRow(getString(StringRes.add_shortcut), DrawableResIds.ic_shortcut_menu, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pageHelper.hide();

                    // The shortcut intent holds just the member id, so opening it goes through the
                    // server fetch in init.
                    Intent intent = new Intent(activity, ViewSeasonPassActivity.class);
                    intent.putExtra("id_season_pass_member", seasonPassMemberId);
                    AppUtils.createShortcutWithResourceIcon(activity, intent, unitId + ", " + groupName, DrawableResIds.ic_season_pass_shortcut);
                }
            }));

            pageHelper.refresh();
            showIconButton(1, DrawableResIds.ic_menu, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pageHelper.toggle();
                }
            });
        }

        // The panel stays hidden until reloadData has filled in the details.
        findViewById(ViewIds.content_panel).setVisibility(View.INVISIBLE);
        init();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only a change of member reloads. The same member leaves the current display and its
        // refresh timer untouched.
        int _seasonPassMemberId = intent.getIntExtra("id_season_pass_member", 0);
        if (_seasonPassMemberId != seasonPassMemberId)
        {
            // different season pass member, force to reload
            loadCount = 0;

            // cancel refresh task
            handler.removeCallbacks(refreshRunnable);

            // this line is very important, without it the activity will continue use the old intent after new intent
            setIntent(intent);

            // With loadCount back at zero, init may show the new intent's extras directly when
            // they are complete.
            init();
        }
    }

    @Override
    public void onScreenshotDialogDismissed()
    {
        // The screen closes first. The screenshot report, with the member id and the URL-encoded
        // barcode, is sent afterwards.
        finish();
        SyncApi.requestAsync(activity, "iwantto/seasonpass.php", "id_season_pass_member=" + seasonPassMemberId + "&barcode=" + AppUtils.urlEncode(barcode) + "&screenshot_detected=1", new SyncApi.ResponseListener()
        {
            @Override
            public void onResponse(SyncApi.ApiResponse response)
            {
                if (activity != null && !finished)
                {
                    response.isSuccess();
                }
            }
        });
    }
}
