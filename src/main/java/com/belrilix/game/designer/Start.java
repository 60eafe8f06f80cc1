package com.belrilix.game.designer;

import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.game.server.World;

import java.util.Date;

/**
 * Opens a time window: it registers the listener, then schedules the operator at the end of the
 * current range, ls[1].
 */
class Start extends Twister implements Runnable {
	public Start(MyScheduler pr, Object listener, IRangeGenerator timeSpanGen) {
		super(pr, listener, timeSpanGen);
	}
	
	@Override
	public void run() {
		World.getInst().getEventBus().register(listener);
		long[] ls = timeSpanGen.getCurRange();
		scheduler.oneDay(operator, new Date(ls[1]));
	}
}
