/*
 * Reads a day/night flag byte and a raw brightness byte. It maps the raw byte to a 0-4 level
 * through a fixed five-entry table, and maps a level back to its raw value.
 */
package com.p2p.extend;

public class Ex_IOCTRLGetVideoBrightnessResp {

	public static final int LEN_HEAD = 8;

	short is_night = 0;		//0: Day 1:Night
	int value = 0;
	int mBrightnessArray[] = {0x3f,0x42,0x45,0x48,0x4B};
	private void reset() {
		is_night = 0;
		value = 0;
	}

	public void setData(final byte[] byts, int beginPos) {
		if (null == byts) {
			reset();
			return;
		}

		if (byts.length < LEN_HEAD) {
			reset();
			return;
		}

		int nPos = beginPos;
		
		is_night = (short) (0xFF & byts[nPos]);
		nPos += 1;
		
		value = 0xFF & byts[nPos];
	}

	public boolean isNight() {
		return (is_night == 0x01);
	}

	/**
	 * Returns the index of the matching table entry, so 0x48 gives 3. A value not in the table
	 * gives 0.
	 */
	public int getBrightnessValue() {
		int mBrightnessValue = 0;
		for(int i =0;i<mBrightnessArray.length;i++){
			if(mBrightnessArray[i] == value){
				mBrightnessValue =  i;
			}
		}
		return mBrightnessValue;
	}
	/**
	 * index must be 0-4, or the array access throws.
	 */
	public int getBrightnessArrayValue(int index){
		return mBrightnessArray[index];
	}
}
