/*
 * Bean with a command string, a state string, a parameter array and an end string, each with a
 * plain getter and setter that do no checks.
 */
package com.lanbera.sis_20.bean;

public class Order {
	
	private String CMD;
	private String State;
	private String[] Parameters;
	private String END;
	
	public String getCMD() {
		return CMD;
	}
	public void setCMD(String cMD) {
		CMD = cMD;
	}
	public String getState() {
		return State;
	}
	public void setState(String state) {
		State = state;
	}
	public String[] getParameters() {
		return Parameters;
	}
	public void setParameters(String[] parameters) {
		Parameters = parameters;
	}
	public String getEND() {
		return END;
	}
	public void setEND(String eND) {
		END = eND;
	}
	
}
