/*
 * Exercises item commands of a running server, each test on its own player from
 * GameClient.paidPlayer, which already holds gear such as item 10001. The helpers wrap one command
 * round trip each: use sends a UseItemReq under any item command and parses a UseItemAns, space
 * reads the free knapsack slots, and armed scans the armed-items answer. Each test checks a
 * refused request first, then the success path and the state it leaves in the knapsack, wallet or
 * equipment.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.paidPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;

import org.junit.Test;

/** Items: knapsack, space, armed items, use item (gift pack, rename card), equip on/off, identify, item interact. */
public class ItemTest extends ServerTestBase {
	/**
	 * Empty request body for commands that take no arguments.
	 */
	private static final ProtoBasis.CommonAns NONE = ProtoBasis.CommonAns.getDefaultInstance();
	private static ProtoPlayer.UseItemAns use(GameClient c, eCommand cmd, ProtoPlayer.UseItemReq.Builder req) throws Exception {
		return c.call(cmd, req.build(), ProtoPlayer.UseItemAns.parser());
	}

	/**
	 * Fails the test unless the server answers OK, so callers always get a real count.
	 */
	private static int space(GameClient c) throws Exception {
		ProtoPlayer.ExploreInfoAns ans = c.call(eCommand.GET_KNAPSACK_SPACE, NONE, ProtoPlayer.ExploreInfoAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans.getRemainNum();
	}

	@Test
	public void openGiftPackPaysAndIsConsumed() throws Exception {
		try (GameClient c = paidPlayer("g")) {
			// Using the pack before buying it is refused, which shows the player starts without
			// one.
			assertEquals(eErrorCode.NO_THIS_ITEM, use(c, eCommand.USE_ITEM, ProtoPlayer.UseItemReq.newBuilder().setItemCfgNo(40001)).getErrCode());
			int space = space(c);
			assertEquals(eErrorCode.OK, c.call(eCommand.BUY, ProtoPlayer.BuyReq.newBuilder().setCfgNo(40001).setQuantity(1).build(),
					ProtoPlayer.BuyAns.parser()).getErrCode());
			assertEquals(space - 1, space(c)); // a new stack takes a slot
			int gold = c.amount(ProtoPlayer.eResType.RT_VIRTUAL_COIN);

			ProtoPlayer.UseItemAns ans = use(c, eCommand.USE_ITEM, ProtoPlayer.UseItemReq.newBuilder().setItemCfgNo(40001));
			assertEquals(eErrorCode.OK, ans.getErrCode());
			// The pack's rewards are random within ranges: 10 to 30 experience and 100 to 200
			// gold, the gold reported as the first resource of the answer.
			assertTrue(ans.getXpAdd() >= 10 && ans.getXpAdd() <= 30);
			int paid = ans.getRes(0).getAmount();
			assertTrue(paid >= 100 && paid <= 200);
			// The wallet grows by exactly the reported amount, e.g. 500 gold before and 150 paid
			// gives 650.
			assertEquals(gold + paid, c.amount(ProtoPlayer.eResType.RT_VIRTUAL_COIN));
			// Opening the only pack in a stack of one removes the item entirely, so item returns
			// null.
			assertNull(c.item(40001));
			// Each expected amount is written as the stack the player held before plus the 2 the
			// pack adds.
			assertEquals(4 + 2, c.item(19001).getAmount());
			assertEquals(5 + 2, c.item(19002).getAmount());
		}
	}

	@Test
	public void renameCardChangesPlayerName() throws Exception {
		try (GameClient c = paidPlayer("r")) {
			c.call(eCommand.BUY, ProtoPlayer.BuyReq.newBuilder().setCfgNo(45001).setQuantity(1).build(), ProtoPlayer.BuyAns.parser());
			// Without a new_player_name argument the card is refused and kept, as the amount check
			// below shows.
			assertEquals(eErrorCode.ILLEGAL_ARGUMENT, use(c, eCommand.USE_ITEM, ProtoPlayer.UseItemReq.newBuilder().setItemCfgNo(45001)).getErrCode());
			assertEquals(1, c.item(45001).getAmount());

			String name = "renamed" + c.userId;
			// The new name travels as a string variant named new_player_name; success renames the
			// player and consumes the card.
			assertEquals(eErrorCode.OK, use(c, eCommand.USE_ITEM, ProtoPlayer.UseItemReq.newBuilder().setItemCfgNo(45001)
					.addUseArgs(ProtoBasis.MyVariant.newBuilder().setName("new_player_name").setValType("str").setValStr(name))).getErrCode());
			assertEquals(name, c.me().getName());
			assertNull(c.item(45001));
		}
	}

	/**
	 * True when any armed group for petId lists the item; the loop visits every entry and ORs the
	 * matches instead of returning early.
	 */
	private static boolean armed(GameClient c, long petId, long itemId) throws Exception {
		ProtoPlayer.GetArmedItemsAns ans = c.call(eCommand.GET_ARMED_ITEMS, NONE, ProtoPlayer.GetArmedItemsAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		boolean found = false;
		for (ProtoPlayer.GetArmedItemsAns.Armed a : ans.getArmedItemsList()) {
			for (ProtoPlayer.NetItem i : a.getItemList()) {
				found |= a.getPetId() == petId && i.getId() == itemId;
			}
		}
		return found;
	}

	@Test
	public void equipPutOnAndGetOff() throws Exception {
		try (GameClient c = paidPlayer("e")) {
			long petId = c.me().getPets(0).getId();
			long sword = c.item(10001).getId();
			// Pet id 1 does not belong to this player, so putting on is refused; taking off an
			// item that is not worn fails with the generic code.
			assertEquals(eErrorCode.NO_THIS_PET, use(c, eCommand.EQUIP_PUT_ON, ProtoPlayer.UseItemReq.newBuilder().setItemId(sword).setWhichPet(1)).getErrCode());
			assertEquals(eErrorCode.FAILED, use(c, eCommand.EQUIP_GET_OFF, ProtoPlayer.UseItemReq.newBuilder().setItemId(sword).setWhichPet(petId)).getErrCode());

			assertEquals(eErrorCode.OK, use(c, eCommand.EQUIP_PUT_ON, ProtoPlayer.UseItemReq.newBuilder().setItemId(sword).setWhichPet(petId)).getErrCode());
			// Putting on moves the sword out of the knapsack.
			assertNull(c.item(10001));
			assertTrue(armed(c, petId, sword));

			assertEquals(eErrorCode.OK, use(c, eCommand.EQUIP_GET_OFF, ProtoPlayer.UseItemReq.newBuilder().setItemId(sword).setWhichPet(petId)).getErrCode());
			// Taking off returns the very same item id, not a new item.
			assertEquals(sword, c.item(10001).getId());
			assertFalse(armed(c, petId, sword));
		}
	}

	@Test
	public void identifyWithDiamondsRerollsAttributes() throws Exception {
		try (GameClient c = paidPlayer("i")) {
			// Item id 1 is not in this player's knapsack.
			ProtoPlayer.IdentifyAns none = c.call(eCommand.IDENTIFY_ITEM, ProtoPlayer.IdentifyReq.newBuilder().setItemId(1).build(),
					ProtoPlayer.IdentifyAns.parser());
			assertEquals(eErrorCode.NO_THIS_ITEM, none.getErrCode());
			long sword = c.item(10001).getId();
			int diamonds = c.amount(ProtoPlayer.eResType.RT_REAL_COIN);

			// Identifying with setSpendDiamond costs 20 diamonds and gives the sword 4 attributes,
			// seen both in the answer and in the knapsack copy.
			ProtoPlayer.IdentifyAns ans = c.call(eCommand.IDENTIFY_ITEM, ProtoPlayer.IdentifyReq.newBuilder().setItemId(sword)
					.setSpendDiamond(true).build(), ProtoPlayer.IdentifyAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(sword, ans.getTheItem().getId());
			assertEquals(4, ans.getTheItem().getAttrsCount());
			assertEquals(diamonds - 20, c.amount(ProtoPlayer.eResType.RT_REAL_COIN));
			assertEquals(4, c.item(10001).getAttrsCount());
		}
	}

	@Test
	public void itemInteractPassesAnOpenLocationOnce() throws Exception {
		try (GameClient c = paidPlayer("t")) {
			// The same builder, with location pair 1001 and 1, is sent twice: the first
			// interaction passes the location, the second answers HAS_PASSED.
			ProtoPlayer.UseItemReq.Builder at = ProtoPlayer.UseItemReq.newBuilder().setLocation(ProtoBasis.NumPair.newBuilder().setM(1001).setN(1));
			assertEquals(eErrorCode.OK, use(c, eCommand.ITEM_INTERACT, at).getErrCode());
			assertEquals(eErrorCode.HAS_PASSED, use(c, eCommand.ITEM_INTERACT, at).getErrCode());
		}
	}
}
