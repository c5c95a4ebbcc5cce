/*
 * Tests PackService end to end. A dump written by GameFiles is checked, saved as a job file and
 * handed to the service through the START intent, with the packer command pointed at a shell stub.
 * The test then polls the job file until the run ends. Later tests read the made pack through
 * PackCheck, watch the frontend folder get an entry, remove the kit or the program to see a step
 * fail, and bind a Messenger to hear the job state and an upgrade answer.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import dev.peanuts.launch.FrontendEntry;
import dev.peanuts.launch.FrontendFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Builds a game from a dump made here through the packer's START intent, then moves its pack. */
@RunWith(RobolectricTestRunner.class)
public class PackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private Job build(File dump, File pack) throws Exception {
        return build(context, tmp.getRoot(), dump, pack);
    }

    /** Builds the dump into the pack through the packer's START intent; the job as it ended. */
    static Job build(Context context, File root, File dump, File pack) throws Exception {
        // Reports 1<<20 (1,048,576) total, free and available blocks for the temporary root, so
        // the storage there reads as having room.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 20, 1 << 20);
        // A kit for the profile's title at build 0; without one the rewrite step fails, as
        // aStepWithoutItsKitOrProgramFailsWithTheReason shows.
        GameFiles.kit(context, GameFiles.profile().titleId, "build\t0\n");
        DumpCheck.Result check = DumpCheck.check(dump, true);
        assertNull(check.error, check.error);
        Job job = Job.create(check, pack);
        job.save();
        // DM_PACKER holds the command that runs the packer; here it is a shell stub from the
        // project's stubs folder.
        PackEngine.ENV.put("DM_PACKER", "sh " + new File("stubs/nxpack.sh").getAbsolutePath());
        // The job runs on its own thread, so startCommand returns before the job ends and the
        // state must be polled.
        Robolectric.buildService(PackService.class,
                new Intent("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()))
                .create().startCommand(0, 1);
        // Re-reads the job file every 100 ms for up to 300 rounds (about 30 s) and stops at done
        // or failed; on timeout the job is returned in whatever state it last had.
        for (int i = 0; i < 300; i++) {
            job = Job.read(job.file);
            if ("done".equals(job.state()) || "failed".equals(job.state())) break;
            Thread.sleep(100);
        }
        return job;
    }

    @Test
    public void buildsADumpIntoAPackThatPlaysIt() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        File pack = new File(tmp.getRoot(), "pack");
        Job job = build(dump, pack);
        assertEquals(job.errorDetail(), "done", job.state());

        Pack made = Pack.read(pack);
        assertEquals(p.titleId, made.titleId);
        assertNull(PackCheck.blocking(context, made, dump));
        assertNull(PackCheck.shaders(pack, p.titleId));
        assertTrue(PackCheck.code(context, made, dump));
        // The pack gives a RomFS path resolved against the dump, and the base's data.txt must be
        // found through it.
        assertTrue(new File(made.romfsPath(dump), "data.txt").isFile());
    }

    @Test
    public void aBuiltGameGetsAnEntryInTheFrontendFolder() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        File pack = new File(tmp.getRoot(), "pack");
        assertEquals("done", build(dump, pack).state());
        Game.put(context, new Game(p.titleId, p.name, dump.getPath(), pack.getPath()));

        // All files access on, as the player gives it.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File folder = tmp.newFolder("frontend");
        File entry = new File(folder, FrontendEntry.fileName(p.name, p.titleId));
        FrontendFolder.set(context, folder.getPath(), null);
        // The entry may appear after set returns, so the test waits up to 100 × 50 ms for the file
        // before comparing its text.
        for (int i = 0; i < 100 && !entry.isFile(); i++) Thread.sleep(50);
        assertEquals(FrontendEntry.text(context.getPackageName(), p.titleId),
                new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void packCheckRefusesAnotherBuildAndAnUnfinishedModule() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        long version = GameFiles.dump(dump, p);
        File pack = new File(tmp.getRoot(), "pack");
        assertEquals("done", build(dump, pack).state());

        // The main module lives under base for version 0 and under updates/<version> otherwise;
        // overwriting it with a different NSO makes the dump another build than the one the pack
        // was made from.
        File main = new File(dump, (version == 0 ? "base" : "updates/" + version) + "/exefs/main");
        GameFiles.write(main, GameFiles.nso(0x40));
        assertTrue(PackCheck.blocking(context, Pack.read(pack), dump).contains("another build"));
        assertEquals(false, PackCheck.code(context, Pack.read(pack), dump));

        // Writing the dump again restores the original main, so the code matches once more.
        GameFiles.dump(dump, p);
        assertEquals(true, PackCheck.code(context, Pack.read(pack), dump));
        // A newer kit for the title: the code was made from the old one.
        GameFiles.kit(context, p.titleId, "build\t1\n");
        assertEquals(false, PackCheck.code(context, Pack.read(pack), dump));
        // With main.android.key gone the pack counts as not finished, which both blocks it and
        // fails the code check.
        assertTrue(new File(pack, "main.android.key").delete());
        assertTrue(PackCheck.blocking(context, Pack.read(pack), dump).contains("not finished"));
        assertEquals(false, PackCheck.code(context, Pack.read(pack), dump));
    }

    /**
     * Starts the service on the job and polls only for failed, up to 100 × 100 ms; the first check
     * looks at the job passed in, before any re-read.
     */
    private Job run(Job job) throws Exception {
        Robolectric.buildService(PackService.class,
                new Intent("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()))
                .create().startCommand(0, 1);
        for (int i = 0; i < 100 && !"failed".equals(job.state()); i++) {
            Thread.sleep(100);
            job = Job.read(job.file);
        }
        return job;
    }

    @Test
    public void aStepWithoutItsKitOrProgramFailsWithTheReason() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        // No kit is written before this run, so the job stops at the rewrite step with a build-kit
        // error.
        Job job = Job.create(DumpCheck.check(dump, true), new File(tmp.getRoot(), "pack"));
        job.save();
        job = run(job);
        assertEquals("failed", job.state());
        assertEquals("rewrite", job.currentStep());
        assertTrue(job.error(), job.error().contains("build kit"));

        GameFiles.kit(context, p.titleId, "build\t0\n");
        // The kit is now present, but DM_PACKER points at none.sh, which this test never writes,
        // so the packer stops; identify has finished by then.
        PackEngine.ENV.put("DM_PACKER", "sh " + new File(tmp.getRoot(), "none.sh").getPath());
        // Setting the state back to pending and saving lets the service take the same job again.
        job.state("pending", null, null);
        job.save();
        job = run(job);
        assertEquals("failed", job.state());
        assertTrue(job.error(), job.error().contains("stopped"));
        assertEquals("done", job.stepState("identify"));
    }

    @Test
    public void aBoundClientHearsTheJobStateAndAnUpgradeHasNoPath() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        Job job = build(dump, new File(tmp.getRoot(), "pack"));
        PackService service = Robolectric.buildService(PackService.class,
                new Intent("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()))
                .create().startCommand(0, 1).get();
        java.util.List<Message> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Replies are handled on the main looper; each is copied with Message.obtain because
        // Android recycles a Message once its handler returns.
        Messenger me = new Messenger(new Handler(Looper.getMainLooper(), m -> heard.add(Message.obtain(m))));
        Messenger packer = new Messenger(service.onBind(new Intent()));
        // What 1 introduces the client through replyTo and what 4 asks for the upgrade; answers
        // come back as what 3, carrying the job's file and JSON, and what 5, carrying a code.
        Message hello = Message.obtain(null, 1);
        hello.replyTo = me;
        packer.send(hello);
        Message upgrade = Message.obtain(null, 4);
        upgrade.replyTo = me;
        packer.send(upgrade);
        // The job runs on its own thread: wait until a state names it as done, and the upgrade answer came.
        java.util.function.Predicate<Message> done = m -> m.what == 3 && m.getData().getString("job") != null
                && m.getData().getString("job").contains("\"done\"");
        // Polls up to 500 × 20 ms, idling the main looper so replies are delivered; every 25th
        // round (i = 24, 49, …) sends a fresh copy of hello, since a Message already sent cannot
        // be sent again.
        for (int i = 0; i < 500 && !(heard.stream().anyMatch(done) && heard.stream().anyMatch(m -> m.what == 5)); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            if (i % 25 == 24) packer.send(Message.obtain(hello));
        }
        Message state = heard.stream().filter(done).findFirst().get();
        // The job was already built, so the state heard names this job file and done.
        assertEquals(job.file.getPath(), state.getData().getString("file"));
        assertEquals("done", new org.json.JSONObject(state.getData().getString("job")).getString("state"));
        assertEquals(3, heard.stream().filter(m -> m.what == 5).findFirst().get().getData().getInt("code"));
    }
}
