/*
 * Tests of resident screens: management fees, shared files, access cards, the ID card with its QR
 * code and barcode, and the code scanner. Each test logs in first and then checks the screen text,
 * the intents that were started, and the stub server's stored data read through db() or
 * serverItem(). decode() reads a code back from a displayed bitmap with ZXing. Screenshots serves
 * a media store that holds one fresh screenshot, so a screenshot can be announced to the ID card
 * screen. scan() feeds a code through the camera result path. Tests that change server data poll
 * the same JSON object until the new value shows up.
 */
package com.leaf.app.iwantto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import start.AppTest;

/** Management fees, shared files, access cards, the ID card and the scanner, as Alice. */
public class ResidentServicesTest extends AppTest {

    @Test
    public void managementFeesListPendingAndPaidInvoicesWithTheirLines() throws Exception {
        loginAsAlice();
        Activity fees = open(ManagementFeeActivity.class, null);
        // The pending invoice must show its title, a DUE mark and the amount, on consecutive
        // lines.
        assertTrue(until(() -> text(fees).contains("Maintenance fee Q1 2025 - Taman Melati Residence\nDUE\nRM 240.00"), 10000));
        // The history tab lists paid invoices. Opening one shows its paid date and a breakdown in
        // which 200.00 plus 40.00 give the 240.00 total.
        fees.findViewById(ViewIds.history_tab).performClick();
        click(fees, "Maintenance fee Q4 2024 - Taman Melati Residence");
        Activity invoice = openNext(fees);
        assertTrue(until(() -> text(invoice).contains("Paid on: 2024-10-12"), 5000));
        assertTrue(text(invoice), text(invoice).contains("Maintenance fee: RM 200.00\nSinking fund: RM 40.00\nTotal: RM 240.00"));
    }

    @Test
    public void sharedFilesOpenFolderPdfPhotoAndAFileOutsideTheApp() throws Exception {
        loginAsAlice();
        // The groupid extra of 1 selects which group's files are listed; the test waits until the
        // By-laws folder appears.
        SharedFilesActivity files = open(SharedFilesActivity.class, new Intent().putExtra("groupid", 1));
        assertTrue(until(() -> find(files, "By-laws") != null, 10000));
        click(files, "By-laws");
        // Entering the folder lists the PDF together with its type and size.
        assertTrue(text(files), text(files).contains("House rules.pdf\nPDF  ·  0.4KB"));
        click(files, "House rules.pdf");
        Intent pdf = shadowOf(files).getNextStartedActivity();
        // A PDF opens through the "pdf_url" extra, while the image below uses "theurl", so each
        // kind of file is recognised by the extra it carries.
        assertEquals("http://127.0.0.1:8765/sharedfiles/house-rules.pdf", pdf.getStringExtra("pdf_url"));
        click(files, "b1");  // up to the group's root
        click(files, "Gate camera still.png");
        assertEquals("http://127.0.0.1:8765/sharedfiles/gate.png", shadowOf(files).getNextStartedActivity().getStringExtra("theurl"));
        // Each file that is opened gets reported to the server. The later report, 2003, is waited
        // for, and 2002 must then be present as well.
        assertTrue(until(() -> db().getJSONArray("reports").toString().contains("\"downloaded_id_file\":2003"), 5000));
        assertTrue(db().getJSONArray("reports").toString().contains("\"downloaded_id_file\":2002"));

        // A text file is not shown inside the app: an ACTION_VIEW intent is started with a URL,
        // and reading that URL must return the guide's text.
        click(files, "Renovation guide.txt");
        assertTrue(until(() -> shadowOf(files).peekNextStartedActivity() != null, 10000));
        Intent outside = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        try (InputStream in = new URL(outside.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("Renovation works are allowed"));
        }
    }

    @Test
    public void accessCardIsLockedUntilADayAndUnlocked() throws Exception {
        loginAsAlice();
        // The first access card on the server is read once and polled below for the status and
        // lockuntil values that the screen's actions send.
        Activity cards = openTile("onclick_my_access_card");
        JSONObject card = db().getJSONArray("access_cards").getJSONObject(0);
        assertTrue(until(() -> text(cards).contains("Active (issued by Main Gate Guard House)"), 10000));
        cards.findViewById(ViewIds.cardImage).performClick();
        // Locking goes through a date picker and then a time picker; pickDate(3) and pickTime(9,
        // 5) pick three days ahead at 09:05.
        dialog().findViewById(ViewIds.lockUntilButton).performClick();
        pickDate(3);
        pickTime(9, 5);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        assertTrue(until(() -> card.getString("status").equals("locked"), 10000));
        // The expected value is today plus three days, formatted as yyyy-MM-dd, followed by
        // 09:05:00 with zero seconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 09:05:00", card.getString("lockuntil"));
        assertTrue(until(() -> text(cards).contains("Locked by Main Gate Guard House until"), 5000));

        cards.findViewById(ViewIds.cardImage).performClick();
        // On a locked card the positive button unlocks it: lockuntil becomes an empty string and
        // the status goes back to active.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> card.getString("status").equals("active") && card.getString("lockuntil").isEmpty(), 10000));
        assertTrue(until(() -> text(cards).contains("Active (issued by Main Gate Guard House)"), 5000));
        // After the reload there must still be exactly one "Select community" row, so refreshing
        // the page must not append its rows a second time.
        assertEquals(1, ((MyAccessCardActivity) cards).pageHelper.items.stream().filter(row -> row.title.equals("Select community")).count());
    }

    @Test
    public void accessCardVehicleIsEditedAndItsGateRecordsOpen() throws Exception {
        loginAsAlice();
        Activity cards = openTile("onclick_my_access_card");
        assertTrue(until(() -> cards.findViewById(ViewIds.editVehicleButton) != null, 10000));
        // Editing the vehicle asks in two dialogs, first for the number and then for the model;
        // the test waits for the model, then requires that the number was saved as well.
        cards.findViewById(ViewIds.editVehicleButton).performClick();
        Dialog number = dialog();
        find(number, EditText.class).setText("VBA 4321");
        press(number, DialogInterface.BUTTON_POSITIVE);
        find(dialog(), EditText.class).setText("Axia");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        JSONObject card = db().getJSONArray("access_cards").getJSONObject(0);
        assertTrue(until(() -> card.getString("vehicle_model").equals("Axia"), 10000));
        assertEquals("VBA 4321", card.getString("vehicle_number"));

        cards.findViewById(ViewIds.inOutRecordButton).performClick();
        Intent records = shadowOf(cards).peekNextStartedActivity();
        // The records screen is opened with a filter string that joins the card number and the
        // group id with ";;;".
        assertEquals("card_number=00123456;;;id_group=1", records.getStringExtra("filter_by"));
        Activity log = openNext(cards);
        assertTrue(until(() -> text(log).contains("Main gate"), 10000));
    }

    /** The text of the QR code or barcode an image view shows. */
    static String decode(ImageView image) throws Exception {
        // The cast assumes the view holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, and RGBLuminanceSource turns them
        // into luminance for the binarizer. MultiFormatReader tries every format it supports, so
        // this one method reads both QR codes and Code 128 barcodes, and it throws
        // NotFoundException when it finds no code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void idCardShowsTheResidentsCurrentCodeAsQrCodeAndBarcode() throws Exception {
        loginAsAlice();
        Activity card = open(LeafIDCardActivity.class, null);
        ImageView qr = card.findViewById(R.id.img_qr), barcode = card.findViewById(R.id.img_code_128);
        // The wait needs the QR view to be both visible and holding a drawable before decode reads
        // it.
        assertTrue(until(() -> qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null, 10000));
        String code = decode(qr);
        assertTrue(code, code.startsWith("U101-"));
        // The barcode must hold exactly the same text as the QR code.
        assertEquals(code, decode(barcode));
        assertTrue(text(card).contains("Alice Tan\nalice@example.com"));
    }

    /** The media store of the device, holding one picture: a screenshot taken now. */
    public static class Screenshots extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order and returns one row: a screenshot path and the
         * current time in seconds. MatrixCursor.addRow throws unless the caller asks for exactly
         * two columns.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"/sdcard/Pictures/Screenshots/Screenshot_1.png", System.currentTimeMillis() / 1000});
            return cursor;
        }
        /**
         * Types and writes are not supported here; these return null or zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void screenshotOfTheIdCardClosesItAndIsReported() throws Exception {
        loginAsAlice();
        Activity card = open(LeafIDCardActivity.class, null);
        assertTrue(until(() -> ((ImageView) card.findViewById(R.id.img_qr)).getDrawable() != null, 10000));
        // The provider is registered under the media store authority before the change is
        // announced, so a query made in response to the notification finds the fresh screenshot.
        Robolectric.buildContentProvider(Screenshots.class).create(MediaStore.AUTHORITY);
        card.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        assertTrue(until(() -> text(dialog()).contains("Screenshots of this screen are not allowed."), 5000));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog finishes the ID card screen at once, and the server then receives
        // a report naming that screen.
        assertTrue(card.isFinishing());
        assertTrue(until(() -> db().getJSONArray("reports").toString().contains("\"screenshot\":\"id_card\""), 10000));
    }

    /** Opens the scanner tab as its tile does, scans the code and returns the screen. */
    Activity scan(String code) throws Exception {
        // Camera permission is granted before the screen opens, so the camera button is not held
        // up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity scanner = open(LeafIDCardActivity.class, new Intent().putExtra("defaulttab", "scanner"));
        assertTrue(until(() -> text(scanner).contains("Open camera to scan"), 5000));
        scanner.findViewById(R.id.btn_open_camera).performClick();
        // The scan is started for a result with the ZXing scan action, and the code is returned in
        // SCAN_RESULT with RESULT_OK.
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", camera.getAction());
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return scanner;
    }

    @Test
    public void scannedGuestListCodeTellsTheVisitorHasArrived() throws Exception {
        loginAsAlice();
        // A guest list code makes the server fill the first guest list's "reached" field, and the
        // app shows an arrival dialog.
        scan("GL1701");
        assertTrue(until(() -> text(dialog()).startsWith("Visitor arrived"), 10000));
        assertTrue(db().getJSONArray("guestlists").getJSONObject(0).getString("reached").length() > 0);
    }

    @Test
    public void scannedUnknownCodeShowsTheServersMessage() throws Exception {
        loginAsAlice();
        scan("HELLO-42");
        // The dialog must be exactly a title, the server's message containing the code, and OK, so
        // the app shows the server's text unchanged.
        assertTrue(until(() -> text(dialog()).equals("Unknown code\nThis code is not known here: HELLO-42\nOK"), 10000));
    }

    @Test
    public void scannedCouponIsUsedAtTheStore() throws Exception {
        loginAs("bob@example.com", "60123456702", "R-102");
        // The coupon's use count is read before the scan, so the test can require exactly one more
        // use afterwards.
        int uses = serverItem("coupons", "couponid", 2701).getJSONArray("usedhistory").length();
        Activity scanner = scan("cp-2701-a");   // the QR code of Alice's coupon holds its id in lower case
        shadowOf(scanner).getNextStartedActivity();   // the camera, already answered
        until(() -> shadowOf(scanner).peekNextStartedActivity() != null, 5000);
        Activity coupon = openNext(scanner);
        assertTrue(until(() -> text(coupon).contains("Pizza for two"), 5000));
        coupon.findViewById(ViewIds.submitButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Using the coupon asks for confirmation, then shows the app's coupon-used message and
        // adds one entry to the server's use history.
        assertTrue(until(() -> text(dialog()).contains(coupon.getString(R.string.couponUsedMessage)), 5000));
        assertEquals(uses + 1, serverItem("coupons", "couponid", 2701).getJSONArray("usedhistory").length());
    }
}
