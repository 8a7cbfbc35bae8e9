/*
 * Opens a read-only metadata viewer for one file item: a header grid compares the rating, label
 * and keywords embedded in the file with the values held in the RatingsStore, above a searchable
 * table of all metadata fields. The window is built and shown first on the FX thread, with "…" in
 * the file column. A task on the controller's executor then gets a readable file, reads the
 * report, and posts the results back through Platform.runLater. The fileValues labels, the fields
 * list and the placeholder label are the state shared between these two phases. Static helpers
 * format ratings, build columns and labels, and copy a selected value.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.MetadataReport;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The metadata window — a READ-ONLY viewer: the rating / label / keywords
 * embedded in the file next to the CullStack catalog values, plus a
 * searchable table of all metadata fields, read asynchronously so the
 * window opens instantly.
 * <p>This class triggers no writes and no renames.
 */
final class MetadataWindow {
    /** The owning controller — it supplies the executor, the primary stage
     *  and the adapters this class only reads. */
    private final MainController mc;

    MetadataWindow(MainController mc) {
        this.mc = mc;
    }

    /**
     * Null items and directories get no window; each other call opens a new Stage owned by the
     * primary stage.
     */
    void open(FileItem item) {
        if (item == null || item.isDirectory()) return;
        Stage stage = new Stage();
        stage.initOwner(mc.primaryStage);
        stage.setTitle(Messages.t("dlg.metadata.title", item.getName()));

        // ---- overview header: file ↔ catalog side by side ------------- //
        GridPane head = new GridPane();
        head.setHgap(18);
        head.setVgap(4);
        head.add(dim(""), 0, 0);
        head.add(head(Messages.t("dlg.metadata.in_file")), 1, 0);
        head.add(head(Messages.t("dlg.metadata.in_cullstack")), 2, 0);
        // Row i of rowKeys goes to grid row i + 1, so fileValues indexes 0, 1 and 2 mean rating,
        // label and keywords, the order the async read fills them in.
        String[][] rowKeys = {
                {"dlg.metadata.rating"}, {"dlg.metadata.label"}, {"dlg.metadata.keywords"},
        };
        Label[] fileValues = new Label[rowKeys.length];
        for (int i = 0; i < rowKeys.length; i++) {
            head.add(dim(Messages.t(rowKeys[i][0])), 0, i + 1);
            fileValues[i] = new Label("…");
            head.add(fileValues[i], 1, i + 1);
        }
        // CullStack side synchronously from the in-memory model (instant).
        RatingsStore store = RatingsStore.get();
        RatingsStore.Rating rating = store.get(item);
        // With both a flag and a colour set this gives "FLAGNAME, COLORNAME". With only one set it
        // gives that name alone. With neither it gives null, which is shown as the none text.
        String flagColor = (rating.flag() != RatingsStore.Flag.NONE
                && rating.color() != RatingsStore.ColorLabel.NONE)
                ? rating.flag().name() + ", " + rating.color().name()
                : rating.flag() != RatingsStore.Flag.NONE ? rating.flag().name()
                : rating.color() != RatingsStore.ColorLabel.NONE ? rating.color().name()
                : null;
        List<String> tagNames = store.tagsForFile(item).stream()
                .map(RatingsStore.Tag::name).toList();
        // Grid rows 1 to 3 line up with the rowKeys rows; 3 stars shows "★★★", and 0 stars shows
        // the none text.
        head.add(new Label(rating.stars() > 0 ? "★".repeat(rating.stars()) : none()), 2, 1);
        head.add(new Label(flagColor != null ? flagColor : none()), 2, 2);
        head.add(wrap(tagNames.isEmpty() ? none() : String.join(", ", tagNames)), 2, 3);

        // ---- field table ---------------------------------------------- //
        TextField search = new TextField();
        search.setPromptText(Messages.t("dlg.metadata.search"));
        // fields stays empty until the background read fills it; the table shows the FilteredList
        // view, so searching narrows the display without changing fields.
        ObservableList<MetadataReport.Field> fields = FXCollections.observableArrayList();
        FilteredList<MetadataReport.Field> filtered = new FilteredList<>(fields);
        TableView<MetadataReport.Field> table = new TableView<>(filtered);
        table.getColumns().add(column(Messages.t("dlg.metadata.col_group"), 150,
                MetadataReport.Field::group));
        table.getColumns().add(column(Messages.t("dlg.metadata.col_field"), 220,
                MetadataReport.Field::name));
        TableColumn<MetadataReport.Field, String> valueCol = column(
                Messages.t("dlg.metadata.col_value"), 340, MetadataReport.Field::value);
        table.getColumns().add(valueCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // The placeholder reads "reading" first, then the nothing text after a successful read, or
        // the failed text after an error.
        Label placeholder = new Label(Messages.t("dlg.metadata.reading"));
        table.setPlaceholder(placeholder);
        // The query is trimmed and lowercased, and a blank query shows every row. A field matches
        // if group, name and value, joined by spaces, contain the needle, so "xmp rat" matches
        // group "XMP" with name "Rating".
        search.textProperty().addListener((obs, old, q) -> {
            String needle = q == null ? "" : q.strip().toLowerCase(Locale.ROOT);
            filtered.setPredicate(f -> needle.isEmpty()
                    || (f.group() + " " + f.name() + " " + f.value())
                    .toLowerCase(Locale.ROOT).contains(needle));
        });
        MenuItem copyMi = new MenuItem(Messages.t("dlg.metadata.copy"));
        copyMi.setOnAction(e -> copySelected(table));
        table.setContextMenu(new ContextMenu(copyMi));

        VBox root = new VBox(10, head, search, table);
        root.setPadding(new Insets(12));
        VBox.setVgrow(table, Priority.ALWAYS);

        Scene scene = new Scene(root, 780, 640);
        // Escape closes the window, and shortcut+C copies the same way as the context menu item.
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) stage.close();
            else if (ev.isShortcutDown() && ev.getCode() == KeyCode.C) copySelected(table);
        });
        ThemeUtil.apply(scene);
        stage.setScene(scene);
        stage.show();

        // ---- async: get a readable file (temporary for remote items), read it //
        mc.executor.submit(() -> {
            MetadataReport.Readable readable = null;
            try {
                // Only a non-local item is passed its adapter; a local item gets null.
                readable = MetadataReport.readable(item,
                        item.isLocal() ? null : mc.adapterFor(item));
                MetadataReport.Report report = MetadataReport.read(readable.file());
                // Labels and the observable list belong to the shown scene, so they are updated on
                // the FX thread.
                Platform.runLater(() -> {
                    fields.setAll(report.fields());
                    placeholder.setText(Messages.t("dlg.metadata.nothing"));
                    MetadataReport.Embedded e = report.embedded();
                    fileValues[0].setText(e.rating() != null ? ratingText(e.rating()) : none());
                    fileValues[1].setText(e.label() != null ? e.label() : none());
                    fileValues[2].setText(e.keywords().isEmpty()
                            ? none() : String.join(", ", e.keywords()));
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    placeholder.setText(Messages.t("dlg.metadata.failed"));
                    for (Label l : fileValues) l.setText(none());
                });
            } finally {
                // The file is deleted whether the read succeeded or not, and only when readable()
                // marked it temporary.
                if (readable != null && readable.temporary()) readable.file().delete();
            }
        });
    }

    /** An embedded rating as stars (a negative rating as the rejection word). */
    private static String ratingText(String xmp) {
        try {
            // The value is parsed as a double and then truncated. So "4.0" gives "★★★★", "7" is
            // capped at five stars, and "-1" gives the rejection word. "-0.5" truncates to 0 and
            // shows the none text, while non-numeric text is returned as is.
            int n = (int) Double.parseDouble(xmp.strip());
            if (n < 0) return Messages.t("dlg.metadata.rejected");
            return n == 0 ? none() : "★".repeat(Math.min(5, n));
        } catch (NumberFormatException ex) {
            return xmp;
        }
    }

    /** Copies the selected field's VALUE to the clipboard, not group+name. */
    private static void copySelected(TableView<MetadataReport.Field> table) {
        MetadataReport.Field f = table.getSelectionModel().getSelectedItem();
        // With no row selected, nothing is copied and the clipboard is left alone.
        if (f == null) return;
        ClipboardContent cc = new ClipboardContent();
        cc.putString(f.value());
        Clipboard.getSystemClipboard().setContent(cc);
    }

    private static TableColumn<MetadataReport.Field, String> column(
            String title, double width,
            Function<MetadataReport.Field, String> value) {
        TableColumn<MetadataReport.Field, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        // Each cell value is computed from the record on request and wrapped in a read-only
        // property.
        c.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                value.apply(cd.getValue())));
        return c;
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
        // The colour is the looked-up value -cs-text-dim, resolved from the scene's stylesheet.
        l.setStyle("-fx-text-fill: -cs-text-dim;");
        return l;
    }

    private static Label wrap(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        // The width cap makes long tag lists in the catalog column wrap instead of widening the
        // grid.
        l.setMaxWidth(360);
        return l;
    }
}
