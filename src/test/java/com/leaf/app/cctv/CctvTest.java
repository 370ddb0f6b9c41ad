/*
 * Follows the CCTV path from home to one camera. After login, the module's welcomeToLeaf starts
 * home, and the intent it started is replayed to build WelcomeActivity. The cctv tile opens the
 * list for group 1 and its first row opens the viewer. The test checks the camera's name and url,
 * and the type carried in the json extra.
 */
package com.leaf.app.cctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.leaf.app.WelcomeActivity;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import start.AppTest;
import start.Host;

/** CCTV: the camera list of the current group from the home screen, and one camera full screen. */
public class CctvTest extends AppTest {

    @Test
    public void cameraListFromTheHomeTileOpensTheCamera() throws Exception {
        loginAsAlice();
        host.module.welcomeToLeaf();
        // Builds home from the intent welcomeToLeaf started, so it gets the same extras a real
        // launch would.
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ViewGroup tiles = home.findViewById(R.id.homeTiles);
        Host.waitFor(() -> tiles.findViewWithTag("onclick_cctv") != null, 5000);
        tiles.findViewWithTag("onclick_cctv").performClick();
        CctvListActivity list = (CctvListActivity) openNext(home);
        assertEquals(1, list.groupId);
        ViewGroup rows = list.findViewById(ViewIds.cctvListContainer);
        assertTrue(Host.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so posted list updates run; the wait
            // gives up after 20 s.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Host.texts(rows).contains("Main gate");
        }, 20000));
        // The first row shows the camera name, then the group's name.
        assertEquals("[Main gate, Taman Melati Residence]", Host.texts(rows.getChildAt(0)).toString());
        rows.getChildAt(0).performClick();
        CctvViewActivity viewer = (CctvViewActivity) openNext(list);
        assertEquals("Main gate", viewer.camera.name);
        assertEquals("http://127.0.0.1:8765/cctv/main-gate.png", viewer.camera.url);
        assertEquals("jpeg", new JSONObject(viewer.getIntent().getStringExtra("json")).getString("type"));
    }
}
