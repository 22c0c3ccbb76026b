/*
 * Hands an implementer a list of file name strings.
 */
package com.lanbera.interfaces;

import java.util.ArrayList;

public interface CloudInterface {
	public void setFileName(ArrayList<String> list);
}
