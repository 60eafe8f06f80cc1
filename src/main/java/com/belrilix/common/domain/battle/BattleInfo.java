/*
 * Mutable holder for one battle with no logic of its own. It keeps the random seed, the server's
 * simulated statistics and outcome, the inputs the client submitted, the ground pair, the vigor
 * spent and two client-verification counters. Every field is read and written through plain
 * getters and setters, and the protobuf-typed fields stay null until set.
 */
package com.belrilix.common.domain.battle;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;

/**
 * 战斗情报
 */
public class BattleInfo {
	private long id;
	
    private int seed;					// 产生战斗的随机种子
    private ProtoPlayer.MilitaryStat stat;			// 服务器模拟战斗时产生的战斗统计数据
    private ProtoPlayer.BattleOutcome outcome;		// 服务器模拟战斗结果
    private ProtoPlayer.PlayerInputs inputs;		// 客户端提交的战斗结果数据
    private ProtoBasis.NumPair ground;	// 战斗场地（场地地图id，地图皮肤id）
    private int vigorCost;				// 消耗的体力
    
    /**
     * Nothing here keeps agreeNum at or below checkNum. Both counters start at zero and are set
     * independently by callers.
     */
    private int checkNum;				// 参与校验的客户端个数
    private int agreeNum;				// 校验通过的客户端个数
	
    
    
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCheckNum() {
		return checkNum;
	}
	public void setCheckNum(int checkNum) {
		this.checkNum = checkNum;
	}
	public int getAgreeNum() {
		return agreeNum;
	}
	public void setAgreeNum(int agreeNum) {
		this.agreeNum = agreeNum;
	}
	public int getSeed() {
		return seed;
	}
	public void setSeed(int seed) {
		this.seed = seed;
	}
	public ProtoPlayer.MilitaryStat getStat() {
		return stat;
	}
	public void setStat(ProtoPlayer.MilitaryStat stat) {
		this.stat = stat;
	}
	public ProtoPlayer.BattleOutcome getOutcome() {
		return outcome;
	}
	public void setOutcome(ProtoPlayer.BattleOutcome outcome) {
		this.outcome = outcome;
	}
	public ProtoPlayer.PlayerInputs getInputs() {
		return inputs;
	}
	public void setInputs(ProtoPlayer.PlayerInputs inputs) {
		this.inputs = inputs;
	}
	public int getVigorCost() {
		return vigorCost;
	}
	public void setVigorCost(int vigorCost) {
		this.vigorCost = vigorCost;
	}
	public ProtoBasis.NumPair getGround() {
		return ground;
	}
	public void setGround(ProtoBasis.NumPair ground) {
		this.ground = ground;
	}
}
