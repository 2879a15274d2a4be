package com.fenbevel.gesturelock;

import android.app.Activity;

// Shell: its issue makes it the lock screen.
public class LockActivity extends Activity {
}
