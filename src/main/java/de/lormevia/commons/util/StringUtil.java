/*
 * Splits text into lines with BufferedReader, so \n, \r and \r\n each end a line and a trailing
 * terminator adds no empty line.
 */
package de.lormevia.commons.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    public static List<String> toLines(String s) {
        List<String> lines = new ArrayList<>();
        BufferedReader sc = new BufferedReader(new StringReader(s));

        try {
            String line;
            while ((line = sc.readLine()) != null) {
                lines.add(line);
            }

            return lines;
        } catch (Exception e) {
            // Lines read before a read error are still returned.
            return lines;
        }
    }

}
