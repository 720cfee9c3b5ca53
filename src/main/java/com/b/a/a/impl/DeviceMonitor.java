/*
 * Starts background device discovery and the socket server once per process. It also offers
 * helpers that the scan thread uses to read the shared device map and to find this machine's
 * address.
 */
package com.b.a.a.impl;

import com.b.a.a.api.ControlListener;
import com.zentelor.SocketServer;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;

public final class DeviceMonitor {
	private static boolean started = false;
	
	boolean changed = false;
	
    ControlListener listener = null;
    
	public DeviceMonitor(ControlListener listener) {
		this.listener = listener;
		// The static flag means only the first monitor starts threads; the scan task and the
		// socket server keep that first monitor and its listener.
		if (!started){
			new Thread(new DeviceScanTask(this)).start();
			new Thread(new SocketServer(this.listener)).start();
			started = true;
		}
	}

	// names of the currently known devices
	static ArrayList getDeviceNames()
	{
		ArrayList names = new ArrayList();
		// A synchronized map must be locked while it is iterated, or the scan thread's clear and
		// putAll could interleave with the copy; the copy includes Local.
		synchronized (DeviceConnector.devices) {
			for (String name : (Set<String>) DeviceConnector.devices.keySet()) {
				names.add(name);
			}
		}
		return names;
	}
	
	static String getLocalAddress()
	{
		String address = "127.0.0.1";
		// Same search as DeviceConnector's: the first non-loopback address, up to 10 tries 100 ms
		// apart; an interrupt is printed and the retries go on.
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
				e.printStackTrace();
			}
		}
		return address;
	}
}
