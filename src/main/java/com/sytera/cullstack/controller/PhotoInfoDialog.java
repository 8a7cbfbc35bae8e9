/*
 * Shows and edits one photo's metadata, or a whole selection's, in a modal two-pane dialog, and
 * writes back only what the user changed. `open` first works out initial values: real values for
 * one item, or the shared value or a "multiple values" marker for several. It then builds the
 * fields, attaches change listeners after those values are in place, lays out the left pane
 * (thumbnail, camera and file info, GPS removal, NDA flag) and the right pane (IPTC fields), and
 * applies feature gating. It blocks in `showAndWait`, and on Save submits a background task that
 * writes the dirty fields through `IptcStore` and `RatingsStore`. Thumbnail and dimension reads
 * run on the static single-thread `THUMBS` executor, and all node updates go back through
 * `Platform.runLater`.
 */
package com.sytera.cullstack.controller;

import com.sytera.cullstack.license.FeatureGate;
import com.sytera.cullstack.model.FileItem;
import com.sytera.cullstack.service.ExifScrubber;
import com.sytera.cullstack.service.FileDates;
import com.sytera.cullstack.service.ImageService;
import com.sytera.cullstack.service.IptcStore;
import com.sytera.cullstack.service.RatingsStore;
import com.sytera.cullstack.ui.Dialogs;
import com.sytera.cullstack.ui.PanicBlank;
import com.sytera.cullstack.util.Messages;
import com.sytera.cullstack.util.ThemeUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The photo info / IPTC metadata dialog, shared by single and bulk edit.
 * Single mode shows real values; bulk shows the common value or
 * "multiple values" for fields that differ, and only fields the user actually
 * edits are written to the selection. The NDA checkbox is written through
 * {@link RatingsStore#setNda}.
 */
final class PhotoInfoDialog {

    /** SLF4J Logger. */
    private static final Logger log = LoggerFactory.getLogger(PhotoInfoDialog.class);

    /** Owning controller (shared state: {@code executor}, {@code filter}, etc.). */
    private final MainController mc;

    /** Single-thread background executor for thumbnail loading (off-FX-thread). */
    private static final ExecutorService THUMBS = Executors.newSingleThreadExecutor(r -> {
        // The thread is named so it can be found in thread dumps, and it is a daemon so it never
        // keeps the JVM alive at exit. Because the executor is static and single-threaded,
        // thumbnail and dimension tasks from every open dialog run one at a time, in the order
        // they were submitted.
        Thread t = new Thread(r, "photo-info-thumb");
        t.setDaemon(true);
        return t;
    });

    /** Binds the dialog to the owning {@link MainController}. */
    PhotoInfoDialog(MainController mc) {
        // Only the reference is kept; the constructor does no other work, so building an instance
        // is cheap and all real setup happens in `open`.
        this.mc = mc;
    }

    /**
     * Loads the thumbnail on the background thread, then, for a local image
     * with a requested size whose EXIF orientation can be shown as-is, swaps in
     * a sharper scaled image; the spinner is hidden once an image is shown.
     */
    private static void loadThumb(FileItem item, ImageView view, Node spinner, double w) {
        // Photos-library and Mobile items are skipped; the spinner stays as the empty state.
        if (item == null || item.isPhotos() || item.isMobile()) return;
        // The whole load runs off the FX thread. The first `show` posts the quick thumbnail at
        // once, so the user sees something before the slower full-file scaled load below finishes.
        THUMBS.execute(() -> {
            Image img = null;
            // Any failure, including an `Error`, leaves `img` null, and `show` ignores null. The
            // placeholder then stays visible instead of the task dying silently with a
            // half-updated view.
            try { img = ImageService.thumbnailFor(item); } catch (Throwable ignored) {}
            show(view, spinner, img);

            // The sharper second pass runs only for local image files with a positive requested
            // size. The strip thumbnails pass 0, so for them the method ends after the quick
            // thumbnail.
            File local = item.isLocal() ? item.getLocalFile() : null;
            if (w <= 0 || local == null || !item.isImage()) return;
            // The scaled load goes ahead only when the service reports that it applies orientation
            // itself, or when the EXIF orientation value is 1 or less. In any other case the
            // thumbnail from the first pass is the image that stays.
            boolean bake = ImageService.usesBakedOrientation(local)
                    || ImageService.readExifOrientation(local) <= 1;
            if (!bake) return;
            Image sharp = null;
            // The same `w` is used as both maximum width and height. `open` passes 400 for a view
            // fitted to 200, so the decoded image has twice the pixels the view shows, which keeps
            // it sharp on scaled displays.
            try { sharp = ImageService.loadImageScaled(local, w, w); } catch (Throwable ignored) {}
            show(view, spinner, sharp);
        });
    }

    /**
     * Swaps {@code img} into {@code view} on the FX thread and hides the
     * spinner; a null/error image leaves the scaled (or placeholder) content.
     */
    private static void show(ImageView view, Node spinner, Image img) {
        // The early return happens before `runLater`, so a failed or erroring image posts nothing.
        // The spinner stays visible as the empty state, and any image already shown is not
        // replaced.
        if (img == null || img.isError()) return;
        // Callers run on the `THUMBS` thread, and scene-graph nodes may only be changed on the FX
        // thread, so both the image swap and the spinner hide are posted together.
        Platform.runLater(() -> {
            view.setImage(img);
            if (spinner != null) spinner.setVisible(false);
        });
    }

    /**
     * Opens the photo info dialog for the given selection.
     */
    void open(PaneState state, List<FileItem> items) {
        // A null or empty selection returns before any dialog is built. This also guarantees that
        // `items.get(0)` and `commonVal` below always have at least one element.
        if (items == null || items.isEmpty()) return;
        // `multi` picks between single and bulk behaviour throughout: field initialisation, the
        // file-info block, the thumbnail strip, and the labels showing the item count.
        boolean multi = items.size() > 1;
        FileItem first = items.get(0);
        final RatingsStore ratings = RatingsStore.get();
        final IptcStore iptc = IptcStore.get();
        // The record of the first item feeds single-mode values only. In bulk mode `makeTF`
        // ignores its first argument and uses per-item extractors instead.
        final IptcStore.Record initialRec = iptc.get(first);

        // Helpers for bulk mode
        java.util.function.Function<java.util.function.Function<FileItem, String>, String> commonVal = fn -> {
            // Null values are folded to "", so an item with no record and an item with an empty
            // field count as equal. For example, cities ["Paris", "Paris"] give "Paris", while
            // ["Paris", null] give null and stop early. Because `items` is non-empty, the result
            // is non-null whenever all the values agree.
            String val = null; boolean first2 = true;
            for (FileItem it : items) {
                String v = fn.apply(it);
                if (v == null) v = "";
                if (first2) { val = v; first2 = false; }
                else if (!Objects.equals(val, v)) return null; // null = differing
            }
            return val; // non-null = common value
        };

        // Build initial NDA value
        Boolean initNda = null; boolean firstNda = true;
        // The result is true or false when every item agrees, and null as soon as one differs. For
        // example, [true, true, false] sets null at the third item and breaks. The null later
        // drives the checkbox's indeterminate display.
        for (FileItem it : items) {
            boolean nda = ratings.isNda(it);
            if (firstNda) { initNda = nda; firstNda = false; }
            else if (initNda != nda) { initNda = null; break; }
        }

        Dialog<ButtonType> dlg = Dialogs.owned(new Dialog<>());
        dlg.setTitle(multi ? Messages.t("dlg.photo_info.title_bulk", items.size())
                            : Messages.t("dlg.photo_info.title"));
        dlg.setHeaderText(null);
        PanicBlank.hideWith(dlg.getDialogPane());

        // This marker goes in as prompt text, never as text. A differing field therefore keeps
        // empty text, and leaving it untouched marks nothing dirty and writes nothing.
        final String MULTI = Messages.t("dlg.photo_info.multiple_values");

        // In bulk mode a field whose items differ gets only the prompt and empty text, and a field
        // with a shared value shows that value. Single mode shows the passed value, with null
        // turned into "". Text is set here, before the dirty listeners are attached further down,
        // so filling the field never counts as an edit.
        BiFunction<String, java.util.function.Function<FileItem, String>, TextField> makeTF = (single, fn) -> {
            TextField tf = new TextField();
            tf.setPrefColumnCount(28);
            if (multi) {
                String cv = commonVal.apply(fn); // non-null = common
                if (cv == null) tf.setPromptText(MULTI);
                else tf.setText(cv);
            } else {
                tf.setText(single == null ? "" : single);
            }
            return tf;
        };

        // Each call passes the first item's value for single mode and a per-item extractor for
        // bulk mode. A missing record reads as "" either way, so items with no IPTC data match
        // items whose field is empty.
        TextField tDate     = makeTF.apply(initialRec != null ? initialRec.dateCreated() : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.dateCreated(); });
        TextField tLoc      = makeTF.apply(initialRec != null ? initialRec.location()    : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.location(); });
        TextField tCity     = makeTF.apply(initialRec != null ? initialRec.city()        : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.city(); });
        TextField tState    = makeTF.apply(initialRec != null ? initialRec.state()       : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.state(); });
        TextField tCountry  = makeTF.apply(initialRec != null ? initialRec.country()     : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.country(); });
        TextField tTitle    = makeTF.apply(initialRec != null ? initialRec.title()       : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.title(); });
        TextField tHeadline = makeTF.apply(initialRec != null ? initialRec.headline()    : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.headline(); });
        // The caption is read from `RatingsStore` comments rather than the IPTC record, and it is
        // written back through `setComment` on Save. In bulk mode the first argument is just "",
        // because `makeTF` ignores it there.
        TextField tComment  = makeTF.apply(multi ? "" : (ratings.getComment(first) == null ? "" : ratings.getComment(first)),
                                           it -> { String c = ratings.getComment(it); return c == null ? "" : c; });
        TextField tCopy     = makeTF.apply(initialRec != null ? initialRec.copyright()   : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.copyright(); });
        TextField tCreator  = makeTF.apply(initialRec != null ? initialRec.creator()     : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.creator(); });
        TextField tCredit   = makeTF.apply(initialRec != null ? initialRec.credit()      : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.credit(); });
        TextField tSource   = makeTF.apply(initialRec != null ? initialRec.source()      : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.source(); });
        TextField tJobId    = makeTF.apply(initialRec != null ? initialRec.jobId()       : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.jobId(); });
        TextField tRights   = makeTF.apply(initialRec != null ? initialRec.rightsUsage() : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.rightsUsage(); });
        TextField tEmail    = makeTF.apply(initialRec != null ? initialRec.contactEmail(): "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.contactEmail(); });
        TextField tUrl      = makeTF.apply(initialRec != null ? initialRec.contactUrl()  : "", it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : r.contactUrl(); });

        // copyright status ComboBox
        final String STATUS_UNKNOWN    = Messages.t("dlg.photo_info.copyright_status_unknown");
        final String STATUS_COPYRIGHT  = Messages.t("dlg.photo_info.copyright_status_copyrighted");
        final String STATUS_PUBLIC     = Messages.t("dlg.photo_info.copyright_status_public");
        // This uses the same message key as `MULTI`, so the combo-box placeholder and the
        // text-field prompts read the same.
        final String STATUS_MULTI      = Messages.t("dlg.photo_info.multiple_values");

        ComboBox<String> cCopyrightStatus = new ComboBox<>();
        // Only these three labels are committed choices. The multiple-values placeholder is
        // inserted only for a bulk selection whose statuses differ.
        cCopyrightStatus.getItems().addAll(STATUS_UNKNOWN, STATUS_COPYRIGHT, STATUS_PUBLIC);
        cCopyrightStatus.setMaxWidth(Double.MAX_VALUE);
        // map stored value ↔ display label
        java.util.function.Function<String, String> storedToLabel = v -> {
            if (v == null || v.isBlank()) return STATUS_UNKNOWN;
            if ("Copyrighted".equalsIgnoreCase(v)) return STATUS_COPYRIGHT;
            if ("Public Domain".equalsIgnoreCase(v)) return STATUS_PUBLIC;
            return STATUS_UNKNOWN;
        };
        // Both Unknown and the multiple-values placeholder map back to "". Choosing Unknown
        // therefore stores an empty status rather than a literal word.
        java.util.function.Function<String, String> labelToStored = lbl -> {
            if (STATUS_COPYRIGHT.equals(lbl)) return "Copyrighted";
            if (STATUS_PUBLIC.equals(lbl))    return "Public Domain";
            return "";
        };
        if (multi) {
            String cv = commonVal.apply(it -> { IptcStore.Record r = iptc.get(it); return r == null ? "" : (r.copyrightStatus() == null ? "" : r.copyrightStatus()); });
            if (cv == null) {
                // add a "Multiple values" placeholder (not in the committed items)
                cCopyrightStatus.getItems().add(0, STATUS_MULTI);
                cCopyrightStatus.setValue(STATUS_MULTI);
            } else {
                cCopyrightStatus.setValue(storedToLabel.apply(cv));
            }
        } else {
            // In single mode the stored value goes straight through `storedToLabel`, so a missing
            // record or blank status shows Unknown.
            cCopyrightStatus.setValue(storedToLabel.apply(initialRec != null ? initialRec.copyrightStatus() : ""));
        }

        // Keywords — tags as a comma-separated field
        java.util.function.Function<FileItem, String> tagsAsText = it -> {
            // Names are sorted before joining, so two items with the same tags added in a
            // different order still produce identical text. For example, tags "sky" and "beach"
            // give "beach, sky". In bulk mode the field is pre-filled only when every item has
            // exactly the same tag set.
            List<RatingsStore.Tag> ts = ratings.tagsForFile(it);
            if (ts == null || ts.isEmpty()) return "";
            return ts.stream().map(RatingsStore.Tag::name).sorted()
                    .reduce((a, b) -> a + ", " + b).orElse("");
        };
        TextField tKeywords = makeTF.apply(tagsAsText.apply(first), tagsAsText);
        tKeywords.setPromptText(Messages.t("dlg.photo_info.keywords_prompt"));

        // NDA checkbox (3-state for bulk)
        CheckBox cbNda = new CheckBox(Messages.t("dlg.photo_info.nda"));
        // The user's clicks only move between checked and unchecked. The indeterminate state is
        // set only from code here, to show a bulk selection whose NDA flags differ.
        cbNda.setAllowIndeterminate(false);
        if (initNda == null) cbNda.setIndeterminate(true);
        else cbNda.setSelected(initNda);

        // Dirty tracking
        IdentityHashMap<TextField, Boolean> dirty = new IdentityHashMap<>();
        java.util.function.Consumer<TextField> trackDirty = tf ->
            tf.textProperty().addListener((o, ov, nv) -> dirty.put(tf, true));
        // These are the 17 editable text fields. They must be the same set the save task checks; a
        // field left out here would never be written.
        for (TextField tf : new TextField[]{tDate, tLoc, tCity, tState, tCountry,
                tTitle, tHeadline, tComment,
                tCopy, tCreator, tCredit, tSource, tKeywords, tJobId, tRights, tEmail, tUrl}) {
            trackDirty.accept(tf);
        }
        // One-element arrays let the listener lambdas change a flag that the later save task
        // reads, since captured locals must be effectively final.
        final boolean[] statusDirty = {false};
        // Choosing the placeholder, even after a real status, counts as no change. The initial
        // setValue above ran before this listener was attached, so it does not count either.
        cCopyrightStatus.valueProperty().addListener((o, ov, nv) -> {
            // A null new value leaves the flag as it is. Any real label sets it to true, including
            // one equal to the starting value.
            if (nv != null) statusDirty[0] = !STATUS_MULTI.equals(nv);
        });
        final boolean[] ndaDirty = {false};
        // Every change to the selected state counts, so checking and then unchecking again still
        // writes the current value to every item on Save.
        cbNda.selectedProperty().addListener((o, ov, nv) -> ndaDirty[0] = true);
        // indeterminate state must never register — only explicit check/uncheck
        cbNda.indeterminateProperty().addListener((o, ov, nv) -> { if (!nv) ndaDirty[0] = true; });

        /* Dark-themed input style */
        String darkTf = "-fx-background-color: rgba(255,255,255,0.05);"
                      + "-fx-background-radius: 5;"
                      + "-fx-border-color: rgba(255,255,255,0.07);"
                      + "-fx-border-radius: 5;"
                      + "-fx-border-width: 1;"
                      + "-fx-text-fill: #ececec;"
                      + "-fx-prompt-text-fill: #5e5e5e;"
                      + "-fx-padding: 7 10;"
                      + "-fx-font-size: 0.85em;";
        // The same 17 fields get the shared dark style and unbounded max width, which lets `fRow`
        // and the `HBox` rows stretch them.
        for (TextField tf : new TextField[]{tDate, tLoc, tCity, tState, tCountry,
                tTitle, tHeadline, tComment, tCopy, tCreator, tCredit, tSource, tKeywords,
                tJobId, tRights, tEmail, tUrl}) {
            tf.setStyle(darkTf);
            tf.setMaxWidth(Double.MAX_VALUE);
        }
        // ComboBox needs its own approach
        cCopyrightStatus.setStyle("-fx-background-color: rgba(255,255,255,0.05);"
                                + "-fx-background-radius: 5;"
                                + "-fx-border-color: rgba(255,255,255,0.07);"
                                + "-fx-border-radius: 5;"
                                + "-fx-border-width: 1;"
                                + "-fx-text-fill: #ececec;"
                                + "-fx-padding: 0;"
                                + "-fx-font-size: 0.85em;");

        /* Group header labels */
        java.util.function.Function<String, Label> grpHdr = key -> {
            // The localized header text is uppercased with `String.toUpperCase()` using the
            // default locale.
            Label l = new Label(Messages.t(key).toUpperCase());
            l.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-font-weight: bold;");
            return l;
        };

        /* Field row: label above the input */
        BiFunction<String, Node, VBox> fRow = (lbl, node) -> {
            Label l = new Label(Messages.t(lbl));
            l.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
            VBox box = new VBox(4, l, node);
            if (node instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
            return box;
        };

        /* LEFT PANE — thumbnail, filename, EXIF, privacy */
        VBox left = new VBox(14);
        left.setPrefWidth(280);
        left.setMinWidth(280);
        left.setPadding(new Insets(20, 18, 20, 20));
        left.setStyle("-fx-background-color: rgba(0,0,0,0.20);"
                    + "-fx-border-color: transparent rgba(255,255,255,0.07) transparent transparent;"
                    + "-fx-border-width: 0 1 0 0;");

        /* thumbnail container */
        StackPane thumbBox = new StackPane();
        // Min, pref and max are all fixed so the box keeps one size whether or not an image has
        // loaded. The placeholder label sits under the `ImageView`, and `loadThumb` hides it once
        // an image arrives.
        thumbBox.setMinSize(240, 220);
        thumbBox.setPrefSize(240, 220);
        thumbBox.setMaxSize(240, 220);
        thumbBox.setStyle("-fx-background-color: rgba(255,255,255,0.03);"
                        + "-fx-background-radius: 6;"
                        + "-fx-border-color: rgba(255,255,255,0.07);"
                        + "-fx-border-radius: 6;"
                        + "-fx-border-width: 1;");
        ImageView thumbIV = new ImageView();
        thumbIV.setPreserveRatio(true);
        thumbIV.setFitWidth(200);
        thumbIV.setFitHeight(200);
        thumbIV.setSmooth(true);
        Label phLabel = new Label("🖼");
        phLabel.setStyle("-fx-font-size: 3.7em; -fx-opacity: 0.3;");
        thumbBox.getChildren().addAll(phLabel, thumbIV);
        // Only the first item gets the large preview. Passing 400 for a 200px fit asks `loadThumb`
        // for the sharper two-times scaled pass.
        loadThumb(first, thumbIV, phLabel, 400);

        // Bulk mode shows the count title instead of a single file name, since the preview and
        // EXIF block describe only the first item.
        Label fname = new Label(multi ? Messages.t("dlg.photo_info.title_bulk", items.size())
                                                : first.getName());
        fname.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.9em; -fx-font-weight: bold;");
        fname.setWrapText(true);

        /* Bulk thumbnail strip: 28px, clipped */
        HBox thumbStrip = new HBox(4);
        if (multi) {
            // The strip shows the items after the first, at most 7 of them. For example, 10 items
            // give min(7, 9) = 7 thumbnails and an extra count of 10 - 1 - 7 = 2, shown as "+2".
            // Two items give one thumbnail and no extra label.
            int showCount = Math.min(7, items.size() - 1);
            for (int ti = 1; ti <= showCount; ti++) {
                FileItem mti = items.get(ti);
                ImageView siv = new ImageView();
                siv.setFitWidth(28);
                siv.setFitHeight(28);
                siv.setPreserveRatio(true);
                // The rounded 28x28 clip cuts any overflow left after the preserve-ratio fit and
                // softens the corners.
                Rectangle clip = new Rectangle(28, 28);
                clip.setArcWidth(4); clip.setArcHeight(4);
                siv.setClip(clip);
                StackPane sp = new StackPane(siv);
                sp.setMinSize(28, 28);
                sp.setMaxSize(28, 28);
                thumbStrip.getChildren().add(sp);
                // A null spinner and width 0 make `loadThumb` post only the quick thumbnail, with
                // no scaled second pass.
                loadThumb(mti, siv, null, 0);
            }
            int extra = items.size() - 1 - showCount;
            if (extra > 0) {
                Label more = new Label("+" + extra);
                more.setMinSize(28, 28);
                more.setMaxSize(28, 28);
                more.setAlignment(javafx.geometry.Pos.CENTER);
                more.setStyle("-fx-background-color: rgba(255,255,255,0.08);"
                            + "-fx-text-fill: -cs-text;"
                            + "-fx-font-size: 0.85em;"
                            + "-fx-font-weight: bold;"
                            + "-fx-background-radius: 4;");
                thumbStrip.getChildren().add(more);
            }
        }

        /* EXIF / camera info */
        VBox exifBox = new VBox(4);
        exifBox.getChildren().add(grpHdr.apply("dlg.photo_info.section_camera"));
        // favor local file; for remote items, use the cached local copy if there is one
        File exifFile = first.isLocal()
                ? first.getLocalFile()
                : com.sytera.cullstack.service.FileResolver.cachedFileFor(first);
        // EXIF comes from the first item only. In bulk mode the note added below tells the user
        // so.
        LinkedHashMap<String, String> exif = ImageService.getExifSummary(exifFile);
        if (exif.isEmpty()) {
            Label noExif = new Label(Messages.t("dlg.photo_info.camera_none"));
            noExif.setStyle("-fx-text-fill: #6a6a6a; -fx-font-style: italic; -fx-font-size: 0.85em;");
            exifBox.getChildren().add(noExif);
        } else {
            // Camera and lens each get their own line. The four exposure settings are joined on
            // one line with "  ·  ", and any missing ones are left out so no empty separators
            // appear.
            if (exif.get("Camera") != null) {
                Label ln = new Label(exif.get("Camera"));
                ln.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                ln.setWrapText(true);
                exifBox.getChildren().add(ln);
            }
            if (exif.get("Lens") != null) {
                Label ln = new Label(exif.get("Lens"));
                ln.setStyle("-fx-text-fill: -cs-text-soft; -fx-font-size: 0.85em;");
                ln.setWrapText(true);
                exifBox.getChildren().add(ln);
            }
            List<String> settings = new ArrayList<>();
            if (exif.get("Aperture")     != null) settings.add(exif.get("Aperture"));
            if (exif.get("Shutter")      != null) settings.add(exif.get("Shutter"));
            if (exif.get("ISO")          != null) settings.add(exif.get("ISO"));
            if (exif.get("Focal length") != null) settings.add(exif.get("Focal length"));
            if (!settings.isEmpty()) {
                Label ln = new Label(String.join("  ·  ", settings));
                ln.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                ln.setWrapText(true);
                VBox.setMargin(ln, new Insets(2, 0, 0, 0));
                exifBox.getChildren().add(ln);
            }
            // This note is added only inside the non-empty branch, so a bulk selection whose first
            // item has no EXIF shows just the no-camera text.
            if (multi) {
                Label noteLabel = new Label(Messages.t("dlg.photo_info.camera_first_only"));
                noteLabel.setStyle("-fx-text-fill: #6a6a6a; -fx-font-size: 0.85em; -fx-font-style: italic;");
                noteLabel.setWrapText(true);
                VBox.setMargin(noteLabel, new Insets(4, 0, 0, 0));
                exifBox.getChildren().add(noteLabel);
            }
        }
        Button allMetadataBtn = new Button(Messages.t("dlg.photo_info.all_metadata"));
        // Each click opens a new metadata window for the first item, whatever the size of the
        // selection.
        allMetadataBtn.setOnAction(e -> new MetadataWindow(mc).open(first));
        VBox.setMargin(allMetadataBtn, new Insets(6, 0, 0, 0));
        exifBox.getChildren().add(allMetadataBtn);

        /* File metadata block (single-mode only). Not shown for bulk selections.
           Each row is built only when there is a real value to show. */
        VBox fileInfoBox = multi ? null : new VBox(4);
        if (fileInfoBox != null) {
            fileInfoBox.setStyle("-fx-background-color: rgba(255,255,255,0.04);"
                               + " -fx-background-radius: 5;"
                               + " -fx-border-color: rgba(255,255,255,0.07);"
                               + " -fx-border-radius: 5;"
                               + " -fx-border-width: 1;"
                               + " -fx-padding: 8 10 10 10;");
            fileInfoBox.getChildren().add(grpHdr.apply("dialog.info.type_file"));
            // Returns the value Label so the async image-dimension fill-in can
            // update it in place without rebuilding the row.
            BiFunction<String, String, Label> fileInfoRow = (lbl, val) -> {
                // A blank value returns null and adds no row, so callers that need the label must
                // pass non-blank text.
                if (val == null || val.isBlank()) return null;
                Label k = new Label(Messages.t(lbl));
                k.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
                k.setMinWidth(70);
                Label v = new Label(val);
                v.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
                v.setWrapText(true);
                v.setMaxWidth(Double.MAX_VALUE);
                javafx.scene.layout.HBox.setHgrow(v, Priority.ALWAYS);
                javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(8, k, v);
                fileInfoBox.getChildren().add(row);
                return v;
            };
            // Location: where the photo is on disk / in the cloud.
            fileInfoRow.apply("dialog.info.path", MainController.describePath(first));
            // Size
            long byteSize = MainController.itemSize(first);
            // A size of zero or less is treated as unknown, and no row is added for it.
            if (byteSize > 0) fileInfoRow.apply("dialog.info.size", MainController.humanSize(byteSize));
            // Modified: last-modified timestamp, locale-formatted.
            long modMs = FileDates.modified(first);
            // A timestamp of 0 or less is treated as unknown. Otherwise it is shown in the system
            // time zone using the locale's short date-time style.
            if (modMs > 0) {
                fileInfoRow.apply("dialog.info.modified",
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                                .format(LocalDateTime.ofInstant(
                                        Instant.ofEpochMilli(modMs), ZoneId.systemDefault())));
            }
            // Image dimensions: read off the FX thread, then update the row.
            if (first.isImage() && first.isLocal() && first.getLocalFile() != null) {
                // The "…" placeholder is non-blank, so the row is always built and `dimValue` is
                // never null here. The real size replaces it later.
                Label dimValue = fileInfoRow.apply("dialog.info.image_section", "…");
                File dimFile = first.getLocalFile();
                // The measurement is queued on `THUMBS` behind the thumbnail work already
                // submitted. Any failure leaves `wh` null, and the row is then hidden.
                THUMBS.execute(() -> {
                    int[] wh = null;
                    try { wh = com.sytera.cullstack.service.Dimensions.measure(dimFile); }
                    catch (Throwable ignored) {}
                    final int[] fwh = wh;
                    Platform.runLater(() -> {
                        // The first two array entries are shown as "first × second". With no
                        // result, the whole key/value `HBox` is hidden rather than left showing
                        // "…".
                        if (fwh != null) dimValue.setText(fwh[0] + " × " + fwh[1]);
                        else dimValue.getParent().setVisible(false);
                    });
                });
            }
            // Permissions: opens the file info dialog.
            if (first.isLocal() && first.getLocalFile() != null) {
                // The permissions button appears only for local files and reuses the controller's
                // general info dialog for the first item.
                Button permBtn = new Button(Messages.t("dialog.info.permissions") + "…");
                permBtn.setOnAction(e -> mc.showInfoDialog(first));
                VBox.setMargin(permBtn, new Insets(6, 0, 0, 0));
                fileInfoBox.getChildren().add(permBtn);
            }
        }

        /* GPS / Privacy — works for a single photo OR a multi-selection.
           "Remove GPS" strips EXIF GPS from every selected item that has it,
           so the user can scrub location data before sharing. Items with no GPS,
           and non-local items, are skipped. */
        List<FileItem> gpsTargets = new ArrayList<>();
        // Targets are found once, on the FX thread, when the dialog opens; `hasGps` is called on
        // each local file in the selection. Remote items and items without GPS never become
        // targets.
        for (FileItem fi : items) {
            if (fi != null && fi.isLocal() && fi.getLocalFile() != null
                    && ExifScrubber.hasGps(fi.getLocalFile())) gpsTargets.add(fi);
        }
        Label gpsLabel = new Label();
        gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em;");
        gpsLabel.setWrapText(true);
        Label stripStatus = new Label();
        stripStatus.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
        stripStatus.setWrapText(true);
        Button stripBtn = new Button();
        // Soft translucent look — GPS strip is a utility action, not the primary one.
        stripBtn.setStyle("-fx-background-color: rgba(255,255,255,0.07);"
                        + "-fx-text-fill: #ececec;"
                        + "-fx-font-size: 0.85em;"
                        + "-fx-padding: 6 12;"
                        + "-fx-background-radius: 6;"
                        + "-fx-cursor: hand;");
        stripBtn.setMaxWidth(Double.MAX_VALUE);
        // Refresh the GPS summary + button from gpsTargets (called after open and
        // again after a strip, so the button reflects the new state).
        Runnable refreshGpsUi = () -> {
            // There are three display states. With no targets the button is disabled and the hint
            // is hidden. With one target, that file's GPS summary is shown, or "—" if the summary
            // has none. With several, the count is shown against the selection size, for example 3
            // of 5, and the button says it will strip 3.
            if (gpsTargets.isEmpty()) {
                gpsLabel.setText("🌐  " + Messages.t("dlg.photo_info.gps_none"));
                gpsLabel.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em;");
                stripStatus.setText("");
                stripStatus.setVisible(false); stripStatus.setManaged(false);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                stripBtn.setDisable(true);
            } else if (gpsTargets.size() == 1) {
                LinkedHashMap<String, String> gps = ImageService.getExifSummary(gpsTargets.get(0).getLocalFile());
                gpsLabel.setText("🌐  " + (gps.get("GPS") != null ? gps.get("GPS") : "—"));
                gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                stripStatus.setText(Messages.t("dlg.photo_info.gps_hint"));
                stripStatus.setVisible(true); stripStatus.setManaged(true);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip"));
                stripBtn.setDisable(false);
            } else {
                gpsLabel.setText("🌐  " + Messages.t("dlg.photo_info.gps_count_bulk",
                        gpsTargets.size(), items.size()));
                gpsLabel.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
                stripStatus.setText(Messages.t("dlg.photo_info.gps_hint"));
                stripStatus.setVisible(true); stripStatus.setManaged(true);
                stripBtn.setText(Messages.t("dlg.photo_info.gps_strip_n", gpsTargets.size()));
                stripBtn.setDisable(false);
            }
        };
        refreshGpsUi.run();
        // The order is gate check, then confirmation, then disabling the button, then the
        // background strip, then the FX-thread refresh. Cancelling at either of the first two
        // steps changes nothing.
        stripBtn.setOnAction(e -> {
            // Stripping GPS sits behind the privacyTools feature gate. Cancelling
            // the lock leaves the dialog (and the photo data) untouched.
            if (!mc.requireGate(FeatureGate::privacyTools)) return;
            Alert confirm = Dialogs.ownedAlert(Alert.AlertType.CONFIRMATION);
            // Owning the alert by the info dialog's window keeps the confirmation above that
            // dialog rather than the main window.
            confirm.initOwner(dlg.getDialogPane().getScene().getWindow());
            confirm.setTitle(Messages.t("dlg.photo_info.gps_confirm_title"));
            confirm.setHeaderText(null);
            confirm.setContentText(gpsTargets.size() == 1
                    ? Messages.t("dlg.photo_info.gps_confirm_one", gpsTargets.get(0).getName())
                    : Messages.t("dlg.photo_info.gps_confirm_n", gpsTargets.size()));
            ThemeUtil.apply(confirm);
            // Closing the alert without choosing a button counts as Cancel.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            // The button stays disabled through the strip; afterwards only files that failed
            // remain targets, and with none left it stays in the disabled "none" state.
            stripBtn.setDisable(true);
            stripBtn.setText(Messages.t("dlg.photo_info.gps_stripping"));
            // The counters and the `failed` list are changed only by the executor task. They are
            // read only inside the `runLater` it posts after its loop ends.
            final int[] ok = {0};
            final int[] fail = {0};
            // The loop works on a copy because gpsTargets is updated on the FX thread when the
            // strip finishes.
            List<FileItem> snapshot = new ArrayList<>(gpsTargets);
            final List<FileItem> failed = new ArrayList<>();
            // Stripping runs on the shared executor, so the file rewrites never block the FX
            // thread while the dialog stays open.
            mc.executor.submit(() -> {
                for (FileItem fi : snapshot) {
                    try {
                        // In-place: overwrites the photo file.
                        ExifScrubber.stripGpsInPlace(fi.getLocalFile());
                        ok[0]++;
                    } catch (Exception ex) {
                        fail[0]++;
                        failed.add(fi);
                        log.error("GPS strip failed for " + fi.getName() + ": " + ex.getMessage());
                    }
                }
                Platform.runLater(() -> {
                    // Keep only files that still carry GPS so the section re-renders in place.
                    gpsTargets.retainAll(failed);
                    refreshGpsUi.run();
                    stripStatus.setText(fail[0] == 0
                            ? Messages.t("dlg.photo_info.gps_done_ok", ok[0])
                            : Messages.t("dlg.photo_info.gps_done_partial", ok[0], fail[0]));
                    // The status turns green when every strip succeeded and red when any failed,
                    // keeping the same size and padding as before.
                    stripStatus.setStyle("-fx-text-fill: " + (fail[0] == 0 ? "#3ec46d" : "#ef5a5a")
                            + "; -fx-font-size: 0.85em; -fx-padding: 2 0 0 0;");
                    stripStatus.setVisible(true); stripStatus.setManaged(true);
                });
            });
        });
        VBox leftPrivacy = new VBox(6, grpHdr.apply("dlg.photo_info.section_privacy"), gpsLabel, stripBtn, stripStatus);

        /* NDA flag inside left pane — color matches the label */
        cbNda.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-font-weight: bold;");
        Label ndaHint = new Label(Messages.t("dlg.photo_info.nda_hint"));
        ndaHint.setStyle("-fx-text-fill: #7a7a7a; -fx-font-size: 0.85em; -fx-padding: 2 0 0 22;");
        ndaHint.setWrapText(true);
        VBox leftNda = new VBox(6, grpHdr.apply("dlg.photo_info.section_confidential"), cbNda, ndaHint);

        // The order is the preview, the strip (non-empty only in bulk mode), the name, EXIF, and
        // file info in single mode. The growing spacer then pushes the privacy and NDA groups to
        // the bottom when there is spare height.
        left.getChildren().addAll(thumbBox);
        if (!thumbStrip.getChildren().isEmpty()) left.getChildren().add(thumbStrip);
        left.getChildren().addAll(fname, exifBox);
        if (fileInfoBox != null) left.getChildren().add(fileInfoBox);
        Region leftSpacer = new Region();
        VBox.setVgrow(leftSpacer, Priority.ALWAYS);
        left.getChildren().addAll(leftSpacer, leftPrivacy, leftNda);

        /* RIGHT PANE — IPTC fields */
        VBox right = new VBox(20);
        right.setPadding(new Insets(20, 24, 20, 24));

        /* Right pane hero */
        Label heroTitle = new Label(Messages.t("dlg.photo_info.title"));
        heroTitle.setStyle("-fx-text-fill: #f0f0f0; -fx-font-size: 1.3em; -fx-font-weight: bold;");
        Label heroSubtitle = new Label(multi
            ? Messages.t("dlg.photo_info.hero_sub_bulk", items.size())
            : Messages.t("dlg.photo_info.hero_sub_single"));
        heroSubtitle.setStyle("-fx-text-fill: #8a8a8a; -fx-font-size: 0.85em;");
        heroSubtitle.setWrapText(true);
        VBox heroMeta = new VBox(2, heroTitle, heroSubtitle);

        // The caption row binds `tComment`, so the "caption" shown here is the `RatingsStore`
        // comment, not an IPTC field.
        VBox secStory = new VBox(12,
            grpHdr.apply("dlg.photo_info.section_story"),
            fRow.apply("dlg.photo_info.title_field", tTitle),
            fRow.apply("dlg.photo_info.headline", tHeadline),
            fRow.apply("dlg.photo_info.caption", tComment)
        );

        HBox cityStateRow = new HBox(10,
            fRow.apply("dlg.photo_info.city",    tCity),
            fRow.apply("dlg.photo_info.state",   tState),
            fRow.apply("dlg.photo_info.country", tCountry)
        );
        // Each of the three columns grows equally and may exceed its preferred width, so they
        // share the row's width.
        for (Node n : cityStateRow.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        VBox secWhere = new VBox(12,
            grpHdr.apply("dlg.photo_info.section_where"),
            fRow.apply("dlg.photo_info.date",     tDate),
            fRow.apply("dlg.photo_info.location", tLoc),
            cityStateRow
        );

        HBox creditSource = new HBox(10,
            fRow.apply("dlg.photo_info.credit", tCredit),
            fRow.apply("dlg.photo_info.source", tSource)
        );
        for (Node n : creditSource.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        HBox copyStatus = new HBox(10,
            fRow.apply("dlg.photo_info.copyright", tCopy),
            fRow.apply("dlg.photo_info.copyright_status", cCopyrightStatus)
        );
        for (Node n : copyStatus.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        HBox emailUrl = new HBox(10,
            fRow.apply("dlg.photo_info.contact_email", tEmail),
            fRow.apply("dlg.photo_info.contact_url",   tUrl)
        );
        for (Node n : emailUrl.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
            if (n instanceof javafx.scene.layout.Region r) r.setMaxWidth(Double.MAX_VALUE);
        }
        VBox secRights = new VBox(12,
            grpHdr.apply("dlg.photo_info.section_rights"),
            fRow.apply("dlg.photo_info.creator", tCreator),
            copyStatus,
            creditSource,
            fRow.apply("dlg.photo_info.rights_usage", tRights),
            emailUrl,
            fRow.apply("dlg.photo_info.job_id", tJobId)
        );

        VBox secKw = new VBox(12,
            grpHdr.apply("dlg.photo_info.section_keywords"),
            fRow.apply("dlg.photo_info.keywords", tKeywords)
        );

        right.getChildren().addAll(heroMeta, secStory, secWhere, secRights, secKw);

        // Fitting to width makes the inputs stretch with the dialog. The 640px preferred viewport
        // height matches the preferred height of the split.
        ScrollPane rightScroll = new ScrollPane(right);
        rightScroll.setFitToWidth(true);
        rightScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        rightScroll.setPrefViewportHeight(640);

        /* assemble 2-pane layout */
        // left scrolls too: its groups can exceed the dialog height, and the
        // privacy row sits BELOW them, so without a scroll it becomes unreachable.
        ScrollPane leftScroll = new ScrollPane(left);
        leftScroll.setFitToWidth(true);
        leftScroll.setFitToHeight(true);
        // Using the preferred size as the minimum stops the left pane from being squeezed to the
        // viewport height, so a scrollbar appears instead.
        left.setMinHeight(Region.USE_PREF_SIZE);
        leftScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        leftScroll.setMinWidth(280);
        leftScroll.setPrefWidth(280);
        leftScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        HBox split = new HBox(leftScroll, rightScroll);
        HBox.setHgrow(rightScroll, Priority.ALWAYS);
        split.setPrefWidth(900);
        split.setPrefHeight(640);
        split.setStyle("-fx-background-color: #1d1f22;");

        // Feature gate: unless both the IPTC editor and privacy tools are unlocked,
        // a lock banner is shown above the (still visible) fields.
        if (FeatureGate.iptcEditor() && FeatureGate.privacyTools()) {
            dlg.getDialogPane().setContent(split);
        } else {
            Label lockedBanner = new Label("🔒  " + FeatureGate.lockedMessage());
            lockedBanner.setWrapText(true);
            lockedBanner.setMaxWidth(Double.MAX_VALUE);
            lockedBanner.setStyle("-fx-text-fill: #ececec; -fx-font-size: 0.85em; -fx-padding: 8 14; -fx-background-color: rgba(255,255,255,0.06);");
            VBox lockedWrapper = new VBox(lockedBanner, split);
            VBox.setVgrow(split, Priority.ALWAYS);
            dlg.getDialogPane().setContent(lockedWrapper);
        }
        dlg.getDialogPane().setStyle("-fx-background-color: #1d1f22; -fx-padding: 0;");

        // Bulk mode puts the item count in the Save label. `OK_DONE` lets the button bar place it
        // as the affirmative button.
        ButtonType bSave = new ButtonType(
            multi ? Messages.t("dlg.photo_info.apply_n", items.size())
                                                : Messages.t("dlg.photo_info.apply"),
            ButtonBar.ButtonData.OK_DONE);
        // `setAll` replaces any buttons already on the pane, leaving exactly Cancel and Save.
        dlg.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, bSave);

        // Per-feature gating: the IPTC fields are read-only + click-to-upgrade without
        // iptcEditor; the Keywords and caption fields and the NDA flag without tags.
        // Apply stays disabled only when NEITHER is licensed.
        final boolean iptcOk = FeatureGate.iptcEditor();
        final boolean tagsOk = FeatureGate.tags();
        // The 15 IPTC fields become read-only, so they can never become dirty. A mouse press on
        // any of them goes through `requireGate`, which decides what happens when the feature is
        // locked.
        if (!iptcOk) {
            for (TextField tf : new TextField[]{tDate, tLoc, tCity, tState, tCountry,
                    tTitle, tHeadline, tCopy, tCreator, tCredit, tSource,
                    tJobId, tRights, tEmail, tUrl}) {
                tf.setEditable(false);
                tf.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> mc.requireGate(FeatureGate::iptcEditor));
            }
            cCopyrightStatus.setDisable(true);
        }
        if (!tagsOk) {
            // Keywords and caption are gated by the tags feature rather than the IPTC editor,
            // matching where they are stored.
            for (TextField tf : new TextField[]{tKeywords, tComment}) {
                tf.setEditable(false);
                tf.addEventFilter(MouseEvent.MOUSE_PRESSED, ev -> mc.requireGate(FeatureGate::tags));
            }
            cbNda.setDisable(true);  // NDA is a confidential-flag (tag-family) field too
        }
        boolean anyEditable = iptcOk || tagsOk;
        // Save is disabled only when neither feature is licensed, and the check after
        // `showAndWait` repeats this rule as a guard.
        dlg.getDialogPane().lookupButton(bSave).setDisable(!anyEditable);
        ThemeUtil.apply(dlg);

        // Everything below runs after the dialog has closed. Cancel, closing the window, or having
        // no editable feature returns without writing anything.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != bSave || !anyEditable) return;

        final boolean doIptc = iptcOk;
        final boolean doTags = tagsOk;
        // The writes run on the shared executor and read field text from that thread. This works
        // only because the dialog has closed and nothing else changes these fields any more.
        mc.executor.submit(() -> {
            final List<FileItem> tgt = items;
            if (doIptc) {
                // Each dirty field is written to every item with the same text, while untouched
                // fields keep each item's own value. A bulk field that the user edited and then
                // cleared writes "" to all items.
                if (dirty.getOrDefault(tDate,     false)) iptc.setFieldBatch(tgt, IptcStore.Field.DATE_CREATED,   tDate.getText());
                if (dirty.getOrDefault(tLoc,      false)) iptc.setFieldBatch(tgt, IptcStore.Field.LOCATION,       tLoc.getText());
                if (dirty.getOrDefault(tCity,     false)) iptc.setFieldBatch(tgt, IptcStore.Field.CITY,           tCity.getText());
                if (dirty.getOrDefault(tState,    false)) iptc.setFieldBatch(tgt, IptcStore.Field.STATE,          tState.getText());
                if (dirty.getOrDefault(tCountry,  false)) iptc.setFieldBatch(tgt, IptcStore.Field.COUNTRY,        tCountry.getText());
                if (dirty.getOrDefault(tTitle,    false)) iptc.setFieldBatch(tgt, IptcStore.Field.TITLE,          tTitle.getText());
                if (dirty.getOrDefault(tHeadline, false)) iptc.setFieldBatch(tgt, IptcStore.Field.HEADLINE,       tHeadline.getText());
                if (dirty.getOrDefault(tCopy,     false)) iptc.setFieldBatch(tgt, IptcStore.Field.COPYRIGHT,      tCopy.getText());
                if (dirty.getOrDefault(tCreator,  false)) iptc.setFieldBatch(tgt, IptcStore.Field.CREATOR,        tCreator.getText());
                if (dirty.getOrDefault(tCredit,   false)) iptc.setFieldBatch(tgt, IptcStore.Field.CREDIT,         tCredit.getText());
                if (dirty.getOrDefault(tSource,   false)) iptc.setFieldBatch(tgt, IptcStore.Field.SOURCE,         tSource.getText());
                if (dirty.getOrDefault(tJobId,    false)) iptc.setFieldBatch(tgt, IptcStore.Field.JOB_ID,         tJobId.getText());
                if (dirty.getOrDefault(tRights,   false)) iptc.setFieldBatch(tgt, IptcStore.Field.RIGHTS_USAGE,   tRights.getText());
                if (dirty.getOrDefault(tEmail,    false)) iptc.setFieldBatch(tgt, IptcStore.Field.CONTACT_EMAIL,  tEmail.getText());
                if (dirty.getOrDefault(tUrl,      false)) iptc.setFieldBatch(tgt, IptcStore.Field.CONTACT_URL,    tUrl.getText());
                // The placeholder can never leave the flag set, so a mixed status that is left
                // alone or set back to the placeholder is not written. Choosing Unknown writes "".
                if (statusDirty[0]) {
                    String stored = labelToStored.apply(cCopyrightStatus.getValue());
                    iptc.setFieldBatch(tgt, IptcStore.Field.COPYRIGHT_STATUS, stored);
                }
            }
            // Without the tags feature, keywords, caption and NDA are not written even if edited,
            // and the method ends here after refreshing the grid.
            if (!doTags) { Platform.runLater(() -> mc.filter.applyGridFilter(state)); return; }
            // Apply Keywords: comma-separated list → tag names. Each name is matched
            // case-insensitively against the existing tags; a missing one is created
            // with the default color.
            if (dirty.getOrDefault(tKeywords, false)) {
                // Commas split the text and blank pieces are dropped; the `LinkedHashSet` removes
                // exact duplicates and keeps their order. For example, "beach, ,sky,beach" gives
                // {beach, sky}. Tags are only ever added, so tags missing from the text stay on
                // the files, and clearing the field changes nothing.
                String txt = tKeywords.getText() == null ? "" : tKeywords.getText();
                java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
                for (String part : txt.split(",")) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) names.add(trimmed);
                }
                if (!names.isEmpty()) {
                    // Resolve names → Tag (create if missing), then add to every
                    // target file. The name → Tag map is built once per Apply.
                    java.util.Map<String, RatingsStore.Tag> byName = new java.util.HashMap<>();
                    for (RatingsStore.Tag t : ratings.allTags())
                        byName.put(t.name().toLowerCase(), t);
                    for (String n : names) {
                        RatingsStore.Tag t = byName.get(n.toLowerCase());
                        if (t == null) {
                            // A null from `createTag` skips that name, and the remaining names are
                            // still applied.
                            t = ratings.createTag(n, "#4a9eff");  // default color
                            if (t == null) continue;
                            byName.put(n.toLowerCase(), t);
                        }
                        // The tag is added to every target, and the tags panel is refreshed after
                        // each name so newly created tags appear there.
                        for (FileItem fi : tgt) ratings.addTagToFile(fi, t.id());
                        mc.refreshTagsPanel();   // new tag may have just landed in the panel
                    }
                }
            }
            // The caption is written exactly as typed, empty text included, to every target.
            if (dirty.getOrDefault(tComment, false)) {
                String comment = tComment.getText();
                for (FileItem fi : tgt) ratings.setComment(fi, comment);
            }
            // NDA flag — only commit if user changed it
            if (ndaDirty[0]) {
                // The checkbox's current selected state is written to every item, so in bulk mode
                // all items end up with the same flag.
                boolean flag = cbNda.isSelected();
                for (FileItem fi : tgt) ratings.setNda(fi, flag);
            }
            // Repaint overlays
            Platform.runLater(() -> {
                mc.filter.applyGridFilter(state);
            });
        });
    }

}
