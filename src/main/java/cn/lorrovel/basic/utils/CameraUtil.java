/*
 * Launches the camera, gallery and crop activities through startActivityForResult, and turns file
 * and content Uris back into file paths. getOutputMediaFileUri makes a time-stamped path in the
 * app's own pictures folder, which can be given to captureImage as the photo's output or to
 * cropImage as dst. Each result comes back to the activity's onActivityResult under the
 * requestCode it was started with. A picked or captured Uri can then go through
 * getImagePathFromUri to get a path for file access. No method keeps state between calls, so they
 * can be called in any order.
 */
package cn.lorrovel.basic.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照、选择图片和裁剪图片的工具类
 */
public class CameraUtil {

    /**
     * The only type getOutputMediaFile accepts; any other value makes getOutputMediaFileUri return
     * null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * 新建一个媒体文件的Uri
     * @param type 1 图片，放在应用的图片目录中
     * @return file:// Uri，其它类型返回null
     */
    public static Uri getOutputMediaFileUri(Context context, int type) {
        // A null file, from a wrong type, missing storage or a failed mkdirs, is passed on as a
        // null Uri rather than given to Uri.fromFile.
        File file = getOutputMediaFile(context, type);
        return file == null ? null : Uri.fromFile(file);
    }

    private static File getOutputMediaFile(Context context, int type) {
        // Only images are handled; other media types get no file.
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        // The app's own pictures folder on external storage needs no permission and is removed
        // with the app.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is not available.
        if (dir == null) {
            return null;
        }
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise count as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Locale.US keeps the digits ASCII whatever the device language is, and the milliseconds
        // keep two files made in the same second apart.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Only the path is made here; the file itself is written later by the camera or crop
        // activity.
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * 拍照，照片保存到uri
     */
    public static void captureImage(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相册选择一张图片，结果Intent的getData()是图片的Uri
     */
    public static void pickImageSimple(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪图片
     * @param src 原图
     * @param dst 裁剪结果保存的位置
     * @param aspectX 裁剪框宽的比例
     * @param aspectY 裁剪框高的比例
     * @param outputX 结果的宽(px)
     * @param outputY 结果的高(px)
     */
    public static void cropImage(Activity activity, Uri src, Uri dst, int requestCode,
                                 int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        // The box keeps the ratio aspectX:aspectY, e.g. 1 and 1 give a square box, and with
        // outputX and outputY of 300 the saved image is 300x300 px.
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // The result is written to dst instead of coming back as a bitmap in the Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dst);
        // The format goes as the enum's name, "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 由Uri得到图片文件的路径：file Uri 直接取路径，content Uri 查询媒体库的文件路径
     * @return 路径，查不到时返回null
     */
    public static String getImagePathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A Uri with no scheme is taken as a bare file path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = {MediaStore.Images.ImageColumns.DATA};
            // The media store is asked for its DATA column, which holds the file path of the
            // image.
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // An empty cursor leaves path null.
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                }
                cursor.close();
            }
        }
        // Schemes other than file and content, and content Uris the query cannot resolve, give
        // null.
        return path;
    }
}
