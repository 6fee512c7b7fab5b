/*
 * Stand-in for controlP5's Controller (controlP5 is served by no registry reachable here): one
 * control of the window, with its name, place, label, and the call back into the sketch.
 */
package controlP5;

import java.lang.reflect.Field;

import processing.core.PApplet;

public class Controller {
	final PApplet applet;
	final String name;
	final int x, y, w, h;
	String label;

	Controller(PApplet applet, String name, int x, int y, int w, int h) {
		this.applet = applet;
		this.name = name;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		label = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	boolean inside(int mx, int my) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	void press(int mx, int my) {
	}

	void drag(int mx, int my) {
	}

	void draw(PApplet p) {
		caption(p, label, x, y);
	}

	//the sketch's method of this name with one argument of the given type, else its field of
	//that name; what the call throws is printed and the sketch goes on
	void callback(Object value, Class<?> type) {
		try {
			try {
				applet.getClass().getMethod(name, type).invoke(applet, value);
			} catch (NoSuchMethodException e) {
				Field field = applet.getClass().getDeclaredField(name);
				field.setAccessible(true);
				field.set(applet, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//text on black, so that drawing it every frame does not thicken it
	static void caption(PApplet p, String text, float tx, float ty) {
		p.noStroke();
		p.fill(0);
		p.rect(tx, ty, p.textWidth(text) + 2, 12);
		p.fill(255);
		p.text(text, tx + 1, ty);
	}
}
