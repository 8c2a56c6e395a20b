// Stand-in for org.jivesoftware.smack.SmackAndroid (smack-android 4.0.x, not served by any registry).
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.SRVRecord;

import java.net.InetAddress;
import java.util.Collections;

/**
 * Prepares Smack on Android: runs Smack's start-up configuration (smack-config.xml, the
 * extensions' providers) and sets a DNS resolver that uses the platform's resolver. That resolver
 * cannot read SRV records, so it answers the XMPP domain itself on the standard port (the
 * fallback of RFC 6120), after checking that the name resolves.
 */
public final class SmackAndroid {

    private static SmackAndroid sInstance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
        DNSUtil.setDNSResolver(name -> {
            boolean server = name.startsWith("_xmpp-server._tcp.");
            String host = name.replaceFirst("^_xmpp-(client|server)\\._tcp\\.", "");
            InetAddress.getAllByName(host);
            return Collections.singletonList(new SRVRecord(host, server ? 5269 : 5222, 0, 0));
        });
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }

    public synchronized void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
