/*
 * Wires the SDK singleton into an activity. onCreate passes the activity and its class to init and
 * installs a callback that prints each event and keeps the chosen path and final URL. It then sets
 * recording and upload options. Activity results are forwarded to realStart, and onDestroy calls
 * exitApp.
 */
package com.melnoza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnoza.sdk.utils.MelnoZa;

/** A game's side of the SDK: it sets it up, prints what the callback gets and hands results on. */
public class GameActivity extends Activity {
    /**
     * Only the callbacks write these package-visible fields, which ExampleRun reads; each stays
     * null until its callback fires.
     */
    String chosenPath;
    String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelnoZa sdk = MelnoZa.getInstance();
        sdk.init(this, GameActivity.class);
        sdk.setCallBack(new MelnoZa.MelnoZaCallBack() {
            @Override
            public void onProgress(int progress, int total, String tips) {
                System.out.println("onProgress: " + progress + " / " + total + " KB " + tips);
            }

            @Override
            public void onGetFilePath(String filePath) {
                System.out.println("onGetFilePath: " + filePath);
                chosenPath = filePath;
            }

            @Override
            public void onSuccess(String tips, String url) {
                System.out.println("onSuccess: " + tips + url);
                videoUrl = url;
            }
        });
        sdk.setVideoType(2);
        sdk.setAudioAdd(true);
        sdk.setUploadProgressRate(0.25);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MelnoZa.getInstance().realStart(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        MelnoZa.getInstance().exitApp();
        super.onDestroy();
    }
}
