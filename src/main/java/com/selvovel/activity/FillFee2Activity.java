/*
 * Shows a fee-entry screen for one order: it reads a BillingInfo from the launching Intent,
 * pre-fills the order id, driving and waiting durations and fees, and recomputes the fees whenever
 * a duration field changes. The duration watchers normalise their own text and then call calFee or
 * calWaitFee, which write into the fee fields, whose own watchers may clear the result again via
 * UIHandler. On Next, the fees are checked against the base fee and shown in a confirmation
 * dialog. Confirming writes the entered values back into the same BillingInfo and passes it to
 * SettleActivity. getValueFromIntent must run first, because every later step reads billingInfo.
 */
package com.selvovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvovel.BaseActivity;
import com.selvovel.R;
import com.selvovel.model.BillingInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FillFee2Activity extends BaseActivity {

    private Button btnNext;
    private TextView tvOrderID;
    private EditText etDJFee;//代驾收入
    private EditText etWaitFee;//等待收入
    private EditText etHour;//代驾时间计价
    private EditText etMinute;
    private EditText etPotal;//车牌省份
    private EditText etPotalNum;//车牌号
    private EditText etWaitHour;//等待时间
    private EditText etWaitMinute;
    private BillingInfo billingInfo;
    private Date startTime, endTime;
    /**
     * Two-digit year pattern used to turn the start and end Dates back into strings for the
     * settlement screen.
     */
    private SimpleDateFormat datetimeformat = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * What codes for UIHandler; each case in handleMessage edits one field.
     */
    private final int msg_2 = 2;
    private final int msg_3 = 3;
    private final int msg_7 = 7;
    private final int msg_8 = 8;

    /**
     * Moves the cursor to the end of the text; used after a watcher calls setText, which would
     * otherwise leave the cursor elsewhere. Editable text is Spannable, so this applies to
     * EditText contents.
     */
    private void setSelection(CharSequence text) {
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    //建立handler处理ui
    Handler UIHandler = new Handler() {
        // Runs on the looper of the thread that built the activity, since the Handler uses the
        // no-argument constructor. Clearing a fee field is posted here instead of being done
        // inside afterTextChanged, so the change happens after the current edit callback returns.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_2:
                    etDJFee.setText("");
                    break;
                case msg_3:
                    etWaitFee.setText("");
                    break;
                case msg_7:
                    etWaitMinute.setHint("0");
                    break;
                case msg_8:
                    etWaitMinute.setText("59");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fillfee2);
        // init assigns btnNext, so it has to run before addListener attaches the click handler.
        init();
        addListener();
    }

    //初始化
    private void init() {
        // Must come first: the defaults below and both fee calculations read billingInfo.
        getValueFromIntent();
        initTopBar("费用填写", null, null, null);
        btnNext = (Button) findViewById(R.id.btn_activity_fillfee2_next);
        tvOrderID = (TextView) findViewById(R.id.tv_activity_fillfee2_orderid);
        etDJFee = (EditText) findViewById(R.id.et_activity_fillfee2_dj_fee);
        etWaitFee = (EditText) findViewById(R.id.et_activity_fillfee2_wait_fee);
        etHour = (EditText)
                findViewById(R.id.et_activity_fillfee2_hour);
        etPotal = (EditText) findViewById(R.id.et_activity_fillfee2_plate);
        etPotalNum = (EditText) findViewById(R.id.et_activity_fillfee2_plate_nul);
        etMinute = (EditText) findViewById(R.id.et_activity_fillfee2_minute);
        etWaitHour = (EditText) findViewById(R.id.et_activity_fillfee2_wait_hour);
        etWaitMinute = (EditText) findViewById(R.id.et_activity_fillfee2_wait_minute);

        //给定默认值
        tvOrderID.setText(billingInfo.getOrderid());

        // A nonzero yjamount is used as a fixed fee; calFee skips recalculation in that case, so
        // this value stays. When it is zero, getAmount is only a placeholder that calFee at the
        // end of init overwrites.
        if (billingInfo.getYjamount() == 0) {
            etDJFee.setText(billingInfo.getAmount());
        } else {
            etDJFee.setText("" + billingInfo.getYjamount());
        }
        // The wait fee watcher clears any text starting with "0", so a zero wait fee appears only
        // through this hint.
        etWaitFee.setHint("0");

        //获得代驾时长实际数
        String useTime = int2String(billingInfo.getDjTime());
        if (useTime != null) {
            // int2String gives e.g. 3725 -> "1小时2分钟5秒", which becomes "1#2#5秒" and splits to
            // ["1","2","5秒"]; only the hour and minute parts are used here. The hour part wraps at
            // 24 because int2String applies % 24.
            String[] params = useTime.trim().replace("小时", "#").replace("分钟", "#").split("#");
            etHour.setText(params[0].equals("") ? "0" : params[0]);
            etMinute.setText(params[1].equals("") ? "0" : params[1]);
        } else {
            etHour.setText("0");
            etMinute.setText("0");
        }
        //获得等待时长实际数
        String waitTime = int2String(billingInfo.getWaitTime());
        if (useTime != null) {
            // Here seconds are also replaced, so 200 seconds -> "0小时3分钟20秒" -> "0#3#20#", and
            // split drops the trailing empty piece, leaving ["0","3","20"].
            String[] params = waitTime.trim().replace("小时", "#").replace("分钟", "#").replace("秒", "#").split("#");
            etWaitHour.setText(params[0].equals("") ? "0" : params[0].trim());

            int waitMinute = Integer.parseInt(params[1].equals("") ? "0" : params[1].trim());//分钟

            int waitSecond = Integer.parseInt(params[2].trim());//秒钟
            // A partial minute counts as a whole one: 3 min 20 s is shown as 4 minutes, so 3 min 0
            // s stays 3.
            if (waitSecond > 0) {
                etWaitMinute.setText("" + (waitMinute + 1));//如果大于0，则算是等待一分钟
            } else {
                etWaitMinute.setText("" + waitMinute);
            }

        } else {
            etWaitHour.setText("0");
            etWaitMinute.setText("0");

        }
        //监听页面输入框值改变，计算相应的值
        etDJFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears any fee that starts with "0", such as "0" or "05". This also applies when
                // calFee writes a computed amount beginning with "0".
                if (etDJFee.getText().toString().startsWith("0")) {
                    UIHandler.sendEmptyMessage(msg_2);
                }

            }
        });
        etWaitFee.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etWaitFee.getText().toString().trim();
                // Clears a leading zero or a lone minus sign, e.g. after calWaitFee writes "0",
                // leaving the "0" hint visible.
                if (str.startsWith("0") || "-".equals(str)) {
                    UIHandler.sendEmptyMessage(msg_3);
                }

            }
        });

        //输入代驾时长后计算代驾费用
        etHour.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etHour.getText().toString().trim();
                // "05" becomes "5"; that setText fires this watcher again, and "5" then reaches
                // calFee. Only a two-character value is stripped.
                if (str.startsWith("0") && str.length() == 2) {
                    etHour.setText(str.replaceFirst("0", ""));
                    setSelection(etHour.getText());
                } else if ("-".equals(str) || str.equals("")) {//当输入非数据时，复位为0
                    etHour.setText("0");
                    setSelection(etHour.getText());
                } else {
                    calFee();
                }

            }
        });
        //输入代驾时长后计算代驾费用
        etMinute.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etMinute.getText().toString().trim();
                if (str.startsWith("0") && str.length() == 2) {
                    etMinute.setText(str.replaceFirst("0", ""));
                    setSelection(etMinute.getText());
                } else if ("-".equals(str) || str.equals("")) {//当输入非数据时，复位为0
                    etMinute.setText("0");
                    setSelection(etMinute.getText());
                } else {
                    // Values over 59 are replaced by "59"; that setText re-enters the watcher,
                    // which then calls calFee with 59.
                    if (Integer.parseInt(str) > 59) {//只能输入0到59的值
                        etMinute.setText("59");
                    } else {
                        calFee();
                    }
                }

            }
        });
        //输入等待时长后计算等待费用
        etWaitHour.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etWaitHour.getText().toString().trim();
                if (str.startsWith("0") && str.length() == 2) {
                    etWaitHour.setText(str.replaceFirst("0", ""));
                    setSelection(etWaitHour.getText());
                } else if ("-".equals(str) || str.equals("")) {//当输入非数据时，复位为0
                    etWaitHour.setText("0");
                    setSelection(etWaitHour.getText());
                } else {
                    // Same normalisation as the driving hour field, but it recalculates the wait
                    // fee.
                    calWaitFee();
                }

            }
        });
        //输入等待时长后计算等待费用
        etWaitMinute.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = etWaitMinute.getText().toString().trim();
                if (str.startsWith("0") && str.length() == 2) {
                    etWaitMinute.setText(str.replaceFirst("0", ""));
                    setSelection(etWaitMinute.getText());
                } else if ("-".equals(str) || str.equals("")) {//当输入非数据时，复位为0
                    etWaitMinute.setText("0");
                    setSelection(etWaitMinute.getText());
                } else {
                    // Clamped the same way as the driving minute field; the second pass through
                    // the watcher runs calWaitFee.
                    if (Integer.parseInt(str) > 59) {//只能输入0到59的值
                        etWaitMinute.setText("59");

                    } else {
                        calWaitFee();
                    }
                }

            }
        });

        //调用计算费用方法
        calFee();
        // Both calculations run once here so the fee fields reflect the pre-filled durations
        // before the user edits anything.
        calWaitFee();
    }

    //监听
    private void addListener() {
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Rejects an empty fee or exactly "0"; other values go on to the base-fee check.
                if (etDJFee.getText().toString().equals("")
                        || etDJFee.getText().toString().equals("0")) {
                    showToast("金额不能为0");
                } else {
                    String dPrice = etDJFee.getText().toString();

                    // An empty wait fee, which is shown only as the hint, is treated as 0.
                    String tempPrice = etWaitFee.getText().toString();
                    if (tempPrice.equals("") || tempPrice.equals(null)) {
                        tempPrice = "0";
                    }
                    final String wPrice = tempPrice;

                    // getTotalInCome returns 0 if either price is not an integer, e.g. "12.5", so
                    // such input always triggers the base-fee warning unless the base fee is 0 or
                    // less.
                    if (getTotalInCome(dPrice, wPrice) < getBaseFee(false)) {//判断代驾金额是否小于起步价
                        showToast("警告:代驾金额不能小于起步价-" + getBaseFee(false) + "元");
                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(FillFee2Activity.this);
                        builder.setTitle("确认提示");
                        builder.setMessage("您本条订单将收取：\n"
                                + "代驾金额: "
                                + dPrice
                                + "元\n"
                                + "等待金额: "
                                + wPrice
                                + "元\n"
                                + "总计: "
                                + getTotalInCome(dPrice, wPrice)
                                + "元");

                        // Only the positive button copies the edits into billingInfo; the negative
                        // button has no listener and just closes the dialog, so the user can keep
                        // editing.
                        builder.setPositiveButton("前去结算",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(FillFee2Activity.this, SettleActivity.class);//前往结算界面
                                        billingInfo.setWaitTime(getWaitSeconds());//赋予等待时间长度
                                        billingInfo.setWaitSum(wPrice);//赋予等待费用
                                        // Prefixing "0" lets an empty field parse as 0 and leaves
                                        // digits unchanged, e.g. "2" -> "02" -> 2; 2 h 15 min
                                        // gives 2*3600 + 15*60 = 8100 seconds.
                                        billingInfo.setDjTime(Integer.parseInt("0" + etHour.getText().toString().trim()) * 3600
                                                + Integer.parseInt("0" + etMinute.getText().toString().trim()) * 60);//赋予代驾时间长度
                                        billingInfo.setDistance("0");
                                        billingInfo.setDriverSum(dPrice);
                                        // startTime and endTime were parsed in getValueFromIntent
                                        // from millisecond strings; they are sent back in the
                                        // yyMMddHHmmss form.
                                        billingInfo.setStartTime(datetimeformat.format(startTime));
                                        billingInfo.setEndTime(datetimeformat.format(endTime));
                                        billingInfo.setPlate(etPotal.getText().toString());
                                        billingInfo.setPlate_num(etPotalNum.getText().toString());
                                        billingInfo.setPlate(etPotal.getText().toString());
                                        billingInfo.setPlate_num(etPotalNum.getText().toString());
                                        // The same BillingInfo object that arrived in the Intent
                                        // is sent on, now carrying the entered values.
                                        intent.putExtra("BillingInfo", billingInfo);
                                        startActivity(intent);
                                        // Finishing removes this screen from the back stack, so
                                        // Back from settlement does not return here.
                                        finish();
                                    }
                                });
                        builder.setNegativeButton("重填", null);
                        builder.show();
                    }

                }
            }
        });

    }

    //得到编辑框的字符串值
    public String getStrFromEditText(EditText editText) {
        // Maps an empty field to "0" so Integer.parseInt in the fee calculations gets a number
        // when the user clears a field.
        String str = editText.getText().toString().trim();
        if (str.equals("")) {
            str = "0";
        }
        return str;
    }

    //计算代驾费用
    private void calFee() {
        // Recalculates only when no fixed amount (yjamount) was given. The duration is passed in
        // minutes, e.g. 1 h 30 min -> 90, together with the last-hour setting from shared storage,
        // which defaults to 0.
        if (billingInfo.getYjamount() == 0) {
            int hour = Integer.parseInt(getStrFromEditText(etHour));//获得时分
            int minute = Integer.parseInt(getStrFromEditText(etMinute));
            int lastHour = getIntFromShared("sp_int_lasthour", 0);
            etDJFee.setText("" + calDJAmount2(lastHour, hour * 60 + minute));
        }
    }

    //计算等待费用
    private synchronized void calWaitFee() {

        // The wait duration is converted to seconds before the calculation, e.g. 1 h 5 min -> (60
        // + 5) * 60 = 3900.
        int hour = Integer.parseInt(getStrFromEditText(etWaitHour));
        int minute = Integer.parseInt(getStrFromEditText(etWaitMinute));
        int lastHour = getIntFromShared("sp_int_lasthour", 0);
        int waitSecond = (hour * 60 + minute) * 60;
        etWaitFee.setText("" + calWaitAmount(lastHour, waitSecond));
    }

    //接受传值
    private void getValueFromIntent() {
        // Expects the Intent extra "BillingInfo" to hold a BillingInfo whose start and end times
        // are millisecond timestamps stored as strings.
        Serializable s = getIntent().getSerializableExtra("BillingInfo");
        billingInfo = (BillingInfo) s;
        startTime = new Date(Long.parseLong(billingInfo.getStartTime()));
        endTime = new Date(Long.parseLong(billingInfo.getEndTime()));
    }

    //返回键监听事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed with a reminder, so the only way forward is settlement. Other keys
        // return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showToast("请先结算您的订单");
            return true;
        }
        return false;
    }

    //计算总收入，解析失败时返回0
    private int getTotalInCome(String driverPrice, String waitPrice) {
        // If either string fails to parse, the exception is caught before the sum is made, so the
        // result stays 0.
        int item1 = 0;
        int item2 = 0;
        int result = 0;
        try {
            item2 = Integer.parseInt(waitPrice);
            item1 = Integer.parseInt(driverPrice);
            result = item1 + item2;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    private String int2String(int sec) {
        // Hours are reduced modulo 24, so 90000 seconds (25 h) shows as 1 hour.
        int hor = (sec / 3600) % 24;
        int min = (sec / 60) % 60;
        int secd = sec % 60;
        return hor + "小时" + min + "分钟" + secd + "秒";
    }

    //得到等待时间
    private int getWaitSeconds() {
        int result = 0;
        int hour = 0;
        int minute = 0;
        String strHour = etWaitHour.getText().toString().trim();
        String strMinute = etWaitMinute.getText().toString().trim();
        // Empty fields count as zero; 1 h and 30 min give 3600 + 1800 = 5400 seconds.
        if (!"".equals(strHour)) {
            hour = Integer.parseInt(strHour);
        }

        if (!"".equals(strMinute)) {
            minute = Integer.parseInt(strMinute);
        }
        result = hour * 3600 + minute * 60;
        return result;
    }
}
