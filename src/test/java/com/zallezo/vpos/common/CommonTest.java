/*
 * Tests ChecksumChecker's CRC-32 of a byte array and of a file, and AppLog's day-named files in
 * the Download folder. LogWrite appends time-stamped lines to KovanLog<yyyyMMdd>.txt. mDownload
 * leaves the day's MINFO file holding only its message. OldLogFileDelete removes the log from two
 * days ago but keeps yesterday's.
 */
package com.zallezo.vpos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallezo.vpos.host.AppHost;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

  private static final long DAY = 86400L * 1000;

  /**
   * The offset in milliseconds is added to now and formatted with the same yyyyMMdd pattern the
   * log names use.
   */
  private static String day(long offset) {
    return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset));
  }

  @Test
  public void checksumOfFileAndBytesIsTheirCrc32() throws Exception {
    byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
    File file = File.createTempFile("crc", ".bin");
    Files.write(file.toPath(), data);
    // 0xCBF43926 is the standard CRC-32 check value for the ASCII string "123456789"; the byte and
    // file paths must agree on it.
    assertEquals(0xCBF43926L, ChecksumChecker.getByteArrayChecksum(data));
    assertEquals(0xCBF43926L, ChecksumChecker.getFileChecksum(file.getPath()));
  }

  @Test
  public void logGoesToTheDaysFileAndTheTwoDayOldLogIsRemoved() throws Exception {
    File dir = AppHost.downloads();
    File old = new File(dir, "KovanLog" + day(-2 * DAY) + ".txt");
    File yesterday = new File(dir, "KovanLog" + day(-DAY) + ".txt");
    old.createNewFile();
    yesterday.createNewFile();
    File minfo = new File(dir, "MINFO" + day(0) + ".ini");
    // Earlier content is written first, so the assert below shows that mDownload's write replaced
    // it rather than appended.
    Files.write(minfo.toPath(), "1400 지난 가맹점\n".getBytes(StandardCharsets.UTF_8));

    AppLog.LogWrite("거래 시작");
    AppLog.LogWrite("B7".getBytes(StandardCharsets.US_ASCII));
    AppLog.mDownload("MINFO WRITE START");
    AppLog.OldLogFileDelete();

    String log = new String(Files.readAllBytes(new File(dir, "KovanLog" + day(0) + ".txt").toPath()),
        StandardCharsets.UTF_8);
    // Each entry is "[HH:mm:ss] text" and a newline; the byte-array overload logs the bytes as the
    // text "B7".
    assertTrue(log.matches("\\[\\d\\d:\\d\\d:\\d\\d\\] 거래 시작\n\\[\\d\\d:\\d\\d:\\d\\d\\] B7\n"));
    assertEquals("MINFO WRITE START\n", new String(
        Files.readAllBytes(minfo.toPath()), StandardCharsets.UTF_8));
    // The log from two days ago is deleted while yesterday's survives.
    assertFalse(old.exists());
    assertTrue(yesterday.exists());
  }
}
