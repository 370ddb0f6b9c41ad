package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.net.AppSettings;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.appsdk.ViewIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import start.AppTest;
import start.Host;

/** The home screen: the resident's group, its tiles, and the group picker. */
public class HomeMenuLogicTest extends AppTest {

    @Test
    public void homeShowsTheGroupAndATileOpensItsScreenForThatGroup() throws Exception {
        loginAsAlice();
        WelcomeActivity home = open(WelcomeActivity.class, null);
        assertEquals("Taman Melati Residence", ((TextView) home.findViewById(ViewIds.titleText)).getText().toString());
        assertNull("one group: nothing to change to", home.getWindow().getDecorView().findViewWithTag("onclick_changegroup"));
        home.getWindow().getDecorView().findViewWithTag("onclick_book_facility").performClick();
        Activity next = openNext(home);
        assertEquals(BookFacilityActivity.class, next.getClass());
        assertEquals(1, next.getIntent().getIntExtra("groupid", 0));
    }

    @Test
    public void residentOfTwoGroupsSwitchesGroup() {
        loginAs("bob@example.com", "", "");
        WelcomeActivity home = open(WelcomeActivity.class, null);
        View change = home.getWindow().getDecorView().findViewWithTag("onclick_changegroup");
        assertNotNull(change);
        change.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int joggers = -1;
        for (int i = 0; i < picker.getListView().getCount(); i++) if ("Melati Joggers".equals(picker.getListView().getItemAtPosition(i))) joggers = i;
        org.robolectric.Shadows.shadowOf(picker).clickOnItem(joggers);
        Host.waitFor(() -> AppSettings.lastGroupId == 2, 3000);
        assertEquals(2, AppSettings.lastGroupId);
        assertEquals("Melati Joggers", ((TextView) home.findViewById(ViewIds.titleText)).getText().toString());
    }
}
