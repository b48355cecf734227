/*
 * Stand-in for the device's VPN framework, which Robolectric lacks: a shadow of
 * VpnService.Builder with only the members GalreNiaVpnService.establish calls. Addresses, routes
 * and DNS servers must be numeric IPv4 or IPv6 addresses (Guava parses them), a disallowed
 * application must be installed, and establish yields no interface while VpnService.prepare asks
 * for consent; else one end of a pipe stands in for the tun device.
 */
package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.google.common.net.InetAddresses;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddresses.forString(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddresses.forString(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddresses.forString(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
