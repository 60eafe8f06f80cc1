package com.belrilix.game.server;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrilix.common.domain.basic.Legion;
import com.belrilix.common.domain.basic.LegionMember;
import com.belrilix.common.domain.basic.Pet;
import com.belrilix.common.domain.basic.PlayerInfo;
import com.belrilix.common.domain.battle.ScenePos;
import com.belrilix.common.domain.manager.ChannelManager;
import com.belrilix.common.domain.manager.LegionManager;
import com.belrilix.common.domain.manager.PlayerManager;
import com.belrilix.common.events.LegionUpgradedEvent;
import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.util.Utils;
import com.belrilix.game.designer.BuyGoldCfg;
import com.belrilix.game.designer.SceneDetailCfg;
import com.belrilix.game.persist.PlayerService;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * Request handlers for player and legion commands. Each resolves the player bound to the channel
 * and replies on that same channel.
 */
public class World {
    private static final Logger logger = Logger.getLogger(World.class);
    private GameServer server;

    /**
     * Each handler follows the same chain: trusted channel, known player, legion, membership, then
     * position. The first step that fails sets the error code and skips every later step. An
     * answer is always sent, even on error.
     */
    public void handleGetApplicants(Channel channel, Cocoon c) {
        ProtoLegion.GetApplicantsAns.Builder builder = ProtoLegion.GetApplicantsAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    // The legion was found by player id, but the player is not among its members.
                    // The two lookups disagree, so this is reported as INTERNAL_ERROR rather than
                    // as not belonging to a legion.
                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        // Only the chieftain, subchief and veterans may see the applicant list.
                        // Other positions get PERMISSION_DENIED and an empty list.
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN){
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            //integrate proto.
                            for (ProtoLegion.GetApplicantsAns.Applicant.Builder payload_B : L.applicantsToNet()) {
                                builder.addApplicants(payload_B);
                            }
                        }
                    }
                }
            }
        }

        // The reply reuses the request's cmdType and cmdId so the client can match it to its
        // request.
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleLegionUpgrade(Channel channel, Cocoon c) {
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN){
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            // upgrade decides the result code. The event is posted only on OK, and
                            // before the answer goes out.
                            ProtoBasis.eErrorCode code = L.upgrade();
                            builder.setErrCode(code);

                            if (code == ProtoBasis.eErrorCode.OK) {
                                getEventBus().post(new LegionUpgradedEvent(L, m));
                            }
                        }
                    }
                }
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleLegionDonate(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        // The payload is parsed before the trust check, as in every handler that decodes c.dat. A
        // malformed payload throws out of the method, and no answer is sent whatever the channel
        // state.
        ProtoPlayer.ResAmount res = ProtoPlayer.ResAmount.parseFrom(c.dat);
        ProtoLegion.DonateAns.Builder builder = ProtoLegion.DonateAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        // There is no position check here, so any member of the legion may donate.
                        // donate fills the builder, including its error code.
                        m.donate(L, res.getEtype(), res.getAmount(), builder);
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleGetAllScene(Channel channel, Cocoon c){
        ProtoPlayer.AllScenarios.Builder builder = ProtoPlayer.AllScenarios.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // The player's scene data is copied into the reply only when the player is known.
                // Otherwise the reply carries just INTERNAL_ERROR.
                p.sceneToNet(builder);
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleGetAllSkills(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.AllSkills.Builder builder = ProtoPlayer.AllSkills.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                p.petsSkillsToNet(builder);
            }
        }

        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleModifyPoster(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        // The request is decoded as CreateLegionReq and only its poster field is used. The reply
        // is a DonateAns with just an error code.
        ProtoLegion.CreateLegionReq req = ProtoLegion.CreateLegionReq.parseFrom(c.dat);
        ProtoLegion.DonateAns.Builder builder = ProtoLegion.DonateAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                LegionManager lm = LegionManager.getInst();
                Legion L = lm.getLegionBelongTo(p.getId());

                if (L == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION);
                } else {
                    LegionMember m = L.getMember(p);

                    if (m == null){
                        builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
                    } else {
                        if (m.getPos() != ProtoLegion.eLegionPosition.LP_CHIEFTAIN
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_SUBCHIEF
                                && m.getPos() != ProtoLegion.eLegionPosition.LP_VETERAN) {
                            builder.setErrCode(ProtoBasis.eErrorCode.PERMISSION_DENIED);
                        } else {
                            String poster = req.getPoster();
                            // The limit is 39 UTF-16 chars, so a poster of exactly 40 is rejected.
                            // An empty poster passes and is stored.
                            if (poster.length() >= 40){
                                builder.setErrCode(ProtoBasis.eErrorCode.TOO_MANY_WORDS);
                            } else {
                                L.modifyPoster(poster);
                            }
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleUpgradeSkill(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.UpgradeSkillReq req = ProtoPlayer.UpgradeSkillReq.parseFrom(c.dat);

        ProtoPlayer.AllSkills.Builder builder = ProtoPlayer.AllSkills.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // The pet is looked up among this player's pets only, so an id that belongs to
                // another player gives NO_THIS_PET.
                Pet pet = p.getPet(req.getPetId());

                if (pet == null) {
                    builder.setErrCode(ProtoBasis.eErrorCode.NO_THIS_PET);
                } else {
                    pet.upgradeSkill(req.getSkill(), builder);
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleResetChallengeNum(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoBasis.NumPair req = ProtoBasis.NumPair.parseFrom(c.dat);
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int m = req.getM();
                int n = req.getN();

                SceneDetailCfg.Row cfg = SceneDetailCfg.getInst().get(m, n);

                if (cfg == null){
                    builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    if (!p.canResetChallenge(m, n)){
                        builder.setErrCode(ProtoBasis.eErrorCode.CANNOT_RESET_ANYMORE_TODAY);
                    } else {
                        // Resource 2 is the diamond balance, the same one handleBuyGold charges.
                        // The checks run in the order config, daily reset limit, cost. A missing
                        // stage therefore reports YOU_DONT_HAVE_SATISFY_ME even when the player
                        // also lacks diamonds.
                        if (!p.isResEnough(2, cfg.resetCost)){
                            builder.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND);
                        } else {
                            // The reset and the charge happen together, and only after every check
                            // has passed.
                            p.resetChallenge(m, n);
                            p.addRes(2, -cfg.resetCost);

                            // This is read after resetChallenge, so the reply carries the counts
                            // as they stand after this reset.
                            ScenePos pos = p.getScenePos(m, n);
                            builder.addParams(ProtoBasis.MyVariant.newBuilder().setName("remain-reset-num").setValType("i4").setValI4(pos.getResetNum()))
                                    .addParams(ProtoBasis.MyVariant.newBuilder().setName("remain-challenge-num").setValType("i4").setValI4(pos.getRemainNum()));
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    public void handleSaveLineup(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.ChallengeReq req = ProtoPlayer.ChallengeReq.parseFrom(c.dat);
        ProtoBasis.CommonAns.Builder builder = ProtoBasis.CommonAns.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                // The reply code is whatever reelectPets returns. The start lineup is saved in
                // either case, storing p as reelectPets left it.
                builder.setErrCode(p.reelectPets(req.getLineupList()));
                PlayerService.saveStartLineup(p);
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }

    /**
     * Maps each name in use to the id of the player who owns it. In this class, only
     * changePlayerName reads or writes it.
     */
    private Map<String, Long> namingDict = new HashMap<>();
    public ProtoBasis.eErrorCode changePlayerName(PlayerInfo p, String newName){
        if (newName.isEmpty() || Utils.isIncludeIllegalChars(newName)){
            return ProtoBasis.eErrorCode.INVALID_NAME;
        }

        // If newName is the player's current name, it is already in the map and is rejected as a
        // duplicate rather than accepted as a no-op. Every check runs before any change, so a
        // rejected name leaves the map and the player as they were.
        if (namingDict.containsKey(newName)){
            return ProtoBasis.eErrorCode.NAME_DUPLICATED;
        }

        // The old name is released first so other players can take it. The map holds at most one
        // name per player id as long as every rename goes through here.
        namingDict.remove(p.getName());
        namingDict.put(newName, p.getId());
        p.setName(newName);

        PlayerService.updatePlayerName(p);
        return ProtoBasis.eErrorCode.OK;
    }

    public void handleBuyGold(Channel channel, Cocoon c) throws InvalidProtocolBufferException {
        ProtoPlayer.BuyReq req = ProtoPlayer.BuyReq.parseFrom(c.dat);
        ProtoPlayer.NetCreature.Builder builder = ProtoPlayer.NetCreature.newBuilder()
                .setErrCode(ProtoBasis.eErrorCode.OK);

        ChannelManager channelMgr = ChannelManager.getInst();
        if (!channelMgr.isChannelTrusted(channel)){
            builder.setErrCode(ProtoBasis.eErrorCode.WARNING_PRIVACY_LEAK);
        } else {
            long player_id = channelMgr.getPlayerId(channel);
            PlayerManager pm = PlayerManager.getInst();
            PlayerInfo p = pm.getPlayer(player_id);

            if (p == null){
                builder.setErrCode(ProtoBasis.eErrorCode.INTERNAL_ERROR);
            } else {
                int buy_gold_num = p.getBuyGoldNum();
                int n = buy_gold_num + 1;
                int m = req.getQuantity();

                // n is the 1-based index of the next purchase: after 3 purchases n is 4. n is zero
                // or negative only if the stored count is negative or is Integer.MAX_VALUE, so
                // that adding 1 wraps. The quantity m must be at least 1.
                if (n <= 0 | m <=0 ){
                    builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                } else {
                    if (!p.canBuyGoldToday(m)){
                        builder.setErrCode(ProtoBasis.eErrorCode.CANNOT_BUY_GOLD_TODAY);
                    } else buy: {
                        int[] ret = null;
                        try {
                            // Index 0 of the result is the diamond price (resource 2) and index 1
                            // is the gold granted (resource 1) for m lots starting at purchase n.
                            // For example, {50, 10000} charges 50 diamonds and adds 10000 gold. An
                            // IllegalArgumentException means the configuration rejects the pair,
                            // and it is reported as YOU_DONT_HAVE_SATISFY_ME.
                            ret = BuyGoldCfg.getInst().getPayAndRepay(n, m);
                        } catch (IllegalArgumentException e) {
                            builder.setErrCode(ProtoBasis.eErrorCode.YOU_DONT_HAVE_SATISFY_ME);
                            break buy;
                        }
                        if (!p.isResEnough(2, ret[0])){
                            builder.setErrCode(ProtoBasis.eErrorCode.NOT_ENOUGH_DIAMOND);
                        } else {
                            // Both resource changes and the purchase count are applied only after
                            // the diamond check has passed, so a refused purchase leaves the
                            // player untouched.
                            p.addRes(1, ret[1]);
                            p.addRes(2, -ret[0]);
                            p.addBuyGoldNum(m);

                            // The snapshot is built after the updates, so the client gets the new
                            // balances and remaining purchase counts. Resource 1 goes out as
                            // RT_VIRTUAL_COIN and resource 2 as RT_REAL_COIN.
                            ProtoPlayer.Creature.Builder B = ProtoPlayer.Creature.newBuilder()
                                    .setRemainNumGoldBuy(p.getBuyGoldRemainNum())
                                    .setRemainNumVigorBuy(p.getBuyVigorRemainNum())
                                    .setVigor(p.getVigor())
                                    .addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_VIRTUAL_COIN).setAmount(p.getRes(1)))
                                    .addRes(ProtoPlayer.ResAmount.newBuilder().setEtype(ProtoPlayer.eResType.RT_REAL_COIN).setAmount(p.getRes(2)));

                            builder.setPlayer(B);
                        }
                    }
                }
            }
        }
        Cocoon d = new Cocoon(c.cmdType, c.cmdId, (byte)0, builder.build().toByteArray());
        server.fly(d, channel, true);
        logger.debug("[" + ProtoBasis.eCommand.valueOf(c.cmdType) + "]: send[" + builder.getErrCode() +"] to [" + channel.getRemoteAddress() + "]");
    }
}
