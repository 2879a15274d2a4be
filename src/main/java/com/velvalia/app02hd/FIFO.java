package com.velvalia.app02hd;

import java.util.LinkedList;

/**
 * Thread-safe first-in first-out queue of frames: the receiving thread adds copies of what it
 * read, the playing thread takes them out in the same order.
 */
public class FIFO {
	private LinkedList<byte[]> mList = new LinkedList<byte[]>();

	/**
	 * Queues a copy of the first nSize bytes of data; the caller may reuse data at once. The
	 * stream IO type is what the caller read the frame under; each FIFO holds one type only.
	 */
	public synchronized void addLast(int nStreamIOType, byte[] data, int nSize) {
		byte[] frame = new byte[nSize];
		// The copy lets the receiver refill its buffer at once. An nSize above data.length throws.
		System.arraycopy(data, 0, frame, 0, nSize);
		mList.addLast(frame);
	}

	/**
	 * Takes the oldest frame out, exactly as long as it was added, or null when empty.
	 */
	public synchronized byte[] removeHead() {
		if (mList.isEmpty()) {
			return null;
		}
		return mList.removeFirst();
	}

	public synchronized void removeAll() {
		mList.clear();
	}

	public synchronized int getNum() {
		// getNum and isEmpty are snapshots; another thread can change the count right after.
		return mList.size();
	}

	public synchronized boolean isEmpty() {
		return mList.isEmpty();
	}
}
