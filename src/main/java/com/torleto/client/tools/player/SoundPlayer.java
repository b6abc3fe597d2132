/*
 * Plays a sound given by URL or local file, downloading remote files first, and lets recording or
 * other players pause and resume it. play starts loadAndPlay, whose background thread finds or
 * downloads the file and posts message 1 to a main-looper handler, which calls playFile. playFile
 * builds a new PlaybackEngine and routes it to earpiece or speaker. Listeners receive load
 * messages through onStateChanged, engine states through onStatusUpdated and positions through
 * onProgress. The shared instance from getInstance is driven by the static pause and resume
 * methods.
 */
package com.torleto.client.tools.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.DownloadTask;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;

public class SoundPlayer {
    boolean useEarpiece = false;

    long position = 0;
    /**
     * Load stage set by loadAndPlay: 1 while loading, 2 once a file is found or downloaded, 3
     * after a failed download, 0 before any load.
     */
    private int state = 0;
    private String sourceUrl = "";
    private String localPath = "";
    private String lastKey = "";
    private String lastValue = "";
    PlaybackEngine engine = null;
    boolean nearEar = false;
    boolean idle = true;
    boolean autoResume = true;
    /**
     * Set when playback was stopped by a pause or an interrupt and may be restarted.
     * resumePlayback acts only while both this flag and autoResume are true.
     */
    boolean pausedForResume = false;
    boolean playing = false;
    boolean ready = false;
    boolean destroyed = false;
    Context context;
    private ArrayList<SoundStateListener> listeners = null;
    Handler handler = null;
    private int errorCode = 0;
    static SoundPlayer instance;

    private Object lock = null;

    /**
     * States 0 and 1 mark the engine ready, and 1 also marks it playing. State 2 rewinds position
     * to 0, state 3 marks a pause that can be resumed, and any other state is only passed on.
     */
    PlaybackListener engineListener = new PlaybackListener() {
        @Override
        public void onProgress(long value) {
            // Keeps the last reported position, so a restarted engine or a route change can seek
            // back to it.
            position = value;

            dispatchProgress(SoundPlayer.this, value);
        }

        @Override
        public void onStateChanged(PlaybackEngine player, int state) {
            switch (state) {
                case 0: {
                    ready = true;
                }
                break;

                case 1: {
                    ready = true;
                    pausedForResume = false;
                    playing = true;
                }
                break;

                case 2: {
                    position = 0;
                    pausedForResume = false;
                    playing = false;
                }
                break;

                case 3: {
                    pausedForResume = true;
                    playing = false;
                }
                break;

                default:
                    break;
            }

            dispatchStatus(SoundPlayer.this, state);
        }
    };

    private SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * 提供给所有Activity都可以使用的用于播放，
     * 使用instance.play(String)触发播放
     */
    public static synchronized SoundPlayer getInstance() {
        // Built on the application context and routed to the earpiece. useEarpiece also stops this
        // instance's own engines from pausing it.
        if (instance == null) {
            instance = create(PlatformContext.getApplication());
            instance.useEarpiece = true;
            instance.nearEar = true;
        }
        return instance;
    }

    /**
     * 设置是否自动恢复播放
     * @param value 当value为true时，重新启动播放，当value为false时暂停播放
     */
    public static synchronized void setAutoResume(boolean value) {
        if (instance != null) {
            instance.autoResume = value;

            // Turning auto-resume off pauses at once and blocks later resumes, including those
            // from setPlaying(true), until it is turned back on.
            if (value)
                resumeInstance();
            else
                pauseInstance();
        }
    }

    /**
     * 继续或暂停播放
     * @param value 当value 为true时启动播放继续播放，当value为false时触发暂停
     */
    public static synchronized void setPlaying(boolean value) {
        if (instance != null) {
            if (value) {
                resumeInstance();
            } else
                pauseInstance();
        }
    }

    /**
     * 音频播放器暂停
     */
    public static synchronized void pauseInstance() {
        if (instance != null) {
            instance.pausePlayback();
        }
    }

    /**
     * 音频播放器启动
     */
    public static synchronized void resumeInstance() {
        if (instance != null) {
            instance.resumePlayback();
        }
    }

    /**
     * 释放音频播放器
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    public static SoundPlayer create(Context context) {
        SoundPlayer player = new SoundPlayer(context);

        // Messages are handled on the main looper, so the playFile call requested after a
        // background download runs on the main thread.
        player.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                player.handleMessage2(msg);

                super.handleMessage(msg);
            }
        };

        return player;
    }

    /**
     * Releases the engine and clears the flags, but keeps position, localPath and sourceUrl, so
     * the same file can be resumed.
     */
    private void resetState() {
        releaseEngine();
        autoResume = true;
        pausedForResume = false;
        playing = false;
        ready = false;
    }

    private void loadAndPlay() {
        this.state = 1;

        this.dispatchState(this, 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL's hash is captured so that, after the download, a play call for another
                // URL made meanwhile can be detected and this result dropped. Example: play(a) and
                // then play(b) before a finishes leaves only b to be played.
                int value = sourceUrl.hashCode();
                String fileName = MediaManager.getUserPathHashed(MediaManager.FileType.Sound, sourceUrl);
                if (fileName == null) {
                    DownloadTask task = new DownloadTask();
                    task.setUrl(sourceUrl);
                    task.setPath(MediaManager.getEncodedUserPath(MediaManager.FileType.Sound, sourceUrl));
                    // On failure, listeners get -1 and state becomes 3, so the next play of this
                    // URL downloads again.
                    if (!task.download()) {
                        state = 3;
                        dispatchState(SoundPlayer.this, -1);
                        return;
                    }
                    fileName = task.getPath();
                }

                // state becomes 2 before the destroyed and URL checks, so it stays 2 even when
                // this result is discarded.
                state = 2;
                if (destroyed)
                    return;

                if (value != sourceUrl.hashCode()) {
                    return;
                }

                localPath = fileName;
                // Playback is handed to the handler instead of being started on this worker
                // thread.
                handler.sendEmptyMessage(1);

                dispatchState(SoundPlayer.this, 100);
            }
        }).start();
    }

    public synchronized boolean play(String url) {
        // An empty URL reports -1 and returns false. Every other path returns true, including a
        // repeat call for the same URL while state is 1 and localPath is set, which does nothing.
        if (TextUtils.isEmpty(url)) {
            dispatchState(this, -1);

            return false;
        }

        if (sourceUrl.equals(url)) {
            // Same URL: reload if it was never loaded, failed, or has no local path yet; once the
            // file is available, replay the cached file directly.
            if (state == 0 || state == 3 || TextUtils.isEmpty(localPath)) {
                // 文件下载完成后会自动调用播放方法。
                loadAndPlay();
            } else if (state == 2) {
                dispatchState(this, 100);

                playFile(localPath, false);
            }
        } else {
            // Replacing sourceUrl here is what makes a still-running earlier download discard its
            // result.
            sourceUrl = url;

            // 文件下载完成后会自动调用播放方法。
            loadAndPlay();
        }

        return true;
    }

    /**
     * 如果在本地存在文件，则播放音频文件。
     *
     * @param file 音频文件。
     * @return 是否开始播放。
     */
    public synchronized boolean playExisting(String file) {
        return playFile(file, true);
    }

    /**
     * 播放音频文件。
     *
     * @param file         音频文件。
     * @param mustBeExists true：若文件已存在则播放；false 则重新打开。
     * @return 是否开始播放。
     */
    public synchronized boolean playFile(String file, boolean mustBeExists) {
        if (!TextUtils.isEmpty(file)) {
            if (mustBeExists) {
                // With mustBeExists the file has to be present already; otherwise the path is used
                // as given.
                if (!MediaManager.fileExists(file, true))
                    return false;
            }

            boolean isSame = localPath.equals(file);
            // For the same file on a live engine, playback restarts on the current route and seeks
            // back to the saved position, without building a new engine.
            if (isSame) {
                if (!idle) {
                    applyPlaybackState(true);

                    return true;
                }
            } else {
                // A different file starts from 0. The same file without an engine keeps its
                // position, so startEngine(true) seeks back. Example: paused at 4200 ms on file f,
                // playFile(f) with idle true builds a new engine and seeks to 4200.
                position = 0;
            }

            localPath = file;
            resetState();

            // After destroy the path is still stored, but nothing plays.
            if (!destroyed) {
                startEngine(isSame);
            }
            return true;
        }

        return false;
    }

    /**
     * 返回当前播放的文件路径
     */
    public String getLocalPath() {
        return localPath;
    }

    public void stop() {
        resetState();
    }

    private void startEngine(boolean resume) {
        PlaybackEngine newEngine = new PlaybackEngine(context);

        if (useEarpiece) {
            newEngine.setUseEarpiece(true);
        }

        newEngine.setListener(engineListener);
        newEngine.setSource(localPath);
        newEngine.prepare();
        engine = newEngine;
        // Setting idle to false lets pausePlayback and the same-file shortcut in playFile use this
        // engine.
        idle = false;

        applyPlaybackState(resume);
    }

    private void applyPlaybackState(boolean resume) {
        if (destroyed)
            return;

        if (nearEar) {
            engine.startEarpiece();
        } else {
            engine.startSpeaker();
        }

        // Seeks only when resuming from a known position, so position 0 or a new file starts from
        // the beginning. The long position is cast to int for seekTo.
        if (resume && position > 0) {
            engine.seekTo((int) position);
        }
    }

    public void resumePlayback() {
        // Both flags must hold, so a pause made through setAutoResume(false) is not undone here.
        if (autoResume && pausedForResume) {
            applyPlaybackState(true);

            pausedForResume = false;
        }
    }

    public void pausePlayback() {
        if (!idle) {
            // The pause is marked only when a playing engine was actually stopped, so a sound that
            // had already finished is not restarted by a later resume.
            if (engine.stopIfPlaying()) {
                playing = false;
                pausedForResume = true;
            }
        }
    }

    private boolean releaseEngine() {
        idle = true;
        if (engine != null) {
            synchronized (engine) {
                engine.destroy();
                engine = null;
            }
        }
        return true;
    }

    public void setNearEar(boolean value) {
        if (value != nearEar) {
            nearEar = value;

            // A route change applies at once only while the engine is playing: it restarts on the
            // new route and seeks to the saved position. Otherwise the next start picks up
            // nearEar.
            if (engine != null && engine.isPlaying()) {
                if (nearEar) {
                    engine.startEarpiece();
                } else {
                    engine.startSpeaker();
                }

                engine.seekTo((int) position);
            }
        }
    }

    void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1:
                playFile(localPath, false);
                break;

            default:
                break;
        }
    }

    public void destroy() {
        // stop releases the engine. The destroyed flag then keeps playFile, applyPlaybackState and
        // a pending download from starting playback again.
        stop();
        clearListeners();
        position = 0;
        lastKey = "";
        lastValue = "";
        localPath = "";
        sourceUrl = "";
        destroyed = true;
    }

    public synchronized void addListener(SoundStateListener l) {
        if (listeners == null)
            listeners = new ArrayList<SoundStateListener>(1);
        listeners.add(l);
    }

    public synchronized void removeListener(SoundStateListener l) {
        if (listeners != null)
            listeners.remove(l);
    }

    public synchronized void clearListeners() {
        if (listeners != null)
            listeners.clear();
    }

    /**
     * Load messages: 0 when loading starts, 100 when the file is ready, -1 for an empty URL or a
     * failed download.
     */
    void dispatchState(SoundPlayer player, int message) {
        if (player.listeners == null)
            return;
        // Iterates the live list. An exception from one listener is swallowed and ends the loop,
        // so the listeners after it miss that event.
        ArrayList<SoundStateListener> listeners = player.listeners;
        if (listeners != null) {
            try {
                for (SoundStateListener listener : listeners)
                    listener.onStateChanged(player, message);
            } catch (Exception e) {
                //不关紧要
            }
        }
    }

    void dispatchProgress(SoundPlayer player, long value) {
        if (player.listeners == null)
            return;
        ArrayList<SoundStateListener> listeners = player.listeners;

        if (listeners != null) {
            try {
                for (SoundStateListener listener : listeners)
                    listener.onProgress(player, value);
            } catch (Exception e) {
                //不关紧要
            }
        }
    }

    /**
     * Carries the engine's integer states from engineListener, separate from the load messages
     * sent by dispatchState.
     */
    void dispatchStatus(SoundPlayer player, int status) {
        if (player.listeners == null)
            return;
        ArrayList<SoundStateListener> listeners = player.listeners;

        if (listeners != null) {
            try {
                for (SoundStateListener listener : listeners)
                    listener.onStatusUpdated(player, status);
            } catch (Exception e) {
                //不关紧要
            }
        }
    }
}
