/*
 * Runs as a sticky service that starts the main activity's server on each start command and stops
 * it when destroyed. Binding returns a binder whose getService hands back this service.
 */
package cn.lanbera.spics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanbera.sis_20.ui.MainActivity;

public class MyService extends Service {
	
	private final IBinder binder =new MyBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		MainActivity.getInstance().StartServer();
		
		// START_STICKY lets the system recreate the service after it is killed, which runs
		// onStartCommand and so StartServer again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		
		System.out.println("myService onDestroy ");
		
		try{
			MainActivity.getInstance().stopserver();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	public class MyBinder extends Binder {
		
		MyService getService() {
			
			return MyService.this;
		}
	}

}
