/*
 * Posts a URL-encoded form on a background thread while a non-cancelable loading dialog covers the
 * screen, and reports the outcome on the activity's UI thread. send shows the dialog, starts a
 * one-second watchdog and hands the request to postForm. postForm and the watchdog share the
 * connection field, and the watchdog disconnects it after five ticks if the dialog is still open.
 * Each outcome funnels into showResultDialog, which dismisses the dialog and either calls the
 * callback or shows an alert. The context must be an Activity, since the constructor casts it.
 */
package com.pelvevan.file;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.event.config.AppConstants;
import com.pelvevan.vrm.R;

import app.ui.util2.ToastUtils;

import timber.log.Timber;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FormPoster {
    private final Context context;
    /**
     * Counts one-second watchdog ticks since the last send; send resets it so each request gets
     * its full five ticks.
     */
    private int tickCount = 0;
    private final Handler handler = new Handler();
    private DialogBuilder dialog;
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // A dismissed dialog means a result already arrived, so the watchdog stops
            // rescheduling itself.
            if (!dialog.isShowing()) return;
            // Ticks 1 to 4 repost; the fifth, about five seconds after send, cuts the connection
            // so the background call ends in its catch, then reports code 2.
            if (++tickCount < 5) {
                handler.postDelayed(this, 1000L);
            } else {
                if (connection != null) connection.disconnect();
                ThreadHelper.runOnActivityUi(activity, this::onTimeout);
            }
        }

        private void onTimeout() {
            showResultDialog(2);
        }
    };

    private final Activity activity;
    /**
     * Written by the background thread and disconnected from the main thread by the watchdog.
     */
    private HttpURLConnection connection;
    private Callback callback;
    public interface Callback {
        void onSuccess();
    }

    public FormPoster(Context context) {
        this.context = context;
        activity = (Activity) context;
        initDialog();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void send(String url, Map<String, String> params) {
        // When the network type reports 0, nothing is sent, no dialog appears and the callback is
        // never called.
        if (IntentUtils.getNetworkType(context) == 0) return;
        dialog.show();

        tickCount = 0;
        // Removing any pending watchdog first keeps an earlier request's timer from running
        // alongside the new one.
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, 1000L);
        postInBackground(url, params);
    }

    private void initDialog() {
        // 创建进度条对话框
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setLoadingRes(R.string.ks);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        this.dialog = dialog;
    }

    // 构造post请求的参数
    private static StringBuffer buildQuery(Map<String, String> params)
    {
        StringBuffer stringBuffer = new StringBuffer();
        try
        {
            // 添加参数
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                stringBuffer.append(TextCodec.urlEncode(entry.getKey())).append("=").append(TextCodec.urlEncode(entry.getValue())).append("&");
            }
            // Drops the trailing &, so {a=1, b=2} ends as a=1&b=2 in the map's iteration order; an
            // empty map makes this throw, which the catch turns into an empty body.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    private void handleResult(int code) {
        showResultDialog(code);
    }

    /**
     * post请求
     * @param params 传递的参数
     * @param urlString 请求的路径
     */
    private void postForm(Map params, String urlString)
    {
        // 把请求参数变成string
        StringBuffer stringBuffer = buildQuery(params);
        String stringQuery = stringBuffer.toString();
        byte[] data = stringQuery.getBytes(AppConstants.UTF8);
        OutputStream outputStream;

        try
        {
            // 获得一个连接
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            // 设置连接超时时间
            connection.setConnectTimeout(3000);
            // 设置从输入流获取数据
            connection.setDoInput(true);
            // 设置从输出流传输数据
            connection.setDoOutput(true);
            // 设置POST方式请求数据
            connection.setRequestMethod("POST");
            // 不使用缓存
            connection.setUseCaches(false);
            // 设置请求体的类型为表单
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of the encoded body, not its character count.
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            // 获得输出流，向服务器写入参数数据
            outputStream = connection.getOutputStream();
            outputStream.write(data);

            int responseCode = connection.getResponseCode();
            Timber.d("Response: %d", responseCode);

            // Any status other than 200 counts as failure; a 3 s connect timeout or other
            // IOException lands in the catch instead.
            final int code = responseCode == HttpURLConnection.HTTP_OK ? 0 : 1;
            // The result is posted to the UI thread because showResultDialog dismisses the dialog
            // and shows alerts.
            ThreadHelper.runOnActivityUi(activity, () -> handleResult(code));
        }
        catch (IOException ignore)
        {
            // A failure after the watchdog's timeout, which cut the connection, is not shown again.
            ThreadHelper.runOnActivityUi(activity, () -> { if (dialog.isShowing()) handleResult(1); });
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    // code: 0 success, 1 non-200 response, 2 timeout
    private void showResultDialog(int code) {
        dialog.dismiss();

        // With a callback set, success is reported only through it and no alert is shown.
        if (code == 0) {
            if (callback != null) {
                callback.onSuccess();
                return;
            } else {
                ToastUtils.showAlert(activity, context.getResources().getString(R.string.d7), context.getResources().getString(R.string.ke));
                return;
            }
        }

        // Every code other than 0 and 2 gets the same failure message.
        if (code != 2) {
            ToastUtils.showAlert(activity, context.getResources().getString(R.string.d7), context.getResources().getString(R.string.c0));
        } else {
            ToastUtils.showAlert(activity, context.getResources().getString(R.string.d7), context.getResources().getString(R.string.c5));
        }
    }

    private void postInBackground(String url, Map<String, String> params) {
        // postForm takes params before url, the reverse of this method's order.
        ThreadHelper.executeOnCachedThread(() -> postForm(params, url));
    }
}
