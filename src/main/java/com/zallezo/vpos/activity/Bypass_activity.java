/*
 * Relays a payment request arriving from outside: the extras of the launching intent are copied
 * onto a request for ApprMain, which is started for a result once, on the first onStart. When
 * ApprMain returns, onActivityResult copies selected result strings, plus the original transaction
 * type and installment, into a new intent, sets it as this activity's result with code 1 or 2, and
 * finishes so the caller receives it. The isApprStarted flag is the only state shared between
 * onStart and the result path.
 */
package com.zallezo.vpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zallezo.vpos.R;

public class Bypass_activity extends AppCompatActivity {

    private String TAG = "VPOS-D";
    private Intent intent;//인텐트
    private Intent ApprIntent;//인텐트
    /**
     * Guards onStart, which also runs when ApprMain finishes and this activity is shown again;
     * without it a second payment screen would open.
     */
    private boolean isApprStarted = false;//결제화면 호출 여부

    /**
     * Custom result codes; OK is 1 rather than Activity.RESULT_OK (-1), so only a returning screen
     * that uses these values is handled.
     */
    public static final int MSG_STATE_OK = 1;//O.K 경우
    public static final int MSG_STATE_NG = 2;//NG 경우

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult.
     */
    public static final int MSG_REQUEST_OUTSIDEAPPR = 4;//외부 결제 요청
    public static final int MSG_REQUEST_OUTSIDELASTAUTH = 5;//외부 최종거래조회 요청
    public static final int MSG_REQUEST_SELECTINPUT= 6;//외부 입력데이터 제공

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bypass_activity);

        // Kept so its byTran and byInstall extras can be echoed back in the result.
        intent = getIntent();
        ApprIntent = new Intent(this, ApprMain.class);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // 결제화면에서 돌아와 다시 시작될 때는 호출하지 않음
        if (isApprStarted) return;
        isApprStarted = true;

        // Copies every extra from the incoming intent, so ApprMain receives the same keys the
        // outside caller supplied.
        ApprIntent.putExtras(intent);

        //결제화면 호출
        startActivityForResult(ApprIntent, MSG_REQUEST_OUTSIDEAPPR); //결제 화면
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "SIGN : 외부 APP 결제 처리 완료" + requestCode + "|" + MSG_REQUEST_OUTSIDEAPPR);
        if (requestCode == MSG_REQUEST_OUTSIDEAPPR) { //결제 요청

            Intent intResult = new Intent(this, StartActivity.class);//결과 전달용

            // On success each ApprMain result string is copied under the same key, except
            // rtn_SevTime, which is written under both rtn_SevDate and rtn_SevTime; rtn_Tran and
            // rtn_Install come from the original request, not from ApprMain. The intent names
            // StartActivity only as its component and is never started; it serves as the result
            // payload.
            if (resultCode == MSG_STATE_OK) {
                //1-1. 승인번호
                String rtn_Authno = data.getStringExtra("rtn_Authno");

                //1-2. 결과코드
                String rtn_LEDCode = data.getStringExtra("rtn_LEDCode");

                //1-3. 결제금액
                String rtn_AmountNum = data.getStringExtra("rtn_AmountNum");

                //1-4. 세금
                String rtn_TaxNum = data.getStringExtra("rtn_TaxNum");

                //1-6 신용카드사 코드
                String rtn_CreditMbrCode = data.getStringExtra("rtn_CreditMbrCode");
                //1-7발급사 코드
                String rtn_IssuerCode = data.getStringExtra("rtn_IssuerCode");
                //1-8 발급사이름
                String rtn_IssuerName = data.getStringExtra("rtn_IssuerName");
                //1-9매입사코드
                String rtn_PurchaseCode = data.getStringExtra("rtn_PurchaseCode");
                //1-10매입사명
                String rtn_PurchaseName = data.getStringExtra("rtn_PurchaseName");
                //1-11서버응답메세지1
                String rtn_ServerMsg1 = data.getStringExtra("rtn_ServerMsg1");
                // 1-12 CARD BIN NUM
                String rtn_CardBinNum= data.getStringExtra("rtn_CardBinNum");


                // 1-13 인쇄용메세지1
                String rtn_PrintMsg1= data.getStringExtra("rtn_PrintMsg1");
                // 1-14 거래일자+시분초
                String rtn_SevTime= data.getStringExtra("rtn_SevTime");
                // 1-15 가맹점포인트
                String rtn_GaPoint= data.getStringExtra("rtn_GaPoint");
                // 1-16 BalPoint
                String rtn_BalPoint= data.getStringExtra("rtn_BalPoint");
                // 1-17 누적포인트
                String rtn_NuPoint= data.getStringExtra("rtn_NuPoint");
                // 1-18 카드종류
                String rtn_CardTypeGubun = data.getStringExtra("rtn_CardTypeGubun");

                // 결제 리턴 데이터를 넣어준다.
                //0. 거래 타입
                intResult.putExtra("rtn_Tran", intent.getStringExtra("byTran"));//결제구분
                //1-1. 승인번호
                intResult.putExtra("rtn_Authno", rtn_Authno);
                //1-2. 결과코드
                intResult.putExtra("rtn_LEDCode", rtn_LEDCode);
                //1-? 카드BIN
                intResult.putExtra("rtn_CardBinNum", rtn_CardBinNum);
                //1-3. 결제금액
                intResult.putExtra("rtn_AmountNum", rtn_AmountNum);
                //할부개월
                intResult.putExtra("rtn_Install", intent.getStringExtra("byInstall"));
                //1-4. 세금
                intResult.putExtra("rtn_TaxNum", rtn_TaxNum);
                //1-5. 거래일시
                intResult.putExtra("rtn_SevDate", rtn_SevTime);

                //1-6. 시분초
                intResult.putExtra("rtn_SevTime", rtn_SevTime);

                //1-6 신용카드사 코드
                intResult.putExtra("rtn_CreditMbrCode", rtn_CreditMbrCode);
                //1-7발급사 코드
                intResult.putExtra("rtn_IssuerCode", rtn_IssuerCode);
                //1-8 발급사이름
                intResult.putExtra("rtn_IssuerName", rtn_IssuerName);
                //1-9매입사코드
                intResult.putExtra("rtn_PurchaseCode", rtn_PurchaseCode);
                //1-10매입사명
                intResult.putExtra("rtn_PurchaseName", rtn_PurchaseName);
                //1-11서버응답메세지1
                intResult.putExtra("rtn_ServerMsg1", rtn_ServerMsg1);

                // 1-13 인쇄용메세지1
                intResult.putExtra("rtn_PrintMsg1", rtn_PrintMsg1);
                // 1-15 가맹점포인트
                intResult.putExtra("rtn_GaPoint", rtn_GaPoint);
                // 1-16 BalPoint
                intResult.putExtra("rtn_BalPoint", rtn_BalPoint);
                // 1-17 누적포인트
                intResult.putExtra("rtn_NuPoint", rtn_NuPoint);
                // 1-18 카드 구분
                intResult.putExtra("rtn_CardTypeGubun", rtn_CardTypeGubun);

                Log.d(TAG, "SIGN: 결제 요청 정상: " + rtn_LEDCode);

                // Delivered to the outside caller when finish() runs below.
                setResult(MSG_STATE_OK, intResult);

            } else if (resultCode == MSG_STATE_NG) {

                // On failure only the result code string and the first server message are passed
                // on.
                String rtn_LEDCode = data.getStringExtra("rtn_LEDCode");
                String rtn_ServerMsg1 = data.getStringExtra("rtn_ServerMsg1");

                intResult.putExtra("rtn_LEDCode", rtn_LEDCode);
                intResult.putExtra("rtn_ServerMsg1", rtn_ServerMsg1);

                Log.d(TAG, "SIGN:결제 요청 오류 LEDCode[" + rtn_LEDCode + "]");
                setResult(MSG_STATE_NG, intResult);
            }
        }

        // Runs for every request and result code; if the result code is neither 1 nor 2, setResult
        // is not called, so the caller gets the default canceled result with no data.
        finish();
    }


}
