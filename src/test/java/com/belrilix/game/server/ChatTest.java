/*
 * Drives a running game server through GameClient to check chat, each test with fresh players. A
 * CHAT request carries a scope, a target and a text, and only the error code of its answer is
 * kept. Delivery is checked with heard, which drains push 802 from a listener until one carries
 * the sent text. A null from heard means no matching push came within the wait, which is how the
 * tests show who does not receive a message.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.eChatScope;

import org.junit.Test;

/** Chat in world, private and legion scope: the others get push 802. */
public class ChatTest extends ServerTestBase {
	/**
	 * Target 0 is passed for scopes that need no recipient. Pushes that arrive before the answer
	 * stay queued in the client's pushes, where heard can find them later.
	 */
	static eErrorCode chat(GameClient c, eChatScope scope, long to, String msg) throws Exception {
		return c.call(eCommand.CHAT, ProtoPlayer.Chat.newBuilder().setScope(scope).setTo(to).setMsg(msg).build(),
				ProtoBasis.CommonAns.parser()).getErrCode();
	}

	/** The chat relayed to c with this text, or null when none comes. */
	static ProtoPlayer.Chat heard(GameClient c, String msg) throws Exception {
		// Each 802 push with other text is removed and dropped. The loop ends when a call to push
		// finds none queued and none arrives within its first 3 s wait, so a null result costs
		// about that long.
		for (Cocoon p; (p = c.push(802)) != null; ) {
			ProtoPlayer.Chat chat = ProtoPlayer.Chat.parseFrom(p.dat);
			if (chat.getMsg().equals(msg)) {
				return chat;
			}
		}
		return null;
	}

	@Test
	public void worldChatReachesEveryOtherPlayer() throws Exception {
		try (GameClient a = player("chatA"); GameClient b = player("chatB");
				GameClient c = player("chatC")) {
			// The user id makes the text unique, so heard cannot match a push left over from
			// another test or run.
			String msg = "hello world " + a.userId;
			assertEquals(eErrorCode.OK, chat(a, eChatScope.CS_WORLD, 0, msg));
			for (GameClient other : new GameClient[] { b, c }) {
				ProtoPlayer.Chat got = heard(other, msg);
				assertNotNull(got);
				assertEquals(a.playerId, got.getFrom());
				// Player names are the prefix plus the user id, as GameClient.player builds them.
				assertEquals("chatA" + a.userId, got.getFromName());
				assertEquals(eChatScope.CS_WORLD, got.getScope());
			}
			assertNull(heard(a, msg)); // not echoed to the sender
		}
	}

	@Test
	public void privateChatReachesOnlyItsTarget() throws Exception {
		try (GameClient a = player("chatP"); GameClient b = player("chatQ");
				GameClient c = player("chatR")) {
			String msg = "psst " + a.userId;
			assertEquals(eErrorCode.OK, chat(a, eChatScope.CS_PRIVATE, b.playerId, msg));
			ProtoPlayer.Chat got = heard(b, msg);
			assertNotNull(got);
			assertEquals(a.playerId, got.getFrom());
			// The relayed chat also names the recipient, here b's player name.
			assertEquals("chatQ" + b.userId, got.getToName());
			assertNull(heard(c, msg));
		}
	}

	@Test
	public void privateChatRefusesAnOfflineOrUnknownPlayer() throws Exception {
		try (GameClient a = player("chatS")) {
			GameClient gone = player("chatT");
			gone.close();
			eErrorCode err = null;
			// Retries every 100 ms for up to 50 rounds, about 5 s, until the server has dropped
			// the closed player. If that never happens, err holds the last answer.
			for (int i = 0; i < 50 && err != eErrorCode.PLAYER_IS_NOT_ONLINE; i++) {
				Thread.sleep(100); // the server sees the channel close
				err = chat(a, eChatScope.CS_PRIVATE, gone.playerId, "are you there");
			}
			assertEquals(eErrorCode.PLAYER_IS_NOT_ONLINE, err);
			// A negative target id is answered WHOM_TO_SAY rather than PLAYER_IS_NOT_ONLINE.
			assertEquals(eErrorCode.WHOM_TO_SAY, chat(a, eChatScope.CS_PRIVATE, -1, "anyone"));
		}
	}

	@Test
	public void legionChatReachesTheMembersOnly() throws Exception {
		try (GameClient a = player("chatL"); GameClient b = player("chatM");
				GameClient c = player("chatN")) {
			assertEquals(eErrorCode.DO_NOT_BELONG_TO_ANY_LEGION, chat(a, eChatScope.CS_LEGION, 0, "no legion yet"));

			// a is recharged through a test command before CREATE_LEGION. b then becomes a member
			// by applying and being accepted in AUDIT_MEMBER, whose answer echoes the accepted
			// ids.
			assertEquals(eErrorCode.OK, a.test(eCommand.TEST_RECHARGE, 100));
			ProtoLegion.CreateLegionAns created = a.call(eCommand.CREATE_LEGION, ProtoLegion.CreateLegionReq.newBuilder()
					.setName("legion" + a.userId).setPoster("talkers").build(), ProtoLegion.CreateLegionAns.parser());
			assertEquals(eErrorCode.OK, created.getErrCode());
			assertEquals(eErrorCode.OK, b.call(eCommand.APPLY_JOIN_LEGION, ProtoLegion.ApplyJoinLegionReq.newBuilder()
					.setLegionId(created.getLegion().getId()).build(), ProtoBasis.CommonAns.parser()).getErrCode());
			ProtoLegion.AuditMember audit = a.call(eCommand.AUDIT_MEMBER, ProtoLegion.AuditMember.newBuilder()
					.addAcceptees(b.playerId).build(), ProtoLegion.AuditMember.parser());
			assertEquals(b.playerId, audit.getAccepteesList().get(0).longValue());

			String msg = "legion only " + a.userId;
			assertEquals(eErrorCode.OK, chat(a, eChatScope.CS_LEGION, 0, msg));
			ProtoPlayer.Chat got = heard(b, msg);
			assertNotNull(got);
			assertEquals("legion" + a.userId, got.getFromLegion());
			assertEquals(a.playerId, got.getFrom());
			// c never joined the legion, so legion scope must not reach it.
			assertNull(heard(c, msg));

			String pm = "private " + c.userId; // the legion stands as the recipient's, not the sender's
			assertEquals(eErrorCode.OK, chat(c, eChatScope.CS_PRIVATE, b.playerId, pm));
			got = heard(b, pm);
			assertEquals("", got.getFromLegion());
			assertEquals("legion" + a.userId, got.getToLegion());
		}
	}

	/** A join is announced (807) by what the player holds: one with no arena order is not announced as order 1 (10001). */
	@Test
	public void joinIsNotAnnouncedAsArenaOrderOne() throws Exception {
		try (GameClient a = player("chatO"); GameClient b = GameClient.joined("chatP")) {
			// Every 807 push that comes before the wait runs out is checked. Any one carrying
			// 10001 in its first argument and b's name in its second fails the test.
			for (Cocoon p; (p = a.push(807)) != null; ) {
				ProtoPlayer.Chat chat = ProtoPlayer.Chat.parseFrom(p.dat);
				assertFalse(chat.getArgs(0).getValI4() == 10001 && chat.getArgs(1).getValStr().equals("chatP" + b.userId));
			}
		}
	}

	@Test
	public void chatRefusesMoreThanSixtyCharacters() throws Exception {
		try (GameClient a = player("chatX"); GameClient b = player("chatY")) {
			// Sixty NUL characters replaced by 'x' give a 60-character text. One more character is
			// refused and not relayed, while exactly 60 goes through.
			String sixty = new String(new char[60]).replace('\0', 'x');
			assertEquals(eErrorCode.TOO_MANY_WORDS, chat(a, eChatScope.CS_WORLD, 0, sixty + "y"));
			assertNull(heard(b, sixty + "y"));
			assertEquals(eErrorCode.OK, chat(a, eChatScope.CS_WORLD, 0, sixty));
			assertNotNull(heard(b, sixty));
		}
	}
}
