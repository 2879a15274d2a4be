package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class UpgradeTest {

    /** J5: the stand-in's app (1.0.0) is newer than the installed one → prompt → OK → download → install. */
    @Test
    public void newerAppIsDownloadedAndInstalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(WHS.APK_PACKAGE_NAME).versionName = "0.9.9";
        Host host = new Host(System.out).start();
        assertTrue(host.await("dialog New version available | Current Version:0.9.9\nNew Version:1.0.0", 10000));
        host.button(-2);
        assertTrue(host.await("/WHS/WHS.apk application/vnd.android.package-archive", 10000));
    }

    /** J5: the same version on the stand-in → no prompt. */
    @Test
    public void sameVersionIsNotOffered() throws Exception {
        Host host = new Host(System.out).start();
        assertTrue(checked(host));
        host.idle(500);
        assertFalse(host.await("dialog New version available", 1));
    }

    /** Waits until the app has compared its version with the stand-in's; false after 10 s. */
    private static boolean checked(Host host) {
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
