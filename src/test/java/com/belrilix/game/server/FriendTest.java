/*
 * Checks the friend commands of a running game server through GameClient, each test with its own
 * fresh players. Player lists come back as RecommendedPlayers, and ids reduces an answer that must
 * be OK to a set of player ids. requests and friends use it for GET_FRIEND_REQUESTS and
 * GET_FRIENDS. A request is made with MAKE_FRIEND by name or id and answered by the target with
 * REPLY_MAKE_FRIEND. The requester learns the outcome from a PUSH_REPLY_MAKE_FRIEND_REQ push,
 * which replyPush waits for.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.RecommendedPlayers;

import com.google.protobuf.MessageLite;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Friends: make, requests, reply (push 810), list, find, blind seek, dissolve, people around. */
public class FriendTest extends ServerTestBase {
	/**
	 * Returns the answer whatever its error code, so callers expecting a refusal read getErrCode
	 * themselves.
	 */
	static RecommendedPlayers players(GameClient c, eCommand cmd, MessageLite req) throws Exception {
		return c.call(cmd, req, RecommendedPlayers.parser());
	}

	/**
	 * Collecting into a set drops order and duplicate entries, so tests check only membership and
	 * size. A non-OK answer fails the test here.
	 */
	static Set<Long> ids(GameClient c, eCommand cmd, MessageLite req) throws Exception {
		RecommendedPlayers ans = players(c, cmd, req);
		assertEquals(eErrorCode.OK, ans.getErrCode());
		Set<Long> s = new HashSet<Long>();
		for (ProtoPlayer.SimplePlayer p : ans.getPlayersList()) {
			s.add(p.getId());
		}
		return s;
	}

	static Set<Long> requests(GameClient c) throws Exception {
		// The default CommonAns has no fields set and serializes to an empty body, which serves as
		// the request for these parameterless commands.
		return ids(c, eCommand.GET_FRIEND_REQUESTS, ProtoBasis.CommonAns.getDefaultInstance());
	}

	static Set<Long> friends(GameClient c) throws Exception {
		return ids(c, eCommand.GET_FRIENDS, ProtoBasis.CommonAns.getDefaultInstance());
	}

	/**
	 * Unlike reply, this returns the error code unchecked, so a test can assert it or ignore it.
	 */
	static eErrorCode makeFriend(GameClient c, ProtoPlayer.MakeFriendReq.Builder req) throws Exception {
		return c.call(eCommand.MAKE_FRIEND, req.build(), ProtoBasis.CommonAns.parser()).getErrCode();
	}

	static ProtoPlayer.ReplyMakeFriend reply(GameClient c, ProtoPlayer.ReplyMakeFriend.Builder req) throws Exception {
		// The answer echoes the accepted or rejected ids. A reply to a player who sent no request
		// comes back with none, as replyToNoRequestIsNotEchoedNorPushed checks.
		ProtoPlayer.ReplyMakeFriend ans = c.call(eCommand.REPLY_MAKE_FRIEND, req.build(), ProtoPlayer.ReplyMakeFriend.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans;
	}

	static ProtoPlayer.PushReplyMakeFriend replyPush(GameClient c) throws Exception {
		// Null when no push of that command arrives within GameClient.push's wait. Pushes of other
		// commands stay queued.
		Cocoon p = c.push(eCommand.PUSH_REPLY_MAKE_FRIEND_REQ.getNumber());
		return p == null ? null : ProtoPlayer.PushReplyMakeFriend.parseFrom(p.dat);
	}

	@Test
	public void acceptedRequestMakesFriendsAndTellsTheRequester() throws Exception {
		try (GameClient a = player("frA"); GameClient b = player("frB")) {
			assertEquals(eErrorCode.OK, makeFriend(a, ProtoPlayer.MakeFriendReq.newBuilder().addFriendName("frB" + b.userId)));
			// The request is stored on the target's side only: b sees exactly a, while a's own
			// request list stays empty.
			assertEquals(java.util.Collections.singleton(a.playerId), requests(b));
			assertTrue(requests(a).isEmpty());

			ProtoPlayer.ReplyMakeFriend ans = reply(b, ProtoPlayer.ReplyMakeFriend.newBuilder().addAcceptees(a.playerId));
			assertEquals(a.playerId, ans.getAcceptees(0));
			ProtoPlayer.PushReplyMakeFriend push = replyPush(a);
			assertNotNull(push);
			assertEquals(ProtoPlayer.eMakeFriendReply.FR_AGREE, push.getReply());
			assertEquals(b.playerId, push.getFriend().getId());
			assertEquals("frB" + b.userId, push.getFriend().getName());

			// Accepting moves a from b's requests into b's friends.
			assertTrue(friends(b).contains(a.playerId));
			assertTrue(requests(b).isEmpty());
		}
	}

	@Test
	public void rejectedRequestTellsTheRequesterAndMakesNoFriends() throws Exception {
		try (GameClient a = player("frC"); GameClient b = player("frD")) {
			// Here the target is named by id instead of by name.
			assertEquals(eErrorCode.OK, makeFriend(a, ProtoPlayer.MakeFriendReq.newBuilder().addFriendId(b.playerId)));
			ProtoPlayer.ReplyMakeFriend ans = reply(b, ProtoPlayer.ReplyMakeFriend.newBuilder().addRejectees(a.playerId));
			assertEquals(a.playerId, ans.getRejectees(0));
			assertEquals(0, ans.getAccepteesCount());
			ProtoPlayer.PushReplyMakeFriend push = replyPush(a);
			assertNotNull(push);
			assertEquals(ProtoPlayer.eMakeFriendReply.FR_REJECT, push.getReply());
			assertTrue(friends(b).isEmpty());
			assertTrue(requests(b).isEmpty());
		}
	}

	@Test
	public void replyToNoRequestIsNotEchoedNorPushed() throws Exception {
		try (GameClient a = player("frE"); GameClient b = player("frF")) {
			// b accepts a although a never asked, so nothing is echoed, pushed or added.
			ProtoPlayer.ReplyMakeFriend ans = reply(b, ProtoPlayer.ReplyMakeFriend.newBuilder().addAcceptees(a.playerId));
			assertEquals(0, ans.getAccepteesCount());
			assertNull(replyPush(a));
			assertTrue(friends(b).isEmpty());
		}
	}

	@Test
	public void dissolvedFriendLeavesTheList() throws Exception {
		try (GameClient a = player("frG"); GameClient b = player("frH")) {
			// The setup codes are not asserted. The contains check below fails if the friendship
			// was not made.
			makeFriend(a, ProtoPlayer.MakeFriendReq.newBuilder().addFriendId(b.playerId));
			reply(b, ProtoPlayer.ReplyMakeFriend.newBuilder().addAcceptees(a.playerId));
			assertTrue(friends(b).contains(a.playerId));
			ProtoPlayer.DissolveFriendship ans = b.call(eCommand.DISSOLVE_FRIENDSHIP, ProtoPlayer.DissolveFriendship.newBuilder()
					.addFriendId(a.playerId).build(), ProtoPlayer.DissolveFriendship.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			assertFalse(friends(b).contains(a.playerId));
		}
	}

	@Test
	public void findFriendByIdOrNameAndRefuseAnUnknownOne() throws Exception {
		try (GameClient a = player("frI"); GameClient b = player("frJ")) {
			RecommendedPlayers byName = players(a, eCommand.FIND_FRIEND, ProtoPlayer.FindFriendReq.newBuilder().setName("frJ" + b.userId).build());
			assertEquals(eErrorCode.OK, byName.getErrCode());
			assertEquals(b.playerId, byName.getPlayers(0).getId());
			// A freshly created player is at level 1.
			assertEquals(1, byName.getPlayers(0).getLevel());
			RecommendedPlayers byId = players(a, eCommand.FIND_FRIEND, ProtoPlayer.FindFriendReq.newBuilder().setPlayerId(b.playerId).build());
			assertEquals("frJ" + b.userId, byId.getPlayers(0).getName());
			// An unknown name is answered PLAYER_NOT_FOUND rather than with an empty OK list.
			assertEquals(eErrorCode.PLAYER_NOT_FOUND, players(a, eCommand.FIND_FRIEND,
					ProtoPlayer.FindFriendReq.newBuilder().setName("nobody" + b.userId).build()).getErrCode());
		}
	}

	@Test
	public void blindSeekOffersTheNeighboursInTheArenaRanking() throws Exception {
		try (GameClient a = player("frK"); GameClient b = player("frL")) {
			// Asks for at most five players. The seeker must not be among them, while a, created
			// just before, is expected.
			Set<Long> seen = ids(b, eCommand.BLIND_SEEK, ProtoPlayer.SeekBlindly.newBuilder().setCount(5).build());
			assertTrue(seen.contains(a.playerId));
			assertFalse(seen.contains(b.playerId));
			assertTrue(seen.size() <= 5);
		}
	}

	@Test
	public void peopleAroundAreOfAboutTheSameLevel() throws Exception {
		try (GameClient a = player("frM"); GameClient b = player("frN")) {
			for (GameClient c : new GameClient[] { a, b }) {
				// Both players are set to level 27 through the test command so that they share a
				// level.
				assertEquals(eErrorCode.OK, c.test(eCommand.TEST_SET_LEVEL, 27));
			}
			RecommendedPlayers around = players(a, eCommand.GET_AROUND_PEOPLE, ProtoBasis.CommonAns.getDefaultInstance());
			assertEquals(eErrorCode.OK, around.getErrCode());
			boolean found = false;
			// b must appear in a's list with the level set above. Other players may be listed too.
			for (ProtoPlayer.SimplePlayer p : around.getPlayersList()) {
				if (p.getId() == b.playerId) {
					found = true;
					assertEquals(27, p.getLevel());
				}
			}
			assertTrue(found);
		}
	}

	@Test
	public void friendCommandsRefuseAChannelWithoutPlayer() throws Exception {
		// checkId alone gives a channel with no player created, so friend commands are refused
		// with WARNING_PRIVACY_LEAK whatever the target id.
		try (GameClient anon = new GameClient()) {
			assertEquals(eErrorCode.OK, anon.checkId());
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, makeFriend(anon, ProtoPlayer.MakeFriendReq.newBuilder().addFriendId(1)));
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, players(anon, eCommand.GET_FRIENDS,
					ProtoBasis.CommonAns.getDefaultInstance()).getErrCode());
		}
	}
}
