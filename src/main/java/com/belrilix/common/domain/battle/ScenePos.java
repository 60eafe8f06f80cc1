/*
 * Mutable per-stage progress record: unlock flag, star rating, remaining and used resets, and the
 * last fight and reset times. The Date fields are null until set.
 */
package com.belrilix.common.domain.battle;

import java.util.Date;

/**
 * 关卡信息
 */
public class ScenePos {
	private boolean isEnabled;			// 是否已经解锁
	private int star;					// 评星
	
	private int remainNum;				// 当前可以刷几次
	private int resetNum;				// 已经重置了几次
	
	private Date lastFightTime;			// 最近一次战斗时间
	private Date lastResetTime;			// 最近一次重置时间
	
	/**
	 * Adds a signed delta with no clamping, so 2 remaining plus -3 leaves -1; callers must bound
	 * the result themselves.
	 */
	public void addRemainNum(int num) {
		this.remainNum += num;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	public int getStar() {
		return star;
	}
	public void setStar(int star) {
		this.star = star;
	}
	public int getRemainNum() {
		return remainNum;
	}
	public void setRemainNum(int remainNum) {
		this.remainNum = remainNum;
	}
	public int getResetNum() {
		return resetNum;
	}
	public void setResetNum(int resetNum) {
		this.resetNum = resetNum;
	}
	public Date getLastFightTime() {
		return lastFightTime;
	}
	public void setLastFightTime(Date lastFightTime) {
		this.lastFightTime = lastFightTime;
	}
	public Date getLastResetTime() {
		return lastResetTime;
	}
	public void setLastResetTime(Date lastResetTime) {
		this.lastResetTime = lastResetTime;
	}
}
