/*
 * Shows the app's version and an about text rendered from HTML with tappable links, falling back
 * to a single tappable terms label when the about text is empty. A second link is shown only when
 * the package name lacks a fixed prefix. All content is set once in onCreate, after the layout is
 * inflated.
 */
package com.leaf.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.model.BaseActivity;
import app.util.AppUtils;
import app.util.UiHelper;

import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

public class AboutUsActivity extends BaseActivity {

    /**
     * Left empty, since nothing on this screen is refreshed after onCreate.
     */
    @Override
    public void reloadData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(ViewResIds.activity_about_us);
        setSideMenuEnabled(false, true);
        showTitle("");

        ((TextView)findViewById(ViewIds.itemTitle)).setText("Version " + app.util.AppUtils.getBuildConfigString(activity, "VERSION_NAME"));

        TextView tvDescription = (TextView)findViewById(ViewIds.aboutText);

        // The "termsurl" placeholder becomes the terms URL, and each newline becomes a br tag,
        // because HTML parsing would otherwise collapse line breaks.
        String html = getString(com.leaf.appsdk.StringRes.about_text).replace("termsurl", getString(com.leaf.appsdk.StringRes.terms_url)).replace("\n", "<br>");
        // From API 24 the mode flag is required; legacy mode keeps the older parsing behaviour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            tvDescription.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            tvDescription.setText(Html.fromHtml(html));
        }
        // Without this movement method, links in the rendered text would not respond to taps.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        if (getString(com.leaf.appsdk.StringRes.about_text).length() == 0) {
            tvDescription.setText("Service Terms & Privacy Policy");
            tvDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(activity, getString(com.leaf.appsdk.StringRes.terms_url));
                }
            });
        }

        TextView tvLeaf = (TextView)findViewById(ViewIds.companyLink);
        // A package name starting with the prefix hides the link; any other package name shows it
        // in bold with a click handler.
        if (activity.getPackageName().startsWith("com.leaf.app")) {
            tvLeaf.setVisibility(View.GONE);
        } else {
            tvLeaf.setVisibility(View.VISIBLE);
            UiHelper.setBoldSpan(tvLeaf, "Example Neighbourhood Portal");
            tvLeaf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openUrl(activity, "http://vendor.example");
                }
            });
        }

        scheduleReload();

    }



}
