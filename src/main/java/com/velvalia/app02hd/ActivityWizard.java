/*
 * Runs a camera setup wizard. It turns Wi-Fi on, scans for an access point whose SSID starts with
 * "HD-", joins it with a fixed WPA passphrase, and then searches the LAN for a device ID before
 * opening live view. The static step index i_btn decides what the Next button does, and
 * WHS.i_WiFi_Wizard_run picks the starting step in onCreate. Scan batches arrive through
 * WifiReceiver, which sets str_wifi. Countdown timers poll str_wifi and the connection state, then
 * call NextSet to redraw the screen. Much of the state is static or lives in WHS, so the static
 * methods work only after onCreate has set context and the views.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.extend.Ex_SWifiAp;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.fenbevel.ceres.whs.WHS;
import com.sollera.unidenhome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The three WifiHotManager callbacks are empty. Scanning and joining go through this class's own
 * receiver and timers.
 */
public class ActivityWizard extends Activity implements WifiHotManager.WifiBroadCastOperations {
	public static final int RESULT_REQ_CODE_ADD = 0;
	/**
	 * Holds the running instance, set in onCreate. The static WiFi_Wizard and exitActivityWizard
	 * cast it back, so it must point to a live ActivityWizard before either is called.
	 */
	public static Context context;
	private static TextView text_view1, text_view2,text_view22;
	private TextView text_view3;
	private static Button image_btn,image_btn2;
	private static ImageView image_view;
	private static LinearLayout layout_temp;

	private static WifiManager mWifiManager = null;
	public static List<ScanResult> mWifiScanResultList = new ArrayList<ScanResult>();
	private static WifiInfo mWifiInfo = null;
	/**
	 * str_wifi is the SSID of the matched access point and stays null until a scan matches. The
	 * polling timers treat non-null as "camera network found". str_did is the last device ID from
	 * the LAN search.
	 */
	public static String str_wifi = null, str_did = null;
	/**
	 * Step for the Next button: -2 runs btnFirstStep, 0 runs btnSecondStep, 1 runs btnThirdStep,
	 * and -1 matches none of them, so the button does nothing.
	 */
	public static int i_btn = -2;
	private static ArrayList<Ex_SWifiAp> m_wifiList = new ArrayList<Ex_SWifiAp>();
	/**
	 * While b_finish is false, finish() resets the screen to the first step instead of closing.
	 * b_btn_one blocks a second third-step press while a search is running.
	 */
	public static boolean b_btn_one = false, b_call_Live_View = false,
			b_finish = false, b_wifi_found = false;
	private static CountDownTimer counter = null;
	public static String str_temp_ssid = null;
	private CheckBox check_email, check_event_notify;
	private EditText edtCamName;
	private static EditText edtDev_id1;
	private boolean isModify = false;
	private P2PDev refCam = null;
	private boolean bNeedReconnect = false;
	private int curIndex = -1;
	private WifiReceiver wifiReceiver;
	public boolean b_add_Camera = false;
	public String str_hd_prefix = null, str_ssid_head = null,mSSID = null, mBSSID = null;
	/**
	 * b_did_found is written by the LAN search thread and read in its finally block and in
	 * NextSet. b_wifi_joined stops counter5 from polling once the join is confirmed.
	 */
	public boolean b_again = false,b_did_found=false,b_wifi_joined=false;
	private CountDownTimer counter2 = null,counter3=null,counter4=null,counter5=null;
	public WifiHotManager wifiHotM = null;
	/**
	 * One-shot gate: getWiFiInfo sets it before startScan, and WifiReceiver clears it on the first
	 * batch, so each request is handled once.
	 */
	public boolean b_ScanResult = false;
	BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		// Must be set before the mode dispatch below, because WiFi_Wizard reaches the instance
		// through context.
		context = this;

		text_view1 = (TextView) findViewById(R.id.text_view1);
		text_view2 = (TextView) findViewById(R.id.text_view2);
		text_view2.setVisibility(View.VISIBLE);
		text_view22 = (TextView) findViewById(R.id.text_view22);
		text_view22.setVisibility(View.VISIBLE);
		text_view3 = (TextView) findViewById(R.id.text_view3);
		text_view3.setVisibility(View.INVISIBLE);
		image_btn = (Button) findViewById(R.id.image_btn);
		image_btn.setBackgroundResource(R.drawable.next_button_n);
		image_btn.setTextColor(Color.WHITE);
		image_btn.setText(org.apache.cordova.R.string.Wizard_image_btn_content1);

		image_btn2 = (Button) findViewById(R.id.image_btn2);
		image_btn2.setTextColor(0xff043491);
		image_btn2.setText(org.apache.cordova.R.string.Wizard_image_btn2_content1);
		layout_temp = (LinearLayout) findViewById(R.id.layout_temp);
		b_finish = true;

		image_view = (ImageView) findViewById(R.id.image_view);

		Log.v("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww",  Integer.toString(WHS.i_WiFi_Wizard_run));
		// Mode 0 closes at once, 1 waits on the first step (i_btn -2), and 2 goes straight into
		// the scanning step. btnFirstStep sets mode 2 before the screen comes back.
		if (WHS.i_WiFi_Wizard_run == 0) {	
			exitActivityWizard();
		} else if (WHS.i_WiFi_Wizard_run == 1) {
			i_btn = -2;	
		} else if (WHS.i_WiFi_Wizard_run == 2) {
			i_btn = 0;
			WHS.b_Wizard_connect = false;
			WiFi_Wizard();
		}
		
		// The receiver handles a batch only while b_ScanResult is set. This first scan is
		// therefore processed only when WiFi_Wizard has already asked for one through getWiFiInfo.
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mWifiManager.startScan();
	}
	
	/**
	 * Starts the WHS LAN camera search, switches the run mode to 2 and shows an indeterminate
	 * progress dialog kept in WHS.wait_dialog. i_btn stays at -2 here.
	 */
	private void btnFirstStep(){
		WHS.beginSearchCameraLan();	
		WHS.i_WiFi_Wizard_run = 2;
		WHS.b_Run_Wizard = true;
		WHS.wait_dialog=ProgressDialog.show(this, "Wait", "waiting...", true);		
	}
	
	/**
	 * Shows the scanning animation and asks for a scan, then polls for a matching access point for
	 * up to 30 s, one tick per second.
	 */
	private void btnSecondStep(){
		str_wifi = null;
		b_finish = false;
		b_btn_one = false;
		text_view1.setText(org.apache.cordova.R.string.Wizard_first_content2);
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
		WHS.animation.start();

		str_wifi = null;
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);	
		getWiFiInfo();	
		
		b_wifi_found = false;
		Log.v("zzzzzzzzzzzzzzzzzzz", "zzzzzzzzzzzzzzzzzzz");
		// On each tick without a match it asks for another scan. When str_wifi is seen, the timer
		// is cancelled on that tick while eighteenCount is still 0, so the screen advances through
		// the receiver's own NextSet call.
		counter = new CountDownTimer(30000, 1000) {
			int eighteenCount = 0;
			public void onTick(long l) {
				if (!b_wifi_found) {
					if (str_wifi == null) {
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						getWiFiInfo();
					} else {
						b_wifi_found = true;
					
						if (counter != null) {
							counter.cancel();
						}
						if (eighteenCount == 18) {
							text_view2.setVisibility(View.INVISIBLE);
							text_view22.setVisibility(View.INVISIBLE);
							WHS.animation.stop();
							image_view.setBackgroundResource(R.drawable.scanning_08);
							NextSet();
						}
						eighteenCount++;
					}
				}

			}
			// Runs only if 30 s passed with no match. NextSet then sees str_wifi null and shows
			// the retry screen with i_btn 0.
			public void onFinish() {		
				if (!b_wifi_found) {
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);
					NextSet();
				}		
			}	
		}.start();
		
		// Set as soon as the timer starts, so the next Next press goes to btnThirdStep.
		i_btn = 1;
	}
	
	/**
	 * If the camera network has not been confirmed (b_add_Camera false), the wizard just closes.
	 * Otherwise it searches the LAN for the camera's device ID.
	 */
	private void btnThirdStep(){
		b_btn_one = true;
		i_btn = -1;
		if(b_add_Camera){
			
			image_btn.setBackgroundResource(R.drawable.next_button_s);
			image_btn.setText(org.apache.cordova.R.string.Wizard_image_btn_content2);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			b_did_found=false;
			
			// Waits 500 ms, then runs the blocking SearchDID call on a background thread so the UI
			// thread is not held.
			new CountDownTimer(500, 500) {
			
				public void onTick(long l) {	}
			
				public void onFinish() {
					new Thread(new Runnable() {
						public void run() {
							try {
								ArrayList<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();
								int[] nNum = new int[1];
								nNum[0] = 0;
								// The number of results is read from
								// SearchDID.i_lan_search_number, not from nNum.
								SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);
								for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
									m_listSearch.add(result[i]);
								}
								// Every result overwrites str_did, so str_did ends up as the last
								// ID. b_did_found becomes true if any ID has 11 or more
								// characters, for example a 12-character ID.
								for (int i = 0, n = m_listSearch.size(); i < n; i++) {
									String did = m_listSearch.get(i).getDevId();
									m_listSearch.get(i).getIPAddr();
									str_did=did;
									Log.v("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn",	str_did);
									if (str_did != null) {
										Log.v("n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2",	Integer.toString(str_did.length()));
										if (str_did.length() >= 11) {
											Log.v("n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3",	str_did);
											b_did_found = true;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								// The finally block runs even if the search throws. On success it
								// opens live view and closes the wizard. Otherwise it resets to
								// step 0 and rejoins the previously saved network,
								// WHS.save_getNetworkId.
								if (b_did_found) {
									str_wifi = null;
									b_call_Live_View = true;
									WHS.Live_View();
									exitActivityWizard();
								}else{
									str_did = null;
									str_wifi = null;
									b_add_Camera = false;
									i_btn = 0;						
									b_btn_one = false;
									// enableNetwork with disableOthers true switches the phone
									// back to the saved network. If the manager is missing, it is
									// fetched again and Wi-Fi is turned on first.
									if(mWifiManager!=null){				
										mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
									}else{
										mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
										if(mWifiManager!=null){
											if (!mWifiManager.isWifiEnabled()) {
												mWifiManager.setWifiEnabled(true);
											}
											if (mWifiManager.isWifiEnabled()) {
												mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
											}
										}									
									}
									// NextSet touches views and starts timers, so it is posted to
									// the UI thread from this worker.
									runOnUiThread(new Runnable() {
										public void run() {
											NextSet();
										}
									});
								}
								
							}
						}
					}).start();
				}
			}.start();	
		}else{
			b_finish = true;
			exitActivityWizard();
		}		
	}

	/**
	 * image_btn runs the step chosen by i_btn. image_btn2 cancels: it sets run mode 3 and
	 * WHS.b_Run_Wizard_exit, then closes for real because b_finish is true.
	 */
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.image_btn:
			WHS.b_Run_Wizard_exit=false;
			if (i_btn == -2) {
				btnFirstStep();		
			} else if (i_btn == 0) {
				WHS.b_Wizard_connect = false;
				btnSecondStep();
			} else if (i_btn == 1) {
				// b_btn_one stays true from btnThirdStep until a failed search resets it, so
				// repeated presses start only one search.
				if(!b_btn_one){
					btnThirdStep();
				}
			} 
			break;

		case R.id.image_btn2:
			WHS.i_WiFi_Wizard_run=3;
			i_btn=-1;
			b_finish = true;
			WHS.b_Run_Wizard_exit=true;
			exitActivityWizard();		
			break;
		}
	}

	/**
	 * Does nothing once str_wifi is set. setWifiEnabled can take effect later, so isWifiEnabled
	 * may still be false here. In that case no scan is asked for, and the next timer tick tries
	 * again.
	 */
	private void getWiFiInfo() {
		if(mWifiManager!=null){
		
				if(str_wifi==null){
					if (!mWifiManager.isWifiEnabled()) {
						mWifiManager.setWifiEnabled(true);
					}
					
					if (mWifiManager.isWifiEnabled()&&str_wifi==null) {
						// The old registration is dropped before a fresh receiver is registered
						// and b_ScanResult is armed for the coming batch.
						if (wifiReceiver != null) {
							unregisterReceiver(wifiReceiver);
						}
						wifiReceiver = new WifiReceiver();
						registerReceiver(wifiReceiver, new IntentFilter(
								WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
						b_ScanResult=true;
						mWifiManager.startScan();					
					}
				}
		}
	}

	/**
	 * If str_wifi is null and no device ID was found, it shows the retry screen with i_btn 0. If
	 * str_wifi is null but an ID was found, nothing changes. If str_wifi is set, it polls once a
	 * second for up to 120 s until the phone is connected to that SSID.
	 */
	public void NextSet() {
		text_view1.setVisibility(View.VISIBLE);
		if (str_wifi == null) {
			if(!b_did_found){
				b_add_Camera = false;
				text_view1.setText(org.apache.cordova.R.string.Wizard_first_content4);
				image_btn.setVisibility(View.VISIBLE);
				image_btn.setBackgroundResource(R.drawable.next_button_n);
				image_btn.setText(org.apache.cordova.R.string.Wizard_image_btn_content3);
				image_btn2.setVisibility(View.VISIBLE);
				layout_temp.setVisibility(View.VISIBLE);

				i_btn = 0;
				b_btn_one = false;
				text_view2.setVisibility(View.INVISIBLE);
				text_view22.setVisibility(View.INVISIBLE);	
				text_view3.setVisibility(View.INVISIBLE);
			}
			
			
		} else {
			Log.v("ddddddddddddddddddddd", "ddddddddddddddddddddd");
			str_temp_ssid = "";
			b_wifi_joined = false;
			counter5 = new CountDownTimer(120*1000, 1000) {	
				public void onTick(long l) {					
					if (!b_wifi_joined) {
						
						mWifiManager = null;
						mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if(mWifiManager!=null){	
							mWifiInfo = mWifiManager.getConnectionInfo();	
							str_temp_ssid = mWifiInfo.getSSID();	
							char ch_temp = '"';
							// getSSID returns a UTF-8 name wrapped in double quotes. str_wifi
							// "HD-CAM01" is therefore compared as "\"HD-CAM01\"".
							String str_temp = ch_temp + str_wifi + ch_temp;			
							if (str_temp.equals(str_temp_ssid)) {	
								ConnectivityManager connManager = (ConnectivityManager) context
										.getSystemService(Context.CONNECTIVITY_SERVICE);
								NetworkInfo networkInfo = connManager
										.getNetworkInfo(ConnectivityManager.TYPE_WIFI);			
								// If the SSID differs, or matches but Wi-Fi is not yet connected,
								// each tick calls Wizard_connectToHotpot again with mSSID and
								// mBSSID as the receiver last set them.
								if (networkInfo.isConnected()) {
									b_wifi_joined = true;									
									if (counter5 != null) {					
										counter5.cancel();
									}
									
								// Shows success after a 2 s delay. It sets b_add_Camera true, so
								// the next Next press (i_btn is still 1) runs the device ID
								// search.
								new CountDownTimer(2000,2000) {
										public void onTick(long l) {
										}
										public void onFinish() {
											WHS.animation.stop();									
											image_view
													.setBackgroundResource(R.drawable.scanning_08);
											b_wifi_joined = true;
											b_add_Camera = true;
											text_view1
													.setText("Camera added successfully");
											text_view3.setVisibility(View.VISIBLE);
											String str= "( Camera Name: "+ str_wifi + " )";
											text_view3.setText(str);
											image_view.setVisibility(View.INVISIBLE);
											text_view2.setVisibility(View.INVISIBLE);
											text_view22.setVisibility(View.INVISIBLE);
											image_btn.setVisibility(View.VISIBLE);
											image_btn.setBackgroundResource(R.drawable.next_button_n);
											image_btn.setText("Live View");
										
										}

									}.start();

								} else {
									Wizard_connectToHotpot(mSSID, mBSSID, "12345678");
								}
							} else {
								Wizard_connectToHotpot(mSSID, mBSSID, "12345678");
							}
						}
					}
				}

				// After 120 s without a confirmed join, it shows "Camera not found" and sets i_btn
				// 0, so Reconnect runs the scanning step again.
				public void onFinish() {
					
					if (!b_wifi_joined) {
						WHS.animation.stop();
						image_view.setBackgroundResource(R.drawable.scanning_08);
						b_add_Camera = false;
						text_view1.setText("Camera not found");
						image_btn.setVisibility(View.VISIBLE);
						image_btn.setBackgroundResource(R.drawable.next_button_n);
						image_btn.setText("Reconnect");
						image_btn2.setVisibility(View.VISIBLE);
						layout_temp.setVisibility(View.VISIBLE);

						i_btn = 0;
						b_btn_one = false;
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						text_view3.setVisibility(View.INVISIBLE);
					}
				
				}
			}.start();
			
			
		}
	}
	
	/**
	 * Static form of the scanning step, used for run mode 2. It polls for 20 s every 2 s (10
	 * ticks) and keeps text_view2 and text_view22 visible while it waits. It sets run mode 3.
	 */
	public static void WiFi_Wizard(){

		WHS.i_WiFi_Wizard_run=3;		
		i_btn = 0;
		b_finish = false;
		b_btn_one = false;
		text_view1.setText(org.apache.cordova.R.string.Wizard_first_content2);
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
		WHS.animation.start();

		str_wifi = null;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);	
		((ActivityWizard)context).getWiFiInfo();
		
		b_wifi_found = false;
		counter = new CountDownTimer(20000, 2000) {
			public void onTick(long l) {
				if (!b_wifi_found) {
					if (str_wifi == null) {
						text_view2.setVisibility(View.VISIBLE);
						text_view22.setVisibility(View.VISIBLE);
						((ActivityWizard)context).getWiFiInfo();
					} else {
						b_wifi_found = true;					
						// On a match it cancels the timer and moves on to NextSet's connection
						// check.
						if (counter != null) {
							counter.cancel();
						}
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						((ActivityWizard)context).NextSet();			
					}
				}

			}
			public void onFinish() {		
				if (!b_wifi_found) {
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);
					((ActivityWizard)context).NextSet();
				}		
			}	
		}.start();
		
		i_btn = 1;
	}



	/**
	 * Skips batches once WHS.b_Wizard_connect is true, since a match was already handled. It also
	 * skips them when no scan was requested. The first result in list order that qualifies wins.
	 */
	private final class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			if (!WHS.b_Wizard_connect) {
				if(b_ScanResult){
					b_ScanResult=false;
				
					if (mWifiScanResultList.size() != 0)
						mWifiScanResultList.clear();
					// Replaces the list with the system's latest scan results.
					mWifiScanResultList = mWifiManager.getScanResults();
					mWifiInfo = mWifiManager.getConnectionInfo();
					// look for the first access point whose SSID starts with "HD-"
					for (int i = 0; i < mWifiScanResultList.size(); i++) {
						mBSSID=null;
						mSSID=null;
						mSSID = mWifiScanResultList.get(i).SSID;
						mBSSID = mWifiScanResultList.get(i).BSSID;
						int mLevel = mWifiScanResultList.get(i).level;
						str_hd_prefix = "HD-";
						str_ssid_head = "0";
						// SSIDs of 5 characters or fewer get the sentinel "0" and are skipped.
						// "HD-1" (4 characters) is skipped, while "HD-CAM01" gives the head "HD-"
						// and matches.
						if (mSSID.length() > 5) {
							str_ssid_head = mSSID.substring(0, 3);
						} else { // SSID length   <=5
							str_wifi = null;
							str_ssid_head = "0";
						}
						
						Log.v("hhhhhhhhhhhhhhhhhhhh", str_ssid_head);
						
						if (str_ssid_head.equals("0")) {
							str_wifi = null;
						} else {
							if (str_hd_prefix.equals(str_ssid_head)) {
								// Set before connecting, so later batches are ignored until
								// onClick clears it at the next second step.
								WHS.b_Wizard_connect=true;
								Log.v("ppppppppppppppppp", mSSID);
								Log.v("mmmmmmmmmmmmmmmmmmmmmmmm",
										Integer.toString(mLevel));
								str_wifi = mSSID;
								WHS.wizard_mSSID = mSSID;
								WHS.wizard_mBSSID = mBSSID;
								Wizard_connectToHotpot(WHS.wizard_mSSID, WHS.wizard_mBSSID, "12345678");		
								b_wifi_found = true;
								if (counter != null) {
									counter.cancel();
								}
									
								text_view2.setVisibility(View.INVISIBLE);
								text_view22.setVisibility(View.INVISIBLE);
								NextSet();	
								// Stops at the first match, so mSSID and mBSSID keep that access
								// point's values.
								break;
							}
						}
					}
				}
			
			}
		}
	}

	/**
	 * Empty stub: scan lists come through WifiReceiver instead.
	 */
	@Override
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {
	}
	
	@Override
	public boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo) {
		return false;
	}

	@Override
	public void operationByType(WifiHotManager.OpretionsType type, String SSID, String pWd) {
	}
	
	/**
	 * Drops the receiver registration and the reference as the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(wifiReceiver);
		wifiReceiver = null;
		super.onDestroy();
	}
	
	/**
	 * Every timer is cancelled first. If b_finish is false (set by btnSecondStep or WiFi_Wizard),
	 * Back or any finish() call resets the screen to the first step instead of closing it.
	 * Otherwise it sets WHS.b_onRegistered and really closes.
	 */
	@Override
	public void finish() {
		
		if (counter != null) {
			counter.cancel();
		}
	
		
		if (counter2 != null) {					
			counter2.cancel();
		}	
		if (counter3 != null) {					
			counter3.cancel();
		}	
		if (counter4 != null) {					
			counter4.cancel();
		}	
		if (counter5 != null) {
			counter5.cancel();
		}
	
		
		if (!b_finish) {		
			b_finish = true;
			if (counter != null) {
				counter.cancel();
				WHS.animation.stop();	
			}		
			str_wifi = null;
			// Resets to step 0, so a press on the redrawn first screen goes straight to the
			// scanning step.
			i_btn = 0;
			b_btn_one = false;
			b_add_Camera = false;		
			text_view1.setText(org.apache.cordova.R.string.Wizard_first_content1);	
			image_btn.setBackgroundResource(R.drawable.next_button_n);
			image_btn.setVisibility(View.VISIBLE);
			image_btn.setText(org.apache.cordova.R.string.Wizard_image_btn_content1);
			image_btn2.setVisibility(View.VISIBLE);
			layout_temp.setVisibility(View.VISIBLE);
			text_view2.setVisibility(View.VISIBLE);
			text_view22.setVisibility(View.VISIBLE);
			text_view3.setVisibility(View.INVISIBLE);
			image_view.setBackgroundResource(R.drawable.power_cable);
			image_view.setVisibility(View.VISIBLE);
		} else {
			WHS.b_onRegistered=true;
			super.finish();
		}

	}
	
	/**
	 * b_finish must be set before finish(), or finish() would reset the screen instead of closing.
	 */
	public static void exitActivityWizard() {
		b_finish = true;
		((Activity) context).finish();
	}
	
	/**
	 * Uses the fixed local mPassword, not the password argument. A 64-digit hex key is stored raw
	 * as the PSK; any other passphrase is wrapped in quotes as ASCII. Each call adds a network,
	 * enables it with others disabled, and asks Wi-Fi to reconnect.
	 */
	public void Wizard_connectToHotpot(String SSID, String BSSID, String password) {
	
		mWifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		String mPassword = "12345678";
		WifiConfiguration config = new WifiConfiguration();
		config.BSSID = BSSID ;
		config.SSID = "\"" + SSID + "\"";
		config.status = WifiConfiguration.Status.ENABLED;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		if (mPassword.matches("[0-9A-Fa-f]{64}")) {
			config.preSharedKey = mPassword;
		} else {
			config.preSharedKey = "\"" + mPassword + "\"";
		}
	
		int netId = mWifiManager.addNetwork(config);
		boolean success = mWifiManager.enableNetwork(netId, true);
		if (success) {
			Log.v("oooooooooooooooo", "oooooooooooooooo");
		} else {
			Log.v("xxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxx");
		}
		mWifiManager.reconnect();			
	}
		
	/**
	 * Registers the current wifiReceiver for scan results every time the screen resumes.
	 */
	@Override
	protected void onResume() {
		registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));	
		super.onResume();
	}
}
