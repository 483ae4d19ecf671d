/*
 * Builds, once in onCreate, a list of the packages that have a launcher activity, minus those
 * AppNotice.ignoreApp excludes, sorted by display name. Each row shows the app's icon and label
 * and a switch. The switch reads AppNoticeDao.isOpen whenever the row is bound, and when toggled
 * it creates or deletes the package's row, which CaptureNotificationService checks before
 * forwarding a notification. Apps installed while the screen is open only appear after it is
 * reopened.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.AppNotice;
import cn.lorrovel.htwatch.db.dao.AppNoticeDao;
import cn.lorrovel.htwatch.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The installed launcher apps that NoticeConfigActivity does not switch itself (AppNotice.ignoreApp).
 * A switched-on app has an AppNoticeDao row, a switched-off app has none.
 */
public class OtherAppListActivity extends ToolbarActivity {

    /**
     * Kept so the adapter can load each row's icon and label.
     */
    private PackageManager mPackageManager;
    /**
     * One ResolveInfo per package, in display-name order; adapter positions index this list
     * directly.
     */
    private List<ResolveInfo> mApps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_app_list);
        initView();
    }

    @Override
    public int toolbarTitle() {
        return R.string.other_app_title;
    }

    private void initView() {
        mPackageManager = getPackageManager();
        // Passed to ignoreApp, so the set of excluded packages depends on this flag.
        boolean isZh = Utils.is_zh_cn(this);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities is listed once.
        Set<String> packageNames = new HashSet<>();
        for (ResolveInfo info : mPackageManager.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // ignoreApp is checked first, so an excluded package never enters packageNames. For a
            // package with two launcher activities, add returns false the second time, so one row
            // results, built from the first ResolveInfo returned.
            if (!AppNotice.ignoreApp(isZh, packageName) && packageNames.add(packageName)) {
                mApps.add(info);
            }
        }
        // Sorts by the labels the package manager loads, which is the same text shown in each row.
        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(mPackageManager));

        ListView listView = (ListView) findViewById(R.id.app_list_view);
        listView.setAdapter(new AppAdapter());
    }

    private class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated against parent without attaching, so the item layout's params apply and
                // ListView attaches the row itself.
                convertView = getLayoutInflater().inflate(R.layout.activity_other_app_list_item, parent, false);
            }
            ResolveInfo info = mApps.get(position);
            final String packageName = info.activityInfo.packageName;

            ((ImageView) convertView.findViewById(R.id.app_icon_img)).setImageDrawable(info.loadIcon(mPackageManager));
            ((TextView) convertView.findViewById(R.id.app_name_tv)).setText(info.loadLabel(mPackageManager));

            SwitchCompat appSwitch = (SwitchCompat) convertView.findViewById(R.id.app_switch);
            // A recycled row still holds the listener of its previous app.
            appSwitch.setOnCheckedChangeListener(null);
            // Queried on every bind, so a row always shows the stored state, even after scrolling
            // recycles it.
            appSwitch.setChecked(AppNoticeDao.getInstance().isOpen(packageName));
            appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The notice carries only the package name, which is all this screen gives to
                    // createOrUpdate and delete.
                    AppNotice notice = new AppNotice();
                    notice.setPackageName(packageName);
                    if (isChecked) {
                        AppNoticeDao.getInstance().createOrUpdate(notice);
                    } else {
                        AppNoticeDao.getInstance().delete(notice);
                    }
                }
            });
            return convertView;
        }
    }
}
