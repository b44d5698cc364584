// Stands in for the maker's com.quameria.utils.Digest: Argon2id password hashes (PHC string, by Bouncy Castle) and SHA-256.
package com.quameria.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

public final class Digest {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getEncoder().withoutPadding();

    private Digest() {
    }

    /** $argon2id$v=19$m=16384,t=2,p=1$salt$hash */
    public static String argon2id(String raw) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        int m = 16384, t = 2, p = 1;
        return "$argon2id$v=19$m=%d,t=%d,p=%d$%s$%s".formatted(m, t, p, B64.encodeToString(salt), B64.encodeToString(argon2(raw, salt, m, t, p, 32)));
    }

    public static boolean argon2idVerify(String encodedHash, String raw) {
        String[] parts = encodedHash == null ? new String[0] : encodedHash.split("\\$");
        if (parts.length != 6 || !"argon2id".equals(parts[1]) || raw == null) {
            return false;
        }
        String[] params = parts[3].split(",");
        byte[] salt = Base64.getDecoder().decode(parts[4]);
        byte[] hash = Base64.getDecoder().decode(parts[5]);
        byte[] check = argon2(raw, salt, Integer.parseInt(params[0].substring(2)), Integer.parseInt(params[1].substring(2)),
                Integer.parseInt(params[2].substring(2)), hash.length);
        return MessageDigest.isEqual(hash, check);
    }

    private static byte[] argon2(String raw, byte[] salt, int memory, int iterations, int parallelism, int length) {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt).withMemoryAsKB(memory).withIterations(iterations).withParallelism(parallelism).build());
        byte[] out = new byte[length];
        generator.generateBytes(raw.getBytes(StandardCharsets.UTF_8), out);
        return out;
    }

    /** hex SHA-256 of the UTF-8 text */
    public static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
