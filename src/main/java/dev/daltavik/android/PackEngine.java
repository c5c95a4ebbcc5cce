package dev.daltavik.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The environment the packer's programs run with, on top of the app's: DM_SPLIT_WORKER names the
 * interpreter that runs the split worker, DM_PACKER the converter program of the steps. Both are
 * host programs; without them the steps that need them fail with a reason. The process's own
 * environment may name them.
 */
final class PackEngine {
    private PackEngine() {}

    static final Map<String, String> ENV = new HashMap<>();

    static {
        for (String name : new String[] {"DM_PACKER", "DM_SPLIT_WORKER"}) {
            String value = System.getenv(name);
            if (value != null && !value.isEmpty()) ENV.put(name, value);
        }
    }
}
