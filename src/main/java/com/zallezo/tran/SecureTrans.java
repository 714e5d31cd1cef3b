/*
 * Sends a request over a new TCP socket with a 10 second read timeout and gathers the reply into
 * RespBuf for get_RespData. D_Trans reads one byte before sending, then collects ETX-terminated
 * frames, answering each with 0x06 until a frame marked 'E' arrives, and stops at once on NAK.
 * Trans reads a reply whose total length is in its header and rewrites segments between bytes 14
 * and 15 from Latin letters into Hangul syllables through engToKor and its lookup helpers.
 */
package com.zallezo.tran;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class SecureTrans {

	/**
	 * Replaced on every call, so it holds only the latest response.
	 */
	byte	[]RespBuf ;
	
	public byte [] get_RespData() {
		return RespBuf;
	}
	public int D_Trans(String server, int port, int size,
			byte[] buf) throws Exception {

		InetAddress sIp = InetAddress.getByName(server);
		Socket socket = new Socket(sIp, port);
	
		socket.setSoTimeout(10 * 1000); // 10초 뒤에 타임아웃 남
		
		BufferedInputStream bufinputstream = new BufferedInputStream(new DataInputStream(socket.getInputStream())); //읽기
		
		BufferedOutputStream outputstream = new BufferedOutputStream(new DataOutputStream(socket.getOutputStream()));   

		bufinputstream.read(); // 첫 바이트는 읽고 버림
		outputstream.write(buf,0,size);   // 전문 데이터 보내기 
		outputstream.flush();
		
		RespBuf = new byte[1000];
		
		byte[] temp = new byte [1000 + 1];
		int enq_id = 0;
		int loop, total = 0;
		
		for(loop=0; loop< 1000;loop++) {
			temp[loop] = (byte)bufinputstream.read(); 
			// '\3' is ETX (0x03); '\25' on the next line is octal for 0x15 (NAK), and on NAK only
			// that byte is stored and the number of bytes read before it is returned.
			if(temp[loop] == '\3'   )  break;
			else if(temp[loop] == '\25')  {RespBuf [0]  = temp[loop]; 
					return loop;
			}
		}
		if (loop >= 1000)
			throw new IOException("ETX not received");
		
		// One byte after ETX is read; loop becomes ETX index + 2, so copying loop-1 bytes keeps
		// everything through ETX and drops that byte. Example: ETX at index 9 gives loop 11 and
		// copies 10 bytes.
		temp[++loop] = (byte)bufinputstream.read();
		loop++;
		
		if (total + loop - 1 > RespBuf.length)
			throw new IOException("response too long");
		System.arraycopy(temp, 0, RespBuf, 0, loop-1);
		total += loop-1;
		
		// 'E' 프레임을 받을 때까지 ACK 를 보내고 계속 수신
		for(enq_id=1;enq_id<20;) {
			
			// Each frame is acknowledged with 0x06 before the next is read. enq_id changes only
			// when the byte two before ETX is 'E'; the value 30 lets that frame still be stored,
			// then ends the loop.
			outputstream.write(6);
			outputstream.flush();
			
			for(loop=0; loop< 1000;loop++) {
				temp[loop] = (byte)bufinputstream.read(); 
				if(temp[loop] == '\3'   )  break;
			}
			if (loop >= 1000)
				throw new IOException("ETX not received");
			if( loop >= 2 && temp[loop-2] == 'E')
				enq_id = 30;
			
			temp[++loop] = (byte)bufinputstream.read();
			loop++;
			
			if (total + loop - 1 > RespBuf.length)
				throw new IOException("response too long");
			System.arraycopy(temp, 0, RespBuf, total, loop-1);
			total += loop-1;
	
		}
		
		outputstream.close();
		bufinputstream.close();
		
		socket.close();
		
		return total;
	}

	public int Trans(String server, int port, int size,
			byte[] buf) throws Exception {


		InetAddress sIp = InetAddress.getByName(server);
		byte[] temp = new byte[2048];
		
		Socket socket = new Socket(sIp, port);
		
		socket.setSoTimeout(10 * 1000); // 10초 뒤에 타임아웃 남
		
		BufferedInputStream bufinputstream = new BufferedInputStream(new DataInputStream(socket.getInputStream())); //읽기
		
		BufferedOutputStream outputstream = new BufferedOutputStream(new DataOutputStream(socket.getOutputStream()));   

		outputstream.write(buf,0,size);   // 전문 데이터 보내기 
		outputstream.flush();
		
		// 응답이 여러 번에 나뉘어 와도 요청한 길이를 모두 읽음
		DataInputStream datainputstream = new DataInputStream(bufinputstream);
		// Header bytes 3 to 6 give the whole message length, header included, as ASCII digits;
		// anything else makes parseInt throw NumberFormatException.
		datainputstream.readFully(temp,0,7);
		
		byte[] temp1 = new byte [4];
		System.arraycopy(temp, 3, temp1,0, 4);
		
		int len = Integer.parseInt(new String(temp1));
		if (len < 7)
			throw new IOException("invalid response length");
		
		byte[] tDATA = new byte[len];
		
		System.arraycopy(temp, 0, tDATA,0, 7);
		
		datainputstream.readFully(tDATA,7,len-7);
		
		RespBuf = new byte[len];
		
		int regi = 0;
		
		temp = new byte [len];
		
		for(int a =0; a < len; a++){
			// Byte 14 opens and byte 15 closes a segment to convert; neither marker is copied,
			// since the loop's own a++ steps past the 15.
			if(tDATA[a] == 14) {
				String temp2 ;
				a++; int cut =0;
				
				while(a < len && tDATA[a]!= 15){
					temp[cut++] = tDATA[a];
					a++;
				}
				temp2 = engToKor( new String(temp), cut );
				
				temp = new byte [len];
				// getBytes uses the platform default charset, so converted text can outgrow its
				// source; RespBuf is then enlarged to fit it plus the bytes still unscanned.
				byte[] korBytes = temp2.getBytes();
				if (regi + korBytes.length > RespBuf.length)
					RespBuf = Arrays.copyOf(RespBuf, regi + korBytes.length + Math.max(0, len - a));
				System.arraycopy(korBytes, 0, RespBuf, regi , korBytes.length);
				regi += korBytes.length;
				
			}else{
				RespBuf[regi++] = tDATA[a];
			}
		}
		
		bufinputstream.close();
		outputstream.close();
		socket.close();
		
		return regi ;
	}
	
	enum CodeType {
		chosung, jungsung, jongsung
	}

	
	/**
	 * Each syllable is 44032 + initial*588 + medial*28 + final, read as one initial letter, a one-
	 * or two-letter medial and an optional one- or two-letter final. Example: "GKS" gives 44032 +
	 * 18*588 + 0 + 4 = 54620, the syllable 한.
	 */
	private String engToKor(String enc, int size) {
		
		final int ANCODE = 44032;
		int fn = 0;

		StringBuffer result = new StringBuffer();

		for (int a = 0; a < size; a++) {

			int UniCode = ANCODE; // 기본코드

			fn = a + 1;
			UniCode += getCode(CodeType.chosung, enc.substring(a, fn));

			// 중성 더블     
			if (getDoubleMedial(fn, enc) != -1) {
				UniCode += getDoubleMedial(fn, enc);
				fn += 2;
			} else { // 중성 한개 체크
				UniCode += getSingleMedial(fn, enc);
				fn += 1;
			}
			
			// 종성 더블 Check
			if (getDoubleFinal(fn, enc) != -1) {
				// A two-letter final followed by a vowel is split: only its first letter is taken
				// and fn stays put, so a = fn plus a++ starts the next syllable at the second
				// letter.
				if (getSingleMedial(fn + 2, enc) != -1) {
					UniCode += getSingleFinal(fn, enc);
				} else {
					UniCode += getDoubleFinal(fn, enc);
					fn += 1;
				}
			} else { // 종성 한개 체크
				if (getSingleMedial(fn + 1, enc) != -1) {
					fn -= 1;
				} else if (getSingleFinal(fn, enc) != -1) {
					UniCode += getSingleFinal(fn, enc);
				}
			}
			result.append((char) UniCode);
			a = fn;
		}
		
		return result.toString();
	}
	/**
	 * Returns the offset for a letter sequence at one position, or -1 if it is not listed:
	 * initials scale by 588 (21 medials times 28 finals), medials by 28, and finals get index + 1
	 * since 0 means no final.
	 */
	private int getCode(CodeType divide, String enc) {

		int lookupCode = -1;
		int index = 0;
		switch (divide) {

		case chosung:
			int num = 28 * 21;
			String Chosung1 = "RrSEeFAQqTtDWwCZXVG";

			index = Chosung1.indexOf(enc);
			if (index != -1)
				lookupCode = (index) * num;
			break;

		case jungsung:
			int num1 = 28;
			String Jungsung[] = { "K", "O", "I", "o", "J", "P", "U", "p", "H",
					"HK", "HO", "HL", "Y", "N", "NJ", "NP", "NL", "B", "M",
					"ML", "L" };

			while (index < Jungsung.length && !Jungsung[index].equals(enc))
				index += 1;

			if (index < Jungsung.length)
				lookupCode = index * num1;
			break;
		case jongsung:
			String Jongsung[] = { "R", "r", "RT", "S", "SW", "SG", "E", "F",
					"FR", "FA", "FQ", "FT", "FX", "FV", "FG", "A", "Q", "QT",
					"T", "t", "D", "W", "C", "Z", "X", "V", "G" };

			while (index < Jongsung.length && !Jongsung[index].equals(enc))
				index += 1;

			if (index < Jongsung.length)
				lookupCode = index + 1;
			break;
		default:
			System.out.println("잘못된 타입 입니다");
		}
		return lookupCode;
	}

	
	/**
	 * This and the other three helpers return -1 when the letters asked for would run past the end
	 * of enc.
	 */
	private int getSingleMedial(int fn, String enc) {
		int Code = -1;

		if (fn + 1 <= enc.length())
			Code = getCode(CodeType.jungsung, enc.substring(fn, fn + 1));

		return Code;
	}

	// 중성, 1개 이상 Check
	private int getDoubleMedial(int fn, String enc) {
		int Code = -1;
		int medialCode = -1;

		if (fn + 2 > enc.length())
			return Code;

		medialCode = getCode(CodeType.jungsung, enc.substring(fn, fn + 2));
		if (medialCode != -1) {
			Code = medialCode;
		}

		return Code;
	}

	// 종성 1개
	private int getSingleFinal(int fn, String enc) {
		int Code = -1;
		if (fn + 1 <= enc.length())
			Code = getCode(CodeType.jongsung, enc.substring(fn, fn + 1));
		return Code;
	}

	// 종성, 2개 이상 Check
	private int getDoubleFinal(int fn, String enc) {
		int Code = -1;
		int finalCode = -1;

		if (fn + 2 > enc.length())
			return Code;

		finalCode = getCode(CodeType.jongsung, enc.substring(fn, fn + 2));
		if (finalCode != -1) {
			Code = finalCode;
		}

		return Code;
	}
}
