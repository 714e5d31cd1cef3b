/*
 * Holds one USB device's vendor ID, product ID, bcdDevice, channel count and chip type in
 * package-private, mutable fields.
 */
package com.zallezo.vpos.ftd;

class UsbId {

	int mVid;
	int mPid;
	int mBcdDevice;
	int mNumOfChannels;
	FTDICHIPTYPE mType;

	UsbId(int iVid, int iPid, int iBcdDevice, int iNumOfChannels, FTDICHIPTYPE eType) {
		mVid = iVid;
		mPid = iPid;
		mBcdDevice = iBcdDevice;
		mNumOfChannels = iNumOfChannels;
		mType = eType;
	}
}
