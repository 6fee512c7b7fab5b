/*
 * Builds audio wavetables by self-similar multiplication: each pattern of slider values in -1..1
 * multiplies every segment of the previous iteration, so after n iterations a pattern of k values
 * yields k^n samples. Mouse releases and buttons feed updateFractalSettings, which resets a
 * FloatFract and its IterationView whenever values change. draw then advances each active fractal
 * one iteration per frame up to targetIteration, drawing a row each time. Once no fractal
 * advanced, draw writes the segments into FWAudio channels and plays them. numPatternsActive and
 * patternOffset pick the active patterns, and FWAudio.waveDirty marks audio that must be
 * rewritten.
 */
import controlP5.ControlP5;
import controlP5.Slider;

import java.io.File;
import java.util.ArrayList;

import krister.Ess.AudioChannel;
import krister.Ess.AudioFile;
import krister.Ess.Ess;

import processing.core.PApplet;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

public class FractalWavetables extends PApplet {
	
	/**
	 * Sample rate used both to size the iteration count and in the saved file header.
	 */
	final int SR = 44100;
	/**
	 * Capacity of each slider pool and upper bound of the steps slider, so setSize never indexes
	 * past the pool.
	 */
	final int MAX_SLIDERS = 80;
	final int LEFT_MARGIN = 100;
	final int NUM_PATTERNS = 2;
	FloatFract fract[] = new FloatFract[NUM_PATTERNS];
	/**
	 * The active fractals are indices patternOffset to patternOffset+numPatternsActive-1: a gives
	 * 1/0, b gives 1/1, stereo and morph give 2/0; stereo(1) in setup overwrites these starting
	 * values.
	 */
	int numPatternsActive = 1;
	int patternOffset = 1;
	boolean morphing = false;
	/**
	 * Shares its name with the autoupdate toggle; while false, draw only redraws sliders and
	 * playhead.
	 */
	boolean update = true;
	float curDuration = 0;
	/**
	 * Iteration count every active fractal grows to in draw, set from pool 0's size and the
	 * duration.
	 */
	int targetIteration = 0;
	FWAudio playback;
	
	SDrop drop;
	public ControlP5 controlP5;
	Slider stepsSlider;
	Slider durationSlider;
	
	FWSliderPool[] patternSliders = new FWSliderPool[NUM_PATTERNS];
	IterationView fractView[] = new IterationView[NUM_PATTERNS];
	
	ArrayList mouseListeners = new ArrayList();

	public void setup() {
		Ess.start(this);
		playback = new FWAudio();
		
		drop = new SDrop(this);
		size(800, 600);
		colorMode(HSB, 1);
		background(0);
		
		controlP5 = new ControlP5(this);
		int w = 77;
		int h = 20;
		int y = 14;
		int i = 1;
		controlP5.addButton("a", 1, LEFT_MARGIN, y, w, h);
		// Each button sits w+10 pixels right of the previous one as i counts up.
		controlP5.addButton("b", 1, LEFT_MARGIN + (i++)*(w+10), y, w, h);
		controlP5.addButton("stereo", 1, LEFT_MARGIN + (i++)*(w+10), y, w, h).setLabel("stereo");
		controlP5.addButton("morph", 1, LEFT_MARGIN + (i++)*(w+10), y, w, h);
		controlP5.addButton("swap", 1, LEFT_MARGIN + (i++)*(w+10), y, w, h).setLabel("swap a<->b");
		if (!online) controlP5.addButton("save", 1, LEFT_MARGIN + (i++)*(w+10), y, w, h).setLabel("Save Audio");
		int chw = 20;
		int chh = 20;
		int chy = 300;
		i = 0;
		controlP5.addToggle("mute", false, LEFT_MARGIN + (i++)*(chw+10), chy, chw, chh);
		controlP5.addToggle("looping", true, LEFT_MARGIN + (i++)*(chw+10), chy, chw, chh).setLabel("loop");
		// The extra 1 leaves one empty slot between loop and autoupdate.
		controlP5.addToggle("update", true, LEFT_MARGIN + (1+i++)*(chw+10), chy, chw, chh).setLabel("autoupdate");
		
		// The upper bound is MAX_SLIDERS, the pool capacity that setSize indexes into.
		stepsSlider = controlP5.addSlider("steps", 2.0f, MAX_SLIDERS, 3.0f, LEFT_MARGIN, 245, width-200, 10);
		stepsSlider.setLabel("");
		durationSlider = controlP5.addSlider("duration", 0.25f, 30.0f, 4f, LEFT_MARGIN, 275, width-200, 10);
		durationSlider.setLabel("seconds");
		durationSlider.setDecimalPrecision(2);
		controlP5.addTextlabel("patternLabel", "pattern", LEFT_MARGIN - 43, 50 + 71);
		controlP5.addTextlabel("stepsLabel", "steps", LEFT_MARGIN - 33, 245 + 1);
		controlP5.addTextlabel("durationLabel", "duration", LEFT_MARGIN - 47, 275 + 1);
		controlP5.addTextlabel("1", "1", LEFT_MARGIN + width - 200 + 10, 50 + 0);
		controlP5.addTextlabel("0", "0", LEFT_MARGIN + width - 200 + 10, 123 + 0);
		controlP5.addTextlabel("-1", "-1", LEFT_MARGIN + width - 200 + 8, 193 + 0);
		for(i = 0; i < NUM_PATTERNS; i++) {
			fract[i] = new FloatFract();
			// Pools start at y 0 and height 0; setSingleView or setDoubleView, reached through
			// stereo(1) below, gives them real geometry.
			patternSliders[i] = new FWSliderPool(round(stepsSlider.value()),
					MAX_SLIDERS, LEFT_MARGIN, 0, width - 200, 0);
			// Three defaults match the steps slider's starting value of 3, which sets the loop
			// bound; pattern a becomes {1, 0.1, 1} and b {1, 0.5, 1}.
			float[] defaults = {1, 0.5f, 1};
			if(i == 0) defaults[1] = 0.1f;
			for(int j = 0; j < patternSliders[i].size(); j++) {
				patternSliders[i].slider(j).setValue(defaults[j]);
			}
			fractView[i] = new IterationView(fract[i].getSegments(),
					10, 0, 0, width, 0);
			mouseListeners.add(patternSliders[i]);
		}
		// Lays out both patterns and runs updateFractalSettings, which computes targetIteration
		// and seeds both fractals.
		stereo(1); //to set up

	}
	
	public void a(float theValue) {
		numPatternsActive = 1;
		patternOffset = 0;
		morphing = false;
		setSingleView(0);
	}
	
	public void b(float theValue) {
		numPatternsActive = 1;
		patternOffset = 1;
		morphing = false;
		setSingleView(1);
	}
	
	public void stereo(float theValue) {
		numPatternsActive = 2;
		patternOffset = 0;
		morphing = false;
		setDoubleView();
	}
	
	public void morph(float theValue) {
		numPatternsActive = 2;
		patternOffset = 0;
		morphing = true;
		setDoubleView();
		
	}
	
	public void looping(boolean aLooping) {
		playback.setLooping(aLooping);
	}
	
	public void mute(boolean aMute) {
		playback.setMute(aMute);
	}
	
	/**
	 * index must be 0 or 1, since 1-index names the other pattern; the negative view height makes
	 * rows stack upward from height-30.
	 */
	public void setSingleView(int index) {
		patternSliders[index].clear();
		patternSliders[1 - index].clear();
		
		patternSliders[index].setHeight(160);
		patternSliders[index].setY(50);
		patternSliders[index].show();
		patternSliders[1 - index].hide();
		
		fractView[index].setY(height-30);
		fractView[index].setHeight(-230);
		fractView[index].show();
		fractView[1 - index].hide();
		
		// Forces updateFractalSettings to rebuild even when slider values are unchanged.
		playback.waveDirty = true;
		updateFractalSettings();
	}
	
	public void setDoubleView() {
		for(int i = 0; i < numPatternsActive; i++) {
			patternSliders[i].clear();
			patternSliders[i].setY(50 + (i*85));
			patternSliders[i].setHeight(75);
			patternSliders[i].show();
			fractView[i].clear();
			fractView[i].setY(height - 150);
			// View 0 grows upward and view 1 downward from height-150; IterationView divides -115
			// by 10 with integer division, so rows are 11 pixels tall.
			fractView[i].setHeight( (i==0?-1:1) * 230 / 2 );
			fractView[i].show();
		}
		playback.waveDirty = true;
		updateFractalSettings();
	}
	
	public void swap(float theValue) {
		float swap;
		// Both pools share one size because checkNumSliders always resizes them together.
		for(int i = 0; i < patternSliders[0].size(); i++) {
			swap = patternSliders[0].slider(i).value();
			patternSliders[0].slider(i).setValue(patternSliders[1].slider(i).value());
			patternSliders[1].slider(i).setValue(swap);
		}
		playback.waveDirty = true;
		updateFractalSettings();
	}

	/**
	 * Resizing in checkNumSliders zeroes every slider, so a step change discards the drawn
	 * pattern.
	 */
	public void steps(float theValue) {
		stepsSlider.setValueLabel(""+round(theValue));
		checkNumSliders();
	}
	
	/**
	 * Duration takes effect on mouse release through checkDuration, not here.
	 */
	public void duration(float theValue) {
	}
	
	public void save(float theValue) {
		doSave();
	}

	public void stop() {
		Ess.stop();
		super.stop();
	}

	public void draw() {
		for(int i = 0; i < numPatternsActive; i++)
			patternSliders[i + patternOffset].draw();
		playback.drawPlayhead();
		
		if(!update) return;
		
		boolean drewStuff = false;
		for(int i = 0; i < numPatternsActive; i++) {
			int ix = i + patternOffset;
			// The current row is drawn before iterating, then the view receives the new segments
			// and moves to the next row.
			if(fract[ix].iteration() < targetIteration) {
				fractView[ix].draw();
				fract[ix].iterate();
				fractView[ix].setNextIteration(fract[ix].getSegments());
				drewStuff = true;
			}
		}
		// Audio is written only when every active fractal reached targetIteration; audioPlaying is
		// already true because updateFractalSettings called playAudio while the wave was dirty.
		if(!drewStuff && playback.waveDirty && playback.audioPlaying) {
			playback.stopAudio();
			// Mono writes into channel 0; the stereo path reads fract 0 and 1 directly, which
			// matches because both two-pattern modes set patternOffset to 0.
			if(numPatternsActive != 2) {
				for(int i = 0; i < numPatternsActive; i++) {
					int ix = i + patternOffset;
					playback.writeAudio(fract[ix].getSegments(), i);
				}
			} else {
				playback.writeStereoAudio(fract[0].getSegments(), fract[1].getSegments());
			}
			playback.playAudio();
		}
	}
	
	public void mousePressed() {
		for(int i = 0; i < mouseListeners.size(); i++) {
			((MouseListener) mouseListeners.get(i)).mousePressed();
		}
	}
	/**
	 * Pools unlock first, then steps and duration are applied before the values are read, so the
	 * value lists match the new pool sizes.
	 */
	public void mouseReleased() {
		for(int i = 0; i < mouseListeners.size(); i++) {
			((MouseListener) mouseListeners.get(i)).mouseReleased();
		}
		checkNumSliders();
		checkDuration();
		updateFractalSettings();
	}
	
	public void dropEvent(DropEvent theDropEvent) {
		
		if(theDropEvent.isFile()) {
			File f = theDropEvent.file();
		
			// Only the file name is used; doRestore reads the pattern from it.
			if(f.isFile()) doRestore(f.getName());
		}
	}
	
	public void doSave() {
		// Nothing to save until the wave of the current patterns has been written.
		if(playback.waveDirty) return;
		playback.stopAudio();
		
		String fractName;
		// One file per active pattern, with i selecting the matching audio channel.
		for(int i = 0; i < numPatternsActive; i++) {
			int ix = i + patternOffset;
			if(morphing) {
				fractName = "fw_"+fract[ix].toString() + "->" + fract[1 - ix].toString();
			} else {
				fractName = "fw_"+fract[ix].toString();
			}
			// With 80 steps a morph name is 3 + 160 + 2 + 160 = 325 characters, so it is cut to
			// 250 before ".aif" is added.
			if(fractName.length() > 250) fractName = fractName.substring(0, 250);
			String fileName = fractName + ".aif";
			print("Save path: " + fileName + "\n");
			playback.writeSoundFile(fileName, i);
		}
		playback.playAudio();
	}
	
	public void doRestore(String fileName) {
		if( fileName.endsWith(".aif") && fileName.startsWith("fw_")) {
			// Strips the "fw_" prefix and ".aif" suffix, leaving the hex pattern written by
			// doSave; a morph file's name also holds the other pattern after "->".
			String frStr = fileName.substring(3, fileName.length() - 4).split("->")[0];
			// Audio is invalidated so draw rewrites it once the restored pattern has iterated.
			playback.stopAudio();
			playback.invalidateAudio();
			FloatFract restored = new FloatFract(frStr);
			stepsSlider.setValue(restored.pattern().size());
			// Resizing zeroes the pool, so it must happen before the restored values are written.
			checkNumSliders();
			checkDuration();
			// Values go only into the first active pool, which is pattern a in stereo and morph.
			for(int i = 0; i < patternSliders[patternOffset].size(); i++) {
				patternSliders[patternOffset].slider(i).setValue(((Double)restored.pattern().get(i)).floatValue());
			}
			updateFractalSettings();
			playback.playAudio();
		}
	}
	
	public void checkNumSliders() {
		for(int i = 0; i < NUM_PATTERNS; i++) {
			// Only pools whose size differs are resized, and playback stops first.
			if(patternSliders[i].size() != round(stepsSlider.value())) {
				playback.stopAudio();
				patternSliders[i].setSize(round(stepsSlider.value()));
				Runtime.getRuntime().gc();
			}
		}
	}
	
	public void checkDuration() {
		if(curDuration != durationSlider.value()) {
			curDuration = durationSlider.value();
			// The count is compared before deciding, so a duration change that keeps the same
			// iteration count leaves the audio alone; with 3 steps both 2 s and 4 s give 11
			// iterations.
			if(targetIteration != calculateIterationBounds(0)) {
				playback.waveDirty = true;
			}
		}
	}
	
	//check the slider values of each active pattern; if they differ from the
	//current patterns (or the wave is dirty), reset the fractals and views
	//and invalidate the audio so it gets rewritten once iterating is done.
	public void updateFractalSettings() {
		boolean changed = false;
		
		boolean force = playback.waveDirty;
		ArrayList[] vals = new ArrayList[numPatternsActive];
		for(int i = 0; i < numPatternsActive; i++) {
			// Outside morph mode the morph pattern is cleared so iterate uses the plain path.
			if(!morphing) fract[i + patternOffset].setMorphPattern(null);
			vals[i] = new ArrayList(patternSliders[i + patternOffset].size());
			for(int j = 0; j < patternSliders[i + patternOffset].size(); j++) {
				vals[i].add(new Double(patternSliders[i + patternOffset].slider(j).value()));
			}
			// waveDirty forces a rebuild even when every value matches, which the view and swap
			// handlers rely on.
			if(force || !patternsSame(vals[i], fract[i + patternOffset].pattern())) {
				changed = true;
			}
		}
		if(!changed) return;
		
		targetIteration = calculateIterationBounds(0);

		for(int i = 0; i < numPatternsActive; i++) {
			fract[i + patternOffset].setPattern(vals[i]);
			// In morph mode fractal 0 blends toward b's values and fractal 1 toward a's.
			if(morphing) fract[i + patternOffset].setMorphPattern(vals[1 - i]);
			fractView[i + patternOffset].reset(this);
			fractView[i + patternOffset].setNextIteration(fract[i + patternOffset].getSegments());
		}
		playback.invalidateAudio();
		Runtime.getRuntime().gc();
		// playAudio returns early because invalidateAudio set waveDirty, so this only records that
		// playback is wanted; draw starts the sound after writing it.
		playback.playAudio();
	}
	
	//number of iterations needed so the result covers the chosen duration,
	//one fewer if that would overshoot it by four times or more
	public int calculateIterationBounds(int index) {
		float seconds = durationSlider.value();
		// With 3 steps and 4 s, ln(176400)/ln(3) is about 10.996, giving 11 and 3^11 = 177147
		// samples, about 4.02 s; with 80 steps and 0.25 s the ceiling gives 3, but 80^3 = 512000
		// reaches 4 × 11025, so 2 iterations (6400 samples) are used.
		int iterations = ceil(log(SR * seconds) / log(patternSliders[index].size()));
		if(pow(patternSliders[index].size(), iterations) >= SR * seconds * 4) iterations--;
		return iterations;
	}

	public static void main(String args[]) {
		PApplet.main(new String[] {"--bgcolor=#c0c0c0", "FractalWavetables" });
	}

	//nested classes
	
	public class FWAudio {
		
		/**
		 * Channel 0 carries mono or left, channel 1 right; both are nulled by invalidateAudio.
		 */
		public AudioChannel buffers[] = new AudioChannel[2];
		public boolean waveDirty = false;
		/**
		 * Records that playback is wanted, even while the wave is still dirty and nothing can
		 * sound.
		 */
		public boolean audioPlaying = false;
		public boolean looping = true;
		public boolean muted = false;
		
		public void writeStereoAudio(ArrayList ls, ArrayList rs) {
			writeAudio(ls, 0);
			writeAudio(rs, 1);
			buffers[0].pan(-1f);
			buffers[1].pan(1f);
		}
		
		/**
		 * One sample per segment, so the buffer length equals pattern size raised to the iteration
		 * count; the stored muted flag is applied so a new channel keeps the mute state.
		 */
		public void writeAudio(ArrayList segments, int index) {
			int segSz = segments.size();
			buffers[index] = new AudioChannel();
			buffers[index].initChannel(segSz);
			float[] floatHolder = new float[segSz];
			for(int i = 0; i < segSz; i++) {
				floatHolder[i] = ((Double)segments.get(i)).floatValue();
			}
			buffers[index].samples = floatHolder;
			buffers[index].pan(0f);
			buffers[index].mute(muted);
			waveDirty = false;
		}
		
		public void writeSoundFile(String name, int index) {
			AudioFile soundfile = new AudioFile();
			// The header is written at the sample rate SR with two channels.
			soundfile.open(name, SR, 2);
			soundfile.write(buffers[index].samples);
			soundfile.close();
		}
		
		public void invalidateAudio() {
			stopBuffers();
			buffers[1] = buffers[0] = null;
			waveDirty = true;
		}
		
		public void stopAudio() {
			stopBuffers();
			audioPlaying = false;
		}
		
		public void playAudio() {
			audioPlaying = true;
			// Nothing starts while dirty; draw calls this again after writing the audio.
			if(waveDirty) return;
			for(int i = 0; i < buffers.length; i++) {
				if(buffers[i] != null) {
					buffers[i].stop();
					// Passes -1 when looping is on and 1 otherwise, after stopping so playback
					// restarts.
					buffers[i].play(looping?-1:1);
				}
			}
		}
		
		public void setLooping(boolean isLooping) {
			// Acts only on an actual change, restarting playback so the new play count applies.
			if((isLooping && !looping) || (!isLooping && looping)) {
				looping = isLooping;
				stopBuffers();
				playAudio();
			}
		}
		
		public void setMute(boolean mute) {
			muted = mute;
			for(int i = 0; i < buffers.length; i++) {
				if(buffers[i] != null) {
					buffers[i].mute(mute);
				}
			}
		}
		
		//call this during draw loop
		public void drawPlayhead() {
			// The strip is erased for each non-null buffer, so only the last buffer's line stays
			// visible; a cue halfway through puts the line at x 400.
			for(int i = 0; i < buffers.length; i++) {
				if(buffers[i] != null) {
					fill(0);
					stroke(0);
					rect(0, height, width, -20);
					float ppos = buffers[i].cue * 1.0f / buffers[i].size;
					stroke(0.25f,0.8f,1);
					line(width * ppos, height, width * ppos, height-19);
				}
			}
		}
		
		private void stopBuffers() {
			for(int i = 0; i < buffers.length; i++) {
				if(buffers[i] != null) {
					buffers[i].stop();
				}
			}
		}
	}
	
	//my slider class, like a rectangle getting erased with varying value
	class FWSlider {
		float x, y, w, h;
		float value;
		float minVal;
		float maxVal;
		float range;
		boolean logarithmic;
		FWSliderPool parent;
		
		public FWSlider(FWSliderPool p) {
			parent = p;
		}
		
		public void setRange(float minVal, float maxVal) {
			this.minVal = minVal;
			this.maxVal = maxVal;
			range = maxVal - minVal;
		}
		
		public void setSize(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		
		public void setValue(float newValue) {
			value = newValue;
		}
		
		public float value() {
			return value;
		}
		
		public void setLogarithmic() {
			logarithmic = true;
		}
		
		public void draw() {
			// The slider follows the mouse only while its pool is locked by a press inside it.
			if(parent.lock && mousePressed) {
				updatePosition();
			}
			
			float r = abs(value);
			// Brightness is the magnitude; negatives are drawn saturated at hue 0, positives grey.
			float saturation = (value < 0) ? 1:0;
			int c = color(0, saturation, r);
			//draw bounds
			stroke(0.35f);
			fill(c);
			rect(x-1,y-1, w+2,h+2);
			//draw center line
			stroke(0.25f);
			line(x,y+(h/2), x+w,y+(h/2));
			//draw the value marker
			stroke(0.5f, 0.8f, 0.65f);
			fill(0.5f, 0.8f, 0.65f);
			// With range -1..1 a value of 0 places the marker at y + h/2 and 1 at the top edge.
			rect(x, y + (h * (maxVal - value)/(maxVal - minVal)), w, 1);
		}
		
		public boolean mouseOver() {
			int margin = 3;
			if(mouseX >= x && mouseX <= x+w && mouseY >= y-margin && mouseY <= y+h+margin) return true;
			return false;
		}
		
		public void updatePosition() {
			if(mouseOver()) {
				// The mouse height is mapped to 0..1 from the bottom, clamped, then scaled into
				// range; 40 pixels above the bottom of a 160-pixel slider gives 0.25 × 2 - 1 =
				// -0.5.
				value = (y + h - mouseY)/h;
				value = min(1, max(0, value));
				value *= range;
				value += minVal;
			}
		}
	}
	
	class FWSliderPool implements MouseListener {
		protected FWSlider[] sliders;
		protected int size;
		boolean lock;
		boolean visible;
		public int x, y, w, h;
		
		public FWSliderPool(int initialSize, int capacity, int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			visible = true;
			lock = false;
			// All capacity sliders are made up front with range -1..1; only the first size are
			// laid out and drawn.
			sliders = new FWSlider[capacity];
			for(int i = 0; i < capacity; i++) {
				sliders[i] = new FWSlider(this);
				sliders[i].setRange(-1, 1);
			}
			setSize(initialSize);
		}
		
		public FWSlider slider(int i) {
			return sliders[i];
		}
		
		public void mouseDragged() {
		}
		public void mousePressed() {
			if(visible && mouseOver()) {
				lock = true;
			}
		}
		public void mouseReleased() {
			lock = false;
		}
		
		public void hide() { visible = false; }
		public void show() { visible = true; }
		
		public int size() { return size; }
		
		public void setSize(int newSize) {
			size = newSize;
			// Sliders split the width evenly: 600 pixels and 3 steps give 200 each; newSize must
			// not exceed the capacity.
			float sliderWidth = w * 1.0f / newSize;
			for(int i = 0; i < newSize; i++) {
				sliders[i].setSize(x + i*sliderWidth, y, sliderWidth, h);
				sliders[i].setValue(0.0f);
			}
			for(int i = newSize; i < sliders.length; i++) {
				// Unused sliders are zeroed too, so a later grow starts them at 0.
				sliders[i].setValue(0.0f);
			}
		}
		
		public void setY(int newY) {
			y = newY;
			// Only laid-out sliders move; setSize copies the current y and h to the rest when it
			// lays them out.
			for(int i = 0; i < size; i++) {
				sliders[i].y = newY;
			}
		}
		
		public void setHeight(int newHeight) {
			h = newHeight;
			for(int i = 0; i < size; i++) {
				sliders[i].h = newHeight;
			}
		}
		
		public void clear() {
			stroke(0);
			fill(0);
			rect(x, y, w, h);
		}
		
		public void draw() {
			if(!visible) return;
			clear();
			for(int i = 0; i < size; i++) {
				sliders[i].draw();
			}
		}
		
		public boolean mouseOver() {
			int margin = 3;
			if(mouseX >= x && mouseX <= x+w && mouseY >= y-margin && mouseY <= y+h+margin) return true;
			return false;
		}
	}
	
	//a fractal stored as a list of doubles
	class FloatFract {
		ArrayList pattern = new ArrayList();
		ArrayList morphPattern;
		ArrayList segments;
		int iteration;
		
		public FloatFract() {
			reset();
		}
		
		public FloatFract(String serializedFract) {
			reset();
			for(int i = 0; i < serializedFract.length() / 2; i++) {
				// Two hex digits per value: 00 gives -1, ff gives 1, and an odd trailing character
				// is ignored.
				int val = Integer.parseInt(serializedFract.substring(2 * i, 2 * i + 2), 16);
				double dval = 2*(val/255f)-1;
				pattern.add(new Double(dval));
			}
		}
		
		public void reset() {
			iteration = 0;
			segments = new ArrayList();
			// Iteration 0 is the single segment 1, so the first iterate yields the pattern itself.
			segments.add(new Double(1));
		}
		
		public void setPattern(ArrayList pattern) {
			reset();
			this.pattern = pattern;
		}
		
		public void setMorphPattern(ArrayList pat) {
			morphPattern = pat;
		}
		
		public ArrayList pattern() {
			return pattern;
		}
		
		public ArrayList getSegments() {
			return segments;
		}
		
		public void iterate() {
			if(morphPattern != null) {
				iterateMorph();
				return;
			}
			
			ArrayList newSegs = new ArrayList();
			for(int i = 0; i < segments.size(); i++) {
				Double oldVal = (Double) segments.get(i);
				for(int j = 0; j < pattern.size(); j++) {
					// Each old segment is replaced by the pattern scaled by it: {1, 0.1, 1} gives
					// {1, 0.1, 1, 0.1, 0.01, 0.1, 1, 0.1, 1} after two iterations.
					newSegs.add(new Double(((Double)pattern.get(j)).doubleValue() * oldVal.doubleValue()));
				}
			}
			segments = newSegs;
			iteration++;
		}
		
		public void iterateMorph() {
			ArrayList newSegs = new ArrayList();
			double baseAlpha = 0; //percent between pattern and morphPattern
			float fullLength = segments.size() * pattern.size();
			// The blend weight ramps from 0 to 1 across the whole new list; with 3 steps at the
			// first iteration it goes 0, 0.5, 1; the steps minimum of 2 keeps fullLength above 1,
			// and morphPattern needs at least as many values as pattern.
			double alphaPerPoint = 1f / (fullLength - 1);
			for(int i = 0; i < segments.size(); i++) {
				Double oldVal = (Double) segments.get(i);
				for(int j = 0; j < pattern.size(); j++) {
					Double p1 = (Double)pattern.get(j);
					Double p2 = (Double)morphPattern.get(j);
					double val = (1 - baseAlpha) * p1.doubleValue() + baseAlpha * p2.doubleValue();
					newSegs.add(new Double(val * oldVal.doubleValue()));
					baseAlpha += alphaPerPoint;
				}
			}
			segments = newSegs;
			iteration++;
		}

		public int iteration() {
			return iteration;
		}
		
		public int sizeAfterNthIteration(int numIterations) {
			return round(pow(pattern.size(), numIterations));
		}
		
		//two hex digits per pattern value, mapping -1..1 to 00..ff
		public String toString() {
			int intVal;
			String hex;
			String s = "";
			for(int i = 0; i < pattern.size(); i++) {
				// Maps -1..1 to 0..255 with floor, so 0 becomes 127, written 7f, which restores as
				// about -0.004.
				intVal = floor((float) (255.0 * (1.0+((Double)pattern.get(i)).doubleValue())/2.0));
				hex = Integer.toHexString(intVal);
				if(hex.length() < 2) {
					hex = "0" + hex;
				} else {
					if (hex.length() > 2) {
						hex = "ff"; //max!
					}
				}
				s += hex;
			}
			return s;
		}
	}
	
	public boolean patternsSame(ArrayList a, ArrayList b) {
		if(a.size() != b.size()) return false;
		for(int i = 0; i < a.size(); i++) {
			double aVal = ((Double)a.get(i)).doubleValue();
			double bVal = ((Double)b.get(i)).doubleValue();
			// Values are compared exactly, so any slider movement counts as a change.
			if(aVal != bVal) return false;
		}
		return true;
	}

	//zoomed view of a pattern after N iterations
	class IterationView {
		public int x, y, w, h, maxIterationsShown, curIteration;
		boolean visible;
		private static final int OVERSAMPLE = 32; //max segments per pixel that still get drawn
		public ArrayList segments;
		
		public IterationView(ArrayList segs, int maxIter, int _x, int _y, int _w, int _h) {
			segments = segs;
			curIteration = 0;
			maxIterationsShown = maxIter;
			x = _x;
			y = _y;
			w = _w;
			h = _h;
			visible = true;
		}
		
		public void setNextIteration(ArrayList segs) {
			segments = segs;
			curIteration++;
		}
		
		public void hide() { visible = false; }
		public void show() { visible = true; }

		public void setHeight(int newHeight) {
			h = newHeight;
		}
		
		public void setY(int newY) {
			y = newY;
		}
		
		//draws the current iteration as one row
		public void draw() {
			if(!visible) return;
			if(segments == null) return;
			float eachHeight = h / maxIterationsShown;
			// Stops drawing when rows run out or segments exceed 32 per pixel; at width 800 that
			// is 25600, so with 3 steps 3^9 = 19683 still draws but 3^10 does not.
			if(segments.size() >= OVERSAMPLE * w || curIteration >= maxIterationsShown) return;
			int iterationSize = segments.size();
			for(int j = 0; j < iterationSize; j++) {
				Double val = (Double) segments.get(j);
				float r = abs(val.floatValue());
				float saturation = (val.doubleValue() < 0) ? 1:0;
				int segColor = color(0, saturation, r);
				stroke(segColor);
				fill(segColor);
				// Rows fill 80 percent of their height, leaving gaps between iterations.
				rect(x + (w * j / iterationSize), y + (curIteration * eachHeight), w/iterationSize, eachHeight * 0.8f);
			}
		}
		
		public void clear() {
			fill(0);
			stroke(0);
			rect(x, y, w, h);
		}
		
		public void reset(PApplet p) {
			curIteration = 0;
			// Nulling segments stops drawing until setNextIteration, which moves curIteration to
			// 1, so the first drawn row starts one row height in.
			segments = null;
			clear();
		}
	}
	
	/**
	 * Pools implement this so the sketch can forward mouse presses and releases to them.
	 */
	public interface MouseListener
	{
	    public void mousePressed();
	    public void mouseReleased();
	    public void mouseDragged();
	}

}
