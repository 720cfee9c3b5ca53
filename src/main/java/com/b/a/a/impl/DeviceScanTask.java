/*
 * Polls mDNS every 30 seconds and republishes the device list when it changes. Each pass builds a
 * fresh name-to-address map and compares it with the shared map in DeviceConnector. Only when they
 * differ does it swap the map's contents under its lock and call the first monitor's listener with
 * the new names.
 */
package com.b.a.a.impl;

import com.b.a.a.model.DeviceAddress;
import com.b.a.a.net.MdnsFactory;

import java.util.ArrayList;
import java.util.HashMap;

final class DeviceScanTask implements Runnable 
{

	final DeviceMonitor monitor;
	
    DeviceScanTask(DeviceMonitor monitor) {
    	this.monitor = monitor;
    }
    
	@Override
	public final void run() {
		HashMap loaded = null;
		while (true)
		{
	        try 
	        {
	        	javax.jmdns.JmDNS[] instances = MdnsFactory.getMdnsInstances();
	        	loaded = new HashMap();
	        	for (int i= 0; i < instances.length; i++) {
	        		// Names are checked before any _n suffix is added, so a known name found again
	        		// does not count as a change.
	        		ArrayList existed = DeviceMonitor.getDeviceNames();
		            javax.jmdns.ServiceInfo[] temp = instances[i].list("_huawei._remotecontrol._tcp.local.");
		            
		            DeviceAddress localDevice = new DeviceAddress();
		            localDevice.setHost(DeviceMonitor.getLocalAddress());
		            localDevice.setPort(8080);
		            loaded.put("Local", localDevice);
		    		
		            int nCount =0;
		            for (int p =0; p < temp.length; p++) {
		    			String key = temp[p].getName();
		    			DeviceAddress address = new DeviceAddress();
		    			address.setHost(temp[p].getHostAddress());
		    			address.setPort(temp[p].getPort());
		    			
		    			if (!existed.contains(key))
		                    monitor.changed = true;
		                if (loaded.containsKey(key))
		                {
		                	nCount++;
		                	key += ("_" + nCount);
		                }
		                loaded.put(key, address);
		            }
				}
	        	// Catches removals: a current name missing from the new scan marks a change. With
	        	// no instances nothing is compared. On a first pass that finds only Local, the
	        	// empty shared map makes containsAll true, so nothing is published.
	        	if (instances.length > 0 && !loaded.keySet().containsAll(DeviceMonitor.getDeviceNames()))
	        		monitor.changed = true;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }

	        // changed is reset only after publishing, so a flag set early in a pass that later
	        // throws still publishes the entries gathered so far.
	        if (monitor.changed) {
	            synchronized (DeviceConnector.devices) {
	                DeviceConnector.devices.clear();
	                DeviceConnector.devices.putAll(loaded);
	            }
				monitor.listener.onVihomeDeviceListUpdate(DeviceMonitor.getDeviceNames());
				monitor.changed = false;
			}
	        
	        try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
		
	}

}
