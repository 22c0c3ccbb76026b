package com.ble.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for the vendor BLE SDK's BleService: the bound service the app binds at start-up
 * (MainActivity.onCreate) and hands to LeProxy.initBleService. The link itself is kept by the
 * LeProxy stand-in, which carries the frames to the simulated meter over a local TCP connection.
 */
public class BleService extends Service {

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
