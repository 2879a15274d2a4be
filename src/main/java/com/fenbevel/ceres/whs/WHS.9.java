package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener, 
            WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {

    public static Handler mHandler;
    //store global context
    public static Context main_global_context;
    public static boolean isEnteringStatusPage = false;
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
    public static WHS SELF = null;
    public static DisplayMetrics ms_displayM = new DisplayMetrics();
    public static boolean b_onRegistered = false;
    public static ArrayList<ItemModel> mItemsList = null;
    private boolean m_bEnterAdvanced;
    private AlertDialog mDlg_auth_admin_pwd;
    private int curIndex;
    protected ArrayList<P2PGateway> mP2PGatewayList = null;

    class CamEventInfo {
        private int camIndex = 0;
        private int EventType = 0;
        private long utcTime = 0;
        private int EventStatus = 0;
        private boolean bSeled = false;
        private String id;
        private String did;
        private String name;

        public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name) {
            this.camIndex = cam_index;
            this.EventType = event;
            this.utcTime = time;
            this.EventStatus = status;
            this.bSeled = false;
            this.id = id;
            this.did = did;
            this.name = name;
        }

        public CamEventInfo(long time, String id, String did) {
            super();
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }
        
        @Override
        public String toString() {
        	Date d = new Date(utcTime);
        	return (id + "," + did + "," + name + "," + d.toString());
        }
    }
    
    private boolean bIsGettingCamEvent = false;
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private int mCurrentSearchEventCameraIndex = 0;
    private int mCurrentSearchEventCameraChannel = 0;
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private int eventHasSendCount = 0, eventTotalCount = 0;

    class GetCamsEventListRunnable implements Runnable {  
        private P2PDev searchCamera; 
        
        public GetCamsEventListRunnable(P2PDev did) {
            searchCamera = did;
        }
      
        @Override  
        public void run() {  
        	log("getting eventlist for camera: " + searchCamera.dev_id1 );
			log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
            // The query uses the shared channel and date fields, so they must be set before this
            // thread starts; a concurrent restart of the search can change them.
            byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel, mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte)0, (byte)0);
	 		searchCamera.sendIOCtrl_outer(10, pIOData, 24);
        }
    }
    /**
     * Snapshots which cameras are connected now; a camera that connects later is not part of this
     * search.
     */
    private void initGetamEventData(long start, long end) {
    	bIsGettingCamEvent = true;
        mCamEventDateStart = new Date(start);
        mCamEventDateStop = new Date(end);
    	mCamEventDIDList.clear();
    	mCamEventList.clear();
        if (null != ms_devs) {
            int num = ms_devs.size();
            for( int i = 0; i < num; i++ ) {
                P2PDev cam = ms_devs.get(i);
                if(cam.isConnected()) {
                	mCamEventDIDList.add(cam);
                }
            }
        }
    }

    /**
     * True when the first two characters are "AH", in any case. A did shorter than two characters
     * throws.
     */
    public boolean checkDidIsDWH(String did) {
    	String temp = did.subSequence(0, 2).toString();
    	if(temp.toUpperCase().equals("AH")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Starts an asynchronous search over all connected cameras and returns "waiting" at once;
     * results arrive later through native_ipc_eventlist. A zero start or end is rejected.
     */
    public String beginGetAllCamEventlist(long start, long end) {
    	String res = null;
    	if(0 == start || 0 == end) {
			res = "paramter error";
		} else if(null == ms_devs || ms_devs.size() == 0) {
            Log.e("beginAllCamEventlist()", "no cameras");
            res = "no cameras";
        } else {
            mCurrentSearchEventCameraIndex = 0;
            mCurrentSearchEventCameraChannel = 0;
            
            clearGetCamEventsData();       
	        initGetamEventData(start, end);
	        getNextCamEventlist();
	        res = "waiting";
	   }
    	return res;
    }

    /**
     * Drives the sequential walk over mCamEventDIDList: each call queries one camera/channel, and
     * the response handler calls back here. When the index reaches the list size, the collected
     * events go to JavaScript and the search flag clears.
     */
    private void getNextCamEventlist() {
    	Log.e("getNextCamEventlist()", "mCurrentSearchEventCameraIndex = " + mCurrentSearchEventCameraIndex);
    	// An empty connected-camera list finishes at once; buildCamEventlist2JsonStr then returns
    	// null and JavaScript is not called.
    	if(mCurrentSearchEventCameraIndex == mCamEventDIDList.size()) {
    		log("get all cameras event list finished!");

    		printAllCamEventList();
			
    		try {
    			// Send data to JavaScript: CameraEventList
				String jsonStr = buildCamEventlist2JsonStr();
				log("jsonStr = " + jsonStr);
				if(null != jsonStr) {
					callJSFunction("native_ipc_eventlist", "CameraEventList", jsonStr);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    		bIsGettingCamEvent = false;
    	} else if(mCurrentSearchEventCameraIndex <= mCamEventDIDList.size()) {
    		// Counters are per query, so a new camera or channel starts both at zero.
    		eventTotalCount = 0;
    		eventHasSendCount = 0;
			new Thread( new GetCamsEventListRunnable(mCamEventDIDList.get(mCurrentSearchEventCameraIndex))).start();
    	}
    }
    
    /**
     * Parses one event-list response: 12-byte header (camera index LE int at 0, total count LE int
     * at 4, byte 10 = records in this packet, byte 11 = 1 for UTC), then 12-byte records (8-byte
     * time, event byte, status byte). A null or short packet adds nothing but still runs the
     * completion check below.
     */
    private void handleGetEventlistResp(P2PDev camera, byte[] data) {
    	final int camIndex;
    	int nLEN_HEAD = 12;
    	int pos = 12;
    	String did = camera.dev_id1;
    	String id = getCameraIdFromDid(camera.dev_id1);
    	String name = getCameraNameFromDid(camera.dev_id1);
    	
    	if(null == data || data.length < nLEN_HEAD) {
    		log("date length error. ");
    	} else {
    		camIndex = Packet.byteArrayToInt_Little(data, 0);
	    	int totalEvent = Packet.byteArrayToInt_Little(data, 4);
	        int m_utcEnable = data[9];
	        int cnt = data[10];
	        boolean bUTC = ((data[11] & 0xFF) == 1);
	    	eventTotalCount = totalEvent;
	    	eventHasSendCount += cnt;
	    	
	    	if(cnt > 0) {							// at least one event.
	    		// Caps parsing at what the buffer holds: a 60-byte packet gives (60 - 12) / 12 = 4
	    		// records, even if the header count is larger.
	    		int maxCnt = (data.length - pos) / nLEN_HEAD;
	    		if(cnt > maxCnt) {
	    			log("event count " + cnt + " exceeds data length, parsing " + maxCnt + " events.");
	    		}
	    		for(int i = 0; i < cnt && i < maxCnt; i++) {
	    			byte[] t = new byte[8];
	    			System.arraycopy(data, i*nLEN_HEAD + pos, t, 0, 8);
	    			Ex_DayTime_t time = new Ex_DayTime_t(t);
	    			// The month is decremented before getTimeInMillis, so the logged date shows a
	    			// zero-based month, e.g. March logs as 2.
	    			time.month--;
	    			byte event = data[i*nLEN_HEAD + pos + 8];
	    			byte status = data[i*nLEN_HEAD + pos + 9];
	    			String dateTime = (time.year + "/" + time.month + "/" + time.day + " " + time.hour + ":" +  time.minute + ":" + time.second);
	    			log("======> cam:" + camIndex + ", event:" + event + ", status: " + status + " -> " + dateTime+") ");
	    			CamEventInfo evt = new CamEventInfo(camIndex, event, time.getTimeInMillis(bUTC), status, id, did, name);
	    			mCamEventList.add(evt);
	    		}
	    	}
    	}
    	// Several response packets can arrive for one query; the walk advances only once the
    	// running sum of packet counts equals the device's reported total. If they never match, no
    	// further camera is queried.
    	if(eventTotalCount == eventHasSendCount ) {
    		// DWH devices: query channels 0..3 before moving to the next camera
    		if(checkDidIsDWH(camera.dev_id1)) {
    			// Channels go 0, 1, 2, 3 on one "AH" camera, then the index moves on with the
    			// channel reset to 0, so such a camera costs four round trips.
    			if(mCurrentSearchEventCameraChannel == 3) {
    				mCurrentSearchEventCameraIndex++;
    				mCurrentSearchEventCameraChannel = 0;
    			} else {
    				mCurrentSearchEventCameraChannel++;
    			}
    		} else {
    			mCurrentSearchEventCameraIndex++;
    		}
    		getNextCamEventlist();
    	}
    }

    //handle errored did 
    private void handleP2PCamEventlistErrorDid( Message msg ) {
        log("handleP2PCamEventlistErrorDid()");
        String did = (String)msg.obj;
        log("did = " + did);
        getNextCamEventlist();
    }
    
    //build camera eventlist
    private String buildCamEventlist2JsonStr() throws JSONException {
        String res = null;
        
        log("buildCamEventlist2JsonStr");
        
        if(null != mCamEventList && mCamEventList.size() > 0) {
            JSONArray jArray = new JSONArray();
            int size =  mCamEventList.size();
            for(int i = 0; i < size; i++) {
                CamEventInfo evt = mCamEventList.get(i);
                
                        //build JSON format
                        JSONObject objSrc = new JSONObject();
                        objSrc.put("id", evt.id);
                        objSrc.put("did", evt.did);
                        objSrc.put("name", evt.name);
                        objSrc.put("utctime", evt.utcTime);

                        JSONObject objEvent = new JSONObject();
                        // utctime keeps milliseconds, while "t" is whole seconds, e.g. 1500 ms
                        // gives 1.
                        objEvent.put("t", evt.utcTime / 1000);          // sec. for js.
                        objEvent.put("source", objSrc);

                        //save to JsonArray
                        jArray.put(objEvent);
            }

            res = jArray.toString();
        }

        return res;
    }
    
    private void printAllCamEventList() {
        log("printAllCamEventList");
        
        if(null != mCamEventList && mCamEventList.size() >= 1) {
            int size =  mCamEventList.size();
            for(int i = 0; i < size; i++) {
                CamEventInfo evt = mCamEventList.get(i);
                log(i + ":" + evt.toString());
            }
        }
    }
    
	@Override
	public void updateAVInfo(int codeInfo, Object obj, int errCode, int intValue) {
		log("WHS - updateAVInfo(). codeInfo = " + codeInfo + ", errCode = " + errCode + ", intValue = " + intValue);
		P2PDev devTmp = (P2PDev)obj;
		final P2PDev cam = getP2PDevFromDid(devTmp.dev_id1);
        if(cam != null) {
        	String state = cam.getP2PDevStateStr(codeInfo, errCode);
        	log(cam.dev_id1 + " state = " + state);
        	if(null != state) {
        		log(getCameraNameFromDid(cam.dev_id1) + ":" + state);
        		String camId = getCameraIdFromDid(cam.dev_id1);
        		if(camId == null) {
        			log("something is error!");
        			return;
        		}
                Message msg = mHandler.obtainMessage();
                msg.what = 200; 
                // The JSON is built by plain formatting, so a name, did or state containing quotes
                // would yield invalid JSON.
                msg.obj = String.format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}", (camId + ""), cam.dev_id1, state, String.valueOf(codeInfo));
                // A 10 ms delay; the message is handled on the handler's thread, not the calling
                // one.
                mHandler.sendMessageDelayed(msg, 10);
            } else {
        		log(getCameraNameFromDid(cam.dev_id1) + ": ignore");
            }
            
            // On 5006 the device is marked abnormally disconnected, and is reconnected only while
            // the status page is being entered.
            if(5006 == codeInfo) {
                cam.abnormalDisconn();
                if(isEnteringStatusPage) {
                	cam.startConn(0);
                }
            }
        }
	}

	@Override
	public void onRecvIOCtrlData(int codeInfo, Object obj, byte[] data) {
		log("WHS - onRecvIOCtrlData(). codeInfo = " + codeInfo);
		
		P2PDev dev = (P2PDev)obj;
        // IO-control data is passed to the handler thread, with the payload in a Bundle under
        // "data"; a null payload leaves the Bundle empty.
        Message msg = mHandler.obtainMessage();
        msg.what = 203;
        msg.arg1 = codeInfo;
        msg.obj = obj;
        
        if(data != null) {
	        Bundle bundle = new Bundle();
	        bundle.putByteArray("data", data);
	        msg.setData(bundle);
        }
        
        mHandler.sendMessage(msg);
	}

    public void handleP2PCamAVInfoData( Message msg ){
    	log ( "handleP2PCamAVInfoData()" );
	}

    public void handleP2PCamAVInfo2Data( Message msg ){
    	log ( "handleP2PCamAVInfo2Data()" );
	}
    
    private void handleP2PCamIOCtrlData( Message msg ){
    	log ( "handleP2PCamIOCtrlData()" );
    	
    	int  codeInfo = msg.arg1;
    	log ( "codeInfo = " + codeInfo );
    	P2PDev devTmp = (P2PDev)msg.obj;
    	int i = 0;
    	
    	Bundle bundle = msg.getData();
    	byte[] data = null;
    	if( null != bundle ) {
        	data = bundle.getByteArray("data");
    	}
    	
    	switch (codeInfo) {
    	case 22:
			bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		log("IOCTRL_TYPE_SETPASSWORD_RESP");
    		
    		for(i = 0; i < data.length; i++) {
    			log("data["+i+"] = " + data[i]);
    		}
	         break;
	         
    	case 11:
    		try {
    			// Exceptions from parsing are swallowed here, which also stops the walk for this
    			// search.
    			handleGetEventlistResp(devTmp, data);
    		} catch(Exception e) {
	        }
	        break;
	        
    	case 109:
			handleDelEventlistResp();
	         break;
	         
    	case 48:
    		bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		// A first byte of 0 means the admin password was accepted; m_bEnterAdvanced keeps
    		// duplicate responses from opening the advanced settings twice.
    		if (data[0] == 0) {
                /* Pwd correct. */
                if ( null != mDlg_auth_admin_pwd ) {
                    mDlg_auth_admin_pwd.dismiss();
                    mDlg_auth_admin_pwd = null;
                }
                if( !m_bEnterAdvanced ) {
                    m_bEnterAdvanced = true;
                    isEnteringStatusPage = false;
                    b_onRegistered = true;
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_index", curIndex );
                    intent.setClass( this , ActivitySettingAdvanced.class );
                    startActivityForResult(intent , 11 );
                }
            } else {
                /* Wrong admin pwd! */
                Alert.showToast( this , getText(org.apache.cordova.R.string.toast_wrong_admin_passwd).toString() );
            }
            break;
	         
    	case 50:
    		bundle = msg.getData();
    		if(null != bundle) {
	        	data = bundle.getByteArray("data");
    		}
    		log("IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP");
	         break;
        }
    }
    
    private void handleP2PCamNewSecurityCode( Message msg ) {
        log("handleP2PCamNewSecurityCode()");
        
        String newPw = (String)msg.obj;
        log("newPw = " + newPw);
        
        // notify JavaScript of the updated security code
        String info = String.format("{\"password\":\"%s\"}", newPw);
        callJSFunction("native_ipc_security_code", "CameraSecurityCode", info);
        
        toast(getString(org.apache.cordova.R.string.save_new_password) + newPw);
    }
    
    /**
     * Both lookups assume mItemsList is non-null and return the first match, or null when nothing
     * matches.
     */
    private String getCameraDidFromId(String id) {
    	String did = null;
    	
    	int size = mItemsList.size();
    	for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(id.equals(item.id)) {
				did = item.did;
				break;
			}
    	}
    	
    	return did;
    }
    
    private String getCameraIdFromDid(String did) {
    	String id = null;
    	
    	int size = mItemsList.size();
    	for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(did.equals(item.did)) {
				id = item.id;
				break;
			}
    	}
    	
    	return id;
    }
    
    public static P2PDev getP2PDevFromDid( String did ){
        int size = ms_devs.size();
        P2PDev result = null;
		for( int i=0 ; i<size ; i++ ){
			if( did.equals( ms_devs.get(i).dev_id1 ) ){
				result = ms_devs.get(i);
				break;
			}
		}
		
		return result;
    }

    /**
     * Removes only the first device with this did; an unknown did leaves the list unchanged.
     */
    public static void deleteP2PDevFromDid(String did) {
    	int i = 0;
    	int size = ms_devs.size();
    	
    	for( i=0 ; i<size ; i++ ) {
    		if( did.equals(ms_devs.get(i).dev_id1) ) {
    			break;
    		}
    	}
    	
    	if(i != size) {
    		ms_devs.remove(i);
    	}
    }
    
    public static boolean isP2PDevExistFromDid(String did) {
    	int i = 0;
    	int size = ms_devs.size();
    	for(i = 0; i < size; i++) {
    		if(did.equals(ms_devs.get(i).dev_id1)) {
    			break;
    		}
    	}
    	
    	if(i == size) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Returns -1 when no device matches.
     */
    public static int getCameraIndexFromDid(String did) {
    	int index = -1;
    	
    	int size = ms_devs.size();
    	for(int i = 0; i < size; i++) {
    		P2PDev cam = ms_devs.get(i);
    		if(did.equals(cam.dev_id1)) {
    			index = i;
    			break;
    		}
    	}
    	
    	return index;
    }
    
    public static String getCameraNameFromDid(String did) {
    	String name = null;
    	
    	int size = ms_devs.size();
    	for(int i = 0; i < size; i++) {
    		P2PDev cam = ms_devs.get(i);
    		if(did.equals(cam.dev_id1)) {
    			name = cam.cam_name;
    			break;
    		}
    	}
    	
    	return name;
    }

	public static boolean isPortrait(){
		// Needs SELF to be set; it refreshes the shared ms_displayM as a side effect.
		SELF.getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);
		int nWidth = ms_displayM.widthPixels;
		int nHeight = ms_displayM.heightPixels;
	    return nWidth < nHeight;
	}
	
    /**
     * Unknown codes map to an empty string, not null.
     */
    public static String infoCode2Str( Context context,int infoCode ){
        String str = "";

        switch( infoCode ) {
        case  5001:
            str = context.getString(org.apache.cordova.R.string.info_connecting);
            break;
        case  5007:
            str = context.getString(org.apache.cordova.R.string.info_connected);
            break;
        case  5004:
            str = context.getString(org.apache.cordova.R.string.info_connect_wrong_pwd);
            break;
        case  5005:
            str = context.getString(org.apache.cordova.R.string.info_connect_fail);
            break;
        case  5003:
            str = context.getString(org.apache.cordova.R.string.info_connect_wrong_did);
            break;
        }
        
        return str;
    }
    
    /**
    *
    * invoke JavaScript function.
    * 
    */
    public void confirmToDeleteItem(final String functionName, final String functionParameter) {
    	this.mHandler.post(new Runnable(){

         @Override
         public void run() {
         	Log.e("confirmToDeleteItem", "javascript:" + functionName + "(" + functionParameter + ");");
         	WHS.this.appView.loadUrl("javascript:" + functionName + "(" + functionParameter + ");", null);
         }
        });
    }
    
    public void releaseSourceAfterLeaveEventPage() {
    	bIsGettingCamEvent = false;
    	if(null != mCamEventDateStart) {
    		mCamEventDateStart = null;
    	}
    	if(null != mCamEventDateStop) {
    		mCamEventDateStop = null;
    	}
    	mCamEventDIDList.clear();
    	mCamEventList.clear();
    }
    
    /**
     * reset camera password in LocalStorage from IPC.
     */
    private void syncCameraPasswordToItemModel(final String password) {
    	this.mHandler.post(new Runnable(){
    		@Override
    		public void run() {
    			// escape for a single-quoted JavaScript string literal
    			String safePassword = String.valueOf(password).replace("\\", "\\\\").replace("'", "\\'");
    			WHS.this.appView.loadUrl("javascript:update_ipc_password('" + safePassword + "');", null);
    		}
    	});
    }
    
    //callJSFunction
    private void callJSFunction(final String func, final String param1, final String param2) {
        log("callJSFunction(). func = " + func + ", param1 = " + param1 + ", param2 = " + param2);
        this.mHandler.post(new Runnable() {
        	@Override
        	public void run() {
        		// escape for single-quoted JavaScript string literals
        		String safeParam1 = String.valueOf(param1).replace("\\", "\\\\").replace("'", "\\'");
        		String safeParam2 = String.valueOf(param2).replace("\\", "\\\\").replace("'", "\\'");
        		WHS.this.appView.loadUrl("javascript:" + func + "('" + safeParam1 + "', '" + safeParam2 + "');", null);
        	}
        });
    }
    
    /**
     * Check if Network is Available. 
     * @param int[] refNetType : return phone network state. refNetType[0] = type. if refNetType == null, don't return value.
     * @return return network is available or not.
     */
    private static boolean isNetworkAvailable0(int []refNetType) {
    	boolean boRet = false;
    	ConnectivityManager ms_cm
    		= (ConnectivityManager) main_global_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = ms_cm.getActiveNetworkInfo();
    	if(null!=activeNetwork) {
    		if(null!=refNetType) {
    			refNetType[0] = activeNetwork.getType();
    		}
    	}
    	boRet = (activeNetwork != null);
    	return boRet;
    }
    
    //network is available => reconnect device
    public static void reconnAllDevices0() {
        P2PDev cam = null;

        P2PDev.ms_bNetworkAvailable = isNetworkAvailable0(null);
        if(P2PDev.ms_bNetworkAvailable) {
        	int val = 0;
        	for (Iterator<P2PDev> iterator = ms_devs.iterator(); iterator.hasNext();) {
        		cam = iterator.next();
        		cam.regAVListener((IAVListener)WHS.main_global_context);
                cam.regRecvIOCtrlListener((IRecvIOCtrlListener)WHS.main_global_context);
            	// Each connection starts 50 units later than the previous one (0, 50, 100, ...),
            	// so the devices do not all connect at once.
            	cam.startConn(val * 50);
            	if(cam.isConnected() && !cam.m_bEnterLiveView) {
            		cam.startGetOnePicFromRealStream();
            	}
            	val++;
            }
        } else {
        	Alert.showToast(main_global_context , main_global_context.getText(org.apache.cordova.R.string.tips_no_network).toString());
        }
    }

	/**
	 * The dialog closes after 6 seconds on a background thread, while connect_save_SSID2 runs at
	 * once without waiting for it.
	 */
	public static void Wait() {
		final ProgressDialog dialog = ProgressDialog.show(main_global_context, "Wait", "waiting...", true);
		new Thread(new Runnable() {
    		public void run() {
    			try {
    				Thread.sleep(6000);
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				dialog.dismiss();
    			}
    		}
    	}).start();
		connect_save_SSID2();
	}
    
    /**
     * A null or empty did gives -1 with no lookup; otherwise mP2PGatewayList must be non-null.
     */
    private int getP2PGatewayIndexFromDid(String did) {
    	int index = -1;
    	
    	if(did != null && did.length() > 0) {
    		int size = mP2PGatewayList.size();
    		for(int i = 0; i < size; i++) {
    			P2PGateway gw = mP2PGatewayList.get(i);
    			if(did.equals(gw.mGatewayDID)) {
    				index = i;
    				break;
    			}
    		}
    	}
    	
    	return index;
    }
    
    /**
     * A null or empty did gives null, and so does a did with no match.
     */
    private P2PGateway getP2PGatewayFromDid(String did) {
    	P2PGateway gw = null;
    	
    	if(did != null && did.length() > 0) {
    		int size = mP2PGatewayList.size();
    		for(int i = 0; i < size; i++) {
    			if(did.equals(mP2PGatewayList.get(i).mGatewayDID)) {
    				gw = mP2PGatewayList.get(i);
    				break;
    			}
    		}
    	}
    	
    	return gw;
    }
}
