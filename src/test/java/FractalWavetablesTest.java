/*
 * Drives one running FractalWavetables window from JUnit by queueing work onto its animation
 * thread and waiting for the result. get() wraps each check or change in a FutureTask,
 * Frames.pre() runs the queued tasks before the next draw(), and awaitWave() polls until the
 * sketch's playback has rewritten its wave. The job tests each reset the sliders and toggles with
 * defaults() first, then act through the sketch's own callbacks and compare patterns, buffers,
 * playheads or saved AIFF files. The rules tests call the fractal helpers directly, with worked
 * numbers.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;

import krister.Ess.AudioChannel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sojamo.drop.DropEvent;

/**
 * The sketch is started once, as its main starts it; every step that reads or changes it runs on
 * its animation thread, between two frames. Job tests run in the order of JOBS.md, job 1 first on
 * the state the start leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FractalWavetablesTest {
	/**
	 * Set once by start(), which finds the sketch among the open windows; every test after that
	 * shares it and its state.
	 */
	static FractalWavetables sketch;
	static final Frames frames = new Frames();

	interface Step {
		void run() throws Exception;
	}

	public static class Frames {
		/**
		 * Filled from the test thread and drained on the animation thread, so it has to be a
		 * concurrent queue.
		 */
		final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();

		//only what was asked before this frame, so that each step sees a draw() after the last
		public void pre() {
			// Only pre() removes tasks, so each of the n polls counted at the start returns a task
			// and never null.
			for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
		}
	}

	/**
	 * Blocks the test thread for up to 30 s. If the job threw, its cause is rethrown as it was, so
	 * a failed assertion inside the job fails the test with its own message.
	 */
	static <T> T get(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<T>(job);
		frames.tasks.add(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Adapts a void Step to the Callable that get() needs, so the caller still waits for it to
	 * finish and sees what it throws.
	 */
	static void on(Step step) throws Exception {
		get(() -> {
			step.run();
			return null;
		});
	}

	@BeforeClass
	public static void start() throws Exception {
		FractalWavetables.main(new String[0]);
		// Polls every 50 ms for up to 30 s, scanning each window's content pane until the sketch
		// is found and has drawn at least two frames.
		for (long end = System.currentTimeMillis() + 30000; sketch == null || sketch.frameCount < 2; Thread.sleep(50)) {
			assertTrue("the sketch did not start", System.currentTimeMillis() < end);
			for (Frame f : Frame.getFrames()) {
				for (Component c : ((JFrame) f).getContentPane().getComponents()) {
					if (c instanceof FractalWavetables) sketch = (FractalWavetables) c;
				}
			}
		}
		// Processing calls frames.pre() before each draw() from here on; before this line, no
		// queued task would ever run.
		sketch.registerMethod("pre", frames);
	}

	//waits until every active fractal is grown and its wave written
	static void awaitWave() throws Exception {
		// waveDirty is read on the animation thread on each poll, and the loop ends once it is
		// false; a regrow is allowed 60 s.
		for (long end = System.currentTimeMillis() + 60000; get(() -> sketch.playback.waveDirty); Thread.sleep(50)) {
			assertTrue("the wave was not rewritten", System.currentTimeMillis() < end);
		}
	}

	//the patterns, steps, duration, mode and toggles that the sketch starts with
	static void defaults() throws Exception {
		on(() -> {
			// update false pauses growth, as job7 checks, so it is turned back on here for each
			// job.
			sketch.update = true;
			sketch.mute(false);
			sketch.looping(true);
			sketch.stepsSlider.setValue(3);
			sketch.durationSlider.setValue(4);
			// Pattern a is {1, 0.1, 1} and pattern b is {1, 0.5, 1}, the values job1 expects
			// straight after start.
			float[][] values = {{1, 0.1f, 1}, {1, 0.5f, 1}};
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 3; j++) sketch.patternSliders[i].slider(j).setValue(values[i][j]);
			}
			sketch.stereo(1);
		});
		awaitWave();
	}

	static float[] wave(ArrayList segments) {
		float[] wave = new float[segments.size()];
		// The segments come as raw Doubles. They are narrowed to floats here so they can be
		// compared exactly with the channel's float samples.
		for (int i = 0; i < wave.length; i++) wave[i] = ((Double) segments.get(i)).floatValue();
		return wave;
	}

	/**
	 * Values are widened from float, so a list compares equal to a pattern taken from float slider
	 * values; 0.1f, for example, is not 0.1.
	 */
	static ArrayList<Double> doubles(float... values) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (float v : values) list.add((double) v);
		return list;
	}

	static int cue() throws Exception {
		return get(() -> sketch.playback.buffers[0].cue);
	}

	@Test
	public void job1_startGrowsBothPatternsAndPlaysThemInStereo() throws Exception {
		awaitWave();
		on(() -> {
			assertEquals(doubles(1, 0.1f, 1), sketch.fract[0].pattern());
			assertEquals(doubles(1, 0.5f, 1), sketch.fract[1].pattern());
			for (int i = 0; i < 2; i++) {
				assertEquals(11, sketch.fract[i].iteration());
				// Three steps over 11 iterations give 3^11 = 177147 samples.
				assertEquals(177147, sketch.playback.buffers[i].size);
				assertArrayEquals(wave(sketch.fract[i].getSegments()), sketch.playback.buffers[i].samples, 0);
			}
		});
		int cue = cue();
		// At 44.1 kHz, 300 ms moves a playing cue by about 13000 samples.
		Thread.sleep(300);
		assertNotEquals("the playhead stands still", cue, cue());
	}

	@Test
	public void job2_draggingOverPatternASlidersRegrowsItOnRelease() throws Exception {
		// Resets what earlier jobs changed, then waits for the wave to be regrown from it.
		defaults();
		// Pattern a's middle slider spans x 300..500 and y 50..125 in the stereo layout.
		on(() -> {
			sketch.mouseX = 400;
			sketch.mouseY = 69;
			sketch.mousePressed = true;
			sketch.mousePressed();
		});
		on(() -> {
			sketch.mousePressed = false;
			sketch.mouseReleased();
		});
		awaitWave();
		// The slider's value runs from 1 at its top to -1 at its bottom: (125 - 69) / 75 = 0.7467,
		// and 0.7467 * 2 - 1 = 0.4933.
		float dragged = (50 + 75 - 69) / 75f * 2 - 1;
		on(() -> {
			assertEquals(doubles(1, dragged, 1), sketch.fract[0].pattern());
			assertEquals(doubles(1, 0.5f, 1), sketch.fract[1].pattern());
			assertArrayEquals(wave(sketch.fract[0].getSegments()), sketch.playback.buffers[0].samples, 0);
			// With a first value of 1, sample 1 is 1^10 * dragged.
			assertEquals(dragged, sketch.playback.buffers[0].samples[1], 1e-6);
		});
	}

	@Test
	public void job3_stepsZeroesEverySliderAndRegrowsOnRelease() throws Exception {
		defaults();
		on(() -> {
			// 5.2 gives 5 steps. 5^7 = 78125 is under the 176400 samples of 4 s, so 5^8 = 390625
			// is needed.
			sketch.stepsSlider.setValue(5.2f);
			sketch.mouseReleased();
		});
		awaitWave();
		on(() -> {
			for (int i = 0; i < 2; i++) {
				assertEquals(5, sketch.patternSliders[i].size());
				assertEquals(doubles(0, 0, 0, 0, 0), sketch.fract[i].pattern());
				assertEquals(390625, sketch.playback.buffers[i].size);
			}
		});
	}

	@Test
	public void job4_durationRewritesTheWaveOnlyWhenTheIterationCountChanges() throws Exception {
		defaults();
		AudioChannel before = get(() -> sketch.playback.buffers[0]);
		on(() -> {
			// 3.5 s is 154350 samples, still covered by 3^11, so nothing is rewritten, which is
			// checked within this same frame. 10 s is 441000 samples and needs 3^12 = 531441.
			sketch.durationSlider.setValue(3.5f);
			sketch.mouseReleased();
			assertFalse(sketch.playback.waveDirty);
			assertSame(before, sketch.playback.buffers[0]);
			sketch.durationSlider.setValue(10);
			sketch.mouseReleased();
		});
		awaitWave();
		on(() -> {
			assertEquals(12, sketch.fract[0].iteration());
			assertEquals(531441, sketch.playback.buffers[0].size);
		});
	}

	@Test
	public void job5_modesChooseWhatIsShownAndPlayed() throws Exception {
		defaults();
		on(() -> sketch.a(1));
		awaitWave();
		on(() -> {
			assertArrayEquals(wave(sketch.fract[0].getSegments()), sketch.playback.buffers[0].samples, 0);
			assertNull(sketch.playback.buffers[1]);
			sketch.b(1);
		});
		awaitWave();
		on(() -> {
			assertArrayEquals(wave(sketch.fract[1].getSegments()), sketch.playback.buffers[0].samples, 0);
			assertNull(sketch.playback.buffers[1]);
			sketch.morph(1);
		});
		awaitWave();
		on(() -> {
			for (int i = 0; i < 2; i++) {
				// Rebuilds the expected morph: pattern i blended toward the other pattern over the
				// same 11 iterations.
				FractalWavetables.FloatFract blend = sketch.new FloatFract();
				blend.setPattern(sketch.fract[i].pattern());
				blend.setMorphPattern(sketch.fract[1 - i].pattern());
				for (int n = 0; n < 11; n++) blend.iterate();
				assertArrayEquals(wave(blend.getSegments()), sketch.playback.buffers[i].samples, 0);
			}
		});
	}

	@Test
	public void job6_swapExchangesThePatterns() throws Exception {
		defaults();
		on(() -> sketch.swap(1));
		awaitWave();
		on(() -> {
			assertEquals(doubles(1, 0.5f, 1), sketch.fract[0].pattern());
			assertEquals(doubles(1, 0.1f, 1), sketch.fract[1].pattern());
			// Pattern a's first value is now 1, so sample 1 is b's middle value, 0.5.
			assertEquals(0.5f, sketch.playback.buffers[0].samples[1], 0);
		});
	}

	@Test
	public void job7_togglesMuteLoopAndAutoupdate() throws Exception {
		defaults();
		// muted is not public, so it is read through reflection.
		Field muted = AudioChannel.class.getDeclaredField("muted");
		muted.setAccessible(true);
		on(() -> {
			sketch.mute(true);
			assertTrue(muted.getBoolean(sketch.playback.buffers[0]));
			// 0.25 s makes a wave of 3^9 samples, under half a second.
			sketch.durationSlider.setValue(0.25f);
			sketch.mouseReleased();
		});
		awaitWave();
		on(() -> assertTrue("a rewritten wave stays muted", muted.getBoolean(sketch.playback.buffers[0])));
		// The 19683-sample wave lasts about 0.45 s. After 1 s it has played once, and next() has
		// left cue at 0.
		on(() -> sketch.looping(false));
		Thread.sleep(1000);
		assertEquals("played once, it stops at the start", 0, cue());
		Thread.sleep(100);
		assertEquals(0, cue());
		on(() -> sketch.looping(true));
		Thread.sleep(1000);
		assertNotEquals(cue(), cue());

		on(() -> {
			sketch.update = false;
			sketch.swap(1);
		});
		// An empty step waits out one more frame, so a draw() runs while growth is paused.
		on(() -> {});
		on(() -> assertEquals("paused, it does not grow", 0, sketch.fract[0].iteration()));
		on(() -> sketch.update = true);
		awaitWave();
		// 9 iterations, because the duration is still 0.25 s.
		on(() -> assertEquals(9, sketch.fract[0].iteration()));
	}

	@Test
	public void job8_saveWritesEachShownPatternsWave() throws Exception {
		defaults();
		Map<Step, String[]> modes = new LinkedHashMap<Step, String[]>();
		// Names are fw_ plus two hex digits per value: 0.1 gives (1.1 / 2) * 255 = 140 = 8c, and
		// 0.5 gives 191 = bf. Index i of each array goes with fract[i], and null marks a pattern
		// that is not shown.
		modes.put(() -> sketch.a(1), new String[] {"fw_ff8cff.aif"});
		modes.put(() -> sketch.b(1), new String[] {null, "fw_ffbfff.aif"});
		modes.put(() -> sketch.stereo(1), new String[] {"fw_ff8cff.aif", "fw_ffbfff.aif"});
		modes.put(() -> sketch.morph(1), new String[] {"fw_ff8cff->ffbfff.aif", "fw_ffbfff->ff8cff.aif"});
		for (Map.Entry<Step, String[]> mode : modes.entrySet()) {
			// Save before the wave is written saves nothing.
			on(() -> {
				mode.getKey().run();
				sketch.save(1);
			});
			awaitWave();
			String[] names = mode.getValue();
			for (String name : names) {
				// Old files are deleted first, so isFile() proves that this save wrote them.
				if (name != null) new File(name).delete();
			}
			on(() -> sketch.save(1));
			for (int i = 0; i < names.length; i++) {
				if (names[i] == null) continue;
				File file = new File(names[i]);
				assertTrue(names[i], file.isFile());
				assertEquals(AudioFileFormat.Type.AIFF, AudioSystem.getAudioFileFormat(file).getType());
				AudioInputStream in = AudioSystem.getAudioInputStream(file);
				AudioFormat format = in.getFormat();
				assertEquals(44100, format.getSampleRate(), 0);
				assertEquals(2, format.getChannels());
				assertEquals(16, format.getSampleSizeInBits());
				int ix = i;
				float[] wave = get(() -> wave(sketch.fract[ix].getSegments()));
				assertEquals(wave.length, in.getFrameLength());
				byte[] bytes = in.readAllBytes();
				// Two channels of 2 bytes each make 4 bytes per frame.
				assertEquals(wave.length * 4, bytes.length);
				float worst = 0;
				for (int k = 0; k < bytes.length / 2; k++) {
					// The AIFF data is read big-endian. k / 2 maps both channels of frame k onto
					// the same wave sample, and the tolerance allows one step of 16-bit rounding.
					float sample = (short) ((bytes[2 * k] << 8) | (bytes[2 * k + 1] & 0xff)) / 32767f;
					worst = Math.max(worst, Math.abs(wave[k / 2] - sample));
				}
				assertTrue(names[i] + " differs from its wave by " + worst, worst <= 1 / 32767f);
			}
		}
	}

	@Test
	public void job9_droppingASavedFileRestoresTheShownPattern() throws Exception {
		defaults();
		File saved = new File("fw_00ff7f40.aif");
		// This name does not follow the fw_ pattern, so dropping it must leave the pattern and the
		// buffer untouched.
		File other = new File("notes.aif");
		saved.createNewFile();
		other.createNewFile();
		File morphed = new File("fw_ff00->00ff.aif");
		morphed.createNewFile();
		on(() -> sketch.b(1));
		awaitWave();
		// For a morph file name, the part before "->" is read: ff00 gives {1, -1}.
		on(() -> sketch.dropEvent(new DropEvent(morphed)));
		awaitWave();
		on(() -> assertEquals(doubles(1, -1), sketch.fract[1].pattern()));
		on(() -> sketch.dropEvent(new DropEvent(saved)));
		awaitWave();
		// 00ff7f40 gives four values, so 4 steps. 4^8 = 65536 is under 4 s of samples, so the wave
		// has 4^9 = 262144 samples.
		List<Double> restored = doubles(-1, 1, 2 * (0x7f / 255f) - 1, 2 * (0x40 / 255f) - 1);
		on(() -> {
			assertEquals(4, Math.round(sketch.stepsSlider.value()));
			for (int j = 0; j < 4; j++) {
				assertEquals(restored.get(j), sketch.patternSliders[1].slider(j).value(), 0);
			}
			assertEquals(restored, sketch.fract[1].pattern());
			assertArrayEquals(wave(sketch.fract[1].getSegments()), sketch.playback.buffers[0].samples, 0);
			assertEquals(262144, sketch.playback.buffers[0].size);
		});
		AudioChannel before = get(() -> sketch.playback.buffers[0]);
		on(() -> {
			sketch.dropEvent(new DropEvent(other));
			assertEquals(restored, sketch.fract[1].pattern());
			assertSame(before, sketch.playback.buffers[0]);
		});
	}

	@Test
	public void rules_iterationBoundsCoverTheDurationWithOneFewerAtFourTimes() throws Exception {
		on(() -> {
			sketch.stepsSlider.setValue(3);
			sketch.durationSlider.setValue(4);
			// 3^10 = 59049 is under 4 s of samples, 3^11 = 177147 covers them.
			assertEquals(11, sketch.calculateIterationBounds(0));
			sketch.stepsSlider.setValue(80);
			sketch.durationSlider.setValue(30);
			// 80^4 covers 30 s more than four times over, so 80^3 it is.
			assertEquals(3, sketch.calculateIterationBounds(0));
		});
	}

	@Test
	public void rules_iterateScalesThePatternBySegmentAndMorphBlendsAlongTheList() throws Exception {
		FractalWavetables.FloatFract f = sketch.new FloatFract();
		f.setPattern(doubles(0.5f, -1));
		f.iterate();
		f.iterate();
		// Each iteration replaces each segment with the pattern scaled by that segment: {0.5, -1}
		// becomes {0.5*0.5, 0.5*-1, -1*0.5, -1*-1}.
		assertEquals(doubles(0.25f, -0.5f, -0.5f, 1), f.getSegments());
		assertEquals(2, f.iteration());

		// The comment's example: 2 old segments and 3 values give 6 points, a step of 0.2.
		f.setPattern(doubles(1, 1, 1));
		f.setMorphPattern(doubles(0, 0, 0));
		// The segments are set directly, so the blend starts from two known segments.
		f.segments = (doubles(1, -1));
		f.iterate();
		double[] expected = {1, 0.8, 0.6, -0.4, -0.2, 0};
		for (int i = 0; i < 6; i++) assertEquals(expected[i], (Double) f.getSegments().get(i), 1e-6);
	}

	@Test
	public void rules_patternNamesAreTwoHexDigitsPerValue() throws Exception {
		FractalWavetables.FloatFract f = sketch.new FloatFract();
		f.setPattern(doubles(-1, 0, 1, 1.5f, -0.99f));
		// As the expected string shows, 0 gives 7f (127.5 cut down), 1.5 is held at ff, and -0.99
		// gives 01 (1.275 cut down).
		assertEquals("007fffff01", f.toString());
		FractalWavetables.FloatFract read = sketch.new FloatFract("00ff7f");
		assertEquals(doubles(-1, 1, 2 * (127 / 255f) - 1), read.pattern());
		assertEquals("00ff7f", read.toString());
	}

	@Test
	public void rules_patternsSameWantsEqualLengthAndValues() {
		// Same values with a different length, or the same length with one different value, count
		// as different.
		assertTrue(sketch.patternsSame(doubles(1, 0.5f), doubles(1, 0.5f)));
		assertFalse(sketch.patternsSame(doubles(1, 0.5f), doubles(1)));
		assertFalse(sketch.patternsSame(doubles(1, 0.5f), doubles(1, 0.4f)));
	}
}
