/*
 * Scans a waybill barcode from live camera frames or from a picture picked in the gallery. The
 * camera opens once the surface exists and the screen is resumed (surfaceCreated and onResume both
 * try) and is released in onPause. Frames move one at a time: the one-shot preview callback hands
 * a frame to DecodeTask, which decodes it off the UI thread and then rearms the callback on the UI
 * thread. The MultiFormatReader shared by all decodes gets its accepted formats once in initData.
 */
package com.jaldavo.express.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.ToastUtil;
import com.jaldavo.express.util.UriUtil;

import java.util.Hashtable;
import java.util.Vector;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 扫一扫: reads a waybill barcode from the camera preview or from a picture in the album.
 * A valid number opens its tracking result; callers read no result from this screen.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private static final int ALBUM_REQUEST = 1;

    @ViewInject(R.id.sv_preview)
    private SurfaceView previewView;

    @ViewInject(R.id.btn_album)
    private Button albumButton;

    /**
     * Shared by every DecodeTask and reset after each decode, so state from one frame does not
     * carry into the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume checks it because
     * setPreviewDisplay needs a live surface.
     */
    private boolean hasSurface;
    // The last text the camera read, so a wrong number is refused once rather than on every frame.
    private String lastText;

    @Override
    public int getLayoutId() {
        return R.layout.act_capture;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        bindBackButton();
        setTitleText("扫一扫");
        // The Vector goes in as the POSSIBLE_FORMATS hint; decodeWithState later reuses the hints
        // set here on every frame.
        Vector<BarcodeFormat> formats = new Vector<>();
        formats.addAll(ScanFormats.ONE_D_FORMATS);
        formats.addAll(ScanFormats.QR_CODE_FORMATS);
        formats.addAll(ScanFormats.DATA_MATRIX_FORMATS);
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    @Override
    public void initView() {
        previewView.getHolder().addCallback(this);
        albumButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface does not exist yet, surfaceCreated opens the camera when it arrives.
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // closeCamera also sets camera to null, which tells a DecodeTask that finishes later not
        // to rearm the callback.
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes here; the camera itself is released in onPause.
        hasSurface = false;
    }

    /**
     * Without a camera (or when it cannot be opened) there is no preview; the album still works.
     */
    private void openCamera() {
        // surfaceCreated and onResume can both call this, and the check stops a second Camera.open
        // on a camera this screen already holds.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            // The screen is portrait while the sensor is landscape.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only when the device lists it, since setParameters throws
            // for an unsupported value.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
            // Asks for the first frame; every later frame is requested from
            // DecodeTask.onPostExecute.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure part-way can leave an opened camera; closeCamera releases it and clears
            // the field, so a later openCamera can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * One frame at a time: the next frame is asked for only after this one has been decoded.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size gives the row width needed to read the NV21 bytes as rows of luminance.
        Camera.Size size = camera.getParameters().getPreviewSize();
        new DecodeTask(size.width, size.height).execute(data);
    }

    private class DecodeTask extends AsyncTask<byte[], Void, String> {
        private final int width;
        private final int height;

        DecodeTask(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected String doInBackground(byte[]... params) {
            // The luminance plane comes first in the NV21 frame. It is turned a quarter clockwise,
            // as shown on the portrait screen, so a barcode held across the screen reads across.
            byte[] data = params[0];
            // Example with width 4 and height 2: the pixel at x=0, y=0 goes to index 0*2+2-1-0 =
            // 1, the right end of the first row of the 2-wide, 4-tall result.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // After rotation the image is height pixels wide and width pixels tall, hence the
            // swapped sizes; the whole image is the crop, and it is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
            try {
                return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            } catch (ReaderException e) {
                return null;
            } finally {
                reader.reset();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // The screen has been paused or left meanwhile.
            if (camera == null) {
                return;
            }
            // Text equal to the last read is skipped, so a wrong number read over many frames
            // shows its toast once; a different text is checked again.
            if (text != null && !text.equals(lastText)) {
                lastText = text;
                openResult(text);
            }
            // A successful openResult calls finish(), so no further frame is requested after
            // leaving.
            if (!isFinishing()) {
                camera.setOneShotPreviewCallback(CaptureActivity.this);
            }
        }
    }

    /**
     * AppHelper.isValidWaybillNo shows the app's toast for an empty or wrong number.
     */
    private void openResult(String text) {
        // On success the result screen starts and this one finishes, so going back skips the
        // scanner.
        if (AppHelper.isValidWaybillNo(this, text)) {
            Intent intent = new Intent(this, QueryResultActivity.class);
            intent.putExtra("code", text);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_album:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, ALBUM_REQUEST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data does nothing.
        if (requestCode == ALBUM_REQUEST && resultCode == RESULT_OK && data != null) {
            Result result = UriUtil.decodeQrCode(UriUtil.getPathFromUri(this, data.getData()));
            if (result == null) {
                // No barcode in the picture: the same toast as for a wrong number.
                ToastUtil.showToast(this, getResources().getString(R.string.query_error));
            } else {
                // A picture gets the same check and navigation as a camera read, but without the
                // lastText repeat filter.
                openResult(result.getText());
            }
        }
    }
}
