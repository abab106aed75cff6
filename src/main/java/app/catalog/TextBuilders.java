package app.catalog;

import java.util.ArrayList;

import org.apache.poi.util.HexDump;

import pairs.PairList.NamePair;

public final class TextBuilders {

    /**
     * Appends the value as hex from HexDump.shortToHex, then the separator, then the text, in that
     * order.
     */
    public static void appendHexShort(int value, StringBuffer buffer, char separator, String text) {
        buffer.append(HexDump.shortToHex(value));
        buffer.append(separator);
        buffer.append(text);
    }

    /**
     * The list is a raw type, so anything is accepted at compile time. It receives a NamePair
     * built from both strings.
     */
    public static void addPair(String first, String second, ArrayList list) {
        list.add(new NamePair(first, second));
    }

    public static void appendAll(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }
}
