/*
 * Plain data holder for a command, its state, a parameter array and an END string. The
 * three-argument constructor leaves END null.
 */
package cn.lanbera.common;

/**
 * jsonBean
 * 
 */

public class JsonBean {
	private String CMD;
	private String State;
	private String[] Parameters;
	private String END;
	
	public JsonBean(){}
	
	public JsonBean(String CMD,String State,String[] Parameters){
		this.CMD = CMD;
		this.State= State;
		this.Parameters = Parameters;
	}
	
	public String getCMD() {
		return CMD;
	}
	public void setCMD(String CMD) {
		this.CMD = CMD;
	}
	public String getState() {
		return State;
	}
	public void setState(String State) {
		this.State = State;
	}
	/**
	 * This returns the stored array itself, so changes a caller makes to it change this bean.
	 */
	public String[] getParameters() {
		return Parameters;
	}
	public void setParameters(String[] Parameters) {
		this.Parameters = Parameters;
	}

	public String getEND() {
		return END;
	}

	public void setEND(String eND) {
		END = eND;
	}
}
