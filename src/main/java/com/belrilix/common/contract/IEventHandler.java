/*
 * Contract for timer-driven events: onTimer receives the timer id, each event carries a long id,
 * and mark takes EVENT_MARK_VALID or EVENT_MARK_INVALID.
 */
package com.belrilix.common.contract;

/**
 * 内部事件接口
 * 时间到了后就触发该事件对应的实现类中的onTimer方法
 */
public interface IEventHandler {

	public final static int EVENT_MARK_VALID = 1;

	public final static int EVENT_MARK_INVALID = 0;

	/**
	 * Process timer notification.
	 */
	public void onTimer(int timerId);

	public long getEventId();

	public void setEventId(long eventId);

	/**
	 * 设置事件的状态。 如果事件即将被删除，可以标记为无效。
	 */
	public void mark(int status);

	public boolean isValid();
}
