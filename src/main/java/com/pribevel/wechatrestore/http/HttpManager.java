package com.pribevel.wechatrestore.http;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.OrderStatusData;
import com.pribevel.wechatrestore.http.response.PayData;
import com.pribevel.wechatrestore.http.response.PayEnum;
import com.pribevel.wechatrestore.http.response.ProductData;
import com.pribevel.wechatrestore.http.response.RecoverHistoryData;
import com.pribevel.wechatrestore.http.response.VipInfoData;
import com.pribevel.wechatrestore.ui.LogUtils;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.UserUtil;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking calls to the server; never throws, a failure comes back as a not-ok DataResponse.
 *
 * Protocol: base URL is R.string.server_base_url. POST sends the parameters form-encoded, GET
 * sends them in the query string. The login token goes in the header "token". Every answer is
 * JSON {"code":"0","message":"...","data":...}; code "0" is ok, "1000" means the token is
 * missing, unknown or expired (login again), anything else is an error described by message.
 *   POST api/register      username, password               data: null (existing user is ok)
 *   POST api/login         username, password               data: LoginData
 *   GET  api/products      producttypeno                    data: [ProductData]
 *   POST api/pay           sku, contactphone, paytype, desc data: PayData
 *   GET  api/orderstatus   payorderno, paytype              data: OrderStatusData
 *   GET  api/vipinfo                                        data: VipInfoData
 *   GET  api/recoverhistory                                 data: [RecoverHistoryData]
 * paytype is PayEnum.getPaytype(); for ALIPAY PayData.payorder is the order string for PayTask,
 * for WEIXINPAY the JSON of WxPayAppOrderResult.
 */
public class HttpManager {
    private static final int TIMEOUT = 15000;

    public static DataResponse<Object> register() {
        return request("POST", "api/register", new TypeToken<DataResponse<Object>>() {}.getType(),
                "username", UserUtil.getUsername(), "password", UserUtil.getPassword());
    }

    public static DataResponse<LoginData> login(String username, String password) {
        return request("POST", "api/login", new TypeToken<DataResponse<LoginData>>() {}.getType(),
                "username", username, "password", password);
    }

    public static DataResponse<List<RecoverHistoryData>> getRecoveryHistory() {
        return request("GET", "api/recoverhistory", new TypeToken<DataResponse<List<RecoverHistoryData>>>() {}.getType());
    }

    public static DataResponse<List<ProductData>> getProducts(int producttypeno) {
        return request("GET", "api/products", new TypeToken<DataResponse<List<ProductData>>>() {}.getType(),
                "producttypeno", String.valueOf(producttypeno));
    }

    public static DataResponse<PayData> pay(String sku, String phone, PayEnum payEnum, String desc) {
        return request("POST", "api/pay", new TypeToken<DataResponse<PayData>>() {}.getType(),
                "sku", sku, "contactphone", phone, "paytype", String.valueOf(payEnum.getPaytype()), "desc", desc);
    }

    public static DataResponse<OrderStatusData> orderStatus(String payorderno, PayEnum payEnum) {
        return request("GET", "api/orderstatus", new TypeToken<DataResponse<OrderStatusData>>() {}.getType(),
                "payorderno", payorderno, "paytype", String.valueOf(payEnum.getPaytype()));
    }

    public static DataResponse<VipInfoData> getvipInfo() {
        return request("GET", "api/vipinfo", new TypeToken<DataResponse<VipInfoData>>() {}.getType());
    }

    private static <T> DataResponse<T> request(String method, String path, Type type, String... params) {
        HttpURLConnection conn = null;
        try {
            String baseUrl = WxRApplication.getContext().getString(R.string.server_base_url);
            String form = encode(params);
            boolean isPost = "POST".equals(method);
            String url = baseUrl + path + (isPost || form.isEmpty() ? "" : "?" + form);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            String token = CacheUtil.getToken();
            if (!TextUtils.isEmpty(token)) {
                conn.setRequestProperty("token", token);
            }
            if (isPost) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes("UTF-8"));
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new DataResponse<>("-1", "服务器错误：" + status);
            }
            String json;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                json = bos.toString("UTF-8");
            }
            DataResponse<T> res = GsonUtil.fromJson(json, type);
            if (res == null) {
                return new DataResponse<>("-1", "服务器无响应");
            }
            return res;
        } catch (Exception e) {
            LogUtils.d("http " + path + " failed: " + e);
            return new DataResponse<>("-1", "网络连接失败，请检查网络后重试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String encode(String... params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }
}
