/*
 * Stand-ins for the VAN servers (approval, store info, key download), which can't be had here.
 * They listen on 127.0.0.1, read the frames EncMSRManager builds and answer in the forms ApprMain
 * and SecureTrans read, from the merchant table stubs/host/merchants.tsv. start() points
 * DefindHeader's endpoint fields at them.
 */
package com.zallezo.vpos.host;

import com.zallezo.vpos.common.DefindHeader;
import com.zallezo.vpos.common.EncMSRManager;
import com.zallezo.vpos.ftd.FTDriverUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Three loopback servers, each on a free port with a daemon thread that serves one connection at a
 * time and drops a connection on any IOException or RuntimeException before taking the next. The
 * approval server reads a frame sized by its four length digits, logs the service code, then
 * approves, cancels or refuses it against the in-memory approvals map, and answers with an EUC-KR
 * frame of fields split by FS. The store-info server sends ENQ first, then one record frame per
 * ACK. The merchant table is loaded once before any server starts, and the approval map and
 * service log are guarded by the instance lock, while the stall, segmenting and unique-length
 * switches are volatile so the test thread can set them while a server thread runs.
 */
public final class VanServers implements AutoCloseable {

  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  private static final byte ENQ = 0x05;
  private static final byte ACK = 0x06;
  private static final String FS = "\u001c";
  private static final Charset EUC_KR = Charset.forName("EUC-KR");
  private static final String CENTER_PHONE = "15449000";
  private static final long LATENCY_MS = 200;

  /** One row of the merchant table. */
  public static final class Merchant {
    public final String busi, tid, name, address, owner, phone, multi;

    Merchant(String[] row) {
      busi = row[0];
      tid = row[1];
      name = row[2];
      address = row[3];
      owner = row[4];
      phone = row[5];
      multi = row[6];
    }
  }

  /** An approval the server gave. */
  public static final class Approval {
    public final String authNo, tid, amount, request;
    public final byte[] signData;
    public boolean cancelled;

    Approval(String authNo, String tid, String amount, String request, byte[] signData) {
      this.authNo = authNo;
      this.tid = tid;
      this.amount = amount;
      this.request = request;
      this.signData = signData;
    }
  }

  private final List<Merchant> merchants = new ArrayList<>();
  private final Map<String, Approval> approvals = new HashMap<>();
  private final List<String> services = new ArrayList<>();
  private final List<ServerSocket> sockets = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private int authSeq;
  private int unqSeq;
  private volatile boolean stallNext;
  private volatile int uniqueLength = 20;
  private volatile boolean segmented;

  private VanServers() throws IOException {
    for (String line : Files.readAllLines(Paths.get("stubs/host/merchants.tsv"), StandardCharsets.UTF_8)) {
      if (!line.startsWith("#") && !line.isEmpty()) {
        merchants.add(new Merchant(line.split("\t")));
      }
    }
  }

  /** Starts the three servers and points DefindHeader at them. */
  public static VanServers start() throws IOException {
    VanServers van = new VanServers();
    DefindHeader.auth_ip = DefindHeader.infodn_ip = DefindHeader.keydn_ip = "127.0.0.1";
    DefindHeader.auth_port = van.listen(van::approval);
    DefindHeader.infodn_port = van.listen(van::storeInfo);
    DefindHeader.keydn_port = van.listen(van::keyDownload);
    return van;
  }

  private interface Session {
    void serve(InputStream in, OutputStream out) throws IOException;
  }

  private int listen(Session session) throws IOException {
    ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    sockets.add(server);
    Thread thread = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket client = server.accept()) {
          client.setSoTimeout(30000);
          session.serve(client.getInputStream(), client.getOutputStream());
        } catch (IOException | RuntimeException e) {
          // the client went away or sent what this server can't read; take the next one
        }
      }
    }, "van-" + server.getLocalPort());
    thread.setDaemon(true);
    thread.start();
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    for (ServerSocket socket : sockets) {
      socket.close();
    }
  }

  public Merchant merchant(String busi, String tid) {
    for (Merchant m : merchants) {
      if ((busi == null || m.busi.equals(busi)) && m.tid.equals(tid)) {
        return m;
      }
    }
    return null;
  }

  /** The next approval request is taken and approved, but its answer never leaves. */
  public void stallNextApproval() {
    stallNext = true;
  }

  /** The approval answers from now on come in two TCP segments, a moment apart. */
  public void segmentAnswers() {
    segmented = true;
  }

  /** The VAN unique numbers the approval server sends from now on have this many characters. */
  public void uniqueNumberLength(int length) {
    uniqueLength = length;
  }

  /** The service codes of the approval requests received, in order. */
  public synchronized List<String> services() {
    return new ArrayList<>(services);
  }

  public synchronized Approval approval(String authNo) {
    return approvals.get(authNo);
  }

  // ---- frames ----

  /** STX body ETX LRC; for an 'I' frame the 4 digits after STX 'I' type hold the whole length. */
  private static byte[] frame(byte[] body, boolean iFrame) {
    byte[] frame = new byte[body.length + 3];
    frame[0] = STX;
    System.arraycopy(body, 0, frame, 1, body.length);
    frame[body.length + 1] = ETX;
    if (iFrame) {
      byte[] len = String.format("%04d", frame.length).getBytes(StandardCharsets.US_ASCII);
      System.arraycopy(len, 0, frame, 3, 4);
    }
    frame[frame.length - 1] = (byte) EncMSRManager.LRC(frame, frame.length - 1);
    return frame;
  }

  /** Reads a frame up to ETX and the LRC after it; null at the end of the stream. */
  private static byte[] readToEtx(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      if (out.size() == 0 && b != STX) {
        continue;
      }
      out.write(b);
      if (b == ETX) {
        out.write(in.read());
        return out.toByteArray();
      }
    }
    return null;
  }

  /** Reads an 'I' frame by the length in its header; null at the end of the stream. */
  private static byte[] readIFrame(InputStream in) throws IOException {
    byte[] head = in.readNBytes(7);
    if (head.length < 7) {
      return null;
    }
    int len = Integer.parseInt(new String(head, 3, 4, StandardCharsets.US_ASCII));
    byte[] frame = new byte[len];
    System.arraycopy(head, 0, frame, 0, 7);
    if (in.readNBytes(frame, 7, len - 7) != len - 7
        || frame[len - 2] != ETX || (byte) EncMSRManager.LRC(frame, len - 1) != frame[len - 1]) {
      throw new IOException("broken frame");
    }
    return frame;
  }

  private static String field(String[] fields, int i) {
    return i < fields.length ? fields[i] : "";
  }

  // ---- approval ----

  private void approval(InputStream in, OutputStream out) throws IOException {
    byte[] request = readIFrame(in);
    if (request == null) {
      return;
    }
    String text = new String(request, StandardCharsets.ISO_8859_1);
    String[] f = text.split(FS, -1);
    String service = f[0].substring(f[0].length() - 2);
    synchronized (this) {
      services.add(service);
    }
    boolean stall = stallNext;
    stallNext = false;
    byte[] answer = answerApproval(f, service, text, request);
    if (stall) {
      in.read(); // the answer is lost: wait until the terminal gives up
      return;
    }
    latency(); // the card company's answer takes a while over a real network
    int first = segmented ? 30 : answer.length;
    out.write(answer, 0, first);
    out.flush();
    if (first < answer.length) {
      latency();
      out.write(answer, first, answer.length - first);
      out.flush();
    }
  }

  private static void latency() {
    try {
      Thread.sleep(LATENCY_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized byte[] answerApproval(String[] f, String service, String text, byte[] request) {
    String tid = field(f, 1);
    String amount = field(f, 4);
    boolean cancel = service.equals("S1") || service.equals("11") || service.equals("42")
        || service.equals("D2");
    boolean cash = service.startsWith("4") || service.startsWith("D");
    String result;
    String message;
    String authNo = "";
    // the request without its header, serial and LRC names a transaction for a network cancel
    String key = text.substring(12, text.length() - 2);
    if (merchant(null, tid) == null) {
      result = "X";
      message = "미등록 단말기";
    } else if (amount.isEmpty() || Long.parseLong(amount) == 0) {
      result = "X";
      message = "거래 금액 오류";
    } else if (!cancel) {
      authNo = String.format("%08d", ++authSeq);
      approvals.put(authNo, new Approval(authNo, tid, amount, key, signData(f, text)));
      result = "O";
      message = cash ? "현금영수증 승인" : "정상 승인";
    } else {
      Approval original = null;
      for (Approval a : approvals.values()) {
        if (field(f, 7).isEmpty() ? a.request.equals(key) : a.authNo.equals(field(f, 7).trim())) {
          original = a;
        }
      }
      if (original == null || !original.tid.equals(tid) || Long.parseLong(original.amount) != Long.parseLong(amount)) {
        result = "X";
        message = "원거래 없음";
      } else if (original.cancelled) {
        result = "R";
        message = "이미 취소된 거래";
      } else {
        original.cancelled = true;
        authNo = String.format("%08d", ++authSeq);
        result = "O";
        message = "취소 승인";
      }
    }
    String card = field(f, 2);
    char first = card.length() > 3 ? card.charAt(3) : ' ';
    String issuer = cash ? "0" : first == '4' ? "1" : first == '5' ? "5" : "12";
    String issuerName = cash ? "현금영수증" : first == '4' ? "국민카드" : first == '5' ? "삼성카드" : "비씨카드";
    String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    String unique = time + String.format("%07d", authSeq) + (cash ? "2" : "1");
    String[] a = new String[34];
    java.util.Arrays.fill(a, "");
    a[0] = "I" + (char) request[2] + "0000" + f[0].substring(7);
    a[1] = message;
    a[2] = authNo;
    a[3] = result;
    a[4] = issuer;
    a[5] = issuerName;
    a[6] = result.equals("O") && !cash ? "00" + tid.substring(2) : "";
    a[7] = time;
    a[11] = issuer;
    a[12] = issuerName;
    a[17] = a[18] = a[19] = "0";
    a[20] = message;
    a[21] = authNo.isEmpty() ? "" : " 승인번호 " + authNo;
    a[22] = " 금액 " + amount;
    a[25] = amount;
    a[26] = field(f, 5);
    a[31] = service;
    a[32] = unique.substring(0, uniqueLength);
    return frame(String.join(FS, a).getBytes(EUC_KR), true);
  }

  /** The sign image after its "KOVN2" tag in field 16, whose length (with the tag) is field 15. */
  private static byte[] signData(String[] f, String text) {
    String len = field(f, 15);
    if (len.isEmpty()) {
      return new byte[0];
    }
    int at = text.indexOf("KOVN2") + 5;
    return text.substring(at, at + Integer.parseInt(len) - 5).getBytes(StandardCharsets.ISO_8859_1);
  }

  // ---- store info ----

  private void storeInfo(InputStream in, OutputStream out) throws IOException {
    out.write(ENQ);
    out.flush();
    byte[] request = readToEtx(in);
    if (request == null) {
      return;
    }
    String[] f = new String(request, 1, request.length - 3, StandardCharsets.ISO_8859_1).split(FS, -1);
    Merchant m = merchant(f[0].substring(1), field(f, 4));
    if (m == null) {
      out.write(frame("LEX".getBytes(StandardCharsets.US_ASCII), false));
      out.flush();
      return;
    }
    String unique;
    synchronized (this) {
      unique = String.format("%s%06d", m.tid, ++unqSeq);
    }
    String[][] records = {
      {"1230", m.phone}, {"1240", CENTER_PHONE}, {"1400", m.name}, {"1401", m.address},
      {"1402", m.owner}, {"1600", m.multi}, {"1800", unique}
    };
    for (String[] record : records) {
      out.write(frame(("L" + record[0] + record[1]).getBytes(EUC_KR), false));
      out.flush();
      if (in.read() != ACK) {
        return;
      }
    }
    out.write(frame("LEO".getBytes(StandardCharsets.US_ASCII), false));
    out.flush();
  }

  // ---- key download ----

  private void keyDownload(InputStream in, OutputStream out) throws IOException {
    byte[] request = readIFrame(in);
    if (request == null) {
      return;
    }
    String[] f = new String(request, StandardCharsets.ISO_8859_1).split(FS, -1);
    String kind = f[0].substring(f[0].length() - 2);
    String[] a = new String[13];
    java.util.Arrays.fill(a, "");
    a[0] = "IS0000DK1" + kind;
    if (merchant(field(f, 2).trim(), field(f, 1).trim()) == null) {
      a[1] = "X";
    } else if (kind.equals("EC")) {
      a[1] = "O";
      a[6] = "1";
      a[7] = String.format("%02d", random.nextInt(99) + 1);
      a[8] = hex(16);
      a[10] = "0";
    } else {
      a[1] = "O";
      a[9] = "N";
      a[10] = "1";
      a[11] = hex(24);
    }
    out.write(frame(String.join(FS, a).getBytes(StandardCharsets.US_ASCII), true));
    out.flush();
  }

  private String hex(int bytes) {
    byte[] key = new byte[bytes];
    random.nextBytes(key);
    return FTDriverUtil.byteArrayToHexString(key);
  }
}
