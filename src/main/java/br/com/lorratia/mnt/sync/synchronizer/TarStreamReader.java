/*
 * Reads files out of a tar stream one chunk at a time, so a large entry can be handed on in parts
 * of at most maxPartSize bytes. Each readPartialData call either parses a new 512-byte header for
 * the name and octal size, or continues the current entry. It returns a TarFile that says whether
 * the entry is finished. A running byte position, kept by the private read and skip helpers, lets
 * the reader find block boundaries on a stream it cannot seek.
 */
package br.com.lorratia.mnt.sync.synchronizer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TarStreamReader {

    /**
     * Byte offset of the 12-byte octal size field inside a tar header; the name field fills the
     * first 100 bytes.
     */
    private static final int FILE_SIZE_OFFSET = 124;
    private static final int BLOCK_SIZE = 512;
    private int maxPartSize;
    private String currentFileName;
    private int currentRemainingData;
    /**
     * True while an entry's data has been only partly returned; the next call then continues it
     * instead of reading a header.
     */
    private boolean readingPartialData;

    private final InputStream inputStream;
    /**
     * Bytes consumed from the stream so far; every read and skip adds to it, and block alignment
     * is computed from it.
     */
    private int position;

    public TarStreamReader(InputStream inputStream, int maxPartSize) {
        this.maxPartSize = maxPartSize;
        this.inputStream = inputStream;
        this.readingPartialData = false;
        this.position = 0;
    }

    public TarFile readPartialData() throws IOException {
        if (!readingPartialData) {
            readingPartialData = true;
            // After an entry's data the stream may sit inside a padded block, so it skips to that
            // block's end. It does not skip when already aligned, because skipToNextBlock would
            // then skip a whole block.
            if (position % BLOCK_SIZE != 0) {
                skipToNextBlock();
            }
            currentFileName = getFileName();
            currentRemainingData = getFileSize();
            // The header used 136 bytes (100 name, 24 skipped, 12 size), so this skips the
            // remaining 376 to reach the data at the next block.
            skipToNextBlock();
        }
        // Example: a 1000-byte entry with maxPartSize 400 comes back as parts of 400, 400 and 200,
        // and only the last is marked done; a 0-byte entry returns one empty part marked done.
        int dataLength = Math.min(currentRemainingData, maxPartSize);
        byte[] data = new byte[dataLength];
        read(data);
        currentRemainingData -= dataLength;
        if (currentRemainingData == 0) {
            readingPartialData = false;
        }

        return new TarFile.Builder()
                .name(currentFileName)
                .data(data)
                .size(dataLength)
                .done(currentRemainingData == 0)
                .build();
    }

    private String getFileName() throws IOException {
        byte[] buffer = new byte[100];
        read(buffer);
        // trim also strips the NUL bytes padding an unused name field, since it removes every char
        // up to a space at both ends.
        return new String(buffer).trim();
    }

    private int getFileSize() throws IOException {
        byte[] buffer = new byte[12];
        // Moves from the end of the name field at offset 100 to the size field at 124.
        skip(FILE_SIZE_OFFSET - 100);
        read(buffer);
        String size = new String(buffer);
        // A size field with no digits, as in a zero-filled block, ends reading with EOFException
        // instead of a parse error.
        if (size.replaceAll("[^\\d.]", "").isEmpty()) {
            throw new EOFException();
        }
        size = size.replaceAll("[^\\d.]", "");
        // The size is octal: field text 00000001750 gives 1000 bytes.
        return Integer.parseInt(size, 8);
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until readNum bytes are
     * in; reaching end of stream first throws EOFException.
     */
    private void read(byte[] buffer, int readNum) throws IOException {
        int totalReadNum = 0;
        do {
            int read = inputStream.read(buffer, totalReadNum, readNum - totalReadNum);
            if (read == -1) {
                throw new EOFException();
            }
            totalReadNum += read;
        } while (totalReadNum < readNum);
        position += readNum;
    }

    private void skip(int skipNum) throws IOException {
        int totalSkipNum = 0;
        do {
            long skip = inputStream.skip(skipNum - totalSkipNum);
            // skip can return 0 without being at end of stream, so reading one byte either
            // advances by one or proves the end.
            if (skip == 0 && skipNum > 0) {
                if (inputStream.read() == -1) {
                    throw new EOFException();
                }
                skip = 1;
            }
            totalSkipNum += (int) skip;
        } while (totalSkipNum < skipNum);
        position += skipNum;
    }

    private void read(byte[] buffer) throws IOException {
        read(buffer, buffer.length);
    }

    private void skipToNextBlock() throws IOException {
        // Example: at position 700 this skips 1024 - 700 = 324 bytes; at an aligned 512 it skips a
        // full 512.
        int skipCount = position / BLOCK_SIZE * BLOCK_SIZE + BLOCK_SIZE - position;
        skip(skipCount);
    }

    public void close() {
        try {
            // Any error while closing is ignored.
            inputStream.close();
        } catch (IOException e) {
        }
    }
}
