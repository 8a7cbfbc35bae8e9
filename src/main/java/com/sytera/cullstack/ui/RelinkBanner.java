package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.Messages;

import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * A slim inline banner with a message and up to two trailing buttons, or a row of titled
 * action buttons. Hidden, it takes no space in its row.
 */
public final class RelinkBanner extends HBox {

    private final Label text = new Label();

    private final Button restore = new Button(Messages.t("relink.restore"));
    private final Button dismiss = new Button(Messages.t("relink.dismiss"));

    /** The action buttons, shown instead of the single message label. */
    private final FlowPane results = new FlowPane(8, 6);

    /** The message shown before the action buttons. */
    private final Label resultsText = new Label();

    /** Key of the prompt the action buttons answer. */
    private String resultsFor;

    /** Owner tag set by whoever claims the banner. */
    private String tag;

    /** Tags this banner when claiming it; read back via {@link #tag()} only while visible. */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /** The owner tag of the current content, or null once the banner is hidden. */
    public String tag() {
        return isVisible() ? tag : null;
    }

    public RelinkBanner() {
        super(8);
        text.setWrapText(true);
        text.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(text, Priority.ALWAYS);
        restore.getStyleClass().add("accent");
        // Buttons keep their preferred width, so a long message wraps instead of truncating the
        // button text.
        restore.setMinWidth(Region.USE_PREF_SIZE);
        dismiss.setMinWidth(Region.USE_PREF_SIZE);
        // Let the results row shrink so its buttons wrap instead of pushing neighbours out.
        results.setAlignment(Pos.CENTER_LEFT);
        results.setMinWidth(0);
        results.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(results, Priority.ALWAYS);
        resultsText.setWrapText(true);
        // Bound to the pane width so the message wraps inside the flow row instead of widening it.
        resultsText.maxWidthProperty().bind(results.widthProperty());
        showResultsLayout(false);
        getChildren().addAll(text, results, restore, dismiss);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 10, 6, 10));
        setStyle("-fx-background-color: -cs-note-bg;");
        // Starts hidden and unmanaged, so the banner takes no row space until a show call.
        hide();
    }

    /** Show the banner with a message and Restore / Dismiss actions; both hide it first. */
    public void show(String message, Runnable onRestore, Runnable onDismiss) {
        showResultsLayout(false);
        // Restores the default texts and the accent button, since showNotice may have replaced or
        // hidden them.
        restore.setText(Messages.t("relink.restore"));
        dismiss.setText(Messages.t("relink.dismiss"));
        restore.setVisible(true);
        restore.setManaged(true);
        text.setText(message);
        // Rebind on each show so a handler from a previous use does not survive.
        restore.setOnAction(e -> {
            // Hides before running the callback, so a callback that shows the banner again keeps
            // that new content.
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
     * Show the banner as a plain notice with a close button. The accent button is shown only
     * when both its text and its action are given.
     */
    public void showNotice(String message, String undoText, Runnable onUndo) {
        showResultsLayout(false);
        text.setText(message);
        boolean hasUndo = undoText != null && onUndo != null;
        restore.setVisible(hasUndo);
        restore.setManaged(hasUndo);
        if (hasUndo) {
            restore.setText(undoText);
            // This action leaves the banner shown; only the close button hides it.
            restore.setOnAction(e -> onUndo.run());
        }
        dismiss.setText("\u2715");
        dismiss.setOnAction(e -> hide());
        setVisible(true);
        setManaged(true);
    }

    /** Show a message followed by titled action buttons and a close button. */
    public void showResults(String s, List<Map.Entry<String, Runnable>> actions, String focusKey) {
        // Goes through the notice path to hide the accent button and set the close cross, then
        // switches layout.
        showNotice(s, null, null);
        showResultsLayout(true);
        resultsText.setText(s);
        results.getChildren().setAll(resultsText);
        for (Map.Entry<String, Runnable> a : actions) {
            Button b = new Button(a.getKey());
            b.setMinWidth(Region.USE_PREF_SIZE);
            b.setOnAction(e -> a.getValue().run());
            results.getChildren().add(b);
        }
        // Set last, because showResultsLayout has just cleared it.
        resultsFor = focusKey;
    }

    /** The prompt currently answered by result buttons, or null. */
    public String resultsFor() {
        return isVisible() ? resultsFor : null;
    }

    private void showResultsLayout(boolean showResults) {
        // Every show path goes through here, so an owner tag does not outlive new content.
        resultsFor = null;
        tag = null;
        // Drops the action buttons from an earlier results call; showResults adds fresh ones.
        results.getChildren().clear();
        results.setVisible(showResults);
        results.setManaged(showResults);
        text.setVisible(!showResults);
        text.setManaged(!showResults);
    }

    /** Hide the banner and collapse its space in the toolbar row. */
    public void hide() {
        resultsFor = null;
        tag = null;
        setVisible(false);
        // Unmanaged as well as invisible, so the row gets the space back.
        setManaged(false);
    }
}
