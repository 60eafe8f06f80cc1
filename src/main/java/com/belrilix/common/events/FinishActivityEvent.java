/*
 * Carries a player finishing an activity, identified by activity and content ids, with a
 * quest-finish answer builder for receivers to fill.
 */
package com.belrilix.common.events;

import com.google.common.base.Preconditions;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.protocol.ProtoPlayer;

public class FinishActivityEvent {

    public final PlayerInfo player;

    public final int activityId;

    public final int contentId;

    public final ProtoPlayer.FinishQuestAns.Builder ans;

    public FinishActivityEvent(PlayerInfo player, int activityId, int contentId, ProtoPlayer.FinishQuestAns.Builder ans) {
        // Only the player is null-checked; ans may be null.
        this.player = Preconditions.checkNotNull(player);
        this.activityId = activityId;
        this.contentId = contentId;
        this.ans = ans;
    }

}
