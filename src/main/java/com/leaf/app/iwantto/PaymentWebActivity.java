/*
 * A payment web page that closes itself when it navigates to a success or cancel URL and needs two
 * back presses to leave. Callers set the static callbacks before starting it; each one runs at
 * most once and is then cleared.
 */
package com.leaf.app.iwantto;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.leaf.app.WebBrowserActivity;
import com.leaf.appsdk.StringRes;

public class PaymentWebActivity extends WebBrowserActivity {
    public int backPressCount = 0;

    /**
     * Static, so one callback serves whichever instance reaches the success URL; it is cleared
     * after it runs.
     */
    public static Runnable onPaymentSuccess=null;
    public static Runnable onExitCallback=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(onExitCallback!=null) onExitCallback.run();
        onExitCallback=null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        event.getAction();
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // a second back press within 3 seconds closes the page
                if (action == KeyEvent.ACTION_UP) {

                    backPressCount += 1;
                    if(backPressCount == 1) {
                        Toast.makeText(activity, StringRes.press_back_again, Toast.LENGTH_SHORT).show();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressCount = 0;
                            }
                        }, 3 * 1000);
                    } else finish();
                }
                // Back key events are consumed on both down and up, so the web view never handles
                // back navigation itself.
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean shouldOverrideLoading(WebView view, String url) {
        // Success finishes the screen and runs onPaymentSuccess; cancel finishes without any
        // callback; other URLs return false and load normally.
        if (url.contains("/payment-success.php")) {
            finish();

            if(onPaymentSuccess!=null) onPaymentSuccess.run();
            onPaymentSuccess=null;
            return true;
        } else if (url.contains("/payment-cancel.php")) {
            finish();
            return true;
        } else return false;
    }
}
