/*
 * Closes a time window: it unregisters the listener from the world event bus, then advances the
 * range generator and schedules the operator. A listener that was not registered only gets a log
 * line, since Guava's unregister throws IllegalArgumentException for it.
 */
package com.belrilix.game.designer;

import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.game.server.World;

import java.util.Date;

class Stop extends Twister implements Runnable {
	public Stop(MyScheduler scheduler, Object listener, IRangeGenerator timeSpanGen) {
		super(scheduler, listener, timeSpanGen);
	}
	
	@Override
	public void run() {
		try {
			World.getInst().getEventBus().unregister(listener);
		} catch (IllegalArgumentException e) {
			ActivityRecharge.logger.info("the object was not previously registered");
		}
		long[] range = timeSpanGen.genNextRange();
		// The next run is placed at the start of the next range, range[0].
		scheduler.oneDay(operator, new Date(range[0]));
	}
}
