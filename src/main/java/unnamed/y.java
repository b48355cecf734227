/*
 * The API-level calls that GalreNiaVpnService makes behind its SDK checks: startForeground with
 * the system-exempted type (API 34) and an unmetered tunnel (API 29).
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public final class y {

    private y() {}

    public static void m(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }

    public static void j(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
