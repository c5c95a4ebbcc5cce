package dev.peanuts.ui;

import android.content.Context;
import android.util.Log;

import dev.peanuts.PeanutsPrefs;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Access to the optional native importer. When its class is missing, a stub answers instead.
 */
public interface ImporterPort {

    /** Name of the importer class, looked up by reflection. */
    String NATIVE_CLASS = "dev.peanuts.importer.Native";

    boolean available();

    /** Loads the keys. 0 on success. */
    int keys(String directory);

    /** The kind of a file, or null. */
    String probe(String path);

    int icon(String namespace, String name, String color);

    int firmwareFonts(String directory, String codePage);

    /** Why the last call failed, or an empty string. */
    String lastError();

    final class Holder {

        /**
         * Built once on the first get(). JVM class initialisation keeps this to a single
         * construction across threads.
         */
        static final ImporterPort PORT = make();

        /** True once keys() has answered 0 in this process. */
        static volatile boolean KEYS_OK;

        private Holder() {
        }

        private static ImporterPort make() {
            // Throwable also covers a missing method from Reflective's constructor and any error
            // raised while forName initialises the class. All of these end in the Stub.
            try {
                Class<?> nativeClass = Class.forName(NATIVE_CLASS);
                return new Reflective(nativeClass);
            } catch (Throwable t) {
                // Expected on a build without the importer.
                Log.i("peanuts", "importer not available: " + t);
                return new Stub();
            }
        }
    }

    static ImporterPort get() {
        return Holder.PORT;
    }

    /** Loads the keys file once per process; false when it is missing or could not be loaded. */
    static boolean ensureKeys(android.content.Context ctx) {
        if (Holder.KEYS_OK) return true;
        File cache = dev.peanuts.PeanutsPrefs.keysFile(ctx);
        // On failure KEYS_OK stays false, so a later call tries again.
        if (!cache.isFile() || !get().available()) return false;
        if (get().keys(cache.getPath()) == 0) {
            Holder.KEYS_OK = true;
            return true;
        }
        // On Reflective this is the recorded reflective failure, if any, else the importer's own
        // message.
        Log.w("peanuts", "keys: " + get().lastError());
        return false;
    }

    /** Answers "not available" to everything. */
    final class Stub implements ImporterPort {

        @Override
        public boolean available() {
            return false;
        }

        @Override
        public int keys(String directory) {
            return -1;
        }

        @Override
        public String probe(String path) {
            return null;
        }

        @Override
        public int icon(String namespace, String name, String color) {
            return -1;
        }

        @Override
        public int firmwareFonts(String directory, String codePage) {
            return -1;
        }

        @Override
        public String lastError() {
            return "importer not available in this build";
        }
    }

    /** Calls the importer class through reflection. */
    final class Reflective implements ImporterPort {

        private final Method keys, probe, icon, fonts, lastError;

        /** The failure of the last reflective call, or an empty string. */
        private volatile String error = "";

        /**
         * All methods are resolved up front. A single missing one makes make() fall back to the
         * Stub.
         */
        Reflective(Class<?> nativeClass) throws NoSuchMethodException {
            keys = nativeClass.getMethod("keys", String.class);
            probe = nativeClass.getMethod("probe", String.class);
            icon = nativeClass.getMethod("icon", String.class, String.class, String.class);
            fonts = nativeClass.getMethod("firmwareFonts", String.class, String.class);
            lastError = nativeClass.getMethod("lastError");
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public int keys(String directory) {
            return callInt(keys, directory);
        }

        @Override
        public String probe(String path) {
            Object result = call(probe, path);
            return result == null ? null : result.toString();
        }

        @Override
        public int icon(String namespace, String name, String color) {
            return callInt(icon, namespace, name, color);
        }

        @Override
        public int firmwareFonts(String directory, String codePage) {
            return callInt(fonts, directory, codePage);
        }

        @Override
        public String lastError() {
            // A failure to invoke is reported ahead of what the importer itself last recorded.
            if (!error.isEmpty()) return error;
            Object result = call(lastError);
            return result == null ? "" : result.toString();
        }

        /** Like call(), but -1 when the result is not an Integer. */
        private int callInt(Method method, Object... args) {
            Object result = call(method, args);
            // A failed call gives null, which maps to -1, the same answer the Stub gives.
            return result instanceof Integer ? (Integer) result : -1;
        }

        /** Invokes a static method; on failure records and logs the cause and returns null. */
        private Object call(Method method, Object... args) {
            try {
                // Cleared before each call, so error only ever describes the latest call.
                error = "";
                return method.invoke(null, args);
            } catch (Throwable t) {
                // invoke wraps the importer's own exception in InvocationTargetException. The
                // cause is the useful part.
                Throwable u = t.getCause() != null ? t.getCause() : t;
                error = u.toString();
                Log.w("peanuts", "importer " + method.getName() + ": " + u);
                return null;
            }
        }
    }
}
