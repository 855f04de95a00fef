/*
 * Offers an app update in a dialog, then downloads the package on a background thread to
 * update.apk in the app's external files folder, or in its cache folder if that is unavailable,
 * and hands the file to the system installer. Progress, completion and failure are posted back
 * through a handler on the main looper, because the dialogs must be touched on the UI thread.
 */
package com.taltanix.daijia.driver.niuadaijia.app.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taltanix.daijia.driver.niuadaijia.app.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新: 提示、下载并安装新版本
 */
public class UpdateManager {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper so that runnables posted from the download thread update the dialog
     * on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * 提示更新
     */
    public void checkUpdateInfo(final String downloadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本");
        builder.setMessage("有新版本可以更新，是否立即更新？");
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                download(downloadUrl);
            }
        });
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }

    private void download(final String downloadUrl) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在下载新版本");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        // Not cancelable, so the dialog stays until the download ends in success or failure.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        final File apk = new File(dir, "update.apk");
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    // getContentLength is -1 when the server sends no length; progress updates are
                    // then skipped and the bar stays at 0.
                    int length = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    int count = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        count += n;
                        if (length > 0) {
                            // count * 100L keeps the product in long range: 3,000,000 of 6,000,000
                            // bytes gives 50, while int math would overflow once count passes
                            // about 21 MB.
                            final int percent = (int) (count * 100L / length);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setProgress(percent);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    // Install is posted only after the loop has read to the end of the stream and
                    // the output file has been closed.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            install(apk);
                        }
                    });
                } catch (Exception e) {
                    // Any failure lands here, including a malformed URL or a write error; a partly
                    // written file stays in place, and the next attempt truncates it.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            ToastUtil.showMessage(mContext, "下载失败，请稍后再试");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 安装下载的apk
     */
    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start even when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
