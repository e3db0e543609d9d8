/*
 * An EditText that adds only a boolean flag, false until callers set it, to mark whether editing
 * is in progress; the class never reads the flag itself.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 名前入力欄. 編集中かどうかを保持するEditText
 */
public class EditTextEx extends EditText {

	/** 編集中フラグ */
	private boolean m_IsEditing = false;

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsEditing(boolean isEditing) {
		m_IsEditing = isEditing;
	}

	public boolean getIsEditing() {
		return m_IsEditing;
	}
}
