/*
 * Builds and shows the feedback form for the current announcement when its button is tapped. Up to
 * three inputs can be added: a severity spinner, a summary field and a status spinner. Each is
 * added only if the announcement allows changing that value. The inputs are kept in fields that
 * FeedbackSubmitClickListener, attached to the submit button, reads back. Spinner entries are
 * display texts built in the same order as the announcement's available codes, so a selected
 * position maps straight back to a code.
 */
package com.leaf.app.news;

import app.model.Announcement;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.appsdk.StringRes;
import com.leaf.appsdk.ViewIds;
import com.leaf.appsdk.ViewResIds;

import app.form.FormField;
import app.form.SpinnerPanel;

public class FeedbackDialogClickListener implements View.OnClickListener
{
    /**
     * Set only when the summary is editable, and replaced each time the dialog opens.
     */
    public FormField summaryField;
    /**
     * Holds the status spinner built in onClick; it is null unless status can be changed.
     */
    public SpinnerPanel severityPicker;
    /**
     * Holds the severity spinner built in onClick; it is null unless severity can be changed.
     */
    public SpinnerPanel categoryPicker;
    public final NewsActivity activity;

    public FeedbackDialogClickListener(NewsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        final Dialog dialog = new Dialog(NewsActivity.contextForDialogOwner(activity));
        // Touches outside the form do not close it, but the back button does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(ViewResIds.dialog_form);

        ((TextView) dialog.findViewById(ViewIds.dialog_title)).setText(StringRes.feedback_dialog_title);

        LinearLayout contentPanel = (LinearLayout) dialog.findViewById(ViewIds.content_panel);

        // create severity picker
        if (NewsActivity.getAnnouncement(activity).feedbackCanChangeSeverity == 1 && NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable != null && NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable.length > 0)
        {
            // The starting selection begins as the raw current code. It becomes that code's
            // display text when the code is found among the available codes; otherwise the raw
            // code is passed on unchanged.
            String categoryText = NewsActivity.getAnnouncement(activity).feedbackSeverity;
            String[] severityArray = new String[NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable.length];
            for (int i = 0; i < NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable.length; i++)
            {
                // parse severity name by passing feedback severity value to temp Announcement object
                Announcement announcement = new Announcement();
                // A throwaway Announcement is given each code so that getSeverityText produces its
                // label. Index i of severityArray matches index i of the available codes.
                announcement.feedbackSeverity = NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable[i];
                severityArray[i] = announcement.getSeverityText(NewsActivity.contextForStatusDialog(activity));

                // set current severity text
                if (categoryText.equals(NewsActivity.getAnnouncement(activity).feedbackSeverityAvailable[i]))
                {
                    categoryText = severityArray[i];
                }
            }

            // add severity picker to the panel
            categoryPicker = new SpinnerPanel(NewsActivity.contextForRatingSource(activity), contentPanel, activity.getString(StringRes.severity_label), null, severityArray, categoryText);
            // The inputs are appended to the content panel in the order severity, summary, status.
            contentPanel.addView(categoryPicker.buildView());
        }

        // create summary edit box
        if (NewsActivity.getAnnouncement(activity).feedbackCanChangeSummary == 1)
        {
            // The field starts with the announcement's current summary, so an untouched field
            // compares equal on submit.
            summaryField = new FormField(NewsActivity.contextForNotifyDone(activity), contentPanel, activity.getString(StringRes.summary_label), activity.getString(StringRes.summary_hint), NewsActivity.getAnnouncement(activity).feedbackSummary);
            contentPanel.addView(summaryField.createView());
        }

        // create status picker
        if (NewsActivity.getAnnouncement(activity).feedbackCanChangeStatus == 1 && NewsActivity.getAnnouncement(activity).feedbackStatusAvailable != null && NewsActivity.getAnnouncement(activity).feedbackStatusAvailable.length > 0)
        {
            // Built the same way as the severity list, using getStatusText on a temporary
            // Announcement per code.
            String statusText = NewsActivity.getAnnouncement(activity).feedbackStatus;
            String[] statusArray = new String[NewsActivity.getAnnouncement(activity).feedbackStatusAvailable.length];
            for (int i = 0; i < NewsActivity.getAnnouncement(activity).feedbackStatusAvailable.length; i++)
            {
                // parse status name by passing feedback status value to temp Announcement object
                Announcement announcement = new Announcement();
                announcement.feedbackStatus = NewsActivity.getAnnouncement(activity).feedbackStatusAvailable[i];
                statusArray[i] = announcement.getStatusText(NewsActivity.contextForPhotoDelete(activity));

                // set current status text
                if (statusText.equals(NewsActivity.getAnnouncement(activity).feedbackStatusAvailable[i]))
                {
                    // The same temporary Announcement is used, so this equals statusArray[i].
                    statusText = announcement.getStatusText(NewsActivity.contextForLikeUpdate(activity));
                }
            }

            // add status picker to the panel
            severityPicker = new SpinnerPanel(NewsActivity.contextForLikeRetry(activity), contentPanel, activity.getString(StringRes.status_label), null, statusArray, statusText);
            contentPanel.addView(severityPicker.buildView());
        }

        // set feedback submit button
        dialog.findViewById(ViewIds.dialog_submit).setOnClickListener(new FeedbackSubmitClickListener(this, dialog));

        // A new dialog is built on every tap, and its inputs replace the ones stored from an
        // earlier tap.
        dialog.show();
    }
}
