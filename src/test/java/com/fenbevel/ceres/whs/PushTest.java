/*
 * Checks that the app registers the phone with the push server on first start and again after a
 * gateway is added or removed. Each registration sends every stored gateway's did. The gateway
 * list is seeded in the WHS preferences before Host starts. registrations() polls the /register
 * listing of the server named by the whs.push.server system property for lines that begin with
 * this phone's regId.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;

import com.garvivex.utils.StarxNetworkUtil;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class PushTest {

    /** The first resume, a gateway add and a remove register the phone with the stored gateways' DIDs. */
    @Test
    public void registrationsCarryTheStoredGateways() throws Exception {
        JSONSharedPreferences.saveJSONArray(RuntimeEnvironment.getApplication(), "WHS", "gateway_list",
                new JSONArray("[{\"name\":\"Home\",\"did\":\"GW-1\",\"password\":\"pw\"}]"));
        // Static flag, set before Host starts.
        WHS.b_checkGCM = true;
        Host host = new Host(System.out).start();
        String reg = "regId=" + GCMRegistrar.getRegistrationId(host.whs);
        // Form regId=<id>&did=GW-1, one did parameter per stored gateway.
        assertEquals(Arrays.asList(reg + "&did=GW-1"), registrations(host, reg, 1));
        host.call("native.addGateway(\"Office\",\"GW-2\",\"pw\")");
        assertEquals(reg + "&did=GW-1&did=GW-2", registrations(host, reg, 2).get(1));
        host.call("native.removeGateway(\"GW-2\")");
        assertEquals(reg + "&did=GW-1", registrations(host, reg, 3).get(2));
    }

    /** The push stand-in's registrations of this phone, once there are n of them (or after 10 s). */
    private static List<String> registrations(Host host, String reg, int n) throws Exception {
        List<String> mine = new ArrayList<String>();
        // Up to 100 polls of 100 ms, about 10 s; the list is rebuilt each poll from the server's
        // whole listing.
        for (int i = 0; i < 100 && mine.size() < n; i++) {
            host.idle(100);
            mine.clear();
            for (String line : StarxNetworkUtil.getContent(System.getProperty("whs.push.server") + "/register").split("\n")) {
                // An exact match or reg followed by & keeps a longer regId that starts with this
                // one from being counted.
                if (line.startsWith(reg + "&") || line.equals(reg)) {
                    mine.add(line);
                }
            }
        }
        return mine;
    }
}
