package com.welrira.axiom;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Test helper: a new Derby database under target/, made the program's way. A definition file names it,
 * Params.OpenDefinitionFile reads it, a Derby network server is started in this JVM as Application
 * starts it, and DatabaseManager.OpenDBConnections(true) creates the database from database.xml.
 * The database is made once per JVM; later calls of open() reuse it.
 */
public class TestDatabase {

    private static boolean open = false;

    public static synchronized void open() throws Exception {
        if (open) {
            return;
        }
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();

        File target = new File("target").getAbsoluteFile();
        target.mkdirs();
        File directory = Files.createTempDirectory(target.toPath(), "testdb").toFile();
        System.setProperty("derby.stream.error.file", new File(directory, "derby.log").getPath());
        File definition = new File(directory, "test.def");
        try (FileWriter writer = new FileWriter(definition)) {
            writer.write("Database=DERBY\nDBServer=localhost\nDBPort=" + port
                    + "\nDBName=" + new File(directory, "axiom").getPath() + "\nEnvironment=TEST\n");
        }
        Params.definitionFile = definition.getPath();
        Params.OpenDefinitionFile();

        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName(Params.db_server), port);
        server.start(null);
        // start returns before the server answers.
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        DatabaseManager.OpenDBConnections(true);
        open = true;
    }
}
