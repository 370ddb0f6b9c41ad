package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.net.AppSettings;

import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

import start.AppTest;
import start.Host;

/** Points: the rewards menu, the points history with the balance, and the reward checklist. */
public class LeafPointsTest extends AppTest {

    static boolean until(Callable<Boolean> condition, long millis) {
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, millis);
    }

    static String texts(android.view.View view) {
        return String.join("|", Host.texts(view));
    }

    LeafPointsActivity pointsFromRewardsMenu() throws Exception {
        loginAsAlice();
        RewardsMenuActivity menu = open(RewardsMenuActivity.class, null);
        until(() -> menu.pointsItem != null, 3000);
        menu.pointsItem.getRootView().performClick();
        return (LeafPointsActivity) openNext(menu);
    }

    @Test
    public void historyListsMyPointsAndTheBalance() throws Exception {
        LeafPointsActivity points = pointsFromRewardsMenu();
        ViewGroup history = points.findViewById(ViewIds.history_list);
        assertTrue(until(() -> texts(history).contains("Welcome bonus"), 3000));
        assertTrue(texts(history).matches("Feedback submitted\\|.*\\|\\+20\\|Welcome bonus\\|.*\\|\\+100"));   // newest first
        assertEquals(120, AppSettings.leafPoints);
        assertTrue(texts(points.findViewById(ViewIds.my_points_text)).contains("120"));
    }

    @Test
    public void checklistShowsWhichRewardsAreUnlocked() throws Exception {
        LeafPointsActivity points = pointsFromRewardsMenu();
        until(() -> points.findViewById(ViewIds.earn_points_button).hasOnClickListeners(), 3000);
        points.findViewById(ViewIds.earn_points_button).performClick();
        ViewGroup list = points.rewardsDialog.findViewById(ViewIds.dialog_list);
        assertTrue(until(() -> list.getChildCount() == 3, 3000));
        assertEquals("First order", unlocked(list, 0, false));
        assertEquals("Write feedback", unlocked(list, 1, true));
        assertEquals("Sign up", unlocked(list, 2, true));
    }

    /** The title of the checklist row, after checking that its icon shows it unlocked or locked. */
    static String unlocked(ViewGroup list, int row, boolean unlocked) {
        MyImageView icon = list.getChildAt(row).findViewById(R.id.rowImage);
        assertEquals(unlocked, icon.colorFilterColor != 0);
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }
}
