package cn.lorrovel.htwatch.utils;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.lorrovel.htwatch.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具方法
 */
public class Utils {

    /**
     * 是否简体中文环境: language zh and country CN.
     */
    public static boolean is_zh_cn(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
    }

    /**
     * 关闭对话框, if it is showing.
     */
    public static void dialogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 应用版本名, as the manifest gives it; an empty string if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Compares two versions such as "1.9" and "1.10" or "H9.2" and "H10.0" part by part, a run
     * of digits by its number: below 0 when a is older, 0 when equal, above 0 when newer.
     */
    public static int compareVersion(String a, String b) {
        String parts = "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)";
        String[] x = a.split(parts), y = b.split(parts);
        for (int i = 0; i < x.length && i < y.length; i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return x.length - y.length;
    }

    /**
     * 显示头像: path is a local file path or a URL; an empty path shows the default avatar.
     */
    public static void showAvatar(SimpleDraweeView view, String path) {
        Uri uri;
        if (TextUtils.isEmpty(path)) {
            // No picture: the placeholder is the default avatar.
            view.getHierarchy().setPlaceholderImage(R.drawable.lay_avatar_placeholder);
            uri = null;
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            uri = Uri.parse(path);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        view.setImageURI(uri);
    }

    /**
     * 由Uri获取文件路径: a file Uri, a document of the external storage, downloads or media
     * providers, or a content Uri with a data column. Null when the Uri names no file.
     */
    public static String getPath(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:Download/watch.zip"
            String[] split = docId.split(":");
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // "raw:/storage/emulated/0/Download/watch.zip" or a download id
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:42", "video:42", "audio:42"
            String[] split = docId.split(":");
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Files.getContentUri("external");
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 秒数中的整小时数, e.g. 27000 s gives 7.
     */
    public static int getHour(int seconds) {
        return seconds / 3600;
    }

    /**
     * 秒数中不足一小时的分钟数, e.g. 27000 s gives 30.
     */
    public static int getMinute(int seconds) {
        return seconds % 3600 / 60;
    }

    /**
     * 今天的日期, "yyyy-MM-dd"
     */
    public static String getTodayDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * 设置标志位
     */
    public static int addFlag(int value, int flag) {
        return value | flag;
    }

    /**
     * 清除标志位
     */
    public static int clearFlag(int value, int flag) {
        return value & ~flag;
    }
}
