/*
 * Scans a WAV file's RIFF chunks to find the 16-bit PCM audio without reading it. Once both "fmt "
 * and "data" have been seen, it returns the sample rate, channel count, and the data chunk's byte
 * offset and length. It returns null for a non-RIFF/WAVE file, an all-ones RIFF size, or a format
 * other than 16-bit integer PCM. It throws IOException for truncated or inconsistent headers, or
 * when either chunk is missing.
 */
package com.e3d.e3dplayer.im;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class PcmWaveFile {
    final File file;
    final int rate;
    final int channels;
    final long offset;
    final long bytes;

    private PcmWaveFile(File file, int rate, int channels, long offset, long bytes) {
        this.file = file;
        this.rate = rate;
        this.channels = channels;
        this.offset = offset;
        this.bytes = bytes;
    }

    /**
     * readInt is big-endian, so four-character tags compare against big-endian constants, while
     * little-endian numeric fields go through unsignedInt.
     */
    static PcmWaveFile inspect(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // "RIFF"
            if (input.length() < 12 || input.readInt() != 0x52494646) return null;
            long riffSize = unsignedInt(input);
            // "WAVE"
            if (input.readInt() != 0x57415645) return null;
            if (riffSize == 0xFFFFFFFFL) return null;
            // The RIFF size excludes the 8-byte "RIFF" tag and size field, so it is added back to
            // get the absolute end.
            long chunkEnd = riffSize + 8;
            if (chunkEnd > input.length()) throw new IOException("Truncated WAV");
            long offset = -1;
            long bytes = 0;
            int rate = 0;
            int channels = 0;
            // A chunk header needs 8 bytes; a shorter tail ends the scan.
            while (input.getFilePointer() + 8 <= chunkEnd) {
                int id = input.readInt();
                long size = unsignedInt(input);
                long body = input.getFilePointer();
                long next = body + size;
                if (next > chunkEnd) throw new IOException("Truncated WAV chunk");
                // "fmt "
                if (id == 0x666d7420) {
                    if (size < 16) throw new IOException("Invalid WAV format");
                    // Every 16-bit header field is little-endian, so each short is byte-swapped
                    // before it is widened unsigned.
                    int format = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    channels = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    rate = (int) unsignedInt(input);
                    long byteRate = unsignedInt(input);
                    int blockAlign = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    int bits = Short.toUnsignedInt(Short.reverseBytes(input.readShort()));
                    // Format code 1 is integer PCM; other encodings return null instead of
                    // throwing.
                    if (format != 1 || bits != 16) return null;
                    // The header must be self-consistent: 44100 Hz stereo needs a blockAlign of 4
                    // and a byteRate of 176400.
                    if (channels < 1 || channels > 2
                            || rate < 8_000 || rate > 192_000
                            || blockAlign != channels * 2
                            || byteRate != (long) rate * blockAlign)
                        throw new IOException("Invalid PCM WAV format");
                // "data"
                } else if (id == 0x64617461) {
                    bytes = size;
                    offset = body;
                }
                // This check runs after every chunk, so "data" may come before or after "fmt ",
                // and chunks after the second one are never read.
                if (rate > 0 && offset >= 0) {
                    // An empty data chunk, or one that ends inside a block, is treated as corrupt.
                    if (bytes == 0 || bytes % (channels * 2) != 0)
                        throw new IOException("Incomplete PCM WAV sample");
                    return new PcmWaveFile(file, rate, channels, offset, bytes);
                }
                // chunks are padded to an even length
                input.seek(next + (size & 1));
            }
            throw new IOException("Missing WAV format or audio");
        }
    }

    private static long unsignedInt(RandomAccessFile input) throws IOException {
        // The little-endian value is widened unsigned, so sizes above 2^31 stay positive.
        return Integer.toUnsignedLong(Integer.reverseBytes(input.readInt()));
    }
}
