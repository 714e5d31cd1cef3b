/*
 * These Robolectric tests drive the app's activities against a CardReader listed by the shadow
 * UsbManager. They cover the reader integrity check, USB detach, reattach and permission handling,
 * reassembly of reader frames, and the ID-number keypad. Each test sets its own preferences,
 * signature or permission first, because the activities read that state as they start. Screens
 * launches an activity and waits for text in tv_eventstate. Results are then read from views, from
 * the StoreInfo preferences, from the activity's result intent, or from the commands, read counts
 * and FTDI control values the CardReader records.
 */
package com.zallezo.vpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;
import com.zallezo.vpos.activity.ApprMain;
import com.zallezo.vpos.activity.MainActivity;
import com.zallezo.vpos.activity.activity_selectInput;
import com.zallezo.vpos.common.DefindHeader;
import com.zallezo.vpos.common.EncMSRManager;
import com.zallezo.vpos.ftd.UsbReceiver;
import com.zallezo.vpos.host.AppHost;
import com.zallezo.vpos.host.CardReader;
import com.zallezo.vpos.host.Screens;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

  /**
   * The integrity screen's closing prompt; tests that don't assert the success wording wait for it
   * before pressing aBtn.
   */
  private static final String DONE = "확인 버튼을 눌러 주세요";
  private final Screens screens = new Screens();
  private final Context app = RuntimeEnvironment.getApplication();

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * IntegriytyState is stored Base64-encoded with NO_WRAP, so it is decoded before being compared
   * with the success or failure word.
   */
  private String storedState() {
    String state = app.getSharedPreferences("StoreInfo", 0).getString("IntegriytyState", "");
    return new String(Base64.decode(state, Base64.NO_WRAP));
  }

  /**
   * DongleType is written before launch: "true" makes the app frame requests with the extra 0x31
   * byte (the DP636 form), which CardReader detects at frame index 3.
   */
  private MainActivity readerCheck(String dongleType) throws Exception {
    app.getSharedPreferences("StoreInfo", 0).edit().putString("DongleType", dongleType).commit();
    // The APK and package signature are in place before MainActivity starts, because it runs the
    // integrity check as it starts.
    AppHost.installSignedApk();
    CardReader reader = CardReader.attach(true);
    MainActivity main = screens.launch(MainActivity.class, new Intent());
    screens.waitForText(R.id.tv_eventstate, "리더기 무결성 점검 성공").findViewById(R.id.aBtn).performClick();
    assertTrue(screens.idle() instanceof MainActivity);
    // Exactly two requests, A7 then AC, must reach the reader; commands() trims the trailing space
    // after the last one.
    assertEquals("A7 AC", reader.commands());
    return main;
  }

  @Test
  public void readerCheckAnswersB7AndMainShowsTheReader() throws Exception {
    MainActivity main = readerCheck("false");
    assertTrue(text(main, R.id.tV_version).contains("리더기버전 [ZR-633 SECURV1.2]"));
    assertTrue(text(main, R.id.tV_version).contains("리더기 무결성 결과 [true]"));
    assertEquals("성공", storedState());
  }

  @Test
  public void readerCheckWorksInTheDp636FrameForm() throws Exception {
    MainActivity main = readerCheck("true");
    assertTrue(text(main, R.id.tV_version).contains("리더기버전 [ZR-633 SECURV1.2]"));
    assertTrue(text(main, R.id.tV_version).contains("리더기 무결성 결과 [true]"));
  }

  @Test
  public void withoutReaderTheCheckReturns4004() {
    ActivityController<ApprMain> controller = Robolectric.buildActivity(ApprMain.class,
        new Intent().putExtra("byActive", "itgr")).setup();
    assertTrue(controller.get().isFinishing());
    assertEquals(ApprMain.MSG_STATE_NG, shadowOf(controller.get()).getResultCode());
    assertEquals("4004", shadowOf(controller.get()).getResultIntent().getStringExtra("rtn_LEDCode"));
    // The lifecycle is run to destroy so the finished activity is torn down.
    controller.pause().stop().destroy();
  }

  @Test
  public void checkRunsAgainFromTheMainScreen() throws Exception {
    // No reader is attached here, so the check MainActivity runs at start records the failure that
    // the next two asserts expect.
    AppHost.installSignedApk();
    MainActivity main = screens.launch(MainActivity.class, new Intent());
    assertTrue(text(main, R.id.tV_version).contains("리더기 무결성 결과 [false]"));
    assertEquals("실패", storedState());
    // Attaching after launch means only the rerun started by the click below can reach the reader.
    CardReader.attach(true);
    main.findViewById(R.id.ShowIntergrityListLayout).performClick();
    screens.waitForText(R.id.tv_eventstate, DONE).findViewById(R.id.aBtn).performClick();
    assertTrue(screens.idle() instanceof MainActivity);
    assertTrue(text(main, R.id.tV_version).contains("리더기 무결성 결과 [true]"));
    assertEquals("성공", storedState());
  }

  @Test
  public void detachClosesThePortAndAttachReopensAndReads() throws Exception {
    // The baud rate comes from default preferences; the test only checks that reopening sets the
    // same divisor word as the first open did.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("baudrate_list", "9600").commit();
    CardReader reader = CardReader.attach(true);
    screens.launch(ApprMain.class, new Intent().putExtra("byActive", "itgr"));
    screens.waitForText(R.id.tv_eventstate, DONE);
    assertTrue(reader.isOpen());
    int baud = reader.baudValue();
    // detach() removes the device and returns the DETACHED broadcast; the app must close its
    // connection, which clears CardReader's open connection.
    app.sendBroadcast(reader.detach());
    screens.idle();
    assertFalse(reader.isOpen());
    Thread.sleep(300); // a person plugs it in again long after the reader thread's 100 ms read ends
    app.sendBroadcast(reader.reattach());
    screens.idle();
    assertTrue(reader.isOpen());
    assertEquals("the stored baud rate again", baud, reader.baudValue());
    // Each bulk IN call counts as a read, so more than two new reads within five seconds show a
    // reader thread polling the reopened port.
    int reads = reader.reads();
    screens.waitUntil(() -> reader.reads() > reads + 2, Duration.ofSeconds(5));
  }

  @Test
  public void permissionBroadcastOpensTheReader() throws Exception {
    // The device is listed without permission, so the app's open attempt fails and the screen
    // shows the connection-failure text.
    CardReader reader = CardReader.attach(false);
    ApprMain appr = screens.launch(ApprMain.class, new Intent().putExtra("byActive", "keydn"));
    assertFalse(reader.isOpen());
    assertTrue(text(appr, R.id.tv_eventstate).contains("리더기 연결 실패"));
    // Threads alive now are excluded, so only a thread started by the broadcast can count.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    app.sendBroadcast(new Intent(DefindHeader.ACTION_USB_PERMISSION)); // the user said no
    screens.idle();
    assertFalse(reader.isOpen());
    assertFalse("no reader thread on a closed port", readerThreadStartedSince(before));
    // Permission is granted before the second broadcast, so only this one can open the port.
    reader.permit();
    app.sendBroadcast(new Intent(DefindHeader.ACTION_USB_PERMISSION));
    screens.idle();
    assertTrue(reader.isOpen());
    // 8 is the line-property word with only the data-bits field set, to 8; parity, stop-bit and
    // break fields are zero.
    assertEquals(8, reader.lineProperty());
  }

  /** Looks for 300 ms for a thread, not among those listed before, that runs UsbReceiver's loop. */
  private static boolean readerThreadStartedSince(Set<Thread> before) throws InterruptedException {
    // 30 passes with a 10 ms sleep give the 300 ms window.
    for (int i = 0; i < 30; i++) {
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
        // The "$" prefix matches frames of UsbReceiver's nested or anonymous classes, such as a
        // reader thread's run method.
        if (!before.contains(thread.getKey()) && Arrays.stream(thread.getValue())
            .anyMatch(frame -> frame.getClassName().startsWith(UsbReceiver.class.getName() + "$"))) {
          return true;
        }
      }
      Thread.sleep(10);
    }
    return false;
  }

  @Test
  public void twoFramesReadBeforeTheScreenRunsAreBothHandled() throws Exception {
    CardReader reader = CardReader.attach(true);
    // Answers are queued, so the app's A7 request gets no B7 until release().
    reader.hold();
    screens.launch(ApprMain.class, new Intent().putExtra("byActive", "itgr"));
    int reads = reader.reads();
    reader.release(); // B7, then BC for a card read a screen before cancelled
    // A BC frame built with the app's own framer, with SEQ 1 and DATA "00", i.e. RESP 00 and no
    // further data.
    reader.send(new EncMSRManager().MakeRequestToReader((byte) 0xBC, 1, "00"));
    while (reader.reads() < reads + 5) {
      Thread.sleep(10); // the reader thread takes both before the screen runs
    }
    // Success still shows, so the BC frame that came after B7 did not hide the B7 answer.
    screens.waitForText(R.id.tv_eventstate, "리더기 무결성 점검 성공");
  }

  @Test
  public void frameLongerThanTheBufferIsDropped() {
    CardReader reader = CardReader.attach(true);
    reader.hold();
    screens.launch(ApprMain.class, new Intent().putExtra("byActive", "itgr"));
    // LEN bytes 0x04 0x01 give 1025, so this header claims a 1029-byte frame but only 5 bytes
    // arrive; it is queued ahead of the held B7, and success afterwards shows the app still found
    // B7.
    reader.send(new byte[] {0x02, 0x04, 0x01, 0x31, 0x32});
    reader.release();
    screens.waitForText(R.id.tv_eventstate, "리더기 무결성 점검 성공");
  }

  @Test
  public void keypadMasksLimitsAndReturnsTheIdNumber() {
    // byAmt is passed in so the test can check it comes back unchanged.
    Intent request = new Intent().putExtra("byTran", "41").putExtra("byAmt", "000001000");
    activity_selectInput keypad = screens.launch(activity_selectInput.class, request);
    int[] keys = {R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3};
    for (int key : keys) {
      keypad.findViewById(key).performClick();
    }
    // All digits but the last are masked.
    assertEquals("**3", text(keypad, R.id.textView_Pinnumber));
    keypad.findViewById(R.id.t9_key_backspace).performClick();
    assertEquals("**", text(keypad, R.id.textView_Pinnumber));
    // After the backspace "12" remains; twelve more zeros would make 14 digits, but the display
    // and byIdno hold 13, so input stops at 13 digits and the last zero is ignored.
    for (int i = 0; i < 12; i++) {
      keypad.findViewById(R.id.t9_key_0).performClick();
    }
    assertEquals("************0", text(keypad, R.id.textView_Pinnumber));
    keypad.findViewById(R.id.t9_key_ok).performClick();
    Intent result = shadowOf(keypad).getResultIntent();
    // Result code 1 is used both for OK here and for the reader button below.
    assertEquals(1, shadowOf(keypad).getResultCode());
    assertEquals("1200000000000", result.getStringExtra("byIdno"));
    assertEquals("000001000", result.getStringExtra("byAmt"));
  }

  @Test
  public void keypadReaderButtonReturnsTheExtrasUnchanged() {
    Intent request = new Intent().putExtra("byTran", "41").putExtra("byAmt", "000001000");
    activity_selectInput keypad = screens.launch(activity_selectInput.class, request);
    keypad.findViewById(R.id.t9_key_5).performClick();
    // The reader button returns without byIdno even though a digit was typed.
    keypad.findViewById(R.id.button_Reader).performClick();
    Intent result = shadowOf(keypad).getResultIntent();
    assertEquals(1, shadowOf(keypad).getResultCode());
    assertEquals(null, result.getStringExtra("byIdno"));
    assertEquals("000001000", result.getStringExtra("byAmt"));
  }
}
