package com.b.a.a.api;

/**
 * <p>
 * Name: PlaybackControl.java
 * </p>
 * <p>
 * Description: 播放控制接口
 * </p>
 */
public interface PlaybackControl {
    /**
     * 设置播放状态
     * 
     * @param status 目标播放状态
     * @return 设置成功返回true 设置失败返回false
     */
    public boolean setStatus(String status);

    /**
     * 设置播放进度
     * 
     * @param position 播放位置(单位：秒)
     * @return 设置成功返回true 设置失败返回false
     */
    public boolean seek(float position);

    /**
     * 开始播放
     * 
     * @param url 要播放的视频url
     * @param position 播放开始位置(单位：秒)
     * @return 成功返回true 失败返回false
     */
    public boolean play(String url, float position);
}
