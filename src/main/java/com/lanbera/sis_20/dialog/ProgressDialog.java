/*
 * Shows a status line chosen by type and, when is_progress is set, a progress text that other code
 * updates through setProgress. setProgress stores the text in a field and sends a message to the
 * handler, which then shows it. Message 1000 also checks whether the work is finished, while 1002
 * only updates the text. When the text under 1000 is exactly "100.0%", the status changes to a
 * finished message and the dialog closes after about a second.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;

public class ProgressDialog extends Dialog
{
	private Context context;
	private TextView tView, progress_s, texts;
	private LinearLayout test_progress;
	// type:标定设置，新决定光谱,1
	private int type;
	private String stu;
	private boolean is_progress;
	/**
	 * The handler reads stu when it handles a message, not when the message was sent, so two quick
	 * calls both show the later text.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1000:
				progress_s.setText(stu);
				// Only the exact string "100.0%" counts as finished; "100%" would leave the dialog
				// open.
				if (stu.equals("100.0%"))
				{
					tView.setText(context.getResources().getString(R.string.over_apparatus_zero));
					// The one-second pause runs on a new thread so the handler's thread is not
					// blocked while the finished message is showing.
					new Thread()
					{
						public void run()
						{
							try
							{
								sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							cancel();
						};
					}.start();
				}
				break;

			case 1002:
				progress_s.setText(stu);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Only what values 1000 and 1002 have an effect; the handler ignores any other value.
	 */
	public void setProgress(String stu, int what)
	{
		this.stu = stu;
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	public ProgressDialog(Context context, int theme, int type, boolean is_progress)
	{
		super(context, theme);
		this.context = context;
		this.type = type;
		this.is_progress = is_progress;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
		tView = (TextView) findViewById(R.id.text);
		progress_s = (TextView) findViewById(R.id.progress_s);
		texts = (TextView) findViewById(R.id.texts);
		test_progress = (LinearLayout) findViewById(R.id.test_progress);
		// Without is_progress, only the status line is visible.
		if (!is_progress)
		{
			progress_s.setVisibility(View.GONE);
		}
		// Type 0 and types 3 to 11 switch the status text to black, types 1 and 2 keep the
		// layout's color, and any other type keeps the layout's text.
		if (type == 0)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.now_apparatus_zero));
		}
		else if (type == 1)
		{
			tView.setText(context.getResources().getString(R.string.now_spectrum_decide));
		}
		else if (type == 2)
		{
			tView.setText(context.getResources().getString(R.string.new_decide));
		}
		else if (type == 3)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.open_history_data));
		}
		else if (type == 4)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.open_standard_data));
		}
		else if (type == 5)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.now_delete_history_data));
		}
		else if (type == 6)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.now_delete_standard_data));
		}
		else if (type == 7)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.now_save_contrast_data));
		}
		else if (type == 8)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.flash_r_now));
		}
		else if (type == 9)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.flash_w_now));
		}
		else if (type == 10)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.now_send));
		}
		else if (type == 11)
		{
			tView.setTextColor(Color.BLACK);
			tView.setText(context.getResources().getString(R.string.connecting));
		}
	}

	// 完全屏蔽掉系统的back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns false for every key and never passes the event on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			event.getRepeatCount();
		}
		return false;
	}
}
