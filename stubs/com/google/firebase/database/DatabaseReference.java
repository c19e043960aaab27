// Stand-in for the Realtime Database's DatabaseReference: a path whose push() makes a child with
// a new unique key. Keys are 20 characters from an alphabet in ASCII order: 8 encode the time in
// milliseconds and 12 are random, counted up by one when two keys share a millisecond, so later
// keys always sort after earlier ones.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.Random;

public class DatabaseReference {
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastTime;
    private static final int[] lastRandom = new int[12];

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference push() {
        return new DatabaseReference(path + "/" + newKey());
    }

    public String getKey() {
        String trimmed = path.replaceAll("/+$", "");
        return trimmed.isEmpty() ? null : trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private static synchronized String newKey() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i > 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            lastRandom[i]++;
        }
        char[] key = new char[20];
        long time = lastTime;
        for (int i = 7; i >= 0; i--) {
            key[i] = KEY_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = KEY_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
