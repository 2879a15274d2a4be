package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.garvivex.utils.StarxPackgeUtil;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements  IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener{
   public static Handler mHandler;
   public static boolean AES_ENABLE = true;
   private static P2PGateway mP2PGwRunning = null;
   public static boolean mPinlockEnabled = false;
   public static boolean mGesturePwExist = false;
   public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static ArrayList<ItemModel> mItemsList = null;
	private int mStep = 0;

 
    public String request_command(String param)
    {
    	System.gc();
    	log("send command to p2p device. param = " +param);
    	if ( mP2PGwRunning == null )
    	{
    		return "{\"result\":\"gateway disconnected\"}";
    	}
    	String reply = "";
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		// AES output is whole 16-byte blocks, so any other length is reported as errorcode
        		// 3 without sending anything.
        		if(encrpt_buf_send.length%16 != 0){
        			reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
        		}
        		else
        		{
        			// The payload written after this header must fit the 2048-byte buffer with its
        			// 4 header bytes, so at most 2044 bytes; a larger one overflows the buffer,
        			// which the catch below turns into errorcode 3.
        			int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 		rcvBuf.putInt(command);
           	 		rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 		// Only the 4 header bytes plus the payload are sent, not the whole 2048-byte
           	 		// buffer.
           	 		data_reply = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 		log("get gateway reply encrypt data : "+data_reply);
           	 		if (data_reply == null){
    					reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
    				}
    				else
    				{
    					log("data size = " + data_reply.length );
    					// A reply that is not a whole number of 16-byte blocks cannot be
    					// decrypted, so it is reported as errorcode 1; a null reply is errorcode
    					// 2.
    					if(data_reply.length % 16 != 0){
    						reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
    					}
    					else
    					{
           	 				String reply_buf = AESUtils.decryptAES(data_reply);
           	 				rcvBuf.clear();
           	 				reply = reply_buf;
           	 				if(null != reply){
           	 					reply = AESUtils.delTailString(reply);
           	 				}
    					}
    				}
        		}
    		} catch (Exception e) {
    			Log.e("request_command",e.toString());
    			reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
    		}
	     }
    	 else{
           	// This plain-text path has no try/catch, so an oversized param or a null response
           	// throws to the caller instead of returning an error JSON.
           	byte[] param_array = param.getBytes();
           	int command = 285212672 + param_array.length;  // packet header carries the payload length
           	rcvBuf.putInt(command);
           	rcvBuf.put(param.getBytes(), 0, param.getBytes().length);
           	byte[] response = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+param_array.length);
           	reply = new String(response);
           	rcvBuf.clear();
    	 }
    	 
    	 log("request_command reply  = "+reply);
		
		// Replies are routed by substring match on the raw text, so the first branch whose marker
		// appears wins; "devicejsontree" is checked before the others.
		if(reply != null){
			if(reply.contains("devicejsontree"))
			{
				// refresh the stored item list
				saveDeviceItemsInAndroid(reply);
			}
			else if (reply.contains("removeItem")&&reply.contains("JSW-Camera-0001"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					String did = jResult.getString("did");
					stopP2PCamConn(did);
					deleteP2PDevFromDid(did);
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
			else if (reply.contains("getIpValue"))
			{
				// replace the "\n" by "", make json type safe.
				reply = reply.replace("\"\\n\"", "\"\"");
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					String wan_ip = "";
					String wan_netmask = "";
					String wan_gateway = "";
					String dhcp_enable = "1";
					String wan_dns = "";

					// Each field is taken only when its key appears in the reply; a missing one
					// stays empty, or "1" for dhcp_enable.
					if (reply.contains("\"wan_ip\"")&&(jResult.getString("wan_ip") != null))
					{
						wan_ip = jResult.getString("wan_ip").split("\n")[0];
					}
					if (reply.contains("\"wan_netmask\"")&&(jResult.getString("wan_netmask") != null))
					{
						wan_netmask = jResult.getString("wan_netmask").split("\n")[0];
					}
					if (reply.contains("\"wan_gateway\"")&&(jResult.getString("wan_gateway") != null))
					{
						wan_gateway = jResult.getString("wan_gateway").split("\n")[0];
					}
					if (reply.contains("\"dhcp_enable\"")&&(jResult.getString("dhcp_enable") != null))
					{
						// A boolean "true"/"false" is normalised to "1"/"0"; any other value is
						// passed through as sent.
						if (jResult.getString("dhcp_enable").equalsIgnoreCase("true")) {
							dhcp_enable = "1";
						}
						else if (jResult.getString("dhcp_enable").equalsIgnoreCase("false")) {
							dhcp_enable = "0";
						}
						else
						{
							dhcp_enable = jResult.getString("dhcp_enable");
						}
					}
					if (reply.contains("\"wan_dns\"")&&(jResult.getString("wan_dns") != null))
					{
						wan_dns = jResult.getString("wan_dns").split("\n")[0];
					}
					
					JSONObject objSrc = new JSONObject();
					objSrc.put("wan_ip",wan_ip);
					objSrc.put("wan_netmask",wan_netmask);
					objSrc.put("wan_gateway",wan_gateway);
					objSrc.put("dhcp_enable",dhcp_enable);
					objSrc.put("wan_dns",wan_dns);
					
	    			// On success the caller gets this flattened object instead of the gateway's
	    			// original reply; on a parse failure the original reply is returned.
	    			reply = objSrc.toString();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (reply.contains("getGatewaySiren"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					// The gateway's boolean becomes a string "true"/"false" under "onoff".
					if (Boolean.valueOf(jResult.getBoolean("gatewaySiren"))==true) {
						JSONObject objSrc = new JSONObject();
						objSrc.put("onoff","true");
						
		    			reply = objSrc.toString();
					}
					else
					{
						JSONObject objSrc = new JSONObject();
						objSrc.put("onoff","false");
		    			reply = objSrc.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (reply.contains("getMultiItemOneStatus"))
			{
				try {
					JSONObject jResult = new JSONObject(reply).getJSONObject("result");
					// update the local value
					Log.e("native getMultiItemOneStatus", "jResult:" +jResult.toString());
					Log.e("native getMultiItemOneStatus", "jResult.keys():" + String.valueOf(jResult.length()));
					
					// Updates the cached items in place; the reply itself is returned unchanged.
					updateItemModelStatusByDictionary(jResult);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return reply;
    }

    /**
     * Like request_command, but for event lists that arrive in pages, which are merged into one
     * JSON array.
     */
    public String request_command_loop(String param)
    {
    	System.gc();
    	String reply = "";
    	if ( mP2PGwRunning == null )
    	{
    		return "{\"result\":\"gateway disconnected\"}";
    	}
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		if(encrpt_buf_send.length%16 != 0){
        			return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
        		}
        		int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 	rcvBuf.putInt(command);
           	 	rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 	data_reply = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 	log("get gateway reply encrypt data : "+data_reply);
           	 	if (data_reply == null){
    				return "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
    			}
    			log("data size = " + data_reply.length );
    			if(data_reply.length % 16 != 0){
    				return "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
    			}
           	 	String reply_buf = AESUtils.decryptAES(data_reply);
           	 	rcvBuf.clear();
           	 	reply = reply_buf;
           	 	if(null != reply){
           	 		reply = AESUtils.delTailString(reply);
           	 		
           	 		// The header is everything up to and including the opening bracket of the
           	 		// result array.
           	 		String replyHeadString = getHeadEventListResponse(reply);
           	 		
           	 		String splitTempReply = splitEventListResponse(reply);
           	 		boolean isSensorEvent = false;
           	 		// An empty first page means there are no events, so no more pages are
           	 		// requested and "{\"result\":\"\"}" is returned.
           	 		if (splitTempReply.length() != 0) {
           	 			isSensorEvent = true;
					}
           	 		String replyTempString = replyHeadString;
           	 		replyTempString = replyTempString+splitTempReply;
           	 		// keep fetching event pages until the gateway sends an empty one
           	 	    while (isSensorEvent) {
           	 	    	// Each further page is requested by resending the same param; a null or
           	 	    	// empty page ends the loop.
           	 	    	String tempReply = handleP2pResponse(param);
           	 	    	if (tempReply != null) {
           	 	    		String splitTempReply2 = splitEventListResponse(tempReply);
           	 	    		if (splitTempReply2.length() == 0) {
           	 	    			break;
							}
           	 	    		// Pages are joined with commas so the merged text stays one array,
           	 	    		// e.g. head + "{a}" + "," + "{b}" + "]}".
           	 	    		replyTempString = replyTempString+",";
           	 	    		replyTempString = replyTempString + splitTempReply2;
						}
           	 	    	else
           	 	    	{
           	 	    		break;
           	 	    	}
					}
           	 	    if (isSensorEvent) {
           	 	    	// Closes the array and object that splitEventListResponse stripped from
           	 	    	// each page.
           	 	    	replyTempString = replyTempString + "]}";
           	 	    	reply = replyTempString;
					}
           	 	    else
           	 	    {
           	 	    	reply = "{\"result\":\"\"}";
           	 	    }
           	 	}
    		} catch (Exception e) {
    			Log.e("request_command_loop",e.toString());
    			return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
    		}
	     }
    	 else{
           	// Without AES no paging is done; the single raw reply is returned.
           	byte[] param_array = param.getBytes();
           	int command = 285212672 + param_array.length;  // packet header carries the payload length
           	rcvBuf.putInt(command);
           	rcvBuf.put(param.getBytes(), 0, param.getBytes().length);
           	byte[] response = mP2PGwRunning.sendAndWaitReply(rcvBuf, 4+param_array.length);
           	reply = new String(response);
           	rcvBuf.clear();
    	 }
		return reply;
    }
    
    private String getHeadEventListResponse(String reply)
    {
    	// 10 is the length of "\"result\":[" so the substring ends just after the '['.
    	int resultIndex = reply.indexOf("\"result\":[");
    	if (resultIndex == -1) {
			return "";
		}
    	// For {"x":1,"result":[{"a":1}]} this gives {"x":1,"result":[.
    	return reply.substring(0, resultIndex+10);
    }
    
    private String splitEventListResponse(String reply)
    {
    	int resultIndex = reply.indexOf("\"result\":[");
    	if (resultIndex == -1) {
			return "";
		}
    	// Drops the last two characters, expected to be "]}", so {"result":[{"a":1}]} gives
    	// {"a":1}.
    	return reply.substring(resultIndex+10, reply.length()-2);
    }
    
    /**
     * Sends one more page request and waits with loopWaitReply; every failure, and the non-AES
     * case, yields "" or the partly set reply, which the caller treats as the end of the list.
     */
    private String handleP2pResponse(String param)
    {
    	ByteBuffer rcvBuf = ByteBuffer.allocate(2048);
    	rcvBuf.order(ByteOrder.LITTLE_ENDIAN);
    	String reply = "";
    	
    	if(AES_ENABLE)
    	{
	        byte data_reply[] = null;
        	try {
        		byte encrpt_buf_send[] = AESUtils.encryptAES(param);
        		if(encrpt_buf_send.length%16 != 0){
        			return "";
        		}
        		int command = 285212672 + encrpt_buf_send.length;  // packet header carries the payload length
           	 	rcvBuf.putInt(command);
           	 	rcvBuf.put(encrpt_buf_send, 0, encrpt_buf_send.length);
           	 	data_reply = mP2PGwRunning.loopWaitReply(rcvBuf, 4+encrpt_buf_send.length);
           	 	
           	 	log("get gateway reply encrypt data : "+data_reply);
           	 	if (data_reply == null){
    				return "";
    			}
    			log("data size = " + data_reply.length );
    			if(data_reply.length % 16 != 0){
    				return "";
    			}
           	 	String reply_buf = AESUtils.decryptAES(data_reply);
           	 	rcvBuf.clear();
           	 	reply = reply_buf;
           	 	if(null != reply){
           	 		reply = AESUtils.delTailString(reply);
           	 	}
    		} catch (Exception e) {
    			Log.e("handleP2pResponse", "reply:" + reply);
    		}
	     }
		return reply;
    }
    
    /**
     * Each key is an item id and each value its on/off state; a failure on one key stops the
     * remaining keys from being applied.
     */
    private void updateItemModelStatusByDictionary(JSONObject statusDictionary)
    {
    	try {
			
			Iterator<String> itemKeys = statusDictionary.keys();
			while (itemKeys.hasNext()) {
				
				String itemKey = (String) itemKeys.next();
				String itemStatusOnOff = statusDictionary.getString(itemKey);
				
				getItemModelByItemKey(itemKey,itemStatusOnOff);
			}
			
		} catch (Exception e) {
			Log.e("updateItemModelStatusByDictionary","parse failed");
		}
    	
    }
    
    private void getItemModelByItemKey(String searchItemKey, String statusOnOff)
    {
		// Requires mItemsList to be non-null; ids match case-insensitively and every matching item
		// is updated.
		for (int i = 0; i < mItemsList.size(); i++) {
			ItemModel item = mItemsList.get(i);
			if (item.id.equalsIgnoreCase(searchItemKey)) {
				
				// "Off"/"Close" and "On"/"Open" set the state; any other value leaves it as it
				// was.
				if (statusOnOff.equalsIgnoreCase("Off") || statusOnOff.equalsIgnoreCase("Close")) {
					item.stateOnOff = false;
				}
				else if (statusOnOff.equalsIgnoreCase("On") || statusOnOff.equalsIgnoreCase("Open")) {
					item.stateOnOff = true;
				}
				Log.e("getItemModelByItemKey", "item name:" + item.name + ",status:" + String.valueOf(item.stateOnOff));
			}
		} 
		
		return ;
    }

	protected void toastStatus(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        });
    }
	 
    public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	   return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
	    // This method is called every time the menu is opened
	    if(menu.size()==0) 
	    {
	    	// Added only while the menu is empty, since this runs on every opening and would
	    	// otherwise add duplicate items.
	    	menu.add(0, 1, 1, getText(org.apache.cordova.R.string.opt_menuItem_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		int id = item.getItemId();
		switch (id)
		{
		// Item id 1 is the exit entry added in onPrepareOptionsMenu.
		case 1:
		    fullExitApp();   
		break;		    
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// The back key is consumed, so it never closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	    		
			return true;
		} 
	return super.onKeyDown(keyCode, event);
	}

    public CordovaWebView getAppView() {
        return appView;
    }

    /**
     * The list is emptied here at once and refilled by a background thread, so readers may briefly
     * see it empty or partly filled.
     */
    private void saveDeviceItemsInAndroid(String reply)
    {
    	log("saveDeviceItemsInAndroid(). ");
    	if(mItemsList == null)
    	{
    		mItemsList = new ArrayList<ItemModel>();
    	}
    	else
    	{
    		mItemsList.clear();
    	}
    	new Thread(new SaveDeviceItemsThread(reply)).start();
    }
    
    private void createP2PDevIfCamExist() {
    	log("createP2PDevIfCamExist()");
    	// Existing camera connections are closed and the device list cleared before rebuilding it
    	// from mItemsList.
    	disconnAllIPCams();
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	ms_devs.clear();
		int itemN = mItemsList.size();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	for(int i = 0; i< itemN; i++)
    	{
			ItemModel model = mItemsList.get(i);
			if("JSW-Camera-0001".equals(model.fullmodelno))
			{
				// Since ms_devs was just cleared, this lookup finds a camera only if one was added
				// earlier in this same loop.
				int index = getCameraIndexFromDid(model.did);
				if(-1 != index)
				{
					P2PDev existCam = ms_devs.get(index); 
					existCam.cam_name = model.name;
					log("camera exist: "+ existCam.cam_name+","+existCam.dev_id1);
					// A changed password needs a reconnect, so an open connection is stopped first
					// and then restarted with the new one.
					if(!model.password.equals(existCam.view_pwd))
					{
						log("password changed! re-connect");
						if(existCam.isConnected())
						{
							existCam.stopConn(false);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						existCam.view_pwd = model.password;
						existCam.startConn(0);
					}
					else{
						log("password is same.");
					}
				}
				else
				{
					P2PDev came = new P2PDev();
					came.cam_name = model.name;
					came.dev_id1 = model.did;
					came.view_pwd = model.password;
					came.assembleUID();
					came.regAVListener(this);
					came.regRecvIOCtrlListener(this);
					// Connections start with a delay of 100 per item index, so several cameras do
					// not all connect at once.
					came.startConn(i*100);
					came.m_bEnterLiveView = false;
					ms_devs.add(came);
					log("new camera. name = " + came.cam_name+", did = "+came.dev_id1+", pwd = "+came.view_pwd);
				}
			}
    	}
	}
    
    private void stopP2PCamConn(String did)
    {
    	log("stopP2PCamConn(). did = "+did);
    	// Null or empty dids are ignored; any other did must match a known device, because the
    	// lookup result is used without a null check.
    	if(did == null || did.length()<=0)
    		return;
    	P2PDev cam = getP2PDevFromDid(did);
    	// Listeners are removed before stopping so no callbacks arrive for a camera that is being
    	// removed.
    	cam.unregAVListener(this);
    	cam.unregRecvIOCtrlListener(this);
    	if(cam.isConnected())
    	{
    		cam.stopConn(false);
    	}
    }
    
    private void checkPinlockSetup()
    {
    	log("checkPinlockSetup()");
    	if(!mGesturePwExist)
        {
        	log("create new Pinlock");
        }
        else
        {
        	log("update Pinlock");
        }
        Intent intent = new Intent(this, LockSetupActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
    }
    
    private boolean isPINLockEnabled() 
    {
    	log("isPINLockEnabled");
    	boolean enabled = false;
    	// Only the exact string "yes" enables the lock; a missing value defaults to "no".
    	String yesno = getSharedPreferences("gateway", 0).getString("pinlock_enable", "no");
    	if("yes".equals(yesno))
    	{
    		enabled = true;
    	}
    	log("enabled = "+ enabled);
        return enabled;
    }

    public String getPINLockEnabled() 
    {
    	log("getPINLockEnabled()");
    	String yesno = getSharedPreferences("gateway", 0).getString("pinlock_enable", "no");
        return yesno;
    }
    public String setPINLockEnabled(String yesno) 
    {
    	log("setPINLockEnabled(). yesno = "+ yesno);
    	String ret = "fail";
    	// Settings are only written while a gateway session is active; otherwise "fail" is
    	// returned and nothing changes.
    	if(mP2PGwRunning != null )
    	{
	    	SharedPreferences preferences = getSharedPreferences("gateway", 0);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("pinlock_enable", yesno);
			edit.commit();
			ret = "success";
			// Re-reads the stored value so the static flag matches what was saved.
			mPinlockEnabled = isPINLockEnabled();
    	}
		return ret;
    }
    
    public String getAdvanceMode() 
    {
    	log("getAdvanceMode()");
    	String yesno = getSharedPreferences("gateway", 0).getString("advance_mode_enable", "false");
        return yesno;
    }
    public String setAdvanceMode(String yesno) 
    {
    	log("setAdvanceMode(). yesno = "+ yesno);
    	String ret = "fail";
    	if(mP2PGwRunning != null )
    	{
	    	SharedPreferences preferences = getSharedPreferences("gateway", 0);
			SharedPreferences.Editor edit = preferences.edit();
			// Any value other than "yes" (case-insensitive) turns advance mode off; it is stored
			// as "true"/"false".
			if (yesno.equalsIgnoreCase("yes")) {
				edit.putString("advance_mode_enable", "true");
			}
			else
			{
				edit.putString("advance_mode_enable", "false");
			}
			edit.commit();
			ret = "success";
    	}
		return ret;
    }
    
    public String getApkVersion()
    {
    	String curVerName = StarxPackgeUtil.getVerName(this, getPackageName());
    	return curVerName;
    }
    
    // msg.obj = {"enable":"true"}
    private void changePinlockState(Message msg)
    {
    	log("changePinlockState(). ");
    	try {
			JSONObject obj = new JSONObject((String) msg.obj);
			// A missing or non-boolean "enable" throws JSONException, leaving the stored setting
			// unchanged.
			Boolean enable = obj.getBoolean("enable");
			log("enable = "+ enable);
			SharedPreferences preferences = getSharedPreferences("gateway", 0);
			// stored as "yes"/"no", the form the pin lock getters read
			preferences.edit().putString("pinlock_enable", enable ? "yes" : "no").commit();
			mPinlockEnabled = enable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    private void checkStep1GestruePw()
    {
    	log("checkStep1GestruePw()");
    	// Without a saved gesture the setup starts here; otherwise this step is skipped and the
    	// flow moves to step 2.
    	if(!mGesturePwExist)
        {
        	beginGestruePasswdSetup();
        }
        else
        {
        	mStep = 2;
    		updateCheckStep();
        }
    }

    
    private boolean isGesturePwExist() {
    	boolean exist = false;
    	log("isGesturePwExist()");
		String patternString = getSharedPreferences("gestrue_lock", 0)
				.getString("lock_key", null);
		// Any stored lock_key counts as an existing gesture password; the pattern is only parsed
		// here to print it.
		if (patternString != null) {
			exist = true;
			List<LockPatternView.Cell> lockPattern = LockPatternView
					.stringToPattern(patternString);
			LockPatternView.printPattern(lockPattern);
		}
    	return exist;
	}
}
