/*
 * Two image-related helpers: decoding a 1D, QR or Data Matrix code from an image file with ZXing,
 * and resolving a content, file or document Uri to a filesystem path. decodeQrCode downsamples the
 * image, converts it to grayscale through BitmapLuminanceSource, and hands a HybridBinarizer
 * bitmap to MultiFormatReader. getPathFromUri picks a lookup by Uri authority and scheme, then
 * uses getDataColumn to query the _data column.
 */
package com.jaldavo.express.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jaldavo.express.scan.ScanFormats;

import java.util.Hashtable;
import java.util.Vector;

public class UriUtil {
    /**
     * Returns null for an empty path or when no barcode is found.
     */
    public static Result decodeQrCode(String path) {
        Result rawResult = null;
        if (TextUtils.isEmpty(path)) {
            return rawResult;
        }
        MultiFormatReader reader = new MultiFormatReader();
        Hashtable<DecodeHintType, Object> hints = new Hashtable(2);
        Vector formats = new Vector();
        // The vector was just created empty, so this block always runs and limits the reader to
        // the 1D, QR and Data Matrix format sets from ScanFormats.
        if (formats == null || formats.isEmpty()) {
            formats = new Vector<>();
            formats.addAll(ScanFormats.ONE_D_FORMATS);
            formats.addAll(ScanFormats.QR_CODE_FORMATS);
            formats.addAll(ScanFormats.DATA_MATRIX_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode only reads the image dimensions into opts, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        // Aims for about 200 pixels of height. A 1000-pixel-tall image gives 5, which
        // BitmapFactory rounds down to the power of two 4, decoding about 250 pixels tall. Images
        // under 200 pixels give 0, which is raised to 1.
        int sampleSize = (int) (((float) opts.outHeight) / 200f);
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        opts.inSampleSize = sampleSize;
        BitmapLuminanceSource source = new BitmapLuminanceSource(BitmapFactory.decodeFile(path, opts));
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        // NotFoundException means no supported code was found; rawResult then stays null.
        try {
            rawResult = reader.decode(binaryBitmap);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        return rawResult;
    }

    @SuppressLint({"NewApi"})
    public static String getPathFromUri(Context context, Uri uri) {
        boolean isKitKat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isKitKat = true;
        } else {
            isKitKat = false;
        }
        String filePath = null;
        // Document Uris need handling per authority because their ids are not file paths; the
        // KitKat flag guards the DocumentsContract call, which first exists there.
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // External storage ids look like "primary:DCIM/a.jpg", which becomes the external
                // storage directory plus "/DCIM/a.jpg".
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // Downloads ids come in three forms: "raw:" followed by a real path, "msf:"
                // followed by a MediaStore id, or a bare id resolved against public_downloads. A
                // bare id that is not numeric makes Long.valueOf throw NumberFormatException.
                if (id.startsWith("raw:")) {
                    filePath = id.substring(4);
                } else if (id.startsWith("msf:")) {
                    filePath = getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{id.substring(4)});
                } else {
                    filePath = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue()), null, null);
                }
            } else if (isMediaDocument(uri)) {
                // Media ids are "type:id", so "image:42" selects the Images table and queries _id
                // 42; unknown types fall back to the generic Files table.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = MediaStore.Files.getContentUri("external");
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                filePath = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    /**
     * Queries only the _data column and returns the first row's value, or null if the provider
     * returns no cursor or no rows. The finally block closes the cursor on every path, including
     * exceptions. getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        // Calling equals on the constant means a null authority simply returns false.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
