/*
 * Exposes the VPN to the Tauri frontend as commands: permission consent, launcher app listing,
 * core asset setup and device info, tunnel establish, status and stop. Tunnel work goes through
 * GalreNiaVpnService.Companion, whose static instance links the plugin to the running service.
 * prepare must succeed first, with onVpnPermission answering when a consent dialog is shown, since
 * Builder.establish returns null without consent; establish then yields the tun fd, and status or
 * stop follow. apps and establish work on new threads, so a package query or the service start
 * wait of up to five seconds does not hold the command thread.
 */
package com.galrenia.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

@TauriPlugin
public final class VpnPlugin extends Plugin {

    private final Activity activity;

    public VpnPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Runs on a worker thread since obtain may block. A null service gives
     * vpn_service_unavailable; any exception from the conversions or service.establish, including
     * a failing close of the old tunnel, becomes fd -1, so every establish failure reaches the
     * frontend as vpn_establish_failed.
     */
    private final void establish(Invoke invoke, EstablishArgs args) {
        Context ctx = this.activity.getApplicationContext();
        GalreNiaVpnService service = GalreNiaVpnService.Companion.obtain(ctx);
        if (service == null) {
            invoke.reject("vpn_service_unavailable", null);
            return;
        }

        int fd;
        try {
            // The ArraysKt.toList results are used as the List arguments service.establish takes.
            List<String> dns = ArraysKt.toList(args.getDns());
            List<String> excluded = ArraysKt.toList(args.getExcluded());
            fd = service.establish(args.getMtu(), dns, excluded);
        } catch (Exception e) {
            fd = -1;
        }
        if (fd < 0) {
            invoke.reject("vpn_establish_failed", null);
        } else {
            // Only the descriptor number goes back under fd; the service keeps the descriptor
            // open.
            JSObject ret = (new JSObject()).put("fd", fd);
            invoke.resolve(ret);
        }
    }

    @Command
    public final void apps(Invoke invoke) {
        // Запускаемые приложения (кроме самого себя), отсортированные по подписи.
        new Thread(() -> {
            PackageManager pm = this.activity.getPackageManager();
            // MAIN plus LAUNCHER matches every launchable activity, so a package with several
            // launcher activities is returned several times.
            Intent intent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER");
            String self = this.activity.getPackageName();
            HashSet<String> seen = new HashSet<>();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            ArrayList<Pair> found = new ArrayList<>();

            for (ResolveInfo info : infos) {
                String pkg = info.activityInfo.packageName;
                // seen.add is false for a repeated package, so only its first activity is kept;
                // the Objects.equals check compares each package with self.
                if (!Objects.equals(pkg, self) && seen.add(pkg)) {
                    found.add(new Pair(pkg, info.loadLabel(pm).toString()));
                }
            }

            List sorted;
            // Zero or one entry goes through CollectionsKt.toList; larger lists are copied to an
            // array, sorted with AppLabelComparator and wrapped by Arrays.asList as a fixed-size
            // view.
            if (found.size() <= 1) {
                sorted = CollectionsKt.toList(found);
            } else {
                Object[] items = found.toArray(new Object[0]);
                if (items.length > 1) {
                    Arrays.sort(items, new AppLabelComparator());
                }
                sorted = Arrays.asList(items);
            }

            JSArray appsArray = new JSArray();
            for (Object item : sorted) {
                Pair app = (Pair)item;
                // Each output object carries the label (second) as name and the package (first) as
                // path; the sort used the label.
                String name = (String)app.getSecond();
                String path = (String)app.getFirst();
                appsArray.put((new JSObject()).put("name", name).put("path", path));
            }

            JSObject ret = (new JSObject()).put("apps", appsArray);
            invoke.resolve(ret);
        }).start();
    }

    @Command
    public final void establish(Invoke invoke) {
        // Arguments are parsed on the command thread, so a parse failure throws here and no worker
        // thread starts.
        EstablishArgs args = invoke.parseArgs(EstablishArgs.class);
        (new Thread(() -> {
            this.establish(invoke, args);
        })).start();
    }

    @Command
    public final void info(Invoke invoke) throws PackageManager.NameNotFoundException, IOException {
        Context ctx = this.activity.getApplicationContext();
        File dir = new File(ctx.getFilesDir(), "core");
        dir.mkdirs();
        File versionFile = new File(dir, ".version");
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        // getLongVersionCode exists only from API 28; older devices use the int versionCode, and
        // either becomes the decimal string stored in .version.
        String currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? String.valueOf(pi.getLongVersionCode()) : String.valueOf(pi.versionCode);
        // Ресурсы ядра распаковываются заново только при смене версии приложения.
        boolean needExtract = true;
        // The whole file is read and compared with currentVersion. Example: .version holds 42 and
        // the installed version code is 43, so needExtract stays true and both assets are copied
        // again.
        if (versionFile.exists()) {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), StandardCharsets.UTF_8);
            Throwable readError = null;

            try {
                StringWriter buffer = new StringWriter();
                char[] buf = new char[8192];

                for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                    buffer.write(buf, 0, n);
                }

                if (buffer.toString().equals(currentVersion)) {
                    needExtract = false;
                }
            } catch (Throwable e) {
                readError = e;
                throw e;
            } finally {
                // readError carries the body's failure, if any, into CloseableKt.closeFinally.
                CloseableKt.closeFinally(reader, readError);
            }
        }

        if (needExtract) {
            // Each file is copied from assets core/ into dir through an 8192-byte buffer,
            // overwriting any earlier copy.
            for (String asset : CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"})) {
                InputStream ins = ctx.getAssets().open("core/" + asset);
                Throwable inError = null;

                try {
                    FileOutputStream outs = new FileOutputStream(new File(dir, asset));
                    Throwable outError = null;

                    try {
                        byte[] buf = new byte[8192];
                        for (int n = ins.read(buf); n >= 0; n = ins.read(buf)) {
                            outs.write(buf, 0, n);
                        }
                    } catch (Throwable e) {
                        outError = e;
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(outs, outError);
                    }
                } catch (Throwable e) {
                    inError = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(ins, inError);
                }
            }

            // The version is written only after both assets were copied, so a failure mid-copy
            // leaves the old or missing marker and the next info call extracts again.
            FileOutputStream versionOut = new FileOutputStream(versionFile);
            Throwable writeError = null;

            try {
                FilesKt.writeTextImpl(versionOut, currentVersion, StandardCharsets.UTF_8);
            } catch (Throwable e) {
                writeError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(versionOut, writeError);
            }
        }

        // nativeLibDir and assetsDir are absolute paths; model joins manufacturer and model with a
        // space before StringsKt.trim.
        JSObject ret = (new JSObject()).put("nativeLibDir", ctx.getApplicationInfo().nativeLibraryDir);
        ret = ret.put("assetsDir", dir.getAbsolutePath());
        ret = ret.put("model", StringsKt.trim((new StringBuilder()).append(Build.MANUFACTURER).append(' ').append(Build.MODEL).toString()).toString());
        ret = ret.put("osVersion", Build.VERSION.RELEASE);
        ret = ret.put("packageName", ctx.getPackageName());
        invoke.resolve(ret);
    }

    @ActivityCallback
    public final void onVpnPermission(Invoke invoke, ActivityResult result) {
        // Any result but RESULT_OK, including a dismissed dialog, reports granted false.
        JSObject ret = (new JSObject()).put("granted", result.getResultCode() == Activity.RESULT_OK);
        invoke.resolve(ret);
    }

    @Command
    public final void prepare(Invoke invoke) {
        // VpnService.prepare returns null when this app already holds VPN consent, so no dialog is
        // needed; otherwise its intent opens the system consent dialog.
        Intent intent = VpnService.prepare(this.activity);
        if (intent == null) {
            JSObject ret = (new JSObject()).put("granted", true);
            invoke.resolve(ret);
        } else {
            // The string must match the @ActivityCallback method name onVpnPermission, which
            // receives the result.
            this.startActivityForResult(invoke, intent, "onVpnPermission");
        }
    }

    @Command
    public final void requestNotifications(Invoke invoke) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions just
        // complete the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
            this.activity.requestPermissions(permissions, 7);
        }

        // invoke.resolve runs right away, so the frontend does not learn the user's answer to the
        // request made with request code 7.
        invoke.resolve();
    }

    @Command
    public final void status(Invoke invoke) {
        JSObject ret = new JSObject();
        GalreNiaVpnService svc = GalreNiaVpnService.Companion.getInstance();
        // A null instance reports false; running otherwise mirrors whether tun is open.
        boolean running = svc != null && svc.getRunning();
        ret.put("running", running);
        // The flag is static, so it stays readable after onRevoke's shutdown has led to the
        // instance being cleared.
        ret.put("revoked", GalreNiaVpnService.Companion.getRevoked());
        invoke.resolve(ret);
    }

    @Command
    public final void stop(Invoke invoke) {
        GalreNiaVpnService svc = GalreNiaVpnService.Companion.getInstance();
        // With no live service there is nothing to close and the call still completes; otherwise
        // shutdown closes tun and stops the service.
        if (svc != null) {
            svc.shutdown();
        }

        invoke.resolve();
    }

}
