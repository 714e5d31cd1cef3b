/*
 * Runs payments end to end under Robolectric. Each test attaches a CardReader and starts a
 * VanServers instance; cards are presented to the reader, and the server records the services,
 * approvals and signature data it receives. Requests enter through ApprovalActivity via request,
 * or from another app through StartActivity or Bypass_activity with the by* extras built by
 * outside, and their answer is read from the finishing activity's result intent. Result code 1
 * accompanies success and 2 the refusals checked here, and approvals made through the screens also
 * land in the LastAuthInfo preferences.
 */
package com.zallezo.vpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import com.zallezo.bmpComp.kovan_comp;
import com.zallezo.vpos.activity.ApprMain;
import com.zallezo.vpos.activity.ApprovalActivity;
import com.zallezo.vpos.activity.Bypass_activity;
import com.zallezo.vpos.activity.SignPActivity;
import com.zallezo.vpos.activity.StartActivity;
import com.zallezo.vpos.activity.activity_selectInput;
import com.zallezo.vpos.ftd.FTDriverUtil;
import com.zallezo.vpos.host.CardReader;
import com.zallezo.vpos.host.CardReader.Card;
import com.zallezo.vpos.host.Screens;
import com.zallezo.vpos.host.VanServers;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

  /**
   * Sixteen-digit card number; results show only its first eight digits, followed by asterisks.
   */
  private static final String CARD = "4518441234567890";
  /**
   * The TID stored in StoreInfo; an outside request with another byTID, or with none, is refused
   * with 4003.
   */
  private static final String TID = "1000000001";
  private final Screens screens = new Screens();
  private CardReader reader;
  private VanServers van;

  @Before
  public void setUp() throws Exception {
    reader = CardReader.attach(true);
    van = VanServers.start();
    // SignPadName 화면 makes a 60000 credit request open SignPActivity, while 무서명 skips that screen.
    prefs("StoreInfo").edit().putString("Busi", "1234567890").putString("TID", TID)
        .putString("StoreName", "한빛상회").putString("SignPadName", "화면").commit();
    // Both integrity states are stored as Base64 of 성공; setting either one to 실패 makes outside
    // requests fail.
    setUpStoredStates();
  }

  @After
  public void tearDown() throws Exception {
    van.close();
  }

  private static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
  }

  private static void type(Activity activity, int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  /** Fills ApprovalActivity as a person would and presses 승인 요청. */
  private Activity request(int item, String amount, String orgDate, String orgAuth, String idno) {
    // Spinner positions used here: 0 credit approval (S0), 1 its cancel (S1), 2 cash receipt (D1),
    // 3 its cancel (D2).
    ApprovalActivity screen = screens.launch(ApprovalActivity.class, new Intent());
    ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(item);
    // Idles so the selection is handled before the fields are filled.
    screens.idle();
    type(screen, R.id.txtAmt, amount);
    // The installment is typed as 0 for the credit items and 00 for the cash receipt items.
    type(screen, R.id.txtInstall, item < 2 ? "0" : "00");
    type(screen, R.id.txtOrgDate, orgDate);
    type(screen, R.id.txtOrgAuthno, orgAuth);
    type(screen, R.id.txtidno, idno);
    screen.findViewById(R.id.aBtn).performClick();
    // Returns whichever activity is in front afterwards, so callers can tell ApprMain from
    // SignPActivity.
    return screens.idle();
  }

  /** Waits for the approval screen's outcome and presses 확인. */
  private void finishWith(String text) {
    screens.waitForText(R.id.tv_eventstate, text).findViewById(R.id.aBtn).performClick();
    screens.idle();
  }

  private static Intent outside(String tran, String amount) {
    // Builds a complete request that tests change one extra at a time; byAppCardNum is 21 spaces
    // and bySeumGbun two.
    return new Intent(Intent.ACTION_VIEW).putExtra("byActive", "OutSideAppr").putExtra("byTran", tran)
        .putExtra("byAmt", amount).putExtra("byInstall", "00").putExtra("byTID", TID)
        .putExtra("byTaxAmt", "0").putExtra("bySfeeAmt", "0").putExtra("byFreeAmt", "0")
        .putExtra("bySeumGbun", "  ").putExtra("byTranSerial", "123456").putExtra("byOrgDate", "")
        .putExtra("byOrgAuth", "").putExtra("byIdno", "").putExtra("byAppCardNum", "                     ");
  }

  private Intent answer(Activity caller) {
    // Waits up to 15 s for the caller to finish; the result is null if it finished without setting
    // one.
    screens.waitUntil(caller::isFinishing, Duration.ofSeconds(15));
    return shadowOf(caller).getResultIntent();
  }

  @Test
  public void creditApprovalThenCancelThenRefusedSecondCancel() {
    // At 10000, ApprMain comes up directly without a signature screen.
    assertTrue(request(0, "10000", "", "", "") instanceof ApprMain);
    reader.present(Card.inserted(CARD));
    finishWith("거래 정상");
    SharedPreferences last = prefs("LastAuthInfo");
    String authNo = last.getString("rtn_Authno", "");
    assertEquals("0000", last.getString("rtn_LEDCode", ""));
    assertEquals("S0", last.getString("rtn_Tran", ""));
    // LastAuthInfo keeps the amount as nine zero-padded digits, so 10000 becomes 000010000, while
    // outside results return it unpadded.
    assertEquals("000010000", last.getString("rtn_AmountNum", ""));
    assertEquals("AA", last.getString("rtn_IssuerCode", ""));
    assertEquals("45184412********", last.getString("rtn_CardBinNum", "").trim());
    assertFalse(van.approval(authNo).cancelled);
    String cardHex = FTDriverUtil.byteArrayToHexString(CARD.getBytes());
    // The card number's hex form, as byteArrayToHexString gives it for the ASCII digits, must
    // appear in no log message.
    assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(cardHex)));

    // Cancels using original date 261218 and the approval number; the server then marks that
    // approval cancelled.
    request(1, "10000", "261218", authNo, "");
    reader.present(Card.inserted(CARD));
    finishWith("거래 정상");
    assertTrue(van.approval(authNo).cancelled);
    assertEquals("S1", prefs("LastAuthInfo").getString("rtn_Tran", ""));

    // Cancelling the same approval a second time from outside is refused with result code 2 and
    // LED code 8325.
    Intent again = outside("S1", "10000").putExtra("byOrgAuth", authNo).putExtra("byOrgDate", "261218");
    StartActivity start = screens.launch(StartActivity.class, again);
    reader.present(Card.inserted(CARD));
    Intent result = answer(start);
    assertEquals(2, shadowOf(start).getResultCode());
    assertEquals("8325", result.getStringExtra("rtn_LEDCode"));
  }

  @Test
  public void cashReceiptWithIdNumberAndItsCancel() {
    request(2, "5000", "", "", "01012345678");
    // With an ID number typed, the reader has received only AC and no card is presented.
    assertEquals("AC", reader.commands());
    finishWith("거래 정상");
    String authNo = prefs("LastAuthInfo").getString("rtn_Authno", "");
    // A phone-style number is masked as its first three digits, four asterisks and its last four.
    assertEquals("010****5678", prefs("LastAuthInfo").getString("rtn_CardBinNum", ""));
    request(3, "5000", "261218", authNo, "01012345678");
    finishWith("거래 정상");
    assertEquals(Arrays.asList("D1", "D2"), van.services());
    assertTrue(van.approval(authNo).cancelled);
  }

  @Test
  public void cashReceiptWithCardThroughTheKeypadsReaderButton() {
    // Transaction 41 from outside opens the activity_selectInput keypad on top of StartActivity.
    StartActivity start = screens.launch(StartActivity.class, outside("41", "5000"));
    activity_selectInput keypad = (activity_selectInput) screens.top();
    keypad.findViewById(R.id.button_Reader).performClick();
    assertTrue(screens.idle() instanceof ApprMain);
    // With a swiped card the request goes out as service 41, while a number typed on the keypad in
    // the next test goes out as D1.
    reader.present(Card.swiped(CARD, "101"));
    Intent result = answer(start);
    assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
    assertEquals("45184412********", result.getStringExtra("rtn_CardBinNum").trim());
    assertEquals(Arrays.asList("41"), van.services());
  }

  @Test
  public void cashReceiptIdNumberFromTheKeypad() {
    StartActivity cancelled = screens.launch(StartActivity.class, outside("41", "5000"));
    // Backing out of the keypad answers 5017.
    screens.top().onBackPressed();
    assertEquals("5017", answer(cancelled).getStringExtra("rtn_LEDCode"));

    StartActivity start = screens.launch(StartActivity.class, outside("41", "5000"));
    activity_selectInput keypad = (activity_selectInput) screens.top();
    // Each digit is pressed through its t9_key_ view id, looked up by name.
    for (char digit : "8001011234567".toCharArray()) {
      keypad.findViewById(keypad.getResources().getIdentifier("t9_key_" + digit, "id",
          keypad.getPackageName())).performClick();
    }
    keypad.findViewById(R.id.t9_key_ok).performClick();
    Intent result = answer(start);
    assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
    // A 13-digit number keeps its first six digits and masks the other seven.
    assertEquals("800101*******", result.getStringExtra("rtn_CardBinNum"));
    assertEquals(Arrays.asList("D1"), van.services());
  }

  /**
   * Native graphics mode makes the touch stroke actually render into the bitmap that is later
   * saved.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void signatureOver50000ReachesTheServer() throws Exception {
    SignPActivity sign = (SignPActivity) request(0, "60000", "", "", "");
    View canvas = ((FrameLayout) sign.findViewById(R.id.FOCanvas)).getChildAt(0);
    long t = SystemClock.uptimeMillis();
    // Down, move and up form one stroke from (10, 10) to (200, 150).
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 150, 0));
    canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 150, 0));
    sign.findViewById(R.id.ComplateBtn).performClick();
    assertTrue(screens.idle() instanceof ApprMain);
    reader.present(Card.inserted(CARD));
    finishWith("거래 정상");

    // Pixel data follows 62 header bytes (14-byte file header, 40-byte info header, 8-byte
    // two-colour palette) and is 1024 bytes long.
    byte[] bmp = Files.readAllBytes(new File(sign.getFilesDir(), "saveBitmapFile.bmp").toPath());
    byte[] image = Arrays.copyOfRange(bmp, 62, 62 + 1024);
    // ISO-8859-1 maps each byte to one char from 0 to 255, so any value other than 0xFF means the
    // stroke changed a pixel.
    assertTrue("the stroke left ink", new String(image, "ISO-8859-1").chars().anyMatch(b -> b != 0xFF));
    kovan_comp comp = new kovan_comp();
    int len = comp.kovan_compress(image);
    byte[] sent = van.approval(prefs("LastAuthInfo").getString("rtn_Authno", "")).signData;
    // The server must receive exactly the first len bytes the compressor produced from those
    // pixels.
    assertArrayEquals(Arrays.copyOf(comp.rtn_SignByte(), len), sent);
  }

  @Test
  public void noSignatureSettingSkipsTheSignScreen() {
    prefs("StoreInfo").edit().putString("SignPadName", "무서명").commit();
    assertTrue(request(0, "60000", "", "", "") instanceof ApprMain);
    reader.present(Card.inserted(CARD));
    finishWith("거래 정상");
    // With 무서명, the server receives empty signature data even at 60000.
    assertEquals(0, van.approval(prefs("LastAuthInfo").getString("rtn_Authno", "")).signData.length);
  }

  @Test
  public void outsidePaymentReturnsTheResultExtras() {
    Intent request = outside("S0", "10000");
    request.removeExtra("byTaxAmt"); // tax, tax-free amount and tax type may be left out
    request.removeExtra("byFreeAmt");
    request.removeExtra("bySeumGbun");
    StartActivity start = screens.launch(StartActivity.class, request);
    reader.present(Card.inserted(CARD));
    Intent result = answer(start);
    assertEquals(1, shadowOf(start).getResultCode());
    assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
    assertEquals("S0", result.getStringExtra("rtn_Tran"));
    // The amount comes back as sent, 10000, not in the padded form stored in LastAuthInfo.
    assertEquals("10000", result.getStringExtra("rtn_AmountNum"));
    assertEquals("AA", result.getStringExtra("rtn_IssuerCode"));
    assertEquals("국민카드", result.getStringExtra("rtn_IssuerName"));
    assertEquals("1", result.getStringExtra("rtn_CardTypeGubun"));
    // The approval number is eight characters long and the server date six.
    assertEquals(8, result.getStringExtra("rtn_Authno").length());
    assertEquals(6, result.getStringExtra("rtn_SevDate").length());
    assertEquals("한빛상회", result.getStringExtra("rtn_StoreName"));
  }

  @Test
  public void shortVanUniqueNumberStillReturnsTheResult() {
    for (int length : new int[] {19, 17}) {
      // Server unique numbers of 19 and 17 characters come back as 18 and 17: the 19-character one
      // is cut to 18.
      van.uniqueNumberLength(length);
      StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
      reader.present(Card.inserted(CARD));
      Intent result = answer(start);
      assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
      // With this server setting, the card type field comes back as two spaces instead of 1.
      assertEquals("  ", result.getStringExtra("rtn_CardTypeGubun"));
      assertEquals(Math.min(length, 18), result.getStringExtra("rtn_VANUnqTranNum").length());
    }
  }

  @Test
  public void outsideRequestsAreRefusedByTheirChecks() {
    // Columns: preference key, value to store Base64 encoded, extra to override, its value,
    // expected LED code. An empty key leaves the stored states as setUpStoredStates left them.
    String[][] cases = {
      {"IntegriytyState", "실패", "byAmt", "10000", "4002"},
      {"AppIntegriytyState", "실패", "byAmt", "10000", "3001"},
      {"", "", "byAmt", "123456789", "5002"},
      {"", "", "byAmt", "", "5002"},
      {"", "", "byInstall", "123", "5008"},
      {"", "", "byTID", "1000000009", "4003"},
      {"", "", "byTID", null, "4003"},
    };
    for (String[] c : cases) {
      // Restores both integrity states so that one case's failed state does not carry into the
      // next.
      setUpStoredStates();
      if (!c[0].isEmpty()) {
        prefs("StoreInfo").edit().putString(c[0], Base64.encodeToString(c[1].getBytes(), Base64.NO_WRAP)).commit();
      }
      StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000").putExtra(c[2], c[3]));
      // Each refusal happens during the launch itself: the activity is already finishing, with
      // result code 2.
      assertTrue(start.isFinishing());
      assertEquals(2, shadowOf(start).getResultCode());
      assertEquals(c[4], shadowOf(start).getResultIntent().getStringExtra("rtn_LEDCode"));
    }
    // No case reaches the reader.
    assertEquals("", reader.commands());
  }

  /**
   * Called from setUp and again before each table case.
   */
  private void setUpStoredStates() {
    prefs("StoreInfo").edit()
        .putString("IntegriytyState", Base64.encodeToString("성공".getBytes(), Base64.NO_WRAP))
        .putString("AppIntegriytyState", Base64.encodeToString("성공".getBytes(), Base64.NO_WRAP))
        .commit();
  }

  @Test
  public void outsideStoreInfoAndLastApproval() {
    prefs("StoreInfo").edit().putString("StoreBossName", "김한빛").commit();
    // OutSideinfodn answers at once with StoreInfo values such as the TID and the owner's name.
    StartActivity info = screens.launch(StartActivity.class,
        new Intent(Intent.ACTION_VIEW).putExtra("byActive", "OutSideinfodn"));
    assertEquals(1, shadowOf(info).getResultCode());
    assertEquals(TID, shadowOf(info).getResultIntent().getStringExtra("rtn_TID"));
    assertEquals("김한빛", shadowOf(info).getResultIntent().getStringExtra("rtn_StoreBossName"));

    prefs("LastAuthInfo").edit().putString("rtn_Authno", "00000042").putString("rtn_Tran", "S0").commit();
    // OutSideLastAuthInfo returns the saved LastAuthInfo values unchanged.
    StartActivity last = screens.launch(StartActivity.class,
        new Intent(Intent.ACTION_VIEW).putExtra("byActive", "OutSideLastAuthInfo"));
    assertEquals(1, shadowOf(last).getResultCode());
    assertEquals("00000042", shadowOf(last).getResultIntent().getStringExtra("rtn_Authno"));
    assertEquals("S0", shadowOf(last).getResultIntent().getStringExtra("rtn_Tran"));
  }

  @Test
  public void bypassRelaysTheApprovalResult() {
    // Bypass takes the padded amount, a business number and a 14-digit date, and the intent has no
    // action.
    Intent request = outside("S0", "000010000").setAction(null).putExtra("byBUSI", "1234567890")
        .putExtra("byDate", "20261218102030");
    Bypass_activity bypass = screens.launch(Bypass_activity.class, request);
    reader.present(Card.inserted(CARD));
    Intent result = answer(bypass);
    assertEquals(1, shadowOf(bypass).getResultCode());
    assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
    assertEquals("S0", result.getStringExtra("rtn_Tran"));
    assertEquals(8, result.getStringExtra("rtn_Authno").length());
    assertNull("the payment screen was started once", screens.idle());
  }

  @Test
  public void outsideCancelBroadcastEndsAWaitingPayment() {
    StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
    // While the payment waits for a card, the reader has received C2.
    assertEquals("C2", reader.commands());
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent("android.intent.action.SUPERSK", Uri.parse("OutsideCancel://stop")));
    Intent result = answer(start);
    assertEquals(2, shadowOf(start).getResultCode());
    assertEquals("8008", result.getStringExtra("rtn_LEDCode"));
    assertEquals("C2 AC", reader.commands());
  }

  @Test
  public void unansweredApprovalIsNetworkCancelledWith8003() {
    // The server takes the next approval request without answering it.
    van.stallNextApproval();
    StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
    reader.present(Card.inserted(CARD));
    // Waits for the request to reach the server, then idles 11 s and allows 25 s more for the app
    // to finish.
    screens.waitUntil(() -> !van.services().isEmpty(), Duration.ofSeconds(5));
    screens.idleFor(Duration.ofSeconds(11));
    screens.waitUntil(start::isFinishing, Duration.ofSeconds(25));
    Intent result = shadowOf(start).getResultIntent();
    assertEquals("8003", result.getStringExtra("rtn_LEDCode"));
    assertEquals("서버 응답 없음(망취소 완료)", result.getStringExtra("rtn_ServerMsg1"));
    // The unanswered S0 is followed by an S1, the network cancel that the server message reports.
    assertEquals(Arrays.asList("S0", "S1"), van.services());
  }

  @Test
  public void waitingCountEndsWith8007AfterFortySeconds() {
    // With WaitingCountSet, the screen counts down, and with no card presented the request ends
    // with 8007 within the 45 s allowed.
    prefs("StoreInfo").edit().putBoolean("WaitingCountSet", true).commit();
    StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
    screens.waitForText(R.id.tv_eventstate, "종료까지 남은시간 [1]초");
    screens.waitUntil(start::isFinishing, Duration.ofSeconds(45));
    assertEquals("8007", shadowOf(start).getResultIntent().getStringExtra("rtn_LEDCode"));
  }

  @Test
  public void unreadableChipFallsBackToSwipeOrCancelsBySetting() {
    request(0, "10000", "", "", "");
    reader.present(Card.badChip(CARD));
    // An unreadable chip makes the screen ask for the card to be swiped instead.
    screens.waitForText(R.id.tv_eventstate, "IC 카드를 제거 후 리더기에 읽혀 주세요");
    reader.present(Card.swiped(CARD, "201"));
    finishWith("거래 정상");
    // Over the fallback the reader receives C2, A5 and AC, in that order.
    assertEquals("C2 A5 AC", reader.commands());

    // With FBCancelSet, the same bad chip ends the request with 8009, and no new service reaches
    // the server, which still lists only the first approval's S0.
    prefs("StoreInfo").edit().putBoolean("FBCancelSet", true).commit();
    StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
    reader.present(Card.badChip(CARD));
    assertEquals("8009", answer(start).getStringExtra("rtn_LEDCode"));
    assertEquals(Arrays.asList("S0"), van.services());
  }

  @Test
  public void cardPulledOutDuringTheReadReturns5007() {
    StartActivity start = screens.launch(StartActivity.class, outside("S0", "10000"));
    reader.present(Card.pulledOut(CARD));
    // A card pulled out during the read shows a chip error, which must be confirmed before 5007 is
    // returned.
    screens.waitForText(R.id.tv_eventstate, "IC카드칩 오류").findViewById(R.id.aBtn).performClick();
    assertEquals("5007", answer(start).getStringExtra("rtn_LEDCode"));
  }

  @Test
  public void multiBusinessRequestReusesTheSavedSignature() throws Exception {
    prefs("StoreInfo").edit().putString("StoreMultiSNUse", "Y").commit();
    // The file is built from 62 zero header bytes, white 0xFF pixels and 40 dark bytes at offsets
    // 600 to 639.
    byte[] bmp = new byte[62 + 1024];
    Arrays.fill(bmp, 62, bmp.length, (byte) 0xFF);
    Arrays.fill(bmp, 600, 640, (byte) 0x00);
    Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveBitmapFile.bmp").toPath(), bmp);
    Intent request = outside("S0", "60000").putExtra("bySeumGbun", "ZZ").putExtra("byBUSI", "1234567890");
    StartActivity start = screens.launch(StartActivity.class, request);
    // With StoreMultiSNUse Y and bySeumGbun ZZ, a 60000 request goes straight to ApprMain without
    // the signature screen.
    assertTrue(screens.top() instanceof ApprMain);
    reader.present(Card.inserted(CARD));
    Intent result = answer(start);
    kovan_comp comp = new kovan_comp();
    int len = comp.kovan_compress(Arrays.copyOfRange(bmp, 62, bmp.length));
    byte[] sent = van.approval(result.getStringExtra("rtn_Authno")).signData;
    // The server must receive the compressed form of the file's pixels after the 62-byte header as
    // the signature data.
    assertArrayEquals(Arrays.copyOf(comp.rtn_SignByte(), len), sent);
  }
}
