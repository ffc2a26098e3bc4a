/*
 * A single shared recorder that writes microphone audio as AAC in an MPEG-4 container to a given
 * path. startRecord stops any recording in progress first, so at most one MediaRecorder is held at
 * a time. stopReord releases it and reports the time elapsed since the start.
 */
package com.pelronor.hybird.md.engine.device;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音：AAC 编码的 m4a 文件
 */
public class MDAudioManager {
    private static MDAudioManager instance;
    private MediaRecorder recorder;
    private String currentFilePath;
    private long startTime;

    public static synchronized MDAudioManager getInstance() {
        if (instance == null) {
            instance = new MDAudioManager();
        }
        return instance;
    }

    public void startRecord(String path) {
        // Ends any running recording first, so a second startRecord call closes the earlier file.
        stopReord();
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        // The setters above must run before prepare and start, in the order the MediaRecorder
        // state machine requires.
        try {
            recorder.prepare();
            recorder.start();
            currentFilePath = path;
            startTime = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            // If prepare or start fails, the recorder is released and dropped. currentFilePath
            // keeps its earlier value, and a later stopReord returns 0.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 停止录音，返回时长（毫秒）；未在录音时为 0
     */
    public long stopReord() {
        if (recorder == null) {
            return 0;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音太短时 stop 失败，文件仍保留
        }
        recorder.release();
        recorder = null;
        // Wall-clock time since start, measured after stopping; it is reported even when stop
        // failed.
        return System.currentTimeMillis() - startTime;
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    /**
     * 清除当前录音文件路径
     */
    public void setCurrentFilePath() {
        currentFilePath = null;
    }
}
