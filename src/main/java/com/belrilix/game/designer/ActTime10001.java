/*
 * Defines two daily windows, 12:00 to 14:00 and 18:00 to 20:00, and keeps an Act10001 instance
 * registered on the world event bus only inside them. arrangeTime registers it immediately if the
 * server starts inside a window, then schedules daily register and unregister tasks at each
 * boundary. The handle subscriber reports both windows to a counting-off player and recomputes the
 * player's two content rows, one per window, through calcStatus.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.GameServer;
import com.belrilix.game.server.World;

import java.util.Date;

class ActTime10001 {
    public static final int BEGIN1_HOUR = 12;
    public static final int BEGIN1_MINUTE = 0;
    public static final int END1_HOUR = 14;
    public static final int END1_MINUTE = 0;

    public static final int BEGIN2_HOUR = 18;
    public static final int BEGIN2_MINUTE = 0;
    public static final int END2_HOUR = 20;
    public static final int END2_MINUTE = 0;

    public static void arrangeTime(final Act10001 act) {
        MyScheduler myScheduler = GameServer.getInst().getMyScheduler();
        // Register and unregister close over the same act, so every scheduled boundary toggles
        // that one instance.
        Runnable subscriber = new Runnable() {
            @Override
            public void run() {
                World.getInst().getEventBus().register(act);
            }
        };
        Runnable unsubscriber = new Runnable() {
            @Override
            public void run() {
                // Guava's EventBus throws IllegalArgumentException when unregistering an object
                // that is not registered, for example when the server starts between windows and
                // the 14:00 task fires first; that case is only logged.
                try {
                    World.getInst().getEventBus().unregister(act);
                } catch (IllegalArgumentException e) {
                    ActivityRecharge.logger.info("the object was not previously registered");
                }
            }
        };

        long t = System.currentTimeMillis();
        long[] timeSpan1 = getTimeSpan1();
        long[] timeSpan2 = getTimeSpan2();
        // Without this check, a server started at 13:00 would stay unregistered until the 18:00
        // task.
        if ((timeSpan1[0] <= t && t <= timeSpan1[1]) || (timeSpan2[0] <= t && t <= timeSpan2[1])) {
            subscriber.run();
        }

        myScheduler.daily(subscriber, BEGIN1_HOUR, BEGIN1_MINUTE, 0);
        myScheduler.daily(unsubscriber, END1_HOUR, END1_MINUTE, 0);
        myScheduler.daily(subscriber, BEGIN2_HOUR, BEGIN2_MINUTE, 0);
        myScheduler.daily(unsubscriber, END2_HOUR, END2_MINUTE, 0);
    }

    public static long[] getTimeSpan1() {
        long beginTime = Utils.getToday(BEGIN1_HOUR, BEGIN1_MINUTE, 0).getTime();
        long endTime = Utils.getToday(END1_HOUR, END1_MINUTE, 0).getTime();
        return new long[]{beginTime, endTime};
    }

    public static long[] getTimeSpan2() {
        long beginTime = Utils.getToday(BEGIN2_HOUR, BEGIN2_MINUTE, 0).getTime();
        long endTime = Utils.getToday(END2_HOUR, END2_MINUTE, 0).getTime();
        return new long[]{beginTime, endTime};
    }

    /**
     * Works in three steps: a last claim on an earlier day (by Utils.isSameDay) resets the row to
     * QS_ENABLED, a row still QS_FINISHED stays finished, and otherwise the row becomes
     * QS_ACHIEVED inside [beginTime, endTime] and QS_ENABLED outside it. Example: a row finished
     * yesterday and checked today at 12:30 is reset and then marked achieved.
     */
    public static void calcStatus(ActCont cont, long timePoint, long beginTime, long endTime) {
        Date lastTime = cont.getLastTime();
        boolean needSetAsReady = false;
        // A null last time skips the reset, so an unclaimed row goes straight to the finished
        // check and the window test.
        if (lastTime != null) {
            if (!Utils.isSameDay(lastTime.getTime(), timePoint)) {
                needSetAsReady = true;
            }
        }

        if (needSetAsReady) {
            cont.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
        }

        if (cont.getStatus() == ProtoPlayer.eQuestStatus.QS_FINISHED) {
            return;
        }

        if (beginTime <= timePoint && timePoint <= endTime) {
            cont.setStatus(ProtoPlayer.eQuestStatus.QS_ACHIEVED);
        } else {
            cont.setStatus(ProtoPlayer.eQuestStatus.QS_ENABLED);
        }
    }

    @Subscribe
    public void handle(CountOffEvent e) {
        long[] timeSpan1 = getTimeSpan1();
        long[] timeSpan2 = getTimeSpan2();

        // The client receives content ids 1 and 2, each carrying its window's begin and end as i8
        // params named begin_time and end_time.
        ProtoPlayer.ActivityInfo.Builder builder = ProtoPlayer.ActivityInfo.newBuilder().setId(10001)
                .addContents(ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(1)
                        .addParams(ProtoBasis.MyVariant.newBuilder().setName("begin_time")
                                .setValType("i8").setValI8(timeSpan1[0]))
                        .addParams(ProtoBasis.MyVariant.newBuilder().setName("end_time")
                                .setValType("i8").setValI8(timeSpan1[1])))
                .addContents(ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(2)
                        .addParams(ProtoBasis.MyVariant.newBuilder().setName("begin_time")
                                .setValType("i8").setValI8(timeSpan2[0]))
                        .addParams(ProtoBasis.MyVariant.newBuilder().setName("end_time")
                                .setValType("i8").setValI8(timeSpan2[1])));
        // Nothing above returns early, so the activity is reported on every count-off whatever the
        // current time.
        e.alivedActivities.put(10001, builder);

        long t = System.currentTimeMillis();
        // Content 1 is tested against the first window and content 2 against the second, matching
        // the ids sent above.
        calcStatus(e.player.getActCont(10001, 1), t, timeSpan1[0], timeSpan1[1]);
        calcStatus(e.player.getActCont(10001, 2), t, timeSpan2[0], timeSpan2[1]);
    }
}
