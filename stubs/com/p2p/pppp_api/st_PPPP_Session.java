package com.p2p.pppp_api;

/** Stand-in for the PPPP library's session information (PPPP_Check fills it). */
public class st_PPPP_Session {
	int mode;
	String remoteAddress;

	/** 0: a direct (P2P) connection. */
	public int getMode() {
		return mode;
	}
}
