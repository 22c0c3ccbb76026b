/*
 * Holds a list of DarwMode entries and a boolean array of selection flags; getters return the
 * stored references themselves.
 */
package com.lanbera.sis_20.bean;

import java.util.List;

public class ListMode {
	
	private List<DarwMode> list;

	private boolean[] isSelect;

	public boolean[] getIsSelect() {
		return isSelect;
	}

	public void setIsSelect(boolean[] isSelect) {
		this.isSelect = isSelect;
	}

	public List<DarwMode> getList() {
		return list;
	}

	public void setList(List<DarwMode> list) {
		this.list = list;
	}
	
}
