/*
 * Picker dialog with three options: camera, album and clear scene. Tapping one sends a message
 * with its own code to the handler passed in, then cancels the dialog. The handler's owner acts on
 * codes 3003, 3004 and 3044, so the two sides must stay in step.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.lanbera.sis_20.R;

public class CameraDialog extends Dialog implements android.view.View.OnClickListener{
	
	private Context context;
	
	private LinearLayout camera;
	private LinearLayout album;
	private LinearLayout clear_scene;
	
	private Handler handler;
	
	public CameraDialog(Context context, int theme,Handler handler) {
        super(context, theme);
        this.context = context;
        this.handler = handler;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_select);
        
        camera = (LinearLayout)findViewById(R.id.camera);
        camera.setOnClickListener(this);
        
        album = (LinearLayout)findViewById(R.id.album);
        album.setOnClickListener(this);
        
        clear_scene = (LinearLayout)findViewById(R.id.clear_scene);
        clear_scene.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View v) {
		
		// Each branch sends its message before calling cancel(), so the message is queued even
		// though the dialog closes at once.
		switch (v.getId()) {
		case R.id.album:
			Message msg_2 = new Message();
			msg_2.what = 3003;
			handler.sendMessage(msg_2);
			cancel();
			break;
		case R.id.camera:
			Message msg = new Message();
			msg.what = 3004;
			handler.sendMessage(msg);
			cancel();
			break;
		case R.id.clear_scene:
			Message msg_3 = new Message();
			msg_3.what = 3044;
			handler.sendMessage(msg_3);
			cancel();
			break;
		}
		
	}
	
}
