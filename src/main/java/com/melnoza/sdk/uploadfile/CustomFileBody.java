/*
 * Streams one piece of a file into a multipart request as binary application/octet-stream content,
 * named after ChunkInfo's file name. Start and length come from the chunk index and the static
 * chunkLength each time they are needed. Only writeTo reads the file.
 */
package com.melnoza.sdk.uploadfile;

import com.melnoza.sdk.utils.MelnoZa;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * 文件的一个分片：从 chunk * chunkLength 起的 chunkLength 个字节，最后一片可以更少
 */
public class CustomFileBody extends AbstractContentBody {
	/**
	 * Static and shared by every body, so changing it moves piece boundaries for all uploads at
	 * once.
	 */
	public static long chunkLength = MelnoZa.CHUNK_SIZE;
	private final ChunkInfo chunkInfo;
	private final File file;

	public CustomFileBody(ChunkInfo chunkInfo) {
		super("application/octet-stream");
		this.chunkInfo = chunkInfo;
		this.file = new File(chunkInfo.getFilePath());
	}

	private long offset() {
		// The int index is widened to long before multiplying, so large offsets do not overflow.
		return chunkInfo.getChunk() * chunkLength;
	}

	@Override
	public String getFilename() {
		return chunkInfo.getFileName();
	}

	@Override
	public long getContentLength() {
		// For a 2,500,000-byte file and a chunk length of 1,000,000, piece 2 starts at 2,000,000
		// and holds 500,000 bytes. An index past the end gives 0, not a negative length.
		return Math.max(0, Math.min(chunkLength, file.length() - offset()));
	}

	@Override
	public String getCharset() {
		return null;
	}

	@Override
	public String getTransferEncoding() {
		return MIME.ENC_BINARY;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(offset());
			byte[] buffer = new byte[8192];
			long left = getContentLength();
			while (left > 0) {
				// Never reads past the piece's length; a file shorter than expected ends the loop
				// at -1.
				int len = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (len == -1) {
					break;
				}
				out.write(buffer, 0, len);
				left -= len;
			}
			out.flush();
		}
	}
}
