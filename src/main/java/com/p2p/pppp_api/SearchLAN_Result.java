/*
 * Holds one LAN search hit as raw device ID bytes and an IP string, and returns both as strings
 * that are empty rather than null.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result {
	byte[] dev_id = null;
	String ipaddress = null;
	
	public SearchLAN_Result()
	{
		
	}
	public SearchLAN_Result(byte[] did)
	{
		dev_id = did;
	}
	public SearchLAN_Result(byte[] did, String ip)
	{
		dev_id = did;
		ipaddress = ip;
	}

	/**
	 * Stops at the first zero byte, so padding after a fixed-width ID is dropped. An array with no
	 * zero byte is used whole.
	 */
	private String bytesToString(byte[] bytes)
	{
		int iLen = 0;
		
		for(iLen = 0; iLen < bytes.length; iLen++)
		{
			if(bytes[iLen] == '\0')
			{
				break;
			}
		}
		String str = "";
		if(iLen == 0)
			str = "";
		else
			str = new String(bytes, 0, iLen);
		
		return str;
	}
	
	public String getDevId()
	{
		String str = "";
		if(dev_id == null)
			str = "";
		else
			str = bytesToString(dev_id);
		
		return str;
	}
	
	
	public String getIPAddr()
	{
		String str = "";
		if(ipaddress == null)
			str = "";
		else
			str = ipaddress;
		
		return str;
	}
}
