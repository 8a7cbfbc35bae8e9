/*
 * Builds and shows a metadata editor for one selected photo or a batch, then writes back only the
 * fields the user changed. open first gathers the starting values: IPTC fields from IptcStore, and
 * comment, keywords and NDA from RatingsStore. In batch mode a field shows a value only when every
 * file agrees, otherwise it shows a "multiple values" prompt. After the dialog closes with the
 * apply button, a task on mc.executor writes each changed field to every selected file and then
 * re-runs the grid filter on the FX thread. A GPS-strip action in the dialog runs its own
 * background task and updates its labels when that task finishes.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.FileResolver;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Builds and shows the photo-info dialog for one photo or a batch. */
final class PhotoInfoDialog {
    private static final Logger log = LoggerFactory.getLogger(PhotoInfoDialog.class);

    private final MainController mc;

    PhotoInfoDialog(MainController mc) { this.mc = mc; }

    /**
     * Runs on the FX thread, because it builds controls and blocks in showAndWait until the dialog
     * closes. The save work and the GPS stripping are handed to mc.executor so file and store
     * writes happen off this thread.
     */
    void open(PaneState state, List<FileItem> selection) {
        // A null or empty selection returns before any dialog is built. Every later step can
        // therefore read selection.get(0) and size() safely.
        if (selection == null || selection.isEmpty()) return;
        final boolean bulk = selection.size() > 1;
        // The first selected file seeds the single-file field values, the hero image, the name
        // label, the camera block and the all-metadata window.
        final FileItem primary = selection.get(0);
        final RatingsStore ratings = RatingsStore.get();
        final IptcStore iptc = IptcStore.get();

        // rec may be null when the primary file has no IPTC record yet. The field setup below then
        // falls back to "" for every IPTC field.
        final IptcStore.Record rec = iptc.get(primary);
        // Value shared by every selected file, or null when they differ
        final java.util.function.Function<java.util.function.Function<FileItem, String>, String> commonValue = fn -> {
            // Missing values count as "". For cities "Oslo", "Oslo" and null, the third becomes
            // "", differs from "Oslo", and the lambda returns null at once. Three files with
            // "Oslo" return "Oslo".
            String common = null; boolean first = true;
            for (FileItem fi : selection) {
                String v = fn.apply(fi); if (v == null) v = "";
                if (first) { common = v; first = false; }
                else if (!Objects.equals(common, v)) { return null; }
            }
            return common;
        };
        // Folds the NDA flags into a tri-state value. It holds true or false when all files agree
        // and null when they differ, and it stops at the first disagreement.
        Boolean ndaCommon = null; boolean ndaFirst = true, ndaMixed = false;
        for (FileItem fi : selection) {
            boolean v = ratings.isNda(fi);
            if (ndaFirst) { ndaCommon = v; ndaFirst = false; }
            else if (ndaCommon != v) { ndaMixed = true; break; }
        }
        if (ndaMixed) ndaCommon = null;

        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(bulk ? Messages.t("dlg.photo_info.title_bulk", selection.size()) : Messages.t("dlg.photo_info.title"));
        dlg.setHeaderText(null);
        // Used only as a prompt, not as text, so a mixed field starts empty and nothing is saved
        // unless the user types.
        final String MULT = Messages.t("dlg.photo_info.multiple_values");
        // In bulk mode the initial argument is ignored and fn is run over the whole selection, so
        // a mixed field stays blank with the prompt. In single mode only initial is used and fn is
        // never called.
        var textField = (java.util.function.BiFunction<String, java.util.function.Function<FileItem, String>, TextField>) (initial, fn) -> {
            TextField f = new TextField();
            f.setPrefColumnCount(28);
            if (bulk) {
                String common = commonValue.apply(fn);
                if (common == null) f.setPromptText(MULT);
                else f.setText(common);
            } else {
                f.setText(initial == null ? "" : initial);
            }
            return f;
        };
        // Each field gets the primary file's value for single mode and a per-file getter for the
        // bulk comparison. Both turn a missing record into "" so the two modes agree on what
        // "empty" means.
        TextField dateF     = textField.apply(rec != null ? rec.dateCreated() : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.dateCreated(); });
        TextField locF      = textField.apply(rec != null ? rec.location()    : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.location(); });
        TextField cityF     = textField.apply(rec != null ? rec.city()        : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.city(); });
        TextField stateF    = textField.apply(rec != null ? rec.state()       : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.state(); });
        TextField countryF  = textField.apply(rec != null ? rec.country()     : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.country(); });
        TextField titleF    = textField.apply(rec != null ? rec.title()       : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.title(); });
        TextField headlineF = textField.apply(rec != null ? rec.headline()    : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.headline(); });
        // The comment comes from RatingsStore, not IptcStore. In bulk mode "" is passed because
        // textField ignores initial there anyway.
        TextField commentF  = textField.apply(bulk ? "" : (ratings.getComment(primary) == null ? "" : ratings.getComment(primary)), fi -> { String c = ratings.getComment(fi); return c == null ? "" : c; });
        TextField copyrightF= textField.apply(rec != null ? rec.copyright()   : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.copyright(); });
        TextField creatorF  = textField.apply(rec != null ? rec.creator()     : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.creator(); });
        TextField creditF   = textField.apply(rec != null ? rec.credit()      : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.credit(); });
        TextField sourceF   = textField.apply(rec != null ? rec.source()      : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.source(); });
        TextField jobIdF    = textField.apply(rec != null ? rec.jobId()       : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.jobId(); });
        TextField rightsUsageF  = textField.apply(rec != null ? rec.rightsUsage()  : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.rightsUsage(); });
        TextField contactEmailF = textField.apply(rec != null ? rec.contactEmail() : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.contactEmail(); });
        TextField contactUrlF   = textField.apply(rec != null ? rec.contactUrl()   : "", fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : r.contactUrl(); });
        final String CS_UNKNOWN     = Messages.t("dlg.photo_info.copyright_status_unknown");
        final String CS_COPYRIGHTED = Messages.t("dlg.photo_info.copyright_status_copyrighted");
        final String CS_PUBLIC      = Messages.t("dlg.photo_info.copyright_status_public");
        final String CS_MULTIPLE    = Messages.t("dlg.photo_info.multiple_values");
        ComboBox<String> copyrightStatusBox = new ComboBox<>();
        // Starts with only the three real status choices. The "multiple values" entry is added
        // below only for a mixed batch.
        copyrightStatusBox.getItems().addAll(CS_UNKNOWN, CS_COPYRIGHTED, CS_PUBLIC);
        copyrightStatusBox.setMaxWidth(Double.MAX_VALUE);
        // Maps a stored status label to its translated display text, ignoring case. "public
        // domain" becomes CS_PUBLIC, while blank or unrecognised labels show as CS_UNKNOWN.
        java.util.function.Function<String, String> csLabelToDisplay = (label) -> {
            if (label == null || label.isBlank()) return CS_UNKNOWN;
            if ("Copyrighted".equalsIgnoreCase(label))   return CS_COPYRIGHTED;
            if ("Public Domain".equalsIgnoreCase(label)) return CS_PUBLIC;
            return CS_UNKNOWN;
        };
        // Inverse mapping used when saving. Both CS_UNKNOWN and CS_MULTIPLE come back as "", so
        // picking "unknown" stores an empty status.
        java.util.function.Function<String, String> csDisplayToLabel = (display) -> {
            if (CS_COPYRIGHTED.equals(display)) return "Copyrighted";
            if (CS_PUBLIC.equals(display))      return "Public Domain";
            return "";
        };
        if (bulk) {
            String common = commonValue.apply(fi -> { IptcStore.Record r = iptc.get(fi); return r == null ? "" : (r.copyrightStatus() == null ? "" : r.copyrightStatus()); });
            if (common == null) {
                // Inserted at index 0 only when the batch disagrees. This gives the box a value
                // that means "leave as is", and the listener below treats that value as not dirty.
                copyrightStatusBox.getItems().add(0, CS_MULTIPLE);
                copyrightStatusBox.setValue(CS_MULTIPLE);
            } else {
                copyrightStatusBox.setValue(csLabelToDisplay.apply(common));
            }
        } else {
            copyrightStatusBox.setValue(csLabelToDisplay.apply(rec != null ? rec.copyrightStatus() : ""));
        }
        // Sorting the tag names makes the string independent of stored order. A file tagged
        // sunset, beach and one tagged beach, sunset both give "beach, sunset", so commonValue
        // sees them as equal.
        java.util.function.Function<FileItem, String> tagResolver = fi -> {
            List<RatingsStore.Tag> tags = ratings.tagsForFile(fi);
            if (tags == null || tags.isEmpty()) return "";
            return tags.stream().map(RatingsStore.Tag::name).sorted().reduce((a, b) -> a + ", " + b).orElse("");
        };
        TextField keywordsF = textField.apply(tagResolver.apply(primary), tagResolver);
        keywordsF.setPromptText(Messages.t("dlg.photo_info.keywords_prompt"));
        CheckBox ndaCheck = new CheckBox(Messages.t("dlg.photo_info.nda"));
        // Lets the box show the mixed NDA state from ndaCommon.
        ndaCheck.setAllowIndeterminate(true);
        if (ndaCommon == null) ndaCheck.setIndeterminate(true);
        else ndaCheck.setSelected(ndaCommon);

        // Each text field is its own key. A field missing from the map means it was never edited
        // and is skipped on save.
        final IdentityHashMap<TextField, Boolean> dirty = new IdentityHashMap<>();
        // The listeners are attached after every field already holds its starting text, so setup
        // does not count as an edit. Any later change, even one typed and then deleted, marks the
        // field dirty and it will be written.
        java.util.function.Consumer<TextField> attachDirty = tf -> tf.textProperty().addListener((obs, o, n) -> dirty.put(tf, true));
        for (TextField tf : new TextField[]{dateF, locF, cityF, stateF, countryF, titleF, headlineF, commentF, copyrightF, creatorF, creditF, sourceF, keywordsF, jobIdF, rightsUsageF, contactEmailF, contactUrlF}) attachDirty.accept(tf);
        // Single-element arrays let the listener lambdas change a flag that the save task reads
        // later.
        final boolean[] copyrightStatusDirty = {false};
        // Picking the "multiple values" entry never marks the status dirty, so a mixed batch keeps
        // each file's own status unless a real choice is made. The initial setValue ran before
        // this listener existed. Picking the multiple-values entry again clears the flag.
        copyrightStatusBox.valueProperty().addListener((obs, o, n) -> {
            if (n != null) copyrightStatusDirty[0] = !CS_MULTIPLE.equals(n);
        });
        final boolean[] ndaDirty = {false};
        // Any change to the checked state marks NDA as edited. Leaving the mixed state also
        // counts, but entering it does not.
        ndaCheck.selectedProperty().addListener((obs, o, n) -> ndaDirty[0] = true);
        ndaCheck.indeterminateProperty().addListener((obs, o, n) -> { if (!n) ndaDirty[0] = true; });

        for (TextField tf : new TextField[]{dateF, locF, cityF, stateF, countryF, titleF, headlineF, commentF, copyrightF, creatorF, creditF, sourceF, keywordsF, jobIdF, rightsUsageF, contactEmailF, contactUrlF}) {
            // Gives all editable fields the same dark inline style and lets them stretch to their
            // column width.
            tf.setStyle("-fx-background-color: rgba(255,255,255,0.05);" +
                        "-fx-background-radius: 5;" +
                        "-fx-border-color: rgba(255,255,255,0.07);" +
                        "-fx-border-radius: 5;" +
                        "-fx-border-width: 1;" +
                        "-fx-text-fill: #ececec;" +
                        "-fx-prompt-text-fill: #5e5e5e;" +
                        "-fx-padding: 7 10;" +
                        "-fx-font-size: 0.85em;");
            tf.setMaxWidth(Double.MAX_VALUE);
        }
        copyrightStatusBox.setStyle("-fx-background-color: rgba(255,255,255,0.05);" +
                                    "-fx-background-radius: 5;" +
                                    "-fx-border-color: rgba(255,255,255,0.07);" +
                                    "-fx-border-radius: 5;" +
                                    "-fx-border-width: 1;" +
                                    "-fx-text-fill: #ececec;" +
                                    "-fx-padding: 0;" +
                                    "-fx-font-size: 0.85em;");

        // Section headings show the translated text in upper case.
        java.util.function.Function<String, Label> sectionLabel = key -> {
            Label l = new Label(Messages.t(key).toUpperCase());
            l.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;");
            return l;
        };
        // Puts a small label above a field and lets any Region field stretch to the full column
        // width.
        var fieldRow = (java.util.function.BiFunction<String, javafx.scene.Node, VBox>) (key, field) -> {
            Label lbl = new Label(Messages.t(key));
            lbl.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            VBox col = new VBox(4, lbl, field);
            if (field instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
            return col;
        };

        // Side length in pixels of the square area the hero image is fitted into.
        final double HERO = 200;

        // The fixed-width left column holds the image, the file name, camera data, privacy and NDA
        // controls. The right column scrolls the editable fields.
        VBox leftColumn = new VBox(14);
        leftColumn.setPrefWidth(280);
        leftColumn.setMinWidth(280);
        leftColumn.setPadding(new Insets(20, 18, 20, 20));
        leftColumn.setStyle("-fx-background-color: rgba(0,0,0,0.20);" +
                            "-fx-border-color: transparent rgba(255,255,255,0.07) transparent transparent;" +
                            "-fx-border-width: 0 1 0 0;");

        StackPane heroPane = new StackPane();
        // Min, pref and max are all set to 240 by 220, so the pane keeps this size whatever image
        // it holds.
        heroPane.setMinSize(HERO + 40, HERO + 20);
        heroPane.setPrefSize(HERO + 40, HERO + 20);
        heroPane.setMaxSize(HERO + 40, HERO + 20);
        heroPane.setStyle("-fx-background-color: rgba(255,255,255,0.03);" +
                          "-fx-background-radius: 6;" +
                          "-fx-border-color: rgba(255,255,255,0.07);" +
                          "-fx-border-radius: 6;" +
                          "-fx-border-width: 1;");
        // Any failure while loading or orienting the image leaves the pane empty, and the dialog
        // still opens.
        try {
            File heroSrc = primary.isLocal() ? primary.getLocalFile() : null;
            if (heroSrc != null && heroSrc.isFile()) {
                // Decodes at most 480 by 360 (2.4 and 1.8 times HERO), keeping aspect ratio, with
                // smoothing and background loading. The view then fits the result into 200 by 200.
                Image fi = new Image(heroSrc.toURI().toString(), HERO * 2.4, HERO * 1.8, true, true, true);
                ImageView hv = new ImageView(fi);
                hv.setPreserveRatio(true);
                hv.setFitWidth(HERO);
                hv.setFitHeight(HERO);
                hv.setSmooth(true);
                // The EXIF orientation is applied as a rotation and optional flips on the view, so
                // the pixels themselves are not changed.
                ImageService.FxOrientation shot =
                        ImageService.fxOrientation(ImageService.readExifOrientation(heroSrc));
                hv.setRotate(shot.rotateDeg());
                if (shot.flipX()) hv.setScaleX(-1);
                if (shot.flipY()) hv.setScaleY(-1);
                // The clip is in the view's own coordinates, so it rounds the corners and turns
                // along with the rotation.
                Rectangle clip = new Rectangle(HERO, HERO); clip.setArcWidth(6); clip.setArcHeight(6);
                hv.setClip(clip);
                // A Group's layout bounds include its children's transforms, so the StackPane
                // centres the image by its rotated size.
                heroPane.getChildren().add(new Group(hv));
            } else {
                // Shown for non-local files or files that no longer exist on disk.
                Label ph = new Label("🖼");
                ph.setStyle("-fx-font-size: 3.7em; -fx-opacity: 0.3;");
                heroPane.getChildren().add(ph);
            }
        } catch (Exception ignored) {}

        Label nameBlock = new Label(bulk ? Messages.t("dlg.photo_info.title_bulk", selection.size()) : primary.getName());
        nameBlock.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.9em; -fx-font-weight: bold;");
        nameBlock.setWrapText(true);

        HBox strip = new HBox(4);
        if (bulk) {
            // Shows up to seven of the other selected files, at indexes 1 to 7. With 10 selected,
            // shown = min(7, 9) = 7.
            int shown = Math.min(7, selection.size() - 1);
            for (int i = 1; i <= shown; i++) {
                FileItem fi = selection.get(i);
                try {
                    File f = fi.isLocal() ? fi.getLocalFile() : null;
                    if (f != null && f.isFile()) {
                        // Decodes at 56 pixels for a 28-pixel view, twice the display size. Files
                        // that are not local or are missing are skipped without a placeholder.
                        Image t = new Image(f.toURI().toString(), 56, 56, true, true, true);
                        ImageView tv = new ImageView(t);
                        tv.setFitWidth(28); tv.setFitHeight(28); tv.setPreserveRatio(true);
                        ImageService.FxOrientation ratedS =
                                ImageService.fxOrientation(ImageService.readExifOrientation(f));
                        tv.setRotate(ratedS.rotateDeg());
                        if (ratedS.flipX()) tv.setScaleX(-1);
                        if (ratedS.flipY()) tv.setScaleY(-1);
                        Rectangle c = new Rectangle(28, 28); c.setArcWidth(4); c.setArcHeight(4);
                        tv.setClip(c);
                        strip.getChildren().add(new Group(tv));
                    }
                } catch (Exception ignored) {}
            }
            // Counts the files past the shown ones. With 10 selected, more = 10 - 1 - 7 = 2 and
            // the label reads "+2".
            int more = selection.size() - 1 - shown;
            if (more > 0) {
                Label m = new Label("+" + more);
                m.setMinSize(28, 28); m.setMaxSize(28, 28);
                m.setAlignment(javafx.geometry.Pos.CENTER);
                m.setStyle("-fx-background-color: rgba(255,255,255,0.08);" +
                           "-fx-text-fill: #cfcfcf;" +
                           "-fx-font-size: 0.85em;" +
                           "-fx-font-weight: bold;" +
                           "-fx-background-radius: 4;");
                strip.getChildren().add(m);
            }
        }

        VBox cameraBlock = new VBox(4);
        cameraBlock.getChildren().add(sectionLabel.apply("dlg.photo_info.section_camera"));
        // Non-local files use the cached copy from FileResolver, so camera data can still be shown
        // for them.
        File cameraSrc = primary.isLocal() ? primary.getLocalFile() : FileResolver.cachedFileFor(primary);
        LinkedHashMap<String, String> exif = ImageService.getExifSummary(cameraSrc);
        if (exif.isEmpty()) {
            Label l = new Label(Messages.t("dlg.photo_info.camera_none"));
            l.setStyle("-fx-text-fill: #6a6a6a; -fx-font-style: italic; -fx-font-size: 0.85em;");
            cameraBlock.getChildren().add(l);
        } else {
            // Each key is read from ImageService's summary map, and absent entries produce no
            // label.
            if (exif.get("Camera") != null) {
                Label l = new Label(exif.get("Camera"));
                l.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                l.setWrapText(true);
                cameraBlock.getChildren().add(l);
            }
            if (exif.get("Lens") != null) {
                Label l = new Label(exif.get("Lens"));
                l.setStyle("-fx-text-fill: #b0b0b0; -fx-font-size: 0.85em;");
                l.setWrapText(true);
                cameraBlock.getChildren().add(l);
            }
            // Joins the exposure values that are present into one line. For example, aperture and
            // ISO alone give two parts with the separator between them.
            List<String> vals = new ArrayList<>();
            if (exif.get("Aperture") != null) vals.add(exif.get("Aperture"));
            if (exif.get("Shutter")  != null) vals.add(exif.get("Shutter"));
            if (exif.get("ISO")      != null) vals.add(exif.get("ISO"));
            if (exif.get("Focal length") != null) vals.add(exif.get("Focal length"));
            if (!vals.isEmpty()) {
                Label l = new Label(String.join("  ·  ", vals));
                l.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                l.setWrapText(true);
                VBox.setMargin(l, new Insets(2, 0, 0, 0));
                cameraBlock.getChildren().add(l);
            }
            // In bulk mode only the primary file's camera data is shown, and this note says so.
            if (bulk) {
                Label note = new Label(Messages.t("dlg.photo_info.camera_first_only"));
                note.setStyle("-fx-text-fill: #6a6a6a; -fx-font-size: 0.85em; -fx-font-style: italic;");
                note.setWrapText(true);
                VBox.setMargin(note, new Insets(4, 0, 0, 0));
                cameraBlock.getChildren().add(note);
            }
        }
        Button allMetaBtn = new Button(Messages.t("dlg.photo_info.all_metadata"));
        // Opens a separate metadata window for the primary file only, even in bulk mode.
        allMetaBtn.setOnAction(ev -> new MetadataWindow(mc).open(primary));
        VBox.setMargin(allMetaBtn, new Insets(6, 0, 0, 0));
        cameraBlock.getChildren().add(allMetaBtn);

        // Checked once when the dialog opens. Only local files whose EXIF still carries GPS are
        // listed, and each check reads the file.
        List<FileItem> gpsTargets = new ArrayList<>();
        for (FileItem fi : selection) {
            if (fi != null && fi.isLocal() && fi.getLocalFile() != null
                    && ExifScrubber.hasGps(fi.getLocalFile())) {
                gpsTargets.add(fi);
            }
        }
        Label gpsLabel = new Label();
        gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
        gpsLabel.setWrapText(true);
        Label gpsResult = new Label();
        gpsResult.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
        gpsResult.setWrapText(true);
        Button gpsStripBtn = new Button();
        gpsStripBtn.setStyle("-fx-background-color: rgba(255,255,255,0.07);" +
                             "-fx-text-fill: #ececec;" +
                             "-fx-font-size: 0.85em;" +
                             "-fx-padding: 6 12;" +
                             "-fx-background-radius: 6;" +
                             "-fx-cursor: hand;");
        gpsStripBtn.setMaxWidth(Double.MAX_VALUE);
        // Updates the privacy labels and button to match gpsTargets. It handles three cases: no
        // files (button disabled), one file (its GPS summary is shown) and several files (a count
        // out of the selection size).
        Runnable refreshGps = () -> {
            if (gpsTargets.isEmpty()) {
                gpsLabel.setText("🌐  " + Messages.t("dlg.photo_info.gps_none"));
                gpsLabel.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em;");
                gpsResult.setText(""); gpsResult.setVisible(false); gpsResult.setManaged(false);
                gpsStripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                gpsStripBtn.setDisable(true);
            } else if (gpsTargets.size() == 1) {
                // Reads the summary again from the file itself. A missing "GPS" entry shows as a
                // dash.
                String summary = ImageService.getExifSummary(gpsTargets.get(0).getLocalFile()).get("GPS");
                gpsLabel.setText("🌐  " + (summary == null ? "—" : summary));
                gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                gpsResult.setText(Messages.t("dlg.photo_info.gps_hint"));
                gpsResult.setVisible(true); gpsResult.setManaged(true);
                gpsStripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                gpsStripBtn.setDisable(false);
            } else {
                gpsLabel.setText("🌐  " + Messages.t("dlg.photo_info.gps_count_bulk",
                        gpsTargets.size(), selection.size()));
                gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                gpsResult.setText(Messages.t("dlg.photo_info.gps_hint"));
                gpsResult.setVisible(true); gpsResult.setManaged(true);
                gpsStripBtn.setText(Messages.t("dlg.photo_info.gps_strip_n", gpsTargets.size()));
                gpsStripBtn.setDisable(false);
            }
        };
        // Runs once to set the starting state, and again after stripping finishes.
        refreshGps.run();
        gpsStripBtn.setOnAction(ev -> {
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
            // Makes the dialog the owner of the confirmation, so the confirmation opens over it.
            confirm.initOwner(dlg.getDialogPane().getScene().getWindow());
            confirm.setTitle(Messages.t("dlg.photo_info.gps_confirm_title"));
            confirm.setHeaderText(null);
            confirm.setContentText(gpsTargets.size() == 1
                    ? Messages.t("dlg.photo_info.gps_confirm_one", gpsTargets.get(0).getName())
                    : Messages.t("dlg.photo_info.gps_confirm_n", gpsTargets.size()));
            ThemeUtil.apply(confirm);
            // Closing or cancelling the confirmation leaves the files unchanged.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            // The button stays disabled during the run, so a second click cannot start another
            // strip over the same files.
            gpsStripBtn.setDisable(true);
            gpsStripBtn.setText(Messages.t("dlg.photo_info.gps_stripping"));
            // Counters the worker updates and the FX callback then reads. They are set before the
            // callback is posted.
            final int[] ok = {0}, fail = {0};
            // The worker loops over a copy because the FX thread clears gpsTargets in the
            // callback.
            final List<FileItem> targets = new ArrayList<>(gpsTargets);
            mc.executor.submit(() -> {
                for (FileItem t : targets) {
                    // Each file is stripped on its own. A failure is counted and logged, and the
                    // loop continues with the next file.
                    try { ExifScrubber.stripGpsInPlace(t.getLocalFile()); ok[0]++; }
                    catch (Exception e) { fail[0]++; log.error("GPS strip failed for " + t.getName() + ": " + e.getMessage()); }
                }
                Platform.runLater(() -> {
                    // Failed files are dropped from the list as well. Only reopening the dialog
                    // checks them again.
                    gpsTargets.clear();
                    // Must run before the result text is set: with an empty list refreshGps hides
                    // gpsResult, and the lines below then fill it in and show it again.
                    refreshGps.run();
                    // For example, 5 targets with 1 failure give the partial message with counts 4
                    // and 1, shown in red. With no failures the text is green.
                    gpsResult.setText(fail[0] == 0
                            ? Messages.t("dlg.photo_info.gps_done_ok", ok[0])
                            : Messages.t("dlg.photo_info.gps_done_partial", ok[0], fail[0]));
                    gpsResult.setStyle("-fx-text-fill: " + (fail[0] == 0 ? "#3ec46d" : "#ef5a5a")
                            + "; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
                    gpsResult.setVisible(true); gpsResult.setManaged(true);
                });
            });
        });
        VBox privacyBlock = new VBox(6,
                sectionLabel.apply("dlg.photo_info.section_privacy"),
                gpsLabel,
                gpsStripBtn,
                gpsResult);

        ndaCheck.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
        Label ndaHint = new Label(Messages.t("dlg.photo_info.nda_hint"));
        ndaHint.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 22;");
        ndaHint.setWrapText(true);
        VBox ndaBlock = new VBox(6,
                sectionLabel.apply("dlg.photo_info.section_confidential"),
                ndaCheck,
                ndaHint);

        leftColumn.getChildren().add(heroPane);
        // The thumbnail strip is added only when at least one thumbnail or the "+N" label was
        // created.
        if (!strip.getChildren().isEmpty()) leftColumn.getChildren().add(strip);
        leftColumn.getChildren().add(nameBlock);
        leftColumn.getChildren().add(cameraBlock);
        // The spacer takes all spare height, pushing the privacy and NDA blocks to the bottom of
        // the left column.
        Region growSpacer = new Region();
        VBox.setVgrow(growSpacer, Priority.ALWAYS);
        leftColumn.getChildren().add(growSpacer);
        leftColumn.getChildren().add(privacyBlock);
        leftColumn.getChildren().add(ndaBlock);

        VBox rightColumn = new VBox(20);
        rightColumn.setPadding(new Insets(20, 24, 20, 24));

        Label titleLbl = new Label(Messages.t("dlg.photo_info.title"));
        titleLbl.setStyle("-fx-text-fill: #f0f0f0; -fx-font-size: 1.3em; -fx-font-weight: bold;");
        Label sub = new Label(bulk ? Messages.t("dlg.photo_info.hero_sub_bulk", selection.size()) : Messages.t("dlg.photo_info.hero_sub_single"));
        sub.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
        sub.setWrapText(true);
        VBox heroHeader = new VBox(2, titleLbl, sub);

        VBox metaBlock = new VBox(12,
                sectionLabel.apply("dlg.photo_info.section_story"),
                fieldRow.apply("dlg.photo_info.title_field",         titleF),
                fieldRow.apply("dlg.photo_info.headline",            headlineF),
                fieldRow.apply("dlg.photo_info.caption",             commentF));

        HBox locRow = new HBox(10,
                fieldRow.apply("dlg.photo_info.city",                cityF),
                fieldRow.apply("dlg.photo_info.state",               stateF),
                fieldRow.apply("dlg.photo_info.country",             countryF));
        // Each column in the row is set to grow, so the city, state and country fields share the
        // row's spare width instead of staying at their preferred width.
        for (javafx.scene.Node n : locRow.getChildren()) { HBox.setHgrow(n, Priority.ALWAYS); if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE); }
        VBox whereBlock = new VBox(12,
                sectionLabel.apply("dlg.photo_info.section_where"),
                fieldRow.apply("dlg.photo_info.date",                dateF),
                fieldRow.apply("dlg.photo_info.location",            locF),
                locRow);

        HBox authRow = new HBox(10,
                fieldRow.apply("dlg.photo_info.credit",              creditF),
                fieldRow.apply("dlg.photo_info.source",              sourceF));
        for (javafx.scene.Node n : authRow.getChildren()) { HBox.setHgrow(n, Priority.ALWAYS); if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE); }
        HBox legalRow = new HBox(10,
                fieldRow.apply("dlg.photo_info.copyright",           copyrightF),
                fieldRow.apply("dlg.photo_info.copyright_status",    copyrightStatusBox));
        for (javafx.scene.Node n : legalRow.getChildren()) { HBox.setHgrow(n, Priority.ALWAYS); if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE); }
        HBox contactRow = new HBox(10,
                fieldRow.apply("dlg.photo_info.contact_email", contactEmailF),
                fieldRow.apply("dlg.photo_info.contact_url",   contactUrlF));
        for (javafx.scene.Node n : contactRow.getChildren()) { HBox.setHgrow(n, Priority.ALWAYS); if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE); }
        VBox authorityBlock = new VBox(12,
                sectionLabel.apply("dlg.photo_info.section_rights"),
                fieldRow.apply("dlg.photo_info.creator",               creatorF),
                legalRow,
                authRow,
                fieldRow.apply("dlg.photo_info.rights_usage",          rightsUsageF),
                contactRow,
                fieldRow.apply("dlg.photo_info.job_id",                jobIdF));

        VBox classificationBlock = new VBox(12,
                sectionLabel.apply("dlg.photo_info.section_keywords"),
                fieldRow.apply("dlg.photo_info.keywords",              keywordsF));

        rightColumn.getChildren().addAll(heroHeader, metaBlock, whereBlock, authorityBlock, classificationBlock);

        // Fit-to-width makes the fields follow the viewport width, so the pane scrolls only
        // vertically.
        ScrollPane rightScroll = new ScrollPane(rightColumn);
        rightScroll.setFitToWidth(true);
        rightScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        rightScroll.setPrefViewportHeight(640);

        // Only the right scroll pane grows horizontally, so the left column keeps its 280-pixel
        // width.
        HBox body = new HBox(leftColumn, rightScroll);
        HBox.setHgrow(rightScroll, Priority.ALWAYS);
        body.setPrefWidth(900);
        body.setPrefHeight(640);
        body.setStyle("-fx-background-color: #1d1f22;");
        dlg.getDialogPane().setContent(body);
        dlg.getDialogPane().setStyle("-fx-background-color: #1d1f22; -fx-padding: 0;");

        // OK_DONE puts the custom apply button in the confirming position. Its label shows the
        // file count in bulk mode.
        ButtonType applyBtn = new ButtonType(
                bulk ? Messages.t("dlg.photo_info.apply_n", selection.size()) : Messages.t("dlg.photo_info.apply"),
                ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, applyBtn);
        ThemeUtil.apply(dlg);

        // Blocks until the dialog closes. Closing it without a button is treated as cancel.
        ButtonType result = dlg.showAndWait().orElse(ButtonType.CANCEL);
        // Compared by identity with the ButtonType created above. Any other result ends the method
        // without saving.
        if (result != applyBtn) return;

        // Only fields the user actually edited are written back
        mc.executor.submit(() -> {
            // Every dirty field is written to every selected file. The field values are read here,
            // after the dialog has closed.
            List<FileItem> targets = selection;
            // Each IPTC field that was edited is written with one batch call covering all targets.
            // Clearing a field writes "", so an emptied field becomes empty on every file.
            if (dirty.getOrDefault(dateF, false))    iptc.setFieldBatch(targets, IptcStore.Field.DATE_CREATED, dateF.getText());
            if (dirty.getOrDefault(locF, false))     iptc.setFieldBatch(targets, IptcStore.Field.LOCATION,     locF.getText());
            if (dirty.getOrDefault(cityF, false))    iptc.setFieldBatch(targets, IptcStore.Field.CITY,         cityF.getText());
            if (dirty.getOrDefault(stateF, false))   iptc.setFieldBatch(targets, IptcStore.Field.STATE,        stateF.getText());
            if (dirty.getOrDefault(countryF, false)) iptc.setFieldBatch(targets, IptcStore.Field.COUNTRY,      countryF.getText());
            if (dirty.getOrDefault(titleF, false))   iptc.setFieldBatch(targets, IptcStore.Field.TITLE,        titleF.getText());
            if (dirty.getOrDefault(headlineF, false))iptc.setFieldBatch(targets, IptcStore.Field.HEADLINE,     headlineF.getText());
            if (dirty.getOrDefault(copyrightF, false))iptc.setFieldBatch(targets, IptcStore.Field.COPYRIGHT,   copyrightF.getText());
            if (dirty.getOrDefault(creatorF, false)) iptc.setFieldBatch(targets, IptcStore.Field.CREATOR,      creatorF.getText());
            if (dirty.getOrDefault(creditF, false))  iptc.setFieldBatch(targets, IptcStore.Field.CREDIT,       creditF.getText());
            if (dirty.getOrDefault(sourceF, false))  iptc.setFieldBatch(targets, IptcStore.Field.SOURCE,       sourceF.getText());
            if (dirty.getOrDefault(jobIdF, false))        iptc.setFieldBatch(targets, IptcStore.Field.JOB_ID,         jobIdF.getText());
            if (dirty.getOrDefault(rightsUsageF, false))  iptc.setFieldBatch(targets, IptcStore.Field.RIGHTS_USAGE,   rightsUsageF.getText());
            if (dirty.getOrDefault(contactEmailF, false)) iptc.setFieldBatch(targets, IptcStore.Field.CONTACT_EMAIL,  contactEmailF.getText());
            if (dirty.getOrDefault(contactUrlF, false))   iptc.setFieldBatch(targets, IptcStore.Field.CONTACT_URL,    contactUrlF.getText());
            // A status still on "multiple values" never reaches this call. A real choice is
            // converted back to its stored label, and "unknown" becomes "".
            if (copyrightStatusDirty[0])                  iptc.setFieldBatch(targets, IptcStore.Field.COPYRIGHT_STATUS, csDisplayToLabel.apply(copyrightStatusBox.getValue()));
            if (dirty.getOrDefault(keywordsF, false)) {
                // Splits on commas, trims, drops empty parts and removes exact duplicates while
                // keeping order. "Beach, sunset ,,sunset" gives [Beach, sunset].
                String csv = keywordsF.getText() == null ? "" : keywordsF.getText();
                java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
                for (String n : csv.split(",")) { String c = n.trim(); if (!c.isEmpty()) names.add(c); }
                // An empty keyword text makes no tag calls. This code only adds tags and never
                // removes them.
                if (!names.isEmpty()) {
                    Map<String, RatingsStore.Tag> byName = new HashMap<>();
                    // Existing tags are matched by lower-cased name, so "beach" reuses a tag
                    // stored as "Beach" instead of creating a second one.
                    for (RatingsStore.Tag t : ratings.allTags()) byName.put(t.name().toLowerCase(), t);
                    for (String name : names) {
                        RatingsStore.Tag tag = byName.get(name.toLowerCase());
                        if (tag == null) {
                            // New names become tags with a fixed colour. When creation returns
                            // null the name is skipped, and the map is updated so a later spelling
                            // of the same name reuses the new tag.
                            tag = ratings.createTag(name, "#4a9eff");
                            if (tag == null) continue;
                            byName.put(name.toLowerCase(), tag);
                        }
                        for (FileItem fi : targets) ratings.addTagToFile(fi, tag.id());
                        // Called once per keyword name, after that tag has been added to every
                        // target.
                        mc.refreshTagsPanel();
                    }
                }
            }
            if (dirty.getOrDefault(commentF, false)) {
                String c = commentF.getText();
                // The same caption text replaces the comment on every target.
                for (FileItem fi : targets) ratings.setComment(fi, c);
            }
            // The NDA flag is written only after an edit that left the box in a definite state.
            // Returning to the mixed state writes nothing, so each file keeps its own flag.
            if (ndaDirty[0] && !ndaCheck.isIndeterminate()) {
                boolean v = ndaCheck.isSelected();
                for (FileItem fi : targets) ratings.setNda(fi, v);
            }
            // Posted to the FX thread after all writes above, so the grid filter for the given
            // pane state sees the saved values.
            Platform.runLater(() -> mc.filter.applyGridFilter(state));
        });
    }
}
