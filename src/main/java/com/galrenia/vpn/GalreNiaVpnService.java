/*
 * Runs the foreground VPN service that builds the tun interface and hands its raw file descriptor
 * back as an int. VpnPlugin reaches it through Companion: obtain starts the service and waits on
 * the ready latch, which onCreate releases after publishing the static instance. establish and
 * shutdown share the object's monitor, so the tun descriptor is swapped and closed under one lock.
 * The tun field owns that descriptor until shutdown or onDestroy closes it. The static revoked
 * flag outlives the instance: onRevoke sets it, establish clears it, and status reads it.
 */
package com.galrenia.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VPN-сервис GalreNia: поднимает tun-интерфейс через VpnService.Builder
 * и отдаёт его fd плагину.
 */
public final class GalreNiaVpnService extends VpnService {

    private static final String CHANNEL = "vpn";
    private static final int NOTIFICATION_ID = 1;
    /** Синглтон для VpnPlugin. */
    private static volatile GalreNiaVpnService instance;
    /**
     * Replaced by obtain before each service start and counted down by onCreate; volatile so
     * onCreate on the main thread counts down the latch obtain just installed.
     */
    private static volatile CountDownLatch ready = new CountDownLatch(1);
    /**
     * Set only by onRevoke and cleared by each establish, so status can report that the system
     * took the VPN away.
     */
    private static volatile boolean revoked;
    public static final Companion Companion = new Companion();

    /**
     * Non-null from a successful establish until shutdown or onDestroy closes it, which is what
     * getRunning reports.
     */
    private ParcelFileDescriptor tun;

    /**
     * Called from onStartCommand because a service started with startForegroundService has to
     * enter the foreground soon or the system stops it; creating an existing channel id again is
     * harmless.
     */
    private final void goForeground() {
        NotificationManager nm = this.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(channel);

        Intent launch = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; tapping the
        // notification opens the app's launcher activity.
        PendingIntent content = PendingIntent.getActivity(
                this,
                0,
                launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        int icon = android.R.drawable.ic_lock_lock;
        Notification n = (new Notification.Builder(this, CHANNEL)).setContentTitle("GalreNia").setContentText("VPN включён").setSmallIcon(icon).setContentIntent(content).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            this.startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            this.startForeground(NOTIFICATION_ID, n);
        }
    }

    /**
     * Replaces any existing tunnel and returns the new interface's fd, or -1 when
     * Builder.establish yields null, as it does when VPN consent is missing or revoked. A failing
     * close of the old descriptor throws IOException before anything new is built.
     */
    public final int establish(int mtu, List<String> dns, List<String> excluded) throws PackageManager.NameNotFoundException, IOException {
        // synchronized — вместе с shutdown(): tun не закроется параллельно,
        // пока здесь создаётся новый интерфейс.
        synchronized (this) {
            ParcelFileDescriptor current = this.tun;
            if (current != null) {
                current.close();
            }

            // Cleared before building so a failed establish leaves getRunning false; revoked
            // resets because a new session is starting.
            this.tun = null;
            revoked = false;
            Builder builder = new Builder().setSession("GalreNia").setMtu(mtu).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0);

            // An invalid address makes addDnsServer throw IllegalArgumentException, which escapes
            // establish.
            for (String addr : dns) {
                builder.addDnsServer(addr);
            }

            // Disallowing the own package keeps this app's traffic outside the tunnel.
            builder.addDisallowedApplication(this.getPackageName());

            for (String pkg : excluded) {
                if (!Objects.equals(pkg, this.getPackageName())) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        // пакет не установлен — пропускаем
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }

            ParcelFileDescriptor d = builder.establish();
            if (d == null) {
                return -1;
            } else {
                // The service keeps the ParcelFileDescriptor; callers get only the int, valid
                // until shutdown or onDestroy closes tun.
                this.tun = d;
                return d.getFd();
            }
        }
    }

    public final boolean getRunning() {
        if (this.tun != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing instance before releasing the latch lets obtain read it as soon as await
        // returns.
        instance = this;
        ready.countDown();
    }

    @Override
    public void onDestroy() {
        // Closes a tunnel still open when the system destroys the service; an IOException from
        // close is rethrown unchecked.
        ParcelFileDescriptor current = this.tun;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        this.tun = null;
        // Clearing instance makes the next obtain start a new service instead of returning this
        // destroyed one.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Set before shutdown so status still reports revoked after tun and instance are gone.
        revoked = true;
        this.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.goForeground();
        // If the process is killed the system does not restart the service, so a tunnel is only
        // rebuilt through establish.
        return START_NOT_STICKY;
    }

    public final synchronized void shutdown() {
        // Вызывается из плагина (/stop) и из onRevoke; один монитор,
        // один порядок: close → stopForeground → stopSelf.
        ParcelFileDescriptor current = this.tun;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        this.tun = null;
        // STOP_FOREGROUND_REMOVE drops the notification; stopSelf then leads to onDestroy, which
        // finds tun already null.
        this.stopForeground(STOP_FOREGROUND_REMOVE);
        this.stopSelf();
    }

    // Пробрасывает проверяемое исключение без объявления в throws.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site; the return type only lets callers
        // write throw sneakyThrow(e), and the method never returns.
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {}

        public final GalreNiaVpnService getInstance() {
            return instance;
        }

        public final boolean getRevoked() {
            return revoked;
        }

        public final void setInstance(GalreNiaVpnService service) {
            instance = service;
        }

        public final void setRevoked(boolean value) {
            revoked = value;
        }

        /**
         * Returns the live service, or starts it and waits up to five seconds. Example: no
         * instance yet, so a new latch is installed, startForegroundService is sent and await
         * blocks; if onCreate arrives within 5 s the instance is returned, otherwise await times
         * out and getInstance may still be null, which callers must handle.
         */
        public final GalreNiaVpnService obtain(Context context) {
            GalreNiaVpnService existing = this.getInstance();
            if (existing != null) {
                return existing;
            } else {
                // A fresh latch per start, because the previous one may already be at zero from an
                // earlier onCreate.
                ready = new CountDownLatch(1);
                Intent intent = new Intent(context, GalreNiaVpnService.class);
                context.startForegroundService(intent);
                try {
                    // The boolean timeout result is ignored and getInstance decides the outcome.
                    // Calling this on the main thread blocks onCreate, which runs there, until the
                    // timeout.
                    ready.await(5L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                return this.getInstance();
            }
        }
    }
}
