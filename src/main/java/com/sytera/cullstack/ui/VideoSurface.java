package com.sytera.cullstack.ui;

import javafx.scene.Parent;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * A video display that decoded frames are submitted to.
 */
interface VideoSurface extends AutoCloseable {

	/**
	 * Place the display into the container at the given size.
	 */
	void attach(Parent container, int layoutW, int layoutH);

	/**
	 * Hand one decoded frame to the display.
	 */
	void submit(AVFrame frame, int presentationWidth);

	/** Rotation applied to subsequent submits. */
	void setRotation(int degrees);

	/**
	 * Redeclared without a checked exception, so callers can close it without try/catch.
	 */
	@Override
	void close();
}
