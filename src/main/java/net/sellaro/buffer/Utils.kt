package net.sellaro.buffer

import java.io.File
import java.nio.file.Files

/**
 * Write the readable segment of the [Buffer] to the file.
 */
fun File.writeBuffer(buffer: Buffer) {
	val bytes = ByteArray(buffer.readableBytes())
	// An absolute get from readerIndex copies the readable bytes without advancing the reader
	// index, so the buffer can still be read afterwards.
	buffer.getBytes(buffer.readerIndex(), bytes)
	writeBytes(bytes)
}

/**
 * Read all of the file as bytes using [Files.readAllBytes].
 */
fun File.readBytesFast(): ByteArray {
	// This loads the whole file into memory in one call.
	return Files.readAllBytes(toPath())
}

/**
 * Read the file to a [ByteArray], then read it with a buffer.
 */
fun File.readBuffer(): Buffer {
	return Buffer(readBytesFast())
}
