/*
 * Resolves an invite code from a shared link. If the link's query has a "code" parameter, that
 * value is sent to the MOBILE_SCAN endpoint. The JSON reply becomes a Message for the handler:
 * what 0 carries the data map, and what -1 means failure. The internal handler passes either
 * invite_code or "" to the listener. A link without a code is loaded into the WebView instead.
 * Each page that finishes at a new URL is fed back into getLongUrlFormShort. shortUrl and
 * onUrlChangedLister are the state shared between that call and the WebView callback.
 */
package com.by.yuquan.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.by.yuquan.app.R;
import com.by.yuquan.base.HttpUitl;
import com.by.yuquan.base.JsonUtils;
import com.by.yuquan.base.Url;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 解析各种分享链接里的邀请码
 *
 * **/
public class InvitecodeView extends LinearLayout{
    /**
     * The URL last passed to getLongUrlFormShort. onPageFinished compares against it, so a page
     * finishing at the same URL is not parsed and loaded again.
     */
    private String shortUrl;
    private WebView webView;
    /**
     * Receives result messages: what 0 with the data map, or what -1 on any failure. Only the
     * handler built by initHandler turns these into listener calls.
     */
    private Handler handler;
    private OnUrlChangedLister onUrlChangedLister;
    /**
     * Only this constructor builds the internal handler; the other constructors use the handler
     * they are given.
     */
    public InvitecodeView(Context context) {
        super(context);
         LayoutInflater.from(context).inflate(R.layout.invitecodeview_layout,this);
         webView = findViewById(R.id.webView);
         initHandler();
        //初始化webView
         initWebViewSettings();
    }

    public InvitecodeView(Context context, Handler handler) {
        // this(context) builds the internal handler first, and the given handler then replaces it.
        // Results therefore reach the caller's handler, not the listener.
        this(context);
        this.handler = handler;
    }

    public InvitecodeView(Context context, @Nullable AttributeSet attrs, Handler handler) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.invitecodeview_layout,this);
        webView = findViewById(R.id.webView);
        initWebViewSettings();
        this.handler = handler;
    }

    public InvitecodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, Handler handler) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.invitecodeview_layout,this);
        webView = findViewById(R.id.webView);
        initWebViewSettings();
        this.handler = handler;
    }

    //android5.0以后才加入的
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public InvitecodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Handler handler) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater.from(context).inflate(R.layout.invitecodeview_layout,this);
        webView = findViewById(R.id.webView);
        initWebViewSettings();
        this.handler = handler;
    }

    /**
     * Receives the resolved invite code, or "" when the lookup fails.
     */
    public interface OnUrlChangedLister{
        void onChanged(String invitecode);
    }
    /**通过短链接或者口令获取长链接
     * url：短链接
     * */
    public void getLongUrlFormShort(String url, final OnUrlChangedLister onUrlChangedLister) {
        this.shortUrl = url;
        // Stored so that onPageFinished can call back in with the same listener.
        this.onUrlChangedLister = onUrlChangedLister;

        String http = "";
        try {
            // If decoding throws, http stays "". The parsed Uri then has no code, so the raw url
            // goes to the WebView.
            http = url.contains("?") ? url : URLDecoder.decode(url,"UTF-8");
        } catch (Exception e) {
        }


        Log.i("u","=========================="+http);

        // A link without a raw "?" is parsed decoded, so that a percent-encoded link still exposes
        // its "code" query parameter.
        Uri uri = Uri.parse(http);
        //获取二维码里的加密字符
        String ercode = "";
        try {
            // getQueryParameter throws on an opaque URI such as "mailto:x". The catch leaves
            // ercode as "", which sends the link to the WebView.
            ercode = uri.getQueryParameter("code");
            Log.i("ercode","=========================="+ercode);
        } catch (Exception e) {
        }
        // A non-empty code goes to the server. Otherwise the original url, not the decoded form,
        // is loaded.
        if(!TextUtils.isEmpty(ercode)){
            HashMap<String,String> map = new HashMap<>();
            map.put("code",ercode);
            //掉接口获取邀请码
            HttpUitl.get(Url.getInstance().MOBILE_SCAN, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs these callbacks on a background thread. Posting through the
                    // handler moves the result onto the handler's looper thread.
                    handler.sendEmptyMessage(-1);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try{
                        HashMap map = JsonUtils.stringToJsonObject(response.body().string());
                        // Success only when the reply's "code" field prints as "0". Any other
                        // value, including a missing one ("null"), sends -1.
                        if("0".equals(String.valueOf(map.get("code")))){
                            //解析成功
                            Message message = new Message();
                            message.what = 0;
                            message.obj = map.get("data");
                            handler.sendMessage(message);
                        }else{
                            handler.sendEmptyMessage(-1);
                        }
                    }catch (Exception e){
                        // Covers an unreadable body, a parse error, or a reply that is not a JSON
                        // object.
                        handler.sendEmptyMessage(-1);
                    }
                }
            });
        }else {
            webView.loadUrl(url);
        }
    }



    private void initHandler(){
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        // Expects the reply's data object to be a HashMap.
                        HashMap map= (HashMap) msg.obj;
                        if(map!=null&&onUrlChangedLister!=null){
                            // If invite_code is missing, String.valueOf makes the string "null",
                            // and that is passed on.
                            String invite_code = String.valueOf(map.get("invite_code"));
                            onUrlChangedLister.onChanged(invite_code);
                        }
                        break;
                    case -1:
                        if(onUrlChangedLister!=null){
                            onUrlChangedLister.onChanged("");
                        }
                          break;
                }

                // Returning false lets Handler.handleMessage run as well, and the base
                // implementation does nothing.
                return false;
            }
        });
    }

    private void initWebViewSettings(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every page is requested with this fixed user-agent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.2.1; zh-cn; MB525 Build/3.4.2-117) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //自适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webView.requestFocus();
        //短链接跳到长链接后，再从长链接里取邀请码
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: the short link A redirects and finishes at B. B differs from A, so B is
                // parsed. If B has no code, B is loaded, finishes at B again, and the chain stops.
                if (!url.equals(shortUrl)) {
                    getLongUrlFormShort(url, onUrlChangedLister);
                }
            }
        });
    }
}
