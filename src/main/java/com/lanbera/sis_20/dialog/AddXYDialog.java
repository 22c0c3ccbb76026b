/*
 * Dialog with two text fields pre-filled with the x and y strings passed to the constructor. When
 * it is cancelled, it writes both fields' current text into AreaSetPolygonActivity's static a_x
 * and a_y before closing.
 */
package com.lanbera.sis_20.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.lanbera.sis_20.R;
import com.lanbera.sis_20.ui.AreaSetPolygonActivity;

public class AddXYDialog extends Dialog {

    private String x;
    private String y;
    private EditText e_x;
    private EditText e_y;
    private Context context;
    
    private boolean is_add = true;
    
    public AddXYDialog(Context context, int theme,boolean is_add,String it_x,String it_y) {
        super(context, theme);
        this.context = context;
        this.is_add = is_add;
        this.x = it_x;
        this.y = it_y;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_y);
        
        e_x = (EditText)findViewById(R.id.x);
        e_y = (EditText)findViewById(R.id.y);
        e_x.setText(x);
        e_y.setText(y);
    }
    
    /**
     * This override is the only place edited values leave the dialog. e_x and e_y are set only in
     * onCreate, so cancel() must not run before the dialog has been created.
     */
    @Override
    public void cancel() {
    	System.out.println("cancel");
    	// Both values are written before super.cancel(), so they are already in place when any
    	// cancel listener runs.
    	AreaSetPolygonActivity.a_x = e_x.getText().toString();
		AreaSetPolygonActivity.a_y = e_y.getText().toString();
    	super.cancel();
    }
}
