package com.velvalia.app02hd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fenbevel.ceres.whs.IPCamControlActivity;
import com.fenbevel.ceres.whs.WHS;
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.sollera.unidenhome.R;

/**
 * The live view screen of the camera WHS.ms_devs[index] (extras: index, show_sensor_conrol,
 * LiveViewType 1 live / 2 playback, CamIndex, PlaybackTime): IPCamControlActivity's video, sound
 * and sensor controls; a playback shows the camera's record of the event at PlaybackTime and
 * ends with it.
 */
public class ActivityLiveView extends IPCamControlActivity {
	public static P2PDev wizard_curCamera = null;
	public static int i_onItem_PT = 0;
	private static ActivityLiveView SELF = null;

	/** Closes the live view that is open, if any. */
	public static void quit() {
		if (SELF != null) {
			SELF.finish();
			// Cleared at once so that a second quit() does nothing.
			SELF = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent in = getIntent();
		int index = in.getIntExtra("index", -1);
		// The index extra becomes a did extra before super.onCreate runs. An index out of range
		// adds no did.
		if (index >= 0 && index < WHS.ms_devs.size()) {
			in.putExtra("did", WHS.ms_devs.get(index).dev_id1);
		}
		// Set before super.onCreate so quit() can close this screen even while it is starting.
		SELF = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRecvIOCtrlData(int codeInfo, Object dev, byte[] data) {
		// The parent handles every reply first; only playback control answers matter here.
		super.onRecvIOCtrlData(codeInfo, dev, data);
		if (codeInfo == AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP) {
			Ex_IOCTRLPlayRecordResp resp = new Ex_IOCTRLPlayRecordResp(data, 0);
			// PLAY_END is checked before the result, because the end of the record is not a
			// failure. Result 0 keeps playing.
			if (resp.getCmd() == AUTH_AV_IO_Proto.IOCTRL_RECORD_PLAY_END) {
				// the camera sent the whole record: the view ends once the frames are shown
				((P2PDev) dev).setPlaybackEnd(true);
			} else if (resp.getResult() == AUTH_AV_IO_Proto.IOCTRL_RECORD_PLAY_VOID_FILE) {
				end(R.string.playback_void_file);
			} else if (resp.getResult() != 0) {
				end(R.string.playback_fail);
			}
		}
	}

	@Override
	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {
		super.updateAVInfo(codeInfo, dev, errCode, intValue);
		if (codeInfo == P2PDev.OM_IOCTRL_RECORD_PLAY_END) {
			end(R.string.playback_play_end);
		}
	}

	private void end(final int text) {
		// The callbacks arrive off the main thread; the toast and finish() must run on it.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ActivityLiveView.this, text, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * Leaving the live view that the wizard opened (WHS.Live_View) ends the wizard: DlgWait0's
	 * count-down reconnects the devices and hands the camera to the page (WHS handler 100000).
	 */
	@Override
	public void finish() {
		// Cleared before the dialog opens so that a second finish() does not start another
		// count-down.
		if (ActivityWizard.b_call_Live_View) {
			ActivityWizard.b_call_Live_View = false;
			new DlgWait0(WHS.main_global_context, 10, R.string.tips_Wifi_reconnect).show();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already hold SELF, so it is cleared only if it still points here.
		if (SELF == this) {
			SELF = null;
		}
		super.onDestroy();
	}
}
