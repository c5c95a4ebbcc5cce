package dev.peanuts.ctl;

import android.content.Context;

import dev.peanuts.Catalog;
import dev.peanuts.CompanionFile;
import dev.peanuts.CompanionImport;
import dev.peanuts.Installer;
import dev.peanuts.settings.CompanionSection;
import dev.peanuts.ui.CtlPort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordenes sobre los acompañantes de los juegos:
 *
 *   list     Qué acompañante tiene cada juego y qué versión trae el catálogo
 *   install  Instala o actualiza el del catálogo
 *   update   Como install, pero solo si ya hay uno instalado
 *   remove   Lo quita. El juego y sus saves se quedan
 *   path     Instala el acompañante desde un archivo que trae quien llama
 */
final class CompanionCmd {

    private CompanionCmd() {
    }

    static void start(final Context context, final Request req,
                      final Result result, final Runnable done)
            throws Request.Bad {
        // Declaracion de las variables extraidas desde el request
        final String action = req.action();
        // The title id is optional for list, where it narrows the output to one game.
        final String path = req.str("path");
        // With `path` the title id is optional.
        final String titleId = req.titleId(
                !action.equals("list") && path == null);
        final boolean confirm = req.on("confirm");

        // The work runs on its own thread. Every path that ends in a result, ok or fail, runs done
        // once.
        new Thread(

                () -> {
                    try {
                        // En caso de tener una path, se instala desde ese archivo.
                        if (path != null) {
                            file(context, path, titleId, confirm, result);
                            done.run();
                            return;
                        }
                        // En caso de no, se trabaja sobre los juegos de la biblioteca.
                        List<CtlPort.Row> rows = CtlPort.rows(context);

                        if (action.equals("list"))
                            list(rows, titleId, result);
                        else
                            // <action> es el que se encargaria de ver que se hace con el acompañante
                            one(context, action, row(rows, titleId), result);
                    } catch (Request.Bad bad) { // catch para el bad request
                        result.fail(bad.code, bad.getMessage());
                    } catch (IOException | RuntimeException e) { // io o runtime exception.
                        // A failure always carries text. If the exception has no message, its
                        // toString is used.
                        result.fail("failed",
                                e.getMessage() == null
                                        ? e.toString()
                                        : e.getMessage());
                    }
                    done.run();
                },
                "peanuts-ctl-companion")
                .start();
    }

    /**
     * Install a companion file the caller brought along.
     */
    private static void file(Context context, String path,
                             String titleId, boolean confirm,
                             Result result) throws IOException, Request.Bad {
        File apk = new File(path);
        // This is checked before the import starts, so an unreadable path fails as no_file.
        if (!apk.isFile() || !apk.canRead())
            throw new Request.Bad("no_file",
                    path + " is not a file the app can read.");
        try {
            CompanionImport.Done done = CompanionImport.install(
                    context, apk, apk.getName(), titleId, confirm, null);
            result.ok(done.message())
                    .put("title_id", done.info.titleId)
                    .put("name", done.info.name)
                    .put("package", done.result.packageName)
                    .put("version", done.result.version)
                    .put("was", done.result.was)
                    .put("changed", done.result.changed())
                    .put("in_library", done.target.inLibrary)
                    .put("built", done.target.built);
        } catch (CompanionFile.Refused refused) {
            // An older file is only installed with confirm set. Every other refusal code passes
            // through unchanged.
            if ("older".equals(refused.code))
                throw new Request.Bad("needs_confirm",
                        refused.getMessage()
                                + " Add -e confirm true to install it anyway.");
            throw new Request.Bad(refused.code, refused.getMessage());
        }
    }

    // Busca el juego de la biblioteca con ese titleid; falla si no esta.
    private static CtlPort.Row row(List<CtlPort.Row> rows, String titleId)
            throws Request.Bad {
        // Matching ignores case, skips rows with no title id, and the first match wins.
        for (CtlPort.Row row : rows)
            if (row.titleId != null
                    && row.titleId.equalsIgnoreCase(titleId))
                return row;
        throw new Request.Bad("unknown_title",
                titleId + " is not in the library.");
    }

    // Find the companion in the catalog.
    private static Catalog.Item find(List<Catalog.Item> items,
                                     String titleId) {
        for (Catalog.Item item : items)
            if (item.titleId != null
                    && item.titleId.equalsIgnoreCase(titleId))
                return item;
        // Null means the catalog has nothing for this title. Each caller decides whether that is
        // an error.
        return null;
    }

    // List of game with its titleid and if it have a companion to present version and catalog
    private static void list(List<CtlPort.Row> rows, String only, Result result)
            throws IOException, Request.Bad {
        // This check runs before the catalog is fetched, so an unknown title fails first.
        if (only != null) row(rows, only); // Fails if the game is not in the library.

        List<Catalog.Item> catalog = Catalog.fetch();
        List<Map<String, Object>> out = new ArrayList<>();
        for (CtlPort.Row row : rows) {
            // Games with no title id are never listed.
            if (row.titleId == null) continue;

            if (only != null && !row.titleId.equalsIgnoreCase(only)) continue;
            Catalog.Item item = find(catalog, row.titleId);
            String installed = null;
            // Extraer el package companion
            String pkg = CompanionSection.packageFor(
                    row.companionRoot, row.titleId);
            // Extraer la version
            if (pkg != null)
                installed = Installer.installedVersion(row.companionRoot, pkg);

            // Map + estado.
            Map<String, Object> companion = new LinkedHashMap<>();
            companion.put("title_id", row.titleId);
            companion.put("name", row.name);
            // The installed package wins. Without one, the catalog's package is shown, and null
            // when neither exists.
            companion.put("package", pkg != null || item == null
                    ? pkg : item.packageName);
            companion.put("installed", installed);
            companion.put("catalog", item == null ? null : item.version);
            companion.put("state", Request.companionState(
                    item == null ? null : item.version,
                    installed));
            companion.put("built", row.companionRoot != null);
            out.add(companion);
        }
        // The first count is every catalog item. The second is only the games listed here, e.g.
        // "12 companions in the catalog, 1 games listed.".
        result.ok(catalog.size() + " companions in the catalog"
                        + ", " + out.size() + " games listed.")
                .put("companions", out);
    }

    private static void one(Context context, String action,
                            CtlPort.Row row, Result result)
            throws IOException, Request.Bad {
        File root = row.companionRoot;
        // Every action here, remove included, needs the game's companion root.
        if (root == null)
            throw new Request.Bad("not_built",
                    row.name + " has no pack yet: a companion goes"
                            + " beside it. Build the game first.");

        String pkg = CompanionSection.packageFor(
                root, row.titleId);
        String installed = pkg == null ? null
                : Installer.installedVersion(root, pkg);

        // Remove never reads the catalog, so it works for companions the catalog no longer has.
        if (action.equals("remove")) {
            if (pkg == null)
                throw new Request.Bad("not_installed",
                        row.name + " has no companion installed.");
            Installer.remove(root, pkg, context);
            result.ok("Removed " + pkg
                            + (installed == null ? "" : " " + installed)
                            + ". The game and its saves stay.")
                    .put("package", pkg)
                    .put("removed", installed);
            return;
        }

        Catalog.Item item = find(Catalog.fetch(), row.titleId);
        if (item == null)
            throw new Request.Bad("no_companion",
                    "The catalog has no companion for " + row.name + ".");
        // Only update requires an existing companion. Install also covers a first install.
        if (action.equals("update") && pkg == null)
            throw new Request.Bad("not_installed",
                    row.name + " has no companion installed:"
                            + " use do=install.");
        // Any other installed version, older or newer, is replaced by the catalog's. A null
        // installed version never matches.
        if (item.version.equals(installed)) {
            result.ok(item.packageName + " " + installed
                            + " is installed and is the catalog's newest.")
                    .put("package", item.packageName)
                    .put("version", installed)
                    .put("changed", false);
            return;
        }
        // Call to install function
        Installer.install(item, root, context.getCacheDir(),
                (p, downloaded, total) -> {
                },
                null, context);
        // Examples: "Installed p 1.2." or "Updated p 1.0 to 1.2.".
        result.ok((installed == null ? "Installed " : "Updated ")
                        + item.packageName
                        + (installed == null ? " " : " " + installed + " to ")
                        + item.version + ".")
                .put("package", item.packageName)
                .put("version", item.version)
                .put("was", installed)
                .put("changed", true);
    }
}
