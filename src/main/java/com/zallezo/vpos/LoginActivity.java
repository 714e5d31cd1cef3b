/*
 * Starts SettingActivity from onCreate and finishes straight away, so pressing back from the
 * settings screen does not return to this activity.
 */
package com.zallezo.vpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallezo.vpos.activity.SettingActivity;

// 환경 설정 진입: 설정 화면을 연다
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, SettingActivity.class));
		finish();
	}
}
