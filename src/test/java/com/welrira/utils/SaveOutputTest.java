package com.welrira.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class SaveOutputTest {

    @Test
    public void consoleOutputIsCopiedToTheLogUntilStop() throws Exception {
        File log = File.createTempFile("axiomlog", ".txt");
        log.deleteOnExit();
        PrintStream console = System.out;

        SaveOutput.start(log.getPath());
        System.out.println("to out");
        System.err.println("to err");
        SaveOutput.stop();
        System.out.println("after stop");

        assertSame(console, System.out);
        String sep = System.lineSeparator();
        assertEquals("to out" + sep + "to err" + sep, new String(Files.readAllBytes(log.toPath())));
    }
}
