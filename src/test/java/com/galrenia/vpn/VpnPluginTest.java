package com.galrenia.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import app.tauri.plugin.Invoke;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {

    interface Command {
        void run(Invoke invoke) throws Exception;
    }

    private Activity activity;
    private VpnPlugin plugin;
    private Context ctx;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new VpnPlugin(activity);
        ctx = activity.getApplicationContext();
    }

    /** Runs a command and returns its resolved JSON, or "reject <message> <code>". */
    private String call(Command command, String args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        command.run(new Invoke(args, (data, message, code) -> {
            result[0] = data != null ? data.toString() : "reject " + message + " " + code;
            done.countDown();
        }));
        done.await(10, TimeUnit.SECONDS);
        return result[0];
    }

    @Test
    public void statusWithNoServiceIsNotRunning() throws Exception {
        assertEquals("{\"running\":false,\"revoked\":false}", call(plugin::status, "{}"));
    }

    @Test
    public void infoCopiesCoreAssetsAndWritesVersion() throws Exception {
        // Robolectric gives no native library folder; the device would.
        ctx.getApplicationInfo().nativeLibraryDir = "/data/app/lib";
        JSONObject info = new JSONObject(call(plugin::info, "{}"));
        File dir = new File(ctx.getFilesDir(), "core");
        for (String asset : new String[]{"geoip.dat", "geosite.dat"}) {
            try (InputStream in = ctx.getAssets().open("core/" + asset)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, asset).toPath()));
            }
        }
        assertEquals("1", read(new File(dir, ".version")));
        assertEquals("/data/app/lib", info.getString("nativeLibDir"));
        assertEquals(dir.getAbsolutePath(), info.getString("assetsDir"));
        assertEquals("robolectric robolectric", info.getString("model"));
        assertEquals("15", info.getString("osVersion"));
        assertEquals("com.galrenia.vpn", info.getString("packageName"));
    }

    @Test
    public void infoCopiesAgainOnlyWhenVersionDiffers() throws Exception {
        File dir = new File(ctx.getFilesDir(), "core");
        dir.mkdirs();
        File geoip = new File(dir, "geoip.dat");
        Files.write(geoip.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, ".version").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        call(plugin::info, "{}");
        assertEquals("old", read(geoip));

        Files.write(new File(dir, ".version").toPath(), "0".getBytes(StandardCharsets.UTF_8));
        call(plugin::info, "{}");
        assertEquals(ctx.getAssets().open("core/geoip.dat").available(), geoip.length());
        assertEquals("1", read(new File(dir, ".version")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
