/*
 * Builds the upload and file-existence endpoint URLs by joining a fixed service path onto either
 * the production host or the test host. Callers choose the getter that matches the environment, as
 * UpFileToServer does with RecordConfig.getServerTest().
 */
package com.melnoza.sdk.uploadfile;

/**
 * 上传地址
 * @ClassName HttpUrl
 *
 */
public class HttpUrl {
	//正式环境
	public static final String API_HOST = "https://"+"vod.upload.example";
	//测试环境
	private static final String API_TEST="https://"+"vod.test.upload.example";
	
	//上传接口：正式环境
	public static String getUploadUrl(){
		// UPLOAD_URL is declared further down, but as a static final String set from a literal it
		// is a compile-time constant, so its use here is inlined and not affected by declaration
		// order.
		return API_HOST.concat(UPLOAD_URL);
	}
	//上传接口：测试环境
	public static String getTestUploadUrl(){
		return API_TEST.concat(UPLOAD_URL);
	}
	
	
	//上传接口路径
	private static final String UPLOAD_URL = "/service/upload/sdk_upload_file";

	//判断文件是否存在
	private static final String JUDGE_UPLOAD_ORNOT = "/service/upload/determine_video_exist";
	
	//判断文件是否存在:正式环境
	public static String getJudgeUploadOrnotUrl(){return API_HOST.concat(JUDGE_UPLOAD_ORNOT);}
	
	//判断文件是否存在:测试环境
	public static String getTestJudgeUploadOrnotUrl(){return API_TEST.concat(JUDGE_UPLOAD_ORNOT);}
}
