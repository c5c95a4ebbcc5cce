package dev.peanuts.mods;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.CheatsBridge;
import dev.peanuts.build.NspDirect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-game panel's Cheats and Mods tabs. Cheats switch in the running game where it allows;
 * a change of mods, or a cheat the game can't switch live, takes a restart, offered as the tab's
 * action.
 */
public final class ModsTab {
    private ModsTab() {}

    /** What a tab needs from the panel that holds it. */
    public interface Host {
        /** Gives a row the panel's look. */
        void style(View row);

        /** The tab's action in the header: a pad button's mark and a label; a null label clears it. */
        void action(String pad, String label, Runnable run);
    }

    private static String titleId(Activity a) {
        return String.valueOf(a.getIntent().getStringExtra("title_id"));
    }

    private static TextView note(Activity a, LinearLayout holder, Host host, String text) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(13);
        host.style(v);
        holder.addView(v);
        return v;
    }

    private static void restartOffered(Activity a, Host host) {
        host.action("Y", "Restart", () -> CheatsBridge.restart(a));
    }

    /**
     * The cheats this start installed (name to on), each a switch that acts in the running game
     * where the game reports it can, and is kept for the next start either way.
     */
    public static void cheats(Activity a, LinearLayout holder, Host host, Map<String, Boolean> installed) {
        String tid = titleId(a);
        Map<String, CheatStatus.Entry> status = CheatStatus.parse(CheatsBridge.status());
        Map<String, Boolean> list = new LinkedHashMap<>(installed);
        if (list.isEmpty() && status != null)
            for (CheatStatus.Entry e : new TreeMap<>(status).values()) list.put(e.key, e.on());
        if (list.isEmpty()) {
            note(a, holder, host, "The game has no cheats loaded. Cheats are added and switched on in "
                    + "the game's settings, and load at the next start.");
            return;
        }
        TextView result = new TextView(a);
        for (Map.Entry<String, Boolean> cheat : list.entrySet()) {
            String name = cheat.getKey();
            CheatStatus.Entry live = status == null ? null : status.get(name.toLowerCase(Locale.ROOT));
            CheckBox box = new CheckBox(a);
            box.setText(name);
            box.setChecked(live != null && live.switchState() ? live.on() : cheat.getValue());
            box.setEnabled(live == null || !live.bad());
            host.style(box);
            holder.addView(box);
            if (live != null && live.bad()) note(a, holder, host, live.reason.isEmpty() ? live.state : live.reason);
            box.setOnCheckedChangeListener((b, on) -> {
                CheatsBridge.on(a, tid, name, on);
                if (CheatsBridge.set(name, on) < 0) {
                    result.setText("The game can't switch this cheat now; it applies at the next start.");
                    restartOffered(a, host);
                } else result.setText(name + (on ? " is on." : " is off."));
            });
        }
        Button reload = new Button(a);
        reload.setText("Read the cheat files again");
        reload.setOnClickListener(v -> result.setText(CheatsBridge.reload() < 0
                ? "The game could not read the cheat files again." : "The cheat files were read again."));
        holder.addView(reload);
        result.setTextSize(13);
        host.style(result);
        holder.addView(result);
    }

    /** The game's mods, each a switch that applies at the next start. */
    public static void mods(Activity a, LinearLayout holder, Host host) {
        String tid = titleId(a);
        String game = a.getIntent().getStringExtra("game");
        File home = game == null ? null : NspDirect.gameHome(new File(game));
        List<ModStore.Mod> mods = home == null ? new ArrayList<>() : ModRuntime.mods(home, tid);
        if (mods.isEmpty()) {
            note(a, holder, host, "This game has no mods. Mods are added on the game's page.");
            return;
        }
        TextView result = new TextView(a);
        for (ModStore.Mod m : mods) {
            CheckBox box = new CheckBox(a);
            box.setText(m.name == null || m.name.isEmpty() ? m.dir.getName() : m.name);
            box.setChecked(m.enabled);
            host.style(box);
            holder.addView(box);
            box.setOnCheckedChangeListener((b, on) -> {
                try {
                    ModStore.setEnabled(ModRuntime.modsRoot(home), tid, m.dir.getName(), on);
                    result.setText("Mods change at the next start.");
                    restartOffered(a, host);
                } catch (IOException e) {
                    result.setText("The mod could not be switched: " + e.getMessage());
                }
            });
        }
        result.setTextSize(13);
        host.style(result);
        holder.addView(result);
    }
}
