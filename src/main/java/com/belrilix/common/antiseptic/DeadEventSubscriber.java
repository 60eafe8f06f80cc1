/*
 * Catches Guava EventBus DeadEvents, posted for events no subscriber handled, keeps each in a list
 * and prints the running count and event to stderr.
 */
package com.belrilix.common.antiseptic;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DeadEventSubscriber {

	List<DeadEvent> deadEvents = new ArrayList<DeadEvent>();
	
	@Subscribe
	public void handleDeadEvent(DeadEvent deadEvent) {
		deadEvents.add(deadEvent);
		System.err.println("dead[" + deadEvents.size() + "]: event["
		        + deadEvent.getEvent() + "]");
	}
}
