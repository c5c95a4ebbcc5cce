/*
 * Runnable that keeps six values given at construction and, on each run, passes them in the same
 * order to GameSettings._lambda$build$38.
 */
package dev.daltavik.android;

import java.io.File;
import java.util.Map;

public final /* synthetic */ class GameSettings$$ExternalSyntheticLambda51 implements Runnable {
    /**
     * Only the array reference is stored, so flag changes made through it persist between runs and
     * are shared with whoever else holds the array.
     */
    public final /* synthetic */ boolean[] f$0;
    public final /* synthetic */ Profile f$1;
    public final /* synthetic */ Map f$2;
    public final /* synthetic */ MainActivity f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ File f$5;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda51(boolean[] flags, Profile profile, Map map, MainActivity mainActivity, String str, File file) {
        this.f$0 = flags;
        this.f$1 = profile;
        this.f$2 = map;
        this.f$3 = mainActivity;
        this.f$4 = str;
        this.f$5 = file;
    }

    public final void run() {
        GameSettings._lambda$build$38(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
