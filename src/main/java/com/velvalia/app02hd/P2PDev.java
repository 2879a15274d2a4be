package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.decoder.util.AESCodec;
import com.decoder.util.AdpcmCodec;
import com.decoder.util.H264Codec;
import com.p2p.extend.AUTH_AV_IO_Proto;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.fenbevel.ceres.whs.WHS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

public class P2PDev {

	/**
	 * Equal to the -5001 that sendIOCtrl returns when a non-authentication packet is attempted
	 * before the session key has been accepted, so a send result can be compared against this
	 * name.
	 */
	public static final int ER_ANDROID_WRONG_PWD = -5001;

	/**
	 * Values of m_nConnMode: it stays -1 until PPPP_Check succeeds on a fresh session and then
	 * holds the mode from st_PPPP_Session, which myDoVideoData passes to listeners as the third
	 * argument of STATUS_INFO_AV_ONLINENUM.
	 */
	public static final int CONN_MODE_P2P		= 0;
	public static final int CONN_MODE_RLY 		= 1;
	public static final int CONN_MODE_UNKNWN	= -1;

	/**
	 * Connection states stored in m_nConnInfo and sent to listeners as codeInfo. ThreadStartAV
	 * treats anything above CONN_INFO_CONNECTING up to CONN_INFO_CONNECT_FAIL, that is 5002 to
	 * 5005, as a finished failed attempt and stops waiting.
	 */
	public static final int CONN_INFO_UNKNOWN = 5000; // 默认值
	public static final int CONN_INFO_CONNECTING	= 5001; // 连接中
	public static final int CONN_INFO_NO_NETWORK    = 5002; // 当前网络不可用
	public static final int CONN_INFO_CONNECT_WRONG_DID    = 5003; // 不存在该ID的摄像机
	public static final int CONN_INFO_CONNECT_WRONG_PWD    = 5004; // 密码不正确
	public static final int CONN_INFO_CONNECT_FAIL    = 5005; // 连接失败
	public static final int CONN_INFO_SESSION_CLOSED	= 5006;
	public static final int CONN_INFO_CONNECTED	= 5007; // 已连接

	/**
	 * Status codes raised while video plays: ONLINENUM and RESOLUTION go out on the first frame
	 * and then at most once per 3 s, CAM_INDEX_FROM_DEV carries the index pushed by the device in
	 * intValue, and REMOTE_RECORDING is the one code sent through updateAVInfo2.
	 */
	public static final int STATUS_INFO_AV_ONLINENUM	= 5111;
	public static final int STATUS_INFO_AV_RESOLUTION	= 5112;
	public static final int STATUS_INFO_CAM_INDEX_FROM_DEV	= 5113;
	public static final int STATUS_INFO_REMOTE_RECORDING	= 5114;

	/**
	 * Notices for the UI: PLAY_END when the video queue runs dry after setPlaybackEnd(true),
	 * SHOW_OFFLINE_PIC after repeated read timeouts on the live channel, and GET_ONE_PIC_TIMEOUT
	 * when a snapshot request gets no frame in time.
	 */
	public static final int OM_GET_ONE_PIC_FROM_STREAM 	= 5210;
	public static final int OM_IOCTRL_RECORD_PLAY_END 	= 5211;
	public static final int OM_SHOW_DEVICE_VIDEO		= 5212;
	public static final int OM_SHOW_OFFLINE_PIC 		= 5213;
	public static final int OM_GET_ONE_PIC_TIMEOUT 		= 5214;

	/**
	 * Device ids starting with this prefix are classed as DWS by getDevMode and getProductType,
	 * and after login they get the model "DWS" directly instead of sending a device-info request.
	 */
	public static String PREFIX_DWS_AS = "AS";

	/**
	 * PPPP channel numbers. Channel 0 carries control packets in both directions, m_nAVDataChannel
	 * selects 1, 3 or 4 for incoming media by mode, and channel 2 carries microphone audio to the
	 * device.
	 */
	public static final byte CHANNEL_IOCTRL = 0;
	public static final byte CHANNEL_AVDATA_DtoC = 1;
	public static final byte CHANNEL_AVDATA_CtoD = 2;
	public static final byte CHANNEL_PLAYBACK_DtoC = 3;
	public static final byte CHANNEL_DOWNLOAD_DtoC = 4;

	/**
	 * avType values for startAV; each one fixes m_nAVDataChannel, and any other value makes
	 * startAV return without starting anything.
	 */
	public static final int AV_TYPE_REALAV 		= 1;
	public static final int AV_TYPE_PLAYBACK 	= 2;
	public static final int AV_TYPE_DOWNLOAD 	= 3;

	/**
	 * Results of getDevMode and getProductType, derived from the model string in the device-info
	 * reply. getProductType only yields UNKW, DWS, DWH, WAPP and GMAPP.
	 */
	public static final int DEV_MODE_UNKW = 0;
	public static final int DEV_MODE_DWS  = 1;
	public static final int DEV_MODE_DWH  = 2;
	public static final int DEV_MODE_WAPP = 3;
	public static final int DEV_MODE_GMAPP = 4;
	public static final int DEV_MODE_GMPT = 5;
	public static final int DEV_MODE_GMAPP2 = 6;
	public static final int DEV_MODE_GMPT2 = 7;
	public static final int DEV_MODE_GMAPP3 = 8;
	public static final int DEV_MODE_GMPT3 = 9;
	public static final int DEV_MODE_GMAPP4 = 10;
    public static final int DEV_MODE_GMAPP5 = 11;

    /**
     * Shared by all devices. While false, startConn returns at once, audioStart, intercomStart and
     * the manual-record calls return -5000, and ThreadStartAV reports CONN_INFO_NO_NETWORK and
     * gives up.
     */
    public static boolean ms_bNetworkAvailable = false;

	/**
	 * Static because the H264 decoder is global: ThreadPlayVideo sets it from H264Codec.InitCodec
	 * while holding m_syncObj, and a negative value makes myDoVideoData drop every H264 frame.
	 */
	private static int m_nInitH264Decoder = -1;
	/**
	 * Guards initAudioDev against building a second AudioTrack; only deinitAudioDev clears it,
	 * after releasing the track.
	 */
	private boolean m_bInitAudio = false;

	// H264解码器同一时刻只由一个视频线程使用
	private static Object m_syncObj = new Object();

	/**
	 * Largest control payload accepted, 5 × 1024 = 5120 bytes, which is also the size of the two
	 * control receive buffers; a banner announcing more ends the control thread with
	 * CONN_INFO_SESSION_CLOSED instead of reading it.
	 */
	public static final int MAX_SIZE_IOCTRL_BUF = 5*1024;//5120
	/**
	 * 256 × 2048 = 524288 bytes: size of each media receive buffer and the largest frame the media
	 * thread accepts before ending.
	 */
	public static final int MAX_SIZE_BUF = 256*2048;

	long _id = 0;
	/**
	 * view_pwd is the AES key for the login challenge and for decrypting the session key; dev_id1
	 * is the id that assembleUID copies into m_devID and whose "AS" prefix the mode checks test.
	 */
	public String cam_name = "", dev_id1 = "", view_pwd = "";
	public android.graphics.Bitmap snapshot = null;

	//扩展属性
	String strModelOfDevInfo = "";
	/**
	 * Id handed to PPPP_Connect. It starts empty and startConn does nothing while it is empty, so
	 * assembleUID has to run first.
	 */
	String m_devID = "";
	public int m_nCurCamIndex = -1; // 当前播放的摄像机序号 for playback
	long m_playbackUTCTime = 0; // playback begin time, UTC
	byte m_nAVDataChannel = CHANNEL_AVDATA_DtoC; 		// PPPP Channel) real live, playback, download

	public int m_nConnInfo = CONN_INFO_UNKNOWN; 	// 用户联机状态
	int m_nConnMode = CONN_MODE_UNKNWN;
	/**
	 * Delay slept before every connect attempt in ThreadConnect; startConn overwrites it on each
	 * call, so a reconnect request uses the newest value.
	 */
	int mWaitTime_ms = 0;

	/**
	 * Bumped by the control thread for each EVENT_NOTIFY and each AUTH_ADMIN_PASSWORD_RESP that
	 * passes its size check; only resetEventCount clears it.
	 */
	int mEventReportedCount = 0;
	public void resetEventCount() {
		mEventReportedCount = 0;
	}
	public int getEventCount() {
		return mEventReportedCount;
	}

	/**
	 * Snapshot mode set by startGetOnePicFromRealStream: the media thread stops after queueing the
	 * first I-frame, the video thread skips timestamp pacing, and an empty queue for about 3 s
	 * raises OM_GET_ONE_PIC_TIMEOUT.
	 */
	volatile boolean m_bGetRealPic = false;
    public volatile boolean m_bEnterLiveView = false;
	/**
	 * Set from the caller's thread and read by the media, audio and video loops, hence volatile.
	 * On the playback channel a pause keeps queued frames waiting, and the end flag lets read
	 * timeouts and an empty queue finish playback.
	 */
	private volatile boolean m_bPlaybackPause = false;
	private volatile boolean m_bPlaybackEnd = false;
	private volatile boolean m_SoundOn = true;
	volatile boolean m_bDownloadStart = false;
	/**
	 * Cleared on DOWNLOAD_START and set on DOWNLOAD_END by the control thread; ThreadDownload
	 * keeps the finished file only when this is true as it exits.
	 */
	volatile boolean m_finalVideoData = false;

	/**
	 * Both start false and are switched on by getDevMode for some GM models; nothing in this class
	 * switches them off again.
	 */
	private volatile boolean enablePTZ = false ;
	private volatile boolean enableIntercom = false ;
	/**
	 * When true, control packets are encrypted before sending and control and media bodies are
	 * decrypted on receipt; authentication packets are exempt. Audio sent to the device is
	 * encrypted regardless of this flag.
	 */
	volatile boolean enableAES = true;

	/**
	 * Cached device switches. sendIOCtrl_on_off(true, ..) clears them before asking; the
	 * GET_ON_OFF_VALUE_RESP handler refills all but m_bManuRecStatus, which the device-info reply
	 * sets from its total.
	 */
	boolean m_bEmailAlert = false;
	boolean m_bEventNotify = false;
	boolean m_bManuRecStatus = false;
	boolean m_bAutoDelRec = false;
	boolean m_bSoftAP = false;

	/**
	 * Rolling XOR key for control packets. EncryptPacket writes the current key into byte 8 and
	 * derives the next one as key ^ low length byte; e.g. with key 2 and an 8-byte payload the low
	 * length byte is 24, so the next key is 2 ^ 24 = 26.
	 */
	byte m_nextXorKeyForIO 		= 2;
	byte m_nextXorKeyForAudio 	= 3;

	/**
	 * Session handle from PPPP_Connect; -1 means no session. Most senders check it first, and
	 * stopConn, abnormalDisconn and the connect thread reset or replace it.
	 */
	int m_handleSession = -1;
	/**
	 * Receives the AES_Decrypt output of the AUTH_OK payload; only its first 16 bytes serve as the
	 * key in EncryptPacket and DecryptPacket. It is zeroed before every connect attempt.
	 */
	byte[] m_bytSessionKey = new byte[32];
	/**
	 * Set by myDoAuth once a session key is decrypted and checked before most control sends;
	 * volatile because the connect, starter and control threads all read it.
	 */
	private volatile boolean m_bSessionKeyOk = false;
	/**
	 * Set when the device answers the login either way; together with m_bSessionKeyOk it forms the
	 * isViewPwdOK codes and ends the wait in ThreadStartAV.
	 */
	private volatile boolean m_bAuthRespFromDev = false;
	/**
	 * Master run flag: ThreadConnect sets it when it starts and stopConn clears it; every worker
	 * loop tests it, so clearing it winds them all down.
	 */
	volatile boolean m_bRunning = false;

	/**
	 * Owned by the audio player: created by initAudioDev and released by deinitAudioDev, both
	 * synchronized on this P2PDev.
	 */
	private AudioTrack m_AudioTrack = null;

	/**
	 * Registration and each notification pass lock the list itself, so callbacks run on the
	 * notifying thread while the list is locked, and a callback that blocks delays every later
	 * notification to that list.
	 */
	private LinkedList<IAVListener> m_avListener = new LinkedList<IAVListener>();
	private LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<IRecvIOCtrlListener>();

	// Threads
	private ThreadConnect m_threadConnect 				= null;
	private ThreadStartAV m_threadStartAV 				= null;
	private ThreadRecvAVData m_threadRecvAVData 		= null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl 		= null;

	private ThreadPlayAudio m_threadPlayAudio 			= null;
	private ThreadPlayVideo m_threadPlayVideo 			= null;
	private ThreadDownload m_threadDownload 			= null;
	private ThreadIntercom m_threadIntercom				= null;

	/**
	 * Hand-off queues: the media receiver fills all three, ThreadPlayAudio drains m_fifoAudio,
	 * ThreadPlayVideo drains m_fifoVideo and ThreadDownload drains m_fifoFile. startAV and stopAV
	 * empty them so stale frames are not played into a new stream.
	 */
	private FIFO m_fifoAudio = new FIFO();
	private FIFO m_fifoVideo = new FIFO();
	private FIFO m_fifoFile = new FIFO();
	/**
	 * Temporary .tmp file that ThreadDownload opens, writes and closes within its own run.
	 */
	private FileOutputStream m_FileOutput;

	/**
	 * Must run before startConn; otherwise m_devID stays empty and no connection is tried.
	 */
	public void assembleUID() {
		m_devID = dev_id1;
	}

    /**
     * Treats null and "" alike; startConn uses it to reject a missing id.
     */
    private boolean isNullField (String fieldVal){
        if( fieldVal == null || fieldVal.length() == 0) {
            return true;
        }else {
            return false;
        }
    }

	public boolean isEmailAlert() {
		return m_bEmailAlert;
	}
	public boolean isEventNotify() {
		return m_bEventNotify;
	}
	public boolean isManuRecable() {
		return m_bManuRecStatus;
	}
	public boolean isAutoDelRec() {
		return m_bAutoDelRec;
	}
	/**
	 * Reports only that a PPPP session handle is open; whether login succeeded is answered by
	 * isViewPwdOK.
	 */
	public boolean isConnected() {
		boolean bConnected = false;
		if(m_handleSession>=0) {
			bConnected = true;
		}
		return bConnected;
	}

	/**
	 * True from the moment ThreadConnect starts until stopConn, not only while media flows.
	 */
	public boolean isStartAV() {
		return m_bRunning;
	}

	/**
	 * True only while a download thread exists and has entered its write loop, which happens after
	 * its 500 ms start delay.
	 */
	public boolean isDownload(){
		return m_threadDownload!=null && m_threadDownload.bDownloading;
	}
	public boolean isPTZ() { return enablePTZ; }
	public boolean isIntercom() { return enableIntercom; }

	public boolean isGetRealPic() {
		return m_bGetRealPic;
	}

	/**
	 * Codes: 0 when the device answered and a session key was decrypted, 1 when it answered
	 * without a usable key (AUTH_TYPE_FAILED or a failed decrypt), -2 before any answer. -1 can
	 * only appear in the short gap inside myDoAuth between setting the key flag and the answer
	 * flag.
	 */
	public int isViewPwdOK() {
		int nOK;
		if(m_bAuthRespFromDev) {
			if(m_bSessionKeyOk) {
				nOK = 0;
			}else {
				nOK = 1;
			}
		}else {
			if (m_bSessionKeyOk) {
				nOK = -1;
			}else {
				nOK = -2;// got nothing
			}
		}
		return nOK;
	}

	public void setPlaybackPause(boolean bPause) {
		m_bPlaybackPause = bPause;
	}
	public void setPlaybackEnd(boolean bEnd) {
		m_bPlaybackEnd = bEnd;
	}
	/**
	 * Only filters incoming audio for DEV_MODE_GMAPP devices; for other modes audio is queued
	 * regardless.
	 */
	public void setSound(boolean bSoundOn) {
		m_SoundOn = bSoundOn;
	}

	/**
	 * Matches the model by prefix in a fixed order, so longer prefixes must stay ahead of their
	 * shorter forms: "GMPT3…" gives DEV_MODE_GMPT3 and turns on PTZ and intercom, while plain
	 * "GMPT…" gives DEV_MODE_GMPT with PTZ only. An "AS" id counts as DWS only once a model is
	 * known, and a model matching nothing, such as "DWH1", stays DEV_MODE_UNKW. Calling it enables
	 * the PTZ and intercom flags as a side effect.
	 */
	public int getDevMode() {
		int nMode = 0;
		try{
			if( strModelOfDevInfo.length()==0){
				nMode = DEV_MODE_UNKW;
			}else{
				if( strModelOfDevInfo.startsWith("DWS") || strModelOfDevInfo.startsWith("DWH3") || dev_id1.startsWith(PREFIX_DWS_AS)){
					nMode = DEV_MODE_DWS;
				}else if( strModelOfDevInfo.startsWith("DWH5")){
					nMode = DEV_MODE_DWH;
				}else if( strModelOfDevInfo.startsWith("WAPP")){
					nMode = DEV_MODE_WAPP;
				}else if( strModelOfDevInfo.startsWith("GMAPP3")){
					enableIntercom = true;
					nMode = DEV_MODE_GMAPP3;
				}else if( strModelOfDevInfo.startsWith("GMAPP2")) {
					enableIntercom = true;
					nMode = DEV_MODE_GMAPP2;
				}else if( strModelOfDevInfo.startsWith("GMAPP4")){
					nMode = DEV_MODE_GMAPP4;
                }else if( strModelOfDevInfo.startsWith("GMAPP5")){
                    nMode = DEV_MODE_GMAPP5;
				}else if( strModelOfDevInfo.startsWith("GMPT2")) {
					enablePTZ = true;
					enableIntercom = true;
					nMode = DEV_MODE_GMPT2;
				}else if( strModelOfDevInfo.startsWith("GMPT3")) {
					enablePTZ = true;
					enableIntercom = true;
					nMode = DEV_MODE_GMPT3;
				}else if( strModelOfDevInfo.startsWith("GMPT")) {
					enablePTZ = true;
					nMode = DEV_MODE_GMPT;
				}else if( strModelOfDevInfo.startsWith("GMAPP")){
					nMode = DEV_MODE_GMAPP;
				}
			}
		}catch(Exception e){
			Log.e("getDeviceModel", "crash");
		}
		return nMode;
	}

	/**
	 * Coarser than getDevMode and free of side effects: the "AS" id prefix wins even before a
	 * model is known, any "DWH" model is DWH and any "GMAPP" model is GMAPP, while GMPT models and
	 * unmatched strings give 0. The do/while(false) lets each test break straight to the return.
	 */
	public int getProductType()
	{
		int nRet = 0;
		do {
			if (dev_id1.startsWith(PREFIX_DWS_AS)) {
				nRet = DEV_MODE_DWS;
				break;
			}
			// No Model Name
			if (strModelOfDevInfo.length() == 0) {
				nRet = DEV_MODE_UNKW;
				break;
			}

			if (strModelOfDevInfo.startsWith("DWS")) {
				nRet = DEV_MODE_DWS;
				break;
			}

			if (strModelOfDevInfo.startsWith("DWH")) {
				nRet = DEV_MODE_DWH;
				break;
			}

			if (strModelOfDevInfo.startsWith("WAPP")) {
				nRet = DEV_MODE_WAPP;
				break;
			}

			if (strModelOfDevInfo.startsWith("GMAPP")) {
				nRet = DEV_MODE_GMAPP;
				break;
			}
		}while (false);
		return nRet;
	}

	/**
	 * Returns false without touching anything while a track exists, which is why ThreadPlayAudio
	 * calls deinitAudioDev first. Protocol channel and bit codes map to stereo/mono and 16/8-bit
	 * PCM, and the track gets exactly the minimum buffer size; if that size query fails or the
	 * constructor throws, no track is kept and the result is false.
	 */
	public synchronized boolean initAudioDev(int sampleRateInHz, int channel, int dataBit) {
		boolean bSuccess = false;
		if( m_bInitAudio ){
			return bSuccess;
		}
		int channelConfig = channel==AUTH_AV_IO_Proto.ACHANNEL_STERO ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = dataBit==AUTH_AV_IO_Proto.ADATABITS_16	? AudioFormat.ENCODING_PCM_16BIT 	 : AudioFormat.ENCODING_PCM_8BIT;
		int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE || mMinBufSize==AudioTrack.ERROR) {
			mMinBufSize = 0;
		}else {
			try{
				m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, mMinBufSize, AudioTrack.MODE_STREAM);

				log("Initial AudioTrack sampleRate:" + sampleRateInHz + " channel:" + channelConfig + " audioFomat:" + audioFormat+ " miniBufSize:" + mMinBufSize);
				str_log = "Initial AudioTrack sampleRate:" + sampleRateInHz + " channel:" + channelConfig + " audioFomat:" + audioFormat+ " miniBufSize:" + mMinBufSize;
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}catch(IllegalArgumentException iae){
				iae.printStackTrace();
				return bSuccess;
			}
			bSuccess = true;
			m_bInitAudio = true;
		}
		return bSuccess;
	}

	public synchronized void deinitAudioDev() {
		if( m_bInitAudio ){
			if( m_AudioTrack != null ){
				if (m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ) {
					try{m_AudioTrack.stop();}catch(IllegalStateException e){e.printStackTrace();return;}
					m_AudioTrack.flush();
				}
				m_AudioTrack.release();
				m_AudioTrack = null;
			}
	        m_bInitAudio = false;
		}
	}

	/**
	 * Process-wide setup to run once before any device connects: starts the PPPP library with a
	 * fixed init string and initializes the AES codec, returning PPPP_Initialize's code.
	 */
	public static int initAll(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH:mm:ss");
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
		String str = formatter.format(curDate);
		try {
			str_log = "[ P2PDev-- initAll() --" + str + " ]";
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		final String strPara = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
		int nRet = PPPP_APIs.PPPP_Initialize(strPara.getBytes());

		// for AES
		AESCodec.AES_Init();
		return nRet;
	}

	/**
	 * Counterpart of initAll for shutdown; it also frees all H264 decoder buffers, so no video
	 * thread should still be decoding when it runs.
	 */
	public static int deinitAll(){
    	try {
			str_log = "[ P2PDev-- deinitAll() --------------End-------------------- ]";
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int nRet = PPPP_APIs.PPPP_DeInitialize();
		AESCodec.AES_Deinit();
		H264Codec.H264CleanAllBuf();
    	return nRet;
	}

	/**
	 * Ignores null and duplicates; listeners are notified in registration order.
	 */
	public void regAVListener(IAVListener listener) {
		log("regAVListener");
		synchronized(m_avListener) {
			if (listener != null) {
				if (!m_avListener.contains(listener)) {
					m_avListener.addLast(listener);
				}
			}
		}
	}
	/**
	 * Removes the first entry identical to the argument, comparing by reference, whereas
	 * contains() in regAVListener compares with equals().
	 */
	public void unregAVListener(IAVListener listener) {
		log("unregAVListener");
		synchronized(m_avListener) {
			if (listener != null && !m_avListener.isEmpty()) {
				for (int i = 0; i < m_avListener.size(); i++) {
					if (m_avListener.get(i) == listener) {
						m_avListener.remove(i);
						break;
					}
				}
			}
		}
	}

	public void regRecvIOCtrlListener(IRecvIOCtrlListener listener) {
		synchronized(m_recvIOCtrlListener) {
			if (listener != null) {
				if (!m_recvIOCtrlListener.contains(listener)) {
					m_recvIOCtrlListener.addLast(listener);
				}
			}
		}
	}
	public void unregRecvIOCtrlListener(IRecvIOCtrlListener listener) {
		synchronized(m_recvIOCtrlListener) {
			if (listener != null && !m_recvIOCtrlListener.isEmpty()) {
				for (int i = 0; i < m_recvIOCtrlListener.size(); i++) {
					if (m_recvIOCtrlListener.get(i) == listener) {
						m_recvIOCtrlListener.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs on whichever thread reports the status: connect, starter, control, media or video
	 * thread. Session-closed reports are also written to the file log, and each listener gets this
	 * P2PDev as the source.
	 */
	private void updateAVListenerInfo(int codeInfo, int errCode, int intValue) {
		Log.e("updateAVListenerInfo()", " m_avListener.size = " + m_avListener.size());
		synchronized(m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				IAVListener curListener = m_avListener.get(i);
				if (codeInfo == CONN_INFO_SESSION_CLOSED ){
					log("updateAVListenerInfo: curListener=" + curListener);
					str_log = "updateAVListenerInfo: curListener=" + curListener;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				curListener.updateAVInfo(codeInfo, this, errCode, intValue);
			}
		}
	}

	/**
	 * Used for the remote-recording status only, which the video thread sends with the flag in
	 * intValue.
	 */
	private void updateAVListenerInfo2(int codeInfo, int errCode, int intValue) {
		log("updateAVListenerInfo2");
		synchronized(m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				IAVListener curListener = m_avListener.get(i);
				curListener.updateAVInfo2(codeInfo, this, errCode, intValue);
			}
		}
	}

	private void updateAVListenerVFrame(android.graphics.Bitmap bmp) {
		synchronized(m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				IAVListener curListener = m_avListener.get(i);
				curListener.updateVFrame(bmp, this);
			}
		}
	}

	/**
	 * data is a fresh copy of the payload for most replies, but null for GET_ON_OFF_VALUE_RESP,
	 * whose values are read through the cached getters instead.
	 */
	private void updateRecvIOCtrl(int codeInfo, byte [] data) {
		synchronized(m_recvIOCtrlListener) {
			for (int i = 0; i < m_recvIOCtrlListener.size(); i++) {
				IRecvIOCtrlListener curListener = m_recvIOCtrlListener.get(i);
				curListener.onRecvIOCtrlData(codeInfo, this, data);
			}
		}
	}

	/**
	 * Sends VIDEO_STOP, and AUDIO_STOP if asked, for the current camera with 10 ms between
	 * commands, but leaves m_nCurCamIndex unchanged, so a later sendIOCtrl_chgCamIndex to the same
	 * index is ignored. Does nothing unless logged in.
	 */
	public void sendIOCtrl_stopCurCam(boolean bIncludeAudio){
		if (m_handleSession < 0 || !m_bSessionKeyOk) {
			return;
		}
		if (m_nCurCamIndex >= 0){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (bIncludeAudio) {
				sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		log(" sendIOCtrl_stopCurCam, m_nCurCamIndex=" + m_nCurCamIndex);
		str_log = " sendIOCtrl_stopCurCam, m_nCurCamIndex=" + m_nCurCamIndex;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param bIncludeAudio：bIncludeAudio=true时为一次性启动音视频数据，bIncludeAudio=false时为启动视频数据，音频数据的启动由用户控制
	 */
	public void sendIOCtrl_chgCamIndex(int camIndexNew, boolean bIncludeAudio){
		// Stops the old camera and then starts the new one. Example: current 0, new 1,
		// bIncludeAudio true sends VIDEO_STOP(0), AUDIO_STOP(0), VIDEO_START(1), AUDIO_START(1),
		// 10 ms apart. A negative new index only stops the current camera and keeps m_nCurCamIndex
		// at the old value.
		if(m_handleSession<0 || !m_bSessionKeyOk) {
			return;
		}

		log(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex + ",camIndexNew=" + camIndexNew);
		str_log = " sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex + ",camIndexNew=" + camIndexNew;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Selecting the index already current is a no-op, -1 to -1 included, so a running stream
		// is never restarted here.
		if (m_nCurCamIndex == camIndexNew) {
			return;
		}
		if (m_nCurCamIndex >= 0) {
			// Send stop
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (bIncludeAudio) {
				sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (camIndexNew >= 0) {
			m_nCurCamIndex = camIndexNew;

			// Send start Video
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(camIndexNew);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);

			// Send start Audio
			if (bIncludeAudio) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			}
		}
		log(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex);
		str_log = " sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With bGet, clears the cached switches and requests them; the reply handler fills them in
	 * later on the control thread. Otherwise sends two 4-byte set requests, email then event
	 * notify, 4 ms apart, with the value in byte 0, and returns the first negative result or else
	 * the second. -5000 means not logged in.
	 */
	public int sendIOCtrl_on_off(boolean bGet, byte setEmailValue, byte setEventNotifyValue){
		if(m_handleSession < 0 || !m_bSessionKeyOk) {
			return -5000;
		}
		int nRet = -1;
		if( bGet ){
			m_bEmailAlert = false;
			m_bEventNotify = false;
			m_bManuRecStatus = false;
			m_bAutoDelRec = false;
			m_bSoftAP = false;
			nRet = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ON_OFF_VALUE_REQ, null, 0, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		}else{
			byte[] bytData = new byte[4];
			Arrays.fill(bytData, (byte)0);
			bytData[0] = setEmailValue;
			int nRet1 = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_EMAIL_ON_OFF_REQ, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			try {Thread.sleep(4);} catch (InterruptedException e) {e.printStackTrace();}
			Arrays.fill(bytData, (byte)0);
			bytData[0] = setEventNotifyValue;
			int nRet2 = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY_ON_OFF_REQ, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			System.out.println(" sendIOCtrl_on_off(set, .) nRet1="+ nRet1 + ", nRet2=" + nRet2);
			str_log = " sendIOCtrl_on_off(set, .) nRet1="+ nRet1 + ", nRet2=" + nRet2;
			// The email result wins only when it failed; a failed event-notify send after a good
			// email send still comes back as negative.
			nRet = nRet1<0 ? nRet1 : nRet2;
		}
		return nRet;
	}

	/**
	 * Accepted only on the playback channel after login, otherwise -5000. The current camera index
	 * fills both index fields, and m_playbackUTCTime from startAV travels with the command.
	 */
	public int sendIOCtrl_playback(int nPlaybackCmd){
		int nRet = -1;
		if(m_handleSession < 0 || !m_bSessionKeyOk || m_nAVDataChannel!=CHANNEL_PLAYBACK_DtoC) {
			return -5000;
		}
		byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime);
		Log.e("m_playbackUTCTime", "m_playbackUTCTime"+String.valueOf(m_playbackUTCTime));
		nRet = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_REQ, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		return nRet;
	}

	/**
	 * Same request as sendIOCtrl_playback but accepted only on the download channel, so a manual
	 * cancel returns -5000 once startAV has switched to another mode.
	 */
	public int sendIOCtrl_download(int nPlaybackCmd){
		int nRet = -1;
		if(m_handleSession < 0 || !m_bSessionKeyOk || m_nAVDataChannel!=CHANNEL_DOWNLOAD_DtoC) {
			return -5000;
		}
		byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime);
		nRet = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_REQ, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		return nRet;
	}

	/**
	 * Lets other classes send any control type with their own payload; refuses with -5000 until
	 * logged in.
	 */
	public int sendIOCtrl_outer(int nIOCtrlType, byte[] pIOData, int nIODataSize) {
		if(m_handleSession < 0 || !m_bSessionKeyOk) {
			return -5000;
		}
		return sendIOCtrl(m_handleSession, nIOCtrlType, pIOData, nIODataSize, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
	}

	/**
	 * Listeners see the PTZ command as if received before it is sent; the 8-byte payload carries
	 * the command in byte 0. There is no session check here, so sendIOCtrl's own checks decide
	 * whether it goes out, and its result is not returned.
	 */
	public void sendIOCtrl_PTAction(int PTCMD){
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_PTZ_COMMAND, bytData);
		sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_PTZ_COMMAND, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
	}
    /**
     * Same as sendIOCtrl_PTAction, with byte 1 copied from ActivityLiveView.i_onItem_PT when it is
     * 0, 1 or 2; any other value leaves byte 1 at 0.
     */
    public void sendIOCtrl_PTAction_new(int PTCMD){
        byte[] bytData = new byte[8];
        Arrays.fill(bytData, (byte)0);
        bytData[0] = (byte)PTCMD;
		if(ActivityLiveView.i_onItem_PT == 0){
			bytData[1] = 0;
		}else if(ActivityLiveView.i_onItem_PT == 1){
			bytData[1] = 1;
		}else if(ActivityLiveView.i_onItem_PT == 2){
			bytData[1] = 2;
		}
        updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_PTZ_COMMAND, bytData);
        sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_PTZ_COMMAND, bytData, bytData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
    }

	/**
	 * 发送控制命令
	 *
	 * @param handleSession PPPP的会话Session
	 * @param nStreamIOType 1: 认证数据（不加密）, 4: 控制命令
	 */
	private int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize, int nStreamIOType) {
		// Builds the framed control packet: bytes 0–2 hold nIODataSize+16 little-endian, byte 3
		// the stream type, bytes 4–5 the control type, 6–7 the payload size, and the payload
		// starts at 20. Example: an 8-byte payload gives a 28-byte packet starting 24, 0, 0.
		// Authentication packets may go out before a session key exists; everything else returns
		// -5001 until login succeeds.
		if (nIODataSize < 0 || nIOCtrlType < 0) {
			return -5000;
		}
		if (nStreamIOType != AUTH_AV_IO_Proto.SIO_TYPE_AUTH && !m_bSessionKeyOk) {
			return -5001;
		}
		int nRet = -1;
		int nSize = nIODataSize+20;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte)0);
		// The +16 counts the control header after the 4-byte banner; the receiver reads that
		// banner first and then exactly this many bytes.
		byte[] byt = Packet.intToByteArray_Little(nIODataSize+16);
		System.arraycopy(byt, 0, packet, 0, 4);
		// Overwrites the top length byte with the stream type, so lengths must fit in three bytes,
		// below 16777216.
		packet[3]=(byte)nStreamIOType;
		packet[4]=(byte)nIOCtrlType;
		packet[5]=(byte)(nIOCtrlType>>>8);
		// With a null payload the size field stays 0 and nothing is copied, which is how
		// GET_ON_OFF_VALUE_REQ goes out with nIODataSize 0.
		if (pIOData != null) {
			packet[6]=(byte)nIODataSize;
			packet[7]=(byte)(nIODataSize>>>8);
			System.arraycopy(pIOData, 0, packet, 20, nIODataSize);
		}
		// Encryption runs after the header is complete because EncryptPacket reads the type and
		// size from it and stores the XOR key inside it.
		if( this.enableAES && nStreamIOType!=AUTH_AV_IO_Proto.SIO_TYPE_AUTH ) // Send encrypt data
		{
			EncryptPacket(packet, nSize);
		}
		nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_IOCTRL, packet, nSize);
		log(" sendIOCtrl(PPPP_Write) nRet=" + nRet + ", handleSession=" + handleSession + " nStreamIOType=" + nStreamIOType + ", nIOCtrlType=" + nIOCtrlType);
		str_log = " sendIOCtrl(PPPP_Write) nRet=" + nRet + ", handleSession=" + handleSession + " nStreamIOType=" + nStreamIOType + ", nIOCtrlType=" + nIOCtrlType;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Frames one audio chunk for channel 2: banner as in sendIOCtrl, then a frame header with
	 * codec bytes 4–5, the flag at 7, audioPara's low byte at 9 and 10, its high byte at 11, and
	 * the payload length at 12–15. It is encrypted whatever enableAES says; with null data nothing
	 * is sent and -1 is returned.
	 */
	private int sendAudioDataToDevice(int handleSession, byte[] pData, int nDataSize, int audioPara, byte flag) {
		int nRet = -1;
		int nSize = nDataSize+20;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(nDataSize+16), 0, packet, 0, 4);
		packet[3]=AUTH_AV_IO_Proto.SIO_TYPE_AUDIO;

		if (pData != null) {
			packet[4]=(byte)0;	// 2byte audioStreamType
			packet[5]=(byte)5;
			packet[7]=flag;
			packet[9]=(byte)( audioPara & 0xff);	// AudioIndex
			packet[10]=(byte)( audioPara & 0xff);
			packet[11]=(byte)((audioPara &0xff00)>>>8);
			System.arraycopy(Packet.intToByteArray_Little(nDataSize), 0, packet, 12, 4);
			System.arraycopy(pData, 0, packet, 20, nDataSize);
			EncryptPacket(packet, nSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, packet, nSize);
		}
		log(" sendData(PPPP_Write) nRet=" + nRet);
		str_log = " sendData(PPPP_Write) nRet=" + nRet;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Same framing as sendAudioDataToDevice except for the codec bytes 4–5; ThreadIntercom uses
	 * this one for raw microphone PCM.
	 */
	private int sendPCMAudioDataToDevice(int handleSession, byte[] pData, int nDataSize, int audioPara, byte flag) {
		int nRet = -1;
		int nSize = nDataSize+20;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte) 0);
		byte[] byt = Packet.intToByteArray_Little(nDataSize + 16);
		System.arraycopy(byt, 0, packet, 0, 4);
		packet[3] = AUTH_AV_IO_Proto.SIO_TYPE_AUDIO;

		if (pData != null) {
			packet[4] = (byte) 255; // 2byte audioStreamType
			packet[5] = (byte) 4;
			packet[7] = flag;
			packet[9] = (byte) (audioPara & 0xff);	// AudioIndex
			packet[10] = (byte) (audioPara & 0xff);
			packet[11] = (byte) ((audioPara & 0xff00) >>> 8);
			System.arraycopy(Packet.intToByteArray_Little(nDataSize), 0, packet, 12, 4);
			System.arraycopy(pData, 0, packet, 20, nDataSize);
			EncryptPacket(packet, nSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, packet, nSize);
		}
		log(" send Audio Data(PPPP_Write) nRet=" + nRet);
		str_log = " send Audio Data(PPPP_Write) nRet=" + nRet;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Keeps one session alive. Without a session it calls PPPP_Connect, classifies failures and
	 * retries after a wait; with one it idles in 250 ms steps. It ends when m_bRunning is cleared,
	 * when the device refuses the login, or on a connect error treated as final.
	 */
	class ThreadConnect extends Thread{
		/**
		 * Set by startConn when this thread already exists; it cuts the retry wait short so the
		 * next connect attempt starts within 250 ms.
		 */
		public volatile  boolean bManuReconnect = false;
		@Override
		public void run() {
			super.run();

			int nCountConnect = 0;
			// Counts 250 ms sleep slices: 16 gives the 4 s wait, raised to 60 (15 s) after three
			// failed attempts in a row and reset after a success.
			int nTIME_COUNT = 16; // 4s
			// Set here rather than in startConn, so m_bRunning becomes true only once this thread
			// runs; stopConn clears it.
			m_bRunning = true;
			log("----ThreadConnect going..., m_handleSession=" + m_handleSession);
			str_log = "----ThreadConnect going..., m_handleSession=" + m_handleSession;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
			do {
				if(m_handleSession>=0){
					for (int ii = 0; ii < nTIME_COUNT; ii++) {
						if( !m_bRunning ){
							break;
						}
						try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
					}
					if( m_bRunning ){
						// A device answer without a session key means the password was refused, so
						// the thread stops retrying but leaves the session handle open.
						if( m_bAuthRespFromDev && !m_bSessionKeyOk ){
							break;
						}
					}else{
						break;
					}
				}else{
					log( "connecting...");
					m_nConnInfo = CONN_INFO_CONNECTING;
					updateAVListenerInfo(m_nConnInfo, 0, 0);

					// Clears the previous key and login flags so isViewPwdOK reads -2 and
					// ThreadStartAV waits afresh for this attempt's answer.
					Arrays.fill(m_bytSessionKey, (byte)0);
					m_bSessionKeyOk = false;
					m_bAuthRespFromDev = false;

					// Connect Device
					boolean bBreak = false;
					log("mWaitTime_ms = " + mWaitTime_ms);
					if (mWaitTime_ms > 0) {
						try {Thread.sleep(mWaitTime_ms);} catch (InterruptedException e) {e.printStackTrace();}
					}
					log("ThreadConnect connecting, " + m_devID);
					str_log = "ThreadConnect connecting, " + m_devID;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
					m_handleSession = PPPP_APIs.PPPP_Connect(m_devID, (byte)1, 0);
					nCountConnect++;
					if(m_handleSession<0) {
						// -4 and -8 are reported as a wrong id and end the thread; -6 is reported
						// as a failed connection, shown as "not online" by getP2PDevStateStr, and
						// also ends it; other negative codes are retried. The raw code reaches
						// listeners as errCode.
						if( m_handleSession==-4 || m_handleSession==-8 ){
							m_nConnInfo = CONN_INFO_CONNECT_WRONG_DID;
							bBreak = true;
						}else{
							m_nConnInfo = CONN_INFO_CONNECT_FAIL;
							if( m_handleSession==-6){
								bBreak = true;
							}
						}
	    	        	updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);

	    	        	log("2, startConn " + m_devID + ", nCountConnect=" + nCountConnect + ",m_handleSession="+m_handleSession);
	    	        	str_log = "2, startConn " + m_devID + ", nCountConnect=" + nCountConnect + ",m_handleSession="+m_handleSession;
	    	        	try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}

	    	        	if( !bBreak ){
	    	        		// From the third failed attempt in a row the wait between tries grows
	    	        		// from 4 s to 15 s.
	    	        		if( nCountConnect>=3 ){
	    	        			nTIME_COUNT = 60; // 15s
	    	        		}
	    	        		for (int ii = 0; ii < nTIME_COUNT; ii++) {
	    	        			if( !m_bRunning ){
	    	        				break;
	    	        			}
								// A manual reconnect skips the rest of the wait; the flag is
								// cleared so it causes one early attempt only.
								if (bManuReconnect) {
									bManuReconnect = false;
									log("manual re-connect. begin connecting...");
									break;
								}
	    	        			try{Thread.sleep(250);}catch(InterruptedException e){e.printStackTrace();}
							}
	    	        	}else{
	    	        		break; // Quit
	    	        	}
					}else {
						log("3, startConned " + m_devID + ", m_handleSession="+m_handleSession);
						str_log = "3, startConned " + m_devID + ", m_handleSession="+m_handleSession;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Success resets the backoff so a later drop starts again with 4 s waits.
						nCountConnect = 0;
						nTIME_COUNT = 16;

						st_PPPP_Session SInfo = new st_PPPP_Session();
						// Only a successful check updates the mode; otherwise the earlier value
						// stays.
						if(PPPP_APIs.PPPP_Check(m_handleSession, SInfo)==0) {
							m_nConnMode = SInfo.getMode();
						}

						// this here is the ThreadConnect object, not the P2PDev, so the block does
						// not exclude the P2PDev synchronized methods. A control receiver is
						// created only if no receiver object is held, and it is that receiver
						// which answers the login challenge.
						synchronized (this) {
							// 创建监听线程
							if (m_threadRecvIOCtrl == null) {
								m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
								m_threadRecvIOCtrl.start();
							}
						}

					}
				}
			} while( m_bRunning );

			log("===ThreadConnect exit." + m_devID);
			str_log = "===ThreadConnect exit." + m_devID;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			log("ThreadConnect,nCountConnect=" + nCountConnect + ", m_handleSession=" + m_handleSession);
			str_log = "ThreadConnect,nCountConnect=" + nCountConnect + ", m_handleSession=" + m_handleSession;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
			log("ThreadConnect,m_bRunning=" + m_bRunning + ", m_bAuthRespFromDev=" + m_bAuthRespFromDev + ", m_bSessionKeyOk=" + m_bSessionKeyOk);
			str_log =  "ThreadConnect,m_bRunning=" + m_bRunning + ", m_bAuthRespFromDev=" + m_bAuthRespFromDev + ", m_bSessionKeyOk=" + m_bSessionKeyOk;
            try {
                Log(str_log);
            } catch (IOException e) {
                e.printStackTrace();
            }

			// Clearing the reference lets startConn create a fresh connect thread next time.
			m_threadConnect = null;
		}
	}

	/**
	 * Bridges connection and media in one pass: waits for the login answer, then starts the
	 * receiver and the player or download thread and sends the start commands for the chosen
	 * channel, then exits.
	 */
	class ThreadStartAV extends Thread {
		boolean bStarting = false;

		@Override
		public void run() {
			super.run();

			bStarting = true;
			System.out.println("----ThreadStartAV going...");
			str_log = "----ThreadStartAV going...";

			int i = 0;
			while( bStarting ){
				// Checked on every pass, so losing the network aborts the wait with
				// CONN_INFO_NO_NETWORK.
				if ( !ms_bNetworkAvailable ){
					updateAVListenerInfo(CONN_INFO_NO_NETWORK, 0, 0);
					break;
				}
				if ( m_bAuthRespFromDev ){
					break;
				}
				// Once a session is open this branch repeats without sleeping or counting until
				// the login answer arrives, so the 1000-pass limit below only covers time before a
				// session exists.
				if( m_handleSession>= 0 ){
					// 已连接，等待认证结果
					continue;
				}
				if (m_nConnInfo>CONN_INFO_CONNECTING && m_nConnInfo<=CONN_INFO_CONNECT_FAIL) { // 连接停止
					updateAVListenerInfo(m_nConnInfo, 0, 0);
					break;
				}

				// 等待链接完成
				try { Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
				// 1000 passes of 10 ms make the 10 s limit.
				if( ++i>=1000 ){// 10s
					break;
				}
			}

			// A key means login succeeded; otherwise the failure is reported as a wrong password
			// when a session exists, or as a connect failure when not.
			if( m_bSessionKeyOk ){
				// Locks the ThreadStartAV object, not the P2PDev. The download channel gets
				// ThreadDownload instead of a video player, and no audio player starts here;
				// audioStart creates that one.
				synchronized (this) {
					// 创建监听线程
					if (m_threadRecvAVData == null) {
						m_threadRecvAVData = new ThreadRecvAVData();
						m_threadRecvAVData.start();
					}

					// 创建视频解码
					if (m_threadPlayVideo == null && m_nAVDataChannel != CHANNEL_DOWNLOAD_DtoC) {
						m_threadPlayVideo = new ThreadPlayVideo();
						m_threadPlayVideo.start();
					}
					if (m_threadDownload == null && m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC){
						m_threadDownload = new ThreadDownload();
						m_threadDownload.start();
					}
				}

				// VIDEO_START goes out for live view with any device, and for playback or download
				// except with DEV_MODE_GMAPP devices; a failed send is reported as
				// CONN_INFO_CONNECT_FAIL with the code in errCode.
				if( m_nAVDataChannel==CHANNEL_AVDATA_DtoC || getDevMode()!=DEV_MODE_GMAPP ){
					// Send start video/audio stream
					Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
					byte[] bytIOData = stIOCtrlAV.getBytes();

					int nRet = -1;

					nRet = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
					if (nRet < 0) {
						m_nConnInfo = CONN_INFO_CONNECT_FAIL;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
					}
				}
				// Playback starts with RECORD_PLAY_START and download with DOWNLOAD_START, each
				// sent only when the matching channel was chosen in startAV.
				if( m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC ){
					sendIOCtrl_playback(AUTH_AV_IO_Proto.IOCTRL_RECORD_PLAY_START);
				}

				if(m_nAVDataChannel==CHANNEL_DOWNLOAD_DtoC){
					int n1 = sendIOCtrl_download(AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_START);
					System.out.println("ThreadStartAV: sendIOCtrl_playback(download start)="+n1);
					str_log = "ThreadStartAV: sendIOCtrl_playback(download start)="+n1;
				}

			}else{
				if( m_handleSession >=0 ){
					m_nConnInfo = CONN_INFO_CONNECT_WRONG_PWD;
				}else{
					m_nConnInfo = CONN_INFO_CONNECT_FAIL;
				}
				updateAVListenerInfo(m_nConnInfo, 0, 0);
			}

			System.out.println( "===ThreadStartAV exit.");
			str_log = "===ThreadStartAV exit.";
			// Clearing the reference lets startAV launch another pass; startAV ignores calls while
			// this is set.
			m_threadStartAV = null;
		}

		/**
		 * Clears the loop flag and joins, so the caller blocks until the current pass ends, which
		 * can include the whole start sequence.
		 */
		public void stopThread() {
			bStarting = false;
	    	try {
	    		if( isAlive() ){
		    		try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
				System.out.println(" ThreadStartAV, 2, stopThread()");
				str_log = " ThreadStartAV, 2, stopThread()";
	    	}catch( NullPointerException e ){}
		}
	}


	/**
	 * Sole reader of the control channel: each packet is a 4-byte banner giving type and length,
	 * then the body, which goes to the login handler or, after optional decryption, to the control
	 * dispatcher. Any session error ends it and signals the media threads to stop.
	 */
	class ThreadRecvIOCtrl extends Thread {
		/**
		 * pIOData holds the banner and then the body, while pIODataTmp stages each read; both are
		 * reused for every packet, so handlers copy whatever they pass on.
		 */
		byte[] pIOData = new byte[MAX_SIZE_IOCTRL_BUF];
		byte[] pIODataTmp = new byte[MAX_SIZE_IOCTRL_BUF];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0;
		int nRet = 0;
		int[] arrReadTmp = new int[1];
		volatile boolean bRecvingIO = false;
		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
		AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();

		/**
		 * Reads DataSize[0] bytes, appending each chunk. While running, a -3 timeout is retried
		 * indefinitely and any other result, success included, ends the loop after that read.
		 * After stopThread, one failed read is tolerated but two in a row return -3 with nRecvSize
		 * set to -2. A copy that throws returns the raw read code.
		 */
		int readDataFromRemote(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms) {
			int nRet = -1;
			int nTotalRead = 0;

			int nExitLiveviewCount = 0;
			while (nTotalRead < DataSize[0]) {
				arrReadTmp[0] = DataSize[0]-nTotalRead;
				nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pIODataTmp, arrReadTmp, TimeOut_ms);
				try {
					System.arraycopy(pIODataTmp, 0, DataBuf, nTotalRead, arrReadTmp[0]);
				} catch (Exception e) {
					return nRet;
				}
				nTotalRead += arrReadTmp[0];
				if( bRecvingIO ){
					if( nRet==-3 ){ // 读超时，继续等待
						continue;
					}
				}else{
					if(nRet==0){
						nExitLiveviewCount = 0;
					}else{
						nExitLiveviewCount++;
					}

					if( nExitLiveviewCount<2 ){
						continue;
					}else{
						nRet = -3;
						nRecvSize[0] = -2;
						break;
					}
				}
				break;
			}
			return nRet;
		}

		@Override
		public void run() {
			super.run();

			log("----ThreadRecvIOCtrl going..." + m_devID);
			str_log = "----ThreadRecvIOCtrl going..." + m_devID;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Set before the loop so readDataFromRemote starts in its patient mode, where timeouts
			// are retried.
			bRecvingIO = true;

			do {
				// read banner
				nRecvSize[0] = 4;
				// 500 ms per read. The four session codes below (-13 timeout, -12 remote close,
				// -14 local close, -11 invalid session, as the logs name them) each report
				// CONN_INFO_SESSION_CLOSED with the code and end the thread.
				nRet = readDataFromRemote(m_handleSession, CHANNEL_IOCTRL, pIOData, nRecvSize, 500);

				if( nRet==-13 ){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvIOCtrl", "Session TimeOUT! " + m_devID);
					str_log = "ThreadRecvIOCtrl: Session TimeOUT! " + m_devID;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				if( nRet==-12 ){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvIOCtrl", "Session Remote Close! " + m_devID);
					str_log = "ThreadRecvIOCtrl: Session Remote Close! " + m_devID;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				if( nRet==-14 ){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvIOCtrl", "myself called PPPP_Close!");
					str_log = "ThreadRecvIOCtrl: myself called PPPP_Close!";
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				if (nRet == -11) {
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvAVData", "invalid_session! " + nRet);
					str_log = "ThreadRecvAVData: invalid_session! " + nRet;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}

				// The -2 set during shutdown skips parsing and lets the loop condition end the
				// thread.
				if( nRecvSize[0]>0 ){
					pStreamIOHead.setData(pIOData);
					nCurStreamIOType =pStreamIOHead.getStreamIOType();
					// From here nRecvSize[0] is the body length announced by the banner, and the
					// second read asks for exactly that many bytes.
					nRecvSize[0] = pStreamIOHead.getDataSize();

					if( nRecvSize[0]>MAX_SIZE_IOCTRL_BUF ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("====ThreadRecvIOCtrl", "1 nRecvSize>1*1024, nCurStreamIOType=" + nCurStreamIOType);
						str_log = "====ThreadRecvIOCtrl, 1 nRecvSize>1*1024, nCurStreamIOType=" + nCurStreamIOType;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}

					nRet = readDataFromRemote(m_handleSession, CHANNEL_IOCTRL, pIOData, nRecvSize, 500);
					if( nRet==-13 ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvIOCtrl", "Session TimeOUT! " + m_devID);
						str_log = "ThreadRecvIOCtrl: Session TimeOUT! " + m_devID;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
					if( nRet==-12 ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvIOCtrl", "Session Remote Close! " + m_devID);
						str_log = "ThreadRecvIOCtrl: Session Remote Close! " + m_devID;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
					if( nRet==-14 ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvIOCtrl", " myself called PPPP_Close!");
						str_log = "ThreadRecvIOCtrl: myself called PPPP_Close!";
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
					if (nRet == -11) {
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvAVData", "invalid_session! " + nRet);
						str_log = "ThreadRecvAVData: invalid_session! " + nRet;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}

					if( nRecvSize[0]>0 ){
						if( nRecvSize[0]>MAX_SIZE_IOCTRL_BUF ){
							m_nConnInfo = CONN_INFO_SESSION_CLOSED;
							updateAVListenerInfo(m_nConnInfo, nRet, 0);
							Log.e("====ThreadRecvIOCtrl", "2 nRecvSize>1*1024, nCurStreamIOType=" + nCurStreamIOType);
							str_log = "====ThreadRecvIOCtrl, 2 nRecvSize>1*1024, nCurStreamIOType=" + nCurStreamIOType;
                            try {
                                Log(str_log);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
						}

						// Authentication packets go straight to myDoAuth without decryption, since
						// they flow before a session key exists.
						if( nCurStreamIOType==AUTH_AV_IO_Proto.SIO_TYPE_AUTH ){ // 认证数据
							myDoAuth(m_handleSession, pIOData);
						}else{
                            if( enableAES ) {
								// A body that fails decryption, or whose header size disagrees
								// with the received length, is logged and dropped; the loop
								// continues with the next packet.
								int n = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
								if (n < 0) {
									log( "ThreadRecvIOCtrl, DecryptPacket n=" + n );
									str_log = "ThreadRecvIOCtrl, DecryptPacket n=" + n;
									try {
										Log(str_log);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}else{
									myDoIOCtrl(m_handleSession, pIOData);
								}
							}else{
								myDoIOCtrl(m_handleSession, pIOData);
							}
						}
					}
				}
			} while( m_bRunning && bRecvingIO );

    		// Only signals the player, receiver and download loops to stop; it neither joins them
    		// nor clears their references.
    		try {
    			if( m_threadPlayAudio!=null ){
    				m_threadPlayAudio.bPlaying = false;
    			}
				if( m_threadPlayVideo!=null ){
					m_threadPlayVideo.bPlaying = false;
				}
				if( m_threadRecvAVData!=null ){
					m_threadRecvAVData.bRecving = false;
				}
				if(m_threadDownload != null){
					m_threadDownload.bDownloading = false;
				}
    		}catch( NullPointerException e ){}

			log( "===ThreadRecvIOCtrl exit." + m_devID);
			str_log = "===ThreadRecvIOCtrl exit." + m_devID;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The loop notices this only after the current read returns, up to one 500 ms timeout
		 * later, and may need a second failed read before it leaves.
		 */
		public void stopThread() {
    		bRecvingIO = false;
		}

		/**
		 * Login handler for SIO_TYPE_AUTH bodies, whose 16-byte payload starts at offset 16.
		 */
		void myDoAuth(int handleSession, byte[] pIOData) {
			Ex_AuthHead stAuthHead = new Ex_AuthHead();
			stAuthHead.setData(pIOData);

			log("myDoAuth, AuthType=" + stAuthHead.getAuthType() );
			str_log = "myDoAuth, AuthType=" + stAuthHead.getAuthType();
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			switch (stAuthHead.getAuthType()) {
				case AUTH_AV_IO_Proto.AUTH_TYPE_REQ: { // 设备请求登录：用观看密码加密后回应
					byte[] out_Encry = new byte[32];
					byte[] bytViewPwd = view_pwd.getBytes();
					byte[] in_PlainText = new byte[20];
					Arrays.fill(out_Encry, (byte)0);
					System.arraycopy(pIOData, 16, in_PlainText, 0, 16);
					// AES-128 of the 16 challenge bytes with the view password bytes as key; only
					// the first 16 bytes of output are sent back, as an unencrypted auth packet.
					int nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, bytViewPwd, bytViewPwd.length, out_Encry);
					if( nSize>0 ){
						sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.AUTH_TYPE_RESP, out_Encry, 16, AUTH_AV_IO_Proto.SIO_TYPE_AUTH);
					}
				} break;
				case AUTH_AV_IO_Proto.AUTH_TYPE_OK: // 认证成功
					log( "AUTH_TYPE_OK, " +  m_devID);
					str_log = "AUTH_TYPE_OK, " +  m_devID;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
					}
					// The session key comes from decrypting the 16 payload bytes with the view
					// password. The key flag is set before m_bAuthRespFromDev because
					// ThreadStartAV leaves its wait on the latter and then reads the former.
					if( stAuthHead.getDataSize()>=16 ){
						byte[] bytViewPwd = view_pwd.getBytes();
						byte[] in_EncryText = new byte[20];
						System.arraycopy(pIOData, 16, in_EncryText, 0, 16);
						if( AESCodec.AES_Decrypt(128, in_EncryText, 16, bytViewPwd, bytViewPwd.length, m_bytSessionKey)>0 ){
							m_bSessionKeyOk = true;
							m_nConnInfo = CONN_INFO_CONNECTED;
							updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);
						}
					}
					m_bAuthRespFromDev = true;

					// Asks for the on/off switches and, 8 ms later, the device info whose model
					// drives getDevMode; "AS" ids skip that request and are fixed to "DWS".
					// Without a derived key sendIOCtrl refuses both requests.
					int n = sendIOCtrl_on_off(true, (byte)0, (byte)0);
					log("  sendIOCtrl_on_off(get,.)=" +n);
					str_log = "  sendIOCtrl_on_off(get,.)=" +n;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if( dev_id1.startsWith(PREFIX_DWS_AS)){
						strModelOfDevInfo = "DWS";
					}else{
						try{ Thread.sleep(8); }catch( InterruptedException e ){ e.printStackTrace(); }
						{
							byte[] req = new byte[4];
							Arrays.fill(req, (byte)0);
							sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_DEVINFO_REQ, req, req.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
						}
					}
					break;
				case AUTH_AV_IO_Proto.AUTH_TYPE_FAILED: // 认证失败
					log( "AUTH_TYPE_FAILED, " +  m_devID);
					str_log = "AUTH_TYPE_FAILED, " +  m_devID;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A refused login sets the answer flag without a key, which makes isViewPwdOK
					// return 1 and makes ThreadConnect stop retrying.
					m_nConnInfo = CONN_INFO_CONNECT_WRONG_PWD;
					updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);
					m_bAuthRespFromDev = true;
					break;
			}
		}

		/**
		 * Dispatches a decrypted control body: a 16-byte header, then the payload at offset 16.
		 * Each handled type checks a minimum payload size and most pass listeners a fresh copy,
		 * since pIOData is overwritten by the next packet; unknown types and short payloads are
		 * ignored.
		 */
		void myDoIOCtrl(int handleSession, byte[] pIOData) {
			AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
			stIOCtrlHead.setData(pIOData, 0);

			log("RecvIOCtrl myDoIOCtrl(..) IOCtrlType="+stIOCtrlHead.getIOCtrlType());
			str_log = "RecvIOCtrl myDoIOCtrl(..) IOCtrlType="+stIOCtrlHead.getIOCtrlType();
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			switch (stIOCtrlHead.getIOCtrlType()) {
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex: { // push cam index
					if( stIOCtrlHead.getDataSize()>=4 ){
						// Little-endian int read from the first payload bytes and forwarded to
						// listeners as intValue.
						int nCamIndex = Packet.byteArrayToInt_Little(pIOData, 16);
						log("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
						str_log = "AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}

						updateAVListenerInfo(STATUS_INFO_CAM_INDEX_FROM_DEV, 0, nCamIndex);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_DEVINFO_RESP:{ // device info resp
					// Replies shorter than 56 bytes are ignored, leaving the model empty and
					// getDevMode at UNKW. The model decides device mode and the PTZ/intercom
					// flags, and a positive total makes isManuRecable true.
					if( stIOCtrlHead.getDataSize()>=56 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						Ex_IOCTRLDeviceInfoResp stDevInfo = new Ex_IOCTRLDeviceInfoResp();
						stDevInfo.setData(data, 0);
						strModelOfDevInfo = stDevInfo.getModel();
						System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+strModelOfDevInfo+" dev_id="+m_devID);
						m_bManuRecStatus = stDevInfo.getTotal()>0;
						str_log = "IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+strModelOfDevInfo+" dev_id="+ m_devID;
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_DEVINFO_RESP, data);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP:{ // record playcontrol resp
					Log.e("P2PDev", "IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP");
					str_log = "P2PDev, IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP";
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=12 ){
						Ex_IOCTRLPlayRecordResp stPlayResp = new Ex_IOCTRLPlayRecordResp(pIOData, 16);

						int download_static = 0;
						download_static = stPlayResp.getCmd();

						// Download states: START clears m_finalVideoData; END sets it before
						// stopping, so ThreadDownload renames the .tmp file to .avi; CANCEL stops
						// without setting it, so the file is deleted. Both stops pass false, so no
						// cancel is sent back to the device.
						if(download_static == AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_START){ // download start
							m_finalVideoData = false;

							log("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_START m_bDownloadStart=" + m_bDownloadStart);
							str_log ="RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_START m_bDownloadStart=" + m_bDownloadStart;
							try {
								Log(str_log);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(download_static == AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_END){ // download end

							m_finalVideoData = true;

							manuel_stopDownload(false);
							log("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_END stopDownload() m_bDownloadStart=" + m_bDownloadStart);
							str_log ="RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_END stopDownload() m_bDownloadStart=" + m_bDownloadStart;
							try {
								Log(str_log);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if(download_static == AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_CANCEL){ // download cancel
							manuel_stopDownload(false);
							log("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_CANCEL stopDownload() m_bDownloadStart=" + m_bDownloadStart +" Download CANCEL stopThread()");
							str_log ="RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_CANCEL stopDownload() m_bDownloadStart=" + m_bDownloadStart + " Download CANCEL stopThread()" ;
							try {
								Log(str_log);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// Every play-control reply, including the download states above, is also
						// forwarded to listeners.
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, data);
					}else{
						Log.e("P2PDev", "IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP Error");
					}
				} break;

				case AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTEVENT_RESP:{
					if(stIOCtrlHead.getDataSize()> 0 && stIOCtrlHead.getDataSize()>=12){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTEVENT_RESP, data);
						log("LISTEVENT RESP DataSize="+ data.length);
						str_log = "LISTEVENT RESP DataSize="+ data.length;
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY: {
					// Events need at least 24 payload bytes; each one accepted raises
					// getEventCount.
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=24 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						mEventReportedCount++;
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_EVENT_NOTIFY, data);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP: { // get on/off value resp
					// Payload bytes 0, 1, 3 and 4 (pIOData 16, 17, 19, 20) map to email, event
					// notify, auto delete and soft AP; payload byte 2 is not read here.
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=8){
						m_bEmailAlert = pIOData[16] != 0;
						m_bEventNotify = pIOData[17] != 0;
						m_bAutoDelRec = pIOData[19] != 0;
						m_bSoftAP = pIOData[20] != 0;
						System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email="+ m_bEmailAlert +", event="+ m_bEventNotify +", Recable="+ m_bManuRecStatus +", m_bAutoDelRec="+ m_bAutoDelRec + ", m_bSoftAP="+ m_bSoftAP);
						str_log = " IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email="+ m_bEmailAlert +", event="+ m_bEventNotify +", Recable="+ m_bManuRecStatus +", m_bAutoDelRec="+ m_bAutoDelRec + ", m_bSoftAP="+ m_bSoftAP;
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP, null);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_SETPASSWORD_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_SETPASSWORD_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_PARAMETER_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_PARAMETER_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTWIFIAP_RESP:{
					if(stIOCtrlHead.getDataSize() >= 4){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_LISTWIFIAP_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_SETWIFI_RESP:{
					if(stIOCtrlHead.getDataSize() >= 4){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_SETWIFI_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GETMOTIONDETECT_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GETMOTIONDETECT_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_FORMATEXTSTORAGE_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_FORMATEXTSTORAGE_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_EMAIL_RESP:{
					// Email settings need at least 264 payload bytes; shorter replies are ignored.
					if(stIOCtrlHead.getDataSize() >= 264){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_EMAIL_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP: {
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=8 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						mEventReportedCount++;
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP, data);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_TIMEZONE_RESP:{
					if(stIOCtrlHead.getDataSize() >= 16){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_TIMEZONE_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GETDETECTMODE_RESP:{
					if(stIOCtrlHead.getDataSize() >= 8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GETDETECTMODE_RESP, data);
					}
				}break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_MOTION_SENSITIVITY_RESP: // get sensitivity resp
					if(stIOCtrlHead.getDataSize() >= 2){
						Log.e("P2PDev", "get sensitivity resp");
						byte[] data6 = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data6, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_MOTION_SENSITIVITY_RESP, data6);
					}
					break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP:{ // onet device info resp
					log("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl"+" datasize="+stIOCtrlHead.getDataSize());
					str_log = "P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl"+" datasize="+stIOCtrlHead.getDataSize();
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Listeners get the payload first; the parsed fields are afterwards only
					// logged.
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=32 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, data);
						Ex_IOCTRLGetOnetDevInfoResp stOnetresp = new Ex_IOCTRLGetOnetDevInfoResp(data, 0);
						log("P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 + "\nUser Login:" + stOnetresp.getUser_login() + "\nUser Active:" + stOnetresp.getUser_active()+ "\nSD file count:" + stOnetresp.getSD_file_count() + "\nSD overwrite count:" + stOnetresp.getSD_overwrite_count() + "\nNet Lan IP:" + stOnetresp.getNetLanIP() + "\nNet Wan IP:" + stOnetresp.getNetWanIP());
						str_log = "P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 + "\nUser Login:" + stOnetresp.getUser_login() + "\nUser Active:" + stOnetresp.getUser_active()+ "\nSD file count:" + stOnetresp.getSD_file_count() + "\nSD overwrite count:" + stOnetresp.getSD_overwrite_count() + "\nNet Lan IP:" + stOnetresp.getNetLanIP() + "\nNet Wan IP:" + stOnetresp.getNetWanIP();
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENTLIST_RESP: {
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=12 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENTLIST_RESP, data);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENT_RESP: {
					if( stIOCtrlHead.getDataSize()>0 && stIOCtrlHead.getDataSize()>=12 ){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_REMOVE_EVENT_RESP, data);
					}
				} break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP: // upgrade firmware resp
					log("IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + stIOCtrlHead.getDataSize());
					str_log = "IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + stIOCtrlHead.getDataSize();
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(stIOCtrlHead.getDataSize() >=8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, data);
					}
					break;
				case AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_RESP:{
					if(stIOCtrlHead.getDataSize() >=8){
						byte[] data = new byte[stIOCtrlHead.getDataSize()];
						System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
						updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_RESP, data);
					}
				} break;
				default:
					break;
			}
		}

	}

	/**
	 * Media receiver for the channel in m_nAVDataChannel: reads banner and body like the control
	 * thread, decrypts, and routes audio, video and file packets into their FIFOs. In snapshot
	 * mode it ends after the first queued I-frame, and on exit it signals the consumers matching
	 * its mode.
	 */
	class ThreadRecvAVData extends Thread {
		/**
		 * Time of stopThread, used to log how long the loop keeps draining after being asked to
		 * stop.
		 */
		long nExitTick0 = System.currentTimeMillis();
		volatile boolean bRecving = false;
		byte[] pAVData = new byte[MAX_SIZE_BUF];
		byte[] pAVDataTmp = new byte[MAX_SIZE_BUF];
		int[] arrReadTmp = new int[1];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0;
		int nRet = 0;

		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

		/**
		 * Like the control reader, with two timeout rules while running. After
		 * setPlaybackEnd(true), the fourth timeout within one call sets nRecvSize to -1 so run()
		 * ends. On the live channel the 11th timeout raises OM_SHOW_OFFLINE_PIC and then every
		 * 10th after that, about every 5 s with 500 ms reads.
		 */
		int readDataFromRemote(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms)
		{
			int nRet = -1;
			int nTotalRead = 0;
			int nExitLiveviewCount = 0;
			int nOfflinePicCount = 0;
			int nPlaybackEndCount = 0;

			while (nTotalRead < DataSize[0]) {
				arrReadTmp[0] = DataSize[0]-nTotalRead;
				nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pAVDataTmp, arrReadTmp, TimeOut_ms);
				try {
					System.arraycopy(pAVDataTmp, 0, DataBuf, nTotalRead, arrReadTmp[0]);
				} catch (Exception e) {
					return nRet;
				}
				nTotalRead += arrReadTmp[0];

				if( bRecving ){
					if( nRet==-3 ){ // 读超时
						if (m_bPlaybackEnd) {
							if (nPlaybackEndCount >= 3) {
								log( "ThreadAVData.run()] readDataFromRemote timeout");
								str_log = "ThreadAVData.run()] readDataFromRemote timeout";
								try {
									Log(str_log);
								} catch (IOException e) {
									e.printStackTrace();
								}

								log( " playback OM_IOCTRL_RECORD_PLAY_END");
								str_log = " playback OM_IOCTRL_RECORD_PLAY_END";
								try {
									Log(str_log);
								} catch (IOException e) {
									e.printStackTrace();
								}

								nRecvSize[0] = -1;
								return nRet;
							}
							nPlaybackEndCount++;
						}

						if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
							if (nOfflinePicCount >= 10) {
								nOfflinePicCount = 0;
								updateAVListenerInfo(OM_SHOW_OFFLINE_PIC, 0, 0);
							}
							nOfflinePicCount++;
						}
						// 挂起等待
						continue;
					}
				}else{
					if(nRet==0){
						nExitLiveviewCount = 0;
					}else{
						nExitLiveviewCount++;
					}
					if( nExitLiveviewCount<2 ){
						continue;
					}else{
						nRet = -3;
						nRecvSize[0] = -2;
						break;
					}
				}
				break;
			}
			return nRet;
		}

		@Override
		public void run() {
			super.run();
			System.out.println("----ThreadRecvAVData going...");
			str_log = "----ThreadRecvAVData going...";

			AVFrameHead stFrameHead = new AVFrameHead();
			bRecving = true;

			while (m_bRunning) {
				// With 50 or more frames waiting on the playback channel the receiver pauses 45 ms
				// instead of reading, so the video queue stays near 50 frames.
				if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC && m_fifoVideo.getNum() >= 50) {
					try {
						Thread.sleep(45);
					} catch ( InterruptedException e ) {
						e.printStackTrace();
					}
					continue;
				}

				nRecvSize[0] = 4; // read banner
				nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, pAVData, nRecvSize, 500); // 当前的接收实时流的通道号

				// -1 is the playback-end signal from readDataFromRemote; it ends the loop without
				// reporting a closed session.
				if (nRecvSize[0] == -1) {
					break;
				}

				if( nRet==-13 ) {
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvAVData", "Session TimeOUT! " + nRet + "," + m_devID);
					str_log = "ThreadRecvAVData: Session TimeOUT! " + nRet + "," + m_devID;
					break;
				}
				if( nRet==-12 ) {
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvAVData", "Session Remote Close! " + nRet + "," + m_devID);
					str_log = "ThreadRecvAVData: Session Remote Close! " + nRet + "," + m_devID;
					break;
				}
				if( nRet==-14 ) {
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvAVData", "myself called PPPP_Close! " + nRet);
					str_log = "ThreadRecvAVData: myself called PPPP_Close! " + nRet;
					break;
				}
				if (nRet == -11) {
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(m_nConnInfo, nRet, 0);
					Log.e("ThreadRecvAVData", "invalid_session! " + nRet);
					str_log = "ThreadRecvAVData: invalid_session! " + nRet;
					break;
				}

				if( nRecvSize[0] > 0 ){ // Get banner
					pStreamIOHead.setData(pAVData);
					nCurStreamIOType = pStreamIOHead.getStreamIOType();
					nRecvSize[0] = pStreamIOHead.getDataSize();
					// A frame larger than the 524288-byte buffer is reported as
					// CONN_INFO_SESSION_CLOSED and ends the thread.
					if (nRecvSize[0] > MAX_SIZE_BUF) {
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("====ThreadRecvAVData", "nRecvSize>256*1024, nCurStreamIOType=" + nCurStreamIOType);
						str_log = "====ThreadRecvAVData, nRecvSize>256*1024, nCurStreamIOType=" + nCurStreamIOType;
						break;
					}
					nRet = readDataFromRemote(m_handleSession, m_nAVDataChannel, pAVData, nRecvSize, 500);
					if (nRecvSize[0] == -1) {
						break;
					}
					if( nRet==-13 ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvAVData", "Session TimeOUT! " + m_devID);
						str_log = "ThreadRecvAVData: Session TimeOUT! " + m_devID;
						break;
					}
					if( nRet==-12 ) {
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvAVData", "Session Remote Close! " + m_devID);
						str_log = "ThreadRecvAVData: Session Remote Close! " + m_devID;
						break;
					}
					if( nRet==-14 ){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvAVData", "myself called PPPP_Close!");
						str_log = "ThreadRecvAVData: myself called PPPP_Close!";
						break;
					}
					if (nRet == -11) {
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
						Log.e("ThreadRecvAVData", "invalid_session! " + nRet);
						str_log = "ThreadRecvAVData: invalid_session! " + nRet;
						break;
					}

					if (nRecvSize[0] > 0 && m_bRunning && bRecving) {
						// Only -2 drops a packet. DecryptPacket returns -1 without changes for
						// types it does not handle, so file packets continue undecrypted.
						if (enableAES && DecryptPacket(nCurStreamIOType, pAVData, nRecvSize[0])==-2)
							continue;

						if( nCurStreamIOType==AUTH_AV_IO_Proto.SIO_TYPE_AUDIO ){ // 音频
							// Audio is queued unless the device is DEV_MODE_GMAPP and
							// setSound(false) was called.
							if(getDevMode()!=DEV_MODE_GMAPP || m_SoundOn) { m_fifoAudio.addLast(nCurStreamIOType, pAVData, nRecvSize[0]); }
						}
						if( nCurStreamIOType==AUTH_AV_IO_Proto.SIO_TYPE_VIDEO ){ // 视频
							m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
							// In snapshot mode the loop ends right after an I-frame is queued,
							// leaving the video thread to decode it.
							if( m_bGetRealPic ){
								stFrameHead.setData(pAVData, 0);
								if( stFrameHead.getFlag()== AUTH_AV_IO_Proto.VFRAME_FLAG_I ){ // I-Frame
									break;
								}
							}
						}
						// Download data: the 16-byte frame header is stripped and only the payload
						// is queued. Listeners also get a synthesized PLAYCONTROL_RESP with
						// DOWNLOAD_UPDATE_STATE in byte 0 and the frame flag plus 1 in byte 2.
						if( nCurStreamIOType==AUTH_AV_IO_Proto.SIO_TYPE_FILE ){ // 下载文件数据
							stFrameHead.setData( pAVData, 0);
							// Shifts the whole buffer left by 16 so the payload starts at 0; the
							// queued length drops by the same 16.
							System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length-16);
							m_fifoFile.addLast(nCurStreamIOType, pAVData, nRecvSize[0]-16);

							byte[] data = new byte[12];
							Arrays.fill(data, (byte)0);
							data[0] = AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_UPDATE_STATE;
							data[2] = (byte)(stFrameHead.getFlag() + 1);
							Log.e("playback resp", "playback resp get");
							updateRecvIOCtrl(AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, data);
						}
					}
				}

				// Keeps looping while running, or after stopThread as long as reads still succeed,
				// so a stopped receiver drains what is buffered; the first failure after stop
				// falls through to the buffer check and ends the loop. The 8 s check only writes a
				// log line.
				if( bRecving || nRet>=0 ){
					if( !bRecving ){
						long nExitTickSpan = System.currentTimeMillis() - nExitTick0;

						System.out.println("....ThreadRecvAVData  nExitTickSpan="+nExitTickSpan);
						str_log = "....ThreadRecvAVData  nExitTickSpan="+nExitTickSpan;
						if( nExitTickSpan>=8*1000 ){
							switch(m_nAVDataChannel){
							case CHANNEL_AVDATA_DtoC:
								System.out.println( "....ThreadRecvAVData  ForceClose. CHANNEL = Realtime AV");
								str_log = "....ThreadRecvAVData  ForceClose. CHANNEL = Realtime AV";
								break;
							case CHANNEL_PLAYBACK_DtoC:
								System.out.println( "....ThreadRecvAVData  ForceClose. CHANNEL = PLAYBACK");
								str_log = "....ThreadRecvAVData  ForceClose. CHANNEL = PLAYBACK";
								break;
							case CHANNEL_DOWNLOAD_DtoC:
								System.out.println( "....ThreadRecvAVData  ForceClose. CHANNEL = DOWNLOAD");
								str_log = "....ThreadRecvAVData  ForceClose. CHANNEL = DOWNLOAD";
								break;
							}
						}
					}
					continue;
				}

				int WriteSize[] = new int[1];
				int ReadSize[] = new int[1];
				int ret = PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, WriteSize, ReadSize);
				System.out.println( "   ThreadRecvAVData: PPPP_Check_Buffer] ReadSize[0]=" + ReadSize[0] + ", ret=" + ret);
				str_log = "   ThreadRecvAVData: PPPP_Check_Buffer] ReadSize[0]=" + ReadSize[0] + ", ret=" + ret;
				break;
			}

			// On exit the receiver clears its own reference and stops the consumers for its mode:
			// the download writer in snapshot or download mode, otherwise the audio and video
			// players.
			m_threadRecvAVData = null;
    		if( m_bGetRealPic ){
    			try {
        			if( m_threadDownload!=null ){
        				m_threadDownload.bDownloading = false;
        			}
        		}catch( NullPointerException e ){}
    		}else if( m_nAVDataChannel==CHANNEL_DOWNLOAD_DtoC ){
				try {
					if( m_threadDownload!=null ){
						m_threadDownload.bDownloading = false;
					}
				}catch( NullPointerException e ){}
    		}else {
				try {
    				if( m_threadPlayAudio!=null ){
        				m_threadPlayAudio.bPlaying = false;
        			}
    				if( m_threadPlayVideo!=null ){
        				m_threadPlayVideo.bPlaying = false;
        			}
				}catch( NullPointerException e ){}
			}
			System.out.println( "===ThreadRecvAVData exit." + m_devID);
			str_log = "===ThreadRecvAVData exit." + m_devID;
		}

		public void stopThread() {
			bRecving = false;
			nExitTick0 = System.currentTimeMillis();
		}
	}

	/**
	 * Writes download payloads to a temporary file under external storage /record, named from
	 * m_playbackUTCTime in local time, then keeps it as .avi if the device reported DOWNLOAD_END
	 * or deletes it otherwise.
	 */
	class ThreadDownload extends Thread{
		volatile boolean bDownloading = false;
		@Override
		public void run() {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
			if(!dir.exists()){
				try{
					dir.mkdir();
				}catch (SecurityException e){
					return;
				}
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(m_playbackUTCTime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			dateFormat.setTimeZone(TimeZone.getDefault());
			String strVideoPath = dir.getAbsoluteFile().toString() + "/";
			// Both names share the yyyyMMddHHmmss stamp of the requested start time, so the final
			// rename only changes the extension.
			String videoTemp = "video_" + dateFormat.format(calendar.getTime()) + ".tmp";
			String videoName = "video_" + dateFormat.format(calendar.getTime()) + ".avi";

			log("----ThreadDownload  wait 0.5s ...");
			str_log = "----ThreadDownload  wait 0.5s ...";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Waits 500 ms before opening the file and entering the write loop.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			log("----ThreadDownload  Going ...");
			str_log = "----ThreadDownload  Going ...";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			bDownloading =true;
			try{
				m_FileOutput = new FileOutputStream( strVideoPath + videoTemp);//创建临时文件
				log(videoTemp + " Created  ThreadDownload, FILE_num="+ m_fifoFile.getNum());
				str_log = videoTemp + " Created  ThreadDownload, FILE_num="+ m_fifoFile.getNum();
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch( FileNotFoundException e ){
				log( "ThreadDownload  " + videoTemp + "FileNoteFound:" + e.toString());
				str_log = "ThreadDownload  " + videoTemp + "FileNoteFound:" + e.toString();
				try {
					Log(str_log);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
				m_threadDownload = null;
				return;
			} catch( IOException e ){
				log( "ThreadDownload IO Exception:" + e.toString());
				str_log = "ThreadDownload IO Exception:" + e.toString();
				try {
					Log(str_log);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}

			while( m_bRunning && bDownloading )
			{
				// Nothing is written while m_playbackUTCTime is 0; queued chunks wait until it is
				// set.
				if( m_fifoFile.getNum()>0 && m_playbackUTCTime!=0 ){
					byte[] fileData = m_fifoFile.removeHead();
					if( fileData!=null ){
						try{
							m_FileOutput.write(fileData);
						}catch( IOException e ){
							log( "ThreadDownload  m_FileOutput.write fail");
							str_log = "ThreadDownload  m_FileOutput.write fail";
							try {
								Log(str_log);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
					}
				}
				else{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Close errors are logged and the rename or delete below still runs.
			try {
				m_FileOutput.close();
				log(videoTemp + " Close ThreadDownload, FILE_num="+ m_fifoFile.getNum());
				str_log = videoTemp + " Close ThreadDownload, FILE_num="+ m_fifoFile.getNum();
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch( IOException e ){
				log(videoTemp + " Close ThreadDownload Fail:" + e.toString());
				str_log = videoTemp + " Close ThreadDownload Fail:" + e.toString();
				try {
					Log(str_log);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			File from = new File(dir,videoTemp);
			File to = new File(dir,videoName);
			log("Check the file completed finalVIdeoData="+ m_finalVideoData);
			str_log = "Check the file completed finalVIdeoData="+ m_finalVideoData;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(m_finalVideoData){
				boolean renameOK = from.renameTo(to);
				log(videoTemp + " rename to "+ videoName+ " renameOK="+ renameOK);
				str_log = videoTemp + " rename to "+ videoName+ " renameOK="+ renameOK;
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				boolean deleteOK = from.delete();
				log( videoTemp + " Delete completed=" + deleteOK);
				str_log = videoTemp + " Delete completed=" + deleteOK;
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			m_threadDownload = null;
			log( "===ThreadDownload exit. ===");
			str_log = "===ThreadDownload exit. ===";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Does not join; it clears the flag and discards queued chunks, which are then never
		 * written.
		 */
		public void stopThread() {
			bDownloading = false;
			log( "===ThreadDownload, 1, stopThread()");
			str_log = "===ThreadDownload, 1, stopThread()";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (!m_fifoFile.isEmpty()) {
				m_fifoFile.removeAll();
			}
		}
	}

	/**
	 * Plays queued device audio through AudioTrack with a simple jitter buffer, decoding ADPCM in
	 * 160-byte blocks into 640-byte PCM blocks.
	 */
	class ThreadPlayAudio extends Thread{
		/**
		 * pRaw's 4200 bytes hold the PCM of up to 6 ADPCM blocks (6 × 640 = 3840).
		 */
		public static final int MAX_AUDIOBUF = 4200 ;
		public static final int ADPCM_DECODE_BYTE_SIZE = 640;
		public static final int ADPCM_ENCODE_BYTE_SIZE = 160;
		/**
		 * Buffering thresholds: playback waits until 25 frames are queued, then plays until the
		 * queue is empty because the threshold drops to 1; the next underrun raises it back to 25.
		 */
		public static final int MAX_AUDIO_BUF_NUM = 25;
		public static final int MIN_AUDIO_BUF_NUM = 1;
		byte[] pRaw = new byte[MAX_AUDIOBUF];//4200
		byte[] bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];//640
		AVFrameHead stFrameHead = new AVFrameHead();
		volatile boolean bPlaying = false;
		long m_nFirstTickLocal_audio = 0;
		long m_nTick2_audio = 0;
		long m_nFirstTimestampDevice_audio = 0;
		int nNoPlayCount = 0;
		@Override
		public void run() {
			boolean bFirst = true;
			int nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;

			System.out.println("----ThreadPlayAudio going...");
			str_log = "----ThreadPlayAudio going...";

			bPlaying = true;

			while( m_bRunning && bPlaying ){
				// While WHS.b_Delay is set every queued frame is discarded and the loop repeats
				// without sleeping.
				if ( WHS.b_Delay ) {
					m_fifoAudio.removeAll();
					continue;
				}
				// During an underrun 640 bytes of silence are written roughly every 4 ms while the
				// track is playing, so the track keeps being fed.
				if( m_fifoAudio.getNum()<nAUDIO_BUF_NUM ){
					if( nAUDIO_BUF_NUM==MIN_AUDIO_BUF_NUM ){
						nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;
					}
					try {Thread.sleep(4);} catch (InterruptedException e) {e.printStackTrace();}
					Arrays.fill(bufTmp, (byte)0);
					if( m_AudioTrack!=null && m_AudioTrack.getPlayState()==android.media.AudioTrack.PLAYSTATE_PLAYING ) {
						m_AudioTrack.write(bufTmp, 0, bufTmp.length);
					}
					continue;
				}else{
					nAUDIO_BUF_NUM = MIN_AUDIO_BUF_NUM;
					// Paused playback leaves frames in the queue and polls every 6 ms.
					if( m_bPlaybackPause && m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC ){
						try { Thread.sleep(6); } catch (InterruptedException e) { e.printStackTrace(); }
						continue;
					}
				}

				byte[] audioData = m_fifoAudio.removeHead();
				if( audioData!=null ){
					stFrameHead.setData(audioData, 0);
					// The track is built from the first frame: 8 kHz, 16-bit, mono except for
					// DEV_MODE_GMAPP, where the frame's AdpcmPreSample value is passed as the
					// channel code. The ADPCM decoder is then seeded with that frame's pre-sample
					// and audio index.
					if( bFirst ){
						// 启动播放
						deinitAudioDev();
						bFirst = false;
						boolean bRet;
						if( getDevMode() != DEV_MODE_GMAPP ) {
							bRet = initAudioDev(8000, AUTH_AV_IO_Proto.ACHANNEL_MONO, AUTH_AV_IO_Proto.ADATABITS_16);
						}else{
							bRet = initAudioDev(8000, stFrameHead.getAdpcmPreSample(), AUTH_AV_IO_Proto.ADATABITS_16);
						}
						if( bRet ) {
							m_AudioTrack.play();
						}

						System.out.println("--initAudioDev(.)="+bRet+",AdpcmPreSample="+(int)stFrameHead.getAdpcmPreSample()+",AudioIndex="+stFrameHead.getAdpcmAudioIndex());
						str_log = "--initAudioDev(.)="+bRet+",AdpcmPreSample="+(int)stFrameHead.getAdpcmPreSample()+",AudioIndex="+stFrameHead.getAdpcmAudioIndex();
						AdpcmCodec.resetDecoder(stFrameHead.getAdpcmPreSample(), stFrameHead.getAdpcmAudioIndex());
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );
					}

					// Strips the 16-byte frame header in place before decoding.
					int nAudioDataSize = audioData.length - 16;
					System.arraycopy(audioData, 16, audioData, 0, nAudioDataSize);

					long nTimestamp = stFrameHead.getTimeStamp();
					myDoAudioData(m_handleSession, stFrameHead.getCodecID(), nTimestamp, audioData, nAudioDataSize);
				}
			}//while

			System.out.println("===ThreadPlayAudio exit. 3");
			str_log = "===ThreadPlayAudio exit. 3";
			if( m_AudioTrack!=null && m_AudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING ){
				try{m_AudioTrack.stop();}catch(IllegalStateException e){e.printStackTrace();return;}
				m_AudioTrack.flush();
			}
			System.out.println("===ThreadPlayAudio exit. 4");
			str_log = "===ThreadPlayAudio exit. 4";
		}

		/**
		 * Clears the flag, waits for the loop to finish, then empties the audio queue.
		 */
		public void stopThread() {
			bPlaying = false;
	    	try {
				System.out.println("   ThreadPlayAudio stopThread. 1,m_bRunning=" + m_bRunning + ",bPlaying=" + bPlaying);
				str_log = "   ThreadPlayAudio stopThread. 1,m_bRunning=" + m_bRunning + ",bPlaying=" + bPlaying;
		    	if( isAlive() ){
		    		try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    	}catch( NullPointerException e ){}
    		while( !m_fifoAudio.isEmpty() ) {
    			m_fifoAudio.removeHead();
    		}
			System.out.println("   ThreadPlayAudio stopThread. 2");
			str_log = "   ThreadPlayAudio stopThread. 2";
		}

		/**
		 * PCM frames go straight to the track. ADPCM frames are decoded in whole 160-byte blocks,
		 * each into 640 bytes appended to pRaw; e.g. 480 bytes give 3 blocks and 1920 PCM bytes
		 * written at once. A trailing partial block is skipped, and other codec ids play nothing.
		 */
		private void myDoAudioData(int handleSession, int nCodecID, long nDevTimestamp, byte[] bytAudioData, int nAudioDataSize) {
			switch( nCodecID ){
			case AUTH_AV_IO_Proto.CODECID_A_PCM: // PCM
				m_AudioTrack.write(bytAudioData, 0, nAudioDataSize);
				break;
			case AUTH_AV_IO_Proto.CODECID_A_ADPCM: // ADPCM
				int nSize = 0;
				for (int i = 0; i<nAudioDataSize/(ADPCM_ENCODE_BYTE_SIZE); i++) {
					int nLeft = nAudioDataSize-i*ADPCM_ENCODE_BYTE_SIZE;
					// Each pass after the first slides the data down by 160 bytes, so the next
					// undecoded block sits at index 0 where decode reads it.
					System.arraycopy(bytAudioData, i == 0 ? 0 : ADPCM_ENCODE_BYTE_SIZE, bytAudioData, 0, nLeft);
					AdpcmCodec.decode(bytAudioData, ADPCM_ENCODE_BYTE_SIZE, bufTmp);

					System.arraycopy(bufTmp, 0, pRaw, nSize, bufTmp.length);
					nSize += bufTmp.length;
				}
				m_AudioTrack.write(pRaw, 0, nSize);
				break;
			}
		}
	}

	/**
	 * Decodes queued H264 frames to RGB565 bitmaps and hands them to listeners, paced by the
	 * device timestamps. The whole run holds the static m_syncObj, so a second video thread waits
	 * until the first has released the global decoder.
	 */
	class ThreadPlayVideo extends Thread{
        private final int COE_BIG = 10;
        private final int COE_SMALL = 6;
		/**
		 * 1920 × 960 = 1843200 bytes of RGB565, exactly one 1280 × 720 frame at 2 bytes per pixel.
		 */
		public static final int MAX_FRAMEBUF = 1920*960 ;

		volatile boolean bPlaying = false;
		long mTick1 = 0;
		AVFrameHead stFrameHead = new AVFrameHead();
		boolean bFirstFrame_video = true;
		int[] out_4para = new int[4];
		byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
		int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
		/**
		 * Placeholder 640 × 480 bitmap, replaced once the decoder reports a different width.
		 */
		Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
		long m_nFirstTickLocal_video = 0;
		long m_nTick2_video = 0;
		long m_nFirstTimestampDevice_video = 0;
		long nLastDevTimeStamp = 0;
        int fifoempty_count = 0;
		@Override
		public void run() {
			super.run();

			log("----ThreadPlayVideo going...");
			str_log = "----ThreadPlayVideo going...";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			synchronized( m_syncObj ){
				m_nInitH264Decoder = H264Codec.InitCodec((byte)1);
				bytBuffer.clear();
				bPlaying = true;
				while( m_bRunning && bPlaying ){
					if( !m_fifoVideo.isEmpty() ){
                        fifoempty_count = 0;
						// Pause clears the device timestamp base so pacing re-anchors on the first
						// frame after resume.
						if( m_bPlaybackPause && m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC ){
							m_nFirstTimestampDevice_video = 0;
							try { Thread.sleep(6); } catch (InterruptedException e) { e.printStackTrace(); }
							continue;
						}
                        // Set when the first frame is taken, as the start point for the 3 s status
                        // updates.
                        if( mTick1 == 0) {
                            mTick1 = System.currentTimeMillis();
                        }
						byte[] videoData = m_fifoVideo.removeHead();
						if( videoData!=null ){
							myDoVideoData( m_handleSession, videoData);
						}
					}else{
						// An empty queue with the end flag set finishes playback with
						// OM_IOCTRL_RECORD_PLAY_END.
						if( m_bPlaybackEnd && m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC ){
							updateAVListenerInfo(OM_IOCTRL_RECORD_PLAY_END, 0, 0);
							break;
						}
						if( !m_bGetRealPic ){
							try {Thread.sleep(4);} catch (InterruptedException e) {e.printStackTrace();}
						}else{
                            // Snapshot mode polls the empty queue every 20 ms and gives up after
                            // 151 polls, about 3 s, raising OM_GET_ONE_PIC_TIMEOUT; the count
                            // resets whenever a frame arrives.
                            if( fifoempty_count<=150 ){
                                fifoempty_count ++;
								try {Thread.sleep(20);} catch (InterruptedException e) {e.printStackTrace();}
                            }else{
								log("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:" + dev_id1);
								str_log = "P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:" + dev_id1;
								try {
									Log(str_log);
								} catch (IOException e) {
									e.printStackTrace();
								}
                            	updateAVListenerInfo(OM_GET_ONE_PIC_TIMEOUT, 0, 0);
								break;
							}
						}
					}
				}
				// Released inside the lock so the next video thread initializes a fresh decoder.
				H264Codec.UninitCodec();
			}

			log("===ThreadPlayVideo exit. H264Codec");
			str_log = "===ThreadPlayVideo exit. H264Codec";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        /**
         * Maps a queue length to a per-mille factor: 6 to 10 frames give 1000, each frame over 10
         * takes 100 off (12 gives 800, 20 or more give 0), and each frame under 6 adds 1000 (3
         * gives 4000).
         */
        int getTimeCoefficient(int size){
            int coef = 1000;
            if(size > COE_BIG){
                coef = 1000 - (size - COE_BIG) * 100;
            }else if(size <COE_SMALL ){
                coef = 1000 + (COE_SMALL - size) * 1000;
            }
            if(coef <= 0){coef = 0;}
            return coef;
        }

		/**
		 * Does not join; the decoder loop checks bPlaying between decode calls, and the queue is
		 * emptied here.
		 */
		public void stopThread() {
			bPlaying = false;
			log( " ThreadPlayVideo, 1, stopThread()");
			str_log = " ThreadPlayVideo, 1, stopThread()";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}

			while( !m_fifoVideo.isEmpty() ) {
				m_fifoVideo.removeHead();
			}
		}

		/**
		 * Decodes one frame: after status updates, H264 frames are skipped until the first
		 * I-frame, the 16-byte header is stripped, and the data is decoded piece by piece until
		 * consumed. Each picture resizes the bitmap when the width changes, waits to match device
		 * timing, and is copied into bmpLast and sent to listeners.
		 */
		private void myDoVideoData(int handleSession, byte[] pAVData) {
			stFrameHead.setData( pAVData, 0);
			long tick2 = System.currentTimeMillis();
			// Status goes out on the first call and whenever more than 3 s have passed since the
			// last update.
			if( tick2-mTick1>3000 || bFirstFrame_video ){
				mTick1 = tick2;
				updateAVListenerInfo(STATUS_INFO_AV_ONLINENUM, stFrameHead.getOnlineNum(), m_nConnMode);
				updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
				updateAVListenerInfo2(STATUS_INFO_REMOTE_RECORDING, 0, stFrameHead.isRemoteRecording());
			}

			switch( stFrameHead.getCodecID() ){
			case AUTH_AV_IO_Proto.CODECID_V_H264: // H264
				if( m_nInitH264Decoder<0 ){
					break;
				}
				if( bFirstFrame_video && stFrameHead.getFlag()!=AUTH_AV_IO_Proto.VFRAME_FLAG_I ){ // Not I-Frame
					break;
				}
				bFirstFrame_video = false;
				int nFrameSize = stFrameHead.getDataSize();

				// Moves the payload to the front in place, so from here pAVData holds no header.
				try {
					System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length - 16);
				}catch (Exception e){
					Log.e("memory copy error", "copy frame error");
					break;
				}
				while( nFrameSize>0 ){
					// As used here, out_4para[0] > 0 means a picture is ready and [2], [3] give
					// its width and height; the return value is the number of input bytes used,
					// negative on error.
					int consumed_bytes = H264Codec.H264Decode( out_bmp565, pAVData, nFrameSize, out_4para );
					if( consumed_bytes<0 ){
						break;
					}
					if( !m_bRunning || !bPlaying ){
						break;
					}
					if( out_4para[0]>0 ){
						// Only a width change triggers a resize; when a previous width exists the
						// same input is decoded once more before the new size is taken.
						if( out_4para[2]>0 && out_4para[2]!=bmpWidth) {
							if ( bmpWidth !=0 ) {
								H264Codec.H264Decode(out_bmp565, pAVData, nFrameSize, out_4para);
							}
							bmpWidth = out_4para[2];
							bmpHeight = out_4para[3];
							// Two bytes per RGB565 pixel: 1280 × 720 gives 1843200, the whole of
							// out_bmp565.
							bmpSizeInBytes = bmpWidth*bmpHeight*2;
							bmpLast = null;
							bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
							bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
							updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
						}

						long nCurDevTimeStamp = stFrameHead.getTimeStamp();

						m_nTick2_video = System.currentTimeMillis();
						// The first decoded frame, or a local clock or device timestamp going
						// backwards, re-anchors device time to local time.
						if( m_nFirstTimestampDevice_video == 0 || m_nFirstTickLocal_video==0 ) {
							m_nFirstTimestampDevice_video = nCurDevTimeStamp;
							m_nFirstTickLocal_video = m_nTick2_video;
						}
						if(m_nTick2_video < m_nFirstTickLocal_video || nCurDevTimeStamp < m_nFirstTimestampDevice_video){
							m_nFirstTimestampDevice_video = nCurDevTimeStamp;
							m_nFirstTickLocal_video = m_nTick2_video;
						}
						// 回放时时间戳重复，加45mS
						if( m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC && nCurDevTimeStamp==nLastDevTimeStamp ){
							nCurDevTimeStamp += 45;
						}
						nLastDevTimeStamp = nCurDevTimeStamp;

						// How far the device timeline runs ahead of local time. Example: anchor
						// device 1000 ms, local 5000 ms; a frame stamped 1400 decoded at local
						// 5300 gives 400 − 300 = 100, so the loop sleeps about 100 ms. Values of
						// 3000 or more, and negative ones, play at once.
						long nDiffTimeStamp = nCurDevTimeStamp - m_nFirstTimestampDevice_video - (m_nTick2_video-m_nFirstTickLocal_video);

						if( !m_bGetRealPic ){
							if( nDiffTimeStamp<3000 ) {
								for (int kk = 0; kk < nDiffTimeStamp; kk++) {
									if( !m_bRunning || !bPlaying ){
										break;
									}
									try {Thread.sleep(1);} catch (InterruptedException e) {e.printStackTrace();}
								}
							}
						}

						// Rewrapping resets the buffer position, which copyPixelsFromBuffer
						// advances; the same bitmap object is reused for each frame.
						bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
						bmpLast.copyPixelsFromBuffer(bytBuffer);				// copy
						updateAVListenerVFrame(bmpLast);
					}else{
						log(" FrmFlag=" + stFrameHead.getFlag() + ",Dec_Fail nCurDevTimeStamp=" + stFrameHead.getTimeStamp()
								+ ",nDiffCurDevTimeStamp=" +(stFrameHead.getTimeStamp()-m_nFirstTimestampDevice_video)
								+ ",nDiffLocalTimeStamp=" + (m_nTick2_video-m_nFirstTickLocal_video)
								+ ", getNum=" + m_fifoVideo.getNum() );

						str_log = " FrmFlag=" + stFrameHead.getFlag() + ",Dec_Fail nCurDevTimeStamp=" + stFrameHead.getTimeStamp()
								+ ",nDiffCurDevTimeStamp=" +(stFrameHead.getTimeStamp()-m_nFirstTimestampDevice_video)
								+ ",nDiffLocalTimeStamp=" + (m_nTick2_video-m_nFirstTickLocal_video)
								+ ", getNum=" + m_fifoVideo.getNum();
						try {
							Log(str_log);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Leftover input is moved to the front for the next decode call.
					nFrameSize -= consumed_bytes;
					if( nFrameSize>0 ){
						try {
							System.arraycopy(pAVData, consumed_bytes, pAVData, 0, nFrameSize);
						} catch(Exception e) {
							break;
						}
					}else{
						nFrameSize = 0;
					}
					if( !m_bRunning || !bPlaying ){
						break;
					}
				}//while
				break;
			}//switch
		}//myDoVideoData
	}//ThreadPlayVideo

	/**
	 * Stops and forgets every worker except the connect and intercom threads, in start order. Only
	 * ThreadStartAV and ThreadPlayAudio are joined; the others are only signalled.
	 */
	private synchronized void waitThreadStop(){
		log("waitThreadStop - start");
		log("m_threadStartAV = " + m_threadStartAV);
    	if( m_threadStartAV!=null ){
    		m_threadStartAV.stopThread();
    		m_threadStartAV = null;
    	}
		log("m_threadRecvIOCtrl = " + m_threadRecvIOCtrl);
    	if( m_threadRecvIOCtrl!=null ){
    		m_threadRecvIOCtrl.stopThread();
    		m_threadRecvIOCtrl = null;
    	}
		log("m_threadRecvAVData = " + m_threadRecvAVData);
    	if( m_threadRecvAVData!=null ){
    		m_threadRecvAVData.stopThread();
    		m_threadRecvAVData = null;
    	}

		log("m_threadPlayVideo = " + m_threadPlayVideo);
    	if( m_threadPlayVideo!=null ){
    		m_threadPlayVideo.stopThread();
    		m_threadPlayVideo = null;
    	}
		log("m_threadPlayAudio = " + m_threadPlayAudio);
    	if( m_threadPlayAudio!=null ){
    		m_threadPlayAudio.stopThread();
    		m_threadPlayAudio = null;
    	}
		log("m_threadDownload = " + m_threadDownload);
    	if( m_threadDownload!=null ){
    		m_threadDownload.stopThread();
    		m_threadDownload = null;
    	}
		log("waitThreadStop - end");
	}

	/**
	 * Tears down the workers and forgets the handle without closing the PPPP session or clearing
	 * m_bRunning, so a connect thread that is still running sees no session and connects again.
	 */
	public synchronized void abnormalDisconn() {
		System.out.println("   abnormalDisconn() 1, DID="+m_devID+",m_handleSession="+m_handleSession+",m_bSessionKeyOk="+m_bSessionKeyOk);
		str_log = "   abnormalDisconn() 1, DID="+m_devID+",m_handleSession="+m_handleSession+",m_bSessionKeyOk="+m_bSessionKeyOk;

		if( m_handleSession>=0 ){
			waitThreadStop();
			m_handleSession = -1;
			System.out.println("   abnormalDisconn() 2, m_bSessionKeyOk="+m_bSessionKeyOk);
			str_log = "   abnormalDisconn() 2, m_bSessionKeyOk="+m_bSessionKeyOk;
		}
	}

	/**
	 * Needs a non-empty m_devID and network. Starts the connect thread once; a later call only
	 * stores the new delay and requests an early retry.
	 */
	public void startConn(int waitTime_ms){
		log( "startComm() ");

		if ( isNullField(m_devID) || !ms_bNetworkAvailable ){
			return;
		}

		// 创建一个连接线程
		mWaitTime_ms = waitTime_ms;
		if (m_threadConnect == null) {
			log("create connect thread ");
			m_threadConnect = new ThreadConnect();
			m_threadConnect.start();
		}else{
			log("connect thread exist. just manul re-connect");
			m_threadConnect.bManuReconnect = true;
		}

	}
	/**
	 * Shutdown order: break a pending connect, clear m_bRunning so all loops wind down, send
	 * AUDIO_STOP and VIDEO_STOP, close or force-close the session, then join the connect thread
	 * and stop the rest. Returns the close result, or -5000 if no session was open.
	 */
	public int stopConn(boolean bForceClose){
		int nRet = -5000;

		PPPP_APIs.PPPP_Connect_Break();

		m_bRunning = false;
		log(" stopConn, 1 m_nCurCamIndex="+ m_nCurCamIndex+ ", m_bRunning=" +m_bRunning + ", bForceClose=" +bForceClose);
		str_log = " stopConn, 1 m_nCurCamIndex="+ m_nCurCamIndex+ ", m_bRunning=" +m_bRunning + ", bForceClose=" +bForceClose;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The stop commands are attempted only while a session is open, and sendIOCtrl refuses
		// them unless login succeeded.
		if( m_handleSession>=0 ){
			log("stop video and audio");
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			try{ Thread.sleep(10); }catch( InterruptedException e ){ e.printStackTrace(); }

			if (bForceClose) {
				nRet = PPPP_APIs.PPPP_ForceClose(m_handleSession);
			} else {
				nRet = PPPP_APIs.PPPP_Close(m_handleSession);
			}
			m_handleSession = -1;
		}
		try {
			if( m_threadConnect!=null && m_threadConnect.isAlive() ){
				try {
					m_threadConnect.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}catch( NullPointerException e ){}
		m_threadConnect = null;
		waitThreadStop();

		log( "   stopConn() end");
		str_log = "   stopConn() end";
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return nRet;
	}

    /**
     * Ignored while a start pass is running. Clears all queues, records mode, camera and start
     * time, and leaves the work to ThreadStartAV. For live view an active snapshot is stopped
     * first, followed by a 1 s pause inside the lock.
     */
    public void startAV(int avType, int camIndexFistStart, long playTimeUTC){
		log("P2PDev, startAV, camIndexFistStart=" + camIndexFistStart);
		str_log = "P2PDev, startAV, camIndexFistStart=" + camIndexFistStart;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		synchronized (this ) {
			if( m_threadStartAV==null ) {
                m_fifoVideo.removeAll();
                m_fifoAudio.removeAll();
                m_fifoFile.removeAll();
                if (avType == AV_TYPE_REALAV) {
                    if (m_bGetRealPic) {
                        stopGetOnePicFromRealStream();
                        try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
					log("  startAV(..), m_bGetRealPic=" + m_bGetRealPic);
					str_log = "  startAV(..), m_bGetRealPic=" + m_bGetRealPic;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					m_nCurCamIndex = camIndexFistStart;
                    m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
                    m_playbackUTCTime = 0;
                } else if (avType == AV_TYPE_PLAYBACK) {
                    m_nCurCamIndex = camIndexFistStart;
                    m_nAVDataChannel = CHANNEL_PLAYBACK_DtoC;
                    m_playbackUTCTime = playTimeUTC;
                }else if (avType == AV_TYPE_DOWNLOAD) {
					m_nCurCamIndex = camIndexFistStart;
					m_nAVDataChannel = CHANNEL_DOWNLOAD_DtoC;
					m_playbackUTCTime = playTimeUTC;
                }else{
					return ;
                }
				m_threadStartAV = new ThreadStartAV();
				m_threadStartAV.start();
			}
        }
    }

	/**
	 * Flags go first so the loops stop reading, then the device is told to stop: playback stop if
	 * needed, VIDEO_STOP, then AUDIO_STOP 4 ms later, whose result is returned. Threads are
	 * stopped and queues emptied under the lock. Without a session nothing happens and the result
	 * is -5000.
	 */
	public int stopAV() {
		m_bPlaybackPause = false;

		int nRet = -5000;
		if( m_handleSession>=0 ){
			if( m_threadPlayAudio!=null ){
				m_threadPlayAudio.bPlaying = false;
			}
			if( m_threadRecvAVData!=null ){
				m_threadRecvAVData.bRecving = false;
			}
			if (m_threadDownload != null) {
				m_threadDownload.bDownloading = false;
			}

			if( m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC ){
				int n= sendIOCtrl_playback(AUTH_AV_IO_Proto.IOCTRL_RECORD_PLAY_STOP);
				log("ThreadStartAV: playback stop, sendIOCtrl_playback(...)="+n);
				str_log = "ThreadStartAV: playback stop, sendIOCtrl_playback(...)="+n;
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			try {Thread.sleep(4);} catch (InterruptedException e) {e.printStackTrace();}
			nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);

			ThreadPlayAudio threadPlayAudio;
			synchronized (this) {
				if( m_threadStartAV!=null ){
					m_threadStartAV.stopThread();
					m_threadStartAV = null;
				}
				if( m_threadRecvAVData!=null ){
					m_threadRecvAVData.stopThread();
					m_threadRecvAVData = null;
				}
				if( m_threadDownload!=null ){
					m_threadDownload.stopThread();
					m_threadDownload = null;
				}

				if( m_threadPlayVideo!=null ){
					m_threadPlayVideo.stopThread();
					m_threadPlayVideo = null;
		    	}
		    	threadPlayAudio = m_threadPlayAudio;
		    	m_threadPlayAudio = null;
		    	m_fifoVideo.removeAll();
		    	m_fifoAudio.removeAll();
		    	m_fifoFile.removeAll();
			}
			// joined outside the lock: the audio thread's initAudioDev waits for it
			if( threadPlayAudio!=null ){
				threadPlayAudio.stopThread();
			}
        }
		return nRet;
	}

	/**
	 * true sends DOWNLOAD_CANCEL first; false is what the control thread passes after the device
	 * reported end or cancel. Either way the receiver, starter and download threads are stopped
	 * and the file queue emptied.
	 */
	public void manuel_stopDownload(boolean manual_cancel){
		if(manual_cancel){
			int nRet = sendIOCtrl_download(AUTH_AV_IO_Proto.IOCTRL_RECORD_DOWNLOAD_CANCEL);
			log("ThreadDownload: Download stop, sendIOCtrl_download(download cancel)="+ nRet);
			str_log ="ThreadDownload: Download stop, sendIOCtrl_download(download cancel)="+ nRet;
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if( m_threadRecvAVData!=null ){
			m_threadRecvAVData.bRecving = false;
		}
		if( m_threadDownload!=null ){
			m_threadDownload.bDownloading = false;
		}

		log(dev_id1 + ": stopDownload, m_handleSession=" + m_handleSession + "Manual Cancel=" + manual_cancel);
		str_log = dev_id1 + ": stopDownload, m_handleSession=" + m_handleSession + "Manual Cancel=" + manual_cancel;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		synchronized (this){
			if( m_threadStartAV!=null ){
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}
			if( m_threadRecvAVData!=null ){
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			if( m_threadDownload!=null ){
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			m_fifoFile.removeAll();
		}
	}

	/**
	 * Starts the player before sending AUDIO_START and empties the audio queue so playback begins
	 * with fresh frames; returns the send result, or -5000 without a session or network.
	 */
	public int audioStart(){
		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable){
			synchronized( this ){
				m_fifoAudio.removeAll();
				if( m_threadPlayAudio==null ) {

					m_threadPlayAudio = new ThreadPlayAudio();
					m_threadPlayAudio.start();
				}
			}
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		}
		return nRet;
	}

	/**
	 * Sends AUDIO_STOP and returns its result; the player is detached under the lock and stopped
	 * outside it, and the queue is emptied afterwards.
	 */
	public int audioStop(){
		int nRet = -5000;
		if( m_handleSession>=0 ){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
    		byte[] bytIOData = stIOCtrlAV.getBytes();

    		nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_AUDIO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);

			ThreadPlayAudio threadPlayAudio;
			synchronized( this ){
				threadPlayAudio = m_threadPlayAudio;
				m_threadPlayAudio = null;
			}
			// joined outside the lock: the audio thread's initAudioDev waits for it
			if( threadPlayAudio!=null ){
				threadPlayAudio.stopThread();
			}
	    	m_fifoAudio.removeAll();
		}
		return nRet;
	}

	/**
	 * One intercom at a time; the recorder thread starts only if the SPEAKER_START write returned
	 * a non-negative code.
	 */
	public int intercomStart(){
		int nRet = -5000;
		if( m_handleSession>=0 && ms_bNetworkAvailable && m_threadIntercom == null){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_SPEAKER_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			if(nRet>=0){
				m_threadIntercom = new ThreadIntercom();
				m_threadIntercom.start();
			}
		}
		return nRet;
	}

	/**
	 * Returns 0 whenever a session exists, whatever SPEAKER_STOP returned. stopThread sleeps 800
	 * ms before stopping the recorder, so this call blocks that long while sending continues.
	 */
	public int intercomStop(){
		int nRet = -5000;
		if( m_handleSession>=0 ){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_SPEAKER_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);

			if( m_threadIntercom!=null ){
				m_threadIntercom.stopThread();
				m_threadIntercom = null;
			}
			nRet = 0;
		}
		return nRet;
	}

	/**
	 * MANU_REC_START for the current camera; -5000 without session or network.
	 */
	public int manuRecStart(){
		int nRet = -5000;
		if( m_handleSession>=0 && ms_bNetworkAvailable){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_MANU_REC_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		}
		return nRet;
	}
	public int manuRecStop(){

		int nRet = -5000;
		if( m_handleSession>=0 && ms_bNetworkAvailable){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			nRet = sendIOCtrl( m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_MANU_REC_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
		}
		return nRet;
	}

	/**
	 * Streams microphone audio to the device: 8 kHz mono 16-bit PCM read in 640-byte chunks, 320
	 * samples or 40 ms, each sent as a PCM audio packet with flag 2 and audio parameter 0, with 20
	 * ms pauses between reads.
	 */
	class ThreadIntercom extends Thread {
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		volatile boolean bIntercoming = false;
		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		byte[] inBuf = new byte[ThreadPlayAudio.ADPCM_DECODE_BYTE_SIZE];
		byte[] outBuf = new byte[nPackHead+ ThreadPlayAudio.ADPCM_ENCODE_BYTE_SIZE];
		byte flag = 2;

		@Override
		public void run() {
			AdpcmCodec.resetEncoder(0, 0);
			nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder = null;
			if( m_bRunning ){
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
				recorder.startRecording();
			}
			bIntercoming = true;

			while( m_bRunning && bIntercoming ) {
				// 录音并以PCM发送
				nReadBytes = recorder.read(inBuf, 0, inBuf.length);
				if( nReadBytes>0 ) {
					log( " recorder.read(..) nReadBytes=" + nReadBytes);
					str_log = " recorder.read(..) nReadBytes=" + nReadBytes;
					try {
						Log(str_log);
					} catch (IOException e) {
						e.printStackTrace();
					}

					sendPCMAudioDataToDevice(m_handleSession, inBuf, nReadBytes, 0, flag);
				}
				if( !bIntercoming ){
					break;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if( recorder!=null ) {
				recorder.stop();
				recorder.release();
			}
			log( "===ThreadIntercom exit.");
			str_log = "===ThreadIntercom exit.";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Waits 800 ms before clearing the flag, then returns without joining; the thread stops
		 * and releases the recorder itself.
		 */
		public void stopThread() {
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bIntercoming = false;
			log( "===ThreadIntercom stopThread");
			str_log = "===ThreadIntercom stopThread";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static final String HEXES = "0123456789ABCDEF";

	/**
	 * Encrypts a framed packet in place. For a control packet with a payload, the payload after
	 * byte 20 is XORed with the rolling key stored at offset 8. Then header bytes 4–19, which
	 * include that key, are AES-128 encrypted with the session key, so the receiver decrypts the
	 * header before it can undo the XOR. Packets under 20 bytes are left alone.
	 */
	void EncryptPacket(byte[] pData, int nDataSize) {
		final int nHeadLen = 20;
		if( nDataSize>=nHeadLen ){
			AVStreamIOHead stStreamIOHead = new AVStreamIOHead();
			stStreamIOHead.setData(pData);
			switch( stStreamIOHead.getStreamIOType() ){
			case AUTH_AV_IO_Proto.SIO_TYPE_AUDIO: // 音频数据
				AVFrameHead stFrameHead = new AVFrameHead();
				stFrameHead.setData( pData, 4);
				if( stFrameHead.getDataSize()>0 ){
					pData[8] = 0;
					m_nextXorKeyForAudio = (byte) (pData[8]^pData[0]&0xFF);
					for (int ii = nHeadLen; ii < nHeadLen+stFrameHead.getDataSize(); ii++) {
						pData[ii] = (byte) (pData[ii]^pData[8]&0xFF);
					}
				}
				break;
			case AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL: // 控制命令
				AVIOCtrlHead stAVIOCtrlHead = new AVIOCtrlHead();
				stAVIOCtrlHead.setData( pData, 4);
				// A control packet with no payload keeps a zero key byte and leaves the rolling
				// key unchanged.
				if( stAVIOCtrlHead.getDataSize()>0 ){
					pData[8] = m_nextXorKeyForIO;
					m_nextXorKeyForIO = (byte) (pData[8]^pData[0]&0xFF);
					for (int ii = nHeadLen; ii < nHeadLen+stAVIOCtrlHead.getDataSize(); ii++) {
						pData[ii] = (byte) (pData[ii]^pData[8]&0xFF);
					}
				}
				break;
			}

			byte[] out_Encry = new byte[32];
			byte[] in_PlainText = new byte[16];
			Arrays.fill(out_Encry, (byte)0);
			System.arraycopy(pData, 4, in_PlainText, 0, 16);
			int nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, m_bytSessionKey, 16, out_Encry);
			if( nSize>0 ){
				System.arraycopy(out_Encry, 0, pData, 4, 16);
			}
		}
	}
	/**
	 * Decrypts a received body in place; the data starts at the 16-byte header, the banner having
	 * been read separately. The header is AES-decrypted, then its XOR key undoes the payload, but
	 * only if the header's size plus 16 equals the received length: a control body announcing 40
	 * bytes must arrive as 56, else -2. Other stream types return -1 untouched.
	 */
	int DecryptPacket(int nStreamIOType, byte[] pData, int nDataSize) {
		switch( nStreamIOType ){
		case AUTH_AV_IO_Proto.SIO_TYPE_VIDEO:
		case AUTH_AV_IO_Proto.SIO_TYPE_AUDIO:
		case AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL:
			if( nDataSize<16 ){
				return -2;
			}

			byte[] in_EncryText = new byte[16];
			byte[] out_Plain = new byte[32];
			System.arraycopy(pData, 0, in_EncryText, 0, 16);
			int nSize = AESCodec.AES_Decrypt(128, in_EncryText, 16, m_bytSessionKey, 16, out_Plain);
			if( nSize<=0 ){
				return -2;
			}
			System.arraycopy(out_Plain, 0, pData, 0, 16);

			if( nStreamIOType==AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL ){ // 控制命令
				AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
				stIOCtrlHead.setData(out_Plain, 0);
				byte XorKey = stIOCtrlHead.getXorKey();
				int nEnd = stIOCtrlHead.getDataSize() + 16;
				if( nEnd==nDataSize ){
					for (int ii = 16; ii < nDataSize; ii++) {
						pData[ii] = (byte) (pData[ii]^XorKey);
					}
				}else{
					return -2;
				}
			}else{ // 音视频帧
				AVFrameHead stFrameHead = new AVFrameHead();
				stFrameHead.setData(out_Plain, 0);
				byte XorKey = stFrameHead.getXorKey();
				int lenSend = stFrameHead.getDataSize() + 16;
				if (lenSend==nDataSize) {
					for (int ii = 16; ii < nDataSize; ii++) {
						pData[ii] = (byte) (pData[ii]^XorKey&0xFF);
					}
				}else{
					return -2;
				}
			}
			break;
		default:
			return -1;
		}
		return 0;
	}

	/**
	 * Hex dump of size bytes from pos, each as two digits and a space; bytes 0x1F, 0xA0 give "1F
	 * A0 ". Null input gives null.
	 */
	public static String getHex(byte[] raw, int pos, int size) {
		if (raw == null) {
			return null;
		}
		final int nLen = raw.length>size ? size : raw.length;
		final StringBuilder hex = new StringBuilder(2 * nLen);
		int num = pos+size;
		for (int kk=pos; kk < num; kk++) {
			final byte b = raw[kk];
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(" ");
		}
		return hex.toString();
	}

	/**
	 * Requests a single live picture from camera 0. Returns -1 for DWS, DWH or unknown models or
	 * while a snapshot is running, -2 when not logged in or when the start command fails, and 0
	 * once the receiver and video thread exist. The snapshot flag is set only after VIDEO_START
	 * succeeds.
	 */
	public int startGetOnePicFromRealStream(){
		int nRet = -1;
		String strTip = String.format("  startGetOnePicFromRealStream, 1, m_bGetRealPic=%b, m_handleSession=%d, m_bSessionKeyOk=%b, getDevMode()=%d"
					, m_bGetRealPic, m_handleSession, m_bSessionKeyOk, getDevMode());
		log( strTip);
		str_log = strTip;
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if( getDevMode()==DEV_MODE_DWS || getDevMode()==DEV_MODE_DWH || getDevMode()==DEV_MODE_UNKW || m_bGetRealPic ){
			return nRet;
		}

		if( m_handleSession>= 0 && m_bSessionKeyOk){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_START, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);
			if (nRet < 0) {
				return -2;
			}
			m_nCurCamIndex = 0;
			m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
			m_playbackUTCTime = 0;
			m_bGetRealPic = true;

			synchronized (this) {
                // 创建监听线程
                if (m_threadRecvAVData == null) {
                    m_threadRecvAVData = new ThreadRecvAVData();
                    m_threadRecvAVData.start();
                }

                // 创建视频解码
                if (m_threadPlayVideo == null) {
                    m_threadPlayVideo = new ThreadPlayVideo();
                    m_threadPlayVideo.start();
                }
            }
			log("  startGetOnePicFromRealStream, 2");
			str_log = "  startGetOnePicFromRealStream, 2";
			try {
				Log(str_log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			return -2;
		}
		return 0;
	}

	/**
	 * Acts only on an active snapshot with a logged-in session; otherwise the flag stays set. The
	 * receiver is told to stop before VIDEO_STOP is sent, both threads are then stopped and the
	 * video queue cleared, and only then is the flag cleared.
	 */
	public void stopGetOnePicFromRealStream(){
		log("  stopGetOnePicFromRealStream, 1");
		str_log = "  stopGetOnePicFromRealStream, 1";
		try {
			Log(str_log);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (m_bGetRealPic ) {
			if (m_handleSession >= 0 && m_bSessionKeyOk) {
				if (m_threadRecvAVData != null) {
					m_threadRecvAVData.bRecving = false;
				}

				Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0);
				byte[] bytIOData = stIOCtrlAV.getBytes();

				sendIOCtrl(m_handleSession, AUTH_AV_IO_Proto.IOCTRL_TYPE_VIDEO_STOP, bytIOData, bytIOData.length, AUTH_AV_IO_Proto.SIO_TYPE_IOCTRL);

				synchronized (this) {

					if (m_threadRecvAVData != null) {
						m_threadRecvAVData.stopThread();
						m_threadRecvAVData = null;
					}

					if (m_threadPlayVideo != null) {
						m_threadPlayVideo.stopThread();
						m_threadPlayVideo = null;
					}
					m_fifoVideo.removeAll();

				}
				m_bGetRealPic = false;
				log("  stopGetOnePicFromRealStream, 2");
				str_log = "  stopGetOnePicFromRealStream, 2";
				try {
					Log(str_log);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * File logging state shared by every instance and thread; each Log call opens, appends and
     * closes the file when enabled.
     */
    public static BufferedWriter bw;
    public static FileWriter fw;
    public static boolean b_log_switch = false;
    /**
     * Static scratch string that code across all instances fills before logging.
     */
    public static String str_log;
    /**
     * When b_log_switch is set, appends the message plus two line breaks to a fixed file; it
     * always logs to logcat under the tag "P2P". Opening the file can throw IOException, which
     * every caller here catches and prints.
     */
    public static void Log(String str_log) throws IOException {
        String path = "/storage/emulated/0/DCIM/log.txt";
        if(b_log_switch == true){
            fw = new FileWriter(path, true);//追加写入日志文件
            bw = new BufferedWriter(fw);
            bw.write(str_log);
            bw.write( "\n");
            bw.newLine();
            bw.close();
        }
        Log.v("P2P", str_log);
    }


    /**
     * Text for a connection state; CONN_INFO_CONNECT_FAIL with errCode -6 reads "not online", the
     * code ThreadConnect treats as final. Unknown states return null.
     */
    public String getP2PDevStateStr(int connInfo, int errCode) {
        String str = null;
        switch (connInfo) {
            case P2PDev.CONN_INFO_UNKNOWN:
                str = "unknown";
                break;
            case P2PDev.CONN_INFO_CONNECTING:
                str = "connecting";
                break;
            case P2PDev.CONN_INFO_NO_NETWORK:
                str = "no network";
                break;
            case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
                str = "wrong did";
                break;
            case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
                str = "wrong password";
                break;
            case P2PDev.CONN_INFO_CONNECT_FAIL:
                if( -6 == errCode ) { // 设备不在线
                    str = "not online";
                } else {
                    str = "connect fail";
                }
                break;
            case P2PDev.CONN_INFO_SESSION_CLOSED:
                str = "session closed";
                break;
            case P2PDev.CONN_INFO_CONNECTED:
                str = "connected";
                break;
        }
        return str;
    }

    /**
     * -1 unless m_nConnInfo is CONN_INFO_CONNECTED; otherwise the isViewPwdOK code, which is 0
     * once myDoAuth has finished, because that state is set only after a key is derived.
     */
    public int isVelvaLiaCanView() {
        int ok = -1;
        if (P2PDev.CONN_INFO_CONNECTED == m_nConnInfo) {
            ok = isViewPwdOK();
        }
        return ok;
    }

    /**
     * Logcat only, under WHS.TAG; unlike Log it never writes the file.
     */
    private static void log(String log) {
        Log.v(WHS.TAG, log);
    }

}
