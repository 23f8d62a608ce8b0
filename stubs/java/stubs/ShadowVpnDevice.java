package stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plain stand-in for the VPN device under Robolectric: protect(int) keeps a socket out of the
 * tunnel, which here always succeeds. Consent stays Robolectric's (ShadowVpnService.setPrepareResult).
 */
@Implements(VpnService.class)
public class ShadowVpnDevice extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
