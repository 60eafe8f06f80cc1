package com.belrilix.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;

public class MyCodecTest {

	private static byte[] encode(Cocoon... cocoons) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Cocoon c : cocoons) {
			MyCodec.encode(c, out);
		}
		return out.toByteArray();
	}

	@Test
	public void decoderReadsBackWhatEncodeWrote() throws IOException {
		byte[] wire = encode(new Cocoon(2010, 1234567890123L, (byte) 1, new byte[] { 1, 2, 3 }),
				new Cocoon(808, 0L, (byte) 0, new byte[0]));
		DecoderEmbedder<Cocoon> decoder = new DecoderEmbedder<Cocoon>(new MyCodec.Decoder());
		// Split mid-frame: the decoder must wait for the rest.
		decoder.offer(ChannelBuffers.wrappedBuffer(wire, 0, 7));
		assertNull(decoder.poll());
		decoder.offer(ChannelBuffers.wrappedBuffer(wire, 7, wire.length - 7));

		Cocoon first = decoder.poll();
		assertEquals(2010, first.cmdType);
		assertEquals(1234567890123L, first.cmdId);
		assertTrue(first.hasFlag((byte) 1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.dat);

		Cocoon second = decoder.poll();
		assertEquals(808, second.cmdType);
		assertEquals(0, second.getFlag());
		assertEquals(0, second.dat.length);
		assertNull(decoder.poll());
	}
}
