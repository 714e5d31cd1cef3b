/*
 * Runs the app-side and reader-side integrity checks that gate the approval screen, and acts as
 * the hub for the other screens. onCreate hashes the app's own signing certificate and compares it
 * with the string APKCertExtractor returns for an APK file in the public Downloads folder. It then
 * launches ApprMain for the reader check, whose answer arrives in onActivityResult. Each check
 * sets its own boolean field, and onStart can clear the app flag again after a rooting probe.
 * Results, dates and times go into the "StoreInfo" preferences, where ShowIntegrityCheckLists
 * reads them back.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.vpos.LoginActivity;
import com.zallezo.vpos.R;
import com.zallezo.vpos.common.APKCertExtractor;
import com.zallezo.vpos.common.AppLog;
import com.zallezo.vpos.common.CheckRooting;
import com.zallezo.vpos.common.DefindHeader;
import com.navdrawer.SimpleSideDrawer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements View.OnClickListener  {
	
	/**
	 * Created in onCreate; its behind view holds the side menu, whose item handlers
	 * setSideMenuView installs.
	 */
	private SimpleSideDrawer mSlidingMenu = null;
	
	private String TAG="VPOS-D";
	private Boolean SHOW_DEBUG = true;
	
	/**
	 * Result codes checked against resultCode in onActivityResult; both reader-check launches use
	 * MSG_REQUEST_INTEGRITY, so one switch branch handles either.
	 */
	public static final int MSG_STATE_OK = 0x01;
	public static final int MSG_STATE_NG = 0x02;
	public static final int MSG_REQUEST_INTEGRITY	= 0x03;
	
	/**
	 * IntergrityFlag becomes true only on an MSG_STATE_OK result; APPIntergrityFlag comes from the
	 * signature comparison and is cleared in onStart when isRooting() is true. Both must be true
	 * before ApprovalActivity can open.
	 */
	private boolean IntergrityFlag;
	private boolean APPIntergrityFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SHOW_DEBUG) Log.d(TAG,"onCreate");
		
		setContentView(R.layout.activity_main);
		// Hides the navigation bar; the sticky immersive flag lets a swipe reveal it only
		// temporarily.
		getWindow().getDecorView().setSystemUiVisibility(
			    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		
		mSlidingMenu = new SimpleSideDrawer(this);
		mSlidingMenu.setLeftBehindContentView(R.layout.side_menu_view);
		
		// Must run after setLeftBehindContentView, because it looks up the menu items inside the
		// behind view.
		setSideMenuView();
		
		findViewById(R.id.AppLayout).setOnClickListener(this);
		findViewById(R.id.CanLayout).setOnClickListener(this);
		findViewById(R.id.MerLayout).setOnClickListener(this);

		findViewById(R.id.menuButton).setOnClickListener(this);
		
		findViewById(R.id.TelLayout).setOnClickListener(this);

		findViewById(R.id.ShowIntergrityListLayout).setOnClickListener(this);

		//★APP 무결성 확인★
		Context mContext  = this.getApplicationContext();

		final PackageManager packageManager = mContext.getPackageManager();
		final String packageName = mContext.getPackageName();

		// The same "StoreInfo" file is shared with SettingActivity and ShowIntegrityCheckLists.
		SharedPreferences sf = getSharedPreferences("StoreInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor;
		editor = sf.edit();
		
		try {
			// The first signature's bytes are SHA-1 hashed and Base64 encoded with DEFAULT flags,
			// which wraps and ends the output with a newline. The comparison below is an exact
			// string match, so the extractor's result must have the same form.
			Signature signature = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
			
			MessageDigest sha = MessageDigest.getInstance("SHA1");
			sha.update(signature.toByteArray());
			
			String calculatedSignatureHashString = 
					Base64.encodeToString(sha.digest(), Base64.DEFAULT);
	
			APKCertExtractor apkCertExtractor = new APKCertExtractor();
			String apklocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/KovanVPOS.apk";
			// Passes only the file path; the check succeeds only if the returned string equals the
			// computed hash exactly.
			String IntergrityResult = apkCertExtractor.execute(apklocation);//Path
			
			if(calculatedSignatureHashString.equals(IntergrityResult)){
				Log.d(TAG,"[MainActivity] Check App Intergrity is TRUE");
				APPIntergrityFlag = true;
				// The status text is stored as Base64 (NO_WRAP) of its default-charset bytes, so
				// any reader of "AppIntegriytyState" has to decode it the same way.
				editor.putString("AppIntegriytyState", Base64.encodeToString("성공".getBytes(), Base64.NO_WRAP));
				editor.commit();
			}	
			else{
				Log.d(TAG,"[MainActivity]  Check App Intergrity is FAIL");
		        
                Toast
    			.makeText(
    					MainActivity.this,
    					"APP 무결성 검사 실패 하였습니다.",
    					Toast.LENGTH_SHORT)
    					.show();

                APPIntergrityFlag = false;
                AppLog.LogWrite("[MainActivity]  Check App Intergrity is FAIL");
        		
        		editor.putString("AppIntegriytyState", Base64.encodeToString("실패".getBytes(), Base64.NO_WRAP));
        		editor.commit(); 
                
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG,"[MainActivity] Check App Intergrity NameNotFoundException FAIL ["+ e.getMessage()+"]");
            Toast
			.makeText(
					MainActivity.this,
					"APP 무결성 검사 실패 하였습니다.",
					Toast.LENGTH_SHORT)
					.show();

            APPIntergrityFlag = false;  
            AppLog.LogWrite("[MainActivity] Check App Intergrity NameNotFoundException FAIL ["+ e.getMessage()+"]");
    		
    		editor.putString("AppIntegriytyState", Base64.encodeToString("실패".getBytes(), Base64.NO_WRAP));
    		editor.commit();				
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.d(TAG,"[MainActivity] Check App Intergrity NoSuchAlgorithmException FAIL ["+ e.getMessage()+"]");

            Toast
			.makeText(
					MainActivity.this,
					"APP 무결성 검사 실패 하였습니다.",
					Toast.LENGTH_SHORT)
					.show();

            APPIntergrityFlag = false;  
            AppLog.LogWrite("[MainActivity] Check App Intergrity NoSuchAlgorithmException FAIL ["+ e.getMessage()+"]");
    		
    		editor.putString("AppIntegriytyState", Base64.encodeToString("실패".getBytes(), Base64.NO_WRAP));
    		editor.commit();                
		}catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG,"[MainActivity] Check App Intergrity Exception FAIL ["+ e.getMessage()+"]");

            Toast
			.makeText(
					MainActivity.this,
					"APP 무결성 검사 실패 하였습니다.",
					Toast.LENGTH_SHORT)
					.show();

            APPIntergrityFlag = false;
	    	AppLog.LogWrite("[MainActivity] Check App Intergrity Exception FAIL ["+ e.getMessage()+"]");
    		
    		editor.putString("AppIntegriytyState", Base64.encodeToString("실패".getBytes(), Base64.NO_WRAP));
    		editor.commit();            

		}
  		
        
        //★리더기 무결성 확인 ★
		Intent intent = new Intent(MainActivity.this, 	    ApprMain.class);		

		// The "itgr" extra asks ApprMain for the reader integrity check; its answer comes back
		// through onActivityResult under MSG_REQUEST_INTEGRITY.
		intent.putExtra("byActive", "itgr");
        Log.d(TAG, "[MainActivity] startActivityForResult MSG_REQUEST_INTEGRITY ");
        startActivityForResult(intent, MSG_REQUEST_INTEGRITY);
		
		// The activity result is delivered only after onCreate returns, so this reset cannot
		// overwrite it. The flag stays false until an OK result arrives.
		IntergrityFlag = false;

	}
	
	/**
	 * Only request code 1 is handled. An empty grant array or a denied first permission closes the
	 * activity; other codes fall through and are ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
		Log.d(TAG, "[MainActivity] onRequestPermissionsResult"+requestCode);
        switch (requestCode) {  
	        case 1:
	        	if (grantResults.length > 0    
	        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {    
	        		
	        	}else{
	        		
	        		finish();
	        	}
            	return;
	        }
	 }
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.AppLayout:
			// Approval needs both checks to have passed; the break inside this branch skips the
			// messages below.
			if(IntergrityFlag&&APPIntergrityFlag) //무결성 둘다 확인
			{
				Intent intent = new Intent(this,ApprovalActivity.class);
				Log.d(TAG, "[MainActivity] startActivity ApprovalActivity");
				startActivity(intent);
				break;
			}
			else if (!IntergrityFlag){
				Toast.makeText(this, "리더기 연결 후 무결성 점검을 진행 해 주세요", Toast.LENGTH_SHORT).show();				
			}
			else {
				Toast.makeText(this, "VPOS를 다시 설치해 주세요", Toast.LENGTH_SHORT).show();				
			}
			break;
			
		case R.id.CanLayout:
			Intent downloadintent = new Intent(this,downloadActivity.class);
			downloadintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(downloadintent);
			break;
			
		case R.id.MerLayout:
			Intent minfointent = new Intent(this,minfoActivity.class);
			minfointent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(minfointent);
            break;

		case R.id.ShowIntergrityListLayout:
				// Repeats the reader check launched in onCreate; the result is handled by the same
				// onActivityResult branch.
				Intent intent = new Intent(MainActivity.this, 	    ApprMain.class);		
				intent.putExtra("byActive", "itgr");
		        Log.d(TAG, "[MainActivity] ShowIntergrityListLayout startActivityForResult MSG_REQUEST_INTEGRITY ");
		        startActivityForResult(intent, MSG_REQUEST_INTEGRITY);
				break;
		            
		case R.id.menuButton:
			mSlidingMenu.toggleLeftDrawer();
            break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"[MainActivity] onStart Call");
		
		//★Rooting NG 처리
		CheckRooting c = new CheckRooting();
		
		// Runs on every start. Nothing in this class sets APPIntergrityFlag back to true except
		// the signature check in onCreate, so a positive result sticks for this activity instance.
		if(c.isRooting()){
			APPIntergrityFlag = false;
			AppLog.LogWrite("[MainActivity]  Rooting Fail" + c.GetCheckResultMessage());
		}
		
		if(!APPIntergrityFlag){ // 무결성 검사 FAIL 
			Log.d(TAG,"[MainActivity] CheckRooting is TRUE, APP is Exit!!");
			// The dialog cannot be cancelled, and its only button finishes the activity. The
			// message always includes GetCheckResultMessage(), even when the failure came from the
			// signature check.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("프로그램 종료");
            builder.setMessage("APP 무결성 오류로 인하여 종료 합니다.\n APP을 다시 설치해 주세요.\n PATH["+ c.GetCheckResultMessage() + "]" );
            builder.setCancelable(false)
                    .setPositiveButton("종료", new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

		}
		
		//★ 앱 버전 출력 ★
		final String GetAppName = DefindHeader.AppName;
		// GetSRName stays null until an OK reader result arrives, so string concatenation shows it
		// as "null" before then.
		String ResultSRName = "리더기버전 [" + GetSRName + "] \r\n" + "소프트웨어 [" +GetAppName + "] " + "\n" + "리더기 무결성 결과 [" + IntergrityFlag + "]"+"   APP 무결성 결과 [" + APPIntergrityFlag+"]";
		txtSRName = findViewById(R.id.tV_version);
		txtSRName.setText(ResultSRName);
		
		//★일정 날짜 지난 로그 삭제★
		AppLog.OldLogFileDelete();		
    }

	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		//★ 앱 버전 출력 ★
		final String GetAppName = DefindHeader.AppName;
		// onActivityResult runs before onResume, so rebuilding the text here shows a reader result
		// that arrived while the reader screen was in front.
		String ResultSRName = "리더기버전 [" + GetSRName + "] \r\n" + "소프트웨어 [" +GetAppName + "] " + "\n" + "리더기 무결성 결과 [" + IntergrityFlag + "]"+"   APP 무결성 결과 [" + APPIntergrityFlag+"]";
		txtSRName = findViewById(R.id.tV_version);
		txtSRName.setText(ResultSRName);
	}

	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"[MainActivity] onDestory Call");
	}
	
	/**
	 * Looked up again on each onStart/onResume before its text is set.
	 */
	private TextView txtSRName;
	private String GetSRName;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		Log.d(TAG, "[MainActivity] onActivityResult requestCode[" + Integer.toString(requestCode) + "] resultCode[" + resultCode + "]");
		
		switch(requestCode){
			case MSG_REQUEST_INTEGRITY:
					SharedPreferences sf = getSharedPreferences("StoreInfo", MODE_PRIVATE);
					SharedPreferences.Editor editor;
					editor = sf.edit();
					
					// The date and time are staged for any result code, but they are saved only by
					// the commits inside the OK and NG branches below.
					long now = System.currentTimeMillis();
			        
			        Date Mydate = new Date(now);
			         // Format 변경
			        SimpleDateFormat sdfPlanYMD = new SimpleDateFormat("yy년 MM월 dd일(E)");
			        String Date = sdfPlanYMD.format(Mydate);
			        
			        SimpleDateFormat sdfPlanTime = new SimpleDateFormat("HH : mm : ss");
			        String Time = sdfPlanTime.format(Mydate);
			        
			        editor.putString("IntegriytyDate", Date);
			        editor.putString("IntegriytyTime", Time);
			        
			        // Any result code other than MSG_STATE_OK or MSG_STATE_NG, such as
			        // Activity.RESULT_CANCELED (0), commits nothing and leaves IntergrityFlag
			        // unchanged, so the staged date and time are dropped with this local editor.
			        switch(resultCode)
					{
					case MSG_STATE_OK:

							// The reader name returned by the check is kept here for the version
							// text in onStart/onResume.
							GetSRName = data.getStringExtra("rtn_SRName");
							editor.putString("IntegriytyState", Base64.encodeToString("성공".getBytes(), Base64.NO_WRAP));
					        editor.commit();
					        Log.d(TAG, "[MainActivity] Integriyty Check OK");
					        
					        IntergrityFlag = true;
						break;
						
					case MSG_STATE_NG:
							Log.d(TAG, "[MainActivity] Integriyty Check NG");
							
							IntergrityFlag = false;
							editor.putString("IntegriytyState", Base64.encodeToString("실패".getBytes(), Base64.NO_WRAP));
					        editor.commit();
							Toast.makeText(this, "리더기 연결 후 무결성 점검을 진행 해 주세요", Toast.LENGTH_SHORT).show();	
						break;
					}
			}
		
	}
	
	/**
	 * Every menu item acts only while the drawer is open: it closes the drawer first, then starts
	 * the target screen. A tap while the drawer is closed does nothing.
	 */
	private void setSideMenuView() {
	
		mSlidingMenu.getLeftBehindView().findViewById(R.id.sideDownLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSlidingMenu.isClosed()) {
					
				} else {
					mSlidingMenu.closeLeftSide();
					
					Intent downloadintent = new Intent(MainActivity.this,downloadActivity.class);
					downloadintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(downloadintent);
				}
			}
		});
		
		mSlidingMenu.getLeftBehindView().findViewById(R.id.sideMenu01Layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSlidingMenu.isClosed()) {
					
				} else {
					mSlidingMenu.closeLeftSide();
					
					Intent minfointent = new Intent(MainActivity.this,minfoActivity.class);
					minfointent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(minfointent);
				}
			}
		});		
		
		mSlidingMenu.getLeftBehindView().findViewById(R.id.sideMenu02Layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSlidingMenu.isClosed()) {
					
				} else {
					mSlidingMenu.closeLeftSide();
					
					// Opens the screen that displays the stored reader check date, time and
					// status.
					Intent showlistintent = new Intent(MainActivity.this,ShowIntegrityCheckLists.class);
					startActivity(showlistintent);
	            
				}
			}
		});
		
		mSlidingMenu.getLeftBehindView().findViewById(R.id.sideMenu04Layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSlidingMenu.isClosed()) {
					
				} else {
					mSlidingMenu.closeLeftSide();
					
	    			Intent loginintent = new Intent(MainActivity.this, LoginActivity.class);
	    			startActivity(loginintent);
	    			  
				}
			}
		});
		
	}

}
