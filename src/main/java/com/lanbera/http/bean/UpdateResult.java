package com.lanbera.http.bean;

/**
 * The cloud server's JSON reply, read with Gson, so the JSON keys are the field names. status 0
 * means success; the other fields are filled by the requests that return them: error (a message),
 * trusted (login), user (bind), version, url and filename (update check), reportrUrl (report
 * upload).
 */
public class UpdateResult {
	
	private int status;
	
	private String error;
	
	private boolean trusted;
	
	private String version;
	
	private String url;
	
	private String filename;
	
	private String reportrUrl;
	
	public User user;
	
	/**
	 * The bound account: userstate 0 means the account already has a password.
	 */
	public static class User {
		
		private String userName;
		
		public int userstate;
		
		public String getUserName() {
			return userName;
		}
	}

	public int getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public boolean getTrusted() {
		return trusted;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public String getReportrUrl() {
		return reportrUrl;
	}
	
}
