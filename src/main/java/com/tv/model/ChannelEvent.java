/*
 * Pairs a radio channel with one guide event; its text form is the channel's name.
 */
package com.tv.model;

public class ChannelEvent {
	public final RadioChannel channel;
	public final EpgEvent event;
	
	public ChannelEvent(RadioChannel channel, EpgEvent event){
		this.channel = channel;
		this.event = event;
	}

	@Override
	public String toString() {
		return channel.getName();
	}
}
