package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.util.Messages;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public final class MainController implements CellHost {

    Stage primaryStage;
    Scene scene;

    final PaneState pane1 = new PaneState(1, loadPaneViewMode(1));

    void showInfoDialog(FileItem item) {
        // Parent-navigation and header rows are list entries rather than files, so return before
        // any Stage is created.
        if (item == null || item.isParentNav() || item.isHeader()) return;

        Stage dialog = new Stage();
        dialog.initOwner(primaryStage);
        // Application-modal together with showAndWait below means the caller blocks until this
        // dialog closes.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(Messages.t("dialog.info.title", item.getName()));

        // Helper: section label
        Function<String, Label> sectionLabel = s -> {
            Label l = new Label(s.toUpperCase());
            l.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;");
            return l;
        };
        
        // Helper: info row (key + value)
        BiFunction<String, String, HBox> infoRow = (key, value) -> {
            Label kLabel = new Label(key);
            kLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            // A fixed 110 px key column keeps values lined up across rows. countRow below uses the
            // same width so the contents rows line up with these.
            kLabel.setMinWidth(110);
            kLabel.setPrefWidth(110);
            // A null value is shown as a dash instead of leaving the row blank.
            Label vLabel = new Label(value != null ? value : "—");
            vLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
            vLabel.setWrapText(true);
            HBox.setHgrow(vLabel, Priority.ALWAYS);
            vLabel.setMaxWidth(Double.MAX_VALUE);
            HBox row = new HBox(12, kLabel, vLabel);
            row.setAlignment(Pos.TOP_LEFT);
            return row;
        };
        
        // === HEADER: Thumbnail + name + quick metadata ===
        HBox header = new HBox(20);
        header.setPadding(new Insets(20, 22, 20, 22));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle("-fx-background-color: rgba(255,255,255,0.04);" +
                "-fx-background-radius: 10;" +
                "-fx-border-color: rgba(255,255,255,0.07);" +
                "-fx-border-radius: 10;" +
                "-fx-border-width: 1;");
        
        // Thumbnail
        StackPane thumbPane = new StackPane();
        thumbPane.setMinSize(120, 120);
        thumbPane.setPrefSize(120, 120);
        thumbPane.setMaxSize(120, 120);
        thumbPane.setStyle("-fx-background-color: rgba(0,0,0,0.25);" +
                "-fx-background-radius: 8;" +
                "-fx-border-color: rgba(255,255,255,0.07);" +
                "-fx-border-radius: 8;" +
                "-fx-border-width: 1;");
        boolean hasThumb = false;
        // A thumbnail is tried only for local images that have a backing file. An exception or an
        // error image leaves hasThumb false, so the type icon is used.
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            try {
                javafx.scene.image.Image thumb =
                        com.sytera.cullstack.service.ImageService.createThumbnail(
                                item.getLocalFile());
                if (thumb != null && !thumb.isError()) {
                    javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(thumb);
                    // 118 px fits inside the 120 px pane, leaving 1 px on each side for the pane's
                    // 1 px border.
                    iv.setFitWidth(118);
                    iv.setFitHeight(118);
                    iv.setPreserveRatio(true);
                    iv.setSmooth(true);
                    javafx.scene.shape.Rectangle clip =
                            new javafx.scene.shape.Rectangle(118, 118);
                    clip.setArcWidth(7);
                    clip.setArcHeight(7);
                    iv.setClip(clip);
                    thumbPane.getChildren().add(iv);
                    hasThumb = true;
                }
            } catch (Exception ignored) {
                // no thumbnail — fall back to the type icon below
            }
        }
        if (!hasThumb) {
            // Checked in the same order as describeType: folder first, then video, then image.
            String icon = item.isDirectory() ? "📁"
                    : (item.isVideo() ? "🎬"
                    : (item.isImage() ? "🖼" : "📄"));
            Label bigIcon = new Label(icon);
            bigIcon.setStyle("-fx-font-size: 3.7em;");
            thumbPane.getChildren().add(bigIcon);
        }
        
        // Name + metadata column
        VBox headerText = new VBox(6);
        HBox.setHgrow(headerText, Priority.ALWAYS);
        headerText.setAlignment(Pos.CENTER_LEFT);
        headerText.setMaxWidth(Double.MAX_VALUE);
        
        Label nameLabel = new Label(item.getName());
        nameLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 1.3em; -fx-font-weight: bold;");
        nameLabel.setWrapText(true);

        java.util.List<String> metaParts = new java.util.ArrayList<>();
        metaParts.add(describeType(item));
        // A size of zero or less is left out of the metadata line rather than shown.
        if (itemSize(item) > 0) metaParts.add(humanSize(itemSize(item)));
        String imgDimensions = null;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            imgDimensions = imageDimensions(item.getLocalFile());
            if (imgDimensions != null) metaParts.add(imgDimensions);
        }
        Label metaLabel = new Label(String.join("  ·  ", metaParts));
        metaLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
        
        // Location badge in header
        String location = describeLocation(item);
        Label locBadge = new Label(location);
        locBadge.setStyle("-fx-background-color: rgba(74,158,255,0.15);" +
                "-fx-text-fill: #4a9eff;" +
                "-fx-font-size: 0.85em;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 3 9;" +
                "-fx-background-radius: 10;");
        HBox locRow = new HBox(locBadge);
        locRow.setPadding(new Insets(4, 0, 0, 0));
        
        headerText.getChildren().addAll(nameLabel, metaLabel, locRow);
        header.getChildren().addAll(thumbPane, headerText);

        // === GENERAL SECTION ===
        VBox generalSection = new VBox(6);
        Label generalTitle = sectionLabel.apply(Messages.t("dialog.info.general_section"));
        generalSection.getChildren().add(generalTitle);
        generalSection.getChildren().add(infoRow.apply(Messages.t("dialog.info.path"), describePath(item)));
        long modifiedMs = com.sytera.cullstack.service.FileDates.modified(item);
        // A timestamp of zero or less is treated as unknown, and the Modified row is omitted.
        if (modifiedMs > 0) {
            // Formatted in the default locale and time zone. The formatter is local to this call,
            // so it is never shared between threads.
            String modifiedText = new java.text.SimpleDateFormat("EEE, MMM d yyyy 'at' HH:mm:ss")
                    .format(new java.util.Date(modifiedMs));
            if (com.sytera.cullstack.service.FileDates.isCarried(item)) {
                modifiedText += "  " + Messages.t("dialog.info.date_before_copy");
            }
            generalSection.getChildren().add(
                    infoRow.apply(Messages.t("dialog.info.modified"), modifiedText));
        }

        // === FOLDER CONTENTS SECTION (local folders) ===
        // Tallied on a background thread; files directly in this folder and files in
        // subfolders are shown separately.
        VBox contentsSection = new VBox(6);
        boolean hasContents = false;
        if (item.isDirectory() && item.isLocal() && item.getLocalFile() != null) {
            hasContents = true;
            contentsSection.getChildren().add(
                    sectionLabel.apply(Messages.t("dialog.info.contents_section")));
            String calculating = Messages.t("dialog.info.contents_calculating");
            Label thisLabel = new Label(calculating);
            Label subLabel = new Label(calculating);
            // Unlike infoRow, this takes an existing Label so the walker thread can rewrite its
            // text in place.
            java.util.function.BiFunction<String, Label, HBox> countRow = (key, valueLabel) -> {
                Label k = new Label(key);
                k.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                k.setMinWidth(110);
                k.setPrefWidth(110);
                valueLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
                valueLabel.setWrapText(true);
                HBox.setHgrow(valueLabel, Priority.ALWAYS);
                valueLabel.setMaxWidth(Double.MAX_VALUE);
                HBox row = new HBox(12, k, valueLabel);
                row.setAlignment(Pos.TOP_LEFT);
                return row;
            };
            contentsSection.getChildren().addAll(
                    countRow.apply(Messages.t("dialog.info.contents_this"), thisLabel),
                    countRow.apply(Messages.t("dialog.info.contents_subfolders"), subLabel));

            java.nio.file.Path root = item.getLocalFile().toPath();
            java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
            // The flag is only read by the walker, which stops at the next folder or file it
            // visits once the flag is set.
            dialog.setOnHidden(e -> _lambda$showInfoDialog$3(cancelled, e));

            // The tallies are one-element arrays so the visitor and push lambdas can update them.
            // Only this thread writes them.
            Thread walker = new Thread(() -> {
                long[] thisTally = {0, 0};   // [0] files, [1] bytes — this folder only
                long[] subTally = {0, 0, 0}; // [0] files, [1] bytes, [2] folders — nested
                long[] lastPush = {System.currentTimeMillis()};
                java.util.function.Consumer<Boolean> push = done -> {
                    // Values are copied into locals before runLater, so the FX thread renders a
                    // fixed snapshot and never reads arrays the walker is still changing.
                    long thisCount = thisTally[0], thisBytes = thisTally[1];
                    long subFiles = subTally[0], subBytes = subTally[1], subDirs = subTally[2];
                    // A trailing ellipsis marks interim totals. Only the final push drops it.
                    String tail = done ? "" : "  …";
                    javafx.application.Platform.runLater(() -> {
                        thisLabel.setText(Messages.t("dialog.info.contents_this_val",
                                thisCount, humanSize(thisBytes)) + tail);
                        subLabel.setText(Messages.t("dialog.info.contents_sub_val",
                                subFiles, subDirs, humanSize(subBytes)) + tail);
                    });
                };
                try {
                    Files.walkFileTree(root, new SimpleFileVisitor<java.nio.file.Path>() {
                        @Override public FileVisitResult preVisitDirectory(
                                java.nio.file.Path dir, BasicFileAttributes a) {
                            // Cancellation is polled per folder and per file. TERMINATE ends the
                            // whole walk, not just this subtree.
                            if (cancelled.get()) return FileVisitResult.TERMINATE;
                            // preVisitDirectory is also called for root, so root is excluded here.
                            // Folders at every nested depth are counted.
                            if (!dir.equals(root)) subTally[2]++;   // don't count the folder itself
                            return FileVisitResult.CONTINUE;
                        }
                        @Override public FileVisitResult visitFile(
                                java.nio.file.Path f, BasicFileAttributes a) {
                            if (cancelled.get()) return FileVisitResult.TERMINATE;
                            // Without FOLLOW_LINKS, symbolic links arrive with their own
                            // attributes and are not regular files, so they are neither counted
                            // nor sized.
                            if (a.isRegularFile()) {
                                // Every regular file in the tree goes into subTally, including
                                // files directly in root. thisTally is the subset whose parent is
                                // root.
                                subTally[0]++;
                                subTally[1] += a.size();
                                if (root.equals(f.getParent())) {   // sits directly in this folder
                                    thisTally[0]++;
                                    thisTally[1] += a.size();
                                }
                            }
                            long now = System.currentTimeMillis();
                            // Interim updates are throttled to at most one per 400 ms, and are
                            // checked only when a file is visited. A walk over 10,000 files taking
                            // 2 s posts about 5 interim updates.
                            if (now - lastPush[0] > 400) { lastPush[0] = now; push.accept(false); }
                            return FileVisitResult.CONTINUE;
                        }
                        @Override public FileVisitResult visitFileFailed(
                                java.nio.file.Path f, IOException e) {
                            // An entry that cannot be read or opened is skipped, so totals can be
                            // lower than the real ones. If root itself fails, the walk ends with
                            // zero counts.
                            return FileVisitResult.CONTINUE;   // skip unreadable entries
                        }
                    });
                } catch (Exception ignored) {
                    // keep whatever was counted before the failure
                }
                // After a cancel, the closed dialog's labels are not touched. After an exception,
                // the partial totals are still posted as final.
                if (!cancelled.get()) push.accept(true);
            }, "folder-info-walk");
            // Daemon, so an unfinished walk over a large tree never keeps the JVM alive at exit.
            walker.setDaemon(true);
            walker.start();
        }
        
        // === CAMERA SECTION (only for images with EXIF) ===
        VBox cameraSection = new VBox(8);
        boolean hasCameraInfo = false;
        if (item.isImage() && item.isLocal() && item.getLocalFile() != null) {
            java.util.LinkedHashMap<String, String> exif =
                    com.sytera.cullstack.service.ImageService.getExifSummary(item.getLocalFile());
            // With no EXIF entries the whole camera section is left out of the body.
            if (!exif.isEmpty()) {
                hasCameraInfo = true;
                cameraSection.getChildren().add(
                        sectionLabel.apply(Messages.t("dialog.info.camera_section")));
                // Camera name prominent
                if (exif.get("Camera") != null) {
                    Label cameraName = new Label(exif.get("Camera"));
                    cameraName.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.9em; -fx-font-weight: bold;");
                    cameraSection.getChildren().add(cameraName);
                }
                // Lens
                if (exif.get("Lens") != null) {
                    Label lens = new Label(exif.get("Lens"));
                    lens.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    cameraSection.getChildren().add(lens);
                }
                // Settings line: aperture · shutter · ISO · focal length
                java.util.List<String> settings = new java.util.ArrayList<>();
                if (exif.get("Aperture") != null) settings.add(exif.get("Aperture"));
                if (exif.get("Shutter") != null) settings.add(exif.get("Shutter"));
                if (exif.get("ISO") != null) settings.add(exif.get("ISO"));
                if (exif.get("Focal length") != null) settings.add(exif.get("Focal length"));
                if (!settings.isEmpty()) {
                    Label settingsLabel = new Label(String.join("  ·  ", settings));
                    settingsLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    cameraSection.getChildren().add(settingsLabel);
                }
                // Other EXIF rows
                for (java.util.Map.Entry<String, String> e : exif.entrySet()) {
                    String k = e.getKey();
                    if (k.equals("Camera") || k.equals("Lens") || k.equals("Aperture")
                            || k.equals("Shutter") || k.equals("ISO") || k.equals("Focal length")
                            || k.equals("GPS")) continue;
                    cameraSection.getChildren().add(infoRow.apply(k, e.getValue()));
                }
                // GPS as a button that opens the location in maps
                String gps = exif.get("GPS");
                if (gps != null) {
                    Button mapsButton = new Button("📍  " + Messages.t("dialog.info.open_in_maps")
                            + "  (" + gps + ")");
                    mapsButton.setStyle(
                            "-fx-background-color: rgba(74,158,255,0.15);" +
                            "-fx-text-fill: #4a9eff;" +
                            "-fx-font-size: 0.85em;" +
                            "-fx-font-weight: bold;" +
                            "-fx-padding: 6 12;" +
                            "-fx-background-radius: 6;" +
                            "-fx-cursor: hand;");
                    mapsButton.setOnAction(e -> _lambda$showInfoDialog$7(gps, e));
                    HBox gpsRow = new HBox(mapsButton);
                    gpsRow.setPadding(new Insets(4, 0, 0, 0));
                    cameraSection.getChildren().add(gpsRow);
                }
            }
        }
        
        // === PERMISSIONS SECTION ===
        VBox permSection = new VBox(8);

        // Close button
        Button closeButton = new Button(Messages.t("common.close"));
        // Escape closes the dialog. Each branch of the permissions section adds this one button to
        // exactly one row, because a node can have only one parent.
        closeButton.setCancelButton(true);
        closeButton.setOnAction(e -> _lambda$showInfoDialog$8(dialog, e));

        // The checkbox showing owner-write; set while (and if) the permission grid is built.
        final CheckBox[] ownerWriteBox = new CheckBox[1];

        if (item.isLocal() && item.getLocalFile() != null) {
            java.nio.file.Path path = item.getLocalFile().toPath();
            try {
                // This returns null on file systems without POSIX attributes, which leads to the
                // "unavailable" note rather than the error path.
                PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
                if (view != null) {
                    // Any read failure, such as denied access, falls to the catch below, which
                    // shows the exception message.
                    PosixFileAttributes attrs = view.readAttributes();
                    Set<PosixFilePermission> perms = attrs.permissions();
                    
                    // Owner + group
                    permSection.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
                    Label ownerLabel = new Label("👤 " + attrs.owner().getName() + "    👥 " + attrs.group().getName());
                    ownerLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
                    permSection.getChildren().add(ownerLabel);
                    
                    // Permission grid
                    GridPane permGrid = new GridPane();
                    permGrid.setHgap(16);
                    permGrid.setVgap(6);
                    permGrid.setPadding(new Insets(10, 12, 10, 12));
                    permGrid.setStyle("-fx-background-color: rgba(0,0,0,0.2);" +
                            "-fx-background-radius: 6;" +
                            "-fx-border-color: rgba(255,255,255,0.07);" +
                            "-fx-border-radius: 6;" +
                            "-fx-border-width: 1;");
                    
                    // Header row
                    String headerStyle = "-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;";
                    String cellStyle = "-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;";
                    Label hRead = new Label(Messages.t("dialog.info.perm_read").toUpperCase());
                    Label hWrite = new Label(Messages.t("dialog.info.perm_write").toUpperCase());
                    Label hExec = new Label(Messages.t("dialog.info.perm_execute").toUpperCase());
                    hRead.setStyle(headerStyle);
                    hWrite.setStyle(headerStyle);
                    hExec.setStyle(headerStyle);
                    permGrid.add(hRead, 1, 0);
                    permGrid.add(hWrite, 2, 0);
                    permGrid.add(hExec, 3, 0);
                    
                    // Rows
                    Function<Object[], Void> addPermRow = args -> {
                        int row = (int) args[0];
                        String label = (String) args[1];
                        PosixFilePermission rPerm = (PosixFilePermission) args[2];
                        PosixFilePermission wPerm = (PosixFilePermission) args[3];
                        PosixFilePermission xPerm = (PosixFilePermission) args[4];
                        Label rowLabel = new Label(label);
                        rowLabel.setStyle(cellStyle);
                        rowLabel.setMinWidth(70);
                        CheckBox r = new CheckBox(); r.setSelected(perms.contains(rPerm));
                        CheckBox w = new CheckBox(); w.setSelected(perms.contains(wPerm));
                        CheckBox x = new CheckBox(); x.setSelected(perms.contains(xPerm));
                        // The checkboxes only display the current bits. The only edit offered is
                        // Make Writable.
                        r.setDisable(true); w.setDisable(true); x.setDisable(true);
                        // The Owner row's write checkbox is the one "Make Writable" fixes.
                        if (wPerm == PosixFilePermission.OWNER_WRITE) ownerWriteBox[0] = w;
                        permGrid.add(rowLabel, 0, row);
                        permGrid.add(r, 1, row);
                        permGrid.add(w, 2, row);
                        permGrid.add(x, 3, row);
                        return null;
                    };
                    addPermRow.apply(new Object[] { 1, Messages.t("dialog.info.perm_owner"),
                            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE });
                    addPermRow.apply(new Object[] { 2, Messages.t("dialog.info.perm_group"),
                            PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE });
                    addPermRow.apply(new Object[] { 3, Messages.t("dialog.info.perm_other"),
                            PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE });

                    permSection.getChildren().add(permGrid);

                    // Editable: "Make Writable" (owner +w) when the owner can't write.
                    // The status label reports the edit's result in place; buttons bottom-right.
                    Label permError = new Label();
                    permError.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    permError.setWrapText(true);
                    // Hidden and unmanaged, so the status label takes no space until an edit
                    // reports into it.
                    permError.setVisible(false);
                    permError.setManaged(false);
                    HBox btnRow = new HBox(10);
                    btnRow.setAlignment(Pos.CENTER_LEFT);
                    // Decided from the attributes read once when the dialog opened. They are not
                    // re-read later.
                    if (!perms.contains(PosixFilePermission.OWNER_WRITE)) {
                        Button makeWrite = new Button(Messages.t("dialog.info.make_writable"));
                        makeWrite.setStyle("-fx-background-color: #4a9eff;" +
                                "-fx-text-fill: white;" +
                                "-fx-font-size: 0.85em;" +
                                "-fx-font-weight: bold;" +
                                "-fx-padding: 6 14;" +
                                "-fx-background-radius: 6;" +
                                "-fx-cursor: hand;");
                        makeWrite.setOnAction(e -> _lambda$showInfoDialog$10(path, ownerWriteBox, makeWrite,
                                permError, e));
                        btnRow.getChildren().add(makeWrite);
                    }
                    Region btnSpacer = new Region();
                    // The spacer grows to push the close button to the right edge, with the status
                    // label sitting between the two buttons.
                    HBox.setHgrow(btnSpacer, Priority.ALWAYS);
                    btnRow.getChildren().addAll(permError, btnSpacer, closeButton);
                    permSection.getChildren().add(btnRow);
                } else {
                    permSection.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
                    Label posixNote = new Label(Messages.t("dialog.info.perms_unavailable"));
                    posixNote.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                    permSection.getChildren().add(posixNote);
                    HBox btnRow = new HBox(closeButton);
                    btnRow.setAlignment(Pos.CENTER_RIGHT);
                    permSection.getChildren().add(btnRow);
                }
            } catch (Exception ex) {
                permSection.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
                Label errLabel = new Label(Messages.t("dialog.info.perms_failed", ex.getMessage()));
                errLabel.setStyle("-fx-text-fill: #ef5a5a; -fx-font-size: 0.85em;");
                permSection.getChildren().add(errLabel);
                HBox btnRow = new HBox(closeButton);
                btnRow.setAlignment(Pos.CENTER_RIGHT);
                permSection.getChildren().add(btnRow);
            }
        } else {
            // Not a local file — no permissions to show
            permSection.getChildren().add(sectionLabel.apply(Messages.t("dialog.info.permissions")));
            String remoteNote = item.isPhotos()
                    ? Messages.t("dialog.info.photos_readonly")
                    : Messages.t("dialog.info.remote_no_perms");
            Label remoteLabel = new Label(remoteNote);
            remoteLabel.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            remoteLabel.setWrapText(true);
            permSection.getChildren().add(remoteLabel);
            HBox btnRow = new HBox(closeButton);
            btnRow.setAlignment(Pos.CENTER_RIGHT);
            permSection.getChildren().add(btnRow);
        }
        
        // === ASSEMBLE BODY ===
        VBox body = new VBox(18);
        // Header is always present; the close button lives at the bottom of the Permissions section.
        body.getChildren().addAll(header, generalSection);
        // Section order is fixed: header, general, contents, camera, permissions. Optional
        // sections are skipped, not left empty.
        if (hasContents) body.getChildren().add(contentsSection);
        if (hasCameraInfo) body.getChildren().add(cameraSection);
        body.getChildren().add(permSection);
        body.setPadding(new Insets(22, 24, 22, 24));
        // Wrap in a ScrollPane so tall content scrolls instead of growing the window.
        ScrollPane scrollPane = new ScrollPane(body);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox layout = new VBox(scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        layout.setStyle("-fx-background-color: #1d1f22;");
        
        // A height of -1 sizes the scene to the content's preferred height at a fixed 640 px
        // width.
        Scene dialogScene = new Scene(layout, 640, -1);

        dialog.setOnShown(e -> _lambda$showInfoDialog$11(dialog, e));

        // A theming failure is ignored so the dialog still opens, unthemed.
        try {
            com.sytera.cullstack.util.ThemeUtil.apply(dialogScene);
        } catch (Throwable ignored) {}

        PanicBlank.install(dialogScene, null);

        dialog.setScene(dialogScene);
        dialog.showAndWait();
    }

    /**
     * Folder is checked first, so a directory is never described as an image or video.
     */
    private static String describeType(FileItem it) {
        if (it.isDirectory()) return Messages.t("dialog.info.type_folder");
        if (it.isImage()) return Messages.t("dialog.info.type_image");
        if (it.isVideo()) return Messages.t("dialog.info.type_video");
        return Messages.t("dialog.info.type_file");
    }

}
