/*
 * Checks what Main sets up when it opens normally: the downloads folder, its four starting views
 * in the main view, the started NotificationService and the async task on its muxer. A second test
 * checks that a missing storage permission leads to a dialog showing the permission text.
 */
package me.altedor.downit;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainStartTest extends AppTest {
    @Test
    public void opensMainScreenWithFolderAndClipboardMonitor() throws Exception {
        Main main = startMain(null);
        assertTrue(MainInit.getDownloadsRoot().isDirectory());
        assertTrue(MainInit.getDownloadsRoot().getPath().endsWith("Download/DownItApp"));
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.main_view)).getChildCount());
        // getNextStartedService gives the first service the app started.
        assertEquals(new ComponentName(main, NotificationService.class), shadowOf(app).getNextStartedService().getComponent());
        assertNotNull(main.muxer.async);
    }

    @Test
    public void asksForStoragePermissionWhenMissing() throws Exception {
        // Denied before Main starts, so its startup check finds the permission missing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = startMain(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.storage_permission_text)));
    }
}
