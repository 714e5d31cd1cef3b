/*
 * Helpers for the reader's serial link: line-feed settings, hex dumps, buffer clearing, and the
 * frame helpers ApprMain uses on what the reader sends (STX, LEN(2), ..., ETX, LRC).
 */
package com.zallezo.vpos.ftd;

import com.zallezo.vpos.common.DefindHeader;

public class FTDriverUtil {

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	public static int mReadLinefeedCode = 1;
	public static int mWriteLinefeedCode = 1;

	public static String byteArrayToHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static void Dmemset(byte[] data) {
		if (data != null) {
			java.util.Arrays.fill(data, (byte) 0);
		}
	}

	public static char getSerialDataToChar(byte[] data) {
		return (char) (data[0] & 0xFF);
	}

	// 프레임 전체 길이: LEN(STX, LEN 2바이트 다음부터 ETX까지) + STX, LEN 2바이트, LRC
	public static int parsePacketCheckLen(byte[] packet) {
		return (((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF)) + 4;
	}

	public static int parsePacket(byte[] packet, byte[] out) {
		int len = Math.min(out.length, packet.length);
		System.arraycopy(packet, 0, out, 0, len);
		return len;
	}

	// 리더기 응답 코드 설명
	public static String getError(String code) {
		switch (code) {
			case "00": return "정상";
			case "06": return DefindHeader.rtnERRMsg_5003;
			case "08": return DefindHeader.rtnERRMsg_5004;
			case "09": return DefindHeader.rtnERRMsg_5005;
			case "14": return DefindHeader.rtnERRMsg_5007;
			default: return DefindHeader.rtnERRMsg_5015;
		}
	}

	// STX와 ETX 사이의 바이트
	public static byte[] CutPacketStxtoETX(byte[] packet) {
		int start = 0;
		while (start < packet.length && packet[start] != STX) {
			start++;
		}
		int end = start + 1;
		while (end < packet.length && packet[end] != ETX) {
			end++;
		}
		byte[] body = new byte[Math.max(0, end - start - 1)];
		System.arraycopy(packet, Math.min(start + 1, packet.length), body, 0, body.length);
		return body;
	}
}
