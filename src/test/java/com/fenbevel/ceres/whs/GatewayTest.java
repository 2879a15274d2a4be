/*
 * Runs the app's gateway features under Robolectric the way the page calls them. The features
 * covered are the stored gateway list, the LAN search, logging in and reconnecting, command
 * replies and the device tree, factory reset, and the preferences that depend on a login. Before
 * each test, start() builds a new Host and launches the app; after each test the app is closed
 * with native.exitAPP. connect() logs in with CONNECT and waits for AuthOK. reply() sends one Echo
 * command and returns the plugin result line. Results are read from the lines Host records in
 * seen, together with WHS's static lists.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Gateways against the stand-in gateway of stubs/devices.json, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class GatewayTest {
    static final String GW = "WHSGW-000101-ABCDE";
    /**
     * CameraTest also sends this call to log in before it asks for the device tree.
     */
    static final String CONNECT = "Echo connect_gateway {\"did\":\"" + GW + "\",\"password\":\"gw1pass\"}";
    Host host;

    @Before
    public void start() {
        host = new Host(System.out).start();
    }

    @After
    public void exit() throws Exception {
        // exitAPP after each test closes the app so the next test's Host starts fresh.
        host.call("native.exitAPP()");
    }

    private void connect() throws Exception {
        host.call(CONNECT);
        assertTrue(host.await("page native_p2p_connect_result('AuthOK', '');", 10000));
    }

    /** Waits for a plugin result and gives it. */
    private String reply(String command) throws Exception {
        // seen is cleared first, so the plugin line found belongs to this command; the first line
        // starting with "plugin ok:" is returned.
        host.seen.clear();
        host.call("Echo command " + command);
        assertTrue(host.await("plugin ok:", 10000));
        for (String s : host.seen) {
            if (s.startsWith("plugin ok:")) {
                return s;
            }
        }
        return null;
    }

    /** The gateway list: add, modify and remove, and Echo addgateway. */
    @Test
    public void gatewayList() throws Exception {
        // One gateway is added by a page call and one through Echo addgateway; the list keeps them
        // in the order they were added, so Office is at index 1.
        host.call("native.addGateway(\"Home\",\"" + GW + "\",\"gw1pass\")");
        host.call("Echo addgateway {\"name\":\"Office\",\"did\":\"OFFICE-1\",\"password\":\"p1\"}");
        JSONArray list = new JSONArray(host.call("native.getGatewayList()"));
        assertEquals(2, list.length());
        assertEquals("OFFICE-1", list.getJSONObject(1).getString("did"));
        // The gateway is looked up by its old DID, and the call returns the updated list, in which
        // the entry now has a new name, DID and password.
        list = new JSONArray(host.call("native.modifyGateway(\"OFFICE-1\",\"Shop\",\"SHOP-2\",\"p2\")"));
        assertEquals("Shop", list.getJSONObject(1).getString("name"));
        assertEquals("p2", list.getJSONObject(1).getString("password"));
        // It is removed by its new DID, which leaves only the first gateway.
        host.call("native.removeGateway(\"SHOP-2\")");
        list = new JSONArray(host.call("native.getGatewayList()"));
        assertEquals(1, list.length());
        assertEquals(GW, list.getJSONObject(0).getString("did"));
    }

    /** A stopped search publishes nothing; a search that runs its time gives the gateway's TCP answer. */
    @Test
    public void searchGateway() throws Exception {
        host.call("native.searchGateway()");
        // The search is stopped at once. Then 11 s of looper time pass, and no gateway info may be
        // published.
        host.call("native.userTerminateSearchAction()");
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        host.idle(100);
        assertFalse(host.await("native_gateway_info", 100));
        assertEquals("waiting", host.call("native.searchGateway()"));
        // 1.5 s of real time lets the gateway's TCP answer arrive; the looper then moves 11 s
        // ahead so the search ends and publishes it.
        host.idle(1500);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(host.await("page native_gateway_info('GatewayInfo', "
                + "'{\"did\":\"" + GW + "\",\"checkSum\":\"A1B2C3\",\"password\":\"gw1pass\"}');", 2000));
    }

    /** Wrong password, log-in, link lost and retry, logout, unknown DID. */
    @Test
    public void connectAndLogIn() throws Exception {
        host.call("Echo connect_gateway {\"did\":\"" + GW + "\",\"password\":\"wrong\"}");
        // A wrong password gives AuthNotOK; the right one follows in connect().
        assertTrue(host.await("page native_p2p_connect_result('AuthNotOK', '');", 10000));
        connect();
        assertEquals(GW, host.call("native.getConnectGatewayDID()"));
        assertTrue(host.await("Set up the PIN lock now?", 5000));
        // the gateway restarts: the link is lost
        assertEquals(0, new ProcessBuilder("bash", "stubs/lan", "up").inheritIO().start().waitFor());
        assertTrue(host.await("page native_p2p_gateway_broken('', '');", 10000));
        assertTrue(host.await("Could not connect to the gateway.", 2000));
        host.seen.clear();
        // The negative button of that message is followed by a new AuthOK, so this test expects
        // that button to retry the connection.
        host.button(-2);
        assertTrue(host.await("page native_p2p_connect_result('AuthOK', '');", 10000));
        assertEquals("true", host.call("Echo reconnect_gateway")); // taken: no invalid-action error
        host.call("Echo logout {\"did\":\"" + GW + "\"}");
        // After logout the connected DID is the empty string.
        assertEquals("", host.call("native.getConnectGatewayDID()"));
        host.seen.clear();
        // A DID that no gateway answers gives ConnectFailed and an Alert dialog.
        host.call("Echo connect_gateway {\"did\":\"WHSGW-999999-ZZZZZ\",\"password\":\"x\"}");
        assertTrue(host.await("page native_p2p_connect_result('ConnectFailed', '');", 10000));
        assertTrue(host.await("dialog Alert | Could not connect to the gateway.", 2000));
    }

    /** Commands, the device tree (item cache, cameras, version), paged events, a notification. */
    @Test
    public void commandsAndDeviceTree() throws Exception {
        connect();
        assertTrue(reply("{\"callid\":\"1\",\"method\":\"getGatewaySiren\",\"param\":{},\"option\":{}}")
                .equals("plugin ok: {\"onoff\":\"true\"}"));
        assertTrue(reply("{\"callid\":\"2\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}")
                .contains("\"gateway_app_version\":\"V1.0.0\""));
        // The device tree fills WHS.ms_devs on its own schedule, so the test polls for up to 100 ×
        // 100 ms.
        for (int i = 0; i < 100 && WHS.ms_devs.isEmpty(); i++) {
            host.idle(100);
        }
        assertEquals("WHSC-000201-FGHIJ", WHS.ms_devs.get(0).dev_id1);
        assertEquals("V1.0.0", host.call("native.getConnectGatewayVersion()"));
        assertEquals("true", host.call("native.checkIfSensorExisting(\"a1f0c2\")"));
        assertEquals("false", host.call("native.checkIfSensorExisting(\"000000\")"));
        // The trigger sets the first item's stateOnOff, and the gateway's status reply then sets
        // it back to false.
        host.call("native.updateSensorStatusByTrigger(\"1\",\"Open\")");
        assertTrue(WHS.mItemsList.get(0).stateOnOff);
        reply("{\"callid\":\"3\",\"method\":\"getMultiItemOneStatus\",\"param\":{\"id\":[\"1\"]},\"option\":{}}");
        assertFalse(WHS.mItemsList.get(0).stateOnOff);
        // the gateway's 5 events come in pages of 2 and are joined into one list
        assertEquals(5, new JSONArray(reply("{\"callid\":\"4\",\"method\":\"getEventListMix\",\"param\":{},\"option\":{}}")
                .replaceAll(".*\"result\":(\\[.*\\])}$", "$1")).length());
        // One controlItem call must produce two page callbacks: the item's new status and its next
        // action.
        reply("{\"callid\":\"5\",\"method\":\"controlItem\",\"param\":{\"id\":\"5\",\"action\":\"OnOff\",\"value\":\"On\"},\"option\":{}}");
        assertTrue(host.await("page native_sensor_status('NextAction', '{\"status\":\"ItemStatus\",\"source\":{\"id\":\"5\"", 5000));
        assertTrue(host.await("page native_sensor_next_action('NextAction', '{\"status\":\"NextAction\"", 5000));
        host.seen.clear();
        // A new tree request afterwards must show the item's status On together with its next
        // action.
        host.call("Echo devicejsontree");
        assertTrue(host.await("\"status\":\"On\",\"next\"", 5000));
        // Removing item 6, the camera, must return a reply that names its model and must empty
        // WHS.ms_devs.
        assertTrue(reply("{\"callid\":\"6\",\"method\":\"removeItem\",\"param\":{\"id\":\"6\"},\"option\":{}}")
                .contains("JSW-Camera-0001"));
        assertTrue(WHS.ms_devs.isEmpty());
        // Sent without a check on its content; reply() still waits for the plugin ok line.
        reply("{\"callid\":\"7\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}");
    }

    /** The reset button shows when /factoryreset exists; each stored gateway is reset or fails. */
    @Test
    public void resetAllGateways() throws Exception {
        // The marker is deleted first, so the test starts without it regardless of earlier runs.
        File marker = new File(Environment.getExternalStorageDirectory(), "factoryreset");
        marker.delete();
        assertEquals("false", host.call("native.showResetButton()"));
        assertTrue(marker.createNewFile());
        assertEquals("true", host.call("native.showResetButton()"));
        // a stored list that cannot be read resets nothing
        host.whs.getSharedPreferences("WHS", Context.MODE_PRIVATE).edit().putString("gateway_list", "[{").commit();
        assertEquals("true", host.call("native.resetAllGateway()"));
        // The unreadable entry is removed so that addGateway starts a new list.
        host.whs.getSharedPreferences("WHS", Context.MODE_PRIVATE).edit().remove("gateway_list").commit();
        host.call("native.addGateway(\"Home\",\"" + GW + "\",\"gw1pass\")");
        host.call("native.addGateway(\"Gone\",\"WHSGW-999999-ZZZZZ\",\"x\")");
        host.call("native.resetAllGateway()");
        // The toast ends the run, and each gateway has its own result line: OK for the reachable
        // one and Fail for the unknown DID.
        assertTrue(host.await("toast All gateways have been reset.", 15000));
        assertTrue(host.seen.contains("page native_gateway_reset_result('" + GW + "', 'OK');"));
        assertTrue(host.seen.contains("page native_gateway_reset_result('WHSGW-999999-ZZZZZ', 'Fail');"));
    }

    /** Modes and the PIN lock are kept while a gateway is connected, not after logout. */
    @Test
    public void preferences() throws Exception {
        assertEquals("empty", host.call("native.getSimpleMode()"));
        // Simple mode stores the gateway's DID and "no" clears it back to "empty", all without a
        // connected gateway.
        host.call("native.setSimpleMode(\"yes\",\"" + GW + "\")");
        assertEquals(GW, host.call("native.getSimpleMode()"));
        host.call("native.setSimpleMode(\"no\",\"" + GW + "\")");
        assertEquals("empty", host.call("native.getSimpleMode()"));
        connect();
        // Advance mode and the PIN lock answer "success" only while a gateway is connected.
        assertEquals("success", host.call("native.setAdvanceMode(\"yes\")"));
        assertEquals("true", host.call("native.getAdvanceMode()"));
        assertEquals("success", host.call("native.setPINLockEnabled(\"yes\")"));
        assertEquals("yes", host.call("native.getPINLockEnabled()"));
        assertEquals("true", host.call("Echo PinlockChangeState {\"enable\":false}"));
        assertEquals("no", host.call("native.getPINLockEnabled()"));
        host.call("Echo logout {\"did\":\"" + GW + "\"}");
        // After logout the setting call answers "fail" and the earlier value "true" stays.
        assertEquals("fail", host.call("native.setAdvanceMode(\"no\")"));
        assertEquals("true", host.call("native.getAdvanceMode()"));
    }

    /** After the log-in the PIN-lock prompt comes; a saved AES key is sent and the gateway's answer marks it saved. */
    @Test
    public void afterLoginSteps() throws Exception {
        // The AES key is stored before logging in, so the steps after login find a saved key to
        // send.
        host.whs.getSharedPreferences("aes", Context.MODE_PRIVATE).edit().putString("aes_key", "FEDCBA9876543210").commit();
        connect();
        assertTrue(host.await("dialog Alert | Set up the PIN lock now?", 5000));
        // The negative button turns down the PIN-lock prompt; the 2.5 s idle lets the next step
        // begin.
        host.button(-2);
        host.idle(2500);
        // the AES key screen's result (the screen itself is switched off), a cancel without an intent, goes on to step 3
        host.whs.doActivityResult(WHS.ACTIVITY_REQUEST_CODE_AESKEY_SETUP, Activity.RESULT_CANCELED, null);
        // Polls up to 50 × 100 ms for the <DID>_saved flag that is set once the gateway's answer
        // is handled.
        for (int i = 0; i < 50 && !host.whs.getSharedPreferences("aes", Context.MODE_PRIVATE).getBoolean(GW + "_saved", false); i++) {
            host.idle(100);
        }
        assertTrue(host.whs.getSharedPreferences("aes", Context.MODE_PRIVATE).getBoolean(GW + "_saved", false));
        reply("{\"callid\":\"7\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}");
    }
}
