package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Plain stand-in for the VPN device under Robolectric: VpnService.Builder takes the String forms
 * of addresses, routes and DNS servers, checks allowed and disallowed apps against the packages
 * that Robolectric's package manager knows, and establish() hands out a temporary file that
 * stands for the TUN. The last established builder is kept for whoever watches the device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnDeviceBuilder {
    public static volatile ShadowVpnDeviceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;
    public final Set<String> allowedApps = new LinkedHashSet<>();
    public final Set<String> disallowedApps = new LinkedHashSet<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return numeric(address, prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return numeric(address, prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return numeric(address, 0);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(allowedApps, disallowedApps, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(disallowedApps, allowedApps, packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().getCacheDir());
        tun.deleteOnExit();
        lastEstablished = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private VpnService.Builder numeric(String address, int prefixLength) {
        boolean v4 = address.matches("[0-9.]+");
        if (!v4 && !address.contains(":") || prefixLength < 0 || prefixLength > (v4 ? 32 : 128)) {
            throw new IllegalArgumentException("Bad address " + address + "/" + prefixLength);
        }
        try {
            InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
        return realBuilder;
    }

    /** An installed package joins one list; as on a device, the two lists can't be mixed. */
    private VpnService.Builder addApplication(Set<String> list, Set<String> other, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!other.isEmpty()) throw new UnsupportedOperationException("allowed and disallowed applications can't be mixed");
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        list.add(packageName);
        return realBuilder;
    }
}
