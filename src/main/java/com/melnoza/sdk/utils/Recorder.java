package com.melnoza.sdk.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import java.io.FileOutputStream;

public class Recorder {
	/**
	 * audio 创建
	 * 
	 */
	//音频录制
	    private int sampleRate = 44100;//录音的采样频率
	    private int channelCount = 2;
	    private int channelConfig = AudioFormat.CHANNEL_IN_STEREO ;//录音的声道
	    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;//量化的精度
	    private int bufferSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig,audioFormat) * 2;//获取音频缓存区的基本大小
	    private boolean isRecording = false;
	    private AudioRecord mRecorder;//音频录制器,它可以从音频输入进行采样
	    byte[] buffer = new byte[bufferSize];

	     private FileOutputStream fos;
	/**
	 * audio 编码相关
	 * 
	 */

	    //音频编码
	    private String audiomime = "audio/mp4a-latm";
	    private MediaCodec mEnc;

	/**
	 * video 创建
	 * 
	 */

	    //视频编码
	    private String mime = "video/avc";
	    private int rate =  256000;
	    private int frameRate = 24;
	    private int frameInterval = 1;

	/**
	 * 初始化 录音机
	 * 
	 */
	    private void initAudioRecording(){
	        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC , sampleRate , channelConfig , audioFormat , bufferSize);

	    }
}
