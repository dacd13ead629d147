/*
 * Uploads a file described by a serialized FileInfo in chunks, on a new thread for each start
 * command. START_UPLOAD sends chunks from 0, and START_REUPLOAD sends them from failedStart. For
 * each chunk a fresh ChunkInfo carries the file's metadata plus the chunk index and count to
 * UpFileToServer, with a flag set on the final chunk. The first chunk that returns "failed" is
 * kept in failedStart and isMarked, which every upload thread of this instance shares.
 */
package com.melnoza.sdk.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melnoza.sdk.uploadfile.ChunkInfo;
import com.melnoza.sdk.uploadfile.FileInfo;
import com.melnoza.sdk.uploadfile.UpFileToServer;
import com.melnoza.sdk.utils.MelnoZa;

public class UploadService extends Service {

	private static final String TAG = "UploadService";
	private static String START_UPLOAD = "START_UPLOAD";
	private static String START_REUPLOAD = "START_REUPLOAD";

	@Override
	public IBinder onBind(Intent intent) {

		// Binding is not supported; work arrives only through start intents.
		return null;
	}

	/**
	 * The index a reupload resumes from; it stays 0 until some chunk fails, and no code resets it
	 * after a full success.
	 */
	public int failedStart = 0;
	public boolean isMarked = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onstart");
		try {
			// A null intent throws here and is caught below, so nothing starts.
			if (START_UPLOAD.equals(intent.getAction())) {
				FileInfo fileInfo = (FileInfo) intent
						.getSerializableExtra("fileInfo");
				UpChunksThread thread = new UpChunksThread(fileInfo);
				thread.start();
			}
			if (START_REUPLOAD.equals(intent.getAction())) {
				FileInfo fileInfo = (FileInfo) intent
						.getSerializableExtra("fileInfo");
				ReUpChunksThread thread = new ReUpChunksThread(fileInfo);
				thread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The default implementation returns START_STICKY for current target SDKs.
		return super.onStartCommand(intent, flags, startId);
	}

	public class ReUpChunksThread extends Thread {
		private FileInfo fileInfo;

		public ReUpChunksThread(FileInfo fileInfo) {
			this.fileInfo = fileInfo;
		}

		@Override
		public void run() {
			Log.d(TAG, "run");
			long fileLength = fileInfo.getFileLength();
			boolean lastChunk = false;
			// Clearing the mark lets this reupload record where its own first failure lies.
			isMarked = false;
			// Ceiling division into CHUNK_SIZE (819,200-byte) chunks. For example, 2,000,000 bytes
			// gives 2 full chunks plus one partial, 3 in all; an empty file gives 0 and nothing is sent.
			int chunks = (int) (fileLength / MelnoZa.CHUNK_SIZE + (fileLength
					% MelnoZa.CHUNK_SIZE > 0 ? 1 : 0));
			// Resumes at the first recorded failure and resends every chunk after it too; with
			// failedStart 2 and 3 chunks, only chunk 2 is sent.
			for (int chunk_num = failedStart; chunk_num < chunks; chunk_num++) {

				Log.i(TAG, "upchunk" + chunk_num + "  START");
				ChunkInfo chunkInfo = new ChunkInfo();
				chunkInfo.setGguid(fileInfo.getGguid());
				chunkInfo.setTag_id(fileInfo.getTag_id());
				chunkInfo.setMd5(fileInfo.getMd5());
				chunkInfo.setUploader_gname(fileInfo.getUploader_gname());
				chunkInfo.setUploader_gid(fileInfo.getUploader_gid());
				chunkInfo.setFileName(fileInfo.getFileName());
				chunkInfo.setFilePath(fileInfo.getFilePath());
				chunkInfo.setChunk(chunk_num);
				chunkInfo.setChunks(chunks);
				// Set only on the final index, so the upload call learns which chunk ends the
				// file.
				if (chunk_num == chunks - 1) {
					lastChunk = true;
				}
				UpFileToServer up = new UpFileToServer(UploadService.this);
				String result = up.upToServer(chunkInfo, lastChunk);
				// Only this run's first failure is recorded, because isMarked was cleared at the
				// start of run.
				if (!isMarked && result.equals("failed")) {
					failedStart = chunk_num;
					isMarked = true;
				}
				System.err.print(result);
			}
		}
	}

	public class UpChunksThread extends Thread {
		private FileInfo fileInfo;

		public UpChunksThread(FileInfo fileInfo) {
			this.fileInfo = fileInfo;
		}

		@Override
		public void run() {
			Log.d(TAG, "run");
			long fileLength = fileInfo.getFileLength();
			int chunks = (int) (fileLength / MelnoZa.CHUNK_SIZE + (fileLength
					% MelnoZa.CHUNK_SIZE > 0 ? 1 : 0));
			boolean lastChunk = false;
			// isMarked is not cleared here, so if an earlier failure is still marked, failures in
			// this run leave failedStart as it was.
			for (int chunk_num = 0; chunk_num < chunks; chunk_num++) {

				Log.i(TAG, "upchunk" + chunk_num + "  START");
				ChunkInfo chunkInfo = new ChunkInfo();
				chunkInfo.setGguid(fileInfo.getGguid());
				chunkInfo.setTag_id(fileInfo.getTag_id());
				chunkInfo.setMd5(fileInfo.getMd5());
				chunkInfo.setUploader_gname(fileInfo.getUploader_gname());
				chunkInfo.setUploader_gid(fileInfo.getUploader_gid());
				chunkInfo.setFileName(fileInfo.getFileName());
				chunkInfo.setFilePath(fileInfo.getFilePath());
				chunkInfo.setChunk(chunk_num);
				chunkInfo.setChunks(chunks);
				if (chunk_num == chunks - 1) {
					lastChunk = true;
				}
				UpFileToServer up = new UpFileToServer(UploadService.this);
				String result = up.upToServer(chunkInfo, lastChunk);
				if (!isMarked) {
					if (result.equals("failed")) {
						failedStart = chunk_num;
						isMarked = true;
					}
				}

				// Each result is printed to stderr without a separator, so consecutive results run
				// together.
				System.err.print(result);
			}
		}
	}

}
