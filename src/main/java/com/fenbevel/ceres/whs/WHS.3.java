package com.fenbevel.ceres.whs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Holds the message handler that dispatches incoming messages to the gateway, camera and
 * wizard routines, plus the camera wizard's connecting, rebooting and countdown alert dialogs.
 */
@SuppressLint("DefaultLocale")
public class WHS extends CordovaActivity implements IAVListener,WifiHotManager.WifiBroadCastOperations,
        IRecvIOCtrlListener {

    public static Handler mHandler;
    public static boolean b_Wizaer_runing = false;

    private AlertDialog cameraWizardNoButtonAlert;
    private Handler cameraWizardConnectingTimeoutHandler;
    private Runnable cameraWizardConnectingTimeoutRunnable;
    private AlertDialog cameraWizardHasButtonAlert;
    private Handler cameraWizardEthernetCountdownHandler;
    private Runnable cameraWizardEthernetCountdownRunnable;
    private Handler cameraWizardRebootingTimeoutHandler;
    private Runnable cameraWizardRebootingTimeoutRunnable;

    private CamObjForWizard camObjForWizard = null;

    private void handler_init() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0: {
                    // toast; msg.obj may be a string resource name
                    String text = (String) msg.obj;
                    // getIdentifier returns 0 when no string resource has this name; the text is
                    // then shown as given.
                    int stringID = getApplicationContext().getResources().getIdentifier(text, "string", getPackageName());

                    if (stringID != 0){
                        text = getApplicationContext().getString(stringID);
                    }
                    Toast.makeText(getApplicationContext(), text,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1:{
                	p2p_gateway_connect_start(msg);
                	break;
                }
                case 2:{
                	p2p_gateway_disconnected(msg);
                	break;
                }
                case 3: {
                	load_homepage_url();
                    break;
                }
                case 5:{
                	p2p_gateway_connect_fail(msg);
                	break;
                }
                case 6:{
                	p2p_gateway_connect_success(msg);
                	break;
                }
                case 7:{
                	p2p_gateway_reconnect_start(msg);
                	break;
                }
                case 8:{
                	p2p_gateway_auth_ok(msg);
                	break;
                }
                case 9:{
                	p2p_gateway_auth_not_ok(msg);
                	break;
                }
                case 10: {
                    callJSFunction("native_sensor_next_action", "NextAction", (String) msg.obj);
                    break;
                }
            	case 11: {
                    open_camera(msg);
                    break;
                }
                case 12: {
                    close_camera();
                    break;
                }
                case 13: {
                	String did = (String) msg.obj;
                    enter_advanced_setting(did);
                    break;
                }
                case 15: {
                    showCameraEventList(msg);
                    break;
                }
                case 16:{
                	checkGatewayUpgrade();
                	break;
                }
                case 17:
                    checkPinlockSetup();
                    break;
            	case 18: {
                    conn_camera(msg);
                    break;
                }
                case 19:
                	changePinlockState(msg);
                	break;
                case 20:{
                	checkGatewayUpgradeExit(msg);
                	break;
                }
                case 21: {
                    open_camera_record(msg);
                    break;
                }
                case 22: {
                    beginDeleteCameraEventList(msg);
                    break;
                }
                case 51: {
                	String cmdType = (String) msg.obj;
                	// Event-list-mix commands go through the looping request path. Every other
                	// command is sent once.
                	if(cmdType.contains("getEventListMix")){
                		request_command_loop((String) msg.obj);
                	}else{
                		request_command((String) msg.obj);
                	}
                    break;
                }
                case 52:{
                    handleSearchGatewayInfoResult(msg);
                    break;
                }
                case 53: {
                    beginSearchCameraWizard();
                    break;
                }
                case 54: {
                    handleSearchCameraWizardResult(msg);
                    break;
                }
                case 55: {
                    cameraLanSearch("LanSearch");
                    break;
                }
                case 56: {
                    handleSearchCameraLanResult(msg);
                    break;
                }
                case 57: {
                    String fromPage = (String) msg.obj;
                    cameraLanSearch(fromPage);
                    break;
                }
                case 58:{
                    Log.e("MSG_SEARCH_WIZARD_CAMERA_CONNECT_INFO", "msg.arg1:" + msg.arg1);
                    handleWizardCameraConnectInfo(msg);
                    break;
                }
                case 80: {
                    handleUpdateCheckStep();
                    break;
                }
                case 81: {
                    handleGatewaySaveAesKeyRsp(msg);
                    break;
                }
                case 82:{
                	sendUpgradeCmd2GatewayReq(msg);
                	break;
                }
                case 83:{
                	handleSendUpgradeCmd2GatewayRsp(msg);
                	break;
                }
                case 84:{
                	handleGatewayDownloadComplete();
                	break;
                }
                case 85:{
                	handleGatewayDownloadError();
                	break;
                }
                case 90:{
                    showTimeFilter();
                    break;
                }
                case 101: {
                    powerSwitchActionFail((String) msg.obj);
                    callJSFunction("native_sensor_status", "NextAction", (String) msg.obj);
                    break;
                }
                case 102:{
                	p2p_gateway_logout(msg);
                	break;
                }
                case 200: {
                    log("inform html camera state: " + (String) msg.obj);
                    callJSFunction("native_ipc_state_change", "IpCamState", (String) msg.obj);
                    break;
                }
                case 201:{
                    handleP2PCamAVInfoData(msg);
                    break;
                }
                case 202:{
                    handleP2PCamAVInfo2Data(msg);
                    break;
                }
                case 203 :{
                    handleP2PCamIOCtrlData(msg);
                    break;
                }
                case 204:{
                    handleP2PCamNewSecurityCode(msg);
                    break;
                }
                case 300: {
                    handleP2PCamEventlistErrorDid(msg);
                    break;
                }
                case 901:{
                    getResetCommandReply(msg);
                    break;
                }
                case 902:{
                    stopResetAllGateways();
                    break;
                }
                case 1000:{
                	fullExitApp();
                	break;
                }
                case 1001: {
                    String newCameraPassword = (String) msg.obj;
                    syncCameraPasswordToItemModel(newCameraPassword);
                    break;
                }
                case 20000: {
                    // firmware status; msg.obj may be a string resource name
                    String text = (String) msg.obj;
                    // Same lookup as the toast case: a resource name is translated, and any other
                    // text passes through unchanged.
                    int stringID = getApplicationContext().getResources().getIdentifier(text, "string", getPackageName());

                    if (stringID != 0){
                        text = getApplicationContext().getString(stringID);
                    }
                    callJSFunction("update_firemware_status_label", text, null);
                    break;
                }
                case 100000: {
                    String cameraParameter = (String) msg.obj;
                    //"cameraName,cameraDID,cameraPassword"
                    JSONArray jarr = new JSONArray();
                    // The parameter must hold at least three comma-separated fields, or indexing
                    // throws. Commas inside a name would shift the fields, for example
                    // "a,b,DID,pw" gives name "a" and DID "b".
                    String cameraName = cameraParameter.split(",")[0];
                    String cameraDID = cameraParameter.split(",")[1];
                    String cameraPassword = cameraParameter.split(",")[2];
                    try {
                        JSONObject jobj1 = new JSONObject();
                        jobj1.put("cameraName",cameraName);

                        JSONObject jobj2 = new JSONObject();
                        jobj2.put("cameraDID",cameraDID);

                        JSONObject jobj3 = new JSONObject();
                        jobj3.put("cameraPassword",cameraPassword);

                        jarr.put(jobj1);
                        jarr.put(jobj2);
                        jarr.put(jobj3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The page receives this hand-built JSON string; jarr is built but never sent.
                    // Quotes in the values are not escaped.
                    String info = String.format("{\"cameraName\":\"%s\",\"cameraDID\":\"%s\",\"cameraPassword\":\"%s\"}", cameraName, cameraDID, cameraPassword);
                    callJSFunction("native_search_camera_wizard_finish_result", "CameraSearchLan", info);
                    //stop the ipcam which is running now.
                    b_Wizaer_runing = false;
                    ActivityLiveView.quit();
                    break;
                }
                default:
                    break;
                }
            }
        };
    }

    private void handleWizardCameraConnectInfo(Message msg) {
        // arg1 selects the wizard connection state; values not matched below are ignored.
        if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTING.getValue()) {
            // The timer starts before the dialog is shown; its first check runs one second later,
            // by which time cameraWizardNoButtonAlert is set.
            listenWizardCameraConnectingTimeout();
            showWizardCameraNoButtonAlert(null, getString(org.apache.cordova.R.string.info_connecting));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_CONNECTED.getValue()) {
            hideWizardCameraNoButtonAlert();
            switchToStatusPage();
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WRONG_SECURITY_CODE.getValue()) {
            hideWizardCameraNoButtonAlert();
            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.info_connect_wrong_pwd), getString(org.apache.cordova.R.string.btn_ok));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_DISCONNECT_UNKNOWN.getValue()) {
            hideWizardCameraNoButtonAlert();
            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.playback_unknow_error), getString(org.apache.cordova.R.string.btn_ok));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_WIFI_ETHERNET_COUNTDOWN.getValue()) {
            // This does not hide the connecting dialog first. The countdown dialog overwrites the
            // field and the connecting dialog stays on screen.
            showWizardCameraEthernetCountdownAlert(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_success_title), getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_ethernet_countdown));
        } else if (msg.arg1 == CamObjForWizard.WIZARD_CAMERA_CONNECT_INFO_ARG1.WIZARD_CAMERA_CONNECT_INFO_ARG1_GET_WIFI_LIST.getValue()) {
            String jsonString = (String) msg.obj;
            hideWizardCameraNoButtonAlert();
            // A null Wi-Fi list only closes the connecting dialog; nothing is sent to the page.
            if (jsonString != null) {
                combineWiFiListToHtml(jsonString);
            }
        }
    }

    private void listenWizardCameraConnectingTimeout() {
        // Bound to the main looper so the runnable may touch dialogs whatever thread posted the
        // connecting message. Each call replaces the previous handler and runnable fields without
        // cancelling the old one.
        cameraWizardConnectingTimeoutHandler = new Handler(Looper.getMainLooper());
        cameraWizardConnectingTimeoutRunnable = new Runnable() {
            int timeout = 0;

            public void run() {
                Log.e("listenWizardCameraConnectingTimeout", "timeout:" + timeout);
                // hideWizardCameraNoButtonAlert nulls the field, so a null here means a connected
                // or failed result already arrived; the timer then stops without reporting
                // anything.
                if (cameraWizardNoButtonAlert == null) {
                    cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                    cameraWizardConnectingTimeoutHandler = null;
                    cameraWizardConnectingTimeoutRunnable = null;
                } else {
                    TextView messageText = (TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message);
                    // Ends the poll once the dialog is gone or its text is no longer the
                    // connecting message (another state replaced it). Only an unchanged,
                    // still-visible connecting dialog keeps the countdown going.
                    if (!cameraWizardNoButtonAlert.isShowing() || !messageText.getText().toString().equalsIgnoreCase(getString(org.apache.cordova.R.string.info_connecting))) {
                        cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                        cameraWizardConnectingTimeoutHandler = null;
                        cameraWizardConnectingTimeoutRunnable = null;
                    } else {
                        // Polls once a second: 15 reposts after the first tick, so failure is
                        // declared about 16 seconds after connecting starts if nothing else hides
                        // the dialog.
                        if (timeout < 15) {
                            timeout++;
                            cameraWizardConnectingTimeoutHandler.postDelayed(cameraWizardConnectingTimeoutRunnable, 1000);
                        } else {
                            // Timeout path: swaps the connecting dialog for a failure dialog and
                            // tells the wizard camera object to drop the connection.
                            hideWizardCameraNoButtonAlert();
                            showWizardCameraHasButtonAlert(getString(org.apache.cordova.R.string.info_connect_fail), getString(org.apache.cordova.R.string.playback_unknow_error), getString(org.apache.cordova.R.string.btn_ok));
                            if (camObjForWizard != null) {
                                camObjForWizard.cameraAbnormalDisconnect();
                            }
                            cameraWizardConnectingTimeoutHandler.removeCallbacks(cameraWizardConnectingTimeoutRunnable);
                            cameraWizardConnectingTimeoutHandler = null;
                            cameraWizardConnectingTimeoutRunnable = null;
                        }
                    }
                }
            }
        };
        cameraWizardConnectingTimeoutHandler.postDelayed(cameraWizardConnectingTimeoutRunnable, 1000);
    }

    private void switchToStatusPage() {
        if (camObjForWizard != null) {
            // Drops the wizard camera connection before handing its status to the page. Does
            // nothing when no wizard camera object exists.
            camObjForWizard.cameraAbnormalDisconnect();
            callJSFunction("save_ipc_wizard", "save_ipc_wizard", camObjForWizard.switchToStatusPage());
        }
    }

    private void combineWiFiListToHtml(String jsonString) {
        if (camObjForWizard != null) {
            callJSFunction("show_wifi_list_wizard6", "show_wifi_list_wizard6", jsonString);
        }
    }

    private void showWizardCameraHasButtonAlert(final String alertTitle, final String alertMessage, final String alertButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessage);
        builder.setTitle(alertTitle);
        builder.setNegativeButton(alertButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Nulling the field lets countdown runnables detect that the user closed the
                // dialog.
                cameraWizardHasButtonAlert = null;
            }
        });
        builder.setCancelable(false);
        // builder.show() already displays the dialog. The message view exists only after that, so
        // the gravity call must follow it; the second show() has no effect on a dialog that is
        // already visible.
        cameraWizardHasButtonAlert = builder.show();
        ((TextView) cameraWizardHasButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardHasButtonAlert.show();
    }

    private void showWizardCameraRebootAlert(final String alertTitle, final String alertMessage) {
        // The message resource is expected to hold one integer format specifier. The first frame
        // shows 60 to match the countdown's starting value.
        String alertMessageFormat = String.format(alertMessage, 60);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessageFormat);
        builder.setTitle(alertTitle);
        builder.setNegativeButton(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cameraWizardHasButtonAlert = null;
                if (camObjForWizard != null) {
                    switchToStatusPage();
                }
            }
        });
        builder.setCancelable(false);
        cameraWizardHasButtonAlert = builder.show();
        ((TextView) cameraWizardHasButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardHasButtonAlert.show();
        // The raw unformatted message is passed on so each tick can re-format it with the new
        // remaining count.
        cameraWizardRebootingCountdown(alertMessage);
    }

    private void cameraWizardRebootingCountdown(final String alertMessage) {
        cameraWizardRebootingTimeoutHandler = new Handler();
        cameraWizardRebootingTimeoutRunnable = new Runnable() {
            int countDown = 60;

            public void run() {
                // Counts 60 down to 0 at one-second steps, so the dialog switches to the status
                // page about 61 seconds after it appears unless dismissed first.
                if (countDown > 0) {
                    // Pressing the button nulls cameraWizardHasButtonAlert and already calls
                    // switchToStatusPage, so the timer just stops here instead of calling it a
                    // second time.
                    if (cameraWizardHasButtonAlert == null || !cameraWizardHasButtonAlert.isShowing()) {
                        cameraWizardRebootingTimeoutHandler.removeCallbacks(cameraWizardRebootingTimeoutRunnable);
                        cameraWizardRebootingTimeoutHandler = null;
                        cameraWizardRebootingTimeoutRunnable = null;
                    } else {
                        countDown--;
                        String alertMessageFormat = String.format(alertMessage, countDown);
                        cameraWizardHasButtonAlert.setMessage(alertMessageFormat);
                        cameraWizardRebootingTimeoutHandler.postDelayed(cameraWizardRebootingTimeoutRunnable, 1000);
                    }
                } else {
                    // At zero the dialog is dismissed and the status page opened. Unlike the
                    // button, this does not null cameraWizardHasButtonAlert.
                    cameraWizardHasButtonAlert.dismiss();
                    switchToStatusPage();
                    cameraWizardRebootingTimeoutHandler.removeCallbacks(cameraWizardRebootingTimeoutRunnable);
                    cameraWizardRebootingTimeoutHandler = null;
                    cameraWizardRebootingTimeoutRunnable = null;
                }
            }
        };
        cameraWizardRebootingTimeoutHandler.postDelayed(cameraWizardRebootingTimeoutRunnable, 1000);
    }

    private void showWizardCameraEthernetCountdownAlert(final String alertTitle, final String alertMessage) {
        // The first frame shows 15, matching the countdown start below. The message resource must
        // contain one integer format specifier.
        String alertMessageFormat = String.format(alertMessage, 15);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessageFormat);
        builder.setTitle(alertTitle);
        builder.setCancelable(false);
        // This replaces the connecting dialog reference. The connecting timer then sees a
        // different message text and stops without reporting failure.
        cameraWizardNoButtonAlert = builder.show();
        ((TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardNoButtonAlert.show();
        cameraWizardEthernetCountdownHandler = new Handler();
        cameraWizardEthernetCountdownRunnable = new Runnable() {
            int countDown = 15;

            public void run() {
                // Ticks 15 down to 0 once a second. At zero the no-button dialog is closed and the
                // 60-second reboot dialog follows, so the whole chain runs about 77 seconds.
                if (countDown > 0) {
                    countDown--;
                    String alertMessageFormat = String.format(alertMessage, countDown);
                    // There is no check here that the dialog is still showing. If
                    // hideWizardCameraNoButtonAlert runs during the countdown, the field is null
                    // when this executes.
                    cameraWizardNoButtonAlert.setMessage(alertMessageFormat);
                    cameraWizardEthernetCountdownHandler.postDelayed(cameraWizardEthernetCountdownRunnable, 1000);
                } else {
                    cameraWizardNoButtonAlert.dismiss();
                    showWizardCameraRebootAlert(getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_title), getString(org.apache.cordova.R.string.wizard_camera_wifi_setting_rebooting_countdown_message));
                    cameraWizardEthernetCountdownHandler.removeCallbacks(cameraWizardEthernetCountdownRunnable);
                    cameraWizardEthernetCountdownHandler = null;
                    cameraWizardEthernetCountdownRunnable = null;
                }
            }
        };
        cameraWizardEthernetCountdownHandler.postDelayed(cameraWizardEthernetCountdownRunnable, 1000);
    }

    private void showWizardCameraNoButtonAlert(String alertTitle, String alertMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(alertMessage);
        builder.setTitle(alertTitle);
        builder.setCancelable(false);
        cameraWizardNoButtonAlert = builder.show();
        ((TextView) cameraWizardNoButtonAlert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        cameraWizardNoButtonAlert.show();
    }

    /**
     * The field is nulled after dismissing, and the connecting-timeout runnable uses that null to
     * end its polling.
     */
    private void hideWizardCameraNoButtonAlert() {
        if (cameraWizardNoButtonAlert != null) {
            cameraWizardNoButtonAlert.dismiss();
            cameraWizardNoButtonAlert = null;
        }
    }
}
