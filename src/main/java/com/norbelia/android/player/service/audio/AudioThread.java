/*
 * Plays decoded PCM audio pulled from TPlayerServer through a streaming AudioTrack on its own
 * thread. run first queries stream 0 for its format, validates the sample rate and channel count,
 * and builds the track. It then loops, reading into one buffer and writing to the track, and fills
 * gaps with silence. Rates above 48000, up to 96000, are halved by dropping every other frame.
 * interrupt() only clears the running flag, so the loop ends after its current read and write, and
 * then the track is stopped and released.
 */
package com.norbelia.android.player.service.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norbelia.android.player.media.TLog;
import com.norbelia.media.TPlayerServer;

public final class AudioThread extends Thread {
	private AudioTrack track = null;

	private int sampleRate = 44100;
	private int channelCount = 2;
	private byte[] buffer = null;
	private volatile boolean running = false;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

	private String codecType = null;

	private TPlayerServer playerServer = null;

	public AudioThread(TPlayerServer playerServer) {
		super();
		this.playerServer = playerServer;
	}

	@Override
	public final void interrupt() {
		TLog.warn("<AudioThread>", "interrupt()");
		this.running = false;
	}

	@Override
	public final void run() {
		TLog.info("<AudioThread>", "run()...ID = " + Thread.currentThread().getId());

		// Set when the stream's rate is halved in software before playback.
		boolean forDecode44100_2 = false;
		// Single-element arrays act as out-parameters for getAudioStreamInfo; the byte array
		// receives a zero-terminated codec name.
		int pAudioChannelsArray[] = new int[1];
		int pSampleRateInHertzArray[] = new int[1];
		byte pAudioTypeArray[] = new byte[100];
		boolean ret = false;
		if (this.playerServer != null) {
			ret = this.playerServer.getAudioStreamInfo(0, pAudioChannelsArray, pSampleRateInHertzArray, pAudioTypeArray);
		}

		if (ret) {
			// For example, 88200 becomes 44100 with halving, while 192000 halves to 96000, which
			// is still above 48000 and is rejected.
			if (pSampleRateInHertzArray[0] > 48000) {
				if (pSampleRateInHertzArray[0] / 2 > 48000) {
					TLog.warn("<AudioThread>", "getAudioStreamInfo pSampleRateInHertz ERROR!!");
					return;
				} else {
					this.sampleRate = pSampleRateInHertzArray[0] / 2;
					forDecode44100_2 = true;
				}
			} else if (pSampleRateInHertzArray[0] < 400) {
				TLog.warn("<AudioThread>", "getAudioStreamInfo pSampleRateInHertz ERROR!!");
				return;
			} else {
				this.sampleRate = pSampleRateInHertzArray[0];
				forDecode44100_2 = false;
			}

			this.channelCount = pAudioChannelsArray[0];
			// Streams with more than two channels are still configured as stereo.
			if (this.channelCount >= 2) {
				this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			} else if (this.channelCount == 1) {
				this.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			} else {
				TLog.warn("<AudioThread>", "getAudioStreamInfo audiochannels ERROR!!");
				return;
			}

			// Finds the first zero byte; if the first byte is zero, or none of the 100 bytes is
			// zero, the codec name stays empty.
			int u = 0;
			for (; u < pAudioTypeArray.length; u++) {
				if (pAudioTypeArray[u] == 0) {
					break;
				}
			}
			if (u > 0 && u < pAudioTypeArray.length) {
				try {
					this.codecType = new String(pAudioTypeArray, 0, u, "ASCII");
					TLog.debug("<AudioThread>", "mAudioCodeType is " + this.codecType);
				} catch (Exception e) {
					this.codecType = "";
					TLog.error("<AudioThread>", e.toString());
				}
			} else {
				this.codecType = "";
			}

			// Builds log text such as "2 x 44100Hz, name".
			String audioInfo = "";
			if (AudioFormat.CHANNEL_CONFIGURATION_STEREO == this.channelConfig) {
				audioInfo = audioInfo + "2 x ";
			} else if (AudioFormat.CHANNEL_CONFIGURATION_MONO == this.channelConfig) {
				audioInfo = audioInfo + "1 x ";
			}

			audioInfo = audioInfo + this.sampleRate + "Hz";
			if (this.codecType != null && this.codecType.length() > 0) {
				if (audioInfo.length() > 0) {
					audioInfo = audioInfo + ", ";
				}

				audioInfo = audioInfo + this.codecType;
			}

			if (audioInfo != null && audioInfo.length() > 0) {
				TLog.verbose("<AudioThread>", audioInfo);
			}

			// Halved streams read twice this minimum size, so that after decimation each write is
			// about one minimum buffer.
			int bufferSize = AudioTrack.getMinBufferSize(this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

			try {
				// If play() throws, running stays false, so the loop is skipped but the track is
				// still released below.
				this.track.play();

				if (forDecode44100_2) {
					this.buffer = new byte[bufferSize * 2];
				} else {
					this.buffer = new byte[bufferSize];
				}

				this.running = true;
			} catch (IllegalStateException e) {
				TLog.warn("<AudioThread>", e.toString());
				this.running = false;
			}

			int d = 0;
			while (this.running && !this.isInterrupted()) {
				d = 0;

				// Checking the flags again means a stop requested during the previous write skips
				// the next read.
				if (this.running && !this.isInterrupted() && this.playerServer != null) {
					if (forDecode44100_2) {
						d = this.playerServer.getAudioData(buffer, bufferSize * 2);
					} else {
						d = this.playerServer.getAudioData(buffer, bufferSize);
					}
				}

				if (this.running && !this.isInterrupted()) {
					if (d > 0) {
						if (forDecode44100_2) {

							// halve the sample rate by keeping every other frame (one 16-bit
							// sample per channel, so 4 bytes for stereo)
							int frame = (AudioFormat.CHANNEL_CONFIGURATION_STEREO == this.channelConfig) ? 4 : 2;
							// Frame i is copied from byte offset 2i. For stereo with d=16, frame
							// is 4: i=0 copies bytes 0..3 and i=4 copies bytes 8..11, leaving
							// d/2=8 bytes. Copying in place works because each source offset is at
							// or past its destination.
							for (int i = 0; i <= d / 2 - frame; i += frame) {
								for (int b = 0; b < frame; b++) {
									buffer[i + b] = buffer[i * 2 + b];
								}
							}

							this.track.write(buffer, 0, d / 2);
						} else {
							this.track.write(buffer, 0, d);
						}
					} else {

						// no data available: play silence
						for (int i = 0; i < bufferSize; i++) {
							buffer[i] = 0;
						}

						this.track.write(buffer, 0, bufferSize);
					}
				}
			}

			TLog.warn("<AudioThread>", "release()");
			if (this.track != null) {
				TLog.warn("<AudioThread>", "interrupt()");
				try {
					// The nested try lets release() run even if stop() throws, and the finally
					// clears the field in every case.
					try {
						this.track.stop();
					} finally {
						this.track.release();
					}
				} catch (IllegalStateException e) {

					TLog.warn("<AudioThread>", "release() failed: " + e.toString());
				} finally {
					this.track = null;
				}
			}
		} else {
			// Without stream info no track is created and the thread ends at once.
			TLog.warn("<AudioThread>", "getAudioStreamInfo failed");
		}
	}
}
