package com.welrira.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file leaving out its unprintable control characters. Line ends (CR, LF) and tabs are
 * kept, so the lines of the file stay as they are.
 */
public class StripControl {

    public static void file(String inFile, String outFile) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(inFile));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
            try {
                int b;
                while ((b = in.read()) != -1) {
                    if ((b >= 32 && b != 127) || b == '\n' || b == '\r' || b == '\t') {
                        out.write(b);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
