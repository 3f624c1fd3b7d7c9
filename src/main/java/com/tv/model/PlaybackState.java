package com.tv.model;

public class PlaybackState {
	
	private String sessionId;
	private boolean loggedIn = false;
	private String error = "";

	public void setError(String error) {
		this.error = error;
	}

	public void setLoggedIn(boolean val){
		this.loggedIn = val;
	}
	
	public boolean isLoggedIn(){
		return this.loggedIn;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Never returns null: a null passed to setError is turned into an empty string on first
	 * read.
	 */
	public String getError() {
		if(error == null){
			error = "";
		}
		return error;
	}

}
