/*
 * Fills the about layout's version text from Utils.getVersionName through the about_version format
 * string, and wires the privacy entry to start PrivacyPolicyActivity; the toolbar shows the title
 * resource returned by toolbarTitle.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.utils.Utils;

/**
 * App name and version, and the only way to the privacy policy.
 */
public class AboutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTv = (TextView) findViewById(R.id.about_version_tv);
        // The version name is only the format argument of about_version, so the wording around it
        // lives in the string resource.
        versionTv.setText(getString(R.string.about_version, Utils.getVersionName(this)));

        findViewById(R.id.about_privacy_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext is this activity itself (see BaseActivity), so the policy screen opens
                // on top of the about screen.
                startActivity(new Intent(mContext, PrivacyPolicyActivity.class));
            }
        });
    }

    @Override
    public int toolbarTitle() {
        return R.string.about_title;
    }
}
