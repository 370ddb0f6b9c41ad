// Stand-in for the FloatingHintEditText view library (not served by any registry): an EditText;
// callers use only the EditText API.
package com.thebnich.floatinghintedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class FloatingHintEditText extends EditText {
    public FloatingHintEditText(Context context) {
        super(context);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingHintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
