/*
 * isRooting tests each fixed su or Superuser path for existence, keeps the paths it finds as one
 * comma-separated message and returns true if any exists. GetCheckResultMessage returns that
 * message, which is empty before the first check.
 */
package com.zallezo.vpos.common;

import java.io.File;

// 루팅 여부 확인: su 바이너리 또는 Superuser.apk 존재 여부
public class CheckRooting {

	private static final String[] ROOT_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk" };

	private String mResultMessage = "";

	public boolean isRooting() {
		StringBuilder found = new StringBuilder();
		for (String path : ROOT_PATHS) {
			if (new File(path).exists()) {
				found.append(found.length() > 0 ? ", " : "").append(path);
			}
		}
		mResultMessage = found.toString();
		return found.length() > 0;
	}

	public String GetCheckResultMessage() {
		return mResultMessage;
	}
}
