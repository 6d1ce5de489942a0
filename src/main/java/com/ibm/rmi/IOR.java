/*
 * Holds a type id and a single host, port and object-key profile, and builds the "IOR:" hex form
 * on demand. equals and hashCode both rebuild that form, so two references are equal exactly when
 * their encoded bytes match. The orb argument of the constructor is not kept.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * An IOR with one IIOP 1.0 profile, stringified as a big-endian CDR encapsulation.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    private final String typeId;

    private final Profile profile;

    public IOR(com.ibm.rmi.corba.ORB orb, String typeId, String host, int port, ObjectKey key) {
        this.typeId = typeId;
        this.profile = new Profile(host, port, key);
    }

    public String getTypeId() {
        return typeId;
    }

    public Profile getProfile() {
        return profile;
    }

    /** True when the profile has no host: a callback object with no listener. */
    public boolean isHeadless() {
        return profile.host == null;
    }

    public String stringify() {
        // The profile body is its own encapsulation: byte order 0 for big-endian, then IIOP
        // version 1.0. A null host is written as the empty string.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        body.write(1);
        body.write(0);
        writeString(body, profile.host == null ? "" : profile.host);
        align(body, 2);
        body.write(profile.port >> 8);
        body.write(profile.port);
        writeOctets(body, profile.getObjectKeyObject().getBytes());

        ByteArrayOutputStream ior = new ByteArrayOutputStream();
        ior.write(0);
        writeString(ior, typeId);
        writeLong(ior, 1);
        writeLong(ior, 0); // TAG_INTERNET_IOP
        writeOctets(ior, body.toByteArray());
        return "IOR:" + HexFormat.of().formatHex(ior.toByteArray());
    }

    public boolean equals(Object o) {
        return o instanceof IOR && stringify().equals(((IOR) o).stringify());
    }

    public int hashCode() {
        return stringify().hashCode();
    }

    private static void align(ByteArrayOutputStream out, int n) {
        while (out.size() % n != 0)
            out.write(0);
    }

    private static void writeLong(ByteArrayOutputStream out, int v) {
        align(out, 4);
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void writeOctets(ByteArrayOutputStream out, byte[] b) {
        writeLong(out, b.length);
        out.write(b, 0, b.length);
    }

    /**
     * A string is written with a length that counts a trailing NUL, so "ab" becomes length 3
     * followed by 'a', 'b', 0.
     */
    private static void writeString(ByteArrayOutputStream out, String s) {
        writeOctets(out, (s + '\0').getBytes(StandardCharsets.ISO_8859_1));
    }
}
