package com.zallezo.vpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallezo.tran.SecureTrans;
import com.zallezo.vpos.common.DefindHeader;
import com.zallezo.vpos.common.EncMSRManager;
import com.zallezo.vpos.host.CardReader;
import com.zallezo.vpos.host.VanServers;
import java.nio.charset.Charset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureTransTest {

  private static final Charset EUC_KR = Charset.forName("EUC-KR");

  private static byte[] readerAnswer(String data) {
    return ("\u0002\u0000\u0000\u00D2" + "01" + "00" + data).getBytes(Charset.forName("ISO-8859-1"));
  }

  @Test
  public void transGetsAnApprovalAndDTransTheStoreRecords() throws Exception {
    try (VanServers van = VanServers.start()) {
      EncMSRManager enc = new EncMSRManager();
      enc.SetTypeOfSR(false);
      byte[] approval = enc.MAKE_ISPEC_USE_BYTEBUFFER("1000000001", "S0", "1000", "", "", "00", 0, null,
          "1234567890", "123456", "0", "0", "00000000", "", "  ", "N",
          readerAnswer(CardReader.cardData(CardReader.Card.inserted("4518441234567890"), false)));
      SecureTrans trans = new SecureTrans();
      van.segmentAnswers(); // as a real network may deliver it
      int len = trans.Trans("127.0.0.1", DefindHeader.auth_port, approval.length, approval);
      String[] fields = new String(trans.get_RespData(), 0, len, EUC_KR).split("\u001c");
      assertEquals("O", fields[3]);
      assertEquals("1000", fields[25]);
      assertEquals("정상 승인", fields[1]);

      byte[] info = enc.MakeRequestOfClientInfo("p", "1234567890", "    ", "    ", "1000000001",
          "CJ-IOO00-1907221", "", readerAnswer("1" + CardReader.NAME + CardReader.VERSION + CardReader.SERIAL));
      int total = trans.D_Trans("127.0.0.1", DefindHeader.infodn_port, info.length, info);
      String records = new String(trans.get_RespData(), 0, total, EUC_KR);
      assertTrue(records.contains("L1400한빛상회\u0003"));
      assertTrue(records.contains("L1402김한빛\u0003"));
      assertTrue(records.contains("LEO\u0003"));
    }
  }
}
