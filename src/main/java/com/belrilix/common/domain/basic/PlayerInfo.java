/*
 * Holds one player's game state in memory and carries out the player's game actions on it. The
 * state covers level and xp, currencies, pets and lineup, two backpacks, quests, scene progress,
 * zodiacs, mail, activities and daily counters. Actions such as crafting, compositing,
 * identifying, zodiac ascension and strengthening check their requirements first, then change
 * state and return an eErrorCode or a boolean. Currency changes go through addRes, which bounds
 * the balance, keeps a running total, marks the player's resource DirtyKey dirty and requests a
 * sync. Several daily-limit checks (arena, scene, reset, buying) refill their counters when the
 * last use was not today, so they must run before the matching decrement.
 */
package com.belrilix.common.domain.basic;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.domain.mail.MailInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.domain.manager.ItemManager;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.RankingSystem;
import com.belrilix.common.events.ConsumeDiamondEvent;
import com.belrilix.common.events.UpgradeEvent;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.LineupPos;
import com.belrilix.common.protocol.ProtoPlayer.NetTitle;
import com.belrilix.common.protocol.ProtoPlayer.NetZodiac;
import com.belrilix.common.protocol.ProtoPlayer.eAttrType;
import com.belrilix.common.protocol.ProtoPlayer.eQuestStatus;
import com.belrilix.common.protocol.ProtoPlayer.eQuestType;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.protocol.ProtoPlayer.eTitleType;
import com.belrilix.common.protocol.ProtoPlayer.eZodiacSign;
import com.belrilix.common.util.RegretMedicine;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.ActorXpCfg;
import com.belrilix.game.designer.GlobalDict;
import com.belrilix.game.designer.ItemAttrCfg;
import com.belrilix.game.designer.ItemComposition;
import com.belrilix.game.designer.ItemCraftCfg;
import com.belrilix.game.designer.ItemInfuseCfg;
import com.belrilix.game.designer.ItemKindStrengthen;
import com.belrilix.game.designer.ItemMeliorateCfg;
import com.belrilix.game.designer.ItemMeltCfg;
import com.belrilix.game.designer.ItemRefineInterval;
import com.belrilix.game.designer.ItemRefineWay;
import com.belrilix.game.designer.ItemRefinedAttr;
import com.belrilix.game.designer.ItemSuitStrengthenCfg;
import com.belrilix.game.designer.LineupBonusCfg;
import com.belrilix.game.designer.PlayerAttrCfg;
import com.belrilix.game.designer.QuestsCfg;
import com.belrilix.game.designer.SceneCfg;
import com.belrilix.game.designer.SceneDetailCfg;
import com.belrilix.game.designer.VipCfg;
import com.belrilix.game.designer.ZodiacEffect;
import com.belrilix.game.persist.ItemService;
import com.belrilix.game.persist.PlayerService;
import com.belrilix.game.server.GameServer;
import com.belrilix.game.server.World;

import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.iterator.TIntLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.list.TIntList;
import gnu.trove.map.TIntFloatMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntLongMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TIntFloatHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntLongHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * getSelectedPets and getQuests return the field maps themselves rather than copies, so changes
 * made through them skip the checks in the action methods.
 */
public class PlayerInfo implements Cloneable
{
	private static final Logger logger = Logger.getLogger(PlayerInfo.class);
	
	/**
	 * Puts the highest level first by subtracting levels; equal levels compare as 0.
	 */
	public static final Comparator<PlayerInfo> LEVEL_ORDER_DESC = new Comparator<PlayerInfo>()
	{
		@Override
		public int compare(PlayerInfo o1, PlayerInfo o2)
		{
			return o2.getLevel() - o1.getLevel();
		}
	};
	
	/**
	 * Puts the highest combat power first; each side is recomputed through getCombatPower on every
	 * comparison.
	 */
	public static final Comparator<PlayerInfo> COMBAT_POWER_ORDER_DESC = new Comparator<PlayerInfo>()
	{
		@Override
		public int compare(PlayerInfo o1, PlayerInfo o2)
		{
			return o2.getCombatPower() - o1.getCombatPower();
		}
	};
	
	/**
	 * Puts the highest summed pet growth first; each side is recomputed through getTotalGrowth on
	 * every comparison.
	 */
	public static final Comparator<PlayerInfo> GROWTH_ORDER_DESC = new Comparator<PlayerInfo>()
	{
		@Override
		public int compare(PlayerInfo o1, PlayerInfo o2)
		{
			return o2.getTotalGrowth() - o1.getTotalGrowth();
		}
	};
	
	/**
	 * Player id; it is the second part of every DirtyKey built in the constructor and the key for
	 * channel, legion and ranking lookups.
	 */
	private long id;
	/*玩家的配置表ID*/
	private int cfgNo;
	/*玩家的经验值*/
	private int xp;
	/*玩家的等级*/
	private int level;
	/*玩家的名字*/
	private String name;
	/*玩家的登录账户*/
	private int usersId;
	/*玩家的性别*/
	private int gender;
	/*玩家VIP等级*/
	private int vipLevel;
	/*玩家精力值*/
	private int vigor;
	
	/**
	 * Changed only through setGlory and addGlory (mail attachments add to it); toNet sends the
	 * glory title count from titles, not this field.
	 */
	private int glory;
	/*玩家的头衔类型与对应个数*/
	private TIntIntMap titles = new TIntIntHashMap();
	/*玩家hero和pet*/
	private TLongObjectMap<Pet> pets = new TLongObjectHashMap<>();
	/*玩家上阵宠物：阵位 -> 宠物ID*/
	private TIntLongMap selectedPets = new TIntLongHashMap();
	/*玩家的不可堆叠道具，按道具ID存放*/
	private TLongObjectMap<ItemInfo> backpack1 = new TLongObjectHashMap<>();
	/*玩家的可堆叠道具，按配置编号存放*/
	private TIntObjectMap<ItemInfo> backpackN = new TIntObjectHashMap<>();
	/*玩家当前的货币*/
	private TIntIntMap res = new TIntIntHashMap();
	/*累计货币*/
	private TIntIntMap accumRes = new TIntIntHashMap();
	/**
	 * Keyed by quest id; one cfgNo can sit under several ids, which is why getQuestByCfgNo returns
	 * a list.
	 */
	private TLongObjectMap<Quest> quests = new TLongObjectHashMap<>();
	/**
	 * Kept in insertion order: getLastBattle reads the tail and getBattle scans the whole list.
	 */
	private List<BattleInfo> battles = new ArrayList<>();
	
	/**
	 * One-shot flag: replenishVigor clears it with compareAndSet, so of several callers racing on
	 * one set flag only one gets the refill.
	 */
	public AtomicBoolean vigorSupplied = new AtomicBoolean();
	/**
	 * Scene progress keyed by (scene cfg, location cfg). A missing cell means the location was
	 * never enabled, and readers treat it as not enabled, not passed and not fightable.
	 */
	private Table<Integer, Integer, ScenePos> trail = HashBasedTable.create();
	/**
	 * Insertion-ordered so that addMail can evict the oldest mail first once 50 are held.
	 */
	private Map<Long, MailInfo> mailbox = new LinkedHashMap<>();
	/**
	 * Module index to status: 1 enabled, 2 disabled, or any value given to setMoudleStatus; an
	 * absent index reads as status 0.
	 */
	private TIntIntMap modules = new TIntIntHashMap();
	/**
	 * Only signs activated or passed to setZodiac have entries; ZodiacToNet fills the other signs
	 * with defaults.
	 */
	private Map<eZodiacSign, ZodiacInfo> zodiacs = new HashMap<>();
	
	private Date regTime;
	/*最后一次在线时间*/
	private Date lastAliveTime;
	//累计加入游戏天数
	private int accumJoinGameDays;
	//本月签到次数
	private int signInNum;
	// 禁止进入游戏的起止时间(毫秒)
	private long beginBanTime;
	/**
	 * Together with beginBanTime it forms the half-open ban window [begin, end) that isKicked
	 * tests; equal values mean no ban.
	 */
	private long endBanTime;
	// 当日剩余竞技场次数
	private int arenaFightRemainNum;
	// 最后一次竞技场挑战时间
	private Date lastArenaFightTime;
	//当日已购买金币次数
	private int buyGoldNum;
	//当日已购买充能次数
	private int buyVigorNum;
	//最后一次购买金币时间
	private Date lastBuyGoldTime;
	//最后一次购买充能时间
	private Date lastBuyVigorTime;
	
	/**
	 * Strengthen level per item kind. A kind that was never strengthened has no entry and reads as
	 * 0 from the Trove map.
	 */
	private TIntIntMap itemKindStrengthening = new TIntIntHashMap();
	
	/**
	 * This player's status for each (activity, content) pair; getActCont creates missing cells, so
	 * reads can add entries here.
	 */
	private Table<Integer, Integer, ActCont> activities = HashBasedTable.create();
	
	/**
	 * VIP level to received flag, stored as 1 or 0.
	 */
	private TIntIntMap vipRewards = new TIntIntHashMap();
	
	public final DirtyKey DK_BASIC_INFO;//基本信息
	/**
	 * Each key pairs a DbSynchro table or chunk with this player's id: addXp and addVigor dirty
	 * the basic-info key, addRes the resource key, and the two buy counters the remaining-buy key.
	 */
	public final DirtyKey DK_RES;
	public final DirtyKey DK_REMAIN_BUY;
	
	/**
	 * Only the id and dirty keys are set here; every other scalar field keeps its Java default (0
	 * or null), so lastAliveTime, for example, must be set before refreshAliveTime runs.
	 */
	public PlayerInfo(long _id)
	{
		id = _id;
		DK_BASIC_INFO = new DirtyKey(DbSynchro.TBL_BASIC_INFO, _id);
		DK_RES = new DirtyKey(DbSynchro.TBL_RES, _id);
		DK_REMAIN_BUY = new DirtyKey(DbSynchro.CHUNK_REMAIN_BUY, _id);
	}
	
	/**
	 * Stores 1 for received and 0 otherwise; hasReceiveVipRewards treats an absent level like 0.
	 */
	public void setVipRewards(int v, boolean received)
	{
		vipRewards.put(v, received ? 1 : 0);
	}
	
	public boolean hasReceiveVipRewards(int v)
	{
		return vipRewards.containsKey(v) && vipRewards.get(v) == 1;
	}
	
	/**
	 * One entry per VIP level from 1 up to vipLevel inclusive, so VIP 0 yields an empty list and
	 * VIP 3 yields levels 1, 2 and 3 with their received flags.
	 */
	public List<ProtoPlayer.VipRewardsInfo.Reward.Builder> vipRewardsToNet()
	{
		List<ProtoPlayer.VipRewardsInfo.Reward.Builder> ans = new ArrayList<>();
		
		for(int i = 1; i <= vipLevel; ++i) {
			ans.add(ProtoPlayer.VipRewardsInfo.Reward.newBuilder().setVipLevel(i).setHasReceived(hasReceiveVipRewards(i)));
		}
		
		return ans;
	}
	
	/**
	 * Creates a missing cell with status QS_ENABLED and stores it, so a lookup of a new pair,
	 * including one made by activitiesToNet, leaves an entry in activities.
	 */
	public ActCont getActCont(int activity, int content)
	{
		ActCont ans = activities.get(activity, content);
		if(ans == null)
		{
			ans = new ActCont();
			ans.setActivity(activity);
			ans.setContent(content);
			ans.setStatus(eQuestStatus.QS_ENABLED);
			addActCont(ans);
		}
		
		return ans;
	}
	
	public void addActCont(ActCont actCont)
	{
		activities.put(actCont.getActivity(), actCont.getContent(), actCont);
	}
	
	/**
	 * Writes this player's status into each content builder held in the passed map and returns
	 * those same builder objects, so the caller's map is modified in place.
	 */
	public List<ProtoPlayer.ActivityInfo.Builder> activitiesToNet(Map<Integer, ProtoPlayer.ActivityInfo.Builder> activityManager)
	{
		List<ProtoPlayer.ActivityInfo.Builder> activitiesToNet = new ArrayList<>();
		//逐个活动进行枚举
		for(Integer cfgNo : activityManager.keySet())
		{
			//根据活动ID取出对应的非共享的动态信息
			ProtoPlayer.ActivityInfo.Builder builder = activityManager.get(cfgNo);
			//对应活动所有的内容
			for(ProtoPlayer.ActivityInfo.Content.Builder b : builder.getContentsBuilderList())
			{
				//取出内容ID
				int contentId = b.getContentId();
				b.setStatus(getActCont(cfgNo, contentId).getStatus());
			}
			activitiesToNet.add(builder);
		}
		
		return activitiesToNet;
	}
	
	/**
	 * Adds 2 per level over every stored sign, activated or not: levels 3 and 5 give 16.
	 * getCombatPower does not include this value.
	 */
	public int getCombatPowerFromZodiac()
	{
		int ans = 0;
		for(ZodiacInfo info : zodiacs.values())
		{
			ans += 2 * info.level;
		}
		
		return ans;
	}
	
	/**
	 * When the last arena fight was not today, or there was none, it refills arenaFightRemainNum
	 * to 5 as a side effect and answers true; the allowance of 5 is fixed here rather than read
	 * from config.
	 */
	public boolean canArenaFightToday()
	{
		if(lastArenaFightTime != null && Utils.isSameDay(lastArenaFightTime, new Date())) {//今天上过战场
			return arenaFightRemainNum > 0;
		} else {
			arenaFightRemainNum = 5;
			return true;
		}
	}
	
	/**
	 * An unknown location answers false. On the first check of a new day it refills remainNum from
	 * SceneDetailCfg.limitNum and answers true whatever that limit is; travel then spends one
	 * attempt.
	 */
	public boolean canSceneFightToday(int sceneCfgNo, int locCfgNo)
	{
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null) {//原来没有过
			return false;
		} else {
			Date tmp = p.getLastFightTime();
			if(tmp != null && Utils.isSameDay(tmp, new Date())) {//今天上过战场
				return p.getRemainNum() > 0;
			} else {
				p.setRemainNum(SceneDetailCfg.getInst().get(sceneCfgNo, locCfgNo).limitNum);
				return true;
			}
		}
	}
	
	/**
	 * 有没有攻克某一个场景了？
	 */
	public boolean hasPassed(int sceneCfgNo, int locCfgNo)
	{
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null) {
			return false;
		} else {
			// Passed means enabled with at least one star; hasPassedWithFullStars asks for exactly
			// 3.
			return p.isEnabled() && p.getStar() > 0;
		}
	}
	
	/**
	 * 玩家是否三星通关了？
	 */
	public boolean hasPassedWithFullStars(int sceneCfgNo, int locCfgNo)
	{
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null) {
			return false;
		} else {
			return p.isEnabled() && p.getStar() == 3;
		}
	}
	
	/**
	 * The ScenePos is built from SceneDetailCfg defaults (limit, reset count, zero stars) only on
	 * the first enable, so enabling again keeps earlier stars and counts; it is saved through
	 * PlayerService on every call.
	 */
	public void enableLoc(int sceneCfgNo, int locCfgNo)
	{
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null)
		{
			p = new ScenePos();
			p.setEnabled(true);
			
			SceneDetailCfg.Row row = SceneDetailCfg.getInst().get(sceneCfgNo, locCfgNo);
			p.setRemainNum(row.limitNum);
			p.setResetNum(row.resetNum);
			p.setStar(0);
			trail.put(sceneCfgNo, locCfgNo, p);
		}
		
		p.setEnabled(true);
		PlayerService.saveScene(this, sceneCfgNo, locCfgNo, p);
	}
	
	//扣除一点门票
	public ScenePos travel(int sceneCfgNo, int locCfgNo, int stars)
	{
		// Expects the location to be in trail already, as canSceneFightToday checks. It overwrites
		// the stars with this run's value, spends one attempt and stamps the time, so later checks
		// the same day use the count instead of refilling it.
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		p.setStar(stars);
		p.addRemainNum(-1);
		p.setLastFightTime(new Date());
		return p;
	}
	
	public ScenePos getScenePos(int sceneCfgNo, int locCfgNo)
	{
		return trail.get(sceneCfgNo, locCfgNo);
	}
	
	/**
	 * Replaces the cell directly, without config defaults or saving.
	 */
	public void keepTrail(int sceneCfgNo, int locCfgNo, ScenePos p)
	{
		trail.put(sceneCfgNo, locCfgNo, p);
	}
	
	public List<ProtoPlayer.ScenePosition.Builder> sceneToNet(int sceneCfgNo)
	{
		// Returns null when the scene has no configured positions; only positions already in trail
		// appear in the list.
		TIntList posOfCurrScene = SceneDetailCfg.getInst().getPosInScene(sceneCfgNo);
		if(posOfCurrScene == null)
		{
			return null;
		}
		List<ProtoPlayer.ScenePosition.Builder> lst = new ArrayList<>();
		int[] posOfCurrSceneArr = posOfCurrScene.toArray();
		
		for(int i : posOfCurrSceneArr)
		{
			ScenePos p = trail.get(sceneCfgNo, i);
			if(p != null)//position的POS是从1开始计数的
			{
				lst.add(ProtoPlayer.ScenePosition.newBuilder()
					.setId(i + 1)
					.setStatus(p.isEnabled()).setStar(p.getStar())
					.setRemainNum(p.getRemainNum()).setResetNum(p.getResetNum()));
			}
		}
		
		return lst;
	}
	
	public boolean isSceneEnabled(int sceneCfgNo)
	{
		// A scene counts as enabled exactly when its first configured location is enabled.
		return isLocEnabled(sceneCfgNo, SceneDetailCfg.getInst().getFirstLocation(sceneCfgNo));
	}
	
	public boolean isLocEnabled(int sceneCfgNo, int locCfgNo)
	{
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		return p != null && p.isEnabled();
	}
	
	public void sceneToNet(ProtoPlayer.AllScenarios.Builder allSceanrios)
	{
		SceneCfg cfg = SceneCfg.getInst();
		
		// Every configured scene is listed; positions are added only for scenes whose first
		// location is enabled, and here each id is the raw position number.
		for(int sceneCfgNo : cfg.getAllSceneId().toArray())
		{
			ProtoPlayer.AllScenarios.AScene.Builder nrBldr = ProtoPlayer.AllScenarios.AScene.newBuilder();
			nrBldr.setSceneId(sceneCfgNo);
			
			boolean enabled = isSceneEnabled(sceneCfgNo);
			nrBldr.setEnabled(enabled);
			
			if(enabled)
			{
				SceneDetailCfg sd = SceneDetailCfg.getInst();
				int[] posOfCurrSceneArr = sd.getPosInScene(sceneCfgNo).toArray();
				for(int i : posOfCurrSceneArr)
				{
					ScenePos p = trail.get(sceneCfgNo, i);
					if(p == null)
					{
						int lim = sd.get(sceneCfgNo, i).limitNum;
						int reset = sd.get(sceneCfgNo, i).resetNum;
						//not reached yet: send the default values from the config
						nrBldr.addPos(ProtoPlayer.ScenePosition.newBuilder().setId(i)
							.setStatus(false).setStar(0).setRemainNum(lim).setResetNum(reset));
					} else {
						nrBldr.addPos(ProtoPlayer.ScenePosition.newBuilder().setId(i)
							.setStatus(p.isEnabled()).setStar(p.getStar()).setRemainNum(p.getRemainNum()).setResetNum(p.getResetNum()));
					}
				}
			}
			
			allSceanrios.addScenes(nrBldr);
		}
	}
	
	public TIntLongMap getSelectedPets()
	{
		return selectedPets;
	}
	//重新选择上阵英雄
	public ProtoBasis.eErrorCode reelectPets(List<ProtoPlayer.LineupPos> elements)
	{
		// Each entry must name an owned pet, a position in LineupBonusCfg, a pet at or above that
		// position's required level, and a pet not already placed. The first failure returns
		// before selectedPets is touched. A repeated position is not rejected: the later entry
		// replaces the earlier one. An empty list clears the lineup.
		TIntLongMap newCfg = new TIntLongHashMap();
		for(ProtoPlayer.LineupPos e : elements)
		{
			long petId = e.getPetId();
			Pet pet = getPet(petId);
			if(pet == null)
			{
				return eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
			}
			
			int pos = e.getPos();
			LineupBonusCfg.Row row = LineupBonusCfg.getInst().get(pos);
			if(row == null)
			{
				return eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
			}
			
			int petLevel = pet.getLevel();
			int reqLevel = row.requiredLevel;
			if(petLevel < reqLevel)
			{
				return eErrorCode.NEED_HIGHER_LEVEL;
			}
			
			if(newCfg.containsValue(petId))
			{
				return eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
			}
			newCfg.put(e.getPos(), petId);
		}
		
		selectedPets.clear();
		selectedPets.putAll(newCfg);//选成功了，再做保存
		
		return eErrorCode.OK;
	}
	
	public boolean isStartingPet(long petId)
	{
		return selectedPets.containsValue(petId);
	}
	
	/**
	 * Puts the pet straight in without the checks of reelectPets; any pet already at pos is
	 * replaced.
	 */
	public void addToStartingLineup(int pos, long petId)
	{
		selectedPets.put(pos, petId);
	}
	
	public Pet getPet(long id)
	{
		return pets.get(id);
	}
	
	/**
	 * Linear scan; with several pets of one cfgNo, which is returned depends on hash iteration
	 * order.
	 */
	public Pet getPetByCfgNo(int no)
	{
		for(Pet pet : pets.valueCollection())
		{
			if(pet.getCfgNo() == no)
			{
				return pet;
			}
		}
		
		return null;
	}
	
	public boolean hasPet(int no)
	{
		for(Pet pet : pets.valueCollection())
		{
			if(pet.getCfgNo() == no)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void addPet(Pet pet)
	{
		assert pet != null;
		pets.put(pet.getId(), pet);
	}
	
	public void firePet(Pet pet)
	{
		assert pet != null;
		
		// The owner link is cleared before the pet leaves the map.
		pet.setOwner(null);
		pets.remove(pet.getId());
	}

	public boolean hasShield()
	{
		return false;
	}

	public void addBattle(BattleInfo battle)
	{
		battles.add(battle);
	}

	/**
	 * Returns the most recently added battle, or null when there are none.
	 */
	public BattleInfo getLastBattle()
	{
		if(battles.isEmpty())
		{
			return null;
		}
		
		return battles.get(battles.size() - 1);
	}
	
	public BattleInfo getBattle(long id)
	{
		for(BattleInfo b : battles)
		{
			if(b.getId() == id)
			{
				return b;
			}
		}
		
		return null;
	}
	
	public Quest getQuest(long id)
	{
		return quests.get(id);
	}
	
	/**
	 * Never null; the list is empty when no quest uses the cfgNo.
	 */
	public List<Quest> getQuestByCfgNo(int no)
	{
		List<Quest> list = new ArrayList<Quest>();
		
		for(Quest q : quests.valueCollection())
		{
			if(q.getCfgNo() == no)
			{
				list.add(q);
			}
		}
		
		return list;
	}

	/**
	 * True for any daily quest in a status other than QS_FINISHED, including QS_UNKNOWN.
	 */
	public boolean haveAnyPendingDailyQuest()
	{
		for(Quest q : quests.valueCollection())
		{
			if(q.getType() == eQuestType.QT_DAILY &&
				q.getStatus() != eQuestStatus.QS_FINISHED)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Registers the quest in memory with a fresh world-unique id and QT_UNKNOWN/QS_UNKNOWN,
	 * leaving type, status and saving to the caller, as acquireDailyQuest does.
	 */
	public Quest createQuest(int cfgNo)
	{
		Quest ans = new Quest();
		long id = World.getInst().getUniIdGen().getId();
		ans.setId(id);
		ans.setCfgNo(cfgNo);
		ans.setLastTime(new Date());
		ans.setType(eQuestType.QT_UNKNOWN);
		ans.setStatus(eQuestStatus.QS_UNKNOWN);
		quests.put(id, ans);

		return ans;
	}

	public void addQuest(Quest q)
	{
		assert q != null;
		quests.put(q.getId(), q);
	}

	/**
	 * Only non-stackable items in backpack1 can be melted. It costs resource 1 (gold) and grants
	 * resource 2 (diamond) per ItemMeltCfg, and the item is marked invalid before it leaves
	 * backpack1.
	 */
	public boolean meltItem(long id)
	{
		ItemInfo i = backpack1.get(id);
		if(i == null)
		{
			return false;
		}

		int cfgNo = i.getCfgNo();
		ItemMeltCfg mc = ItemMeltCfg.getInst();
		ItemMeltCfg row = mc.getCfg(cfgNo);
		if(row == null)
		{
			return false;
		}

		int cost = row.getCost();
		int gain = row.getGain();
		boolean enough = isResEnough(1, cost);
		if(!enough)
		{
			return false;
		}

		addRes(1, -cost);
		addRes(2, gain);

		i.setValid(false);
		backpack1.remove(id);

		return true;
	}

	//升精
	public boolean infuseItem(long id)
	{
		ItemInfo i = backpack1.get(id);
		if(i == null)
		{
			return false;
		}

		int cfgNo = i.getCfgNo();
		ItemInfuseCfg ic = ItemInfuseCfg.getInst();
		ItemInfuseCfg row = ic.getCfg(cfgNo);
		if(row == null)
		{
			return false;
		}

		int cost1 = row.getCost1();
		// Both costs are checked before either is taken, so a shortfall in the second resource
		// leaves the first untouched.
		boolean enough = isResEnough(1, cost1);
		if(!enough)
		{
			return false;
		}

		int cost2 = row.getCost2();
		enough = isResEnough(2, cost2);
		if(!enough)
		{
			return false;
		}

		addRes(1, -cost1);
		addRes(2, -cost2);

		shuffleItemAttr(i, row);

		return true;
	}

	private void shuffleItemAttr(ItemInfo i, ItemInfuseCfg row)
	{
		assert i != null && row != null;

		if(row.getMaxMagicalAttack() != 0)
		{
			Utils.rangedRand(row.getMinMagicalAttack(), row.getMaxMagicalAttack());
		}
		else if(row.getMaxPhysicalAttack() != 0)
		{
			Utils.rangedRand(row.getMinPhysicalAttack(), row.getMaxPhysicalAttack());
		}
		else if(row.getMaxHp() != 0)
		{
			Utils.rangedRand(row.getMinHp(), row.getMaxHp());
		}
		else if(row.getMaxDefense() != 0)
		{
			Utils.rangedRand(row.getMinDefense(), row.getMaxDefense());
		}

		int i1 = Utils.rangedRand(0, 3);
		if(i1 == 0)
		{
			Utils.rangedRand(row.getMinConstitution(), row.getMinConstitution());
		}
		else if(i1 == 1)
		{
			Utils.rangedRand(row.getMinIntelligence(), row.getMaxIntelligence());
		}
		else if(i1 == 2)
		{
			Utils.rangedRand(row.getMinStrength(), row.getMaxStrength());
		}
		else if(i1 == 3)
		{
			Utils.rangedRand(row.getMinEndurence(), row.getMinEndurence());
		}
	}

	//升资
	public boolean meliorateItem(long id)
	{
		// Same check-then-deduct order as infuseItem; primeAttrAccure(1) is applied to the item
		// before the two costs are taken.
		ItemInfo i = backpack1.get(id);
		if(i == null)
		{
			return false;
		}

		int cfgNo = i.getCfgNo();
		ItemMeliorateCfg mc = ItemMeliorateCfg.getInst();
		ItemMeliorateCfg row = mc.getCfg(cfgNo);
		if(row == null)
		{
			return false;
		}

		int cost1 = row.getCost1();
		boolean enough = isResEnough(1, cost1);
		if(!enough)
		{
			return false;
		}

		int cost2 = row.getCost2();
		enough = isResEnough(2, cost2);
		if(!enough)
		{
			return false;
		}

		i.primeAttrAccure(1);

		addRes(1, -cost1);
		addRes(2, -cost2);

		return true;
	}

	public boolean acceptRewards(TIntIntMap output, List<ItemInfo> retained)
	{
		// Each reward is created through ItemManager with this shared medicine. On the first
		// failure the method returns false without calling over, and settle in finally handles the
		// steps recorded so far. Entries added to retained before a failure stay in that list;
		// retained may be null.
		final RegretMedicine medicine = new RegretMedicine();
		try
		{
			TIntIntIterator i = output.iterator();
			while(i.hasNext())
			{
				i.advance();
				final int cfgNo = i.key();
				final int num = i.value();
				final Map.Entry<Long, ?> newItem = ItemManager.getInst().createItem(this, cfgNo, num, medicine);
				
				if(newItem == null)
				{
					return false;
				}

				if(retained != null)
				{
					// An anonymous ItemInfo filled by an instance initializer; it carries only
					// cfgNo, the new id and the count for the caller.
					retained.add(new ItemInfo()
					{{
						setCfgNo(cfgNo);
						setId(newItem.getKey());
						setStackNum(num);
					}});
				}
			}

			medicine.over();
			return true;
		}
		finally
		{
			medicine.settle();
		}
	}

	public void craftItem(int equipId, long oldItemId, ProtoPlayer.CraftItemAns.Builder ans)
	{
		// Validation runs before anything is created. The new equipment is made first, then the
		// old item, ingredients and gold are taken; over is reached only after both steps.
		eErrorCode errCode = checkIngredients(equipId, oldItemId);
		if(errCode != eErrorCode.OK)
		{
			ans.setErrCode(errCode);
			return;
		}
		
		final RegretMedicine medicinebox = new RegretMedicine();
		try
		{
			Map.Entry<Long, ?> equip = ItemManager.getInst().createItem(this, equipId, 1, medicinebox);
			if(equip == null)
			{
				ans.setErrCode(eErrorCode.KNAPSACK_IS_FULL);
				return;
			}
	
			// Looks the new item up by the id createItem returned, so the answer carries the
			// stored ItemInfo.
			ItemInfo info = getItem(equip.getKey(), equipId);
			ans.setTheNewItem(info.toNet());
			
			//已经成功得到了合成物，再扣除材料
			takeAwayIngredients(oldItemId, equipId, medicinebox);
			
			medicinebox.over();
		}
		finally
		{
			medicinebox.settle();
		}
	}

	/**
	 * Each removal records an undo step on medicine that puts the old item back as valid, or restores
	 * the earlier stack size.
	 */
	private boolean takeAwayIngredients(long oldItemId, int equipId, RegretMedicine medicine)
	{
		// checkIngredients has already confirmed the old item is in backpack1; it is saved as
		// invalid at once.
		final ItemInfo oldItem = backpack1.remove(oldItemId);
		oldItem.setValid(false);
		ItemService.saveItem(oldItem, getId());
		if(medicine != null)
		{
			medicine.eat(new Runnable()
			{
				@Override
				public void run()
				{
					if(oldItem != null)
					{
						assert oldItem.getId() != 0;
						oldItem.setValid(true);
						backpack1.put(oldItem.getId(), oldItem);
					}
				}
			});
		}
		
		ItemCraftCfg.Row row = ItemCraftCfg.getInst().get(equipId);
		TIntIntIterator i = row.ingredients.iterator();
		while(i.hasNext())
		{
			i.advance();
			final ItemInfo theItem = backpackN.get(i.key());
			// A missing or short stack is skipped rather than failing, since checkIngredients
			// verified the counts beforehand.
			if(theItem == null) continue;

			final int prev = theItem.getStackNum();
			if(prev < i.value()) continue;

			theItem.addNum(-i.value());
			ItemService.saveItem(theItem, getId());
			if(medicine != null)
			{
				medicine.eat(new Runnable()
				{
					@Override
					public void run()
					{
						theItem.setStackNum(prev);
					}
				});
			}
		}
		// Gold (resource 1) goes through reduceRes so its undo step joins the same medicine.
		reduceRes(1, row.cost1, medicine);

		return true;
	}

	public void reduceRes(final int coinType, int coinToReduce, RegretMedicine medicine)
	{
		// The balance is read before addRes so the undo restores the exact earlier value even when
		// addRes clamped it: 30 gold minus 50 stores 0, and undo puts 30 back. With null medicine
		// nothing is recorded.
		final int prevCoin = res.get(coinType);
		addRes(coinType, -coinToReduce);
		if(medicine != null)
		{
			medicine.eat(new Runnable()
			{
				@Override
				public void run()
				{
					res.put(coinType, prevCoin);
				}
			});
		}
	}

	private eErrorCode checkIngredients(int equipId, long oldItemId)
	{
		// Checks run in the order ingredients, old item present, old item cfgNo equal to
		// row.equip, then gold; the first failure picks the error code. The craft row must exist
		// for equipId.
		ItemCraftCfg.Row row = ItemCraftCfg.getInst().get(equipId);
		TIntIntIterator i = row.ingredients.iterator();
		while(i.hasNext())
		{
			i.advance();
			int ingredientId = i.key();
			int requiredNum = i.value();
			if(!haveItemInBackpack(ingredientId, requiredNum))
			{//材料不够
				return eErrorCode.LACK_INGREDIENT;
			}
		}
		
		ItemInfo oldItem = backpack1.get(oldItemId);
		if(oldItem == null)
		{
			return eErrorCode.NO_THIS_ITEM;
		}
		if(oldItem.getCfgNo() != row.equip)
		{
			return eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
		}
		
		if(!isResEnough(1, row.cost1))
		{
			return eErrorCode.NOT_ENOUGH_GOLD;
		}
		
		return eErrorCode.OK;
	}

	public boolean haveItem(long itemId, int itemNo, int num)
	{
		// True if the exact id is in backpack1 or at least num of itemNo are held; either test
		// alone is enough.
		return haveItemInBackpack(itemId) || haveItemInBackpack(itemNo, num);
	}

	public boolean haveItemInBackpack(long itemId)
	{
		return backpack1.containsKey(itemId);
	}

	public boolean haveItemInBackpack(int itemNo, int num)
	{
		return getItemNum(itemNo) >= num;
	}
	
	/**
	 * 获得背包内、指定道具的数量
	 * @param itemNo 道具的配表编号
	 */
	public int getItemNum(int itemNo)
	{
		// Stackable kinds read the single stack in backpackN; non-stackable kinds count matching
		// entries in backpack1, one per item. Items equipped on pets are not counted, and the kind
		// must exist in ItemAttrCfg.
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(itemNo);
		if(attr.stackable)
		{
			ItemInfo i = backpackN.get(itemNo);
			return i != null ? i.getStackNum() : 0;
		}
		else
		{
			int count = 0;
			for(ItemInfo itemInfo : backpack1.valueCollection())
			{
				if(itemInfo.getCfgNo() == itemNo)
				{
					count++;
				}
			}
			return count;
		}
	}

	public void addXp(int xpIncr)
	{
		// Ignored once the configured maximum level is reached. At most one level is gained per
		// call: level 3 with 80 xp, needing 100 for level 4, plus 150 gives 230, then 130 at level
		// 4; that surplus is tested against level 5 only on the next call.
		if(level >= ActorXpCfg.getInst().getMaxLevel())
		{
			return;
		}
		
		xp += xpIncr;
		int nextLevel = level + 1;
		int totalXp = ActorXpCfg.getInst().getXp(nextLevel);
		if(xp >= totalXp)
		{
			xp -= totalXp;
			level = nextLevel;
			//通知大家，我把等级提升起来了
			World.getInst().getEventBus().post(new UpgradeEvent(this,level));
		}
		
		// Basic info is marked dirty and a sync requested on every call, level-up or not.
		World.getInst().getSynchro().makeDirty(DK_BASIC_INFO);
		World.getInst().getSynchro().syncIfNeed(DK_BASIC_INFO);
	}

	public void addVigor(int i)
	{
		// Negative amounts are allowed; the result is bounded between 0 and maxVigor from this
		// player's PlayerAttrCfg row, so 95 plus 30 with a cap of 100 stores 100.
		vigor += i;
		
		int cup = PlayerAttrCfg.getInst().getCfg(cfgNo).maxVigor;
		vigor = Utils.limit(vigor, 0, cup);

		World.getInst().getSynchro().makeDirty(DK_BASIC_INFO);
		World.getInst().getSynchro().syncIfNeed(DK_BASIC_INFO);
	}
	
	public void setAccumRes(int resType, int resAmount)
	{
		accumRes.put(resType, resAmount);
	}
	
	public int getAccumRes(int resType)
	{
		// An unknown type reads as 0.
		return accumRes.get(resType);
	}

	//管理货币的数量
	public void setRes(int resType, int resAmount)
	{
		// Sets the balance directly: no capacity bound, no running total, no dirty mark.
		res.put(resType, resAmount);
	}
	//获取玩家的货币数量
	public int getRes(int resType)
	{
		return res.get(resType);
	}
	
	public int getResCapacity(int coinType)
	{
		// Only type 1 (gold) and type 2 (diamond) take capacities from the PlayerAttrCfg row;
		// every other type gets 0.
		PlayerAttrCfg.Row row = PlayerAttrCfg.getInst().getCfg(cfgNo);
		if(coinType == 2)
		{
			return row.maxDiamond;
		}
		else if(coinType == 1)
		{
			return row.maxGold;
		}
		else
		{
			return 0;
		}
	}

	//管理货币的数量
	public void addRes(int resType, int delta)
	{
		// The delta is added, or put when the type is absent, and the balance is then bounded
		// between 0 and the capacity. accumRes gets the raw delta, unbounded and including
		// negatives: gold 450 plus 100 with a cap of 500 stores 500 but adds 100 to accumRes.
		// Types other than 1 and 2 are bounded by a capacity of 0.
		res.adjustOrPutValue(resType, delta, delta);
		int cup = getResCapacity(resType);
		int clamped = Utils.limit(res.get(resType), 0, cup);
		res.put(resType, clamped);
		
		accumRes.adjustOrPutValue(resType, delta, delta);
		
		World.getInst().getSynchro().makeDirty(DK_RES);
		World.getInst().getSynchro().syncIfNeed(DK_RES);
		
		// The event carries the requested amount (-delta), not the amount actually removed after
		// clamping.
		if(resType == 2 && delta < 0)
		{
			World.getInst().getEventBus().post(new ConsumeDiamondEvent(this, -delta));
		}
	}
	//enough - 足够
	public boolean isResEnough(int resType, int neededVal)
	{
		// An absent type reads as 0, so any positive need fails for it.
		return res.get(resType) >= neededVal;
	}

	public ItemInfo getArmedItem(long itemId)
	{
		// Searches each pet's equipped items only; backpack items are not looked at.
		for(Pet pet : pets.valueCollection())
		{
			ItemInfo item = pet.getArmedItem(itemId);
			if(item != null)
			{
				return item;
			}
		}

		return null;
	}

	public boolean removeItem(long itemId, int cfgNo, int num)
	{
		// Stackable kinds are reduced by count and itemId is ignored (callers pass 0); a stack may
		// fall to 0 and stays in backpackN. Non-stackable items are removed by id and num is
		// ignored. Nothing is saved here, so callers save the stack afterwards.
		ItemAttrCfg.Row row = ItemAttrCfg.getInst().getAttr(cfgNo);
		if(row == null) return false;

		if(row.isStackable())
		{
			ItemInfo info = backpackN.get(cfgNo);
			if(info == null) return false;
			if(info.getStackNum() < num) return false;
			info.addNum(-num);
		}
		else
		{
			if(!backpack1.containsKey(itemId))
			{
				return false;
			}

			backpack1.get(itemId).setValid(false);
			backpack1.remove(itemId);
		}

		return true;
	}

	public boolean collectItem(ItemInfo i)
	{
		assert i != null;

		// A full backpack rejects the item. A stackable item merges into an existing stack of its
		// cfgNo and is left with count 0, or becomes the stack itself; a non-stackable id already
		// held is rejected.
		if(isBackpackFull()) return false;

		if(i.isStackable())
		{
			int cfgNo = i.getCfgNo();
			if(backpackN.containsKey(cfgNo))
			{
				ItemInfo exist = backpackN.get(cfgNo);
				exist.addNum(i.getStackNum());
				i.setStackNum(0);
			}
			else
			{
				backpackN.put(cfgNo, i);
			}
		}
		else
		{
			long id = i.getId();
			if(backpack1.containsKey(id)) return false;

			assert id != 0;
			backpack1.put(id, i);
		}

		return true;
	}

	public int getStackableItemRoom()
	{
		// Sum of getRoom over all stacks; isBackpackFull and getBackpackSpace add it to the number
		// of non-stackable items.
		int ans = 0;
		for(ItemInfo i : backpackN.valueCollection())
		{
			ans += i.getRoom();
		}

		return ans;
	}

	public boolean isBackpackFull()
	{
		// Full once used room reaches the configured size: a size of 50 with 40 items and 10 stack
		// room is already full.
		return backpack1.size() + getStackableItemRoom() >= getBackpackRoomSize();
	}

	public int getBackpackRoomSize()
	{
		// Read from GlobalDict on every call rather than cached.
		return GlobalDict.getInst().getValAsInt(9, 90);
	}

	public int getBackpackSpace()
	{
		// Floored at 0, so an overfull backpack reports 0 free room.
		int ans = getBackpackRoomSize() - (backpack1.size() + getStackableItemRoom());
		return ans < 0 ? 0 : ans;
	}

	public ItemInfo getStackableItem(int itemNo)
	{
		return backpackN.get(itemNo);
	}

	/**
	 * itemId is used only for non-stackable items. Stackable items are looked up by itemNo.
	 */
	public ItemInfo getItem(long itemId, int itemNo)
	{
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(itemNo);
		if(attr == null)
		{
			return null;
		}
		return attr.isStackable() ? backpackN.get(itemNo) : backpack1.get(itemId);
	}

	public boolean isKicked()
	{
		long now = System.currentTimeMillis();
		// Half-open window on wall-clock millis: banned from beginBanTime inclusive until
		// endBanTime exclusive.
		return beginBanTime <= now && now < endBanTime;
	}

	public void setBanTime(long beginBanTime, long endBanTime)
	{
		this.beginBanTime = beginBanTime;
		this.endBanTime = endBanTime;
	}

	public ProtoPlayer.Creature.Builder toNet()
	{
		// Glory and peerage come from the titles map, total recharge from accumRes of type 2, and
		// the two coin entries from res types 2 and 1. Legion id is 0 when the player is in no
		// legion; backpack items and all pets are appended after.
		ProtoPlayer.Creature.Builder cb = ProtoPlayer.Creature.newBuilder()
				.setId(id).setUserId(usersId)
				.setName(name).setCfgNo(cfgNo).setGender(gender)
				.setLevel(level).setVipLevel(vipLevel).setXp(xp)
				.setVigor(vigor).setGlory(getTitle(eTitleType.TT_GLORY_VALUE))
				.setPeerage(getTitle(eTitleType.TT_PEERAGE_VALUE)).setCombatPower(getCombatPower())
				.setTotalRecharge(getAccumRes(2))
				.addRes(ProtoPlayer.ResAmount.newBuilder()
					.setEtype(eResType.RT_REAL_COIN)
					.setAmount(getRes(2)))
				.addRes(ProtoPlayer.ResAmount.newBuilder()
					.setEtype(eResType.RT_VIRTUAL_COIN)
					.setAmount(getRes(1)))
				.setRemainNumGoldBuy(getBuyGoldRemainNum())
				.setRemainNumVigorBuy(getBuyVigorRemainNum());
		
		Legion legion = LegionManager.getInst().getLegionBelongTo(id);
		if(legion != null) 
		{
			cb.setLegionId(legion.getId()).setLegionName(legion.getName());
		}
		else
		{
			cb.setLegionId(0);
		}

		for(ProtoPlayer.NetItem.Builder b : itemsToNet())
		{
			cb.addKnapsack(b);
		}

		for(Pet p : getPets())
		{
			cb.addPets(p.toNet());
		}
		return cb;
	}

	public Collection<Pet> getPets()
	{
		return pets.valueCollection();
	}

	public long getId()
	{
		return id;
	}

	public int getUsersId()
	{
		return usersId;
	}

	public void setUsersId(int usersId)
	{
		this.usersId = usersId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public Object clone()
	{
		// Shallow copy from Object.clone: the maps, lists, dates and final DirtyKeys are shared
		// with the original, so refreshAliveTime on either moves both copies' lastAliveTime.
		PlayerInfo clone = null;
		try
		{
			clone = (PlayerInfo) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return clone;
	}

	public int getCfgNo()
	{
		return cfgNo;
	}

	public void setCfgNo(int cfgNo)
	{
		this.cfgNo = cfgNo;
	}

	public int getGender()
	{
		return gender;
	}

	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getVipLevel()
	{
		return vipLevel;
	}

	public void setVipLevel(int vipLevel)
	{
		this.vipLevel = vipLevel;
	}

	public int getXp()
	{
		return xp;
	}

	public void setXp(int xp)
	{
		this.xp = xp;
	}

	public int getVigor()
	{
		return vigor;
	}
	
	public boolean replenishVigor()
	{
		// Succeeds only while vigorSupplied is true and clears it in the same atomic step, so each
		// setting of the flag yields one 30-point refill, still bounded by addVigor's cap.
		if(vigorSupplied.compareAndSet(true, false))
		{
			addVigor(30);
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setVigor(int vigor)
	{
		// No cap and no dirty mark, unlike addVigor.
		this.vigor = vigor;
	}

	public Date getRegTime()
	{
		return regTime;
	}

	public void setRegTime(Date regTime)
	{
		this.regTime = regTime;
	}

	public Date getLastAliveTime()
	{
		return lastAliveTime;
	}

	public void setLastAliveTime(Date lastAliveTime)
	{
		this.lastAliveTime = lastAliveTime;
	}

	/**
	 * A new month restarts the count at 1 and the sign-ins at 0. A new day in the same month adds 1.
	 * Repeat calls on the same day change nothing. lastAliveTime must be non-null and is updated in place.
	 */
	public void refreshAliveTime()
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		if(!Utils.isSameMonth(lastAliveTime.getTime(), currentTimeMillis))
		{
			setAccumJoinGameDays(1);
			signInNum = 0;
		}
		else if(!Utils.isSameDay(lastAliveTime.getTime(), currentTimeMillis))
		{
			addAccumJoinGameDays(1);
		}
		
		lastAliveTime.setTime(currentTimeMillis);
	}

	public int getTitle(int titleType)
	{
		// Absent title types read as 0.
		return titles.get(titleType);
	}

	public void setTitle(int titleType, int num)
	{
		titles.put(titleType, num);
	}

	public List<NetTitle.Builder> titlesToNet()
	{
		final List<NetTitle.Builder> ans = new ArrayList<>();
		// Entries come in the hash map's iteration order, not sorted by title type.
		titles.forEachEntry(new TIntIntProcedure()
		{
			public boolean execute(int titleType, int num)
			{
				ans.add(ProtoPlayer.NetTitle.newBuilder()
					.setEtype(eTitleType.valueOf(titleType)).setNum(num));
				return true;
			}
		});

		return ans;
	}

	public List<ProtoPlayer.NetQuest.Builder> questsToNet()
	{
		List<ProtoPlayer.NetQuest.Builder> ans = new ArrayList<>();
		for(TLongObjectIterator<Quest> iter = quests.iterator(); iter.hasNext();)
		{
			iter.advance();
			Quest q = iter.value();
			// Quests that are not visible are left out.
			if(q.isVisable())
			{
				ans.add(q.toNet());
			}
		}

		return ans;
	}

	public List<ProtoPlayer.NetItem.Builder> itemsToNet()
	{
		List<ProtoPlayer.NetItem.Builder> ans = new ArrayList<>();
		for(ItemInfo i : backpack1.valueCollection())
		{
			// Every entry in backpack1 is expected to be valid, since each removal path marks the
			// item invalid as it removes it.
			assert i.isValid() == true;
			ans.add(i.toNet());
		}
		for(ItemInfo i : backpackN.valueCollection())
		{
			// Empty stacks left behind by removeItem or collectItem stay in backpackN and are
			// skipped here.
			if(i.isStackable() && i.getStackNum() == 0) continue;
			ans.add(i.toNet());
		}

		return ans;
	}

	public Quest acquireDailyQuest()
	{
		// The cfg comes from QuestsCfg.chooseQuest; the quest is saved only after its type and
		// status are set.
		Quest q = createQuest(QuestsCfg.getInst().chooseQuest());
		q.setType(eQuestType.QT_DAILY);
		q.setStatus(eQuestStatus.QS_ENABLED);

		PlayerService.saveQuest(this, q);
		return q;
	}

	public eErrorCode ascendZodiac(ProtoPlayer.eZodiacSign zs)
	{
		// Checks run in order: activated, not at the top, a config row for the next level, gold,
		// then pieces, and nothing changes until all pass. row.piece holds the piece item cfgNo
		// and count, so {p, 5} removes 5 of p and then saves that stack.
		ZodiacInfo zi = zodiacs.get(zs);
		if(zi == null || !zi.activated)
		{
			return eErrorCode.UNACTIVATED_ZODIAC;
		}

		ZodiacEffect zc = ZodiacEffect.getInst();
		if(zi.isReachTop())
		{
			return eErrorCode.REACH_ZODIAC_LIMIT;
		}

		int newLevel = zi.level + 1;
		ZodiacEffect.Row row = zc.getZodiacEffect(zs.getNumber(), newLevel);
		if(row == null)
		{
			return eErrorCode.INTERNAL_ERROR;
		}

		if(!isResEnough(1, row.goldCost))
		{
			return eErrorCode.NOT_ENOUGH_GOLD;
		}

		int needPiece = row.piece[0];
		int needPieceNum = row.piece[1];
		if(!haveItemInBackpack(needPiece, needPieceNum))
		{
			return eErrorCode.NO_THIS_ITEM;
		}

		zi.level = newLevel;

		addRes(1, -row.goldCost);
		removeItem(0, needPiece, needPieceNum);
		ItemService.saveItem(getStackableItem(needPiece), getId());
		
		return eErrorCode.OK;
	}

	public void activateZodiac(eZodiacSign zs)
	{
		// A new sign starts at level 0; activating an already active sign keeps its level.
		ZodiacInfo info = zodiacs.get(zs);
		if(info == null)
		{
			info = new ZodiacInfo();
			zodiacs.put(zs, info);
		}

		if(!info.activated)
		{
			info.activated = true;
			info.level = 0;//设置当前的基础等级
		}
	}

	public boolean isZodiacActivated(eZodiacSign zs)
	{
		return zodiacs.containsKey(zs) && zodiacs.get(zs).activated;
	}

	public eZodiacSign getCurZodiac()
	{
		// Picks the activated sign with the highest enum number; when none beats ZS_ARIES,
		// ZS_ARIES is returned whether it is activated or not.
		eZodiacSign ans = eZodiacSign.ZS_ARIES;
		for(eZodiacSign i : eZodiacSign.values())
		{
			ZodiacInfo info = zodiacs.get(i);
			if(info == null || !info.activated) continue;
			if(i.getNumber() > ans.getNumber())
			{
				ans = i;
			}
		}
		return ans;
	}

	public ZodiacInfo getZodiac(eZodiacSign eZodiacSign)
	{
		return zodiacs.get(eZodiacSign);
	}

	public void setZodiac(eZodiacSign eZodiacSign, ZodiacInfo info)
	{
		zodiacs.put(eZodiacSign, info);
	}

	public boolean hasFinishZodiac(eZodiacSign z)
	{
		ZodiacInfo info = zodiacs.get(z);
		if(info == null)
		{
			return false;
		}

		if(!info.activated)
		{
			return false;
		}

		return info.isReachTop();
	}

	public int getAccumJoinGameDays()
	{
		return accumJoinGameDays;
	}

	public void setAccumJoinGameDays(int accumJoinGameDays)
	{
		this.accumJoinGameDays = accumJoinGameDays;
	}
	
	public void addAccumJoinGameDays(int i)
	{
		this.accumJoinGameDays += i;
	}
	
	public int getSignInNum()
	{
		return signInNum;
	}

	public void addSignInNum(int i)
	{
		this.signInNum += i;
	}

	public boolean isBanned()
	{
		return false;
	}

	public void addMail(MailInfo info)
	{
		// At 50 mails the first key in insertion order is evicted before the new mail goes in.
		if(mailbox.size() >= 50)
		{
			Long first = mailbox.keySet().iterator().next();
			mailbox.remove(first);
		}
		mailbox.put(info.getId(), info);
	}

	public List<ProtoPlayer.NetMail> mailToNet()
	{
		List<ProtoPlayer.NetMail> ans = new ArrayList<>();
		for(MailInfo info: mailbox.values())
		{
			// A mail with status 1 is not sent. markMailAsRead leaves the status alone: a recipient's
			// read mail leaves only that recipient's mailbox, since one MailInfo may be shared.
			if(info.getStatus() == 1) continue;
			
			ans.add(info.getOriginal());
		}
		return ans;
	}

	/**
	 * Mail types 13 and 2 pay out their attachments before being marked read. A read mail leaves
	 * the mailbox, so reading it again pays nothing.
	 */
	public boolean markMailAsRead(long mailId)
	{
		MailInfo info = mailbox.remove(mailId);
		if(info == null) return false;

		int mailType = info.getMailType();
		switch(mailType)
		{
			case 13:
			case 2:
			{
				issueRewardsInMailAttachment(info);
				break;
			}
			
		}

		return true;
	}

	private void issueRewardsInMailAttachment(MailInfo info)
	{
		// Each argument is matched by name and value type: diamond and gold as i4 go to res 2 and
		// 1, glory as i4 to addGlory, and items as np_seq to acceptRewards. Zero amounts and other
		// names are skipped.
		ProtoPlayer.NetMail from = info.getOriginal();
		if(from == null) return;

		List<ProtoBasis.MyVariant> vars = from.getArgsList();
		for(ProtoBasis.MyVariant v : vars)
		{
			String key = v.getName();
			String valType = v.getValType();
			
			if(key.equals("diamond") && valType.equals("i4"))
			{
				int nr = v.getValI4();
				if(nr != 0)
				{
					addRes(2, nr);
				}
			}
			else if(key.equals("gold") && valType.equals("i4"))
			{
				int nr = v.getValI4();
				if(nr != 0)
				{
					addRes(1, nr);
				}
			}
			else if(key.equals("glory") && valType.equals("i4"))
			{
				int nr = v.getValI4();
				if(nr != 0)
				{
					addGlory(nr);
				}
			}
			else if(key.equals("items") && valType.equals("np_seq"))
			{
				List<NumPair> np = v.getValNpSeqList();
				if(np.isEmpty()) continue;
				
				// Pairs map item cfgNo (m) to count (n); a cfgNo repeated in the list keeps only
				// its last count, so (7,2) then (7,3) grants 3.
				TIntIntMap itemsInNp = new TIntIntHashMap();
				for(NumPair p : np)
				{
					itemsInNp.put(p.getM(), p.getN());
				}
				
				acceptRewards(itemsInNp, new ArrayList<ItemInfo>());
			}
		}
	}

	public int getGlory()
	{
		return glory;
	}

	public void setGlory(int glory)
	{
		this.glory = glory;
	}
	
	public void addGlory(int a)
	{
		this.glory += a;
	}

	//对Pet的放置位置的检查
	public boolean checkSlotStates(List<NumPair> pets)
	{
		// Positions must lie in 1..6 and no two entries may share a pet cfgNo (n); positions
		// themselves may repeat. Each pair of entries is compared once.
		int size = pets.size();
		for(int i = 0; i < size; ++i)
		{
			NumPair at = pets.get(i);
			int pos = at.getM();
			if(pos < 1 || pos > 6) return false;

			int petCfgNo = at.getN();
			for(int j = i + 1; j < size; ++j)
			{
				if(petCfgNo == pets.get(j).getN()) return false;
			}
		}

		return true;
	}

	public eErrorCode compositeItem(int kindId, boolean composeAll, ProtoPlayer.CompositeAns.Builder ans)
	{
		ItemAttrCfg attrCfg = ItemAttrCfg.getInst();
		ItemAttrCfg.Row attr = attrCfg.getAttr(kindId);
		if(attr == null) return eErrorCode.NO_THIS_ITEM;
		
		ItemComposition ic = ItemComposition.getInst();
		ItemComposition.Row comp = ic.getComposition(kindId);
		if(comp == null) return eErrorCode.CANNOT_COMPOSITE;
		
		// ingredient[0] is the material kind and ingredient[1] the count per product. With
		// composeAll, 23 held and 5 per product give 4 products, using 20 material and 4 times
		// comp.gold. Without it one product is tried, and a shortage is caught by the
		// haveItemInBackpack check below.
		int pKindId = comp.ingredient[0];
		int ingredientNum = 1;
		if(composeAll)
		{
			int hasNum = getItemNum(pKindId);
			ingredientNum = hasNum / comp.ingredient[1];
		}
		if(ingredientNum == 0)
		{
			return eErrorCode.LACK_INGREDIENT;
		}
		
		ingredientNum *= comp.ingredient[1];
		boolean enough = haveItemInBackpack(pKindId, ingredientNum);
		if(!enough)
		{
			return eErrorCode.LACK_INGREDIENT;
		}
		
		// comp.gold * ingredientNum / ingredient[1] is gold times the product count, since
		// ingredientNum is a whole multiple of ingredient[1].
		boolean sufficent = isResEnough(1, comp.gold * ingredientNum / comp.ingredient[1]);
		if(!sufficent)
		{
			return eErrorCode.NOT_ENOUGH_GOLD;
		}
		
		final RegretMedicine medicine = new RegretMedicine();
		try
		{
			// No medicine is passed to createItem or reduceRes here, so nothing is recorded for
			// undo.
			Map.Entry<Long, ?> theEquip = ItemManager.getInst().createItem(this, kindId, ingredientNum / comp.ingredient[1], null);
			if(theEquip == null)
			{
				return eErrorCode.FAILED;
			}
			else
			{
				reduceRes(1, comp.gold * ingredientNum / comp.ingredient[1], null);
				removeItem(0, pKindId, ingredientNum);
				ItemService.saveItem(getStackableItem(pKindId), getId());
				
				medicine.over();
			}
		}
		finally
		{
			medicine.settle();
		}
		
		// The answer reports the remaining material, the product count now held and gold after the
		// change.
		ans
		.setStuffNum(getItemNum(pKindId))
		.setItemNum(getItemNum(kindId))
		.setRes(getRes(1));
		
		return eErrorCode.OK;
	}

	public int getExploreNum()
	{
		return 0;
	}

	//每日探险
	public void explore(int cityIdx, int stageInCity)
	{

	}

	public int getArenaRanking()
	{
		return 1;
	}

	public int getCombatPower()
	{
		// Sum over every owned pet, in the lineup or not; getCombatPowerFromZodiac is separate and
		// not added.
		int ans = 0;
		for(Pet i : pets.valueCollection())
		{
			ans += i.getCombatPower();
		}
		
		return ans;
	}

	public void sendMail(MailInfo info)
	{
		// Pushes only to a player with an open channel and a mail that has its NetMail; the push
		// gets a new world-unique id and the serialized NetMail as payload.
		Channel channel = ChannelManager.getInst().getChannel(id);
		if(channel == null) return;
		if(info.getOriginal() == null) return;

		Cocoon coc = new Cocoon(ProtoBasis.eCommand.PUSH_YOU_HAVE_NEW_MAIL_VALUE, World.getInst().getUniIdGen().getId(), (byte) 0, info.getOriginal().toByteArray());
		GameServer.getInst().fly(coc, channel, true);

		logger.debug('[' + ProtoBasis.eCommand.PUSH_YOU_HAVE_NEW_MAIL.toString() + "]: send to [" + channel.getRemoteAddress() + ']');
	}

	public int getAneraOrder()
	{
		return RankingSystem.getInst().getOrder(id);
	}
	
	public int getPeakOrder()
	{
		return RankingSystem.getInst().getPeakOrder(id);
	}

	public void enableMoudle(int moduleIdx)
	{
		modules.put(moduleIdx, 1);
	}
	
	public void disableMoudle(int moduleIdx)
	{
		modules.put(moduleIdx, 2);
	}

	public boolean isModuleEnabled(int moduleIdx)
	{
		return modules.containsKey(moduleIdx) && modules.get(moduleIdx) == 1;
	}

	public void setMoudleStatus(int moduleIdx, int s)
	{
		modules.put(moduleIdx, s);
	}
	
	public int getModuleStatus(int moduleIdx)
	{
		// 0 means the module index was never set.
		return !modules.containsKey(moduleIdx) ? 0 : modules.get(moduleIdx);
	}

	public void removeQuest(Quest q)
	{
		quests.remove(q.getId());
	}

	public List<NetZodiac.Builder> ZodiacToNet()
	{
		// Every sign except ZS_UNKNOWN is listed, with inactive level-0 defaults for signs not
		// stored.
		List<NetZodiac.Builder> ans = new ArrayList<>();
		for(eZodiacSign z : eZodiacSign.values())
		{
			if(z == eZodiacSign.ZS_UNKNOWN) continue;

			ZodiacInfo i = zodiacs.get(z);
			if(i == null)
			{
				ans.add(NetZodiac.newBuilder().setZodiac(z).setActivated(false).setLevel(0));
			}
			else
			{
				ans.add(NetZodiac.newBuilder().setZodiac(z).setActivated(i.activated).setLevel(i.level));
			}
		}

		return ans;
	}

	public eErrorCode putOnItem(long itemId, long petId)
	{
		// The item must be in backpack1, so an item already equipped comes back as NO_THIS_ITEM;
		// Pet.putOnItem decides the rest.
		Pet p = getPet(petId);
		if(p == null)
		{
			return eErrorCode.NO_THIS_PET;
		}
		
		if(!haveItemInBackpack(itemId))
		{
			return eErrorCode.NO_THIS_ITEM;
		}

		return p.putOnItem(backpack1.get(itemId));
	}

	public boolean getOffItem(long itemId, long petId)
	{
		Pet p = getPet(petId);
		if(p == null)
		{
			return false;
		}
		
		return p.getOffItem(itemId);
	}
	
	public void petsArmedItemsToNet(ProtoPlayer.GetArmedItemsAns.Builder ans)
	{
		for(Pet i : pets.valueCollection())
		{
			ProtoPlayer.GetArmedItemsAns.Armed.Builder ab = ProtoPlayer.GetArmedItemsAns.Armed.newBuilder().setPetId(i.getId());
			for(ProtoPlayer.NetItem.Builder b : i.armedItemsToNet())
			{
				ab.addItem(b);
			}
			
			ans.addArmedItems(ab);
		}
	}

	public int getArenaFightRemainNum()
	{
		return arenaFightRemainNum;
	}

	public void setArenaFightRemainNum(int arenaFightRemainNum)
	{
		this.arenaFightRemainNum = arenaFightRemainNum;
	}

	public Date getLastArenaFightTime()
	{
		return lastArenaFightTime;
	}

	public void setLastArenaFightTime(Date lastArenaFightTime)
	{
		this.lastArenaFightTime = lastArenaFightTime;
	}

	public eErrorCode strengthenItemKind(int kindId)
	{
		// An absent kind starts at level 0 and the cost is the gold for currLevel + 1: level 2
		// pays getGold(3) and becomes 3. The level is raised and gold taken only after the checks,
		// and the kind is then saved.
		ItemKindStrengthen.Row row = ItemKindStrengthen.getInst().get(kindId);
		if(row == null)
		{
			return eErrorCode.YOU_DONT_HAVE_SATISFY_ME;
		}
		
		int currLevel = itemKindStrengthening.get(kindId);
		if(currLevel == row.getMaxLevel())
		{
			return eErrorCode.REACH_CEILING;
		}
		
		int costNeed = row.getGold(currLevel + 1);
		if(!isResEnough(1, costNeed))
		{
			return eErrorCode.NOT_ENOUGH_GOLD;
		}
		
		itemKindStrengthening.adjustOrPutValue(kindId, 1, 1);
		addRes(1, -costNeed);
		PlayerService.saveStrengthenInfo(this, kindId);
		
		return eErrorCode.OK;
	}
	
	public void strengthenToNet(final ProtoPlayer.StrengthenInfo.Builder ans)
	{
		// Pairs come in hash iteration order, kind as m and level as n.
		itemKindStrengthening.forEachEntry(new TIntIntProcedure()
		{
			@Override
			public boolean execute(int kind, int level)
			{
				ans.addKindLevel(ProtoBasis.NumPair.newBuilder().setM(kind).setN(level));
				return true;
			}
		});
	}

	public void setStengthen(int kindId, int level)
	{
		itemKindStrengthening.put(kindId, level);
	}
	
	public int getStengthenLevel(int kindId)
	{
		return itemKindStrengthening.get(kindId);
	}

	public void petsSkillsToNet(ProtoPlayer.AllSkills.Builder ans)
	{
		for(Pet pet : pets.valueCollection())
		{
			ProtoPlayer.AllSkills.PetSkill.Builder ps = ProtoPlayer.AllSkills.PetSkill.newBuilder().setPetId(pet.getId());
			for(ProtoPlayer.Skill.Builder b : pet.skillsToNet())
			{
				ps.addSkills(b);
			}
			
			ans.addAllPetSkills(ps);
		}
	}
	
	public boolean canResetChallenge(int sceneCfgNo, int locCfgNo)
	{
		// Same pattern as canSceneFightToday for resets: the first check of a new day refills
		// resetNum from config and answers true.
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null) {//原来没有过
			return false;
		} else {
			Date tmp = p.getLastResetTime();
			if(tmp != null && Utils.isSameDay(tmp, new Date())) {//今天重置过这个场景
				return p.getResetNum() > 0;
			} else {//今天首次重置
				p.setResetNum(SceneDetailCfg.getInst().get(sceneCfgNo, locCfgNo).resetNum);
				return true;
			}
		}
	}
	
	public void resetChallenge(int sceneCfgNo, int locCfgNo)
	{
		// Spends one reset, refills remaining attempts to the config limit and stamps the reset
		// time; canResetChallenge should run first so resetNum is refilled for the day. An unknown
		// location is left alone.
		ScenePos p = trail.get(sceneCfgNo, locCfgNo);
		if(p == null) //原来没有过
		{
			return;
		}
		
		p.setResetNum(p.getResetNum() - 1);
		p.setRemainNum(SceneDetailCfg.getInst().get(sceneCfgNo, locCfgNo).limitNum);
		assert p.getResetNum() >= 0;
		
		p.setLastResetTime(new Date());
	}

	public int getTotalGrowth()
	{
		int ans = 0;
		for(Pet pet : pets.valueCollection())
		{
			ans += pet.getGrowth();
		}
		
		return ans;
	}
	
	public int getBuyGoldNum()
	{
		return buyGoldNum;
	}
	
	public void setBuyGoldNum(int buyGoldNum)
	{
		this.buyGoldNum = buyGoldNum;
	}
	
	public int getBuyVigorNum()
	{
		return this.buyVigorNum;
	}
	
	public void setBuyVigorNum(int buyVigorNum)
	{
		this.buyVigorNum = buyVigorNum;
	}
	
	public int getBuyGoldRemainNum()
	{
		// VIP allowance minus purchases made, floored at 0: an allowance of 5 with 7 bought gives
		// 0.
		int t = VipCfg.getInst().getVipCfg(vipLevel).getBuyGoldNum() - buyGoldNum;
		return t < 0 ? 0 : t;
	}
	
	public int getBuyVigorRemainNum()
	{
		int t = VipCfg.getInst().getVipCfg(vipLevel).getBuyVigorNum() - buyVigorNum;
		return t < 0 ? 0 : t;
	}
	
	public void addBuyGoldNum(int i)
	{
		buyGoldNum += i;
		// Stamping the time keeps canBuyGoldToday from resetting the count later the same day.
		lastBuyGoldTime = new Date();
		
		World.getInst().getSynchro().makeDirty(DK_REMAIN_BUY);
		World.getInst().getSynchro().syncIfNeed(DK_REMAIN_BUY);
	}
	
	public void addBuyVigorNum(int i)
	{
		buyVigorNum += i;
		lastBuyVigorTime = new Date();
		
		World.getInst().getSynchro().makeDirty(DK_REMAIN_BUY);
		World.getInst().getSynchro().syncIfNeed(DK_REMAIN_BUY);
	}
	
	/**
	 * On a new day, or before any purchase, the count resets before the allowance is checked.
	 */
	public boolean canBuyGoldToday(int requireGoldNum)
	{
		if(lastBuyGoldTime == null || !Utils.isSameDay(lastBuyGoldTime, new Date()) ) {
			buyGoldNum = 0;
		}
		return getBuyGoldRemainNum() >= requireGoldNum;
	}
	
	public boolean canBuyVigorToday(int requireVigor)
	{
		// Same daily reset as canBuyGoldToday, for vigor purchases.
		if(lastBuyVigorTime == null || !Utils.isSameDay(lastBuyVigorTime, new Date()) ) {
			buyVigorNum = 0;
		}
		return getBuyVigorRemainNum() >= requireVigor;
	}
	
	public Date getLastBuyGoldTime()
	{
		return lastBuyGoldTime;
	}
	
	public void setLastBuyGoldTime(Date t)
	{
		lastBuyGoldTime = t;
	}
	
	public Date getLastBuyVigorTime()
	{
		return lastBuyVigorTime;
	}
	
	public void setLastBuyVigorTime(Date t)
	{
		lastBuyVigorTime = t;
	}

	public List<LineupPos.Builder> LineupToNet()
	{
		List<LineupPos.Builder> ans = new ArrayList<>();
		// One entry per filled position, in hash iteration order.
		for(TIntLongIterator i = selectedPets.iterator(); i.hasNext(); )
		{
			i.advance();
			LineupPos.Builder b = LineupPos.newBuilder().setPos(i.key()).setPetId(i.value());
			ans.add(b);
		}
		
		return ans;
	}

	//鉴定装备：保留锁定的属性，其余属性重新随机
	public void identifyItem(ProtoPlayer.IdentifyReq r, ProtoPlayer.IdentifyAns.Builder ans)
	{
		ItemInfo item = backpack1.get(r.getItemId());
		if(item == null)
		{
			ans.setErrCode(eErrorCode.NO_THIS_ITEM);
			return;
		}
		
		// At most 3 attributes may be locked; their type numbers go into toBeRetained.
		int lockedNum = r.getAttrsList().size();
		if(lockedNum < 0 || lockedNum > 3)
		{
			ans.setErrCode(eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
			return;
		}
		
		TIntSet toBeRetained = new TIntHashSet();
		List<ProtoPlayer.NetAttr> nrs = r.getAttrsList();
		for(ProtoPlayer.NetAttr nr : nrs)
		{
			toBeRetained.add(nr.getAttr().getNumber());
		}
		
		// The lock cost depends on how many attributes are locked. cardRequired comes from getCost
		// for the chosen payment way and is charged in diamonds when spendDiamond is set, or
		// otherwise as that many refine items of ItemRefineWay's cfgNo.
		int diamondPerUnlockedAttr = ItemRefineWay.getInst().getAttrLockCost(lockedNum);
		int cardRequired = ItemRefineWay.getInst().getCost(r.getSpendDiamond());
		int itemCfgNo = ItemRefineWay.getInst().getItemCfgNo();
		
		{//检查道具和钻石是否足够
			boolean spendDiamond = r.getSpendDiamond();
			if(spendDiamond)
			{
				if(!isResEnough(2, diamondPerUnlockedAttr + cardRequired))
				{
					ans.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
					return;
				}
			}
			else
			{
				if(!isResEnough(2, diamondPerUnlockedAttr))
				{
					ans.setErrCode(eErrorCode.NOT_ENOUGH_DIAMOND);
					return;
				}
				itemCfgNo = ItemRefineWay.getInst().getItemCfgNo();
				if(!haveItemInBackpack(itemCfgNo, cardRequired))
				{
					ans.setErrCode(eErrorCode.NOT_ENOUGH_RES);
					return;
				}
			}
		}
		
		// The item's kind must exist in ItemAttrCfg; its type and required level drive the rolls
		// below.
		ItemAttrCfg.Row attr = ItemAttrCfg.getInst().getAttr(item.getCfgNo());
		
		TIntSet wouldChange;
		{//根据武器类型给出新的属性表
			TIntList newAttrSet = ItemRefinedAttr.getInst().getValidAttrs(attr.type);
			if(newAttrSet == null)
			{
				ans.setErrCode(eErrorCode.INTERNAL_ERROR);
				return;
			}
			
			// Candidates are the item type's valid attributes minus the locked ones.
			wouldChange = new TIntHashSet();
			wouldChange.addAll(newAttrSet);
			wouldChange.removeAll(toBeRetained);
		}
		
		// Unlocked attributes are cleared before rolling; then 4 - lockedNum are drawn from the
		// candidates, so 1 locked gives 3 new rolls, each valued by offerRandAttr at the item's
		// required level.
		item.clearSomeAttrs(toBeRetained);
		int remain = 4 - lockedNum;
		assert remain > 0;
		{//更新属性值
			TIntIterator i = Utils.randomChoice(wouldChange, remain).iterator();
			while(i.hasNext())
			{
				int attrType = i.next();
				int val = ItemRefineInterval.getInst().offerRandAttr(attrType, attr.requiredLevel);
				item.setAttr(attrType, val);
			}
		}
		
		boolean all5Stars = item.isAll5Stars();
		if(all5Stars)
		{
			// The type's bonus attribute, a (type, value) pair, is only put in the answer; nothing
			// is stored on the item here.
			int[] od = ItemRefinedAttr.getInst().getBonusAttr(attr.type);
			ans.setBonusAttr(ProtoPlayer.NetAttr.newBuilder().setAttr(eAttrType.valueOf(od[0])).setVal(od[1]));
		}
		
		ans.setTheItem(item.toNet())
			.setAll5Stars(all5Stars);
		// Attributes are saved before the costs are taken; every check already passed above.
		ItemService.updateItemAttrs(item);
		
		boolean spendDiamond = r.getSpendDiamond();
		if(spendDiamond)
		{
			addRes(2, -(diamondPerUnlockedAttr + cardRequired));
		}
		else
		{
			addRes(2, -diamondPerUnlockedAttr);
			removeItem(0, itemCfgNo, cardRequired);
			ItemService.saveItem(getStackableItem(itemCfgNo), getId());
		}
	}

	public TLongObjectMap<Quest> getQuests()
	{
		return quests;
	}

	public TIntFloatMap getSettledAttrs()
	{
		// Sums three layers per attribute: each kind's strengthen bonus at its level, suit bonuses
		// unlocked by the lowest kind level, then the current zodiac's accumulated attributes at
		// its level.
		TIntFloatMap ans = new TIntFloatHashMap();
		int minimumLevel = Integer.MAX_VALUE;
		
		//累加各类装备的强化加成，同时记下最低强化等级
		TIntIntIterator i = itemKindStrengthening.iterator();
		while(i.hasNext())
		{
			i.advance();
			int strengthenLevel = i.value();
			if(strengthenLevel < minimumLevel)
			{
				minimumLevel = strengthenLevel;
			}
			
			ItemKindStrengthen.Row row = ItemKindStrengthen.getInst().get(i.key());
			for(int attrNo : row.attrType.toArray())
			{
				int bonus = row.getBonus(attrNo, strengthenLevel);
				ans.adjustOrPutValue(attrNo, bonus, bonus);
			}
		}
		System.out.println("accum strengthen: " + ans);
		
		// A kind never strengthened is absent from the map and counts as level 0. MAX_VALUE is
		// left only when the table has no kinds.
		if(itemKindStrengthening.size() < ItemKindStrengthen.getInst().size())
		{
			minimumLevel = 0;
		}
		if(minimumLevel != Integer.MAX_VALUE)
		{
			ItemSuitStrengthenCfg ssc = ItemSuitStrengthenCfg.getInst();
			// Rows are read in order and the loop stops at the first row above minimumLevel, so
			// getContents must be sorted by strenLevel ascending. Each row adds its percent of the
			// current value, so rows compound: 100 with rows of 10 and 20 becomes 110, then 132.
			for(ItemSuitStrengthenCfg.Row row : ssc.getContents())
			{
				if(row.strenLevel <= minimumLevel)
				{
					for(int ii : row.attrType.toArray())
					{
						float p = row.bonus / 100.0f;
						float propBonus = ans.get(ii) * p;
						ans.adjustOrPutValue(ii, propBonus, propBonus);
					}
				}
				else
				{
					break;
				}
			}
		}
		
		System.out.println("accum suit strengthen: " + ans);
		
		// getCurZodiac may return a sign that is not stored (null here) or not activated; only a
		// config row for its current level adds attributes.
		ZodiacInfo ci = getZodiac(getCurZodiac());
		if(ci != null)
		{
			ZodiacEffect.Row row = ZodiacEffect.getInst().getZodiacEffect(getCurZodiac().getNumber(), ci.level);
			if(row != null)
			{
				TIntIntIterator zi = row.accumAttrs.iterator();
				while(zi.hasNext())
				{
					zi.advance();
					ans.adjustOrPutValue(zi.key(), zi.value(), zi.value());
				}
			}
		}
		
		System.out.println("accum zodiac: " + ans);
		
		return ans;
	}

	public int getPosInLineup(long petId)
	{
		// Returns 0 when the pet is not in the lineup.
		for(TIntLongIterator i = selectedPets.iterator(); i.hasNext(); )
		{
			i.advance();
			if(i.value() == petId)
			{
				return i.key();
			}
		}
		
		return 0;
	}
	
}
