/*
 * Computes the monthly range of activity 10003 and serves it as an IRangeGenerator. The range is
 * seven days starting at the date Utils.getWeekOfThisMonth(3) returns. arrangeTime links a Start
 * and a Stop task to each other and schedules Start once, at the begin of the range from
 * genNextRange. genNextRange overwrites the shared timeSpan array in place, and getCurRange
 * returns that same array, so holders of it see later updates.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.contract.IRangeGenerator;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.GameServer;

import java.util.Calendar;
import java.util.Date;

/**
* 活动ID=10003，周期活动，每月第三周
*/
class ActTime10003 implements IRangeGenerator {
    public static final int WEEK_OF_MONTH = 3;
    public static final int DURATION = 7; // How long the activity lasts.

    /**
     * Starts as {0, 0}, so before genNextRange runs no current time falls inside getCurRange.
     */
    private long[] timeSpan = new long[]{0, 0};

    public void arrangeTime(final Act10003 act) {
        MyScheduler myScheduler = GameServer.getInst().getMyScheduler();
        Start start = new Start(myScheduler, act, this);
        Stop stop = new Stop(myScheduler, act, this);
        start.set(stop);
        stop.set(start);

        long[] timeSpan = genNextRange();

        myScheduler.oneDay(start, new Date(timeSpan[0]));
    }

    @Subscribe
    public void handle(CountOffEvent e) {
        long[] timeSpan = getCurRange();

        long t = System.currentTimeMillis();
        // Outside the current range the activity is left out of the report.
        if (t < timeSpan[0] || t > timeSpan[1]) return;

        ProtoPlayer.ActivityInfo.Builder builder = ProtoPlayer.ActivityInfo.newBuilder().setId(10003)
                .setBeginTime(timeSpan[0]).setEndTime(timeSpan[1]);
        for (Integer id : Activity10003.getInst().getAllIds()) {
            builder.addContents(ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(id));
        }
        e.alivedActivities.put(10003, builder);
    }

    @Override
    public long[] getCurRange() {
        return timeSpan;
    }

    @Override
    public long[] genNextRange() {
        Date weekDate = Utils.getWeekOfThisMonth(WEEK_OF_MONTH);
        long t = System.currentTimeMillis();
        long beginTime = weekDate.getTime();
        // Seven days is 604800000 ms, so end is begin + 604799999, the last millisecond before the
        // eighth day; the int product stays below Integer.MAX_VALUE.
        long endTime = beginTime + DURATION * 24 * 60 * 60 * 1000 - 1;
        // Once this month's window has ended, begin is the same week of next month.
        if (t >= endTime) {
            Calendar next = Calendar.getInstance();
            next.setTime(weekDate);
            next.add(Calendar.MONTH, 1);
            beginTime = next.getTimeInMillis();
            endTime = beginTime + DURATION * 24 * 60 * 60 * 1000 - 1;
        }

        // The array is updated in place, so the reference earlier returned by getCurRange follows
        // the new range.
        timeSpan[0] = beginTime;
        timeSpan[1] = endTime;

        return timeSpan;
    }
}
