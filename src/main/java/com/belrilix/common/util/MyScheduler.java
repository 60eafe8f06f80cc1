package com.belrilix.common.util;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MyScheduler {
	
	/*
	 * DESCRIPTION:	循环执行：所有时间单位都是毫秒（millisecond）
	 */
	
	private ScheduledExecutorService service;

	/**
	 * The service is only used here, never shut down; its owner does that.
	 */
	public MyScheduler(ScheduledExecutorService service) {
		this.service = service;
	}
	
	/**
	 * 启动倒计时任务
	 * @param command
	 * @param delay 延迟多长时间开始执行
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel
	 */
	public ScheduledFuture<?> countdown(Runnable command, long delay) {
		// A zero or negative delay runs the command at once.
		return service.schedule(command, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * 启动每日刷新任务，即在每天的某个固定点准时执行
	 * @see Utils#getDelay(int, int, int)
	 * @param hour 0-23
	 * @param minute 0-59
	 * @param second 0-59
	 * @param command
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel
	 */
	public ScheduledFuture<?> daily(Runnable command, int hour, int minute, int second){
		long ms = Utils.getDelay(hour, minute, second);
		// The period is fixed at 86,400,000 ms (24*60*60*1000). Runs keep to elapsed time from the
		// first run, not to the wall clock.
		return service.scheduleAtFixedRate(command, ms, 24*60*60*1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 启动类似每日刷新任务：从下一个时间点开始，按固定间隔执行。
	 * @see Utils#getDelayToNextTimepoint(int, int, int, int)
	 * @param hour 0-23
	 * @param minute 0-59
	 * @param second 0-59
	 * @param interval 执行间隔
	 * @param command
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel(boolean)
	 */
	public ScheduledFuture<?> daily(Runnable command, int hour, int minute, int second, int interval){
		long ms = Utils.getDelayToNextTimepoint(hour, minute, second, interval);
		// interval is an int of milliseconds, so the longest period is about 24.8 days. A period
		// of zero or less is rejected by scheduleAtFixedRate.
		return service.scheduleAtFixedRate(command, ms, interval, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 启动每周刷新任务，即在每周的某天的固定点准时执行
	 * @see Utils#getDelay(int, int, int, int)
	 * @param day
	 * @param hour 0-23
	 * @param minute 0-59
	 * @param second 0-59
	 * @param command
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel
	 */
	public ScheduledFuture<?> weekly(Runnable command, int day, int hour, int minute, int second){
		long ms = Utils.getDelay(day, hour, minute, second);
		// 7*24*60*60*1000 = 604,800,000 still fits in an int. A few more weeks in this product
		// would overflow it (30 days is 2,592,000,000).
		return service.scheduleAtFixedRate(command, ms, 7*24*60*60*1000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 启动单次执行任务，即在某一时刻执行一次
	 * @see Utils#getDate(int, int, int, int, int, int)
	 * @param year 特定年
	 * @param month 特定月
	 * @param day 特定日
	 * @param hour 特定小时
	 * @param minute 特定分钟
	 * @param second 特定秒
	 * @param command
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel
	 */
	public ScheduledFuture<?> oneDay(Runnable command, int year, int month, int day, int hour, int minute, int second) {
		long time = Utils.getDate(year, month, day, hour, minute, second).getTime();
		// If the moment has already passed, delay is negative and the command runs at once.
		long delay = time - System.currentTimeMillis();
		return service.schedule(command, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 启动单次执行任务，即在某一时刻执行一次
	 * @param command
	 * @param day 执行时刻
	 * @return 返回一个future，若要手动中断，则可以使用
	 * @see ScheduledFuture#cancel
	 */
	public ScheduledFuture<?> oneDay(Runnable command, Date day){
		long delay = day.getTime() - System.currentTimeMillis();
		return service.schedule(command, delay, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 按固定间隔循环执行任务，首次执行也延迟一个间隔。
	 * @param command
	 * @param interval 任务执行的时间间隔
	 * @return 
	 */
	public ScheduledFuture<?> every(Runnable command, long interval) {
		// The first run comes one interval after the call, not immediately.
		return service.scheduleAtFixedRate(command, interval, interval, TimeUnit.MILLISECONDS);
	}
}
