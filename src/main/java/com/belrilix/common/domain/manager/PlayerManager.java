package com.belrilix.common.domain.manager;

import com.google.common.collect.ArrayListMultimap;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.util.Utils;
import com.belrilix.game.persist.ItemService;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class PlayerManager {
    private static final Logger logger = Logger.getLogger(PlayerManager.class);

    /**
     * Indexes into lastRankingTime, one slot per ranking; the count sets the array's size.
     */
    private static final int LAST_RANKING_BY_LEVEL_TIME_INDEX = 0;
    private static final int LAST_RANKING_BY_TOTALGROWTH_TIME_INDEX = 1;
    private static final int LAST_RANKING_BY_COMBATPOWER_TIME_INDEX = 2;
    private static final int LAST_RANKING_TIME_COUNT = 3;

    /**
     * Only this map is a concurrent collection; the other collections here are plain ones.
     */
    private ConcurrentMap<Long, PlayerInfo> idToPlayer = new ConcurrentHashMap<Long, PlayerInfo>();
    /**
     * Each user id maps to its player ids in insertion order. Guava's ArrayListMultimap keeps
     * duplicate values.
     */
    private ArrayListMultimap<Integer, Long> userIdToPlayerIds = ArrayListMultimap.create();
    /**
     * Every id passed to cacheUserId, whether or not that player is loaded.
     */
    private Set<Long> allPlayerIds = new HashSet<Long>();

    private List<PlayerInfo> rankingByLevel = new LinkedList<PlayerInfo>();
    private List<PlayerInfo> rankingByTotalGrowth = new LinkedList<PlayerInfo>();
    private List<PlayerInfo> rankingByCombatPower = new LinkedList<PlayerInfo>();
    /**
     * All slots start at 0, so the first request for each ranking sorts it.
     */
    private long[] lastRankingTime = new long[LAST_RANKING_TIME_COUNT];

    private static final PlayerManager INSTANCE = new PlayerManager();

    private PlayerManager() {
    }

    public static PlayerManager getInst() {
        return INSTANCE;
    }

    /**
     * 获取该玩家的好友圈
     *
     * @param player 需要获取好友圈的玩家
     * @param limit  好友圈大小上限
     * @return 不超过limit个数的好友id集合.
     */
    public TLongSet getFriendCircle(PlayerInfo player, int limit) {
        //TODO 暂时不做好友关系.
        return new TLongHashSet();
    }

    /**
     * 通过id加载player
     *
     * @return 成功 true, 否则 false
     */
    public boolean loadPlayer(long playerId) {
        logger.info("load player["+playerId+"]...");
        long btime = System.currentTimeMillis();

        PlayerInfo player = PlayerService.queryPlayer(playerId);
        // An unknown player stops here, before any other query, and nothing is cached.
        if (player == null)
            return false;
        PlayerService.queryResForPlayer(player);
        ItemService.queryKnapsack(player);
        PlayerService.queryQuests(player);

        PlayerService.queryVipReward(player);
        PetService.queryPets(player);
        // Pet skills, equips and amulets are queried per pet, so queryPets must have filled the
        // pet list first.
        for (Pet pet : player.getPets()) {
            PetService.queryPetSkill(pet);
            ItemService.queryEquips(pet);
            ItemService.queryAmulets(pet);
        }
        PlayerService.queryScene(player);
        PlayerService.queryMail(player);
        PlayerService.queryFriendship(player);
        PlayerService.queryZodiac(player);
        PlayerService.queryModule(player);
        PlayerService.queryStrengthenInfo(player);
        PlayerService.queryStartLineup(player);
        PlayerService.queryActivity(player);

        // The player goes into the cache only after every query above has run.
        addPlayer(player);
        logger.info("load player["+playerId+"] spend [" + (System.currentTimeMillis() - btime) + "] ms");
        return true;
    }

    public PlayerInfo getPlayer(long id) {
        return idToPlayer.get(id);
    }

    public long choosePlayerId(int userId) {
        List<Long> players = userIdToPlayerIds.get(userId);
        // Guava returns an empty list for an unknown user, which is mapped to 0; otherwise the
        // first cached id wins.
        return players.isEmpty() ? 0L : players.get(0);
    }

    public void addPlayer(PlayerInfo player) {
        assert player != null;
        idToPlayer.put(player.getId(), player);
    }

    public void cacheUserId(int userId, long playerId) {
        userIdToPlayerIds.put(userId, playerId);
        allPlayerIds.add(playerId);
    }

    /**
     * Picks other loaded players within 4 levels of self, shuffles them and keeps at most count. If
     * fewer than count/2 are found, random extras are added.
     */
    public TLongSet getRecommendedPlayers(PlayerInfo self, int count) {
        assert count > 0;

        TLongList selectList = new TLongArrayList();
        for (PlayerInfo other : idToPlayer.values()) {
            // A level difference below 5 keeps the player, and self matches here too.
            if (Math.abs(self.getLevel() - other.getLevel()) < 5) {
                selectList.add(other.getId());
            }
            // Stops the scan once more than count*100 ids are collected; with count 10 it stops at
            // 1001.
            if (selectList.size() > count * 100)
                break;
        }

        selectList.shuffle(Utils.RAND);
        int realSize = Math.min(count, selectList.size());
        // Trims the shuffled list to its first realSize ids, so the result is a random subset.
        selectList.remove(realSize, selectList.size() - realSize);

        TLongSet recommends = new TLongHashSet();
        recommends.addAll(selectList);

        if (selectList.size() < count / 2) {
            // The probability makes about count/2 extra picks expected. For example, count 10 with
            // 200 loaded players gives 0.025, or about 5 extras. The set absorbs any that were
            // already picked.
            final double prob = 0.5 * count / idToPlayer.size();
            for (Long otherId : idToPlayer.keySet()) {
                if (Utils.RAND.nextDouble() < prob) {
                    recommends.add(otherId);
                }
            }
        }

        // Self is removed last because both the level match and the random pass can add it, so the
        // result may hold fewer than count ids.
        recommends.remove(self.getId());
        return recommends;
    }

    /**
     * 加载所有玩家个id
     */
    public boolean loadAllPlayerIds() {
        logger.info("load all player ids...");
        final long startLoadTime = System.currentTimeMillis();
        final boolean ok = PlayerService.queryAllPlayerIds();
        // The multimap's size() counts user-to-player pairs, not distinct users.
        logger.info("load all ["+userIdToPlayerIds.size()+"] player ids spend [" + (System.currentTimeMillis() - startLoadTime) + "] ms");

        return ok;
    }

    public boolean ifUserExist(int userId) {
        return userIdToPlayerIds.containsKey(userId);
    }

    public void replenishVigor() {
        for (PlayerInfo player : idToPlayer.values()) {
            // Only sets each cached player's flag; the vigor itself is not changed here.
            player.vigorSupplied.set(true);
        }
    }

    /**
     * 该玩家在缓存中是否没找到
     *
     * @return 缓存未命中 返回true ,否则,返回false.
     */
    public boolean isCacheMissed(long playerId) {
        // True only for ids recorded through cacheUserId that are not loaded; ids never recorded
        // give false.
        return allPlayerIds.contains(playerId) && !idToPlayer.containsKey(playerId);
    }

    private void rankIfNeed(List<PlayerInfo> ranking, int rankingTimeIndex, Comparator<PlayerInfo> comparator) {
        if (lastRankingTime[rankingTimeIndex] == 0
                || (System.currentTimeMillis() - lastRankingTime[rankingTimeIndex]) > 3600000L) {
            // Cleared and refilled in place, so a list a caller got earlier changes with the
            // rebuild.
            ranking.clear();

            for (PlayerInfo player : idToPlayer.values()) {
                ranking.add(player);
            }

            Collections.sort(ranking, comparator);
            lastRankingTime[rankingTimeIndex] = System.currentTimeMillis();
        }
    }

    public List<PlayerInfo> getRankingByLevel() {
        rankIfNeed(rankingByLevel, LAST_RANKING_BY_LEVEL_TIME_INDEX, PlayerInfo.LEVEL_ORDER_DESC);
        return rankingByLevel;
    }

    public int getMyLevelRank(PlayerInfo player) {
        // indexOf scans with equals. A player missing from a 50-entry list gets 50, and the first
        // entry gets 1.
        int rank = rankingByLevel.indexOf(player);
        return rank == -1 ? rankingByLevel.size() : rank + 1;
    }

    public List<PlayerInfo> getRankingByTotalGrowth() {
        rankIfNeed(rankingByTotalGrowth, LAST_RANKING_BY_TOTALGROWTH_TIME_INDEX, PlayerInfo.GROWTH_ORDER_DESC);
        return rankingByTotalGrowth;
    }

    public int getMyTotalGrowthRank(PlayerInfo player) {
        int rank = rankingByTotalGrowth.indexOf(player);
        return rank == -1 ? rankingByTotalGrowth.size() : rank + 1;
    }

    public List<PlayerInfo> getRankingByCombatPower() {
        rankIfNeed(rankingByCombatPower, LAST_RANKING_BY_COMBATPOWER_TIME_INDEX, PlayerInfo.COMBAT_POWER_ORDER_DESC);
        return rankingByCombatPower;
    }

    public int getMyCombatPowerRank(PlayerInfo player) {
        int rank = rankingByCombatPower.indexOf(player);
        return rank == -1 ? rankingByCombatPower.size() : rank + 1;
    }
}
