package com.talrevan;

/**
 * Java handle to a native roster entry. Every accessor passes nativePtr to native code; the
 * record belongs to the native roster, so this wrapper never frees it.
 */
public class TalrevanRosterItem {
	protected final long nativePtr;

	protected TalrevanRosterItem(long ptr) {
		nativePtr = ptr;
	}

	public synchronized String GetJabberID() {
		return GetJabberIDNative(nativePtr);
	}

	public synchronized String GetDisplayName(boolean showFullName) {
		return GetDisplayNameNative(nativePtr, showFullName);
	}

	public synchronized int GetPresence() {
		return GetPresenceNative(nativePtr);
	}

	public synchronized String GetStatusMessage() {
		return GetStatusMessageNative(nativePtr);
	}

	private native String GetJabberIDNative(long nativePtr);

	private native String GetDisplayNameNative(long nativePtr, boolean showFullName);

	private native int GetPresenceNative(long nativePtr);

	private native String GetStatusMessageNative(long nativePtr);
}
