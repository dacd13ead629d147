/*
 * Checks a file name against the allowed video extensions and builds a comma-separated tip string
 * from the same array. With the single entry ".mp4", the tip is ".mp4" with no comma.
 */
package com.melnoza.sdk.uploadfile;

/**
 * 判断是否为允许的视频格式的文件
 *
 */
public class SupportFormat {
	private static final String[] supportFormat = new String[]{".mp4"};

	public static boolean isAllowFormat(String filename){
		for(String format : supportFormat){
			// Trimming and lowercasing first makes " Clip.MP4 " match ".mp4"; a null filename
			// throws NullPointerException here.
			if(filename.trim().toLowerCase().endsWith(format)){
				return true;
			}
		}
		return false;
	}

	public static String getSupportFormatTips(){
		StringBuffer strFormat = new StringBuffer("");
		for(int i=0; i < supportFormat.length; i++){
			strFormat.append(supportFormat[i]);
			if(i != 0 || i != supportFormat.length -1){
				strFormat.append(",");
			}
		}
		return strFormat.toString();
	}
}
