/*
 * Checks whether the gateway firmware on the server is newer than the version the caller passes
 * in, downloads the firmware file if the user agrees, and reports the new version to a listener.
 * startCheckUpgrade checks storage, the network and Wi-Fi. A version thread then fetches a JSON
 * file, compares dotted names and sends either a prompt or a toast through mHandler. The dialog's
 * confirm button starts a download thread, whose completion is posted back to call downloadFinish.
 * Every path that ends the check without a download clears WHS.mGatewayUpgradeCheck and, unless a
 * stop came first, sends WHS's handler an exit message with a reason string. The volatile
 * runThread flag is shared by stopUpgradeProgress and both workers, and a stop uses it to suppress
 * further prompts, most messages and the listener call.
 */
package com.garvivex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenbevel.ceres.whs.WHS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.R;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class StarxCheckGatewayUpgrade {
	public Activity mActivity;
	public Context mContext;	
	public String mServerUrl;
	public String mVerFile;
	public String mFirmwareFile;
	/**
	 * This is the installed version as the caller gives it: one leading character, then dotted
	 * numbers, with an optional fourth part that is compared as a customer ID.
	 */
	public String mCurVerName;
	
	/**
	 * The version thread writes this; the prompt text reads it, and it is passed to the listener.
	 */
	private String mNewVerName = null;
    private Handler mHandler;
    private GwDownloadListener mListener;    

	protected static final int BEGIN_DOWNLOADFILE_PROMPTE = 0;
	protected static final int DOWNLOAD_NEW_GATEWAY_FIRMWARE = 1; 
	protected static final int DOWNLOAD_FILE_PROGRESS = 2;
	protected static final int SHOW_TOAST = 3;
	private Thread checkGatewayVersionThread;
	private Thread downloadNewFirmwareThread;
	/**
	 * The workers check it before each visible effect. Only stopUpgradeProgress changes it, and
	 * nothing here sets it back to true, so after a stop this instance runs no more checks or
	 * downloads.
	 */
	private volatile boolean runThread = true;
	
	/**
	 * Stops all work in flight: it clears runThread and interrupts both workers. It also drops the
	 * listener, so a download that still completes calls no one. The dialog's cancel button calls
	 * it too.
	 */
	public void stopUpgradeProgress() {
		runThread = false;
		if (checkGatewayVersionThread != null) {
			checkGatewayVersionThread.interrupt();
			checkGatewayVersionThread = null;
		}
		if (downloadNewFirmwareThread != null) {
			downloadNewFirmwareThread.interrupt();
			downloadNewFirmwareThread = null;
		}
		mListener = null;
		// the handler stays: a worker past its runThread check may still use it; what is queued is dropped
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * It is called on mHandler's thread with the version name read from the server, once the
	 * firmware file is fully written.
	 */
	public interface GwDownloadListener {
		public void onDownloadFinish(String newVer);
	} 
	
	/**
	 * The listener must be set before the download ends, and stopUpgradeProgress clears it.
	 */
	public void setListenre(GwDownloadListener listener) {
		mListener = listener;
	}
	
	public StarxCheckGatewayUpgrade(Activity activity, Context ctx, 
			String serverUrl, String verFile, String firmwareFile, String curVerName) {
		mActivity = activity;
		mContext = ctx;
		mServerUrl = serverUrl;
		mVerFile = verFile;
		mFirmwareFile = firmwareFile;
		mCurVerName = curVerName;
		
		// The handler binds to the constructing thread's looper, which must be the UI thread
		// because these messages show dialogs and toasts.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BEGIN_DOWNLOADFILE_PROMPTE:
					showUpgradeGatewayPrompt(msg);
					break;
				case DOWNLOAD_NEW_GATEWAY_FIRMWARE:
					downloadNewGatewayFirmware();
					break;
				case DOWNLOAD_FILE_PROGRESS:
					Log.e("firmware update", "gateway download progress: " + msg.arg1);
					break;
				case SHOW_TOAST:
					// Shows the string in obj, which tells the user the gateway is already
					// current.
					Toast.makeText(mActivity, (String)msg.obj, Toast.LENGTH_SHORT).show();
				default:
					break;
				}
				
				super.handleMessage(msg);
			}
		};
	}

	public void startCheckUpgrade()	
	{
		Log.e("firmware update", "startCheckUpgrade");
		
		/* 判断是否有SD卡 */
		if (StarxFileHandler.getSDRootPath() == null) {
			Log.e("firmware update", "SD card not mounted!");
			
			// Each failed precondition ends the check the same way: it clears the shared flag,
			// then gives WHS's handler an exit message whose obj names the reason.
			WHS.mGatewayUpgradeCheck = false;
			Message msgWHS = WHS.getHandler().obtainMessage(); 
			msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
			msgWHS.obj = "SD card not mounted!"; 
			msgWHS.sendToTarget();
		} else {				
			// The firmware is saved into this folder later.
			StarxFileHandler.createDir(StarxFileHandler.getSDRootPath() + "/WHS/");
			
            if (!StarxNetworkUtil.isNetworkAvailable(mContext)) {
            	Log.e("firmware update", "network not available!");
            	
            	WHS.mGatewayUpgradeCheck = false;
    			Message msgWHS = WHS.getHandler().obtainMessage(); 
    			msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
    			msgWHS.obj = "network_not_available"; 
    	        msgWHS.sendToTarget();    	        
			} else if (!StarxNetworkUtil.isWifi(mContext)) {
				Log.e("firmware update", "only goon upgrade when wifi connected!");
				
				WHS.mGatewayUpgradeCheck = false;
    			Message msgWHS = WHS.getHandler().obtainMessage(); 
    			msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
    			msgWHS.obj = "only_goon_upgrade_when_wifi_connected"; 
    	        msgWHS.sendToTarget();    	        
			} else {
				downloadGatewayVerFile();
			}
		}
	}
	
	private void downloadGatewayVerFile() {
        Log.e("firmware update", "downloadVersionFile()");
        
        // The thread is kept in a field so stopUpgradeProgress can interrupt it.
        checkGatewayVersionThread = new Thread(new Runnable() {
            public void run() {            	
            	// If a stop came before the thread ran, the thread ends with no message.
            	if (!runThread) {
            		return;
            	}
            	
                if (getNewVerCode()) {                    
                    boolean needUpgrade = false;
                    log("mCurVerName = " + mCurVerName + ", mNewVerName = " + mNewVerName);   

                	// 解析版本号码，判断是否需要更新版本
                	int cur1 = 0, cur2 = 0, cur3 = 0;
                	String curCustomerID = "";
                	int new1 = 0, new2 = 0, new3 = 0;
                	String newCustomerID = "";
                	// This is true only when both names have a fourth part; if only one does, the
                	// customer ID is ignored.
                	boolean hasFourDigit = false;
                	// One try covers both names: if the current name fails to parse, the new one
                	// is never read and stays 0.0.0, so no upgrade follows. substring(1) drops the
                	// first character, so "V1.2.3" gives major 1.
                	try {
                		String[] curArray = mCurVerName.split("\\.");
                		cur1 = Integer.parseInt(curArray[0].substring(1));
                		cur2 = Integer.parseInt(curArray[1]);
                		cur3 = Integer.parseInt(curArray[2]);
                    	
                		String[] newArray = mNewVerName.split("\\.");
                		new1 = Integer.parseInt(newArray[0].substring(1));
                		new2 = Integer.parseInt(newArray[1]);
                		new3 = Integer.parseInt(newArray[2]);
                		if (curArray.length >= 4 && newArray.length >= 4) {
                			hasFourDigit = true;
                		}
                		
                		if (hasFourDigit) {
                			curCustomerID = curArray[3];
                			newCustomerID = newArray[3];
                		}
                	} catch (Exception e) {                		
                		Log.e("FW Update", "Version format error,new:" + mNewVerName + ",old:" + mCurVerName);
                	}
                	
                	log("cur1 = " + cur1 + ", cur2 = " + cur2 + ", cur3 = " + cur3);              	
                	log("new1 = " + new1 + ", new2 = " + new2 + ", new3 = " + new3);
                	
                	// This compares major, then minor, then patch, and only a strictly greater new
                	// name qualifies. For current V1.4.2 and new V1.4.10, patch 10 beats 2, so an
                	// upgrade follows.
                	if (new1 > cur1) {
                		needUpgrade = true;
                	} else if (new1 == cur1) {
                		if (new2 > cur2) {
                    		needUpgrade = true;
                    	} else if (new2 == cur2) {
                    		if (new3 > cur3) {
                    			needUpgrade = true;
                    		}
                    	}
                	}
                	
                	// A differing customer ID vetoes any newer number: V2.0.0.A against V1.0.0.B
                	// gives no upgrade, while .a and .A count as the same.
                	if (hasFourDigit && !curCustomerID.equalsIgnoreCase(newCustomerID)) {
                		needUpgrade = false;
                	}
                	
                    if (needUpgrade) {
                        Message msg = new Message();
                        msg.what = BEGIN_DOWNLOADFILE_PROMPTE;
                        msg.obj = "Current Version:" + mCurVerName + "\nNew Version:" + mNewVerName + "\nUpgrade Now?";
                        // The check comes after the message is built, so a stop during the fetch
                        // prevents the dialog.
                        if (!runThread) {
                        	return;
                        }
                        mHandler.sendMessage(msg);
                    } else {
                    	// When no upgrade is needed, the check ends here. The toast is skipped
                    	// after a stop, but the exit message goes out either way.
                    	WHS.mGatewayUpgradeCheck = false;
                    	Message msg = new Message();
                        msg.what = SHOW_TOAST;
                        msg.obj = mActivity.getString(R.string.Gateway_version_is_the_latest);
                        if (runThread) {
                        	mHandler.sendMessage(msg);
                        }
                        
            			Message msgWHS = WHS.getHandler().obtainMessage(); 
            			msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
            			msgWHS.obj = "Gateway_version_is_the_latest"; 
            	        msgWHS.sendToTarget();                 	
                    }
                }
            }
        });  
        
        checkGatewayVersionThread.start();        
    }
	
	/**
	 * Only verName is read. A failure also ends the check here, so when this returns false the
	 * caller exits without sending any further message.
	 */
	private boolean getNewVerCode() {
        boolean ret = false;
        try {
			JSONObject verJSON = new JSONObject(StarxNetworkUtil.getContent(mServerUrl + mVerFile));
			mNewVerName = verJSON.getString("verName");
			
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            // no version: the check ends, and the page is told, unless a stop has ended it already
            if (runThread) {
            	WHS.mGatewayUpgradeCheck = false;
            	Message msgWHS = WHS.getHandler().obtainMessage();
            	msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
            	msgWHS.obj = "can_not_get_gateway_version";
            	msgWHS.sendToTarget();
            }
        }      
    
        return ret;
    }
	
	/**
	 * Runs on mHandler's thread. The btn_ok button, set with setNegativeButton, starts the
	 * download and asks WHS to show a start notice. The btn_cancel button stops the workers and
	 * reports a user cancel. setCancelable(false) keeps the back key from closing the dialog, so
	 * each prompt ends in either a download or a cancel exit.
	 */
	private void showUpgradeGatewayPrompt(Message msg) {
		log("showUpgradeGatewayPrompt()");
		new AlertDialog.Builder(mActivity)
		.setTitle(mActivity.getString(R.string.Find_New_App_Version))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage((String)msg.obj)
		.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {							       	
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
	
								Message msg = new Message();
								msg.what = DOWNLOAD_NEW_GATEWAY_FIRMWARE;
								if (runThread) {
									mHandler.sendMessage(msg);
								}
								
								// This notice is sent even after a stop, unlike the download
								// message above.
								Message msgWHS = WHS.getHandler().obtainMessage(); 
								msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_TOAST;
								msgWHS.obj = mActivity.getString(R.string.start_to_download_firmware_file); 
						        msgWHS.sendToTarget();							
				    }
	  		 })
		.setPositiveButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {							    		
							public void onClick(DialogInterface dialog, int which) {
								stopUpgradeProgress();
								
								WHS.mGatewayUpgradeCheck = false;
								dialog.dismiss();
								
								Message msgWHS = WHS.getHandler().obtainMessage(); 
								msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
								msgWHS.obj = "Gateway_upgrade_user_cancel_msg"; 
						        msgWHS.sendToTarget();
							}
						})
		.setCancelable(false)
		.show();
	}
	
	private void downloadNewGatewayFirmware() {
		log("downloadNewApkFile()");
		 
		final String srcUrl = mServerUrl + mFirmwareFile;
		// The file is deleted before the new run, so a file left by a stopped or failed download
		// is removed here.
		final String savePath = StarxFileHandler.getSDRootPath() + "/WHS/" + mFirmwareFile;
		StarxFileHandler.deleteFile(savePath);
		downloadNewFirmwareThread = new Thread(new Runnable() {
            public void run() {
            	// A stop between the tap and the thread start ends the thread before any
            	// connection is made.
            	if (!runThread) {
                	return;
                }
            	
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(srcUrl);
                HttpResponse response;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    // A non-200 reply is handled like any I/O error below.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    	throw new IOException("HTTP " + response.getStatusLine() + " for " + srcUrl);
                    }
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        File file = new File(savePath);
                        fileOutputStream = new FileOutputStream(file);
                                                
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        long count = 0;
                        // runThread is checked after each read, so a stop ends the loop within one
                        // 1024-byte buffer. The partial file then stays on disk until the next
                        // download deletes it.
                        while ((ch = is.read(buf)) != -1 && runThread) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;   
                            
                            Message msg = new Message();
                            msg.what = DOWNLOAD_FILE_PROGRESS;
                            // This is a percentage in long arithmetic: 3072 of 12288 bytes gives
                            // 307200 / 12288 = 25, and an unknown length of -1 reports 0.
                            msg.arg1 = length > 0 ? (int)(100 * count / length) : 0;
                            if (runThread) {
    							mHandler.sendMessage(msg);
                            }
                        }

                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    
                    // A stopped download returns here, so downloadFinish, and with it the
                    // listener, is not reached.
                    if (!runThread) {
                    	return;
                    }
                    // The call is posted so the listener runs on mHandler's thread.
                    mHandler.post(new Runnable() {
						public void run() {
							downloadFinish();
						}
					});                                  
                    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();  
                    // The shared flag is cleared even after a stop; only the exit message is
                    // skipped.
                    WHS.mGatewayUpgradeCheck = false;
                    if (runThread) {
                    	Message msgWHS = WHS.getHandler().obtainMessage();
                    	msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
                    	msgWHS.obj = "gateway_download_firmware_error";
                    	msgWHS.sendToTarget();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    WHS.mGatewayUpgradeCheck = false;
                    if (runThread) {
                    	Message msgWHS = WHS.getHandler().obtainMessage();
                    	msgWHS.what = WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT;
                    	msgWHS.obj = "gateway_download_firmware_error";
                    	msgWHS.sendToTarget();
                    }
                } finally {
                	// the file and the connection (with its stream) are released on every path
                	if (fileOutputStream != null) {
                		try {
                			fileOutputStream.close();
                		} catch (IOException e) {
                		}
                	}
                	client.getConnectionManager().shutdown();
                }
            }
        });
		downloadNewFirmwareThread.start();
	}
	
	/**
	 * Success is reported only through the listener. Unlike the other endings, this sends no exit
	 * message to WHS and leaves WHS.mGatewayUpgradeCheck unchanged.
	 */
	private void downloadFinish() {
		Log.e("firmware update", "downloadFinish()");
		
		if (mListener != null) {
			mListener.onDownloadFinish(mNewVerName);
		}
	}
	
	/**
	 * These are info-level diagnostics with a fixed tag, while the rest of the class logs at error
	 * level under "firmware update".
	 */
	protected void log(String text) {
		Log.i("jdoe", "===========>" + text);
	}
}
