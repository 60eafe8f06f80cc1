/*
 * Applies gift pack contents when an item is used successfully. The used item's config number
 * selects a GiftPack row, and each configured reward is granted to the player and mirrored into
 * event.result for the reply. XP and gold are drawn at random from their ranges, diamonds are a
 * fixed amount, and item groups are resolved one by one.
 */
package com.belrilix.game.designer;

import com.google.common.eventbus.Subscribe;
import com.belrilix.common.domain.basic.ItemInfo;
import com.belrilix.common.events.UseItemEvent;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用礼包.
 *
 */
class OpenGiftPackListener {

    @Subscribe
    public void handleUseItem(UseItemEvent event) {
        // Nothing is granted if the item use already failed or, below, if the item has no gift
        // pack row.
        if (event.result.getErrCode() != ProtoBasis.eErrorCode.OK) return;

        int itemCfgNo = event.args.getItemCfgNo();
        GiftPack.Row row = GiftPack.getInst().get(itemCfgNo);
        if (row == null) return;

        if (row.xpRange != null) {
            int xp = Utils.rangedRand(row.xpRange[0], row.xpRange[1]);
            event.player.addXp(xp);
            event.result.setXpAdd(xp);
        } //end if


        if (row.goldRange != null) {
            int gold = Utils.rangedRand(row.goldRange[0], row.goldRange[1]);
            // 1: 金币
            event.player.addRes(1, gold);
            event.result.addRes(ProtoPlayer.ResAmount.newBuilder()
                    .setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN)
                    .setAmount(gold));
        } //end if

        if (row.diamond != 0) {
            // 2: 钻石
            event.player.addRes(2, row.diamond);
            event.result.addRes(ProtoPlayer.ResAmount.newBuilder()
                    .setEtype(ProtoPlayer.eResType.RT_REAL_COIN)
                    .setAmount(row.diamond));
        } //end if


        for (List group : row.items) {
            List<ItemInfo> obtained = new ArrayList<>();

            TIntIntMap det = World.getInst().determineRewards(group, 1);
            if (det.isEmpty()) continue;

            // At the first group the player cannot accept, the error is set and the remaining
            // groups are skipped; XP, gold, diamonds and earlier groups stay granted.
            if (!event.player.acceptRewards(det, obtained)) {
                event.result.setErrCode(ProtoBasis.eErrorCode.ACCEPT_REWARDS_FAILED);
                break;
            } //end if

            for (ItemInfo item : obtained) {
                event.result.addItems(item.toNet());
            } //end for
        }
    }
}
