/*
 * Robolectric tests for the home screen and for the dashboard reached through its
 * "onclick_iwantto" tile. Each test logs in as the same resident, then checks either the screen's
 * text or the intent that the next click records on the activity's shadow. dashboard() and
 * allowLocation() are helpers called after login; allowLocation runs before any screen that uses
 * location opens. Results on the server side are read back through Peek and the local app
 * database, so the tests depend on the stub server's seeded records, such as one waiting friend
 * request and two named places near a fixed point.
 */
package com.leaf.app.iwantto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.waitFor;
import static start.Screens.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.leaf.app.NearbyMapActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.contacts.FriendsActivity;
import com.leaf.app.iwantto.facility.BookFacilityActivity;
import com.leaf.app.service.RefreshAllService;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import start.AppTest;
import stubserver.Peek;

/** The "I want to" grid, the home screen's right panel, the side menu, the map and the check-in at a place. */
public class IWantToTest extends AppTest {

    /**
     * Opens the dashboard from its home tile and waits for the "Book facility" label, so callers
     * read a filled grid rather than an empty one.
     */
    DashboardActivity dashboard() throws Exception {
        DashboardActivity dash = (DashboardActivity) openTile("onclick_iwantto");
        waitFor(() -> text(dash).contains("Book facility"), 5000);
        return dash;
    }

    /**
     * Grants fine and coarse location on the application's shadow, so screens opened afterwards
     * see both permissions as already held.
     */
    void allowLocation() {
        shadowOf(host.activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void gridShowsTheAllowedTilesAndATileOpensItsScreen() throws Exception {
        loginAsAlice();
        DashboardActivity dash = dashboard();
        String tiles = text(dash);
        // The grid must begin with three fixed tiles in this order and contain the NFC, ID card
        // and scanner tiles in sequence; passing the whole text as the message shows the actual
        // grid when this fails.
        assertTrue(tiles, tiles.startsWith("Friends\nStore\nWall\n") && tiles.contains("NFC check-in\nNFC patrol\nID card\nScanner"));
        click(dash, "Book facility");
        // A tile click is checked through the intent the shadow recorded, without launching the
        // booking screen.
        assertEquals(BookFacilityActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverTileComesWithTheRefreshAndOpensItsPage() throws Exception {
        loginAsAlice();
        // The refresh service is built and its work is run by hand on its own thread; the test
        // waits until the web view items that work stores in the local database appear.
        RefreshAllService refresh = Robolectric.buildService(RefreshAllService.class).create().get();
        new Thread(() -> refresh.onHandleWork(new Intent())).start();
        waitFor(() -> !app.address.AppDatabase.getAllWebviewItems(host.activity).isEmpty(), 10000);
        DashboardActivity dash = dashboard();
        // The server-provided tile must come before the fixed tiles, so it is placed first in the
        // grid.
        assertTrue(text(dash), text(dash).startsWith("House rules\nFriends\n"));
        click(dash, "House rules");
        Intent page = shadowOf(dash).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        // The page URL travels in the "theurl" extra and must point at the shared file on the stub
        // server.
        assertEquals("http://127.0.0.1:8765/sharedfiles/house-rules.pdf", page.getStringExtra("theurl"));
    }

    @Test
    public void homeRightPanelListsWhatWaitsAndOpensIt() throws Exception {
        loginAsAlice();
        WelcomeActivity home = home();
        // iconButton1 opens the right panel, whose rows are then read from side_panel_list.
        home.findViewById(ViewIds.iconButton1).performClick();
        View panel = home.findViewById(R.id.side_panel_list);
        assertTrue(text(panel), text(panel).contains("Friend requests (1)"));
        // The count in the label reflects the server's one waiting request, and clicking that row
        // must start the friends screen.
        click(panel, "Friend requests (1)");
        assertEquals(FriendsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The xlarge-port qualifier selects the large-screen layout, where the dashboard's side menu
     * shows the user's name and links to the main screens.
     */
    @Test
    @Config(qualifiers = "xlarge-port")
    public void largeScreenSideMenuLeadsToTheMainScreens() throws Exception {
        loginAsAlice();
        DashboardActivity dash = dashboard();
        dash.findViewById(ViewIds.menuIcon).performClick();
        View menu = dash.findViewById(ViewIds.sideMenuScroll);
        assertTrue(text(menu), text(menu).contains("Alice Tan"));
        click(menu, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkInAtANearbyPlace() throws Exception {
        loginAsAlice();
        allowLocation();
        // Location has to be enabled both overall and for the network provider, because the fix
        // simulated below comes from that provider.
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DashboardActivity dash = dashboard();
        click(dash, "Nearby places");
        NearbyPlacesActivity places = (NearbyPlacesActivity) openNext(dash);
        // A network fix at a fixed point with a current time and 30 m accuracy; the places list is
        // built once this fix is delivered.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(3.1100);
        here.setLongitude(101.6100);
        here.setAccuracy(30);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        assertTrue(waitFor(() -> text(places).contains("Melati Lake Park"), 10000));
        // For this fix the lake park must be listed above the clubhouse, which pins the order of
        // the list.
        assertTrue(text(places).indexOf("Melati Lake Park") < text(places).indexOf("Melati Clubhouse"));
        click(places, "Melati Lake Park");
        // Confirming the check-in dialog sends the check-in and closes the screen; the check-in
        // the server recorded is then read through Peek.
        press(dialogWith("Melati Lake Park"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(places::isFinishing, 10000));
        JSONObject checkin = new JSONArray(Peek.state(server, "checkins")).getJSONObject(0);
        assertEquals("Melati Lake Park", checkin.getJSONObject("place").getString("name"));
        // The recorded latitude must match the simulated fix's 3.1100 to within 1e-9.
        assertEquals(3.11, checkin.getDouble("lat"), 1e-9);
    }

    @Test
    public void mapShowsHomeAndTheFriendsWhoShareTheirLocation() throws Exception {
        loginAsAlice();
        allowLocation();
        WelcomeActivity home = home();
        // The map tile is found by its "onclick_map" tag in the window's decor view, not by an id.
        home.getWindow().getDecorView().findViewWithTag("onclick_map").performClick();
        NearbyMapActivity map = (NearbyMapActivity) openNext(home);
        // The wait ends once peopleMarkers is non-null; the entry under 102 must then carry the
        // name of the friend who shares a location, and the home marker and button must both be
        // present.
        assertTrue(waitFor(() -> map.peopleMarkers != null, 10000));
        assertEquals("Bob Lee", map.peopleMarkers.get(102).getTitle());
        assertNotNull(map.homeMarker);
        assertTrue(map.findViewById(ViewIds.homeButton).isShown());
    }
}
