/*
 * Named lifecycle states of the player, from uninitialized to shutdown.
 */
package com.norbelia.android.player.app;

/**
 * PlayerState - 所有状态的定义
 *
 */
public enum PlayerState
{
    /**
     * 未初始化
     */
    uninitialized,

    launched,

    running,

    paused,

    notify_quit,

    shutdown;
}
