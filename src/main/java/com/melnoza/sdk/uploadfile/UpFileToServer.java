/*
 * Sends one chunk of a file to the upload endpoint as a multipart POST and reports progress and
 * outcome through broadcasts on the stored Context. upToServer picks the production or test URL,
 * fills the shared params map from the ChunkInfo and then calls uploadFile. uploadFile reads
 * actionUrl, chunkInfo and params, so it depends on upToServer having set them first. While bytes
 * are written, a listener broadcasts "ACTION_UPDATE". After the response, the last chunk's JSON
 * decides between "ACTION_FINISH" and "ACTION_ERROR". The returned string is the response body, or
 * "failed".
 */
package com.melnoza.sdk.uploadfile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnoza.sdk.utils.RecordConfig;
import com.melnoza.sdk.utils.MelnoZa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UpFileToServer {
	private Context context;
	private ChunkInfo chunkInfo;
	private String actionUrl;
	private long chunkSize = MelnoZa.CHUNK_SIZE;
	/**
	 * Reused across calls: each upToServer call overwrites the same keys, so no value from an
	 * earlier chunk survives. Entries whose value is null are skipped when the form is built.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	public UpFileToServer(Context context) {
		this.context = context;
	}

	/**
	 * lastChunk only decides whether the response body is parsed and a final broadcast sent;
	 * earlier chunks just return the raw body.
	 */
	public String upToServer(ChunkInfo chunkInfo, boolean lastChunk){
		// 判断服务器环境是否为测试环境
		boolean isTest = RecordConfig.getServerTest();
		if (isTest) {
			actionUrl = HttpUrl.getTestUploadUrl();
		} else {
			actionUrl = HttpUrl.getUploadUrl();
		}
		this.chunkInfo = chunkInfo;
		// These three fields carry the same fixed values on every chunk; only the entries after
		// them vary with the ChunkInfo.
		params.put("file_id", "file");
		params.put("keepFileName", "false");
		params.put("id", "id");
		params.put("guid",chunkInfo.getGguid());
		params.put("tag_id",String.valueOf(chunkInfo.getTag_id()));
		params.put("file_name", chunkInfo.getFileName());
		params.put("chunks", String.valueOf(chunkInfo.getChunks()));
		params.put("chunk", String.valueOf(chunkInfo.getChunk()));
		params.put("uploader_gname", chunkInfo.getUploader_gname());
		params.put("uploader_gid",chunkInfo.getUploader_gid());
		params.put("md5", chunkInfo.getMd5());
		
		String result = uploadFile(lastChunk);
	    Log.i("UpFileToServer", "result "+result);
		return result;
	}
	
    public String uploadFile(final  boolean lastChunk) { 
    	String retMsg = "failed";
    	CustomMultipartEntity mpEntity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
				// Listener state: the chunk index being tracked, the fraction of chunkSize per
				// notification step, and which multiple of that step fires next.
				int curChunk = chunkInfo.getChunk();
				double curPercent = MelnoZa.NOTIFY_UPDATE_RATE;
				int curFactor = 1;
				@Override
				public void transferred(long num) {
					// If chunkInfo reports a different chunk index mid-transfer, threshold
					// counting restarts from the first step.
					if (chunkInfo.getChunk() != curChunk) {
						curChunk = chunkInfo.getChunk();
						curFactor = 1;
					}
					// A broadcast fires each time num passes the next multiple of chunkSize *
					// NOTIFY_UPDATE_RATE. For example, if that product were 100, broadcasts fire
					// at num >= 100 (curFactor becomes 2), then at 200, then at 300, and so on.
					// Each threshold fires at most once.
					if (num >= chunkSize * curFactor * curPercent) {
						curFactor++;
						curChunk = chunkInfo.getChunk();
						Intent progressIntent = new Intent();
						// A separate ChunkInfo carries only the chunk count, the chunk index and
						// the bytes sent so far; the byte count is cast to int.
						ChunkInfo chunkIntent = new ChunkInfo();
						chunkIntent.setChunks(chunkInfo.getChunks());
						chunkIntent.setChunk(chunkInfo.getChunk());
						chunkIntent.setProgress((int) num);
						progressIntent.putExtra("chunkIntent", chunkIntent);
						progressIntent.setAction("ACTION_UPDATE");
						context.sendBroadcast(progressIntent);
					}
				}
			});  
    	for (Map.Entry<String, String> entry : params.entrySet()) {// 构造文本类型参数的实体数据  
    		StringBody par = null;
			try {
				if(entry.getValue()==null){
    				continue;
    			}
				// Values are URL-encoded as UTF-8 before being wrapped, so the server receives
				// encoded text, e.g. a space arrives as "+".
				par = new StringBody(URLEncoder.encode(entry.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    		mpEntity.addPart(entry.getKey(), par);
    	}  
    	CustomFileBody customFileBody = new CustomFileBody(chunkInfo);
    	mpEntity.addPart("file", customFileBody);
     	// The length is taken after the file part is added, so the "max" value sent with the
     	// "upfile" broadcast covers both the form fields and the chunk data.
     	long length = mpEntity.getContentLength(); 
		Intent intent = new Intent();
		intent.putExtra("max", (int)length);
		intent.setAction("upfile");
		Log.i("UpFileToServer","chunck length:"+length / 1024 +"k");  
		//向进度条界面传递参数 
        context.sendBroadcast(intent);
        HttpPost post = new HttpPost(actionUrl); 
        post.setEntity(mpEntity);
        DefaultHttpClient dhc = new DefaultHttpClient(); 
        HttpResponse response;  
        HttpContext httpContext = new BasicHttpContext(); 
        try { 
              // Only the connection timeout (10000 ms) is set on this client.
              dhc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
              response = dhc.execute(post, httpContext); 
              int res = response.getStatusLine().getStatusCode();
              Log.i("视频上传返回码", res+",");  
              // Only status 200 counts as success. Any other status broadcasts "ACTION_ERROR" with
              // the code appended and returns "failed".
              switch (res) {
					case 200:
						StringBuilder builder = new StringBuilder();  
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));  
						for (String s = bufferedReader.readLine(); s != null; s = bufferedReader.readLine()) {  
							builder.append(s);  
						}  
						retMsg = builder.toString();  
						if(lastChunk){
							JSONObject jsonObj = null;
							try {
								jsonObj = new JSONObject(retMsg);
							    String code = jsonObj.optString("code");
							    String msg = jsonObj.optString("msg");
							    String data = jsonObj.optString("data");
							    // Success requires the "code" field to be the string "1". The
							    // "data" field is read back as text and parsed again to get
							    // video_url, so it may arrive either as a nested object or as a
							    // JSON string.
							    if(code.equals("1")){
									JSONObject obj = new JSONObject(data);
									String url = obj.optString("video_url");
									sendBroadCast("ACTION_FINISH",msg,url);
									Log.i("MelnoZa","sdk upload success");
							    }else{
							    	Log.i("MelnoZa","sdk upload failed");
									sendBroadCast("ACTION_ERROR",msg,"");
							    }
							} catch (JSONException e) {
								e.printStackTrace();
								Log.i("MelnoZa","sdk upload failed");
								sendBroadCast("ACTION_ERROR","上传失败","");
								retMsg = "failed";
							}
						}
						break;
					default:
						Log.i("MelnoZa","sdk upload failed");
						sendBroadCast("ACTION_ERROR","上传失败code"+res,"");
						retMsg = "failed";
						break;	
              }
        } catch (ClientProtocolException e) {  
              e.printStackTrace();
        }catch(UnknownHostException e){
        	e.printStackTrace();
			sendBroadCast("ACTION_ERROR","网络出错","");
        } catch (IOException e) {  
              e.printStackTrace();
        } finally {
              // A new client is created on every call, so shutting its connection manager here
              // releases its connections on every path, including errors.
              dhc.getConnectionManager().shutdown();
        }
        return retMsg; 
    }

	/**
	 * Every outcome broadcast carries both "msg" and "url" extras; url is empty on errors.
	 */
	private void sendBroadCast(String action, String msg, String url){
		Intent intent = new Intent();
		intent.putExtra("msg",msg);
		intent.putExtra("url",url);
		intent.setAction(action);
		context.sendBroadcast(intent);

	}
}
