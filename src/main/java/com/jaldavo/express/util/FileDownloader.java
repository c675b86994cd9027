/*
 * Downloads a URL over HttpURLConnection to a fixed APK file name at the external storage root,
 * reporting percent progress to a ProgressDialog as bytes arrive. When external storage is not
 * mounted, it returns null without touching the network.
 */
package com.jaldavo.express.util;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    public static File downloadApk(String url,
                                   ProgressDialog pd) throws IOException {
        File file = null;
        URL downloadUrl = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
            conn.setConnectTimeout(5000);
            pd.setMax(100);
            InputStream is = conn.getInputStream();
            // The fixed name means each download overwrites the previous file.
            file = new File(Environment.getExternalStorageDirectory(), "StoExpressAndroid.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            try {
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    // Multiplying by 100L makes the arithmetic long, so large files don't overflow
                    // int: 30,000,000 bytes times 100 already exceeds Integer.MAX_VALUE. Halfway
                    // through a 2,000,000-byte file, 1,000,000 * 100 / 2,000,000 = 50.
                    int progress = (int) (total * 100L / conn.getContentLength());
                    pd.setProgress(progress);
                }
            } finally {
                // The streams and the connection are released even when a read or write throws;
                // the IOException still reaches the caller.
                fos.close();
                bis.close();
                is.close();
                conn.disconnect();
            }
        }
        return file;
    }
}
