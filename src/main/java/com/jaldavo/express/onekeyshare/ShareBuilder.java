package com.jaldavo.express.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

/**
 * Keeps what the caller sets for a share; show hands the title and the text to Android's share
 * sheet.
 */
public class ShareBuilder {

    private String title;
    private Bitmap image;
    private String imageLabel;
    private View.OnClickListener imageListener;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;
    private String comment;
    private String siteName;
    private String siteUrl;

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
        this.image = image;
        this.imageLabel = label;
        this.imageListener = listener;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
