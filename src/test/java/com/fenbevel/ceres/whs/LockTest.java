/*
 * Drives the gesture lock through Host under Robolectric: setting a pattern with Echo
 * PinlockSetup, refusing short or mismatched patterns, showing the lock screen when the app comes
 * back from the background, and unlocking so that a stored gateway connects. Each test sends text
 * commands through Host.call. It then checks the lines in Host.seen, the top activity, and the
 * lock_key entry of the preferences that lock() opens. Tests that need a saved pattern write
 * lock_key before starting Host.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.fenbevel.gesturelock.LockActivity;
import com.fenbevel.gesturelock.LockSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class LockTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; every test reads and writes lock_key in this file.
     */
    private static SharedPreferences lock() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gestrue_lock", 0);
    }

    /** Echo PinlockSetup → the pattern drawn twice is saved → result OK → toast. */
    @Test
    public void setupSavesThePatternDrawnTwice() throws Exception {
        Host host = new Host(System.out).start();
        assertEquals("true", host.call("Echo PinlockSetup"));
        assertTrue(host.top() instanceof LockSetupActivity);
        host.call("draw 03678");
        // The second draw with the same dots confirms the pattern; the activity then finishes with
        // -1, which is RESULT_OK.
        host.call("draw 03678");
        assertTrue(host.seen.contains("finished LockSetupActivity -1"));
        assertTrue(host.seen.contains("toast The PIN lock is set."));
        // The pattern is stored as the drawn dot digits, so draw 03678 is saved as "03678".
        assertEquals("03678", lock().getString("lock_key", null));
    }

    /** A too short pattern and a second pattern that differs save nothing; back cancels. */
    @Test
    public void setupRejectsShortAndMismatchedPatterns() throws Exception {
        Host host = new Host(System.out).start();
        host.call("Echo PinlockSetup");
        // Three dots fall below the four-dot minimum named in the toast.
        host.call("draw 012");
        assertTrue(host.seen.contains("toast Connect at least 4 dots."));
        host.call("draw 0124");
        host.call("draw 0125");
        assertTrue(host.seen.contains("toast The patterns do not match. Draw a new pattern."));
        // After a mismatch the setup starts over, so this 0125 counts only as a new first pattern
        // and setup stays on top.
        host.call("draw 0125");
        assertTrue(host.top() instanceof LockSetupActivity);
        host.top().onBackPressed();
        // Lets the finish run before the check; result 0 is RESULT_CANCELED.
        host.idle(300);
        assertTrue(host.seen.contains("finished LockSetupActivity 0"));
        assertFalse(host.seen.contains("toast The PIN lock is set."));
        assertNull(lock().getString("lock_key", null));
    }

    /** PIN lock on, pattern saved; back from the background → lock screen; only the saved pattern unlocks. */
    @Test
    public void comingBackFromTheBackgroundShowsTheLockScreen() throws Exception {
        // commit() writes synchronously, so the pattern is stored before Host starts the app.
        lock().edit().putString("lock_key", "2468").commit();
        Host host = new Host(System.out).start();
        host.call("Echo PinlockChangeState {\"enable\":true}");
        WHS.mAppRunInBackground = false; // static: an earlier test may have left it set
        // With the lock enabled and the static flag cleared, leaving and returning brings up
        // LockActivity.
        host.call("home");
        assertTrue(host.top() instanceof LockActivity);
        // 0246 differs from the saved 2468, so the lock stays on top.
        host.call("draw 0246");
        assertTrue(host.seen.contains("toast Wrong pattern. Try again."));
        assertTrue(host.top() instanceof LockActivity);
        host.call("draw 2468");
        assertTrue(host.seen.contains("finished LockActivity 0"));
        assertTrue(host.top() instanceof WHS);
    }

    /** Echo gestrure_unlock → lock screen for result 5 → right pattern → WHS connects with the stored did/password. */
    @Test
    public void gestureUnlockConnectsTheStoredGateway() throws Exception {
        lock().edit().putString("lock_key", "4012").commit();
        Host host = new Host(System.out).start();
        // Stores the password for this did, which the unlock uses to connect.
        host.call("native.addGateway(\"Home\",\"WHSGW-000101-ABCDE\",\"gw1pass\")");
        host.call("Echo gestrure_unlock {\"did\":\"WHSGW-000101-ABCDE\"}");
        // The did from the Echo argument reaches LockActivity in its extras.
        assertTrue(host.seen.contains("activity com.fenbevel.gesturelock.LockActivity Bundle[{did=WHSGW-000101-ABCDE}]"));
        host.call("draw 4012");
        assertTrue(host.seen.contains("finished LockActivity -1"));
        // The connection finishes asynchronously, so the test waits up to 10 s for AuthOK.
        assertTrue(host.await("page native_p2p_connect_result('AuthOK', '');", 10000));
        assertEquals("gw1pass", WHS.mGestruePwInput);
        assertEquals("WHSGW-000101-ABCDE", host.call("native.getConnectGatewayDID()"));
    }
}
