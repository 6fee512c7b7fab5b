/*
 * Stand-in for Ess's AudioFile (krister.Ess is served by no registry reachable here): collects the
 * written wave and, on close, saves it as a 16-bit AIFF file with every sample in each channel.
 */
package krister.Ess;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioFile {
	File file;
	float sampleRate;
	int channels;
	float[] wave = new float[0];

	public void open(String name, float sampleRate, int channels) {
		file = new File(name);
		this.sampleRate = sampleRate;
		this.channels = channels;
		wave = new float[0];
	}

	public void write(float[] samples) {
		int at = wave.length;
		wave = Arrays.copyOf(wave, at + samples.length);
		System.arraycopy(samples, 0, wave, at, samples.length);
	}

	public void close() {
		byte[] bytes = new byte[wave.length * channels * 2];
		for (int i = 0; i < wave.length; i++) {
			for (int c = 0; c < channels; c++) Ess.put16(bytes, 2 * (i * channels + c), wave[i]);
		}
		AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		try {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, wave.length),
					AudioFileFormat.Type.AIFF, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
