/*
 * Collects a handwritten signature on a touch canvas and hands it on to ApprMain. MyView stores
 * touch points and redraws them as black segments. A Timer posts a tick number to the main-thread
 * Handler hd once a second to blink the guide area. When the complete button is pressed after at
 * least one stroke, the view's drawing cache is packed into a one-bit image, passed through
 * kovan_comp and written to app storage, and the resulting bytes plus the launch extras go to
 * ApprMain. For an OutSideAppr launch, ApprMain's result is repackaged and returned to this
 * activity's caller; otherwise this activity finishes at once.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.bmpComp.kovan_comp;
import com.zallezo.vpos.R;
import com.zallezo.vpos.common.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SignPActivity extends Activity implements View.OnClickListener {
 
	public TextView tvGuideLinearLy;
	public	LinearLayout framlinearlayout;
	public  ConstraintLayout mainfream;
	static TimerTask mtimerTask;
	/**
	 * Static, so it is shared by every instance; onCreate resets it to 0 before scheduling. The
	 * TimerTask reads it and then increments it, so each message carries the value before the
	 * increment.
	 */
	public static int counter = 0;
	/**
	 * Created and scheduled only in onCreate, and cancelled on pause, destroy, complete and menu.
	 * Timer.cancel may be called repeatedly; later calls have no further effect.
	 */
	private Timer timer;
    FrameLayout canvasFrame;
	private Handler mMainHandler;
	private Intent intent;
	private 		String		TAG = "VPOS-D";
	/**
	 * Number of strokes started (ACTION_DOWN events) on the current canvas. Zero means nothing has
	 * been drawn, which blocks completion. The redraw button resets it.
	 */
	private 		int			counter_app = 0;
	
	/**
	 * Loaded from the LogMakeSet preference in onCreate; every AppLog call in this class is gated
	 * on it.
	 */
	private 		Boolean		SHOW_DEBUG = false;
	/**
	 * GetActive, GetTran and GetInstall are read from the launch intent only when completion
	 * proceeds. GetTran and GetInstall are later copied into the OutSideAppr result.
	 */
	private			String 		GetActive;
	private			String		GetTran;
	private			String		GetInstall;

	/**
	 * Drawing cache of vw taken at completion; it is both packed by saveBitmapFile and written out
	 * as sign.png.
	 */
	Bitmap			signBitmap;
	/**
	 * Output of kovan_comp and its returned length, filled by saveBitmapFile and forwarded as
	 * bySignData and bySignDataLen. If packing throws first, the earlier values are sent instead,
	 * which on a first attempt are null and 0.
	 */
	private	byte	GetSignData[];
	private	int		GetSignDataLen;
	
	/**
	 * Set on the first accepted completion press, so later presses only show a toast instead of
	 * launching ApprMain again. It is cleared by the redraw button or when the canvas turns out to
	 * be empty.
	 */
	private		Boolean			IS_DOUBLECLICK = false;
	
	/**
	 * Result codes expected from ApprMain and passed on to this activity's caller: 1 for success,
	 * 2 for failure.
	 */
	public static final int MSG_STATE_OK	 		= 1;
	public static final int MSG_STATE_NG			= 2; 
	/**
	 * Request code for the OutSideAppr launch of ApprMain, matched in onActivityResult.
	 */
	public static final int MSG_REQUEST_OUTSIDEAPPR = 4;

	public static final int MSG_WATING_COUNT		= 11;
	public static final int MSG_WATING_COUNT_DONE	= 12;
    
	Canvas Ca;
 
	/**
	 * Touch sample. isStart marks the first point of a stroke, so onDraw never joins it to the
	 * last point of the previous stroke.
	 */
	public class Point implements Serializable
    {
		private static final long serialVersionUID = 1L;
		int x;
        int y;
        int colorState;
        boolean isStart = false; 
       
        public Point(int x, int y,boolean isStart)
        {
            this.x = x;
            this.y = y;
            this.isStart = isStart;           
        }
    }
 
    public class MyView extends View
    {
        /**
         * Every sampled point of every stroke, in touch order. Only a fresh MyView, created by the
         * redraw button, starts with it empty.
         */
        ArrayList<Point> list;
        Paint BlackPaint;
 
        public MyView(Context context) 
        {
            super(context);
            init();
        }
       
        public  void init()
        {
        	list = new ArrayList<Point>();
        	
        	// Stroke width is in pixels. Anti-aliased edges come out grey, and saveBitmapFile
        	// counts any pixel with a nonzero low byte as background.
        	BlackPaint = new Paint();
        	BlackPaint.setColor(Color.BLACK);
        	BlackPaint.setStrokeWidth(20);
            BlackPaint.setAntiAlias(true); 
        	
        }       
        @Override
        protected void onDraw(Canvas Ca) 
        {
            // On every invalidate the whole background is repainted white and every segment is
            // redrawn from list, so the view keeps no other drawing state.
            Ca.drawColor(Color.WHITE);
            for(int i=0; i<list.size(); i++)
            {
                // a point that does not start a stroke is joined to the one before it
                if(!list.get(i).isStart)
                {
                   Ca.drawLine(list.get(i-1).x,list.get(i-1).y,
                       list.get(i).x,list.get(i).y,BlackPaint);
                }
            }
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
       
            // Coordinates are truncated to whole pixels in the view's own space.
            int x = (int) event.getX();
            int y = (int) event.getY();
       
            Point point = null;
            
            switch (event.getAction()) 
            {
	            // A down event opens and counts a new stroke but does not invalidate, so the
	            // stroke appears only once the first move adds a segment.
	            case MotionEvent.ACTION_DOWN:
	            	point = new Point(x,y,true);
	            	list.add(point);
	            	counter_app++;
	            	
	            	break;
	            // Each move adds a point joined to the previous one and requests a redraw. Up
	            // events and all other actions are ignored.
	            case MotionEvent.ACTION_MOVE:
	                point = new Point(x,y,false);	                
	                list.add(point);	               	               
	                invalidate();	                
	                break;	                
            }
       
            // Returning true for every event, ACTION_DOWN included, is what lets the view receive
            // the move events that follow in the gesture.
            return true;
        }
    }
    
    /**
     * Created as a field on the main thread, so handleMessage runs there. The timer thread posts
     * here instead of touching views itself.
     */
    final Handler hd = new Handler() 
    {  
        @Override  
        public void handleMessage(Message msg) 
        {  
        	// blink the guide area: even ticks white, odd ticks red
        	if ( (msg.arg1 % 2) == 0 )
        	{
        		// Ticks run from 0 to 30, so the last message (arg1 30) leaves the area white with
        		// black text.
        		framlinearlayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        		tvGuideLinearLy.setTextColor(Color.parseColor("#000000"));
        	}
        	else
        	{
        		framlinearlayout.setBackgroundColor(Color.parseColor("#CA2E2E"));
        		tvGuideLinearLy.setTextColor(Color.parseColor("#CA2E2E"));
        	}

        }  
  
    }; 
    
    @Override  
    public void onCreate(Bundle savedInstanceState) 
    {  
      super.onCreate(savedInstanceState);  
    
      // Immersive sticky mode hides the navigation bar; a swipe shows it only for a moment.
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      
      intent = getIntent();
      SharedPreferences pref = getSharedPreferences("StoreInfo",MODE_PRIVATE);
		
      SHOW_DEBUG = pref.getBoolean("LogMakeSet", false);
      if (SHOW_DEBUG) AppLog.LogWrite("==========================================================================");

      // The launch extras are only logged here; the completion handler reads them again from
      // intent.
      if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] byActive ["  	+ intent.getStringExtra("byActive")  			+"]");
      
      if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] byTran ["  	    + intent.getStringExtra("byTran")  		+"]");
      if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] byInstall ["  	+ intent.getStringExtra("byInstall")  	+"]");
      if (SHOW_DEBUG) AppLog.LogWrite("==========================================================================");

      
      setContentView(R.layout.activity_signview);
      
      
      
      canvasFrame = findViewById(R.id.FOCanvas); 

	  // The drawing view is built in code and added to the FOCanvas frame; the redraw button
	  // replaces it the same way.
	  vw = new MyView(canvasFrame.getContext());
	  canvasFrame.addView(vw);

      //Button 추가
      
      findViewById(R.id.ReFlashBtn).setOnClickListener(this);
      findViewById(R.id.ComplateBtn).setOnClickListener(this);
      findViewById(R.id.menuButton).setOnClickListener(this);

      GetSignData         = null;
      
      framlinearlayout = findViewById(R.id.FOCanvasLinearLayout);
      mainfream = findViewById(R.id.bodyConstlayout);

      tvGuideLinearLy = findViewById(R.id.tvGuideLinearLayout);
      
      // Runs on the Timer thread once a second, starting at once, and only posts the tick number
      // to hd. After it posts tick 30 the counter is 31, so the timer cancels itself, giving 31
      // messages over about 30 seconds.
      TimerTask timerTask = new TimerTask() 
      {  
          @Override  
          public void run() 
          {  
                Message msg = hd.obtainMessage();  
                msg.arg1 = counter++;

                hd.sendMessage(msg);        
                if(counter > 30)
                {
                    timer.cancel();  
                } 
          }  
      };  
      
      counter = 0;  
      timer = new Timer();  
      timer.schedule(timerTask, 0, 1000);  
     
      
    }
    
   
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //the TimerTask to stop  
        if(timer != null )
        {
        	timer.cancel();
        }
    }
    
    @Override
    protected void onPause() 
    {
		super.onPause();
		// The blink timer is stopped here, and only onCreate ever schedules it.
		if(timer != null )
        {
        	timer.cancel();
        }
	}		
   

 			
    @Override
    public void onClick(View v) 
    {
    	switch (v.getId()) 
    	{

		// Discards the drawing by swapping in a fresh, empty view, and allows completion again.
		case R.id.ReFlashBtn:
			
    		if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick ReFlashBtn");
    		vw = null;
    		canvasFrame.removeAllViews();
    		vw = new MyView(canvasFrame.getContext());
    		canvasFrame.addView(vw);
    		counter_app 	= 0;
    		IS_DOUBLECLICK 	= false;
    		break;
		case R.id.ComplateBtn:
			if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick ComplateBtn");
			// The blink stops on the first completion press even when the canvas then turns out to
			// be empty.
			timer.cancel();
			if ( IS_DOUBLECLICK == true )
    		{
				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick ComplateBtn Doubleclick");
				Toast.makeText(SignPActivity.this,"클릭을 2번 연속으로 하였습니다. ", Toast.LENGTH_SHORT).show();
    			
			} else 
    		{
    			IS_DOUBLECLICK     = true;

				if (SHOW_DEBUG) AppLog.LogWrite("counter_app is[" + counter_app+ "]");
    			
    			// No stroke was started, so the press is rejected and the double-press guard is
    			// released for another try.
    			if(counter_app == 0)
    			{
    				Toast.makeText(SignPActivity.this,"화면에 서명이 완료되지 않았습니다. 화면에 서명 해주세요.", Toast.LENGTH_SHORT).show();
    				IS_DOUBLECLICK     = false;
    			} else {
        			// The drawing cache must be enabled before getDrawingCache returns the view's
        			// rendered pixels at its on-screen size.
        			vw.setDrawingCacheEnabled(true);
        			signBitmap = vw.getDrawingCache();
    	               
    	            // This is the file where we will save the signature.
    	           try {
    					// Packing failures are logged and swallowed, so the flow still goes on to
    					// ApprMain with whatever sign data was last set.
    					saveBitmapFile(signBitmap);
    					
    	           } catch (Exception e) {
		           	if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick saveBitmapFile Exception" + e.getMessage()); 
    			}
    	          
    	           try 
    	           {
   	            	// The full-size drawing is also kept as sign.png in app-private storage; a
   	            	// failure here is likewise only logged.
   	            	String signFile = new File(getFilesDir(), "sign.png").getPath();
   	         
   	            	FileOutputStream mFileOutStream = new FileOutputStream(signFile); 
   	            	signBitmap.compress(Bitmap.CompressFormat.PNG, 90, mFileOutStream);

   	            	mFileOutStream.close(); 
   	            	
    	            } 
    	            catch (Exception e) 
    	            {
    	            	if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick FileOutputStream Exception" + e.getMessage());
                    }
   	            
            		// Each extra ApprMain needs is copied key by key from the launch intent; a
            		// missing key is forwarded as null.
            		Intent ApprIntent = new Intent(SignPActivity.this, ApprMain.class);
            		
        			GetActive = intent.getStringExtra("byActive");
            		ApprIntent.putExtra("byActive", intent.getStringExtra("byActive"));

        			GetTran = intent.getStringExtra("byTran");
            		ApprIntent.putExtra("byTran", intent.getStringExtra("byTran"));

        			ApprIntent.putExtra("byTID", intent.getStringExtra("byTID"));
       			
        			GetInstall = intent.getStringExtra("byInstall");
            		ApprIntent.putExtra("byInstall", intent.getStringExtra("byInstall"));

        			ApprIntent.putExtra("byAmt", intent.getStringExtra("byAmt"));
        			ApprIntent.putExtra("byOrgDate", intent.getStringExtra("byOrgDate"));

        			ApprIntent.putExtra("byOrgAuth", intent.getStringExtra("byOrgAuth"));
        			ApprIntent.putExtra("byTranSerial", intent.getStringExtra("byTranSerial"));

        			ApprIntent.putExtra("byIdno", intent.getStringExtra("byIdno"));
        			ApprIntent.putExtra("byTaxAmt", intent.getStringExtra("byTaxAmt"));

        			ApprIntent.putExtra("bySfeeAmt", intent.getStringExtra("bySfeeAmt"));
        			ApprIntent.putExtra("byFreeAmt", intent.getStringExtra("byFreeAmt"));

        			ApprIntent.putExtra("byAppCardNum", intent.getStringExtra("byAppCardNum"));
        			ApprIntent.putExtra("bySeumGbun", intent.getStringExtra("bySeumGbun"));

        			ApprIntent.putExtra("byBUSI", intent.getStringExtra("byBUSI"));
        			ApprIntent.putExtra("byDate", intent.getStringExtra("byDate"));

    	            ApprIntent.putExtra("bySignData", GetSignData);
    	            ApprIntent.putExtra("bySignDataLen", GetSignDataLen);
    	            if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] SignDatalen[" + Integer.toString(GetSignDataLen) + "]");
    	            
            		// isNull is checked first, so a missing byActive takes the plain path instead
            		// of failing on equals.
            		if ( 	isNull(GetActive) == false 	&& 
            				GetActive.equals("OutSideAppr") 	) 
            		{
            			if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] startActivityForResult MSG_REQUEST_OUTSIDEAPPR");
            			// This activity stays open in the OutSideAppr case so that
            			// onActivityResult can relay ApprMain's result.
            			startActivityForResult(ApprIntent, MSG_REQUEST_OUTSIDEAPPR);
            		} else {
            			if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] startActivity");
            			// Otherwise ApprMain replaces this screen, and this activity finishes
            			// without setting a result.
            			startActivity(ApprIntent);
            			finish();
            		}
    			}
    		}
            
			break;
		case R.id.menuButton:
			if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onClick menuButton");
			// Leaving through the menu button also finishes without setting a result.
			timer.cancel();

            finish();
			break;
		}
 
    } 
    
    /**
     * True for null, empty or whitespace-only text: "  " counts as null, while " x " does not.
     */
    public static boolean isNull(String strVal) {
		if (strVal == null || strVal.trim().length() == 0)
			return true;
		else
			return false;
	}
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) 
    {
        if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] onActivityResult requestCode[" + Integer.toString(requestCode) + "] resultCode[" + Integer.toString(resultCode) + "]");
  
        // Only the OutSideAppr request is handled; any other request code goes straight to finish.
        if ( requestCode == MSG_REQUEST_OUTSIDEAPPR) 
        {
			// The reply extras are placed in this intent and returned to this activity's caller
			// through setResult.
			Intent resultIntent 	= new Intent(this, StartActivity.class);
			String rtn_Authno 		= "";
			String rtn_LEDCode 		= "";
			String rtn_AmountNum 	= "";
			String rtn_TaxNum 		= "";
			String rtn_CreditMbrCode= "";
			String rtn_IssuerCode 	= "";
			String rtn_IssuerName 	= "";
			String rtn_PurchaseCode = "";
			String rtn_PurchaseName = "";
			String rtn_ServerMsg1 	= "";
			String rtn_CardBinNum 	= "";
			String rtn_PrintMsg1 	= "";
			String rtn_SevTime 		= "";
			String rtn_GaPoint 		= "";
			String rtn_BalPoint 	= "";
			String rtn_NuPoint 		= "";
			String rtn_CardTypeGubun= "";
			String rtn_VANUnqTranNum= "";
					
			// On success the eighteen fields read from ApprMain's reply are forwarded under the
			// same keys, plus rtn_Tran and rtn_Install from the launch intent.
			if (resultCode == MSG_STATE_OK) 
			{
				rtn_Authno 			= returnIntent.getStringExtra("rtn_Authno");
				rtn_LEDCode 		= returnIntent.getStringExtra("rtn_LEDCode");
				rtn_AmountNum 		= returnIntent.getStringExtra("rtn_AmountNum");
				rtn_TaxNum 			= returnIntent.getStringExtra("rtn_TaxNum");
				rtn_CreditMbrCode 	= returnIntent.getStringExtra("rtn_CreditMbrCode");
				rtn_IssuerCode 		= returnIntent.getStringExtra("rtn_IssuerCode");
				rtn_IssuerName 		= returnIntent.getStringExtra("rtn_IssuerName");
				rtn_PurchaseCode 	= returnIntent.getStringExtra("rtn_PurchaseCode");
				rtn_PurchaseName 	= returnIntent.getStringExtra("rtn_PurchaseName");
				rtn_ServerMsg1 		= returnIntent.getStringExtra("rtn_ServerMsg1");
				rtn_CardBinNum 		= returnIntent.getStringExtra("rtn_CardBinNum");
				rtn_PrintMsg1 		= returnIntent.getStringExtra("rtn_PrintMsg1");
				rtn_SevTime 		= returnIntent.getStringExtra("rtn_SevTime");
				rtn_GaPoint 		= returnIntent.getStringExtra("rtn_GaPoint");
				rtn_BalPoint 		= returnIntent.getStringExtra("rtn_BalPoint");
				rtn_NuPoint 		= returnIntent.getStringExtra("rtn_NuPoint");
				rtn_CardTypeGubun 	= returnIntent.getStringExtra("rtn_CardTypeGubun");
				rtn_VANUnqTranNum 	= returnIntent.getStringExtra("rtn_VANUnqTranNum");
				
				resultIntent.putExtra("rtn_Tran", 			GetTran);
				resultIntent.putExtra("rtn_LEDCode", 		rtn_LEDCode);
				
				resultIntent.putExtra("rtn_CardBinNum", 	rtn_CardBinNum);
				resultIntent.putExtra("rtn_Install", 		GetInstall);
				resultIntent.putExtra("rtn_Authno", 		rtn_Authno);
				
				resultIntent.putExtra("rtn_AmountNum", 		rtn_AmountNum);
				resultIntent.putExtra("rtn_TaxNum", 		rtn_TaxNum);
				// rtn_SevDate and rtn_SevTime both carry the value ApprMain returned as
				// rtn_SevTime.
				resultIntent.putExtra("rtn_SevDate", 		rtn_SevTime);
				resultIntent.putExtra("rtn_SevTime", 		rtn_SevTime);
				resultIntent.putExtra("rtn_CreditMbrCode", 	rtn_CreditMbrCode);
				resultIntent.putExtra("rtn_IssuerCode", 	rtn_IssuerCode);
				resultIntent.putExtra("rtn_IssuerName", 	rtn_IssuerName);
				resultIntent.putExtra("rtn_PurchaseCode", 	rtn_PurchaseCode);
				resultIntent.putExtra("rtn_PurchaseName", 	rtn_PurchaseName);	
				resultIntent.putExtra("rtn_ServerMsg1", 	rtn_ServerMsg1);	
				resultIntent.putExtra("rtn_PrintMsg1", 		rtn_PrintMsg1);	
				resultIntent.putExtra("rtn_GaPoint", 		rtn_GaPoint);	
				resultIntent.putExtra("rtn_BalPoint", 		rtn_BalPoint);	
				resultIntent.putExtra("rtn_NuPoint", 		rtn_NuPoint);	
				resultIntent.putExtra("rtn_CardTypeGubun", 	rtn_CardTypeGubun);	
				resultIntent.putExtra("rtn_VANUnqTranNum", 	rtn_VANUnqTranNum);	
				
				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] setResult resultCode MSG_STATE_OK");
				setResult(MSG_STATE_OK, resultIntent);
			
			} else 
			if (resultCode == MSG_STATE_NG) 
			{		
				// A failure reply forwards only the LED code and the first server message.
				rtn_LEDCode         = returnIntent.getStringExtra("rtn_LEDCode") ;
				rtn_ServerMsg1     	= returnIntent.getStringExtra("rtn_ServerMsg1");

				resultIntent.putExtra("rtn_LEDCode", rtn_LEDCode);	
				resultIntent.putExtra("rtn_ServerMsg1", rtn_ServerMsg1);	
	
				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] setResult resultCode MSG_STATE_NG, LEDCode["+rtn_LEDCode+"]");
				setResult(MSG_STATE_NG, resultIntent);
			}
		}
        
        // Finishes after any reply. For a code other than 1 or 2 nothing is set, so the caller
        // sees the default cancelled result.
        finish();
    }
    
    public void saveBitmapFile(Bitmap lxBitMap) throws IOException
    {
            
            // Scale the signature down to a 128x64 image and pack it as a 1-bit bitmap.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(lxBitMap, 128, 64, true);
            // The ARGB_8888 copy gives a known pixel format. getPixels then fills 128*64 = 8192
            // ints, row by row.
            Bitmap copyBitmap = scaleBitmap.copy(Bitmap.Config.ARGB_8888, true);
            	
            int[] ImgPixels;

            ImgPixels = new int[(copyBitmap.getHeight()) * (copyBitmap.getWidth())];
            copyBitmap.getPixels(ImgPixels, 0, copyBitmap.getWidth(), 0, 0,
            		copyBitmap.getWidth(), copyBitmap.getHeight());
            	
          // 1024 bytes hold 64 rows of 16 bytes, each byte 8 pixels, which covers 128x64 at one
          // bit per pixel.
          byte bmpData[]           	= new byte[1024];
          // Fixed header written ahead of bmpData in the saved file; it is not passed to
          // kovan_comp.
          byte bmpHeader[]  = {  
          (byte) 0x42,(byte) 0x4D,
          (byte) 0x3E,(byte) 0x04,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
          (byte) 0x3E,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x28,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x80,(byte) 0x00,
          (byte) 0x00,(byte) 0x00,(byte) 0x40,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x01,(byte) 0x00,(byte) 0x01,(byte) 0x00,
          (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x04,(byte) 0x00,(byte) 0x00,(byte) 0xC4,(byte) 0x0E,
          (byte) 0x00,(byte) 0x00,(byte) 0xC4,(byte) 0x0E,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,
          (byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0x00
                };
                
                // rows are stored bottom-up; each byte holds 8 pixels, leftmost pixel in the high bit
                for (int i = 0; i<1024;i++)
                {
                    // Byte i holds source pixels i*8 to i*8+7, which lie in row i/16 and start at
                    // column (i%16)*8. The destination row is flipped: i = 0 lands at
                    // bmpData[1008], and i = 1023 at bmpData[15].
                    int row,col;
                    row = (i/16);
                    col = (i%16);
            		   
                	// The first line resets the byte to 0 or 1 from the rightmost pixel, and each
                	// later line sets or clears one higher bit. The cast to byte before the mask
                	// keeps only the low 8 bits of the ARGB int, the blue channel. So a bit is 1
                	// when blue is nonzero: white background gives 1, pure black ink gives 0, and
                	// grey edge pixels also give 1.
                	bmpData[((64-row-1)*16)+col] = ( (byte) ImgPixels[i*8+7] & 0xFF) == 0 ? (byte)0x00 : (byte)0x01;      	
            		bmpData[((64-row-1)*16)+col] = ( (byte) ImgPixels[i*8+6] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x01 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x01 ));      	
            		bmpData[((64-row-1)*16)+col] = ( (byte) ImgPixels[i*8+5] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x02 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x02 ));      	
            		bmpData[((64-row-1)*16)+col] = ( (byte) ImgPixels[i*8+4] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x03 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x03 ));      	
            		bmpData[((64-row-1)*16)+col] = ( (byte) ImgPixels[i*8+3] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x04 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x04 ));      	
            		bmpData[((64-row-1)*16)+col] =  ( (byte) ImgPixels[i*8+2] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x05 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x05 ));      	
            		bmpData[((64-row-1)*16)+col] =  ( (byte) ImgPixels[i*8+1] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x06 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x06 ));      	
            		bmpData[((64-row-1)*16)+col] =  ( (byte) ImgPixels[i*8  ] & 0xFF) == 0 ? (byte)(bmpData[((64-row-1)*16)+col] & ~(0x01 << 0x07 )) : (byte)(bmpData[((64-row-1)*16)+col] |  (byte)(0x01 << 0x07 ));      	
                }
                
				// Only the packed data bytes, without the header, are handed to kovan_comp.
				kovan_comp kv_comp = new kovan_comp();
				
				
				GetSignDataLen = kv_comp.kovan_compress(bmpData);
				
				GetSignData = kv_comp.rtn_SignByte();
				
				// rtn_hString is used only in the debug log lines below.
				String str = kv_comp.rtn_hString();
					
				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] Sign data len HEXString = " + str.length());
				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] Sign data HEXString = [" + str +"]");
                
                
    			try {


    				// The header followed by all 1024 data bytes is written to saveBitmapFile.bmp
    				// in app-private storage, replacing any earlier file. Write errors are logged
    				// and not rethrown.
    				String bmpFilePath =  new File(getFilesDir(), "saveBitmapFile.bmp").getPath();
    				if (SHOW_DEBUG) AppLog.LogWrite( bmpFilePath);
    				FileOutputStream fos   = new FileOutputStream(bmpFilePath);
    		        BufferedOutputStream bos = new BufferedOutputStream(fos);

    				bos.write(bmpHeader,0,bmpHeader.length);
    		        bos.write(bmpData,0,1024);

    				bos.close();
              
    			}catch(FileNotFoundException error) {
    				if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] SignImage save FileNotFoundException ["+error.getMessage()+"]");
    	        	error.printStackTrace();
    			}catch(IOException errorIO) {
    	        	if (SHOW_DEBUG) AppLog.LogWrite("[SignPActivity] SignImage save IOException ["+errorIO.getMessage()+"]");
    	        	errorIO.printStackTrace(); 
    	        } 

   }
 
   /**
    * The current drawing view, replaced on every redraw and read by the completion handler.
    */
   private MyView vw;
}
