/*
 * Represents one quest or achievement as mutable state that can be turned into a protocol NetQuest
 * for the client. Status starts as QS_UNKNOWN, and only QS_ENABLED and QS_ACHIEVED count as
 * visible. retouch refreshes lastTime in place. toNet also reads lastTime, so setLastTime must be
 * called with a non-null Date before either retouch or toNet is used.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.protocol.ProtoPlayer;

import java.util.Date;

/**
 * 任务、成就统一表示
 */
public class Quest {
	private long id;						// 连续的一类不同等级任务，id一致
	
	private int cfgNo;					// 策划表的id
	private ProtoPlayer.eQuestType type;				// 类型
	private ProtoPlayer.eQuestStatus status = ProtoPlayer.eQuestStatus.QS_UNKNOWN;
	private int progress;				// 任务进度
	
	private Date lastTime;				// 该任务首次设置为 ENABLED 时的开启时间或成就最后一次完成的时间；vip领取日期
	
	/**
	 * 是否可见（客户端可见）
	 */
	public boolean isVisable(){
		return this.status == ProtoPlayer.eQuestStatus.QS_ENABLED || this.status == ProtoPlayer.eQuestStatus.QS_ACHIEVED;
	}
	
	/**
	 * 获取该任务对应配置文件里的id
	 */
	public int getCfgNo() {
		return cfgNo;
	}
	public void setCfgNo(int cfgNo) {
		this.cfgNo = cfgNo;
	}
	public ProtoPlayer.eQuestStatus getStatus() {
		return status;
	}
	public void setStatus(ProtoPlayer.eQuestStatus status) {
		this.status = status;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public Date getLastTime() {
		return lastTime;
	}
	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
	
	/**
	 * 获取全局唯一id
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ProtoPlayer.eQuestType getType() {
		return type;
	}

	public void setType(ProtoPlayer.eQuestType type) {
		this.type = type;
	}

	/**
	 * 刷新日期
	 */
	public void retouch() {
		assert lastTime != null;
		// Mutates the held Date instead of replacing it, so any other holder of the same Date
		// object sees the new time. With assertions disabled, a null lastTime throws
		// NullPointerException here.
		lastTime.setTime(System.currentTimeMillis());
	}

	public ProtoPlayer.NetQuest.Builder toNet() {
		return ProtoPlayer.NetQuest.newBuilder()
				.setId(this.getId())
				.setCfgNo(this.getCfgNo())
				.setStatus(this.getStatus())
				.setAchieveTimes(this.getProgress())
				.setLastTime(this.getLastTime().getTime());
	}
}
