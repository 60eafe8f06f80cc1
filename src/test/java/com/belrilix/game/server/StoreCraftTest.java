/*
 * Drives the store, composite, craft and strengthen commands through a live server and checks each
 * answer against config data. Each test opens a new paid player and reads a balance or stack
 * before acting. It then asserts the exact change afterwards, so the expected numbers follow the
 * CSV tables and the player's starting stock. The two helpers wrap BUY and the two composite
 * commands and return only what the tests compare.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.paidPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.eResType;

import org.junit.Test;

/** Store (goods, buy, sell), composite (single, batch), craft, strengthen item kind and its info. */
public class StoreCraftTest extends ServerTestBase {
	/**
	 * Sends one BUY for n units of a store entry and returns only the error code, so callers must
	 * read balances and stacks themselves to see what was paid or granted.
	 */
	private static eErrorCode buy(GameClient c, int cfgNo, int n) throws Exception {
		return c.call(eCommand.BUY, ProtoPlayer.BuyReq.newBuilder().setCfgNo(cfgNo).setQuantity(n).build(), ProtoPlayer.BuyAns.parser()).getErrCode();
	}

	/**
	 * Single and batch composite share the same CompositeReq, and cmd picks which one runs; the
	 * answer carries the ingredients left, the items held and the gold left.
	 */
	private static ProtoPlayer.CompositeAns composite(GameClient c, eCommand cmd, int cfgNo) throws Exception {
		return c.call(cmd, ProtoPlayer.CompositeReq.newBuilder().setItemCfgNo(cfgNo).build(), ProtoPlayer.CompositeAns.parser());
	}

	@Test
	public void goodsArePaged() throws Exception {
		try (GameClient c = paidPlayer("s")) {
			// Page 1 with five per page must come back full and flag a next page; the 10001 price
			// is checked only if that entry falls on this page.
			ProtoPlayer.GoodsAns p1 = c.call(eCommand.GET_GOODS, ProtoPlayer.GoodsReq.newBuilder().setPageNo(1).setMaxCount(5).build(),
					ProtoPlayer.GoodsAns.parser());
			assertEquals(eErrorCode.OK, p1.getErrCode());
			assertEquals(5, p1.getGoodsCount());
			assertTrue(p1.getHaveNext());
			for (ProtoPlayer.Commodity g : p1.getGoodsList()) {
				if (g.getCfgNo() == 10001) {
					assertEquals(100, g.getBuyPrice());
				}
			}
			// With 18 store rows and five per page, pages 1 to 3 hold 15 rows and page 4 holds the
			// last 3, so haveNext must be false.
			ProtoPlayer.GoodsAns p4 = c.call(eCommand.GET_GOODS, ProtoPlayer.GoodsReq.newBuilder().setPageNo(4).setMaxCount(5).build(),
					ProtoPlayer.GoodsAns.parser());
			assertEquals(3, p4.getGoodsCount()); // 18 rows in res/Store.csv
			assertEquals(false, p4.getHaveNext());
		}
		// This connection passed the id check but never joined a player, so the server answers
		// WARNING_PRIVACY_LEAK instead of goods.
		try (GameClient stranger = new GameClient()) { // id checked, but no player on the channel
			stranger.checkId();
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, stranger.call(eCommand.GET_GOODS, ProtoPlayer.GoodsReq.getDefaultInstance(),
					ProtoPlayer.GoodsAns.parser()).getErrCode());
		}
	}

	@Test
	public void buyPaysInTheGoodsCurrency() throws Exception {
		try (GameClient c = paidPlayer("b")) {
			// Both currencies are read first so each purchase can be checked against the currency
			// its goods are priced in.
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			int diamonds = c.amount(eResType.RT_REAL_COIN);
			// 19001 is priced in gold: three units take 30 gold, 10 each, and the starting stack
			// of four grows to seven.
			assertEquals(eErrorCode.OK, buy(c, 19001, 3));
			assertEquals(gold - 30, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(4 + 3, c.item(19001).getAmount());
			// 40002 is priced in diamonds, so this buy takes 20 diamonds.
			assertEquals(eErrorCode.OK, buy(c, 40002, 1));
			assertEquals(diamonds - 20, c.amount(eResType.RT_REAL_COIN));

			// Each refusal is checked by code: 40003 needs a higher VIP level, and the huge
			// quantities exceed each balance; the unchanged stack and the absent 40003 show
			// nothing was granted.
			assertEquals(eErrorCode.NEED_HIGHER_VIP_LEVEL, buy(c, 40003, 1));
			assertEquals(eErrorCode.NOT_ENOUGH_GOLD, buy(c, 19001, 1000000));
			assertEquals(eErrorCode.NOT_ENOUGH_DIAMOND, buy(c, 40002, 100000));
			assertEquals(4 + 3, c.item(19001).getAmount());
			assertNull(c.item(40003));

			// once the knapsack is full a buy is refused and costs nothing
			c.fillKnapsack();
			// Gold is read again so the refused buy is compared with the balance just before it.
			gold = c.amount(eResType.RT_VIRTUAL_COIN);
			assertEquals(eErrorCode.KNAPSACK_IS_FULL, buy(c, 19002, 1));
			assertEquals(gold, c.amount(eResType.RT_VIRTUAL_COIN));
		}
	}

	@Test
	public void sellPaysTheSellPrice() throws Exception {
		try (GameClient c = paidPlayer("l")) {
			// Gold before any sale is the base for both sales below.
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			// a sword named by its cfgNo alone is not found: nothing is sold or paid
			c.call(eCommand.SELL, ProtoPlayer.SellReq.newBuilder().addGoods(ProtoPlayer.NetItem.newBuilder().setCfgNo(10001).setAmount(1))
					.build(), ProtoPlayer.SellAns.parser());
			assertEquals(gold, c.amount(eResType.RT_VIRTUAL_COIN));
			// One request can mix entries: two 19002 named by cfgNo and the sword named by its id;
			// the first resource in the answer is the total paid, 2 × 5 + 50 = 60.
			ProtoPlayer.SellAns ans = c.call(eCommand.SELL, ProtoPlayer.SellReq.newBuilder()
					.addGoods(ProtoPlayer.NetItem.newBuilder().setCfgNo(19002).setAmount(2))
					.addGoods(ProtoPlayer.NetItem.newBuilder().setId(c.item(10001).getId()).setCfgNo(10001).setAmount(1)).build(),
					ProtoPlayer.SellAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(2 * 5 + 50, ans.getRes(0).getAmount());
			assertEquals(gold + 60, c.amount(eResType.RT_VIRTUAL_COIN));
			// Five 19002 less the two sold leaves three, and the only sword is gone.
			assertEquals(5 - 2, c.item(19002).getAmount());
			assertNull(c.item(10001));

			// a stack named by its id sells every unit asked for
			ans = c.call(eCommand.SELL, ProtoPlayer.SellReq.newBuilder().addGoods(ProtoPlayer.NetItem.newBuilder()
					.setId(c.item(19003).getId()).setCfgNo(19003).setAmount(2)).build(), ProtoPlayer.SellAns.parser());
			// Two 19003 at 5 each pay 10, bringing the gain since the first read to 70.
			assertEquals(2 * 5, ans.getRes(0).getAmount());
			assertEquals(gold + 70, c.amount(eResType.RT_VIRTUAL_COIN));
		}
	}

	/** 31001 takes two 19003 and 20 gold each; the welcome mail gives six 19003. */
	@Test
	public void compositeOneThenAllThatIngredientsAllow() throws Exception {
		try (GameClient c = paidPlayer("c")) {
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			// 10001 has no composite recipe, so the call is refused before anything is spent.
			assertEquals(eErrorCode.CANNOT_COMPOSITE, composite(c, eCommand.COMPOSITE_ITEM, 10001).getErrCode());
			// One composite uses two of the six 19003, so four remain as stuffNum; it yields one
			// 31001 and reports gold after the 20 paid.
			ProtoPlayer.CompositeAns one = composite(c, eCommand.COMPOSITE_ITEM, 31001);
			assertEquals(eErrorCode.OK, one.getErrCode());
			assertEquals(4, one.getStuffNum());
			assertEquals(1, one.getItemNum());
			assertEquals(gold - 20, one.getRes());

			// Batch makes as many as the ingredients allow: the four 19003 left make two more,
			// itemNum 3 matches the total now held, and gold falls 60 in all for three composites.
			ProtoPlayer.CompositeAns all = composite(c, eCommand.COMPOSITE_ITEM_BATCH, 31001);
			assertEquals(eErrorCode.OK, all.getErrCode());
			assertEquals(0, all.getStuffNum());
			assertEquals(3, all.getItemNum());
			assertEquals(gold - 60, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(3, c.item(31001).getAmount());
			// With no 19003 left, a further batch fails with LACK_INGREDIENT.
			assertEquals(eErrorCode.LACK_INGREDIENT, composite(c, eCommand.COMPOSITE_ITEM_BATCH, 31001).getErrCode());
		}
	}

	/** 10002 is crafted from a 10001, 2×19001, 2×19002, 1×19004 and 100 gold. */
	@Test
	public void craftReplacesTheBaseEquipment() throws Exception {
		try (GameClient c = paidPlayer("f")) {
			// The builder is reused, and each call sets its own raw item id before build.
			ProtoPlayer.CraftItemReq.Builder req = ProtoPlayer.CraftItemReq.newBuilder().setToCratedItem(10002);
			// A raw item id that names no item of this player is refused with NO_THIS_ITEM; gold
			// is read only after this, so the failure costs nothing that is counted.
			assertEquals(eErrorCode.NO_THIS_ITEM, c.call(eCommand.CRAFT_ITEM, req.setRawItemId(1).build(), ProtoPlayer.CraftItemAns.parser()).getErrCode());
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);

			// Crafting names the base sword by its item id; the 100 gold cost must show both in
			// the answer's res and in the live balance.
			ProtoPlayer.CraftItemAns ans = c.call(eCommand.CRAFT_ITEM, req.setRawItemId(c.item(10001).getId()).build(),
					ProtoPlayer.CraftItemAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(10002, ans.getTheNewItem().getCfgNo());
			assertEquals(gold - 100, ans.getRes());
			assertEquals(gold - 100, c.amount(eResType.RT_VIRTUAL_COIN));
			assertNull(c.item(10001));
			// The id of the new item in the answer is the one now in the knapsack, and 10001 is
			// gone.
			assertEquals(ans.getTheNewItem().getId(), c.item(10002).getId());
			// Ingredients fall by the recipe counts: 19001 from 4 to 2 and 19004 from 7 to 6.
			assertEquals(4 - 2, c.item(19001).getAmount());
			assertEquals(7 - 1, c.item(19004).getAmount());
		}
	}

	/** Kind 1 costs 10 per level plus 50 (res/ItemStrengthen.csv). */
	@Test
	public void strengthenItemKindRaisesItsLevel() throws Exception {
		try (GameClient c = paidPlayer("h")) {
			ProtoBasis.SingleInt kind = ProtoBasis.SingleInt.newBuilder().setNum(1).build();
			// Kind 99 has no strengthen row and is refused; before any strengthening, the info
			// lists no kind levels.
			assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, c.call(eCommand.STRENGTHEN_ITEM_KIND, ProtoBasis.SingleInt.newBuilder().setNum(99).build(),
					ProtoPlayer.StrengthenInfo.parser()).getErrCode());
			assertEquals(0, c.call(eCommand.GET_STRENGTHEN_INFO, ProtoBasis.CommonAns.getDefaultInstance(), ProtoPlayer.StrengthenInfo.parser())
					.getKindLevelCount());
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);

			// Kind levels come back as pairs with M the kind and N the level, so the first
			// strengthen puts kind 1 at level 1.
			ProtoPlayer.StrengthenInfo ans = c.call(eCommand.STRENGTHEN_ITEM_KIND, kind, ProtoPlayer.StrengthenInfo.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(1, ans.getKindLevel(0).getM());
			assertEquals(1, ans.getKindLevel(0).getN());
			assertEquals(eErrorCode.OK, c.call(eCommand.STRENGTHEN_ITEM_KIND, kind, ProtoPlayer.StrengthenInfo.parser()).getErrCode());
			// At 10 per level plus 50, level 1 costs 60 and level 2 costs 70, so 130 gold in all.
			assertEquals(gold - 60 - 70, c.amount(eResType.RT_VIRTUAL_COIN));
			ProtoPlayer.StrengthenInfo info = c.call(eCommand.GET_STRENGTHEN_INFO, ProtoBasis.CommonAns.getDefaultInstance(),
					ProtoPlayer.StrengthenInfo.parser());
			assertEquals(eErrorCode.OK, info.getErrCode());
			// The info now holds exactly kind 1 at level 2, compared as a whole NumPair.
			assertEquals(ProtoBasis.NumPair.newBuilder().setM(1).setN(2).build(), info.getKindLevel(0));
		}
	}
}
