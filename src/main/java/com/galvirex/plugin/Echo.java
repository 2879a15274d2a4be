/*
 * Bridges calls from the Cordova web layer into the hosting WHS activity. execute matches the
 * action string against a fixed set of names. Most actions parse the first argument and post a
 * Message carrying a WHS message code to the handler from WHS.getHandler(), and they never answer
 * through the callback. "echo" answers at once. "devicejsontree" and "command" instead start a
 * P2PRequestDeviceJSONTree task, which calls a request method on the activity off the main thread
 * and later resolves the callback with the reply parsed as JSON. Both paths cast
 * cordova.getActivity() to WHS, so the plugin works only inside that activity.
 */
package com.galvirex.plugin;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.fenbevel.ceres.whs.WHS;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Echo extends CordovaPlugin {
	
	/**
	 * Carries one request to the background task: the callback to resolve, the method name that
	 * chooses the activity call, and the raw parameter text. It is a non-static inner class, so
	 * only an Echo instance can create one.
	 */
	public class P2PRequestParam {
	    public CallbackContext callbackContext;
	    public String param;
	    public String method;
	}
	
    /**
     * Returns false only for an unknown action name, which Cordova reports to JavaScript as an
     * invalid action. Every known action returns true, even though its work happens later.
     * args.getString(0) and new JSONObject throw JSONException when the first argument is missing
     * or is not a JSON object, and that ends execute before any message is posted.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        System.out.println("------------> action: " + action);
        if (action.equals("echo")) {
            String message = args.getString(0);
            this.echo(message, callbackContext);
        } else if (action.equals("devicejsontree")){
            this.devicejsontree(callbackContext);
        } else if (action.equals("addgateway")) {
            // The callback succeeds with the text "addgateway" before the parameters are parsed,
            // so JavaScript learns only that the call arrived, not whether the gateway was added.
            this.echo("addgateway", callbackContext);
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            System.out.println("------------> params did: " + jo.getString("did"));
            // Logs only whether a password is present, as "***" or an empty string; getString
            // throws JSONException if the key is absent.
            System.out.println("------------> params password: " + (jo.getString("password").length() > 0 ? "***" : ""));
            Message msg = new Message();
            msg.what = WHS.MSG_ADD_GATEWAY;
            msg.obj = jo;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("command")) {
        	String params = args.getString(0);
            this.request_command(callbackContext, action, params);        	
        } else if (action.equals("exit")) {
        	String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_APP_FULL_EXIT;
            msg.obj = jo;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("logout")) {
        	String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_P2P_GATEWAY_LOGOUT;
            msg.obj = jo;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("connect_gateway")) {
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            System.out.println("------------> params did: " + jo.getString("did"));
            System.out.println("------------> params password: " + (jo.getString("password").length() > 0 ? "***" : ""));
            Message msg = new Message();
            msg.what = WHS.MSG_CONNECT_TO;
            msg.obj = jo;
            // connect_gateway and reconnect_gateway are the only actions that set arg1, to 1.
            // Every other message keeps the default 0 of a new Message.
            msg.arg1 = 1;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("reconnect_gateway")) {
            // Takes no arguments, so the handler receives only the code and arg1, with obj left
            // null.
            Message msg = new Message();
            msg.what = WHS.MSG_RECONNECT_TO;
            msg.arg1 = 1;
            sendMessageToWHSActivity(msg);

        } else if (action.equals("conncamera")) {
            // Camera actions pass the first argument through as an unparsed String in obj, while
            // the gateway actions pass a parsed JSONObject.
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_CONN_CAMERA;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("opencamera")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_OPEN_CAMERA;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
            
        } else if (action.equals("opencamerarecord")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_OPEN_CAMERA_RECORD;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
            
        } else if (action.equals("closecamera")) {
            Message msg = new Message();
            msg.what = WHS.MSG_CLOSE_CAMERA;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("enter_advanced_setting")) {
            System.out.println("enter_advanced_setting");
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_ENTER_ADVANCED_SETTING;
            // Only the "did" value is forwarded, through JSONObject.get. obj therefore holds
            // whatever type that key has: a String for a quoted value, a Number for a bare number.
            // A missing key throws JSONException.
            msg.obj = jo.get("did");
            sendMessageToWHSActivity(msg);
        } else if (action.equals("gestrure_unlock")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_GESTRUE_UNLOCK;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("cameraEventList")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_SHOW_CAMERA_EVENTLIST;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("deletecameraevent")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_DELETE_CAMERA_EVENTLIST;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("checkGatewayUpgrade")) {
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_GATEWAY_UPGRADE;
            sendMessageToWHSActivity(msg);
        } else if (action.equals("PinlockSetup")) {
        	
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_PINLOCK_SETUP;
            sendMessageToWHSActivity(msg);
            
        } else if (action.equals("PinlockChangeState")) {
        	
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_PINLOCK_CHANGESTATE;
            msg.obj = params;
            sendMessageToWHSActivity(msg);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Succeeds with the message unchanged; null or an empty string sends the error callback
     * instead.
     */
    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    
    /**
     * Posts msg to the static WHS handler, which processes it later on that handler's thread, so
     * the caller gets no result. The cast throws ClassCastException if the hosting activity is not
     * a WHS.
     */
    private void sendMessageToWHSActivity(Message msg) {
        WHS myAct = (WHS)this.cordova.getActivity();
        WHS.getHandler().sendMessage(msg);
    }
    
    /**
     * Sends the method "devicejsontree" with an empty param through the same task type as
     * request_command. Each call builds a new AsyncTask because one instance can execute only
     * once.
     */
    private void devicejsontree(CallbackContext callbackContext){
        P2PRequestParam p = new P2PRequestParam();
        p.callbackContext = callbackContext;
        p.method = "devicejsontree";
        p.param = "";
        AsyncTask<P2PRequestParam, Integer, String> mP2PRequest = new P2PRequestDeviceJSONTree();
        mP2PRequest.execute(p);
    }
    
    /**
     * execute calls this only from the "command" branch, so action is always "command", and
     * doInBackground matches on that value.
     */
    private void request_command(CallbackContext callbackContext, String action, String params) {
    	P2PRequestParam p = new P2PRequestParam();
        p.callbackContext = callbackContext;
        p.method = action;
        p.param = params;
        AsyncTask<P2PRequestParam, Integer, String> mP2PRequest = new P2PRequestDeviceJSONTree();
        mP2PRequest.execute(p);
    }
    
    private void cjlog(String msg) {
        Log.v("plugin-debug", "======= " + msg);
    }
  
   
    /**
     * Runs one activity request off the main thread and then answers the stored callback. Only
     * doInBackground sets mRequestParam, and onPostExecute and onCancelled both read it
     * afterwards.
     */
    public class P2PRequestDeviceJSONTree extends AsyncTask<P2PRequestParam, Integer, String> {

        private static final String TAG="P2P-Request";
        private P2PRequestParam mRequestParam;
        
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute() enter");
        }

        /**
         * Dispatches on the method name. "devicejsontree" calls request_devicejsontree, and
         * "command" calls request_command_loop or request_command. Any other method leaves the
         * result null. Any exception thrown inside, including one from a null param, is caught and
         * becomes a null result.
         */
        @Override
        protected String doInBackground(P2PRequestParam... params) {

            Log.i(TAG, "doInBackground(String... params) enter");
            String returnValue = null;
            
            try{
                mRequestParam = params[0];
                WHS myAct = (WHS)Echo.this.cordova.getActivity();
                if (mRequestParam.method.equals("devicejsontree")) {
                    returnValue = myAct.request_devicejsontree();
                }
                else if (mRequestParam.method.equals("command")) {
                	Log.e("doInBackground", "param:" + mRequestParam.param);
                	// contains tests the raw text, not a parsed field, so a param such as
                	// {"cmd":"getEventListMix"} or one with that word anywhere inside takes the
                	// loop path.
                	if(mRequestParam.param.contains("getEventListMix")){
                		returnValue = myAct.request_command_loop(mRequestParam.param);
                	}else{
                		returnValue = myAct.request_command(mRequestParam.param);
                	}
                }
                Log.i(TAG, "reply = " + returnValue);
            }catch(Exception e){
                returnValue = null;
            }
            return returnValue;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i(TAG, "onProgressUpdate(Integer... progresses) enter");
        }

        /**
         * Runs on the main thread. A non-null reply is parsed and sent as a JSON object. A null
         * reply and text that is not a JSON object both resolve the callback as success with the
         * literal string {error:'none'}, so JavaScript must inspect the payload to tell the two
         * outcomes apart.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute(). result = " + result);
            try {
                if(result!=null){
                    mRequestParam.callbackContext.success(new JSONObject(result));
                }else{
                    mRequestParam.callbackContext.success("{error:'none'}");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mRequestParam.callbackContext.success("{error:'none'}");
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled and sends the error callback.
         * No code in this class calls cancel.
         */
        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled() called");
            mRequestParam.callbackContext.error("request devicejsontree failed.");
        }
        
    }

}
