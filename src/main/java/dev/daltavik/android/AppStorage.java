package dev.daltavik.android;

import android.content.Context;

import dev.peanuts.PeanutsPrefs;

import java.io.File;

/** Where the app keeps its user data: saves and packs. */
public final class AppStorage
{
    private AppStorage() {}

    /** The directory user data lives under: the external files dir,
     *  or the internal files dir when there is none. */
    static File root(Context context)
    {
        // getExternalFilesDir returns null when shared storage is unavailable.
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    static File save(Context context, String game)
    {
        return new File(root(context), "saves/" + game);
    }

    static File packs(Context context)
    {
        return new File(root(context), "packs");
    }

    /** The pack folder of that name; when it has no pack.tsv, the
     *  built pack directory takes its place if there is one. The pack
     *  is recovered before it is handed out. */
    public static File pack(Context context, String name)
    {
        File pack = new File(packs(context), name);
        // A user folder with pack.tsv wins. Otherwise the path stays the user folder when
        // buildPackDir returns null.
        if( !new File(pack, "pack.tsv").isFile() )
        {
            File shipped = PeanutsPrefs.buildPackDir(context, name);
            if( shipped != null )
                pack = shipped;
        }
        // Recovery runs on every call, on whichever folder was chosen.
        PackZip.recover(pack);
        return pack;
    }

}
