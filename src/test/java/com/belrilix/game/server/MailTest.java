/*
 * Tests mail through a running server and also reads the game database directly to see the read
 * state the server writes there. Helpers list a player's mailbox, which drops mails once read,
 * mark one mail as read, total knapsack items per config number, and poll a MailRecipient row for
 * a status. A new player already holds a welcome system mail, which both the welcome and the
 * sending tests account for.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.amount;
import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoPlayer;
import com.belrilix.common.protocol.ProtoPlayer.eResType;
import com.belrilix.game.config.GameServerConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Mail: send (push 803 to the recipient), list, mark as read (system mail pays its attachments). */
public class MailTest extends ServerTestBase {
	static List<ProtoPlayer.NetMail> mails(GameClient c) throws Exception {
		// Fails the test unless the list answer is OK.
		ProtoPlayer.GetMailListAns ans = c.call(eCommand.GET_MAIL_LIST, ProtoBasis.CommonAns.getDefaultInstance(),
				ProtoPlayer.GetMailListAns.parser());
		assertEquals(eErrorCode.OK, ans.getErrCode());
		return ans.getMailListList();
	}

	static eErrorCode markAsRead(GameClient c, long id) throws Exception {
		return c.call(eCommand.MARK_AS_READ, ProtoPlayer.MarkAsReadReq.newBuilder().addIds(id).build(),
				ProtoBasis.CommonAns.parser()).getErrCode();
	}

	static Map<Integer, Integer> items(GameClient c) throws Exception {
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		// Adds up every stack of the same config number into one total.
		for (ProtoPlayer.NetItem i : c.knapsack()) {
			Integer n = m.get(i.getCfgNo());
			m.put(i.getCfgNo(), (n == null ? 0 : n) + i.getAmount());
		}
		return m;
	}

	/** The recipient row's status in the database, waiting for the writer thread; null when there is none. */
	static Integer recipientStatus(long mailId, long playerId, int expected) throws Exception {
		// Connects with the game database settings from GameServerConfig.
		GameServerConfig cfg = GameServerConfig.getInst();
		Integer status = null;
		try (Connection conn = DriverManager.getConnection(cfg.getGameDbUrl(), cfg.getGameDbUser(), cfg.getGameDbPwd());
				PreparedStatement st = conn.prepareStatement("SELECT status FROM MailRecipient WHERE mailId=? AND playerId=?")) {
			st.setLong(1, mailId);
			st.setLong(2, playerId);
			// Polls up to 50 times with 100 ms sleeps, about five seconds, stopping once the
			// status equals expected; the null check comes first so the unboxing comparison never
			// sees null. The last value seen is returned even if it never matched, so the caller's
			// assertion reports it.
			for (int i = 0; i < 50 && (status == null || status != expected); i++) {
				try (ResultSet rs = st.executeQuery()) {
					status = rs.next() ? rs.getInt(1) : null;
				}
				Thread.sleep(100);
			}
		}
		return status;
	}

	@Test
	public void welcomeMailPaysItsAttachmentsWhenRead() throws Exception {
		try (GameClient a = player("mailW")) {
			List<ProtoPlayer.NetMail> list = mails(a);
			// A new player's only mail is the welcome mail.
			assertEquals(1, list.size());
			ProtoPlayer.NetMail welcome = list.get(0);
			assertEquals(ProtoPlayer.eMailType.MT_SYSTEM_EVENT, welcome.getMailType());
			ProtoPlayer.Creature before = a.res();
			Map<Integer, Integer> itemsBefore = items(a);

			assertEquals(eErrorCode.OK, markAsRead(a, welcome.getId()));

			ProtoPlayer.Creature after = a.res();
			// Reading the welcome mail pays 999 gold and 100 diamonds.
			assertEquals(amount(before, eResType.RT_VIRTUAL_COIN) + 999, amount(after, eResType.RT_VIRTUAL_COIN));
			assertEquals(amount(before, eResType.RT_REAL_COIN) + 100, amount(after, eResType.RT_REAL_COIN));
			Map<Integer, Integer> got = items(a);
			// One more item 10001 than before, counting zero when none was held.
			assertEquals(1, got.get(10001) - (itemsBefore.containsKey(10001) ? itemsBefore.get(10001) : 0));
			for (int k = 1; k <= 5; k++) {
				int cfgNo = 19000 + k;
				int had = itemsBefore.containsKey(cfgNo) ? itemsBefore.get(cfgNo) : 0;
				// Item 19000+k grows by 3+k: 19001 by 4 up to 19005 by 8.
				assertEquals("item " + cfgNo, Integer.valueOf(had + 3 + k), got.get(cfgNo));
			}
			// A read mail leaves the list.
			assertTrue(mails(a).isEmpty());
			// Status 1 in MailRecipient marks the mail as read.
			assertEquals(Integer.valueOf(1), recipientStatus(welcome.getId(), a.playerId, 1));
			// a mail read again pays nothing
			assertEquals(eErrorCode.OK, markAsRead(a, welcome.getId()));
			assertEquals(amount(after, eResType.RT_VIRTUAL_COIN), a.amount(eResType.RT_VIRTUAL_COIN));
			assertEquals(got, items(a));
		}
	}

	@Test
	public void sentMailReachesTheRecipientWhoCanReadIt() throws Exception {
		try (GameClient a = player("mailA"); GameClient b = player("mailB"); GameClient c = player("mailC")) {
			ProtoPlayer.NetMail mail = ProtoPlayer.NetMail.newBuilder().setSubject("hi" + b.userId).setContent("see you")
					.addTo("mailB" + b.userId).addTo("nobody" + b.userId).addTo("mailC" + c.userId)
					.addArgs(ProtoBasis.MyVariant.newBuilder().setName("gold").setValType("i4").setValI4(500)).build();
			assertEquals(eErrorCode.OK, a.call(eCommand.SEND_MAIL, mail, ProtoBasis.CommonAns.parser()).getErrCode());

			Cocoon push;
			ProtoPlayer.NetMail pushed;
			do { // the welcome mail's push came first
				// Each call takes the next collected mail push; the loop skips pushes until the
				// one with this subject.
				push = b.push(eCommand.PUSH_YOU_HAVE_NEW_MAIL.getNumber());
				assertNotNull(push);
				pushed = ProtoPlayer.NetMail.parseFrom(push.dat);
			} while (!pushed.getSubject().equals("hi" + b.userId));
			assertEquals("see you", pushed.getContent());

			ProtoPlayer.NetMail got = null;
			for (ProtoPlayer.NetMail m : mails(b)) {
				if (m.getSubject().equals("hi" + b.userId)) {
					got = m;
				}
			}
			assertNotNull(got);
			assertEquals("see you", got.getContent());
			assertTrue(got.getId() > 0);
			// Status 0 marks b's copy as unread.
			assertEquals(Integer.valueOf(0), recipientStatus(got.getId(), b.playerId, 0));
			assertEquals(1, mails(a).size()); // the sender's box holds only its welcome mail

			// a player's mail is a message: reading it pays no attachment
			int gold = b.amount(eResType.RT_VIRTUAL_COIN);
			assertEquals(eErrorCode.OK, markAsRead(b, got.getId()));
			assertEquals(gold, b.amount(eResType.RT_VIRTUAL_COIN));
			for (ProtoPlayer.NetMail m : mails(b)) {
				assertFalse(m.getSubject().equals("hi" + b.userId));
			}
			assertEquals(Integer.valueOf(1), recipientStatus(got.getId(), b.playerId, 1));

			// b's read leaves c's copy of the same mail unread, until c reads it
			assertEquals(2, mails(c).size());
			// c holds its welcome mail and this one; after reading, only the welcome mail is left.
			assertEquals(eErrorCode.OK, markAsRead(c, got.getId()));
			assertEquals(1, mails(c).size());
		}
	}

	@Test
	public void mailCommandsRefuseAChannelWithoutPlayer() throws Exception {
		try (GameClient anon = new GameClient()) {
			// The check succeeds, but no player is created or joined on this channel.
			assertEquals(eErrorCode.OK, anon.checkId());
			// Each mail command answers WARNING_PRIVACY_LEAK while the channel has no player.
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, anon.call(eCommand.SEND_MAIL,
					ProtoPlayer.NetMail.newBuilder().addTo("x").build(), ProtoBasis.CommonAns.parser()).getErrCode());
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, anon.call(eCommand.GET_MAIL_LIST, ProtoBasis.CommonAns.getDefaultInstance(),
					ProtoPlayer.GetMailListAns.parser()).getErrCode());
			assertEquals(eErrorCode.WARNING_PRIVACY_LEAK, markAsRead(anon, 1));
		}
	}
}
