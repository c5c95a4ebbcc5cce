package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks a dump before use: its layout, the free space next to it and write
 * access to its work directory.
 */
final class DumpCheck {
   /** Free space a build needs next to the game files. */
   static final long NEED_BYTES = 2L << 30;

   /**
    * Does blocking I/O.
    *
    * @param dump directory picked by the user
    * @param building true if the next thing is a build, so free space counts
    * @return the result, whose error is null if the dump can be used
    */
   static Result check(File dump, boolean building) {
      return check(dump, building, false);
   }

   /** The path of a version folder of the dump. */
   static String versionPath(File dump, long version, String app) {
      return DumpLayout.path(dump, version, app);
   }

   /** The work directory a build writes into, beside the version folder. */
   static File workOf(File versionDir, String app) {
      // The absolute form gives a relative path a parent. A path with no parent uses itself, so
      // "/dump" with app "X" gives "/dump/X-work".
      File parent = versionDir.getAbsoluteFile().getParentFile();
      return new File(parent != null ? parent : versionDir, app + "-work");
   }

   /** @param includeOther passed on to {@link DumpLayout#find} */
   static Result check(File dir, boolean building, boolean includeOther) {
      Result result = new Result();
      result.dump = dir;
      result.error = check(result, building, includeOther);
      return result;
   }

   private static String check(Result result, boolean building,
         boolean includeOther) {
      // These fields are copied before the error check, so a failed Result still carries the title
      // id and detail for the message.
      DumpLayout.Found found = DumpLayout.find(result.dump, includeOther);
      result.titleId = found.titleId;
      result.otherBuild = found.otherBuild;
      result.untested = found.untested;
      result.detail = found.detail;

      if (found.error != null) {
         return found.error;
      }

      // Only set when the layout is usable; otherwise build keeps -1.
      result.version = found.version;
      result.build = found.build;

      // Copied into this Result's own map, so the Result does not share found's map.
      for (Map.Entry<String, String> entry : found.buildIds.entrySet()) {
         result.buildIds.put(entry.getKey(), entry.getValue());
      }

      result.dlc = found.dlc;
      return space(result, building);
   }

   private static String space(Result result, boolean building) {
      result.work = workOf(result.dump, result.titleId);
      // StatFs needs an existing path, so before the first build this measures the parent that
      // will hold the work directory.
      File probe = result.work.isDirectory() ? result.work
         : result.work.getParentFile();

      try {
         result.free = new StatFs(probe.getPath()).getAvailableBytes();
      }
      catch (IllegalArgumentException e) {
         result.detail = "Cannot read the free space of " + probe + ".";
         return "The app cannot check the free space next to the game files. "
            + "Check that All files access is on for the app.";
      }

      // Only a build needs the space. Example: 1.5 GiB free prints "1.50 GB free; a build needs
      // 2.0 GB."
      if (building && result.free < NEED_BYTES) {
         result.detail = String.format(Locale.ROOT,
            "%s has %.2f GB free; a build needs %.1f GB.",
            probe, result.free / (double) (1L << 30),
            (double) NEED_BYTES / (1L << 30));
         return String.format(Locale.ROOT,
            "Building needs %.1f GB free next to the game files, and there is "
               + "%.2f GB. Free some space, then try again.",
            (double) NEED_BYTES / (1L << 30),
            result.free / (double) (1L << 30));
      }

      // Making this folder proves write access, and mkdirs also creates the work directory itself.
      File test = new File(result.work, "ondevice");

      if (!test.isDirectory() && !test.mkdirs()) {
         result.detail = "Cannot make " + test + ".";
         return "The app cannot write to the folder next to the game files. "
            + "Check that All files access is on for the app, or move the "
            + "game files to a folder the app can write to.";
      }

      // Null is the only value that makes Result.ok() true.
      return null;
   }

   /** The module build id of an NSO, read from its 96-byte header. */
   static String nsoBuildId(File file) throws IOException {
      try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
         byte[] header = new byte[96];
         // readFully throws EOFException for a file shorter than the header.
         raf.readFully(header);
         return nsoBuildId(header, file.getName());
      }
   }

   static String nsoBuildId(byte[] header, String name) throws IOException {
      return BuildCheck.nsoBuildId(header, name);
   }

   static final class Result {
      File dump;
      String titleId;
      long version;
      long build = -1;
      Map<String, String> buildIds = new LinkedHashMap<>();
      boolean otherBuild;
      boolean untested;
      /** Number of DLC titles found under the dump. */
      int dlc;
      long free;
      File work;
      /** Human readable error, null when the dump can be used. */
      String error;
      /** Underlying failure detail. */
      String detail = "";

      boolean ok() {
         return error == null;
      }
   }
}
