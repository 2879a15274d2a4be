/*
 * Reads a camera's settings into this screen and sends back the ones the user changes. onCreate
 * takes the camera from WHS.ms_devs, registers as its IOCtrl listener and calls readAll, which
 * sends the get requests. Each answer reaches onRecvIOCtrlData on the camera's thread, is posted
 * to mHandler, and is decoded by handleIOCtrl on the main thread, which fills the matching views.
 * The save, e-mail and format actions send set requests and read everything again; the format
 * reread waits for the format answer. A password change keeps the new password in mNewPassword
 * until the camera answers it.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevel.ceres.whs.WHS;
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLFormatExtStorageResp;
import com.p2p.extend.Ex_IOCTRLGetEmailResp;
import com.p2p.extend.Ex_IOCTRLGetMotionDetectResp;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLGetVideoBrightnessResp;
import com.p2p.extend.Ex_IOCTRLGetVideoParameterResp;
import com.p2p.extend.Ex_IOCTRLSetEmailReq;
import com.sollera.unidenhome.R;

/**
 * The camera's advanced settings, started by WHS for result 11 with the extra P2PDev_index once the
 * camera has taken the admin password: device info and storage, SD card format, video parameters,
 * brightness, motion detection, e-mail alert and the camera password. Every setting is read from
 * the camera when the screen opens, and read again after it is saved.
 */
public class ActivitySettingAdvanced extends Activity implements IRecvIOCtrlListener {
	public static String TAG = "ActivitySettingAdvanced";

	/**
	 * Set in onCreate. It stays null when the index extra is out of range, which is why onDestroy
	 * checks it.
	 */
	P2PDev mCam = null;
	TextView txtDeviceVersion, txtStorageTotalSize, txtStorageFreeSize;
	Spinner spinVideoQuality, spinVideoFlip, spinEnvironmentMode, spinVideoBrightness, spinMotionDetection, spinDetectMode;
	CheckBox check_email, check_event_notify, smtp_ssl_enable;
	EditText smtp_server, smtp_port, smtp_user, smtp_passwd, smtp_receiver, edtOldPassword, edtNewPassword, edtConfirmPassword;
	/**
	 * Kept apart because the two answers arrive separately. Both start empty, so the combined text
	 * shows whichever has come so far.
	 */
	String mDevInfo = "", mOnetInfo = "";
	String mNewPassword = null; // sent to the camera, waiting for its answer
	/**
	 * Kept from the last brightness answer because saving needs its night flag and its value
	 * mapping. Until that answer comes, saving uses this fresh object.
	 */
	Ex_IOCTRLGetVideoBrightnessResp mBrightness = new Ex_IOCTRLGetVideoBrightnessResp();
	/**
	 * Set only while a format request waits for its answer; the answer dismisses it.
	 */
	DlgWait mDlgFormat = null;

	// The camera's answers come on its IOCtrl thread; the views are set on the main thread.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the IOCtrl type and msg.obj the raw reply bytes, as
			// onRecvIOCtrlData posts them.
			handleIOCtrl(msg.what, (byte[]) msg.obj);
		}
	};

	View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All five buttons registered in onCreate share this listener, so a new button needs
			// both an id in that array and a case here.
			switch (v.getId()) {
			case R.id.btn_save:
				saveVideoAndDetection();
				break;
			case R.id.btnEmailSetting:
				saveEmail();
				break;
			case R.id.btnFormatSDCard:
				confirmFormat();
				break;
			case R.id.btnModifyPasswd:
				changePassword();
				break;
			case R.id.btn_back:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The value is -1 when the extra is missing, which the range check below rejects.
		int index = getIntent().getIntExtra("P2PDev_index", -1);
		log("P2PDev_index = " + index);
		if (index < 0 || index >= WHS.ms_devs.size()) {
			// Leaves before any view or listener is set up, so onDestroy finds mCam still null.
			finish();
			return;
		}
		mCam = WHS.ms_devs.get(index);
		setTitle(R.string.setting_adv_title);
		setContentView(R.layout.setting_advanced);
		txtDeviceVersion = (TextView) findViewById(R.id.txtDeviceVersion);
		txtStorageTotalSize = (TextView) findViewById(R.id.txtStorageTotalSize);
		txtStorageFreeSize = (TextView) findViewById(R.id.txtStorageFreeSize);
		spinVideoQuality = (Spinner) findViewById(R.id.spinVideoQuality);
		spinVideoFlip = (Spinner) findViewById(R.id.spinVideoFlip);
		spinEnvironmentMode = (Spinner) findViewById(R.id.spinEnvironmentMode);
		spinVideoBrightness = (Spinner) findViewById(R.id.spinVideoBrightness);
		spinMotionDetection = (Spinner) findViewById(R.id.spinMotionDetection);
		spinDetectMode = (Spinner) findViewById(R.id.spinDetectMode);
		check_email = (CheckBox) findViewById(R.id.check_email);
		check_event_notify = (CheckBox) findViewById(R.id.check_event_notify);
		smtp_ssl_enable = (CheckBox) findViewById(R.id.smtp_ssl_enable);
		smtp_server = (EditText) findViewById(R.id.smtp_server);
		smtp_port = (EditText) findViewById(R.id.smtp_port);
		smtp_user = (EditText) findViewById(R.id.smtp_user);
		smtp_passwd = (EditText) findViewById(R.id.smtp_passwd);
		smtp_receiver = (EditText) findViewById(R.id.smtp_receiver);
		edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
		edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
		edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
		int[] buttons = {R.id.btn_save, R.id.btnEmailSetting, R.id.btnFormatSDCard, R.id.btnModifyPasswd, R.id.btn_back};
		for (int id : buttons) {
			findViewById(id).setOnClickListener(mClick);
		}
		// Registered before readAll so that no answer to those requests arrives without a
		// listener.
		mCam.regRecvIOCtrlListener(this);
		readAll();
	}

	@Override
	protected void onDestroy() {
		if (mCam != null) {
			mCam.unregRecvIOCtrlListener(this);
		}
		super.onDestroy();
	}

	/** Asks the camera for everything this screen shows; the answers come to onRecvIOCtrlData. */
	void readAll() {
		int[] types = {AUTH_AV_IO_Proto.IOCTRL_TYPE_DEVINFO_REQ, AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ONET_DEVINFO_REQ,
				AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_PARAMETER_REQ, AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_REQ,
				AUTH_AV_IO_Proto.IOCTRL_TYPE_GETMOTIONDETECT_REQ, AUTH_AV_IO_Proto.IOCTRL_TYPE_GETDETECTMODE_REQ,
				AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_EMAIL_REQ};
		for (int type : types) {
			// Every get request carries 8 zero bytes.
			send(type, new byte[8]);
		}
		// readAll makes this on/off call with true; saveEmail makes the same call with false and
		// the two check box values. The answer is shown from mCam's stored values.
		mCam.sendIOCtrl_on_off(true, (byte) 0, (byte) 0);
	}

	void send(int type, byte[] data) {
		// The return code is only logged; a failed send is not retried and its answer never comes.
		int nRet = mCam.sendIOCtrl_outer(type, data, data.length);
		log("send IOCtrl " + type + ": " + nRet);
	}

	@Override
	public void onRecvIOCtrlData(int type, Object objData, byte[] bData) {
		// Runs on the camera's thread and receives every type. The switch in handleIOCtrl ignores
		// the types it doesn't know.
		mHandler.obtainMessage(type, bData).sendToTarget();
	}

	void handleIOCtrl(int type, byte[] data) {
		log("handleIOCtrl " + type);
		switch (type) {
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_DEVINFO_RESP: {
			Ex_IOCTRLDeviceInfoResp info = new Ex_IOCTRLDeviceInfoResp();
			info.setData(data, 0);
			// Only stored here; the line after the switch shows it, together with mOnetInfo.
			mDevInfo = getString(R.string.txtDeviceModel) + ": " + info.getModel() + "\n" + getString(R.string.txtVenderName)
					+ ": " + info.getVendor() + "\n" + getString(R.string.txtDeviceVersion) + ": " + info.getFWVersion();
			txtStorageTotalSize.setText(getString(R.string.txtStorageTotalSize) + ": " + info.getTotal() + " MB");
			txtStorageFreeSize.setText(getString(R.string.txtStorageFreeSize) + ": " + info.getFree() + " MB");
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP: {
			Ex_IOCTRLGetOnetDevInfoResp onet = new Ex_IOCTRLGetOnetDevInfoResp(data, 0);
			mOnetInfo = "Users: " + onet.getUser_login() + " (" + onet.getUser_active() + " watching)\nSD files: "
					+ onet.getSD_file_count() + "\nLAN IP: " + onet.getNetLanIP() + "\nWAN IP: " + onet.getNetWanIP();
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_PARAMETER_RESP: {
			Ex_IOCTRLGetVideoParameterResp video = new Ex_IOCTRLGetVideoParameterResp();
			video.setData(data, 0);
			spinVideoQuality.setSelection(video.getQuality() - 1); // IOCTRL_QUALITY_* 1..6
			// The orientation and environment values are used as spinner positions as they are,
			// and saveVideoAndDetection sends the positions back unchanged.
			spinVideoFlip.setSelection(video.getOrientation());
			spinEnvironmentMode.setSelection(video.getEnvironment());
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_RESP:
			mBrightness.setData(data, 0);
			// The spinner shows the brightness value's position. On save, getBrightnessArrayValue
			// turns a position back into a value.
			spinVideoBrightness.setSelection(mBrightness.getBrightnessValue());
			break;
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GETMOTIONDETECT_RESP: {
			Ex_IOCTRLGetMotionDetectResp motion = new Ex_IOCTRLGetMotionDetectResp();
			motion.setData(data, 0);
			spinMotionDetection.setSelection(motion.getSensitivity());
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GETDETECTMODE_RESP: // channel, mode
			// The reply holds a little-endian int channel at 0 and the mode at 4. The mode is used
			// as a position, as in the e-mail and motion replies.
			spinDetectMode.setSelection(Packet.byteArrayToInt_Little(data, 4));
			break;
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_EMAIL_RESP: {
			Ex_IOCTRLGetEmailResp email = new Ex_IOCTRLGetEmailResp();
			email.setData(data, 0);
			smtp_server.setText(email.getEmailSvr());
			// The port number arrives as an int and is shown as text; saveEmail parses it back.
			smtp_port.setText(String.valueOf(email.getEmailSvrPort()));
			smtp_ssl_enable.setChecked(email.isSSL());
			smtp_user.setText(email.getUsername());
			smtp_passwd.setText(email.getPassword());
			smtp_receiver.setText(email.getRecverMail());
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP: // P2PDev keeps the values
			// These values come from mCam, not from data.
			check_email.setChecked(mCam.isEmailAlert());
			check_event_notify.setChecked(mCam.isEventNotify());
			break;
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_FORMATEXTSTORAGE_RESP: {
			Ex_IOCTRLFormatExtStorageResp format = new Ex_IOCTRLFormatExtStorageResp();
			format.setData(data, 0);
			if (mDlgFormat != null) {
				mDlgFormat.dismiss();
				mDlgFormat = null;
			}
			// RESULT_SUCC .. RESULT_REBOOT (formatted, the camera restarts); else RESULT_NO_SUPPORT
			int[] tips = {R.string.tips_format_succ, R.string.tips_format_no_sdcard, R.string.tips_format_read_only,
					R.string.tips_format_hardware_err, R.string.tips_format_fail, R.string.tips_format_succ};
			int result = format.getResult();
			// The result picks a message by index. For example, 2 gives tips_format_read_only and
			// 5 gives the success message again; any result from 6 up gives
			// tips_format_no_support.
			Alert.showToast(this, getString(result < tips.length ? tips[result] : R.string.tips_format_no_support));
			// Reread so the storage sizes show the formatted card.
			readAll();
			break;
		}
		case AUTH_AV_IO_Proto.IOCTRL_TYPE_SETPASSWORD_RESP:
			// Success needs a pending request and a first int of 0. Any other answer, including
			// one that comes with nothing pending, shows the failure toast.
			if (mNewPassword != null && Packet.byteArrayToInt_Little(data, 0) == 0) {
				// The new password becomes the one changePassword compares the next old password
				// with.
				mCam.view_pwd = mNewPassword;
				// WHS shows the new security code (204) and puts the password into the item cache (1001)
				WHS.getHandler().obtainMessage(WHS.MSG_P2P_CAMERA_NEW_SECURITY_CODE, mNewPassword).sendToTarget();
				WHS.getHandler().obtainMessage(WHS.MSG_CAMERA_MODIFY_SECURITY_CODE, mNewPassword).sendToTarget();
				edtOldPassword.setText("");
				edtNewPassword.setText("");
				edtConfirmPassword.setText("");
			} else {
				Alert.showToast(this, getString(R.string.tips_fail_set_password));
			}
			// Cleared in both cases so that a later answer is not matched to this request.
			mNewPassword = null;
			break;
		default:
			// Unhandled types return here and leave the device text alone.
			return;
		}
		// Rebuilt after every handled answer, not only the two device info answers.
		txtDeviceVersion.setText(mDevInfo + "\n" + mOnetInfo);
	}

	void saveVideoAndDetection() {
		byte[] video = new byte[8];
		video[1] = 7; // fields set: quality, orientation, environment
		// Adds back the 1 that handleIOCtrl took off. For example, position 2 sends quality 3.
		video[2] = (byte) (spinVideoQuality.getSelectedItemPosition() + 1);
		video[3] = (byte) spinVideoFlip.getSelectedItemPosition();
		video[4] = (byte) spinEnvironmentMode.getSelectedItemPosition();
		send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_VIDEO_PARAMETER_REQ, video);
		byte[] brightness = new byte[8];
		// Sends the night flag from the last answer unchanged, so only the brightness level
		// follows the spinner.
		brightness[0] = (byte) (mBrightness.isNight() ? 1 : 0);
		brightness[1] = (byte) mBrightness.getBrightnessArrayValue(spinVideoBrightness.getSelectedItemPosition());
		send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_VIDEO_BRIGHTNESS_REQ, brightness);
		send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SETMOTIONDETECT_REQ, channelValue(spinMotionDetection.getSelectedItemPosition()));
		send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SETDETECTMODE_REQ, channelValue(spinDetectMode.getSelectedItemPosition()));
		// Sent after the four set requests so the screen is refilled from what the camera reports.
		readAll();
	}

	/** Channel 0 and a value, as the motion detection and detect mode requests carry them. */
	static byte[] channelValue(int value) {
		byte[] b = new byte[8];
		// Bytes 0..3 stay 0 for channel 0 and the value goes into 4..7 low byte first. For
		// example, value 2 gives 00 00 00 00 02 00 00 00.
		System.arraycopy(Packet.intToByteArray_Little(value), 0, b, 4, 4);
		return b;
	}

	void saveEmail() {
		Ex_IOCTRLSetEmailReq req = new Ex_IOCTRLSetEmailReq();
		String port = smtp_port.getText().toString().trim();
		// An empty port field sends 25; any other text has to be a decimal number for parseInt.
		req.setSmtpSvr(smtp_server.getText().toString(), port.length() == 0 ? 25 : Integer.parseInt(port));
		req.setSSL(smtp_ssl_enable.isChecked());
		req.setUserPwd(smtp_user.getText().toString(), smtp_passwd.getText().toString());
		req.setReceiver(smtp_receiver.getText().toString());
		send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_EMAIL_REQ, req.getBytes());
		// The false call sets the two switches, each sent as 1 when checked and 0 when not.
		mCam.sendIOCtrl_on_off(false, (byte) (check_email.isChecked() ? 1 : 0), (byte) (check_event_notify.isChecked() ? 1 : 0));
		readAll();
	}

	void confirmFormat() {
		new AlertDialog.Builder(this).setMessage(R.string.tips_format_sdcard_confirm)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request goes out only on OK; cancel just closes the dialog.
						send(AUTH_AV_IO_Proto.IOCTRL_TYPE_FORMATEXTSTORAGE_REQ, new byte[8]);
						// Kept in mDlgFormat so the format answer can dismiss it.
						mDlgFormat = new DlgWait(ActivitySettingAdvanced.this, 30, R.string.tips_format_wait);
						mDlgFormat.show();
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	/** Old password (the one this app logs in with), new one twice; the camera gets old (32) and new (32). */
	void changePassword() {
		String old = edtOldPassword.getText().toString();
		String pw = edtNewPassword.getText().toString();
		// Compared with the password the app holds for this camera, not checked with the camera.
		if (!old.equals(mCam.view_pwd)) {
			Alert.showToast(this, getString(R.string.tips_old_password_is_wrong));
		} else if (pw.length() == 0 || !pw.equals(edtConfirmPassword.getText().toString())) {
			Alert.showToast(this, getString(R.string.tips_new_passwords_do_not_match));
		} else {
			byte[] req = new byte[64];
			byte[] b = old.getBytes();
			// Each password takes at most 31 bytes of its 32-byte half, so a zero always ends it.
			// A 40-byte password is sent as its first 31 bytes.
			System.arraycopy(b, 0, req, 0, Math.min(b.length, 31));
			b = pw.getBytes();
			System.arraycopy(b, 0, req, 32, Math.min(b.length, 31));
			// Set before sending, because the answer is matched against it.
			mNewPassword = pw;
			send(AUTH_AV_IO_Proto.IOCTRL_TYPE_SETPASSWORD_REQ, req);
		}
	}

	protected void log(String text) {
		Log.i(TAG, text);
	}
}
