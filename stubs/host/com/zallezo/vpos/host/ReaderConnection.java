/*
 * Part of the card reader stand-in (a device): Robolectric's UsbDeviceConnection shadow cannot pass
 * data to the app, so this one hands what the app writes by bulk OUT to the attached CardReader and
 * answers bulk IN from the reader in 64-byte FTDI packets (-1 on timeout). Registered in
 * robolectric.properties.
 */
package com.zallezo.vpos.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ReaderConnection extends ShadowUsbDeviceConnection {

  private CardReader reader = CardReader.attached();

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    if (reader == null) {
      return -1;
    }
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      reader.receive(buffer, offset, length);
      return length;
    }
    byte[] packet = reader.nextPacket(this, timeout);
    if (packet == null) {
      return -1;
    }
    int n = Math.min(length, packet.length);
    System.arraycopy(packet, 0, buffer, offset, n);
    return n;
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
      int length, int timeout) {
    if (reader != null) {
      reader.control(this, request, value, index);
    }
    return length;
  }

  @Implementation
  protected void close() {
    if (reader != null) {
      reader.closed(this);
      reader = null;
    }
  }
}
