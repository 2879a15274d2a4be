/*
 * Acts as a base activity for a gesture lock. When pin lock is on and no process of this package
 * is in the foreground, onStop marks the app as backgrounded. If a gesture password also exists,
 * the next onResume opens LockActivity. The flag is cleared before launching, so the lock screen
 * starts once per return.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevel.gesturelock.LockActivity;

import java.util.List;

public class CheckPinlockActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        if (WHS.mAppRunInBackground && WHS.mPinlockEnabled && WHS.mGesturePwExist) {
            WHS.mAppRunInBackground = false;
            Intent in = new Intent(this, LockActivity.class);
            startActivity(in);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (WHS.mPinlockEnabled && !isAppOnForeground()) {
            WHS.mAppRunInBackground = true;
        }
    }

    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        // Only a process named after the package with IMPORTANCE_FOREGROUND counts; a null process
        // list is treated as background.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

}
