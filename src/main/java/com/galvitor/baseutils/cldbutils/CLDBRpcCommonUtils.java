/*
 * Resolves a host name to its first IPv4 address and hands it out either as a copied byte array or
 * as a protobuf IPAddress that holds the four bytes as one int; construction fails when the name
 * has no IPv4 address at all.
 */
package com.galvitor.baseutils.cldbutils;

import com.galvitor.fs.proto.Common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class CLDBRpcCommonUtils {

    /**
     * An IPv4 address resolved from a host name.
     */
    public static class IpAddr {
        private final String hostName;
        private final byte[] addr;

        public IpAddr(String host) throws UnknownHostException {
            InetAddress resolved = null;
            // Takes the first IPv4 entry in resolver order and skips IPv6 entries, so a host with
            // only IPv6 addresses ends in the exception below.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) {
                    resolved = a;
                    break;
                }
            }
            if (resolved == null) {
                throw new UnknownHostException("No IPv4 address for " + host);
            }
            this.hostName = host;
            this.addr = resolved.getAddress();
        }

        public String getHostName() {
            return hostName;
        }

        public byte[] toByteArray() {
            // Hands out a copy, so a caller that changes the array cannot alter this address.
            return addr.clone();
        }

        /**
         * The address as one big-endian int, e.g. 127.0.0.1 gives 127 << 24 | 1.
         */
        public Common.IPAddress toIPAddress() {
            return Common.IPAddress.newBuilder().setHost(ByteBuffer.wrap(addr).getInt()).build();
        }
    }
}
