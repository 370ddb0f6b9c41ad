/*
 * Builds a titled spinner panel lazily: buildView inflates the layout or uses presetView, fills
 * title and subtitle, loads the items and wraps the selection listener. The wrapper records
 * whether the selection moved off the initial one and forwards every event to the caller's
 * listener. getSpinner and getImageView build the view on first use.
 */
package app.form;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.LayoutIds;
import app.util.ResIds;

import com.leaf.common.view.MyImageView;

import java.util.Arrays;

public class SpinnerPanel {
	private String title;
	private String subtitle;
	private String[] items;
	private Activity activity;
	private ViewGroup parent;
	private String selectedItem;
	private ViewGroup contentView;
	public boolean spinnerChanged;
	private OnItemSelectedListener itemSelectedListener;
	public SpinnerPanel(Activity activity, ViewGroup parent, String title, String subtitle, String[] items, String selectedItem) {
		this.activity = activity;
		this.parent = parent;
		this.title = title;
		this.subtitle = subtitle;
		this.items = items;
		this.selectedItem = selectedItem;
	}
	public MyImageView getImageView() {
		if (contentView == null) {
			buildView();
		}
		return (MyImageView) contentView.findViewById(ResIds.spinnerImage);
	}
	public Spinner getSpinner() {
		if (contentView == null) {
			buildView();
		}
		return (Spinner) contentView.findViewById(ResIds.spinner);
	}
	public boolean isChanged() {
		return spinnerChanged;
	}
	public void setSpinnerEnabled(boolean enabled) {
		getSpinner().setEnabled(enabled);
	}
	/**
	 * Read only by buildView, so hideExtraView must be called before the view is built to have an
	 * effect.
	 */
	private boolean extraHidden;
	public SpinnerPanel hideExtraView() {
		extraHidden = true;
		return this;
	}
	public void setItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}
	/**
	 * Needs contentView, so call it only after the view is built. The constructor's selectedItem
	 * is selected again when the new items contain it; otherwise the adapter's default position
	 * stays.
	 */
	public void setItems(String[] newItems) {
		Spinner spinner = (Spinner) contentView.findViewById(ResIds.spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, newItems);
		spinner.setAdapter(spinnerAdapter);
		if (selectedItem != null) {
			int selectedIndex = Arrays.asList(newItems).indexOf(selectedItem);
			if (selectedIndex >= 0) {
				spinner.setSelection(selectedIndex);
			}
		}
	}
	/**
	 * When set before buildView, this layout is filled in instead of inflating a new one.
	 */
	protected ViewGroup presetView;
	public ViewGroup buildView() {
		// Later calls return the same view without applying text or listeners again.
		if (contentView != null) {
			return contentView;
		}
		contentView = presetView;
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity.getBaseContext());
			contentView = (ViewGroup) inflater.inflate(LayoutIds.spinnerPanel, parent, false);
		}
		if (title != null && title.length() > 0) {
			((TextView) contentView.findViewById(ResIds.titleText)).setText(title);
		} else {
			contentView.findViewById(ResIds.titleText).setVisibility(View.GONE);
		}
		if (subtitle != null && subtitle.length() > 0) {
			contentView.findViewById(ResIds.subtitleText).setVisibility(View.VISIBLE);
			((TextView) contentView.findViewById(ResIds.subtitleText)).setText(subtitle);
		} else {
			contentView.findViewById(ResIds.subtitleText).setVisibility(View.GONE);
		}
		setItems(items);
		final Spinner spinner = (Spinner) contentView.findViewById(ResIds.spinner);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Read when the listener is created, after setItems has applied the initial selection,
			// so that selection does not count as a change.
			private int lastPosition = spinner.getSelectedItemPosition();
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Set when the reported position differs from the last one reported (at first, the
				// selection made when the view was built). Nothing in this class resets it.
				if (position != lastPosition) {
					spinnerChanged = true;
				}
				lastPosition = position;
				if (itemSelectedListener != null) {
					itemSelectedListener.onItemSelected(parent, view, position, id);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (itemSelectedListener != null) {
					itemSelectedListener.onNothingSelected(parent);
				}
			}
		});
		if (extraHidden) {
			contentView.findViewById(ResIds.extraView).setVisibility(View.GONE);
		}
		return contentView;
	}
}
