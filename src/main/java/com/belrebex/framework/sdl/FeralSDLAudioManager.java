/*
 * Bridges native audio code to Android's AudioTrack and AudioRecord through static entry points
 * that act on one shared instance, which the activity creates. openStream turns a requested
 * format, channel count and frame count into a stream the platform accepts, starts it and reports
 * what was actually granted. Write and read calls then move sample arrays through that stream. The
 * close calls stop and release it so a later open can build a fresh one.
 */
package com.belrebex.framework.sdl;

import audio.DeviceIdMapper;
import audio.DeviceIdFilter;
import audio.AudioDeviceListener;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;

import androidx.annotation.Keep;

import java.util.Arrays;

public class FeralSDLAudioManager {

	/**
	 * Every static entry point except audioSetThreadPriority reaches the streams through this
	 * instance.
	 */
	public static FeralSDLAudioManager instance = null;

	public FeralSDLActivity activity;
	/**
	 * At most one track and one record exist at a time: openStream creates each only while it is
	 * null, and the close calls null it again.
	 */
	public AudioTrack audioTrack;
	public AudioRecord audioRecord;
	public AudioDeviceListener audioDeviceCallback;

	/**
	 * Names the calling thread by direction and device, so playback on device 3 becomes
	 * "SDLAudioP3" and capture becomes "SDLAudioC3", then raises it to audio priority. Any
	 * exception is swallowed.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static void audioSetThreadPriority(boolean recording, int device_id) {
		try {
			if (recording) {
				Thread.currentThread().setName("SDLAudioC" + device_id);
			} else {
				Thread.currentThread().setName("SDLAudioP" + device_id);
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
		} catch (Exception e) {
			e.toString();
		}
	}

	@SuppressWarnings("unused")
	@Keep
	public static int[] audioOpen(int sampleRate, int audioFormat, int desiredChannels, int desiredFrames, int deviceId) {
		return instance.openStream(false, sampleRate, audioFormat, desiredChannels, desiredFrames, deviceId);
	}

	/**
	 * Loops until the whole array is written, since write may accept only part of it. For example,
	 * 4096 bytes with a first write of 1024 offers the remaining 3072 next. A zero result sleeps 1
	 * ms and retries, and a negative error code drops the rest of the buffer.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static void audioWriteByteBuffer(byte[] buffer) {
		if (instance == null) {
			return;
		}
		if (instance.audioTrack == null) {
			return;
		}
		int i = 0;
		while (i < buffer.length) {
			int result = instance.audioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) {
				i += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			} else {
				return;
			}
		}
	}

	@SuppressWarnings("unused")
	@Keep
	public static void audioWriteShortBuffer(short[] buffer) {
		if (instance == null) {
			return;
		}
		if (instance.audioTrack == null) {
			return;
		}
		int i = 0;
		while (i < buffer.length) {
			int result = instance.audioTrack.write(buffer, i, buffer.length - i);
			if (result > 0) {
				i += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Float arrays go through the write overload that takes an explicit mode, here WRITE_BLOCKING.
	 * The retry loop is the same as for bytes.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static void audioWriteFloatBuffer(float[] buffer) {
		if (instance == null) {
			return;
		}
		if (instance.audioTrack == null) {
			return;
		}
		int i = 0;
		while (i < buffer.length) {
			int result = instance.audioTrack.write(buffer, i, buffer.length - i,
					AudioTrack.WRITE_BLOCKING);
			if (result > 0) {
				i += result;
			} else if (result == 0) {
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Stops before releasing, then nulls the field so the next audioOpen builds a new track
	 * instead of reporting the old one.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static void audioClose() {
		if ((instance != null) && (instance.audioTrack != null)) {
			instance.audioTrack.stop();
			instance.audioTrack.release();
			instance.audioTrack = null;
		}
	}

	@SuppressWarnings("unused")
	@Keep
	public static int[] captureOpen(int sampleRate, int audioFormat, int desiredChannels, int desiredBufferFrames, int deviceId) {
		if (instance != null) {
			return instance.openStream(true, sampleRate, audioFormat, desiredChannels, desiredBufferFrames, deviceId);
		}
		return null;
	}

	/**
	 * Returns the element count read, or a negative error code, from the record. The flag chooses
	 * a blocking or non-blocking read. It returns 0 when no instance exists.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static int captureReadByteBuffer(byte[] buffer, boolean blocking) {
		if (instance != null) {
			return instance.audioRecord.read(buffer, 0, buffer.length, blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
		}
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public static int captureReadShortBuffer(short[] buffer, boolean blocking) {
		if (instance != null) {
			return instance.audioRecord.read(buffer, 0, buffer.length, blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
		}
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public static int captureReadFloatBuffer(float[] buffer, boolean blocking) {
		if (instance != null) {
			return instance.audioRecord.read(buffer, 0, buffer.length, blocking ? AudioRecord.READ_BLOCKING : AudioRecord.READ_NON_BLOCKING);
		}
		return 0;
	}

	@SuppressWarnings("unused")
	@Keep
	public static void captureClose() {
		if ((instance != null) && (instance.audioRecord != null)) {
			instance.audioRecord.stop();
			instance.audioRecord.release();
			instance.audioRecord = null;
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the property string is null or not numeric.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static int getAudioOutputSampleRate() {
		AudioManager audioManager = (AudioManager) instance.activity.getSystemService("audio");

		return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
	}

	@SuppressWarnings("unused")
	@Keep
	public static int getAudioOutputFramesPerBuffer() {
		AudioManager audioManager = (AudioManager) instance.activity.getSystemService("audio");

		return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
	}

	/**
	 * Each input device becomes one int through DeviceIdMapper, in the order getDevices returns
	 * them.
	 */
	@SuppressWarnings("unused")
	@Keep
	public static int[] getAudioInputDevices() {
		AudioManager audioManager = (AudioManager) instance.activity.getSystemService("audio");
		AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

		return Arrays.stream(devices)
				.mapToInt(new DeviceIdMapper())
				.toArray();
	}

	@SuppressWarnings("unused")
	@Keep
	public static int[] getAudioOutputDevices() {
		AudioManager audioManager = (AudioManager) instance.activity.getSystemService("audio");
		AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		return Arrays.stream(devices)
				.mapToInt(new DeviceIdMapper())
				.toArray();
	}

	/**
	 * Returns {sampleRate, encoding, channelCount, frames} as the platform object reports them, or
	 * null when the track or record fails to initialize. If a stream is already open, it reports
	 * that stream without creating another.
	 */
	public final int[] openStream(boolean input, int sampleRate, int requestedFormat, int desiredChannels, int desiredFrames, int deviceId) {
		switch (requestedFormat) {
			case AudioFormat.ENCODING_PCM_8BIT:
			case AudioFormat.ENCODING_PCM_16BIT:
			case AudioFormat.ENCODING_PCM_FLOAT:
				break;

			default:
				Integer.toString(requestedFormat);
				break;
		}

		int audioFormat = requestedFormat;
		// Float samples are downgraded to 16-bit below API 23 for capture and below API 21 for
		// playback.
		if (audioFormat == AudioFormat.ENCODING_PCM_FLOAT && Build.VERSION.SDK_INT < (input ? Build.VERSION_CODES.M : Build.VERSION_CODES.LOLLIPOP)) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}

		int sampleSize = 0;
		switch (audioFormat) {
			case AudioFormat.ENCODING_PCM_8BIT:
				sampleSize = 1;
				break;

			case AudioFormat.ENCODING_PCM_16BIT:
				sampleSize = 2;
				break;

			case AudioFormat.ENCODING_PCM_FLOAT:
				sampleSize = 4;
				break;

			// Any other encoding falls back to 16-bit PCM, two bytes per sample.
			default:
				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				sampleSize = 2;
				break;
		}

		int channels = 0;
		int channelCount = desiredChannels;
		if (input) {
			if (desiredChannels == 1) {
				channels = AudioFormat.CHANNEL_IN_MONO;
			} else if (desiredChannels == 2) {
				channels = AudioFormat.CHANNEL_IN_STEREO;
			} else {
				channels = AudioFormat.CHANNEL_IN_STEREO;
				channelCount = 2;
			}
		} else {
			switch (desiredChannels) {
				case 1: channels = AudioFormat.CHANNEL_OUT_MONO; break;
				case 2: channels = AudioFormat.CHANNEL_OUT_STEREO; break;
				case 3: channels = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER; break;
				case 4: channels = AudioFormat.CHANNEL_OUT_QUAD; break;
				case 5: channels = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER; break;
				case 6: channels = AudioFormat.CHANNEL_OUT_5POINT1; break;
				case 7: channels = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER; break;
				case 8: channels = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND; break;
				// Counts outside 1 to 8 fall back to stereo.
				default:
					channels = AudioFormat.CHANNEL_OUT_STEREO;
					channelCount = 2;
					break;
			}
		}

		int frameSize = sampleSize * channelCount;

		int size;
		if (input) {
			size = AudioRecord.getMinBufferSize(sampleRate, channels, audioFormat);
		} else {
			size = AudioTrack.getMinBufferSize(sampleRate, channels, audioFormat);
		}
		// Rounds the platform minimum buffer up to whole frames and never goes below the request.
		// For 16-bit stereo (frameSize 4), a 3842-byte minimum gives (3842+3)/4 = 961 frames, so a
		// request of 1024 frames keeps 1024 and allocates 4096 bytes.
		int numFrames = Math.max(desiredFrames, (size + frameSize - 1) / frameSize);

		int[] results = new int[4];
		if (input) {
			if (audioRecord == null) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channels, audioFormat, numFrames * frameSize);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					audioRecord.release();
					audioRecord = null;
					return null;
				}
				// A device id of 0 (TYPE_UNKNOWN) keeps the default routing. Otherwise the first
				// matching device is preferred, and with no match setPreferredDevice receives
				// null.
				if (deviceId != AudioDeviceInfo.TYPE_UNKNOWN) {
					AudioManager audioManager = (AudioManager) this.activity.getSystemService("audio");
					audioRecord.setPreferredDevice(Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS))
							.filter(new DeviceIdFilter(deviceId, 0))
							.findFirst()
							.orElse(null));
				}
				audioRecord.startRecording();
			}
			// These values are read back from the record, so they reflect what the platform
			// granted and not what was requested.
			results[0] = audioRecord.getSampleRate();
			results[1] = audioRecord.getAudioFormat();
			results[2] = audioRecord.getChannelCount();
		} else {
			if (audioTrack == null) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
				AudioFormat trackFormat = new AudioFormat.Builder()
						.setEncoding(audioFormat)
						.setSampleRate(sampleRate)
						.setChannelMask(channels)
						.build();
				audioTrack = new AudioTrack(audioAttributes, trackFormat, numFrames * frameSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
				if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					audioTrack.release();
					audioTrack = null;
					return null;
				}
				if (deviceId != AudioDeviceInfo.TYPE_UNKNOWN) {
					AudioManager audioManager = (AudioManager) this.activity.getSystemService("audio");
					audioTrack.setPreferredDevice(Arrays.stream(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
							.filter(new DeviceIdFilter(deviceId, 1))
							.findFirst()
							.orElse(null));
				}
				audioTrack.play();
			}
			results[0] = audioTrack.getSampleRate();
			results[1] = audioTrack.getAudioFormat();
			results[2] = audioTrack.getChannelCount();
		}
		results[3] = numFrames;
		switch (results[1]) {
			case AudioFormat.ENCODING_PCM_8BIT:
			case AudioFormat.ENCODING_PCM_16BIT:
			case AudioFormat.ENCODING_PCM_FLOAT:
				break;

			default:
				Integer.toString(results[1]);
				break;
		}

		return results;
	}

	public static native int nativeSetupJNI();
	public static native void addAudioDevice(boolean input, int deviceId);
	public static native void removeAudioDevice(boolean input, int deviceId);
}
