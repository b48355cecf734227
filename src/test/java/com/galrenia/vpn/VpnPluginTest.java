/*
 * Drives VpnPlugin's commands directly under Robolectric, with Example supplying the host
 * activity, the plug-in and the system's part between calls. Most tests go through call, which
 * waits on the Invoke listener while pumping host.playSystem, then compare the resolved JSON, or
 * "reject <message> <code>", with expected text. setUp clears GalreNiaVpnService's companion
 * instance and revoked flag before building the host, so each test begins with no service and
 * consent not revoked.
 */
package com.galrenia.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.tauri.plugin.Invoke;

import example.Example;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnPluginTest {

    /**
     * Lets a command be passed as a method reference such as plugin::status while still throwing
     * checked exceptions.
     */
    interface Command {
        void run(Invoke invoke) throws Exception;
    }

    /**
     * playSystem must run on this same Example, since it holds the controller of the service it
     * started and destroys.
     */
    private final Example host = new Example();
    private Example.HostActivity activity;
    private VpnPlugin plugin;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        GalreNiaVpnService.Companion.setInstance(null);
        GalreNiaVpnService.Companion.setRevoked(false);
        host.start();
        activity = host.activity;
        plugin = activity.plugin;
        ctx = activity.getApplicationContext();
    }

    /** Runs a command and returns its resolved JSON, or "reject <message> <code>". */
    private String call(Command command, String args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the lambda store the outcome; if the command never ends, call
        // returns null.
        String[] result = new String[1];
        command.run(new Invoke(args, (data, message, code) -> {
            result[0] = data != null ? data.toString() : "reject " + message + " " + code;
            done.countDown();
        }));
        // Polls at most 1000 times at 10 ms, about ten seconds, pumping the system between waits
        // so a service asked for with startForegroundService is created while the command is still
        // waiting.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            host.playSystem();
        }
        // One more pump after the command ends, so a service that stopped itself is destroyed
        // before the next assertion.
        host.playSystem();
        return result[0];
    }

    @Test
    public void statusWithNoServiceIsNotRunning() throws Exception {
        assertEquals("{\"running\":false,\"revoked\":false}", call(plugin::status, "{}"));
    }

    @Test
    public void prepareReportsTheConsentDialogsAnswer() throws Exception {
        // The dialog is answered by hand here, so result stays null until receiveResult; RESULT_OK
        // is expected to give {"granted":true} and RESULT_CANCELED {"granted":false}.
        for (int answer : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            String[] result = new String[1];
            plugin.prepare(new Invoke("{}", (data, message, code) -> result[0] = String.valueOf(data)));
            assertNull(result[0]);
            Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(dialog, answer, null);
            assertEquals("{\"granted\":" + (answer == Activity.RESULT_OK) + "}", result[0]);
        }
    }

    @Test
    public void prepareWithConsentHeldStartsNoDialog() throws Exception {
        // A null prepare result means consent is already held.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("{\"granted\":true}", call(plugin::prepare, "{}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestNotificationsAsksForPostNotifications() throws Exception {
        assertEquals("{}", call(plugin::requestNotifications, "{}"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, request.requestedPermissions);
    }

    @Test
    public void appsListsOtherLauncherPackagesOnceByLabel() throws Exception {
        // Expected output lists com.b.app once although it has two launcher activities, omits the
        // host's own package, and sorts by label ignoring case: Alpha, beta, Gamma, whereas plain
        // ordering would put Gamma before beta.
        host.install("com.b.app", "Main", "beta");
        host.install("com.b.app", "Second", "Beta two");
        host.install("com.c.app", "Main", "Gamma");
        host.install("com.a.app", "Main", "Alpha");
        assertEquals("{\"apps\":[{\"name\":\"Alpha\",\"path\":\"com.a.app\"},"
                + "{\"name\":\"beta\",\"path\":\"com.b.app\"},{\"name\":\"Gamma\",\"path\":\"com.c.app\"}]}",
                call(plugin::apps, "{}"));
    }

    @Test
    public void establishStatusStopAndRevoke() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // establish is expected to resolve even though the builder shadow throws for the
        // uninstalled excluded package.
        String result = call(plugin::establish, "{\"mtu\":1400,\"dns\":[\"9.9.9.9\",\"2620:fe::fe\"],\"excluded\":[\"com.not.installed\"]}");
        int fd = new JSONObject(result).getInt("fd");
        assertTrue(fd >= 0);
        // /proc/self/fd shows the descriptor is open in this process.
        assertTrue(new File("/proc/self/fd/" + fd).exists());
        assertNotNull(shadowOf(GalreNiaVpnService.Companion.getInstance()).getLastForegroundNotification());
        assertEquals("{\"running\":true,\"revoked\":false}", call(plugin::status, "{}"));

        assertEquals("{}", call(plugin::stop, "{}"));
        assertNull(GalreNiaVpnService.Companion.getInstance());
        assertEquals("{\"running\":false,\"revoked\":false}", call(plugin::status, "{}"));

        // After onRevoke, status reports revoked and not running; a later establish clears
        // revoked.
        call(plugin::establish, "{}");
        GalreNiaVpnService.Companion.getInstance().onRevoke();
        assertEquals("{\"running\":false,\"revoked\":true}", call(plugin::status, "{}"));
        call(plugin::establish, "{}");
        assertEquals("{\"running\":true,\"revoked\":false}", call(plugin::status, "{}"));
    }

    @Test
    public void establishFailsOnBadDnsOrMissingConsent() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // "dns.example" is not a numeric address, so the builder shadow throws; with a prepare
        // intent set, establish yields no interface. Both reject with message vpn_establish_failed
        // and a null code.
        assertEquals("reject vpn_establish_failed null", call(plugin::establish, "{\"dns\":[\"dns.example\"]}"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        assertEquals("reject vpn_establish_failed null", call(plugin::establish, "{}"));
        assertEquals("{\"running\":false,\"revoked\":false}", call(plugin::status, "{}"));
    }

    @Test
    public void infoCopiesCoreAssetsAndWritesVersion() throws Exception {
        JSONObject info = new JSONObject(call(plugin::info, "{}"));
        File dir = new File(ctx.getFilesDir(), "core");
        for (String asset : new String[]{"geoip.dat", "geosite.dat"}) {
            try (InputStream in = ctx.getAssets().open("core/" + asset)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, asset).toPath()));
            }
        }
        assertEquals("1", read(new File(dir, ".version")));
        assertEquals(ctx.getApplicationInfo().nativeLibraryDir, info.getString("nativeLibDir"));
        assertEquals(dir.getAbsolutePath(), info.getString("assetsDir"));
        // These values are the ones Robolectric's simulated device reports.
        assertEquals("robolectric robolectric", info.getString("model"));
        assertEquals("15", info.getString("osVersion"));
        assertEquals("com.galrenia.vpn", info.getString("packageName"));
    }

    @Test
    public void infoCopiesAgainOnlyWhenVersionDiffers() throws Exception {
        File dir = new File(ctx.getFilesDir(), "core");
        // Writes files/core as a previous copy would leave it, with version 1 already recorded.
        dir.mkdirs();
        File geoip = new File(dir, "geoip.dat");
        Files.write(geoip.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, ".version").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        call(plugin::info, "{}");
        // A matching version leaves the old file untouched.
        assertEquals("old", read(geoip));

        Files.write(new File(dir, ".version").toPath(), "0".getBytes(StandardCharsets.UTF_8));
        call(plugin::info, "{}");
        // After version 0 the asset is copied again, checked by comparing lengths, and the version
        // file is rewritten to 1.
        assertEquals(ctx.getAssets().open("core/geoip.dat").available(), geoip.length());
        assertEquals("1", read(new File(dir, ".version")));
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
