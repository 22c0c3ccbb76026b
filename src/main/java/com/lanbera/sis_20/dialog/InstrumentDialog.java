/*
 * Shows the strings in name as a list through InstrumentListAdapter, which also gets position and
 * this dialog's handler. A message with what 1000 on that handler closes the dialog, which lets
 * the adapter close it.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.adapter.InstrumentListAdapter;

public class InstrumentDialog extends Dialog
{

	private Context context;
	private ListView listview;
	private String[] name;
	private InstrumentListAdapter adapter;
	private int position;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the dialog; any what other than 1000 is ignored.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1000:
				cancel();
				break;

			default:
				break;
			}
		};
	};

	public InstrumentDialog(Context context, int theme, String[] name, int position)
	{
		super(context, theme);
		this.context = context;
		this.name = name;
		this.position = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.instrument);
		Init_Data();
		Init_View();
	}

	private void Init_Data()
	{

	}

	private void Init_View()
	{
		listview = (ListView) findViewById(R.id.listview);
		adapter = new InstrumentListAdapter(context, name, position, handler);
		listview.setAdapter(adapter);
	}

}
