/*
 * Holds two ByteArray values together as a pair of final references named first and second.
 */
package reedsolomon;

import com.itextpdf.text.pdf.qrcode.ByteArray;

public final class ByteArrayPair {
    public final ByteArray first;
    public final ByteArray second;

    public ByteArrayPair(ByteArray value1, ByteArray value2) {
        this.first = value1;
        this.second = value2;
    }
}
