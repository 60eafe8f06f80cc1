/*
 * Keeps the in-memory legion state as a single shared instance: legions by id, the
 * player-to-legion map, each legion's store and a cached ranking. createLegion builds a legion,
 * registers it, adds its chieftain and saves both through LegionService. load calls LegionService
 * first and then queries members and a store for each legion registered by then. dissolve
 * unregisters a legion and drops its store. It also zeroes the ranking timestamp so the next
 * getRankedLegions call re-sorts without it.
 */
package com.belrilix.common.domain.manager;

import com.google.common.collect.Maps;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.trade.LegionStore;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.game.persist.LegionService;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LegionManager {
    private static final Logger logger = Logger.getLogger(LegionManager.class);
    private static final LegionManager INSTANCE = new LegionManager();
    /**
     * Legions keyed by legion id; both the ranking and load iterate over this map.
     */
    private TLongObjectMap<Legion> legions = new TLongObjectHashMap<Legion>();
    /**
     * Player id to that player's legion, filled only through joinOrganiz and emptied per player by
     * removePlayer.
     */
    private Map<Long, Legion> organiz = new HashMap<Long, Legion>();
    /**
     * Keyed by the Legion object itself, so lookups depend on Legion's equals and hashCode.
     */
    private Map<Legion, LegionStore> stores = new HashMap<Legion, LegionStore>();
    /**
     * Cached ranking returned directly to callers and re-sorted in place on refresh.
     */
    private LinkedList<Legion> ranking = new LinkedList<Legion>();
    /**
     * Zero means no ranking has been built yet, or a rebuild has been forced.
     */
    private long lastRankingTime;

    private LegionManager() {
    }

    public static LegionManager getInst() {
        return INSTANCE;
    }

    /**
     * The legion is registered and saved even when addMember returns an error, so callers must
     * check the returned code. The creator becomes chieftain; addMember puts the creator into the
     * player-to-legion map only when it succeeds.
     */
    public Map.Entry<ProtoBasis.eErrorCode, Legion> createLegion(PlayerInfo creator, String name, String poster) {
        // The id comes from the world's unique id generator, so it does not clash with other
        // generated ids.
        Legion legion = new Legion(World.getInst().getUniIdGen().getId());
        legion.setLevel(1);
        legion.setName(name);
        legion.setPoster(poster);
        legion.setRank(0);
        // Registered before the chieftain is added, so the legion is in the map whatever addMember
        // returns.
        addLegion(legion);

        LegionMember lm = new LegionMember();
        lm.setPlayerId(creator.getId());
        lm.setPos(ProtoLegion.eLegionPosition.LP_CHIEFTAIN);
        lm.setRelation(ProtoLegion.eLegionRelation.LR_AGREE);
        ProtoBasis.eErrorCode errCode = legion.addMember(lm);

        LegionService.saveLegion(legion);
        LegionService.saveLegionMember(legion,lm);

        return Maps.immutableEntry(errCode, legion);
    }

    /**
     * 加入公会组织
     *
     * @param playerId 玩家id
     * @param legion   玩家加入的公会
     */
    public void joinOrganiz(long playerId, Legion legion) {
        assert legion != null;
        organiz.put(playerId, legion);
    }

    /**
     * 该玩家是否已经有了公会组织
     *
     * @param playerId 玩家ID
     */
    public boolean hasJoinOrganiz(long playerId) {
        return organiz.containsKey(playerId);
    }

    /**
     * 获取该id对应的玩家所在的公会
     *
     * @return 如果不存在, 返回null, 否则返回公会实例.
     */
    public Legion getLegionBelongTo(long playerId) {
        return organiz.get(playerId);
    }

    public void dissolve(Legion legion) {
        legion.disband();
        legion.setStatus(ProtoLegion.eLegionStatus.LS_INVALID);

        legions.remove(legion.getId());
        stores.remove(legion);
        // Zeroing the timestamp makes the next getRankedLegions rebuild, so the dissolved legion
        // drops out of the cached list.
        setLastRankingTime(0L);
    }

    public void removePlayer(long playerId) {
        organiz.remove(playerId);
    }

    public Legion getLegion(long legionId) {
        return legions.get(legionId);
    }

    public LegionStore getLegionStore(Legion legion) {
        // The store is created lazily on first request, with a shelf for the level at that moment,
        // and saved once. Later calls return the same instance.
        if (!stores.containsKey(legion)) {
            LegionStore store = new LegionStore();
            store.putShelf(legion.getLevel());
            stores.put(legion, store);

            LegionService.saveLegionStore(legion,store);
        }
        return stores.get(legion);
    }

    public List<Legion> getRankedLegions() {
        // Rebuilds when nothing was ranked yet or the last build is older than 3,600,000 ms (one
        // hour). A call one hour and one millisecond after the last build re-sorts.
        if (lastRankingTime == 0 || System.currentTimeMillis() - lastRankingTime > 3600000L) {
            ranking.clear();
            ranking.addAll(legions.valueCollection());
            Collections.sort(ranking, Legion.COMBAT_POWER_ORDER_DESC);
            int i = 1;
            for (Legion legion : ranking) {
                // Ranks start at 1 for the highest combat power and overwrite the rank of 0 that
                // createLegion sets.
                legion.setRank(i++);
            }

            lastRankingTime = System.currentTimeMillis();
        }
        // The same list object is returned each time, so a later rebuild changes what earlier
        // callers hold.
        return ranking;
    }


    public void addLegion(Legion legion) {
        legions.put(legion.getId(), legion);
    }

    public boolean load(Map<String, Long> playerId2LegionId) {
        LegionService.queryLegions(playerId2LegionId);

        // Only legions present in the map after queryLegions returns get members and a store
        // queried.
        TLongObjectIterator<Legion> iterator =  legions.iterator();
        while(iterator.hasNext()){
            // Trove iterators must be advanced before value() is read.
            iterator.advance();
            Legion legion = iterator.value();
            LegionService.queryMembers(legion);
            LegionService.queryStore(legion);
        }
        return true;
    }

    public void setStore(Legion legion, LegionStore store) {
        assert legion != null;
        assert store != null;
        stores.put(legion, store);
    }

    public void setLastRankingTime(long lastRankingTime) {
        this.lastRankingTime = lastRankingTime;
    }
}
