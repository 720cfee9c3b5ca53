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

  public ErrorLogRequest(ErrorLog paramErrorLog)
  {
    this.errorInfo = paramErrorLog;
    this.handler = null;
    this.requestType = 10007;
  }

  public final void sendErrorLog()
  {
    try{
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("time", this.errorInfo.time);
      localJSONObject.put("mdl", this.errorInfo.model);
      localJSONObject.put("osv", this.errorInfo.osVersion);
      localJSONObject.put("appv", this.errorInfo.appVersion);
      localJSONObject.put("dc", this.errorInfo.deviceCode);
      localJSONObject.put("mdm", this.errorInfo.mdmCode);
      localJSONObject.put("apil", this.errorInfo.apiLevel);
      localJSONObject.put("error", this.errorInfo.error);
      ConnectionTask localConnectionTask = new ConnectionTask(AppConfig.errorLogUrl, this, this.requestType);
      try{
        localConnectionTask.setPostData(localJSONObject.toString().getBytes("utf-8"));
      }catch (UnsupportedEncodingException localUnsupportedEncodingException1){
        TLog.error("<ErrorLogJsonRequest>", localUnsupportedEncodingException1.toString());
      }
        TaskManager.getInstance().submit(localConnectionTask);
      }catch (JSONException localJSONException){
      TLog.error("<ErrorLogJsonRequest>", localJSONException.toString());
      }
  }

  @Override
  public final void onConnError2(int paramInt, String paramString)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onConnError()");
    if (this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(10005, paramInt, 0, paramString));
  }

  @Override
  public final void onGetData2(Object paramObject)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onGetData()");
    if (paramObject.getClass() == JSONObject.class && this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(1110, this.requestType, 0, (JSONObject)paramObject));
  }

  @Override
  public final void onTimeOut2(int paramInt, String paramString)
  {
    TLog.debug("<ErrorLogJsonRequest>", "onTimeOut()");
    if (this.handler != null)
      this.handler.sendMessage(this.handler.obtainMessage(10004, paramInt, 0, paramString));
  }
}
