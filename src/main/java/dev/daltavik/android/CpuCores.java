package dev.daltavik.android;

/** How many threads the packer gives its work. */
final class CpuCores {
    private CpuCores() {}

    /** Shader workers: all cores but one for the phone, at least one, at most eight. */
    static int shaderWorkers() {
        return Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 1));
    }
}
