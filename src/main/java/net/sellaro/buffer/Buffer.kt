package net.sellaro.buffer

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled

/**
 * A wrapper around the Netty [byteBuf], which actions read and write.
 */
class Buffer(val byteBuf: ByteBuf) {

	/**
	 * Create a [Buffer] over a new growable heap [ByteBuf].
	 */
	constructor() : this(Unpooled.buffer())

	/**
	 * Create a [Buffer] with an initial capacity of [size]; it still grows.
	 */
	constructor(size: Int) : this(Unpooled.buffer(size))

	/**
	 * Wrap the [bytes] without copying them; all of them are readable.
	 */
	constructor(bytes: ByteArray) : this(Unpooled.wrappedBuffer(bytes))

	/**
	 * The reader index of the [byteBuf].
	 */
	fun readerIndex(): Int {
		return byteBuf.readerIndex()
	}

	/**
	 * The number of readable bytes in the [byteBuf].
	 */
	fun readableBytes(): Int {
		return byteBuf.readableBytes()
	}

	/**
	 * Copy bytes from [index] into [destination] without moving any index.
	 */
	fun getBytes(index: Int, destination: ByteArray) {
		byteBuf.getBytes(index, destination)
	}

	/**
	 * Release the [byteBuf].
	 */
	fun release(): Boolean {
		return byteBuf.release()
	}

	/**
	 * A new [ByteArray] of the bytes written, from index 0 to the writer index.
	 */
	fun array(): ByteArray {
		return ByteBufUtil.getBytes(byteBuf, 0, byteBuf.writerIndex())
	}
}

/**
 * Create a new empty [Buffer].
 */
fun emptyBuffer(): Buffer {
	return Buffer()
}

/**
 * Create a new [Buffer] using the provided [action].
 */
inline fun buildBuffer(action: (Buffer) -> Unit): Buffer {
	val buffer = Buffer()
	action.invoke(buffer)
	return buffer
}

/**
 * Create a new [Buffer] with the specified [size],
 * then execute the provided [action].
 */
inline fun buildBuffer(size: Int, action: (Buffer) -> Unit): Buffer {
	val buffer = Buffer(size)
	action.invoke(buffer)
	return buffer
}

/**
 * Create a new [Buffer] using the provided [action],
 * then retrieve the raw [ByteArray].
 */
inline fun buildByteArray(action: (Buffer) -> Unit): ByteArray {
	val buffer = Buffer()
	action.invoke(buffer)
	// The bytes are taken after the action has run, so they include everything the action wrote.
	return buffer.array()
}

/**
 * Create a new [Buffer] with the specified [size],
 * then execute the provided [action]
 * before retrieving the raw [ByteArray].
 */
inline fun buildByteArray(size: Int, action: (Buffer) -> Unit): ByteArray {
	val buffer = Buffer(size)
	action.invoke(buffer)
	return buffer.array()
}

/**
 * Execute the specified [action] on a new [Buffer] from the [ByteArray].
 */
fun ByteArray.readBuffer(action: (Buffer) -> Unit) {
	val buffer = Buffer(this)
	action.invoke(buffer)
	// The buffer is released once the action returns, so the action must not keep or return it.
	buffer.release()
}

/**
 * Wrap the calling [ByteBuf] in a new [Buffer] object.
 */
fun ByteBuf.toBuffer(): Buffer {
	return Buffer(this)
}

/**
 * Wrap the calling [ByteBuf] in a new [Buffer] object,
 * then execute the specified [action] on the [Buffer].
 */
inline fun ByteBuf.toBuffer(action: (Buffer) -> Unit): Buffer {
	val buf = Buffer(this)
	action.invoke(buf)
	return buf
}

/**
 * Wrap the calling [ByteArray] in a new [Buffer] object.
 */
fun ByteArray.toBuffer(): Buffer {
	return Buffer(this)
}

/**
 * Wrap the calling [ByteArray] in a new [Buffer] object,
 * then execute the specified [action] on the [Buffer].
 */
inline fun ByteArray.toBuffer(action: (Buffer) -> Unit): Buffer {
	val buf = Buffer(this)
	action.invoke(buf)
	return buf
}

/**
 * Number of bytes needed to encode [input] as a VarInt.
 */
internal fun varInt(input: Int): Int {
	for (i in 1 until 5) {
		// The mask keeps only the bits at position 7*i and above, so zero means the value fits in
		// i groups of 7 bits. For example, 300 has bits above 7 set but none above 14, giving 2.
		if ((input and -(1 shl i * 7)) == 0) {
			return i
		}
	}
	// A value with any of its top four bits set needs 5 bytes. Negative values always land here
	// because their sign bit is set.
	return 5
}
