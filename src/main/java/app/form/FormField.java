/*
 * A labelled form input built lazily from the field_input layout, or from a preset view. The
 * constructor and the as... methods only record settings; createView applies them and builds the
 * view once. getInput, getValue, setText, setHint and setTitle tolerate a view that is still null.
 * A text watcher sets changed once the text differs from the initial text, and getValue reads the
 * current text. DateFormField reuses the same layout but swaps the text box for a date view.
 */
package app.form;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import app.util.AppUtils;
import app.R;

import com.leaf.common.view.MyImageView;
import com.thebnich.floatinghintedittext.FloatingHintEditText;

public class FormField {
    public enum InputType {
        Text, Integer, Decimal, PhoneNumber, EmailAddress, Password
    }

    /**
     * Text given at construction. createView puts it into the input, and every edit is compared
     * with it to set changed.
     */
    protected String initialText;

    protected Activity activity;

    protected ViewGroup container;
    /**
     * Null until createView, which returns this same view on later calls.
     */
    protected ViewGroup view;
    protected String hint;
    protected String title;
    /**
     * Read only in createView, so the as... calls must come before it.
     */
    private InputType inputType = InputType.Text;

    /**
     * When true, the hint is shown in hint_label above the input; when false, the label is hidden
     * and the input's own hint is used.
     */
    public boolean floatingHint = true;

    protected String helperText;

    /**
     * When true, createView adds increment and decrement buttons.
     */
    private boolean showCounter = false;

    /**
     * A width in pixels applied to the input when positive; 0 keeps the layout's width.
     */
    private int fixedWidth;

    /**
     * When true, the clear button is visible while the text is non-empty.
     */
    private boolean showClearButton = false;

    protected boolean iconHidden;

    /**
     * Becomes true once the text differs from initialText. Editing back to the initial text does
     * not clear it.
     */
    public boolean changed;

    /**
     * When set, createView uses this view instead of inflating the layout.
     */
    protected ViewGroup presetView;

    public FormField(Activity act, ViewGroup cont, String hint, String title, String text) {
        activity = act;
        container = cont;
        this.hint = hint;
        this.title = title;
        initialText = text;
    }

    /**
     * Requires the view to be built, since getInput returns null before createView.
     */
    public void focusInput() {
        getInput().requestFocus();
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(getInput(), InputMethodManager.SHOW_IMPLICIT);
    }

    public FloatingHintEditText getInput() {
        if(view == null) return null;
        return(FloatingHintEditText) view.findViewById(R.id.input_text);
    }

    public EditText getEditText() {
        return getInput();
    }


    public String getValue() {
        EditText editText = getInput();
        if(editText != null) return editText.getText().toString();
        return "";
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Makes the input multi-line, showing startLine lines and growing up to maxLine. Its layout
     * params are replaced with full-width, wrap-content ones that keep only the left and right
     * margins, and the old params must be RelativeLayout params.
     */
    public void setLineRange(int startLine, int maxLine) {
        getInput().setSingleLine(false);
        getInput().setLines(startLine);
        getInput().setMaxLines(maxLine);
        LayoutParams prevLp = (LayoutParams) getInput().getLayoutParams();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = prevLp.leftMargin;
        lp.rightMargin = prevLp.rightMargin;
        getInput().setLayoutParams(lp);
    }

    /**
     * Freezes the current text by storing it in the input's tag; any edit that changes the text is
     * undone by writing the tag back. That write-back fires the watcher again, but the text now
     * equals the tag, so it stops there.
     */
    public void lockInput() {
        getInput().setTag(getValue());
        getInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(getInput().getTag().toString())) {
                    getInput().setText(getInput().getTag().toString());
                }
            }
        });
    }

    public FormField asDecimal() {
        inputType = InputType.Decimal;
        return this;
    }

    public void setTitle(String title) {
        if(view == null) return;

        if(title != null && title.length() > 0) {
            view.findViewById(R.id.field_title).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.field_title)).setText(title);
        } else view.findViewById(R.id.field_title).setVisibility(View.GONE);
    }

    public FormField asEmail() {
        inputType = InputType.EmailAddress;
        return this;
    }

    public void setEnabled(boolean enabled) {
        getInput().setEnabled(enabled);
    }

    public FormField asInteger() {
        inputType = InputType.Integer;
        return this;
    }

    public FormField hideIcon() {
        iconHidden = true;
        return this;
    }

    public FormField asPassword() {
        inputType = InputType.Password;
        return this;
    }

    public FormField asPhone() {
        inputType = InputType.PhoneNumber;
        return this;
    }

    public void setHint(String hint) {
        this.hint = hint;
        if(view != null) {
            EditText editText = (EditText) view.findViewById(R.id.input_text);
            if(floatingHint) {
                view.findViewById(R.id.hint_label).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.hint_label)).setText(hint);
                hint = null;
                editText.setHint(hint);
            } else {
                view.findViewById(R.id.hint_label).setVisibility(View.GONE);
                if(hint != null && hint.length() > 0) {
                    editText.setHint(hint);
                }
            }
        }
    }

    public void setText(String val) {
        EditText editText = getInput();
        if(editText != null) editText.setText(val);
    }

    /**
     * Must be called before anything builds the view, since createView returns an existing view
     * without looking at presetView.
     */
    public void setPresetView(ViewGroup view) {
        presetView = view;
        createView();
    }

    /**
     * A positive id shows the icon with that image; zero or a negative id hides it. Needs the view
     * built.
     */
    public void setIcon(int iconId, View.OnClickListener listener) {
        MyImageView imageView = (MyImageView) view.findViewById(R.id.action_icon);
        if(iconId > 0) imageView.setImageResource(iconId);
        imageView.setVisibility(iconId > 0 ? View.VISIBLE : View.GONE);
        imageView.setOnClickListener(listener);
    }

    public ViewGroup createView() {
        if(view != null) return view;

        if(presetView != null) view = presetView;
        else {
            // Inflate the field layout
            LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
            view = (ViewGroup) inflater.inflate(R.layout.field_input, container, false);
        }

        // setTitle and setHint return early while view is null, so they run only after view has
        // been assigned.
        setTitle(title);

        if(helperText != null && helperText.length() > 0) {
            view.findViewById(R.id.helper_text).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.helper_text)).setText(helperText);
        } else view.findViewById(R.id.helper_text).setVisibility(View.GONE);

        final EditText input = (EditText) view.findViewById(R.id.input_text);

        TextView datePicker = (TextView) view.findViewById(R.id.date_view);

        input.setFocusable(true);
        input.setFocusableInTouchMode(true);

        setHint(hint);

        datePicker.setVisibility(View.GONE);
        input.setVisibility(View.VISIBLE);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable s) {
                // A null initialText is treated as empty.
                if(!s.toString().equals(initialText == null ? "" : initialText)) changed = true;
                if(showClearButton && s.toString().length() > 0)
                    view.findViewById(R.id.clear_button).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.clear_button).setVisibility(View.GONE);
            }
        });

        // Setting the initial text fires the watcher above. It does not mark the field changed
        // because the text equals initialText, but it does update the clear button.
        input.setText(initialText);

        // Integer and Password use setInputType. The others use setRawInputType, which changes the
        // keyboard without changing how the text is displayed.
        if(inputType == InputType.Integer)
            input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        else if(inputType == InputType.EmailAddress)
            input.setRawInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | android.text.InputType.TYPE_CLASS_TEXT);
        else if(inputType == InputType.Decimal)
            input.setRawInputType(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL | android.text.InputType.TYPE_CLASS_NUMBER);
        else if(inputType == InputType.PhoneNumber)
            input.setRawInputType(android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_CLASS_NUMBER);
        else if(inputType == InputType.Password) {
            input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    android.text.InputType.TYPE_CLASS_TEXT);
            final MyImageView toggleView = (MyImageView) view.findViewById(R.id.action_icon);
            toggleView.setVisibility(View.VISIBLE);
            toggleView.setImageAlpha(120);
            // The tag holds the toggle state: "0" means masked at alpha 120, "1" means plain text
            // at full alpha.
            toggleView.setTag("0");
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(toggleView.getTag().equals("0")) {
                        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        toggleView.setTag("1");
                        toggleView.setImageAlpha(255);
                    } else {
                        input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                android.text.InputType.TYPE_CLASS_TEXT);
                        toggleView.setTag("0");
                        toggleView.setImageAlpha(120);
                    }
                }
            });
        }

        if(fixedWidth > 0) {
            ViewGroup.LayoutParams lp = input.getLayoutParams();
            lp.width = fixedWidth;
        }

        if(iconHidden) view.findViewById(R.id.field_icon).setVisibility(View.GONE);

        if(showCounter) {
            view.findViewById(R.id.increment_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.decrement_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.increment_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Text that is not a number parses to -999. For example, empty or "abc"
                    // becomes "1", "3" becomes "4", and "-5" becomes -4, which is not positive, so
                    // it too becomes "1".
                    int num = AppUtils.parseIntOrDefault(getValue(), -999);
                    if(num == -999 || ++num <= 0) getInput().setText("1");
                    else getInput().setText("" + num);
                }
            });
            view.findViewById(R.id.decrement_button).setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View view) {
                    int num = AppUtils.parseIntOrDefault(getValue(), -999);
                    // The value never goes below 1: "2" becomes "1", and "1" gives 0, which is
                    // reset to "1".
                    if(num == -999 || --num <= 0) getInput().setText("1");
                    else getInput().setText("" + num);
                }
            });
        }

        // Clearing runs the watcher, which hides the clear button and marks the field changed if
        // the initial text was not empty.
        view.findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInput().setText("");
            }
        });

        return view;
    }
}
