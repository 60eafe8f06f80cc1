/*
 * Keeps an activity object on the world event bus from Friday 00:00 to Saturday 00:00 each week,
 * and reports activity 10005 to a CountOffEvent while the current time is inside that window.
 * arrangeTime registers at once when started mid-window, and weekly jobs then register on Friday
 * and unregister on Saturday. getTimeSpan recomputes the window from the current time on every
 * call.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.GameServer;
import com.belrilix.game.server.World;

import java.util.Calendar;

class ActTime10005 {
	public static final int BEGIN_WEEKDAY = Calendar.FRIDAY; // 周五开始
	public static final int END_WEEKDAY = Calendar.SATURDAY; // 周六结束
	
	public static void arrangeTime(final Act10005 act) {
		final MyScheduler myScheduler = GameServer.getInst().getMyScheduler();
		final Runnable register = new Runnable() {
			@Override
			public void run() {
				World.getInst().getEventBus().register(act);
			}
		};
		final Runnable unregister = new Runnable() {
			@Override
			public void run() {
				// Guava's EventBus throws IllegalArgumentException when asked to unregister an
				// object that is not registered, which happens when the Saturday job runs without
				// a prior registration.
				try {
					World.getInst().getEventBus().unregister(act);
				} catch (IllegalArgumentException e) {
					ActivityRecharge.logger.info("the object was not previously registered");
				}
			}
		};
		
		long[] timeSpan = getTimeSpan();
		long now = System.currentTimeMillis();
		// The Friday job first fires at the next Friday, so a start inside the window has to
		// register here.
		if (timeSpan[0] <= now && now <= timeSpan[1]) {
			register.run(); // 注册一下		
		}

		myScheduler.weekly(register, BEGIN_WEEKDAY, 0, 0, 0);
		myScheduler.weekly(unregister, END_WEEKDAY, 0, 0, 0);
	}
	
	public static long[] getTimeSpan() {
		long begin = Utils.getEarliestDate(Calendar.getInstance(), BEGIN_WEEKDAY, 0, 0, 0).getTime().getTime();
		long end = Utils.getEarliestDate(Calendar.getInstance(), END_WEEKDAY, 0, 0, 0).getTime().getTime();
		// When end comes before begin, begin moves back one week (604,800,000 ms), so the span
		// always ends at end.
		if (begin > end) {
			// 开始时间晚于结束时间时，取上一周的开始时间
			begin -= 7 * 24 * 3600 * 1000;
		}
		return new long[]{begin, end};
	}
	
	@Subscribe
	public void handle(CountOffEvent event) {
		long[] timeSpan = getTimeSpan();
		long now = System.currentTimeMillis();
		if (timeSpan[0] <= now && now <= timeSpan[1]) {
			ProtoPlayer.ActivityInfo.Builder builder = ProtoPlayer.ActivityInfo.newBuilder().setId(10005).setBeginTime(timeSpan[0]).setEndTime(timeSpan[1]);
			for (Integer thisId : Activity10005.getInst().getAllIds()) {
				ActCont ac = event.player.getActCont(10005, thisId);	
				Act10005.calcStatus(ac, now, timeSpan[0], timeSpan[1], true);
				final Activity10005.Row cfg = Activity10005.getInst().getCfg(thisId);
				// The remaining count is exchangeNum minus the stored X, floored at zero:
				// exchangeNum 3 with X 5 gives 0.
				ProtoPlayer.ActivityInfo.Content.Builder contentBuilder = ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(thisId)
					.setLimitCount(Math.max(0, cfg.exchangeNum - ac.getX()));
				builder.addContents(contentBuilder);
			}
			event.alivedActivities.put(10005, builder);	
		}		
	}
}
