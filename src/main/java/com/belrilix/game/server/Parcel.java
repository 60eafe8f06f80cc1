/*
 * Carries one unit of work, either a network request (a channel plus a Cocoon) or an internal task
 * (a Runnable with no channel). isInternal tells the two apart by whether the channel is null.
 */
package com.belrilix.game.server;

import com.belrilix.common.protocol.Cocoon;

import org.jboss.netty.channel.Channel;

/**
 * 包裹.
 */
public class Parcel {
	/**
	 * Built with a null Runnable, so it counts as internal, but getProc on it throws because null
	 * fails the instanceof test.
	 */
	public final static Parcel DEADLY_POISON = new Parcel(null);
	
	private Channel channel;
	private Object payload;
	
	public Parcel(Channel channel, Cocoon cocoon) {
		this.channel = channel;
		this.payload = cocoon;
	}
	
	public Parcel(Runnable proc) {
		this.channel = null;
		this.payload = proc;
	}
	
	public boolean isInternal() {
		return (channel == null);
	}
	
	public Channel getChannel() {
		return this.channel;
	}
	
	/**
	 * The payload type is checked before the channel, so an internal parcel fails with
	 * ClassCastException rather than NullPointerException.
	 */
	public Cocoon getCocoon() {
		if (!(this.payload instanceof Cocoon)) {
			throw new ClassCastException("network req must be Cocoon");
		}
		
		if (this.channel == null) {
			throw new NullPointerException("network req but without channel");
		}
		
		return (Cocoon) this.payload;
	}
	
	public Runnable getProc() {
		if (!(this.payload instanceof Runnable)) {
			throw new ClassCastException("internal req must be Runnable");
		}
		return (Runnable) this.payload;
	}

}
