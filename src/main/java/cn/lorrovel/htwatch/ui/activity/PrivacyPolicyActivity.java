/*
 * Shows the privacy policy from a bundled asset page in a WebView with JavaScript enabled. The
 * Chinese page loads when Utils.is_zh_cn returns true for this context, and the English page loads
 * otherwise.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.utils.Utils;

public class PrivacyPolicyActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        initView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(){
        WebView webview = (WebView)findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        if(Utils.is_zh_cn(this)){
            webview.loadUrl("file:///android_asset/privacy_cn.html");
        }else {
            webview.loadUrl("file:///android_asset/privacy_en.html");
        }
    }

    @Override
    public int toolbarTitle() {
        return R.string.privacy_policy;
    }
}
