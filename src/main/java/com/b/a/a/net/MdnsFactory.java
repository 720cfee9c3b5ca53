/*
 * Creates the JmDNS discovery instances, one per local address, on the first call and returns the
 * same array afterwards.
 */
package com.b.a.a.net;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * <p>
 * Name: MdnsFactory.java
 * </p>
 * <p>
 * Description: 设备发现对象工厂类
 * </p>
 */
public final class MdnsFactory {
	private static javax.jmdns.JmDNS[] mdnsInstances = null;

	// one discovery instance per non-loopback local address, created once
	public static synchronized javax.jmdns.JmDNS[] getMdnsInstances() {
		// Built once per process, so interfaces that appear later are not added; the synchronized
		// method makes concurrent first calls share one array.
		if (mdnsInstances == null) {
			ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
	        try {
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
				for (; netInterfaces.hasMoreElements();) {
					NetworkInterface inter = netInterfaces.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
						enumIpAddr.hasMoreElements();) {
						InetAddress ip = enumIpAddr.nextElement();
						if (!ip.getHostAddress().equalsIgnoreCase("127.0.0.1") && !(ip.isLoopbackAddress() && ip instanceof Inet6Address)) {
							addresses.add(ip);
						}
					}
				} 
	        } catch (Exception e) {
				e.printStackTrace();
	        }
	        int length = addresses.size();
			mdnsInstances = new javax.jmdns.JmDNS[length];
			for (int i = 0; i < length; i++)
			{
				try {
					// If creation fails the slot stays null; listing it then throws inside the
					// callers' try blocks.
					mdnsInstances[i] = javax.jmdns.JmDNS.create(addresses.get(i));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mdnsInstances;
	}
}
