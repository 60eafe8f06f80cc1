package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.battle.BattleInfo;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.HuntManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.IdGen;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.HuntKillCfg;
import com.belrilix.game.designer.NpcCfg;
import com.belrilix.game.persist.PetService;
import com.belrilix.game.persist.PlayerService;
import gnu.trove.iterator.TIntLongIterator;

import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * 游戏世界
 */
public class World {
    private static final Logger logger = Logger.getLogger(World.class);

    /**
     * Every handler sends its reply through this field.
     */
    private GameServer server;

    /**
     * This supplies battle ids for hunts and arena fights.
     */
    private IdGen uniIdGen;

    /**
     * This reuses the EmbedAmulet request but reads only its pet id, then replies with that pet's
     * current slot states.
     */
    public void handleGetEmbedState(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        // An untrusted channel still gets a reply, with WARNING_PRIVACY_LEAK and no player data.
        // Every handler follows this pattern.
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    ans.setPetId(pet.getId());
                    List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                    for (ProtoBasis.NumPair.Builder pair : amulets) {
                        ans.addSlotState(pair);
                    }
                }
            }
        }

        // The reply echoes the request's cmdType and cmdId so the client can match it to its
        // request.
        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        // Logged after sending. For an unknown cmdType, protobuf valueOf returns null, which
        // prints as "null".
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * 镶嵌圣物
     *
     * @param ch 发送请求的通道
     * @param ct 收到的请求包体
     * @throws InvalidProtocolBufferException
     */
    public void handleEmbedAmulet(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    ProtoBasis.NumPair slotState = req.getSlotState();
                    int m = slotState.getM();
                    int n = slotState.getN();

                    // 不允许重复
                    if (pet.doesEmbedSameAmulet(n)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.SAME_TYPE_EMBED_AMULET);
                    } else {
                        // The error code from embedAmulet replaces OK, but slot states are still
                        // sent on failure. The client always gets the pet's current slots.
                        ans.setErrCode(pet.embedAmulet(m, n));
                        ans.setPetId(pet.getId());
                        List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                        for (ProtoBasis.NumPair.Builder pair : amulets) {
                            ans.addSlotState(pair);
                        }
                    }
                }

            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleUnembedAmulet(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.EmbedAmulet req = ProtoPlayer.EmbedAmulet.parseFrom(ct.dat);

        ProtoPlayer.AmuletSlotStates.Builder ans = ProtoPlayer.AmuletSlotStates.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                Pet pet = player.getPet(req.getPetId());
                if (pet == null) {
                    ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    // Only m from the slot pair is read. A failed unembed still returns the
                    // current slot states.
                    ans.setErrCode(pet.unembedAmulet(req.getSlotState().getM()));
                    ans.setPetId(pet.getId());
                    List<ProtoBasis.NumPair.Builder> amulets = pet.amuletsToNet();
                    for (ProtoBasis.NumPair.Builder pair : amulets) {
                        ans.addSlotState(pair);
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleCompositeItem(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        handleComposite(ch, ct, false);
    }

    public void handleCompositeItemBatch(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        handleComposite(ch, ct, true);
    }

    /**
     * This is shared by the single and batch composite commands. The only difference is the flag
     * passed to compositeItem.
     */
    private void handleComposite(Channel ch, Cocoon ct, boolean batchVersion) throws InvalidProtocolBufferException {
        ProtoPlayer.CompositeReq req = ProtoPlayer.CompositeReq.parseFrom(ct.dat);

        ProtoPlayer.CompositeAns.Builder ans = ProtoPlayer.CompositeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // compositeItem fills ans directly. Its return value overwrites the OK set above.
                ans.setErrCode(player.compositeItem(req.getItemCfgNo(), batchVersion, ans));
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleHunt(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(ct.dat);

        ProtoPlayer.ChallengeAns.Builder ans = ProtoPlayer.ChallengeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // The defender field is a long but NPC numbers are int. The cast keeps only the
                // low 32 bits, so an out-of-range value wraps to some other number before the
                // lookup.
                int npcNo = (int) req.getDefender();

                // 找到NPC
                Pet npc = NpcCfg.getInst().getNpc(npcNo);
                if (null == npc) {
                    ans.setErrCode(ProtoBasis.eErrorCode.UNKNOWN_NPC);
                } else {

                    // Checks run in this order: NPC exists, daily limit, config row, level, vigor.
                    // The first failure decides the error code.
                    HuntManager huntMan = HuntManager.getInst();
                    if (!huntMan.canHuntToday(player, npcNo)) {
                        ans.setErrCode(ProtoBasis.eErrorCode.BATTLE_TOO_OFTEN);
                    } else {
                        HuntKillCfg.Row cfgRow = HuntKillCfg.getInst().getNpc(npcNo);
                        if (null == cfgRow) {
                            ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                        } else {

                            // 判断等级
                            if (player.getLevel() < cfgRow.requiredLevel) {
                                ans.setErrCode(ProtoBasis.eErrorCode.NEED_HIGHER_LEVEL);
                            } else {

                                // 判断活力
                                if (player.getVigor() < cfgRow.vigorCost) {
                                    ans.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_VIGOR);
                                } else {

                                    // 构造军情
                                    long uid = uniIdGen.getId();

                                    ProtoPlayer.MilitaryStat.Builder stat = ProtoPlayer.MilitaryStat.newBuilder();
                                    stat.setBattleId(uid);
                                    stat.setChallengerId(playerId);
                                    stat.setDefenderId(npcNo);
                                    stat.setEngageTime(System.currentTimeMillis());
                                    stat.setLocation(req.getLocation());
                                    stat.setEtype(ProtoPlayer.eBattleType.BT_HUNT);
                                    stat.addTroops1(player.toNet());

                                    // 我方出场精灵
                                    TIntLongIterator iter = player.getSelectedPets().iterator();
                                    while (iter.hasNext()) {
                                        iter.advance();
                                        long petId = iter.value();
                                        Pet pet = player.getPet(petId);
                                        if (null == pet) {
                                            continue;
                                        }

                                        stat.addTroops1(pet.toNet());
                                        stat.addLineup1(ProtoPlayer.LineupPos.newBuilder()
                                                .setPos(iter.key()).setPetId(petId));
                                    }

                                    // NPC出场
                                    stat.addTroops2(npc.toNet());

                                    // 记录战况
                                    BattleInfo battle = new BattleInfo();
                                    battle.setId(uid);
                                    // The seed is drawn between 10000 and 99999. The same value is
                                    // returned in the answer, so the stored battle and the client
                                    // see one seed.
                                    battle.setSeed(Utils.rangedRand(10000, 99999));
                                    battle.setVigorCost(0);
                                    // build() takes a snapshot of the builder here. The same
                                    // builder is later put into the answer, so changing stat after
                                    // this line would make the answer differ from the saved
                                    // battle.
                                    battle.setStat(stat.build());
                                    player.addBattle(battle);

                                    // 记录此次猎杀行动
                                    huntMan.recordHunt(player, npcNo);

                                    // 更新数据库
                                    PlayerService.saveBattle(battle);
                                    // Only the challenger's lineup is saved. The battle is saved
                                    // before it.
                                    PlayerService.saveStartLineup(player);

                                    ans.setMilitary(stat);
                                    ans.setSeed(battle.getSeed());
                                }
                            }
                        }
                    }
                }

            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    /**
     * This has no request body to parse, so unlike the other handlers it declares no parse
     * exception.
     */
    public void handleGetExploreInfo(Channel ch, Cocoon ct) {
        ProtoPlayer.ExploreInfoAns.Builder ans = ProtoPlayer.ExploreInfoAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ans.setRemainNum(player.getExploreNum());
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleExplore(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ExploreReq req = ProtoPlayer.ExploreReq.parseFrom(ct.dat);

        ProtoPlayer.ExploreAns.Builder ans = ProtoPlayer.ExploreAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                ProtoBasis.NumPair location = req.getLocation();
                // The answer carries only the error code. Nothing from explore is checked or
                // returned.
                player.explore(location.getM(), location.getN());
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleRecruit(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.RecruitReq req = ProtoPlayer.RecruitReq.parseFrom(ct.dat);

        ProtoBasis.CommonAns.Builder ans = ProtoBasis.CommonAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int cfgNo = req.getCfgNo();

                // 重复招募
                if (player.hasPet(cfgNo)) {
                    ans.setErrCode(ProtoBasis.eErrorCode.RECRUIT_DUPLICATED);
                } else {
                    // 招募
                    Pet pet = Pet.spawn(player, cfgNo, 1);
                    // spawn returns null when it cannot create the pet. The pet is saved only when
                    // spawn succeeds.
                    if (null == pet) {
                        ans.setErrCode(ProtoBasis.eErrorCode.FAILED);
                    } else {

                        // 更新数据库
                        PetService.savePet(pet);
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

    public void handleChallengeArena(Channel ch, Cocoon ct) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(ct.dat);

        ProtoPlayer.ChallengeAns.Builder ans = ProtoPlayer.ChallengeAns.newBuilder();
        ans.setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager chMan = ChannelManager.getInst();
        if (!chMan.isChannelTrusted(ch)) {
            ans.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long playerId = chMan.getPlayerId(ch);
            PlayerManager playerMan = PlayerManager.getInst();
            PlayerInfo player = playerMan.getPlayer(playerId);
            if (player == null) {
                ans.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // 判断擂台挑战次数
                if (!player.canArenaFightToday()) {
                    ans.setErrCode(ProtoBasis.eErrorCode.CANNOT_ARENA_FIGHT_ANYMORE_TODAY);
                } else {
                    // 找挑战对象
                    long defender = req.getDefender();
                    // The defender is looked up the same way as the challenger. An id with no
                    // PlayerInfo gives NO_THIS_PLAYER.
                    PlayerInfo theOther = playerMan.getPlayer(defender);

                    // 挑战对象非法
                    if (null == theOther) {
                        ans.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PLAYER);
                    } else {
                        // 欺负弱者
                        if (player.getCombatPower() >= theOther.getCombatPower() || player.getAneraOrder() >= theOther
                                .getAneraOrder()) {
                            ans.setErrCode(ProtoBasis.eErrorCode.DONT_BULLY_WEAKER);
                        } else {

                            // 构造军情
                            long uid = uniIdGen.getId();

                            ProtoPlayer.MilitaryStat.Builder stat = ProtoPlayer.MilitaryStat.newBuilder();
                            stat.setBattleId(uid);
                            stat.setChallengerId(playerId);
                            stat.setDefenderId(defender);
                            stat.setEngageTime(System.currentTimeMillis());
                            stat.setLocation(req.getLocation());
                            stat.setEtype(ProtoPlayer.eBattleType.BT_ARENA);
                            stat.addTroops1(player.toNet());

                            // 我方出场精灵
                            TIntLongIterator iter1 = player.getSelectedPets().iterator();
                            while (iter1.hasNext()) {
                                iter1.advance();
                                long petId = iter1.value();
                                Pet pet = player.getPet(petId);
                                if (null == pet) {
                                    continue;
                                }

                                stat.addTroops1(pet.toNet());
                                stat.addLineup1(ProtoPlayer.LineupPos.newBuilder()
                                        .setPos(iter1.key()).setPetId(petId));
                            }

                            // 敌方出场
                            stat.addTroops2(theOther.toNet());
                            // The defender's pets are looked up on the defender, not the
                            // challenger. The position keys are used the same way as for side 1.
                            TIntLongIterator iter2 = theOther.getSelectedPets().iterator();
                            while (iter2.hasNext()) {
                                iter2.advance();
                                long petId = iter2.value();
                                Pet pet = theOther.getPet(petId);
                                if (null == pet) {
                                    continue;
                                }

                                stat.addTroops2(pet.toNet());
                                stat.addLineup2(ProtoPlayer.LineupPos.newBuilder()
                                        .setPos(iter2.key()).setPetId(petId));
                            }

                            // 记录战况
                            BattleInfo battle = new BattleInfo();
                            battle.setId(uid);
                            battle.setSeed(Utils.rangedRand(10000, 99999));
                            battle.setVigorCost(0);
                            battle.setStat(stat.build());
                            // The battle is added only to the challenger's PlayerInfo.
                            player.addBattle(battle);

                            // 更新数据库
                            PlayerService.saveBattle(battle);
                            // As with hunts, only the challenger's lineup is saved, after the
                            // battle.
                            PlayerService.saveStartLineup(player);

                            ans.setMilitary(stat);
                            ans.setSeed(battle.getSeed());
                        }
                    }
                }
            }
        }

        Cocoon cocoon = new Cocoon(ct.cmdType, ct.cmdId, (byte) 0, ans.build().toByteArray());
        server.fly(cocoon, ch, true);
        logger.debug("[" +
                ProtoBasis.eCommand.valueOf(ct.cmdType) + "]:" +
                " send[" + ans.getErrCode() + "]" +
                " to [" + ch.getRemoteAddress() + "]");
    }

}
