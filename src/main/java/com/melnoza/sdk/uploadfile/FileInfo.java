/*
 * Serializable description of one upload: the file's path and name, a client-side id, its MD5 and
 * length, and the tag and uploader values sent with it. ChunkInfo extends it with a piece's
 * position.
 */
package com.melnoza.sdk.uploadfile;

import java.io.Serializable;

/**
 * 上传文件信息
 */
public class FileInfo implements Serializable {
	private String filePath;
	private String fileName;
	private String gguid; //客户端文件ID
	private String md5;
	private int tag_id;
	private String uploader_gname;
	private String uploader_gid;
	/**
	 * A long, so files past 2 GB still fit.
	 */
	private long fileLength;
	private boolean isChunk;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getGguid() {
		return gguid;
	}

	public void setGguid(String gguid) {
		this.gguid = gguid;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getTag_id() {
		return tag_id;
	}

	public void setTag_id(int tag_id) {
		this.tag_id = tag_id;
	}

	public String getUploader_gname() {
		return uploader_gname;
	}

	public void setUploader_gname(String uploader_gname) {
		this.uploader_gname = uploader_gname;
	}

	public String getUploader_gid() {
		return uploader_gid;
	}

	public void setUploader_gid(String uploader_gid) {
		this.uploader_gid = uploader_gid;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setIsChunk(boolean isChunk) {
		this.isChunk = isChunk;
	}
}
