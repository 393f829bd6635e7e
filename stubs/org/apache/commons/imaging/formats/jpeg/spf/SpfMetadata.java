/*
 * Stand-in for org.apache.commons.imaging.formats.jpeg.spf.SpfMetadata, the sound-photo (SPF)
 * metadata of a commons-imaging variant that no served version has (there it came from
 * JpegImageMetadata.getSpf()). Only what the app calls: read(File) and isSpf. It reads the JPEG's
 * application segments with the served commons-imaging parser and counts the file as SPF when one
 * of them carries an identifier starting with "SPF".
 */
package org.apache.commons.imaging.formats.jpeg.spf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.segments.GenericSegment;
import org.apache.commons.imaging.formats.jpeg.segments.Segment;

public class SpfMetadata {

    private static final byte[] SPF_ID = "SPF".getBytes(StandardCharsets.US_ASCII);

    public final boolean isSpf;

    private SpfMetadata(boolean isSpf) {
        this.isSpf = isSpf;
    }

    /** Scans the APP0-APP15 segments of a JPEG file; throws ImageReadException if it is no JPEG. */
    public static SpfMetadata read(File file) throws ImageReadException, IOException {
        int[] appMarkers = new int[16];
        for (int i = 0; i < appMarkers.length; i++) {
            appMarkers[i] = 0xFFE0 + i;
        }
        List<Segment> segments = new JpegImageParser().readSegments(new ByteSourceFile(file), appMarkers, false);
        for (Segment segment : segments) {
            if (segment instanceof GenericSegment && startsWith(((GenericSegment) segment).getSegmentData(), SPF_ID)) {
                return new SpfMetadata(true);
            }
        }
        return new SpfMetadata(false);
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
