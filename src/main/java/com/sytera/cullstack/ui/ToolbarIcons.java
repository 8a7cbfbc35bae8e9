package com.sytera.cullstack.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * SVG icons for the toolbar buttons.
 *
 * <p>Each factory returns the path grouped with a transparent {@value #BOX} px square, so every
 * icon has the same fixed bounds.
 *
 * <p>Outline icons are stroked and solid icons are filled with the button's text fill, so they
 * take the same color as its label.
 */
public final class ToolbarIcons {

	/** Fixed square the wrapper reserves for every icon, px. */
	private static final double BOX = 18;

	/**
	 * Half the stroke, 0.8 px, extends past each path edge. The outermost coordinate, 1.9 in
	 * reload, still stays inside the box (1.9 − 0.8 = 1.1).
	 */
	private static final double STROKE = 1.6;

	private ToolbarIcons() {
	}

	// --- Outline icons (drawn with the button's text fill as the stroke color) ---------------------

	/** Left-pointing chevron. */
	public static Node back(Labeled sink) {
		// All path coordinates are in the 0–18 box space.
		return icon(sink, "M11.5,3.5 L6,9 L11.5,14.5");
	}

	/** Right-pointing chevron. */
	public static Node forward(Labeled sink) {
		return icon(sink, "M6.5,3.5 L12,9 L6.5,14.5");
	}

	/** Reload — an open arc with an arrowhead. */
	public static Node reload(Labeled sink) {
		return icon(sink, "M14.6,10.2 A5.8,5.8 0 1 1 12.9,4.6 M13.3,1.9 L13.2,5 L10.1,4.9");
	}

	/** Reset — the mirrored reload arc. */
	public static Node reset(Labeled sink) {
		return icon(sink, "M3.4,10.2 A5.8,5.8 0 1 0 5.1,4.6 M4.7,1.9 L4.8,5 L7.9,4.9");
	}

	/** Home — a plain outline house. */
	public static Node home(Labeled sink) {
		return icon(sink, "M2.5,9 L9,3 L15.5,9 M4.5,7.5 L4.5,15 L13.5,15 L13.5,7.5 M7.5,15 L7.5,11 L10.5,11 L10.5,15");
	}

	/** Activity — up and down arrows. */
	public static Node activity(Labeled sink) {
		return icon(sink, "M6,15 L6,3.5 M3,6.5 L6,3.5 L9,6.5 M12,3 L12,14.5 M9,11.5 L12,14.5 L15,11.5");
	}

	/** Camera body with a round lens. */
	public static Node camera(Labeled sink) {
		// The lens is two half arcs of radius 2.6 around (9, 10.2): 11.6 − 2.6 = 6.4 + 2.6 = 9.
		return icon(sink,
				"M2.5,6.5 L5.5,6.5 L6.8,4.5 L11.2,4.5 L12.5,6.5 L15.5,6.5 L15.5,14 L2.5,14 Z "
						+ "M11.6,10.2 A2.6,2.6 0 1 1 6.4,10.2 A2.6,2.6 0 1 1 11.6,10.2");
	}

	// --- Filled icons (fill with the button's text color) ------------------------------------------

	public static Node play(Labeled sink) {
		return filled(sink, "M5.5,3.2 L14.6,9 L5.5,14.8 Z");
	}

	public static Node pause(Labeled sink) {
		return filled(sink, "M4.8,3.5 L7.8,3.5 L7.8,14.5 L4.8,14.5 Z M10.2,3.5 L13.2,3.5 L13.2,14.5 L10.2,14.5 Z");
	}

	/** "Go to start" transport button: a bar and a left-pointing triangle. */
	public static Node skipBack(Labeled sink) {
		return filled(sink, "M3.5,4 L5.3,4 L5.3,14 L3.5,14 Z M14.5,4 L6.6,9 L14.5,14 Z");
	}

	/** "Go to end" transport button: a right-pointing triangle and a bar. */
	public static Node skipForward(Labeled sink) {
		return filled(sink, "M3.5,4 L11.4,9 L3.5,14 Z M12.7,4 L14.5,4 L14.5,14 L12.7,14 Z");
	}

	/** Exit full screen — four corner marks. */
	public static Node exitFullScreen(Labeled sink) {
		return icon(sink,
				"M6.5,2.5 L6.5,6.5 L2.5,6.5 M11.5,2.5 L11.5,6.5 L15.5,6.5 "
						+ "M6.5,15.5 L6.5,11.5 L2.5,11.5 M11.5,15.5 L11.5,11.5 L15.5,11.5");
	}

	/** Plain close/remove cross. */
	public static Node close(Labeled sink) {
		return icon(sink, "M4.5,4.5 L13.5,13.5 M13.5,4.5 L4.5,13.5");
	}

	private static Node filled(Labeled sink, String content) {
		SVGPath p = new SVGPath();
		p.setContent(content);
		// Bound, not copied, so the icon follows any later change to the button's text fill.
		p.fillProperty().bind(sink.textFillProperty());
		return box(p);
	}

	/** Outline (stroked) icon: the stroke tracks the button's text color. */
	private static Node icon(Labeled sink, String content) {
		SVGPath p = new SVGPath();
		p.setContent(content);
		// The transparent fill keeps closed outlines, such as the camera body, hollow.
		p.setFill(Color.TRANSPARENT);
		p.setStrokeWidth(STROKE);
		// Round caps and joins extend line ends by half the stroke width.
		p.setStrokeLineCap(StrokeLineCap.ROUND);
		p.setStrokeLineJoin(StrokeLineJoin.ROUND);
		p.strokeProperty().bind(sink.textFillProperty());
		return box(p);
	}

	/**
	 * Group a path with a transparent {@link Rectangle} of the fixed box size, giving the icon
	 * stable bounds.
	 */
	private static Node box(SVGPath path) {
		// Group bounds are the union of the children, so this square keeps the layout size at 18 x
		// 18 whatever the path's own extent.
		Rectangle clip = new Rectangle(0, 0, BOX, BOX);
		clip.setFill(Color.TRANSPARENT);
		return new Group(clip, path);
	}
}
