/*
 * Bean for an outgoing command. It carries a command string, source and target address arrays, a
 * content string and an end marker. The accessors store and return the given references unchanged
 * and validate nothing.
 */
package com.lanbera.sis_20.bean;

public class SendOrder {
	
	private String CMD;						// 命令
	private String FromAddr[];				// 原地址
	private String ToAddr[];				// 目标地址
	private String Content;					// 内容
	private String END;						// 结束
	public String getCMD() {
		return CMD;
	}
	public void setCMD(String cMD) {
		CMD = cMD;
	}
	public String[] getFromAddr() {
		return FromAddr;
	}
	public void setFromAddr(String[] fromAddr) {
		FromAddr = fromAddr;
	}
	public String[] getToAddr() {
		return ToAddr;
	}
	public void setToAddr(String[] toAddr) {
		ToAddr = toAddr;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getEND() {
		return END;
	}
	public void setEND(String eND) {
		END = eND;
	}
	
}
