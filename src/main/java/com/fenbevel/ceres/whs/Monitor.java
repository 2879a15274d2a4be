/*
 * Surface view that paints the latest camera frame stretched to the surface size. It also relays
 * camera callbacks as Messages to the handler returned by
 * IPCamControlActivity.getCamViewHandler(), and drops each callback when that handler is null.
 * surfaceChanged changes the video rectangle and drawVideo reads it, both under the same lock on
 * this view.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;

public class Monitor extends SurfaceView implements
        SurfaceHolder.Callback ,
        IAVListener,
        IRecvIOCtrlListener{
    public static String TAG = "Monitor";

    private SurfaceHolder surHolder = null;

    private final Paint m_videoPaint = new Paint();

    private Bitmap m_lastBmp = null;
    /**
     * A 10x10 placeholder until surfaceChanged supplies the real size.
     */
    private Rect rectVideo = new Rect(0, 0, 10, 10);    // video rect
    private int vWidth = 10, vHeight = 10;              // video width, height

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        surHolder = getHolder();
        surHolder.addCallback(this);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        log("width = " + width + ", height = " + height);
        // Only a real size change resets the rectangle; the lock keeps drawVideo from drawing with
        // a half-updated rect.
        if(vWidth != width || vHeight != height){
            vWidth  = width;
            vHeight = height;
            synchronized (this){
                rectVideo.set(0, 0, vWidth, vHeight);
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void drawVideo() {
        synchronized (this) {
            Canvas videoCanvas = surHolder.lockCanvas(null);

            // lockCanvas returns null while the surface is not ready, and the frame is then
            // skipped; a null source rect draws the whole bitmap scaled into rectVideo.
            if (videoCanvas != null) {
                videoCanvas.drawColor(Color.BLACK);

                if (m_lastBmp != null) {
                    videoCanvas.drawBitmap(m_lastBmp, null, rectVideo, m_videoPaint);
                }

                surHolder.unlockCanvasAndPost(videoCanvas);
            }
        }
    }

    public void updateVFrame(Bitmap bmp, Object dev) {

        // Each frame is drawn at once on the calling thread, and the newest bitmap replaces the
        // one kept before.
        m_lastBmp = bmp;
        drawVideo();
    }

    public void updateAVInfo(int type, Object dev, int value, int ext) {

        log("Monitor - updateAVInfo(). codeInfo = " + type + ", errCode = " + value);

        P2PDev cam = (P2PDev)dev;
        String devMsg = cam.getP2PDevStateStr(type, value);

        // States for which getP2PDevStateStr gives null are not forwarded; the message carries the
        // text, the state code and its value.
        if(devMsg != null){
            Handler handler = IPCamControlActivity.getCamViewHandler();
            if(handler != null){
                Message msg = handler.obtainMessage();
                msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_STATE_CHAGNE;
                msg.obj  = devMsg;
                msg.arg1 = type;
                msg.arg2 = value;
                msg.sendToTarget();
            }
        }
    }

    public void updateAVInfo2(int innerAVType, Object dev, int param, int ext) {

        log("Monitor - updateAVInfo2(). codeInfo = " + innerAVType + ", errCode = " + param);

        switch(innerAVType){

            // Only remote-recording status is forwarded, with the device's dev_id1 as obj and ext
            // as arg2; other codes are ignored.
            case P2PDev.STATUS_INFO_REMOTE_RECORDING:
                P2PDev cam = (P2PDev)dev;

                Handler hWAV = IPCamControlActivity.getCamViewHandler();
                if(hWAV != null){
                    Message msg = hWAV.obtainMessage();
                    msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_AVINFO2_DATA;
                    msg.obj  = cam.dev_id1;
                    msg.arg1 = innerAVType;
                    msg.arg2 = ext;
                    msg.sendToTarget();
                }
                break;

            default:
                break;
        }
    }

    public void onRecvIOCtrlData(int sType, Object dev, byte[] data) {

        log("Monitor - onRecvIOCtrlData(). codeInfo = " + sType);

        Handler handler = IPCamControlActivity.getCamViewHandler();
        if(handler != null){
            Message msg = handler.obtainMessage();
            msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_IOCTRL_DATA;
            msg.arg1 = sType;
            msg.obj  = dev;

            // The payload goes in a Bundle under the key data, and only when it is non-null; obj
            // carries the device object itself.
            if(data != null){
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", data);
                msg.setData(bundle);
            }
            handler.sendMessage(msg);
        }
    }

    private void log(String text){
        Log.v(TAG, text);
    }
}
