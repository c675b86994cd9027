/*
 * Builder-style share content that opens Android's chooser with a plain-text ACTION_SEND. Setters
 * can be called in any order before show; title serves both as the subject extra and as the
 * chooser heading, and text is the body.
 */
package com.jaldavo.express.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

/**
 * show hands the title and the text to Android's share sheet; the share sheet takes nothing else,
 * so the other values set are not kept.
 */
public class ShareBuilder {

    private String title;
    private String text;

    /**
     * Nothing to prepare: the share sheet needs no sign-in.
     */
    public void prepareShare() {
    }

    /**
     * The share sheet's own defaults apply; nothing to set.
     */
    public void setDefaults() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImage(Bitmap image, String label, View.OnClickListener listener) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
    }

    public void setUrl(String url) {
    }

    public void setComment(String comment) {
    }

    public void setSiteName(String siteName) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    /**
     * Any field whose setter was never called is put as null. Calling startActivity from a
     * non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, so an Activity should be passed.
     */
    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
