/*
 * Builds and shows a metadata dialog for one file, owned by the main stage, comparing the rating,
 * attributes and keywords embedded in the file with the values held in RatingsStore, above a
 * searchable table of every field. Stored values are filled in at once, while the file read runs
 * on MainController's executor and hands its results to the FX thread through Platform.runLater.
 * The search box narrows a FilteredList over the loaded fields, and the context menu or shortcut+C
 * copies the selected value. A temporary copy made for the read is deleted once the read ends.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.MetadataReport;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

/**
 * The read-only metadata inspector. It shows what is in the file, what cullstack
 * has stored beside it, and the full field dump with a search filter.
 */
final class MetadataWindow {

    /**
     * Supplies the owner stage, the background executor and the adapter used to read files that
     * are not local.
     */
    private final MainController mc;

    MetadataWindow(MainController mc) {
        this.mc = mc;
    }

    /** Open the read-only metadata inspector for {@code item}. */
    void open(FileItem item) {
        // A null item or a directory opens no dialog.
        if (item == null || item.isDirectory()) return;
        javafx.stage.Stage dlg = new javafx.stage.Stage();
        dlg.initOwner(mc.primaryStage);
        dlg.setTitle(Messages.t("dlg.metadata.title", item.getName()));

        // Embedded first, stored values next to it — "in file" vs "in cullstack"
        // read as a comparison at a glance.
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(4);
        // The empty cell fills the top-left corner so the two headings sit over columns 1 and 2.
        grid.add(dim(""), 0, 0);
        grid.add(head(Messages.t("dlg.metadata.in_file")), 1, 0);
        grid.add(head(Messages.t("dlg.metadata.in_cullstack")), 2, 0);
        String[] keys = {"dlg.metadata.rating", "dlg.metadata.label", "dlg.metadata.keywords"};
        Label[] embeddedCells = new Label[keys.length];
        for (int i = 0; i < keys.length; i++) {
            grid.add(dim(Messages.t(keys[i])), 0, i + 1);
            // Shows "…" until the background read replaces it; embeddedCells follows the order of
            // keys (0 rating, 1 label, 2 keywords), which the later updates rely on by index.
            embeddedCells[i] = new Label("…");
            grid.add(embeddedCells[i], 1, i + 1);
        }
        RatingsStore store = RatingsStore.get();
        RatingsStore.Rating dbRating = store.get(item);
        String dbAttrs;
        // Flag and color both set give "FLAG, COLOR" from their enum names, only one gives that
        // name alone, and neither leaves null, which row 2 shows as the none text.
        if (dbRating.flag() != RatingsStore.Flag.NONE
                && dbRating.color() != RatingsStore.ColorLabel.NONE) {
            dbAttrs = dbRating.flag().name() + ", " + dbRating.color().name();
        } else if (dbRating.flag() != RatingsStore.Flag.NONE) {
            dbAttrs = dbRating.flag().name();
        } else if (dbRating.color() != RatingsStore.ColorLabel.NONE) {
            dbAttrs = dbRating.color().name();
        } else {
            dbAttrs = null;
        }
        List<String> dbKeywords = store.tagsForFile(item).stream().map(RatingsStore.Tag::name).toList();
        // A positive star count repeats the star glyph, so 3 becomes "★★★"; zero or below shows
        // the none text.
        grid.add(new Label(dbRating.stars() > 0 ? "★".repeat(dbRating.stars()) : none()), 2, 1);
        grid.add(new Label(dbAttrs != null ? dbAttrs : none()), 2, 2);
        grid.add(wrap(dbKeywords.isEmpty() ? none() : String.join(", ", dbKeywords)), 2, 3);

        // Search filter above the table: matches group, field name and value.
        javafx.scene.control.TextField search = new javafx.scene.control.TextField();
        search.setPromptText(Messages.t("dlg.metadata.search"));
        javafx.collections.ObservableList<MetadataReport.Field> fields =
                javafx.collections.FXCollections.observableArrayList();
        javafx.collections.transformation.FilteredList<MetadataReport.Field> view =
                new javafx.collections.transformation.FilteredList<>(fields);
        javafx.scene.control.TableView<MetadataReport.Field> table =
                new javafx.scene.control.TableView<>(view);
        table.getColumns().add(column(Messages.t("dlg.metadata.col_group"), 150, MetadataReport.Field::group));
        table.getColumns().add(column(Messages.t("dlg.metadata.col_field"), 220, MetadataReport.Field::name));
        javafx.scene.control.TableColumn<MetadataReport.Field, String> valCol =
                column(Messages.t("dlg.metadata.col_value"), 340, MetadataReport.Field::value);
        table.getColumns().add(valCol);
        // The value column takes the leftover width.
        table.setColumnResizePolicy(javafx.scene.control.TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        javafx.scene.control.Label placeholder = new javafx.scene.control.Label(
                com.sytera.cullstack.util.Messages.t("dlg.metadata.reading"));
        // The placeholder says the file is being read until the load finishes, then changes so an
        // empty result or a filter with no matches shows the nothing text.
        table.setPlaceholder(placeholder);
        search.textProperty().addListener((o, oldV, newV) -> {
            // The needle is stripped and lowercased with the root locale and matched against
            // group, name and value joined by spaces, so "exif make" can match group "EXIF" with
            // field "Make"; a blank box matches every row.
            String needle = newV == null ? "" : newV.strip().toLowerCase(java.util.Locale.ROOT);
            view.setPredicate(f -> needle.isEmpty() || (f.group() + " " + f.name() + " " + f.value())
                    .toLowerCase(java.util.Locale.ROOT).contains(needle));
        });
        // Right-click copies the selected value.
        javafx.scene.control.MenuItem copyValue =
                new javafx.scene.control.MenuItem(Messages.t("dlg.metadata.copy"));
        copyValue.setOnAction(ev -> copySelected(table));
        table.setContextMenu(new javafx.scene.control.ContextMenu(copyValue));

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(10, grid, search, table);
        root.setPadding(new javafx.geometry.Insets(12));
        javafx.scene.layout.VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);

        javafx.scene.Scene scene = new javafx.scene.Scene(root, 780, 640);
        // Escape closes the dialog and shortcut+C copies the same value as the context menu.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) dlg.close();
            else if (e.isShortcutDown() && e.getCode() == KeyCode.C) copySelected(table);
        });
        ThemeUtil.apply(scene);
        dlg.setScene(scene);
        dlg.show();

        // Reading off the FX thread lets the dialog appear before any file I/O; every UI change
        // from here goes through Platform.runLater.
        mc.executor.submit(() -> {
            MetadataReport.Readable handle = null;
            try {
                // Local items pass no adapter, and other items pass the adapter from
                // MainController so readable can supply a file to read.
                handle = MetadataReport.readable(item, item.isLocal() ? null : mc.adapterFor(item));
                MetadataReport.Report report = MetadataReport.read(handle.file());
                javafx.application.Platform.runLater(() -> {
                    fields.setAll(report.fields());
                    placeholder.setText(Messages.t("dlg.metadata.nothing"));
                    MetadataReport.Embedded em = report.embedded();
                    embeddedCells[0].setText(em.rating() != null ? ratingText(em.rating()) : none());
                    embeddedCells[1].setText(em.label() != null ? em.label() : none());
                    embeddedCells[2].setText(
                            em.keywords().isEmpty() ? none() : String.join(", ", em.keywords()));
                });
            } catch (Exception ex) {
                javafx.application.Platform.runLater(() -> {
                    placeholder.setText(Messages.t("dlg.metadata.failed"));
                    // The embedded column comes from the same read, so it has nothing either.
                    for (Label cell : embeddedCells) cell.setText(none());
                });
            } finally {
                // Runs after success or failure; handle stays null if readable threw, leaving
                // nothing to delete.
                if (handle != null && handle.temporary()) handle.file().delete();
            }
        });
    }

    private static String ratingText(String raw) {
        try {
            // Parsing as a double and casting truncates, so "4.0" gives 4 and "3.7" gives 3;
            // counts above five are drawn as five stars.
            int stars = (int) Double.parseDouble(raw.strip());
            // A negative rating marks a rejected file.
            if (stars < 0) return Messages.t("dlg.metadata.rejected");
            return stars == 0 ? none() : "★".repeat(Math.min(5, stars));
        } catch (NumberFormatException e) {
            // Text that is not a number is shown exactly as read.
            return raw;
        }
    }

    /** Copy the selected row's value to the clipboard. */
    private static void copySelected(javafx.scene.control.TableView<MetadataReport.Field> table) {
        MetadataReport.Field sel = table.getSelectionModel().getSelectedItem();
        // With no row selected nothing is copied and the clipboard is left as it was.
        if (sel == null) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(sel.value());
        Clipboard.getSystemClipboard().setContent(content);
    }

    private static javafx.scene.control.TableColumn<MetadataReport.Field, String> column(
            String title, double width,
            java.util.function.Function<MetadataReport.Field, String> get) {
        javafx.scene.control.TableColumn<MetadataReport.Field, String> col =
                new javafx.scene.control.TableColumn<>(title);
        col.setPrefWidth(width);
        // Each column shows one accessor of Field, wrapped in a read-only string property for each
        // row.
        col.setCellValueFactory(cdf -> new javafx.beans.property.ReadOnlyStringWrapper(get.apply(cdf.getValue())));
        return col;
    }

    private static String none() {
        return Messages.t("dlg.metadata.none");
    }

    private static Label head(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold;");
        return l;
    }

    private static Label dim(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #8a8a8a;");
        return l;
    }

    private static Label wrap(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        // Capping the width makes a long stored keyword list wrap instead of widening the grid.
        l.setMaxWidth(360);
        return l;
    }
}
