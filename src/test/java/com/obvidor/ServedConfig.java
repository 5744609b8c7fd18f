/*
 * Test rule: runs the config server stand-in on a temporary file, which is missing (404) until a
 * test serves a body.
 */
package com.obvidor;

import com.obvidor.stubs.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;

public class ServedConfig extends ExternalResource {

    private Path file;
    private ConfigServer server;

    @Override
    protected void before() throws Throwable {
        file = Files.createTempFile("cores", ".json");
        Files.delete(file);
        server = new ConfigServer(file);
    }

    @Override
    protected void after() {
        server.close();
        file.toFile().delete();
    }

    public void serve(String body) throws Exception {
        Files.writeString(file, body);
    }
}
