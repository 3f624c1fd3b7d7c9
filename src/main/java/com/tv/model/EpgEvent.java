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
	private String availability;

	/**
	 * Takes the values in the order of the guide's event JSON, as every caller passes them:
	 * (eventId, title, startTime, endTime, duration, rule, availability, description, genres,
	 * score, poster, backdrop).
	 */
	public EpgEvent(
            String id,
            String title,
            long startTime,
            long endTime,
            String duration,
            String rule,
            String availability,
            String description,
            String genre,
            String rating,
            String poster,
            String backdrop
    ){
		this.id = id;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.description = description;
		this.poster = poster;
		this.duration = duration;
		this.availability = availability;
		this.genre = genre;
		this.rating = rating;
	}
	
	public String getPoster(){
		return this.poster;
	}
	
	public String getDuration(){
		return this.duration;
	}

	public String getDescription(){
		return this.description;
	}

	/** "none" when the event can't be watched back. */
	public String getAvailability(){
		return this.availability;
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

	public String getProgramId() {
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
