package com.belrilix.game.designer;

import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.game.server.World;

import java.util.Date;

/**
 * Opens a time window: it registers the listener, then schedules the operator at the end of the
 * current range, range[1].
 */
class Start extends Twister implements Runnable {
	public Start(MyScheduler scheduler, Object listener, IRangeGenerator timeSpanGen) {
		super(scheduler, listener, timeSpanGen);
	}
	
	@Override
	public void run() {
		World.getInst().getEventBus().register(listener);
		long[] range = timeSpanGen.getCurRange();
		scheduler.oneDay(operator, new Date(range[1]));
	}
}
