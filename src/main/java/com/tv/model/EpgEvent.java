package com.tv.model;

/**
 * There are no setters, so every value is fixed at construction.
 */
public class EpgEvent {
	private String id;
	private String title;
	private long startTime;
	private long endTime;
	private String channelName;
	private String description;
	private String poster;
	private String duration;
	private String channelType;
	private String channelId;
	private String genre;
	private String rating;

	/**
	 * Argument order differs from field order: rating comes ninth, before channelType, channelId
	 * and genre. Callers must follow this parameter order, not the field list.
	 */
	public EpgEvent(
            String id,
            String title,
            long startTime,
            long endTime,
            String channelName,
            String description,
            String poster,
            String duration,
            String rating,
            String channelType,
            String channelId,
            String genre
    ){
		this.id = id;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.channelName = channelName;
		this.description = description;
		this.poster = poster;
		this.duration = duration;
		this.channelType = channelType;
		this.channelId = channelId;
		this.genre = genre;
		this.rating = rating;
	}
	
	public String getPoster(){
		return this.poster;
	}
	
	public String getDuration(){
		return this.duration;
	}

	public String getChannelName(){
		return this.channelName;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public String getId() {
		return id;
	}
	
	public String getChannelId() {
		return channelId;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// Shows the event by its title, which may be null if the constructor got null.
		return title;
	}
}
