/*
 * Checks the Buffer helpers built on Netty's ByteBuf: building buffers and byte arrays from a
 * write action, wrapping existing ByteBufs and arrays, releasing after a read block, sizing
 * var-ints, and writing and reading files. Each test makes its own buffer or temp file, so tests
 * share no state and can run in any order.
 */
package net.sellaro.buffer

import io.netty.buffer.Unpooled
import java.io.File
import java.nio.file.NoSuchFileException
import kotlin.test.*

class BufferTest {

	@Test
	fun emptyBufferTakesWrites() {
		val buffer = emptyBuffer()
		assertEquals(0, buffer.readableBytes())
		buffer.byteBuf.writeByte(7)
		assertContentEquals(byteArrayOf(7), buffer.array())
	}

	@Test
	fun buildBufferHoldsWhatTheActionWrote() {
		// writeMedium adds 3 bytes and writeLong adds 8, so a capacity hint of 2 does not cap what
		// is kept.
		assertEquals(3, buildBuffer { it.byteBuf.writeMedium(1) }.readableBytes())
		assertEquals(8, buildBuffer(2) { it.byteBuf.writeLong(1) }.readableBytes())
	}

	@Test
	fun buildByteArrayGivesExactlyTheBytesWritten() {
		// 258 is 1*256+2, so writeInt gives 0,0,1,2; an action that writes nothing gives an empty
		// array even with capacity 16.
		assertContentEquals(byteArrayOf(0, 0, 1, 2), buildByteArray { it.byteBuf.writeInt(258) })
		assertContentEquals(byteArrayOf(), buildByteArray(16) { })
	}

	@Test
	fun readBufferReadsThenReleases() {
		var seen: Buffer? = null
		byteArrayOf(0, 5).readBuffer {
			assertEquals(5, it.byteBuf.readUnsignedShort())
			seen = it
		}
		// A reference count of 0 after the block shows the buffer was released once the action
		// returned.
		assertEquals(0, seen!!.byteBuf.refCnt())
	}

	@Test
	fun byteBufToBufferWrapsTheSameByteBuf() {
		// After writeInt and skipBytes(1), readerIndex is 1 with 3 bytes readable; reading through
		// the wrapper then moves the original to 2.
		val byteBuf = Unpooled.buffer().writeInt(1).skipBytes(1)
		val buffer = byteBuf.toBuffer()
		assertEquals(1, buffer.readerIndex())
		assertEquals(3, buffer.readableBytes())
		byteBuf.toBuffer { it.byteBuf.readByte() }
		assertEquals(2, byteBuf.readerIndex())
	}

	@Test
	fun byteArrayToBufferWrapsWithoutCopy() {
		val bytes = byteArrayOf(1, 2, 3)
		assertEquals(3, bytes.toBuffer().readableBytes())
		bytes.toBuffer {
			// The change to the array is seen by the read, so the wrapper shares the array.
			bytes[0] = 9
			assertEquals(9, it.byteBuf.readByte().toInt())
		}
	}

	@Test
	fun varIntSizesEachBoundary() {
		// Each pair is 2^(7k)-1 and 2^(7k); -1 takes the most bytes, 5.
		val inputs = listOf(0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, 268435456, -1)
		assertEquals(listOf(1, 1, 2, 2, 3, 3, 4, 4, 5, 5), inputs.map(::varInt))
	}

	@Test
	fun writeBufferFilesOnlyTheReadableSegment() {
		val file = File.createTempFile("buffer", null).apply { deleteOnExit() }
		// Reading one byte first leaves 0,1,2 readable; only those reach the file, and readerIndex
		// stays 1.
		val buffer = buildBuffer { it.byteBuf.writeInt(258).readByte() }
		file.writeBuffer(buffer)
		assertContentEquals(byteArrayOf(0, 1, 2), file.readBytes())
		assertEquals(1, buffer.readerIndex())
	}

	@Test
	fun readBufferReadsTheFileAndMissingFileThrows() {
		val file = File.createTempFile("buffer", null).apply { deleteOnExit() }
		file.writeBytes(byteArrayOf(4, 2))
		assertContentEquals(byteArrayOf(4, 2), file.readBuffer().array())
		assertFailsWith<NoSuchFileException> { File(file.path + ".missing").readBytesFast() }
	}
}
