/*
 * Drives downloadActivity under Robolectric, with a CardReader attached and a VanServers instance
 * started before each test and closed after it. The download helper types the business number and
 * TID, presses one of the two download buttons, waits for the outcome text, confirms it and checks
 * that the download screen is back in front. Results are read from the StoreInfo preferences, the
 * txtState label and the commands the reader received. The frame-form test builds the key request
 * directly with EncMSRManager under both reader settings.
 */
package com.zallezo.vpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;
import com.zallezo.vpos.activity.downloadActivity;
import com.zallezo.vpos.common.EncMSRManager;
import com.zallezo.vpos.host.CardReader;
import com.zallezo.vpos.host.Screens;
import com.zallezo.vpos.host.VanServers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  private final Screens screens = new Screens();
  private CardReader reader;
  private VanServers van;

  @Before
  public void setUp() throws Exception {
    reader = CardReader.attach(true);
    van = VanServers.start();
  }

  @After
  public void tearDown() throws Exception {
    van.close();
  }

  private static SharedPreferences storeInfo() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("StoreInfo", 0);
  }

  private downloadActivity download(int button, String busi, String tid, String done) {
    downloadActivity screen = screens.launch(downloadActivity.class, new Intent());
    ((EditText) screen.findViewById(R.id.txtBusi)).setText(busi);
    ((EditText) screen.findViewById(R.id.txtTID)).setText(tid);
    screen.findViewById(button).performClick();
    // waitForText returns the activity showing the text. Its aBtn must be pressed before
    // downloadActivity is in front again.
    screens.waitForText(R.id.tv_eventstate, done).findViewById(R.id.aBtn).performClick();
    assertTrue(screens.idle() instanceof downloadActivity);
    return screen;
  }

  private static String state(downloadActivity screen) {
    return ((TextView) screen.findViewById(R.id.txtState)).getText().toString();
  }

  @Test
  public void storeInfoDownloadStoresTheMerchant() {
    // aBtn downloads the merchant information and bBtn the reader keys, as the tests below use
    // them.
    downloadActivity screen = download(R.id.aBtn, "1234567890", "1000000001", "가맹점정보 결과 : [정상]");
    SharedPreferences p = storeInfo();
    assertEquals("1234567890", p.getString("Busi", ""));
    assertEquals("1000000001", p.getString("TID", ""));
    // The serial number comes from the attached reader, not from the typed fields.
    assertEquals(CardReader.SERIAL, p.getString("SN", ""));
    assertEquals("한빛상회", p.getString("StoreName", ""));
    assertEquals("서울시 중구 세종대로 110", p.getString("StoreAdress", ""));
    assertEquals("김한빛", p.getString("StoreBossName", ""));
    assertEquals("0212345678", p.getString("StoreTelNumber", ""));
    assertEquals("15449000", p.getString("CenterTelNumber", ""));
    assertEquals("N", p.getString("StoreMultiSNUse", ""));
    // StoreUnqNum is stored Base64 encoded; once decoded it is the TID followed by six digits.
    String unique = new String(Base64.decode(p.getString("StoreUnqNum", ""), Base64.NO_WRAP));
    assertTrue(unique.matches("1000000001\\d{6}"));
    assertEquals("성공", p.getString("StoreDownState", ""));
    assertEquals("진행상태 : 가맹점 정보 완료", state(screen));
  }

  @Test
  public void unknownMerchantFailsTheDownload() {
    // TID 9999999999 is refused: the state becomes 실패 and no store name is written.
    downloadActivity screen = download(R.id.aBtn, "1234567890", "9999999999", "가맹점정보 결과 : [비정상]");
    assertEquals("실패", storeInfo().getString("StoreDownState", ""));
    assertEquals("", storeInfo().getString("StoreName", ""));
    assertEquals("진행상태 : 가맹점 정보 오류", state(screen));
  }

  @Test
  public void keyDownloadLoadsTheReaderKeys() {
    downloadActivity screen = download(R.id.bBtn, "1234567890", "1000000001", "리더기 KEY 다운로드 완료");
    // Commands are recorded as space-separated codes in the order the reader got them; a full key
    // download sends five.
    assertEquals("A1 A4 A3 CA AC", reader.commands());
    assertEquals("성공", storeInfo().getString("KEYDownState", ""));
    assertEquals("진행상태 : 가맹점 KEY다운로드 완료", state(screen));
  }

  @Test
  public void keyRequestIsTheSameForBothReaderFrameForms() {
    // The same reader answer is wrapped in each frame form that SetTypeOfSR selects. The
    // key-download requests built from the two frames must be byte-identical, so the request
    // depends only on the answer and not on its framing.
    String answer = "00" + "11" + "01" + CardReader.NAME + CardReader.VERSION + CardReader.SERIAL;
    byte[][] requests = new byte[2][];
    for (int dongle = 0; dongle < 2; dongle++) {
      EncMSRManager manager = new EncMSRManager();
      manager.SetTypeOfSR(dongle == 1);
      byte[] frame = manager.MakeRequestToReader((byte) 0xB1, 1, answer);
      requests[dongle] = manager.MakeRequestOfKeyDownload("1234567890", "1000000001", "CJ-IOO00-1907221", frame);
    }
    assertArrayEquals(requests[0], requests[1]);
  }

  @Test
  public void refusedKeyDownloadFails() {
    // A refused key download stores 실패 under KEYDownState, the same key the success case sets to
    // 성공.
    downloadActivity screen = download(R.id.bBtn, "1234567890", "9999999999", "KEY 다운로드 거절");
    assertEquals("실패", storeInfo().getString("KEYDownState", ""));
    assertEquals("진행상태 : 가맹점 KEY 다운로드 오류", state(screen));
  }
}
