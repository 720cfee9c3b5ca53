// Stand-in for the Dolby Mobile audio-effect client of Huawei U9xxx firmware (a vendor device
// service that no public package provides). It keeps the bound state the player toggles around
// its lifetime; no audio effect is applied.
package android.media.dolby;

import android.content.Context;

public class DolbyMobileAudioEffectClient
{
	private Context boundContext = null;

	public DolbyMobileAudioEffectClient()
	{
	}

	public boolean bindToRemoteRunningService(Context context)
	{
		boundContext = context;
		return true;
	}

	public void unBindFromRemoteRunningService(Context context)
	{
		if (boundContext == context)
		{
			boundContext = null;
		}
	}
}
