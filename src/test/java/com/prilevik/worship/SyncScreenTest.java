/*
 * Drives MainActivity under Robolectric as two installs in turn, in one process. The first launch
 * favourites a song, pastes a malformed pairing code that must be refused, then pastes the real
 * code from SyncServerTest.pairingCode and syncs. Its shared preferences are then cleared, and a
 * second launch pairs with the same code and must get the favourite back from the server. The
 * helpers run in a fixed order: launch gives the window focus and idles, openSync opens the sync
 * screen, paste puts a code on the clipboard and submits the pairing dialog, and syncWith checks
 * the pairing and polls the UI until sync completes.
 */
package com.prilevik.worship;

import static com.prilevik.worship.AppHarness.click;
import static com.prilevik.worship.AppHarness.find;
import static com.prilevik.worship.AppHarness.idle;
import static com.prilevik.worship.AppHarness.named;
import static com.prilevik.worship.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.QueuedWork;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J53: phone/tablet sync through MainActivity's sync screen and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {
    @Test
    public void pastedCodeSyncsAFavouriteToASecondInstallAndAMalformedCodeIsRefused() throws Exception {
        // Starting the server comes first so the pairing code exists before any activity syncs.
        // pairingCode starts it only once per JVM, so other test classes share this server and its
        // data.
        String pairing = SyncServerTest.pairingCode();
        ActivityController<MainActivity> phone = launch();
        click(phone.get(), "收藏 耶和华是我的牧者");
        // Exactly one entry shows the click stored this song alone; the expected set is kept for
        // the final containsAll check.
        Set<String> favourites = prefs(phone.get(), "worship").getStringSet("favorites", Set.of());
        assertEquals(1, favourites.size());
        openSync(phone.get());

        // A malformed code: the error sits on the field, the dialog stays, nothing is paired.
        EditText field = paste(phone.get(), "praisevoice-sync-v1:bm90LWEtY29kZQ");
        // String.valueOf turns a missing error into "null", so a refused code that set no field
        // error fails this assertion instead of throwing.
        assertEquals("配对码格式不正确，请复制服务器生成的完整配对码", String.valueOf(field.getError()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // With an empty default, both an absent key and an empty stored pairing count as unpaired.
        assertEquals("", prefs(phone.get(), "private_sync_v1").getString("pairing", ""));
        // Back closes the dialog first and leaves the screen open and unpaired.
        phone.get().onBackPressed();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        named(phone.get(), "未连接服务器");

        syncWith(phone.get(), pairing);
        phone.pause().stop().destroy();

        // The second install starts from preferences of its own: none of the phone's remain.
        QueuedWork.waitToFinish();
        // Each entry is a file name such as worship.xml; dropping ".xml" gives the name
        // getSharedPreferences expects.
        for (String file : new File(phone.get().getDataDir(), "shared_prefs").list())
            prefs(phone.get(), file.replace(".xml", "")).edit().clear().commit();
        ActivityController<MainActivity> tablet = launch();
        // Checks that the tablet really starts with no favourites, so the later containsAll can
        // only pass through the server.
        assertTrue(prefs(tablet.get(), "worship").getStringSet("favorites", Set.of()).isEmpty());
        openSync(tablet.get());
        syncWith(tablet.get(), pairing);
        // Other tests may have left data on the shared stand-in, so the favourite is looked for among it.
        assertTrue(prefs(tablet.get(), "worship").getStringSet("favorites", Set.of()).containsAll(favourites));
    }

    /**
     * Uses the package's own launch intent, so the activity starts the way the launcher would
     * start it.
     */
    private static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller =
                AppHarness.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Sync applies only while the window has focus.
        controller.windowFocusChanged(true);
        // Runs the work posted during start-up and the focus change before any test clicks.
        idle();
        return controller;
    }

    /**
     * The second label only appears once the first tab is open, so the two clicks must keep this
     * order.
     */
    private static void openSync(Activity activity) {
        click(activity, "我的");
        click(activity, "手机与平板同步");
    }

    /** Opens the pairing dialog, pastes the code from the clipboard and connects. */
    private static EditText paste(Activity activity, String code) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", code));
        click(activity, "粘贴服务器生成的配对码并连接");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = dialog.getWindow().getDecorView();
        // The paste control inside the dialog reads the clipboard set above into the field, so the
        // clip must be in place before this click.
        find(form, v -> "粘贴配对码".equals(AppHarness.description(v))).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main looper handle the connect result, which decides whether the dialog closes
        // or the field gets an error.
        idle();
        // The form view is captured before the click, so the field can still be found and checked
        // after the dialog has closed.
        return (EditText) find(form, v -> v instanceof EditText);
    }

    private static void syncWith(Activity activity, String pairing) throws InterruptedException {
        EditText field = paste(activity, pairing);
        // A null error, a closed dialog and a stored pairing together show that the code was
        // accepted.
        assertNull(field.getError());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(prefs(activity, "private_sync_v1").getString("pairing", "").isEmpty());
        click(activity, "立即与服务器同步");
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, running main-looper work
        // between sleeps so status updates posted from the sync show up in the views.
        for (int i = 0; i < 500 && find(activity, v -> text(v).startsWith("同步完成")) == null; i++) {
            Thread.sleep(20);
            AppHarness.idle(0);
        }
        // Checked again after the loop, so running out of attempts fails here rather than passing
        // silently.
        assertNotNull(find(activity, v -> text(v).startsWith("同步完成")));
        assertNotNull(find(activity, v -> text(v).startsWith("上次成功同步：")));
    }

    private static SharedPreferences prefs(Activity activity, String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
