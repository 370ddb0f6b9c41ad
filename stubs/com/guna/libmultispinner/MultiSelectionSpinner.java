// Stand-in for a multi-selection Spinner library (not served by any registry; minified names as
// called). A tap opens a dialog with a check box per item; the spinner shows the chosen items
// joined by ", ". The listener hears each item checked (b) or unchecked (a) in the dialog, and the
// whole selection (c: texts, d: indices) when the dialog closes or setSelection(int) sets it.
package com.guna.libmultispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {
    /** Selection listener. */
    public interface c_2 {
        /** Item index was unchecked in the dialog. */
        void a(MultiSelectionSpinner spinner, int index);

        /** Item index was checked in the dialog. */
        void b(MultiSelectionSpinner spinner, int index);

        /** The selected items' texts. */
        void c(MultiSelectionSpinner spinner, List<String> selected);

        /** The selected items' indices, in item order. */
        void d(MultiSelectionSpinner spinner, List<Integer> selected);
    }

    private CharSequence[] items = new CharSequence[0];
    private boolean[] selection = new boolean[0];
    private final ArrayAdapter<String> displayAdapter;
    private c_2 listener;
    private AlertDialog dialog;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    public void setItems(List<CharSequence> list) {
        items = list.toArray(new CharSequence[0]);
        selection = new boolean[items.length];
        refresh();
    }

    public void setListener(c_2 listener) {
        this.listener = listener;
    }

    /** Selects only index, then reports the selection. */
    @Override
    public void setSelection(int index) {
        if (selection == null) return;
        for (int i = 0; i < selection.length; i++) {
            selection[i] = i == index;
        }
        refresh();
        notifySelection();
    }

    /** Checks or unchecks one item. */
    public void d(int index, boolean selected) {
        if (index < 0 || index >= selection.length) return;
        selection[index] = selected;
        refresh();
    }

    /** Brings the open dialog's check boxes and the shown text in line with the selection. */
    public void c() {
        refresh();
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) result.add(i);
        }
        return result;
    }

    private List<String> getSelectedStrings() {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i]) result.add(items[i].toString());
        }
        return result;
    }

    @Override
    public boolean performClick() {
        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection.clone(), this)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                        notifySelection();
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        selection[which] = isChecked;
        refresh();
        if (listener == null) return;
        if (isChecked) listener.b(this, which);
        else listener.a(this, which);
    }

    private void notifySelection() {
        if (listener == null) return;
        listener.c(this, getSelectedStrings());
        listener.d(this, getSelectedIndices());
    }

    private void refresh() {
        if (dialog != null) {
            for (int i = 0; i < selection.length; i++) {
                dialog.getListView().setItemChecked(i, selection[i]);
            }
        }
        if (displayAdapter == null) return;
        StringBuilder text = new StringBuilder();
        for (String s : getSelectedStrings()) {
            if (text.length() > 0) text.append(", ");
            text.append(s);
        }
        displayAdapter.clear();
        displayAdapter.add(text.toString());
    }
}
