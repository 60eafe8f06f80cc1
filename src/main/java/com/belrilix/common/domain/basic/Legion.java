/*
 * Holds one legion's state: level, rank, the minimum combat power to join, a member list, a
 * resource map and the ids of applying players. Adding or removing members also registers or
 * removes the player in LegionManager, while each resource change marks DK_LEGION_RES dirty in the
 * world's synchro and syncs it if needed. The LegionLevelCfg row for the current level gives the
 * member cap, the upgrade cost and the bound applied to resource amounts. toNet and
 * applicantsToNet turn this state into protocol builders.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.domain.manager.DbSynchro;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.persist.DirtyKey;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.LegionLevelCfg;
import com.belrilix.game.persist.LegionService;
import com.belrilix.game.server.World;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Legion {
	/**
	 * Orders legions by summed member combat power, highest first; each comparison sums both
	 * member lists again.
	 */
	public final static Comparator<Legion> COMBAT_POWER_ORDER_DESC = new Comparator<Legion>() {
		@Override
		public int compare(Legion o1, Legion o2) {
			return o2.getTotalCombatPower()-o1.getTotalCombatPower();
		}
	};

	private long id;
	private String name;
	private String poster;
	private int level;
	private int rank;
	private int requiredMinCombatPower;
	private ProtoLegion.eLegionStatus status = ProtoLegion.eLegionStatus.LS_VALID;

	private LegionMember chieftain;
	private List<LegionMember> members = new ArrayList<LegionMember>();
	/**
	 * Resource type to amount; missing types read as 0. Type 1 is sent as virtual coin and spent
	 * on upgrades, type 2 is sent as real coin.
	 */
	private TIntIntMap res = new TIntIntHashMap();

	/**
	 * A set of player ids, so applying twice keeps one entry.
	 */
	private Set<Long> applicants = new HashSet<Long>(); // 申请人
	
	
	/**
	 * Ties this legion's id to the legion resource table; addRes marks and syncs it after each
	 * change.
	 */
	public final DirtyKey DK_LEGION_RES;

	public Legion(long id) {
		this.id = id;
		DK_LEGION_RES = new DirtyKey(DbSynchro.TBL_LEGION_RES, id);
	}

	public void addApplicant(long playerId) {
		applicants.add(playerId);
	}
	
	public boolean inApplicantSet(long playerId){
		return applicants.contains(playerId);
	}

	public void removeApplicant(long playerId) {
		applicants.remove(playerId);
	}

	public int getPosNum(ProtoLegion.eLegionPosition pos) {
		int i = 0;
		for (LegionMember mem : members) {
			if (mem.getPos() == pos) {
				i++;
			}
		}
		return i;
	}

	
	/**
	 * Skips the capacity and combat power checks of addMember. A player missing from the cache is
	 * queued for loading, but the member is added at once anyway. LegionManager is told the given
	 * playerId, not member.getPlayerId().
	 */
	public void addMemberDirectly(LegionMember member, long playerId) {
		PlayerManager pm = PlayerManager.getInst();
		if (pm.isCacheMissed(member.getPlayerId())) {
			// 缓存中没有该玩家时，申请延迟加载
			World.getInst().deferredLoadPlayer(member.getPlayerId(), null);
		}
		members.add(member);
		LegionManager lm = LegionManager.getInst();
		lm.joinOrganiz(playerId, this);
	}

	/**
	 * Checks run in order: no player, or no config row for the current level, gives
	 * INTERNAL_ERROR; a full legion gives TOO_MANY_MEMBERS; low power gives TOO_WEAK_TO_JOIN. With
	 * totalNum 20 and 20 members, a newcomer is refused before power is checked.
	 */
	public ProtoBasis.eErrorCode addMember(LegionMember member) {
		if (member.getPlayer() == null) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		
		LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(level);
		if (cfg == null) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		} else {
			if (members.size() >= cfg.totalNum) {
				return ProtoBasis.eErrorCode.TOO_MANY_MEMBERS;
			}
		}
		if (member.getCombatPower() < requiredMinCombatPower) {
			return ProtoBasis.eErrorCode.TOO_WEAK_TO_JOIN;
		}
		members.add(member);
		LegionManager lm = LegionManager.getInst();
		// Registered in LegionManager only after every check passes, so a refused member leaves no
		// entry there.
		lm.joinOrganiz(member.getPlayer().getId(), this);
		return ProtoBasis.eErrorCode.OK;
	}

	public LegionMember getMember(PlayerInfo player) {
		for (LegionMember mem : members) {
			// Matches by reference, so a different PlayerInfo object for the same player finds
			// nothing.
			if (mem.getPlayer() == player) {
				return mem;
			}
		}
		return null;
	}

	public void disband() {
		LegionManager lm = LegionManager.getInst();
		// Members are reset and dropped from LegionManager first; LegionService.updateMembers runs
		// before members.clear() so it is passed the members still listed.
		for (LegionMember mem : members) {
			mem.setRelation(ProtoLegion.eLegionRelation.LR_UNKNOWN);
			long cancelPlayerId = mem.getPlayer().getId();
			lm.removePlayer(cancelPlayerId);
		}
		LegionService.updateMembers(this, members);
		members.clear();
	}

	public void expelMember(LegionMember mem) {
		// List removal uses LegionMember equality; the player is dropped from LegionManager even
		// if the member was not listed.
		members.remove(mem);
		LegionManager lm = LegionManager.getInst();
		long cancelPlayerId = mem.getPlayer().getId();
		lm.removePlayer(cancelPlayerId);
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRequiredMinCombatPower() {
		return requiredMinCombatPower;
	}

	public void setRequiredMinCombatPower(int requiredMinCombatPower) {
		this.requiredMinCombatPower = requiredMinCombatPower;
	}

	/**
	 * Total combat power is recomputed here, and each member entry reads id, name and level from
	 * its PlayerInfo, so every member needs one.
	 */
	public ProtoLegion.NetLegion.Builder toNet() {
		ProtoLegion.NetLegion.Builder b = ProtoLegion.NetLegion.newBuilder()
				.setId(id)
				.setLevel(level)
				.setName(name)
				.setPoster(poster)
				.setRank(rank)
				.setCombatPower(getTotalCombatPower())
				.setMinCombatPower(requiredMinCombatPower)
				.addRes(ProtoPlayer.ResAmount.newBuilder()
						.setEtype(ProtoPlayer.eResType.RT_REAL_COIN)
						.setAmount(getRes(2)))
				.addRes(ProtoPlayer.ResAmount.newBuilder()
						.setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN)
						.setAmount(getRes(1)));

		for (LegionMember mem : members) {
			ProtoLegion.NetLegion.Member.Builder mb = ProtoLegion.NetLegion.Member.newBuilder()
					.setPlayerId(mem.getPlayer().getId())
					.setPos(mem.getPos())
					.setAccContrib(mem.getAccContrib())
					.setCurContrib(mem.getCurContrib())
					.setCombatPower(mem.getCombatPower())
					.setName(mem.getPlayer().getName())
					.setLevel(mem.getPlayer().getLevel());
			b.addMembers(mb);
		}

		return b;
	}

	public int getRes(int type) {
		return res.get(type);
	}

	/**
	 * Sums member combat power; an empty legion gives 0.
	 */
	public int getTotalCombatPower() {
		int power = 0;
		for (LegionMember m : members) {
			power += m.getCombatPower();
		}
		return power;
	}

	public LegionMember getChieftain() {
		// The result is cached on first success. If no member holds LP_CHIEFTAIN, the field stays
		// null and the next call searches again; so does a demise, which takes the post away.
		if (chieftain == null || chieftain.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN) {
			for (LegionMember m : members) {
				if (m.getPos() == ProtoLegion.eLegionPosition.LP_CHIEFTAIN) {
					chieftain = m;
					break;
				}
			}
		}
		
		assert chieftain != null;
		return chieftain;
	}

	public int getMemberNum() {
		return members.size();
	}

	/**
	 * The same totalNum that addMember compares the member count against.
	 */
	public int getCapacity() {
		LegionLevelCfg.Row cfg = LegionLevelCfg.getInst().getCfg(level);
		assert(cfg != null);
		return cfg.totalNum;
	}

	public void setRes(int type, int amount) {
		res.put(type, amount);
	}

	// ---------------------------------------------------------
	
	public List<ProtoLegion.GetApplicantsAns.Applicant.Builder> applicantsToNet() {
		List<ProtoLegion.GetApplicantsAns.Applicant.Builder> list = new ArrayList<ProtoLegion.GetApplicantsAns.Applicant.Builder>();
		
		// Too-weak applicants are collected and removed after the loop, since removing from
		// applicants while iterating it would throw ConcurrentModificationException.
		Set<PlayerInfo> toRemove = new HashSet<PlayerInfo>();
		for (long id : applicants) {
			PlayerInfo p = PlayerManager.getInst().getPlayer(id);
			// Such ids stay in the set and are looked up again on the next call.
			if (p == null) {
				continue; // 找不到该玩家则跳过
			}
			int power = p.getCombatPower();
			if (power < requiredMinCombatPower) {
				toRemove.add(p);
				continue;
			}
			
			ProtoLegion.GetApplicantsAns.Applicant.Builder b = ProtoLegion.GetApplicantsAns.Applicant.newBuilder()
					.setPlayerId(p.getId())
					.setName(p.getName())
					.setCombatPower(power)
					.setLevel(p.getLevel());
			list.add(b);
		}
		
		// 把已经不满足战力的申请人清除
		for (PlayerInfo p : toRemove) {
			applicants.remove(p.getId());
		}
		
		return list;
	}
	
	public ProtoBasis.eErrorCode upgrade() {
		int maxLevel = LegionLevelCfg.getInst().getMaxLevel();
		if (level == maxLevel) {
			return ProtoBasis.eErrorCode.REACH_CEILING;
		}
		int toLevel = level + 1;
		LegionLevelCfg.Row row = LegionLevelCfg.getInst().getCfg(toLevel);
		if (row == null) {
			return ProtoBasis.eErrorCode.INTERNAL_ERROR;
		}
		
		// level changes before addRes so its bound uses the new level's goldLimit: at level 2 with
		// 150 of type 1 and goldUpgrade 100, the legion reaches level 3 with 50 left.
		if (isResEnough(1, row.goldUpgrade)) {
			level = toLevel;
			addRes(1, -row.goldUpgrade);
		} else {
			return ProtoBasis.eErrorCode.NOT_ENOUGH_GOLD;
		}
		return ProtoBasis.eErrorCode.OK;
	}
	
	public boolean isResEnough(int type, int amount) {
		return res.get(type) >= amount;
	}
	
	public void addRes(int type, int delta) {
		// A missing type starts at delta itself, so adding -30 to an absent type gives -30 before
		// the bound.
		res.adjustOrPutValue(type, delta, delta);
		LegionLevelCfg.Row row = LegionLevelCfg.getInst().getCfg(level);
		// The sum goes through Utils.limit with bounds 0 and the current level's goldLimit,
		// whatever the resource type.
		res.put(type, Utils.limit(res.get(type), 0, row.goldLimit));
		
		// Marking dirty comes first so syncIfNeed sees this change.
		World.getInst().getSynchro().makeDirty(DK_LEGION_RES);
	    World.getInst().getSynchro().syncIfNeed(DK_LEGION_RES);
	}
	
	public int getApplicantNum() {
		return applicants.size();
	}

	public ProtoLegion.eLegionStatus getStatus() {
		return status;
	}

	public void setStatus(ProtoLegion.eLegionStatus status) {
		this.status = status;
	}

	public void modifyPoster(String poster) {
		this.poster = poster;
	}

	/**
	 * Returns the field itself, so callers changing it bypass addMember's checks and
	 * LegionManager.
	 */
	public List<LegionMember> getMembers() {
		return members;
	}
}
