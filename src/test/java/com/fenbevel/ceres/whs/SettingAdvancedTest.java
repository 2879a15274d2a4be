/*
 * Exercises a camera's advanced settings screen. Reflection feeds WHS a device tree holding one
 * camera. A wrong admin password is refused, and the right one opens ActivitySettingAdvanced,
 * where values read from the camera show. The test saves a video quality and changes the camera
 * password and back. PPPP_DeInitialize runs after each test.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.app02hd.ActivitySettingAdvanced;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** A camera's advanced settings behind its admin password, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class SettingAdvancedTest {
    /**
     * Prefix of the seen line recorded when the settings activity starts.
     */
    static final String SCREEN = "activity com.velvalia.app02hd.ActivitySettingAdvanced";

    @After
    public void closeSessions() {
        PPPP_APIs.PPPP_DeInitialize();
    }

    /** Enter the advanced settings of camera 11 with an admin password. */
    static void enter(Host host, String admin) throws Exception {
        // Clears earlier lines so the awaits that follow see only output from this entry.
        host.seen.clear();
        host.call("Echo enter_advanced_setting {\"did\":\"" + CameraTest.CAM + "\"}");
        // The password field can be typed into only once this dialog is up.
        assertTrue(host.await("dialog Admin password", 3000));
        host.call("type edtAdminPassword " + admin);
        host.call("click btnOK");
    }

    /** Waits until the settings screen shows a value read from the camera. */
    static boolean shows(Host host, String id, String value) {
        // Up to 100 polls of 50 ms, about 5 s, stopping as soon as the view shows the value.
        for (int i = 0; i < 100 && !value.equals(Host.show(host.view(id))); i++) {
            host.idle(50);
        }
        // Reads again after the loop, so a value that appears on the last poll still gives true.
        return value.equals(Host.show(host.view(id)));
    }

    @Test
    public void advancedSettings() throws Exception {
        Host host = new Host(System.out).start();
        // the gateway's device tree with camera 11 alone (see CameraTest.deviceTree)
        Method m = WHS.class.getDeclaredMethod("saveDeviceItemsInAndroid", String.class);
        m.setAccessible(true);
        m.invoke(host.whs, "{\"method\":\"devicejsontree\",\"result\":{\"gateway\":{\"gateway_app_version\":\"V1.0.0\",\"did\":\"WHSGW-000101-ABCDE\"},"
                + "\"item\":{\"11\":{\"id\":\"11\",\"name\":\"Front\",\"fullmodelno\":\"JSW-Camera-0001\",\"parent\":\"1\","
                + "\"did\":\"" + CameraTest.CAM + "\",\"password\":\"cam1pass\"}}}}");
        // The camera connection may take a while, so the wait allows 15 s.
        assertTrue(host.await(CameraTest.state("11", CameraTest.CAM, "connected"), 15000));

        enter(host, "wrong");
        assertTrue(host.await("toast Wrong admin password.", 5000));
        assertFalse(host.top() instanceof ActivitySettingAdvanced);
        // Cancel: WHS still gets the camera's replies (its event list)
        host.call("click btnCancel");
        host.call("native.getAllCamEventlist(\"1767225600000\", \"1798761600000\")");
        assertTrue(host.await("page native_ipc_eventlist('CameraEventList'", 5000));

        enter(host, "admin1");
        assertTrue(host.await(SCREEN, 5000));
        assertTrue(shows(host, "check_event_notify", "true")); // the last answer
        assertEquals("SD card size: 7600 MB", Host.show(host.view("txtStorageTotalSize")));
        // Position 5 of the quality spinner; after re-entry, the final check expects this choice
        // to read HD high.
        host.call("select spinVideoQuality 5");
        host.call("click btn_save");
        // the camera password: to a new one (the page and the item cache get it), then back
        host.call("type edtOldPassword cam1pass");
        host.call("type edtNewPassword cam1new");
        host.call("type edtConfirmPassword cam1new");
        host.call("click btnModifyPasswd");
        // The new password reaches the page through two callbacks: the security code reply and
        // update_ipc_password.
        assertTrue(host.await("page native_ipc_security_code('CameraSecurityCode', '{\"password\":\"cam1new\"}')", 5000));
        assertTrue(host.await("page update_ipc_password('cam1new')", 1000));
        // The old password is now cam1new; changing back restores cam1pass.
        host.call("type edtOldPassword cam1new");
        host.call("type edtNewPassword cam1pass");
        host.call("type edtConfirmPassword cam1pass");
        host.call("click btnModifyPasswd");
        assertTrue(host.await("page update_ipc_password('cam1pass')", 5000));
        host.call("click btn_back");
        // The screen must close before enter opens it again.
        assertTrue(host.await("finished ActivitySettingAdvanced", 2000));

        enter(host, "admin1");
        assertTrue(host.await(SCREEN, 5000));
        // Re-entry reads the quality from the camera again, showing that the save took effect.
        assertTrue(shows(host, "spinVideoQuality", "HD high"));
    }
}
