/*
 * Turns one ErrorLog record into a JSON object with short keys and posts it as UTF-8 bytes to
 * AppConfig.errorLogUrl. It does this through a ConnectionTask submitted to TaskManager, with this
 * object as the listener. The listener callbacks log each outcome and post a Handler message only
 * when handler is non-null; the constructor sets it to null.
 */
package com.norbelia.android.player.service.network;

import android.os.Handler;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.ErrorLog;
import com.norbelia.android.player.media.TLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorLogRequest implements JsonResponseListener
{
  private ErrorLog errorInfo;

  private Handler handler = null;

  private int requestType = 0;

  public ErrorLogRequest(ErrorLog errorLog)
  {
    this.errorInfo = errorLog;
    this.handler = null;
    // 10007 is passed to the ConnectionTask as its request code and becomes arg1 of the data
    // message.
    this.requestType = 10007;
  }

  public final void sendErrorLog()
  {
    // A JSONException from put stops the request before submission. An encoding failure is only
    // logged, and the task is still submitted without setPostData having run.
    try{
      JSONObject request = new JSONObject();
      request.put("time", this.errorInfo.time);
      request.put("mdl", this.errorInfo.model);
      request.put("osv", this.errorInfo.osVersion);
      request.put("appv", this.errorInfo.appVersion);
      request.put("dc", this.errorInfo.deviceCode);
      request.put("mdm", this.errorInfo.mdmCode);
      request.put("apil", this.errorInfo.apiLevel);
      request.put("error", this.errorInfo.error);
      ConnectionTask connectionTask = new ConnectionTask(AppConfig.errorLogUrl, this, this.requestType);
      try{
        connectionTask.setPostData(request.toString().getBytes("utf-8"));
      }catch (UnsupportedEncodingException localUnsupportedEncodingException){
        TLog.error("<ErrorLogJsonRequest>", localUnsupportedEncodingException.toString());
      }
        TaskManager.getInstance().submit(connectionTask);
      }catch (JSONException localJSONException){
      TLog.error("<ErrorLogJsonRequest>", localJSONException.toString());
      }
  }

  @Override
  public final void onConnError(int code, String message)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onConnError()");
    // Errors use what 10005 and timeouts use 10004, each with the code as arg1 and the text as
    // obj.
    if (this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(10005, code, 0, message));
  }

  @Override
  public final void onGetData(Object data)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onGetData()");
    // Only an object whose class is exactly JSONObject is forwarded, as what 1110 with requestType
    // in arg1. Null data throws at getClass.
    if (data.getClass() == JSONObject.class && this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(1110, this.requestType, 0, (JSONObject)data));
  }

  @Override
  public final void onTimeOut(int code, String message)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onTimeOut()");
    if (this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(10004, code, 0, message));
  }
}
