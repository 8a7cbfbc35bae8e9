/*
 * Shows a modal chooser with one checkbox per table column for a single pane, pre-ticked from that
 * pane's saved columns. On OK the ticked column ids are saved for the pane and true is returned;
 * cancelling or closing saves nothing and returns false.
 */
package com.sytera.cullstack.ui;

import com.sytera.cullstack.util.AppPreferences;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class ConfigureColumnsDialog {

    private ConfigureColumnsDialog() {
    }

    /** Show the column chooser for pane {@code paneIndex}. Returns {@code true} when the
     *  user confirmed and the choice was saved. */
    public static boolean show(int paneIndex, String paneName) {
        Alert dialog = new Alert(Alert.AlertType.NONE);
        dialog.initOwner(ThemeUtil.activeWindow());
        dialog.setTitle(Messages.t("dialog.columns.title"));
        dialog.setHeaderText(Messages.t("dialog.columns.header", paneName));

        Set<String> prior = AppPreferences.getPaneColumns(paneIndex);
        VBox content = new VBox(6);
        content.setPadding(new Insets(14));
        List<CheckBox> checks = new ArrayList<>();
        for (MediaTableView.ColumnSpec spec : MediaTableView.ALL_COLUMNS) {
            CheckBox cb = new CheckBox(spec.label());
            // The column id is kept on the checkbox and read back when the choice is collected.
            cb.setUserData(spec.id());
            cb.setSelected(prior.contains(spec.id()));
            checks.add(cb);
            content.getChildren().add(cb);
        }
        Label hint = new Label(Messages.t("dialog.columns.hint"));
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: -cs-text-dim; -fx-font-size: 0.85em;");
        // An empty label used as a spacer above the hint.
        content.getChildren().add(new Label(" "));
        content.getChildren().add(hint);
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefWidth(380);
        dialog.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // showAndWait blocks until the dialog closes; closing it without a button gives an empty
        // result, which counts as Cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return false;
        }
        // Insertion-ordered, so the saved ids follow the order of ALL_COLUMNS rather than the
        // order the boxes were ticked.
        Set<String> chosen = new LinkedHashSet<>();
        for (CheckBox cb : checks) {
            if (cb.isSelected()) {
                chosen.add((String) cb.getUserData());
            }
        }
        if (chosen.isEmpty()) {
            // An empty selection is saved as the name column alone.
            chosen.add("name"); // never leave a pane without columns
        }
        AppPreferences.setPaneColumns(paneIndex, chosen);
        return true;
    }
}
