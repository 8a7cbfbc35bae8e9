package com.sytera.cullstack.ui;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One piece of background work as shown to the user: its title, how far
 * along it is, a status line, and optionally a way to cancel it and a
 * follow-up action offered once it is done.
 *
 * <p>{@link #update}, {@link #status}, {@link #complete} and
 * {@link #stopped} are thread-safe (they marshal to the FX thread); the
 * handler given to {@link #setOnCancel(Runnable)} runs on the FX thread.</p>
 */
public final class BackgroundActivity {

    /** Progress value handed to {@link #update} when the length of the
     *  activity is unknown - paints an indeterminate bar. */
    public static final double INDETERMINATE = -1;

    private final String title;
    /** Completion fraction in [0,1]; a negative value means indeterminate. */
    private final DoubleProperty progress = new SimpleDoubleProperty(INDETERMINATE);
    /** Latest free-text status line; empty string when none. */
    private final StringProperty status = new SimpleStringProperty("");
    /**
     * Flips to true only through complete or stopped, and nothing here sets it back, so done is
     * final once reached.
     */
    private final BooleanProperty done = new SimpleBooleanProperty(false);
    /** Run by {@link #finish()} to remove this activity from its host. */
    private final Runnable onFinish;
    /**
     * Volatile because the handler can be registered from any thread while cancel reads it on the
     * FX thread.
     */
    private volatile Runnable onCancel;
    /**
     * Written only on the FX thread inside cancel; volatile so that worker threads polling
     * cancelled() see the change.
     */
    private volatile boolean cancelled;
    private volatile String offerLabel;
    private volatile Runnable offerAction;

    public BackgroundActivity(String title, Runnable onFinish) {
        this.title = title;
        this.onFinish = onFinish;
    }

    /** What this activity is. */
    public String title() { return title; }

    /** Completion fraction in [0,1], or {@link #INDETERMINATE}. */
    public DoubleProperty progressProperty() { return progress; }

    /** Latest free-text status line. */
    public StringProperty statusProperty() { return status; }

    /** Report progress: fraction in [0,1] (anything negative means
     *  indeterminate) plus a short status line. */
    public void update(double fraction, String message) {
        // Null is normalised to an empty string before the hop, so the status never holds null.
        final String msg = message != null ? message : "";
        onFx(() -> {
            // Negatives collapse to INDETERMINATE and values above 1 are capped. For example, -0.3
            // becomes -1 and 1.2 becomes 1.
            progress.set(fraction < 0 ? INDETERMINATE : Math.min(1, fraction));
            status.set(msg);
        });
    }

    /** Report a status line alone, leaving the progress bar where it is. */
    public void status(String message) {
        final String msg = message != null ? message : "";
        onFx(() -> status.set(msg));
    }

    /** Register a handler run (on the FX thread) when the activity is
     *  cancelled; setting one is what makes the activity cancellable. */
    public BackgroundActivity setOnCancel(Runnable handler) {
        this.onCancel = handler;
        return this;
    }

    /** Whether a cancel handler has been registered. */
    public boolean cancellable() {
        return onCancel != null;
    }

    /** Whether the activity has been cancelled. */
    public boolean cancelled() {
        return cancelled;
    }

    /** Ask the work to stop: runs the registered cancel handler once, on
     *  the FX thread. A no-op when {@link #cancellable()} is false
     *  or after the first call. */
    public void cancel() {
        onFx(() -> {
            // The check and the set both run on the FX thread, so cancel calls from several
            // threads run the handler at most once.
            if (cancelled || onCancel == null) {
                return;
            }
            cancelled = true;
            onCancel.run();
        });
    }

    /** Declare the work finished: full bar, a closing message, and the
     *  activity is marked done. */
    public void complete(String message) {
        final String msg = message != null ? message : "";
        onFx(() -> {
            progress.set(1);
            status.set(msg);
            done.set(true);
        });
    }

    /** Declare it over without success: an indeterminate bar freezes at
     *  zero (a determinate one keeps where it was), a notice replaces
     *  the status, and the activity is marked done. */
    public void stopped(String message) {
        final String msg = message != null ? message : "";
        onFx(() -> {
            // Only an indeterminate bar is reset. A bar at 0.4 stays at 0.4, and one at -1 becomes
            // 0.
            if (progress.get() < 0) {
                progress.set(0);
            }
            status.set(msg);
            done.set(true);
        });
    }

    /** Whether {@link #complete(String)} or {@link #stopped(String)} has
     *  already been called. */
    public boolean done() { return done.get(); }

    /**
     * Attach a follow-up action the user may take once the activity is
     * done, with the label to show for it.
     */
    public BackgroundActivity offer(String yesLabel, Runnable yes) {
        this.offerLabel = yesLabel;
        this.offerAction = yes;
        return this;
    }

    /** The label of the offered action, or {@code null} while the work is
     *  still running, when there was no offer, or once it was taken. */
    public String offerLabel() {
        // The label is hidden until done, so an offer can be attached while the work is still
        // running.
        return done.get() ? offerLabel : null;
    }

    /** Take the offer: clear it so it can run only once, and run the
     *  action on the FX thread. */
    public void takeOffer() {
        onFx(() -> {
            // The action is read and cleared on the FX thread, so a second takeOffer finds null
            // and does nothing.
            Runnable action = offerAction;
            offerAction = null;
            offerLabel = null;
            if (action != null) {
                action.run();
            }
        });
    }

    /** Whether {@link #complete(String)} or {@link #stopped(String)}
     *  has been called. */
    public ReadOnlyBooleanProperty doneProperty() { return done; }

    /** Remove this activity from its host by running the finish callback
     *  on the FX thread; callable from any thread. */
    public void finish() {
        onFx(onFinish);
    }

    /**
     * Runs inline when already on the FX thread, so calls made there take effect at once. Calls
     * from other threads are queued with runLater, which keeps their order.
     */
    private static void onFx(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
