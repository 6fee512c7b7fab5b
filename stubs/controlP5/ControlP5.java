/*
 * Stand-in for the controlP5 GUI library, which no registry reachable here serves: only what
 * FractalWavetables calls. Buttons, toggles, sliders and text labels, drawn after each draw() of
 * the sketch and worked by its mouse events; a button calls the sketch's method of its name with
 * its value, a toggle its method of that name with the new state (else sets its field), a slider
 * its method of that name with the new value. Adding a control calls nothing.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
	static final int BACK = 0xff283c64;
	static final int FORE = 0xff4678c8;
	static final int ACTIVE = 0xfff0a028;

	final PApplet applet;
	final ArrayList<Controller> controllers = new ArrayList<Controller>();
	Controller active;

	public ControlP5(PApplet applet) {
		this.applet = applet;
		applet.registerMethod("draw", this);
		applet.registerMethod("mouseEvent", this);
	}

	public Controller addButton(String name, float value, int x, int y, int w, int h) {
		return add(new Button(applet, name, value, x, y, w, h));
	}

	public Controller addToggle(String name, boolean state, int x, int y, int w, int h) {
		return add(new Toggle(applet, name, state, x, y, w, h));
	}

	public Slider addSlider(String name, float min, float max, float value, int x, int y, int w, int h) {
		return (Slider) add(new Slider(applet, name, min, max, value, x, y, w, h));
	}

	public Controller addTextlabel(String name, String text, int x, int y) {
		Controller label = add(new Controller(applet, name, x, y, 0, 0));
		label.setLabel(text);
		return label;
	}

	Controller add(Controller c) {
		controllers.add(c);
		return c;
	}

	public void draw() {
		// Own colours in RGB, whatever the sketch's colour mode; popStyle gives the sketch its own
		// style back.
		applet.pushStyle();
		applet.colorMode(PApplet.RGB, 255);
		applet.textSize(11);
		applet.textAlign(PApplet.LEFT, PApplet.TOP);
		for (Controller c : controllers) c.draw(applet);
		applet.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		if (e.getAction() == MouseEvent.PRESS) {
			active = null;
			for (Controller c : controllers) {
				if (c.inside(e.getX(), e.getY())) active = c;
			}
			if (active != null) active.press(e.getX(), e.getY());
		} else if (e.getAction() == MouseEvent.DRAG && active != null) {
			active.drag(e.getX(), e.getY());
		} else if (e.getAction() == MouseEvent.RELEASE) {
			active = null;
		}
	}

	static class Button extends Controller {
		final float value;

		Button(PApplet applet, String name, float value, int x, int y, int w, int h) {
			super(applet, name, x, y, w, h);
			this.value = value;
		}

		void press(int mx, int my) {
			callback(value, float.class);
		}

		void draw(PApplet p) {
			p.noStroke();
			p.fill(inside(p.mouseX, p.mouseY) ? FORE : BACK);
			p.rect(x, y, w, h);
			p.fill(255);
			p.text(label, x + 4, y + 4);
		}
	}

	static class Toggle extends Controller {
		boolean state;

		Toggle(PApplet applet, String name, boolean state, int x, int y, int w, int h) {
			super(applet, name, x, y, w, h);
			this.state = state;
		}

		void press(int mx, int my) {
			state = !state;
			callback(state, boolean.class);
		}

		void draw(PApplet p) {
			p.noStroke();
			p.fill(state ? ACTIVE : BACK);
			p.rect(x, y, w, h);
			caption(p, label, x, y + h + 3);
		}
	}
}
