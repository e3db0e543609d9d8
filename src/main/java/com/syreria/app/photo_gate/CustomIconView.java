/*
 * A checkmark image view that keeps its own selected, received and enabled flags and shows one of
 * three drawables based on them. Each setter changes one flag and redraws only when asked, so
 * several flags can be set before a single changeImage call.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomIconView extends ImageView {

    private static final int RES_ID_NOT_SELECTED = R.drawable.checknotselected;
    private static final int RES_ID_SELECTED     = R.drawable.checkselected;
    private static final int RES_ID_RECEIVED     = R.drawable.checkimported;

    private boolean m_IsSelected = false;
    private boolean m_IsReceived = false;
    private boolean m_IsEnabled  = false;
    public CustomIconView(Context context) {
        super(context);
    }

    public CustomIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads View.setSelected. isSelected below returns this flag, not the View's own selected
     * state.
     */
    public void setSelected(boolean isSelected, boolean isChangeImage) {
        m_IsSelected = isSelected;
        if (isChangeImage) {
            changeImage();
        }
    }

    public boolean isSelected() {
        return m_IsSelected;
    }

    public void setReceived(boolean isReceived, boolean isChangeImage) {
        m_IsReceived = isReceived;
        if (isChangeImage) {
            changeImage();
        }
    }

    public boolean isReceived() {
        return m_IsReceived;
    }

    public void setEnabled(boolean isEnabled, boolean isChangeImage) {
        m_IsEnabled = isEnabled;
        if (isChangeImage) {
            changeImage();
        }
    }

    /**
     * Overrides View.isEnabled to return m_IsEnabled, so the single-argument View setEnabled does
     * not change what it reports.
     */
    public boolean isEnabled() {
        return m_IsEnabled;
    }


    /**
     * Selected takes priority over received, so with both true the selected image shows. The
     * enabled flag plays no part in choosing the image.
     */
    public void changeImage() {
        if (m_IsSelected) {
            setImageDrawable(null);
            setImageResource(RES_ID_SELECTED);
        }
        else if(m_IsReceived) {
            setImageDrawable(null);
            setImageResource(RES_ID_RECEIVED);
        }
        else {
            setImageDrawable(null);
            setImageResource(RES_ID_NOT_SELECTED);
        }
    }
}
