/*
 * Stand-in for the Ess sound library (krister.Ess), which no registry reachable here serves: only
 * what FractalWavetables calls. One 44.1 kHz, 16-bit stereo output line from javax.sound.sampled,
 * fed by one thread that mixes every playing AudioChannel. Without a line the sketch runs silent.
 */
package krister.Ess;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class Ess {
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
	static final CopyOnWriteArrayList<AudioChannel> playing = new CopyOnWriteArrayList<AudioChannel>();
	static volatile SourceDataLine line;

	public static void start(PApplet applet) {
		try {
			line = AudioSystem.getSourceDataLine(FORMAT);
			line.open(FORMAT, 4 * 8820);
			line.start();
		} catch (Exception e) {
			line = null;
			System.err.println("Ess: no audio output line, running silent: " + e);
			return;
		}
		Thread mixer = new Thread(Ess::mix, "Ess mixer");
		mixer.setDaemon(true);
		mixer.start();
	}

	public static void stop() {
		for (AudioChannel c : playing) c.stop();
		SourceDataLine out = line;
		line = null;
		if (out != null) out.close();
	}

	//a line that does not block, such as ALSA's null device, is fed no more than 0.1 s ahead of
	//the clock
	static void mix() {
		byte[] block = new byte[4 * 512];
		long started = System.nanoTime();
		long frames = 0;
		for (SourceDataLine out = line; out != null; out = line) {
			for (int frame = 0; frame < 512; frame++) {
				float left = 0, right = 0;
				for (AudioChannel c : playing) {
					float s = c.next();
					left += s * c.left;
					right += s * c.right;
				}
				put16(block, 4 * frame, left);
				put16(block, 4 * frame + 2, right);
			}
			out.write(block, 0, block.length);
			frames += 512;
			long ahead = started + frames * 1000000000L / 44100 - System.nanoTime() - 100000000L;
			if (ahead > 0) {
				try {
					Thread.sleep(ahead / 1000000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	//one sample, clipped to -1..1, as 16-bit little-endian PCM
	static void put16(byte[] bytes, int at, float sample) {
		int s = Math.round(Math.max(-1, Math.min(1, sample)) * 32767);
		bytes[at] = (byte) s;
		bytes[at + 1] = (byte) (s >> 8);
	}
}
