package de.solnotor.bpc.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for gzip compression, gzip detection and reading a stream or reader fully into
 * memory. The private constructor blocks instantiation.
 */
public class StreamUtil {

    private static final Logger LOG = Logger.getLogger(StreamUtil.class.getName());

    private StreamUtil() {
    }

    /**
     * This method compresses the given byte array using Gzip.
     *
     * @param dataToCompress byte array to be compressed
     *
     * @return The compressed byte array.
     *
     * @throws IOException If something goes wrong.
     */
    public static byte[] gzip(byte[] dataToCompress) throws IOException {
        // closing a ByteArrayOutputStream has no effect
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(dataToCompress.length);
        try {
            // closing a GZIPOutputStream finish writing the compressed data
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            try {
                gzipOutputStream.write(dataToCompress);
            } finally {
                // The gzip stream must be closed before toByteArray() below, because closing
                // writes the gzip trailer. Reading the buffer earlier would return incomplete
                // data.
                gzipOutputStream.close();
            }
        } finally {
            byteArrayOutputStream.close();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * This method compresses the given string using Gzip.
     *
     * @param stringToCompress The string to be compressed
     *
     * @return The compressed byte array.
     *
     * @throws IOException If something goes wrong.
     */
    public static byte[] gzip(String stringToCompress) throws IOException {
        // UTF-8 is fixed, so the result does not depend on the platform default charset.
        return gzip(stringToCompress.getBytes("UTF-8"));
    }

    /**
     * This method reads the given input stream and checks if it is GZIP
     * compressed. An input stream that supports mark is reset to its original
     * state before the method returns; one without mark support is read through
     * a buffer, so bytes are consumed from it and the caller must not read it
     * afterwards.
     *
     * @param is InputStream with arbitrary data. Will not be closed by the
     * method.
     *
     * @return True if the given input stream is GZIP compressed, otherwise
     * false.
     */
    public static boolean isGZipped(final InputStream is) {
        if (is == null) {
            return false;
        }

        final InputStream bf;
        // mark/reset is needed to look ahead, so a stream without mark support is wrapped first.
        if (!is.markSupported()) {
            bf = new BufferedInputStream(is);
        } else {
            bf = is;
        }
        // A read limit of 2 covers exactly the two header bytes read below.
        bf.mark(2);
        int magic = 0;
        try {
            // The gzip magic is stored low byte first: bytes 0x1f, 0x8b give 0x8b1f. At end of
            // stream read() returns -1, which masks to 0xff/0xff00 and never matches, so an empty
            // stream yields false.
            magic = bf.read() & 0xff | ((bf.read() << 8) & 0xff00);
            bf.reset();
            return magic == GZIPInputStream.GZIP_MAGIC;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, null, e);
            // if anything goes wrong then we cannot work with the data anyway...
            return false;
        }
    }

    /**
     * This method unzips the given inputstream which has to be gzipped.
     *
     * @param zippedInputStream The gzipped input stream
     *
     * @return The unzipped data as byte array.
     *
     * @throws IOException If something goes wrong.
     */
    public static byte[] unzip(InputStream zippedInputStream) throws IOException {
        // The GZIPInputStream constructor already reads the header, so input that is not gzip
        // throws here, outside the try below.
        GZIPInputStream in = new GZIPInputStream(zippedInputStream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int read = 0;
        byte[] data = new byte[1024];
        try {
            // Data is read in chunks of up to 1024 bytes. Only `read` bytes are copied because the
            // last chunk may be partial.
            while ((read = in.read(data, 0, 1024)) != -1) {
                out.write(data, 0, read);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, null, e);
            throw e;
        } finally {
            in.close();
            out.close();
        }
        
        return out.toByteArray();
    }
    
    /**
     * Reads the reader to its end and closes it through the BufferedReader. An empty reader gives
     * "".
     */
    public static String characterStreamAsString(Reader characterStreamReader) throws IOException {
    	StringBuilder sb = new StringBuilder();
    	BufferedReader bufferedReader = new BufferedReader(characterStreamReader);
    	
        int b;
    	try {
    	    while( (b = bufferedReader.read()) != -1) {
                sb.append((char)b);
    	    }
    	} finally {
    	    bufferedReader.close();
    	}
    	
    	return sb.toString();
    }
    
}
