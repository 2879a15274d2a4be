/*
 * Holds numeric codes of a device I/O protocol as int and byte constants, with no state or
 * methods. The groups cover packet types, authentication steps and codec IDs. They also cover
 * video frame flags, firmware transfer states, event and quality selectors, and recording, Wi-Fi
 * and PTZ options. The rest are audio format indices, the I/O control command types, and record
 * playback and download states. The same small values recur across groups, with 0 and 1 in most of
 * them, so a value only means something against the group it is checked with.
 */
package com.p2p.extend;

/**
 * Every member is a public static final compile-time constant, which Java inlines into each class
 * that reads it. After changing a value, every such class must be recompiled, or it keeps the old
 * number.
 */
public class AUTH_AV_IO_Proto {
    /**
     * Enumerates the SIO type of network packets
     */
    public static final int SIO_TYPE_UNKN    = 0x0000;
    /**
     * Packet type codes run from 1 to 5, with 0 reserved for the unknown type.
     */
    public static final int SIO_TYPE_AUTH    = 0x0001;
    public static final int SIO_TYPE_VIDEO    = 0x0002;
    public static final int SIO_TYPE_AUDIO    = 0x0003;
    public static final int SIO_TYPE_IOCTRL    = 0x0004;
    public static final int SIO_TYPE_FILE    = 0x0005;
    
    
    /* AUTH TYPE */
    public static final int AUTH_TYPE_UNKN    = 0;
    /**
     * Authentication codes run 1 to 4 in the order request, response, success, failure; 0 is the
     * unknown state.
     */
    public static final int AUTH_TYPE_REQ    = 1;
    public static final int AUTH_TYPE_RESP    = 2;
    public static final int AUTH_TYPE_OK    = 3;
    public static final int AUTH_TYPE_FAILED = 4;
    
    //CODE ID
    public static final int CODECID_UNKN         =    0;
    /**
     * Video codec IDs are 1 to 3 and audio IDs are 1279 to 1283, each set consecutive. Among these
     * constants, a value of 1279 or more therefore always names an audio codec, and 0 is unknown
     * for both.
     */
    public static final int CODECID_V_MJPEG = (1);
    public static final int CODECID_V_MPEG4 = (2);
    public static final int CODECID_V_H264  = (3);
    public static final int CODECID_A_PCM         =    (1279);
    public static final int CODECID_A_ADPCM =    (1280);
    public static final int CODECID_A_SPEEX =    (1281);
    public static final int CODECID_A_AMR          =    (1282);
    public static final int CODECID_A_AAC        =    (1283);


    
    /** video frame type */
    public static final int VFRAME_FLAG_I  = 0x00;
    /**
     * Frame flags are the consecutive values 0 to 2. VFRAME_FLAG_I is 0, the same as the default
     * of an unset int.
     */
    public static final int VFRAME_FLAG_P =     0x01;
    public static final int VFRAME_FLAG_B =     0x02;

    
    /**
     * Firmware transfer states are 0 stop, 1 start and 2 finish, with 3 to 5 as failures. Any
     * value above FIRMWARE_IMAGE_SEND_FINISH is therefore a failure among these codes.
     */
    public static final int    FIRMWARE_IMAGE_SEND_STOP                = 0;
    public static final    int FIRMWARE_IMAGE_SEND_START               = 1;
    public static final    int FIRMWARE_IMAGE_SEND_FINISH          = 2;
    public static final    int FIRMWARE_IMAGE_SEND_FAIL_FILEIO     = 3;
    public static final    int FIRMWARE_IMAGE_SEND_FAIL_TIMEOUT    = 4;
    public static final    int FIRMWARE_IMAGE_SEND_FAIL_WRONG_MD5  = 5;

    /**
     * Event codes are declared as byte, unlike the int constants around them, so they fit a byte
     * field without a cast; IOCTRL_EVENT_ALL is 0.
     */
    public static final byte IOCTRL_EVENT_ALL                    = 0;
    public static final byte IOCTRL_EVENT_MD                    = 1;
    public static final byte IOCTRL_EVENT_IOALARM         = 2;
    public static final byte IOCTRL_EVENT_VIDEOLOST     = 3;
    public static final byte IOCTRL_EVENT_VIDEORESUME    = 4;
    public static final byte IOCTRL_EVENT_SD_EXCEP        = 5;

    /**
     * Quality levels rise from QVGA_LOW at 1 to HD_HIGH at 6, though QVGA_LOW is declared last; 0
     * is unknown.
     */
    public static final int IOCTRL_QUALITY_UNKNOWN                = 0;
    public static final int IOCTRL_QUALITY_QVGA_HIGH          = 2;
    public static final int IOCTRL_QUALITY_VGA_LOW               = 3;
    public static final int IOCTRL_QUALITY_VGA_HIGH         = 4;
    public static final int IOCTRL_QUALITY_HD_LOW                =5;
    public static final int IOCTRL_QUALITY_HD_HIGH               =6;
    public static final int IOCTRL_QUALITY_QVGA_LOW               = 1;
    
    /**
     * GM quality values overlap the plain ones and each other. GM_HD_LOW and GM_HD_LOW15 are both
     * 5, and GM_HD_LOW5 is 6 like HD_HIGH. A switch statement therefore cannot list both constants
     * of such a pair as separate cases without a compile error.
     */
    public static final int IOCTRL_QUALITY_GM_VGA_LOW                = 2;
    public static final int IOCTRL_QUALITY_GM_VGA_HIGH                = 4;
    public static final int IOCTRL_QUALITY_GM_HD_LOW                 = 5;
    public static final int IOCTRL_QUALITY_GM_HD_LOW15                 = 5;
    public static final int IOCTRL_QUALITY_GM_HD_LOW5                 = 6;
    public static final int IOCTRL_QUALITY_GM_HD_LOW8                 = 7;
    public static final int IOCTRL_QUALITY_GM_HD_LOW12                 = 8;

    /**
     * Recording modes run 0 to 3, with 0 meaning recording is off.
     */
    public static final int IOCTRL_RECORDTYPE_OFF                 = 0;
    public static final int IOCTRL_RECORDTYPE_FULLTIME            = 1;
    public static final int IOCTRL_RECORDTYPE_ALARM               = 2;
    public static final int IOCTRL_RECORDTYPE_MANUAL              = 3;

    public static final int IOCTRL_WIFIAPMODE_NULL             = 0;
    public static final int IOCTRL_WIFIAPMODE_MANAGED          = 1;
    public static final int IOCTRL_WIFIAPMODE_ADHOC            = 2;

    /**
     * Encryption codes run 0 to 6. INVALID is 0 and NONE is 1, so "no encryption" is a distinct
     * value from an unset field.
     */
    public static final int IOCTRL_WIFIAPENC_INVALID           = 0;
    public static final int IOCTRL_WIFIAPENC_NONE              = 1;
    public static final int IOCTRL_WIFIAPENC_WEP               = 2;
    public static final int IOCTRL_WIFIAPENC_WPA_TKIP          = 3;
    public static final int IOCTRL_WIFIAPENC_WPA_AES           = 4;
    public static final int IOCTRL_WIFIAPENC_WPA2_TKIP         = 5;
    public static final int IOCTRL_WIFIAPENC_WPA2_AES          = 6;

    /**
     * PTZ codes 1 to 8 are the four directions and four diagonals, with 0 as stop. Codes 9 and 10
     * zoom the lens, and 11 to 13 cover scanning and preset points.
     */
    public static final int IOCTRL_PTZ_STOP             = 0;
    public static final int IOCTRL_PTZ_UP               = 1;
    public static final int IOCTRL_PTZ_DOWN             = 2;
    public static final int IOCTRL_PTZ_LEFT             = 3;
    public static final int IOCTRL_PTZ_RIGHT            = 4;
    public static final int IOCTRL_PTZ_LEFT_UP          = 5;
    public static final int IOCTRL_PTZ_LEFT_DOWN        = 6;
    public static final int IOCTRL_PTZ_RIGHT_UP         = 7;
    public static final int IOCTRL_PTZ_RIGHT_DOWN       = 8;
    public static final int IOCTRL_LENS_ZOOM_IN         = 9;
    public static final int IOCTRL_LENS_ZOOM_OUT        = 10;
    public static final int IOCTRL_PTZ_AUTO_SCAN        = 11;
    public static final int IOCTRL_PTZ_PRESET_POINT     = 12;
    public static final int IOCTRL_PTZ_SET_PRESET_POINT = 13;

    /**
     * Sample rates are indices 0 to 8, not frequencies in hertz: an 8 kHz rate is encoded as 0 and
     * 48 kHz as 8.
     */
    public static final int ASAMPLE_RATE_8K          = 0;
    public static final int ASAMPLE_RATE_11K          = 1;
    public static final int ASAMPLE_RATE_12K          = 2;
    public static final int ASAMPLE_RATE_16K          = 3;
    public static final int ASAMPLE_RATE_22K          = 4;
    public static final int ASAMPLE_RATE_24K          = 5;
    public static final int ASAMPLE_RATE_32K          = 6;
    public static final int ASAMPLE_RATE_44K          = 7;
    public static final int ASAMPLE_RATE_48K          = 8;

    /**
     * Like the sample rate, bit depth is an index, so 16-bit samples are encoded as 1, not 16.
     */
    public static final int ADATABITS_8                  = 0;              /* AUDIO_DATABITS 8 bits per sample */
    public static final int ADATABITS_16                 = 1;              /* AUDIO_DATABITS 16 bits per sample */

    public static final int ACHANNEL_MONO          = 0;        /* AUDIO_CHANNEL mono */
    public static final int ACHANNEL_STERO          = 1;        /* AUDIO_CHANNEL stero */

    /**
     * Enumerates the IOTYPE for video and audio command
     */
    public static final int IOCTRL_TYPE_VIDEO_START            = 0x0001;
    /**
     * Command types start at 0x0001. In every REQ/RESP pair here, the response code is the request
     * code plus one, for example DEVINFO_REQ 0x0005 and DEVINFO_RESP 0x0006. Start/stop pairs such
     * as VIDEO_START 0x0001 and VIDEO_STOP 0x0002 step the same way.
     */
    public static final int IOCTRL_TYPE_VIDEO_STOP            = 0x0002;
    public static final    int IOCTRL_TYPE_AUDIO_START            = 0x0003;
    public static final    int IOCTRL_TYPE_AUDIO_STOP            = 0x0004;
    public static final    int IOCTRL_TYPE_DEVINFO_REQ         = 0x0005;
    public static final    int IOCTRL_TYPE_DEVINFO_RESP            = 0x0006;

    public static final    int IOCTRL_TYPE_RECORD_PLAYCONTROL_REQ  = 0x0007;
    public static final    int IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP = 0x0008;

    /**
     * No response code is defined for PTZ_COMMAND, EVENT_NOTIFY, the speaker or manual-record
     * start/stop pairs, PUSH_APP_UTC_TIME, SET_MOTION_SENSITIVITY_REQ, AUTO_DEL_REC_ON_OFF_REQ or
     * SEND_FIRMWARE_IMAGE_REQ.
     */
    public static final    int IOCTRL_TYPE_PTZ_COMMAND            = 0x0009;

    public static final    int IOCTRL_TYPE_LISTEVENT_REQ        = 0x000A;
    public static final    int IOCTRL_TYPE_LISTEVENT_RESP        = 0x000B;

    public static final    int IOCTRL_TYPE_EVENT_NOTIFY        = 0x000C;

    public static final    int IOCTRL_TYPE_EMAIL_ON_OFF_REQ    = 0x000D;
    public static final    int IOCTRL_TYPE_EMAIL_ON_OFF_RESP    = 0x000E;

    public static final    int IOCTRL_TYPE_EVENT_NOTIFY_ON_OFF_REQ    = 0x000F;
    public static final    int IOCTRL_TYPE_EVENT_NOTIFY_ON_OFF_RESP    = 0x0010;

    public static final    int IOCTRL_TYPE_GET_ON_OFF_VALUE_REQ                = 0x0011;
    public static final    int IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP                = 0x0012;

    public static final    int IOCTRL_TYPE_SPEAKER_START            = 0x0013;
    public static final    int IOCTRL_TYPE_SPEAKER_STOP            = 0x0014;

    public static final    int IOCTRL_TYPE_SETPASSWORD_REQ    = 0x0015;
    public static final    int IOCTRL_TYPE_SETPASSWORD_RESP = 0x0016;

    public static final    int IOCTRL_TYPE_SET_VIDEO_PARAMETER_REQ = 0x0017;
    public static final    int IOCTRL_TYPE_SET_VIDEO_PARAMETER_RESP = 0x0018;

    public static final    int IOCTRL_TYPE_GET_VIDEO_PARAMETER_REQ = 0x0019;
    public static final    int IOCTRL_TYPE_GET_VIDEO_PARAMETER_RESP = 0x001A;

    public static final    int IOCTRL_TYPE_LISTWIFIAP_REQ                    = 0x001B;
    public static final    int IOCTRL_TYPE_LISTWIFIAP_RESP                    = 0x001C;

    public static final    int IOCTRL_TYPE_SETWIFI_REQ                        = 0x001D;
    public static final    int IOCTRL_TYPE_SETWIFI_RESP                        = 0x001E;

    public static final    int IOCTRL_TYPE_SETMOTIONDETECT_REQ                = 0x001F;
    public static final    int IOCTRL_TYPE_SETMOTIONDETECT_RESP            = 0x0020;

    public static final    int IOCTRL_TYPE_GETMOTIONDETECT_REQ                = 0x0021;
    public static final    int IOCTRL_TYPE_GETMOTIONDETECT_RESP            = 0x0022;

    /**
     * Codes are not declared in numeric order. GETWIFI uses 0x0033 and 0x0034, the admin password
     * pairs after it use 0x002F to 0x0032, and the storage and email codes 0x0027 to 0x002E appear
     * later still. Find a value by searching, not by its position.
     */
    public static final    int IOCTRL_TYPE_GETWIFI_REQ                        = 0x0033;
    public static final    int IOCTRL_TYPE_GETWIFI_RESP                        = 0x0034;

    public static final    int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_REQ        = 0x002F;   
    public static final    int IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP        = 0x0030;

    public static final    int IOCTRL_TYPE_SET_ADMIN_PASSWORD_REQ        = 0x0031;                
    public static final    int IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP        = 0x0032;

    /**
     * PUSH_CamIndex is 0x0000, below the lowest command code 0x0001, and has the same value as
     * SIO_TYPE_UNKN in the packet type group.
     */
    public static final    int IOCTRL_TYPE_PUSH_CamIndex = 0x0000;
    public static final    int IOCTRL_TYPE_PUSH_APP_UTC_TIME        = 0x0035;

    public static final    int IOCTRL_TYPE_SET_TIMEZONE_REQ        = 0x0036;        
    public static final    int IOCTRL_TYPE_SET_TIMEZONE_RESP        = 0x0037;

    public static final int IOCTRL_TYPE_GET_TIMEZONE_REQ    = 0x0038;
    public static final    int IOCTRL_TYPE_GET_TIMEZONE_RESP    = 0x0039;

    public static final int IOCTRL_TYPE_FORMATEXTSTORAGE_REQ     = 0x0027;
    public static final int IOCTRL_TYPE_FORMATEXTSTORAGE_RESP         = 0x0028;

    public static final int IOCTRL_TYPE_MANU_REC_START         = 0x0029;
    public static final int IOCTRL_TYPE_MANU_REC_STOP         = 0x002A;

    public static final int IOCTRL_TYPE_SET_EMAIL_REQ         = 0x002B;
    public static final int IOCTRL_TYPE_SET_EMAIL_RESP         = 0x002C;

    public static final int IOCTRL_TYPE_GET_EMAIL_REQ        = 0x002D;
    public static final int IOCTRL_TYPE_GET_EMAIL_RESP         = 0x002E;

    /* GM camera video SET/GET */
    public static final    int IOCTRL_TYPE_SET_VIDEO_CONTRAST_REQ    = 0x0086;
    public static final    int IOCTRL_TYPE_SET_VIDEO_CONTRAST_RESP    = 0x0087;

    public static final    int IOCTRL_TYPE_GET_VIDEO_CONTRAST_REQ    = 0x0084;
    public static final    int IOCTRL_TYPE_GET_VIDEO_CONTRAST_RESP    = 0x0085;

    public static final    int IOCTRL_TYPE_SET_VIDEO_BRIGHTNESS_REQ    = 0x0082;
    public static final    int IOCTRL_TYPE_SET_VIDEO_BRIGHTNESS_RESP    = 0x0083;

    public static final    int IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_REQ    = 0x0080;
    public static final    int IOCTRL_TYPE_GET_VIDEO_BRIGHTNESS_RESP    = 0x0081;

    /* GM camera md buf. SET/GET */
    public static final    int IOCTRL_TYPE_SET_MOTION_SENSITIVITY_REQ    = 0x004B;

    /**
     * The sensitivity getter pair is 0x004D and 0x004E, and the setter request 0x004B sits two
     * below the getter request.
     */
    public static final    int IOCTRL_TYPE_GET_MOTION_SENSITIVITY_REQ    = 0x004D;
    public static final    int IOCTRL_TYPE_GET_MOTION_SENSITIVITY_RESP    = 0x004E;

    /**
     * Auto-delete and detection-mode codes span 0x0040 to 0x0044, with the SET pair 0x0041/0x0042
     * directly before the GET pair 0x0043/0x0044.
     */
    public static final int IOCTRL_TYPE_AUTO_DEL_REC_ON_OFF_REQ = 0x0040;
    public static final int IOCTRL_TYPE_SETDETECTMODE_REQ =    0x0041;
    public static final int IOCTRL_TYPE_SETDETECTMODE_RESP =    0x0042;                 

    public static final int IOCTRL_TYPE_GETDETECTMODE_REQ =    0x0043;
    public static final int IOCTRL_TYPE_GETDETECTMODE_RESP =    0x0044;

    /**
     * Firmware image codes use 0x0055 to 0x0057: a status request and its response, then the image
     * request, which has no response code.
     */
    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_STATUS_REQ    = 0x0055;
    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_STATUS_RESP    = 0x0056;

    public static final int IOCTRL_TYPE_SEND_FIRMWARE_IMAGE_REQ     = 0x0057;
    
    /* upgrading firmware */
    public static final int    IOCTRL_TYPE_UPGRADE_FIRMWARE_REQ    = 0x006E;
    /**
     * The upgrade request 0x006E and its response 0x006F sit just above the remove codes 0x006A to
     * 0x006D.
     */
    public static final int    IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP     = 0x006F;
	
	//ip命令
	public static final int IOCTRL_TYPE_SET_ONET_DEVINFO_REQ            = 0x0066;
    public static final int IOCTRL_TYPE_SET_ONET_DEVINFO_RESP           = 0x0067;
    
    public static final int IOCTRL_TYPE_SET_ONET_STATUS_REQ             = 0x0068;
    public static final int IOCTRL_TYPE_SET_ONET_STATUS_RESP            = 0x0069;
    
    public static final int IOCTRL_TYPE_GET_ONET_DEVINFO_REQ            = 0x0064;
    public static final int IOCTRL_TYPE_GET_ONET_DEVINFO_RESP           = 0x0065;

    /**
     * The list removal pair is 0x006A/0x006B and the single-event removal pair is 0x006C/0x006D.
     */
    public static final int IOCTRL_TYPE_REMOVE_EVENTLIST_REQ            = 0x006A;
    public static final int IOCTRL_TYPE_REMOVE_EVENTLIST_RESP           = 0x006B;

    public static final int IOCTRL_TYPE_REMOVE_EVENT_REQ                = 0x006C;
    public static final int IOCTRL_TYPE_REMOVE_EVENT_RESP               = 0x006D;

    /**
     * Playback actions are 0x00 to 0x04 and download actions are 0x0f to 0x14, with
     * DOWNLOAD_UPDATE_STATE at 0x0f just below DOWNLOAD_START 0x10.
     */
    public static final int IOCTRL_RECORD_PLAY_START    = 0x00;
    public static final int IOCTRL_RECORD_PLAY_PAUSE    = 0x01;
    public static final int IOCTRL_RECORD_PLAY_RESUME   = 0x02;
    public static final int IOCTRL_RECORD_PLAY_STOP     = 0x03;
    public static final int IOCTRL_RECORD_PLAY_END     = 0x04;
    public static final int IOCTRL_RECORD_DOWNLOAD_UPDATE_STATE = 0x0f;
    public static final int IOCTRL_RECORD_DOWNLOAD_START = 0x10;
    public static final int IOCTRL_RECORD_DOWNLOAD_PAUSE = 0x11;
    public static final int IOCTRL_RECORD_DOWNLOAD_RESUME = 0x12;
    public static final int IOCTRL_RECORD_DOWNLOAD_CANCEL = 0x13;
    public static final int IOCTRL_RECORD_DOWNLOAD_END    = 0x14;

    /**
     * Result codes sit at the top of the byte range: 0xf0, 0xf1 and 0xff. All lie above every
     * action code, so among these constants a value of 0xf0 or more is an error result. As ints
     * they are the positive values 240 to 255. A Java byte with the same bits reads as -16 to -1,
     * so it must be masked with 0xff before it is compared with these constants.
     */
    public static final int IOCTRL_RECORD_PLAY_SD_BUSY = 0xf1;
    public static final int IOCTRL_RECORD_PLAY_VOID_FILE = 0xf0;
    public static final int IOCTRL_RECORD_PLAY_UNKNOW_ERROR = 0xff;

}
