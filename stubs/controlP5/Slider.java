/*
 * Stand-in for controlP5's Slider (controlP5 is served by no registry reachable here): a
 * horizontal bar whose value, within min..max, follows the mouse and is handed to the sketch.
 */
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller {
	final float min, max;
	float value;
	int precision = 2;
	String valueLabel;

	Slider(PApplet applet, String name, float min, float max, float value, int x, int y, int w, int h) {
		super(applet, name, x, y, w, h);
		this.min = min;
		this.max = max;
		this.value = PApplet.constrain(value, min, max);
		valueLabel = PApplet.nf(this.value, 0, precision);
	}

	public float value() {
		return value;
	}

	public void setValue(float newValue) {
		value = PApplet.constrain(newValue, min, max);
		valueLabel = PApplet.nf(value, 0, precision);
		callback(value, float.class);
	}

	public void setValueLabel(String text) {
		valueLabel = text;
	}

	public void setDecimalPrecision(int digits) {
		precision = digits;
		valueLabel = PApplet.nf(value, 0, precision);
	}

	void press(int mx, int my) {
		setValue(min + (max - min) * (mx - x) / w);
	}

	void drag(int mx, int my) {
		press(mx, my);
	}

	void draw(PApplet p) {
		p.noStroke();
		// The value's text stands out of the bar: its old digits are cleared first.
		p.fill(0);
		p.rect(x, y - 3, w, h + 6);
		p.fill(ControlP5.BACK);
		p.rect(x, y, w, h);
		p.fill(ControlP5.FORE);
		p.rect(x, y, w * (value - min) / (max - min), h);
		p.fill(255);
		p.text(valueLabel, x + 3, y - 1);
		caption(p, label, x + w + 4, y - 1);
	}
}
