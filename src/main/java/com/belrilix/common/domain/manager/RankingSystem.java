/*
 * Keeps a challenge order that maps numbered places, starting at 1, to player ids. Players join at
 * the next free place, and exchange swaps a challenger with the player they challenged when the
 * challenger's place is worse. Changes are saved through PlayerService, and a top-10 entry posts
 * an event on the world's event bus. getTop caches its list until the updated flag shows a change.
 * A separate combat-power list is kept in descending order by insertion. getBeforeByOrder walks
 * neighbouring places and resolves ids through PlayerManager's cache.
 */
package com.belrilix.common.domain.manager;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.events.GetIntoTop10Event;
import com.belrilix.game.designer.GlobalDict;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.World;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.hash.TLongIntHashMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RankingSystem {
    /**
     * A BiMap gives order-to-id and, through inverse(), id-to-order lookups. Guava's put throws if
     * the id is already bound to another order.
     */
    private BiMap<Integer, Long> ranking = HashBiMap.create(100);
    private TLongIntMap peakRanking = new TLongIntHashMap();
    private LinkedList<PlayerInfo> combatPowerRanking = new LinkedList<PlayerInfo>();
    /**
     * Starts true so the first getTop call builds the list.
     */
    private boolean updated = true;
    private TLongList topRanking = new TLongArrayList();

    private static final RankingSystem INSTANCE = new RankingSystem();

    public static RankingSystem getInst() {
        return INSTANCE;
    }

    private RankingSystem() {
    }

    public void participateIfAbsent(long playerId) {
        if (ranking.containsValue(playerId))
            return;
        // The new order is size+1, which assumes places 1..size are taken; with 5 entries the next
        // player gets 6.
        int order = ranking.size() + 1;
        ranking.put(order, playerId);
        updated = true;
        PlayerService.saveRanking(playerId, order);
    }

    public void setOrder(int order, long playerId) {
        ranking.put(order, playerId);
        updated = true;
    }

    public int getOrder(long playerId) {
        Integer order = ranking.inverse().get(playerId);
        // Players without a place get 0.
        return order == null ? 0 : order;
    }

    public void exchange(long sponsorId, long observerId) {
        // Both players get a place first, so the two lookups below find an order for each.
        participateIfAbsent(sponsorId);
        participateIfAbsent(observerId);

        Integer sponsorNo = ranking.inverse().get(sponsorId);
        Integer observerNo = ranking.inverse().get(observerId);
        // Swaps places only when the sponsor has the worse (larger) order. For example, sponsor 7
        // and observer 3 give sum=10, observerNewNo=7, sponsorNewNo=3, so the sponsor takes 3 and
        // the observer takes 7.
        if (sponsorNo > observerNo) {
            //发起挑战一方排名变更了
            Integer sum = sponsorNo + observerNo;
            Integer observerNewNo = sum - observerNo;
            Integer sponsorNewNo = sum - observerNewNo;
            // forcePut is required because sponsorId is still mapped under observerNewNo; it drops
            // that entry and replaces observerId at sponsorNewNo, so the following put cannot collide.
            ranking.forcePut(sponsorNewNo, sponsorId);
            ranking.put(observerNewNo, observerId);

            updated = true;

            // Persists the two new places.
            PlayerService.swapRanking(sponsorNewNo,observerNewNo);

            //如果进入到了前十，抛个事件过去
            if(sponsorNewNo<=10){
                // Only the sponsor's entry into the top ten posts an event.
                World.getInst().getEventBus().post(new GetIntoTop10Event(sponsorId,sponsorNewNo));
            }
        }
    }

    /**
     * 获得当前序号前n的人
     */
    public TLongList getTop() {
        // Returns the cached list until a change of the ranking sets updated again.
        if (!updated)
            return topRanking;

        topRanking.clear();
        // The count comes from GlobalDict.getValAsInt(2, 50) and is capped by the number of ranked
        // players. The loop stops at the first empty place.
        final int top = Math.min(GlobalDict.getInst().getValAsInt(2, 50), ranking.size());
        for (int i = 1; i <= top; i++) {
            Long id = ranking.get(i);
            if (id == null)
                break;
            topRanking.add(id);
        }

        updated = false;
        return topRanking;
    }

    public Long getPlayerId(int order) {
        return ranking.get(order);
    }

    public int getPeakOrder(long playerId) {
        // Trove returns its no-entry value, 0 by default, for players not in the map.
        return peakRanking.get(playerId);
    }

    public void insertByCombatPower(PlayerInfo player) {
        assert player != null;
        // Removing first lets a repeat call move the player to its new position.
        combatPowerRanking.remove(player);

        final int n = combatPowerRanking.size();
        for (int i = 0; i < n; i++) {
            // The player goes before the first entry with strictly lower power, so ties land after
            // existing equals. With powers [900, 500, 500, 100], a new 500 goes in at index 3.
            if (combatPowerRanking.get(i).getCombatPower() < player.getCombatPower()) {
                combatPowerRanking.add(i, player);
                return;
            }
        }
        combatPowerRanking.add(player);
    }

    /**
     * 获取在该PlayerInfo前的一些其他的PlayerInfo
     */
    public List<PlayerInfo> getBeforeByCombatPower(PlayerInfo player, int limit) {
        int index = combatPowerRanking.indexOf(player);
        List<PlayerInfo> ret = new ArrayList<PlayerInfo>();

        if (index == -1) {
            return ret;
        }

        // Walks back from the entry just before the player, nearest first, for at most limit
        // entries. From index 5 with limit 3 it returns indices 4, 3 and 2.
        for (int i = index - 1; i >= index - limit && i >= 0; i--) {
            ret.add(combatPowerRanking.get(i));
            if (i<=0)
                break;
        }
        return ret;
    }

    public List<PlayerInfo> getBeforeByOrder(PlayerInfo player, int limit) {
        List<PlayerInfo> ret = new ArrayList<PlayerInfo>();
        int rankOrder = getOrder(player.getId());
        int cnt = 0;
        // Players ahead are collected first, nearest first, then players behind, and ids not
        // loaded in PlayerManager are skipped. For an unranked player rankOrder is 0, so only the
        // second loop runs, starting at place 1.
        for (int i = rankOrder-1; i >= 1; i--){
            Long id = getPlayerId(i);
            PlayerInfo p = PlayerManager.getInst().getPlayer(id);
            if(p !=null){
                ret.add(p);
                cnt++;
                if(cnt>=limit){
                    return ret;
                }
            }
        }
        for (int i = rankOrder+1; i < ranking.size()+1; i++){
            Long id = getPlayerId(i);
            PlayerInfo p = PlayerManager.getInst().getPlayer(id);
            if(p !=null){
                ret.add(p);
                cnt++;
                if(cnt>=limit){
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * 获取序号对应的playerInfo
     *
     * @param order 从1开始
     * @return 序号order不超过当前记录的序号 返回该 PlayerInfo ,否则,返回null.
     */
    public PlayerInfo getCombatPowerOrder(int order) {
        assert order > 0;
        try {
            // An order past the end turns into null through the caught exception.
            return combatPowerRanking.get(order - 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
