/*
 * FTDI USB serial driver over android.hardware.usb: finds a known FTDI chip, asks for permission,
 * opens it, sets the line by vendor control transfers and moves data over the bulk endpoints. Every
 * bulk IN packet starts with 2 modem-status bytes, which read() strips.
 */
package com.zallezo.vpos.ftd;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class FTDriver {

	/**
	 * Each row holds vendor id, product id, a third value not read in this class, channel count
	 * and chip type. findId matches only the two ids, and the last two values shape setBaudrate's
	 * index.
	 */
	private static final UsbId[] IDS = {
			new UsbId(0x0403, 0x6001, 0x0600, 1, FTDICHIPTYPE.FT232RL),
			new UsbId(0x0403, 0x6010, 0x0500, 2, FTDICHIPTYPE.FT2232C),
			new UsbId(0x0403, 0x6014, 0x0900, 1, FTDICHIPTYPE.FT232H),
			new UsbId(0x0403, 0x6011, 0x0800, 4, FTDICHIPTYPE.FT4232HL),
			new UsbId(0x0403, 0x6015, 0x1000, 1, FTDICHIPTYPE.FT230X) };

	private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
	private static final int SIO_RESET = 0;
	private static final int SIO_SET_FLOW_CTRL = 2;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	private static final int MODEM_STATUS_LEN = 2;
	/**
	 * Timeouts are in milliseconds: a read polls for at most 100 ms and returns 0 if nothing came,
	 * and each write chunk or control request may wait up to 1000 ms.
	 */
	private static final int READ_TIMEOUT = 100;
	private static final int WRITE_TIMEOUT = 1000;

	private final UsbManager mManager;
	private PendingIntent mPermissionIntent;
	private UsbDevice mDevice;
	private UsbId mUsbId;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;

	/**
	 * The setters only store these values in memory and setSerialPropertyToChip sends them.
	 * Because open calls it, values set before begin reach the chip.
	 */
	private int mDataBits = 8;
	private int mParity;
	private int mStopBits;
	private int mBreak;

	/** Data left over from the last bulk IN packet for the next read() call. */
	private byte[] mPending = new byte[0];

	public FTDriver(UsbManager manager) {
		mManager = manager;
	}

	public void setPermissionIntent(PendingIntent intent) {
		mPermissionIntent = intent;
	}

	/**
	 * Returns true at once when already connected, and the baud rate is then ignored.
	 */
	public boolean begin(int baudrate) {
		if (isConnected()) {
			return true;
		}
		for (UsbDevice device : mManager.getDeviceList().values()) {
			UsbId id = findId(device);
			if (id == null) {
				continue;
			}
			// The first supported device without permission stops the scan: permission is
			// requested if an intent was set, and begin has to be called again after the user
			// grants it.
			if (!mManager.hasPermission(device)) {
				if (mPermissionIntent != null) {
					mManager.requestPermission(device, mPermissionIntent);
				}
				return false;
			}
			if (open(device, id, baudrate)) {
				return true;
			}
		}
		return false;
	}

	private static UsbId findId(UsbDevice device) {
		for (UsbId id : IDS) {
			if (id.mVid == device.getVendorId() && id.mPid == device.getProductId()) {
				return id;
			}
		}
		return null;
	}

	private boolean open(UsbDevice device, UsbId id, int baudrate) {
		UsbDeviceConnection connection = mManager.openDevice(device);
		// Only interface 0 is used; on any failure in this method the fields keep their old
		// values.
		if (connection == null || device.getInterfaceCount() == 0) {
			return false;
		}
		UsbInterface intf = device.getInterface(0);
		if (!connection.claimInterface(intf, true)) {
			connection.close();
			return false;
		}
		mEndpointIn = null;
		mEndpointOut = null;
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					mEndpointIn = ep;
				} else {
					mEndpointOut = ep;
				}
			}
		}
		if (mEndpointIn == null || mEndpointOut == null) {
			connection.releaseInterface(intf);
			connection.close();
			return false;
		}
		// Fields are assigned only after both bulk endpoints were found. mUsbId must be set before
		// setBaudrate, which reads its channel count and chip type.
		mDevice = device;
		mUsbId = id;
		mConnection = connection;
		mInterface = intf;
		mPending = new byte[0];
		// Reset, baud rate and line settings all go to channel index 1, in that order.
		int ch = 1;
		mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_RESET, 0, ch, null, 0, WRITE_TIMEOUT);
		setBaudrate(baudrate, ch);
		setSerialPropertyToChip(ch);
		return true;
	}

	/** Divisor of the 3 MHz base clock in eighths, encoded with the chip's sub-integer bits. */
	private void setBaudrate(int baudrate, int ch) {
		final int[] fraction = { 0, 3, 2, 4, 1, 5, 6, 7 };
		// Rounded divisor of 3 MHz in eighths: 9600 baud gives (24000000 + 4800) / 9600 = 2500
		// eighths, that is 312 whole and 4/8.
		int eighths = (3000000 * 8 + baudrate / 2) / baudrate;
		int encoded;
		// 8 and 12 eighths, reached at 3000000 and 2000000 baud, take the special codes 0 and 1.
		if (eighths == 8) {
			encoded = 0;
		} else if (eighths == 12) {
			encoded = 1;
		} else {
			// The whole part sits in the low bits and the table code from bit 14 up: for 9600, 312
			// | fraction[4] << 14 = 312 | 0x4000 = 0x4138.
			encoded = (eighths >> 3) | (fraction[eighths & 7] << 14);
		}
		// Bit 16, set for table codes 4 to 7, travels in wIndex. Multi-channel chips and the
		// FT232H put it in the high byte with the channel below it, for example 0x0001 for channel
		// 1 when the bit is clear.
		int index = (encoded >> 16) & 0x01;
		if (mUsbId.mNumOfChannels > 1 || mUsbId.mType == FTDICHIPTYPE.FT232H) {
			index = (index << 8) | ch;
		}
		mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_SET_BAUD_RATE, encoded & 0xFFFF, index,
				null, 0, WRITE_TIMEOUT);
	}

	/**
	 * Endpoints, interface and chip id keep their values until the next open replaces them.
	 */
	public void end() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
		}
		mConnection = null;
		mDevice = null;
		mPending = new byte[0];
	}

	public boolean isConnected() {
		return mConnection != null;
	}

	/** Returns the data bytes received, 0 when nothing came. */
	public int read(byte[] buf) {
		// Bytes left over from an earlier packet are served before any new transfer is made.
		if (mPending.length == 0) {
			UsbDeviceConnection connection = mConnection;
			if (connection == null) {
				return 0;
			}
			byte[] packet = new byte[mEndpointIn.getMaxPacketSize()];
			int len = connection.bulkTransfer(mEndpointIn, packet, packet.length, READ_TIMEOUT);
			// A failed or timed-out transfer, or a packet with only the status bytes, returns 0.
			if (len <= MODEM_STATUS_LEN) {
				return 0;
			}
			mPending = java.util.Arrays.copyOfRange(packet, MODEM_STATUS_LEN, len);
		}
		// Example: a 10-byte packet gives 8 data bytes. With a 5-byte buf this call returns 5 and
		// keeps 3, which the next call returns without touching USB.
		int n = Math.min(buf.length, mPending.length);
		System.arraycopy(mPending, 0, buf, 0, n);
		mPending = java.util.Arrays.copyOfRange(mPending, n, mPending.length);
		return n;
	}

	public int write(byte[] buf, int length) {
		if (mConnection == null) {
			return -1;
		}
		int written = 0;
		int max = mEndpointOut.getMaxPacketSize();
		while (written < length) {
			int chunk = Math.min(max, length - written);
			byte[] part = java.util.Arrays.copyOfRange(buf, written, written + chunk);
			int n = mConnection.bulkTransfer(mEndpointOut, part, chunk, WRITE_TIMEOUT);
			// A failed chunk ends the loop with the count sent so far, so a result below length
			// means a partial write.
			if (n < 0) {
				return written;
			}
			written += n;
		}
		return written;
	}

	/**
	 * Only stored; the chip gets the value at the next setSerialPropertyToChip call.
	 */
	public void setSerialPropertyDataBit(int dataBits, int ch) {
		mDataBits = dataBits;
	}

	public void setSerialPropertyParity(int parity, int ch) {
		mParity = parity;
	}

	public void setSerialPropertyStopBits(int stopBits, int ch) {
		mStopBits = stopBits;
	}

	public void setSerialPropertyBreak(int brk, int ch) {
		mBreak = brk;
	}

	/** Sends data bits | parity << 8 | stop bits << 11 | break << 14 as one line-property word. */
	public boolean setSerialPropertyToChip(int ch) {
		if (mConnection == null) {
			return false;
		}
		int value = mDataBits | mParity | mStopBits | mBreak;
		return mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_SET_DATA, value, ch, null, 0, WRITE_TIMEOUT) >= 0;
	}

	/** flow holds the handshake bits in its high byte (0x100 RTS/CTS, 0x200 DTR/DSR, 0x400 XON/XOFF). */
	public boolean setFlowControl(int ch, int flow) {
		if (mConnection == null) {
			return false;
		}
		// The channel sits in the low byte of wIndex below the handshake bits, so RTS/CTS on
		// channel 1 gives 0x101.
		return mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SIO_SET_FLOW_CTRL, 0, flow | ch, null, 0, WRITE_TIMEOUT) >= 0;
	}

	public void usbDetached(Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// Ends the session when the detached device's name matches the open one, and also when the
		// intent carries no device.
		if (mDevice != null && (device == null || mDevice.getDeviceName().equals(device.getDeviceName()))) {
			end();
		}
	}
}
