/*
 * Checks a server for a newer app build and, once the user agrees, downloads the APK and hands it
 * to the system installer. startCheckUpgrade first checks external storage, the network and Wi-Fi.
 * A worker thread then fetches a JSON version file and compares its dotted version name with the
 * installed one. Results come back to the main thread through mHandler as numbered messages: a
 * prompt message opens the dialog, the dialog's confirm button sends a message that starts a
 * second worker, and that worker streams the file to disk. When the stream ends, a posted runnable
 * launches the installer. newVerCode and newVerName are written by the first worker and read there
 * when it builds the prompt text.
 */
package com.garvivex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class StarxCheckApkUpgrade {
	public boolean mInstallApkSilent = false;
	public Activity mActivity;
	public Context mContext;
	public String mPackageName;
	public String mServerUrl;
	public String mApkVerFile;
	public String mApkName;
	
	/**
	 * These stay at -1 and empty until a version file has been read, and are set on the check
	 * thread.
	 */
	private int newVerCode = -1;
    private String newVerName = ""; 
    
    /**
     * It is created in the constructor with no Looper argument, so it binds to the constructing
     * thread's looper; that must be the UI thread, because its messages open dialogs and start
     * activities.
     */
    private Handler mHandler;
	/**
	 * These are the message codes mHandler understands; any other code is ignored.
	 */
	protected static final int BEGIN_DOWNLOADFILE_PROMPTE = 0;
	protected static final int DOWNLOAD_NEW_APK_FILE = 1; 
	protected static final int DOWNLOAD_FILE_PROGRESS = 2;
	
	public StarxCheckApkUpgrade(Activity activity, Context ctx, String packageName, String serverUrl, String apkVerCoderFile, String apkName) {
		mActivity = activity;
		mContext = ctx;
		mPackageName = packageName;
		mServerUrl = serverUrl;
		mApkVerFile = apkVerCoderFile;
		mApkName = apkName;
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BEGIN_DOWNLOADFILE_PROMPTE:
					showUpgradeApkPrompt(msg);
					break;
				case DOWNLOAD_NEW_APK_FILE:
					downloadNewApkFile();
					break;
				case DOWNLOAD_FILE_PROGRESS:
					// arg1 carries the percentage computed by the download loop, and it is only
					// logged.
					log("app download progress: " + msg.arg1);
					break;
				default:
					break;
				}
				
				super.handleMessage(msg);
			}
		};
	}

	public void startCheckUpgrade()	
	{
		log("startCheckUpgrade()");
		
		/* 判断是否有SD卡 */
		if (StarxFileHandler.getSDRootPath() == null) {
			// Each failed precondition here ends the check with only a log line; nothing reports
			// it to the caller.
			log("SD card not mounted!");
		} else {				
			// The download later saves into this same folder, so the folder is created before any
			// network work.
			StarxFileHandler.createDir(StarxFileHandler.getSDRootPath() + "/WHS/");
			
            if (!StarxNetworkUtil.isNetworkAvailable(mContext)) {
                log("network not available!");
			} else if (!StarxNetworkUtil.isWifi(mContext)) {
				log("only goon upgrade when wifi connected!");
			} else {
				checkApkVersionCode();
			}
		}
	}
	
	private void checkApkVersionCode() {
        log("checkApkVersionCode()");
        // The version file comes over the network, which the main thread may not do, so the
        // comparison runs here and only the prompt goes back through mHandler.
        new Thread(new Runnable() {
            public void run() {
                // If the fetch or the parse fails, the thread ends silently and no prompt appears.
                if (getNewVerCode()) {
                    
                    boolean needUpgrade = false;
                    int curVerCode = StarxPackgeUtil.getVerCode(mContext, mPackageName);
                    String curVerName = StarxPackgeUtil.getVerName(mContext, mPackageName);
                    log("current Version Code = " + curVerCode + ", verName = " + curVerName);
                    log("newVerCode = " + newVerCode + ", newVerName = " + newVerName);    

                	// 解析版本号码，判断是否需要更新版本
                	int cur1 = 0, cur2 = 0, cur3 = 0;
                	// A missing or non-numeric part stops parsing at that part, so the parts
                	// already read are kept and the rest stay 0: "2.5" gives 2, 5, 0 because the
                	// third index throws.
                	try {
                		String[] curArray = curVerName.split("\\.");
                		cur1 = Integer.parseInt(curArray[0]);
                		cur2 = Integer.parseInt(curArray[1]);
                		cur3 = Integer.parseInt(curArray[2]);
                	} catch (Exception e) {                		
                	}
                	
                	int new1 = 0, new2 = 0, new3 = 0;
                	try {
                		String[] newArray = newVerName.split("\\.");
                		new1 = Integer.parseInt(newArray[0]);
                		new2 = Integer.parseInt(newArray[1]);
                		new3 = Integer.parseInt(newArray[2]);
                	} catch (Exception e) {                		
                	}
                	
                	log("cur1 = " + cur1 + ", cur2 = " + cur2 + ", cur3 = " + cur3);              	
                	log("new1 = " + new1 + ", new2 = " + new2 + ", new3 = " + new3);
                	
                	// This compares major, then minor, then patch, and only a strictly greater new
                	// name upgrades. For current 1.2.9 and new 1.3.0, new2 is 3 and cur2 is 2, so
                	// needUpgrade becomes true; equal names give false.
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
                	
                    if (needUpgrade) {
                        Message msg = new Message();
                        msg.what = BEGIN_DOWNLOADFILE_PROMPTE;
                        // This text becomes the dialog body in showUpgradeApkPrompt.
                        msg.obj = "Current Version:" + curVerName + "\nNew Version:" + newVerName + "\nUpgrade Now?";
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }
	
	/**
	 * Reads verCode and verName from the JSON at mServerUrl + mApkVerFile; the two strings are
	 * joined as they are, so the separator must be in one of them. Any exception gives false, and
	 * newVerCode may already be overwritten when verName is missing.
	 */
	private boolean getNewVerCode() {
        boolean ret = false;
        try {
			JSONObject verJSON = new JSONObject(StarxNetworkUtil.getContent(mServerUrl + mApkVerFile));
			newVerCode = Integer.parseInt(verJSON.getString("verCode"));
			newVerName = verJSON.getString("verName");
			
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }      
    
        return ret;
    }
	
	/**
	 * Runs on mHandler's thread. The button set with setNegativeButton carries the btn_ok label
	 * and starts the download through DOWNLOAD_NEW_APK_FILE; the btn_cancel button only closes the
	 * dialog.
	 */
	private void showUpgradeApkPrompt(Message msg) {
		log("showUpgradePrompt()");
		new AlertDialog.Builder(mActivity)
		.setTitle(mActivity.getString(R.string.Find_New_App_Version))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage((String)msg.obj)
		.setNegativeButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {							       	
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
	
								Message msg = new Message();
								msg.what = DOWNLOAD_NEW_APK_FILE;
								mHandler.sendMessage(msg);
							}
	  				   	})
		.setPositiveButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {							    		
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
		.show();
	}
	
	private void downloadNewApkFile() {
		log("downloadNewApkFile().");
		 
		// downloadFinish rebuilds this same folder and name, so the installer opens the file
		// written here.
		final String srcUrl = mServerUrl + mApkName;
		final String savePath = StarxFileHandler.getSDRootPath() + "/WHS/" + mApkName;
		// The file is deleted before the worker starts, so a request that fails leaves no earlier
		// file at this path.
		StarxFileHandler.deleteFile(savePath);
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(srcUrl);
                HttpResponse response;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    // Any non-200 reply goes to the IOException handler, which deletes the partial
                    // file.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("HTTP " + response.getStatusLine() + " for " + srcUrl);
                    }
                    HttpEntity entity = response.getEntity();
                    // The length may be -1 when the server sends none, and progress then reports
                    // 0.
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if (is != null) {
                        File file = new File(savePath);
                        fileOutputStream = new FileOutputStream(file);
                                                
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        long count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;   
                            
                            Message msg = new Message();
                            msg.what = DOWNLOAD_FILE_PROGRESS;
                            // This is the percentage of bytes so far: 512 of 2048 bytes gives
                            // 51200 / 2048 = 25. The multiply is done in long, so large files do
                            // not overflow, and at most one message goes out per 1024-byte read.
                            msg.arg1 = length > 0 ? (int)((count * 100 ) / length) : 0;
    						mHandler.sendMessage(msg);
                        }

                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    
                    // It is posted rather than called, so the installer intent is started from
                    // mHandler's thread.
                    mHandler.post(new Runnable() {
						public void run() {
                            downloadFinish();
						}
					});                                  
                    
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    StarxFileHandler.deleteFile(savePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    StarxFileHandler.deleteFile(savePath);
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
        }.start();			
	}
	
	/**
	 * Starts the package installer on the saved file. FLAG_ACTIVITY_NEW_TASK is needed because
	 * mContext need not be an Activity, and the read grant lets the installer open the content
	 * URI.
	 */
	private void downloadFinish() {
		log("downloadFinish()");
		String saveFilePath = StarxFileHandler.getSDRootPath() + "/WHS/" + mApkName;
		Intent intent = new Intent(Intent.ACTION_VIEW);        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// the installer reads the file through StarxApkProvider: a file:// URI is refused across apps
		intent.setDataAndType(Uri.parse("content://" + mContext.getPackageName() + ".apkprovider/" + Uri.encode(new File(saveFilePath).getName())),"application/vnd.android.package-archive");				
		mContext.startActivity(intent); 
	}
	
	/**
	 * All diagnostics go to the info log with a fixed tag and an arrow prefix.
	 */
	protected void log(String text) {
		Log.i("jdoe", "============> " + text);		
	}
}
