/*
 * Checks zodiac activation and ascension, gold and vigor purchases, resource reads with heartbeat
 * and vigor replenish, and explore against a live server. Each test starts a new player and often
 * sets level, gold, vigor or diamonds with test commands. It then compares resources read before
 * and after one command. takeWelcomeMail claims all listed mail so the player holds the gold and
 * pieces that ascension spends, and zodiac fetches the twelve-sign list and picks out one sign.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.amount;
import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis.CommonAns;
import com.belrilix.common.protocol.ProtoBasis.NumPair;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer.AscendZodiacReq;
import com.belrilix.common.protocol.ProtoPlayer.BuyReq;
import com.belrilix.common.protocol.ProtoPlayer.Creature;
import com.belrilix.common.protocol.ProtoPlayer.ExploreAns;
import com.belrilix.common.protocol.ProtoPlayer.ExploreInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.ExploreReq;
import com.belrilix.common.protocol.ProtoPlayer.FinishQuestAns;
import com.belrilix.common.protocol.ProtoPlayer.GetMailListAns;
import com.belrilix.common.protocol.ProtoPlayer.MarkAsReadReq;
import com.belrilix.common.protocol.ProtoPlayer.NetCreature;
import com.belrilix.common.protocol.ProtoPlayer.NetMail;
import com.belrilix.common.protocol.ProtoPlayer.NetZodiac;
import com.belrilix.common.protocol.ProtoPlayer.ZodiacInfoAns;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.common.protocol.ProtoPlayer.eZodiacSign;

import org.junit.Test;

/** Zodiac, vigor and gold, explore: through the real server. */
public class ZodiacVigorExploreTest extends ServerTestBase {
	/** Reads the welcome mail (it pays its gold, diamonds and items). */
	static void takeWelcomeMail(GameClient c) throws Exception {
		// All mail ids go into one request, so a single EXCHANGE_AWARDS claims every mail at once.
		GetMailListAns mails = c.call(eCommand.GET_MAIL_LIST, CommonAns.getDefaultInstance(), GetMailListAns.parser());
		MarkAsReadReq.Builder req = MarkAsReadReq.newBuilder();
		for (NetMail m : mails.getMailListList()) {
			req.addIds(m.getId());
		}
		assertEquals(eErrorCode.OK, c.call(eCommand.EXCHANGE_AWARDS, req.build(), FinishQuestAns.parser()).getErrCode());
	}

	static NetZodiac zodiac(GameClient c, eZodiacSign sign) throws Exception {
		ZodiacInfoAns ans = c.call(eCommand.GET_ZODIAC_INFO, CommonAns.getDefaultInstance(), ZodiacInfoAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		// The list must hold all twelve signs, and a sign not found fails with an AssertionError.
		assertEquals(12, ans.getZodiacsCount());
		for (NetZodiac z : ans.getZodiacsList()) {
			if (z.getZodiac() == sign) {
				return z;
			}
		}
		throw new AssertionError(sign);
	}

	@Test
	public void levelUpActivatesAriesAndAscendingPaysGoldAndPiece() throws Exception {
		try (GameClient c = player("zod")) {
			// Mail is claimed first so the later ascension has gold and 19005 pieces.
			takeWelcomeMail(c);
			assertFalse(zodiac(c, eZodiacSign.ZS_ARIES).getActivated());
			AscendZodiacReq aries = AscendZodiacReq.newBuilder().setZodiac(eZodiacSign.ZS_ARIES).build();
			// Aries starts inactive at player level 1, so ascending it is refused.
			assertEquals(eErrorCode.UNACTIVATED_ZODIAC, c.call(eCommand.ASCEND_ZODIAC, aries, CommonAns.parser()).getErrCode());

			// Raising the player to level 2 activates Aries at zodiac level 0.
			assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 2));
			NetZodiac z = zodiac(c, eZodiacSign.ZS_ARIES);
			assertTrue(z.getActivated());
			assertEquals(0, z.getLevel());
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			int pieces = c.items(19005);
			// One ascension takes 100 gold and one 19005 piece and raises Aries to level 1.
			assertEquals(eErrorCode.OK, c.call(eCommand.ASCEND_ZODIAC, aries, CommonAns.parser()).getErrCode());
			assertEquals(1, zodiac(c, eZodiacSign.ZS_ARIES).getLevel());
			assertEquals(gold - 100, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(pieces - 1, c.items(19005));
			// Taurus wants level 3 and Aries at its top
			assertFalse(zodiac(c, eZodiacSign.ZS_TAURUS).getActivated());
		}
	}

	@Test
	public void ascendWithoutGoldIsRefused() throws Exception {
		try (GameClient c = player("zog")) {
			takeWelcomeMail(c);
			// After level 2, adding 50 minus the current gold, usually a negative amount, leaves
			// exactly 50.
			c.test(eCommand.TEST_SET_LEVEL, 2);
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			c.test(eCommand.TEST_ADD_GOLD, 50 - gold);
			AscendZodiacReq aries = AscendZodiacReq.newBuilder().setZodiac(eZodiacSign.ZS_ARIES).build();
			// 50 gold is below the cost, so the ascend is refused and both level and gold stay as
			// they were.
			assertEquals(eErrorCode.NOT_ENOUGH_GOLD, c.call(eCommand.ASCEND_ZODIAC, aries, CommonAns.parser()).getErrCode());
			assertEquals(0, zodiac(c, eZodiacSign.ZS_ARIES).getLevel());
			assertEquals(50, c.amount(eResType.RT_VIRTUAL_COIN));
		}
	}

	@Test
	public void buyGoldPaysDiamondsForGoldUntilTheVipLimit() throws Exception {
		try (GameClient c = player("bgd")) {
			// 100 diamonds are granted first so two buys totalling 20 are affordable.
			c.test(eCommand.TEST_RECHARGE, 100);
			Creature before = c.res();
			NetCreature ans = c.call(eCommand.BUY_GOLD, BuyReq.newBuilder().setQuantity(2).build(), NetCreature.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			// rows 1 and 2 of BuyGold: 10+10 diamonds for 1000+1100 gold
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 2100, amount(ans.getPlayer(), eResType.RT_VIRTUAL_COIN));
			assertEquals(amount(before, eResType.RT_REAL_COIN) - 20, amount(ans.getPlayer(), eResType.RT_REAL_COIN));
			// Each gold buy takes one from the day's remaining count.
			assertEquals(before.getRemainNumGoldBuy() - 2, ans.getPlayer().getRemainNumGoldBuy());
			// The player in the answer and a fresh read must agree on gold.
			assertEquals(amount(ans.getPlayer(), eResType.RT_VIRTUAL_COIN), c.amount(eResType.RT_VIRTUAL_COIN));

			// Asking for one more buy than remains is refused as a whole.
			int more = ans.getPlayer().getRemainNumGoldBuy() + 1;
			assertEquals(eErrorCode.CANNOT_BUY_GOLD_TODAY,
					c.call(eCommand.BUY_GOLD, BuyReq.newBuilder().setQuantity(more).build(), NetCreature.parser()).getErrCode());
		}
	}

	@Test
	public void buyVigorPaysDiamondsForVigor() throws Exception {
		try (GameClient c = player("bvg")) {
			Creature before = c.res();
			// Adding 5 minus the current diamonds leaves exactly 5, too few for one vigor buy.
			c.test(eCommand.TEST_RECHARGE, -amount(before, eResType.RT_REAL_COIN) + 5);
			BuyReq one = BuyReq.newBuilder().setQuantity(1).build();
			assertEquals(eErrorCode.NOT_ENOUGH_DIAMOND, c.call(eCommand.BUY_VIGOR, one, NetCreature.parser()).getErrCode());
			// The refused buy left vigor unchanged.
			assertEquals(before.getVigor(), c.res().getVigor());

			// A further 5 brings the diamonds to 10, which one buy spends to 0 for 30 vigor.
			c.test(eCommand.TEST_RECHARGE, 5);
			// a recharge may raise the VIP level, and with it the number of buys left
			int remain = c.res().getRemainNumVigorBuy();
			NetCreature ans = c.call(eCommand.BUY_VIGOR, one, NetCreature.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			Creature after = c.res();
			assertEquals(before.getVigor() + 30, after.getVigor());
			assertEquals(0, amount(after, eResType.RT_REAL_COIN));
			assertEquals(remain - 1, after.getRemainNumVigorBuy());
		}
	}

	@Test
	public void resHeartbeatAndReplenishVigor() throws Exception {
		try (GameClient c = player("res")) {
			c.test(eCommand.TEST_ADD_GOLD, 123);
			c.test(eCommand.TEST_SET_VIGOR, 7);
			// r follows +123 gold and vigor 7, and r2 follows +1 gold and vigor 1, so res must
			// reflect each change.
			Creature r = c.res();
			c.test(eCommand.TEST_ADD_GOLD, 1);
			c.test(eCommand.TEST_SET_VIGOR, 1);
			Creature r2 = c.res();
			assertEquals(amount(r, eResType.RT_VIRTUAL_COIN) + 1, amount(r2, eResType.RT_VIRTUAL_COIN));
			assertEquals(1, r2.getVigor());
			// The heartbeat only has to answer OK.
			assertEquals(eErrorCode.OK, c.call(eCommand.HEAR_BEAT, CommonAns.getDefaultInstance(), CommonAns.parser()).getErrCode());
			// the supply is raised only by the 6-hourly timer
			assertEquals(eErrorCode.NO_VIGOR_SUPPLY,
					c.call(eCommand.REPLENISH_VIGOR, CommonAns.getDefaultInstance(), NetCreature.parser()).getErrCode());
			// The refused replenish left vigor as it was.
			assertEquals(r2.getVigor(), c.res().getVigor());
		}
	}

	@Test
	public void exploreAnswersAsWritten() throws Exception {
		try (GameClient c = player("exp")) {
			ExploreInfoAns info = c.call(eCommand.GET_EXPLORE_INFO, CommonAns.getDefaultInstance(), ExploreInfoAns.parser());
			assertEquals(eErrorCode.OK, info.getErrCode());
			// A new player has no explores left, yet EXPLORE at (1, 1) still answers OK.
			assertEquals(0, info.getRemainNum());
			ExploreReq req = ExploreReq.newBuilder().setLocation(NumPair.newBuilder().setM(1).setN(1)).build();
			assertEquals(eErrorCode.OK, c.call(eCommand.EXPLORE, req, ExploreAns.parser()).getErrCode());
		}
	}
}
