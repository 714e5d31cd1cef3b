/*
 * Bridges USB broadcasts and an FTDriver serial port for ApprMain: it opens the port at a baud
 * rate read from shared preferences, applies UART settings, and runs a background reader thread.
 * The reader assembles frames that start with byte 0x02 and carry a two-byte big-endian length,
 * then posts each finished frame to ApprMain.recvToSerial on the Handler's thread. The broadcast
 * side and the reader share the mStop and mRunningMainLoop flags, which stop the loop and keep a
 * second reader from starting. On attach or permission, begin must succeed before settings are
 * applied and the loop is started.
 */
package com.zallezo.vpos.ftd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.vpos.activity.ApprMain;
import com.zallezo.vpos.common.DefindHeader;

import java.util.Arrays;

public class UsbReceiver extends BroadcastReceiver {
	
	private Boolean SHOW_DEBUG = true;
	private String TAG = "VPOS-D";
	
	private StringBuilder mText;
	private Context mContext;
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * builds this receiver, and posted packets run on that thread.
	 */
	private Handler mHandler= new Handler();
	/**
	 * Checked by the reader after each read; closeUsbSerial and a detach broadcast set it to end
	 * the loop.
	 */
	public boolean mStop = false;
    /**
     * Set by mainloop and cleared only when the reader exits, so broadcasts start at most one
     * reader while it runs.
     */
    private boolean mRunningMainLoop = false;
    private int mTextFontSize = 12;
    private Typeface mTextTypeface = Typeface.MONOSPACE;
    private int mDisplayType = 0;
    private int mBaudrate = 115200;
    private int mDataBits = 8;
    private int mParity = 0;
    private int mStopBits = 0;
    private int mFlowControl = 0;
    private int mBreak = 0;
    
	private Activity mActivity;

	private FTDriver mSerial;	
	
	/**
	 * The activity must be an ApprMain, because the reader casts it when delivering packets.
	 */
	public UsbReceiver(Activity act, FTDriver device){
		this.mActivity = act;
		this.mContext = mActivity.getBaseContext();
		this.mSerial = device;
	}
	
	/**
	 * Stored values are strings; a missing key yields 115200, and a non-numeric value makes
	 * Integer.valueOf throw.
	 */
	public int loadDefaultBaudrate() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String baud = mPreferences.getString("baudrate_list", Integer.toString(115200));
		return Integer.valueOf(baud);
	}
	
	/**
	 * Needs the port opened by begin first, since each setting goes to the driver and
	 * setSerialPropertyToChip is called last.
	 */
	public void loadDefaultSettingValues() {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String val;
		val = mPreferences.getString("display_list", Integer.toString(0));
		mDisplayType = Integer.valueOf(val);
		val = mPreferences.getString("fontsize_list", Integer.toString(12));
		mTextFontSize = Integer.valueOf(val);
		val = mPreferences.getString("typeface_list", Integer.toString(3));
		// Values outside 0 to 3 leave the current typeface unchanged.
		switch (Integer.valueOf(val)) {
		case 0:
			mTextTypeface = Typeface.DEFAULT;
			break;
		case 1:
			mTextTypeface = Typeface.SANS_SERIF;
			break;
		case 2:
			mTextTypeface = Typeface.SERIF;
			break;
		case 3:
			mTextTypeface = Typeface.MONOSPACE;
			break;
		default:
			break;
		}
		val = mPreferences.getString("readlinefeedcode_list", Integer.toString(1));
		FTDriverUtil.mReadLinefeedCode = Integer.valueOf(val);
		val = mPreferences.getString("writelinefeedcode_list", Integer.toString(1));
		FTDriverUtil.mWriteLinefeedCode = Integer.valueOf(val);
		mPreferences.getString("email_edittext", "@gmail.com");
		
		//set uart config
		val = mPreferences.getString("databits_list",  Integer.toString(8));
		mDataBits = Integer.valueOf(val);
		mSerial.setSerialPropertyDataBit(mDataBits,1);
		
		val = mPreferences.getString("parity_list",  Integer.toString(0));
		// Each list index is shifted into its bit position before reaching the driver, e.g. parity
		// "1" gives 1 << 8 = 256, stop bits "1" gives 2048, break "1" gives 16384.
		mParity = Integer.valueOf(val) << 8;
		mSerial.setSerialPropertyParity(mParity,1);
		
		val = mPreferences.getString("stopbits_list",  Integer.toString(0));
		mStopBits = Integer.valueOf(val) << 11;
		mSerial.setSerialPropertyStopBits( mStopBits,1);
		
		val = mPreferences.getString("flowcontrol_list",  Integer.toString(0));
		mFlowControl = Integer.valueOf(val) << 8;
		mSerial.setFlowControl(1, mFlowControl);
		
		
		val = mPreferences.getString("break_list",  Integer.toString(0));
		mBreak = Integer.valueOf(val) << 14;
		mSerial.setSerialPropertyBreak(mBreak,1);
		
		mSerial.setSerialPropertyToChip(1);
	}
	
	/**
	 * Opens at the preferred baud rate but, unlike the broadcast paths, applies no UART settings
	 * and starts no reader.
	 */
	public void openUsbSerial() {
		
		if (SHOW_DEBUG) Log.d(TAG, "[UsbReceiver] openUsbSerial Check isConnected");
		if (mSerial.isConnected() == false) { 
			mBaudrate = loadDefaultBaudrate();
			if(mSerial.begin(mBaudrate) == false) {
				if (SHOW_DEBUG) Log.d(TAG, "[UsbReceiver] openUsbSerial 리더기 연결 실패");
				Toast.makeText(mContext, "리더기 연결 실패", Toast.LENGTH_SHORT).show();
				return;
			}
			if (SHOW_DEBUG) Log.d(TAG, "[UsbReceiver] openUsbSerial 리더기 연결 성공");
			Toast.makeText(mContext, "리더기 연결 성공", Toast.LENGTH_SHORT).show();
		} else {
			if (SHOW_DEBUG) Log.d(TAG, "[UsbReceiver] openUsbSerial isConnected TRUE");
		}
	}

	/**
	 * Sets mStop before end, so the reader leaves its loop after its current read returns.
	 */
	public void closeUsbSerial() {
		if (SHOW_DEBUG) Log.d(TAG, "[UsbReceiver] closeUsbSerial ");
		detachedUi();
		mStop = true;
		mSerial.end();
	}
	
	/**
	 * Only writes when connected; otherwise a toast is shown and the data is dropped.
	 */
	public void writeDataToSerial(byte[] wrData ){
		if (mSerial.isConnected()) {
            mSerial.write(wrData, wrData.length);
        } else {
        	Toast.makeText(mContext, "시큐어 리더기를 연결하여 주십시오.", Toast.LENGTH_SHORT).show();
        }
	}
	
	public void mainloop(){
		mStop = false;
		mRunningMainLoop = true;
		
		if (SHOW_DEBUG) {
			Log.d(TAG, "Serial RECV Thread start : ");
		}
		new Thread (mLoop).start();
	}
	
	private Runnable mLoop = new Runnable() {
	@Override
	public void run() {
		/** for receive */
		int readSize;	
		int index = 0;
		int stx_flag = 0;
		int packetLen = 0;
		
		byte[] rdata = new byte[1];
		byte[] resp = new byte[1024];
		do {
			// Reads into a one-byte array, so each pass handles readSize bytes, at most one.
			readSize = mSerial.read(rdata);
			
			for(int i=0; i<readSize; i++){
				// Guard for a frame that grows past 1024 bytes: all framing state resets and the
				// byte starts over at index 0.
				if (index >= resp.length) {
					Log.d(TAG, "Device RESP buffer full, packet discarded");
					Arrays.fill(resp, (byte) 0);
					index = 0;
					stx_flag = 0;
					packetLen = 0;
				}
				resp[index++] = rdata[i];
				// The byte is already stored, so a first 0x02 sits at resp[0]; later 0x02 bytes
				// inside a frame are kept as data.
				if (rdata[i] == 0x02 && stx_flag == 0) {
					Log.d(TAG, "Device STX Receved, STX_Flag = TRUE Set");
					stx_flag = 1;
					packetLen = 0;
					continue;
				}
				else {
					// Any byte arriving before an STX is discarded by resetting index to zero.
					if (index>0 && stx_flag !=1) {
						index = 0;
						Arrays.fill(resp, (byte) 0);
						Log.d(TAG, "Device TX_ERR " + FTDriverUtil.byteArrayToHexString(rdata));
						packetLen = 0;
						continue;
					}
				} 
				
				if (packetLen == 0 && index == 3) {
					// Once STX and two length bytes are in, e.g. 02 00 05 gives 5 + 4 = 9 bytes
					// for the whole frame.
					packetLen = (((resp[1] & 0xff)<<8) | (resp[2] & 0xff)) + 4; //4 (stx + len1 + len0 + etx)
					Log.d(TAG, "Device Received RESP Len = ["+ packetLen +"]");
					// A length field of 1021 gives 1025 and is dropped; 1020 gives exactly 1024
					// and fits.
					if (packetLen > resp.length) {
						Log.d(TAG, "Device RESP Len exceeds buffer, packet discarded");
						Arrays.fill(resp, (byte) 0);
						index = 0;
						stx_flag = 0;
						packetLen = 0;
						continue;
					}
				}
				
				// Reached only after packetLen is set, because index is at least 3 once it is
				// nonzero.
				if (index == packetLen) {
					Log.d(TAG, "Device Received Done");
					// A fresh array per packet, handed to ApprMain on the Handler's thread; each post
					// keeps its own packet.
					final byte[] packet = new byte[packetLen];
					for(int j= 0 ; j< packetLen; j++){
						packet[j] = resp[j] ;
					}
					
					// The post copies nothing more; recvToSerial receives the array built above
					// while the reader reuses resp.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							((ApprMain)mActivity).recvToSerial( packet );
						}
					});
					FTDriverUtil.Dmemset(resp);
					FTDriverUtil.Dmemset(rdata);
					index = 0;
					stx_flag =0;
					packetLen = 0;
				}
			}
		} while (mStop == false);
		// Cleared after exit so a later attach or permission broadcast can start a new reader.
		mRunningMainLoop = false;
		Log.d(TAG, "Device attached while end ");
	}
	};
	
	private char OnReadMessage(byte[] readBuffer) {
		return FTDriverUtil.getSerialDataToChar(readBuffer);
	}
	
	/**
	 * Shows the toast only while the driver still reports a connection, so callers run it before
	 * end.
	 */
	private void detachedUi(){
		if(mSerial.isConnected()){
			Toast.makeText(mContext, "리더기 연결 해제", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			if (SHOW_DEBUG) {
				Log.d(TAG, "Device attached");
				Toast.makeText(mContext, "Device attached", Toast.LENGTH_SHORT).show();
			}
			// When begin fails the method returns without starting the reader; settings load only
			// after a successful begin.
			if( !mSerial.isConnected()) {
				if (SHOW_DEBUG) {
					Log.d(TAG, "Device attached begin");
					Toast.makeText(mContext, "Device attached begin", Toast.LENGTH_SHORT).show();
				}
				mBaudrate = loadDefaultBaudrate();
				if(!mSerial.begin(mBaudrate)) {
					return;
				}
				Toast.makeText(mContext, "케이블 재연결", Toast.LENGTH_SHORT).show();
				loadDefaultSettingValues();
			} 
			if (!mRunningMainLoop) {
				if (SHOW_DEBUG) {
					Log.d(TAG, "Device attached mainloop");
					Toast.makeText(mContext, "Device attached mainloop", Toast.LENGTH_SHORT).show();
				}
				mainloop();
			}
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			if (SHOW_DEBUG) {
				Log.d(TAG, "Device detached");
				Toast.makeText(mContext, "케이블 분리", Toast.LENGTH_SHORT).show();
			}
			// Stops the reader before the driver is told of the detach and closed.
			mStop = true;
			detachedUi();
			mSerial.usbDetached(intent);
			mSerial.end();
		}
		else if (DefindHeader.ACTION_USB_PERMISSION.equals(action)) {
	    	if (SHOW_DEBUG) {
				Log.d(TAG, "Request permission");
				Toast.makeText(mContext, "Request permission", Toast.LENGTH_SHORT).show();
			}
	    	// Only the connect check and begin run under this receiver's monitor; the reader start
	    	// below is outside it.
	    	synchronized (this) 
    		{
	        	if ( !mSerial.isConnected()) {
	        		if (SHOW_DEBUG) {
						Log.d(TAG, "Request permission begin");
						Toast.makeText(mContext, "Request permission begin", Toast.LENGTH_SHORT).show();
					}
	        		mBaudrate = loadDefaultBaudrate();
	        		if(!mSerial.begin(mBaudrate)) {
	        			return;
	        		}
	        		loadDefaultSettingValues();
	        	}
			}
        	if (!mRunningMainLoop) {
        		if (SHOW_DEBUG) {
					Log.d(TAG, "Request permission mainloop");
					Toast.makeText(mContext, "Request permission mainloop", Toast.LENGTH_SHORT).show();
				}
        		mainloop();
        	}
	    }
	}
}
