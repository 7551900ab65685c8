package com.torrodor.integration;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.util.FileUtils;
import com.torrodor.ble.BleDockManager;
import com.torrodor.device.ScanList;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInCamera;
import standin.StandInDevice;

/**
 * The dock camera screen as Connect opens it: a stand-in dock (and remote) picked in the device
 * list and connected, the camera stand-in looking at a drawn picture, then Main started.
 */
final class DockScreen {
    final StandInDevice dock;
    final StandInDevice remote;
    final ActivityController<Main> controller;
    final Main main;

    /** A Genie dock and its remote, product Genie_Ading, connected; the camera sees a square. */
    DockScreen() throws Exception {
        // The square starts at (120, 80) and is 60 wide, so on the 320x240 picture it covers
        // columns 120 to 179 and rows 80 to 139.
        this("Genie-Dock", "Genie_Ading", true, true, true, picture(320, 240, 120, 80, 60));
    }

    /**
     * The stand-in dock (and remote) in range, connected if connect is set, with Bluetooth on or
     * off; the camera stand-in looks at the picture (null: the test installed the camera).
     */
    DockScreen(String dockName, String product, boolean withRemote, boolean connect, boolean bluetooth, Bitmap picture)
            throws Exception {
        TestSupport.bluetoothOn();
        // A null picture leaves whatever camera the test set up before this constructor.
        if (picture != null) {
            StandInCamera.install(picture);
        }
        // The product is stored before any device or screen is built, so both read it from the
        // start.
        ProductPrefs.saveChoiceProduct(RuntimeEnvironment.getApplication(), product);
        dock = new StandInDevice(dockName, "00:11:22:33:44:01", false).install(RuntimeEnvironment.getApplication());
        // The remote is created and advertised only when withRemote is set; otherwise remote stays
        // null.
        remote = withRemote ? new StandInDevice("Genie-Rmt", "00:11:22:33:44:02", true).install(RuntimeEnvironment.getApplication())
                : null;
        if (connect) {
            ScanList list = Robolectric.buildActivity(ScanList.class).setup().get();
            BleDockManager manager = new BleDockManager(list);
            manager.initBluetooth();
            manager.setDockCallback((id, data) -> { });
            manager.setRemoteStatusCallback((id, data) -> { });
            dock.advertise();
            if (remote != null) {
                remote.advertise();
            }
            TestSupport.run(400);
            // Each list is clicked at position 0, so the scan must have listed the dock (and then
            // the remote) before the click; these waits give it that time.
            Thread.sleep(1000);
            ((ListView) list.findViewById(R.id.dock_list)).performItemClick(null, 0, 0);
            TestSupport.run(700);
            if (remote != null) {
                ((ListView) list.findViewById(R.id.remote_list)).performItemClick(null, 0, 0);
                TestSupport.run(700);
            }
            // A dock that did not connect fails the constructor rather than a later assertion.
            assertTrue(manager.isDockConnected());
        }
        // Bluetooth goes off only after the connection, so a test can start Main with a dock
        // chosen but the adapter disabled.
        if (!bluetooth) {
            org.robolectric.Shadows.shadowOf(((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        }
        // Videos and the preview at the scene's own size (Low), as the tests' frames expect.
        Preferences.setVideoQuality(RuntimeEnvironment.getApplication(), 2);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        TestSupport.run(200);
    }

    void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        // Lets the work the click posts run before the caller asserts.
        TestSupport.run(100);
    }

    /** The texts a view shows from now on, empty ones left out. */
    static List<String> texts(TextView view) {
        // The returned list keeps growing as the view's text changes, and it never holds an empty
        // string.
        final List<String> shown = new ArrayList<String>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    shown.add(s.toString());
                }
            }
        });
        return shown;
    }

    /** The frames the dock got since index from whose command byte is one of cmds, as hex. */
    List<String> framesSince(int from, int... cmds) {
        List<String> frames = new ArrayList<String>();
        // Writers that synchronize on the same list wait while the frames are read; from must lie
        // between 0 and the list's size.
        synchronized (dock.commands) {
            for (byte[] frame : dock.commands.subList(from, dock.commands.size())) {
                for (int cmd : cmds) {
                    // Bytes are signed, so the mask turns 0xAF into 175 rather than -81. Each
                    // frame needs at least three bytes, and a frame whose code appears twice in
                    // cmds is listed twice.
                    if ((frame[2] & 0xff) == cmd) {
                        StringBuilder sb = new StringBuilder();
                        for (byte b : frame) {
                            // For example, the bytes 05 AF 32 02 03 00 give "05 AF 32 02 03 00".
                            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
                        }
                        frames.add(sb.toString());
                    }
                }
            }
        }
        return frames;
    }

    /** The dialog shown last, and its title and message. */
    static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise "title|message", with "null"
        // standing for a missing part.
        if (dialog == null) {
            return null;
        }
        org.robolectric.shadows.ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
        return shadow.getTitle() + "|" + shadow.getMessage();
    }

    /** The files in the camera folder whose names start and end so. */
    static List<File> files(String prefix, String suffix) {
        File[] all = new File(FileUtils.getCameraPhotoDir()).listFiles();
        List<File> found = new ArrayList<File>();
        // listFiles gives null when the folder does not exist, which counts as no files; the order
        // of the files is not fixed.
        for (File f : all == null ? new File[0] : all) {
            if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)) {
                found.add(f);
            }
        }
        return found;
    }

    /** A lightly textured beige picture with a dark purple square at (x, y). */
    static Bitmap picture(int w, int h, int x, int y, int size) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Both terms are non-negative, so d runs from -4 to 4; at column 1, row 0 it is 37 % 9
            // - 4 = -3. The beige therefore stays between (211, 196, 166) and (219, 204, 174).
            int d = ((i % w) * 37 + (i / w) * 91) % 9 - 4;
            // A size of 0 draws no square at all.
            boolean square = i % w >= x && i % w < x + size && i / w >= y && i / w < y + size;
            px[i] = square ? Color.rgb(160, 40, 60) : Color.rgb(215 + d, 200 + d, 170 + d);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    static boolean isSquare(int color) {
        // Each channel must be within 29 of (160, 40, 60). The beige's red is at least 211, which
        // is 51 away, so only square pixels match.
        return Math.abs(Color.red(color) - 160) < 30 && Math.abs(Color.green(color) - 40) < 30
                && Math.abs(Color.blue(color) - 60) < 30;
    }
}
