/*
 * A dialog with a title and one text box. The constructor builds and immediately shows it, and OK
 * passes the typed text to the listener before dismissing. Back cancels without calling the
 * listener, and touches outside are ignored.
 */
package app.form;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.R;

import com.leaf.common.view.BaseDialog;

public class InputDialog extends BaseDialog {
    public interface InputListener {
        void onInput(String value);
    }

    public InputDialog(Context ctx, String title, String value, final InputListener listener) {
        super(ctx);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.input_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        ((TextView)findViewById(R.id.dialog_title)).setText(title);

        // A null value leaves the text box with its layout default.
        if(value != null) ((EditText)findViewById(R.id.input_text)).setText(value);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onInput(((EditText)findViewById(R.id.input_text)).getText().toString());
                InputDialog.this.dismiss();
            }
        });
        show();
    }

}
