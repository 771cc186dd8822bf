/*
 * Parses a byte array of tag-length-value entries into a map from each tag byte to its value
 * bytes, and lets callers look values up by tag. fromTlv runs the nested parser and wraps the map
 * it returns. Parsing stops at the first entry whose length check fails, keeping the entries read
 * so far.
 */
package com.mividex.qrspk;

import appcore.HexUtil;
import logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class TlvMap {
    static class TlvParser {
        private final byte[] tlvData;

        public TlvParser(byte[] tlvData) {
            this.tlvData = tlvData;
        }

        // Each entry is one tag byte, one length byte, then the value bytes.
        Map<Byte, byte[]> parse() {
            Map<Byte, byte[]> tlvMap = new HashMap<>();
            int i = 0;
            while (i < this.tlvData.length) {
                // For {01,02,AA,BB}, 1+2 is less than 4, so tag 01 maps to {AA,BB} and i moves to
                // 4. For {01,03,AA,BB}, 1+3 is not less than 4, so parsing stops.
                if (i + 1 < this.tlvData.length && (i + 1) + this.tlvData[i + 1] < this.tlvData.length) {
                    int len = this.tlvData[i + 1];
                    // A repeated tag replaces the value stored for it earlier.
                    tlvMap.put(this.tlvData[i], Arrays.copyOfRange(this.tlvData, i + 2, len + 2 + i));
                    i += this.tlvData[i + 1] + 2;
                } else {
                    Logger.verbose("", "Invalid tlv data:" + HexUtil.toHexString(this.tlvData));
                    return tlvMap;
                }
            }
            return tlvMap;
        }
    }

    public static TlvMap fromTlv(byte[] tlvData) {
        return new TlvMap(new TlvParser(tlvData).parse());
    }

    private final Map<Byte, byte[]> entries;

    /**
     * Returns null for a tag that was not parsed.
     */
    public byte[] get(byte tag) {
        return this.entries.get(tag);
    }

    public TlvMap(Map<Byte, byte[]> entries) {
        this.entries = entries;
    }
}
