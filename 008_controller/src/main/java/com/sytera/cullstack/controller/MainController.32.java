/*
 * Builds and shows a modal information window for one file or folder row, plus a small helper that
 * wraps a tab body in a scroll pane. showInfoDialog runs top to bottom on the calling thread: a
 * header card, general rows, a folder-contents section, a camera section and a permissions
 * section, composed in that order and then shown with showAndWait. For local folders it starts a
 * daemon thread that walks the subtree and posts running totals back through Platform.runLater.
 * The dialog's onHidden handler sets a shared AtomicBoolean that the walk checks, so closing the
 * window stops it. The permissions section can add the owner-write bit to the file and then
 * updates its own controls to match.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.util.Messages;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

/**
 * Top-level controller for the CullStack file manager.
 */
public final class MainController {

    private final PaneState pane1 = new PaneState(1);
    /**
     * Used as the owner of the info dialog, so the dialog stays tied to the main window.
     */
    private javafx.stage.Stage primaryStage;
    /**
     * The info dialog builds its own local Scene that shadows this field, so showing the dialog
     * never changes it.
     */
    private Scene scene;

    /**
     * Shows a modal info dialog for {@code item}: a header card with a
     * thumbnail or icon, a general section, folder contents (local
     * directories), camera/EXIF data (local images) and a permissions
     * section.  No-op for {@code null} and synthetic rows (parent nav /
     * pane headers).
     */
    private void showInfoDialog(FileItem item) {
        // Null items, parent-navigation rows and header rows return before any window is created.
        if (item == null || item.isParentNav() || item.isHeader()) return;

        Stage dialog = new Stage();
        // The owner and modality are set before the dialog is shown. Together with showAndWait at
        // the end, this blocks input to the main window until the dialog closes.
        dialog.initOwner(primaryStage);
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dialog.setTitle(Messages.t("dialog.info.title", item.getName()));

        // ── Section title and label/value row builders ─────────────────────
        java.util.function.Function<String, Label> sectionLabel = text -> {
            // Section titles are upper-cased here, so the message text can be written in normal
            // case.
            Label l = new Label(text.toUpperCase());
            l.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;");
            return l;
        };

        // Builds a key/value row. The key column is fixed at 110 px wide so values line up across
        // rows, and the value grows into the remaining width and wraps.
        java.util.function.BiFunction<String, String, HBox> infoRow = (key, value) -> {
            Label k = new Label(key);
            k.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            k.setMinWidth(110);
            k.setPrefWidth(110);

            // A null value is shown as a dash, so a missing field still keeps its row.
            Label v = new Label(value == null ? "—" : value);
            v.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
            v.setWrapText(true);
            HBox.setHgrow(v, Priority.ALWAYS);
            v.setMaxWidth(Double.MAX_VALUE);

            HBox row = new HBox(12, k, v);
            row.setAlignment(Pos.TOP_LEFT);
            return row;
        };

        // Header card: [120×120 thumbnail] [bold name + meta line + location pill].
        // For images we render the actual thumbnail at fit width/height with
        // clipping; for folders/videos/other we fall back to the emoji icon.
        HBox header = new HBox(20);
        header.setPadding(new Insets(20, 22, 20, 22));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle(
                "-fx-background-color: rgba(255,255,255,0.04);"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: rgba(255,255,255,0.07);"
                + "-fx-border-radius: 10;"
                + "-fx-border-width: 1;"
        );

        // The thumbnail slot is held at exactly 120×120 by setting min, pref and max alike, so the
        // header layout can never stretch or shrink it.
        final double BOX = 120;
        javafx.scene.layout.StackPane thumbBox = new javafx.scene.layout.StackPane();
        thumbBox.setMinSize(BOX, BOX);
        thumbBox.setPrefSize(BOX, BOX);
        thumbBox.setMaxSize(BOX, BOX);
        thumbBox.setStyle(
                "-fx-background-color: rgba(0,0,0,0.25);"
                + "-fx-background-radius: 8;"
                + "-fx-border-color: rgba(255,255,255,0.07);"
                + "-fx-border-radius: 8;"
                + "-fx-border-width: 1;"
        );

        // Stays false unless an image view was actually added, which decides whether the emoji
        // fallback below is used.
        boolean thumbRendered = false;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            try {
                Image thumb = ImageService.createThumbnail(item.getLocalFile());
                // A null or failed thumbnail leaves thumbRendered false, so the item falls through
                // to the icon.
                if (thumb != null && !thumb.isError()) {
                    ImageView iv = new ImageView(thumb);
                    // 120 − 2 = 118 leaves one pixel on each side for the box's 1 px border. With
                    // preserveRatio, a 400×300 thumbnail fits as 118×88.5.
                    iv.setFitWidth(BOX - 2);
                    iv.setFitHeight(BOX - 2);
                    iv.setPreserveRatio(true);
                    iv.setSmooth(true);

                    // The clip rounds the image's own corners to sit inside the box's 8 px corner
                    // radius.
                    Rectangle clip = new Rectangle(BOX - 2, BOX - 2);
                    clip.setArcWidth(7);
                    clip.setArcHeight(7);
                    iv.setClip(clip);

                    thumbBox.getChildren().add(iv);
                    thumbRendered = true;
                }
            } catch (Exception ignored) { /* fall back to emoji below */ }
        }
        // Reached for non-images, non-local items, and thumbnails that failed or threw. Directory
        // is checked first, then video, then image, and anything else gets the generic document
        // icon.
        if (!thumbRendered) {
            String emoji = item.isDirectory() ? "📁"
                         : item.isVideo()     ? "🎬"
                         : item.isImage()     ? "🖼"
                         : "📄";
            Label icon = new Label(emoji);
            icon.setStyle("-fx-font-size: 3.7em;");
            thumbBox.getChildren().add(icon);
        }

        VBox headerText = new VBox(6);
        // The text column takes all the width the thumbnail does not use, so long names wrap
        // instead of pushing the card wider.
        HBox.setHgrow(headerText, Priority.ALWAYS);
        headerText.setAlignment(Pos.CENTER_LEFT);
        headerText.setMaxWidth(Double.MAX_VALUE);

        Label nameLabel = new Label(item.getName());
        nameLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 1.3em; -fx-font-weight: bold;");
        nameLabel.setWrapText(true);

        // Combined summary line: type, size, and (for images) pixel dimensions —
        // dot-separated. The dimensions probe is only attempted when the image
        // is on local disk.
        java.util.List<String> parts = new java.util.ArrayList<>();
        // The type is always the first part. Size is added only when positive, so a zero or
        // unknown size adds nothing.
        parts.add(describeType(item));
        if (itemSize(item) > 0) parts.add(humanSize(itemSize(item)));
        String dims = null;
        // The dimensions probe runs only for local image files. A null result simply leaves that
        // part out, so three parts join as "type  ·  size  ·  dims".
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            dims = imageDimensions(item.getLocalFile());
            if (dims != null) parts.add(dims);
        }
        Label metaLabel = new Label(String.join("  ·  ", parts));
        metaLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");

        // Location pill.
        Label locValue = new Label(describeLocation(item));
        locValue.setStyle(
                "-fx-background-color: rgba(74,158,255,0.15);"
                + "-fx-text-fill: #4a9eff;"
                + "-fx-font-size: 0.85em;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 3 9;"
                + "-fx-background-radius: 10;");
        // Wrapping the pill in its own HBox lets the 4 px top padding separate it from the meta
        // line.
        HBox locRow = new HBox(locValue);
        locRow.setPadding(new Insets(4, 0, 0, 0));

        headerText.getChildren().addAll(nameLabel, metaLabel, locRow);
        header.getChildren().addAll(thumbBox, headerText);

        // ── General section ─────────────────────────────────────────────────
        VBox general = new VBox(6);
        general.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.general_section")));
        // Path and last-modified timestamp.
        general.getChildren().add(infoRow.apply(Messages.t("dialog.info.path"), describePath(item)));
        // A non-positive timestamp is treated as unknown and the Modified row is skipped.
        if (item.getLastModified() > 0) {
            // Formats with the default locale and time zone as short weekday, short month, day,
            // four-digit year, the literal word "at", then 24-hour time with seconds.
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, MMM d yyyy 'at' HH:mm:ss");
            general.getChildren().add(infoRow.apply(Messages.t("dialog.info.modified"),
                                                    fmt.format(new Date(item.getLastModified()))));
        }

        // ── Contents section (directories only) ────────────────────────────
        // Two rows: "this folder" (direct children count and their total bytes)
        // and "subfolders" (recursive totals across the whole subtree). Both
        // start as "calculating…" placeholders and are populated off the FX
        // thread by a background walk, so clicking Info on a big folder doesn't
        // block the UI. The dialog shows immediately and the values pop in.
        VBox contents = new VBox(6);
        // Decides later, during composition, whether the contents box joins the body. The box is
        // built empty for every item.
        boolean hasContents = false;
        if (item.isDirectory() && item.isLocal() && item.getLocalFile() != null) {
            hasContents = true;
            contents.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.contents_section")));

            // Both values start as the same placeholder. The walker overwrites them in place.
            String calc = Messages.t("dialog.info.contents_calculating");
            Label thisVal = new Label(calc);
            Label subVal  = new Label(calc);

            // Local helpers — same shape as infoRow but the value goes in
            // directly so we can mutate its text later from the walk thread.
            java.util.function.BiFunction<String, Label, HBox> valRow = (key, valLbl) -> {
                // Same look as infoRow, but it takes an existing Label so the walker can keep a
                // reference and change its text later.
                Label k = new Label(key);
                k.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                k.setMinWidth(110);
                k.setPrefWidth(110);
                valLbl.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
                valLbl.setWrapText(true);
                HBox.setHgrow(valLbl, Priority.ALWAYS);
                valLbl.setMaxWidth(Double.MAX_VALUE);
                HBox r = new HBox(12, k, valLbl);
                r.setAlignment(Pos.TOP_LEFT);
                return r;
            };

            contents.getChildren().addAll(
                    valRow.apply(Messages.t("dialog.info.contents_this"),       thisVal),
                    valRow.apply(Messages.t("dialog.info.contents_subfolders"), subVal));

            // Background walker. The dialog's onHidden handler receives the
            // 'cancelled' flag so that closing the dialog can stop the walk.
            final Path walkRoot = item.getLocalFile().toPath();
            // Shared between the FX thread, which sets it when the dialog hides, and the walker
            // thread, which reads it at every directory and file.
            java.util.concurrent.atomic.AtomicBoolean cancelled
                    = new java.util.concurrent.atomic.AtomicBoolean(false);
            dialog.setOnHidden(e -> cancelled.set(true));

            // The walker owns the counters below alone. Only snapshots of them cross to the FX
            // thread.
            Thread walker = new Thread(() -> {
                // [directChildCount, directChildBytes]
                long[] direct = { 0L, 0L };
                // [recCount, recBytes, recDirs]   (recDirs excludes the root itself)
                long[] rec    = { 0L, 0L, 0L };
                // Starting from the thread's start time means the first partial update waits at
                // least 400 ms, so a quick walk shows only the final totals.
                long[] lastPush = { System.currentTimeMillis() };

                // Copies the counters into locals before runLater, so the FX thread sees one
                // consistent set of numbers even while the walk keeps changing the arrays. Partial
                // updates carry a trailing ellipsis, and the final one has none.
                java.util.function.Consumer<Boolean> push = done -> {
                    long dn = direct[0], db = direct[1];
                    long rn = rec[0],    rb = rec[1], rd = rec[2];
                    String tail = done ? "" : "  …";
                    // The labels belong to the scene graph, so their text is changed on the FX
                    // application thread.
                    javafx.application.Platform.runLater(() -> {
                        thisVal.setText(
                                Messages.t("dialog.info.contents_this_val", dn, humanSize(db)) + tail);
                        subVal.setText(
                                Messages.t("dialog.info.contents_sub_val", rn, rd, humanSize(rb)) + tail);
                    });
                };

                try {
                    Files.walkFileTree(walkRoot, new SimpleFileVisitor<Path>() {
                        @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes a) {
                            if (cancelled.get()) return FileVisitResult.TERMINATE;
                            // For root containing sub/ and sub/deep/, preVisitDirectory runs three
                            // times but rd ends at 2.
                            if (!dir.equals(walkRoot)) rec[2]++;   // count subdir, not the root
                            return FileVisitResult.CONTINUE;
                        }
                        @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                            if (cancelled.get()) return FileVisitResult.TERMINATE;
                            // The walk does not follow links, so symbolic links and other
                            // non-regular entries are not counted or sized.
                            if (a.isRegularFile()) {
                                rec[0]++;
                                rec[1] += a.size();
                                // Files whose parent is the root also count as direct children.
                                // For root/a.jpg (100 B) and root/sub/b.jpg (50 B), direct ends as
                                // 1 file, 100 B and rec as 2 files, 150 B.
                                if (walkRoot.equals(f.getParent())) {
                                    direct[0]++;
                                    direct[1] += a.size();
                                }
                            }
                            // The throttle is checked only while visiting files, so a stretch of
                            // empty directories posts no updates.
                            long now = System.currentTimeMillis();
                            if (now - lastPush[0] > 400) {   // throttle UI pushes
                                lastPush[0] = now;
                                push.accept(false);
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        // Skip unreadable entries (protected dirs, broken symlinks,
                        // etc.) instead of aborting the walk — partial totals are
                        // more useful than no totals at all.
                        @Override public FileVisitResult visitFileFailed(Path f, IOException e) {
                            // Returning CONTINUE here skips the failing entry instead of letting
                            // its IOException end the walk.
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (Exception ignored) {
                    // Anything that still escapes — leave the partial counts shown.
                }

                // After a cancel the dialog is already gone, so no final update is posted.
                if (!cancelled.get()) push.accept(true);
            }, "folder-info-walk");
            // A daemon thread does not keep the JVM alive if the application exits mid-walk.
            walker.setDaemon(true);
            walker.start();
        }

        // ── Camera / EXIF section (images only) ─────────────────────────────
        VBox metadataBox = new VBox(8);
        // Set only when the EXIF map has entries, so images without metadata get no camera
        // section.
        boolean hasExif = false;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            // Entries keep their insertion order, so the leftover tags below appear in the order
            // the service produced them.
            java.util.LinkedHashMap<String, String> exif = ImageService.getExifSummary(item.getLocalFile());
            if (!exif.isEmpty()) {
                hasExif = true;
                metadataBox.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.camera_section")));

                // Camera and Lens each get their own line when present. Camera is bold and Lens is
                // muted beneath it.
                if (exif.get("Camera") != null) {
                    Label camLabel = new Label(exif.get("Camera"));
                    camLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.9em; -fx-font-weight: bold;");
                    metadataBox.getChildren().add(camLabel);
                }
                if (exif.get("Lens") != null) {
                    Label lensLabel = new Label(exif.get("Lens"));
                    lensLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    metadataBox.getChildren().add(lensLabel);
                }

                // Only present values are joined, in the fixed order aperture, shutter, ISO, focal
                // length. If all four are missing, the line is omitted.
                java.util.List<String> exifParts = new java.util.ArrayList<>();
                if (exif.get("Aperture") != null)     exifParts.add(exif.get("Aperture"));
                if (exif.get("Shutter") != null)      exifParts.add(exif.get("Shutter"));
                if (exif.get("ISO") != null)          exifParts.add(exif.get("ISO"));
                if (exif.get("Focal length") != null) exifParts.add(exif.get("Focal length"));
                if (!exifParts.isEmpty()) {
                    Label settingsLbl = new Label(String.join("  ·  ", exifParts));
                    settingsLbl.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    metadataBox.getChildren().add(settingsLbl);
                }

                // Any remaining EXIF tags
                for (java.util.Map.Entry<String, String> entry : exif.entrySet()) {
                    String k = entry.getKey();
                    // Skips the keys already shown above, and GPS, which gets a button instead, so
                    // no tag appears twice.
                    if (k.equals("Camera") || k.equals("Lens") || k.equals("Aperture")
                            || k.equals("Shutter") || k.equals("ISO")
                            || k.equals("Focal length") || k.equals("GPS")) continue;
                    metadataBox.getChildren().add(infoRow.apply(k, entry.getValue()));
                }

                // GPS gets a clickable "Open in Maps" button
                String gpsLabel = exif.get("GPS");
                // The same GPS text is shown in the button label and passed to
                // openMapsForCoordinates when clicked.
                if (gpsLabel != null) {
                    Button mapsBtn = new Button("📍  " + Messages.t("dialog.info.open_in_maps") + "  (" + gpsLabel + ")");
                    mapsBtn.setStyle(
                            "-fx-background-color: rgba(74,158,255,0.15);"
                            + "-fx-text-fill: #4a9eff;"
                            + "-fx-font-size: 0.85em;"
                            + "-fx-font-weight: bold;"
                            + "-fx-padding: 6 12;"
                            + "-fx-background-radius: 6;"
                            + "-fx-cursor: hand;");
                    mapsBtn.setOnAction(e -> openMapsForCoordinates(gpsLabel));
                    HBox mapsRow = new HBox(mapsBtn);
                    mapsRow.setPadding(new Insets(4, 0, 0, 0));
                    metadataBox.getChildren().add(mapsRow);
                }
            }
        }

        // ── Permissions / Ownership section ─────────────────────────────────
        VBox accessBox = new VBox(8);

        // Close button — shared by all permission-section paths
        Button closeBtn = new Button(Messages.t("common.close"));
        // As the cancel button, it also fires on Escape, closing the dialog from the keyboard.
        closeBtn.setCancelButton(true);
        closeBtn.setStyle(
                "-fx-background-color: rgba(255,255,255,0.08);"
                + "-fx-text-fill: #ececec;"
                + "-fx-font-size: 0.85em;"
                + "-fx-padding: 6 16;"
                + "-fx-background-radius: 6;"
                + "-fx-cursor: hand;");
        // One button instance is reused by every permissions branch below, and exactly one of them
        // places it in the layout.
        closeBtn.setOnAction(e -> dialog.close());

        // Holds the owner-write checkbox for the "Make writable" handler.
        CheckBox[] ownerWriteRef = { null };

        // Only local items with a backing file can have file-system attributes read.
        if (item.isLocal() && item.getLocalFile() != null) {
            Path filePath = item.getLocalFile().toPath();
            try {
                // The view is null on file systems without POSIX support, which leads to the
                // "unavailable" branch.
                PosixFileAttributeView view = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
                if (view != null) {
                    // Attributes are read once here. The checkboxes show this snapshot, and a read
                    // failure jumps to the catch that shows an error row.
                    PosixFileAttributes attrs = view.readAttributes();
                    Set<PosixFilePermission> perms = attrs.permissions();

                    accessBox.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));

                    Label ownerLabel = new Label("👤 " + attrs.owner().getName()
                            + "    👥 " + attrs.group().getName());
                    ownerLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
                    accessBox.getChildren().add(ownerLabel);

                    // 4-column grid: [category] [Read] [Write] [Execute]
                    // Column headers separate the R/W/X checkboxes visually.
                    javafx.scene.layout.GridPane permGrid = new javafx.scene.layout.GridPane();
                    permGrid.setHgap(16);
                    permGrid.setVgap(6);
                    permGrid.setPadding(new Insets(10, 12, 10, 12));
                    permGrid.setStyle(
                            "-fx-background-color: rgba(0,0,0,0.2);"
                            + "-fx-background-radius: 6;"
                            + "-fx-border-color: rgba(255,255,255,0.07);"
                            + "-fx-border-radius: 6;"
                            + "-fx-border-width: 1;");

                    String headerStyle = "-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;";
                    String catStyle    = "-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;";

                    Label rHeader = new Label(Messages.t("dialog.info.perm_read").toUpperCase());
                    Label wHeader = new Label(Messages.t("dialog.info.perm_write").toUpperCase());
                    Label xHeader = new Label(Messages.t("dialog.info.perm_execute").toUpperCase());
                    rHeader.setStyle(headerStyle); wHeader.setStyle(headerStyle); xHeader.setStyle(headerStyle);
                    // Row 0 holds the column headers in columns 1–3, and column 0 is left empty
                    // above the category names.
                    permGrid.add(rHeader, 1, 0);
                    permGrid.add(wHeader, 2, 0);
                    permGrid.add(xHeader, 3, 0);

                    // Each row: (category label, r, w, x). Checkboxes are
                    // disabled (read-only display).
                    java.util.function.Function<Object[], Void> addPermRow = row -> {
                        // Element order is index, label, read, write, execute. The casts depend on
                        // the calls below keeping exactly this layout.
                        int rowIdx = (int) row[0];
                        String label = (String) row[1];
                        PosixFilePermission r = (PosixFilePermission) row[2];
                        PosixFilePermission w = (PosixFilePermission) row[3];
                        PosixFilePermission x = (PosixFilePermission) row[4];

                        Label lbl = new Label(label);
                        lbl.setStyle(catStyle);
                        lbl.setMinWidth(70);

                        // Each box reflects membership in the snapshot set and is disabled, so the
                        // grid is read-only. It changes only through the make-writable handler.
                        CheckBox rcb = new CheckBox(); rcb.setSelected(perms.contains(r));
                        CheckBox wcb = new CheckBox(); wcb.setSelected(perms.contains(w));
                        CheckBox xcb = new CheckBox(); xcb.setSelected(perms.contains(x));
                        rcb.setDisable(true);
                        wcb.setDisable(true);
                        xcb.setDisable(true);

                        // Track owner-write for the "Make writable" handler.
                        if (w == PosixFilePermission.OWNER_WRITE) ownerWriteRef[0] = wcb;

                        // Places one category label and its three boxes on the given row. The
                        // owner row also stores its write box in ownerWriteRef for the handler
                        // below.
                        permGrid.add(lbl, 0, rowIdx);
                        permGrid.add(rcb, 1, rowIdx);
                        permGrid.add(wcb, 2, rowIdx);
                        permGrid.add(xcb, 3, rowIdx);
                        return null;
                    };
                    // Owner, group and other fill rows 1–3 under the header row.
                    addPermRow.apply(new Object[]{1, Messages.t("dialog.info.perm_owner"),
                            PosixFilePermission.OWNER_READ,  PosixFilePermission.OWNER_WRITE,  PosixFilePermission.OWNER_EXECUTE});
                    addPermRow.apply(new Object[]{2, Messages.t("dialog.info.perm_group"),
                            PosixFilePermission.GROUP_READ,  PosixFilePermission.GROUP_WRITE,  PosixFilePermission.GROUP_EXECUTE});
                    addPermRow.apply(new Object[]{3, Messages.t("dialog.info.perm_other"),
                            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE});

                    accessBox.getChildren().add(permGrid);

                    // "Make writable" action — only shown when owner-write is missing.
                    Label writeResultLabel = new Label();
                    // Hidden and unmanaged, so it takes no space in the footer until the button
                    // has been clicked.
                    writeResultLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    writeResultLabel.setWrapText(true);
                    writeResultLabel.setVisible(false);
                    writeResultLabel.setManaged(false);

                    HBox footerRow = new HBox(10);
                    footerRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

                    // The button exists only when the snapshot lacks owner-write. For
                    // already-writable files the footer holds just the spacer and Close.
                    if (!perms.contains(PosixFilePermission.OWNER_WRITE)) {
                        Button makeWritableBtn = new Button(Messages.t("dialog.info.make_writable"));
                        makeWritableBtn.setStyle(
                                "-fx-background-color: #4a9eff;"
                                + "-fx-text-fill: white;"
                                + "-fx-font-size: 0.85em;"
                                + "-fx-font-weight: bold;"
                                + "-fx-padding: 6 14;"
                                + "-fx-background-radius: 6;"
                                + "-fx-cursor: hand;");
                        makeWritableBtn.setOnAction(e -> {
                            try {
                                // Permissions are re-read at click time instead of using the
                                // snapshot, so bits changed since the dialog opened are kept. Only
                                // owner-write is added.
                                Set<PosixFilePermission> newPerms = java.util.EnumSet.copyOf(Files.getPosixFilePermissions(filePath));
                                newPerms.add(PosixFilePermission.OWNER_WRITE);
                                Files.setPosixFilePermissions(filePath, newPerms);
                                // The stored owner-write box is ticked and the button disabled, so
                                // the display matches the new state and the action cannot be
                                // repeated.
                                if (ownerWriteRef[0] != null) ownerWriteRef[0].setSelected(true);
                                makeWritableBtn.setDisable(true);
                                writeResultLabel.setStyle("-fx-text-fill: #3ec46d; -fx-font-size: 0.85em;");
                                writeResultLabel.setText(Messages.t("dialog.info.now_writable"));
                            } catch (Exception ex) {
                                // On failure the button stays enabled, and the exception message
                                // is shown in red.
                                writeResultLabel.setStyle("-fx-text-fill: #ef5a5a; -fx-font-size: 0.85em;");
                                writeResultLabel.setText(Messages.t("dialog.info.perms_failed", ex.getMessage()));
                            }
                            // Either outcome reveals the result label and lets it take space in
                            // the footer.
                            writeResultLabel.setVisible(true);
                            writeResultLabel.setManaged(true);
                        });
                        footerRow.getChildren().add(makeWritableBtn);
                    }

                    javafx.scene.layout.Region footerSpacer = new javafx.scene.layout.Region();
                    // The growing spacer pushes Close to the right edge, after the optional button
                    // and result text.
                    HBox.setHgrow(footerSpacer, Priority.ALWAYS);
                    footerRow.getChildren().addAll(writeResultLabel, footerSpacer, closeBtn);
                    accessBox.getChildren().add(footerRow);

                } else {
                    // Without POSIX support the section shows only a notice and a right-aligned
                    // Close.
                    accessBox.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
                    Label unsupported = new Label(Messages.t("dialog.info.perms_unavailable"));
                    unsupported.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    accessBox.getChildren().add(unsupported);
                    HBox closeRow = new HBox(closeBtn); closeRow.setAlignment(Pos.CENTER_RIGHT);
                    accessBox.getChildren().add(closeRow);
                }
            } catch (Exception ex) {
                // Any failure while reading attributes, or anywhere in building the grid, replaces
                // the section with the error message and Close.
                accessBox.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
                Label err = new Label(Messages.t("dialog.info.perms_failed", ex.getMessage()));
                err.setStyle("-fx-text-fill: #ef5a5a; -fx-font-size: 0.85em;");
                accessBox.getChildren().add(err);
                HBox closeRow = new HBox(closeBtn); closeRow.setAlignment(Pos.CENTER_RIGHT);
                accessBox.getChildren().add(closeRow);
            }
        } else {
            // Remote or Photos items — no POSIX attrs available
            accessBox.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
            // Non-local items get one of two notices, depending on whether the item is a Photos
            // item.
            String msg = item.isPhotos()
                    ? Messages.t("dialog.info.photos_readonly")
                    : Messages.t("dialog.info.remote_no_perms");
            Label noPerms = new Label(msg);
            noPerms.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            noPerms.setWrapText(true);
            accessBox.getChildren().add(noPerms);
            HBox closeRow = new HBox(closeBtn); closeRow.setAlignment(Pos.CENTER_RIGHT);
            accessBox.getChildren().add(closeRow);
        }

        // ── Compose ─────────────────────────────────────────────────────────
        // Order: Header → General → Contents (dirs only) → Camera (images) → Permissions
        VBox body = new VBox(18);
        // Header and General are always shown. Contents and Camera appear only when their flags
        // were set, and Permissions always comes last.
        body.getChildren().addAll(header, general);
        if (hasContents) body.getChildren().add(contents);
        if (hasExif)     body.getChildren().add(metadataBox);
        body.getChildren().add(accessBox);
        body.setPadding(new Insets(22, 24, 22, 24));

        ScrollPane scroller = new ScrollPane(body);
        // Fitting to width makes the body follow the dialog width, so wrapping labels reflow
        // instead of scrolling sideways.
        scroller.setFitToWidth(true);
        scroller.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        VBox rootBox = new VBox(scroller);
        VBox.setVgrow(scroller, Priority.ALWAYS);
        // Solid backing so the dialog isn't transparent against the main
        // window behind it.
        rootBox.setStyle("-fx-background-color: #1d1f22;");

        Scene scene = new Scene(rootBox, 640, 700);
        // Any failure while applying the theme is ignored, leaving the inline styles alone.
        try { com.sytera.cullstack.util.ThemeUtil.apply(scene); } catch (Throwable ignored) {}
        dialog.setScene(scene);
        // Blocks the caller until the dialog closes. Hiding it triggers onHidden, which cancels
        // any running folder walk.
        dialog.showAndWait();
    }

    /**
     * Wraps a tab body in a transparent scroll pane that fits its width and
     * never shows a horizontal scroll bar.
     *
     * @param content the tab body to wrap
     * @return a transparent scroll pane hosting {@code content}
     */
    private static ScrollPane scrollableTab(Region content) {
        // Fit-to-width keeps the content as wide as the viewport, which is why the horizontal bar
        // can be turned off without clipping content.
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background-color: transparent;");
        return sp;
    }
}
