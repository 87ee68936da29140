/*
 * Lets the user pick a product from a server list, enter a contact, and pay for it with Alipay or
 * WeChat Pay. onResume loads products and recovery history on worker threads through
 * ThreadUtil.runOnMulti. Those results come back as messages handled in processUIMessage on the UI
 * thread, which is where widgets are updated. A pay click fetches an order from HttpManager.pay,
 * then either runs the Alipay PayTask on the worker or hands a PayReq to the WeChat SDK. A
 * successful or unresolved Alipay result opens the order status screen and finishes this activity,
 * and a CloseBuyVipActivityMsg on the EventBus also finishes it.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pribevel.wechatrestore.login.AutoLoginPermissionUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pribevel.wechatrestore.constants.SysConfigEnum;
import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.ProductTypeEnum;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.PayData;
import com.pribevel.wechatrestore.http.response.PayEnum;
import com.pribevel.wechatrestore.http.response.PayResult;
import com.pribevel.wechatrestore.http.response.ProductData;
import com.pribevel.wechatrestore.http.response.RecoverHistoryData;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.http.response.WxPayAppOrderResult;
import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.ui.adapters.VipListAdapter;
import com.pribevel.wechatrestore.ui.beans.WxPayExtraData;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuyVipActivity extends BaseActivity {

    /**
     * Message codes for postUIMessage; each is dispatched by its own case in processUIMessage, so
     * a new code needs a matching case there.
     */
    private static final int MSG_GET_RECOVERHISTORY_SUCCESS = 555;
    private static final int MSG_LOAD_VIP_COMPLETE = 37;
    private static final int MSG_GO_PAY_STATE_ACTIVITY = 387;
    private static final int MSG_LOCAL_PAY_ERROR = 430;
    private static final int MSG_PAY_FAILED = 710;
    private static final int MSG_PAY_STOP_GET_PAY_INFO = 590;
    private static final int MSG_CLOSE_BUY_VIP_ACTIVITY = 873;
    /**
     * Written from a worker thread in getRecoverHistory and read on the UI thread by updateNotice,
     * which cycles through its entries.
     */
    private List<RecoverHistoryData> historyData = new ArrayList<>();
    /**
     * Grows by one on each notice update and is taken modulo the list size, so it stays usable
     * when the list is replaced with one of a different length.
     */
    private int noticeIndex = 0;

    private EditText etContactPhone;
    private TextView tvbtnPay;

    private RecyclerView rvVipList;
    private VipListAdapter vipListAdapter;
    private TextView tvPrice;
    private TextView tvNotice;
    private ImageView ivAlipayCheckbox;
    private ImageView ivWxPayCheckbox;
    /**
     * Read from the intent in initView; when the extra is missing the activity finishes.
     */
    private int producttypeno = ProductTypeEnum.UNKOWN.getTypeno();
    /**
     * Alipay is the default until a pay-type row is tapped; the worker started by onPayClick reads
     * this field after its network call.
     */
    private PayEnum payEnum = PayEnum.ALIPAY;

    View btn_alipay, btn_wxpay;
    View paySpliter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; without registration onFinishMsgReceived never
        // receives close events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread so finish() runs there, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishMsgReceived(CloseBuyVipActivityMsg data) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buy_vip;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle("订单支付")
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        etContactPhone = findViewById(R.id.etContactPhone);
        tvbtnPay = findViewById(R.id.tvbtnPay);
        rvVipList = findViewById(R.id.rvVipList);
        tvPrice = findViewById(R.id.tvPrice);
        tvNotice = findViewById(R.id.tvNotice);
        ivAlipayCheckbox = findViewById(R.id.ivAlipayCheckbox);
        ivWxPayCheckbox = findViewById(R.id.ivWxPayCheckbox);
        btn_alipay = findViewById(R.id.flAlipay);
        btn_wxpay = findViewById(R.id.flWxPay);
        paySpliter = findViewById(R.id.paySpliter);
        vipListAdapter = new VipListAdapter();
        vipListAdapter.setOnVipSelectChangedListener(new VipListAdapter.OnVipSelectChangedListener() {
            @Override
            public void onVipSelectedChanged(ProductData vipListItemData) {
                // Keeps the price label in step with the row the user picks.
                tvPrice.setText("￥" + vipListItemData.getCurrentprice());
            }

        });
        rvVipList.setLayoutManager(new LinearLayoutManager(this));
        rvVipList.setAdapter(vipListAdapter);
        // The dialog stays up until the product list result is handled under
        // MSG_LOAD_VIP_COMPLETE.
        showPgDialog();
        tvbtnPay.setOnClickListener(v -> onPayClick());
        producttypeno = getIntent().getIntExtra("producttypeno", ProductTypeEnum.UNKOWN.getTypeno());
        // Without a product type there is nothing to load, so the screen closes; finish() only
        // schedules the close, so the lines below still run.
        if (producttypeno == ProductTypeEnum.UNKOWN.getTypeno()) {
            finish();
        }
        findViewById(R.id.vbtnAliPay).setOnClickListener(v -> changePayType(PayEnum.ALIPAY));
        findViewById(R.id.vbtnWxPay).setOnClickListener(v -> changePayType(PayEnum.WEIXINPAY));
        showHidePayButton();
    }

    /**
     * Sets the field read by the pay flow and swaps the two checkbox images so exactly one shows
     * as checked.
     */
    void changePayType(PayEnum payType) {
        payEnum = payType;
        if (payEnum == PayEnum.ALIPAY) {
            ivAlipayCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
            ivWxPayCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_unchecked));
        } else {
            ivWxPayCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
            ivAlipayCheckbox.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkbox_unchecked));
        }
    }

    /**
     * Both rows are hidden first, then each is shown only if allowed, and the splitter appears
     * only when both are visible. For example, with Alipay enabled, a WeChat app id set and both
     * apps installed, wx_visible is false and only the Alipay row shows.
     */
    void showHidePayButton() {
        btn_alipay.setVisibility(View.GONE);
        btn_wxpay.setVisibility(View.GONE);
        boolean alipay_visible, wx_visible;
        boolean noalipay = CacheUtil.getLoginData().getConfigBoolean(SysConfigEnum.DISABLE_ALIPAY);
        boolean noweixin = TextUtils.isEmpty(CacheUtil.getLoginData().getConfig(SysConfigEnum.WX_APPID));
        alipay_visible = !noalipay;
        // WeChat pay needs an app id, and is offered only when Alipay is disabled
        // or WeChat is installed while Alipay is not
        wx_visible = !noweixin && (noalipay || (isWxInstall() && !isAlipayInstall()));
        if (alipay_visible) btn_alipay.setVisibility(View.VISIBLE);
        if (wx_visible) btn_wxpay.setVisibility(View.VISIBLE);
        if (alipay_visible && wx_visible) {
            paySpliter.setVisibility(View.VISIBLE);
        } else {
            paySpliter.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loads repeat on every resume, so coming back from a payment app refreshes the list
        // and the history.
        loadViplist();
        getRecoverHistory();
    }

    public void loadViplist() {
        // Fetches products on a worker thread; on code "1000" it attempts an automatic login and,
        // if that succeeds, fetches once more. The last response, good or bad, is posted back as
        // MSG_LOAD_VIP_COMPLETE.
        ThreadUtil.runOnMulti(() -> {
            DataResponse<List<ProductData>> vipList = HttpManager.getProducts(producttypeno);
            if ("1000".equals(vipList.getCode())) {
                if (AutoLoginPermissionUtils.login().isOk()) { //自动登录
                    vipList = HttpManager.getProducts(producttypeno);
                }
            }
            postUIMessage(MSG_LOAD_VIP_COMPLETE, 0, 0, vipList);
        });

    }

    @Override
    public void processUIMessage(Message msg) {
        super.processUIMessage(msg);
        switch (msg.what) {
            case MSG_LOAD_VIP_COMPLETE:
                // On success the first product is preselected and its price shown; an empty list
                // leaves nothing selected, so onPayClick will ask the user to choose. The loading
                // dialog closes in either case.
                DataResponse<List<ProductData>> vipList = (DataResponse<List<ProductData>>) msg.obj;
                if (vipList.isOk()) {
                    vipListAdapter.setList(vipList.getData());
                    if (vipList.getData().size() > 0) {
                        vipListAdapter.selectItem(0);
                        tvPrice.setText("￥" + vipList.getData().get(0).getCurrentprice());
                    }
                } else {
                    showToast(vipList.getMessage());
                }
                dismissPgDialog();
                break;
            case MSG_GO_PAY_STATE_ACTIVITY:
                // Name, price and order number come from the bundle built in alipay().
                Bundle bundle = msg.getData();
                String name = bundle.getString("name"), payorderno = bundle.getString("payorderno");
                float price = bundle.getFloat("price");
                NavigateUtil.goOrderStatusActivity(WxRApplication.getContext(),
                        name, price, payorderno);
                finish();
                break;
            case MSG_LOCAL_PAY_ERROR:
                String resultMsg = String.valueOf(msg.obj);
                dismissPgDialog();
                showToast(resultMsg);
                break;
            case MSG_GET_RECOVERHISTORY_SUCCESS:
                updateNotice();
                break;
            case MSG_PAY_FAILED:
                showToast(String.valueOf(msg.obj));
                break;
            case MSG_PAY_STOP_GET_PAY_INFO:
                // Posted by onPayStopGetPayInfo from the worker as soon as the order request
                // returns.
                dismissPgDialog();
                break;
            case MSG_CLOSE_BUY_VIP_ACTIVITY:
                Log.d("BuyVipActivity", "processUIMessage: close buy_vip_activity");
                finish();
                break;
        }
    }

    /**
     * Checks the contact field and the selected product on the UI thread, then shows the progress
     * dialog and requests an order on a worker. The dialog is dismissed through a message once the
     * request returns, before any payment app starts; a failed request shows the server message as
     * a toast.
     */
    public void onPayClick() {
        String phone = etContactPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast("请填写联系方式。");
            return;
        }
        ProductData vipType = vipListAdapter.getSelectedItem();
        if (vipType == null) {
            showToast("请您选择其中一项进行支付.");
            return;
        }
        onPayStartGetPayInfo();
        ThreadUtil.runOnMulti(() -> {
            DataResponse<PayData> paydata = HttpManager.pay(
                    vipType.getProductSku(), phone, payEnum, getPaydesc());
            onPayStopGetPayInfo();
            if (!paydata.isOk()) {
                postUIMessage(MSG_PAY_FAILED, 0, 0, paydata.getMessage());
                return;
            }
            // payEnum is read here, after the network call, so a method change made while waiting
            // decides which SDK is used.
            if (payEnum == PayEnum.ALIPAY) {
                alipay(vipType, paydata);
            } else if (payEnum == PayEnum.WEIXINPAY) {
                wxPay(vipType, paydata);
            }
        });
    }

    /**
     * Runs on the worker thread: payV2 blocks until the Alipay flow ends and returns a result map,
     * which PayResult wraps to expose the status.
     */
    private void alipay(ProductData vipType, DataResponse<PayData> paydata) {
        String payorderno = paydata.getData().getPayorderno();
        PayTask alipay = new PayTask(BuyVipActivity.this);
        Map<String, String> result = alipay.payV2(
                paydata.getData().getPayorder(), true);
        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) //支付成功
        {
            // getAndSet(true) lets only the first caller that finds the flag clear post the
            // redirect, so the status screen cannot be opened twice.
            if (!redirecting.getAndSet(true)) {
                Bundle bundle = new Bundle();
                bundle.putString("name", vipType.getName());
                bundle.putFloat("price", vipType.getCurrentprice());
                bundle.putString("payorderno", payorderno);
                postUIMessage(MSG_GO_PAY_STATE_ACTIVITY, bundle);
            }
        } else if (TextUtils.equals(resultStatus, "6001")) { //用户取消
            // Cancel and network errors keep the user on this screen: a toast is shown and VIP
            // info is refreshed.
            onPayError("", "用户取消");
        } else if (TextUtils.equals(resultStatus, "6002")) {//网络连接出错
            onPayError("", "网络错误");
        } else {
            // Any other status is handled like success and also opens the order status screen with
            // the order number.
            if (!redirecting.getAndSet(true)) {
                Bundle bundle = new Bundle();
                bundle.putString("name", vipType.getName());
                bundle.putFloat("price", vipType.getCurrentprice());
                bundle.putString("payorderno", payorderno);
                postUIMessage(MSG_GO_PAY_STATE_ACTIVITY, bundle);
            }
        }
    }

    /**
     * Parses the server's pay order as JSON into the fields of a WeChat PayReq and sends it
     * through an IWXAPI built with the configured app id. extData carries the order number,
     * product name and price as JSON with the request. Only a false return from sendReq is
     * reported here, as a toast.
     */
    private void wxPay(ProductData vipType, DataResponse<PayData> paydata) {
        WxPayAppOrderResult wxPayAppOrderResult = new Gson().fromJson(paydata.getData().getPayorder(), WxPayAppOrderResult.class);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI msgApi = WXAPIFactory.createWXAPI(BuyVipActivity.this, CacheUtil.getLoginData().getConfig(SysConfigEnum.WX_APPID));

        PayReq request = new PayReq();
        request.appId = wxPayAppOrderResult.getAppId();
        request.partnerId = wxPayAppOrderResult.getPartnerId();
        request.prepayId = wxPayAppOrderResult.getPrepayId();
        request.packageValue = wxPayAppOrderResult.getPackageValue();
        request.nonceStr = wxPayAppOrderResult.getNonceStr();
        request.timeStamp = wxPayAppOrderResult.getTimeStamp();
        request.sign = wxPayAppOrderResult.getSign();
        request.extData = new Gson().toJson(new WxPayExtraData(paydata.getData().getPayorderno(),
                vipType.getName(), vipType.getCurrentprice()));
        boolean sendResult = msgApi.sendReq(request);
        if (!sendResult) {
            postUIMessage(MSG_PAY_FAILED, 0, 0, "支付失败");
        }
    }

    public void onPayStartGetPayInfo() {
        // Called on the UI thread before the worker starts; the matching dismiss comes from
        // onPayStopGetPayInfo.
        showPgDialog("", getResources().getString(R.string.tip_getting_order_info));
    }

    public void onPayStopGetPayInfo() {
        // Posts a message instead of dismissing directly because it is called from the worker
        // thread.
        postUIMessage(MSG_PAY_STOP_GET_PAY_INFO);
    }

    /**
     * The toast is posted at once, while a worker waits one second and then fetches and caches VIP
     * info; an interrupt only cuts the wait short.
     */
    public void onPayError(String resultCode, String resultMsg) {
        ThreadUtil.runOnMulti(() -> {
            try {
                Thread.sleep(1000);  //稍后刷新
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getvipInfo();
        });
        postUIMessage(MSG_LOCAL_PAY_ERROR, 0, 0, resultMsg);
    }

    /**
     * Blocks the calling thread on the network; the cache changes only on an ok response, so a
     * failure keeps the old VIP info.
     */
    public void getvipInfo() {
        DataResponse<VipInfoData> responseBean = HttpManager.getvipInfo();
        if (responseBean.isOk()) {
            CacheUtil.setVipInfo(responseBean.getData());
        }
    }

    /**
     * Package-name checks that showHidePayButton uses to decide whether WeChat Pay is offered.
     */
    public boolean isAlipayInstall() {
        return PublicUtil.checkApkExist("com.eg.android.AlipayGphone");
    }

    public boolean isWxInstall() {
        return PublicUtil.checkApkExist("com.tencent.mm");
    }

    /**
     * Builds a short text noting whether Alipay and WeChat are installed, sent with each order
     * request; with only WeChat installed it reads "无 支付宝；有 微信。".
     */
    private String getPaydesc() {
        StringBuffer sb = new StringBuffer();
        if (PublicUtil.checkApkExist("com.eg.android.AlipayGphone")) {
            sb.append("有 支付宝；");
        } else {
            sb.append("无 支付宝；");
        }
        if (PublicUtil.checkApkExist("com.tencent.mm")) {
            sb.append("有 微信。");
        } else {
            sb.append("无 微信。");
        }
        return sb.toString();
    }

    public void getRecoverHistory() {
        // historyData is replaced only when the request succeeds, and each success posts a message
        // that starts an updateNotice cycle.
        ThreadUtil.runOnMulti(() -> {
            DataResponse<List<RecoverHistoryData>> responseBean = HttpManager.getRecoveryHistory();
            if (responseBean.isOk()) {
                historyData = responseBean.getData();
                postUIMessage(MSG_GET_RECOVERHISTORY_SUCCESS);
            }
        });
    }

    /**
     * Shows one history entry and reschedules itself on uiHandler every 5000 ms, moving to the
     * next entry each time; an empty list ends the cycle. With three entries and noticeIndex 7,
     * entry 1 is shown. The age uses the largest whole unit: a 90-minute gap gives days 0 and
     * hours 1, so "1小时前"; anything under a minute shows "1分钟前".
     */
    public void updateNotice() {
        if (historyData.size() == 0) {
            return;
        }
        int i = this.noticeIndex % historyData.size();
        RecoverHistoryData historyData = this.historyData.get(i);
        long diff = System.currentTimeMillis() - historyData.getTime();
        long days = diff / (1000 * 60 * 60 * 24); // 天数
        long hours = diff / (1000 * 60 * 60); // 小时数
        long minutes = diff / (1000 * 60); // 分钟数
        String diffstr;
        if (days > 0) {
            diffstr = days + "天前";
        } else if (hours > 0) {
            diffstr = hours + "小时前";
        } else if (minutes > 0) {
            diffstr = minutes + "分钟前";
        } else {
            diffstr = "1分钟前";
        }
        String msg = historyData.getContactPhone()
                + "  " + historyData.getRecoverDesc() + "  " + diffstr;
        tvNotice.setText(msg);

        noticeIndex++;
        uiHandler.postDelayed(() -> updateNotice(), 5000);
    }

    /**
     * Empty event type; posting one on the default EventBus finishes each registered
     * BuyVipActivity.
     */
    public static class CloseBuyVipActivityMsg {
    }
}
