/*
 * Seeds the StoreInfo preferences, launches one screen under Robolectric and reads its views. The
 * integrity history screen shows the date and time as stored and decodes the Base64 state. The
 * store info screen copies each stored value into its own field, and the approval screen is
 * checked for how it refuses an empty amount.
 */
package com.zallezo.vpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;
import com.zallezo.vpos.activity.ApprovalActivity;
import com.zallezo.vpos.activity.ShowIntegrityCheckLists;
import com.zallezo.vpos.activity.minfoActivity;
import com.zallezo.vpos.host.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

  private final Screens screens = new Screens();

  @Test
  public void integrityHistoryShowsStoredDateTimeAndState() {
    // The keys are spelled IntegriytyDate, IntegriytyTime and IntegriytyState, as the screen reads
    // them; only the state is Base64 (NO_WRAP) encoded.
    RuntimeEnvironment.getApplication().getSharedPreferences("StoreInfo", Context.MODE_PRIVATE).edit()
        .putString("IntegriytyDate", "26년 12월 18일(금)")
        .putString("IntegriytyTime", "10 : 20 : 30")
        .putString("IntegriytyState", Base64.encodeToString("성공".getBytes(), Base64.NO_WRAP))
        .commit();
    ShowIntegrityCheckLists screen = screens.launch(ShowIntegrityCheckLists.class, new Intent());
    String text = ((TextView) screen.findViewById(R.id.tv_eventstate)).getText().toString();
    // Each entry ends in a newline, the last one included.
    assertEquals("[날짜] : 26년 12월 18일(금)\n[시간] : 10 : 20 : 30\n[상태] : 성공\n", text);
  }

  @Test
  public void storeInfoScreenShowsStoredValues() {
    RuntimeEnvironment.getApplication().getSharedPreferences("StoreInfo", Context.MODE_PRIVATE).edit()
        .putString("StoreName", "한빛상회").putString("TID", "1000000001").putString("Busi", "1234567890")
        .putString("SN", "SN12345678").putString("StoreDownState", "성공")
        .putString("KEYDownState", "실패").commit();
    minfoActivity screen = screens.launch(minfoActivity.class, new Intent());
    assertEquals("한빛상회", text(screen, R.id.txtName));
    assertEquals("1000000001", text(screen, R.id.txtTID));
    assertEquals("1234567890", text(screen, R.id.txtBusi));
    assertEquals("SN12345678", text(screen, R.id.txtSerial));
    assertEquals("성공", text(screen, R.id.txtStatus));
    assertEquals("실패", text(screen, R.id.txtKey));
    // StoreMultiSNUse is not seeded, so N is what the screen shows when that key is absent.
    assertEquals("N", text(screen, R.id.txtMultiBusi));
  }

  @Test
  public void approvalRefusesAnEmptyAmount() {
    ApprovalActivity screen = screens.launch(ApprovalActivity.class, new Intent());
    // Pressing the request button with an empty amount sets an error on the amount field and
    // leaves ApprovalActivity in front.
    screen.findViewById(R.id.aBtn).performClick();
    EditText amount = screen.findViewById(R.id.txtAmt);
    assertEquals("금액을 입력 하거나 9자리까지 입력해 주세요", amount.getError().toString());
    assertTrue(screens.idle() instanceof ApprovalActivity);
  }

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
