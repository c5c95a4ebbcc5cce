package dev.daltavik.android;

import java.io.File;

/** Paths into a package picked with the file picker, as the host opens them: through the
 *  descriptor that the game's process holds, not through the file's path. */
final class PickedPath {
    private PickedPath() {}

    /** The path with the picked file's own part replaced by /proc/self/fd/&lt;fd&gt;; a path into
     *  another file, or no descriptor, stays as it is. */
    static String forHost(String path, File picked, int fd) {
        if (path == null || picked == null || fd < 0) return path;
        String own = picked.getPath();
        if (!path.equals(own) && !path.startsWith(own + ":")) return path;
        return "/proc/self/fd/" + fd + path.substring(own.length());
    }
}
