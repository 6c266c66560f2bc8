package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Stream helpers and the one-byte code page (Latin-1) of encoded text. */
public final class ResourceUtil {
    /** Folder of the packed data files on the classpath. */
    public static String resourcePrefix = "data/";

    /** Skips n bytes, reading where skip stops short; gives the count skipped. */
    public static long skipBytes(InputStream in, long n) throws IOException {
        long done = 0L;

        while(done < n) {
            long step = in.skip(n - done);
            if(step <= 0L) {
                if(in.read() < 0) {
                    break;
                }

                step = 1L;
            }

            done += step;
        }

        return done;
    }

    /** Reads until len bytes are in or the stream ends; -1 when nothing could be read. */
    public static int readBytes(InputStream in, byte[] buffer, int off, int len) throws IOException {
        int done = 0;

        while(done < len) {
            int count = in.read(buffer, off + done, len - done);
            if(count < 0) {
                return done == 0 ? -1 : done;
            }

            done += count;
        }

        return done;
    }

    /** Decodes the whole entry (PNG) into an image. */
    public static GameImage loadImage(PackedResourceStream in) {
        byte[] data = new byte[in.getLength()];

        try {
            readBytes(in, data, 0, data.length);
        } catch (IOException e) {
            return null;
        }

        return new GameImage(Image.createImage(data, 0, data.length));
    }

    public static short decodeChar(short code) {
        return (short)(code & 255);
    }

    public static short encodeChar(short code) {
        return code > 255 ? (short)'?' : code;
    }
}
