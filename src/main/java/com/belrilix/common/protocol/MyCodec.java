/*
 * Turns Cocoon messages into length-prefixed frames and back for a Netty 3 pipeline. encode writes
 * a frame to any OutputStream, and Encoder reuses it for outbound messages. Decoder waits until a
 * whole frame is buffered before it builds a new Cocoon.
 */
package com.belrilix.common.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Wire format of a Cocoon, big-endian:
 * int length (of what follows), int cmdType, long cmdId, byte flag, then dat.
 */
public class MyCodec {
	/**
	 * cmdType 4 + cmdId 8 + flag 1 = 13 bytes; the length prefix counts these plus the body, not
	 * itself.
	 */
	private static final int HEAD_LEN = 4 + 8 + 1;
	/**
	 * Lengths above 4 MiB, or below the header size, make Decoder throw.
	 */
	private static final int MAX_FRAME_LEN = 4 * 1024 * 1024;

	public static void encode(Cocoon cocoon, OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		// A null body is sent as empty, so the frame still has length 13.
		byte[] dat = cocoon.dat == null ? new byte[0] : cocoon.dat;
		dos.writeInt(HEAD_LEN + dat.length);
		dos.writeInt(cocoon.cmdType);
		dos.writeLong(cocoon.cmdId);
		dos.writeByte(cocoon.getFlag());
		dos.write(dat);
		dos.flush();
	}

	/** Frames the inbound bytes into Cocoons. */
	public static class Decoder extends FrameDecoder {
		@Override
		protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buf) throws Exception {
			if (buf.readableBytes() < 4) {
				return null;
			}
			// Peeks without moving the reader index, so a partial frame stays buffered for a later
			// call; e.g. len 20 needs 24 readable bytes.
			int len = buf.getInt(buf.readerIndex());
			if (len < HEAD_LEN || len > MAX_FRAME_LEN) {
				throw new TooLongFrameException("bad frame length " + len);
			}
			if (buf.readableBytes() < 4 + len) {
				return null;
			}
			buf.skipBytes(4);
			int cmdType = buf.readInt();
			long cmdId = buf.readLong();
			byte flag = buf.readByte();
			// The body is len minus the header, so len 13 gives an empty array.
			byte[] dat = new byte[len - HEAD_LEN];
			buf.readBytes(dat);
			return new Cocoon(cmdType, cmdId, flag, dat);
		}
	}

	/** Writes outbound Cocoons in the same format. */
	public static class Encoder extends OneToOneEncoder {
		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
			if (!(msg instanceof Cocoon)) {
				// Anything that is not a Cocoon passes on unchanged.
				return msg;
			}
			Cocoon cocoon = (Cocoon) msg;
			// Sized for prefix, header and body, so the buffer need not grow while encode writes.
			ChannelBuffer buf = ChannelBuffers.dynamicBuffer(4 + HEAD_LEN + (cocoon.dat == null ? 0 : cocoon.dat.length));
			MyCodec.encode(cocoon, new ChannelBufferOutputStream(buf));
			return buf;
		}
	}
}
