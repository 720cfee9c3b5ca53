package com.norbelia.android.player.service.network;

import android.os.Handler;

import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.media.Base64Util;
import com.norbelia.android.player.media.TLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerVersionRequest implements JsonResponseListener
{
  int appType;

  private Handler handler = null;

  private String imei;

  String mac;

  String mobileProvider;

  String model;

  private int requestCode = 0;

  private String rawDeviceKey;

  String screen;

  String sim;

  private String videoId;

  long duration;

  int machineType;

  public PlayerVersionRequest(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, long paramLong, String paramString7, String paramString8, int paramInt, Handler paramHandler)
    {
	  this.videoId = paramString1;
	  this.rawDeviceKey = paramString2;
	  this.imei = paramString3;
	  this.handler = paramHandler;
	  this.requestCode = 100;
	  this.appType = 1;
	  this.mac = paramString4;
	  this.sim = paramString5;
	  this.mobileProvider = paramString6;
	  this.duration = paramLong;
	  this.model = paramString7;
	  this.screen = paramString8;
	  this.machineType = paramInt;
    }

  public final JSONObject buildJson()
    throws UnsupportedEncodingException, JSONException
  {
    JSONObject localJSONObject = new JSONObject();
    localJSONObject.put("vid", this.videoId);
    localJSONObject.put("dc", "TT01_" + new String(Base64Util.encode(this.rawDeviceKey.getBytes("UTF-8"))));
    localJSONObject.put("imei", this.imei);
    localJSONObject.put("atv", this.appType);
    localJSONObject.put("mac", this.mac);
    localJSONObject.put("sim", this.sim);
    localJSONObject.put("mp", this.mobileProvider);
    localJSONObject.put("dur", this.duration);
    localJSONObject.put("model", this.model);
    localJSONObject.put("screen", this.screen);
    localJSONObject.put("mdm", this.machineType);
    return localJSONObject;
  }

  @Override
  public final void onConnError2(int paramInt, String paramString)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onConnError");
    if (this.handler != null)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, paramInt, 0, paramString));
  }

  @Override
  public final void onGetData2(Object paramObject)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onGetData");
    if (paramObject.getClass() == JSONObject.class)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, this.requestCode, 0, (JSONObject)paramObject));
  }

  public final void send(JSONObject paramJSONObject)
  {
      ConnectionTask connectionTask =new ConnectionTask(AppConfig.updateServiceUrl, this, this.requestCode);
      try{
          connectionTask.setPostData(paramJSONObject.toString().getBytes("utf-8"));
      }catch (UnsupportedEncodingException ex){
         TLog.warn("<PlayerVersionJsonRequest>", "" + ex.toString());
      }
      TaskManager.getInstance().submit(connectionTask);
  }

  @Override
  public final void onTimeOut2(int paramInt, String paramString)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onTimeOut");
    if (this.handler != null)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, paramInt, 0, paramString));
  }
}
