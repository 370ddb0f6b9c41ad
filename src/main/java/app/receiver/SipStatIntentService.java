/*
 * Uploads recent logcat output for a SIP call as background work queued through JobIntentService.
 * onHandleWork passes each intent to handleIntent, which needs a "callid" extra and uploads only
 * when the "force_report_sip_logs" setting is "1", or when the "allow_report_logs" preference is
 * true and the "auto_report_sip_logs" setting is "1". uploadSipLog captures the last 900 log
 * lines, posts them with the call id and the extra parameter string, then closes the reader and
 * destroys the logcat process.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import app.address.AppDatabase;
import app.util.AppUtils;
import app.net.SyncApi;

public class SipStatIntentService extends JobIntentService
{
    public SipStatIntentService()
    {
    }

    @Override public void onHandleWork(Intent intent)
    {
        handleIntent(intent);
    }

    /**
     * Set at the start of handleIntent and used by uploadSipLog as the request context.
     */
    public Context context;

    public void handleIntent(Intent intent)
    {
        context = this;

        if (intent != null)
        {

            String callId = intent.getStringExtra("callid");

            AppUtils.logDebug("SipStatIntentService handleIntent() callid="+callId);


            String extraParam = intent.getStringExtra("extraparam");

            if(callId != null)
            {
                // The force setting overrides user consent; without it both the user preference
                // and the auto setting must allow reporting. getSettingValue must return non-null
                // for these equals calls.
                if(AppDatabase.getSettingValue(this, "force_report_sip_logs").equals("1") ||
                        ( (AppUtils.getPreferences(this).getBoolean("allow_report_logs", false)) &&
                                AppDatabase.getSettingValue(this, "auto_report_sip_logs").equals("1")
                        )
                ){

                    uploadSipLog(callId, extraParam);

                }


            }

        }
        else
        {
            stopSelf();
        }

    }

    public final void uploadSipLog(final String callId, String extraParam)
    {
        Process process = null;
        BufferedReader reader = null;
        try {
            // "-t 900" prints only the most recent 900 lines and exits, so the read loop below
            // ends; "-v time" adds a timestamp to each line.
            process = Runtime.getRuntime().exec("logcat -t 900 -v time");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                log.append(line +"\n");
            }

            // extraParam is appended as-is, so it must already carry its leading "&" and be
            // URL-encoded; a null extraParam appends the text "null".
            String postData = "cid="+ AppUtils.urlEncode(callId)+"&log="+ AppUtils.urlEncode(log.toString())+extraParam;

            // The response is ignored, so a failed upload is neither retried nor recorded.
            SyncApi.requestAsync(context, "sip/log.php",
                    postData,
                    new SyncApi.ResponseListener() {
                        @Override public void onResponse(SyncApi.ApiResponse resp) {
                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let JobIntentService queue the work so it runs in onHandleWork off the main thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
