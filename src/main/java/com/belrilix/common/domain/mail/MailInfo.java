/*
 * A plain mutable holder for one mail: its id, type, sender id, send time, the protobuf NetMail
 * message it carries and a status int, each stored by its setter exactly as passed.
 */
package com.belrilix.common.domain.mail;

import com.belrilix.common.protocol.ProtoPlayer;

import java.util.Date;

/**
 * A mail (a Mailbox row): the message sent and its state in a player's mailbox (1 = read).
 */
public class MailInfo {
	private long id;
	private int mailType;
	private long senderId;
	private Date sendTime;
	/**
	 * The protobuf message itself, held by reference.
	 */
	private ProtoPlayer.NetMail original;
	private int status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getMailType() {
		return mailType;
	}

	public void setMailType(int mailType) {
		this.mailType = mailType;
	}

	public long getSenderId() {
		return senderId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public Date getSendTime() {
		return sendTime;
	}

	/**
	 * Keeps the caller's Date object, not a copy, so changing that Date afterwards also changes
	 * this mail's send time.
	 */
	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public ProtoPlayer.NetMail getOriginal() {
		return original;
	}

	public void setOriginal(ProtoPlayer.NetMail original) {
		this.original = original;
	}

	/**
	 * Fields never set read as 0 or null, so an unset status is 0.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
