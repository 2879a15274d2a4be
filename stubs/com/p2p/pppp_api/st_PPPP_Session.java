package com.p2p.pppp_api;

// Stand-in for the PPPP library's session information (shell).
public class st_PPPP_Session {
	int mode;

	public int getMode() { return mode; }
}
