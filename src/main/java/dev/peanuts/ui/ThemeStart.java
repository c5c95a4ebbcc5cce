/*
 * Uses a ContentProvider only for its onCreate, which Android runs while the process starts,
 * before Application.onCreate, to start Themes and AppScreens. Every data method answers null or
 * 0. Game and Readiness are empty subclasses sharing this behaviour under distinct class names.
 */
package dev.peanuts.ui;

import android.app.Application;
import android.content.ContentProvider;
import android.database.Cursor;

public class ThemeStart extends ContentProvider {

    public static final class Game extends ThemeStart {
    }

    public static final class Readiness extends ThemeStart {
    }

    @Override
    public boolean onCreate() {
        // The hooks run only when the context is the Application itself.
        if (getContext() instanceof Application) {
            Themes.start((Application) getContext());
            // The app's pages in this process tell the second screen when they are in front.
            AppScreens.install((Application) getContext());
        }
        return true;
    }

    @Override
    public Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(android.net.Uri u) {
        return null;
    }

    @Override
    public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
        return null;
    }

    @Override
    public int delete(android.net.Uri u, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
        return 0;
    }
}
