/*
 * Action menu for one history record, opened with a type flag, the record's position, the record
 * list and a place array. Most actions send coded messages to one of two handlers and then cancel.
 * handler gets 1000 and the upload message, whose arg1 carries type. handler2 gets the
 * type-dependent codes and the messages that carry position. A zero type and a non-zero type pick
 * different codes and labels, and only a non-zero type reveals the contrast option. Show data
 * opens a SelectDialog instead of sending anything.
 */
package com.lanbera.sis_20.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.bean.HistoryData;

import java.util.List;

public class HistoryHandleDialog extends Dialog implements android.view.View.OnClickListener{
	
	private Context context;
	
	private LinearLayout camera;
	private LinearLayout album;
	private LinearLayout upload;
	private LinearLayout show_data;
	private LinearLayout setContrast;
	private LinearLayout delete_one;
	private Handler handler2;
	/**
	 * Shared by most branches, but a fresh Message is created before every send, since one Message
	 * cannot be sent twice.
	 */
	private Message msg;
	private TextView one;
	private TextView two;
	/**
	 * 0 selects the first code of each pair below and the set_standard label; any other value
	 * selects the second code and cancel_standard.
	 */
	private int type;
	
	private Handler handler;
	
	/**
	 * Replaced each time show data is chosen.
	 */
	private SelectDialog dialog;
	
	/**
	 * Not used by this dialog's own actions; list and place are only handed on to SelectDialog.
	 */
	private List<HistoryData> list;
	
	private int [] place;
	
	private int position;
	
	public HistoryHandleDialog(Context context, int theme,Handler handler,Handler handler2 ,int type, int[] place ,List<HistoryData> list, int position) {
        super(context, theme);
        this.context = context;
        this.handler = handler;
        this.type = type ;
        this.handler2 = handler2 ;
        this.place = place ;
        this.list = list ;
        this.position = position;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_select);
        
        delete_one = (LinearLayout)findViewById(R.id.delete_one);
        delete_one.setOnClickListener(this);
        
        camera = (LinearLayout)findViewById(R.id.camera);
        camera.setOnClickListener(this);
        
        album = (LinearLayout)findViewById(R.id.album);
        album.setOnClickListener(this);
        
        show_data = (LinearLayout)findViewById(R.id.show_data);
        show_data.setOnClickListener(this);
        
        setContrast = (LinearLayout)findViewById(R.id.setContrast);
        setContrast.setOnClickListener(this);
        
        upload = (LinearLayout)findViewById(R.id.upload);
        upload.setOnClickListener(this);
        
        one = (TextView)findViewById(R.id.one);
        one.setText(context.getResources().getText(R.string.delete_handle));
        
        two = (TextView)findViewById(R.id.two);
        // A non-zero type relabels the second entry and makes setContrast visible. With type 0 its
        // visibility is whatever the layout declares.
        if(type == 0){
        	two.setText(context.getResources().getText(R.string.set_standard));
        }else{
        	two.setText(context.getResources().getText(R.string.cancel_standard));
        	setContrast.setVisibility(View.VISIBLE);
        }
    }

	@SuppressLint("NewApi") @Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Delete asks for confirmation first. Only the positive button sends 1014 for type 0, or
		// 1015 otherwise, to handler2 with position in the bundle. This dialog is not cancelled on
		// this path.
		case R.id.delete_one:
			
			new AlertDialog.Builder(context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(context.getResources().getString(R.string.delete)).setMessage(context.getResources().getString(R.string.delete_is_ok))
			.setPositiveButton(context.getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					
					if(type == 0){
						msg = new Message();
						msg.setData(bundle);
						msg.what = 1014;
						handler2.sendMessage(msg);
					}else{
						msg = new Message();
						msg.setData(bundle);
						msg.what = 1015;
						handler2.sendMessage(msg);
					}
					
				}
			})
			.setNegativeButton(context.getResources().getString(R.string.cancel), null).show();
			
			break;
		// Camera notifies both handlers, 1000 to handler and then 1005 or 1006 to handler2 by
		// type, before the dialog closes.
		case R.id.camera:
			msg = new Message();
			msg.what = 1000;
			handler.sendMessage(msg);
			
			if (type == 0){
				msg = new Message();
				msg.what = 1005;
				handler2.sendMessage(msg);
			}else{
				msg = new Message();
				msg.what = 1006;
				handler2.sendMessage(msg);
			}
			cancel();
			break;
		// Album sends 1003 for type 0 and 1004 otherwise, only to handler2.
		case R.id.album:
			if (type == 0){
				msg = new Message();
				msg.what = 1003;
				handler2.sendMessage(msg);
			}else{
				msg = new Message();
				msg.what = 1004;
				handler2.sendMessage(msg);
			}
			cancel();
			break;
		// Show data leaves this dialog open and layers a SelectDialog over it.
		case R.id.show_data:
			Select_Dialog(0);
			break;
		case R.id.upload:
			// Sends code 1005 to handler with type in arg1, so the receiver can tell type 0 from
			// the others without a second code.
			Message msg2 = new Message();
			msg2.what = 1005;
			msg2.arg1 = type;
			handler.sendMessage(msg2);
			cancel();
			break;
		case R.id.setContrast:
			Message msg4 = new Message();
			// Uses the same "position" key as the delete path, so the receiver reads both the same
			// way.
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			msg4.setData(bundle);
			msg4.what = 1013;
			handler2.sendMessage(msg4);
			cancel();
			break;
		}
	}
	
	/**
	 * The parameter shadows the type field, and the only call passes 0, so SelectDialog receives 0
	 * whatever this dialog's type is. The other arguments are the list, the fixed value -3,
	 * handler and place. The window parameters are read and written back unchanged, the cancel
	 * listener does nothing, and touching outside does not close the dialog.
	 */
	private void Select_Dialog(int type){
		dialog = new SelectDialog(context,R.style.save_DialogThemes,list, -3 ,type,handler,place);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		dialogWindow.setAttributes(p);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.setCanceledOnTouchOutside(false);// 在dialog
		// 外不能dismiss
		dialog.show();
	}
	
}
