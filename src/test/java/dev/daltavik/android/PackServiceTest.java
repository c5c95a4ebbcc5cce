package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import dev.peanuts.launch.FrontendEntry;
import dev.peanuts.launch.FrontendFolder;
import dev.peanuts.pack.FirstImport;
import dev.peanuts.pack.PackImport;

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
import org.robolectric.shadows.ShadowStatFs;

/** Builds a game from a dump made here through the packer's START intent, then moves its pack. */
@RunWith(RobolectricTestRunner.class)
public class PackServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private Job build(File dump, File pack) throws Exception {
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        DumpCheck.Result check = DumpCheck.check(dump, true);
        assertNull(check.error, check.error);
        Job job = Job.create(check, pack);
        job.save();
        PackEngine.ENV.put("DM_PACKER", "sh " + new File("stubs/nxpack.sh").getAbsolutePath());
        Robolectric.buildService(PackService.class,
                new Intent("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()))
                .create().startCommand(0, 1);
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

        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File folder = tmp.newFolder("frontend");
        File entry = new File(folder, FrontendEntry.fileName(p.name, p.titleId));
        FrontendFolder.set(context, folder.getPath(), null);
        for (int i = 0; i < 100 && !entry.isFile(); i++) Thread.sleep(50);
        System.err.println("DBG " + FrontendFolder.state(context) + " ready=" + Game.ready(Game.load(context).get(0)) + " mgr=" + android.os.Environment.isExternalStorageManager() + " " + java.util.Arrays.toString(folder.list()));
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

        File main = new File(dump, (version == 0 ? "base" : "updates/" + version) + "/exefs/main");
        GameFiles.write(main, GameFiles.nso(0x40));
        assertTrue(PackCheck.blocking(context, Pack.read(pack), dump).contains("another build"));

        GameFiles.dump(dump, p);
        assertTrue(new File(pack, "main.android.key").delete());
        assertTrue(PackCheck.blocking(context, Pack.read(pack), dump).contains("not finished"));
        assertEquals(false, PackCheck.code(context, Pack.read(pack), dump));
    }

    @Test
    public void aMissingPackerFailsTheStepWithAReason() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        GameFiles.dump(dump, p);
        PackEngine.ENV.put("DM_PACKER", "sh " + new File(tmp.getRoot(), "none.sh").getPath());
        ShadowStatFs.registerStats(tmp.getRoot(), 1 << 20, 1 << 20, 1 << 20);
        DumpCheck.Result check = DumpCheck.check(dump, true);
        Job job = Job.create(check, new File(tmp.getRoot(), "pack"));
        job.save();
        Robolectric.buildService(PackService.class,
                new Intent("dev.daltavik.android.pack.START").putExtra("job", job.file.getPath()))
                .create().startCommand(0, 1);
        for (int i = 0; i < 100 && !"failed".equals(job.state()); i++) {
            Thread.sleep(100);
            job = Job.read(job.file);
        }
        assertEquals("failed", job.state());
        assertEquals("rewrite", job.currentStep());
    }

    @Test
    public void anExportedPackImportsIntoAnotherFolder() throws Exception {
        Profile p = GameFiles.profile();
        File dump = tmp.newFolder("Game");
        long version = GameFiles.dump(dump, p);
        File pack = new File(tmp.getRoot(), "pack");
        assertEquals("done", build(dump, pack).state());

        File zip = PackZip.export(pack, tmp.newFolder("out"));
        File target = new File(tmp.newFolder("packs"), p.titleId);
        FirstImport.Game g = new FirstImport.Game(p.titleId, p.name, dump, version, null, null, target, null);
        assertTrue(PackImport.take(p.titleId));
        try { PackImport.run(context, g, zip, null); } catch (PackImport.Refused r) { throw new AssertionError(r.detail, r); }
        assertEquals(PackZip.files(pack).keySet(), PackZip.files(target).keySet());
        assertNull(PackCheck.blocking(context, Pack.read(target), dump));
    }
}
