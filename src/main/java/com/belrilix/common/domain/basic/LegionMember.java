/*
 * Keeps one legion member's position, relation and two contribution counters, and finds the
 * member's player by stored id through PlayerManager on every call instead of holding a reference.
 * donate turns a player resource into legion asset and contribution using the LegionContrib row
 * for that resource type, and writes the outcome or an error code into the DonateAns builder.
 */
package com.belrilix.common.domain.basic;

import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.game.designer.LegionContrib;

public class LegionMember {
	
	private long playerId;					//玩家id
	private ProtoLegion.eLegionPosition pos;			//军团成员职位
	private ProtoLegion.eLegionRelation relation;		//军团成员与玩家的关系
	private int accContrib;					//累积贡献值
	private int curContrib;					//当前贡献值
	
	public int getCombatPower() {
		return getPlayer().getCombatPower();
	}
	
	public ProtoLegion.eLegionPosition getPos() {
		return pos;
	}
	
	public void setPos(ProtoLegion.eLegionPosition pos) {
		this.pos = pos;
	}
	
	public ProtoLegion.eLegionRelation getRelation() {
		return relation;
	}

	public void setRelation(ProtoLegion.eLegionRelation relation) {
		this.relation = relation;
	}

	public int getAccContrib() {
		return accContrib;
	}
	
	public void setAccContrib(int accContrib) {
		this.accContrib = accContrib;
	}

	public int getCurContrib() {
		return curContrib;
	}

	public void setCurContrib(int curContrib) {
		this.curContrib = curContrib;
	}

	/**
	 * Looked up on each call, so the result follows whatever PlayerManager holds for playerId at
	 * that moment.
	 */
	public PlayerInfo getPlayer() {
		return PlayerManager.getInst().getPlayer(playerId);
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}
	
	public void donate(Legion legion, ProtoPlayer.eResType type, int num, ProtoLegion.DonateAns.Builder builder) {
		if (num < 0) {
			builder.setErrCode(ProtoBasis.eErrorCode.FAILED);
			return;
		}
		int typeNo = type.getNumber();
		LegionContrib.Row row = LegionContrib.getInst().getCfg(typeNo);
		// Only whole units are taken: with unit 10 and num 25, actuallyNum is 2, cost is 20 and
		// the remaining 5 stays with the player.
		int actuallyNum = num / row.unit;
		int cost = actuallyNum * row.unit;
		if (!getPlayer().isResEnough(typeNo, cost)) {
			//if resource is not enough
			builder.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_RES);
			return;
		}
		// Both counters rise by the same amount here, so a donation never changes the gap between
		// accumulated and current contribution.
		int contrib = actuallyNum * row.toContrib;
		legion.addRes(1, actuallyNum * row.toAsset);
		this.curContrib += contrib;
		this.accContrib += contrib;
		getPlayer().addRes(typeNo, -cost);
		builder.setCurContrib(this.curContrib).setAccContrib(this.accContrib)
		.setLegionAsset(legion.getRes(1))
		.setRes(ProtoPlayer.ResAmount.newBuilder().setEtype(type).setAmount(cost));
	}
}
