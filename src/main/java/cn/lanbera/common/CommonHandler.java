/*
 * Lazy singleton that posts a code and a string to one of two Handlers. The static Handler
 * references are read once when the class is initialized, from the MainActivity and upperHandler
 * instances. Later changes to those instances' handler fields are not seen here.
 */
package cn.lanbera.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import cn.lanbera.upperServer.upperHandler;

import com.lanbera.sis_20.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

/*
 * the handler's factory
 */
@SuppressLint("HandlerLeak")
public class CommonHandler {
	public static CommonHandler instance = null;
	public static  Handler commonHandler = MainActivity.getInstance().handler;
	public static  Handler lowToUpHandler = upperHandler.getInstance().UpHandler;
	
	Map<String, Object> map = new HashMap<String, Object>();
	
	
	public static CommonHandler getInstance(){
		if(instance == null){
			instance = new CommonHandler();
		}
		return instance;
	}
	
	Message msg1 = null;
	Message msg2 = null;
	
	public void sendMessage(int what,String callback){
		// obtainMessage takes a pooled Message; what carries the code and obj carries the string.
		msg1 = commonHandler.obtainMessage();
		msg1.what = what;
		msg1.obj = callback;
		commonHandler.sendMessage(msg1);
	} 
	
	public void sendLowUpMessage(int what,String callback){
		msg2 = lowToUpHandler.obtainMessage();
		msg2.what = what;
		msg2.obj = callback;
		lowToUpHandler.sendMessage(msg2);
	}
}
