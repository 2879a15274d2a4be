package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** The cameras (J17-J20, J22, J23) against the camera stand-ins of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class CameraTest {
    static final String CAM = "WHSCAM-000201-FGHIJ";

    /**
     * The gateway's device tree as WHS takes it (the gateway is issue 3's: this is the input of
     * WHS's own saveDeviceItemsInAndroid): camera 11 with its password, camera 12 with a wrong
     * one, camera 13 that is not on the LAN, and a siren beside camera 11.
     */
    static void deviceTree(Host host) throws Exception {
        String reply = "{\"method\":\"devicejsontree\",\"result\":{\"gateway\":{\"gateway_app_version\":\"V1.0.0\","
                + "\"did\":\"WHSGW-000101-ABCDE\"},\"item\":{"
                + "\"11\":{\"id\":\"11\",\"name\":\"Front\",\"fullmodelno\":\"JSW-Camera-0001\",\"parent\":\"1\","
                + "\"did\":\"" + CAM + "\",\"password\":\"cam1pass\"},"
                + "\"12\":{\"id\":\"12\",\"name\":\"Back\",\"fullmodelno\":\"JSW-Camera-0001\",\"parent\":\"1\","
                + "\"did\":\"WHSC-000202-KLMNO\",\"password\":\"wrong\"},"
                + "\"13\":{\"id\":\"13\",\"name\":\"Shed\",\"fullmodelno\":\"JSW-Camera-0001\",\"parent\":\"1\","
                + "\"did\":\"WHSC-000299-ZZZZZ\",\"password\":\"x\"},"
                + "\"14\":{\"id\":\"14\",\"name\":\"Siren\",\"fullmodelno\":\"JSW-Siren-B001\",\"parent\":\"1\","
                + "\"bind\":\"b14\",\"busname\":\"zigbee\"}}}}";
        Method m = WHS.class.getDeclaredMethod("saveDeviceItemsInAndroid", String.class);
        m.setAccessible(true);
        m.invoke(host.whs, reply);
    }

    static String state(String id, String did, String state) {
        return "page native_ipc_state_change('IpCamState', '{\"id\":\"" + id + "\",\"did\":\"" + did + "\",\"state\":\"" + state + "\"";
    }

    @After
    public void closeSessions() {
        PPPP_APIs.PPPP_DeInitialize();
    }

    /** J17: the cameras of the device tree log in (a wrong password is refused); the status page retries the others. */
    @Test
    public void camerasOfTheDeviceTreeConnect() throws Exception {
        Host host = new Host(System.out).start();
        deviceTree(host);
        assertTrue(host.await(state("11", CAM, "connected"), 15000));
        assertTrue(host.await(state("12", "WHSC-000202-KLMNO", "wrong password"), 5000));
        assertTrue(host.await(state("13", "WHSC-000299-ZZZZZ", "not online"), 5000));
        host.seen.clear();
        host.call("native.enterStatusPage()");
        assertTrue(host.await(state("13", "WHSC-000299-ZZZZZ", "not online"), 5000));
        host.call("native.leaveStatusPage()");
        host.call("Echo conncamera {\"did\":\"WHSC-000300-NONE\"}");
        assertTrue(host.seen.contains("toast Invalid camera DID."));
    }
}
