package com.sytera.cullstack.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.SVGPath;

/**
 * A blue file-folder icon (back tab + body). Built on a 64-unit viewBox and
 * scaled to the requested size, since {@code SVGPath} content is in its own
 * units rather than matching its layout.
 */
public final class FolderIcon {

    private FolderIcon() {}

    /**
     * The paths span 4..60 in a 64-unit box, so size / 64 maps the box onto the requested size.
     */
    private static final double BASE_W = 64;
    private static final String BACK =
            "M4,9 Q4,5 8,5 L23,5 Q26,5 28,8 L30,11 L56,11 Q60,11 60,15 L60,46 Q60,50 56,50 L8,50 Q4,50 4,46 Z";
    private static final String FRONT =
            "M4,19 Q4,16 7,16 L57,16 Q60,16 60,19 L60,46 Q60,50 56,50 L8,50 Q4,50 4,46 Z";

    // Fills are immutable and shared by every icon; the nodes are created per call below.
    private static final Color BACK_FILL = Color.web("#1f7ad6");
    /**
     * Proportional coordinates: 0..1 runs from the top to the bottom of the front path's bounds.
     */
    private static final LinearGradient FRONT_FILL =
            new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.web("#6cbcff")),
                    new Stop(1, Color.web("#3d9bf2")));

    public static Node create(double size) {
        SVGPath back = new SVGPath();
        back.setContent(BACK);
        back.setFill(BACK_FILL);

        SVGPath front = new SVGPath();
        front.setContent(FRONT);
        front.setFill(FRONT_FILL);

        // The back path is drawn first, so the front body covers all of it except the tab.
        Group g = new Group(back, front);
        // Size 32 gives s = 0.5.
        double s = size / BASE_W;
        g.setScaleX(s);
        g.setScaleY(s);
        return new Group(g); // wrapper lays out at size x size, independent of path units
    }
}
