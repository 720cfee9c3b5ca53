/*
 * Finishes the owning OperationActivity when it receives a message whose what is 401 and ignores
 * all other messages.
 */
package com.norbelia.android.player.app;

import android.os.Handler;
import android.os.Message;

final class FinishHandler extends Handler
{
    final OperationActivity activity;

    FinishHandler(OperationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 401:
                // 收到退出消息，关闭界面
                this.activity.finish();
                break;
        }
    }
};
