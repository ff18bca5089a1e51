package com.talrevan;

/**
 * Java handle to a native vCard record. GetFileName names the file that holds the avatar
 * image; the file may not exist when no picture is set.
 */
public class TalrevanVCardData {
	protected final long nativePtr;

	protected TalrevanVCardData(long ptr) {
		nativePtr = ptr;
	}

	public synchronized String GetFileName() {
		return GetFileNameNative(nativePtr);
	}

	private native String GetFileNameNative(long nativePtr);
}
