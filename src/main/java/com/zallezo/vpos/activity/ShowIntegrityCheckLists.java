/*
 * Shows the last saved reader integrity check result from the shared "StoreInfo" preferences. It
 * appends the date, time and decoded status to one text view, and both buttons simply close the
 * screen.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.zallezo.vpos.R;

public class ShowIntegrityCheckLists extends Activity implements View.OnClickListener{
	
	TextView tv_EventState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_integrity_check_lists);
		
		findViewById(R.id.aBtn).setOnClickListener(this);
		findViewById(R.id.menuButton).setOnClickListener(this);
		
		tv_EventState = findViewById(R.id.tv_eventstate);		
		
		SharedPreferences so = getSharedPreferences("StoreInfo", MODE_PRIVATE);
		

		//★현 날짜 받아오기 ★
		String savedDate = so.getString("IntegriytyDate", "");
        //★현 시간 받아오기 ★
		String savedTime = so.getString("IntegriytyTime", "");
		//★리더기 무결성 받아오기 ★
		byte[] data = Base64.decode(so.getString("IntegriytyState", ""), Base64.NO_WRAP);
		String text1 = new String(data);
				
		// append adds these lines after any text the layout already gives the view.
		tv_EventState.append("[날짜] : " + savedDate + "\n");
		tv_EventState.append("[시간] : " + savedTime + "\n");
		tv_EventState.append("[상태] : " + text1 + "\n");
		

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.aBtn:
			finish();
			break;
			
		case R.id.menuButton:
			finish();
            break;
		}
	}

}
