/*
 * Acts as the entry screen for two kinds of start: an external ACTION_VIEW request from another
 * app, and a normal launch. An external request must first pass two stored integrity results. It
 * is then dispatched on its byActive extra: a payment request is checked and forwarded to a
 * signature, input or approval screen, while the store-info and last-approval queries are answered
 * at once from SharedPreferences. Results from the launched screens come back through
 * onActivityResult, which either relays them to the caller or, after input selection, starts the
 * approval screen. Any other start shows a white splash and opens MainActivity after a one-second
 * timer once no storage permission request is pending; GetTran and GetInstall carry request data
 * from onCreate into onActivityResult.
 */
package com.zallezo.vpos.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallezo.bmpComp.kovan_comp;
import com.zallezo.vpos.R;
import com.zallezo.vpos.common.AppLog;
import com.zallezo.vpos.common.DefindHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StartActivity extends AppCompatActivity {
    /**
     * Result codes passed to setResult for the external caller; onActivityResult also compares the
     * child screens' resultCode against these same values, so the launched screens must report
     * with them.
     */
    public static final int MSG_STATE_OK = 1;
    public static final int MSG_STATE_NG = 2;

    /**
     * onActivityResult branches only on MSG_REQUEST_OUTSIDEAPPR (approval screen, or signature
     * screen on the signed path) and MSG_REQUEST_SELECTINPUT (input selection screen); any other
     * request code is just logged.
     */
    public static final int MSG_REQUEST_OUTSIDEAPPR = 4;
    public static final int MSG_REQUEST_OUTSIDELASTAUTH = 5;
    public static final int MSG_REQUEST_SELECTINPUT = 6;

    private RelativeLayout mLayout;
    /**
     * GetTran holds the caller's byTran code, which onCreate reads for every ACTION_VIEW request
     * that passes the integrity checks. onActivityResult echoes it back as rtn_Tran.
     */
    private String GetTran;
    /**
     * GetInstall is assigned only on the payment path, just before forwarding, and is returned to
     * the caller as rtn_Install.
     */
    private String GetInstall;
    private String sFLAG = "NONE";
    /**
     * GetActive receives the byActive mode extra after the integrity checks and selects the branch
     * in onCreate.
     */
    private String GetActive;

    private String TAG = "VPOS-D";
    /**
     * Stays false unless onCreate loads the LogMakeSet preference, which happens only on the
     * ACTION_VIEW path. A normal launch therefore never writes AppLog entries from this class.
     */
    private Boolean SHOW_DEBUG = false;
    /**
     * GetSignData and GetSignDataLen hold the compressed signature produced from the saved bitmap
     * on the multi-SN "ZZ" path. They are forwarded to ApprMain as bySignData and bySignDataLen.
     */
    private byte []GetSignData;
    private int GetSignDataLen;

    /**
     * onCreate either answers an external request and finishes, forwards it to another screen and
     * waits for onActivityResult, or starts the splash timer. Each early exit sets a result on the
     * incoming intent before calling finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // mLayout is used only to paint the splash background white; the external-request branches
        // leave it untouched.
        mLayout = findViewById(R.id.RLayout);

        // 하단 네비게이션 바 숨김
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        GetTran = null;
        GetInstall = null;
        // Each external-request branch hides this image view, so only the splash path keeps it
        // visible.
        ImageView mImageView = findViewById(R.id.iv);


        Intent intent = getIntent();
        String action = intent.getAction();

        // Only ACTION_VIEW intents count as external requests. Any other action, including a
        // launcher start, takes the splash branch at the bottom of onCreate.
        if(Intent.ACTION_VIEW.equals(action)) {
            Log.i(TAG,"Active ="+GetActive);

            // 저장된 무결성 점검 결과 확인
            SharedPreferences PosPref = getSharedPreferences("StoreInfo", MODE_PRIVATE);
            String IntegriytyState = PosPref.getString("IntegriytyState", "");
            // Both integrity results are kept Base64-encoded (NO_WRAP) in the StoreInfo
            // preferences. A missing key falls back to the empty default and is then rejected by
            // the isNull check below.
            byte[] data = Base64.decode(IntegriytyState, Base64.NO_WRAP);
            IntegriytyState = new String(data);

            String AppIntegriytyState = PosPref.getString("AppIntegriytyState", "");
            byte[] data2 = Base64.decode(AppIntegriytyState, Base64.NO_WRAP);
            AppIntegriytyState = new String(data2);

            // Logging is switched on only from this point. Any SHOW_DEBUG test that runs earlier
            // in this method still sees the field's initial false.
            SHOW_DEBUG = PosPref.getBoolean("LogMakeSet", false);

            // The device integrity result is checked before the app integrity result. A failure
            // here always reports 4002 and finishes before any request extra is read, even when
            // the app result is also bad.
            if (isNull(IntegriytyState) == true) {

                // The caller's own incoming intent is reused as the result, so the caller gets
                // back its request extras with the rtn_ fields added.
                if (intent != null) {
                    intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_4002);
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_4002);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 4002");
                    }
                }

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] IntegriytyState is Null");
                finish();
                return;
            } else if (IntegriytyState.equals("실패")) {
                if (intent != null) {
                    intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_4002);
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_4002);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 4002");
                    }
                }
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] IntegriytyState's Load Data is Fail");
                finish();
                return;
            }

            // The app integrity result is checked the same way, but a missing or failed state
            // reports 3001 instead.
            if (isNull(AppIntegriytyState) == true) {
                if (intent != null) {
                    intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_3001);
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_3001);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 3001");
                    }
                }

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] AppIntegriytyState is Null");
                finish();
                return;
            } else if (AppIntegriytyState.equals("실패")) {
                if (intent != null) {
                    intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_3001);
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_3001);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 3001");
                    }
                }
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] AppIntegriytyState's Load Data is Fail");
                finish();
                return;
            }

            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] IntegriytyState[" + IntegriytyState + "], AppIntegriytyState[" + AppIntegriytyState + "]");

            // With logging on, every incoming request extra is dumped as received. Nothing is
            // validated or defaulted yet.
            if (SHOW_DEBUG)
                AppLog.LogWrite("==========================================================================");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byActive [" + intent.getStringExtra("byActive") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTran [" + intent.getStringExtra("byTran") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byAmt [" + intent.getStringExtra("byAmt") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byInstall [" + intent.getStringExtra("byInstall") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byBUSI [" + intent.getStringExtra("byBUSI") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTID [" + intent.getStringExtra("byTID") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byOrgDate [" + intent.getStringExtra("byOrgDate") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byOrgAuth [" + intent.getStringExtra("byOrgAuth") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTranSerial [" + intent.getStringExtra("byTranSerial") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byIdno [" + intent.getStringExtra("byIdno") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTaxAmt [" + intent.getStringExtra("byTaxAmt") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] bySfeeAmt [" + intent.getStringExtra("bySfeeAmt") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byFreeAmt [" + intent.getStringExtra("byFreeAmt") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] bySeumGbun [" + intent.getStringExtra("bySeumGbun") + "]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("==========================================================================");



            // 결제요청 with extras
            GetActive = intent.getStringExtra("byActive");
            // byTran is read for every mode. On the payment path the branch below compares it by
            // value, so payment callers are expected to send it.
            GetTran = intent.getStringExtra("byTran");

            // The isNull guard means a missing or blank byActive matches none of the three modes
            // and falls through to the splash branch.
            if (!isNull(GetActive) && GetActive.equals("OutSideAppr")) {
                mImageView.setVisibility(View.GONE);

                String tAmt = intent.getStringExtra("byAmt");
                // byAmt must be present, non-blank and at most 8 characters. For example,
                // "123456789" (9 chars) is refused with 5002 and a fixed message, while null or "
                // " gets 5002 with the standard message. A null passes the length test because of
                // the null guard, so the second test catches it.
                if (tAmt != null && tAmt.length() > 8) {
                    intent.putExtra("rtn_ServerMsg1", "승인 금액 오류");
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_5002);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 5002 , tAmt's data Length is over");
                    }
                    finish();
                    return;
                } else if (isNull(tAmt) == true) {
                    intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_5002);
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_5002);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 5002 , tAmt is Null");
                    }
                    finish();
                    return;
                }

                String getInstallment = intent.getStringExtra("byInstall");
                // byInstall must be non-blank and at most 2 characters, such as "00" or "12". A
                // value like "123", null or blank is refused with 5008 and the same fixed message.
                if (getInstallment != null && getInstallment.length() > 2) {
                    intent.putExtra("rtn_ServerMsg1", "할부 개월수 자리 오류");
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_5008);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 5008 , installment's data Length is over");
                    }
                    finish();
                    return;
                } else if (isNull(getInstallment) == true) {
                    intent.putExtra("rtn_ServerMsg1", "할부 개월수 자리 오류");
                    intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_5008);
                    setResult(MSG_STATE_NG, intent);
                    if (SHOW_DEBUG) {
                        AppLog.LogWrite("[StartActivity] Issuer ERRCODE 5008 , installment is Null");
                    }
                    finish();
                    return;
                }


                // With StoreMultiSNUse set to "Y", the business number and TID come from the
                // caller's extras. Otherwise the stored Busi and TID are used, and the caller's
                // byTID must match the stored TID exactly.
                String MultiSNUse = PosPref.getString("StoreMultiSNUse", "N");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] Load data of StoreMultiSNUse [" + MultiSNUse + "]");

                String LoadBusi = "";
                String LoadTID = "";
                String SendTID = "";
                if (MultiSNUse.equals("Y")) {
                    LoadBusi = intent.getStringExtra("byBUSI");
                    LoadTID = intent.getStringExtra("byTID");
                } else {
                    LoadBusi = PosPref.getString("Busi", "");
                    LoadTID = PosPref.getString("TID", "");
                    SendTID = intent.getStringExtra("byTID");
                    if (SHOW_DEBUG)
                        AppLog.LogWrite("[StartActivity] Storage TID[" + LoadTID + "] POS Send TID[" + SendTID + "]");

                    // If byTID is absent, SendTID is null and equals returns false, so the request
                    // is refused with 4003 instead of continuing.
                    if (LoadTID.equals(SendTID) == false) {
                        intent.putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_4003);
                        intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_4003);
                        setResult(MSG_STATE_NG, intent);

                        if (SHOW_DEBUG)
                            AppLog.LogWrite("[StartActivity] Issuer ERRCODE 4003 , Disagress TID");

                        finish();
                        return;
                    }
                }

                // 세금, 비과세 금액이 없으면 0, 과세 구분이 없으면 빈 값으로 요청
                if (isNull(intent.getStringExtra("byTaxAmt"))) intent.putExtra("byTaxAmt", "0");
                // The total for the signature threshold is amount plus tax; the line above
                // defaults a missing tax to "0" so parseLong never sees null. For example, byAmt
                // "45000" and byTaxAmt "4500" give 49500. Both extras must be plain decimal
                // digits.
                long dTotalValue = Long.parseLong(tAmt) + Long.parseLong(intent.getStringExtra("byTaxAmt"));

                // A null bySeumGbun becomes "" so trim() below cannot fail. The trimmed copy is
                // used only for the "ZZ" test, and the untrimmed extra is what gets forwarded.
                if (intent.getStringExtra("bySeumGbun") == null) intent.putExtra("bySeumGbun", "");
                String getSeumGbun = intent.getStringExtra("bySeumGbun");
                getSeumGbun = getSeumGbun.trim();

                // SignPadName chooses whether a signature is captured; the fixed marker compared
                // on the no-signature branch skips capture entirely.
                String SignPadName = PosPref.getString("SignPadName", "");

                Intent intentNBlock;
                // 서명 요청
                if (dTotalValue > 50000 && (GetTran.equals("S0") || GetTran.equals("S1"))) {
                    // The signature bitmap lives in the app's private files directory under a
                    // fixed name, so each signed request uses the same file.
                    File file = new File(getFilesDir(), "saveBitmapFile.bmp");

                    // On a multi-SN terminal with tax code "ZZ", no signature is captured. The
                    // existing bitmap file is read and compressed, and ApprMain gets the
                    // compressed bytes directly.
                    if (MultiSNUse.equals("Y") && getSeumGbun.equals("ZZ")) {
                        intentNBlock = new Intent(this, ApprMain.class);
                        byte[] readBuffer = new byte[1025];
                        byte[] hederBuffer = new byte[63];
                        try (FileInputStream in = new FileInputStream(file)) {
                            // The first read fills the header buffer with 62 bytes, so the second
                            // read starts after them and takes up to 1024 bytes. If the file is
                            // shorter, the tail of readBuffer keeps its initial zeros.
                            in.read(hederBuffer, 0, 64 - 2);
                            in.read(readBuffer, 0, 1024);

                            kovan_comp Sign_comp = new kovan_comp();
                            // The compressor reports the compressed length; the bytes are then
                            // fetched from the same instance and attached to the ApprMain intent
                            // together with that length.
                            GetSignDataLen = Sign_comp.kovan_compress(readBuffer);

                            if (SHOW_DEBUG)
                                AppLog.LogWrite("Sign data len = " + GetSignDataLen);

                            GetSignData = Sign_comp.rtn_SignByte();

                            intentNBlock.putExtra("bySignData", GetSignData);
                            intentNBlock.putExtra("bySignDataLen", GetSignDataLen);
                        } catch (FileNotFoundException e) {
                            if (SHOW_DEBUG)
                                AppLog.LogWrite("[StartActivity] FileNotFoundException [" + e.getMessage() + "]");
                            intentNBlock = new Intent(this, SignPActivity.class);
                        } catch (IOException e) {
                            if (SHOW_DEBUG)
                                AppLog.LogWrite("[StartActivity] IOException [" + e.getMessage() + "]");
                            intentNBlock = new Intent(this, SignPActivity.class);
                        }
                    } else {
                        // When the signature pad is set to the no-signature marker, the request
                        // goes straight to ApprMain without signature data.
                        if (SignPadName.equals("무서명")) {
                            intentNBlock = new Intent(this, ApprMain.class);
                        } else {
                            // Any bitmap left from an earlier request is deleted before the
                            // capture screen starts, so no earlier signature file is present when
                            // it runs.
                            if (file.exists()) {
                                if (SHOW_DEBUG)
                                    AppLog.LogWrite("[StartActivity] Sign File is Exist, Delete !!");
                                file.delete();
                            }
                            intentNBlock = new Intent(this, SignPActivity.class);
                        }
                    }
                }
                else if ((GetTran.equals("41") || GetTran.equals("42"))) {
                    // For byTran 41 or 42, a missing byIdno sends the user to the input selection
                    // screen first. When byIdno is present, the request goes directly to approval.
                    if (isNull(intent.getStringExtra("byIdno")) == true) {
                        intentNBlock = new Intent(this, activity_selectInput.class);
                    } else {
                        intentNBlock = new Intent(this, ApprMain.class);
                    }
                } else {
                    // All other cases go straight to approval, including S0/S1 totals of 50000 or
                    // less.
                    intentNBlock = new Intent(this, ApprMain.class);
                }

                // byFreeAmt defaults to "0" and is forwarded zero-padded to at least 8 digits. For
                // example, "1500" becomes "00001500". %08d only pads and never cuts a longer
                // number.
                if (isNull(intent.getStringExtra("byFreeAmt"))) intent.putExtra("byFreeAmt", "0");
                long FreeAmt = Long.parseLong(intent.getStringExtra("byFreeAmt"));

                // Most extras are copied verbatim from the caller. byTID and byBUSI instead carry
                // LoadTID and LoadBusi, which in single-SN mode are the stored values and not the
                // caller's.
                intentNBlock.putExtra("byActive", intent.getStringExtra("byActive"));
                intentNBlock.putExtra("byTran", intent.getStringExtra("byTran"));
                intentNBlock.putExtra("byTID", LoadTID);
                intentNBlock.putExtra("byInstall", intent.getStringExtra("byInstall"));
                // GetInstall is captured here so onActivityResult can return rtn_Install even
                // though ApprMain's result does not carry it.
                GetInstall = intent.getStringExtra("byInstall");
                intentNBlock.putExtra("byAmt", intent.getStringExtra("byAmt"));
                intentNBlock.putExtra("byOrgDate", intent.getStringExtra("byOrgDate"));
                intentNBlock.putExtra("byOrgAuth", intent.getStringExtra("byOrgAuth"));
                intentNBlock.putExtra("byTranSerial", intent.getStringExtra("byTranSerial"));
                intentNBlock.putExtra("byIdno", intent.getStringExtra("byIdno"));
                intentNBlock.putExtra("byTaxAmt", intent.getStringExtra("byTaxAmt"));
                intentNBlock.putExtra("bySfeeAmt", intent.getStringExtra("bySfeeAmt"));
                intentNBlock.putExtra("byFreeAmt", String.format("%08d", FreeAmt));
                intentNBlock.putExtra("byAppCardNum", intent.getStringExtra("byAppCardNum"));
                intentNBlock.putExtra("bySeumGbun", intent.getStringExtra("bySeumGbun"));
                intentNBlock.putExtra("byBUSI", LoadBusi);
                // byDate is the current local time as yyyyMMddHHmmss. That string is already 14
                // characters, so substring(0, 14) keeps it whole.
                intentNBlock.putExtra("byDate", getTime().substring(0, 14));

                // This test must mirror the screen choice above. The input selection screen's
                // result must come back under MSG_REQUEST_SELECTINPUT, and every other screen's
                // under MSG_REQUEST_OUTSIDEAPPR.
                if (GetTran.equals("41") || GetTran.equals("42")) {
                    if (isNull(intent.getStringExtra("byIdno")) == true) {
                        startActivityForResult(intentNBlock, MSG_REQUEST_SELECTINPUT);

                        if (SHOW_DEBUG)
                            AppLog.LogWrite("[StartActivity] startActivityForResult MSG_REQUEST_SELECTINPUT");
                    } else {
                        startActivityForResult(intentNBlock, MSG_REQUEST_OUTSIDEAPPR);

                        if (SHOW_DEBUG)
                            AppLog.LogWrite("[StartActivity] startActivityForResult MSG_REQUEST_OUTSIDEAPPR");
                    }
                } else {
                    startActivityForResult(intentNBlock, MSG_REQUEST_OUTSIDEAPPR);

                    if (SHOW_DEBUG)
                        AppLog.LogWrite("[StartActivity] startActivityForResult MSG_REQUEST_OUTSIDEAPPR");
                }
            }

            else if (!isNull(GetActive) && GetActive.equals("OutSideinfodn")) {
                // 가맹점 정보 반환
                mImageView.setVisibility(View.GONE);

                // The store-info query returns the stored business number, TID, name, owner and
                // address on the caller's intent with MSG_STATE_OK. Amount and TID rules are not
                // applied here.
                SharedPreferences pref = getSharedPreferences("StoreInfo", MODE_PRIVATE);
                intent.putExtra("rtn_Busi", pref.getString("Busi", ""));
                intent.putExtra("rtn_TID", pref.getString("TID", ""));
                intent.putExtra("rtn_StoreName", pref.getString("StoreName", ""));
                intent.putExtra("rtn_StoreBossName", pref.getString("StoreBossName", ""));
                intent.putExtra("rtn_StoreAdress", pref.getString("StoreAdress", ""));

                setResult(MSG_STATE_OK, intent);

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] setResult OutSideinfodn[" + intent.getDataString() + "]");

                finish();
                return;
            }

            else if (!isNull(GetActive) && GetActive.equals("OutSideLastAuthInfo")) {
                // 마지막 승인 정보 반환
                mImageView.setVisibility(View.GONE);

                // The last approval is read from the separate LastAuthInfo preferences. Each
                // missing key comes back as "".
                SharedPreferences pref = getSharedPreferences("LastAuthInfo", MODE_PRIVATE);
                intent.putExtra("rtn_Authno", pref.getString("rtn_Authno", ""));
                intent.putExtra("rtn_Tran", pref.getString("rtn_Tran", ""));
                intent.putExtra("rtn_TranSerial", pref.getString("rtn_TranSerial", ""));
                intent.putExtra("rtn_LEDCode", pref.getString("rtn_LEDCode", ""));
                intent.putExtra("rtn_AmountNum", pref.getString("rtn_AmountNum", ""));
                intent.putExtra("rtn_TaxNum", pref.getString("rtn_TaxNum", ""));

                intent.putExtra("rtn_IssuerCode", pref.getString("rtn_IssuerCode", ""));
                intent.putExtra("rtn_IssuerName", pref.getString("rtn_IssuerName", ""));
                intent.putExtra("rtn_PurchaseCode", pref.getString("rtn_PurchaseCode", ""));
                intent.putExtra("rtn_PurchaseName", pref.getString("rtn_PurchaseName", ""));
                intent.putExtra("rtn_CardBinNum", pref.getString("rtn_CardBinNum", ""));

                setResult(MSG_STATE_OK, intent);

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] setResult OutSideLastAuthInfo[" + intent.getDataString() + "]");

                finish();
                return;
            }

            else {
                // An ACTION_VIEW request with an unknown or missing byActive is treated like a
                // normal launch and shows the splash.
                mLayout.setBackgroundColor(Color.rgb(255, 255, 255));
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] ACME LOGO Display");
                // A one-second timer whose interval equals its length; its onFinish calls
                // goActivity about one second later.
                new IntroCount(1000, 1000).start(); // millisInFuture, countDownInterval 1000 = 1초
            }
        }


        else {
            // A non-VIEW start never reads the integrity results or request extras. It only shows
            // the splash and proceeds to MainActivity.
            mLayout.setBackgroundColor(Color.rgb(255, 255, 255));
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] ACME LOGO Display");
            new IntroCount(1000, 1000).start(); // millisInFuture, countDownInterval 1000 = 1초
        }
    }

    /**
     * goActivity opens MainActivity and finishes only when checkPermissions made no request. When
     * a request was made, navigation waits for onRequestPermissionsResult.
     */
    private  void goActivity(){
        // read/Write 권한 확인, 요청할 권한이 없으면 메인 화면으로 이동
        final String[] PERMISSION = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (!checkPermissions(PERMISSION)) {
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] checkSelfPermission is Granted");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * IntroCount is an inner class so its callbacks can read SHOW_DEBUG and call goActivity on the
     * enclosing activity.
     */
    public class IntroCount extends CountDownTimer {
        public IntroCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * onFinish is the only timer callback that moves the flow on; onTick only logs.
         */
        @Override
        public void onFinish() { //카운트다운이 끝나면 호출
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] IntroCount onFinish");
            goActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) { //countDownInterval 마다 호출
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] onTick");
        }
    }

    // 요청한 권한에 대해 허용/불허용된 경우 호출됩니다.
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one checkPermissions uses. Only grantResults[0], the first
        // permission in the request, decides whether MainActivity opens. An empty array, which the
        // framework gives when the request is cancelled, counts as a denial.
        switch (requestCode) {
            case 1:
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] onRequestPermissionsResult is Granted");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this, MainActivity.class));
                    if (SHOW_DEBUG)
                        AppLog.LogWrite("[StartActivity] checkSelfPermission is Granted");
                    finish();
                } else
                {
                    // On denial the activity stays on the splash and returns without any retry or
                    // further navigation.
                    if (SHOW_DEBUG)
                        AppLog.LogWrite("[StartActivity] checkSelfPermission is Granted");
                    return;
                }
                break;
            default:
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] checkSelfPermission is Granted");
                break;
        }
    }

    /**
     * onActivityResult relays the approval outcome back to the external caller. After input
     * selection, it instead starts the approval screen with the data the selection screen
     * returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (SHOW_DEBUG)
            AppLog.LogWrite("[StartActivity] onActivityResult requestCode["+requestCode+"] resultCode["+resultCode+"]");
        if(requestCode == MSG_REQUEST_OUTSIDEAPPR)
        {
            // resultIntent copies the original incoming intent, so the caller again gets its
            // request extras back with the rtn_ fields added.
            Intent resultIntent = new Intent(getIntent());

            // On MSG_STATE_OK the result intent must carry rtn_SevTime and rtn_CardTypeGubun,
            // because both are cut with substring below.
            if (resultCode == MSG_STATE_OK) { // OK결과일때
                String iBycardtypegubun = intent.getStringExtra("rtn_CardTypeGubun");
                String iByAuthno = intent.getStringExtra("rtn_Authno");
                String iByLedCode = intent.getStringExtra("rtn_LEDCode");
                String iByAmountNum = intent.getStringExtra("rtn_AmountNum");
                String iByTaxNum = intent.getStringExtra("rtn_TaxNum");
                String CreditMbrCode = intent.getStringExtra("rtn_CreditMbrCode");

                String IssuerCode = intent.getStringExtra("rtn_IssuerCode");
                String IssuerName = intent.getStringExtra("rtn_IssuerName");
                String PurchaseCode = intent.getStringExtra("rtn_PurchaseCode");
                String PurchaseName = intent.getStringExtra("rtn_PurchaseName");
                String ServerMsg = intent.getStringExtra("rtn_ServerMsg1");
                String iByCardBinNumVal = intent.getStringExtra("rtn_CardBinNum");
                String iPrintMsg1 = intent.getStringExtra("rtn_PrintMsg1");
                String rtn_SevTime = intent.getStringExtra("rtn_SevTime");
                String rtn_GaPoint = intent.getStringExtra("rtn_GaPoint");
                String rtn_BalPoint = intent.getStringExtra("rtn_BalPoint");
                String rtn_NuPoint = intent.getStringExtra("rtn_NuPoint");

                if (SHOW_DEBUG)
                    AppLog.LogWrite("StartActivity=["+iBycardtypegubun+"]");

                resultIntent.putExtra("rtn_Tran", GetTran);//종류
                resultIntent.putExtra("rtn_LEDCode", iByLedCode);//응답코드
                resultIntent.putExtra("rtn_CardBinNum", iByCardBinNumVal);//카드BIN
                resultIntent.putExtra("rtn_Install", GetInstall);//할부 개월수
                resultIntent.putExtra("rtn_Authno", iByAuthno);//승인번호
                resultIntent.putExtra("rtn_AmountNum", iByAmountNum);//금액
                resultIntent.putExtra("rtn_TaxNum", iByTaxNum);//세금
                // rtn_SevTime is split by position into its first 6 characters and characters 6 to
                // 11, so it needs at least 12 characters. For example, "abcdefghijkl" gives
                // rtn_SevDate "abcdef" and rtn_SevTime "ghijkl".
                resultIntent.putExtra("rtn_SevDate", rtn_SevTime.substring(0,6));//서버일자
                resultIntent.putExtra("rtn_SevTime", rtn_SevTime.substring(6,12));//서버시간
                resultIntent.putExtra("rtn_CreditMbrCode", CreditMbrCode);//매입회원번호
                resultIntent.putExtra("rtn_IssuerCode", IssuerCode);//발급사코드
                resultIntent.putExtra("rtn_IssuerName", IssuerName);//발급사명
                resultIntent.putExtra("rtn_PurchaseCode",PurchaseCode );//매입사코드
                resultIntent.putExtra("rtn_PurchaseName",PurchaseName );//매입사명
                resultIntent.putExtra("rtn_ServerMsg1", ServerMsg);//서버메시지
                resultIntent.putExtra("rtn_PrintMsg1", iPrintMsg1);//프린터메시지
                resultIntent.putExtra("rtn_GaPoint", rtn_GaPoint);//포인트간편결제 일때 결제 결과
                resultIntent.putExtra("rtn_BalPoint", rtn_BalPoint);//포인트간편결제 일때 잔액
                resultIntent.putExtra("rtn_NuPoint", rtn_NuPoint);//포인트간편결제 일때 누적
                // The card type is the single character at index 19 when the value is 20 or more
                // characters long; shorter values get two spaces. rtn_VANUnqTranNum takes up to
                // the first 18 characters. For a 20-character value, indexes 0–17 become the
                // number, index 19 the type, and index 18 is not returned.
                if(iBycardtypegubun.length()>19)
                    resultIntent.putExtra("rtn_CardTypeGubun", iBycardtypegubun.substring(19,20));
                else
                    resultIntent.putExtra("rtn_CardTypeGubun","  ");
                resultIntent.putExtra("rtn_VANUnqTranNum", iBycardtypegubun.substring(0,Math.min(18, iBycardtypegubun.length())));
                // The same store fields as the store-info query are appended from StoreInfo, using
                // the stored values even when the request was made in multi-SN mode.
                SharedPreferences pref = getSharedPreferences("StoreInfo", MODE_PRIVATE);
                resultIntent.putExtra("rtn_Busi", pref.getString("Busi",""));
                resultIntent.putExtra("rtn_TID", pref.getString("TID",""));
                resultIntent.putExtra("rtn_StoreName", pref.getString("StoreName",""));
                resultIntent.putExtra("rtn_StoreBossName", pref.getString("StoreBossName",""));
                resultIntent.putExtra("rtn_StoreAdress", pref.getString("StoreAdress",""));


                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] 결제 요청 정상");

                if (SHOW_DEBUG)
                    AppLog.LogWrite("==========================================================================");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_Tran["+resultIntent.getStringExtra("rtn_Tran")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_LEDCode ["+resultIntent.getStringExtra("rtn_LEDCode")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_CardBinNum ["+resultIntent.getStringExtra("rtn_CardBinNum")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_Install ["+resultIntent.getStringExtra("rtn_Install")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_Authno ["+resultIntent.getStringExtra("rtn_Authno")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_AmountNum ["+resultIntent.getStringExtra("rtn_AmountNum")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_TaxNum ["+resultIntent.getStringExtra("rtn_TaxNum")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_SevDate ["+resultIntent.getStringExtra("rtn_SevDate")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_SevTime ["+resultIntent.getStringExtra("rtn_SevTime")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_CreditMbrCode ["+resultIntent.getStringExtra("rtn_CreditMbrCode")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_IssuerCode ["+resultIntent.getStringExtra("rtn_IssuerCode")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_IssuerName ["+resultIntent.getStringExtra("rtn_IssuerName")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_PurchaseCode ["+resultIntent.getStringExtra("rtn_PurchaseCode")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_ServerMsg1 ["+resultIntent.getStringExtra("rtn_ServerMsg1")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_PrintMsg1 ["+resultIntent.getStringExtra("rtn_PrintMsg1")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_GaPoint ["+resultIntent.getStringExtra("rtn_GaPoint")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_BalPoint ["+resultIntent.getStringExtra("rtn_BalPoint")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_NuPoint ["+resultIntent.getStringExtra("rtn_NuPoint")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_CardTypeGubun ["+resultIntent.getStringExtra("rtn_CardTypeGubun")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_VANUnqTranNum ["+resultIntent.getStringExtra("rtn_VANUnqTranNum")+"]");

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_Busi ["+resultIntent.getStringExtra("rtn_Busi")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_TID ["+resultIntent.getStringExtra("rtn_TID")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_StoreName ["+resultIntent.getStringExtra("rtn_StoreName")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_StoreBossName ["+resultIntent.getStringExtra("rtn_StoreBossName")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_StoreAdress ["+resultIntent.getStringExtra("rtn_StoreAdress")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("==========================================================================");
                setResult(MSG_STATE_OK, resultIntent);

            } else if (resultCode == MSG_STATE_NG) { // NG결과일때
                String iByLedCode = intent.getStringExtra("rtn_LEDCode");
                String ServerMsg = intent.getStringExtra("rtn_ServerMsg1");
                resultIntent.putExtra("rtn_LEDCode", iByLedCode);//응답코드
                resultIntent.putExtra("rtn_ServerMsg1", ServerMsg);//서버메시지

                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] 결제 요청 오류 LEDCode["+iByLedCode+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("==========================================================================");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_LEDCode ["+resultIntent.getStringExtra("rtn_LEDCode")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] rtn_ServerMsg1 ["+resultIntent.getStringExtra("rtn_ServerMsg1")+"]");
                if (SHOW_DEBUG)
                    AppLog.LogWrite("==========================================================================");

                setResult(MSG_STATE_NG, resultIntent);

            }
            else
            {
                // An unknown result code sets nothing here, so the caller receives the activity's
                // default result unless one was set earlier.
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] Undefined resultCode["+resultCode+"]");
            }

            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] finish!!");

            // finish() runs for every outcome of the approval request, so this activity ends
            // together with the transaction it relayed.
            finish();
        }

        else if(requestCode == MSG_REQUEST_SELECTINPUT)
        {

            // This branch runs after the input selection screen. It sends a second request to
            // ApprMain and does not finish, so the final result arrives later in the
            // MSG_REQUEST_OUTSIDEAPPR branch.
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] MSG_REQUEST_SELECTINPUT receive Start ");

            // 입력 화면을 취소하면 고객정보 미입력으로 반환
            if (resultCode != MSG_STATE_OK || intent == null) {
                getIntent().putExtra("rtn_ServerMsg1", DefindHeader.rtnERRMsg_5017);
                getIntent().putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_5017);
                setResult(MSG_STATE_NG, getIntent());
                finish();
                return;
            }

            // This request is built entirely from the extras the selection screen returned, not
            // from the original intent, so that screen must pass all by* fields back. byDate is
            // stamped again with the current time.
            Intent resultIntent = new Intent(StartActivity.this, ApprMain.class);

            resultIntent.putExtra("byActive", intent.getStringExtra("byActive"));
            resultIntent.putExtra("byTran", intent.getStringExtra("byTran"));
            resultIntent.putExtra("byTID", intent.getStringExtra("byTID"));

            resultIntent.putExtra("byInstall", intent.getStringExtra("byInstall"));
            resultIntent.putExtra("byAmt", intent.getStringExtra("byAmt"));
            resultIntent.putExtra("byOrgDate", intent.getStringExtra("byOrgDate"));
            resultIntent.putExtra("byOrgAuth", intent.getStringExtra("byOrgAuth"));
            resultIntent.putExtra("byTranSerial", intent.getStringExtra("byTranSerial"));
            resultIntent.putExtra("byIdno",  intent.getStringExtra("byIdno"));
            resultIntent.putExtra("byTaxAmt", intent.getStringExtra("byTaxAmt"));
            resultIntent.putExtra("bySfeeAmt", intent.getStringExtra("bySfeeAmt"));
            resultIntent.putExtra("byFreeAmt", intent.getStringExtra("byFreeAmt"));

            resultIntent.putExtra("byAppCardNum", intent.getStringExtra("byAppCardNum"));
            resultIntent.putExtra("bySeumGbun", intent.getStringExtra("bySeumGbun"));
            resultIntent.putExtra("byBUSI", intent.getStringExtra("byBUSI"));
            resultIntent.putExtra("byDate", getTime().substring(0, 14));

            if (SHOW_DEBUG)
                AppLog.LogWrite("==========================================================================");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byActive ["+resultIntent.getStringExtra("byActive")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTran ["+resultIntent.getStringExtra("byTran")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byAmt ["+resultIntent.getStringExtra("byAmt")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byInstall ["+resultIntent.getStringExtra("byInstall")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byBUSI ["+resultIntent.getStringExtra("byBUSI")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTID ["+resultIntent.getStringExtra("byTID")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byOrgDate ["+resultIntent.getStringExtra("byOrgDate")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byOrgAuth ["+resultIntent.getStringExtra("byOrgAuth")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTranSerial ["+resultIntent.getStringExtra("byTranSerial")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byIdno ["+resultIntent.getStringExtra("byIdno")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byTaxAmt ["+resultIntent.getStringExtra("byTaxAmt")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] bySfeeAmt ["+resultIntent.getStringExtra("bySfeeAmt")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byFreeAmt ["+resultIntent.getStringExtra("byFreeAmt")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] bySeumGbun ["+resultIntent.getStringExtra("bySeumGbun")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byDate ["+resultIntent.getStringExtra("byDate")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] byAppCardNum ["+resultIntent.getStringExtra("byAppCardNum")+"]");
            if (SHOW_DEBUG)
                AppLog.LogWrite("==========================================================================");

            // The reply is handled under MSG_REQUEST_OUTSIDEAPPR, so the caller gets the same rtn_
            // fields as for a direct approval.
            startActivityForResult(resultIntent, MSG_REQUEST_OUTSIDEAPPR);

            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] startActivityForResult MSG_REQUEST_OUTSIDEAPPR");

        }
        else
        {
            // Unknown request codes are only logged; no result is set and the activity stays open.
            if (SHOW_DEBUG)
                AppLog.LogWrite("[StartActivity] Undfinded requestCode Flag["+requestCode+"]");
        }
    }

    /**
     * Treats null, empty and whitespace-only strings as null. For example, "  " gives true and " 0
     * " gives false.
     */
    public static boolean isNull(String str) {

        if (str == null || str.trim().length() == 0)
            return true;

        return false;
    }

    /**
     * getTime returns the current time as 14 digits in the device's default time zone and locale,
     * using a new formatter on each call.
     */
    private String getTime() {
        long time = System.currentTimeMillis();
        SimpleDateFormat dayTime = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = dayTime.format(new Date(time));

        return str;
    }

    // 허용되지 않은 권한을 모아 요청, 요청했으면 true
    public boolean checkPermissions(String[] permissions) {

        // Collects the permissions that are not granted. A permission flagged for a rationale is
        // only logged and is neither requested nor counted. If every missing permission is in that
        // state, the method returns false and goActivity proceeds to MainActivity anyway.
        ArrayList<String> targetList = new ArrayList<String>();

        for (int i = 0; i < permissions.length; i++) {
            String curPermission = permissions[i];

            int permissionCheck = ContextCompat.checkSelfPermission(this, curPermission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] permissionCheck is GRANTED");
            }else
                {
                if (SHOW_DEBUG)
                    AppLog.LogWrite("[StartActivity] permissionCheck is NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, curPermission)) {
                    if (SHOW_DEBUG)
                        AppLog.LogWrite("[StartActivity] 권한설명 필요함");
                } else {
                    targetList.add(curPermission);
                }
            }
        }
        String[] targets = new String[targetList.size()];
        targetList.toArray(targets);

        if (targets.length > 0)
        {
            // Request code 1 here must match case 1 in onRequestPermissionsResult, which decides
            // whether MainActivity is opened after the dialog.
            ActivityCompat.requestPermissions(this, targets, 1);
            return true;
        }
        return false;
    }
}
