/*
 * Field buffers for one AV event; LEN_HEAD matches 8 time bytes + type + status + 2 reserved = 12.
 */
package com.fenbevel.ceres.whs;

public class Ex_AvEvent_t {
	public static final int LEN_HEAD = 12;	// 頭部長度
	byte[] stUTCTime;

	byte eventType;					// 事件型態

	byte status;					// 事件狀態


	byte[] reserved;

	public Ex_AvEvent_t()
	{
		stUTCTime = new byte[8];
		reserved = new byte[2];
	}
}
