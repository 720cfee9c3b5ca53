package com.b.a.a.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.b.a.a.api.ControlListener;
import com.b.a.a.model.DeviceAddress;
import com.norbelia.stubs.RemoteTv;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs InOwnNamespace in a network namespace of its own (needs root, as CI has): there the
 * loopback is the only interface, with multicast on and a second address, so the phone's mDNS
 * (one instance per address but 127.0.0.1) hears the stand-in TV and no packet leaves the machine.
 */
public class RemoteNetworkTest
{
    static final String NETNS_SETUP = "ip link set lo up && ip link set lo multicast on"
            + " && ip addr add 127.0.0.2/8 dev lo && ip route add 224.0.0.0/4 dev lo"
            + " && ip -6 route add ff00::/8 dev lo table local && exec \"$@\"";

    @Test
    public void discoveryConnectAndReportsWorkOnLoopbackMdns() throws Exception
    {
        // The child uses the same Java installation and classpath as the running test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = File.createTempFile("remote-netns", ".log");
        // unshare --net puts the child in a new network namespace, where lo is the only interface
        // until the script sets it up.
        Process process = new ProcessBuilder("unshare", "--net", "sh", "-c", NETNS_SETUP, "sh", java,
                "-cp", System.getProperty("java.class.path"), InOwnNamespace.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // After 120 s the child is killed. It then has a nonzero exit value, so the assertion
        // below fails with the log as its message.
        if (!process.waitFor(120, TimeUnit.SECONDS))
        {
            process.destroyForcibly().waitFor();
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        // The log is printed so that a passing run still shows the child's output.
        System.out.println(output);
        assertEquals(output, 0, process.exitValue());
    }

    /** The steps, run in order by main: one phone per JVM (scan thread and receiver start once). */
    public static class InOwnNamespace
    {
        /**
         * Any failure, whether an assertion or an exception, ends the JVM with 1, and the parent
         * test sees that exit code.
         */
        public static void main(String[] args)
        {
            try
            {
                startTvAndPhone();
                backgroundScanReportsTheNewTv();
                findsTheTvByMdns();
                tvReportsReachTheListener();
                System.out.println("all remote steps passed");
                System.exit(0);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        }

        static final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        static RemoteTv tv;

        static void startTvAndPhone() throws Exception
        {
            // Stops the steps when run outside the namespace, where multicast would leave the
            // machine.
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (n.isUp() && !n.isLoopback())
                {
                    throw new AssertionError("mDNS would reach " + n + ": run through RemoteNetworkTest");
                }
            }
            // The TV is given port 0; later steps read the port it listens on from tv.port().
            tv = new RemoteTv("TV", InetAddress.getByName("127.0.0.1"), 0);
            tv.start();
            // Each listener callback is turned into one line of text in reports, so the steps can
            // wait on what the phone saw.
            new DeviceMonitor(new ControlListener()
            {
                public void onErrorEventUTF8(byte[] data) { reports.add("error " + new String(data)); }
                public void onStatusUpdate(String status) { reports.add("status " + status); }
                public void onProcessUpdate(float position) { reports.add("position " + (long) position); }
                public void onVihomeDeviceListUpdate(ArrayList devices) { reports.add("devices " + devices); }
            });
        }

        /**
         * Waits up to 20 s in total, dropping reports that have other prefixes. poll returns null
         * once the time left runs out, and the step then fails.
         */
        static String await(String prefix) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 20000;
            for (String r; (r = reports.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
            {
                if (r.startsWith(prefix))
                {
                    return r;
                }
            }
            throw new AssertionError("no report " + prefix);
        }

        static void backgroundScanReportsTheNewTv() throws Exception
        {
            // The background scan's list is expected to contain both the TV and the "Local" entry.
            String devices = await("devices");
            assertTrue(devices, devices.contains("TV") && devices.contains("Local"));
        }

        static void findsTheTvByMdns()
        {
            // getDeviceNames lists only the TV, while the devices map also holds "Local".
            ArrayList names = new DeviceConnector().getDeviceNames();
            assertEquals("[TV]", names.toString());
            DeviceAddress address = (DeviceAddress) DeviceConnector.devices.get("TV");
            assertEquals("127.0.0.1:" + tv.port(), address.getHost() + ":" + address.getPort());
            assertTrue(DeviceConnector.devices.containsKey("Local"));
        }

        static void tvReportsReachTheListener() throws Exception
        {
            assertTrue(new DeviceConnector().connect("TV"));
            assertEquals("127.0.0.2:8080", tv.callback());
            assertTrue(new PlayControlSender().play("http://127.0.0.1/v.mp4", 42000));
            // Clearing the queue keeps earlier status reports from satisfying the waits for this
            // playback.
            reports.clear();
            await("status playing");
            // substring(9) strips the 9-character prefix "position ", so "position 42310" gives
            // 42310.
            long position = Long.parseLong(await("position").substring(9));
            // The reported position must be at or after the 42000 ms start and short of 60000 ms.
            assertTrue("position " + position, position >= 42000 && position < 60000);

            assertTrue(new PlayControlSender().setStatus("pause"));
            await("status paused");
        }
    }
}
