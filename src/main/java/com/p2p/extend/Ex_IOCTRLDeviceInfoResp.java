/*
 * Decodes a device-information reply and turns its raw byte fields into strings and firmware
 * checks. The layout is a 16-byte model, a 16-byte vendor, a 4-byte firmware version, then three
 * little-endian 32-bit values: API version, total and free. setData copies these fields from
 * beginPos. Null input, or fewer than beginPos + LEN_HEAD bytes, makes reset zero everything
 * instead. The getters convert the stored bytes again on each call.
 */
package com.p2p.extend;

import android.util.Log;

import java.util.Arrays;

public class Ex_IOCTRLDeviceInfoResp {
	public static final int LEN_HEAD=56;
	
	byte[] model;				//under 16 bytes
	byte[] vendor;				//under 16 byte
	byte[] fw_version;			//under 4 bytes
	int api_version;
	long total;
	long free;
	
	/**
	 * Stops at the first zero byte, so {'A','B',0,'C'} gives "AB". An array with no zero is
	 * decoded whole, using the platform default charset.
	 */
	public static String bytesToString(byte[] byts) {
		int iLen;
		for(iLen = 0; iLen < byts.length; iLen++) {
			if(byts[iLen] == 0) {
				break;
			}
		}
		
		return (iLen==0?"":new String(byts, 0, iLen));
	}
	
	/**
	 * The array sizes set here are the field widths that setData copies into.
	 */
	public Ex_IOCTRLDeviceInfoResp() {
		model = new byte[16];
		vendor = new byte[16];
		fw_version = new byte[4];
		api_version = 0;
		total = 0;
		free = 0;
		
		reset();
	}
	
	public void setData(final byte[] byts, int beginPos) {
		if(null == byts) {
			reset();
			return;
		}
		
		if(byts.length < beginPos + LEN_HEAD) {
			reset();
			return;
		}
		
		int nPos = beginPos;
		System.arraycopy(byts, nPos, model, 0, model.length);
		nPos += model.length;
		
		System.arraycopy(byts, nPos, vendor, 0, vendor.length);
		nPos += vendor.length;
		
		System.arraycopy(byts, nPos, fw_version, 0, fw_version.length);
		nPos += fw_version.length;
		
		// Little-endian: the byte at nPos is the lowest, so 01 00 00 00 gives 1.
		api_version = (0xFF&byts[nPos+3])<<24
				|(0xFF&byts[nPos+2])<<16
				|(0xFF&byts[nPos+1])<<8
				|(0xFF&byts[nPos+0]);
		nPos += 4;
		
		// The cast makes the top term a long, so the whole expression is a long and values up to
		// 0xFFFFFFFF stay positive instead of wrapping to negative.
		total = (long)(0xFF&byts[nPos+3])<<24
				|(0xFF&byts[nPos+2])<<16
				|(0xFF&byts[nPos+1])<<8
				|(0xFF&byts[nPos+0]);
		nPos += 4;
		
		free = (long)(0xFF&byts[nPos+3])<<24
				|(0xFF&byts[nPos+2])<<16
				|(0xFF&byts[nPos+1])<<8
				|(0xFF&byts[nPos+0]);
	}
	
	public static String fwverToString(byte[] byts) {
		String str = "";
		for(int iLen = byts.length - 1; iLen >= 0; iLen--) {
			int byt = 0xFF&byts[iLen];
			if(iLen >= 1){
			  str += byt;
			  str += ".";
			} else {
			  str += byt;
			}
		}
		
		return str;
	}
	//return is new
	public static boolean FirmwareIsNew(byte[] byts){
	  int firmwareFirstBit = 0;
	 
	  // Only the last byte counts, which fwverToString prints first. An empty array keeps 0 and
	  // returns false.
	  if(byts.length >= 1){
	    firmwareFirstBit = (0xFF&byts[byts.length - 1]);
	    Log.v("firmware version first bit", String.valueOf(firmwareFirstBit));
	  }
	  
	  if(firmwareFirstBit < 1){
	    return false;
	  }else{
	    return true;
	  }
	}
	//1.0.3.7 and later, one byte each part
	public static boolean FirmwareIsSupportMultiHD(byte[] byts){
    int firmwareVersion = 0;
   
    // Only a 4-byte array is assembled, last byte highest, so {7,3,0,1} gives 0x01000307 and
    // passes. Other lengths keep 0 and return false. A leading part of 128 or more makes the int
    // negative and also returns false.
    if(byts.length == 4){
        firmwareVersion = (0xFF&byts[byts.length - 1])<<24|(0xFF&byts[byts.length - 2])<<16|(0xFF&byts[byts.length - 3])<<8|(0xFF&byts[byts.length - 4]) ;
      Log.v("firmware version first bit", String.valueOf(firmwareVersion));
    }
    
    if(firmwareVersion < 0x01000307){
      return false;
    }else{
      return true;
    }
  }
	
	private void reset() {
		Arrays.fill(model, (byte)0);
		Arrays.fill(vendor, (byte)0);
		Arrays.fill(fw_version, (byte)0);
		api_version = 0;
		total = 0;
		free = 0;
	}
	
	public String getModel() {
		return bytesToString(model);
	}	
	public String getVendor() {
		return bytesToString(vendor);
	}
	public String getFWVersion() {
		return fwverToString(fw_version);
	}
	public boolean getIsNewFirmware(){
	  return FirmwareIsNew(fw_version);
	}
	public boolean getIsSupportMultiHD(){
    return FirmwareIsSupportMultiHD(fw_version);
  }
	public int getAPIVersion() {
		return api_version;
	}
	public long getTotal() {
		return total;
	}
	public long getFree() {
		return free;
	}
}
