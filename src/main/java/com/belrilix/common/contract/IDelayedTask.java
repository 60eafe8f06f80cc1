/*
 * Contract for a task run later: id and type, a Stopwatch timer, a city id and two untyped
 * payloads.
 */
package com.belrilix.common.contract;

import com.belrilix.common.util.Stopwatch;

/**
 * 延迟执行任务的接口。
 */
public interface IDelayedTask {

	public long getTaskId();
	public int getTaskType();
	Stopwatch getTimer();
	void setTimer(Stopwatch timer);

	void setCityId(int cityId);
	long getCityId();
	
	Object getDat();
	Object getDat2();
}
