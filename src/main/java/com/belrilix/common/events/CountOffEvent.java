/*
 * Carries a player, a map of activity info builders keyed by integer, and a current time, all
 * stored without null checks.
 */
package com.belrilix.common.events;

import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

import java.util.Date;
import java.util.Map;

public class CountOffEvent {

    public final PlayerInfo player;

    public final Map<Integer, ProtoPlayer.ActivityInfo.Builder> alivedActivities;

    public final Date cur;

    public CountOffEvent(PlayerInfo player, Map<Integer, ProtoPlayer.ActivityInfo.Builder> alivedActivities, Date cur) {
        this.player = player;
        // The map is kept by reference, not copied.
        this.alivedActivities = alivedActivities;
        this.cur = cur;
    }
}
