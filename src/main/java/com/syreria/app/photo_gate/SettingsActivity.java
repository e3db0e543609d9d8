/*
 * Lets the user edit a stored name and a wait time in seconds, and open a reset confirmation. The
 * name field is loaded from PhotoGateUtil and filtered as it is typed. It is saved when the
 * keyboard action fires on a non-empty value, and again on either back path, where an emptied
 * field first reverts to the text it held when editing began. The wait time is picked as two
 * decimal digits in a dialog that is built once and reused, and OK writes it back to both
 * PhotoGateUtil and the label. Start and stop of the screen are reported to TraceUtility.
 */
package com.syreria.app.photo_gate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

public class SettingsActivity extends Activity
{
	/**
	 * Public cap on name length, enforced as the second input filter.
	 */
	public static final int NAME_LIMIT = 26;
	/**
	 * Accepts one or more characters in the ranges '!' to '[' and ']' to '~', so space, backslash
	 * and any non-ASCII character are refused.
	 */
	private static final String NAME_INPUT_FILTER = "^[!-\\[\\]-~]+$"; 
	
	/**
	 * Each edit passes NameFilter first, then the length cap.
	 */
	private final InputFilter[] FILETERS = {new NameFilter(), new InputFilter.LengthFilter(NAME_LIMIT)};
			
	private EditTextEx	m_EditName;
	/**
	 * Name captured on the first click of an editing session and restored when the field is left
	 * empty. It stays null until that first click.
	 */
	private String		m_BeforeEditName;
	/**
	 * Built on the first tap of the wait-time row, then reused, so picker values carry over
	 * between shows.
	 */
	private WaitTimeDialog m_WaitTimeDialog = null;
	private TextView	   m_TextViewWaitTime;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stored before the permission check so PhotoGateUtil has a context even on the failing
        // path.
        PhotoGateUtil.ctx_target = getApplicationContext();
        try
        {
        	if (!PhotoGateUtil.permissionCheck(getApplicationContext()))
        	{
        		// Without permission, the activity closes and the whole app process is ended
        		// rather than showing the screen.
        		finish();
        		android.os.Process.killProcess(android.os.Process.myPid());
        	}
        	else
        	{
		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		        setContentView(R.layout.settings);
		        m_TextViewWaitTime = (TextView)findViewById(R.id.textViewWaitTime);
		        setBack();
		        setEditName();
		        setWaitTime();
		        setReset();
        	}
        }
        catch (Exception ex)
        {
        	PhotoGateUtil.writeLog("設定", ex);
        }
    }
	
	@Override
	public void onBackPressed(){
		saveNameAndFinish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Runs after super.onDestroy, releasing the view tree under the settings root.
		PhotoGateUtil.cleanupView(findViewById(R.id.rootSettings));
	}

	private void setBack(){
		ImageView backTopPageButton = (ImageView)findViewById(R.id.backTopPageButton);
		backTopPageButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				saveNameAndFinish();
			}
		});
	}

	/**
	 * Both back paths, the on-screen button and the system key, end here: an emptied name reverts to
	 * the value from before editing before it is saved.
	 */
	private void saveNameAndFinish(){
		if(m_EditName.getText().toString().equals("")) {
			m_EditName.setText(m_BeforeEditName);
		}
		m_EditName.setIsEditing(false);
		PhotoGateUtil.setName(m_EditName.getText().toString());
		
		finish();
	}
	
	private void setEditName()
	{
		m_EditName = (EditTextEx)findViewById(R.id.editTextName);
		m_EditName.setText(PhotoGateUtil.getName());
	    //Enterキー押下時
		m_EditName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IMEを閉じる
		        return handleEditorAction(v);
			}
		});
		m_EditName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The isEditing flag ensures that only the first click of a session records the
				// revert value; later clicks would capture partly edited text.
				if( m_EditName.getIsEditing() == false )
				{
					m_EditName.setIsEditing(true);
					m_BeforeEditName = ((TextView)v).getText().toString();
				}
			}
		});
		
		m_EditName.setFilters(FILETERS);		
		// The cursor is moved to the end and then back, so it finally rests at position 0.
		m_EditName.setSelection(m_EditName.getText().length());
		m_EditName.setSelection(0);
	}
	
	private static class NameFilter implements InputFilter {
        /**
         * Judges the whole inserted chunk, so a paste holding one refused character is dropped
         * entirely. A deletion passes an empty source, and returning empty keeps it a deletion.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        	
        	String s = source.toString();
        	if(!s.matches(NAME_INPUT_FILTER)) {
        		return "";
        	}
        	
        	return source;
        }
    }
	
	
	/**
	 * An empty name returns true, consuming the action so default handling does not run and
	 * nothing is saved. Otherwise it ends the editing session, saves, and returns false so default
	 * handling proceeds.
	 */
	private boolean handleEditorAction(TextView v)
	{
		if (v.getText().toString().equals(""))
		{
			return true;
		}
		else
		{
			m_EditName.setIsEditing(false);
			PhotoGateUtil.setName(v.getText().toString());
			return false;
		}
	}	

	private void setWaitTime(){
		View itemWaitTime = findViewById(R.id.settingsItemWaitTime);
		itemWaitTime.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Like the back paths, leaving the row with an emptied name restores the captured
				// name first.
				if (m_EditName.getText().toString().equals("")) {
					m_EditName.setText(m_BeforeEditName);
				}
				if (m_WaitTimeDialog == null)
				{
					m_WaitTimeDialog = new WaitTimeDialog();
				}
				m_WaitTimeDialog.show();
			}
		});
		TextView textViewWaitTime = (TextView)findViewById(R.id.textViewWaitTime);
		int sec = PhotoGateUtil.getWaitTime();
		// A negative stored time shows as WAIT_TIME_DEFAULT (60). The dialog uses the same default,
		// so the label and pickers agree (6 and 0).
		if (sec < 0)
		{
			sec = PhotoGateUtil.WAIT_TIME_DEFAULT;
		}
		textViewWaitTime.setText(Integer.toString(sec));
	}
	
	private void setReset()
	{
		View itemReset = findViewById(R.id.settingsItemReset);
		itemReset.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (m_EditName.getText().toString().equals(""))
				{
					m_EditName.setText(m_BeforeEditName);
				}
				// The name is restored before the confirmation opens, mirroring the wait-time row.
				new CustomDialog(SettingsActivity.this, CustomDialog.DialogKey.RESET_CONFIRM).show();
			}
		});
	}
	
	private class WaitTimeDialog implements CustomTimePicker.OnTimeChangedListener
	{
		private CustomTimePicker m_DigitPicker1;
		private CustomTimePicker m_DigitPicker2;
		private AlertDialog m_Dialog;
		private View m_Layout;
		
		public WaitTimeDialog()
		{
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// Initial digits are read from storage only here, since the dialog is created once. A
			// stored 37 gives tens 3 and units 7.
			m_Layout = inflater.inflate(R.layout.wait_time, (ViewGroup)findViewById(R.id.rootWaitTime));

			int sec = PhotoGateUtil.getWaitTime();
			if (sec < 0)
			{
				sec = PhotoGateUtil.WAIT_TIME_DEFAULT;
			}
			m_DigitPicker1 = (CustomTimePicker)m_Layout.findViewById(R.id.customTimePicker1);
			m_DigitPicker1.setRange(0, 9);
			m_DigitPicker1.setOnChangeListener(this);
			m_DigitPicker1.setVal(sec / 10);
			m_DigitPicker2 = (CustomTimePicker)m_Layout.findViewById(R.id.customTimePicker2);
			m_DigitPicker2.setRange(0, 9);
			m_DigitPicker2.setOnChangeListener(this);
			m_DigitPicker2.setVal(sec % 10);

			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setView(m_Layout);
			
			builder.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Tens picker times ten plus units picker, so 4 and 5 give 45. The result
					// ranges from 1 to 99 because onTimeChanged never leaves both pickers at zero;
					// an emptied picker counts as zero, so only two emptied pickers give 0.
					int sec = 10 * m_DigitPicker1.getVal() + m_DigitPicker2.getVal();
					m_TextViewWaitTime.setText(Integer.toString(sec));
					PhotoGateUtil.setWaitTime(sec);
					dialog.cancel();
				}
			});
			
			builder.setNegativeButton(R.string.COMMON_CANCEL, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			m_Dialog = builder.create();
		}
		/**
		 * Forbids a total of zero by pushing the picker just moved to 1. From 1 and 0, rolling the
		 * tens down to 0 resets it to 1, giving 10 again.
		 */
		public void onTimeChanged(CustomTimePicker costumTimePicker, int val)
		{
			if (m_DigitPicker1.getVal() == 0 && m_DigitPicker2.getVal() == 0)
			{
				costumTimePicker.setVal(1);
			}
		}
		
		public void show()
		{
			m_Dialog.show();
		}
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Closes the tracing started in onStart for the same view ID.
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.SETTING_VIEW);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.SETTING_VIEW);
	}
}
