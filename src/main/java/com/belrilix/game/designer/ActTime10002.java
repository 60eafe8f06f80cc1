/*
 * Manages activity 10002, a weekly window from BEGIN_WEEKDAY to END_WEEKDAY at midnight.
 * arrangeTime registers the Act10002 handler on the world event bus immediately if the window is
 * open, and schedules weekly register and unregister tasks at its two boundaries. While the window
 * is open, the count-off subscriber reports the activity and its content ids. It resets the
 * accumulated value if that value was stamped outside the window, and recomputes each content's
 * status against its configured cost.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ActCont;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.events.CountOffEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.MyScheduler;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.GameServer;
import com.belrilix.game.server.World;

import java.util.Calendar;
import java.util.Date;

/**
* 活动ID=10002，周期活动，每周有一次活动时间
*/
class ActTime10002 {
    public static final int THE_ACTIVITY_ID = 10002;
    public static final int BEGIN_WEEKDAY = 2;
    public static final int END_WEEKDAY = 3;

    public static void arrangeTime(final Act10002 act) {
        MyScheduler myScheduler = GameServer.getInst().getMyScheduler();
        // Both tasks close over the same act, so each weekly boundary toggles that one instance.
        Runnable subscriber = new Runnable() {
            @Override
            public void run() {
                World.getInst().getEventBus().register(act);
            }
        };
        Runnable unsubscriber = new Runnable() {
            @Override
            public void run() {
                // Guava's EventBus throws IllegalArgumentException for an object that is not
                // registered, for example after a start outside the window; that case is only
                // logged.
                try {
                    World.getInst().getEventBus().unregister(act);
                } catch (IllegalArgumentException e) {
                    ActivityRecharge.logger.info("the object was not previously registered");
                }
            }
        };

        long[] timeSpan = getTimeSpan();
        long t = System.currentTimeMillis();
        // A start inside the window registers at once; otherwise the handler waits for the next
        // weekly start task.
        if (timeSpan[0] <= t && t <= timeSpan[1]) {
            subscriber.run();
        }

        myScheduler.weekly(subscriber, BEGIN_WEEKDAY, 0, 0, 0);
        myScheduler.weekly(unsubscriber, END_WEEKDAY, 0, 0, 0);
    }

    /**
     * Each bound is computed separately from the current time; when begin comes out later than
     * end, begin is pulled back 604800000 ms, that is seven days of 86400000 ms, so that it
     * precedes end.
     */
    public static long[] getTimeSpan() {
        long beginTime = Utils.getEarliestDate(Calendar.getInstance(), BEGIN_WEEKDAY, 0, 0, 0).getTime().getTime();
        long endTime = Utils.getEarliestDate(Calendar.getInstance(), END_WEEKDAY, 0, 0, 0).getTime().getTime();
        if (beginTime > endTime) {
            beginTime -= 604800000L; // one week
        }
        return new long[]{beginTime, endTime};
    }

    @Subscribe
    public void handle(CountOffEvent e) {
        long[] timeSpan = getTimeSpan();

        long t = System.currentTimeMillis();
        // Outside the window nothing is reported and the player's rows are left untouched.
        if (t < timeSpan[0] || t > timeSpan[1]) return;

        ProtoPlayer.ActivityInfo.Builder builder = ProtoPlayer.ActivityInfo.newBuilder().setId(THE_ACTIVITY_ID)
                .setBeginTime(timeSpan[0]).setEndTime(timeSpan[1]);
        for (Integer id : Activity10002.getInst().getAllIds()) {
            builder.addContents(ProtoPlayer.ActivityInfo.Content.newBuilder().setContentId(id));
        }
        e.alivedActivities.put(THE_ACTIVITY_ID, builder);

        // retrieve the activity's accum value
        int table1Id = Activity10002.getInst().getAllIds().get(0);
        ActCont cont1 = e.player.getActCont(THE_ACTIVITY_ID, table1Id);
        Date achieveTime = cont1.getLastAchieveTime();
        // A value stamped outside the current window, or never stamped, is reset to 0; a value of
        // 500 stamped last week reads 0 this week.
        if (achieveTime != null) {
            if (achieveTime.getTime() < timeSpan[0] || achieveTime.getTime() > timeSpan[1]) {
                cont1.setX(0);
            }
        } else {
            cont1.setX(0);
        }
        // The row is marked dirty and synced on every count-off inside the window, whether or not
        // X changed.
        DirtyKey dirtyKey = new DirtyKey(DbSynchro.TBL_ACTIVITY_CONTENT, e.player.getId(), cont1.getActivity(), cont1.getContent());
        World.getInst().getSynchro().makeDirty(dirtyKey);
        World.getInst().getSynchro().syncIfNeed(dirtyKey);
        int diamondVal = cont1.getX();

        for (Integer contentId : Activity10002.getInst().getAllIds()) {
            ActCont cont = e.player.getActCont(THE_ACTIVITY_ID, contentId);
            // A content is achieved once the value reaches its configured cost; with X = 300 and
            // costs 100, 300 and 500, the first two qualify.
            boolean isDiamondAchieved = diamondVal >= Activity10002.getInst().getCfg(contentId).cost;
            Act10002.calcStatus(cont, t, timeSpan[0], timeSpan[1], isDiamondAchieved);
        }

        // The current value, 0 after a reset, is sent as an i4 parameter named
        // accum_spent_diamond.
        builder.addActivityParams(ProtoBasis.MyVariant.newBuilder().setName("accum_spent_diamond").setValType("i4").setValI4(diamondVal));
    }
}
