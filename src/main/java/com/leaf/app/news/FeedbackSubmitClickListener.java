/*
 * Collects the feedback form's values and compares them with the announcement. When nothing
 * differs, the dialog just closes; otherwise a summary is enforced for completed status and the
 * change is sent. Values are read under the same conditions FeedbackDialogClickListener used to
 * create the inputs, so only inputs that exist are touched. Spinner positions are turned back into
 * codes by indexing the available-code arrays.
 */
package com.leaf.app.news;

import android.app.Dialog;
import android.view.View;

import com.leaf.appsdk.StringRes;

import app.util.AppUtils;
import app.util.UiHelper;

public class FeedbackSubmitClickListener implements View.OnClickListener
{
    public final FeedbackDialogClickListener feedbackDialog;
    public final Dialog dialog;

    public FeedbackSubmitClickListener(FeedbackDialogClickListener feedbackDialog, Dialog dialog)
    {
        this.feedbackDialog = feedbackDialog;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // get selected value
        String 	status = "";
        String 	summary = "";
        String 	severity = "";

        // Inputs that were not shown leave their value as an empty string, and that empty string
        // takes part in the comparison below.
        if (NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackCanChangeSummary == 1)
        {
            summary = feedbackDialog.summaryField.getValue();
        }
        if (NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackCanChangeStatus == 1
                && NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackStatusAvailable != null
                && NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackStatusAvailable.length > 0)
        {
            status = NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackStatusAvailable[feedbackDialog.severityPicker.getSpinner().getSelectedItemPosition()];
        }
        if (NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackCanChangeSeverity == 1
                && NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSeverityAvailable != null
                && NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSeverityAvailable.length > 0)
        {
            severity = NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSeverityAvailable[feedbackDialog.categoryPicker.getSpinner().getSelectedItemPosition()];
        }

        // All three values must match the announcement's stored values for the dialog to close
        // without sending.
        if (status.equals(NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackStatus) && summary.equals(NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSummary) && severity.equals(NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSeverity))
        {
            // nothing changed, close the dialog directly
            dialog.dismiss();
        }
        else
        {
            // check summary required
            if (NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackSummaryRequired && status.equals("completed") && summary.length() == 0)
            {
                // When a summary is required, a change to "completed" with an empty summary is
                // blocked. The dialog stays open so the user can add one.
                UiHelper.showMessageBox(NewsActivity.contextForLikeDone(feedbackDialog.activity), feedbackDialog.activity.getString(StringRes.alert_title), feedbackDialog.activity.getString(StringRes.summary_required), null);
                return;
            }

            // build feedback parameters
            String attributes = "&feedback_summary=" + AppUtils.urlEncode(summary);
            // The summary is always sent, even when empty; severity is added only when it is
            // editable and non-empty. Status is passed as its own argument.
            if (NewsActivity.getAnnouncement(feedbackDialog.activity).feedbackCanChangeSeverity == 1 && severity.length() > 0)
            {
                attributes += "&feedback_severity=" + AppUtils.urlEncode(severity);
            }

            // send feedback
            NewsActivity.sendFeedbackWithDialog(feedbackDialog.activity, status, attributes, new DismissDialogRunnable(this), false);
        }
    }
}
