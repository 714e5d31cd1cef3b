/*
 * Appends text lines to dated files in the public Downloads directory: a daily log file with a
 * time prefix on each line, a separate .ini file that is rebuilt from a start marker, and a
 * cleanup that removes one older log file. Each call builds the path from the current date, opens
 * the file in append mode, writes, and closes it, so no state is kept between calls. Create and
 * write IOExceptions are logged to logcat and not thrown to the caller.
 */
package com.zallezo.vpos.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLog {

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: LogWrite
    //- 기 능: 로그 파일에 문자열을 기록한다.
    //- 파라메타: String WriteStr
    //------------------------------------------------------------------------------------------------------------------------
    public static void LogWrite(String WriteStr) {
        // The pattern yyyyMMdd gives eight digits for the local date, so each day gets its own
        // file and lines go to a new one after midnight.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        SimpleDateFormat simpledateformat;
        Date date;
        String datetime;
        String filename;

        // 파일명 생성
        simpledateformat = new SimpleDateFormat("yyyyMMdd");
        date = new Date();
        datetime = simpledateformat.format(date);
        filename = "KovanLog" + datetime;

        // 타임스템프 생성
        simpledateformat = new SimpleDateFormat("[HH:mm:ss] ");
        date = new Date();
        datetime = simpledateformat.format(date);

        // 파일 경로 생성
        String path = dir + "/" + filename + ".txt";
        File file = new File(path);

        // 파일존재 여부 확인, 존재하지 않으면 신규생성
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d("KOVAN-DEBUG", "File Create Error : " + e.toString());
                e.printStackTrace();
            }
        }else {
            if(!file.canWrite()  ) {
                file.setWritable(false);
                Log.d("KOVAN-DEBUG", "File Permission Set Resualt = " + false);
            }
        }

        // The true flag makes FileWriter append instead of truncating, and try-with-resources
        // flushes and closes the writer even if append throws.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file,true))) {
            writer.append(datetime);
            // Only the trailing space of the prefix separates it from the text; newLine adds the
            // platform line separator.
            writer.append(WriteStr);
            writer.newLine();
        } catch (IOException e) {
            Log.d("KOVAN-DEBUG", "Write Error : " + e.toString());
            e.printStackTrace();
        }

    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: LogWrite
    //- 기 능: 로그 파일에 바이트 배열을 기록한다.
    //- 파라메타: byte[] WriteByte
    //------------------------------------------------------------------------------------------------------------------------
    public static void LogWrite(byte[] WriteByte) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        SimpleDateFormat simpledateformat;
        Date date;
        String datetime;
        String filename;

        // 파일명 생성
        simpledateformat = new SimpleDateFormat("yyyyMMdd");
        date = new Date();
        datetime = simpledateformat.format(date);
        filename = "KovanLog" + datetime;

        // 타임스템프 생성
        simpledateformat = new SimpleDateFormat("[HH:mm:ss] ");
        date = new Date();
        datetime = simpledateformat.format(date);

        // 파일 경로 생성
        String path = dir + "/" + filename + ".txt";
        File file = new File(path);

        // 파일존재 여부 확인, 존재하지 않으면 신규생성
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d("KOVAN-DEBUG", "File Create Error : " + e.toString());
                e.printStackTrace();
            }
        }else {
            if(!file.canWrite()  ) {
                file.setWritable(false);
                Log.d("KOVAN-DEBUG", "File Permission Set Resualt = " + false);
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file,true))) {
            writer.append(datetime);
            // The bytes are decoded with the platform default charset, so bytes that are not valid
            // text may appear as replacement characters.
            writer.append(new String(WriteByte));
            writer.newLine();
        } catch (IOException e) {
            Log.d("KOVAN-DEBUG", "Write Error : " + e.toString());
            e.printStackTrace();
        }

    }
    /**
     * Writes to a separate daily .ini file and appends each line exactly as given, with no time
     * prefix.
     */
    public static void mDownload(String str) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        SimpleDateFormat simpledateformat;
        Date date;
        String datetime;
        String filename;

        // 파일명 생성
        simpledateformat = new SimpleDateFormat("yyyyMMdd");
        date = new Date();
        datetime = simpledateformat.format(date);
        filename = "MINFO" + datetime;

        // 타임스템프 생성
        simpledateformat = new SimpleDateFormat("[HH:mm:ss] ");
        date = new Date();
        datetime = simpledateformat.format(date);

        // 파일 경로 생성
        String path = dir + "/" + filename + ".ini";
        File file = new File(path);

        // 시작 표시면 기존 파일을 지우고, 파일이 존재하지 않으면 신규생성
        if(str.equals("MINFO WRITE START")){
            file.delete();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d("KOVAN-DEBUG", "File Create Error : " + e.toString());
                e.printStackTrace();
            }
        }else {
            if(!file.canWrite()  ) {
                file.setWritable(false);
                Log.d("KOVAN-DEBUG", "File Permission Set Resualt = " + false);
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file,true))) {
            // Only str is appended; the timestamp built above is not written into this file.
            writer.append(str);
            writer.newLine();
        } catch (IOException e) {
            Log.d("KOVAN-DEBUG", "Write Error : " + e.toString());
            e.printStackTrace();
        }

    }
    /**
     * Removes only the log file named for the date exactly two days back; files from three or more
     * days back are left in place by this method.
     */
    public static void OldLogFileDelete() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        SimpleDateFormat simpledateformat;
        Date date;
        String datetime;
        String filename;

        // 파일명 생성
        date = new Date();
        // 86400 * 2 * 1000 is 172,800,000 ms, two days, which fits in int before it is subtracted
        // from the long time.
        date.setTime(date.getTime() - (86400 * 2 * 1000));  // 하루 60 * 60 * 24 * 1000
        simpledateformat = new SimpleDateFormat("yyyyMMdd");
        datetime = simpledateformat.format(date);
        filename = "KovanLog" + datetime;
        String path2 = dir + "/" + filename + ".txt";
        File file2 = new File(path2);

        // 파일이 존재한면 지운다.
        if (file2.exists()) {
            file2.delete();
        }
    }


}
