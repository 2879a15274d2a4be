/*
 * Callback for raw control payload bytes tagged with an int type and a source object.
 */
package com.velvalia.app02hd;

public interface IRecvIOCtrlListener {
	public abstract void onRecvIOCtrlData(int type, Object dev, byte[] data);
}
