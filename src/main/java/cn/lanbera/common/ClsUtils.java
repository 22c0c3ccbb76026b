/*
 * Calls Bluetooth device methods by name through reflection on btClass and unboxes the Boolean
 * they return. getMethod only finds public methods, and lookup or invocation errors pass up to the
 * caller. printAllInform logs the public method and field names of a class.
 */
package cn.lanbera.common;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Use to achive the control of the bluetooth
 * 
 */
public class ClsUtils
{
	private static final String TAG="ClsUtils";

	/**
	 * 与设备配对
	 */
	public static boolean createBond(Class btClass,BluetoothDevice btDevice)	throws Exception
	{
		Log.d(TAG, "createBond");
		// The method is found on btClass but invoked on btDevice, so btDevice must be an instance
		// of that class.
		Method createBondMethod=btClass.getMethod("createBond");
		Boolean returnValue=(Boolean)createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean setPin(Class btClass, BluetoothDevice btDevice,
			String str) throws Exception
	{
		boolean result=false;
		// The PIN is passed as bytes from getBytes, which uses the platform default charset.
		Method removeBondMethod=btClass.getMethod("setPin", byte[].class);
		Boolean returnValue=(Boolean)removeBondMethod.invoke(btDevice,
				new Object[]{str.getBytes()});
		result=returnValue.booleanValue();

		return result;
	}

	public static boolean autoBond(Class btClass,BluetoothDevice device,String strPsw) throws Exception
	{
		boolean result=false;
		Log.d(TAG, "autoBond BT BT BT BT BTBBBBBBBBBBBBBBBBBBBBT");
		// Despite its name, this only calls setPin with the password bytes, exactly as setPin
		// does; it starts no bonding.
		Method autoBondMethod=btClass.getMethod("setPin", byte[].class);
		Boolean returnValue=(Boolean)autoBondMethod.invoke(device,
				new Object[]{strPsw.getBytes()});
		result=returnValue.booleanValue();

		return result;
	}

	public static boolean cancelBondProcess(Class btClass,BluetoothDevice device) throws Exception
	{
		Method createBondMethod=btClass.getMethod("cancelBondProcess");
		Boolean returnValue=(Boolean)createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	public static boolean cancelPairingUserInput(Class btClass,BluetoothDevice device) throws Exception
	{
		Method createBondMethod=btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue=(Boolean)createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	public static void printAllInform(Class clsShow)
	{
		try
		{ Method[] hideMethod=clsShow.getMethods();
			// getMethods also lists public methods inherited from superclasses.
			for(int i=0;i < hideMethod.length;i++){
				Log.e("method name",hideMethod[i].getName()+";and the i is "+i);
			}
			// getFields returns only public fields, inherited ones included.
			Field[] allFields=clsShow.getFields();
			for(int i=0;i < allFields.length;i++)
			{
				Log.e("Field name",allFields[i].getName());
			}
		}catch(SecurityException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
