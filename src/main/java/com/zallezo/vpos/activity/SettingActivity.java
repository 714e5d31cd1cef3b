/*
 * Edits device and behaviour settings kept in the shared "StoreInfo" preferences. onCreate loads
 * three switch values and two spinner choices from storage and shows them. The listeners then
 * update only in-memory fields, so nothing is written until the save button runs onClick, which
 * stores every value in one commit and derives "DongleType" from the chosen reader.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.zallezo.vpos.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends Activity implements View.OnClickListener {

	SharedPreferences sf;
	SharedPreferences.Editor editor;
	private String TAG="VPOS-D";
	/**
	 * Working copies of the switch states; they are written back only when aBtn is pressed.
	 */
	private boolean boolflagLogMake;
	private boolean boolwaitingcount;
	private boolean boolFBCancel;

	private Switch flagLogMake;
	private Switch flagWaitingCount;
	private Switch flagFBCancel;

	/**
	 * Reader models offered in the spinner; onClick maps DP636 and DP636X to DongleType "true" and
	 * anything else to "false".
	 */
	String[] items = new String[] { "633R", "DP636", "DP636X" };
	private String sText;
	private EditText txtAmt; //거래금액입력칸
	private EditText txtInstall; //할부입력칸
	private EditText txtOrgDate; //원거래일자입력칸

	/**
	 * Sign pad choices; the first entry is also the default when "SignPadName" has never been
	 * saved.
	 */
	String[] items_SignPad = new String[] { "화면", "무서명" };
	private String sText_SignPad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		findViewById(R.id.menuButton).setOnClickListener(this);
		findViewById(R.id.aBtn).setOnClickListener(this);
		sf = getSharedPreferences("StoreInfo", MODE_PRIVATE);
		editor = sf.edit();

		// Each key defaults to false when it has never been saved.
		boolflagLogMake = sf.getBoolean("LogMakeSet", false);
		boolwaitingcount = sf.getBoolean("WaitingCountSet", false);
		boolFBCancel = sf.getBoolean("FBCancelSet", false);

		Log.d(TAG, "[SettingActivity] Load LogMakeSet ["
				+ Boolean.toString(boolflagLogMake) + "]");
		Log.d(TAG, "[SettingActivity] Load WaitingCountSet ["
				+ Boolean.toString(boolwaitingcount) + "]");
		Log.d(TAG, "[SettingActivity] Load FBCancelSet ["
				+ Boolean.toString(boolFBCancel) + "]");

		flagLogMake = findViewById(R.id.logmakeswitch);
		flagWaitingCount = findViewById(R.id.WaitingCount);
		flagFBCancel = findViewById(R.id.FBCancelswitch);

		// The stored states are applied before the listeners are attached, so this initial setup
		// does not go through them.
		flagLogMake.setChecked(boolflagLogMake);
		flagWaitingCount.setChecked(boolwaitingcount);
		flagFBCancel.setChecked(boolFBCancel);

		flagLogMake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolflagLogMake = isChecked;
			}
		});
		
		flagWaitingCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolwaitingcount = isChecked;
			}
		});
		
		flagFBCancel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolFBCancel = isChecked;
			}
		});		

		// 리더기 선택
		Spinner dropdown = findViewById(R.id.spinner_Reader);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, items);
		dropdown.setAdapter(adapter);

		// Falls back to "633R" when no reader was saved. The loop below selects the matching
		// index, and because the entries are distinct at most one setSelection call happens.
		sText = sf.getString("DongleName", "633R");

		List<String> list = Arrays.asList(items);
		ArrayList<String> arraySpinner = new ArrayList<>(list);
		for (int i = 0; i < arraySpinner.size(); i++) {
			String temp = arraySpinner.get(i);

			if (sText.equals(temp)) {
				dropdown.setSelection(i);
			}
		}

		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Reads the value back from the spinner rather than indexing items with
					// position; any exception is only logged, and sText keeps its previous value.
					sText = dropdown.getSelectedItem().toString();
				} catch (Exception e) {
					Log.d("VPOS-D", e.toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		
		// Sign Pad 선택
		Spinner dropdown_SignPad = findViewById(R.id.spinner_SignPad);
		ArrayAdapter<String> adapter_SignPad = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, items_SignPad);
		dropdown_SignPad.setAdapter(adapter_SignPad);

		sText_SignPad = sf.getString("SignPadName", "화면");

		List<String> list_SignPad = Arrays.asList(items_SignPad);
		ArrayList<String> arraySpinner_SignPad = new ArrayList<>(list_SignPad);
		// Same restore logic as the reader spinner, matching the saved sign pad name against
		// items_SignPad.
		for (int i = 0; i < arraySpinner_SignPad.size(); i++) {
			String temp = arraySpinner_SignPad.get(i);

			if (sText_SignPad.equals(temp)) {
				dropdown_SignPad.setSelection(i);
			}
		}

		dropdown_SignPad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					sText_SignPad = dropdown_SignPad.getSelectedItem().toString();
				} catch (Exception e) {
					Log.d("VPOS-D", e.toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	@Override
	public void onClick(View v) {

		// menuButton closes without saving, so switch or spinner changes made since onCreate are
		// lost.
		switch (v.getId()) {
		case R.id.menuButton:
			finish();
			break;
		case R.id.aBtn:
			// DongleType is saved as the string "true" or "false", not as a boolean. For example,
			// choosing "DP636X" stores "true", and choosing "633R" stores "false".
			if(sText.equals("DP636X")){
				editor.putString("DongleType", "true");
			} else if(sText.equals("DP636")){
				editor.putString("DongleType", "true");
			}else{
				editor.putString("DongleType", "false");
			}

			editor.putString("DongleName", sText);
			editor.putString("SignPadName", sText_SignPad);
			editor.putBoolean("LogMakeSet", boolflagLogMake);
			editor.putBoolean("WaitingCountSet", boolwaitingcount);
			editor.putBoolean("FBCancelSet", boolFBCancel);
			// commit() writes synchronously, so the values are stored by the time the toast
			// appears.
			editor.commit();

			Log.d(TAG, "[SettingActivity] Save DongleName [" + sText + "]");
			Log.d(TAG, "[SettingActivity] Save SignPadName [" + sText_SignPad + "]");
			Log.d(TAG, "[SettingActivity] Save LogMakeSet ["
					+ Boolean.toString(boolflagLogMake) + "]");
			Log.d(TAG, "[SettingActivity] Save WaitingCountSet ["
					+ Boolean.toString(boolwaitingcount) + "]");
			Log.d(TAG, "[SettingActivity] Save FBCancelSet ["
					+ Boolean.toString(boolFBCancel) + "]");
			Toast.makeText(this, "설정이 저장 되었습니다.", Toast.LENGTH_SHORT).show();
			break;
		}

	}

}
