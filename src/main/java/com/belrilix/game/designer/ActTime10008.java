/*
 * Runs a monthly window that starts in week WEEK_OF_MONTH (3) of the month and lasts DURATION
 * days, and adds activity 10008 to a CountOffEvent while the current time lies inside it.
 * arrangeTime cross-links a Start job and a Stop job and schedules the Start at the beginning of
 * the next range. genNextRange overwrites the shared timeSpan array in place and returns it, so
 * getCurRange and handle use the latest computed range.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.GameServer;

import java.util.Calendar;
import java.util.Date;

class ActTime10008 implements IRangeGenerator {
	private static final int THE_ACTIVITY_ID = 10008;
	public static final int WEEK_OF_MONTH = 3;	// 每月指定的活动周
	public static final int DURATION = 7;		// 持续天数
	
	/**
	 * Remains {0, 0} until genNextRange first runs, so handle reports nothing before then.
	 */
	private long[] timeSpan = { 0L, 0L };
	
	public void arrangeTime(Act10008 act) {
		final MyScheduler myScheduler = GameServer.getInst().getMyScheduler();
		
		Start start = new Start(myScheduler, act, this);
		Stop stop = new Stop(myScheduler, act, this);
		start.set(stop);
		stop.set(start);
		
		long[] timeSpan = genNextRange();
		myScheduler.oneDay(start, new Date(timeSpan[0]));
	}
	
	@Subscribe
	public void handle(CountOffEvent event) {
		long[] timeSpan = getCurRange();
		long now = System.currentTimeMillis();
		if (timeSpan[0] <= now && now <= timeSpan[1]) {
			ProtoPlayer.ActivityInfo.Builder builder = ProtoPlayer.ActivityInfo.newBuilder().setId(THE_ACTIVITY_ID).setBeginTime(timeSpan[0]).setEndTime(timeSpan[1]);
			for (Integer thisId : Activity10008.getInst().getAllIds()) {
				ProtoPlayer.ActivityInfo.Content.Builder contentBuilder = ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(thisId);	
				builder.addContents(contentBuilder);
			}
			// 添加自定义参数
			int firstId = Activity10008.getInst().getAllIds().get(0);
			ActCont actCont = event.player.getActCont(THE_ACTIVITY_ID, firstId);
			// Remaining buys are 1 minus X with no lower bound: X of 0 gives 1, and X of 2 gives
			// -1.
			ProtoBasis.MyVariant.Builder param = ProtoBasis.MyVariant.newBuilder().setName("remain_buy_num").setValType("i4").setValI4(1 - actCont.getX());
			builder.addActivityParams(param);
			event.alivedActivities.put(THE_ACTIVITY_ID, builder);	
		}		
	}
	
	@Override
	public long[] getCurRange() {
		return timeSpan;
	}

	@Override
	public long[] genNextRange() {
		Date begin = Utils.getWeekOfThisMonth(WEEK_OF_MONTH);						// 开始时间
		long now = System.currentTimeMillis();										// 当前时间
		long left = begin.getTime();												// 左边界
		// This is int arithmetic: 604,800,000 ms fits in an int, and the -1 makes the range
		// inclusive of its last millisecond only.
		long right = left + DURATION * 24 * 3600 * 1000 - 1;						// 结束时间的凌晨：已经确定持续天数，所以右边界是固定的
		// Once the window has ended, the range is the same week of next month.
		if (now >= right) {															// 如果已经超过结束时间，则进入下一个月
			Calendar next = Calendar.getInstance();
			next.setTime(begin);
			// Moves begin forward one calendar month on the same day of month.
			next.add(Calendar.MONTH, 1);
			begin = next.getTime();
			left = begin.getTime();	
			right = left + DURATION * 24 * 3600 * 1000 - 1;
		}
		timeSpan[0] = left;
		timeSpan[1] = right;
		return timeSpan;
	}
}
