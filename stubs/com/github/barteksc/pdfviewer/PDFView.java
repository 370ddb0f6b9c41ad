// Stand-in for the PDF viewer library's PDFView (native PDF renderer; not served by any registry).
// It renders nothing: a plain View that accepts the configure-and-load calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class PDFView extends View {
    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator();
    }

    public class Configurator {
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public void load() {
        }
    }
}
