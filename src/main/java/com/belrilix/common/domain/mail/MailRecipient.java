/*
 * A plain mutable holder that links one mail id to one receiving player id, with that player's own
 * status for the mail and a forwarder id.
 */
package com.belrilix.common.domain.mail;

/**
 * One recipient of a mail (a MailRecipient row); status 1 = read.
 */
public class MailRecipient {
	private long mailId;
	private long playerId;
	private int status;
	/**
	 * Like every field here, it reads as 0 until it is set.
	 */
	private long forwarderId;

	public long getMailId() {
		return mailId;
	}

	public void setMailId(long mailId) {
		this.mailId = mailId;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getForwarderId() {
		return forwarderId;
	}

	public void setForwarderId(long forwarderId) {
		this.forwarderId = forwarderId;
	}
}
