/*
 * Checks the points screens for Alice, reached through the rewards menu: pointsFromRewardsMenu
 * waits for the menu's points item, clicks it and returns the LeafPointsActivity that opens. One
 * test reads the history rows and the balance. The other opens the reward checklist dialog and
 * tells unlocked rows from locked ones by their icon tint.
 */
package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.Screens.*;

import android.view.ViewGroup;

import app.net.AppSettings;

import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.appsdk.ViewIds;

import org.junit.Test;

import start.AppTest;

/** Points: the rewards menu, the points history with the balance, and the reward checklist. */
public class LeafPointsTest extends AppTest {

    LeafPointsActivity pointsFromRewardsMenu() throws Exception {
        loginAsAlice();
        RewardsMenuActivity menu = open(RewardsMenuActivity.class, null);
        // The menu sets pointsItem only after it has loaded, so this waits up to 3 s before
        // clicking.
        until(() -> menu.pointsItem != null, 3000);
        menu.pointsItem.getRootView().performClick();
        return (LeafPointsActivity) openNext(menu);
    }

    @Test
    public void historyListsMyPointsAndTheBalance() throws Exception {
        LeafPointsActivity points = pointsFromRewardsMenu();
        ViewGroup history = points.findViewById(ViewIds.history_list);
        assertTrue(until(() -> text(history).contains("Welcome bonus"), 3000));
        // Each entry reads as title, a date line matched by .*, then the amount; 20 plus 100 gives
        // the balance of 120.
        assertTrue(text(history).matches("Feedback submitted\n.*\n\\+20\nWelcome bonus\n.*\n\\+100"));   // newest first
        assertEquals(120, AppSettings.leafPoints);
        assertTrue(text(points.findViewById(ViewIds.my_points_text)).contains("120"));
    }

    @Test
    public void checklistShowsWhichRewardsAreUnlocked() throws Exception {
        LeafPointsActivity points = pointsFromRewardsMenu();
        // The button gets its listener only once loading finishes, so clicking earlier would do
        // nothing.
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
        // An unlocked row's icon carries a nonzero color filter and a locked one none, so the
        // check compares that with the expected state.
        assertEquals(unlocked, icon.colorFilterColor != 0);
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getText().toString();
    }
}
