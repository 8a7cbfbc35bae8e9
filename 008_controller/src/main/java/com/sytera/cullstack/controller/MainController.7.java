/*
 * Builds and runs the photo info dialog, which edits IPTC metadata, caption, keywords and an NDA
 * flag for one file or a bulk selection. openPhotoInfoDialog reads current values from IptcStore
 * and RatingsStore. It fills each control with the shared value, or leaves it empty with a
 * "multiple values" cue when files disagree. Change listeners are attached only after that
 * pre-fill, so loading is not counted as an edit. The dialog blocks in showAndWait; on apply, a
 * task on the executor writes only the edited fields to every target and then schedules
 * applyGridFilter back on the JavaFX thread. The left column shows a preview, an EXIF summary, a
 * GPS strip control and the NDA box; the right column holds the scrollable form.
 */
package com.sytera.cullstack.controller;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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

public final class MainController {

    /**
     * Shared pool for background work such as the apply writes. A cached pool starts threads on
     * demand and reuses idle ones, so applies from two dialogs closed in quick succession can run
     * at the same time.
     */
    private final ExecutorService executor =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fm-worker");
                // Daemon threads, so a pending background task does not keep the JVM alive at
                // exit.
                t.setDaemon(true);
                return t;
            });

    private final PaneState pane1 = new PaneState(1);

    /**
     * Opens the photo info dialog for the given files. On apply, the edited
     * IPTC fields, keywords, caption and NDA flag are written for every
     * file in the background.
     */
    private void openPhotoInfoDialog(PaneState pane, List<FileItem> targets) {
        // A null or empty selection opens nothing; every later step relies on targets.get(0)
        // existing.
        if (targets == null || targets.isEmpty()) return;

        // bulk switches the titles, the field pre-fill, the thumbnail strip and the apply button
        // label; with one target the dialog reads that file directly.
        boolean bulk = targets.size() > 1;

        // The first target drives the preview, the camera block and the single-file pre-fill; in
        // bulk mode the form fields use allSame over all targets instead.
        FileItem first = targets.get(0);
        var ratings = RatingsStore.get();
        var iptc    = IptcStore.get();

        // existing is null when the first file has no IPTC record; each single-file initial value
        // below then falls back to an empty string.
        var existing = iptc.get(first);

        // ── Bulk-edit helpers ─────────────────────────────────────────
        // Reading any single field across a selection: returns the common
        // value when every target shares one (case-sensitive), or null
        // when the targets disagree — in which case the caller will show
        // a "(multiple values)" placeholder instead of a stale value.
        java.util.function.Function<java.util.function.Function<FileItem, String>, String> allSame =
            (getter) -> {
                // The loop seeds val from the first target and returns null at the first mismatch.
                // Example: "Dawn", "Dawn" gives "Dawn"; "Dawn", "" gives null; null, "" gives "".
                String val = null;
                boolean first2 = true;
                for (FileItem f : targets) {
                    String v = getter.apply(f);
                    // Null reads become "", so a file with no value and a file with an empty value
                    // count as agreeing.
                    if (v == null) v = "";
                    if (first2) { val = v; first2 = false; }
                    else if (!java.util.Objects.equals(val, v)) return null;
                }
                // With one target the loop only seeds val, so the result is that file's value or
                // "".
                return val;
            };

        Dialog<ButtonType> dlg = owned(new Dialog<>());
        // The bulk title passes the target count as an argument to the message.
        dlg.setTitle(bulk
            ? Messages.t("dlg.photo_info.title_bulk", targets.size())
            : Messages.t("dlg.photo_info.title"));
        dlg.setHeaderText(null);

        // Used as prompt text, not text, so the placeholder never appears in getText() or in a
        // write.
        final String MULTIPLE = Messages.t("dlg.photo_info.multiple_values");

        // ── Field factory ─────────────────────────────────────────────
        // Builds a TextField pre-filled (single-file) or with the common
        // value across the selection (bulk). Bulk fields that disagree
        // start empty + show "(multiple values)" prompt.
        java.util.function.BiFunction<String, java.util.function.Function<FileItem, String>, TextField> tf =
            (initial, getter) -> {
                TextField t = new TextField();
                t.setPrefColumnCount(28);
                // In bulk mode the initial argument is ignored and the value comes from allSame
                // over every target; a disagreement leaves the text empty with MULTIPLE as the
                // prompt.
                if (bulk) {
                    String common = allSame.apply(getter);
                    if (common == null) t.setPromptText(MULTIPLE);
                    else                t.setText(common);
                } else {
                    // Single-file mode uses the initial value as given, turning null into empty
                    // text.
                    t.setText(initial == null ? "" : initial);
                }
                return t;
            };

        // Captions are RatingsStore comments rather than IptcStore fields,
        // so their getter reads from the ratings store.
        TextField dateF     = tf.apply(existing != null ? existing.dateCreated() : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.dateCreated(); });
        // Each field passes two things: a single-file initial value taken from existing, and a
        // per-file getter. The getter reads that file's IptcStore record and maps a missing record
        // to ""; allSame uses it in bulk mode.
        TextField locF      = tf.apply(existing != null ? existing.location()    : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.location(); });
        TextField cityF     = tf.apply(existing != null ? existing.city()        : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.city(); });
        TextField stateF    = tf.apply(existing != null ? existing.state()       : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.state(); });
        TextField countryF  = tf.apply(existing != null ? existing.country()     : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.country(); });
        TextField titleF    = tf.apply(existing != null ? existing.title()       : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.title(); });
        TextField headlineF = tf.apply(existing != null ? existing.headline()    : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.headline(); });
        // The bulk initial is "" because tf ignores it there; in single mode the comment is read
        // twice, once for the null test and once for the value.
        TextField captionF  = tf.apply(bulk ? "" : (ratings.getComment(first) == null ? "" : ratings.getComment(first)),
                f -> { String c = ratings.getComment(f); return c == null ? "" : c; });

        TextField crF       = tf.apply(existing != null ? existing.copyright()   : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.copyright(); });
        TextField creatorF  = tf.apply(existing != null ? existing.creator()     : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.creator(); });
        TextField creditF   = tf.apply(existing != null ? existing.credit()      : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.credit(); });
        TextField sourceF   = tf.apply(existing != null ? existing.source()      : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.source(); });
        TextField jobIdF    = tf.apply(existing != null ? existing.jobId()       : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.jobId(); });
        TextField rightsF   = tf.apply(existing != null ? existing.rightsUsage() : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.rightsUsage(); });
        TextField emailF    = tf.apply(existing != null ? existing.contactEmail(): "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.contactEmail(); });
        TextField urlF      = tf.apply(existing != null ? existing.contactUrl()  : "",
                f -> { var r = iptc.get(f); return r == null ? "" : r.contactUrl(); });

        // Status ComboBox: bulk mode shows "(multiple values)" when files
        // disagree on the copyright-status code.
        final String K_UNKNOWN = Messages.t("dlg.photo_info.copyright_status_unknown");
        final String K_COPYR   = Messages.t("dlg.photo_info.copyright_status_copyrighted");
        final String K_PUBLIC  = Messages.t("dlg.photo_info.copyright_status_public");
        // MULTI reads the same message key as MULTIPLE; it joins the combo items only when the
        // selection disagrees.
        final String MULTI     = Messages.t("dlg.photo_info.multiple_values");
        ComboBox<String> statusBox = new ComboBox<>();
        // The three display labels are localised, so stored codes go through toDisplay and
        // toStored instead of saving the label text.
        statusBox.getItems().addAll(K_UNKNOWN, K_COPYR, K_PUBLIC);
        statusBox.setMaxWidth(Double.MAX_VALUE);
        java.util.function.Function<String, String> toDisplay = stored -> {
            // Stored codes match case-insensitively. Blank, null or any unrecognised code shows as
            // unknown, so "public domain" shows as public while any other string shows as unknown.
            if (stored == null || stored.isBlank()) return K_UNKNOWN;
            if ("Copyrighted".equalsIgnoreCase(stored))   return K_COPYR;
            if ("Public Domain".equalsIgnoreCase(stored)) return K_PUBLIC;
            return K_UNKNOWN;
        };
        java.util.function.Function<String, String> toStored = disp ->
            K_COPYR.equals(disp)  ? "Copyrighted" :
            K_PUBLIC.equals(disp) ? "Public Domain" : "";
        if (bulk) {
            // A missing status reads as an empty string so allSame treats
            // it as a value; MULTI is shown when the selection disagrees.
            String commonStatus = allSame.apply(f -> {
                var r = iptc.get(f);
                // A missing record and a null status both become "", so files without a status
                // agree with each other.
                String s = r == null ? "" : (r.copyrightStatus() == null ? "" : r.copyrightStatus());
                return s;
            });
            if (commonStatus == null) {
                // MULTI is inserted at index 0 and selected, keeping the three real choices below
                // it.
                statusBox.getItems().add(0, MULTI);
                statusBox.setValue(MULTI);
            } else {
                // A shared empty status maps to the unknown label.
                statusBox.setValue(toDisplay.apply(commonStatus));
            }
        } else {
            // Single mode maps the first file's status directly; no record is treated as blank.
            statusBox.setValue(toDisplay.apply(existing != null ? existing.copyrightStatus() : ""));
        }

        // Keywords: the file's tag names, sorted and comma-joined. Entered
        // keywords are added as tags to every selected file on apply.
        java.util.function.Function<FileItem, String> tagsText = f -> {
            // Sorting makes the string independent of tag order, so allSame compares tag sets. For
            // example, tags sunset and beach in either order give "beach, sunset"; names still
            // compare case-sensitively.
            List<RatingsStore.Tag> ts = ratings.tagsForFile(f);
            if (ts == null || ts.isEmpty()) return "";
            return ts.stream().map(RatingsStore.Tag::name).sorted()
                     .reduce((a, b) -> a + ", " + b).orElse("");
        };
        // Shows the first file's tags in single mode or the shared tag string in bulk; differing
        // tag sets leave the field empty.
        TextField kwF = tf.apply(tagsText.apply(first), tagsText);
        // This replaces any MULTIPLE prompt tf set, so a disagreeing bulk selection shows the
        // keywords prompt instead.
        kwF.setPromptText(Messages.t("dlg.photo_info.keywords_prompt"));

        // NDA: the flag shared by the selection, or null when the files
        // disagree (the checkbox then starts indeterminate).
        Boolean commonNda = null;
        {
            // acc stays null until the first file, then holds its flag; the first differing flag
            // ends the scan. Example: true, true, false leaves same false and commonNda null;
            // true, true gives TRUE.
            Boolean acc = null;
            boolean same = true;
            for (FileItem f : targets) {
                boolean s = ratings.isNda(f);
                // The comparison on the next line unboxes acc, so it compares values, not Boolean
                // identity.
                if (acc == null) acc = s;
                else if (acc != s) { same = false; break; }
            }
            // targets is non-empty, so acc is set whenever same is still true.
            if (same) commonNda = acc;
        }
        CheckBox ndaBox = new CheckBox(Messages.t("dlg.photo_info.nda"));
        // Allowing the indeterminate state lets a mixed selection start in the third state rather
        // than as checked or unchecked.
        ndaBox.setAllowIndeterminate(true);
        if (commonNda == null) ndaBox.setIndeterminate(true);
        else                   ndaBox.setSelected(commonNda);

        // ── Apply-updates tracker: records which fields the user edited
        //    so the apply step writes only those for every selected file.
        var enabled = new java.util.IdentityHashMap<TextField, Boolean>();
        // enabled is keyed by field identity and read by the apply step with a false default, so a
        // field with no entry is not written. Each listener hands the map and its own field to
        // _lambda$openPhotoInfoDialog$24.
        java.util.function.Consumer<TextField> watch = t -> t.textProperty().addListener((o, ov, nv) ->
            _lambda$openPhotoInfoDialog$24(enabled, t, o, ov, nv));
        // Listeners go on only after every field is pre-filled, because setText in tf would fire
        // them during loading. This array has to list every field the apply step checks; here that
        // is all 17.
        for (var t : new TextField[] { dateF, locF, cityF, stateF, countryF, titleF,
                                       headlineF, captionF,
                                       crF, creatorF, creditF, sourceF,
                                       kwF, jobIdF, rightsF, emailF, urlF }) {
            watch.accept(t);
        }
        // One-element arrays give the listeners a mutable flag while the captured local stays
        // effectively final, as lambdas require; the status listener also receives MULTI.
        final boolean[] statusTouched = { false };
        statusBox.valueProperty().addListener((o, ov, nv) ->
            _lambda$openPhotoInfoDialog$25(MULTI, statusTouched, o, ov, nv));
        final boolean[] ndaTouched = { false };
        // Both NDA properties feed ndaTouched, because a click that only moves into or out of the
        // indeterminate state changes indeterminate without changing selected.
        ndaBox.selectedProperty().addListener((o, ov, nv) ->
            _lambda$openPhotoInfoDialog$26(ndaTouched, o, ov, nv));
        ndaBox.indeterminateProperty().addListener((o, ov, nv) ->
            _lambda$openPhotoInfoDialog$27(ndaTouched, o, ov, nv));

        // ── Style helpers ─────────────────────────────────────────────
        final String FIELD_STYLE =
            "-fx-background-color: rgba(255,255,255,0.05);" +
            "-fx-background-radius: 5;" +
            "-fx-border-color: rgba(255,255,255,0.07);" +
            "-fx-border-radius: 5;" +
            "-fx-border-width: 1;" +
            "-fx-text-fill: #ececec;" +
            "-fx-prompt-text-fill: #5e5e5e;" +
            "-fx-padding: 7 10;" +
            "-fx-font-size: 0.85em;";
        final String LABEL_STYLE = "-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;";
        final String SECTION_STYLE =
            "-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;";

        // The same 17 fields as the listener array; an unbounded max width lets them fill their
        // rows.
        for (var t : new TextField[] { dateF, locF, cityF, stateF, countryF, titleF,
                                       headlineF, captionF, crF, creatorF, creditF, sourceF,
                                       kwF, jobIdF, rightsF, emailF, urlF }) {
            t.setStyle(FIELD_STYLE);
            t.setMaxWidth(Double.MAX_VALUE);
        }
        statusBox.setStyle(
            "-fx-background-color: rgba(255,255,255,0.05);" +
            "-fx-background-radius: 5;" +
            "-fx-border-color: rgba(255,255,255,0.07);" +
            "-fx-border-radius: 5;" +
            "-fx-border-width: 1;" +
            "-fx-text-fill: #ececec;" +
            "-fx-padding: 0;" +
            "-fx-font-size: 0.85em;");

        java.util.function.Function<String, Label> sectionHeader = text -> {
            // Takes a message key, translates it and upper-cases the result.
            Label l = new Label(Messages.t(text).toUpperCase());
            l.setStyle(SECTION_STYLE);
            return l;
        };
        // Puts the label above the field with a 4px gap; widening Region fields lets the HBox rows
        // below stretch them.
        java.util.function.BiFunction<String, Node, VBox> labelled = (key, field) -> {
            Label l = new Label(Messages.t(key));
            l.setStyle(LABEL_STYLE);
            VBox box = new VBox(4, l, field);
            if (field instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
            return box;
        };

        // ── Left column: image preview + camera + permissions ─────────
        VBox stage = new VBox(14);
        // The left column is fixed at 280px; a minimum equal to the preferred width stops the
        // right column from squeezing it.
        stage.setPrefWidth(280);
        stage.setMinWidth(280);
        stage.setPadding(new Insets(20, 18, 20, 20));
        stage.setStyle("-fx-background-color: rgba(0,0,0,0.20);" +
                       "-fx-border-color: transparent rgba(255,255,255,0.07) transparent transparent;" +
                       "-fx-border-width: 0 1 0 0;");

        // Hero — 240px preview, frame in slate.
        StackPane heroFrame = new StackPane();
        // Equal min, pref and max sizes fix the preview frame at 240x220, so images of any shape
        // leave the column layout unchanged.
        heroFrame.setMinSize(240, 220);
        heroFrame.setPrefSize(240, 220);
        heroFrame.setMaxSize(240, 220);
        heroFrame.setStyle(
            "-fx-background-color: rgba(255,255,255,0.03);" +
            "-fx-background-radius: 6;" +
            "-fx-border-color: rgba(255,255,255,0.07);" +
            "-fx-border-radius: 6;" +
            "-fx-border-width: 1;");
        // Any failure while loading or orienting the preview leaves the frame empty instead of
        // stopping the dialog.
        try {
            // Only a local file that exists as a regular file gets a preview; anything else shows
            // the placeholder.
            File f = first.isLocal() ? first.getLocalFile() : null;
            if (f != null && f.isFile()) {
                // Loaded within 480x360 keeping the aspect ratio, with smooth scaling; the last
                // flag loads it in the background, and the view then fits it inside 200x200.
                Image img = new Image(f.toURI().toString(), 480, 360, true, true, true);
                ImageView iv = new ImageView(img);
                iv.setPreserveRatio(true); iv.setFitWidth(200); iv.setFitHeight(200);
                iv.setSmooth(true);
                // The EXIF orientation becomes a rotation plus optional mirror flips, applied to
                // the view's transform, not the pixels.
                com.sytera.cullstack.service.ImageService.FxOrientation fxo =
                        com.sytera.cullstack.service.ImageService.fxOrientation(
                                com.sytera.cullstack.service.ImageService.readExifOrientation(f));
                iv.setRotate(fxo.rotateDeg());
                if (fxo.flipX()) iv.setScaleX(-1);
                if (fxo.flipY()) iv.setScaleY(-1);
                javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(200, 200);
                clip.setArcWidth(6); clip.setArcHeight(6);
                iv.setClip(clip);
                // Wrapped in a Group because a Group's bounds include the child's rotation and
                // scale, so the StackPane centres the image as it appears after rotation.
                heroFrame.getChildren().add(new javafx.scene.Group(iv));
            } else {
                Label ph = new Label("🖼");
                ph.setStyle("-fx-font-size: 3.7em; -fx-opacity: 0.3;");
                heroFrame.getChildren().add(ph);
            }
        } catch (Exception ignored) { }

        // In bulk mode the name slot shows the count title instead of one file name.
        Label fname = new Label(bulk
            ? Messages.t("dlg.photo_info.title_bulk", targets.size())
            : first.getName());
        fname.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.9em; -fx-font-weight: bold;");
        fname.setWrapText(true);

        // Thumbnail strip — bulk-only context.
        HBox thumbs = new HBox(4);
        if (bulk) {
            // cap excludes the first file, which is already in the hero, and limits the strip to
            // 7; a skipped non-local file still uses a slot. Example: 12 targets give cap 7,
            // thumbnails for indexes 1 to 7, and more = 12 - 1 - 7 = 4, shown as "+4".
            int cap = Math.min(7, targets.size() - 1);  // first is in hero
            for (int i = 1; i <= cap; i++) {
                FileItem fi = targets.get(i);
                try {
                    File f = fi.isLocal() ? fi.getLocalFile() : null;
                    if (f == null || !f.isFile()) continue;
                    // Loaded at 56px and shown at 28px, with the same orientation handling and
                    // Group wrapping as the hero.
                    Image img = new Image(f.toURI().toString(), 56, 56, true, true, true);
                    ImageView iv = new ImageView(img);
                    iv.setFitWidth(28); iv.setFitHeight(28); iv.setPreserveRatio(true);
                    com.sytera.cullstack.service.ImageService.FxOrientation fxo =
                            com.sytera.cullstack.service.ImageService.fxOrientation(
                                    com.sytera.cullstack.service.ImageService.readExifOrientation(f));
                    iv.setRotate(fxo.rotateDeg());
                    if (fxo.flipX()) iv.setScaleX(-1);
                    if (fxo.flipY()) iv.setScaleY(-1);
                    javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(28, 28);
                    clip.setArcWidth(4); clip.setArcHeight(4);
                    iv.setClip(clip);
                    thumbs.getChildren().add(new javafx.scene.Group(iv));
                } catch (Exception ignored) { }
            }
            int more = targets.size() - 1 - cap;
            if (more > 0) {
                Label moreLabel = new Label("+" + more);
                moreLabel.setMinSize(28, 28); moreLabel.setMaxSize(28, 28);
                moreLabel.setAlignment(Pos.CENTER);
                moreLabel.setStyle("-fx-background-color: rgba(255,255,255,0.08);" +
                                   "-fx-text-fill: #cfcfcf;-fx-font-size: 0.85em;-fx-font-weight: bold;" +
                                   "-fx-background-radius: 4;");
                thumbs.getChildren().add(moreLabel);
            }
        }

        // Camera block — first-file EXIF summary; bulk mode adds a
        // "first file only" note.
        VBox camera = new VBox(4);
        camera.getChildren().add(sectionHeader.apply("dlg.photo_info.section_camera"));
        var exifMap = com.sytera.cullstack.service.ImageService
            .getExifSummary(first.isLocal() ? first.getLocalFile() : null);
        // The summary comes from the first file only; a non-local first file passes null.
        if (exifMap.isEmpty()) {
            Label none = new Label(Messages.t("dlg.photo_info.camera_none"));
            none.setStyle("-fx-text-fill: #6a6a6a; -fx-font-style: italic; -fx-font-size: 0.85em;");
            camera.getChildren().add(none);
        } else {
            if (exifMap.get("Camera") != null) {
                Label cam = new Label(exifMap.get("Camera"));
                cam.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                cam.setWrapText(true);
                camera.getChildren().add(cam);
            }
            if (exifMap.get("Lens") != null) {
                Label lens = new Label(exifMap.get("Lens"));
                lens.setStyle("-fx-text-fill: #b0b0b0; -fx-font-size: 0.85em;");
                lens.setWrapText(true);
                camera.getChildren().add(lens);
            }
            // Values present among aperture, shutter, ISO and focal length are joined in that
            // order with a spaced dot; with only one present there is no separator.
            java.util.List<String> stats = new java.util.ArrayList<>();
            if (exifMap.get("Aperture")     != null) stats.add(exifMap.get("Aperture"));
            if (exifMap.get("Shutter")      != null) stats.add(exifMap.get("Shutter"));
            if (exifMap.get("ISO")          != null) stats.add(exifMap.get("ISO"));
            if (exifMap.get("Focal length") != null) stats.add(exifMap.get("Focal length"));
            if (!stats.isEmpty()) {
                Label st = new Label(String.join("  ·  ", stats));
                st.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                st.setWrapText(true);
                VBox.setMargin(st, new Insets(2, 0, 0, 0));
                camera.getChildren().add(st);
            }
            // Only in bulk mode does this note warn that the camera data belongs to the first
            // file.
            if (bulk) {
                Label firstOnly = new Label(Messages.t("dlg.photo_info.camera_first_only"));
                firstOnly.setStyle("-fx-text-fill: #6a6a6a; -fx-font-size: 0.85em; -fx-font-style: italic;");
                firstOnly.setWrapText(true);
                VBox.setMargin(firstOnly, new Insets(4, 0, 0, 0));
                camera.getChildren().add(firstOnly);
            }
        }

        // Permissions block — GPS strip + NDA checkbox.
        java.util.List<FileItem> withGps = new java.util.ArrayList<>();
        // Checks every target for GPS data synchronously, before the dialog appears; null items,
        // non-local items and items without a local file are skipped.
        for (FileItem f : targets) {
            if (f == null || !f.isLocal() || f.getLocalFile() == null) continue;
            if (com.sytera.cullstack.service.ExifScrubber.hasGps(f.getLocalFile())) withGps.add(f);
        }
        Label gpsCheck = new Label();
        gpsCheck.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
        gpsCheck.setWrapText(true);
        Label gpsHint = new Label();
        gpsHint.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
        gpsHint.setWrapText(true);
        Button stripBtn = new Button();
        stripBtn.setStyle("-fx-background-color: rgba(255,255,255,0.07);" +
                          "-fx-text-fill: #ececec;-fx-font-size: 0.85em;" +
                          "-fx-padding: 6 12;-fx-background-radius: 6;-fx-cursor: hand;");
        stripBtn.setMaxWidth(Double.MAX_VALUE);
        // Redraws the privacy block from the current contents of withGps. With none, the strip
        // button is disabled and the hint hidden. With one, that file's GPS summary is shown, or a
        // dash if it has none. With more, the count is shown against the selection size, passing
        // for example 3 and 10 to the message, and the count also goes on the button.
        Runnable refreshGps = () -> {
            if (withGps.isEmpty()) {
                gpsCheck.setText("🌐  " + Messages.t("dlg.photo_info.gps_none"));
                gpsCheck.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em;");
                gpsHint.setText("");
                // setManaged(false) takes the hidden hint out of layout so it leaves no gap.
                gpsHint.setVisible(false); gpsHint.setManaged(false);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                stripBtn.setDisable(true);
            } else if (withGps.size() == 1) {
                // The GPS text comes from a fresh EXIF summary of that single file.
                String summary = com.sytera.cullstack.service.ImageService
                    .getExifSummary(withGps.get(0).getLocalFile()).get("GPS");
                gpsCheck.setText("🌐  " + (summary == null ? "—" : summary));
                gpsCheck.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                gpsHint.setText(Messages.t("dlg.photo_info.gps_hint"));
                gpsHint.setVisible(true); gpsHint.setManaged(true);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                stripBtn.setDisable(false);
            } else {
                gpsCheck.setText("🌐  "
                    + Messages.t("dlg.photo_info.gps_count_bulk", withGps.size(), targets.size()));
                gpsCheck.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                gpsHint.setText(Messages.t("dlg.photo_info.gps_hint"));
                gpsHint.setVisible(true); gpsHint.setManaged(true);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip_n", withGps.size()));
                stripBtn.setDisable(false);
            }
        };
        // The first render happens before the handler is attached, so the block is correct when
        // the dialog opens.
        refreshGps.run();
        // The strip handler receives the dialog, the live withGps list, the button, refreshGps and
        // the hint.
        stripBtn.setOnAction(e ->
            _lambda$openPhotoInfoDialog$31(dlg, withGps, stripBtn, refreshGps, gpsHint, e));
        VBox gpsBox = new VBox(6, sectionHeader.apply("dlg.photo_info.section_privacy"),
                               gpsCheck, stripBtn, gpsHint);
        // NDA checkbox at the bottom of the left column, with a hint underneath.
        ndaBox.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
        Label ndaHint = new Label(Messages.t("dlg.photo_info.nda_hint"));
        ndaHint.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 22;");
        ndaHint.setWrapText(true);
        // The NDA box sits under its own section header, with the hint indented beneath it.
        VBox permsBox = new VBox(6, sectionHeader.apply("dlg.photo_info.section_confidential"), ndaBox, ndaHint);

        stage.getChildren().add(heroFrame);
        // The strip is added only when it has children, which happens only in bulk mode with at
        // least one previewable local file.
        if (!thumbs.getChildren().isEmpty()) stage.getChildren().add(thumbs);
        stage.getChildren().add(fname);
        stage.getChildren().add(camera);
        // Spring — pushes the footer block to the bottom of the stage.
        Region spring = new Region();
        // The spring takes all spare height, pushing the privacy and NDA blocks to the bottom.
        VBox.setVgrow(spring, Priority.ALWAYS);
        stage.getChildren().add(spring);
        stage.getChildren().add(gpsBox);
        stage.getChildren().add(permsBox);

        // ── Right column: scrollable metadata ─────────────────────────
        VBox meta = new VBox(20);
        meta.setPadding(new Insets(20, 24, 20, 24));

        Label hero = new Label(Messages.t("dlg.photo_info.title"));
        hero.setStyle("-fx-text-fill: #f0f0f0; -fx-font-size: 1.3em; -fx-font-weight: bold;");
        // The subtitle carries the target count in bulk mode.
        Label heroSub = new Label(bulk
            ? Messages.t("dlg.photo_info.hero_sub_bulk", targets.size())
            : Messages.t("dlg.photo_info.hero_sub_single"));
        heroSub.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
        heroSub.setWrapText(true);
        VBox heroBox = new VBox(2, hero, heroSub);

        // STORY
        VBox story = new VBox(12,
            sectionHeader.apply("dlg.photo_info.section_story"),
            labelled.apply("dlg.photo_info.title_field", titleF),
            labelled.apply("dlg.photo_info.headline", headlineF),
            labelled.apply("dlg.photo_info.caption", captionF));

        // WHERE — date · location, then city · state · country in one row.
        HBox cityRow = new HBox(10,
            labelled.apply("dlg.photo_info.city", cityF),
            labelled.apply("dlg.photo_info.state", stateF),
            labelled.apply("dlg.photo_info.country", countryF));
        // Every cell grows equally and may widen past its preferred width, so the row splits
        // evenly.
        for (Node n : cityRow.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        VBox where = new VBox(12,
            sectionHeader.apply("dlg.photo_info.section_where"),
            labelled.apply("dlg.photo_info.date", dateF),
            labelled.apply("dlg.photo_info.location", locF),
            cityRow);

        // RIGHTS — creator/credit/source/©.
        HBox creditRow = new HBox(10,
            labelled.apply("dlg.photo_info.credit", creditF),
            labelled.apply("dlg.photo_info.source", sourceF));
        // Same equal-growth rule as the city row.
        for (Node n : creditRow.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        HBox crRow = new HBox(10,
            labelled.apply("dlg.photo_info.copyright", crF),
            labelled.apply("dlg.photo_info.copyright_status", statusBox));
        for (Node n : crRow.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        HBox emailUrlRow = new HBox(10,
            labelled.apply("dlg.photo_info.contact_email", emailF),
            labelled.apply("dlg.photo_info.contact_url", urlF));
        // Same equal-growth rule for the contact row.
        for (Node n : emailUrlRow.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        VBox rights = new VBox(12,
            sectionHeader.apply("dlg.photo_info.section_rights"),
            labelled.apply("dlg.photo_info.creator", creatorF),
            crRow,
            creditRow,
            labelled.apply("dlg.photo_info.rights_usage", rightsF),
            emailUrlRow,
            labelled.apply("dlg.photo_info.job_id", jobIdF));

        // KEYWORDS
        VBox keywords = new VBox(12,
            sectionHeader.apply("dlg.photo_info.section_keywords"),
            labelled.apply("dlg.photo_info.keywords", kwF));

        meta.getChildren().addAll(heroBox, story, where, rights, keywords);

        // fitToWidth makes the form track the viewport width, so fields resize instead of
        // scrolling sideways.
        ScrollPane scroll = new ScrollPane(meta);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        scroll.setPrefViewportHeight(640);
        HBox.setHgrow(scroll, Priority.ALWAYS);

        // The fixed-width left column plus a growing scroll pane fill the 900x640 preferred size.
        HBox layout = new HBox(stage, scroll);
        layout.setPrefWidth(900);
        layout.setPrefHeight(640);
        layout.setStyle("-fx-background-color: #1d1f22;");

        dlg.getDialogPane().setContent(layout);
        dlg.getDialogPane().setStyle("-fx-background-color: #1d1f22; -fx-padding: 0;");
        // In bulk mode the apply label carries the target count.
        ButtonType applyBtn = new ButtonType(
            bulk ? Messages.t("dlg.photo_info.apply_n", targets.size())
                 : Messages.t("dlg.photo_info.apply"),
            ButtonBar.ButtonData.OK_DONE);
        // setAll replaces any existing buttons; OK_DONE places apply in the platform's confirm
        // position.
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, applyBtn);
        ThemeUtil.apply(dlg);
        // Blocks until the dialog closes; all listener flags are final when it returns.
        var res = dlg.showAndWait();
        // Cancel, closing the window or any other result leaves every store untouched.
        if (res.orElse(ButtonType.CANCEL) != applyBtn) return;

        // Apply: only the fields the user edited are written, for every
        // selected file.
        executor.execute(() -> {
            // Runs after the dialog has closed, reading the controls' final values from this
            // worker thread.
            List<FileItem> files = targets;
            try {
            // Each field is written to all targets in one setFieldBatch call, and only if enabled
            // marks it edited; an edited but emptied field writes "" across the whole selection.
            if (enabled.getOrDefault(dateF, false))     iptc.setFieldBatch(files, IptcStore.Field.DATE_CREATED, dateF.getText());
            if (enabled.getOrDefault(locF, false))      iptc.setFieldBatch(files, IptcStore.Field.LOCATION, locF.getText());
            if (enabled.getOrDefault(cityF, false))     iptc.setFieldBatch(files, IptcStore.Field.CITY, cityF.getText());
            if (enabled.getOrDefault(stateF, false))    iptc.setFieldBatch(files, IptcStore.Field.STATE, stateF.getText());
            if (enabled.getOrDefault(countryF, false))  iptc.setFieldBatch(files, IptcStore.Field.COUNTRY, countryF.getText());
            if (enabled.getOrDefault(titleF, false))    iptc.setFieldBatch(files, IptcStore.Field.TITLE, titleF.getText());
            if (enabled.getOrDefault(headlineF, false)) iptc.setFieldBatch(files, IptcStore.Field.HEADLINE, headlineF.getText());
            if (enabled.getOrDefault(crF, false))       iptc.setFieldBatch(files, IptcStore.Field.COPYRIGHT, crF.getText());
            if (enabled.getOrDefault(creatorF, false))  iptc.setFieldBatch(files, IptcStore.Field.CREATOR, creatorF.getText());
            if (enabled.getOrDefault(creditF, false))   iptc.setFieldBatch(files, IptcStore.Field.CREDIT, creditF.getText());
            if (enabled.getOrDefault(sourceF, false))   iptc.setFieldBatch(files, IptcStore.Field.SOURCE, sourceF.getText());
            if (enabled.getOrDefault(jobIdF, false))    iptc.setFieldBatch(files, IptcStore.Field.JOB_ID, jobIdF.getText());
            if (enabled.getOrDefault(rightsF, false))   iptc.setFieldBatch(files, IptcStore.Field.RIGHTS_USAGE, rightsF.getText());
            if (enabled.getOrDefault(emailF, false))    iptc.setFieldBatch(files, IptcStore.Field.CONTACT_EMAIL, emailF.getText());
            if (enabled.getOrDefault(urlF, false))      iptc.setFieldBatch(files, IptcStore.Field.CONTACT_URL, urlF.getText());
            // A touched status writes the stored code for the chosen label, so choosing unknown
            // writes "".
            if (statusTouched[0])                       iptc.setFieldBatch(files, IptcStore.Field.COPYRIGHT_STATUS,
                                                            toStored.apply(statusBox.getValue()));
            if (enabled.getOrDefault(kwF, false)) {
                String raw = kwF.getText() == null ? "" : kwF.getText();
                java.util.LinkedHashSet<String> wanted = new java.util.LinkedHashSet<>();
                // Example: "beach, Sunset,, beach" yields beach and Sunset. Blank pieces are
                // dropped, and the LinkedHashSet removes exact repeats while keeping typed order.
                for (String p : raw.split(",")) {
                    String t = p.trim();
                    if (!t.isEmpty()) wanted.add(t);
                }
                // Keywords only add tags: tags already on a file but absent from the text stay in
                // place, and an emptied field changes nothing.
                if (!wanted.isEmpty()) {
                    java.util.Map<String, RatingsStore.Tag> byName = new java.util.HashMap<>();
                    // Existing tags are indexed by lower-cased name, so "Sunset" reuses a tag
                    // named "sunset".
                    for (RatingsStore.Tag t : ratings.allTags())
                        byName.put(t.name().toLowerCase(), t);
                    for (String name : wanted) {
                        RatingsStore.Tag t = byName.get(name.toLowerCase());
                        if (t == null) {
                            // A missing tag is created with a fixed colour and added to the index,
                            // so a later case variant in the same input reuses it; a null result
                            // skips that keyword.
                            t = ratings.createTag(name, "#4a9eff");
                            if (t == null) continue;
                            byName.put(name.toLowerCase(), t);
                        }
                        // Every target gets the tag, and refreshTagsPanel runs once per keyword.
                        for (FileItem f : files) ratings.addTagToFile(f, t.id());
                        refreshTagsPanel();
                    }
                }
            }
            if (enabled.getOrDefault(captionF, false)) {
                // Caption applies to every selected file (whether bulk or not).
                String caption = captionF.getText();
                // The caption, even an empty one, goes to every target.
                for (FileItem f : files) ratings.setComment(f, caption);
            }
            if (ndaTouched[0]) {
                // A touched NDA box writes its selected state to every target.
                boolean on = ndaBox.isSelected();
                for (FileItem f : files) ratings.setNda(f, on);
            }
            } finally {
            // The finally block schedules applyGridFilter on the JavaFX thread even if a write
            // throws, since this task runs off that thread.
            Platform.runLater(() -> applyGridFilter(pane));
            }
        });
    }

}
