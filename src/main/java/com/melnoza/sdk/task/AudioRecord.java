/*
 * Captures microphone PCM on a background thread and feeds it to a MediaCodec AAC-LC encoder. Each
 * encoded frame is written, behind a seven-byte ADTS header, to voice_test.aac under
 * RecordConfig's audio directory. startRecording opens the recorder, the encoder and the file, and
 * starts the thread only once all three are ready. stopRecording clears the volatile flag and
 * joins that thread. The thread then queues end of stream, drains the encoder and releases
 * everything in its finally block.
 */
package com.melnoza.sdk.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.melnoza.sdk.utils.RecordConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 录制麦克风，编码为 ADTS AAC 写入 RecordConfig.getAudioDirectory() + "voice_test.aac"
 */
public class AudioRecord {
	private static final String TAG = "AudioRecord";
	/**
	 * audio 创建
	 * 
	 */
	//音频录制
	    private int sampleRate = 44100;//录音的采样频率
	    private int channelCount = 2;
	    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO ;//录音的声道
	    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//量化的精度
	    /**
	     * Doubling the platform minimum gives the recorder room to keep filling while the loop
	     * waits on the encoder.
	     */
	    private int bufferSize = android.media.AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat) * 2;//获取音频缓存区的基本大小
	    /**
	     * volatile because stopRecording clears it on the caller's thread while record polls it on
	     * recordThread.
	     */
	    private volatile boolean isRecording = false;
	    private android.media.AudioRecord mRecorder;//音频录制器,它可以从音频输入进行采样
	    /**
	     * Each read takes at most one frame, so this buffer's size only limits a read when it is
	     * smaller than frameBytes.
	     */
	    byte[] buffer = new byte[bufferSize];

	     private FileOutputStream fos;
	/**
	 * audio 编码相关
	 * 
	 */

	    //音频编码
	    private String audiomime = "audio/mp4a-latm";
	    private MediaCodec mEnc;
	    //一个 AAC 帧编码 1024 个采样
	    private int frameBytes = 1024 * channelCount * 2;

	/**
	 * video 创建
	 * 
	 */

	    //视频编码
	    private String mime = "video/avc";
	    private int rate =  256000;
	    private int frameRate = 24;
	    private int frameInterval = 1;

	    private Context context;
	    private Thread recordThread;

	    public AudioRecord(Context context) {
	        this.context = context;
	    }

	/**
	 * 初始化 录音机
	 * 
	 */
	    private void initAudioRecording(){
	        // Stereo 16-bit 44.1 kHz from the microphone; startRecording checks the recording
	        // state afterwards, since a microphone that could not start stays out of
	        // RECORDSTATE_RECORDING.
	        mRecorder = new android.media.AudioRecord(MediaRecorder.AudioSource.MIC , sampleRate , channelConfig , audioFormat , bufferSize);

	    }

	    private void initAudioEncoder() throws IOException {
	        MediaFormat format = MediaFormat.createAudioFormat(audiomime, sampleRate, channelCount);
	        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
	        // One AAC frame of PCM: 1024 samples × 2 channels × 2 bytes = 4096 bytes, the most
	        // record() ever queues at once.
	        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
	        mEnc = MediaCodec.createEncoderByType(audiomime);
	        mEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	        mEnc.start();
	    }

	    //没有录音权限或麦克风启动失败时返回 false，什么也不录
	    public boolean startRecording() {
	        // Without the permission nothing has been opened, so nothing needs releasing.
	        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
	            return false;
	        }
	        try {
	            initAudioRecording();
	            mRecorder.startRecording();
	            if (mRecorder.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
	                release();
	                return false;
	            }
	            // The encoder and output file open only after the microphone is running. Any
	            // failure releases whatever was already created, as release skips fields that are
	            // still null.
	            initAudioEncoder();
	            fos = new FileOutputStream(RecordConfig.getAudioDirectory() + "voice_test.aac");
	        } catch (Exception e) {
	            e.printStackTrace();
	            release();
	            return false;
	        }
	        // Set before the thread starts, so record's loop sees true on its first check.
	        isRecording = true;
	        recordThread = new Thread(new Runnable() {
	            @Override
	            public void run() {
	                record();
	            }
	        });
	        recordThread.start();
	        return true;
	    }

	    //结束录音，返回时文件已写完
	    public void stopRecording() {
	        isRecording = false;
	        try {
	            // Waits for record to queue end of stream, drain and release, so the AAC file is
	            // closed when this returns.
	            recordThread.join();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	    }

	    private void record() {
	        // Counts stereo sample frames queued so far. Timestamps are samples × 1,000,000 /
	        // 44100 µs, so after one 4096-byte read (1024 samples) the next buffer is stamped
	        // 23219 µs.
	        long samples = 0;
	        try {
	            while (isRecording) {
	                // Waits up to 10 ms for an input slot; if none frees up, this round still
	                // drains output so the encoder can free slots.
	                int index = mEnc.dequeueInputBuffer(10000);
	                if (index >= 0) {
	                    ByteBuffer input = mEnc.getInputBuffer(index);
	                    input.clear();
	                    // A negative error code from read becomes zero, so an empty buffer is
	                    // queued instead of failing the loop.
	                    int len = Math.max(0, mRecorder.read(buffer, 0, Math.min(Math.min(frameBytes, buffer.length), input.remaining())));
	                    input.put(buffer, 0, len);
	                    mEnc.queueInputBuffer(index, 0, len, samples * 1000000L / sampleRate, 0);
	                    // Dividing by 4 turns bytes into sample frames, at 2 channels × 2 bytes
	                    // each.
	                    samples += len / (channelCount * 2);
	                }
	                // Zero timeout takes only output already waiting and returns at
	                // INFO_TRY_AGAIN_LATER.
	                drain(0);
	            }
	            // One empty buffer carries END_OF_STREAM at the final timestamp. If no slot frees
	            // within 10 ms it is not sent, and the final drain ends on its own timeout
	            // instead.
	            int index = mEnc.dequeueInputBuffer(10000);
	            if (index >= 0) {
	                mEnc.queueInputBuffer(index, 0, 0, samples * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
	            }
	            // With a 10 ms timeout the drain keeps collecting until the end-of-stream buffer
	            // arrives or the encoder stays quiet that long.
	            drain(10000);
	        } catch (Exception e) {
	            Log.e(TAG, "record failed", e);
	        } finally {
	            // Runs on this thread whether encoding ended normally or threw, so the file is
	            // always closed here.
	            release();
	        }
	    }

	    //把编码好的帧加上 ADTS 头写入文件
	    private void drain(long timeoutUs) throws IOException {
	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        int index;
	        while ((index = mEnc.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
	            // Other negative results, such as format changes, carry no data and the loop
	            // dequeues again.
	            if (index < 0) {
	                continue;
	            }
	            // Codec-config output is the AudioSpecificConfig, not audio; ADTS repeats that
	            // information in every header, so it is not written.
	            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
	                ByteBuffer output = mEnc.getOutputBuffer(index);
	                output.position(info.offset);
	                // The length in the header counts the header too: a 371-byte frame gives
	                // packetLen 378.
	                byte[] packet = new byte[info.size + 7];
	                addADTStoPacket(packet, packet.length);
	                output.get(packet, 7, info.size);
	                fos.write(packet);
	            }
	            // Every dequeued buffer goes back to the codec, whether it was written or not.
	            mEnc.releaseOutputBuffer(index, false);
	            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                break;
	            }
	        }
	    }

	    //ADTS 头：AAC LC，44.1kHz（采样率下标 4），channelCount 个声道
	    private void addADTStoPacket(byte[] packet, int packetLen) {
	        // The header field holds the object type minus one, so AAC LC (2) is stored as 1.
	        int profile = 2;
	        int freqIdx = 4;
	        packet[0] = (byte) 0xFF;
	        // 0xFFF sync word, then MPEG-4, layer 0 and protection absent, so no CRC follows and
	        // the header stays seven bytes.
	        packet[1] = (byte) 0xF1;
	        // With 2 channels: 1 << 6, plus 4 << 2, plus 0 for the top channel bit, gives 0x40 +
	        // 0x10 = 0x50.
	        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (channelCount >> 2));
	        // The 13-bit length is split: top 2 bits here, 8 middle bits in byte 4, low 3 bits in
	        // byte 5. For 378 that gives 0x80, 0x2F and 0x5F.
	        packet[3] = (byte) (((channelCount & 3) << 6) + (packetLen >> 11));
	        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
	        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
	        // Together with the 0x1F above, this sets the buffer-fullness field to all ones, the
	        // variable-bitrate value, and declares one raw data block.
	        packet[6] = (byte) 0xFC;
	    }

	    /**
	     * stop throws IllegalStateException on a codec that never started or already failed; it is
	     * logged so release still happens. Every field is nulled, so a second call does nothing.
	     */
	    private void release() {
	        if (mEnc != null) {
	            try {
	                mEnc.stop();
	            } catch (IllegalStateException e) {
	                e.printStackTrace();
	            }
	            mEnc.release();
	            mEnc = null;
	        }
	        if (mRecorder != null) {
	            mRecorder.release();
	            mRecorder = null;
	        }
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            fos = null;
	        }
	    }
}
