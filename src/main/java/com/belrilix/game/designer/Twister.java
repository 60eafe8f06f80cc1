/*
 * Holds the shared state of the window tasks: scheduler, listener, range generator, and the
 * operator runnable, which set must supply before run schedules it.
 */
package com.belrilix.game.designer;

import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.util.MyScheduler;

class Twister {
	public Twister(MyScheduler scheduler, Object listener, IRangeGenerator timeSpanGen) {
		this.scheduler = scheduler;
		this.listener = listener;
		this.timeSpanGen = timeSpanGen;
	}
	protected MyScheduler scheduler;
	protected Object listener;
	protected IRangeGenerator timeSpanGen;
	
	protected Runnable operator;
	public void set(Runnable operator) {
		this.operator = operator;
	}
}
