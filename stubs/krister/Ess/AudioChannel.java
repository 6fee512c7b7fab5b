/*
 * Stand-in for Ess's AudioChannel (krister.Ess is served by no registry reachable here): a wave
 * in samples, played by Ess's mixer from cue on, panned, muted, once, n times or without end.
 */
package krister.Ess;

public class AudioChannel {
	public float[] samples = new float[0];
	public int size;
	public int cue;
	float left = 1, right = 1;
	volatile boolean muted;
	int loops;

	public void initChannel(int n) {
		samples = new float[n];
		size = n;
	}

	//-1 left only, 0 both, 1 right only
	public void pan(float p) {
		left = Math.min(1, 1 - p);
		right = Math.min(1, 1 + p);
	}

	public void mute(boolean mute) {
		muted = mute;
	}

	//from the start, n times; -1 without end
	public void play(int n) {
		cue = 0;
		loops = n;
		Ess.playing.addIfAbsent(this);
	}

	public void stop() {
		Ess.playing.remove(this);
	}

	//the sample at cue, then on to the next; a muted channel keeps its time
	float next() {
		float s = muted ? 0 : samples[cue];
		if (++cue >= size) {
			cue = 0;
			if (loops > 0 && --loops == 0) stop();
		}
		return s;
	}
}
