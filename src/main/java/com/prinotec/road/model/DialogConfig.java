/*
 * Holds settings for a dialog: title, body text, a long-text flag, OK and cancel button labels and
 * click listeners, two icon resource ids, and whether it can be cancelled. It only stores values
 * through getters and setters and has no logic of its own. The icon ids default to 0 and
 * cancelable defaults to true. Every other field starts as null or false until it is set.
 */
package com.prinotec.road.model;

import android.view.View;

public class DialogConfig {
    private String title;
    private String text;
    private String okBtnText;
    private String cancelBtnText;
    private boolean textLong;
    /**
     * 0 is the default when no icon is set. Android never assigns 0 as a resource id, so readers
     * can test for 0 to mean no icon; the wrapper id below works the same way.
     */
    private int imageIconResId = 0;
    private int imageIconWrapperResId = 0;

    /**
     * Dialogs are cancelable unless setCancelable(false) is called.
     */
    private boolean cancelable = true;

    /**
     * Both listeners stay null unless set, and as View listeners they receive the clicked view.
     */
    private View.OnClickListener okBtnOnClickListener;
    private View.OnClickListener cancelBtnOnClickListener;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isTextLong() {
        return textLong;
    }

    public String getOkBtnText() {
        return okBtnText;
    }

    public String getCancelBtnText() {
        return cancelBtnText;
    }

    public View.OnClickListener getOkBtnOnClickListener() {
        return okBtnOnClickListener;
    }

    public View.OnClickListener getCancelBtnOnClickListener() {
        return cancelBtnOnClickListener;
    }

    public int getImageIconResId() {
        return imageIconResId;
    }

    public int getImageIconWrapperResId() {
        return imageIconWrapperResId;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextLong(boolean textLong) {
        this.textLong = textLong;
    }

    public void setOkBtnText(String okBtnText) {
        this.okBtnText = okBtnText;
    }

    public void setCancelBtnText(String cancelBtnText) {
        this.cancelBtnText = cancelBtnText;
    }

    public void setOkBtnOnClickListener(View.OnClickListener okBtnOnClickListener) {
        this.okBtnOnClickListener = okBtnOnClickListener;
    }

    public void setCancelBtnOnClickListener(View.OnClickListener cancelBtnOnClickListener) {
        this.cancelBtnOnClickListener = cancelBtnOnClickListener;
    }

    public void setImageIconResId(int imageIconResId) {
        this.imageIconResId = imageIconResId;
    }

    public void setImageIconWrapperResId(int imageIconWrapperResId) {
        this.imageIconWrapperResId = imageIconWrapperResId;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
}
