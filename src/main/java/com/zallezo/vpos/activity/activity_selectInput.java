/*
 * Numeric keypad screen that either collects up to 13 digits as an ID number or defers to a card
 * reader; both ways it returns to its caller with result code 1. Digit keys and backspace edit the
 * Insert_Pin buffer through sb_append and sb_delete, which redraw a masked copy in inputUserPin.
 * The OK key adds the digits to the launch intent as byIdno and returns all of its extras, while
 * the reader button returns the launch extras unchanged.
 */
package com.zallezo.vpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zallezo.vpos.R;

public class activity_selectInput extends AppCompatActivity implements View.OnClickListener{

    private TextView inputUserPin;
    /**
     * Holds the digits typed so far; the display never shows this buffer directly, only its masked
     * form.
     */
    private StringBuffer Insert_Pin = new StringBuffer();
    private Intent intent;
    private Intent ApprIntent;
    /**
     * Maximum digit count. A key is accepted while the length is below 13, so a 14th digit is
     * ignored.
     */
    private int pin_len = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_input);
        inputUserPin = findViewById(R.id.textView_Pinnumber);
        findViewById(R.id.button_Reader).setOnClickListener(this);
        findViewById(R.id.t9_key_0).setOnClickListener(this);
        findViewById(R.id.t9_key_1).setOnClickListener(this);
        findViewById(R.id.t9_key_2).setOnClickListener(this);
        findViewById(R.id.t9_key_3).setOnClickListener(this);
        findViewById(R.id.t9_key_4).setOnClickListener(this);
        findViewById(R.id.t9_key_5).setOnClickListener(this);
        findViewById(R.id.t9_key_6).setOnClickListener(this);
        findViewById(R.id.t9_key_7).setOnClickListener(this);
        findViewById(R.id.t9_key_8).setOnClickListener(this);
        findViewById(R.id.t9_key_9).setOnClickListener(this);
        findViewById(R.id.t9_key_ok).setOnClickListener(this);
        findViewById(R.id.t9_key_backspace).setOnClickListener(this);

        intent= getIntent();
        // Empty result intent; both exit paths copy the launch intent's extras into it.
        ApprIntent = new Intent();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.button_Reader:
                // Returns result 1 without adding byIdno, so the caller gets back only the extras
                // it sent.
                ApprIntent.putExtras(intent);
                setResult(1, ApprIntent);
                finish();
                break;
            case R.id.t9_key_1:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("1");
                }
                break;
            case R.id.t9_key_2:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("2");
                }
                break;
            case R.id.t9_key_3:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("3");
                }
                break;
            case R.id.t9_key_4:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("4");
                }
                break;
            case R.id.t9_key_5:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("5");
                }
                break;
            case R.id.t9_key_6:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("6");
                }
                break;
            case R.id.t9_key_7:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("7");
                }
                break;
            case R.id.t9_key_8:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("8");
                }
                break;
            case R.id.t9_key_9:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("9");
                }
                break;
            case R.id.t9_key_backspace:
                // This length check is sb_delete's precondition; deleting from an empty buffer
                // would throw.
                if (Insert_Pin.length()!=0) {
                    sb_delete();
                }
                break;
            case R.id.t9_key_0:
                if (Insert_Pin.length()<pin_len) {
                    sb_append("0");
                }
                break;
            case R.id.t9_key_ok:
                // The launch intent itself is changed before its extras are copied. An empty entry
                // sends byIdno as an empty string.
                intent.putExtra("byIdno", Insert_Pin.toString());
                ApprIntent.putExtras(intent);
                setResult(1, ApprIntent);
                finish();
                break;
        }
    }

    // masks every digit but the one just typed
    public void sb_append(String a){
        // For example, after typing 1, 2, 3 the display reads "**3": one star for each earlier
        // digit, then the new digit.
        Insert_Pin.append(a);
        int sb_len = Insert_Pin.length();
        StringBuilder sb = new StringBuilder();
        for(int i =1;i<sb_len;i++){
            sb.append("*");
        }
        sb.append(a);
        inputUserPin.setText(sb);
    }

    public void sb_delete(){
        // Precondition: the buffer is not empty. After the last digit is removed every remaining
        // digit shows as a star, so 123 becomes "**".
        int sb_len = Insert_Pin.length()-1;
        Insert_Pin.deleteCharAt(sb_len);
        StringBuilder sb = new StringBuilder();
        for(int i =0;i<sb_len;i++){
            sb.append("*");
        }
        inputUserPin.setText(sb);
    }
}
