/*
 * Shows a read-only summary of the StoreInfo preferences: store name, terminal ID, business
 * number, serial number, both download results and the multi-use flag. onCreate loads every value
 * once, puts each into an EditText and makes it non-focusable and non-clickable, so the fields act
 * as labels. Both buttons only close the screen.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zallezo.vpos.R;

public class minfoActivity  extends Activity implements View.OnClickListener{

    private String GetStoreName;
    private String GetStoreDownState;
    private String GetKEYDownState;
    private String GetSN;
    private String GetBusi;
    private String GetTID;
    private String GetMultiBusi;

    private EditText txtName;
    private EditText txtTID;
    private EditText txtBusi;
    private EditText txtSerial;
    private EditText txtStatus;
    private EditText txtKey;
    private EditText txtMultiBusi;

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minfo);
        // Same sticky immersive mode as the download screen, hiding the navigation bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // 리스너 등록
        findViewById(R.id.menuButton).setOnClickListener(this);
        findViewById(R.id.aBtn).setOnClickListener(this);

        //----------------------------------------------------------------------------------------------------------------------
        //SharedPreference에서 다운로드 정보를 불러온다.
        //----------------------------------------------------------------------------------------------------------------------
        SharedPreferences boxReadInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
        // The empty-string defaults leave a field blank until its key has been saved, for example
        // the status fields before any download result.
        GetStoreName = boxReadInfo.getString("StoreName","");                  // 가맹점명
        GetStoreDownState = boxReadInfo.getString("StoreDownState","");        // 가맹점정보 다운로드성공여부
        GetKEYDownState = boxReadInfo.getString("KEYDownState","");            // KEY 다운로드성공여부
        GetSN = boxReadInfo.getString("SN","");                                // Serial번호
        GetBusi = boxReadInfo.getString("Busi","");                            // 사업자번호
        GetTID = boxReadInfo.getString("TID","");                              // 단말기ID
        // Unlike the other keys this one defaults to N, so the field shows N when the flag was
        // never stored.
        GetMultiBusi = boxReadInfo.getString("StoreMultiSNUse","N");           // 복수사용여부

        // 가맹점명
        txtName = findViewById(R.id.txtName);
        txtName.setText(GetStoreName);
        // Turning off focus and clicks keeps the keyboard from opening, so the field only displays
        // the stored text; the same pair is applied to every field below.
        txtName.setFocusable(false);
        txtName.setClickable(false);

        // 단말기ID
        txtTID = findViewById(R.id.txtTID);
        txtTID.setText(GetTID);
        txtTID.setFocusable(false);
        txtTID.setClickable(false);

        // 사업자번호
        txtBusi = findViewById(R.id.txtBusi);
        txtBusi.setText(GetBusi);
        txtBusi.setFocusable(false);
        txtBusi.setClickable(false);

        // 시리얼번호
        txtSerial = findViewById(R.id.txtSerial);
        txtSerial.setText(GetSN);
        txtSerial.setFocusable(false);
        txtSerial.setClickable(false);

        // 가맹점정보 다운로드성공여부
        txtStatus = findViewById(R.id.txtStatus);
        txtStatus.setText(GetStoreDownState);
        txtStatus.setFocusable(false);
        txtStatus.setClickable(false);

        // KEY 다운로드성공여부
        txtKey = findViewById(R.id.txtKey);
        txtKey.setText(GetKEYDownState);
        txtKey.setFocusable(false);
        txtKey.setClickable(false);

        // 복수사용여부
        txtMultiBusi = findViewById(R.id.txtMultiBusi);
        txtMultiBusi.setText(GetMultiBusi);
        txtMultiBusi.setFocusable(false);
        txtMultiBusi.setClickable(false);

    }

    @Override
    public void onClick(View v) {
        // Both buttons finish the activity the same way; nothing here writes preferences.
        switch (v.getId()){
            case R.id.menuButton :
                finish();
                break;

            case R.id.aBtn :
                finish();
                break;
        }
    }
}
