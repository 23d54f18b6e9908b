package com.welrira.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class StripControlTest {

    @Test
    public void controlCharactersGoAndLinesStay() throws Exception {
        File in = File.createTempFile("strip", ".txt");
        File out = File.createTempFile("strip", ".txt");
        in.deleteOnExit();
        out.deleteOnExit();
        Files.write(in.toPath(), "A|B\u0000\u0007|C\r\n\tD\u001b\u007f\n".getBytes(StandardCharsets.UTF_8));

        StripControl.file(in.getPath(), out.getPath());

        assertEquals("A|B|C\r\n\tD\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
