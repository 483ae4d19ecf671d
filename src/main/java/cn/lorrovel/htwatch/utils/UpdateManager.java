/*
 * Offers an app update to the user and downloads the update file in the background. showUpdateInfo
 * shows a prompt; confirming it derives a local file name from the URL, and if that file already
 * exists in the save directory, completion is reported at once. Otherwise a progress dialog is
 * shown and a DownloadThread streams the file to a ".tmp" file, then renames it when the read
 * finishes. The thread posts progress, completion and failure through a DownloadHandler bound to
 * the main looper, which updates the dialog and calls the listener on the UI thread. release()
 * dismisses any showing dialog and asks a running download to stop.
 */
package cn.lorrovel.htwatch.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrovel.htwatch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * UpdateManager -- APP更新管理实现
 */
public class UpdateManager {

    /**
     * Returns the path of the first entry from the app-specific external Downloads directories, or
     * null when that array is null or empty; the result suits the saveDir argument of the
     * constructor.
     */
    public static String getSavePath(Context context){
        File[] files = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        return files!=null&&files.length>0?files[0].getAbsolutePath():null;
    }

    /**
     * Text shown as the message of the update prompt.
     */
    private String mDownloadInfo;
    /**
     * Fetched by the download and also hashed to name the saved file, so the same URL always maps
     * to the same local file.
     */
    private String mDownloadUrl;
    private Context mContext;
    /**
     * Directory that holds both the final file and its ".tmp" partial file.
     */
    private String mSaveDir;

    /**
     * Found in the inflated progress layout the first time showDownloadDialog runs; setProgress
     * uses them, and progress messages only arrive after that point.
     */
    private ProgressBar mProgress;
    private TextView mTextView;

    /**
     * Both dialogs are built lazily once and reused on later calls, so their content is fixed at
     * first creation.
     */
    private Dialog mDownloadDialog;
    private Dialog mNoticeDialog;

    /**
     * The current download; it is replaced on each showDownloadDialog after any previous one is
     * asked to stop.
     */
    private DownloadThread mDownloadThread;

    private DownloadHandler mDownloadHandler;



    /**
     * Only stores the arguments; nothing is shown or downloaded until showUpdateInfo is called.
     */
    public UpdateManager(Context context, String downloadUrl, String downloadInfo, String saveDir) {
        this.mContext = context;
        this.mDownloadUrl = downloadUrl;
        this.mDownloadInfo = downloadInfo;
        this.mSaveDir = saveDir;
    }

    private OnDownloadCompletedListener mListener;

    public void setOnDownloadCompletedListener(OnDownloadCompletedListener listener) {
        this.mListener = listener;
    }

    /**
     * Runs on the main thread, either from DownloadHandler or directly from checkDownload when the
     * file is already saved; in the second case the download dialog may never have been created,
     * hence the null check.
     */
    private void notifyCompleted(String filePath) {
        if (mListener != null) {
            mListener.onCompleted(filePath);
        }
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    private void notifyFailed() {
        if (mListener != null) {
            mListener.onFailed();
        }
        if (mDownloadDialog != null) {
            mDownloadDialog.dismiss();
        }
    }

    /**
     * 外部接口调用
     */
    public void showUpdateInfo() {
        // Both the URL and the save directory must be non-empty, otherwise no prompt appears;
        // checkDownload relies on this because it parses mDownloadUrl without checks.
        if (!TextUtils.isEmpty(mDownloadUrl) && !TextUtils.isEmpty(mSaveDir)) {
            if (mNoticeDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.update_prompt));
                builder.setMessage(mDownloadInfo);

                builder.setPositiveButton(mContext.getString(R.string.download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkDownload();
                    }
                });
                // A null listener makes the negative button just close the prompt.
                builder.setNegativeButton(mContext.getString(R.string.download_cancel), null);
                mNoticeDialog = builder.create();
            }
            mNoticeDialog.show();
        }
    }

    private void checkDownload() {
        // the saved file is named by the MD5 of the url, keeping the original suffix
        int last_divider = mDownloadUrl.lastIndexOf("/");
        String fileOriginalName = mDownloadUrl.substring(last_divider + 1, mDownloadUrl.length());
        // Example: for a URL ending in "/app-2.apk" the name is "app-2.apk" and the suffix ".apk";
        // a last segment with no dot gives no suffix, and a URL with no "/" gives lastIndexOf -1,
        // so the whole URL is taken as the name.
        int last_suffix_divider = fileOriginalName.lastIndexOf(".");
        String fileSuffix = "";
        if (last_suffix_divider != -1) {
            fileSuffix = fileOriginalName.substring(last_suffix_divider, fileOriginalName.length());
        }
        String saveFileName = Md5Util.toMD5(mDownloadUrl) + fileSuffix;
        File saveFile = new File(mSaveDir, saveFileName);
        // Within this class the final name is only created by renaming a fully read ".tmp" file,
        // so an existing file counts as a finished earlier download and is not fetched again.
        if (saveFile.exists()) {
            notifyCompleted(saveFile.getAbsolutePath());
        } else {
            // save file
            showDownloadDialog(mDownloadUrl, saveFile.getAbsolutePath());
        }
    }

    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog(String downloadUrl, String saveFilePath) {
        if (mDownloadDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.update_prompt));

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View v = inflater.inflate(R.layout.update_progress, null);
            mProgress = v.findViewById(R.id.progress);
            mTextView = v.findViewById(R.id.text);

            builder.setView(v);

            builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownloadIfNecessary();
                }
            });
            // The back key and outside taps cannot close the dialog, so only its Cancel button or
            // release() stops the download.
            builder.setCancelable(false);
            mDownloadDialog = builder.create();
        }
        mDownloadDialog.show();
        // Asks any still-running earlier thread to stop before a new one starts writing the same
        // ".tmp" path.
        cancelDownloadIfNecessary();
        if (mDownloadHandler == null) {
            // The handler uses the main looper so handleMessage can touch the dialog views safely;
            // it is created once and shared by every later thread.
            mDownloadHandler = new DownloadHandler(Looper.getMainLooper(), this);
        }
        mDownloadThread = new DownloadThread(mDownloadHandler, downloadUrl, saveFilePath);
        mDownloadThread.start();
    }


    /**
     * Meant for when the host screen goes away; the dialogs stay built, so a later showUpdateInfo
     * reuses them.
     */
    public void release() {
        if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
            mNoticeDialog.dismiss();
        }
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            mDownloadDialog.dismiss();
        }
        cancelDownloadIfNecessary();
    }

    /**
     * The progress value is a percentage from 0 to 100, shown as a number in the percentage string
     * resource.
     */
    private void setProgress(int progress) {
        mProgress.setProgress(progress);
        mTextView.setText(mContext.getString(R.string.percentage, String.valueOf(progress)));
    }

    private void cancelDownloadIfNecessary() {
        // The isAlive check avoids interrupting a thread that has already finished.
        if (mDownloadThread != null && mDownloadThread.isAlive()) {
            mDownloadThread.close();
        }
    }

    private class DownloadHandler extends Handler {

        static final int DOWN_UPDATE = 1;
        static final int DOWN_COMPLETED = 2;
        static final int DOWN_FAILED = 3;

        /**
         * If the manager has been collected, handleMessage drops every message.
         */
        private WeakReference<UpdateManager> reference;

        public DownloadHandler(Looper looper, UpdateManager manager) {
            super(looper);
            this.reference = new WeakReference<UpdateManager>(manager);
        }

        /**
         * The percentage travels in arg1.
         */
        public void sendUpdateProgress(int progress) {
            Message msg = obtainMessage(DOWN_UPDATE);
            msg.arg1 = progress;
            msg.sendToTarget();
        }

        /**
         * The saved path travels in obj.
         */
        public void sendCompleted(String filePath) {
            Message msg = obtainMessage(DOWN_COMPLETED);
            msg.obj = filePath;
            msg.sendToTarget();
        }

        public void sendFailed() {
            sendEmptyMessage(DOWN_FAILED);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateManager manager = reference.get();
            if (manager != null) {
                switch (msg.what) {
                    case DOWN_UPDATE:
                        manager.setProgress(msg.arg1);
                        break;
                    case DOWN_COMPLETED:
                        manager.notifyCompleted((String) msg.obj);
                        break;
                    case DOWN_FAILED:
                        manager.notifyFailed();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static class DownloadThread extends Thread {

        private DownloadHandler handler;
        private String downloadUrl;
        private String filePath;

        /**
         * Last computed percentage, sent after every read.
         */
        private int progress;
        /**
         * Set by close() from another thread and checked after each chunk is written; once set,
         * the loop ends without completed, so failure is reported.
         */
        private boolean interceptFlag;

        public DownloadThread(DownloadHandler handler, String downloadUrl, String filePath) {
            super();
            this.handler = handler;
            this.downloadUrl = downloadUrl;
            this.filePath = filePath;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            // A malformed URL or a failed openConnection leaves conn null, which is reported as a
            // failure below.
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn == null) {
                handler.sendFailed();
            } else {
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = conn.getInputStream();
                    // download into a temp file first, renamed once complete
                    File tempFile = new File(filePath + ".tmp");
                    // This is -1 when the server sends no length, which the progress formula below
                    // handles.
                    int length = conn.getContentLength();
                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }
                    fos = new FileOutputStream(tempFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    boolean completed = false;
                    // Example: with length 2048 the first 1024-byte read gives (1024/2048)*100 =
                    // 50; the next read makes it 100; the final read returns -1, Math.max keeps
                    // count at 2048, and 100 is sent again before the loop breaks.
                    do {
                        int numRead = is.read(buffer);
                        count += Math.max(numRead, 0);
                        // Without a length (a chunked answer) no share is known: 0 until done.
                        progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        // 更新进度
                        handler.sendUpdateProgress(progress);
                        if (numRead <= 0) {
                            completed = true;
                            break;
                        }
                        // 写入文件
                        fos.write(buffer, 0, numRead);
                    } while (!interceptFlag);

                    // The rename runs only after a full read; if the rename fails, that also
                    // counts as a failure.
                    if (completed) {
                        completed = tempFile.renameTo(new File(filePath));
                    }
                    if (completed) {
                        handler.sendCompleted(filePath);
                    } else {
                        handler.sendFailed();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendFailed();
                } finally {
                    // The connection is always disconnected and both streams are closed; a failure
                    // while closing is only logged and does not change the result already sent.
                    conn.disconnect();
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The loop sees the flag only after its current read returns.
         */
        public void close() {
            interceptFlag = true;
            interrupt();
        }
    }

    /**
     * Callbacks run on the main thread; onCompleted receives the absolute path of the saved file,
     * and onFailed carries no reason.
     */
    public interface OnDownloadCompletedListener {

        void onCompleted(String filePath);

        void onFailed();

    }


}
