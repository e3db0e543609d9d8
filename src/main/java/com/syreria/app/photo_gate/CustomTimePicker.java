/*
 * A number picker view. It inflates R.layout.picker into itself, wires the increment and decrement
 * buttons to onClick, and guards the text field with an input filter. onClick reads the field,
 * steps the value by one within m_Start..m_End, and reports the result to the registered
 * OnTimeChangedListener on every press. The filter, NumberPickerInputFilter forwarding to
 * NumberRangeKeyListener, keeps only digits and rejects any edit that would push the number above
 * m_End. setRange and setOnChangeListener should be called before the buttons are used: the range
 * starts as 0..0, and changeVal calls the listener without a null check.
 */
package com.syreria.app.photo_gate;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A view for selecting a number within a range.
 *
 */
public class CustomTimePicker extends LinearLayout implements View.OnClickListener {
    /**
     * Only these ten digits pass NumberRangeKeyListener, so a minus sign, spaces or separators are
     * stripped from any text typed or set.
     */
    private static final char[] DIGIT_CHARACTERS = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

  private OnTimeChangedListener m_OnTimeChangedListener;
	private EditText m_EditTextNum;
	private int m_Start;	// 選択範囲（始点）
	private int m_End;		// 選択範囲（終点）
	private final InputFilter m_NumberInputFilter;

/////////////////////////////////////////////////////////////////////////////////
//
//	コンストラクタ
//	    レイアウトファイルの設定
//	    ViewのID設定
//
/////////////////////////////////////////////////////////////////////////////////
	public CustomTimePicker(Context context) {
    		this(context, null);
	}

  public CustomTimePicker(Context context, AttributeSet attrs) {
      super(context, attrs);

      // インフレータの取得
      LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // ビュー読み込み
      View view = layoutInflater.inflate(
            R.layout.picker,
            this,
            true);

      // 増加ボタンのViewの取得とリスナーの設定
      Button incrButton = (Button)view.findViewById(R.id.increment);
      incrButton.setOnClickListener(this);

      // 減少ボタンのViewの取得とリスナーの設定
      Button decButton = (Button)view.findViewById(R.id.decrement);
      decButton.setOnClickListener(this);

      // テキストボックスのViewの取得
      m_EditTextNum = (EditText)view.findViewById(R.id.timepicker_input);

        // The EditText gets only the wrapper filter, which forwards to m_NumberInputFilter. As a
        // result, setText in onClick and setVal is range-checked too, not just typing.
        InputFilter inputFilter = new NumberPickerInputFilter();
        m_NumberInputFilter = new NumberRangeKeyListener();
        m_EditTextNum.setFilters(new InputFilter[] { inputFilter });
  }

/////////////////////////////////////////////////////////////////////////////////
//
//	［＋］［－］ボタン押し下げ
//
/////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		int nowVal;
		// Empty or non-numeric text, or digits beyond the int range, fall back to m_Start. Example
		// with range 1..12: empty text and + gives 2. Empty text and − leaves the field empty but
		// still reports 1 to the listener.
		try{
			// テキストボックスから現在の値を取得
			nowVal = Integer.valueOf(m_EditTextNum.getText().toString());
		}catch(NumberFormatException e){
			nowVal = m_Start;
		}

			//「＋」ボタンが押された場合の処理（テキストボックスの値を +1 する）
			if (view.getId() == R.id.increment) {
				// The bounds are inclusive: at m_End a + press changes nothing, yet changeVal
				// still reports the value.
				if(nowVal < m_End){
					nowVal ++;
					// テキストボックスに新しい値を設定
					m_EditTextNum.setText(Integer.toString(nowVal));
				}
			//「−」ボタンが押された場合の処理（テキストボックスの値を −1 する）
			} else if (view.getId() == R.id.decrement) {
				if(nowVal > m_Start){
					nowVal --;
					// テキストボックスに新しい値を設定
					m_EditTextNum.setText(Integer.toString(nowVal));
				}
			}

			// 現在の値を設定
			changeVal(nowVal);
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	現在の値を取得する
//
/////////////////////////////////////////////////////////////////////////////////
	public int getVal(){
		// As in onClick, empty text gives m_Start.
		return (m_EditTextNum == null) ? -1 :	// 大丈夫だと思うけど
				getSelectedPos(m_EditTextNum.getText().toString());
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	現在の値をセットする
//
/////////////////////////////////////////////////////////////////////////////////
	public void setVal(int inVal){
	    // The text goes through the range filter. A value above m_End leaves the field empty, so
	    // getVal then returns m_Start. A negative value loses its minus sign, so -5 shows as 5
	    // when 5 is within m_End.
	    if(m_EditTextNum != null)	// 大丈夫だと思うけど
	        m_EditTextNum.setText(Integer.toString(inVal));
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	現在の値を設定
//
/////////////////////////////////////////////////////////////////////////////////
	private void changeVal(int inVal)
	{
			// タイマーピッカー値の通知
			m_OnTimeChangedListener.onTimeChanged(this, inVal);
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	文字列を数値に変換（変換できなければ始点）
//
/////////////////////////////////////////////////////////////////////////////////
    private int getSelectedPos(String str) {
        int nowVal;
	    try{
	        nowVal = Integer.parseInt(str);
	    }catch(NumberFormatException e){
	        // Digits beyond the int range are above any range.
    		nowVal = str.matches("[0-9]+") ? Integer.MAX_VALUE : m_Start;
   	    }

        return nowVal;
    }

/////////////////////////////////////////////////////////////////////////////////
//
//	選択範囲の設定
//
/////////////////////////////////////////////////////////////////////////////////
	public void setRange(int inStart, int inEnd)
	{
		// Only stores the bounds. It does not check that inStart <= inEnd and does not re-check
		// the text already shown.
		m_Start = inStart;
		m_End = inEnd;
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	リスナーの設定
//
/////////////////////////////////////////////////////////////////////////////////
	public void setOnChangeListener(OnTimeChangedListener listener) {
    	m_OnTimeChangedListener = listener;
  	}

/////////////////////////////////////////////////////////////////////////////////
//
//	リスナーのインターフェース
//
/////////////////////////////////////////////////////////////////////////////////
	public interface OnTimeChangedListener {
		void onTimeChanged(CustomTimePicker view, int num);
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	入力値の監視
//
/////////////////////////////////////////////////////////////////////////////////
	private class NumberPickerInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return m_NumberInputFilter.filter(source, start, end, dest, dstart, dend);
        }
    }

/////////////////////////////////////////////////////////////////////////////////
//
//	入力値の確認
//
/////////////////////////////////////////////////////////////////////////////////
	private class NumberRangeKeyListener extends NumberKeyListener {

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        protected char[] getAcceptedChars() {
            return DIGIT_CHARACTERS;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 数値が既定範囲内にあるかチェックする
        	CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            // super.filter drops characters outside DIGIT_CHARACTERS and returns null when it kept
            // everything; in that case the original slice of source is used.
            if (filtered == null) {
                filtered = source.subSequence(start, end);
            }

            // Builds the text as it would read after the edit: dest before dstart, then the new
            // characters, then dest after dend.
            String str = String.valueOf(dest.subSequence(0, dstart))
                    + filtered + dest.subSequence(dend, dest.length());
            CharSequence result = str;

            if (!"".equals(str)) {
            	int val = getSelectedPos(str);
            	// Only the upper bound is checked, so a value below m_Start is accepted here.
            	// Example with 0..59: typing 5 then 9 gives 59 and is kept; a further 9 gives 599
            	// and is dropped by returning empty. An over-long digit string maps to
            	// Integer.MAX_VALUE and is dropped too.
            	if(val > m_End){
            		result = "";
            	}else{
            		result = filtered;
            	}
            }

            return result;
        }
    }
}
