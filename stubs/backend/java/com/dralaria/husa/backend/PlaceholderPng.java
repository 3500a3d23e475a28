/*
 * Part of the backend stand-in (see HusaBackend): the pictures that the seed names
 * (/img/<name>.png) are plain placeholders, one solid colour per name, written as a PNG here
 * (java.util.zip only).
 */
package com.dralaria.husa.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PlaceholderPng {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 100;

    private PlaceholderPng() {
    }

    static byte[] solid(String name) {
        // A light colour from the name's hash, so each name keeps its own colour.
        int h = name.hashCode();
        int r = 96 + ((h >>> 16) & 0x7f);
        int g = 96 + ((h >>> 8) & 0x7f);
        int b = 96 + (h & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + WIDTH * 3];
                for (int x = 0; x < WIDTH; x++) {
                    row[1 + x * 3] = (byte) r;
                    row[2 + x * 3] = (byte) g;
                    row[3 + x * 3] = (byte) b;
                }
                for (int y = 0; y < HEIGHT; y++) {
                    z.write(row); // filter byte 0, then RGB
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(WIDTH);
            hd.writeInt(HEIGHT);
            hd.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
