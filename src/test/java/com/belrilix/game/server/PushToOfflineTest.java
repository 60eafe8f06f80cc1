/*
 * Checks that accepting legion applicants still succeeds when one of them has disconnected. A
 * chief creates a legion; one applicant applies and then closes its client, and a second applies
 * and stays connected. The chief accepts both in a single AUDIT_MEMBER. The connected applicant
 * must receive PUSH_AUDIT_RESULT, and GET_LEGION must then list all three players.
 */
package com.belrilix.game.server;

import static com.belrilix.game.server.GameClient.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrilix.common.protocol.Cocoon;
import com.belrilix.common.protocol.ProtoBasis;
import com.belrilix.common.protocol.ProtoBasis.eCommand;
import com.belrilix.common.protocol.ProtoBasis.eErrorCode;
import com.belrilix.common.protocol.ProtoLegion;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** A push to a player who has gone offline is skipped; the action that causes it still completes. */
public class PushToOfflineTest extends ServerTestBase {
	/**
	 * Returns the whole answer so each caller asserts the code itself.
	 */
	private static ProtoBasis.CommonAns apply(GameClient c, long legionId) throws Exception {
		return c.call(eCommand.APPLY_JOIN_LEGION, ProtoLegion.ApplyJoinLegionReq.newBuilder().setLegionId(legionId).build(),
				ProtoBasis.CommonAns.parser());
	}

	@Test
	public void auditAcceptsAnOfflineApplicantAndPushesOnlyToTheOnlineOne() throws Exception {
		try (GameClient chief = player("lc"); GameClient online = player("lo")) {
			ProtoLegion.CreateLegionAns created = chief.call(eCommand.CREATE_LEGION, ProtoLegion.CreateLegionReq.newBuilder()
					.setName("L" + chief.userId).setPoster("hi").build(), ProtoLegion.CreateLegionAns.parser());
			assertEquals(eErrorCode.OK, created.getErrCode());
			long legionId = created.getLegion().getId();
			long offlineId;
			// The inner try closes this client right after it applies, so the player is offline
			// before the chief audits.
			try (GameClient offline = player("lf")) {
				offlineId = offline.playerId;
				assertEquals(eErrorCode.OK, apply(offline, legionId).getErrCode());
			}
			assertEquals(eErrorCode.OK, apply(online, legionId).getErrCode());
			Thread.sleep(1000); // the server drops the closed channel

			ProtoLegion.AuditMember ans = chief.call(eCommand.AUDIT_MEMBER, ProtoLegion.AuditMember.newBuilder()
					.addAcceptees(offlineId).addAcceptees(online.playerId).build(), ProtoLegion.AuditMember.parser());
			assertEquals(eErrorCode.OK, ans.getErrCode());
			// Compared as sets, so the order of the accepted ids does not matter.
			assertEquals(new HashSet<>(Arrays.asList(offlineId, online.playerId)), new HashSet<>(ans.getAccepteesList()));

			// The push is looked up by its command number; the asserts below show it carries
			// LR_AGREE and this legion's id.
			Cocoon push = online.push(eCommand.PUSH_AUDIT_RESULT.getNumber());
			assertNotNull(push);
			ProtoLegion.PushAuditResult result = ProtoLegion.PushAuditResult.parseFrom(push.dat);
			assertEquals(ProtoLegion.eLegionRelation.LR_AGREE, result.getAuditResult());
			assertEquals(legionId, result.getLegionId());

			HashSet<Long> members = new HashSet<>();
			for (ProtoLegion.NetLegion.Member m : chief.call(eCommand.GET_LEGION, ProtoBasis.CommonAns.getDefaultInstance(),
					ProtoLegion.CreateLegionAns.parser()).getLegion().getMembersList()) {
				members.add(m.getPlayerId());
			}
			// The offline player is a member too, so the skipped push did not undo the acceptance.
			assertEquals(new HashSet<>(Arrays.asList(chief.playerId, offlineId, online.playerId)), members);
		}
	}
}
