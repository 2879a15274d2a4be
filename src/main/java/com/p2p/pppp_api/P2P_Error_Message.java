/*
 * Maps a numeric status code from the P2P layer to its constant name for messages and logs; only 0
 * and -2 through -12 are known.
 */
package com.p2p.pppp_api;

public class P2P_Error_Message
{
	public static String getErrorMsgFromErrorCode(int nError)
	{
		String strMsg = null;
		switch(nError)
		{
			case 0:		strMsg = "SUCCESSFUL"; break;
			case -2:	strMsg = "ALREADY_INITIALIZED"; break;	
			case -3:	strMsg = "TIME_OUT"; break;
			case -4:	strMsg = "INVALID_ID"; break;
			case -5:	strMsg = "INVALID_PARAMETER"; break;
			case -6:	strMsg = "DEVICE_NOT_ONLINE"; break;
				
			case -7:	strMsg = "FAIL_TO_RESOLVE_NAME"; break;
			case -8:	strMsg = "INVALID_PREFIX"; break;
			case -9:	strMsg = "ID_OUT_OF_DATE"; break;
			case -10:	strMsg = "NO_RELAY_SERVER_AVAILABLE"; break;
			case -11:	strMsg = "INVALID_SESSION_HANDLE"; break;	
			case -12:	strMsg = "SESSION_CLOSED_REMOTE"; break;	
		}
		// Any other code, such as -1 or a positive value, yields null, so callers must check the
		// result.
		return strMsg;
	}
}
