/*
 * Lets an operator ask ApprMain for two downloads, store information and a key, by sending it the
 * terminal ID and business number typed on screen and waiting for its result. onCreate fills the
 * inputs from the StoreInfo preferences. Each of the two buttons builds an Intent with its own
 * byActive value and request code. onActivityResult routes on that request code, records success
 * or failure back into StoreInfo and shows a status line. A successful store download also saves
 * the entered TID and business number and the serial number returned by ApprMain, so the next
 * onCreate prefills those fields.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.vpos.R;

public class downloadActivity  extends Activity implements View.OnClickListener{

    /**
     * Tag for the logcat lines written when a request is sent and when its result arrives.
     */
    private String TAG = "VPOS-D";

    /**
     * Loaded from StoreInfo once in onCreate; GetTID and GetBusi prefill the two inputs.
     */
    private String GetTID;
    private String GetBusi;
    private String GetSN;

    private EditText inputTID;
    private EditText inputBUSI;
    private EditText inputSN;

    private TextView StateCode;


    private String[] iniStr;

    /**
     * Request codes passed to startActivityForResult and compared in onActivityResult; they must
     * differ so a result can be matched to the button that started it.
     */
    public static final int MSG_REQUEST_INFO_DN = 1;
    public static final int MSG_REQUEST_KEY_DN = 2;
    /**
     * Result codes this screen expects ApprMain to set. Any other code, such as the platform's
     * RESULT_CANCELED (0) when the user backs out, matches neither branch and leaves the
     * preferences and status text unchanged.
     */
    public static final int MSG_STATE_OK = 1;
    public static final int MSG_STATE_NG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Sticky immersive mode hides the navigation bar; an edge swipe shows it briefly and it
        // hides again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Same StoreInfo file that onActivityResult writes; the empty-string defaults leave the
        // inputs blank until a store download has succeeded once.
        SharedPreferences boxReadInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
        GetBusi = boxReadInfo.getString("Busi","");
        GetTID = boxReadInfo.getString("TID","");
        GetSN = boxReadInfo.getString("SN","");

        // 리스너 등록
        findViewById(R.id.menuButton).setOnClickListener(this);
        findViewById(R.id.aBtn).setOnClickListener(this);
        findViewById(R.id.bBtn).setOnClickListener(this);

        //----------------------------------------------------------------------------------------------------------------------
        // 가맹점 정보표시
        //----------------------------------------------------------------------------------------------------------------------
        // 단말기ID
        inputTID = findViewById(R.id.txtTID);
        inputTID.setText(GetTID);

        // 사업자번호
        inputBUSI = findViewById(R.id.txtBusi);
        inputBUSI.setText(GetBusi);

        // 시리얼번호
        inputSN = findViewById(R.id.txtSerial);
        // The serial field stays hidden at start even if SN is stored; only a successful store
        // download fills it and makes it visible.
        inputSN.setVisibility(View.INVISIBLE);

        // 진행상태
        StateCode = findViewById(R.id.txtState);


    }

    @Override
    public void onClick(View v) {
        // menuButton just closes the screen; the other two buttons each start one download
        // request.
        switch (v.getId()){
            case R.id.menuButton :
                finish();
                break;
            case R.id.aBtn :
                startVanInfoDonwLoad();     // 가맹점 정보 다운로드 요청
            	break;				    
            case R.id.bBtn :		        
                startKeyDonwLoad();         // 키 다운로드 요청
                break;			            
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: startVanInfoDonwLoad
    //- 기 능: 가맹점 정보 다운로드 시작
    //- 파라메타: 없음
    //------------------------------------------------------------------------------------------------------------------------
    public void  startVanInfoDonwLoad(){
        // The field text is read when the button is pressed, so edits made after onCreate are what
        // ApprMain receives, not the stored values.
        Intent myIntent = new Intent(this, ApprMain.class);
        String strTID;
        String strBUSI;

        //----------------------------------------------------------------------------------------------------------------------
        // 화면 정보로 ApprMain에 정보 전달후 다운로드 결과 값 받기위해 호출
        //----------------------------------------------------------------------------------------------------------------------
        // 단말기ID
        strTID = inputTID.getText().toString();

        // 사업자번호
        strBUSI = inputBUSI.getText().toString();

        // byActive tells ApprMain which job to run; this method sends infodn and startKeyDonwLoad
        // sends keydn, with the other extras built the same way.
        myIntent.putExtra("byActive", "infodn");         // 가맹점 정보 다운로드 요청
        myIntent.putExtra("byTran", "");                 // 전문 코드
        myIntent.putExtra("byTID", strTID);              // 단말기번호
        myIntent.putExtra("byBUSI", strBUSI);            // 사업자번호
        // MSG_REQUEST_INFO_DN is what later sends the result into the store-information branch of
        // onActivityResult.
        startActivityForResult(myIntent,MSG_REQUEST_INFO_DN);
        Log.d(TAG, "가맹점 정보 다운로드 요청");

    }

    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: startKeyDonwLoad
    //- 기 능: KEY 다운로드 시작
    //- 파라메타: 없음
    //------------------------------------------------------------------------------------------------------------------------
    public void  startKeyDonwLoad(){
        // Same Intent layout as startVanInfoDonwLoad; only the byActive value and the request code
        // differ.
        Intent myIntent = new Intent(this, ApprMain.class);
        String strTID;
        String strBUSI;

        //----------------------------------------------------------------------------------------------------------------------
        // 화면 정보로 ApprMain에 정보 전달후 다운로드 결과 값 받기위해 호출
        //----------------------------------------------------------------------------------------------------------------------
        // 단말기ID
        strTID = inputTID.getText().toString();

        // 사업자번호
        strBUSI = inputBUSI.getText().toString();

        myIntent.putExtra("byActive", "keydn");         // 키 다운로드 요청
        myIntent.putExtra("byTran", "");                 // 전문 코드
        myIntent.putExtra("byTID", strTID);              // 단말기번호
        myIntent.putExtra("byBUSI", strBUSI);            // 사업자번호
        // MSG_REQUEST_KEY_DN routes the result to the key branch, which stores only its success
        // flag and not the TID or business number.
        startActivityForResult(myIntent,MSG_REQUEST_KEY_DN);
        Log.d(TAG, "키 다운로드 요청");
    }


    //------------------------------------------------------------------------------------------------------------------------
    //- 함 수: onActivityResult()
    //- 기 능: 다운로드 결과값 받는다.
    //- 파라메타: int requestCode, int resultCode, Intent data
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // One editor on StoreInfo is opened for every result; nothing is saved unless a branch
        // reaches commit, so unmatched request or result codes write nothing.
        String StoreSN;

        SharedPreferences boxWriteInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
        SharedPreferences.Editor boxEditor = boxWriteInfo.edit();

        if(requestCode == MSG_REQUEST_INFO_DN) {        // 가맹점 정보 다운로드 결과
            if (resultCode == MSG_STATE_OK){            // 정상

                // Stores the field text as it is when the result arrives, which the next onCreate
                // uses to prefill the inputs.
                boxEditor.putString("Busi", inputBUSI.getText().toString());        // 사업자번호 저장
                boxEditor.putString("TID", inputTID.getText().toString());          // 단말기ID 저장

                // The serial number comes back as the rtn_SN extra of the result Intent; it is
                // both shown and saved below.
                StoreSN = data.getStringExtra("rtn_SN");         // 시리얼번호 수신

                // 시리얼번호 표시
                inputSN.setText(StoreSN);
                inputSN.setVisibility(View.VISIBLE);

                boxEditor.putString("SN", StoreSN );                        // 시리얼번호 저장

                // SharedPreference에 최근다운로드결과 저장
                boxEditor.putString("StoreDownState", "성공");
                // commit writes synchronously before the status text changes, so minfoActivity
                // opened afterwards reads the new StoreDownState and SN.
                boxEditor.commit();

                Log.d(TAG, "가맹점 정보 다운로드 완료");

                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                // 다운로드 결과 화면에 표시
                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                StateCode.setText("진행상태 : 가맹점 정보 완료");

            }
            else if(resultCode == MSG_STATE_NG) {       // 오류

                // SharedPreference에 최근다운로드결과 저장
                boxEditor.putString("StoreDownState", "실패");
                boxEditor.commit();

                Log.d(TAG, "가맹점 다운로드 오류");

                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                // 다운로드 결과 화면에 표시
                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                StateCode.setText("진행상태 : 가맹점 정보 오류");
            }
        }
        else if(requestCode == MSG_REQUEST_KEY_DN) {        //키 다운로드 결과

            // Key results touch only KEYDownState; StoreDownState and the stored identifiers stay
            // as they are.
            if (resultCode == MSG_STATE_OK) {               // 정상
                // SharedPreference에 최근다운로드결과 저장
                boxEditor.putString("KEYDownState", "성공");
                boxEditor.commit();

                Log.d(TAG, "가맹점 KEY 다운로드 완료");

                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                // 다운로드 결과 화면에 표시
                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                StateCode.setText("진행상태 : 가맹점 KEY다운로드 완료");

            }
            else if(resultCode == MSG_STATE_NG) {           // 오류
                // SharedPreference에 최근다운로드결과 저장
                boxEditor.putString("KEYDownState", "실패");
                boxEditor.commit();

                Log.d(TAG, "가맹점 KEY 다운로드 오류");

                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                // 다운로드 결과 화면에 표시
                //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
                StateCode.setText("진행상태 : 가맹점 KEY 다운로드 오류");
             }
        }
    }
}
