/*
 * Outcome callback: success carries a file name, fail and except nothing.
 */
package com.lanbera.interfaces;

public interface CloudResult {
	public void success(String fileName);
	
	public void fail();
	
	public void except();
}
