/*
 * Screen that waits for a key string, stores it and hands it back to the caller. AESKeySetupView
 * posts the generated key to the static handler with what = 1, and the handler keeps the key and
 * enables Ok. Ok writes the key to the "aes" preferences, either under one shared entry or under
 * the "did" extra plus "_key". It also sets the did plus "_saved" flag to false, then finishes
 * with RESULT_OK and the key in "aeskey". Cancel finishes with RESULT_CANCELED and "error" in that
 * extra.
 */
package com.fenbevel.ceres.whs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.sollera.unidenhome.R;

public class AESKeySetup extends CheckPinlockActivity {

	/** this global flag decide whether the generated AES Key is shared with all gateways. */
	public static boolean GATEWAY_SHARE_AESKEY = true;
	public static final String AES_KEY_USER_FILE = "aes";
	public static final String AES_KEY_SHARE = "aes_key";
	public static final String GATEWAY_AESKEY_SUFFIX = "_key";
	public static final String GATEWAY_AESKEY_SAVED_SUFFIX = "_saved";
	
	private Button mCancelBtn = null;
	private Button mOkBtn = null;
	private String mGatewayDid = null;
	private String mKey = null;
	/**
	 * Static so AESKeySetupView can reach it through getHandler; each onCreate replaces it with
	 * the newest instance's handler.
	 */
	public static UiHandler mUiHandler;
	
	public static Handler getHandler() {
		return mUiHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aeskey_setup);
		initView();
		// Created after initView, so handleAESKeyGenerate always finds mOkBtn set.
		mUiHandler = new UiHandler();
		mGatewayDid = getIntent().getStringExtra("did");
		cjlog("gateway did = " + mGatewayDid);
	}

	private void initView() {
		mCancelBtn = (Button)findViewById(R.id.left_btn);
		mOkBtn = (Button)findViewById(R.id.right_btn);
		
		mCancelBtn.setOnClickListener(mBtnListener);
		mOkBtn.setOnClickListener(mBtnListener);
		
		mCancelBtn.setText("Cancel");
		// Ok stays disabled until a key arrives, so this button never saves a null mKey.
		mOkBtn.setEnabled(false);
	}
	
	private View.OnClickListener mBtnListener =new View.OnClickListener(){
		public void onClick(View v) {
			Intent i = new Intent();
			switch (v.getId()) {
			case R.id.left_btn:
				// 返回
				i.putExtra("aeskey", "error");
				setResult(RESULT_CANCELED, i);
				finish();
				break;

			case R.id.right_btn:
				SharedPreferences sp = getSharedPreferences(AES_KEY_USER_FILE, MODE_PRIVATE);

				if (GATEWAY_SHARE_AESKEY) {
					sp.edit()
					.putString(AES_KEY_SHARE, mKey).commit();
				} else {
					sp.edit()
					.putString(mGatewayDid + GATEWAY_AESKEY_SUFFIX, mKey).commit();
				}
				
				// Runs in both branches, so the saved flag is kept per gateway even when the key
				// itself is shared.
				sp.edit()
				.putBoolean(mGatewayDid + GATEWAY_AESKEY_SAVED_SUFFIX, false).commit();
				
				// 返回
				i.putExtra("aeskey", mKey);
				setResult(RESULT_OK, i);
				finish();
				break;
			}

		}
	};
	
	private void handleAESKeyGenerate(Message msg) {
		cjlog("handleAESKeyGenerate()");
		mKey = (String) msg.obj;
		mOkBtn.setText("Ok");
		mOkBtn.setEnabled(true);
	}
	
	class UiHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 1 is the message AESKeySetupView sends with the key string in obj; other codes
			// are ignored.
			case 1:
				handleAESKeyGenerate(msg);
				break;
			}
		}
	}
	
	private void cjlog(String s) {Log.v("jdoe", "====>"+s);}
}
