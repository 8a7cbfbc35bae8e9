package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.Messages;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Inline banner that prompts the user to re-link missing or offline originals,
 * with a restore and a dismiss button.
 * <p>
 * The same control doubles as a one-shot notice (see {@link #showNotice}), shown
 * with an optional action and a dismiss-only button instead of the re-link pair.
 */
public final class RelinkBanner extends HBox {

    private final Label text = new Label();
    private final Button restore = new Button(Messages.t("relink.restore"));
    private final Button dismiss = new Button(Messages.t("relink.dismiss"));

    public RelinkBanner() {
        super(8);
        text.setWrapText(true);
        text.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(text, Priority.ALWAYS);
        restore.getStyleClass().add("accent");
        // Buttons keep their preferred width so their labels never truncate; the label takes the
        // extra space and wraps instead.
        restore.setMinWidth(Region.USE_PREF_SIZE);
        dismiss.setMinWidth(Region.USE_PREF_SIZE);
        getChildren().addAll(text, restore, dismiss);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 10, 6, 10));
        setStyle("-fx-background-color: -color-accent-subtle;");
        // Starts hidden and unmanaged, taking no layout space until show or showNotice is called.
        hide();
    }

    /** Shows the re-link prompt; either button hides the banner before running its callback. */
    public void show(String message, Runnable onRestore, Runnable onDismiss) {
        // Restores the texts and the restore button because an earlier showNotice may have hidden
        // it, renamed it or replaced dismiss with an X.
        restore.setText(Messages.t("relink.restore"));
        dismiss.setText(Messages.t("relink.dismiss"));
        restore.setVisible(true);
        // Visible and managed go together, so a hidden button leaves no gap in the row.
        restore.setManaged(true);
        text.setText(message);
        restore.setOnAction(e -> {
            hide();
            onRestore.run();
        });
        dismiss.setOnAction(e -> {
            hide();
            onDismiss.run();
        });
        setVisible(true);
        setManaged(true);
    }

    /**
     * A one-shot notice rather than a persistent re-link prompt: same control, but the
     * action button is optional and the dismiss button is just an X with no accompanying
     * label (used when there's nothing to re-link, only something to acknowledge).
     */
    public void showNotice(String message, String actionLabel, Runnable action) {
        text.setText(message);
        boolean hasAction = actionLabel != null && action != null;
        restore.setVisible(hasAction);
        restore.setManaged(hasAction);
        if (hasAction) {
            restore.setText(actionLabel);
            // Unlike show, running the action leaves the notice on screen; only the X hides it.
            restore.setOnAction(e -> action.run());
        }
        dismiss.setText("\u2715");
        // Replaces any earlier onDismiss callback, so closing a notice never triggers the re-link
        // dismiss.
        dismiss.setOnAction(e -> hide());
        setVisible(true);
        setManaged(true);
    }

    public void hide() {
        // Unmanaged as well as invisible, so the parent layout collapses the space the banner
        // used.
        setVisible(false);
        setManaged(false);
    }
}
