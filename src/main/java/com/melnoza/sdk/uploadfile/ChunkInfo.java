/*
 * Adds the position of one piece to the upload description: its index, the total piece count and
 * how many of its bytes have been sent. CustomFileBody uses the index to find where the piece
 * starts.
 */
package com.melnoza.sdk.uploadfile;

/**
 * 分片信息：第 chunk 片（共 chunks 片），progress 为本片已发送的字节数
 */
public class ChunkInfo extends FileInfo {
	private int chunk;
	private int chunks;
	private int progress;

	public int getChunk() {
		return chunk;
	}

	public void setChunk(int chunk) {
		this.chunk = chunk;
	}

	public int getChunks() {
		return chunks;
	}

	public void setChunks(int chunks) {
		this.chunks = chunks;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
