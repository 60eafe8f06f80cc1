/*
 * Carries a player id and an order value, with no validation.
 */
package com.belrilix.common.events;

public class GetIntoTop10Event {
	
	public final long playerId;
	
	public final int order;
	
	public GetIntoTop10Event(long playerId, int order) {
		this.playerId = playerId;
		this.order = order;
	}
}
