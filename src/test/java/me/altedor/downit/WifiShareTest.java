/*
 * Tests the Wi-Fi share of the downloads folder. wifi fakes a connected or disconnected Wi-Fi
 * network whose address is 192.168.1.5. toggle flips the switch in the dialog and returns the
 * address label. While sharing is on, a local HTTP server on the shown port serves a page listing
 * the downloads, each file's bytes and the font. Turning the switch off closes the port, and with
 * Wi-Fi down the label shows the not-connected text instead of an address.
 */
package me.altedor.downit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.altedor.tools.BytesTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class WifiShareTest extends AppTest {

    private void wifi(boolean connected) throws Exception {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This address is what the dialog is expected to show before the port.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Opens the Wi-Fi dialog, flips the switch and returns the address text. */
    private static TextView toggle(Main main) {
        // The dialog is taken as the sixth child of main_view, which holds only after the Wi-Fi
        // button was clicked.
        ViewGroup dialog = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_view)).getChildAt(5);
        ((ViewGroup) dialog.findViewById(R.id.wifi_switch)).getChildAt(0).performClick();
        return dialog.findViewById(R.id.wifi_address);
    }

    private static byte[] get(int port, String path) throws Exception {
        // NO_PROXY makes the request go straight to the local server, whatever proxy settings the
        // JVM has.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharesDownloadsFolderAsPageWithFilesAndFont() throws Exception {
        placeDownload("my_first_clip.mp4", 2048, 2000);
        File song = placeDownload("tune (live).mp3", 5, 1000);
        byte[] bytes = {1, 2, 3, 4, 5};
        // The song's contents are replaced with five known bytes so the download through the
        // server can be compared byte for byte.
        Files.write(song.toPath(), bytes);
        wifi(true);
        Main main = startMain(null);
        main.findViewById(R.id.main_wifi).performClick();
        TextView address = toggle(main);
        String shown = address.getText().toString();
        assertTrue(shown, shown.startsWith("192.168.1.5:"));
        int port = Integer.parseInt(shown.substring(shown.indexOf(':') + 1));

        String page = new String(get(port, "/"), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Downloads (2)"));
        assertTrue(page, page.contains("href=\"/my_first_clip.mp4\"") && page.contains("my first clip"));
        // The size must appear exactly as BytesTools formats 2048, in lower case.
        assertTrue(page, page.contains("type: mp4") && page.contains("size: " + BytesTools.format(2048).toLowerCase()));
        // In the link the space is encoded as %20 and the parentheses are kept.
        assertTrue(page, page.contains("href=\"/tune%20(live).mp3\"") && page.contains("type: mp3"));
        assertArrayEquals(bytes, get(port, "/tune%20(live).mp3"));
        try (InputStream font = app.getResources().openRawResource(R.raw.source_sans_pro_semibold)) {
            // The font served at /font.otf must be the raw source_sans_pro_semibold resource, byte
            // for byte.
            assertArrayEquals(font.readAllBytes(), get(port, "/font.otf"));
        }

        toggle(main);
        assertEquals(main.getString(R.string.wifi_share_off), address.getText().toString());
        // Once the switch is off, any request to the old port must throw IOException; a reply
        // fails the test.
        try {
            get(port, "/");
            fail("port still open");
        } catch (java.io.IOException expected) { }
    }

    @Test
    public void tellsWhenWifiIsOff() throws Exception {
        wifi(false);
        Main main = startMain(null);
        main.findViewById(R.id.main_wifi).performClick();
        // Without Wi-Fi, flipping the switch shows the not-connected message in place of an
        // address.
        assertEquals(main.getString(R.string.wifi_not_connected), toggle(main).getText().toString());
    }
}
