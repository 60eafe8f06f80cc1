/*
 * Record of an activity and content pair with a daily quest status and two timestamps. getStatus
 * applies a daily reset against the current date, so a status stored with setStatus lasts only
 * until the day changes.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;

import java.util.Date;

public class ActCont {
	private int activity;
	private int content;
	private ProtoPlayer.eQuestStatus status;
	private Date lastTime;
	private Date lastAchieveTime;
	private int x;
	public int getActivity() {
		return activity;
	}
	public void setActivity(int activity) {
		this.activity = activity;
	}
	public int getContent() {
		return content;
	}
	public void setContent(int content) {
		this.content = content;
	}
	public ProtoPlayer.eQuestStatus getStatus() {
		//如果当前时间和上次记录时间不同天，就自动刷新成没做
		Date curTime = new Date();
		// A null lastTime counts as a new day. The getter writes status to QS_ENABLED and lastTime
		// to now, so a status set yesterday reads as QS_ENABLED today.
		if (lastTime == null || !Utils.isSameDay(this.lastTime, curTime)) {
			status = ProtoPlayer.eQuestStatus.QS_ENABLED;
			lastTime = curTime;
		}
		return status;
	}
	public void setStatus(ProtoPlayer.eQuestStatus status) {
		this.status = status;
	}
	public Date getLastTime() {
		return lastTime;
	}
	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
	public Date getLastAchieveTime() {
		return lastAchieveTime;
	}
	public void setLastAchieveTime(Date lastAchieveTime) {
		this.lastAchieveTime = lastAchieveTime;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	
}
