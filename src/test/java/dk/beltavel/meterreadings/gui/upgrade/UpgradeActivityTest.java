/*
 * Robolectric tests of the upgrade screen in the free version, run against the IabHelper shown in
 * this build, which reports set-up done, an empty inventory and an unavailable purchase. open goes
 * Home > Upgrade, then pumps the main looper until the upgrade button shows, since set-up finishes
 * in a posted callback. Most tests end with assertStaysFree: a restore, a purchase attempt or a
 * refused activation code must neither close the screen nor mark the app upgraded. The last test
 * checks that import and comments stay behind the upgrade.
 */
package dk.beltavel.meterreadings.gui.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.HomeActivity;
import dk.beltavel.meterreadings.gui.measurements.EditReadingActivity;
import dk.beltavel.meterreadings.model.Reading;
import dk.beltavel.meterreadings.model.StandardReadingsModel;
import dk.beltavel.meterreadings.ui.widget.ConfirmDialogFragment;

import java.net.ServerSocket;

public class UpgradeActivityTest extends AppTest {

    /** Home > Upgrade, then waits for the billing set-up (started from a worker thread). */
    private UpgradeActivity open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_upgrade).performClick();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        View button = upgrade.findViewById(R.id.upgrade_button);
        // Up to 100 rounds of 20 ms, about two seconds; each round runs what was posted to the
        // main looper. If the button never shows, the loop just ends and the caller's checks fail.
        for (int i = 0; i < 100 && button.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return upgrade;
    }

    private static void assertStaysFree(UpgradeActivity upgrade) {
        assertFalse(upgrade.isFinishing());
        assertFalse(PersistentState.isAppUpgraded());
    }

    @Test
    public void setupShowsUpgradeButtonAndRestoresNothing() throws Exception {
        UpgradeActivity upgrade = open();
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.upgrade_button).getVisibility());
        // The restore toast appears as part of opening, before any menu is used.
        assertEquals(upgrade.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
        assertStaysFree(upgrade);
    }

    @Test
    public void restoreFromMenuFindsNoPurchase() throws Exception {
        UpgradeActivity upgrade = open();
        // Cleared so the toast checked below comes from the menu's restore, not from opening.
        ShadowToast.reset();
        // Menu item 200 restores purchases; item 100, used in a later test, opens the activation
        // dialog.
        assertTrue(shadowOf(upgrade).clickMenuItem(200));
        ShadowLooper.idleMainLooper();
        assertEquals(upgrade.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
        assertStaysFree(upgrade);
    }

    @Test
    public void purchaseDoesNotComplete() throws Exception {
        UpgradeActivity upgrade = open();
        // The IabHelper shown here answers a purchase at once with billing unavailable, so nothing
        // is bought.
        upgrade.findViewById(R.id.upgrade_button).performClick();
        ShadowLooper.idleMainLooper();
        assertStaysFree(upgrade);
    }

    @Test
    public void activationIsRefused() throws Exception {
        UpgradeActivity upgrade = open();
        shadowOf(upgrade).clickMenuItem(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ActivateAppDialog);
        ((EditText) dialog.findViewById(R.id.ordernumber_field)).setText("12345");
        ((EditText) dialog.findViewById(R.id.code_field)).setText("ABCDE");
        // The request goes through a proxy on a closed local port: the activation host is never
        // looked up or contacted.
        ServerSocket closed = new ServerSocket(0);
        // Closing the socket leaves its free port with no listener, so a connection through it is
        // refused.
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        ShadowToast.reset();
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Up to 250 rounds of 20 ms, about five seconds, for the failed request to end in a
            // toast.
            for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // System properties are global to the JVM, so they are cleared even if the click
            // throws, keeping later tests off the dead proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // A request that never reaches the host must end in an invalid code toast, with the dialog
        // closed.
        assertEquals(upgrade.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertStaysFree(upgrade);
    }

    @Test
    public void freeVersionKeepsImportAndCommentsBehindUpgrade() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // In the free version import first asks for an upgrade; accepting it must start
        // UpgradeActivity.
        home.findViewById(R.id.button_import).performClick();
        ShadowLooper.idleMainLooper();
        ConfirmDialogFragment upgradeDialog = (ConfirmDialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        ((AlertDialog) upgradeDialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Even for a reading that carries a text note, the editor hides the comment row in the
        // free version.
        Intent edit = new Intent(home, EditReadingActivity.class)
                .putExtra(EditReadingActivity.DATA_READINGS_MODEL, StandardReadingsModel.PLACEHOLDER)
                .putExtra(EditReadingActivity.DATA_READING, new Reading(1, 0, 1f, 1f, "note"));
        EditReadingActivity editor = Robolectric.buildActivity(EditReadingActivity.class, edit).setup().get();
        assertEquals(View.GONE, editor.findViewById(R.id.comment_row).getVisibility());
    }
}
