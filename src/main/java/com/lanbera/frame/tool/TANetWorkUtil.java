/*
 * Answers two network questions for the device: which IPv4 address it can be reached at, found by
 * scanning its interfaces, and whether Android reports Wi-Fi as connected. Neither method keeps
 * state or throws.
 */
package com.lanbera.frame.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class TANetWorkUtil {

	/**
	 * The first IPv4 address of this device that is not loopback, or "" when there is none.
	 */
	public static String getLocalIPAdress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Loopback and IPv6 addresses are skipped, so the first other IPv4 address in
					// interface order wins.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached both when no address matches and after a SocketException.
		return "";
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager or a null Wi-Fi NetworkInfo both count as not connected.
		if (manager == null)
			return false;
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
