package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garvivex.utils.StarxCheckGatewayUpgrade;
import com.garvivex.utils.StarxFileHandler;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class UpgradeTest {

    /** The stand-in's app (1.0.0) is newer than the installed one → prompt → OK → download → install. */
    @Test
    public void newerAppIsDownloadedAndInstalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(WHS.APK_PACKAGE_NAME).versionName = "0.9.9";
        Host host = new Host(System.out).start();
        // Dialogs are recorded as "title | message".
        assertTrue(host.await("dialog New version available | Current Version:0.9.9\nNew Version:1.0.0", 10000));
        // -2 is DialogInterface.BUTTON_NEGATIVE; in these prompts that button proceeds.
        host.button(-2);
        assertTrue(host.await("/WHS.apk application/vnd.android.package-archive", 10000));
        // the installer gets a content:// URI it may read, serving the downloaded bytes
        Intent install = host.started.get(host.started.size() - 1);
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(StarxFileHandler.getSDRootPath() + "/WHS/WHS.apk");
        // The int cast limits the file to under 2 GB.
        byte[] read = new byte[(int) apk.length()];
        DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()));
        in.readFully(read);
        assertEquals(-1, in.read()); // left open: Robolectric closes a ParcelFileDescriptor only with java.io opened to it
        // The URI must serve exactly the downloaded file's bytes.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read);
    }

    /** The same version on the stand-in → no prompt. */
    @Test
    public void sameVersionIsNotOffered() throws Exception {
        Host host = new Host(System.out).start();
        assertTrue(checked(host));
        host.idle(500);
        // A 1 ms wait only checks what has already been recorded.
        assertFalse(host.await("dialog New version available", 1));
    }

    /** The gateway (V1.0.0) takes the stand-in's V1.2.3: download, size/MD5 request, transfer, start; it restarts with it. */
    @Test
    public void gatewayFirmwareIsUpgraded() throws Exception {
        Host host = offered("WHSGW-000101-ABCDE", "gw1pass");
        host.button(-2);
        assertTrue(host.await("page update_firemware_status_label('Downloading the firmware file…', 'null');", 5000));
        // The first button leaves the progress dialog; the gateway then restarts and the
        // connection drops.
        assertTrue(host.await("dialog Gateway update in progress", 15000));
        host.button(-2);
        assertTrue(host.await("dialog Alert | Could not connect to the gateway.", 10000));
        // Cleared so the AuthOK awaited next is the reconnection, not the first login.
        host.seen.clear();
        host.button(-2);
        assertTrue(host.await("AuthOK", 10000));
        host.call(TREE);
        // The tree read after reconnecting shows the gateway running the new firmware.
        assertTrue(host.await("\"gateway_app_version\":\"V1.2.3\"", 10000));
        host.call("Echo command {\"callid\":\"3\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}");
        // A command on the new connection is still answered.
        assertTrue(host.await("resetfactory", 10000));
    }

    /** A gateway that rejects the upgrade; the page's stop ends the check and a new one can start. */
    @Test
    public void gatewayRejectsAndPageStops() throws Exception {
        Host host = offered("WHSGW-000102-PQRST", "gw2pass");
        host.button(-2);
        assertTrue(host.await("page update_firemware_status_label('The gateway rejected the upgrade.', 'null');", 15000));
        host.seen.clear();
        host.call("Echo checkGatewayUpgrade"); // the rejection ended the check
        assertTrue(host.await("dialog New version available", 10000));
        host.call("native.stop_firmware_upgrade()");
        // Stopping during the prompt reports a cancelled upgrade to the page.
        assertTrue(host.await("page native_gateway_firmware_updates('Fail', 'Gateway upgrade cancelled.');", 1000));
        host.seen.clear();
        // "true" shows the stop cleared the check, so a new one is accepted.
        assertEquals("true", host.call("Echo checkGatewayUpgrade"));
        assertTrue(host.await("dialog New version available", 10000));
    }

    /** A version file or firmware file the server does not have ends the check with a status; a new check can start. */
    @Test
    public void missingFilesEndTheCheck() throws Exception {
        Host host = new Host(System.out).start();
        // Set as for a running check; the failure must clear it again.
        WHS.mGatewayUpgradeCheck = true;
        new StarxCheckGatewayUpgrade(host.whs, host.whs.getApplicationContext(), WHS.UPGRADE_SERVER_URL,
                "none.json", "gateway.zip", "V1.0.0").startCheckUpgrade();
        assertTrue(host.await("page native_gateway_firmware_updates('Fail', 'Cannot get the gateway firmware version.');", 10000));
        assertFalse(WHS.mGatewayUpgradeCheck);
        WHS.mGatewayUpgradeCheck = true;
        new StarxCheckGatewayUpgrade(host.whs, host.whs.getApplicationContext(), WHS.UPGRADE_SERVER_URL,
                "gateway_version.json", "none.zip", "V1.0.0").startCheckUpgrade();
        assertTrue(host.await("dialog New version available", 10000));
        host.button(-2);
        assertTrue(host.await("page native_gateway_firmware_updates('Fail', 'The firmware download failed.');", 10000));
        assertFalse(WHS.mGatewayUpgradeCheck);
    }

    /**
     * A new devicejsontree request, used to reread the gateway's version.
     */
    static final String TREE = "Echo command {\"callid\":\"2\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}";

    /** Logs in to the gateway, reads its version from the device tree and checks: the upgrade prompt. */
    private static Host offered(String did, String password) throws Exception {
        Host host = new Host(System.out).start();
        host.call("Echo connect_gateway {\"did\":\"" + did + "\",\"password\":\"" + password + "\"}");
        // This prompt appears only after a successful login, so it marks the connection as ready.
        assertTrue(host.await("Set up the PIN lock now?", 10000));
        host.call(TREE);
        // Up to 10 s until the tree has given the version the check compares against.
        for (int i = 0; i < 100 && !"V1.0.0".equals(host.whs.getConnectGatewayVersion()); i++) {
            host.idle(100);
        }
        // Starting the check earlier would compare against a version not yet read.
        host.call("Echo checkGatewayUpgrade");
        assertTrue(host.await("dialog New version available | Current Version:V1.0.0\nNew Version:V1.2.3", 10000));
        return host;
    }

    /** Waits until the app has compared its version with the stand-in's; false after 10 s. */
    private static boolean checked(Host host) {
        // Up to 100 rounds of 100 ms; the log line is written once the two versions are compared.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jdoe")) {
                if (item.msg.contains("newVerName = 1.0.0")) {
                    return true;
                }
            }
            host.idle(100);
        }
        return false;
    }
}
