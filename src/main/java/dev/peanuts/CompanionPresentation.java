/*
 * Puts a CompanionPage on an external display: the page's view becomes the content in onCreate,
 * and the page starts and stops with this presentation.
 */
package dev.peanuts;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

/** Shows the companion on a connected external display as a {@link Presentation}. */
final class CompanionPresentation extends Presentation {
    private final CompanionPage page;

    CompanionPresentation(Context outer, Display display, String gameName) {
        super(outer, display);
        // Passing this window lets the page keep the screen on, skip focus and follow the system
        // brightness here.
        this.page = new CompanionPage(getContext(), getWindow(), gameName);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(page.create());
    }

    @Override protected void onStart() {
        super.onStart();
        page.start();
    }

    @Override protected void onStop() {
        // Stopping cancels the page's polling and lowers the shared count of pages on show.
        page.stop();
        super.onStop();
    }
}
