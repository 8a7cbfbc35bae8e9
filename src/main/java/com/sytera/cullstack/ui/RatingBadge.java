package com.sytera.cullstack.ui;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.RatingsStore;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

/**
 * Rating state for the viewer: stars ★★★☆☆, pick/reject ✓/✗ and a colour
 * dot over the photo whenever it is non-default, plus a one-shot flash for
 * the change that altered it.
 *
 * <p>Listens to the ratings store, so every change to the current item is
 * shown the same way, whichever component made it.
 *
 * <p>The instance follows its surface's CURRENT item: a change is painted for
 * whatever is shown at that instant.
 */
public final class RatingBadge {

    private static final String STAR_COLOUR = "#ffd54f";   // star colour
    private static final String PICK_COLOUR = "#66bb6a";   // pick colour
    private static final String REJECT_COLOUR = "#ef5350"; // reject colour
    private static final String FLASH_STYLE =
            "-fx-background-color: rgba(0,0,0,0.55); -fx-padding: 10 22 10 22;"
                    + " -fx-background-radius: 18; -fx-font-size: 2.6em;"
                    + " -fx-font-weight: bold;";

    private final java.util.function.Supplier<FileItem> current;

    private final HBox badge = new HBox(8);
    private final Label stars = new Label();
    private final Label flag = new Label();
    private final Circle dot = new Circle(6);

    private final Label flash = new Label();
    private final javafx.animation.SequentialTransition flashAnim;

    /**
     * Store changes may arrive on any thread; painting is moved to the FX thread.
     */
    private final java.util.function.Consumer<String> listener = name -> Platform.runLater(this::changed);

    /** The item and rating last painted — a change that comes with a
     *  different item is painted without a flash. */
    private FileItem shownItem;
    private RatingsStore.Rating shown;

    /** {@code current} supplies the item currently shown. */
    public RatingBadge(java.util.function.Supplier<FileItem> current) {
        this.current = current;
        // Compact rating outline over the photo. Non-interactive — it must
        // never take a click or scroll intended for the image. Hidden until
        // there is something to show.
        badge.setAlignment(Pos.CENTER_LEFT);
        badge.setMouseTransparent(true);
        badge.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        badge.setStyle("-fx-background-color: rgba(0,0,0,0.65); -fx-padding: 4 10 4 10;"
                + " -fx-background-radius: 14;");
        stars.setStyle("-fx-text-fill: " + STAR_COLOUR + "; -fx-font-weight: bold;");
        flag.setStyle("-fx-font-weight: bold;");
        dot.setStroke(javafx.scene.paint.Color.rgb(0, 0, 0, 0.6));
        dot.setStrokeWidth(1.5);
        badge.getChildren().addAll(stars, flag, dot);
        badge.setVisible(false);

        flash.setMouseTransparent(true);
        flash.setStyle(FLASH_STYLE);
        flash.setOpacity(0);
        javafx.animation.FadeTransition in =
                new javafx.animation.FadeTransition(javafx.util.Duration.millis(90), flash);
        in.setToValue(1);
        javafx.animation.FadeTransition out =
                new javafx.animation.FadeTransition(javafx.util.Duration.millis(350), flash);
        out.setToValue(0);
        flashAnim = new javafx.animation.SequentialTransition(in,
                new javafx.animation.PauseTransition(javafx.util.Duration.millis(550)), out);
    }

    /** The rating outline — the caller overlays it wherever suits the surface. */
    public HBox badge() { return badge; }

    /** The change flash — the caller overlays it over the image. */
    public Label flash() { return flash; }

    /** Subscribe to the store and paint the current rating. */
    public void attach() {
        // Subscribe first, then paint the present state without a flash.
        RatingsStore.get().addChangeListener(listener);
        refresh();
    }
    public void detach() { RatingsStore.get().removeChangeListener(listener); }

    /** Paint the current rating without flashing. */
    public void refresh() {
        // The painted item and rating become the baseline the next change is compared against.
        shownItem = currentOrNull();
        shown = valuesOf(shownItem);
        paint(shown);
    }

    /** The store changed: flash the difference between the painted rating
     *  and the new one when the item is still the same, then paint. A change
     *  on a different item paints quietly. */
    private void changed() {
        FileItem now = currentOrNull();
        RatingsStore.Rating after = valuesOf(now);
        // A flash needs the same item instance, a known earlier rating and a real difference. A
        // first paint or a change of item stays quiet.
        if (now != null && now == shownItem && shown != null
                && after != null && !after.equals(shown)) {
            flashFor(shown, after);
        }
        shownItem = now;
        shown = after;
        paint(after);
    }

    private FileItem currentOrNull() {
        // If the supplier fails, that counts as no item, and the badge hides.
        try { return current.get(); } catch (RuntimeException e) { return null; }
    }

    private static RatingsStore.Rating valuesOf(FileItem item) {
        // Directories carry no rating, so the badge never shows for them.
        return item == null || item.isDirectory() ? null : RatingsStore.get().get(item);
    }

    private void paint(RatingsStore.Rating r) {
        // The badge appears only when some facet is not its default.
        boolean any = r != null && (r.stars() > 0
                || r.flag() != RatingsStore.Flag.NONE
                || r.color() != RatingsStore.ColorLabel.NONE);
        badge.setVisible(any);
        // Unmanaged, a hidden badge takes no layout space.
        badge.setManaged(any);
        if (!any) return;
        // Clamped to 0–5: 7 shows five stars, and -1 shows none.
        stars.setText("★".repeat(Math.max(0, Math.min(5, r.stars()))));
        show(stars, r.stars() > 0);
        switch (r.flag()) {
            case PICK -> { flag.setText("✓"); flag.setStyle("-fx-font-weight: bold; -fx-text-fill: " + PICK_COLOUR + ";"); }
            case REJECT -> { flag.setText("✗"); flag.setStyle("-fx-font-weight: bold; -fx-text-fill: " + REJECT_COLOUR + ";"); }
            default -> flag.setText("");
        }
        show(flag, r.flag() != RatingsStore.Flag.NONE);
        dot.setFill(javafx.scene.paint.Color.web(r.color().swatchHex()));
        show(dot, r.color() != RatingsStore.ColorLabel.NONE);
    }

    private static void show(javafx.scene.Node n, boolean visible) {
        n.setVisible(visible);
        n.setManaged(visible);
    }

    /**
     * Flash only the facet that changed, checked in the order stars, flag,
     * colour, using the same glyphs and colours as the outline.
     */
    private void flashFor(RatingsStore.Rating before, RatingsStore.Rating after) {
        final String glyph, color;
        if (after.stars() != before.stars()) {
            int s = Math.max(0, Math.min(5, after.stars()));
            // This always has five glyphs; 3 gives ★★★☆☆.
            glyph = "★".repeat(s) + "☆".repeat(5 - s);
            color = STAR_COLOUR;
        } else if (after.flag() != before.flag()) {
            glyph = switch (after.flag()) {
                // A cleared flag flashes a grey ○.
                case PICK -> "✓"; case REJECT -> "✗"; default -> "○"; };
            color = switch (after.flag()) {
                case PICK -> PICK_COLOUR; case REJECT -> REJECT_COLOUR; default -> "#bbbbbb"; };
        } else if (after.color() != before.color()) {
            boolean cleared = after.color() == RatingsStore.ColorLabel.NONE;
            glyph = cleared ? "○" : "●";
            color = cleared ? "#bbbbbb" : after.color().swatchHex();
        } else {
            return;   // nothing visible changed
        }
        flash.setText(glyph);
        flash.setStyle(FLASH_STYLE + " -fx-text-fill: " + color + ";");
        // Stop and reset first, so a quick second change restarts the 990 ms flash (90 in, 550
        // hold, 350 out) rather than continuing the old one.
        flashAnim.stop();
        flash.setOpacity(0);
        flashAnim.playFromStart();
    }
}
