/*
 * Holds five values given at construction and, on each accept, passes them with the accepted value
 * to GameSettings._lambda$renderRows$64, the stored five first in constructor order.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

public final /* synthetic */ class GameSettings$$ExternalSyntheticLambda13 implements Consumer {
    public final /* synthetic */ Profile f$0;
    public final /* synthetic */ Profile.Render f$1;
    public final /* synthetic */ MainActivity f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ Runnable f$4;

    public /* synthetic */ GameSettings$$ExternalSyntheticLambda13(Profile profile, Profile.Render render, MainActivity mainActivity, String str, Runnable runnable) {
        this.f$0 = profile;
        this.f$1 = render;
        this.f$2 = mainActivity;
        this.f$3 = str;
        this.f$4 = runnable;
    }

    /**
     * The argument is cast to Profile.Render, so any other type throws ClassCastException before
     * the call is made.
     */
    public final void accept(Object obj) {
        GameSettings._lambda$renderRows$64(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, (Profile.Render) obj);
    }
}
