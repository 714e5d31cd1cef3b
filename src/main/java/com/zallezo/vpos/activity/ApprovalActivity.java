/*
 * Collects a card or cash-receipt transaction request on one screen and hands it to the next
 * payment screen as string extras. A spinner with four transaction labels decides, through its
 * listener, which of the original-date, original-approval-number and ID fields are visible, and
 * stores the chosen label in selectedText. Pressing the approve button validates the amount and
 * installment fields and picks the target screen from the amount and the stored sign-pad setting.
 * It then formats fixed-width fields, adds store values read from the StoreInfo preferences and
 * starts that screen. The menu button closes this one.
 */
package com.zallezo.vpos.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zallezo.vpos.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApprovalActivity extends Activity implements View.OnClickListener {

	private String TAG = "VPOS-D";
	/**
	 * Input fields read in onClick; txtInstall holds installment months for the card labels and a
	 * two-digit code for the cash-receipt labels, as its hints show.
	 */
	private EditText txtAmt, txtInstall, txtOrgAuthno, txtOrgDate, txtidno;

	/**
	 * The spinner labels; onItemSelected and onClick both compare selectedText with these exact
	 * strings, so renaming one here needs the same change in both places.
	 */
	String[] items = new String[] { "IC신용결제", "IC신용취소", "현금영수증승인", "현금영수증취소" };

	private SharedPreferences storePrefs;
	/**
	 * Set only by the spinner listener; onClick maps it to the transaction code, so it must be set
	 * before the approve button is pressed.
	 */
	private String selectedText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ApprovalActivity onCreate Call");
		setContentView(R.layout.activity_approval);
		// 내비게이션바를 감추는 명령어
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		findViewById(R.id.menuButton).setOnClickListener(this);
		findViewById(R.id.aBtn).setOnClickListener(this);

		txtInstall = findViewById(R.id.txtInstall);
		txtAmt = findViewById(R.id.txtAmt);
		txtOrgDate = findViewById(R.id.txtOrgDate);
		txtOrgAuthno = findViewById(R.id.txtOrgAuthno);
		txtidno = findViewById(R.id.txtidno);

		// Private preference file whose SignPadName entry is read when choosing the next screen.
		storePrefs = getSharedPreferences("StoreInfo", MODE_PRIVATE);

		final Spinner dropdown = findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, items);
		dropdown.setAdapter(adapter);

		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {

					// Each branch shows only the fields that transaction needs and sets IME
					// actions so the keyboard's next/done key walks through the visible fields in
					// order, ending on the last one.
					selectedText = dropdown.getSelectedItem().toString();

					if (selectedText.equals("IC신용결제")) {

						txtAmt.setImeOptions(EditorInfo.IME_ACTION_DONE);
						txtOrgDate.setVisibility(View.GONE);
						txtOrgAuthno.setVisibility(View.GONE);
						txtidno.setVisibility(View.GONE);

						txtInstall.setHint("할부개월 수");

					} else if (selectedText.equals("IC신용취소")) {
						txtAmt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtOrgDate.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtOrgAuthno.setImeOptions(EditorInfo.IME_ACTION_DONE);

						txtOrgDate.setVisibility(View.VISIBLE);
						txtOrgAuthno.setVisibility(View.VISIBLE);
						txtidno.setVisibility(View.GONE);

						txtInstall.setHint("할부개월 수");

					} else if (selectedText.equals("현금영수증승인")) {
						txtAmt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtidno.setImeOptions(EditorInfo.IME_ACTION_DONE);

						txtOrgDate.setVisibility(View.GONE);
						txtOrgAuthno.setVisibility(View.GONE);
						txtidno.setVisibility(View.VISIBLE);

						txtInstall.setHint("소득공제:00/지출증빙:01");

					} else if (selectedText.equals("현금영수증취소")) {

						txtAmt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtOrgDate.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtOrgAuthno.setImeOptions(EditorInfo.IME_ACTION_NEXT);
						txtidno.setImeOptions(EditorInfo.IME_ACTION_DONE);

						txtOrgDate.setVisibility(View.VISIBLE);
						txtOrgAuthno.setVisibility(View.VISIBLE);
						txtidno.setVisibility(View.VISIBLE);

						txtInstall.setHint("소득공제:10/지출증빙:11");

					} else {
						// Clears and re-enables the original date and approval fields for a label
						// outside the four above.
						txtOrgDate.setText("");
						txtOrgDate.setFocusable(true);
						txtOrgDate.setClickable(true);
						txtOrgAuthno.setText("");
						txtOrgAuthno.setFocusable(true);
						txtOrgAuthno.setClickable(true);
					}
				} catch (Exception e) {
					// Failures here are only logged, leaving the field layout as it was.
					Log.d(TAG, e.toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {

		// Every path in the aBtn case ends with break, so it never falls through into the
		// menuButton case's finish().
		switch (v.getId()) {

		case R.id.aBtn:
			// Amount must be non-blank and at most 9 characters, which keeps it within the 9-digit
			// field formatted below. An empty installment passes the next check but is rejected
			// further down; a non-empty one longer than 2 characters is rejected there.
			if (isNull(txtAmt.getText().toString())
					|| txtAmt.getText().length() > 9) {
				txtAmt.requestFocus();
				txtAmt.setError("금액을 입력 하거나 9자리까지 입력해 주세요");
				break;
			} else if (!isNull(txtInstall.getText().toString())
					&& txtInstall.getText().length() > 2) {
				txtInstall.requestFocus();
				txtInstall.setError("할부개월수를 입력 하거나 2자리까지 입력해 주세요");
				break;
			} else {
				// 결제금액
				String strAmt1 = txtAmt.getText().toString();
				long amount = Long.parseLong(strAmt1);
				Intent intent;

				// Above 50000 the request goes to SignPActivity unless SignPadName equals "무서명";
				// at or below 50000, or with that setting, it goes straight to ApprMain. For
				// example 60000 with an empty SignPadName goes to SignPActivity.
				String strSignPadName = storePrefs
						.getString("SignPadName", "");

				if (amount > 50000) {
					if (strSignPadName.equals("무서명")) {
						intent = new Intent(ApprovalActivity.this,
								ApprMain.class);
					} else {
						intent = new Intent(ApprovalActivity.this,
								SignPActivity.class);
					}
				} else {
					intent = new Intent(ApprovalActivity.this, ApprMain.class);
				}
				Log.d(TAG, "거래금액 : " + strAmt1);
				// 1. 거래구분
				String byTran;
				// Turns the selected label into the two-character code sent as byTran; any other
				// label gives two spaces.
				if (selectedText.equals("IC신용결제")) {
					byTran = "S0";
				} else if (selectedText.equals("IC신용취소")) {
					byTran = "S1";
				} else if (selectedText.equals("현금영수증승인")) {
					byTran = "41";
				} else if (selectedText.equals("현금영수증취소")) {
					byTran = "42";
				} else {
					byTran = "  ";
				}

				// 2. 거래금액9자리
				String byAmt;
				if (txtAmt.getText().toString().length() > 0) {
					// Zero-pads the amount to nine digits, e.g. "1500" becomes "000001500".
					byAmt = String.format("%09d",
							Long.parseLong(txtAmt.getText().toString()));
					Log.d(TAG, "거래금액 " + byAmt);
				} else {
					txtAmt.setError("금액을 입력 해 주세요");// 오류발생
					break;
				}

				// 3. 거래일시
				String byDate = getTime();
				// getTime already returns 14 characters in yyyyMMddHHmmss form, so this keeps the
				// whole stamp.
				byDate = byDate.substring(0, 14);

				// 4. 할부개월수
				String byInstall;
				if (txtInstall.getText().toString().length() > 0) {
					// Zero-pads to two digits, e.g. "3" becomes "03"; an empty field stops the
					// request here, so every transaction type needs a value.
					byInstall = String.format("%02d",
							Integer.parseInt(txtInstall.getText().toString()));
					Log.d(TAG, "할부개월 " + byInstall);
				} else {
					txtInstall.setError("할부개월수 입력 해 주세요");// 오류발생

					break;
				}

				// 5. 원승인번호
				String byOrgAuth;
				// Original approval number and date are sent as typed, even when their fields are
				// hidden, and may be empty.
				byOrgAuth = txtOrgAuthno.getText().toString();

				// 6. 원거래 일자 OrgDate
				String byOrgDate;
				byOrgDate = txtOrgDate.getText().toString();

				// 7. 개인식별번호/사업자번호 (현금영수증 거래일 때만)
				String byIdno = "";
				// The ID number is required only for the two cash-receipt codes; card transactions
				// send an empty string.
				if (byTran.equals("41") || byTran.equals("42")) {
					if (txtidno.getText().toString().length() > 0) {
						byIdno = txtidno.getText().toString();
					} else {
						txtidno.setError("현금영수증 번호를 입력 해 주세요");// 오류발생
						break;
					}
				}

				// All values travel as String extras; the receiving screen reads them by these
				// keys.
				intent.putExtra("byActive", "Appr");
				intent.putExtra("byTran", byTran);
				intent.putExtra("byAmt", byAmt);
				intent.putExtra("byDate", byDate);
				intent.putExtra("byInstall", byInstall);
				intent.putExtra("byOrgAuth", byOrgAuth);
				intent.putExtra("byOrgDate", byOrgDate);
				intent.putExtra("byIdno", byIdno);

				// Reads the same StoreInfo file as storePrefs; missing Busi or TID entries are
				// sent as empty strings.
				SharedPreferences shared = getSharedPreferences("StoreInfo",
						MODE_PRIVATE);
				// 8. 사업자번호
				String busi = shared.getString("Busi", "");

				// 9. TID
				String TID = shared.getString("TID", "");

				intent.putExtra("byBUSI", busi);
				intent.putExtra("byTID", TID);

				// 10. 서명데이터
				String bySignData = "";

				intent.putExtra("bySignData", bySignData);

				// 11. 거래일련번호 TransSerial : 거래일시의 시분초를 이용한다
				String byTranSerial = byDate.substring(8, 14);
				// Characters 8 to 13 of the yyyyMMddHHmmss stamp are the HHmmss part, so a request
				// made at 12:30:45 gets serial "123045".
				intent.putExtra("byTranSerial", byTranSerial);

				// 12. 부가세금액 taxAmt
				String byTaxAmt = "0";
				// Tax and service fee are always sent as "0", FreeAmt as eight zeros, and the card
				// number and SeumGbun fields as fixed-width blanks of 21 and 2 spaces.
				intent.putExtra("byTaxAmt", byTaxAmt);

				// 13. 봉사료금액 SfeeAmt
				String bySfeeAmt = "0";
				intent.putExtra("bySfeeAmt", bySfeeAmt);

				// 14. FreeAmt
				String byFreeAmt = "00000000";
				intent.putExtra("byFreeAmt", byFreeAmt);

				// 15. APPCARDNUM 공백
				String byAppCardNum = "                     ";
				intent.putExtra("byAppCardNum", byAppCardNum);
				// 16. SEUMGBUN
				String bySeumGbun = "  ";
				intent.putExtra("bySeumGbun", bySeumGbun);

				// Started without waiting for a result; this screen stays on the back stack.
				startActivity(intent);
				break;
			}

		// Closes this screen and returns to whatever started it.
		case R.id.menuButton:
			finish();
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "ApprovalActivity onStart Call");

	}

	protected void onStop() {
		super.onStop();
		Log.d(TAG, "ApprovalActivity onStop Call");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "ApprovalActivity onDestory Call");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "ApprovalActivity onResume Call");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "ApprovalActivity onPause Call");
	}

	/**
	 * Formats the current time in the device's default time zone as a 14-character yyyyMMddHHmmss
	 * string.
	 */
	private String getTime() {
		long dateTime = System.currentTimeMillis();

		Date Todaydate = new Date(dateTime);
		SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMddHHmmss");
		String datestring = dataformat.format(Todaydate);

		return datestring;
	}

	/**
	 * Treats null, empty and whitespace-only strings as empty, so an amount of "   " is rejected.
	 */
	public static boolean isNull(String s) {
		return (s == null || s.trim().length() == 0);
	}
}
