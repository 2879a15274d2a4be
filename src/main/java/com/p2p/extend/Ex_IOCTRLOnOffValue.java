/*
 * Holds five on/off flag bytes, all zero after construction; nothing here sets or reads them.
 */
package com.p2p.extend;

public class Ex_IOCTRLOnOffValue {
	public static final int LEN_HEAD = 8;
	byte bEmailAlert;
	byte bEventNotify;
	byte bManuRecStatus;
	byte bAutoDelRec;
	byte bSoftAP;

	public Ex_IOCTRLOnOffValue() {
		bEmailAlert = 0;
		bEventNotify = 0;
		bManuRecStatus = 0;
		bAutoDelRec = 0;
		bSoftAP = 0;
	}

}
