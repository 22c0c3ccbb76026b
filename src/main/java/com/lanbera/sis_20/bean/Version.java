/*
 * Declares three private String fields and no methods.
 */
package com.lanbera.sis_20.bean;

public class Version {
	
	private String version;
	
	private String version_messg;
	
	private String version_size;
	
}
