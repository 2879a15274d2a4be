package com.p2p.pppp_api;

// Stand-in for the PPPP peer-to-peer library (shell; its issue makes it a real transport).
public class PPPP_APIs {
	public static int ms_verAPI = 0;

	public static int PPPP_Initialize(byte[] initString) { return 0; }
	public static int PPPP_DeInitialize() { return 0; }
	public static int PPPP_Connect(String did, byte bEnableLanSearch, int udpPort) { return -3; }
	public static int PPPP_Connect_Break() { return 0; }
	public static int PPPP_Check(int session, st_PPPP_Session info) { return -11; }
	public static int PPPP_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) { return -11; }
	public static int PPPP_Read(int session, byte channel, byte[] data, int[] size, int timeoutMs) { return -11; }
	public static int PPPP_Write(int session, byte channel, byte[] data, int size) { return -11; }
	public static int PPPP_Close(int session) { return 0; }
	public static int PPPP_ForceClose(int session) { return 0; }
}
