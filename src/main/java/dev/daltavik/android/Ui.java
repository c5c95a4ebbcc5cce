package dev.daltavik.android;

/**
 * This package's name for the UI helpers: every member lives in {@link dev.peanuts.ui.PUi}, so
 * {@code Ui.Setting}, {@code Ui.Kind} and the static helpers are PUi's own.
 */
final class Ui extends dev.peanuts.ui.PUi {
    private Ui() { }
}
