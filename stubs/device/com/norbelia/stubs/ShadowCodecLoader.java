// Stand-in for the device's native libraries as CodecLoader loads them (jniav, tplayer, ffmpeg,
// ttplayer). Here they count as loaded: the libraries are taken by name (no lib directory of an
// installed package) and loading one does nothing. loadFfmpeg is the app's own choice of the
// ffmpeg build by the device's CPU: the choice is bypassed: the device's CPU is this machine's, so
// the build is fixed at the one an ARMv7 NEON device would pick.
package com.norbelia.stubs;

import com.norbelia.media.CodecLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(CodecLoader.class)
public class ShadowCodecLoader
{
	@Implementation
	protected void __constructor__()
	{
	}

	@Implementation
	protected static void loadNativeLibrary(String libName)
	{
	}

	@Implementation
	protected static String loadFfmpeg()
	{
		boolean[] failures = ReflectionHelpers.getStaticField(CodecLoader.class, "loadFailures");
		failures[2] = false;
		return "ffmpeg_v7_neon";
	}
}
