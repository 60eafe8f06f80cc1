/*
 * Tracks a legion store's stock per item config number and sells from it for member contribution.
 * putShelf refills counts from the shelf config, toNet reports all configured goods against that
 * stock, and sell validates item, config, stock and contribution before creating the item and then
 * deducting.
 */
package com.belrilix.common.domain.trade;

import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.manager.ItemManager;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.LegionStoreCfg;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;

import java.util.ArrayList;
import java.util.List;

public class LegionStore {
    /**
     * Remaining count per item config number; Trove returns 0 for a key with no entry.
     */
    private TIntIntMap goodsNum = new TIntIntHashMap();

    public int getRemainNum(int cfgNo) {
        return goodsNum.get(cfgNo);
    }

    /**
     * 如果该道具在仓库里面不存在,则新增一个(数量为负时置为0),否则将库存数值加上num
     */
    public void add(int cfgNo, int num) {
        boolean ensureNone = (num < 0);
        // An existing count gets num added whatever its sign; a missing key gets num, or 0 if num
        // is negative: add(7, -3) on a new key stores 0, and on a key holding 5 leaves 2.
        goodsNum.adjustOrPutValue(cfgNo, num, ensureNone ? 0 : num);
    }

    /**
     * 根据商店货架, 重新上架
     */
    public void putShelf(int shelf) {
        for (LegionStoreCfg.Row r : LegionStoreCfg.getInst().getGoods(shelf)) {
            // Goods not on this shelf keep their current counts.
            goodsNum.put(r.cfgNo, r.getBuyNum(shelf));
        }
    }

    /**
     * 将整个道具集合转换成commodity消息序列，以下发给客户端
     */
    public List<ProtoPlayer.Commodity.Builder> toNet(int shelf) {
        List<ProtoPlayer.Commodity.Builder> result = new ArrayList<>();
        // Covers every configured good, so one never shelved reports stock 0.
        for (LegionStoreCfg.Row trade : LegionStoreCfg.getInst().getAllGoods()) {
            result.add(ProtoPlayer.Commodity.newBuilder()
                    .setCfgNo(trade.cfgNo)
                    .setCurrency(ProtoPlayer.ePaymentCurrency.PC_CONTRIBUTION)
                    .setBuyPrice(trade.price)
                    .setCurQuantum(goodsNum.get(trade.cfgNo))
                    .setMaxQuantum(trade.getBuyNum(shelf))
            );
        }
        return result;
    }

    public ProtoBasis.eErrorCode sell(LegionMember buyer, int cfgNo, int num) {
        ItemAttrCfg itemCfg = ItemAttrCfg.getInst();
        // 找到道具对应的属性
        if (itemCfg.getAttr(cfgNo) == null) {
            return ProtoBasis.eErrorCode.NO_THIS_ITEM;
        }

        LegionStoreCfg cfg = LegionStoreCfg.getInst();
        LegionStoreCfg.Row trade = cfg.getCfg(cfgNo);
        if (trade == null || num <= 0) {
            return ProtoBasis.eErrorCode.INTERNAL_ERROR;
        }

        // 库存不足
        if (!isQuantityEnough(cfgNo, num)) {
            return ProtoBasis.eErrorCode.NO_THIS_ITEM;
        }

        // Guards price * num against int overflow: at price 1000, any num above 2147483 is
        // rejected.
        if (trade.price > 0 && num > Integer.MAX_VALUE / trade.price) {
            return ProtoBasis.eErrorCode.NOT_ENOUGH_CONTRIBUTION;
        }

        int needContrib = trade.price * num;
        if (buyer.getCurContrib() < needContrib) {
            return ProtoBasis.eErrorCode.NOT_ENOUGH_CONTRIBUTION;
        }

        // 首先看一下物品能不能创建
        if (ItemManager.getInst().createItem(buyer.getPlayer(), cfgNo, num, null) == null) {
            return ProtoBasis.eErrorCode.KNAPSACK_IS_FULL;
        }

        // 扣除贡献，更新库存数量
        buyer.setCurContrib(buyer.getCurContrib() - needContrib);
        // The stock check guarantees an entry exists, so this subtracts num.
        add(cfgNo, -num);
        return ProtoBasis.eErrorCode.OK;
    }


    public boolean isQuantityEnough(int cfgNo, int num) {
        // Without containsKey, a good with no entry would read as 0 stock.
        return goodsNum.containsKey(cfgNo) && goodsNum.get(cfgNo) >= num;
    }

    public void foreachEntry(TIntIntProcedure procedure) {
        goodsNum.forEachEntry(procedure);
    }
}
