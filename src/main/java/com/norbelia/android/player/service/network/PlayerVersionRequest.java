/*
 * Gathers video and device details, which buildJson turns into a JSON request and send posts to
 * AppConfig.updateServiceUrl through a TaskManager-submitted ConnectionTask. Neither method calls
 * the other, so the caller passes buildJson's result to send. Results return through the listener
 * callbacks as Handler message 1110. arg1 carries the request code 100 with a JSONObject on
 * success, or the error code with a String on failure or timeout.
 */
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

  /**
   * The handler may be null for errors and timeouts, which check it, but onGetData uses it without
   * a check. The request code is fixed at 100 and the app type at 1.
   */
  public PlayerVersionRequest(String videoId, String rawDeviceKey, String imei, String mac, String sim, String mobileProvider, long duration, String model, String screen, int machineType, Handler handler)
    {
	  this.videoId = videoId;
	  this.rawDeviceKey = rawDeviceKey;
	  this.imei = imei;
	  this.handler = handler;
	  this.requestCode = 100;
	  this.appType = 1;
	  this.mac = mac;
	  this.sim = sim;
	  this.mobileProvider = mobileProvider;
	  this.duration = duration;
	  this.model = model;
	  this.screen = screen;
	  this.machineType = machineType;
    }

  public final JSONObject buildJson()
    throws UnsupportedEncodingException, JSONException
  {
    JSONObject request = new JSONObject();
    request.put("vid", this.videoId);
    // "dc" is "TT01_" followed by Base64Util's encoding of the key's UTF-8 bytes. A null
    // rawDeviceKey throws here.
    request.put("dc", "TT01_" + new String(Base64Util.encode(this.rawDeviceKey.getBytes("UTF-8"))));
    request.put("imei", this.imei);
    request.put("atv", this.appType);
    request.put("mac", this.mac);
    request.put("sim", this.sim);
    request.put("mp", this.mobileProvider);
    request.put("dur", this.duration);
    request.put("model", this.model);
    request.put("screen", this.screen);
    // The machine type goes out under "mdm", the key ErrorLogRequest uses for its own mdm code.
    request.put("mdm", this.machineType);
    return request;
  }

  @Override
  public final void onConnError(int code, String message)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onConnError");
    if (this.handler != null)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, code, 0, message));
  }

  @Override
  public final void onGetData(Object data)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onGetData");
    // Success shares what 1110 with the error paths, so receivers tell them apart by obj type:
    // JSONObject here, String from the error callbacks.
    if (data.getClass() == JSONObject.class)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, this.requestCode, 0, (JSONObject)data));
  }

  public final void send(JSONObject request)
  {
      ConnectionTask connectionTask =new ConnectionTask(AppConfig.updateServiceUrl, this, this.requestCode);
      try{
          // An encoding failure is only logged. The task is still submitted even though
          // setPostData did not run.
          connectionTask.setPostData(request.toString().getBytes("utf-8"));
      }catch (UnsupportedEncodingException ex){
         TLog.warn("<PlayerVersionJsonRequest>", "" + ex.toString());
      }
      TaskManager.getInstance().submit(connectionTask);
  }

  @Override
  public final void onTimeOut(int code, String message)
  {
	TLog.info("<PlayerVersionJsonRequest>", "onTimeOut");
    // A timeout is reported exactly like a connection error, what 1110 with the code as arg1, so
    // receivers cannot tell the two apart.
    if (this.handler != null)
    	this.handler.sendMessage(this.handler.obtainMessage(1110, code, 0, message));
  }
}
