/*
 * Shows a list of coupons from the "couponList" web-service call and lets a logged-in user share a
 * coupon link to WeChat or Weibo. The web-service callback turns the reply into row maps keyed by
 * mapTitle, and the adapter shows those maps in the matching viewId views. Tapping a row's receive
 * text stores that row's couponId in selectedCouponId and AppData.couponId, then opens a share
 * dialog at the bottom of the screen; its entries go back through the one shared click listener.
 * When Weibo reports a successful share through onResponse, a "couponReceive" request is sent for
 * AppData.couponId, and its reply reaches the same callback.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.MyApplication;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WSRequest;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.ListViewForScrollView;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends BaseActivity implements IWeiboHandler.Response {
    ListViewForScrollView listView;
    List<Map<String, Object>> arrayList;
    couponAdapter cbAdapter;
    View alertView;
    Dialog dialog;

    WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
    /**
     * Request parameters for the coupon list; the map is reused, so each call overwrites the same
     * "yzm" entry.
     */
    Map<String, String> couponListMap = new HashMap<String, String>();
    String couponListMethod = "couponList";
    //ListView
    String[] mapTitle = new String[]{"price", "date", "comtent", "comtent2"};
    /**
     * Parallel to mapTitle: the key at index n fills the view at index n, so "price" is shown in
     * item_coupon_tv_price and "comtent2" in item_coupon_tv_content2.
     */
    int[] viewId = new int[]{R.id.item_coupon_tv_price, R.id.item_coupon_tv_date, R.id.item_coupon_tv_content1, R.id.item_coupon_tv_content2};

    /**
     * Sends the coupon-receive request after a Weibo share and reports its reply to wsCallBack.
     */
    WSRequest wsRequest = new WSRequest(this);

    //Share
    String title = "快来领优惠券了喵!";
    String description = "快来领优惠券了喵!";
    /**
     * Set when a row is bound or its receive text is tapped, and appended as the docid value of
     * both share URLs.
     */
    String selectedCouponId = "";
    /**
     * Appended to UrlHelp.WEB_SERVICE_IP and followed by "docid=" and the coupon id to form the
     * shared page address.
     */
    String couponUrl = "/coupon/receive_coupon.html?";

    //Onlick
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both the page's share button and the three dialog entries, so
            // the dialog entries depend on ShareDialog having set the dialog field first.
            switch (v.getId()) {
                case R.id.coupon_btn_share:
                    ShareDialog();
                    break;
                case R.id.dialog_share_ll_weixin:
                    // The value 1 is passed straight through as the SendMessageToWX request scene.
                    wxShare(1);
                    dialog.dismiss();
                    break;
                case R.id.dialog_share_ll_weibo:
                    wbShare();
                    dialog.dismiss();
                    break;
                case R.id.dialog_share_btn_cancel:
                    dialog.dismiss();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        init();

        // On recreation, the launch intent may carry a Weibo share result, so it is handed to the
        // SDK to be delivered to onResponse.
        if (savedInstanceState != null) {
            MyApplication.mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
    }

    private void init() {
        Utils.initScreenWidthAndHeight(this);
        initStatusBar(R.color.coupon_color);
        initPublicHead("优惠券");
        initControls();
        // The callback is registered before getWSData sends the first request, so the list reply
        // has a handler.
        wsh.setOnWebServiceCallback(wsCallBack);
        getWSData();
    }

    private void initControls() {
        btn = (Button) findViewById(R.id.coupon_btn_share);
        btn.setOnClickListener(listener);
        ll = (LinearLayout) findViewById(R.id.head_ll);
        // Colours the shared header to match the coupon status bar.
        ll.setBackgroundColor(getResources().getColor(R.color.coupon_color));
        listView = (ListViewForScrollView) findViewById(R.id.coupon_listView);
    }


    private void getWSData() {
        // Adds the "yzm" value to the request map before the list request is sent.
        couponListMap.put("yzm", "YOUR_YZM_KEY");
        wsh.RequestWebService(couponListMethod, couponListMap, true, "正在加载...");
    }

    private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

        @Override
        public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(Json);
                // Replies are routed by method name. For the list, a top-level "code" is treated
                // as an error and its "content" is toasted. Otherwise the list is parsed only when
                // status.code is "0", and other codes are ignored. A reply that is not JSON, or
                // that has no "status", ends in the catch below with the screen unchanged.
                if (couponListMethod.equals(Method)) {
                    if (jsonObj.has("code")) {
                        Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
                    } else if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
                        parseCouponList(jsonObj);
                    }
                } else if ("couponReceive".equals(Method)) {
                    JSONObject status = jsonObj.getJSONObject("status");
                    String code = Utils.getJsonString(status, "code");
                    String content = Utils.getJsonString(status, "content");
                    if ("0".equals(code)) {
                        Toast.makeText(getApplicationContext(), "优惠券已发放到您的账户中,请查收!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds arrayList and the adapter from scratch on every call. Server fields are renamed
     * into row keys: expireDate becomes "date", description becomes "comtent" and title becomes
     * "comtent2". couponId is kept in the map for the click handler but is not shown.
     */
    private void parseCouponList(JSONObject jsonObj) throws JSONException {
        arrayList = new ArrayList<>();
        JSONArray commodityArr = jsonObj.getJSONArray("list_coupon");
        HashMap<String, Object> tempHashMap;
        JSONObject couponObj;
        for (int i = 0; i < commodityArr.length(); i++) {
            tempHashMap = new HashMap<>();
            couponObj = commodityArr.optJSONObject(i);
            tempHashMap.put("couponId", Utils.getJsonString(couponObj, "couponId"));
            tempHashMap.put(mapTitle[0], Utils.getJsonString(couponObj, "price"));
            tempHashMap.put(mapTitle[1], Utils.getJsonString(couponObj, "expireDate"));
            tempHashMap.put(mapTitle[2], Utils.getJsonString(couponObj, "description"));
            tempHashMap.put(mapTitle[3], Utils.getJsonString(couponObj, "title"));
            arrayList.add(tempHashMap);
        }
        // A new adapter is set each time, so a second reply replaces the rows instead of adding to
        // them.
        cbAdapter = new couponAdapter(R.layout.item_coupon, viewId, mapTitle, arrayList, this);
        listView.setAdapter(cbAdapter);
    }


    private class couponAdapter extends CustomExpandableBaseAdapter {

        public couponAdapter(int itemLayoutId, int[] viewId, String[] mapTitle, List<Map<String, Object>> list, Activity context) {
            super(itemLayoutId, viewId, mapTitle, list, context);
        }

        @Override
        public void convert(View v, final int position) {
            // Sets up the receive text only for positions whose rowViews entry is still null.
            // Because selectedCouponId is also assigned here, it holds the id of the last row set
            // up this way until a tap overwrites it.
            if (rowViews.get(position) == null) {
                selectedCouponId = arrayList.get(position).get("couponId").toString();
                tv = (TextView) v.findViewById(R.id.item_coupon_tv_receive);
                tv.setVisibility(View.VISIBLE);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is captured as final, so each row's listener reads its own
                        // couponId. It is also copied to AppData.couponId because onResponse reads
                        // it later, after the Weibo round trip.
                        selectedCouponId = arrayList.get(position).get("couponId").toString();
                        AppData.couponId = selectedCouponId;
                        ShareDialog();
                    }
                });
            }
        }
    }

    private void ShareDialog() {
        // A user who is not logged in is sent to login and no dialog is shown.
        if (!UserInfoHelp.isLogin) {
            goLogin();
        } else {
            alertView = getLayoutInflater().inflate(R.layout.view_dialog_share, null);
            // Each call creates a new dialog and replaces the field that the click listener
            // dismisses.
            dialog = new Dialog(this, R.style.dialog_share);
            dialog.setContentView(alertView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The dialog is full width and wraps its content height, and sits at the bottom of the
            // window.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            // The btn and ll fields are reused here to wire the dialog's cancel, WeChat and Weibo
            // entries to the shared listener.
            btn = (Button) alertView.findViewById(R.id.dialog_share_btn_cancel);
            btn.setOnClickListener(listener);
            ll = (LinearLayout) alertView.findViewById(R.id.dialog_share_ll_weixin);
            ll.setOnClickListener(listener);
            ll = (LinearLayout) alertView.findViewById(R.id.dialog_share_ll_weibo);
            ll.setOnClickListener(listener);
        }


    }

    private void wbShare() {

        // Builds a Weibo message with a webpage object and a text object, and stamps the request
        // with the current time in milliseconds as its transaction id.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
        weiboMessage.mediaObject = getWebpageObj();//网页分享

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());

        // 3. 添加文本内容
        weiboMessage.textObject = getTextObj();
        // 5. 初始化从第三方到微博的消息请求
        request.multiMessage = weiboMessage;


        //微博的appKey
        String appKey = "YOUR_WEIBO_APP_KEY";

        // 授权验证组件AuthInfo
        AuthInfo authInfo = new AuthInfo(this, appKey, "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write," +
                        "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
                        "follow_app_official_microblog," + "invitation_write");

        // 读取上一次授权成功后保存的accessToken
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());

        // If no token has been stored yet, an empty string is passed, and the SDK's authorization
        // flow through authInfo applies.
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        // 发送分享请求，授权成功后保存新的accessToken
        MyApplication.mWeiboShareAPI.sendRequest(this, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                // A newly authorized token is saved so later shares can reuse it through
                // AccessTokenKeeper.readAccessToken.
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
                Toast.makeText(getApplicationContext(), "onAuthorizeComplete token = " + newToken.getToken(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancel() {
            }
        });
    }


    private TextObject getTextObj() {
        // Shares the same description text as the webpage object.
        TextObject textObject = new TextObject();
        textObject.text = description;
        return textObject;
    }

    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // A new GUID is generated for each share.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = description;
        // 设置 Bitmap 类型的图片到网页对象里
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.applogo);
        mediaObject.setThumbImage(bitmap);
        // For a selectedCouponId of "12", this gives WEB_SERVICE_IP +
        // "/coupon/receive_coupon.html?docid=12".
        mediaObject.actionUrl = UrlHelp.WEB_SERVICE_IP + couponUrl + "docid=" + selectedCouponId;
        mediaObject.defaultText = "Webpage 默认文案";
        return mediaObject;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns the share result as a new intent to this activity; the SDK turns it into
        // an onResponse call.
        MyApplication.mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only ERR_OK requests the coupon for AppData.couponId. Cancel and failure do nothing.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                wsRequest.receiveCoupon(AppData.couponId, wsCallBack);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                break;
        }
    }

    private void wxShare(int type) {
        // If WeChat is not installed, a toast is shown and nothing is sent.
        if (!MyApplication.msgApi.isWXAppInstalled()) {
            Toast.makeText(
                    this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            // Uses the same address format as the Weibo webpage object, so both shares point to
            // the same coupon page.
            webpage.webpageUrl = UrlHelp.WEB_SERVICE_IP + couponUrl + "docid=" + selectedCouponId;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.applogo);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // The type argument becomes the WeChat scene unchanged.
            req.scene = type;
            MyApplication.msgApi.sendReq(req);
        }
    }
}
