/*
 * Builds small layout-mode icons: a rounded 20x15 outline split by a vertical divider at x=sep,
 * with the narrower side optionally shaded at 35% opacity. Every stroke and fill binds to the
 * owner's text fill, so the icon recolours along with the control.
 */
package com.sytera.cullstack.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

public final class LayoutIcons {

    private static final double W = 20, H = 15, R = 3.5, SW = 1.4;

    private LayoutIcons() {}

    public static Node sidebar(Labeled owner) { return build(owner, 7, true); }

    public static Node split(Labeled owner) { return build(owner, 10, false); }

    public static Node preview(Labeled owner) { return build(owner, 13, true); }

    private static Node build(Labeled owner, double sep, boolean shaded) {
        Rectangle outline = new Rectangle(0, 0, W, H);
        outline.setArcWidth(R * 2); outline.setArcHeight(R * 2);
        outline.setFill(Color.TRANSPARENT);
        outline.setStrokeWidth(SW);
        outline.strokeProperty().bind(owner.textFillProperty());

        Line divider = new Line(sep, 0, sep, H);
        divider.setStrokeWidth(SW);
        divider.setStrokeLineCap(StrokeLineCap.BUTT);
        divider.strokeProperty().bind(owner.textFillProperty());

        Group g = new Group(outline, divider);
        if (shaded) {
            // Shades the narrower side: sep 7 lies left of 10, so the fill covers x 0 to 7; sep 13
            // fills x 13 to 20 (width 7).
            boolean left = sep < W / 2.0;
            Rectangle fill = new Rectangle(left ? 0 : sep, 0, left ? sep : W - sep, H);
            // This clip has the outline's rounded corners, so the fill stays inside its arcs.
            Rectangle clip = new Rectangle(0, 0, W, H);
            clip.setArcWidth(R * 2); clip.setArcHeight(R * 2);
            fill.setClip(clip);
            fill.setOpacity(0.35);
            fill.fillProperty().bind(owner.textFillProperty());
            // Inserted at index 0 so it draws beneath the outline and the divider.
            g.getChildren().add(0, fill);
        }
        return g;
    }
}
