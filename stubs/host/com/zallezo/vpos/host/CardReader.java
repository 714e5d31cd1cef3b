/*
 * Stand-in for the USB card reader (a device with an FTDI serial chip). It is attached to
 * Robolectric's UsbManager as an FTDI device; ReaderConnection carries the bytes. It parses each
 * request frame (STX, LEN(2), [0x31 for DP636/DP636X], CMD, SEQ(2), DATA, ETX, LRC), checks the
 * LRC and answers CMD+0x10 (A4 gets B2, the key reply) in the same frame form with the request's
 * SEQ and RESP "00". A card read waits until the host presents a card. Its name, version and
 * serial are fixed values of this stand-in; the card data it sends is the card's own, unencrypted.
 */
package com.zallezo.vpos.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import com.zallezo.vpos.common.EncMSRManager;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;

public final class CardReader {

  public static final String NAME = "ZR-633 SECURE   ";
  public static final String VERSION = "V1.20           ";
  public static final String SERIAL = "ZR00012345";

  private static final byte STX = 0x02;
  private static final byte ETX = 0x03;
  private static final int PACKET = 64;
  private static final int STATUS_LEN = 2;

  private static volatile CardReader attached;

  private final UsbDevice device = ftdiDevice();
  private final ArrayDeque<byte[]> toApp = new ArrayDeque<>();
  private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
  private volatile ReaderConnection openConnection;
  private volatile int lineProperty = -1;
  private volatile int baudValue = -1;
  private final List<byte[]> held = new ArrayList<>();
  private boolean holding;
  private byte[] waitingCardRead;
  private Card card;
  private volatile int reads;
  private final StringBuilder commands = new StringBuilder();

  /** A card the host presents: inserted (IC) or swiped (with its service code). */
  public static final class Card {
    final String number;
    final String serviceCode;
    final String resp;

    private Card(String number, String serviceCode, String resp) {
      this.number = number;
      this.serviceCode = serviceCode;
      this.resp = resp;
    }

    public static Card inserted(String number) {
      return new Card(number, null, "00");
    }

    public static Card swiped(String number, String serviceCode) {
      return new Card(number, serviceCode, "00");
    }

    /** An IC card whose chip cannot be read: the reader answers "07" (fallback). */
    public static Card badChip(String number) {
      return new Card(number, null, "07");
    }

    /** An IC card pulled out during the read: the reader answers "14". */
    public static Card pulledOut(String number) {
      return new Card(number, null, "14");
    }
  }

  /** Plugs the reader in: the UsbManager lists it, with the app's permission or without. */
  public static CardReader attach(boolean permitted) {
    CardReader reader = new CardReader();
    attached = reader;
    shadowOf(usbManager()).addOrUpdateUsbDevice(reader.device, permitted);
    return reader;
  }

  static CardReader attached() {
    return attached;
  }

  private static UsbManager usbManager() {
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  public void permit() {
    shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
  }

  /** Unplugs the reader and returns the broadcast the system sends for it. */
  public Intent detach() {
    shadowOf(usbManager()).removeUsbDevice(device);
    if (attached == this) {
      attached = null;
    }
    return new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
  }

  /** Plugs this reader in again and returns the broadcast the system sends for it. */
  public Intent reattach() {
    attached = this;
    shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
  }

  public boolean isOpen() {
    return openConnection != null;
  }

  /** The FTDI line-property word the app set (data bits | parity | stop bits | break), -1 if none. */
  public int lineProperty() {
    return lineProperty;
  }

  /** The FTDI baud-rate divisor word the app set last, -1 if none. */
  public int baudValue() {
    return baudValue;
  }

  /** How many bulk IN reads the app has made. */
  public int reads() {
    return reads;
  }

  /** The commands the reader got, as hex, one per request: "A7 AC". */
  public synchronized String commands() {
    return commands.toString().trim();
  }

  /** A slow reader: its answers wait until release(). */
  public synchronized void hold() {
    holding = true;
  }

  public synchronized void release() {
    holding = false;
    for (byte[] frame : held) {
      send(frame);
    }
    held.clear();
  }

  /** Presents a card; a waiting card read is answered at once. */
  public synchronized void present(Card presented) {
    card = presented;
    if (waitingCardRead != null) {
      byte[] request = waitingCardRead;
      waitingCardRead = null;
      answerCardRead(request);
    }
  }

  /** Sends raw bytes to the app, as the reader's serial line would. */
  public synchronized void send(byte[] bytes) {
    for (int i = 0; i < bytes.length; i += PACKET - STATUS_LEN) {
      int n = Math.min(PACKET - STATUS_LEN, bytes.length - i);
      byte[] packet = new byte[n + STATUS_LEN];
      packet[0] = 0x01; // modem status
      packet[1] = 0x60; // line status: transmitter empty
      System.arraycopy(bytes, i, packet, STATUS_LEN, n);
      toApp.add(packet);
    }
    notifyAll();
  }

  /**
   * Bulk IN on a connection. Only the open one takes packets: a read still waiting on a closed
   * connection ends with nothing, and never takes (or reorders) the open one's answers.
   */
  synchronized byte[] nextPacket(ReaderConnection connection, int timeout) {
    if (connection != openConnection) {
      return null;
    }
    reads++;
    long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout > 0 ? timeout : 1000);
    try {
      while (connection == openConnection && toApp.isEmpty()) {
        long left = end - System.nanoTime();
        if (left <= 0) {
          return null;
        }
        TimeUnit.NANOSECONDS.timedWait(this, left);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
    return connection == openConnection ? toApp.poll() : null;
  }

  synchronized void control(ReaderConnection connection, int request, int value, int index) {
    if (request == 0 && value == 0) { // SIO_RESET: purge both buffers
      openConnection = connection;
      toApp.clear();
      fromApp.reset();
      notifyAll();
    } else if (request == 3) { // SIO_SET_BAUD_RATE
      baudValue = value;
    } else if (request == 4) { // SIO_SET_DATA
      lineProperty = value;
    }
  }

  synchronized void closed(ReaderConnection connection) {
    if (openConnection == connection) {
      openConnection = null;
      notifyAll();
    }
  }

  synchronized void receive(byte[] buffer, int offset, int length) {
    fromApp.write(buffer, offset, length);
    byte[] pending = fromApp.toByteArray();
    int start = 0;
    while (true) {
      while (start < pending.length && pending[start] != STX) {
        start++;
      }
      if (pending.length - start < 3) {
        break;
      }
      int total = (((pending[start + 1] & 0xFF) << 8) | (pending[start + 2] & 0xFF)) + 4;
      if (pending.length - start < total) {
        break;
      }
      byte[] frame = new byte[total];
      System.arraycopy(pending, start, frame, 0, total);
      start += total;
      handle(frame);
    }
    fromApp.reset();
    fromApp.write(pending, start, pending.length - start);
  }

  private void handle(byte[] frame) {
    int end = frame.length - 1;
    if (frame[end - 1] != ETX || (byte) EncMSRManager.LRC(frame, end) != frame[end]) {
      return; // a broken frame gets no answer
    }
    boolean dongle = frame[3] == 0x31;
    int cmd = frame[dongle ? 4 : 3] & 0xFF;
    commands.append(String.format("%02X ", cmd));
    switch (cmd) {
      case 0xC2: case 0xAE: case 0xA5:
        if (card == null) {
          waitingCardRead = frame;
        } else {
          answerCardRead(frame);
        }
        return;
      case 0xA7:
        answer(frame, cmd + 0x10, "00", pad("", 18) + NAME + VERSION);
        return;
      case 0xA0:
        answer(frame, cmd + 0x10, "00", "1" + NAME + VERSION + SERIAL);
        return;
      case 0xA1:
        answer(frame, cmd + 0x10, "00", "11" + "01" + NAME + VERSION + SERIAL);
        return;
      case 0xA4: {
        String key = data(frame, dongle);
        answer(frame, 0xB2, "00", "11" + "1" + "01" + String.format("%04d", key.length()) + key
            + NAME + VERSION + SERIAL);
        return;
      }
      default:
        answer(frame, cmd + 0x10, "00", "");
    }
  }

  private static String data(byte[] frame, boolean dongle) {
    int from = dongle ? 7 : 6;
    return new String(frame, from, frame.length - 2 - from, StandardCharsets.ISO_8859_1);
  }

  private void answerCardRead(byte[] request) {
    Card presented = card;
    card = null;
    boolean dongle = request[3] == 0x31;
    int cmd = request[dongle ? 4 : 3] & 0xFF;
    int reply = cmd == 0xC2 ? 0xD2 : cmd + 0x10;
    if (!presented.resp.equals("00")) {
      answer(request, reply, presented.resp, "");
      return;
    }
    answer(request, reply, "00", cardData(presented, cmd == 0xA5));
  }

  /** The DATA of a card-read answer (D2, BE, B5) for the card; a fallback read marks its reason. */
  public static String cardData(Card card, boolean fallbackRead) {
    String cardField = String.format("%02d", card.number.length()) + pad(card.number, 18);
    String track = card.number + "=" + "3012";
    String encrypted = "0001" + String.format("%04d", track.length()) + track;
    String body;
    if (card.serviceCode == null) {
      String emv = "9F2608" + "0000000000000000";
      body = "1" + pad("", 11) + cardField + pad("", 5) + encrypted + "00" + "1"
          + String.format("%04d", emv.length()) + emv;
    } else {
      body = "2" + pad("", 11) + (fallbackRead ? "01" : "00") + cardField + card.serviceCode + "  "
          + encrypted + "00";
    }
    return body + NAME + VERSION + SERIAL;
  }

  /** The answer frame is a request frame whose DATA starts with RESP: the app's own builder makes it. */
  private void answer(byte[] request, int cmd, String resp, String data) {
    boolean dongle = request[3] == 0x31;
    int seq = Integer.parseInt(new String(request, dongle ? 5 : 4, 2, StandardCharsets.US_ASCII));
    EncMSRManager frames = new EncMSRManager();
    frames.SetTypeOfSR(dongle);
    byte[] whole = frames.MakeRequestToReader((byte) cmd, seq, resp + data);
    if (holding) {
      held.add(whole);
    } else {
      send(whole);
    }
  }

  private static String pad(String text, int width) {
    StringBuilder sb = new StringBuilder(text);
    while (sb.length() < width) {
      sb.append(' ');
    }
    return sb.toString();
  }

  private static UsbDevice ftdiDevice() {
    UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
    UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
    UsbInterface intf = new UsbInterface(0, 0, "FT232R", 0xff, 0xff, 0xff);
    intf.setEndpoints(new Parcelable[] {in, out});
    UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 45);
    config.setInterfaces(new Parcelable[] {intf});
    return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
            "FT232R USB UART", "6.00", new UsbConfiguration[] {config}, SERIAL, false, false, false,
            false, false)
        .build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return SERIAL;
          }
        });
  }
}
