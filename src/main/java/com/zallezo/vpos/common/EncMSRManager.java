/*
 * Builds byte frames for a card reader and for a host, taking card, key and device fields out of
 * the reader's reply frames. Every builder writes into the shared 2048-byte packet buffer from
 * index 0 and returns a trimmed copy of the used prefix. Host messages start with STX, split
 * fields with FS, end with ETX and carry an XOR LRC; most also stamp a four-digit ASCII total
 * length at offsets 3..6. SetTypeOfSR should be called before any parsing builder, because
 * isDongleType decides whether a reader reply's payload starts at offset 9 or 8. packetLen keeps
 * the last host message length for GetLengthOfMakeISpec, and the mark helpers mask card or number
 * strings.
 */
package com.zallezo.vpos.common;

import android.util.Log;

import com.zallezo.vpos.ftd.FTDriverUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Instances keep all working state in fields, above all the one packet buffer, so overlapping
 * calls on the same instance would overwrite each other's bytes; each returned array is a separate
 * copy.
 */
public class EncMSRManager {
    /**
     * Picks the header layout. Dongle frames have three filler bytes after STX instead of two,
     * dongle replies carry their payload from offset 9 instead of 8, and the dongle key-type byte
     * sits at offset 4 instead of 3. It defaults to false until SetTypeOfSR runs.
     */
    private boolean isDongleType;
    /**
     * Gates every Log.d call; while false, no card, key or device field reaches the log.
     */
    private Boolean SHOW_DEBUG=false;
    private String TAG="VPOS-D";
    /**
     * STX opens and ETX closes every frame built here, and FS separates the fields of host
     * messages.
     */
    public static final byte STX = 0x02; // start of text
    public static final byte ETX = 0x03; // end of text
    public static final byte EOT = 0x04; // end of transmission
    public static final byte ACK = 0x06; // acknowledge
    public static final byte NAK = 0x15; // negative acknowledge
    public static final byte FS = 0x1C; // 전문 필드 구분자
    /**
     * Work buffer shared by every builder; each builder overwrites it from index 0, so its
     * 2048-byte capacity bounds the largest message, including variable crypto, EMV and key data.
     */
    public byte packet[] = new byte[2048];
    /**
     * Six-character time of day in HHmmss form, set when the object is constructed and again on
     * each call to setrequestUnqNum.
     */
    private String requestUnqNum;
    /**
     * Total length, including the LRC, of the last message built by a method that updates it;
     * GetLengthOfMakeISpec reads it.
     */
    private int packetLen=0;
    public EncMSRManager() {
        // Gives every new instance a request number taken from the current time.
        setrequestUnqNum();
    }



    /**
     * Formats the current time as yyMMddhhmmss, where hh is the 12-hour clock. At 14:05:09 the
     * hour part is "02", not "14".
     */
    private String getTime(){
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat("yyMMddhhmmss");
        String str = dayTime.format(new Date(time));
        return str;
    }

    /**
     * Uses the 24-hour HH pattern, so 14:05:09 gives "140509". Two calls within the same second
     * produce the same value.
     */
    public void setrequestUnqNum(){
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat("HHmmss");
        requestUnqNum = dayTime.format(new Date(time));
        if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] 전문일련번호: "+requestUnqNum);
    }
    /**
     * Must run before any builder that parses a reader reply; the value is also read by
     * MakeRequestToReader when it lays out its header.
     */
    public void SetTypeOfSR(Boolean isDongle){
        isDongleType = isDongle;
        if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] isDongleType Set"+isDongleType);

    }

    /**
     * Builds a short command frame for the reader: STX, a 2-byte binary length, an extra 0x31 in
     * dongle mode, the command byte, a two-digit ASCII len, the service code, ETX and LRC. Worked
     * example, non-dongle, srvcCode "AB", len 2: ETX lands at index 8, so i=9 and the length is
     * 9-3=6 (command, two digits, two code bytes and ETX). The LRC follows at index 9, giving a
     * 10-byte frame. This method leaves packetLen unchanged.
     */
    public byte[] MakeRequestToReader(byte cmd, int len, String srvcCode){
        int i=0;
        int j=0;
        // Pads values 0..99 to exactly two characters, so 5 becomes "05", to fill the two-byte
        // field.
        String length = String.format("%02d",len);

        packet[i++] = STX;

        // 자리 채움 바이트, [1..2]는 아래에서 길이로 덮어씀
        if(isDongleType){
            packet[i++] = 0x30;packet[i++] = 0x30;packet[i++] = 0x31;
        }else{
            packet[i++] = 0x30;packet[i++] = 0x30;
        }

        packet[i++] = cmd; // 요청 구분
        packet[i++] = (byte) length.charAt(0);
        packet[i++] = (byte) length.charAt(1);

        // Copies as many bytes as srvcCode has characters, so the code must use single-byte
        // characters in the default charset.
        System.arraycopy(srvcCode.getBytes(), j, packet, i, srvcCode.length());
        i += srvcCode.length();

        packet[i++] = ETX;

        // The length leaves out STX and the two length bytes but counts everything up to and
        // including ETX.
        byte[] tempLen=make2ByteLengh(i-3);
        System.arraycopy(tempLen,0,packet,1,2);

        // The checksum is taken after the length is written, because LRC starts at index 1 and so
        // covers the length bytes.
        byte bccCheck = (byte) LRC(packet,i);

        packet[i++]=bccCheck;

        // Returns only the i used bytes, so stale data further along the shared buffer is never
        // sent.
        byte[] returnPacket = new byte[i];
        System.arraycopy(packet, 0, returnPacket, 0, i);

        if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] MakeRequestToReader Pakcet Len["+i+"]");

        return returnPacket;

    }

    /**
     * Returns the length from the most recent builder that sets packetLen. MakeRequestToReader and
     * MAKE_ISPEC_USE_MANG_BYTEBUFFER leave the previous value in place.
     */
    public int GetLengthOfMakeISpec(){
        return packetLen;
    }



    /**
     * Parses a reader card-read reply and builds the host approval request for requestType "S0" or
     * "S1". The reply payload must follow this order: type byte, optional fallback reason, 11
     * spare bytes, 20-byte masked card number, 5 spare bytes, 4-byte count, 4-digit crypto length
     * and data, 2-digit PIN length and data, EMV block for IC, then 16-byte name, 16-byte version
     * and 10-byte serial. Fixed-width inputs such as tid (10) and unqNo (6) must be at least that
     * long, or arraycopy throws.
     */
    public  byte[] MAKE_ISPEC_USE_BYTEBUFFER(String tid, String requestType, String merchantNo,
                                                      String apprno, String appr1, //원거래 승인번호, 승인일자
                                                     String spare1Code,
                                                      int spare1Len, byte[] spare1, String barcodeNo,
                                                      String unqNo,
                                                     String merchantDate, String approvNo, String terminalNo, String spare
        ,String  serviceCode, String signFlag, byte[] terminalInfo){

        byte[] trasnType = new byte[2];
        byte[] fbReason = new byte[2];
        byte[] termResult = new byte[2];

        // Starts the reason as ASCII "00", so isFallBack stays 0 unless a fallback reply supplies
        // other digits.
        fbReason[0]=0x30;
        fbReason[1]=0x30;
        termResult[0]=(byte) 0xFF;
        termResult[1]=0x00;

        // Copies the payload after the 8- or 9-byte header to the front. The last header-sized
        // bytes of terminalTemp stay zero; a 100-byte non-dongle reply gives 92 payload bytes
        // followed by 8 zeros.
        byte[] terminalTemp = new byte[terminalInfo.length];

        if (isDongleType){
            int i=9;
            int j=0;
            while (i<terminalInfo.length){
                terminalTemp[j++]=terminalInfo[i++];
            }
        }else{
            int i=8;
            int j=0;
            while (i<terminalInfo.length){
                terminalTemp[j++]=terminalInfo[i++];
            }
        }

        if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] 리더기 응답 전문 길이 : "+ terminalInfo.length);


        // Read cursor into terminalTemp; every field read below advances it by that field's width.
        int nextPtr = 0;

        System.arraycopy(terminalTemp,nextPtr,trasnType,0,1);

        if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] 거래 구분   : "+trasnType[0]);
        nextPtr+=1; //거래구분 Len 1


        // A type byte of 0x32 marks fallback. The two reason bytes are read from fixed payload
        // offsets 12..13, not from nextPtr, while nextPtr still skips 2 bytes. The card number
        // therefore starts at 1+2+11=14 for fallback and at 1+11=12 otherwise.
        if(trasnType[0]==0x32) { //FB 인경우는 FB사유 추가되어 옴
            System.arraycopy(terminalTemp,12,fbReason,0,2);
            nextPtr+=2;
            if (SHOW_DEBUG) Log.d(TAG, "[EncMSRManger] FB사유 코드   : "+ FTDriverUtil.byteArrayToHexString(fbReason));
        }
        nextPtr+=11; //Spare Len


        byte[] cardNo= new byte[20];
        System.arraycopy(terminalTemp,nextPtr,cardNo,0,20);
        nextPtr+=20; 	// 마스킹 카드번호 Len 20
        if (SHOW_DEBUG) Log.d(TAG, "마스킹 카드번호   : "+ FTDriverUtil.byteArrayToHexString(cardNo));


        nextPtr+=5; //spare Len 5

        byte[] trasacnCnt= new byte[4];
        System.arraycopy(terminalTemp,nextPtr,trasacnCnt,0,4);
        nextPtr+=4; 	// Transaction Count Len 4
        if (SHOW_DEBUG)   Log.d(TAG, "Transaction Count : "+FTDriverUtil.byteArrayToHexString(trasacnCnt));


        byte[] tempCryptLen= new byte[4];
        System.arraycopy(terminalTemp,nextPtr,tempCryptLen,0,4);
        nextPtr+=4; // 암호화 데이터길이 Len 4
        if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터길이 : "+FTDriverUtil.byteArrayToHexString(tempCryptLen));

        // Decodes four ASCII digits, so "0128" gives 0*1000+1*100+2*10+8=128. A non-digit byte
        // yields a value outside 0..9999, and a negative value makes the array allocation below
        // throw.
        int cryptLen = ((tempCryptLen[0]&0xFF)-0x30)*1000+((tempCryptLen[1]&0xFF)-0x30)*100+((tempCryptLen[2]&0xFF)-0x30)*10+((tempCryptLen[3]&0xFF)-0x30);

        byte[] encData = new byte[cryptLen];
        System.arraycopy(terminalTemp,nextPtr,encData,0,cryptLen);
        nextPtr+=cryptLen;//암호화 데이터 Len 유동
        if (SHOW_DEBUG)   Log.d(TAG, "암호화된 카드번호 : ["+Integer.toString(cryptLen)+"]"+FTDriverUtil.byteArrayToHexString(encData));

        byte[] pwLen= new byte[2];
        System.arraycopy(terminalTemp,nextPtr,pwLen,0,2);
        nextPtr+=2; // 비밀번호 길이
        // Two ASCII digits: "16" gives 16 bytes of PIN data, and "00" skips the copy. encPw holds
        // 32 bytes, so a larger count makes arraycopy throw.
        int i = ((pwLen[0]&0xFF)-0x30)*10+((pwLen[1]&0xFF)-0x30);

        byte[] encPw = new byte[32];
        if (i>0){
            System.arraycopy(terminalTemp,nextPtr,encPw,0,i);
        }
        nextPtr+=i; //비밀번호Data
        if (SHOW_DEBUG)   Log.d(TAG, "비밀번호 INDEX   : "+FTDriverUtil.byteArrayToHexString(pwLen));
        if (SHOW_DEBUG)   Log.d(TAG, "비밀번호 DATA    : "+FTDriverUtil.byteArrayToHexString(encPw));

        byte[] emvFlag = new byte[2];
        byte[] tempemvDataLen = new byte[4];
        int emvDataLen=0;
        byte[] emvData = null;

        // Only IC replies (type 0x31) carry the EMV flag byte, the four-digit EMV length and the
        // EMV data; the other types go straight to the device fields.
        if (trasnType[0]==0x31){
            System.arraycopy(terminalTemp,nextPtr,emvFlag,0,1);
            nextPtr+=1;
            if (SHOW_DEBUG)   Log.d(TAG, "EMV FLAG         : "+emvFlag[0]);

            System.arraycopy(terminalTemp,nextPtr,tempemvDataLen,0,4);
            nextPtr+=4;
            if (SHOW_DEBUG)   Log.d(TAG, "EMV 데이터길이  : "+FTDriverUtil.byteArrayToHexString(tempemvDataLen));


            emvDataLen = ((tempemvDataLen[0]&0xFF)-0x30)*1000
                    +((tempemvDataLen[1]&0xFF)-0x30)*100
                    +((tempemvDataLen[2]&0xFF)-0x30)*10
                    +((tempemvDataLen[3]&0xFF)-0x30);
            emvData = new byte[emvDataLen];
            System.arraycopy(terminalTemp,nextPtr,emvData,0,emvDataLen);
            nextPtr+=emvDataLen;
            if (SHOW_DEBUG)   Log.d(TAG, "EMV 데이터["+Integer.toString(emvDataLen)+"] : "+FTDriverUtil.byteArrayToHexString(emvData));

        }

        byte[] deviceName = new byte[16];
        System.arraycopy(terminalTemp,nextPtr,deviceName,0,16);
        nextPtr+=16; //리더기 Name 16
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString(deviceName));

        byte[] deviceVersion = new byte[16];
        System.arraycopy(terminalTemp,nextPtr,deviceVersion,0,16);
        nextPtr+=16; //리더기 Version Len 16
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString(deviceVersion));


        // Serial is the last field parsed, so nextPtr is not advanced past it.
        byte[] deviceSerial = new byte[10];
        System.arraycopy(terminalTemp,nextPtr,deviceSerial,0,10);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString(deviceSerial));

        String serviceType = "";
        int isFallBack = 0;


        // The fallback reason digits become a number, so "03" gives 3. A fallback reply whose
        // reason is "00" leaves isFallBack at 0 and is then sent as a plain MSR read.
        if (trasnType[0]==0x32){
            isFallBack = ((fbReason[0]&0xFF)-0x30)*10
                    +((fbReason[1]&0xFF)-0x30);
        }else {
            isFallBack = 0;
        }


        // IC and fallback reads keep the request code; a plain MSR read maps S0 to "10" and S1 to
        // "11". Any other requestType leaves serviceType empty, and the 2-byte copy at the header
        // then throws.
        switch (requestType){
            case "S0":
                serviceType = (trasnType[0]==0x31)?"S0":(isFallBack>0)?"S0":"10";
                break;
            case "S1":
                serviceType = (trasnType[0]==0x31)?"S1":(isFallBack>0)?"S1":"11";
                break;
        }

        // Header layout: STX at 0, 'I' at 1, the card kind byte at 2, four length placeholder
        // bytes at 3..6, "DK1" at 7..9 and the service code at 10..11.
        // MAKE_ISPEC_USE_MANG_BYTEBUFFER relies on these offsets.
        int pos = 0;
        packet[pos++] = STX;
        packet[pos++] = 'I';

        if (trasnType[0]==0x31){
            packet[pos++] = 'I'; //IC카드
        }else {
            if(isFallBack>0){
                packet[pos++] = 'I'; //FallBack
            }else{
                packet[pos++] = 'S'; //MSR카드
            }
        }

        // Placeholder that the total length replaces once ETX is placed.
        System.arraycopy("0000".getBytes(), 0, packet, pos, 4);
        pos+=4;

        System.arraycopy("DK1".getBytes(), 0, packet, pos, 3);
        pos+=3;

        System.arraycopy(serviceType.getBytes(), 0, packet, pos, 2);
        pos+=2;

        packet[pos++]=FS;

        System.arraycopy(tid.getBytes(), 0, packet, pos, 10);
        pos+=10;

        packet[pos++]=FS;

        // The 0x45 byte comes before the card block: the masked number, the transaction count, the
        // four length digits exactly as received, and then the crypto data.
        packet[pos++]=0x45;

        System.arraycopy(cardNo, 0, packet, pos, 20);
        pos+=20;

        System.arraycopy(trasacnCnt, 0, packet, pos, 4);
        pos+=4;

        System.arraycopy(tempCryptLen, 0, packet, pos, 4);
        pos+=4;

        System.arraycopy(encData, 0, packet, pos, cryptLen);
        pos+=cryptLen;

        packet[pos++]=FS;

        System.arraycopy(spare1Code.getBytes(), 0, packet, pos, 2);
        pos+=2;

        packet[pos++]=FS;

        // Variable-width fields copy as many bytes as they have characters; FS alone marks where
        // each one ends.
        System.arraycopy(merchantNo.getBytes(), 0, packet, pos, merchantNo.length());
        pos+=merchantNo.length();

        packet[pos++]=FS;

        System.arraycopy(merchantDate.getBytes(), 0, packet, pos, merchantDate.length());
        pos+=merchantDate.length();

        packet[pos++]=FS;

        System.arraycopy(approvNo.getBytes(), 0, packet, pos, approvNo.length());
        pos+=approvNo.length();

        packet[pos++]=FS;

        // The original approval number and date are filled only for S1; for S0 the field stays
        // empty between its two FS bytes.
        if (requestType.equals("S1")){
            System.arraycopy(apprno.getBytes(), 0, packet, pos, apprno.length()); //원거래 승인번호
            pos+=apprno.length();
        }

        packet[pos++]=FS;


        if (requestType.equals("S1")){
            System.arraycopy(appr1.getBytes(), 0, packet, pos, appr1.length()); //원거래 승인일자
            pos+=appr1.length();
        }

        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        // One byte is chosen by serviceCode: one value for S2 or Z2, another for S3, and a third
        // for anything else.
        if(serviceCode.equals("S2") || serviceCode.equals("Z2")){
            packet[pos++]=0x46;
        }else if(serviceCode.equals("S3")){
            packet[pos++]=0x45;
        }else {
            packet[pos++]=0x47;
        }
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;

        // The length counts the 5-byte "KOVN2" prefix, so spare1Len 20 writes "0025". When
        // spare1Len is 0, both this field and the data field stay empty.
        if (spare1Len>0){
            System.arraycopy(String.format("%04d",spare1Len+5).getBytes(), 0, packet, pos, 4);
            pos+=4;
        }
        packet[pos++]=FS;

        if (spare1Len>0){
            System.arraycopy("KOVN2".getBytes(), 0, packet, pos, 5);
            pos+=5;
            System.arraycopy(spare1, 0, packet, pos, spare1Len);
            pos+=spare1Len;
        }
        packet[pos++]=FS;


        // "OITR" is followed by exactly 6 bytes of unqNo.
        System.arraycopy("OITR".getBytes(), 0, packet, pos, 4);
        pos+=4;

        System.arraycopy(unqNo.getBytes(), 0, packet, pos, 6);
        pos+=6;

        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;

        // Adds the single "F" marker only when a nonzero fallback reason was parsed.
        if (isFallBack>0){
            System.arraycopy("F".getBytes(), 0, packet, pos, 1);
            pos+=1;
        }
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;

        System.arraycopy("A".getBytes(), 0, packet, pos, 1);
        pos+=1;

        packet[pos++]=FS;

        // The PIN length digits are sent as received, followed by exactly that many bytes of
        // encPw.
        System.arraycopy(pwLen, 0, packet, pos, 2);
        pos+=2;
        if (i>0){
            System.arraycopy(encPw, 0, packet, pos, i);
            pos+=i;
        }

        // IC reads append the EMV flag, length and data. Fallback reads append "V0000" instead,
        // and plain MSR reads append nothing here.
        if (trasnType[0]==0x31){
            System.arraycopy(emvFlag, 0, packet, pos, 1);
            pos+=1;
            System.arraycopy(tempemvDataLen, 0, packet, pos, 4);
            pos+=4;
            System.arraycopy(emvData, 0, packet, pos, emvDataLen);
            pos+=emvDataLen;
        }else {
            if(isFallBack>0){
                System.arraycopy("V0000".getBytes(), 0, packet, pos, 5);
                pos+=5;
            }
        }
        packet[pos++]=FS;

        packet[pos++]=FS;

        packet[pos++]=FS;

        // Counts the tagged subfields that follow: CT02, TF, SN00, BN, KSC and TA make 6, fallback
        // adds FB and "Y" adds MB00. A signed fallback therefore gives "08", and an unsigned IC
        // read gives "06".
        String hasMessage = (isFallBack>0)?"1":"0";
        hasMessage = (signFlag.equals("Y"))?String.format("%d",Integer.parseInt(hasMessage)+1):hasMessage;
        hasMessage = String.format("%02d",Integer.parseInt(hasMessage)+6);

        System.arraycopy(hasMessage.getBytes(), 0, packet, pos, 2);
        pos+=2;

        packet[pos++]=FS;

        System.arraycopy("CT02".getBytes(), 0, packet, pos, 4);
        pos+=4;

        packet[pos++]=FS;

        System.arraycopy("TF".getBytes(), 0, packet, pos, 2);
        pos+=2;

        System.arraycopy(terminalNo.getBytes(), 0, packet, pos, terminalNo.length());
        pos+=terminalNo.length();

        packet[pos++]=FS;

        System.arraycopy("SN00".getBytes(), 0, packet, pos, 4);
        pos+=4;

        System.arraycopy(deviceSerial, 0, packet, pos, 10);
        pos+=10;

        packet[pos++]=FS;

        System.arraycopy("BN".getBytes(), 0, packet, pos, 2);
        pos+=2;

        // A non-empty barcode always contributes exactly 10 bytes; an empty one leaves the bare
        // "BN" tag.
        if (barcodeNo.length()>0){
            System.arraycopy(barcodeNo.getBytes(), 0, packet, pos, 10);
            pos+=10;
        }
        packet[pos++]=FS;

        System.arraycopy("KSC".getBytes(), 0, packet, pos, 3);
        pos+=3;

        packet[pos++]=FS;

        System.arraycopy("TA".getBytes(), 0, packet, pos,("TA").length());
        pos+=("TA").length();

        // Only the first 12 bytes of the reader name and the first 4 of its version are sent,
        // followed by DefindHeader.AppName.
        System.arraycopy(deviceName, 0, packet, pos, 12);
        pos+=12; //리더기 이름 앞 12자리
        System.arraycopy(deviceVersion, 0, packet, pos, 4);
        pos+=4; //리더기 버전 앞 4자리
        System.arraycopy(DefindHeader.AppName.getBytes(), 0, packet, pos, DefindHeader.AppName.length());
        pos+=DefindHeader.AppName.length();

        packet[pos++]=FS;

        if (isFallBack>0 ){
            // Reason 3 produces "FB03".
            System.arraycopy(("FB"+String.format("%02d",isFallBack)).getBytes(), 0, packet, pos, 4);
            pos+=4;

            packet[pos++]=FS;
        }

        if (signFlag.equals("Y")){
            System.arraycopy("MB00".getBytes(), 0, packet, pos, 4);
            pos+=4;

            packet[pos++]=FS;
        }

        packet[pos++]=ETX;

        // 전체 길이는 뒤에 붙는 LRC 1바이트 포함
        System.arraycopy(String.format("%04d",pos+1).getBytes(), 0, packet, 3, 4);

        byte bccCheck = (byte) LRC(packet,pos);
        packet[pos++]=bccCheck;

        // Records the full frame length, LRC included, for GetLengthOfMakeISpec.
        packetLen = pos;

        byte[] returnPacket = new byte[pos];
        System.arraycopy(packet, 0, returnPacket, 0, pos);

        // Runs only after returnPacket has been copied out, so passing the intermediates and the
        // shared buffer to Dmemset does not touch the returned bytes.
        FTDriverUtil.Dmemset(terminalTemp);
        FTDriverUtil.Dmemset(cardNo);
        FTDriverUtil.Dmemset(encData);
        FTDriverUtil.Dmemset(emvData);
        FTDriverUtil.Dmemset(packet);


        return returnPacket;
    }


    /**
     * Parses a reader information reply as text and builds a merchant-information download
     * request: STX, one client byte, a 10-byte product code, then FS-separated serial, outRangeNo,
     * "NC99" plus unq, spare1 and spare2, closed by ETX and LRC. No four-digit length is stamped
     * here, so offsets 3..6 keep product-code bytes. The payload must hold at least 43 characters,
     * or substring throws.
     */
    public byte[] MakeRequestOfClientInfo(String client, //제조원 코드
                                          String productCode,
                                          String outRangeNo, String deviceId,
                                          String spare1, String spare2,
                                          String unq, byte[] data){

        if (SHOW_DEBUG)   Log.d(TAG, "가맹점 정보 다운로드 시작 ");

        byte[] terminalTemp = new byte[data.length];

        if (isDongleType){
            int i=9;
            int j=0;
            while (i<data.length){
                terminalTemp[j++]=data[i++];
            }
        }else{
            int i=8;
            int j=0;
            while (i<data.length){
                terminalTemp[j++]=data[i++];
            }
        }

        // Converts with the default charset, so the substring offsets below count characters and
        // assume one byte per character.
        String strBuf = new String(terminalTemp);

        String tradeType = strBuf.substring(0, 1);
        if (SHOW_DEBUG)   Log.d(TAG, "거래 구분   : "+tradeType);

        String name = strBuf.substring(1, 17);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 이름      : "+name);

        String version = strBuf.substring(17, 33);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 버전      : "+version);


        // The 10-character serial gets a "00" prefix, making the 12-character form that is sent
        // below.
        String serial = "00" + strBuf.substring(33, 33+10);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼    : "+serial);



        int i=0;

        packet[i++] = STX;

        // Writes to the fixed offsets 1 and 2, which match i because only STX has been written so
        // far.
        System.arraycopy(client.getBytes(), 0, packet, 1, 1);
        if (SHOW_DEBUG)   Log.d(TAG, "제조원 코드    : ");
        i+=1;

        System.arraycopy(productCode.getBytes(), 0, packet, 2, 10);
        i+=10; //개발품목 코드
        packet[i++]=FS;

        if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼ㅇㅇㅇㅇㅇ");
        System.arraycopy(serial.getBytes(), 0, packet, i, serial.length());
        i+=serial.length();
        packet[i++]=FS;

        System.arraycopy(outRangeNo.getBytes(), 0, packet, i, outRangeNo.length());
        i+=outRangeNo.length();
        packet[i++]=FS;

        System.arraycopy("NC99".getBytes(), 0, packet, i, ("NC99").length());
        i+=("NC99").length();

        if (unq.length()>0){
            System.arraycopy(unq.getBytes(), 0, packet, i, unq.length());
            i+=unq.length();
        }
        packet[i++]=FS;

        System.arraycopy(spare1.getBytes(), 0, packet, i, spare1.length());
        i+=spare1.length();
        packet[i++]=FS;

        System.arraycopy(spare2.getBytes(), 0, packet, i, spare2.length());
        i+=spare2.length();

        packet[i++]=ETX;

        byte bccCheck = (byte) LRC(packet,i);
        packet[i++]=bccCheck;

        // Updates packetLen even though this frame carries no length field of its own.
        packetLen = i;

        byte[] returnPacket = new byte[i];
        System.arraycopy(packet, 0, returnPacket, 0, i);

        return returnPacket;
    }

    /**
     * Builds a key download request from a reader key reply. The key type is taken from header
     * byte 4 (dongle) or 3 and formatted as two hex digits, so 0xB2 becomes "B2". A B1 payload
     * holds a 2-character key version; a B2 payload holds a 1-character class, a 2-character
     * version, a 4-digit length and the key data. Any other type holds no key fields, and
     * keyVersion then stays empty, which makes its 2-byte copy further down throw.
     */
    public byte[] MakeRequestOfKeyDownload(String outRangeNo,
                                           String products,
                                           String cls, byte[] data){
        String strKeyInBuff = String.format("%02X",  data[isDongleType?4:3] & 0xff);

        byte[] terminalTemp = new byte[data.length];
        int i=isDongleType?9:8;
        int j=0;
        while (i<data.length){
            terminalTemp[j++]=data[i++];
        }
        String strBuf = new String(terminalTemp);

        String tradeType = new String();
        String deviceType = new String();
        String keyClass = new String();
        String keyVersion = new String();
        String keyDataLen = new String();
        String encKeyData = new String();

        int offset;

        // Payload offsets are counted in characters of strBuf.
        tradeType = strBuf.substring(0, 1); //거래 구분
        if (SHOW_DEBUG)   Log.d(TAG, "거래 구분   : "+tradeType);

        deviceType = strBuf.substring(1, 2); //기관 코드
        if (SHOW_DEBUG)   Log.d(TAG, "기관 코드   : "+deviceType);
        switch (strKeyInBuff){
            case "B1":
                keyVersion = strBuf.substring(2, 2+2);
                if (SHOW_DEBUG)   Log.d(TAG, "Key version   : "+keyVersion);
                // The device fields start after the key fields: offset 4 for B1, 9 plus the key
                // length for B2 (a 32-byte key puts the name at 41), and 2 otherwise.
                offset=2+2;
                break;
            case "B2":
                keyClass = strBuf.substring(2, 2+1);
                if (SHOW_DEBUG)   Log.d(TAG, "Key 구분  : "+keyClass);
                keyVersion = strBuf.substring(2+1, 2+1+2);
                if (SHOW_DEBUG)   Log.d(TAG, "Key version   : "+keyVersion);
                keyDataLen = strBuf.substring(2+1+2,2+1+2+4);
                if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터 길이 : "+keyDataLen);
                // parseInt accepts only a well-formed number; any other length text throws
                // NumberFormatException.
                int intKeyDataLen = Integer.parseInt(keyDataLen);
                if (intKeyDataLen > 9999){ //9999 초과 시 9999까지만
                    encKeyData = strBuf.substring(2+1+2+4, 2+1+2+4+ 9999);
                    offset=(2+1+2+4+9999);

                }else{
                    encKeyData = strBuf.substring(2+1+2+4, 2+1+2+4+intKeyDataLen);
                    offset=(2+1+2+4+intKeyDataLen);

                }
                if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터   : "+encKeyData);

                break;
            default:
                offset=2;
                break;
        }
        String name = strBuf.substring(offset, offset+16);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 이름      : "+name);

        String version = strBuf.substring(offset+16, offset+16+16);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 버전      : "+version);


        String serialNm = "00" + strBuf.substring(offset+16+16, offset+16+16+10);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼    : "+serialNm);


        i=0;

        // The same header layout as the card request, with 'S' at offset 2, "0000" at 3..6 and
        // "DK1" at 7..9, followed by "EC" for B1 and "EK" for every other key type.
        packet[i++] = STX;
        packet[i++] = 0x49; //응답요청
        packet[i++] = 0x53; //암호화방식 "S"
        System.arraycopy("0000".getBytes(), 0, packet, i, 4);
        i+=4; //응답코드
        System.arraycopy("DK1".getBytes(), 0, packet, i, 3);
        i+=3;
        if (strKeyInBuff.equals("B1")){ //EC
            System.arraycopy("EC".getBytes(), 0, packet, i, 2);
            i+=2;
        }else{ //EK
            System.arraycopy("EK".getBytes(), 0, packet, i, 2);
            i+=2;
        }
        packet[i++]=FS;

        // products and outRangeNo must hold at least 10 bytes and cls at least 16, or the
        // fixed-width copies throw.
        System.arraycopy(products.getBytes(), 0, packet, i, 10);
        i+=10; //개발품목 코드
        packet[i++]=FS;


        System.arraycopy(outRangeNo.getBytes(), 0, packet, i, 10);
        i+=10; //제조원 개발일련번호
        packet[i++]=FS;

        System.arraycopy(cls.getBytes(), 0, packet, i,16);
        i+=16;
        packet[i++]=FS;

        String keyDiviType = "H";
        System.arraycopy(keyDiviType.getBytes(), 0, packet, i, 1);
        i+=1;
        packet[i++]=FS;

        System.arraycopy("R".getBytes(), 0, packet, i, 1);
        i+=1;
        packet[i++]=FS;

        System.arraycopy(keyVersion.getBytes(), 0, packet, i, 2);
        i+=2;
        packet[i++]=FS;

        packet[i++]=FS;
        packet[i++]=FS;
        packet[i++]=FS;
        packet[i++]=FS;

        // B1 adds two empty fields; B2 adds the four length digits and the key data, each ended by
        // FS; any other type adds nothing, which shortens the message by those fields.
        switch (strKeyInBuff){
            case "B1":
                packet[i++]=FS;
                packet[i++]=FS;
                break;
            case "B2":
                System.arraycopy(keyDataLen.getBytes(), 0, packet, i, 4);
                i+=4; //암호화 키데이터 길이
                packet[i++]=FS;
                // Copies as many bytes as the parsed length, so encKeyData must be single-byte
                // text for the byte and character counts to agree.
                System.arraycopy(encKeyData.getBytes(), 0, packet, i, Integer.parseInt(keyDataLen));
                i+=Integer.parseInt(keyDataLen); //암호화 키데이터
                packet[i++]=FS;
                break;
            default:
                break;
        }

        System.arraycopy(name.getBytes(), 0, packet, i, 16);
        i+=16; //리더기 이름
        packet[i++]=FS;

        System.arraycopy(version.getBytes(), 0, packet, i, 16);
        i+=16; //리더기 버전
        packet[i++]=FS;

        // The serial is sent twice: first the 10 reader digits with the "00" prefix skipped, then
        // the full 12 characters.
        System.arraycopy(serialNm.getBytes(), 2, packet, i, 10);
        i+=10; //리더기 일련번호 10자리
        packet[i++]=FS;

        System.arraycopy(serialNm.getBytes(), 0, packet, i, 12);
        i+=12; //리더기 일련번호
        packet[i++]=FS;

        packet[i++]=ETX;

        // 전체 길이는 뒤에 붙는 LRC 1바이트 포함
        System.arraycopy(String.format("%04d",i+1).getBytes(), 0, packet, 3, 4);

        byte bccCheck = (byte) LRC(packet,i);
        packet[i++]=bccCheck;

        packetLen = i; //암호키 데이터의 경우 patket 오버플로우 가능성

        byte[] returnPacket = new byte[i];
        System.arraycopy(packet, 0, returnPacket, 0, i);

        return returnPacket;
    }

    /**
     * Produces the same request as MakeRequestOfKeyDownload but reads every field as raw bytes
     * instead of through a String. For a key type other than B1 or B2, keyVersion here stays two
     * zero bytes instead of an empty string. After the copy, encKeyData and the shared buffer are
     * passed to Dmemset.
     */
    public byte[] MakeRequestOfKeyDownload_USE_BYTEBUFFER(String outRangeNo,
                                                          String products, String cls,
                                                          byte[] data){
        String strKeyInBuff;
        byte[] terminalTemp = new byte[data.length];
        if (isDongleType){
            strKeyInBuff = String.format("%02X",  data[4] & 0xff);

            int i=9;
            int j=0;
            while (i<data.length){
                terminalTemp[j++]=data[i++];
            }
        }else{
            strKeyInBuff = String.format("%02X",  data[3] & 0xff);

            int i=8;
            int j=0;
            while (i<data.length){
                terminalTemp[j++]=data[i++];
            }
        }

        int nextPtr=0;

        byte[] tradeType = new byte[2]; //거래 구분
        byte[] deviceType = new byte[2]; //기관 코드
        byte[] keyClass = new byte[2]; //Key 구분
        byte[] keyVersion = new byte[2]; //Key Version
        byte[] tempKeyDataLen = new byte[4];
        byte[] encKeyData=null;

        System.arraycopy(terminalTemp,nextPtr,tradeType,0,1);
        nextPtr+=1;
        if (SHOW_DEBUG)   Log.d(TAG, "거래 구분   : "+tradeType[0]);


        System.arraycopy(terminalTemp,nextPtr,deviceType,0,1);
        nextPtr+=1;
        if (SHOW_DEBUG)   Log.d(TAG, "기관 코드   : "+deviceType[0]);

        switch (strKeyInBuff){
            case "B1":
                System.arraycopy(terminalTemp,nextPtr,keyVersion,0,2);
                nextPtr+=2;
                if (SHOW_DEBUG)   Log.d(TAG, "Key version   : "+FTDriverUtil.byteArrayToHexString(keyVersion));
                break;
            case "B2":
                System.arraycopy(terminalTemp,nextPtr,keyClass,0,1);
                nextPtr+=1;
                if (SHOW_DEBUG)   Log.d(TAG, "Key 구분  : "+keyClass[0]);

                System.arraycopy(terminalTemp,nextPtr,keyVersion,0,2);
                nextPtr+=2;
                if (SHOW_DEBUG)   Log.d(TAG, "Key version   : "+FTDriverUtil.byteArrayToHexString(keyVersion));

                System.arraycopy(terminalTemp,nextPtr,tempKeyDataLen,0,4);
                nextPtr+=4;
                if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터 길이 : "+FTDriverUtil.byteArrayToHexString(tempKeyDataLen));

                // Four ASCII digits, so "0032" gives 32; that value sizes encKeyData and sets how
                // far the cursor moves past the key data.
                int keyDataLen = ((tempKeyDataLen[0]&0xFF)-0x30)*1000
                        +((tempKeyDataLen[1]&0xFF)-0x30)*100
                        +((tempKeyDataLen[2]&0xFF)-0x30)*10
                        +((tempKeyDataLen[3]&0xFF)-0x30);
                encKeyData = new byte[keyDataLen];
                if (keyDataLen > 9999){ //9999 초과 시 9999까지만
                    System.arraycopy(terminalTemp,nextPtr,encKeyData,0,9999);
                    nextPtr+=9999;
                }else{
                    System.arraycopy(terminalTemp,nextPtr,encKeyData,0,keyDataLen);
                    nextPtr+=keyDataLen;
                }
                if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터   : "+FTDriverUtil.byteArrayToHexString(encKeyData));
                break;
        }
        byte[] deviceName = new byte[16];
        System.arraycopy(terminalTemp,nextPtr,deviceName,0,16);
        nextPtr+=16; //리더기 이름
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString(deviceName));


        byte[] deviceVersion = new byte[16];
        System.arraycopy(terminalTemp,nextPtr,deviceVersion,0,16);
        nextPtr+=16; //리더기 버전
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString(deviceVersion));


        // Prefixes the 10 reader serial bytes with ASCII "00" to build the 12-byte form; the
        // 10-byte form is sent from offset 2 of it.
        byte[] deviceSerial = new byte[12];
        System.arraycopy("00".getBytes(),0,deviceSerial,0,2);
        System.arraycopy(terminalTemp,nextPtr,deviceSerial,2,10);
        if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString(deviceSerial));

        int i=0;

        packet[i++] = STX;
        packet[i++] = 0x49; //응답요청
        packet[i++] = 0x53; //암호화방식 "S"
        System.arraycopy("0000".getBytes(), 0, packet, i, 4);
        i+=4; //응답코드
        System.arraycopy("DK1".getBytes(), 0, packet, i, 3);
        i+=3;
        if (strKeyInBuff.equals("B1")){ //EC
            System.arraycopy("EC".getBytes(), 0, packet, i, 2);
            i+=2;
        }else{ //EK
            System.arraycopy("EK".getBytes(), 0, packet, i, 2);
            i+=2;
        }
        packet[i++]=FS;


        System.arraycopy(products.getBytes(), 0, packet, i, 10);
        i+=10; //개발품목 코드
        packet[i++]=FS;


        System.arraycopy(outRangeNo.getBytes(), 0, packet, i, 10);
        i+=10; //제조원 개발일련번호
        packet[i++]=FS;

        System.arraycopy(cls.getBytes(), 0, packet, i, 16);
        i+=16;
        packet[i++]=FS;

        String keyDiviType = "H";
        System.arraycopy(keyDiviType.getBytes(), 0, packet, i, 1);
        i+=1;
        packet[i++]=FS;

        System.arraycopy("R".getBytes(), 0, packet, i, 1);
        i+=1;
        packet[i++]=FS;

        System.arraycopy(keyVersion, 0, packet, i, 2);
        i+=2;
        packet[i++]=FS;

        packet[i++]=FS;
        packet[i++]=FS;
        packet[i++]=FS;
        packet[i++]=FS;

        switch (strKeyInBuff){
            case "B1":
                packet[i++]=FS;
                packet[i++]=FS;
                break;
            case "B2":
                System.arraycopy(tempKeyDataLen, 0, packet, i, 4);
                i+=4; //암호화 키데이터 길이
                packet[i++]=FS;
                // This branch runs only for B2, which is the only case that allocates encKeyData.
                System.arraycopy(encKeyData, 0, packet, i, encKeyData.length);
                i+=encKeyData.length; //암호화 키데이터
                packet[i++]=FS;
                break;
            default:
                break;
        }

        System.arraycopy(deviceName, 0, packet, i, 16);
        i+=16; //리더기 이름
        packet[i++]=FS;

        System.arraycopy(deviceVersion, 0, packet, i, 16);
        i+=16; //리더기 버전
        packet[i++]=FS;

        System.arraycopy(deviceSerial, 2, packet, i, 10);
        i+=10; //리더기 일련번호 10자리
        packet[i++]=FS;

        System.arraycopy(deviceSerial, 0, packet, i, 12);
        i+=12; //리더기 일련번호
        packet[i++]=FS;

        packet[i++]=ETX;

        // 전체 길이는 뒤에 붙는 LRC 1바이트 포함
        System.arraycopy(String.format("%04d",i+1).getBytes(), 0, packet, 3, 4);

        byte bccCheck = (byte) LRC(packet,i);
        packet[i++]=bccCheck;

        packetLen = i; //암호키 데이터의 경우 patket 오버플로우 가능성

        byte[] returnPacket = new byte[i];
        System.arraycopy(packet, 0, returnPacket, 0, i);

        FTDriverUtil.Dmemset(encKeyData);
        FTDriverUtil.Dmemset(packet);

        return returnPacket;
    }


    /**
     * Splits the low 16 bits big-endian, so 300 gives {0x01, 0x2C}; bits above 65535 are dropped.
     */
    public static  byte[] make2ByteLengh(int len)
    {
        byte[] b=new byte[2];
        b[1]=(byte)((len)>>>0);
        b[0]=(byte)((len)>>> 8);
        return b;
    }

    /**
     * XORs data[1] through data[length-1], skipping STX at index 0, so ETX is included when length
     * runs up to the LRC slot. For the bytes 0x41, 0x42, 0x03: 0x41^0x42 is 0x03, and ^0x03 gives
     * 0x00. A length of 1 or less returns 0.
     */
    public static int LRC(byte data[],int length)
    {
        int lrc=0;
        for (int i=1;i<length;i++)
            lrc ^= data[i]&0xFF;
        return lrc;
    }



    /**
     * Rewrites a built card request, whose len includes the final LRC, into its network-cancel
     * form. The old LRC byte is dropped and the service code at offsets 10..11 is swapped: "S0"
     * becomes "S1", and any other code becomes "11", so "10" also becomes "11". The LRC is then
     * recomputed over indices 1..len-2, which include ETX, and stored in the last byte.
     */
    public byte[] MAKE_ISPEC_USE_MANG_BYTEBUFFER(byte[] inData, int len){
        byte[] markBuf = new byte[len];
        System.arraycopy(inData,0,markBuf,0,len-1);
        String cancelType = String.format("%c%c",markBuf[10],markBuf[11]);
        if (SHOW_DEBUG)   Log.d(TAG, "망취소 구분 코드 :["+cancelType+"]");
        if (cancelType.equals("S0")){
            markBuf[10]=0x53; //S
            markBuf[11]=0x31; //1
        }else {
            markBuf[10]=0x31; //1
            markBuf[11]=0x31; //1
        }
        int pos=0;
        if ((len-1)>0){
            pos = len-1;
        }else{
            pos = 0;
        }
        byte bccCheck = (byte) LRC(markBuf,pos);
        markBuf[pos++]=bccCheck;

        // Writes len as four digits after the checksum. When the input already carries its own
        // total length, these digits equal the old ones, so the LRC stays consistent.
        System.arraycopy(String.format("%04d",pos).getBytes(), 0, markBuf, 3, 4);

        byte[] markPacket = new byte[pos];
        System.arraycopy(markBuf,0,markPacket,0,pos);

        FTDriverUtil.Dmemset(markBuf);

        return markPacket;

    }

    /**
     * Builds a cash-receipt request. A non-empty track2 selects D1 (requestType "41") or D2,
     * ignores the reader reply, and sends 'K', "POS", the track2 text and 16 '#' bytes for the
     * device fields. An empty track2 selects 41 or 42 and parses the reader reply like the card
     * request, but the masked card number is replaced by 20 spaces and no fallback subfields are
     * sent.
     */
    public  byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash(String tid, String requestType, String merchantNo,
                                                  String apprno, String appr1, //원거래 승인번호, 승인일자
                                                  String spare1Code,
                                                  int spare1Len, byte[] spare1, String barcodeNo,
                                                  String unqNo,
                                                  String merchantDate,
                                                  String approvNo,
                                                  String terminalNo,
                                                  String spare, String serviceCode
            ,String  track2
            , String signFlag,  byte[] terminalInfo){

        byte[] trasnType = new byte[2];
        byte[] fbReason = new byte[2];
        byte[] termResult = new byte[2];

        fbReason[0]=0x30;
        fbReason[1]=0x30;
        termResult[0]=(byte) 0xFF;
        termResult[1]=0x00;

        // Only the first 20 space bytes are used, as the blank card number.
        byte[] fillSpace = new byte[1024];
        Arrays.fill(fillSpace,(byte)0x20);

        byte[] cardNo= new byte[20];

        byte[] trasacnCnt= new byte[4];

        byte[] tempCryptLen= new byte[4];

        // Fixed at 512 bytes, so a crypto length digit string above 512 makes the copy at the
        // crypto data throw.
        byte[] encData = new byte[512];

        byte[] deviceName = new byte[16];

        byte[] deviceVersion = new byte[16];

        // On the track2 path these stay zero bytes and are still sent as the serial.
        byte[] deviceSerial = new byte[10];


        if (SHOW_DEBUG)   Log.d(TAG, "리더기 응답 전문 길이 : "+ terminalInfo.length);

        int nextPtr = 0;
        byte[] terminalTemp = new byte[terminalInfo.length];

        String serviceType    =    "";
        int cryptLen=0;


        if (track2.length()>0){
            serviceType    =    (requestType.equals("41"))?"D1":"D2";
        }else{
            serviceType    =   (requestType.equals("41"))?"41":"42";
            if (isDongleType){
                int i=9;
                int j=0;
                while (i<terminalInfo.length){
                    terminalTemp[j++]=terminalInfo[i++];
                }
            }else{
                int i=8;
                int j=0;
                while (i<terminalInfo.length){
                    terminalTemp[j++]=terminalInfo[i++];
                }
            }



            trasnType = new byte[2];
            System.arraycopy(terminalTemp,nextPtr,trasnType,0,1);
            if (SHOW_DEBUG) Log.d(TAG, "MSR/IC 구분   : "+trasnType[0]);
            nextPtr+=1; //거래구분 Len 1

            // As in the card request, the fallback reason is read from fixed payload offsets
            // 12..13 while the cursor skips two bytes.
            if(trasnType[0]==0x32) { //FB 인경우는 FB사유 추가되어 옴
                System.arraycopy(terminalTemp,12,fbReason,0,2);
                nextPtr+=2;
                if (SHOW_DEBUG) Log.d(TAG, "FB사유 코드   : "+ FTDriverUtil.byteArrayToHexString(fbReason));
            }
            nextPtr+=11; //Spare Len

            // The reader's masked number is skipped, not copied; the request carries spaces in its
            // place.
            Arrays.fill(cardNo,(byte)0x20);
            System.arraycopy(fillSpace,0,cardNo,0,20);
            nextPtr+=20; 	// 마스킹 카드번호 Len 20
            if (SHOW_DEBUG) Log.d(TAG, "마스킹 카드번호   : "+ FTDriverUtil.byteArrayToHexString(cardNo));

            nextPtr+=5; //spare Len 5

            System.arraycopy(terminalTemp,nextPtr,trasacnCnt,0,4);
            nextPtr+=4; 	// Transaction Count Len 4
            if (SHOW_DEBUG)   Log.d(TAG, "Transaction Count : "+FTDriverUtil.byteArrayToHexString(trasacnCnt));

            System.arraycopy(terminalTemp,nextPtr,tempCryptLen,0,4);
            nextPtr+=4; // 암호화 데이터길이 Len 4
            if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터길이 : "+FTDriverUtil.byteArrayToHexString(tempCryptLen));

            cryptLen = ((tempCryptLen[0]&0xFF)-0x30)*1000+((tempCryptLen[1]&0xFF)-0x30)*100+((tempCryptLen[2]&0xFF)-0x30)*10+((tempCryptLen[3]&0xFF)-0x30);
            if (SHOW_DEBUG)   Log.d(TAG, "암호화 데이터길이2 : "+Integer.toString(cryptLen));

            System.arraycopy(terminalTemp,nextPtr,encData,0,cryptLen);
            if (SHOW_DEBUG)   Log.d(TAG, "암호화된 카드번호1 : ["+Integer.toString(cryptLen)+"]"+FTDriverUtil.byteArrayToHexString(encData));

            nextPtr+=cryptLen;//암호화 데이터 Len 유동
            if (SHOW_DEBUG)   Log.d(TAG, "암호화된 카드번호2 : ["+Integer.toString(cryptLen)+"]"+FTDriverUtil.byteArrayToHexString(encData));

            byte[] pwLen= new byte[2];
            System.arraycopy(terminalTemp,nextPtr,pwLen,0,2);
            nextPtr+=2; // 비밀번호 길이
            int i = ((pwLen[0]&0xFF)-0x30)*10+((pwLen[1]&0xFF)-0x30);

            byte[] encPw = new byte[32];
            if (i>0){
                System.arraycopy(terminalTemp,nextPtr,encPw,0,i);
            }
            nextPtr+=i; //비밀번호Data
            if (SHOW_DEBUG)   Log.d(TAG, "비밀번호 INDEX   : "+FTDriverUtil.byteArrayToHexString(pwLen));
            if (SHOW_DEBUG)   Log.d(TAG, "비밀번호 DATA    : "+FTDriverUtil.byteArrayToHexString(encPw));

            byte[] emvFlag = new byte[2];
            byte[] tempemvDataLen = new byte[4];
            int emvDataLen=0;
            byte[] emvData = null;

            if (trasnType[0]==0x31){
                System.arraycopy(terminalTemp,nextPtr,emvFlag,0,1);
                nextPtr+=1;
                if (SHOW_DEBUG)   Log.d(TAG, "EMV FLAG         : "+emvFlag[0]);

                System.arraycopy(terminalTemp,nextPtr,tempemvDataLen,0,4);
                nextPtr+=4;
                if (SHOW_DEBUG)   Log.d(TAG, "EMV 데이터길이  : "+FTDriverUtil.byteArrayToHexString(tempemvDataLen));


                emvDataLen = ((tempemvDataLen[0]&0xFF)-0x30)*1000
                        +((tempemvDataLen[1]&0xFF)-0x30)*100
                        +((tempemvDataLen[2]&0xFF)-0x30)*10
                        +((tempemvDataLen[3]&0xFF)-0x30);
                emvData = new byte[emvDataLen];
                System.arraycopy(terminalTemp,nextPtr,emvData,0,emvDataLen);
                nextPtr+=emvDataLen;
                if (SHOW_DEBUG)   Log.d(TAG, "EMV 데이터["+Integer.toString(emvDataLen)+"] : "+FTDriverUtil.byteArrayToHexString(emvData));

            }

            System.arraycopy(terminalTemp,nextPtr,deviceName,0,16);
            nextPtr+=16; //리더기 Name 16
            if (SHOW_DEBUG)   Log.d(TAG, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString(deviceName));


            System.arraycopy(terminalTemp,nextPtr,deviceVersion,0,16);
            nextPtr+=16; //리더기 Version Len 16
            if (SHOW_DEBUG)   Log.d(TAG, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString(deviceVersion));


            System.arraycopy(terminalTemp,nextPtr,deviceSerial,0,10);
            if (SHOW_DEBUG)   Log.d(TAG, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString(deviceSerial));
            int isFallBack=0;

            if (trasnType[0]==0x32){
                isFallBack = (fbReason[0]-0x30)*10
                        +(fbReason[1]-0x30);
            }
        }



        int pos=0;

        packet[pos++]=STX;
        packet[pos++]=0x49; //응답요청
        if (serviceType.equals("41") || serviceType.equals("42") ){
            packet[pos++]=0x53; //암호화방식 "S"

        }else{
            packet[pos++]=0x4B;
        }
        System.arraycopy("0000".getBytes(), 0, packet, pos, 4);
        pos+=4; //응답코드

        if (serviceType.equals("41")  || serviceType.equals("42")){
            System.arraycopy("DK1".getBytes(), 0, packet, pos, 3);
            pos+=3;
        }else{
            System.arraycopy("POS".getBytes(), 0, packet, pos, 3);
            pos+=3;
        }

        System.arraycopy(serviceType.getBytes(), 0, packet, pos, 2);
        pos+=2;

        packet[pos++]=FS;

        System.arraycopy(tid.getBytes(), 0, packet, pos, 10);
        pos+=10;
        packet[pos++]=FS;

        // D1 and D2 send the track2 characters as-is, without the 0x45 marker or the crypto block
        // used by 41 and 42.
        if (serviceType.equals("D1") ||serviceType.equals("D2")){
            if (SHOW_DEBUG)   Log.d(TAG, "Track2    : 생략");

            int trackLen = track2.length();
            System.arraycopy(track2.getBytes(),0,packet,pos,trackLen);
            pos+=trackLen;

        }else{
            packet[pos++]=0x45; //현금영수증 마스킹 카드구분 "E"

            System.arraycopy(cardNo, 0, packet, pos, 20);
            pos+=20; //마스킹된 카드번호

            System.arraycopy(trasacnCnt, 0, packet, pos, 4);
            pos+=4; //Transaction Count

            System.arraycopy(tempCryptLen, 0, packet, pos, 4);
            pos+=4; //암호화 데이터 길이

            System.arraycopy(encData, 0, packet, pos, cryptLen);
            pos+=cryptLen; //암호화카드 번호

        }

        packet[pos++]=FS;
        System.arraycopy(spare1Code.getBytes(), 0, packet, pos, 2);
        pos+=2;

        packet[pos++]=FS;

        System.arraycopy(merchantNo.getBytes(), 0, packet, pos, merchantNo.length());
        pos+=merchantNo.length();

        packet[pos++]=FS;

        System.arraycopy(merchantDate.getBytes(), 0, packet, pos, merchantDate.length());
        pos+=merchantDate.length();
        packet[pos++]=FS;

        System.arraycopy(approvNo.getBytes(), 0, packet, pos, approvNo.length());
        pos+=approvNo.length();
        packet[pos++]=FS;

        // The original approval number and date are filled only for the cancel codes D2 and 42.
        if(serviceType.equals("D2") || serviceType.equals("42")){
            System.arraycopy(apprno.getBytes(), 0, packet, pos, apprno.length()); //원거래 승인번호
            pos+=apprno.length();
            if (SHOW_DEBUG)   Log.d(TAG, "원거래 승인번호      : "+apprno);
        }
        packet[pos++]=FS;

        if(serviceType.equals("D2") || serviceType.equals("42")){
            System.arraycopy(appr1.getBytes(), 0, packet, pos, appr1.length()); //원거래 승인일자
            pos+=appr1.length();
            if (SHOW_DEBUG)   Log.d(TAG, "원거래 승인일자      : "+appr1);
        }
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        // The same three-way selector on serviceCode as in the card request.
        if(serviceCode.equals("S2") || serviceCode.equals("Z2")){
            packet[pos++]=0x46;
        }else if(serviceCode.equals("S3")){
            packet[pos++]=0x45;
        }else {
            packet[pos++]=0x47;
        }       packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;


        System.arraycopy("OITR".getBytes(), 0, packet, pos, 4);
        pos+=4;

        System.arraycopy(unqNo.getBytes(), 0, packet, pos, 6);
        pos+=6;
        packet[pos++]=FS;

        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;


        System.arraycopy("A".getBytes(), 0, packet, pos, 1);
        pos+=1;

        packet[pos++]=FS;

        packet[pos++]=FS;
        packet[pos++]=FS;
        packet[pos++]=FS;


        // Base count of 6 tagged subfields, plus 1 for MB00 when signFlag is "Y"; the cash path
        // never adds FB.
        int hasMessage = 6;
        if(signFlag.equals("Y")){
            hasMessage += 1;
        }
        System.arraycopy(String.format("%02d",hasMessage).getBytes(), 0, packet, pos, 2);
        pos+=2;
        packet[pos++]=FS;

        System.arraycopy("CT02".getBytes(), 0, packet, pos, 4);
        pos+=4;
        packet[pos++]=FS;

        System.arraycopy("TF".getBytes(), 0, packet, pos, 2);
        pos+=2;

        System.arraycopy(terminalNo.getBytes(), 0, packet, pos, terminalNo.length());
        pos+=terminalNo.length();
        packet[pos++]=FS;

        System.arraycopy("SN00".getBytes(), 0, packet, pos, 4);
        pos+=4;

        // deviceSerial is always 10 bytes long, so the serial field is always 10 bytes wide, and
        // all zero on the track2 path.
        if (deviceSerial.length>0){
            System.arraycopy(deviceSerial, 0, packet, pos, 10);
        }
        pos+=10;
        packet[pos++]=FS;

        System.arraycopy("BN".getBytes(), 0, packet, pos, 2);
        pos+=2;
        if (barcodeNo.length()>0){
            System.arraycopy(barcodeNo.getBytes(), 0, packet, pos, 10);
            pos+=10;
        }
        packet[pos++]=FS;

        System.arraycopy("KSC".getBytes(), 0, packet, pos, 3);
        pos+=3;

        packet[pos++]=FS;

        System.arraycopy("TA".getBytes(), 0, packet, pos,("TA").length());
        pos+=("TA").length();

        // Reader name and version exist only when the reader reply was parsed; track2 requests put
        // sixteen '#' bytes in their place.
        if (track2.length()==0){
            System.arraycopy(deviceName, 0, packet, pos, 12);
            pos+=12; //리더기 이름 앞 12자리
            System.arraycopy(deviceVersion, 0, packet, pos, 4);
            pos+=4; //리더기 버전 앞 4자리
        }else{
            System.arraycopy("################".getBytes(), 0, packet, pos, 16);
            pos+=16;
        }

        System.arraycopy(DefindHeader.AppName.getBytes(), 0, packet, pos, DefindHeader.AppName.length());
        pos+=DefindHeader.AppName.length();

        packet[pos++]=FS;


        if (signFlag.equals("Y")){
            System.arraycopy("MB00".getBytes(), 0, packet, pos, 4);
            pos+=4;

            packet[pos++]=FS;
        }

        packet[pos++]=ETX;

        // 전체 길이는 뒤에 붙는 LRC 1바이트 포함
        System.arraycopy(String.format("%04d",pos+1).getBytes(), 0, packet, 3, 4);

        byte bccCheck = (byte) LRC(packet,pos);
        packet[pos++]=bccCheck;

        packetLen = pos;

        byte[] returnPacket = new byte[pos];
        System.arraycopy(packet, 0, returnPacket, 0, pos);

        // Runs after returnPacket has been copied, so passing these arrays to Dmemset leaves the
        // result intact.
        FTDriverUtil.Dmemset(terminalTemp);
        FTDriverUtil.Dmemset(cardNo);
        FTDriverUtil.Dmemset(packet);

        return returnPacket;
    }

    /**
     * For inputs of 9 to 18 bytes, keeps spaces and the first 8 non-space bytes and turns each
     * later non-space byte into '*' (0x2A). The result is always 18 bytes, zero-padded, so
     * "1234567890123456" becomes "12345678********" followed by two zero bytes. Shorter or longer
     * inputs are returned as the same array.
     */
    public  byte[] markByte(byte[]  buf, String mark) {
        byte[]  strBuf = new byte[18];
        if (buf.length > 8 && buf.length<=18 ) {
            int j = 0;
            int k = 0;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == 0x20) {
                    strBuf[j++] = buf[i];
                } else {
                    if (++k > 8) {
                        strBuf[j++] = 0x2A;
                    } else {
                        strBuf[j++] = buf[i];
                    }
                }
            }
            return strBuf;
        } else {
            return buf;
        }
    }

    /**
     * Masks according to the length after spaces are removed. 13 characters keep the first 6 and
     * add 7 '*'. 11 characters keep 3, add "****" and keep the last 4, so "01012345678" becomes
     * "010****5678". 10 characters starting with 010, 011 or 016 to 019 keep 3, add "***" and keep
     * the last 4; other 10-character inputs keep 2, add "****" and keep the last 4, so
     * "0212345678" becomes "02****5678". Other lengths up to 18 go to mark with the original
     * spaced text, and anything longer is returned unchanged.
     */
    public  String markForCashUnderThirteen(String buf)  {
        String noSpace = buf.replace(" ","");
        String checkOnelyNum = (noSpace.length()==13)?noSpace.substring(0,6)+"*******"
                :(noSpace.length()==11)?noSpace.substring(0, 3) + "****" +noSpace.substring(7, 11)
                : (noSpace.length()==10)?(noSpace.startsWith("010") || noSpace.startsWith("011") || noSpace.startsWith("016") || noSpace.startsWith("017")|| noSpace.startsWith("018")|| noSpace.startsWith("019"))?noSpace.substring(0, 3) + "***" +noSpace.substring(6, 10):noSpace.substring(0,2)+"****"+noSpace.substring(6,10)
                : (noSpace.length()<=18)?mark(buf,"*"):buf;
        return checkOnelyNum;
    }

    /**
     * Keeps spaces and the first 8 non-space characters and replaces every later non-space
     * character with '*', so "1234 5678 9012" becomes "1234 5678 ****". Strings of 8 characters or
     * fewer come back unchanged.
     */
    public  String mark(String buf, String mark) {
        String strBuf = "";
        if (buf.length() > 8) {
            int k = 0;
            for (int i = 0; i < buf.length(); i++) {
                if (buf.charAt(i) == ' ') {
                    strBuf += buf.charAt(i);
                } else {
                    if (++k > 8) {
                        strBuf += "*";
                    } else {
                        strBuf += buf.charAt(i);
                    }
                }
            }
            return strBuf;

        } else {
            return buf;
        }

    }


}
