/*
 * Dialog for changing the stored password: the user enters the current password and the new one
 * twice. OK runs the checks in order and shows a toast for the first one that fails. On success
 * the new password goes into both SystemSettingActivity.Pass and MyApplication.Pass, and message
 * 1001 is sent to the handler given to the constructor. The success path does not close the
 * dialog, while Cancel does.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.application.MyApplication;
import com.lanbera.sis_20.ui.SystemSettingActivity;

public class AmendPassDialog extends Dialog implements android.view.View.OnClickListener{
	
	private Handler handler;
	private Context context;
	
	private TextView ok;
	private TextView cancel;
	private EditText amend_pass_old;
	private EditText amend_pass_new_one;
	private EditText amend_pass_new_two;
	
	private String old_pass;
	private String new_pass_one;
	private String new_pass_two;
	
	
	public AmendPassDialog(Context context, int theme,Handler handler) {
		super(context, theme);
		this.handler = handler;
		this.context = context;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amend_pass);
        
        Init_Data();
        Init_View();
    }

	/**
	 * Click listeners are bound here, so the buttons respond only after onCreate has run.
	 */
	private void Init_View() {
		amend_pass_old = (EditText)findViewById(R.id.amend_pass_old);
		amend_pass_new_one = (EditText)findViewById(R.id.amend_pass_new_one);
		amend_pass_new_two = (EditText)findViewById(R.id.amend_pass_new_two);
		
		ok = (TextView)findViewById(R.id.ok);
		ok.setOnClickListener(this);
		cancel = (TextView)findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
	}

	private void Init_Data() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			cancel();
			break;
		case R.id.ok:
			// First check: the old-password field must be non-empty and equal MyApplication.Pass
			// exactly, or no new value is looked at.
			if(amend_pass_old.getText().toString() == null || amend_pass_old.getText().toString().equals("") || !amend_pass_old.getText().toString().equals(MyApplication.Pass)){
				Toast.makeText(context, context.getResources().getString(R.string.amend_pass_old_false), Toast.LENGTH_SHORT).show();
			}else if(amend_pass_new_one.getText().toString() == null || amend_pass_new_one.getText().toString().equals("") || 
					 amend_pass_new_two.getText().toString() == null || amend_pass_new_two.getText().toString().equals("")){
				Toast.makeText(context, context.getResources().getString(R.string.amend_pass_new_null), Toast.LENGTH_SHORT).show();
			}else if(!amend_pass_new_one.getText().toString().equals(amend_pass_new_two.getText().toString())){
				Toast.makeText(context, context.getResources().getString(R.string.amend_pass_new_false), Toast.LENGTH_SHORT).show();
			}else{
				// Both static copies are updated together so the settings screen and the
				// application-wide value agree before the handler is told.
				SystemSettingActivity.Pass = amend_pass_new_one.getText().toString();
				MyApplication.Pass = SystemSettingActivity.Pass;
				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessage(msg);
			}
			break;
		}
		
	}
}
