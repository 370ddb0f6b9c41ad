/*
 * Reads one invoice from the JSON string in the "json" extra and lists it, closing the screen when
 * nothing could be parsed. reloadData rebuilds the list from scratch. It shows a title, detail
 * lines that addLine drops when empty, then either the due status or the paid date, any item
 * lines, and the total, with the invoice currency on each price.
 */
package com.leaf.app.iwantto;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.model.BaseActivity;
import app.model.Invoice;
import app.model.PriceTitle;
import app.util.AppUtils;

import com.leaf.appsdk.R;

import org.json.JSONObject;

/**
 * One management-fee invoice, given as the invoice's JSON in the "json" extra: its heading
 * details, its lines and the total.
 */
public class InvoiceDetailActivity extends BaseActivity {
	public Invoice invoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_detail_activity);
		setSideMenuEnabled(false, true);
		try {
			// Any exception, including a missing extra, is only printed and leaves invoice null,
			// which the next check turns into finish.
			invoice = Invoice.fromJson(activity, new JSONObject(getIntent().getStringExtra("json")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (invoice == null) { finish(); return; }
		showTitle(invoice.invoiceName);
		scheduleReload();
	}

	@Override
	public void reloadData() {
		LinearLayout list = (LinearLayout) findViewById(R.id.invoiceDetailList);
		// Clearing first keeps repeated reloads from appending the rows twice.
		list.removeAllViews();
		__addDarkGrayTitleTextView(list, invoice.invoiceName + " - " + invoice.groupName);
		addLine(list, R.string.invoice_number, invoice.invoiceNumber);
		addLine(list, R.string.invoice_date, AppUtils.formatDateFromDateTime(activity, invoice.invoiceDate));
		addLine(list, R.string.invoice_unit, invoice.unitId);
		addLine(list, R.string.invoice_lot, invoice.lotNumber);
		// A due invoice shows a status line instead of a paid date; only one of the two appears.
		if (invoice.due) addLine(list, R.string.invoice_status, getString(R.string.invoice_due));
		else addLine(list, R.string.invoice_paid_on, AppUtils.formatDateFromDateTime(activity, invoice.paidDate));

		if (invoice.items != null && invoice.items.size() > 0) {
			__addDarkGrayTitleTextView(list, R.string.invoice_items);
			for (PriceTitle line : invoice.items) {
				__addCenterTextView(list, line.title + ": " + invoice.currency + " " + AppUtils.formatPrice(line.price));
			}
		}
		__addDarkGrayTitleTextView(list, getString(R.string.invoice_total) + ": " + invoice.currency + " " + AppUtils.formatPrice(invoice.total));
	}

	private void addLine(LinearLayout list, int labelResId, String value) {
		// A null or empty value, such as a blank lot number, drops the whole row, label included.
		if (value == null || value.length() == 0) return;
		__addCenterTextView(list, getString(labelResId) + ": " + value);
	}
}
