package com.velvalia.app02hd;

import android.app.Activity;

// Shell: its issue makes it the camera's advanced settings screen.
public class ActivitySettingAdvanced extends Activity {
}
