/*
 * Finds devices on the local network by broadcasting one UDP probe on port 7200 and reading
 * replies on the same socket until the receive loop ends. Each reply with the expected header
 * becomes a SearchLAN_Result holding its device ID and sender IP.
 */
package com.p2p.pppp_api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SearchDID
{
	public static int i_lan_search_number = 0;	
	/**
	 * pNum[0] is both input and output: results are stored from that index on, and it grows by one
	 * per device. With sec=3 there are up to 31 rounds. Unused slots of the 20-entry array stay
	 * null.
	 */
	public static SearchLAN_Result[] searchLAN(int[] pNum, int sec)
	{
		byte[] searchDID_Command = new byte[32];
		searchDID_Command[0] = 'W';
		searchDID_Command[1] = 'A';
		searchDID_Command[2] = 'I';
		searchDID_Command[3] = '0';
		
		searchDID_Command[5] = ' ';
		
		searchDID_Command[24] = (byte) 0xA8;
		searchDID_Command[25] = (byte) 0x9e;
		searchDID_Command[26] = (byte) 0xb6;
		searchDID_Command[27] = (byte) 0xcf;
		SearchLAN_Result[] mArrayDID = new SearchLAN_Result[20];
		DatagramSocket ds = null;
		
		int SendSocketsPrt = 7200;
		int RevSocketsPrt = 7200;
		// maximum number of receive rounds
		int TIMEOUT = sec*10;
		
		// 接收的字节大小，客户端发送的数据不能超过大小
		byte[] receiveData = new byte[124];
		System.out.println("SearchDID open socket UDP 7200....");
		// If binding fails, ds stays null and an empty array is returned.
		try {
			if (ds == null) {
				ds = new DatagramSocket(SendSocketsPrt);
			}
			ds.setSoTimeout(500);
		} catch (SocketException e) {
			System.out.println("open socket UDP 7200 fail msg:"+e.getMessage());
			e.printStackTrace();
			if (ds == null) {
				return mArrayDID;
			}
		}
		System.out.println("SearchDID sendSearch DID Command");
		try {
			// The whs.lan.broadcast system property can replace the default broadcast address.
			InetAddress inetAddress = InetAddress.getByName(System.getProperty("whs.lan.broadcast", "255.255.255.255"));
			DatagramPacket dp = new DatagramPacket(searchDID_Command,
					searchDID_Command.length, inetAddress, RevSocketsPrt);

			ds.setBroadcast(true);
			
			ds.send(dp);
					
			String mHead,mDID,mModelName;
			
			int recvCount = 0;
			while (recvCount <= TIMEOUT) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dp = new DatagramPacket(receiveData, receiveData.length);
				dp.setLength(receiveData.length);
				// Each receive waits at most 500 ms. A timeout throws into the IOException
				// handler, which is how the search usually ends.
				ds.receive(dp);

				String packetIpAddress= dp.getAddress().toString();
				packetIpAddress = packetIpAddress.substring(1, packetIpAddress.length());
				int port = dp.getPort();
				System.out.println("IPAddress: "+packetIpAddress+" Port: "+port);
				
				// A reply has its header at bytes 0..3, a 17-byte ID at 16 and a model name at 48.
				// Anything not headed WAI1, such as the probe looping back, only uses up a round.
				mHead =  new String(receiveData, 0, 4,"UTF-8");
				mDID =   new String(receiveData, 16, 17,"UTF-8");
				mModelName =   new String(receiveData, 48, 16,"UTF-8");
				if(mHead.equals("WAI1") && pNum[0] < mArrayDID.length)
				{
					mArrayDID[pNum[0]] = new SearchLAN_Result(mDID.getBytes(), packetIpAddress);
					System.out.println("searchLanDID nNum="+pNum[0]+" dev_id="+mDID+ " model name="+mModelName);
					pNum[0]++;
					i_lan_search_number = pNum[0];
					
				}
				recvCount++;
			}
			
			ds.close();
		} catch (IOException e) {
			// a receive timeout also ends the search here
			e.printStackTrace();
			System.out.println("SearchDID SocketException msg:"+e.getMessage());
			ds.close();
		}
		System.out.println("SearchDID searchLanDID exit....");
		return mArrayDID;
	}
}
