/*
 * Application object that stores itself in a static field and, in onCreate, opens the shared
 * preferences and builds the photo, video and stitch directories and a hidden config file path
 * under the app's external files directory, creating the directories. Activities reach these
 * values through getInstance(), so the getters return useful values only after onCreate has run.
 * On low memory it empties the in-memory layer of the thumbnail cache.
 */
package com.talrenor.wificamera;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import app.media.cache.ThumbnailCache;

public class AppBase extends Application {
    /**
     * Set in onCreate and cleared in onTerminate, so getInstance returns null outside that span.
     */
    private static AppBase instance;
    private SharedPreferences prefs;

    private String photoDir;
    private String videoDir;
    private String stitchDir;
    private String configPath;
    private String externalRoot;

    public static AppBase getInstance() {
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getPhotoDir() {
        return photoDir;
    }

    public String getVideoDir() {
        return videoDir;
    }

    public String getStitchDir() {
        return stitchDir;
    }

    /**
     * Each directory is created, with any missing parents, only when it is absent, and a false
     * result from mkdirs is ignored. It must run after the paths are set, because new File with a
     * null path throws.
     */
    public void createDirs() {
        File photo = new File(photoDir);  // 照片保存路径
        if (!photo.exists()) {
            photo.mkdirs();
        }

        File video = new File(videoDir);  // 视频保存路径
        if (!video.exists()) {
            video.mkdirs();
        }

        File stitch = new File(stitchDir);  // 拼接文件保存路径
        if (!stitch.exists()) {
            stitch.mkdirs();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        prefs = getSharedPreferences("wifi_camera_conf", Context.MODE_PRIVATE);

        externalRoot = getExternalFilesDir(null).getPath();
        photoDir = externalRoot + "/photo/";
        videoDir = externalRoot + "/video/";
        stitchDir = externalRoot + "/stitch/";
        configPath = externalRoot + "/.CONFIG.INI";

        // 创建存储目录
        createDirs();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        ThumbnailCache.getInstance().clearMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }
}
