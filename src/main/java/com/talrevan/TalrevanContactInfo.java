/*
 * Wraps one native contact record through a long pointer, and every getter and setter forwards
 * that pointer to a matching native function. Wrappers built from an existing pointer only borrow
 * it. The no-argument constructor allocates a new native record and marks it owned, so finalize
 * frees only records this wrapper created. TalrevanClient passes nativePtr to its add and update
 * calls. Methods are synchronized per object, so calls on one wrapper are serialized.
 */
package com.talrevan;

public class TalrevanContactInfo {
	/**
	 * Final, so a wrapper stays bound to one native record for its whole life.
	 */
	protected final long nativePtr;
	/**
	 * True only for records allocated by the no-argument constructor; it decides whether finalize
	 * releases native memory.
	 */
	boolean ownPtr = false;

	/**
	 * Borrows a pointer created elsewhere and never frees it, so whoever created that record stays
	 * responsible for it.
	 */
	protected TalrevanContactInfo(long ptr) {
		nativePtr = ptr;
		ownPtr = false;
	}

	/**
	 * Passes 0 to the native allocator to get a fresh record, then claims ownership of it.
	 */
	protected TalrevanContactInfo() {
		nativePtr = NewContactInfoNative(0);
		ownPtr = true;
	}

	@Override
	protected void finalize() {
		if (ownPtr) {
			DeleteContactInfoNative(nativePtr);
		}
	}

	/**
	 * Compares the two native records. A null argument throws NullPointerException when its
	 * nativePtr is read.
	 */
	public synchronized boolean IsContactInfoEquals(TalrevanContactInfo otherContactInfo) {
		return IsContactInfoEqualsNative(nativePtr, otherContactInfo.nativePtr);
	}

	public synchronized String GetDisplayName(boolean showFullName) {
		return GetDisplayNameNative(nativePtr, showFullName);
	}

	public synchronized boolean HasPhoneNumber() {
		return HasPhoneNumberNative(nativePtr);
	}

	public synchronized boolean HasEmail() {
		return HasEmailNative(nativePtr);
	}

	public synchronized String GetNickname() {
		return GetNicknameNative(nativePtr);
	}

	public synchronized void SetNickname(String nickname) {
		SetNicknameNative(nativePtr, nickname);
	}

	public synchronized String GetFirstname() {
		return GetFirstnameNative(nativePtr);
	}

	public synchronized void SetFirstname(String firstname) {
		SetFirstnameNative(nativePtr, firstname);
	}

	public synchronized String GetLastname() {
		return GetLastnameNative(nativePtr);
	}

	public synchronized void SetLastname(String lastname) {
		SetLastnameNative(nativePtr, lastname);
	}

	public synchronized String GetPersonalEmail() {
		return GetPersonalEmailNative(nativePtr);
	}

	public synchronized void SetPersonalEmail(String personalEmail) {
		SetPersonalEmailNative(nativePtr, personalEmail);
	}

	public synchronized String GetOtherEmail() {
		return GetOtherEmailNative(nativePtr);
	}

	public synchronized void SetOtherEmail(String otherEmail) {
		SetOtherEmailNative(nativePtr, otherEmail);
	}

	public synchronized String GetWorkEmail() {
		return GetWorkEmailNative(nativePtr);
	}

	public synchronized void SetWorkEmail(String workEmail) {
		SetWorkEmailNative(nativePtr, workEmail);
	}

	public synchronized String GetHomeNumber() {
		return GetHomeNumberNative(nativePtr);
	}

	public synchronized void SetHomeNumber(String homeNumber) {
		SetHomeNumberNative(nativePtr, homeNumber);
	}

	public synchronized String GetWorkNumber() {
		return GetWorkNumberNative(nativePtr);
	}

	public synchronized void SetWorkNumber(String workNumber) {
		SetWorkNumberNative(nativePtr, workNumber);
	}

	public synchronized String GetMobileNumber() {
		return GetMobileNumberNative(nativePtr);
	}

	public synchronized void SetMobileNumber(String mobileNumber) {
		SetMobileNumberNative(nativePtr, mobileNumber);
	}

	public synchronized String GetContactInfoID() {
		return GetContactInfoIDNative(nativePtr);
	}

	public synchronized void SetContactInfoID(String contactInfoID) {
		SetContactInfoIDNative(nativePtr, contactInfoID);
	}

	public synchronized String GetJabberID() {
		return GetJabberIDNative(nativePtr);
	}

	public synchronized void SetJabberID(String jabberID) {
		SetJabberIDNative(nativePtr, jabberID);
	}

	/**
	 * The only call site, the owning constructor, passes 0.
	 */
	private native long NewContactInfoNative(long contactInfo);

	private native void DeleteContactInfoNative(long nativePtr);

	private native boolean IsContactInfoEqualsNative(long nativePtr, long otherNativePtr);

	private native String GetDisplayNameNative(long nativePtr, boolean showFullName);

	private native boolean HasPhoneNumberNative(long nativePtr);

	private native boolean HasEmailNative(long nativePtr);

	private native String GetNicknameNative(long nativePtr);

	private native void SetNicknameNative(long nativePtr, String nickname);

	private native String GetFirstnameNative(long nativePtr);

	private native void SetFirstnameNative(long nativePtr, String firstname);

	private native String GetLastnameNative(long nativePtr);

	private native void SetLastnameNative(long nativePtr, String lastname);

	private native String GetPersonalEmailNative(long nativePtr);

	private native void SetPersonalEmailNative(long nativePtr, String personalEmail);

	private native String GetOtherEmailNative(long nativePtr);

	private native void SetOtherEmailNative(long nativePtr, String otherEmail);

	private native String GetWorkEmailNative(long nativePtr);

	private native void SetWorkEmailNative(long nativePtr, String workEmail);

	private native String GetHomeNumberNative(long nativePtr);

	private native void SetHomeNumberNative(long nativePtr, String homeNumber);

	private native String GetWorkNumberNative(long nativePtr);

	private native void SetWorkNumberNative(long nativePtr, String workNumber);

	private native String GetMobileNumberNative(long nativePtr);

	private native void SetMobileNumberNative(long nativePtr, String mobileNumber);

	private native String GetContactInfoIDNative(long nativePtr);

	private native void SetContactInfoIDNative(long nativePtr, String contactInfoID);

	private native String GetJabberIDNative(long nativePtr);

	private native void SetJabberIDNative(long nativePtr, String jabberID);
}
