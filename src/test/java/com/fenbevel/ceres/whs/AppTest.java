/*
 * Robolectric tests that start the app through Host, whose Page class is installed as a shadow,
 * and drive it the way its page does. Host.call runs a page call, a menu item, the back key or a
 * plugin message and returns its answer. Host.seen collects text lines of what the app and page
 * did, and each test checks those lines or the returned values. A test also uses button to press a
 * dialog's button and idle to wait before checking.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class AppTest {

    /** The launcher reaches WHS, the page is loaded, native and the Echo plugin answer. */
    @Test
    public void startReachesThePageWithItsBridges() throws Exception {
        // Each test starts its own Host, so no state carries over between tests.
        Host host = new Host(System.out).start();
        assertNotNull(host.whs);
        assertTrue(host.seen.contains("activity com.fenbevel.ceres.whs.WHS null"));
        assertTrue(host.seen.contains("load " + WHS.URL_HOMEPAGE));
        assertEquals(ProjectDefineValue.CUSTOMER_ID, host.call("native.getCustomerID()"));
        // A fresh app has no stored gateways, so the list is an empty JSON array.
        assertEquals("[]", host.call("native.getGatewayList()"));
        host.call("Echo echo hello");
        assertTrue(host.seen.contains("plugin ok: hello"));
    }

    /** The menu's Exit, native.exitAPP and Echo exit each end the app through fullExitApp. */
    @Test
    public void eachExitFinishesTheApp() throws Exception {
        for (String exit : new String[] {"menu 1", "native.exitAPP()", "Echo exit {}"}) {
            // A new Host for each exit, because each one finishes the app; the exit text labels
            // the failing case.
            Host host = new Host(System.out).start();
            host.call(exit);
            assertTrue(exit, host.seen.contains("finished WHS 0"));
        }
    }

    /** The back key and the dialogs' buttons call the page back; the page's questions are answered. */
    @Test
    public void pageServicesAnswerAndCallThePageBack() throws Exception {
        Host host = new Host(System.out).start();
        host.call("back");
        // The back key passes two nulls to the page's get_back_button_action.
        assertTrue(host.seen.contains("page get_back_button_action('null', 'null');"));
        assertEquals("en", host.call("native.getLanguage()"));
        assertEquals("false", host.call("native.getDeviceTypeIsTablet()"));
        assertEquals(host.whs.getPackageManager().getPackageInfo(host.whs.getPackageName(), 0).versionName,
                host.call("native.getApkVersion()"));
        host.call("native.backToPreviousPage(\"answer\")");
        assertTrue(host.seen.contains("page answer('null', 'null');"));
        host.call("native.showAlertView(\"Sure?\", \"answer\", \"'ok'\", \"answer\", \"'cancel'\")");
        // Each dialog is closed with a button; the checks after idle expect the page's answer
        // function to have been called from them.
        host.button(DialogInterface.BUTTON_POSITIVE);
        host.call("native.showAlertViewOK(\"Done\", \"answer\", \"'done'\")");
        host.button(DialogInterface.BUTTON_NEGATIVE);
        host.call("native.showAlertViewCountDownType(\"10\", \"Wait\", \"answer\", \"'yes'\", \"Yes\", \"answer\", \"'no'\", \"No\", \"0\")");
        host.button(DialogInterface.BUTTON_NEGATIVE);
        // Lets the dialogs' callbacks reach the page before the three answers are checked.
        host.idle(300);
        assertTrue(host.seen.contains("page answer('cancel');"));
        assertTrue(host.seen.contains("page answer('done');"));
        assertTrue(host.seen.contains("page answer('yes');"));
        host.whs.toastStatus("Saved");
        // Gives the toast time to appear before the check for the line "toast Saved".
        host.idle(100);
        assertTrue(host.seen.contains("toast Saved"));
    }
}
