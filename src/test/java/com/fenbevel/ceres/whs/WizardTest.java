package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.view.View;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

/** The camera Wi-Fi set-up wizard against the camera stand-ins of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class WizardTest {
    Host host;

    @After
    public void exit() throws Exception {
        // exitAPP is called before PPPP_DeInitialize so the page has left the camera sessions
        // first. PPPP sessions sit in a static map for the whole process, and DeInitialize closes
        // any still open so the next test starts with none.
        host.call("native.exitAPP()");
        PPPP_APIs.PPPP_DeInitialize();
        WHS.bInIPCamWizrad = false; // set by the wizard the system destroyed; the other tests share this process
    }

    /**
     * The camera's access point, joining it, the camera on the LAN, its live view; leaving it ends the wizard.
     * A LAN search that finds no camera offers the Wi-Fi step again; the system may destroy the wizard in its
     * Wi-Fi step.
     */
    @Test
    public void wizardSetsUpTheCamera() throws Exception {
        host = new Host(System.out).start();
        host.call(GatewayTest.CONNECT); // the page runs the wizard with the gateway and its device tree
        assertTrue(host.await("page native_p2p_connect_result('AuthOK', '');", 10000));
        host.call("Echo command {\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
        assertTrue(host.await("plugin ok:", 10000));
        host.call("wifi HomeNet HD-KLMNO");
        host.call("native.i_WiFi_Wizard_run0()");
        host.call("native.searchCameraWizard()");
        assertTrue(host.await("activity com.velvalia.app02hd.ActivityWizard", 1000));
        host.call("click image_btn"); // Next: the LAN search
        assertTrue(host.await("page native_search_camera_lan_result('CameraSearchLan', '[{\"did\":\"" + CameraTest.CAM2 + "\"}]')", 5000));
        host.call("native.searchCameraWizard()"); // the Wi-Fi step
        // This waits at most 50 × 200 ms = 10 s for the Wi-Fi step to report success, and stops as
        // soon as the text shows.
        for (int i = 0; i < 50 && !host.call("show text_view1").equals("Camera added successfully"); i++) {
            host.idle(200);
        }
        // The socket is held only across this one search. It is closed before Retry so that the
        // search after it can find the camera.
        DatagramSocket busy = new DatagramSocket(7200); // another search still open: the wizard's finds no camera
        host.call("click image_btn");
        host.idle(1500);
        busy.close();
        assertEquals(View.INVISIBLE, host.view("text_view3").getVisibility()); // the last view the Retry screen sets
        host.call("wifi HomeNet HD-KLMNO"); // what the next scan finds
        host.call("click image_btn"); // Retry: the Wi-Fi step again
        for (int i = 0; i < 50 && !host.call("show text_view1").equals("Camera added successfully"); i++) {
            host.idle(200);
        }
        // WifiManager gives an SSID that reads as UTF-8 inside double quotes, hence the escaped
        // quotes.
        assertEquals("\"HD-KLMNO\"", host.whs.getSystemService(WifiManager.class).getConnectionInfo().getSSID());
        host.call("click image_btn"); // Live View
        assertTrue(host.await("activity com.velvalia.app02hd.ActivityLiveView", 5000));
        assertTrue(host.await("finished ActivityWizard", 1000));
        // This polls for up to 10 s, and the assert below fails if the session is still not up by
        // then.
        for (int i = 0; i < 50 && !WHS.getP2PDevFromDid(CameraTest.CAM2).isConnected(); i++) {
            host.idle(200);
        }
        assertTrue(WHS.getP2PDevFromDid(CameraTest.CAM2).isConnected()); // with the wizard's view password
        host.call("click 9000"); // the live view's Back
        assertTrue(host.call("show text_tip").startsWith("Reconnecting"));
        // This runs the main-looper tasks due within the next 10 s of Robolectric time, so delayed
        // reconnects happen without real waiting.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(host.await("page native_search_camera_wizard_finish_result('CameraSearchLan', "
                + "'{\"cameraName\":\"\",\"cameraDID\":\"" + CameraTest.CAM2 + "\",\"cameraPassword\":\"123456\"}')", 3000));

        host.call("native.i_WiFi_Wizard_run0()");
        host.call("native.searchCameraWizard()");
        host.call("click image_btn");
        host.call("native.searchCameraWizard()"); // the Wi-Fi step of a new wizard
        Activity wizard = host.top();
        // pause and stop bring the wizard to the stopped state, from which the system may destroy
        // it.
        ActivityController<? extends Activity> system = host.controllers.get(wizard).pause().stop();
        ReflectionHelpers.setField(wizard, "mCalled", false); // what Android checks after onDestroy (SuperNotCalledException)
        system.destroy();
        // Activity.onDestroy sets mCalled, so clearing it first shows here that the wizard's
        // onDestroy reached super.onDestroy().
        assertTrue((Boolean) ReflectionHelpers.getField(wizard, "mCalled"));
    }
}
