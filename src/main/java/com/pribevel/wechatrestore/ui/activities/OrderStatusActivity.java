/*
 * Shows a pending order's number, item name and price, then polls the server for its payment state
 * on a background thread until the state is success or closed. Polling and the animated loading
 * tip both run only while shouldLoading is true. onStop and onDestroy clear it, and onResume sets
 * it back. Background results reach the views through postUIMessage and are applied in
 * processUIMessage on the UI thread. On a final state it refreshes the cached VIP info and
 * finishes the activity one second later.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.OrderStatusData;
import com.pribevel.wechatrestore.http.response.PayEnum;
import com.pribevel.wechatrestore.http.response.PayStateEnum;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.TextUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;
import com.pribevel.wechatrestore.utils.ToastUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderStatusActivity extends BaseActivity implements View.OnClickListener {
    TextView tvOrderNo;
    TextView tvOrderContent;
    TextView tvOrderAmount;
    TextView tvOrderStatus;
    TextView tvLoadingTip;
    Button btnClose;

    /**
     * The two codes tell processUIMessage whether arg1 holds a pay state number or obj holds an
     * error text.
     */
    private static final int MSG_UPDATE_ORDER_STATUS = 767;
    private static final int MSG_GET_ORDER_STATUS_ERROR = 232;
    public static final String ARG_PAY_ORDER = "ARG_PAY_ORDER";
    public static final String ARG_VIP_TYPE_NAME = "ARG_VIP_TYPE_NAME";
    public static final String ARG_VIP_TYPE_PRICE = "ARG_VIP_TYPE_PRICE";

    private String viptypename;
    private float viptypeprice;
    public String payOrder;

    /**
     * Read by the polling thread and the UI tip loop, and written by lifecycle callbacks; being
     * atomic, a write on one thread is seen by the others.
     */
    private AtomicBoolean shouldLoading = new AtomicBoolean(true);
    /**
     * Counts tip redraws; only its value modulo 4 is used, to pick the number of dots.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order_status;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("订单状态").setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        Intent intent = getIntent();
        if (intent != null) {
            viptypename = intent.getStringExtra(ARG_VIP_TYPE_NAME);
            // A missing price extra falls back to 0, which displays as "￥0.0".
            viptypeprice = intent.getFloatExtra(ARG_VIP_TYPE_PRICE, 0);
            payOrder = intent.getStringExtra(ARG_PAY_ORDER);
        }
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvOrderContent = findViewById(R.id.tv_order_content);
        tvOrderAmount = findViewById(R.id.tv_order_amount);
        tvOrderStatus = findViewById(R.id.tv_order_status);
        tvLoadingTip = findViewById(R.id.tv_loading_tip);
        btnClose = findViewById(R.id.btn_close);
        tvOrderNo.setText(payOrder);
        tvOrderContent.setText(viptypename);
        // Float concatenation prints one decimal at least, so a price of 30 shows as "￥30.0".
        tvOrderAmount.setText("￥" + viptypeprice);
        tvOrderStatus.setText("支付中");
        btnClose.setOnClickListener(this);
        // Polling starts first, then the 500 ms tip loop; both stop on the same flag.
        getOrderStatus();
        updateTip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldLoading.set(false);
    }

    @Override
    public void processUIMessage(Message msg) {
        super.processUIMessage(msg);
        switch (msg.what) {
            case MSG_UPDATE_ORDER_STATUS:
                // arg1 carries the raw pay state number posted by getOrderStatus.
                int paystate = msg.arg1;
                tvOrderStatus.setText(getPayStateDesc(paystate));
                break;
            case MSG_GET_ORDER_STATUS_ERROR:
                // String.valueOf turns a null server message into the text "null" instead of
                // throwing.
                ToastUtil.showToast(String.valueOf(msg.obj));
                break;
        }
    }


    private void updateTip() {
        // Dots cycle with the count: counts 0, 1, 2, 3 and 4 give "", ".", "..", "..." and ""
        // again, so one cycle lasts two seconds.
        int count = loadingCount.getAndIncrement();
        String repeat = TextUtil.repeat(".", count % 4);
        tvLoadingTip.setText("正在读取支付信息，请耐心等候" + repeat);
        // The loop reschedules itself every 500 ms on uiHandler; the first tick after
        // shouldLoading clears hides the tip instead of rescheduling.
        if (shouldLoading.get()) {
            uiHandler.postDelayed(() -> updateTip(), 500);
        } else {
            tvLoadingTip.setVisibility(View.GONE);
        }
    }

    private void getOrderStatus() {
        // Each attempt runs as a task on ThreadUtil.runOnMulti; a retry sleeps one second on that
        // thread and then calls getOrderStatus, which submits a fresh task.
        ThreadUtil.runOnMulti(() -> {
            // The payment channel passed here is fixed to PayEnum.ALIPAY.
            DataResponse<OrderStatusData> responseBean = HttpManager.orderStatus(payOrder, PayEnum.ALIPAY);
            if (responseBean.isOk()) {
                OrderStatusData data = responseBean.getData();
                // Success and close are treated as final. Clearing shouldLoading first ends the
                // tip loop and blocks any further retry.
                if (data.getPaystate() == PayStateEnum.PAY_STATE_SUCCESS.getPayStateNo()
                        || data.getPaystate() == PayStateEnum.PAY_STATE_CLOSE.getPayStateNo()) {
                    shouldLoading.set(false);
                    // A failed VIP fetch leaves the cache unwritten, but the final status is still
                    // posted and the screen still closes.
                    DataResponse<VipInfoData> vipResponse = HttpManager.getvipInfo();
                    if (vipResponse.isOk()) {
                        CacheUtil.setVipInfo(vipResponse.getData());
                    }
                    postUIMessage(MSG_UPDATE_ORDER_STATUS, data.getPaystate(), 0, null);
                    // The one second delay lets the final status text show before finish.
                    uiHandler.postDelayed(() -> closeActivity(), 1000);
                } else {
                    // A non-final state is shown at once and checked again after one second while
                    // loading is allowed.
                    postUIMessage(MSG_UPDATE_ORDER_STATUS, data.getPaystate(), 0, null);
                    if (shouldLoading.get()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getOrderStatus();
                    }
                }
            } else {
                // A failed request is retried silently while loading is allowed. Once loading has
                // stopped, its message is shown as a toast instead.
                if (shouldLoading.get()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getOrderStatus();
                } else {
                    postUIMessage(MSG_GET_ORDER_STATUS_ERROR, 0, 0, responseBean.getMessage());
                }
            }
        });
    }

    private void closeActivity() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the flag is set here; a poll chain or tip loop that has already ended is not
        // restarted.
        shouldLoading.set(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        shouldLoading.set(false);
    }

    private String getPayStateDesc(int paystate) {
        // A state number with no matching enum entry shows as an empty status.
        PayStateEnum payStateEnum = PayStateEnum.valueOfStateNo(paystate);
        if (payStateEnum == null) return "";
        return payStateEnum.getPayStateDesc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
        }
    }
}
