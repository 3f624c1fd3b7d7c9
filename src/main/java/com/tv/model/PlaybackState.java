package com.tv.model;

public class PlaybackState {
	
	private String streamUrl;
	private boolean muted = false;
	private String subtitle = "";

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setMuted(boolean val){
		this.muted = val;
	}
	
	public boolean isMuted(){
		return this.muted;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * Never returns null: a null passed to setSubtitle is turned into an empty string on first
	 * read.
	 */
	public String getSubtitle() {
		if(subtitle == null){
			subtitle = "";
		}
		return subtitle;
	}

}
