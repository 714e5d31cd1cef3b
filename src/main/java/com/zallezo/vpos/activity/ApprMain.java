/*
 * Runs one card-reader session and reports the outcome to the caller through setResult. The
 * "byActive" extra picks the session: approval, reader integrity check, key download or merchant
 * information download. The activity sends a command to the USB serial reader, and recvToSerial
 * dispatches the reader's reply on its command id. A successful card read leads ApprovalProc to
 * build a server request and start a TCPClient thread. TCPClient frames the server reply and posts
 * it to recvToSocket on the main thread, while socket writes and disconnects run in ServiceHandler
 * on a separate HandlerThread. The result fields, flagOfSUCCESS, tSendData and isPossibleCancel
 * are shared by these threads and are read when the button, NonClickMsgReturn or an Action_ method
 * finishes the activity.
 */
package com.zallezo.vpos.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.vpos.R;
import com.zallezo.vpos.common.AppLog;
import com.zallezo.vpos.common.DefindHeader;
import com.zallezo.vpos.common.EncMSRManager;
import com.zallezo.vpos.ftd.FTDriver;
import com.zallezo.vpos.ftd.FTDriverUtil;
import com.zallezo.vpos.ftd.UsbReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work runs on the main thread except socket I/O and the card-wait Timer. The single aBtn button
 * reaches onClick; it is labelled as a cancel while waiting and as a confirm once a result is
 * shown.
 */
public class ApprMain extends Activity implements View.OnClickListener {
    /**
     * Seconds elapsed while waiting for a card. The Timer thread increments it and
     * MSG_WATING_COUNT displays it. Being static, it is shared by every instance of this activity,
     * and it is reset to 0 whenever the wait stops.
     */
    private static int counter_app;
    /**
     * Session mode from the "byActive" extra: "itgr", "Appr", "keydn", "infodn" or "OutSideAppr".
     * Branches throughout this class compare against these exact strings, and any other value
     * starts no reader command in onCreate.
     */
    private String GetActive;
    /**
     * Transaction code from "byTran". "41" and "42" take the cash paths, and "S0" selects card
     * option 1 and enables a net cancel on server timeout. MangApprovalProc overwrites it with
     * "99" so that recvToSocket treats the next reply as a net-cancel answer.
     */
    private String GetTranCode;
    /**
     * Amount as a decimal string. Reader requests add it to GetTaxAmt with Integer.parseInt, so a
     * null or non-numeric value throws NumberFormatException at that point.
     */
    private String GettAmt;
    private String GetDate;
    private String GetInstallment;
    private String GetorgAuthno;
    private String GetorgDate;
    private String GetSN;
    /**
     * Result code returned to the caller. It starts empty, and onClick treats an empty value as
     * "no outcome recorded yet".
     */
    private String GetLEDCode;

    /**
     * Result fields filled from an approval reply in recvToSocket and copied into the result
     * Intent. Most of them start as empty strings in onCreate, so a cancel before any reply
     * returns empty text rather than null.
     */
    private String GetAmountNum;
    private String GetTaxNum;
    private String GetCreditMbrCode;
    private String GetIssuerCode;
    private String GetIssuerName;
    private String GetPurchaseCode;
    private String GetPurchaseName;
    private String GetServerMsg1;
    private String GetAuthno;
    private String GetPrintMsg1;
    private String GetCardBinNum;
    private String GetCardTypeGubun;

    /**
     * Further reply fields that onCreate does not initialise. They stay null until a server reply
     * sets them, and they go to the caller as null in that case.
     */
    private String GetrespSevTime;
    private String GetGaPoint;
    private String GetBalPoint;
    private String GetNuPoint;
    private String GetVANUnqTranNum;

    /**
     * Signature bytes and their length from the caller; both are passed unchanged into the
     * approval request builders.
     */
    private byte[] GetSignData;
    /**
     * An 18-byte masked card number copied out of a reader reply. It feeds GetCardBinNum after
     * approval and is handed to Dmemset once a server reply has been processed.
     */
    private byte[] GetmaskedCardNum;
    private int GetSignDataLen;
    private String GetTID;
    private String GetBUSI;
    private String GetIdno;
    private String GetTranSerial;
    private String GetTaxAmt;
    private String GetSfeeAmt;
    private String GetFreeAmt;
    private String GetAppCardNum;
    private String GetSeumGbun;
    private String GetCmd;
    /**
     * Sixteen characters taken from a successful integrity reply and returned to the caller as
     * "rtn_SRName".
     */
    private String GetSRName;
    /**
     * Request bytes for the server, built by ApprovalProc or MangApprovalProc and written by
     * ServiceHandler on the worker thread. Only the first tSendDataLen bytes are sent.
     * recvToSocket also reuses element 0 for a one-byte acknowledgement.
     */
    private byte[] tSendData;
    private byte[] tRecvSRData;
    private int tSendDataLen = 0;
    /**
     * Rolling reader sequence number kept by GetSeqNo. It starts at 0, so the first reader command
     * carries 1.
     */
    private int SeqNO;

    /**
     * USB serial driver for the reader. Whether begin(115200) succeeds decides whether a make*
     * method sends anything.
     */
    private FTDriver mSerial;
    private UsbReceiver mUsbReceiver;
    /**
     * Background HandlerThread whose looper runs ServiceHandler, so socket writes and disconnects
     * are kept off the main thread.
     */
    private HandlerThread thread;
    Button actionButton;
    private View mProgressView;
    /**
     * Message codes for mMainHandler and ServiceHandler. TCPClient, the Timer task and the
     * broadcast receiver send them to one handler or the other, and each handler switches on
     * msg.what.
     */
    public static final int MSG_CLIENT_STOP = 1;
    public static final int MSG_SERVER_STOP = -2;
    public static final int MSG_SR_COMMAND_RECV = 4;
    public static final int MSG_NETWORK_WRITE = 7;
    public static final int MSG_SERVER_TIMEOUT = 8;
    public static final int MSG_RETURN_RESULT = 9;
    public static final int MSG_ERROR_SOCKET_CREATE = 10;
    public static final int MSG_WATING_COUNT = 11;
    public static final int MSG_WATING_COUNT_DONE = 12;
    public static final int MSG_OUTSIDE_CANCEL = 13;
    public static final int MSG_SEND_AC_DONE = 14;
    public static final int MSG_CONNECT = 0;
    public static final int MSG_ERROR = -1;
    /**
     * MSG_STATE_OK and MSG_STATE_NG are passed to setResult as activity result codes rather than
     * sent as messages, so their values (1 and 2) may coincide with message codes.
     */
    public static final int MSG_STATE_OK = 1;
    public static final int MSG_STATE_NG = 2;
    public static final int MSG_STOP = 2;
    public static final int MSG_START = 3;
    public static final int MSG_RECV = 5;
    public static final int MSG_REQUEST_KEYDOWN = 6;

    /**
     * Set from the "LogMakeSet" preference in onCreate. Every AppLog call in this class is guarded
     * by this flag or by SHOW_DEBUG_KSEL.
     */
    private Boolean SHOW_DEBUG = false;
    /**
     * Extra hex dumps of reader and server traffic. Nothing in this class assigns it after
     * declaration, so those dumps stay off.
     */
    private Boolean SHOW_DEBUG_KSEL = false;
    /**
     * True only when the "DongleType" preference is the exact string "true". Dongle reader replies
     * carry one extra leading byte, so each offset recvToSerial uses is one higher for them.
     */
    private Boolean isDongleType = false;
    /**
     * From the "WaitingCountSet" preference; when true, both approval modes start the 40-second
     * card-wait countdown.
     */
    private Boolean isWaitingCoint = false;
    /**
     * From the "FBCancelSet" preference; when true, a reader reply with code 07 ends the session
     * via Action_FBCancel instead of sending a retry command to the reader.
     */
    private Boolean isFBCancel = false;
    /**
     * Only makeTransaction sets it, for cash codes when an ID number was supplied. The BC reply
     * handler clears it, so ApprovalProc runs once for that reply.
     */
    private Boolean Bcheck;
    private EncMSRManager encMSRManager;
    /**
     * java.util.Timer that drives the card-wait countdown. Once cancel() has been called it can
     * schedule nothing more, so the countdown runs at most once per activity.
     */
    private Timer timer;
    /**
     * Mirrors the last showProgress argument. The outside-cancel receiver ignores broadcasts while
     * it is true.
     */
    private Boolean isNetworkingWithServer = false;
    private String TAG = "VPOS-D";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private Handler mMainHandler;
    /**
     * Current server connection. It is non-null from tcpConnect until ServiceHandler closes it,
     * and tcpConnect refuses to open a second one while it is set.
     */
    public TCPClient client;
    /**
     * Socket and streams created by TCPClient.run. ServiceHandler writes through networkWriter, so
     * they belong to whichever TCPClient most recently connected.
     */
    private Socket socket;
    private BufferedInputStream networkReader;
    private BufferedOutputStream networkWriter;
    public InputStream inputStream;

    /**
     * Whether the button or the card-wait timeout may end the session. It is cleared after a
     * successful D2 card read and restored on reader errors, connection failures and the response
     * timeout.
     */
    private boolean isPossibleCancel;
    /**
     * The 22-second response countdown that showProgress(true) creates; it is null until the first
     * such call.
     */
    private ResponseWaitCount count = null;
    BroadcastReceiver mBroadcastReceiver = null;


    /**
     * Result code handed to setResult. It starts at 2, equal to MSG_STATE_NG, so any exit before a
     * success path changes it reports failure.
     */
    private int flagOfSUCCESS = 2;
    TextView tv_EventState;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads extras and settings, opens the reader, creates the worker thread and both
        // handlers, then sends the first reader command for the mode. The dispatch switch sits
        // last because the make* methods use mUsbReceiver, encMSRManager, timer and mMainHandler,
        // all created above it.
        super.onCreate(savedInstanceState);
        // An outside touch cannot end the session, so the activity finishes only through paths
        // that set a result, or through system navigation.
        setFinishOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apprmain);
        View decorView = getWindow().getDecorView();
        // Hide the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        findViewById(R.id.aBtn).setOnClickListener(this);
        actionButton = findViewById(R.id.aBtn);
        tv_EventState = findViewById(R.id.tv_eventstate);
        mProgressView = findViewById(R.id.login_progress);

        // Missing extras read as null. GetActive must be present, because the switch at the end of
        // onCreate throws NullPointerException on a null string.
        Intent intent = getIntent();
        GetActive = intent.getStringExtra("byActive");
        GetTranCode = intent.getStringExtra("byTran");
        GettAmt = intent.getStringExtra("byAmt");
        GetDate = intent.getStringExtra("byDate");
        GetInstallment = intent.getStringExtra("byInstall");
        GetorgAuthno = intent.getStringExtra("byOrgAuth");
        GetorgDate = intent.getStringExtra("byOrgDate");
        GetSignData = intent.getByteArrayExtra("bySignData");

        // Defaults to 0 when the caller sends no signature length.
        GetSignDataLen = intent.getIntExtra("bySignDataLen", 0);
        GetTID = intent.getStringExtra("byTID");
        GetBUSI = intent.getStringExtra("byBUSI");
        GetIdno = intent.getStringExtra("byIdno");
        GetTranSerial = intent.getStringExtra("byTranSerial");

        GetTaxAmt = intent.getStringExtra("byTaxAmt");
        GetSfeeAmt = intent.getStringExtra("bySfeeAmt");
        GetFreeAmt = intent.getStringExtra("byFreeAmt");
        GetAppCardNum = intent.getStringExtra("byAppCardNum");
        GetSeumGbun = intent.getStringExtra("bySeumGbun");

        // These start empty so that isNull(GetLEDCode) in onClick can tell that no outcome has
        // been recorded yet.
        GetAuthno = new String();
        GetLEDCode = new String();
        GetAmountNum = new String();
        GetTaxNum = new String();
        GetCreditMbrCode = new String();
        GetIssuerCode = new String();
        GetIssuerName = new String();
        GetPurchaseCode = new String();
        GetPurchaseName = new String();
        GetServerMsg1 = new String();
        GetVANUnqTranNum = new String();
        GetCardBinNum = new String();
        // Fixed 18-byte buffer; every copy into it in recvToSerial moves exactly 18 bytes.
        GetmaskedCardNum = new byte[18];

        // Cancel stays allowed until the reader reports a successful card read.
        isPossibleCancel = true;

        // Attach, detach and permission broadcasts go to UsbReceiver, which owns the serial link.
        // The driver receives the same permission PendingIntent, so the user's answer arrives
        // through that receiver.
        mSerial = new FTDriver((UsbManager) getSystemService(Context.USB_SERVICE));
        mUsbReceiver = new UsbReceiver(this, mSerial);
        IntentFilter filter = new IntentFilter();

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);		//IntentFilter 추가.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(DefindHeader.ACTION_USB_PERMISSION);

        registerReceiver(mUsbReceiver, filter);								//BroadcastReceiver 등록.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(DefindHeader.ACTION_USB_PERMISSION), 0);
        mSerial.setPermissionIntent(permissionIntent);

        // Settings come from the "StoreInfo" preferences, which recvToSocket also fills during a
        // merchant information download.
        SharedPreferences StoreSetInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
        String strDongle = StoreSetInfo.getString("DongleType","");
        SHOW_DEBUG = StoreSetInfo.getBoolean("LogMakeSet",false);
        isWaitingCoint = StoreSetInfo.getBoolean("WaitingCountSet",false);
        isFBCancel = StoreSetInfo.getBoolean("FBCancelSet",false);

        // The serial link is opened before any make* method tries to write to the reader.
        mUsbReceiver.openUsbSerial();

        encMSRManager = new EncMSRManager();


        if(strDongle.equals("true")) {
            isDongleType = true;
        } else {
            isDongleType = false;
        }

        // Tells the request builder which reader type is in use, matching the offsets recvToSerial
        // picks with the same flag.
        encMSRManager.SetTypeOfSR(isDongleType);

        // The thread is started before getLooper is called, so the looper exists when
        // ServiceHandler is built on it.
        thread = new HandlerThread("HandlerThread");
        thread.start();
        if(SHOW_DEBUG)AppLog.LogWrite("Handler Thread start");
        // 백그라운드 워커스레드 반환.
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        timer = new Timer();

        // 메인리스너 리스너 등록.
        mMainHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case MSG_CLIENT_STOP:
                        break;

                    case MSG_START: //승인 요청 전문 전송 완료
                        tv_EventState.setText("거래 승인 요청 전문을 전송 하였습니다.\n");
                        break;

                    // Expects a String in msg.obj and shows only its length.
                    case MSG_RECV: //데이터 수신 이벤트
                        tv_EventState.append("RECV:[" + Integer.toString(((String)msg.obj).length()) + "]\n" );
                        break;

                    // Connection failure from TCPClient: cancel is re-enabled, and
                    // showProgress(false) hides the spinner and stops the 22-second countdown.
                    case MSG_ERROR_SOCKET_CREATE:
                        tv_EventState.setText("VAN 접속 실패.\n");
                        isPossibleCancel = true;
                        showProgress(false);
                        break;

                    // Sent by recvToSocket for "OutSideAppr", so the result goes back without a
                    // button press.
                    case MSG_RETURN_RESULT:
                        if(SHOW_DEBUG) AppLog.LogWrite("MSG_RETURN_RESULT start");
                        NonClickMsgReturn();

                        break;

                    case MSG_SERVER_STOP:
                        tv_EventState.append("승인 서버 접속을 종료 합니다.[" + msg.obj + "]\n" );
                        break;

                    // Send failure from ServiceHandler or a parse failure in the posted
                    // recvToSocket call. The user may cancel again.
                    case MSG_ERROR: //전문 전송 실패 에러

                        tv_EventState.setText("전문 요청 실패.\n");
                        isPossibleCancel = true;
                        showProgress(false);
                        break;

                    // The Timer thread has already incremented counter_app before sending this
                    // message, so the text shows the updated count.
                    case MSG_WATING_COUNT:
                        tv_EventState.setText( "IC카드를 삽입해 주세요.\n" + "종료까지 남은시간 [" + counter_app + "]초  / 40초" );

                        break;

                    // The countdown has passed 40 seconds.
                    case MSG_WATING_COUNT_DONE:

                        Action_WaitForCardInsert();
                        break;

                    case MSG_SEND_AC_DONE:

                        break;

                    // Raised by the outside-cancel broadcast receiver.
                    case MSG_OUTSIDE_CANCEL:

                        Action_OutsideCancel();
                        break;

                    // Codes with no case here, such as MSG_SR_COMMAND_RECV or MSG_NETWORK_WRITE,
                    // are shown as a communication error together with msg.obj.
                    default:
                        tv_EventState.append("통신 에러 발생["+ msg.obj + "]\n" );
                        break;
                }
                super.handleMessage(msg);
            }
        };

        if(SHOW_DEBUG) {
            AppLog.LogWrite("================= START ===================");
            AppLog.LogWrite("GetActive[" + GetActive + "]");
            AppLog.LogWrite("GetTran  [" + GetTranCode + "]");
            AppLog.LogWrite("GetAmt   [" + GettAmt + "]");
            AppLog.LogWrite("GetDate  [" + GetDate + "]");
            AppLog.LogWrite("GetInstallment [" + GetInstallment + "]");
            AppLog.LogWrite("GetorgAuthno    [" + GetorgAuthno + "]");
            AppLog.LogWrite("GetorgDate     [" + GetorgDate + "]");
            AppLog.LogWrite("GetSignDataLen [" + GetSignDataLen + "]");
            AppLog.LogWrite("GetTID         [" + GetTID + "]");
            AppLog.LogWrite("GetBUSI        [" + GetBUSI + "]");
            AppLog.LogWrite("GetIdno        [" + GetIdno + "]");
            AppLog.LogWrite("GetTranSerial  [" + GetTranSerial + "]");
            AppLog.LogWrite("GetTaxAmt      [" + GetTaxAmt + "]");
            AppLog.LogWrite("GetSfeeAmt     [" + GetSfeeAmt + "]");
            AppLog.LogWrite("GetFreeAmt     [" + GetFreeAmt + "]");
            AppLog.LogWrite("GetAppCardNum  [" + GetAppCardNum + "]");
            AppLog.LogWrite("GetSeumGbun    [" + GetSeumGbun + "]");
            AppLog.LogWrite("================= SETTING =================");
            AppLog.LogWrite("DongleType[" + isDongleType + "]");
            AppLog.LogWrite("===========================================");
        }

        // The filter lists a data scheme, so only intents with action
        // "android.intent.action.SUPERSK" and a data URI using the "OutsideCancel" scheme match.
        // An intent carrying the bare action alone does not match.
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("android.intent.action.SUPERSK");
        theFilter.addDataScheme("OutsideCancel");

        this.mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] mBroadcastReceiver isNetworkingWithServer[" + ApprMain.this.isNetworkingWithServer + "]");

                // While a server exchange is in progress the cancel broadcast is dropped entirely.
                if (ApprMain.this.isNetworkingWithServer) {
                }
                else
                {

                    // The card-wait countdown is stopped first, so it cannot also fire
                    // MSG_WATING_COUNT_DONE after the cancel has been handled.
                    counter_app= 0;
                    timer.cancel();

                    if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] mBroadcastReceiver Button");
                    Message cmsg = mMainHandler.obtainMessage();
                    cmsg.what = MSG_OUTSIDE_CANCEL;
                    mMainHandler.sendMessage(cmsg);
                }
            }
        };
        this.registerReceiver(this.mBroadcastReceiver, theFilter);

        // Runs on the Timer's own thread once a second, starting immediately, so counter_app goes
        // 1, 2, and so on. On the tick where it would reach 41, about 40 seconds after scheduling,
        // the task resets it, cancels the timer and asks the main thread to end the wait. Every
        // earlier tick only refreshes the on-screen count.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if(SHOW_DEBUG) AppLog.LogWrite("TimerTask run count is" + counter_app + "]");
                counter_app ++;

                if(counter_app>40) {
                    counter_app = 0;
                    timer.cancel();
                    Message cmsg = mMainHandler.obtainMessage();
                    cmsg.what = MSG_WATING_COUNT_DONE;
                    mMainHandler.sendMessage(cmsg);
                }
                else {
                    Message cmsg = mMainHandler.obtainMessage();
                    cmsg.what = MSG_WATING_COUNT;
                    mMainHandler.sendMessage(cmsg);
                }
            }
        };
        // "Appr" and "OutSideAppr" share makeTransaction and differ later in how the result is
        // returned. The countdown is scheduled with delay 0 after the reader command has been
        // written, so the first displayed value is 1.
        switch(GetActive) {

            case "itgr": makeIntegrity(); break;
            case "Appr": makeTransaction();
                if(isWaitingCoint) {
                    counter_app = 0;
                    timer.schedule(task, 0, 1000);
                }
                break;
            case "keydn": makeKeyTransaction(); break;
            case "infodn": makeInfoTransaction(); break;
            case "OutSideAppr": makeTransaction();
                if(isWaitingCoint) {
                    counter_app = 0;
                    timer.schedule(task, 0, 1000);
                }
                break;
        }
    }

    /**
     * Checks the reader once onCreate has tried to open it. For "itgr" and "OutSideAppr", a
     * missing reader ends the session at once with rtnERRCode_4004 and failure. Other modes stay
     * open and show a message.
     */
    @Override
    protected void onStart() {
        // 엑티비티가 사용자에게 표시되기 전에 호출, onCreate 후에 호출됨.
        super.onStart();
        if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] onStart Call, Reader isConnected State = " + mSerial.isConnected());
        if(!mSerial.isConnected()) {
            Intent intent = null;
            if(GetActive.equals("itgr") || GetActive.equals("OutSideAppr")) {
                if(GetActive.equals("itgr")) {
                    intent = new Intent(this , MainActivity.class);
                } else if(GetActive.equals("OutSideAppr")) {
                    intent = new Intent(this , StartActivity.class);
                }

                // This exit sends no 0xAC command before finish, since the reader is not
                // connected.
                flagOfSUCCESS = MSG_STATE_NG;
                intent.putExtra("rtn_LEDCode", DefindHeader.rtnERRCode_4004);
                intent.putExtra("rtn_ServerMsg1", "리더기 연결 실패");
                setResult(flagOfSUCCESS , intent);

                finish();
            } else {
                tv_EventState.setText("[리더기 연결 실패 ]\n 리더기 연결 확인 해 주세요. \n");
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(SHOW_DEBUG) AppLog.LogWrite("[ApprovalActivity] onResume Call");

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(SHOW_DEBUG) AppLog.LogWrite("[ApprovalActivity] onPause Call");
    }

    /**
     * Each branch builds the result Intent for the mode. The common tail sets the result, sends
     * reader command 0xAC and finishes. Only the "OutSideAppr" branch can refuse and keep the
     * session open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.aBtn) {

            if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] OnClick [" + GetActive + "] LEDCode[" + GetLEDCode + "]" + flagOfSUCCESS);
            Intent intent;
            if(GetActive.equals("itgr")) {
                intent = new Intent(this , MainActivity.class);
                intent.putExtra("rtn_SRName", GetSRName);
            } else if(GetActive.equals("OutSideAppr")) {
                // The card-wait countdown stops before the decision, so the count stops refreshing
                // even when the cancel is refused below.
                counter_app = 0;
                timer.cancel();

                // isPossibleCancel is false between a successful card read and the server outcome.
                // Pressing the button then only shows a toast, and the session continues.
                if(isPossibleCancel == true) {

                    // An empty code means the user left before any reader or server outcome, so
                    // the caller gets rtnERRCode_8001 and its message. recvToSerial's D2 branch
                    // ignores a reply once this code is set.
                    if(isNull(GetLEDCode)) {
                        flagOfSUCCESS = MSG_STATE_NG;
                        GetLEDCode = DefindHeader.rtnERRCode_8001;
                        GetServerMsg1 = DefindHeader.rtnERRMsg_8001;
                        if(SHOW_DEBUG) AppLog.LogWrite("[ApprMain] Set RespCode rtnERRCode_8001");
                    }


                    // Copies every result field for the caller. Fields not set by a server reply
                    // go out as empty strings or null.
                    intent = new Intent(this , StartActivity.class);
                    intent.putExtra("rtn_Authno", GetAuthno);//전문 수신 성공시 사용자UI 표시
                    intent.putExtra("rtn_LEDCode", GetLEDCode);
                    intent.putExtra("rtn_AmountNum", GetAmountNum);
                    intent.putExtra("rtn_TaxNum", GetTaxNum);
                    intent.putExtra("rtn_CreditMbrCode", GetCreditMbrCode);
                    intent.putExtra("rtn_IssuerCode", GetIssuerCode);
                    intent.putExtra("rtn_IssuerName", GetIssuerName);
                    intent.putExtra("rtn_PurchaseCode", GetPurchaseCode);
                    intent.putExtra("rtn_PurchaseName", GetPurchaseName);
                    intent.putExtra("rtn_ServerMsg1", GetServerMsg1);
                    intent.putExtra("rtn_PrintMsg1", GetPrintMsg1);
                    intent.putExtra("rtn_CardBinNum", GetCardBinNum);
                    intent.putExtra("rtn_SevTime", GetrespSevTime);
                    intent.putExtra("rtn_GaPoint", GetGaPoint);
                    intent.putExtra("rtn_BalPoint", GetBalPoint);
                    intent.putExtra("rtn_NuPoint", GetNuPoint);
                    intent.putExtra("rtn_CardTypeGubun", GetVANUnqTranNum);
                    intent.putExtra("rtn_GaPoint", GetGaPoint);
                    intent.putExtra("rtn_BalPoint", GetBalPoint);
                    intent.putExtra("rtn_NuPoint", GetNuPoint);

                    if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] OnClick rtn_LEDCode[" + GetLEDCode +"] rtn_ServerMsg1["+ GetServerMsg1 +"]");
                }
                else {
                    if(SHOW_DEBUG) AppLog.LogWrite("[ApprMain] isPossiblecalcel FALSE!!");
                    Toast.makeText(this , " 승인 중이므로 취소가 불가능 합니다. " , Toast.LENGTH_SHORT ).show();

                    return;
                }
            } else if(GetActive.equals("infodn")) {
                intent = new Intent();
                intent.putExtra("rtn_SN", GetSN);
            } else {
                // Other modes such as "Appr" and "keydn" return an empty Intent, so only the
                // result code carries the outcome.
                counter_app= 0;
                timer.cancel();

                intent = new Intent();
            }
            if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] OnClick setResult OfSUCCESS["+ flagOfSUCCESS +"] Intent["+ intent.getDataString() +"]");

            // flagOfSUCCESS is still 2 (MSG_STATE_NG) unless a success path changed it, such as a
            // passed integrity reply or an approved server reply.
            setResult(flagOfSUCCESS , intent);

            // The same 0xAC write with the next sequence number precedes finish in
            // NonClickMsgReturn and in each Action_ method.
            byte[] sBytes = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(), "");
            mUsbReceiver.writeDataToSerial(sBytes);

            finish();
        }
    }

    /**
     * Releases the reader link and both receivers and asks the worker to close any open
     * connection. It then stops the worker thread and the countdown timer and clears the last
     * server request.
     */
    @Override
    public void onDestroy() {
        if(SHOW_DEBUG) AppLog.LogWrite("[ApprovalActivity] onDestroy Call");


        mUsbReceiver.closeUsbSerial();
        unregisterReceiver(mUsbReceiver);
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // MSG_STOP is queued on the worker looper before thread.quit() below is called.
        if(client != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = MSG_STOP;
            mServiceHandler.sendMessage(msg);
        }

        thread.quit();
        timer.cancel();
        // Passes the last server request to FTDriverUtil.Dmemset and sets its length to zero.
        FTDriverUtil.Dmemset(tSendData);
        tSendDataLen = 0;

        super.onDestroy();
    }

    /**
     * Handles one reader reply. FTDriverUtil strips the frame, then the command id and a
     * two-character response code are read at fixed offsets, and the method switches on the id.
     * Success replies that carry card data store the masked number and call ApprovalProc. Error
     * replies explain the retry to the user and, for "OutSideAppr", preset a failure code.
     */
    public void recvToSerial( byte[] Data) {

        String theSRCommandId = "";
        String theSRRespCode = "";
        int responseLength ;
        if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] GetLEDCode[" + GetLEDCode +"]");
        // Any reader reply ends the card-wait countdown. java.util.Timer cannot be rescheduled
        // after cancel(), so the countdown does not resume for a retry.
        counter_app= 0;
        timer.cancel();

        actionButton.setText("확인");

        try {
            // Receives the 3-byte service code that card-read replies carry.
            byte [] recvbyte = new byte[3];
            // parsePacketCheckLen sizes the payload and parsePacket copies it into returnbyte, so
            // both calls must see the same Data.
            responseLength = FTDriverUtil.parsePacketCheckLen(Data);
            byte [] returnbyte = new byte[responseLength];
            tRecvSRData = new byte[responseLength];

            FTDriverUtil.parsePacket(Data , returnbyte);

            if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] SERIAL RECV byte    [" + returnbyte.length + "] [" + FTDriverUtil.byteArrayToHexString(returnbyte) + "]");
            if(SHOW_DEBUG_KSEL) AppLog.LogWrite("[AppMainActivity] READER -> APP [" + returnbyte.length + "] [" + FTDriverUtil.byteArrayToHexString(returnbyte) + "]");

            // Dongle replies carry one extra leading byte: the command id sits at index 4 and the
            // response code at 7..8, instead of 3 and 6..7. For example, a plain reader reply with
            // 0xD2 at index 3 and '0','0' at 6 and 7 yields command "D2" with code "00".
            if(isDongleType) {
                theSRCommandId = String.format("%02X", returnbyte[4] & 0xFF);
                theSRRespCode = String.format("%c%c" , returnbyte[7] , returnbyte[8]);
            }
            else {
                theSRCommandId = String.format("%02X", returnbyte[3] & 0xFF);
                theSRRespCode = String.format("%c%c" , returnbyte[6] , returnbyte[7]);
            }

            if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] " +"수신된 CommandID = [" + theSRCommandId + "], 응답 코드 = [" + theSRRespCode + "]");
            switch(theSRCommandId) {
                case "D2":
                    // onClick has already recorded a user cancel with 8001, so a card read that
                    // arrives afterwards is dropped.
                    if(GetLEDCode.equals(DefindHeader.rtnERRCode_8001)) {
                        if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] Set finish!! 8001]");
                        break;
                    }

                    // Card read succeeded, so cancel is locked and the button hidden until the
                    // outcome arrives.
                    if(theSRRespCode.equals("00")) {
                        isPossibleCancel = false;
                        actionButton.setVisibility(View.GONE);
                        // When byte 9 (dongle) or 8 is '2', the masked number starts at 25 (24)
                        // and a 3-byte service code follows at 43 (42). Otherwise the masked
                        // number starts at 23 (22) and no service-code check is made.
                        if(isDongleType) {
                            if(returnbyte[9] == '2') {
                                System.arraycopy(returnbyte, 25, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 43, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");
                                // 서비스 코드가 IC 카드를 가리키면 IC 우선 거래 안내
                                if(recvbyte[0] == '2' || recvbyte[0] == '6') {
                                    // No request is sent here. The session stays open with cancel
                                    // re-enabled so the user can retry the card or leave.
                                    tv_EventState.setText("[IC 우선 거래 ]\n IC카드를 삽입 해 주세요. \n");
                                    tv_EventState.append("재시도를 위하여 확인 버튼 눌러 주세요. \n");
                                    isPossibleCancel = true;
                                    actionButton.setVisibility(View.VISIBLE);
                                } else {
                                    ApprovalProc(returnbyte);
                                }
                            } else {
                                System.arraycopy(returnbyte, 23, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                ApprovalProc(returnbyte);
                            }
                        } else {
                            // Same layout as the dongle branch above, with each offset one lower.
                            if(returnbyte[8] == '2') {
                                System.arraycopy(returnbyte, 24, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 42, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");
                                if(recvbyte[0] == '2' || recvbyte[0] == '6') {
                                    tv_EventState.setText("[IC 우선 거래 ]\n IC카드를 삽입 해 주세요. \n");
                                    tv_EventState.append("재시도를 위하여 확인 버튼 눌러 주세요. \n");
                                    isPossibleCancel = true;
                                    actionButton.setVisibility(View.VISIBLE);
                                } else {
                                    ApprovalProc(returnbyte);
                                }
                            } else {
                                System.arraycopy(returnbyte, 22, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                ApprovalProc(returnbyte);
                            }
                        }

                    } else if(theSRRespCode.equals("07")) {
                        // Code 07 is logged as a fallback reply. The card option is "1" for "S0"
                        // and "41" and "2" for any other code, as in makeTransaction.
                        if(SHOW_DEBUG)  AppLog.LogWrite("FALLBACK Code Return");
                        String CardOption = "1";
                        if(GetTranCode.equals("S0") || GetTranCode.equals("41"))  {
                            CardOption = "1";
                        } else {
                            CardOption = "2";
                        }

                        // With the FBCancel setting the session ends here. Otherwise the reader
                        // gets 0xA5 with the same amount block that makeTransaction builds, and
                        // the button turns back into a cancel.
                        if(isFBCancel)  {
                            Action_FBCancel();
                        } else {
                            actionButton.setText("취소");
                            // The block is "01", the card option, "0", amount plus tax as nine
                            // zero-padded digits, the date, then ten spaces. For example, amount
                            // "1000", tax "100" and code "S0" give "0110" + "000001100" + date +
                            // spaces. A null or non-numeric amount throws NumberFormatException,
                            // which the outer catch shows as a toast.
                            String tEncData = "01"+ CardOption + "0" + String.format("%09d", (Integer.parseInt(GettAmt) + Integer.parseInt(GetTaxAmt))) +  GetDate + "          ";
                            byte[] sendbyte = encMSRManager.MakeRequestToReader((byte)0xA5, GetSeqNo() ,tEncData );
                            // 리더기로 메세지 전송
                            mUsbReceiver.writeDataToSerial(sendbyte);
                            if(SHOW_DEBUG) AppLog.LogWrite("SERIAL SEND byte [" + sendbyte.length + "]["+FTDriverUtil.byteArrayToHexString(sendbyte)+"]");
                            tv_EventState.setText("[IC 카드 오류]\n IC 카드를 제거 후 리더기에 읽혀 주세요.\n");
                        }
                    } else if(theSRRespCode.equals("06")) {

                        // Codes 06, 14, 08 and 09 only change the on-screen text and, for
                        // "OutSideAppr", preset a distinct error code and message. The user ends
                        // the session with the button.
                        if(SHOW_DEBUG) AppLog.LogWrite("[IC 오류] 다른카드 유도");
                        tv_EventState.setText("[IC카드칩 오류]\n 확인 버튼 누른 후 \n 다른 카드로 결제 진행해 주세요.\n");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5003;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5003;
                        }
                    } else if(theSRRespCode.equals("14")) {

                        if(SHOW_DEBUG) AppLog.LogWrite("[IC 오류] 강제 IC 카드 제거");
                        tv_EventState.setText("[IC카드칩 오류]\n 확인 버튼 누른 후 \n 다른 카드로 결제 진행해 주세요.\n");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5007;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5007;
                        }
                    } else if(theSRRespCode.equals("08")) {

                        if(SHOW_DEBUG) AppLog.LogWrite("[IC 오류] IC 카드 삽입 되어 있음");
                        tv_EventState.setText("[IC카드칩 오류]\n 카드를 제거 후 \n 확인 버튼을 눌러 주세요.\n");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5004;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5004;
                        }
                    } else if(theSRRespCode.equals("09")) {
                        if(SHOW_DEBUG) AppLog.LogWrite("[IC 오류] 상황에 맞지 않는 요청");
                        tv_EventState.setText("[IC 처리 오류]\n 상황에 맞지 않는 요청 \n 확인 버튼을 눌러 주세요.\n");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5005;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5005;
                        }
                    } else {
                        // Any other response code shows FTDriverUtil.getError's text, and for
                        // "OutSideAppr" it presets the generic rtnERRCode_5008.
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        Toast.makeText(this, "다시 시도 해주세요. [" +  theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] " ,  Toast.LENGTH_SHORT ).show();
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }
                    break;

                case "BC":
                    // This path is taken only for cash codes "41" and "42" while Bcheck is set.
                    // makeTransaction sets Bcheck when an ID number was given, and it is cleared
                    // before ApprovalProc runs, so a repeated BC reply starts no second request.
                    if(theSRRespCode.equals("00")) {
                        if (GetTranCode.equals("41") || GetTranCode.equals("42")) {
                            if (Bcheck)
                            {
                                Bcheck = false;
                                ApprovalProc(returnbyte);
                            }
                        }
                    } else {
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        Toast.makeText(this, "다시 시도 해주세요. [" + FTDriverUtil.getError(theSRRespCode) + "] [" + theSRRespCode + "]" ,  Toast.LENGTH_SHORT ).show();
                    }
                    break;

                case "B5":
                    // On a success reply whose byte 9 (dongle) or 8 is not '2', nothing follows:
                    // no approval and no message. The service code is copied only for the log; no
                    // IC-first check is made here.
                    actionButton.setText("확인");
                    if(theSRRespCode.equals("00")) {
                        if(isDongleType) {
                            if(returnbyte[9] == '2') {
                                System.arraycopy(returnbyte, 25, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 43, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");

                                ApprovalProc(returnbyte);
                            }


                        } else {
                            if(returnbyte[8] == '2') {
                                System.arraycopy(returnbyte, 24, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 42, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");


                                ApprovalProc(returnbyte);
                            }

                        }
                    } else if(theSRRespCode.equals("09")) {
                        if(SHOW_DEBUG) AppLog.LogWrite("IC 카드 삽입됨, 재시도를 위하여 확인 버튼 눌러 주세요");
                        tv_EventState.setText("[동작 오류] , 확인 버튼 누른 후 다른 카드로 결제 진행해 주세요.\n");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5005;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5005;
                        }
                        if(SHOW_DEBUG) AppLog.LogWrite("[B5] LEDCode[" + GetLEDCode+ "] MSG[" + GetServerMsg1 + "]");
                    } else {
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        Toast.makeText(this, "다시 시도 해주세요. [" +  theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] " ,  Toast.LENGTH_SHORT ).show();
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }
                    break;

                case "B1":
                    // Success goes straight to ApprovalProc with the whole reply. No card bytes
                    // are copied, so GetmaskedCardNum keeps whatever an earlier reply stored.
                    if(theSRRespCode.equals("00")) {
                        ApprovalProc(returnbyte);
                    } else {
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        Toast.makeText(this, "다시 시도 해주세요. [" + FTDriverUtil.getError(theSRRespCode) + "] [" + theSRRespCode + "]" ,  Toast.LENGTH_SHORT ).show();
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }
                    break;

                case "B2":

                    if(theSRRespCode.equals("00")) {
                        if(SHOW_DEBUG) AppLog.LogWrite("SERIAL B2 Resp SUCCESS = [" + theSRRespCode + "]");
                        ApprovalProc(returnbyte);
                    } else if(theSRRespCode.equals("10")) {
                        tv_EventState.append("리더기 공개키 오류.\n ");
                        if(SHOW_DEBUG) AppLog.LogWrite("SERIAL B2 Resp ERR = [" + theSRRespCode + "]");
                    } else {
                        tv_EventState.append("리더기 동작 오류 : [" + theSRCommandId + "] [" + theSRRespCode + "]\n 다시 시도 해주세요\n");
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }

                    break;

                case "B3":
                    // On success the reader is immediately sent 0xCA with "4" followed by ten
                    // spaces.
                    if(theSRRespCode.equals("00")) {
                        byte [] sendbyte = encMSRManager.MakeRequestToReader((byte)0xCA, GetSeqNo(), "4          ");
                        mUsbReceiver.writeDataToSerial(sendbyte);
                    } else {
                        tv_EventState.append("리더기 동작 오류 : [" + theSRCommandId + "] [" + theSRRespCode + "]\n 다시 시도 해주세요\n");
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }
                    break;

                case "B0": //정보 다운
                    if(theSRRespCode.equals("00")) {
                        // The 10-character SN sits at 42..51 (dongle) or 41..50. Only "infodn"
                        // goes on to ApprovalProc, where this reply feeds the merchant information
                        // request; in other modes the SN is merely stored.
                        if(isDongleType) {
                            GetSN = String.format("%c%c%c%c%c%c%c%c%c%c" , returnbyte[42],returnbyte[43],returnbyte[44],returnbyte[45],returnbyte[46],returnbyte[47],returnbyte[48],returnbyte[49],returnbyte[50],returnbyte[51]);
                        } else {
                            GetSN = String.format("%c%c%c%c%c%c%c%c%c%c" , returnbyte[41],returnbyte[42],returnbyte[43],returnbyte[44],returnbyte[45],returnbyte[46],returnbyte[47],returnbyte[48],returnbyte[49],returnbyte[50]);
                        }
                        if(SHOW_DEBUG)AppLog.LogWrite("리더기에서 가져온 SN["+  "00" + GetSN  + "]");

                        if(GetActive.equals("infodn")) {
                            ApprovalProc(returnbyte);
                        }
                    } else {
                        tv_EventState.append("리더기 동작 오류 : [" + theSRCommandId + "] [" + theSRRespCode + "]\n 다시 시도 해주세요\n");
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }

                    break;

                case "B7": //무결성 점검
                    if(theSRRespCode.equals("00")) {
                        if(SHOW_DEBUG) AppLog.LogWrite("무결성 검사 성공");
                        tv_EventState.append("리더기 무결성 점검 성공 하였습니다.\n ");
                        // The 16 characters come from two runs of the reply: 12 bytes at 27..38
                        // and 4 bytes at 43..46 for a dongle, each index one lower otherwise.
                        // Bytes 39..42 (38..41) are skipped.
                        if (isDongleType) {
                            GetSRName = String.format("%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c" ,
                                    returnbyte[27], returnbyte[28],
                                    returnbyte[29], returnbyte[30],
                                    returnbyte[31], returnbyte[32],
                                    returnbyte[33], returnbyte[34],
                                    returnbyte[35] ,returnbyte[36] ,
                                    returnbyte[37] ,returnbyte[38] ,
                                    returnbyte[43] ,returnbyte[44] ,
                                    returnbyte[45] ,returnbyte[46]);
                        } else {
                            GetSRName = String.format("%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c" ,
                                    returnbyte[26], returnbyte[27],
                                    returnbyte[28], returnbyte[29],
                                    returnbyte[30], returnbyte[31],
                                    returnbyte[32], returnbyte[33],
                                    returnbyte[34] ,returnbyte[35] ,
                                    returnbyte[36] ,returnbyte[37] ,
                                    returnbyte[42] ,returnbyte[43] ,
                                    returnbyte[44] ,returnbyte[45]);
                        }
                        // This is the only reader reply that sets MSG_STATE_OK directly. The user
                        // still finishes with the button, which returns GetSRName for "itgr".
                        flagOfSUCCESS = MSG_STATE_OK;
                    } else {
                        if(SHOW_DEBUG) AppLog.LogWrite("무결성 검사 오류");
                        tv_EventState.append("리더기 무결성 점검 실패 하였습니다.\n");
                        flagOfSUCCESS = MSG_STATE_NG;

                        if(GetActive.equals("OutSideAppr")) {
                            GetLEDCode = DefindHeader.rtnERRCode_4002;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_4002;
                        }
                    }
                    tv_EventState.append("확인 버튼을 눌러 주세요.\n ");
                    break;

                case "DA": //KEY 다운로드 완료
                    // Success only updates the text. flagOfSUCCESS keeps the value recvToSocket
                    // set when it started a key download step.
                    if(theSRRespCode.equals("00")) {
                        tv_EventState.setText("리더기 KEY 다운로드 완료, 확인 버튼을 눌러 주세요.\n");
                    } else {
                        tv_EventState.append("리더기 동작 오류 : [" + theSRCommandId + "] [" + theSRRespCode + "]\n 다시 시도 해주세요\n");
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }
                    break;

                case "BE":

                    // Extracts the card number as in D2. Every success then goes to ApprovalProc,
                    // with no service-code check and no change to isPossibleCancel.
                    if(theSRRespCode.equals("00")) {
                        actionButton.setVisibility(View.GONE);
                        if(isDongleType) {
                            if(returnbyte[9] == '2') {
                                System.arraycopy(returnbyte, 25, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 43, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");
                            } else {
                                System.arraycopy(returnbyte, 23, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                            }
                            ApprovalProc(returnbyte);
                        } else {
                            if(returnbyte[8] == '2') {
                                System.arraycopy(returnbyte, 24, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                                System.arraycopy(returnbyte, 42, recvbyte, 0, 3);
                                if(SHOW_DEBUG) AppLog.LogWrite("Card Service Code ["+FTDriverUtil.byteArrayToHexString(recvbyte)+"]");
                            } else {
                                System.arraycopy(returnbyte, 22, GetmaskedCardNum, 0, 18);
                                if(SHOW_DEBUG) AppLog.LogWrite("Masking CardNumber ["+FTDriverUtil.byteArrayToHexString(GetmaskedCardNum)+"]");
                            }
                            ApprovalProc(returnbyte);
                        }
                    } else {
                        if(SHOW_DEBUG) AppLog.LogWrite("[재시도요청] [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] ");
                        Toast.makeText(this, "다시 시도 해주세요. [" +  theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] " ,  Toast.LENGTH_SHORT ).show();
                        if(GetActive.equals("OutSideAppr")) {
                            flagOfSUCCESS = MSG_STATE_NG;
                            GetLEDCode = DefindHeader.rtnERRCode_5008;
                            GetServerMsg1 = DefindHeader.rtnERRMsg_5008;
                        }
                    }

                    break;
                // Unknown command ids only show a toast and set no result code.
                default:
                    Toast.makeText(this, "다시 시도 해주세요. [" + theSRCommandId + "] [" + theSRRespCode + "] [" + FTDriverUtil.getError(theSRRespCode) + "] " , Toast.LENGTH_SHORT ).show();
                    break;
            }

            // Both the parsed payload and the raw frame are passed to Dmemset once the reply has
            // been handled.
            FTDriverUtil.Dmemset(returnbyte);
            FTDriverUtil.Dmemset(Data);

        } catch(Exception e) {
            // A short frame raises ArrayIndexOutOfBoundsException at the fixed offsets, and a bad
            // amount raises NumberFormatException. Both end here as a toast showing the id and
            // code read so far.
            if(SHOW_DEBUG) AppLog.LogWrite("Error : " + e.toString());
            Toast.makeText(this, "다시 시도 해주세요. [" + theSRCommandId + "] [" + theSRRespCode + "] [" + e.toString() + "] " , Toast.LENGTH_SHORT ).show();
        }
    }


    /**
     * Handles one complete server frame on the main thread, posted by TCPClient.run. Merchant
     * information frames are stored and acknowledged one by one. Key download replies drive the
     * next reader step, and approval replies are split into result fields. The connection is
     * closed through MSG_SERVER_STOP except after a non-final merchant information frame.
     */
    public void recvToSocket( byte[] Data) {

        // One-byte acknowledgement sent back after each non-final merchant information frame.
        byte[] AC = new byte[1];
        AC[0] = EncMSRManager.ACK;
        StringBuilder msg = new StringBuilder();

        if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV byte   [" + Integer.toString(Data.length) + "] ["+FTDriverUtil.byteArrayToHexString(Data)+"]");

        if(GetActive.equals("infodn")) {
            // Byte 2 equal to 0x45 marks the frame logged as the end code. Byte 3 equal to 0x4f
            // then selects MSG_STATE_OK, and anything else selects MSG_STATE_NG.
            if(Data[2] == (byte) 0x45) {
                if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Recv END code");
                Message msg_i = mServiceHandler.obtainMessage();
                msg_i.what = MSG_SERVER_STOP;
                mServiceHandler.sendMessage(msg_i);

                if(Data[3] == (byte) 0x4f) {

                    flagOfSUCCESS = MSG_STATE_OK;
                    tv_EventState.setText("가맹점정보 결과 : [정상]\n");
                } else {
                    if(SHOW_DEBUG) AppLog.LogWrite("RESP Msg"+msg);
                    flagOfSUCCESS = MSG_STATE_NG;
                    tv_EventState.setText("가맹점정보 결과 : [비정상] + \n");
                }
                showProgress(false);
            } else {
                if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Recv RESP Msg");
                // Each other frame carries one item. The text between STX and ETX is decoded as
                // EUC-KR, and an item starting with 'L' has a 4-character function code at 1..4
                // with its value from index 5. For example, "L1400ABC" stores "ABC" under
                // "StoreName"; unknown function codes store nothing.
                byte [] encData = FTDriverUtil.CutPacketStxtoETX(Data);
                String temp = new String(encData, Charset.forName("euc-kr"));
                if(temp.charAt(0) == 'L') {
                    SharedPreferences StoreSetInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
                    SharedPreferences.Editor StoreSetEditor;
                    StoreSetEditor = StoreSetInfo.edit();
                    String temp_Function = temp.substring(1 , 5);

                    tv_EventState.setText("가맹점정보 [" + temp.substring(5 , temp.length()) + "]\n");

                    switch(temp_Function) {
                        case "1230":
                            StoreSetEditor.putString("StoreTelNumber",temp.substring(5 , temp.length()));
                            break;

                        case "1240": //CenterTel
                            StoreSetEditor.putString("CenterTelNumber",temp.substring(5 , temp.length()));
                            break;

                        case "1400":
                            StoreSetEditor.putString("StoreName",temp.substring(5 , temp.length()));
                            break;

                        case "1401":
                            StoreSetEditor.putString("StoreAdress",temp.substring(5 , temp.length()));
                            break;

                        case "1402": //Store Boss
                            StoreSetEditor.putString("StoreBossName",temp.substring(5 , temp.length()));
                            break;

                        case "1600":
                            // For this function code only the first character of the value is
                            // kept.
                            StoreSetEditor.putString("StoreMultiSNUse",temp.substring(5 , 5+1));
                            break;

                        case "1800": //Base64 로 저장
                            // The value is stored Base64-encoded from its default-charset bytes.
                            // ApprovalProc decodes it back before building the merchant
                            // information request.
                            StoreSetEditor.putString("StoreUnqNum", Base64.encodeToString(temp.substring(5 , temp.length()).getBytes(), Base64.NO_WRAP));
                            break;
                    }
                    // commit() writes synchronously on this thread, so the value is in place
                    // before the next posted frame is handled.
                    StoreSetEditor.commit();

                } else if(temp.charAt(0) == 'Z') {

                } else {

                }

                // Every non-final frame is answered with ACK, whatever its first character. The
                // ACK byte overwrites tSendData[0], the length becomes 1, and the worker writes
                // it. This requires tSendData to already hold the request that ApprovalProc built.
                tSendDataLen = 1;
                System.arraycopy(AC,0,tSendData,0,tSendDataLen);
                Message msg_r = mServiceHandler.obtainMessage();
                msg_r.what = MSG_NETWORK_WRITE;
                mServiceHandler.sendMessage(msg_r);

            }

        } else if(GetActive.equals("keydn")) {
            // The key server replies with one frame, so the connection is closed first. The reply
            // is split on the 0x1C separator, and field 1 equal to "O" means the request was
            // accepted.
            Message msg_i = mServiceHandler.obtainMessage();
            msg_i.what = MSG_SERVER_STOP;
            mServiceHandler.sendMessage(msg_i);

            tv_EventState.clearComposingText();
            String temp = new String(Data).split("\u001c")[1];
            if(temp.equals("O")) {
                // Field 10 is a count. A count above 0 selects reader command 0xA3 with "01R", the
                // count, field 11 and field 9, and marks success. A count of 0 selects 0xA4 with
                // "01R" and fields 6, 7 and 8. A non-numeric count throws NumberFormatException,
                // which TCPClient's posted Runnable reports as MSG_ERROR.
                String temp_2singCnt = new String(Data).split("\u001c")[10];
                byte[] sendbyte;
                if(Integer.parseInt(temp_2singCnt) > 0) {
                    String StrreReg = new String(Data).split("\u001c")[9];
                    String pEncData = "01R" + temp_2singCnt + new String(Data).split("\u001c")[11] + StrreReg;
                    sendbyte = encMSRManager.MakeRequestToReader((byte)0xA3, GetSeqNo(), pEncData);

                    flagOfSUCCESS = MSG_STATE_OK;
                    tv_EventState.append("KEY 다운로드 2단계 처리 중..\n" );
                } else {
                    String StrreReg = "01R" + new String(Data).split("\u001c")[6] + new String(Data).split("\u001c")[7]
                            + new String(Data).split("\u001c")[8] ;
                    sendbyte = encMSRManager.MakeRequestToReader((byte)0xA4, GetSeqNo(), StrreReg);

                    tv_EventState.append("KEY 다운로드 1단계 처리 중..\n" );
                }

                mUsbReceiver.writeDataToSerial(sendbyte);
            } else {
                // On refusal the reader gets 0xAC and the result is failure.
                tv_EventState.append("KEY 다운로드 거절 처리되었습니다.\n" );
                byte[] sendbyte = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(), "");
                mUsbReceiver.writeDataToSerial(sendbyte);

                flagOfSUCCESS = MSG_STATE_NG;
            }

            showProgress(false);

        } else {
            // The spinner and the 22-second countdown stop before parsing, and the connection is
            // then closed.
            showProgress(false);

            Message msg_i = mServiceHandler.obtainMessage();
            msg_i.what = MSG_SERVER_STOP;
            mServiceHandler.sendMessage(msg_i);

            // Fields are split on 0x1C after EUC-KR decoding. Field 1 is the message, 2 the
            // approval number and 3 the result; 4 and 11 are the issuer and purchase codes, with
            // names at 5 and 12. Field 6 is the member code, 7 the time, 17..19 points, 20..22
            // print lines, 25 and 26 amounts, and 32 the unique number. A reply with fewer than 33
            // fields throws ArrayIndexOutOfBoundsException, which TCPClient reports as MSG_ERROR.
            String temp              = new String(Data, Charset.forName("euc-kr")).split("\u001c")[1];
            String temp_Authno       = new String(Data, Charset.forName("euc-kr")).split("\u001c")[2];
            String temp_Result       = new String(Data, Charset.forName("euc-kr")).split("\u001c")[3];
            String temp_Issuer       = new String(Data, Charset.forName("euc-kr")).split("\u001c")[4];
            String temp_IssuerName   = new String(Data, Charset.forName("euc-kr")).split("\u001c")[5];
            String temp_MbrCode      = new String(Data, Charset.forName("euc-kr")).split("\u001c")[6];
            String temp_Time         = new String(Data, Charset.forName("euc-kr")).split("\u001c")[7];
            String temp_Purchase     = new String(Data, Charset.forName("euc-kr")).split("\u001c")[11];
            String temp_PurchaseName = new String(Data, Charset.forName("euc-kr")).split("\u001c")[12];
            String temp_GaPoint      = new String(Data, Charset.forName("euc-kr")).split("\u001c")[17];
            String temp_BalPoint     = new String(Data, Charset.forName("euc-kr")).split("\u001c")[18];
            String temp_NuPoint      = new String(Data, Charset.forName("euc-kr")).split("\u001c")[19];
            String temp_PrintMsg1    = new String(Data, Charset.forName("euc-kr")).split("\u001c")[20];
            String temp_PrintMsg2    = new String(Data, Charset.forName("euc-kr")).split("\u001c")[21];
            String temp_PrintMsg3    = new String(Data, Charset.forName("euc-kr")).split("\u001c")[22];
            String temp_Amount       = new String(Data, Charset.forName("euc-kr")).split("\u001c")[25];
            String temp_TaxAmount    = new String(Data, Charset.forName("euc-kr")).split("\u001c")[26];
            String temp_AppInfoKey   = new String(Data, Charset.forName("euc-kr")).split("\u001c")[27];
            String temp_AppInfoVal   = new String(Data, Charset.forName("euc-kr")).split("\u001c")[28];
            String temp_AppInfoFNm   = new String(Data, Charset.forName("euc-kr")).split("\u001c")[29];
            String temp_AppInfoFVal  = new String(Data, Charset.forName("euc-kr")).split("\u001c")[30];
            String temp_TransCode    = new String(Data, Charset.forName("euc-kr")).split("\u001c")[31];
            String temp_UnqNum       = new String(Data, Charset.forName("euc-kr")).split("\u001c")[32];

            // Only MangApprovalProc sets "99", so this is the answer to a net cancel. Result "O"
            // selects the "completed" message; either way the caller gets rtnERRCode_8003 and
            // failure.
            if(GetTranCode.equals("99")) {
                String temp_AuthnoMsg1 = null;

                if(temp_Result.equals("O")) {
                    temp_AuthnoMsg1 = "서버 응답 없음(망취소 완료)";
                } else {
                    temp_AuthnoMsg1 = "서버 응답 없음(망취소 미완료)";
                }

                tv_EventState.setText( "거래 거절 , 거절사유 =" + temp_AuthnoMsg1 + "\n");
                GetAuthno = new String();
                GetLEDCode = DefindHeader.rtnERRCode_8003;
                GetAmountNum  = "";
                GetTaxNum = "";
                GetCreditMbrCode = "";
                GetIssuerCode = "";
                GetIssuerName = "";
                GetPurchaseCode  = "";
                GetPurchaseName = "";
                GetServerMsg1 = temp_AuthnoMsg1;

                flagOfSUCCESS = MSG_STATE_NG;

                if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Set Mang Rtn");
            } else {
                if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Resp LED[" + temp_Result + "]");

                // Result "O" is an approval. Issuer and purchase codes pass through
                // ChangeCodeOfIssuerPurchase, which throws NumberFormatException on a non-numeric
                // code.
                if(temp_Result.equals("O")) {

                    SharedPreferences StoreSetInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);

                    tv_EventState.setText( "거래 정상\n" );

                    GetAuthno = temp_Authno;
                    GetLEDCode = DefindHeader.rtnERRCode_0000;
                    GetAmountNum  = temp_Amount;
                    GetTaxNum = temp_TaxAmount;
                    GetCreditMbrCode = temp_MbrCode;
                    GetIssuerCode = ChangeCodeOfIssuerPurchase(temp_Issuer);
                    GetIssuerName = temp_IssuerName;
                    GetPurchaseCode  = ChangeCodeOfIssuerPurchase(temp_Purchase);
                    GetPurchaseName = temp_PurchaseName;
                    GetServerMsg1 = temp;
                    GetPrintMsg1 = temp_PrintMsg1 + temp_PrintMsg2 + temp_PrintMsg3;

                    // For cash codes the printed number is the masked ID number when one was
                    // given, otherwise the masked card number. Every other code always uses the
                    // card number, with masking done by EncMSRManager.markByte using '*'.
                    if(GetTranCode.equals("41") || GetTranCode.equals("42")) {
                        if(!isNull(GetIdno))
                        {
                            GetCardBinNum = encMSRManager.markForCashUnderThirteen(GetIdno);
                        }
                        else if(!isNull(FTDriverUtil.byteArrayToHexString(GetmaskedCardNum))) {
                            byte[] outbyte = encMSRManager.markByte(GetmaskedCardNum,"*");
                            GetCardBinNum = new String(outbyte);
                        }
                        else {
                            GetCardBinNum = "      ";
                        }
                    } else {
                        byte[] outbyte = encMSRManager.markByte(GetmaskedCardNum,"*");
                        GetCardBinNum = new String(outbyte);
                    }

                    // These reply fields are copied only on approval; a rejection keeps the
                    // previous points and unique number.
                    GetrespSevTime = temp_Time;
                    GetVANUnqTranNum = temp_UnqNum;
                    GetGaPoint = temp_GaPoint;
                    GetBalPoint = temp_BalPoint;
                    GetNuPoint = temp_NuPoint;

                    flagOfSUCCESS = MSG_STATE_OK;
                    // The approval is also saved to the "LastAuthInfo" preferences, replacing the
                    // previous entry.
                    SharedPreferences LastTranInfo = getSharedPreferences("LastAuthInfo", MODE_PRIVATE);
                    SharedPreferences.Editor LastAuthInfoEditor;
                    LastAuthInfoEditor = LastTranInfo.edit();

                    LastAuthInfoEditor.putString("rtn_Authno", GetAuthno);//전문 수신 성공시 사용자UI 표시
                    LastAuthInfoEditor.putString("rtn_Tran", GetTranCode);
                    LastAuthInfoEditor.putString("rtn_TranSerial", GetTranSerial);


                    LastAuthInfoEditor.putString("rtn_LEDCode", GetLEDCode);
                    LastAuthInfoEditor.putString("rtn_AmountNum", GetAmountNum);
                    LastAuthInfoEditor.putString("rtn_TaxNum", GetTaxNum);
                    LastAuthInfoEditor.putString("rtn_IssuerCode", GetIssuerCode);
                    LastAuthInfoEditor.putString("rtn_IssuerName", GetIssuerName);
                    LastAuthInfoEditor.putString("rtn_PurchaseCode", GetPurchaseCode);
                    LastAuthInfoEditor.putString("rtn_PurchaseName", GetPurchaseName);
                    LastAuthInfoEditor.putString("rtn_ServerMsg1", GetServerMsg1);
                    LastAuthInfoEditor.putString("rtn_PrintMsg1", GetPrintMsg1);
                    LastAuthInfoEditor.putString("rtn_CardBinNum", GetCardBinNum);
                    LastAuthInfoEditor.commit();
                    if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Set MSG_STATE_OK");
                } else {
                    // A rejection with result "R" maps to rtnERRCode_8325, and any other non-"O"
                    // result maps to 8324. The message and approval-number fields are joined into
                    // the text for the caller.
                    tv_EventState.setText( "거래 거절 , 거절사유 =" + temp + " " + temp_Authno + "\n");

                    GetAuthno= new String();
                    if(temp_Result.equals("R")){
                        GetLEDCode = DefindHeader.rtnERRCode_8325;
                    }
                    else{
                        GetLEDCode = DefindHeader.rtnERRCode_8324;
                    }

                    GetAmountNum  = "";
                    GetTaxNum = "";
                    GetCreditMbrCode = "";
                    GetIssuerCode = "";
                    GetIssuerName = "";
                    GetPurchaseCode  = "";
                    GetPurchaseName = "";
                    GetServerMsg1 = temp + temp_Authno;
                    GetrespSevTime = temp_Time;

                    flagOfSUCCESS = MSG_STATE_NG;

                    if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Set MSG_STATE_NG");
                }
            }

            // The masked card number is passed to Dmemset after every approval reply, so a later
            // card read must refill it.
            FTDriverUtil.Dmemset(GetmaskedCardNum);



            // Only "OutSideAppr" returns the result automatically, and the MSG_RETURN_RESULT case
            // ignores obj. Other modes wait for the button.
            if(GetActive.equals("OutSideAppr")) {

                Message msg_t = mMainHandler.obtainMessage();
                msg_t.what    = MSG_RETURN_RESULT;
                msg_t.arg1    = 0;
                msg_t.obj     = "무결성 점검 실패";
                mMainHandler.sendMessage(msg_t);
                if(SHOW_DEBUG) AppLog.LogWrite("RecvToSocket Send MS MSG_RETURN_RESULT");
            }

        }
    }

    /**
     * Starts an integrity check. It builds reader command 0xA7, opens the driver at 115200 baud,
     * starts UsbReceiver's settings and mainloop, then writes the command. Without a connection it
     * records failure but leaves the activity open, and the button is labelled cancel either way.
     */
    public void makeIntegrity() {
        // This local variable shadows the tSendData field, so the reader command never lands in
        // the server send buffer; the same holds in the other make methods.
        byte[] tSendData = encMSRManager.MakeRequestToReader((byte)0xA7, GetSeqNo(), "");

        if(SHOW_DEBUG) AppLog.LogWrite("isConnected " + mSerial.isConnected());

        if(mSerial.begin(115200)) {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver begin");

            mUsbReceiver.loadDefaultSettingValues();
            mUsbReceiver.mainloop();

            mUsbReceiver.writeDataToSerial(tSendData);
            if(SHOW_DEBUG) AppLog.LogWrite("SERIAL SEND byte    ["+ tSendData.length + "]["+FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            tv_EventState.append("[리더기 무결성 점검 중]\n" );
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver no connection");
            Toast.makeText(ApprMain.this, "FTDriver no connection" , Toast.LENGTH_SHORT ).show();
            flagOfSUCCESS = MSG_STATE_NG;
        }
        actionButton.setText("취소");
    }

    /**
     * Chooses the first reader command for an approval. Cash codes "41" and "42" without an ID
     * number send 0xAE with the amount block. With an ID number they send 0xAC and set Bcheck, so
     * ApprovalProc starts from the BC reply. Any other code sends 0xC2 with the amount block.
     */
    public void makeTransaction() {
        byte[] tSendData = null;
        String CardOption = "2";
        if(GetTranCode.equals("S0") || GetTranCode.equals("41"))  {
            CardOption = "1";
        } else {
            CardOption = "2";
        }

        if(GetTranCode.equals("41") || GetTranCode.equals("42")) {
            if(isNull(GetIdno))
            {
                // Same amount block as in recvToSerial's fallback branch. For example, amount
                // "5000", tax "500" and code "41" give "0110" + "000005500" + date + ten spaces.
                String tEncData = "01"+ CardOption + "0" + String.format("%09d", (Integer.parseInt(GettAmt) + Integer.parseInt(GetTaxAmt))) +  GetDate + "          ";
                tSendData = encMSRManager.MakeRequestToReader((byte)0xAE, GetSeqNo() ,tEncData );
            }
            else {
                Bcheck = true;
                tSendData = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(), "");
            }

        } else {

            String tEncData = "01"+ CardOption + "0" + String.format("%09d", (Integer.parseInt(GettAmt) + Integer.parseInt(GetTaxAmt))) +  GetDate + "          ";
            tSendData = encMSRManager.MakeRequestToReader((byte)0xC2, GetSeqNo() ,tEncData );
        }

        if(SHOW_DEBUG) AppLog.LogWrite("isConnected " + mSerial.isConnected());

        // The driver is started before the write, and the button becomes a cancel. Without a
        // connection only a toast appears and the session waits for the user.
        if(mSerial.begin(115200)) {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver begin");

            mUsbReceiver.loadDefaultSettingValues();
            mUsbReceiver.mainloop();

            mUsbReceiver.writeDataToSerial(tSendData);
            if(SHOW_DEBUG) AppLog.LogWrite("SERIAL SEND byte    ["+ tSendData.length + "]["+ FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            tv_EventState.append("IC카드를 삽입해 주세요.\n" );
            actionButton.setText("취소");
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver no connection");
            Toast.makeText(ApprMain.this, "FTDriver no connection" , Toast.LENGTH_SHORT ).show();
        }
    }
    /**
     * Starts a merchant information download with reader command 0xA0. The B0 reply supplies the
     * SN and, in "infodn" mode, the data that ApprovalProc sends to the information server.
     */
    public void makeInfoTransaction() {
        byte[] tSendData = encMSRManager.MakeRequestToReader((byte)0xA0, GetSeqNo(), "");

        if(SHOW_DEBUG) AppLog.LogWrite("isConnected " + mSerial.isConnected());

        if(mSerial.begin(115200)) {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver begin");

            mUsbReceiver.loadDefaultSettingValues();
            mUsbReceiver.mainloop();

            mUsbReceiver.writeDataToSerial(tSendData);
            if(SHOW_DEBUG) AppLog.LogWrite("SERIAL SEND byte    ["+ tSendData.length + "]["+FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            tv_EventState.setText("[가맹점 정보 인증]\n" );
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver no connection");
            Toast.makeText(ApprMain.this, "FTDriver no connection" , Toast.LENGTH_SHORT ).show();
        }
        actionButton.setText("취소");
    }

    /**
     * Starts a key download with reader command 0xA1 and payload "01". Unlike the other make
     * methods, it leaves the button text unchanged.
     */
    public void makeKeyTransaction() {
        String cmdKey = "01";
        byte[] tSendData = encMSRManager.MakeRequestToReader((byte)0xA1, GetSeqNo(), cmdKey);

        if(SHOW_DEBUG) AppLog.LogWrite("isConnected " + mSerial.isConnected());

        if(mSerial.begin(115200)) {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver begin");

            mUsbReceiver.loadDefaultSettingValues();
            mUsbReceiver.mainloop();

            mUsbReceiver.writeDataToSerial(tSendData);
            if(SHOW_DEBUG) AppLog.LogWrite("SERIAL SEND byte    ["+ tSendData.length + "]["+FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            tv_EventState.setText("[리더기 KEY 다운로드]\n" );
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("FTDriver no connection");
            Toast.makeText(ApprMain.this, "FTDriver no connection" , Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Starts at most one TCPClient; while client is non-null a call only logs. The thread connects
     * and then asks ServiceHandler to write tSendData, so the request must be built before this
     * call. A RuntimeException from the constructor, such as an out-of-range port rejected by
     * InetSocketAddress, is shown on screen and leaves client null.
     */
    private void tcpConnect(String ip , int port) {
        if(client == null) {
            try {
                client = new TCPClient(ip , port);
                client.start();
            } catch(RuntimeException e) {
                tv_EventState.append("서버 접속 실패 [" + ip +"] [" + Integer.toString(port) + "]\n");
                if(SHOW_DEBUG) AppLog.LogWrite("4에러 발생" + e);
            }
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("이미 접속 중 IP[" + ip + "] , PORT["+ port +"]");
        }
    }

    /**
     * Queues MSG_CLIENT_STOP on the worker looper, where ServiceHandler calls quit and clears
     * client.
     */
    private void tcpClose() {
        if(client != null) {
            Message msg_cli_i = mServiceHandler.obtainMessage();
            msg_cli_i.what = MSG_CLIENT_STOP;
            mServiceHandler.sendMessage(msg_cli_i);
        }
    }

    /**
     * Returns the next sequence number in 1..99. Values up to 98 simply increase, and 99 wraps
     * round to 1. For example, 98 gives 99, then 99 is reset to 0 and incremented to 1.
     */
    public int GetSeqNo() {
        if(SeqNO > 98) { SeqNO = 0;
            SeqNO = SeqNO + 1;
        } else { SeqNO = SeqNO + 1; }
        return SeqNO;
    }

    /**
     * XOR of bytes 1 through length-1, skipping byte 0. For example, {0x02, 0x31, 0x32} with
     * length 3 gives 0x31 ^ 0x32 = 0x03. A length beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int LRC(final byte[] input, final int length) {
        int temp = 0;
        for (int i = 1; i < length; ++i) temp ^= input[i] & 0xFF;
        return temp;
    }

    /**
     * 패킷 프로세싱을 담당하는 핸들러 클래스로 작업스레드에서 실행.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) { super(looper); }

        @Override
        public void handleMessage(Message msg) {
            // The three close codes call client.quit and clear client, so tcpConnect can open a
            // fresh connection afterwards. A timeout does the same and may start a net cancel, and
            // a write request sends the prepared request.
            switch (msg.what) {
                case MSG_STOP:
                case MSG_CLIENT_STOP: //TCP 접속 종료
                case MSG_SERVER_STOP:
                    if(SHOW_DEBUG) AppLog.LogWrite("CONNECT CLOSE");
                    client.quit();
                    client = null;
                    break;

                case MSG_SERVER_TIMEOUT:
                    client.quit();
                    client = null;
                    if(SHOW_DEBUG) AppLog.LogWrite("MSG_SERVER_TIMEOUT [" + GetActive + "] [" + GetTranCode + "]");

                    // A net cancel applies only to "S0" in the two approval modes. Other modes
                    // just drop the connection, and the 22-second countdown reports the timeout.
                    if(GetActive.equals("Appr") && GetTranCode.equals("S0")) {
                        MangApprovalProc();
                    } else if(GetActive.equals("OutSideAppr") && GetTranCode.equals("S0")) {
                        MangApprovalProc();
                    }
                    break;

                // Writes exactly tSendDataLen bytes and flushes; for "Appr" the main thread then
                // shows that the request went out. An IOException becomes MSG_ERROR on the main
                // thread, which stops the spinner.
                case MSG_NETWORK_WRITE: // 소켓에 Message를 write.
                    Message m = mMainHandler.obtainMessage();
                    try {
                        networkWriter.write(tSendData, 0, tSendDataLen);
                        networkWriter.flush();

                        if(GetActive.equals("Appr")) {

                            m.what = MSG_START;
                            mMainHandler.sendMessage(m);
                        }

                        if(SHOW_DEBUG) AppLog.LogWrite("DATA SEND byte   [" + tSendDataLen + "] ["+FTDriverUtil.byteArrayToHexString(tSendData)+"]");
                    } catch (IOException e) {
                        m.what = MSG_ERROR;
                        mMainHandler.sendMessage(m);
                        if(SHOW_DEBUG) AppLog.LogWrite("전문 전송 에러 발생" + e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the server request from the reader reply and starts the connection that sends it. It
     * picks a builder by mode: key download, merchant information or approval, with a separate
     * builder for cash codes. Calling showProgress(true) first hides the button and starts the
     * 22-second response countdown.
     */
    private void ApprovalProc( byte[] Data) {
        showProgress(true);

        if(SHOW_DEBUG)AppLog.LogWrite("단말기번호["+ GetTID +"]");
        if(SHOW_DEBUG)AppLog.LogWrite("사업자번호["+ GetBUSI +"]");

        SharedPreferences StoreSetInfo = getSharedPreferences("StoreInfo", MODE_PRIVATE);
        // The multi-SN flag defaults to "N". The unique number that recvToSocket saved in Base64
        // is decoded here and passed only to the merchant information builder.
        String strMultiSNUse = StoreSetInfo.getString("StoreMultiSNUse" , "N");
        String strStoreUnqInfo = StoreSetInfo.getString("StoreUnqNum", "");
        String strStoreUnqNum = new String(Base64.decode(strStoreUnqInfo , Base64.NO_WRAP));

        if(GetActive.equals("keydn")) {
            if(SHOW_DEBUG) AppLog.LogWrite("키다운로드  ApprovalProc");
            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(GetBUSI , GetTID , "CJ-IOO00-1907221" , Data);
        } else if(GetActive.equals("infodn")) {
            if(SHOW_DEBUG) AppLog.LogWrite("가맹점 정보 다운로드 ApprovalProc ");
            tSendData = encMSRManager.MakeRequestOfClientInfo("p" , GetBUSI , "    " , "    "  , GetTID , "CJ-IOO00-1907221" , strStoreUnqNum ,Data);
        } else {
            if(SHOW_DEBUG) AppLog.LogWrite("서명데이터 길이[" + GetSignDataLen + "]");

            if(GetTranCode.equals("41") || GetTranCode.equals("42")) {
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash(GetTID, GetTranCode, GettAmt, GetorgAuthno, GetorgDate, GetInstallment, GetSignDataLen, GetSignData, GetBUSI, GetTranSerial, GetTaxAmt,
                        GetSfeeAmt, GetFreeAmt, GetAppCardNum, GetSeumGbun, GetIdno, strMultiSNUse, Data);
            } else {
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER(GetTID, GetTranCode, GettAmt, GetorgAuthno, GetorgDate, GetInstallment, GetSignDataLen, GetSignData, GetBUSI, GetTranSerial, GetTaxAmt,
                        GetSfeeAmt, GetFreeAmt, GetAppCardNum, GetSeumGbun, strMultiSNUse, Data);
            }
        }

        // Read right after building, since GetLengthOfMakeISpec is queried with no argument once
        // the request has been built. ServiceHandler later sends exactly this many bytes.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        // Each mode connects to its own server from DefindHeader. The request is written by the
        // worker once TCPClient has connected, not in this method.
        try {
            if(GetActive.equals("infodn")) {
                tcpConnect(DefindHeader.infodn_ip , DefindHeader.infodn_port);
                if(SHOW_DEBUG) AppLog.LogWrite("5번 서버 접속 완료 ");
            } else if(GetActive.equals("keydn")) {
                tcpConnect(DefindHeader.keydn_ip , DefindHeader.keydn_port);
                if(SHOW_DEBUG) AppLog.LogWrite("KEY다운로드 서버 접속 완료 ");
            } else {
                if(SHOW_DEBUG) AppLog.LogWrite(" 요청 금액[" + String.format("%09d", (Integer.parseInt(GettAmt) + Integer.parseInt(GetTaxAmt))) +"]");
                tcpConnect(DefindHeader.auth_ip , DefindHeader.auth_port);
                if(SHOW_DEBUG) AppLog.LogWrite("197 서버 접속 완료 ");
            }
            // Pauses the calling main thread for 300 ms before the debug dumps below.
            Thread.sleep(300);

            if(SHOW_DEBUG) AppLog.LogWrite("전문 전송  ");
            if(SHOW_DEBUG_KSEL)AppLog.LogWrite("APP -> VAN HEXString ["+ tSendDataLen + "] ["+ FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            if(SHOW_DEBUG_KSEL)AppLog.LogWrite("APP -> VAN String ["+ tSendDataLen + "] ["+ new String(tSendData, Charset.forName("euc-kr"))+"]");
        } catch(Exception e) {
            if(SHOW_DEBUG) AppLog.LogWrite("Approval Proc Error [" + e.toString() + "]");
        }

    }

    /**
     * Sends a net cancel after a server timeout. It runs on the worker thread inside
     * ServiceHandler, so view changes are posted to the main thread. GetTranCode becomes "99" so
     * recvToSocket reads the answer as a cancel result. The request is rebuilt from the previous
     * tSendData and its length, and since ServiceHandler has just cleared client, tcpConnect opens
     * a new connection.
     */
    private void MangApprovalProc() {
        // 작업스레드에서 호출되므로 화면 변경은 메인스레드에서
        mMainHandler.post(new Runnable() {
            @Override
            public void run() { showProgress(true); }
        });

        if(SHOW_DEBUG)AppLog.LogWrite("단말기번호["+ GetTID +"]");
        if(SHOW_DEBUG)AppLog.LogWrite("사업자번호["+ GetBUSI +"]");

        GetTranCode = "99";
        tSendData = encMSRManager.MAKE_ISPEC_USE_MANG_BYTEBUFFER(tSendData , tSendDataLen);
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            if(SHOW_DEBUG) AppLog.LogWrite(" 요청 금액[" + String.format("%09d", (Integer.parseInt(GettAmt) + Integer.parseInt(GetTaxAmt))) +"]");
            tcpConnect(DefindHeader.auth_ip , DefindHeader.auth_port);

            if(SHOW_DEBUG) AppLog.LogWrite("197 서버 접속 완료 ");

            Thread.sleep(300);

            if(SHOW_DEBUG) AppLog.LogWrite("전문 전송  ");
            if(SHOW_DEBUG_KSEL)AppLog.LogWrite("APP -> VAN HEXString ["+ tSendDataLen + "] ["+ FTDriverUtil.byteArrayToHexString(tSendData)+"]");
            if(SHOW_DEBUG_KSEL)AppLog.LogWrite("APP -> VAN String ["+ tSendDataLen + "] ["+ new String(tSendData, Charset.forName("euc-kr"))+"]");
        } catch(Exception e) {
            if(SHOW_DEBUG) AppLog.LogWrite("Approval Proc Error [" + e.toString() + "]");
        }

    }

    /**
     * Swaps the button and the spinner and controls the 22-second response countdown. true marks a
     * server exchange in progress and starts a new ResponseWaitCount; false cancels the current
     * one. On a first false call, count is still null, and the resulting NullPointerException is
     * caught and logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        isNetworkingWithServer = show;
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so the end state
            // matches show once the animation completes.
            actionButton.setVisibility(show ? View.GONE : View.VISIBLE);
            actionButton.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    actionButton.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            actionButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if ( show ) {
            // Runs 22000 ms with 1000 ms ticks; onFinish records the timeout failure.
            count = new ResponseWaitCount(22000, 1000);    //응답 대기 타이머
            count.start();

        } else {
            try{

                count.cancel();

            }catch(Exception e){
                if(SHOW_DEBUG) AppLog.LogWrite("Timer is ERR" + e.getMessage());
            }
        }

    }


    /**
     * Ends the session without a button press; recvToSocket uses it for "OutSideAppr". It builds
     * the same per-mode Intent as onClick but skips the isPossibleCancel and empty-code checks. It
     * then sets the result, sends reader command 0xAC and finishes.
     */
    private void NonClickMsgReturn() {
        if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] NonClickMsgReturn [" + GetActive + "] LEDCode[" + GetLEDCode + "]");
        Intent intent;
        if(GetActive.equals("itgr") ) {
            intent = new Intent(this , MainActivity.class);
            intent.putExtra("rtn_SRName", GetSRName);
        } else if(GetActive.equals("OutSideAppr")) {
            intent = new Intent(this , StartActivity.class);
            intent.putExtra("rtn_Authno", GetAuthno);//전문 수신 성공시 사용자UI 표시
            intent.putExtra("rtn_LEDCode", GetLEDCode);
            intent.putExtra("rtn_AmountNum", GetAmountNum);
            intent.putExtra("rtn_TaxNum", GetTaxNum);
            intent.putExtra("rtn_CreditMbrCode", GetCreditMbrCode);
            intent.putExtra("rtn_IssuerCode", GetIssuerCode);
            intent.putExtra("rtn_IssuerName", GetIssuerName);
            intent.putExtra("rtn_PurchaseCode", GetPurchaseCode);
            intent.putExtra("rtn_PurchaseName", GetPurchaseName);
            intent.putExtra("rtn_ServerMsg1", GetServerMsg1);
            intent.putExtra("rtn_PrintMsg1", GetPrintMsg1);
            intent.putExtra("rtn_CardBinNum", GetCardBinNum);
            intent.putExtra("rtn_SevTime", GetrespSevTime);
            intent.putExtra("rtn_GaPoint", GetGaPoint);
            intent.putExtra("rtn_BalPoint", GetBalPoint);
            intent.putExtra("rtn_NuPoint", GetNuPoint);
            intent.putExtra("rtn_CardTypeGubun", GetVANUnqTranNum);
            intent.putExtra("rtn_GaPoint", GetGaPoint);
            intent.putExtra("rtn_BalPoint", GetBalPoint);
            intent.putExtra("rtn_NuPoint", GetNuPoint);
        } else if(GetActive.equals("infodn")) {
            intent = new Intent();
            intent.putExtra("rtn_SN", GetSN);
        } else {
            intent = new Intent();
        }
        if(SHOW_DEBUG) AppLog.LogWrite("[AppMainActivity] NonClick setResult flagOfSUCCESS["+ flagOfSUCCESS +"] Intent["+ intent.getDataString() +"]");

        setResult(flagOfSUCCESS , intent);

        byte[] sBytes = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(),"");
        mUsbReceiver.writeDataToSerial(sBytes);

        finish();
    }

    // VAN 응답의 발급사/매입사 번호를 2자리 코드로 변환
    private String ChangeCodeOfIssuerPurchase(String code) {

        String TransCode = new String();
        // Integer.parseInt ignores leading zeros, so "043" and "43" both map to "AH". A blank or
        // non-numeric code throws NumberFormatException to the caller, and numbers with no case
        // map to two spaces.
        int Code = Integer.parseInt(code);
        if(SHOW_DEBUG) AppLog.LogWrite("ChangeCodeOfIssuerPurchase [" + code + "]");

        switch ( Code ) {
            case 1:
                TransCode = "AA";
                break;
            case 2:
                TransCode = "AN";
                break;
            case 3:
            case 43:
                TransCode = "AH";
                break;
            case 4:
            case 6:
            case 19:
            case 29:
            case 78:
            case 79:
                TransCode = "AG";
                break;
            case 5:
            case 25:
            case 33:
            case 80:
            case 81:
            case 82:
                TransCode = "AC";
                break;
            case 7:
            case 9:
                TransCode = "AR";
                break;
            case 8:
                TransCode = "AQ";
                break;
            case 10:
            case 11:
            case 16:
                TransCode = "AI";
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                TransCode = "AZ";
                break;
            case 20:
            case 22:
            case 24:
            case 83:
            case 84:
                TransCode = "AV";
                break;
            case 21:
            case 26:
            case 28:
            case 88:
                TransCode = "AT";
                break;
            case 23:
                TransCode = "AD";
                break;
            case 27:
            case 53:
                TransCode = "BA";
                break;
            case 31:
                TransCode = "AJ";
                break;
            case 32:
                TransCode = "AM";
                break;
            case 34:
                TransCode = "AF";
                break;
            case 35:
                TransCode = "AY";
                break;
            case 37:
                TransCode = "AX";
                break;
            case 39:
                TransCode = "AE";
                break;
            case 45:
            case 46:
            case 85:
            case 86:
            case 87:
                TransCode = "AP";
                break;
            case 47:
            case 48:
            case 49:
                TransCode = "AU";
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                TransCode = "AW";
                break;
            case 100:
                TransCode = "01";
                break;
            case 200:
                TransCode = "02";
                break;
            case 201:
                TransCode = "11";
                break;
            case 202:
                TransCode = "13";
                break;
            case 203:
                TransCode = "15";
                break;
            case 205:
                TransCode = "12";
                break;
            case 206:
                TransCode = "16";
                break;
            case 207:
                TransCode = "39";
                break;
            case 218:
                TransCode = "BB";
                break;
            case 230:
                TransCode = "AL";
                break;
            case 240:
                TransCode = "AO";
                break;
            case 263:
                TransCode = "AB";
                break;
            case 278:
                TransCode = "AS";
                break;
            case 287:
                TransCode = "AK";
                break;
            case 300:
                TransCode = "03";
                break;
            case 301:
                TransCode = "14";
                break;
            case 302:
                TransCode = "22";
                break;
            case 303:
                TransCode = "23";
                break;
            case 304:
                TransCode = "24";
                break;
            case 306:
            case 600:
                TransCode = "05";
                break;
            case 310:
                TransCode = "29";
                break;
            case 400:
            case 401:
                TransCode = "06";
                break;
            case 500:
                TransCode = "07";
                break;
            case 700:
                TransCode = "31";
                break;
            case 800:
                TransCode = "08";
                break;
            case 801:
                TransCode = "32";
                break;
            case 900:
            case 901:
                TransCode = "33";
                break;
            case 1000:
                TransCode = "34";
                break;
            case 1100:
                TransCode = "35";
                break;
            case 1200:
                TransCode = "36";
                break;
            case 3060:
                TransCode = "40";
                break;
            case 5000:
                TransCode = "38";
                break;
            case 5100:
                TransCode = "51";
                break;
            case 5200:
                TransCode = "52";
                break;
            case 5220:
                TransCode = "53";
                break;
            case 5240:
                TransCode = "59";
                break;
            case 5250:
                TransCode = "54";
                break;
            case 5350:
                TransCode = "61";
                break;
            case 5410:
                TransCode = "62";
                break;
            case 5420:
                TransCode = "60";
                break;
            case 5440:
                TransCode = "63";
                break;
            case 5480:
                TransCode = "64";
                break;
            case 5520:
                TransCode = "57";
                break;
            case 5640:
                TransCode = "55";
                break;
            case 5870:
                TransCode = "41";
                break;
            case 5880:
                TransCode = "65";
                break;
            case 5890:
                TransCode = "58";
                break;
            case 5910:
                TransCode = "56";
                break;
            case 6000:
                TransCode = "42";
                break;
            case 6100:
                TransCode = "66";
                break;
            default:
                TransCode = ("  ");
                break;
        }
        if(SHOW_DEBUG) AppLog.LogWrite("ChangeCodeOfIssuerPurchase [" + TransCode + "]");

        return TransCode;
    }

    /**
     * Ends the session when the card wait passes 40 seconds, but only while cancel is allowed;
     * after a successful card read it does nothing and the server exchange goes on. The result is
     * failure with rtnERRCode_8007.
     */
    public void Action_WaitForCardInsert() {

        if(SHOW_DEBUG) AppLog.LogWrite("Action_Wait GetActive=" + GetActive +"["+isPossibleCancel+"]");
        Log.d(TAG, "Action_Wait GetActive=" + GetActive +"["+isPossibleCancel+"]");
        if(isPossibleCancel == true ) {

            Intent rtnintent = null;

            if(GetActive.equals("OutSideAppr")) {
                rtnintent = new Intent(this , StartActivity.class);
            } else {
                rtnintent = new Intent();
            }

            flagOfSUCCESS = MSG_STATE_NG;

            GetLEDCode = DefindHeader.rtnERRCode_8007;
            GetServerMsg1 = DefindHeader.rtnERRMsg_8007;

            rtnintent.putExtra("rtn_LEDCode", GetLEDCode);
            rtnintent.putExtra("rtn_ServerMsg1", GetServerMsg1);
            setResult(flagOfSUCCESS, rtnintent);

            byte[] sBytes = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(),"");
            mUsbReceiver.writeDataToSerial(sBytes);

            finish();
        }

    }

    /**
     * Ends the session on the external cancel broadcast with rtnERRCode_8008. It does not check
     * isPossibleCancel; the receiver has already dropped broadcasts that arrive while the spinner
     * is shown.
     */
    public void Action_OutsideCancel() {

        if(SHOW_DEBUG) AppLog.LogWrite("Action_OutsideCancel GetActive=" + GetActive);
        Intent rtnintent = null;

        if(GetActive.equals("OutSideAppr")) {
            rtnintent = new Intent(this , StartActivity.class);
        } else {
            rtnintent = new Intent();
        }

        flagOfSUCCESS = MSG_STATE_NG;

        GetLEDCode = DefindHeader.rtnERRCode_8008;
        GetServerMsg1 = DefindHeader.rtnERRMsg_8008;

        rtnintent.putExtra("rtn_LEDCode", GetLEDCode);
        rtnintent.putExtra("rtn_ServerMsg1", GetServerMsg1);
        setResult(flagOfSUCCESS, rtnintent);

        byte[] sBytes = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(),"");
        mUsbReceiver.writeDataToSerial(sBytes);

        finish();
    }

    /**
     * Ends the session with rtnERRCode_8009 when the reader reports code 07 and the FBCancel
     * setting is on.
     */
    public void Action_FBCancel() {
        if(SHOW_DEBUG) AppLog.LogWrite("Action_FBCancel GetActive=" + GetActive);
        Intent rtnintent = null;

        if(GetActive.equals("OutSideAppr")) {
            rtnintent = new Intent(this , StartActivity.class);
        } else {
            rtnintent = new Intent();
        }

        flagOfSUCCESS = MSG_STATE_NG;

        GetLEDCode = DefindHeader.rtnERRCode_8009;
        GetServerMsg1 = DefindHeader.rtnERRMsg_8009;

        rtnintent.putExtra("rtn_LEDCode", GetLEDCode);
        rtnintent.putExtra("rtn_ServerMsg1", GetServerMsg1);
        setResult(flagOfSUCCESS, rtnintent);

        byte[] sBytes = encMSRManager.MakeRequestToReader((byte)0xAC, GetSeqNo(),"");
        mUsbReceiver.writeDataToSerial(sBytes);

        finish();
    }


    /**
     * True for null and for whitespace-only strings: null, "" and "  " all return true.
     */
    public static boolean isNull(String str){
        return str == null || str.trim().length() == 0;
    }

    /****************************************************************************
     * TCP 연결 처리를 담당하는 스레드 객체
     *
     * <pre>
     * run method 에서 TCP 연결을 시도하고 응답 전문을 수신한다.
     * 연결종료 시 quit() 메소드를 통해서 자원을 해지 시킨다.
     ****************************************************************************/
    public class TCPClient extends Thread {
        /**
         * Used as the connect timeout, the socket read timeout and the overall receive deadline,
         * each 10 seconds.
         */
        final private int connection_timeout = 10000;
        private String thread_ip = new String();
        private int thread_port = 0;
        Boolean loop ;
        SocketAddress socketAddress;


        /**
         * Receives each read; at most 1024 bytes are taken per read.
         */
        public byte[] buffer = new byte[1024];
        public byte[] bufferbuilder = new byte[1024];
        /**
         * EncLen is the expected frame length counted from STX, or 0 while unknown. countindex
         * counts the bytes kept since STX, and the two flags record whether STX and ETX have been
         * seen in the current frame.
         */
        public int EncLen = 0;
        public int countindex = 0;
        public int STX_flag = 0;
        public int ETX_flag = 0;
        public int MAX_Counter = 0;

        /**
         * Only stores the address; the connection itself is made in run on this thread.
         */
        public TCPClient(String ip , int port) throws RuntimeException {
            this.thread_ip = ip;
            this.thread_port = port;
            socketAddress = new InetSocketAddress(thread_ip , thread_port);
        }

        /**
         * Connects, asks ServiceHandler to send the prepared request, then reads until one of four
         * things happens: the 10-second deadline, end of stream, a read error, or quit clearing
         * loop. Each complete frame is posted to the main thread for recvToSocket.
         */
        @Override
        public void run() {
            Message m ;
            int read = 0;
            long finTime ;
            try {
                socket = new Socket();
                socket.setSoTimeout(  connection_timeout );
                socket.setSoLinger(true, 10000);
                socket.connect(socketAddress, connection_timeout);
                networkReader = new BufferedInputStream(new DataInputStream(socket.getInputStream()));
                networkWriter = new BufferedOutputStream(new DataOutputStream(socket.getOutputStream()));
                inputStream = socket.getInputStream();

                // The write is requested only after both streams exist, which is why sending
                // starts here rather than in ApprovalProc.
                m = mServiceHandler.obtainMessage();
                m.what = ApprMain.MSG_NETWORK_WRITE;
                mServiceHandler.sendMessage(m);

                loop = true;
                if(SHOW_DEBUG)AppLog.LogWrite("CONNECT SUCCESS [" + thread_ip + "] [" + thread_port + "]");
            } catch(Exception e) {
                if(SHOW_DEBUG) AppLog.LogWrite("소켓을 생성하지 못했습니다.");
                if(SHOW_DEBUG) AppLog.LogWrite(e.getMessage());
                // On failure the read loop is skipped and the main thread is told. The result
                // fields are set to rtnERRCode_9998 from this thread.
                loop = false;
                m = mMainHandler.obtainMessage();
                m.what = ApprMain.MSG_ERROR_SOCKET_CREATE;
                m.obj = "소켓을 생성하지 못했습니다.";
                mMainHandler.sendMessage(m);

                GetAuthno = new String();
                GetLEDCode = DefindHeader.rtnERRCode_9998;
                GetAmountNum  = "";
                GetTaxNum = "";
                GetCreditMbrCode = "";
                GetIssuerCode = "";
                GetIssuerName = "";
                GetPurchaseCode  = "";
                GetPurchaseName = "";
                GetServerMsg1 = DefindHeader.rtnERRMsg_9998;

                flagOfSUCCESS = MSG_STATE_NG;
            }


            // The deadline is fixed once, after connecting, and is not extended when data arrives,
            // so the whole reply must arrive within 10 seconds.
            finTime = System.currentTimeMillis() + connection_timeout;
            ByteArrayOutputStream baos;
            baos = new ByteArrayOutputStream(500);
            read = 0;
            while (loop) {
                try {
                    if( System.currentTimeMillis() >= finTime) {
                        if(SHOW_DEBUG) AppLog.LogWrite("RECV TIMEOUT []");
                        loop = false;
                        m = mServiceHandler.obtainMessage();
                        m.what = ApprMain.MSG_SERVER_TIMEOUT;
                        mServiceHandler.sendMessage(m);
                        break;
                    }

                    // available() caps the read. With nothing buffered it reads 0 bytes and the
                    // loop polls again rather than blocking.
                    read = inputStream.read(buffer, 0, Math.min(inputStream.available(), buffer.length));
                    if(read > 0) {
                        MAX_Counter = 0;

                        // Walks the chunk one byte at a time, keeping bytes from STX onward. The
                        // frame length is set by whichever of the two rules below fires first.
                        while (MAX_Counter < read){
                            if(buffer[MAX_Counter] == EncMSRManager.STX){STX_flag = 1; }
                            if(buffer[MAX_Counter] == EncMSRManager.ETX){ETX_flag = 1; }

                            if(STX_flag == 1){
                                baos.write(buffer,MAX_Counter,1);
                                countindex ++;
                            }

                            // ETX rule: the expected length becomes the count through ETX plus
                            // one, so one more byte after ETX is collected. For example, if ETX is
                            // the 50th kept byte, EncLen is 51 and the frame completes on the next
                            // byte.
                            if(ETX_flag == 1 && EncLen == 0){
                                EncLen = countindex + 1;
                                if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV Read ETX flag ="+EncLen+" countindex ="+countindex);
                            }

                            // Length rule: once more than 7 bytes are kept and byte 1 equals 73,
                            // bytes 3..6 are read as four decimal digits, so "0123" gives 123.
                            // Non-digits throw NumberFormatException, which ends the loop.
                            if(countindex > 7 && EncLen == 0){
                                bufferbuilder = baos.toByteArray();
                                if(bufferbuilder[1] == 73){
                                    EncLen = Integer.parseInt( String.format("%c%c%c%c", bufferbuilder[3], bufferbuilder[4], bufferbuilder[5], bufferbuilder[6]) );
                                    if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV len ="+EncLen);
                                }
                            }
                            // A complete frame is posted to the main thread and the collector is
                            // reset. The break leaves the rest of this chunk unscanned.
                            if(countindex == EncLen && STX_flag == 1 ){
                                bufferbuilder = baos.toByteArray();
                                if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV recvToSocket Start ");
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            recvToSocket(bufferbuilder);
                                        } catch (RuntimeException e) {
                                            if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV parse ERR [" + e.toString() + "]");
                                            Message em = mMainHandler.obtainMessage();
                                            em.what = MSG_ERROR;
                                            mMainHandler.sendMessage(em);
                                        }
                                    }
                                });
                                baos.reset();
                                EncLen  =   0;
                                STX_flag = 0;
                                ETX_flag = 0;
                                countindex = 0;
                                break;
                            }
                            MAX_Counter = MAX_Counter + 1;
                        }
                    } else if (read == -1){
                        loop = false;
                        if(SHOW_DEBUG) AppLog.LogWrite("DATA RECV NO More");
                        break;
                    } else {
                        continue;
                    }

                } catch (SocketTimeoutException e) {
                    // A read timeout goes to ServiceHandler as MSG_SERVER_TIMEOUT, which may start
                    // a net cancel. InterruptedIOException is its superclass, so only other
                    // interrupted reads reach the next catch.
                    if(SHOW_DEBUG) AppLog.LogWrite("RECV TIMEOUT [" + e.toString() + "]");
                    loop = false;
                    m = mServiceHandler.obtainMessage();
                    m.what = ApprMain.MSG_SERVER_TIMEOUT;
                    mServiceHandler.sendMessage(m);
                    break;
                } catch (InterruptedIOException e) {
                    if(SHOW_DEBUG) AppLog.LogWrite("RECV ERR [" + e.toString() + "]");
                    loop = false;
                } catch (NumberFormatException e) {
                    loop = false;
                    if(SHOW_DEBUG) AppLog.LogWrite("RECV LEN ERR BREAK " + e.toString());
                    break;
                } catch (IOException e) {
                    loop = false;
                    if(SHOW_DEBUG) AppLog.LogWrite("RECV ERR BREAK " + e.toString());
                    break;
                }
            }
            if(SHOW_DEBUG) AppLog.LogWrite("DATA LOOP END");
        }//end of run()

        /**
         * 클라이언트 접속 종료 시 자원을 해지하기 위해서 사용한다.
         **/
        public void quit() {
            Message msg;
            // Clearing loop stops the read loop at its next check, and after the socket is closed
            // further reads throw. The MSG_CLIENT_STOP sent to the main thread triggers no action
            // there.
            loop = false;
            if(SHOW_DEBUG) AppLog.LogWrite("Network quit Method Called");

            try {
                if(socket != null) {

                    socket.close();
                    socket = null;

                    msg = mMainHandler.obtainMessage();
                    msg.what = MSG_CLIENT_STOP;
                    msg.obj = "접속을 중단합니다.";
                    mMainHandler.sendMessage(msg);
                }
            } catch(IOException e) {
                if(SHOW_DEBUG) AppLog.LogWrite("3에러 발생" + e.toString());
            }
        }
    }

    /**
     * A 22-second watchdog started by showProgress(true). On expiry it hides the spinner,
     * re-enables cancel and records rtnERRCode_9997 as the failure. Nothing here finishes the
     * activity, so the user leaves with the button.
     */
    public class ResponseWaitCount extends CountDownTimer {
        public ResponseWaitCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            showProgress(false);
            isPossibleCancel = true;
            tv_EventState.setText("[거래 실패] 대기시간 초과\n확인 버튼 누른 후 \n다시 시도해 주세요");
            flagOfSUCCESS = MSG_STATE_NG;
            GetLEDCode = DefindHeader.rtnERRCode_9997;
            GetServerMsg1 = DefindHeader.rtnERRMsg_9997;
            if(SHOW_DEBUG) AppLog.LogWrite("ResponseWaitCount  onFinish ");

        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

}
