/*
 * Runs the pet commands against the server started by ServerTestBase, and expects each
 * player("pj") client to start with the single pet of config 1001. Small helpers wrap the repeated
 * calls. pets builds a map keyed by config number from GET_PETS, and skills filters GET_ALL_SKILLS
 * down to one pet. recruit and saveLineup return only the error code, so callers can assert
 * refusals as well as successes. db polls the game database until a query's first column matches
 * what the test expects. Most tests check the answer first, then the state read back over the
 * protocol, then the stored row, so a failure shows which layer diverged.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.config.GameServerConfig;

import com.google.protobuf.MessageLite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Pets: list, info, recruit, fire, grow up, evolve/mutate, skills, lineup — through the running server. */
public class PetTest extends ServerTestBase {
	/**
	 * An empty CommonAns sent as the request body for commands that take no arguments, such as
	 * GET_PETS, GET_ALL_SKILLS and GET_LINEUP.
	 */
	private static final MessageLite NONE = ProtoBasis.CommonAns.getDefaultInstance();
	/**
	 * Package-private because RestartTest reuses it. Entries are keyed by config number, so if two
	 * listed pets shared one config the later one would overwrite the earlier; the recruit test
	 * shows a duplicate config is refused.
	 */
	static Map<Integer, ProtoPlayer.Creature> pets(GameClient c) throws Exception {
		ProtoPlayer.GetPetsAns ans = c.call(eCommand.GET_PETS, NONE, ProtoPlayer.GetPetsAns.parser());
		// Asserting OK here makes a failed list call stop the test at once, instead of handing
		// back an empty map that later lookups would turn into a NullPointerException.
		assertEquals(eErrorCode.OK, ans.getErrCode());
		Map<Integer, ProtoPlayer.Creature> m = new HashMap<>();
		for (ProtoPlayer.Creature p : ans.getPetsList()) {
			m.put(p.getCfgNo(), p);
		}
		return m;
	}

	/**
	 * GET_ALL_SKILLS answers with the skills of every pet, and only the block whose petId matches
	 * is kept, as skill config → level. An id the player does not own gives an empty map, not an
	 * error.
	 */
	private static Map<Integer, Integer> skills(GameClient c, long petId) throws Exception {
		ProtoPlayer.AllSkills ans = c.call(eCommand.GET_ALL_SKILLS, NONE, ProtoPlayer.AllSkills.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		Map<Integer, Integer> m = new HashMap<>();
		for (ProtoPlayer.AllSkills.PetSkill ps : ans.getAllPetSkillsList()) {
			if (ps.getPetId() == petId) {
				for (ProtoPlayer.Skill s : ps.getSkillsList()) {
					m.put(s.getCfgNo(), s.getLevel());
				}
			}
		}
		return m;
	}

	/**
	 * Returns only the code so one helper serves both the success path and the RECRUIT_DUPLICATED
	 * or FAILED refusals.
	 */
	private static eErrorCode recruit(GameClient c, int cfgNo) throws Exception {
		return c.call(eCommand.RECRUIT, ProtoPlayer.RecruitReq.newBuilder().setCfgNo(cfgNo).build(), ProtoBasis.CommonAns.parser()).getErrCode();
	}

	/**
	 * Sends a lineup holding one position; the two-position refusal in the lineup test builds its
	 * request inline instead.
	 */
	private static eErrorCode saveLineup(GameClient c, int pos, long petId) throws Exception {
		return c.call(eCommand.SAVE_LINEUP, ProtoPlayer.ChallengeReq.newBuilder().addLineup(ProtoPlayer.LineupPos.newBuilder()
				.setPos(pos).setPetId(petId)).build(), ProtoBasis.CommonAns.parser()).getErrCode();
	}

	/** The first row of a query once it equals the expected text (the DB writer is asynchronous). */
	private static String db(String expected, String sql, Object... args) throws Exception {
		// Reads the URL and credentials from GameServerConfig, the same configuration the server
		// uses, so the test polls the database the server writes to.
		GameServerConfig cfg = GameServerConfig.getInst();
		String got = null;
		try (Connection conn = DriverManager.getConnection(cfg.getGameDbUrl(), cfg.getGameDbUser(), cfg.getGameDbPwd())) {
			// Makes up to 50 tries 100 ms apart, about five seconds in all. When nothing matches,
			// the last value read is returned and the caller's assertEquals reports it.
			for (int i = 0; i < 50; i++) {
				try (PreparedStatement st = conn.prepareStatement(sql)) {
					for (int j = 0; j < args.length; j++) {
						st.setObject(j + 1, args[j]);
					}
					try (ResultSet rs = st.executeQuery()) {
						// A query that returns no row yields null.
						got = rs.next() ? rs.getString(1) : null;
					}
				}
				// Both sides go through String.valueOf, so a null expectation matches a missing
				// row ("null" equals "null"). Numbers are compared as the text getString gives,
				// for example COUNT(*) of 3 as "3".
				if (String.valueOf(expected).equals(String.valueOf(got))) {
					break;
				}
				// The sleep comes only after a mismatch, so a value that is already stored returns
				// on the first try.
				Thread.sleep(100);
			}
		}
		return got;
	}

	/**
	 * These starting values are the baselines other tests rely on: growth 10 before GROW_UP, the
	 * three skills compared in getAllSkillsListsEveryPetsSkills, and the first armed item that the
	 * lineup test takes off and puts back on.
	 */
	@Test
	public void getPetsListsTheFirstPetWithItsSkills() throws Exception {
		try (GameClient c = player("pj")) {
			Map<Integer, ProtoPlayer.Creature> pets = pets(c);
			assertEquals(1, pets.size());
			ProtoPlayer.Creature knight = pets.get(1001);
			assertEquals(c.playerId, knight.getOwnerId());
			assertEquals(1, knight.getLevel());
			assertEquals(10, knight.getGrowth());
			assertEquals(3, knight.getSkillsCount());
			assertEquals(11001, knight.getArmedItems(0).getCfgNo());
		}
	}

	/**
	 * The test assumes id + 12345 is not a pet of this player; the server answers it with
	 * NO_THIS_PET in the normal reply.
	 */
	@Test
	public void getPetInfoGivesOwnPetAndRefusesAnUnknownId() throws Exception {
		try (GameClient c = player("pj")) {
			long id = pets(c).get(1001).getId();
			ProtoPlayer.PetAns ans = c.call(eCommand.GET_PET_INFO, ProtoPlayer.PetReq.newBuilder().setPetId(id).build(), ProtoPlayer.PetAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(id, ans.getPet().getId());
			assertEquals(1001, ans.getPet().getCfgNo());
			assertEquals(eErrorCode.NO_THIS_PET, c.call(eCommand.GET_PET_INFO, ProtoPlayer.PetReq.newBuilder().setPetId(id + 12345).build(),
					ProtoPlayer.PetAns.parser()).getErrCode());
		}
	}

	@Test
	public void recruitAddsAndStoresThePetWithItsSkillsOnceOnly() throws Exception {
		try (GameClient c = player("pj")) {
			assertEquals(eErrorCode.OK, recruit(c, 1003));
			ProtoPlayer.Creature mage = pets(c).get(1003);
			assertNotNull(mage);
			assertEquals(c.playerId, mage.getOwnerId());
			assertEquals(1, mage.getLevel());
			assertEquals(Integer.valueOf(1), skills(c, mage.getId()).get(51003));
			// db compares text, so the expected player id is passed through String.valueOf.
			// Waiting until the row appears shows the pet was written to the Pet table, not only
			// held by the server.
			assertEquals(String.valueOf(c.playerId), db(String.valueOf(c.playerId), "SELECT ownerId FROM Pet WHERE id=?", mage.getId()));
			// Three PetSkill rows for the recruited pet, matching the three skills listed for
			// config 1003 in getAllSkillsListsEveryPetsSkills.
			assertEquals("3", db("3", "SELECT COUNT(*) FROM PetSkill WHERE petId=?", mage.getId()));

			// A second recruit of the same config is refused, and an unknown config 9999 gives
			// FAILED. The count of 2 (the starting pet plus 1003) shows that neither refusal added
			// a pet.
			assertEquals(eErrorCode.RECRUIT_DUPLICATED, recruit(c, 1003));
			assertEquals(eErrorCode.FAILED, recruit(c, 9999));
			assertEquals(2, pets(c).size());
		}
	}

	@Test
	public void fireRemovesThePetAndReleasesItInTheStore() throws Exception {
		try (GameClient c = player("pj")) {
			assertEquals(eErrorCode.OK, recruit(c, 1003));
			long id = pets(c).get(1003).getId();
			// FIRE_PET takes a RecruitReq naming the config number, not the pet id. The id is kept
			// only to check GET_PET_INFO after the pet is fired.
			ProtoPlayer.RecruitReq req = ProtoPlayer.RecruitReq.newBuilder().setCfgNo(1003).build();
			assertEquals(eErrorCode.OK, c.call(eCommand.FIRE_PET, req, ProtoBasis.CommonAns.parser()).getErrCode());
			assertNull(pets(c).get(1003));
			assertEquals(eErrorCode.NO_THIS_PET, c.call(eCommand.GET_PET_INFO, ProtoPlayer.PetReq.newBuilder().setPetId(id).build(),
					ProtoPlayer.PetAns.parser()).getErrCode());

			// Firing the same config again gives NO_THIS_PET, which shows the pet is gone rather
			// than merely hidden from GET_PETS.
			assertEquals(eErrorCode.NO_THIS_PET, c.call(eCommand.FIRE_PET, req, ProtoBasis.CommonAns.parser()).getErrCode());
		}
	}

	@Test
	public void growUpSpendsGoldAndCrystalAndRefusesWithoutCrystal() throws Exception {
		try (GameClient c = player("pj")) {
			long id = pets(c).get(1001).getId();
			ProtoBasis.SingleLong req = ProtoBasis.SingleLong.newBuilder().setNum(id).build();
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			// The first try has no item 19004 yet and is refused with LACK_INGREDIENT; the next
			// two asserts show that neither gold nor growth moved.
			assertEquals(eErrorCode.LACK_INGREDIENT, c.call(eCommand.GROW_UP, req, ProtoPlayer.GrowUpAns.parser()).getErrCode());
			assertEquals(gold, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(10, pets(c).get(1001).getGrowth());

			assertEquals(eErrorCode.OK, c.call(eCommand.BUY, ProtoPlayer.BuyReq.newBuilder().setCfgNo(19004).setQuantity(2).build(),
					ProtoPlayer.BuyAns.parser()).getErrCode());
			// Buying the two 19004 costs gold, so gold is read again afterwards as the baseline
			// for the grow-up cost.
			gold = c.amount(eResType.RT_VIRTUAL_COIN);
			assertEquals(2, c.items(19004));
			ProtoPlayer.GrowUpAns ans = c.call(eCommand.GROW_UP, req, ProtoPlayer.GrowUpAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(11, ans.getGrowth());
			assertEquals(11, pets(c).get(1001).getGrowth());
			// One grow-up costs 100 gold and one of the two 19004, and raises growth from 10 to
			// 11, both in the answer and in GET_PETS.
			assertEquals(gold - 100, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(1, c.items(19004));
			assertEquals("11", db("11", "SELECT growth FROM Pet WHERE id=?", id));
		}
	}

	@Test
	public void evolveAndMutateAnswerNotImplementedForOwnPetAndNoSuchPetOtherwise() throws Exception {
		try (GameClient c = player("pj")) {
			long id = pets(c).get(1001).getId();
			for (eCommand cmd : new eCommand[] { eCommand.PET_EVOLVE, eCommand.PET_MUTATE }) {
				assertEquals(eErrorCode.NO_IMPLEMENTED, c.call(cmd, ProtoPlayer.PetReq.newBuilder().setPetId(id).build(),
						ProtoPlayer.PetAns.parser()).getErrCode());
				assertEquals(eErrorCode.NO_THIS_PET, c.call(cmd, ProtoPlayer.PetReq.newBuilder().setPetId(id + 12345).build(),
						ProtoPlayer.PetAns.parser()).getErrCode());
			}
			// Growth is still 10, so neither command changed the pet while answering
			// NO_IMPLEMENTED.
			assertEquals(10, pets(c).get(1001).getGrowth());
		}
	}

	@Test
	public void getAllSkillsListsEveryPetsSkills() throws Exception {
		try (GameClient c = player("pj")) {
			assertEquals(eErrorCode.OK, recruit(c, 1003));
			Map<Integer, ProtoPlayer.Creature> pets = pets(c);
			Map<Integer, Integer> knight = skills(c, pets.get(1001).getId());
			Map<Integer, Integer> mage = skills(c, pets.get(1003).getId());
			// Map equality also rules out extra skills. The knight's three and the mage's three
			// share no config, so each pet's skills are listed apart.
			assertEquals(Map.of(51001, 1, 90003, 1, 90004, 1), knight);
			assertEquals(Map.of(51003, 1, 90002, 1, 53002, 1), mage);
		}
	}

	@Test
	public void upgradeSkillRaisesLevelForGoldUntilThePetLevelIsTooLow() throws Exception {
		try (GameClient c = player("pj")) {
			long id = pets(c).get(1001).getId();
			int gold = c.amount(eResType.RT_VIRTUAL_COIN);
			// The same request is sent again below for the refused second upgrade.
			ProtoPlayer.UpgradeSkillReq req = ProtoPlayer.UpgradeSkillReq.newBuilder().setPetId(id).setSkill(51001).build();
			assertEquals(eErrorCode.OK, c.call(eCommand.UPGRADE_SKILL, req, ProtoPlayer.AllSkills.parser()).getErrCode());
			assertEquals(Integer.valueOf(2), skills(c, id).get(51001));
			// The first upgrade, from level 1 to 2, costs 100 gold.
			assertEquals(gold - 100, c.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals("2", db("2", "SELECT level FROM PetSkill WHERE petId=? AND skill=?", id, 51001));

			// level 3 needs a pet of level 3 (res/SkillUpgrade.csv); nothing is spent
			assertEquals(eErrorCode.NEED_HIGHER_LEVEL, c.call(eCommand.UPGRADE_SKILL, req, ProtoPlayer.AllSkills.parser()).getErrCode());
			// 51003 is not among the knight's skills (it is the mage's), so the server answers
			// NO_SUCH_SKILL.
			assertEquals(eErrorCode.NO_SUCH_SKILL, c.call(eCommand.UPGRADE_SKILL, req.toBuilder().setSkill(51003).build(),
					ProtoPlayer.AllSkills.parser()).getErrCode());
			// After both refusals the level is still 2 and gold is still the baseline minus the
			// single 100.
			assertEquals(Integer.valueOf(2), skills(c, id).get(51001));
			assertEquals(gold - 100, c.amount(eResType.RT_VIRTUAL_COIN));
		}
	}

	/** The knight's attribute of this type, as GET_PETS shows it. */
	private static int knightAttr(GameClient c, int type) throws Exception {
		// Matches on the enum's numeric value, and returns 0 when the attribute is not listed. A
		// missing attribute therefore fails the range check in the lineup test instead of
		// throwing.
		for (ProtoPlayer.NetAttr a : pets(c).get(1001).getAttrsList()) {
			if (a.getAttr().getNumber() == type) {
				return a.getVal();
			}
		}
		return 0;
	}

	@Test
	public void lineupIsSavedAndReadBackAndARefusedLineupKeepsTheOldOne() throws Exception {
		try (GameClient c = player("pj")) {
			ProtoPlayer.Creature knight = pets(c).get(1001);
			long id = knight.getId();
			// The attribute is read before the lineup is saved, so it carries no position bonus.
			int hp = knightAttr(c, 8);
			// A new player starts with an empty lineup.
			assertEquals(0, c.call(eCommand.GET_LINEUP, NONE, ProtoPlayer.LineupAns.parser()).getLineupCount());
			assertEquals(eErrorCode.OK, saveLineup(c, 1, id));
			// position 1 raises attribute 8 by 5% of its value at that step (res/LineupBonus.csv); taking the sword
			// off and on again recounts it
			ProtoPlayer.UseItemReq sword = ProtoPlayer.UseItemReq.newBuilder().setItemId(knight.getArmedItems(0).getId()).setWhichPet(id).build();
			assertEquals(eErrorCode.OK, c.call(eCommand.EQUIP_GET_OFF, sword, ProtoPlayer.UseItemAns.parser()).getErrCode());
			assertEquals(eErrorCode.OK, c.call(eCommand.EQUIP_PUT_ON, sword, ProtoPlayer.UseItemAns.parser()).getErrCode());
			int raised = knightAttr(c, 8);
			// The upper bound is computed in float and allows rounding down. For example, hp 200
			// passes for any raised value from 201 to 210.
			assertTrue(hp + " -> " + raised, hp < raised && raised <= hp * 1.05f);
			ProtoPlayer.LineupAns ans = c.call(eCommand.GET_LINEUP, NONE, ProtoPlayer.LineupAns.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertEquals(1, ans.getLineupCount());
			assertEquals(1, ans.getLineup(0).getPos());
			assertEquals(id, ans.getLineup(0).getPetId());
			// The lineup is also stored as a StartLineup row keyed by player and position.
			assertEquals(String.valueOf(id), db(String.valueOf(id), "SELECT petId FROM StartLineup WHERE playerId=? AND pos=1", c.playerId));

			// position 4 needs pet level 5 (res/LineupBonus.csv); a pet not owned is refused too
			assertEquals(eErrorCode.NEED_HIGHER_LEVEL, saveLineup(c, 4, id));
			// id + 12345 is not owned by the player, so position 2 is refused.
			assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, saveLineup(c, 2, id + 12345));
			// one pet in two positions is refused
			assertEquals(eErrorCode.YOU_DONT_HAVE_SATISFY_ME, c.call(eCommand.SAVE_LINEUP, ProtoPlayer.ChallengeReq.newBuilder()
					.addLineup(ProtoPlayer.LineupPos.newBuilder().setPos(1).setPetId(id))
					.addLineup(ProtoPlayer.LineupPos.newBuilder().setPos(2).setPetId(id)).build(), ProtoBasis.CommonAns.parser()).getErrCode());
			// After the three refusals GET_LINEUP still shows the one entry at position 1, so a
			// refused save replaced nothing.
			ans = c.call(eCommand.GET_LINEUP, NONE, ProtoPlayer.LineupAns.parser());
			assertEquals(1, ans.getLineupCount());
			assertEquals(1, ans.getLineup(0).getPos());
		}
	}
}
