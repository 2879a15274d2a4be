/*
 * Reads five unsigned bytes: camera index, bit field, quality, orientation and environment. The
 * getters clamp orientation and environment and store the clamped value back in the field.
 */
package com.p2p.extend;

public class Ex_IOCTRLGetVideoParameterResp {
	public static final int LEN_HEAD = 8;
	
	short cam_index;
	short bit_field;
	short quality;
	short orientation;	//0-3
	short environment;	//0-1

	private void reset() {
		cam_index = 0;
		bit_field = 0;
		quality = 0;
		orientation = 0;
		environment = 0;
	}
	
	public Ex_IOCTRLGetVideoParameterResp() {
	}
	
	public void setData(final byte[] byts, int beginPos) {
		if(null == byts) {
			reset();
			return;
		}
		
		if(byts.length < LEN_HEAD) {
			reset();
			return;
		}
	
		int nPos = beginPos;
		cam_index = (short)(0xFF&byts[nPos]);
		nPos += 1;
		
		bit_field = (short)(0xFF&byts[nPos]);
		nPos += 1;
		
		quality = (short)(0xFF&byts[nPos]);
		nPos += 1;
		
		orientation = (short)(0xFF&byts[nPos]);
		nPos += 1;
		
		environment = (short)(0xFF&byts[nPos]);
	}
	
	public int getQuality() {
		return quality;
	}
	public int getOrientation() {
		// Since setData stores 0-255, only the upper check can apply: 7 becomes 0 and stays 0 in
		// the field.
		if(orientation < 0 || orientation>3){
			orientation = 0;
		}
		return orientation;
	}
	public int getEnvironment() {
		// Values above 1 are clamped to 1, so 5 becomes 1.
		if(environment < 0){
			environment = 0;
		}
		else if(environment > 1){
			environment = 1;
		}
		return environment;
	}
}
