package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class AppTest {

    /** J1: the launcher reaches WHS, the page is loaded, native and the Echo plugin answer. */
    @Test
    public void startReachesThePageWithItsBridges() throws Exception {
        Host host = new Host(System.out).start();
        assertNotNull(host.whs);
        assertTrue(host.seen.contains("activity com.fenbevel.ceres.whs.WHS null"));
        assertTrue(host.seen.contains("load " + WHS.URL_HOMEPAGE));
        assertEquals(ProjectDefineValue.CUSTOMER_ID, host.call("native.getCustomerID()"));
        assertEquals("[]", host.call("native.getGatewayList()"));
        host.call("Echo echo hello");
        assertTrue(host.seen.contains("plugin ok: hello"));
    }
}
