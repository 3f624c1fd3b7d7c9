/*
 * Immutable record of one channel row, every value held as a string, except that the slogan can be
 * replaced after construction. The values are positional: TvUtils.toChannel passes cursor columns
 * 1 to 18 straight into the constructor, so the parameter order must follow TvDatabase's column
 * order.
 */
package com.tv.model;

/**
 * A tv or radio channel of the playlist, as stored in TvDatabase. The constructor takes the
 * values in the order of TvDatabase.saveChannel and of its cursor columns (after row_id).
 */
public class RadioChannel {
	private final String id;
	private final String name;
	private final String url;
	private final String streamType;
	private final String logoUrl;
	private final String whiteLogoUrl;
	/**
	 * Held as the stored text, not parsed into a boolean.
	 */
	private final String locked;
	private final String lockedMessage;
	private final String timeshiftBeforeEvent;
	private final String timeshiftAfterEvent;
	private final String drm;
	private final String availability;
	private final String group;
	private final String audio;
	private final String dvbMrl;
	private final String multicastSource;
	/**
	 * The only field that isn't final; setSlogan replaces it after the row has been read.
	 */
	private String slogan;
	private final String type;

	/**
	 * Eighteen String parameters in a row: swapping two of them still compiles, so any change of
	 * order has to be made here, in TvUtils.toChannel and in TvDatabase together.
	 */
	public RadioChannel(String id, String name, String url, String streamType, String logoUrl,
						String whiteLogoUrl, String locked, String lockedMessage,
						String timeshiftBeforeEvent, String timeshiftAfterEvent, String drm,
						String availability, String group, String audio, String dvbMrl,
						String multicastSource, String slogan, String type) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.streamType = streamType;
		this.logoUrl = logoUrl;
		this.whiteLogoUrl = whiteLogoUrl;
		this.locked = locked;
		this.lockedMessage = lockedMessage;
		this.timeshiftBeforeEvent = timeshiftBeforeEvent;
		this.timeshiftAfterEvent = timeshiftAfterEvent;
		this.drm = drm;
		this.availability = availability;
		this.group = group;
		this.audio = audio;
		this.dvbMrl = dvbMrl;
		this.multicastSource = multicastSource;
		this.slogan = slogan;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getStreamType() {
		return streamType;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getWhiteLogoUrl() {
		return whiteLogoUrl;
	}

	public String getLocked() {
		return locked;
	}

	public String getLockedMessage() {
		return lockedMessage;
	}

	public String getTimeshiftBeforeEvent() {
		return timeshiftBeforeEvent;
	}

	public String getTimeshiftAfterEvent() {
		return timeshiftAfterEvent;
	}

	public String getDrm() {
		return drm;
	}

	public String getAvailability() {
		return availability;
	}

	public String getGroup() {
		return group;
	}

	public String getAudio() {
		return audio;
	}

	public String getDvbMrl() {
		return dvbMrl;
	}

	public String getMulticastSource() {
		return multicastSource;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	/** "tv" or "radio". */
	public String getType() {
		return type;
	}
}
