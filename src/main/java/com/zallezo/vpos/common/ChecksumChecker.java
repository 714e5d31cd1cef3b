package com.zallezo.vpos.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class ChecksumChecker {
    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: getFileChecksum(String file)
    //- 기 능: 파일 체크섬
    //- 파라메타: 파일체크용 파일 경로
    //------------------------------------------------------------------------------------------------------------------------
    public static long getFileChecksum(String file) throws IOException {
        return getFileChecksum(new File(file));
    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: getFileChecksum(File file)
    //- 기 능: 파일 체크섬
    //- 파라메타: 파일체크용 File
    //------------------------------------------------------------------------------------------------------------------------
    public static long getFileChecksum(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return getFileChecksum(fis);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: getFileChecksum(InputStream fis)
    //- 기 능: 스트림 체크섬
    //- 파라메타: 체크용 InputStream
    //------------------------------------------------------------------------------------------------------------------------
    public static long getFileChecksum(InputStream fis) throws IOException {
        CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
        byte[] buffer = new byte[1024];

        // 끝까지 읽어 체크섬 계산
        while (cis.read(buffer) >= 0) {
        }

        return cis.getChecksum().getValue();
    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: getByteArrayChecksum
    //- 기 능: BYTE 배열 체크섬
    //- 파라메타: 체크용 BYTE 배열
    //------------------------------------------------------------------------------------------------------------------------
    public static long getByteArrayChecksum(byte[] arr){
        Checksum crc32 = new CRC32();

        crc32.update(arr, 0, arr.length);

        long lngChecksum = crc32.getValue();

        // 체크섬 객체 초기화
        crc32.reset();

        return lngChecksum;
    }

}
