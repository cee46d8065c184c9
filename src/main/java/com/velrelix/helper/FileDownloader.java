package com.velrelix.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads urlLink[0] to filePath. Set filePath and progressDialog before executing, because
 * onPreExecute shows the dialog and doInBackground opens the file. The result is null on success,
 * otherwise an error message.
 */
public class FileDownloader extends AsyncTask<String, Integer, String> {

    private Context context;
    private PowerManager.WakeLock wakeLock;
    public ProgressDialog progressDialog;
    public String filePath;

    public FileDownloader(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... urlLink) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlLink[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // FileOutputStream replaces any existing file at filePath.
            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    // Returning here still runs the finally block, which closes both streams and
                    // disconnects.
                    input.close();
                    return null;
                }
                // total is a long, so total * 100 stays exact past about 21 MB. For example, 2,048
                // of 4,096 bytes publishes 50.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, becomes the text shown in the failure
            // toast.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
// presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU on while the screen may turn off. showResult releases
        // it, or onCancelled when the download is cancelled.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wakeLock.acquire();
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    @Override
    protected void onCancelled() {
        wakeLock.release();
        progressDialog.dismiss();
    }

    protected void showResult(String result) {
        // Releases the lock taken in onPreExecute. Each acquire needs exactly one release.
        wakeLock.release();
        progressDialog.dismiss();
        if (result != null)
            Toast.makeText(context, "파일 다운로드가 실패하였습니다. " + result,
                    Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, "파일을 저장하였습니다.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached only when the content length is known, since progress is published only then.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

}
