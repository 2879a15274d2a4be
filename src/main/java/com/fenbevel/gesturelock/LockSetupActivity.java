package com.fenbevel.gesturelock;

import android.app.Activity;

// Shell: its issue makes it the pattern set-up screen.
public class LockSetupActivity extends Activity {
}
