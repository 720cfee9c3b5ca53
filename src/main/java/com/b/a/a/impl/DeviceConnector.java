/*
 * Finds remote-control receivers over mDNS and connects to one of them, keeping the chosen
 * receiver's host and port in static fields that PlayControlSender reads. getDeviceNames rebuilds
 * the shared name-to-address map from every discovery instance, and the background scan also
 * replaces this map. connect looks a name up there, first tells any previously connected receiver
 * to stop, then sends a ConnectLive request carrying this machine's address and port 8080. play,
 * seek and setStatus have a target only after connect has found a known name.
 */
package com.b.a.a.impl;

import com.b.a.a.api.DeviceFinder;
import com.remote.dlna.control.httpserver.RequestSender;
import com.b.a.a.model.DetectParams;
import com.b.a.a.model.DeviceAddress;
import com.b.a.a.net.MdnsFactory;
import com.b.a.a.net.XmlRequestBuilder;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Name: DeviceConnector.java
 * </p>
 * <p>
 * Description: 设备发现与连接接口实现
 * </p>
 */
public final class DeviceConnector implements DeviceFinder {
	/**
	 * Device name to address, filled here and by the background scan. Host and port stay null
	 * until connect finds a known name. The scan thread replaces it while callers read it, so
	 * it is synchronized, and iterations and replacements hold its lock.
	 */
	public static Map devices = Collections.synchronizedMap(new HashMap<String, DeviceAddress>());
	/**
	 * Set only by connect when the name is in the map, and used by every request PlayControlSender
	 * sends; null until then.
	 */
	public static String host = null;
	public static String port = null;

	private static javax.jmdns.JmDNS mdns = null;


	private static String getLocalAddress()
	{
		String address = "127.0.0.1";
		// Retries up to 10 times, 100 ms apart, while only the IPv4 loopback text has been found,
		// so an interface that is still coming up gets about a second to get an address.
		for (int tries = 0; tries < 10 && address.equalsIgnoreCase("127.0.0.1"); tries++)
		{
			try {
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
				for (; netInterfaces.hasMoreElements();) {
					NetworkInterface inter = netInterfaces.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
						enumIpAddr.hasMoreElements();) {
						InetAddress ip = enumIpAddr.nextElement();
						if (ip.isLinkLocalAddress() || ip.isLoopbackAddress() && ip instanceof Inet6Address) continue;
						address = ip.getHostAddress();
						if (!address.equalsIgnoreCase("127.0.0.1")) return address;
					}
				
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (!address.equalsIgnoreCase("127.0.0.1")) return address;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return address;
			}
		}
		return address;
	}
	
	@Override
	public final ArrayList getDeviceNames() {
		ArrayList names = new ArrayList();
		try 
	    {
        	javax.jmdns.JmDNS[] instances = MdnsFactory.getMdnsInstances();
        	// The map is cleared before listing, so with no discovery instances it stays empty and
        	// an empty list is returned.
        	devices.clear();
        	for (int i= 0; i < instances.length; i++) {
	            mdns = instances[i];
	            javax.jmdns.ServiceInfo[] temp = mdns.list("_huawei._remotecontrol._tcp.local.");
	            
	            DeviceAddress localDevice = new DeviceAddress();
	            localDevice.setHost(DeviceConnector.getLocalAddress());
	            localDevice.setPort(8080);
	            // Local points at this machine's port 8080; it goes into the map but never into
	            // the returned names.
	            devices.put("Local", localDevice);
	    		
	            int nCount =0;
	            for (int p =0; p < temp.length; p++) {
	    			String key = temp[p].getName();
	    			DeviceAddress address = new DeviceAddress();
	    			address.setHost(temp[p].getHostAddress());
	    			address.setPort(temp[p].getPort());
	    			
	                if (devices.containsKey(key))
	                {
	                	// Clashing names get a counter suffix: three services named TV in one
	                	// instance become TV, TV_1 and TV_2; the counter restarts for each
	                	// instance.
	                	nCount++;
	                	key += ("_" + nCount);
	                }
	                names.add(key);
	                devices.put(key, address);
	            }
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return names;
	}

	@Override
	public final boolean connect(String deviceName) {
		DeviceAddress address = (DeviceAddress) devices.get(deviceName);
		DetectParams params = new DetectParams();
		params.setHost(getLocalAddress());
		params.useDefaultPort();
		try {
			// stop playback on the previously connected device
			if (host != null) {
				StringBuffer paramXml = new StringBuffer();
				String duration = "0";
				String currentTime = "0";
				// This is the id stored by the last play, so the stop addresses that session.
				String sessionId = PlayControlSender.getSessionId();
				paramXml.append("<param>").append("<status>").append("stop")
						.append("</status>").append("<duration>")
						.append(duration).append("</duration>")
						.append("<currentTime>").append(currentTime)
						.append("</currentTime>").append("<sessionId>")
						.append(sessionId).append("</sessionId>")
						.append("</param>");

				RequestSender.send(host, port, XmlRequestBuilder
						.buildRequest(paramXml, "PlayControl"));
			}

			// For an unknown name the stop is still sent, host and port keep their old values and
			// false is returned.
			if (address != null) {
				host = address.getHost();
				port = String.valueOf(address.getPort());
				StringBuffer paramXml = new StringBuffer();
				paramXml.append("<param>")
						.append("<detectIP>").append(getLocalAddress())
						.append("</detectIP>").append("<detectPort>")
						.append(8080).append("</detectPort>")
						.append("</param>");

				// Returns what RequestSender reports; an exception here or in the stop request is
				// printed and gives false.
				return RequestSender.send(host, port, XmlRequestBuilder
						.buildRequest(paramXml, "ConnectLive"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
