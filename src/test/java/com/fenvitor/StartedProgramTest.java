/*
 * Base class for tests that run against the started program. When the class is first initialized,
 * a static block wipes the test-run folder, recreates the app-data folder and starts the stub
 * servers over STUB_DATA. The first test method to run then hands the injected context to
 * Application.start. Subclasses use RUN and STUB_DATA for files, the context to fetch beans, and
 * MockMvc to send requests.
 */
package com.fenvitor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

import stubs.StubServers;

/**
 * Starts the stand-ins and the program once, the way Application.main does, for the tests that
 * drive a job through it. The appdata folder comes from surefire's environment (pom.xml).
 */
@SpringBootTest(properties = {"app.data.dir=target/test-run/appdata/XneoYs", "xneo.user-id=test-user"})
@AutoConfigureMockMvc
public abstract class StartedProgramTest {

    protected static final Path RUN = Paths.get("target/test-run").toAbsolutePath();
    protected static final Path STUB_DATA = RUN.resolve("stub-data");
    // This flag is static and shared by every subclass, so the program starts once per JVM. It is
    // not synchronized, so it assumes test methods begin one at a time.
    private static boolean started;

    static {
        try {
            // Removes downloads and stub data left by earlier runs, so each run starts from empty
            // folders.
            FileUtils.deleteDirectory(RUN.toFile());
            new File(RUN.toFile(), "appdata/XneoYs").mkdirs();
            StubServers.start(STUB_DATA);
        } catch (IOException e) {
            // Rethrowing makes class initialization fail, which stops every test that extends this
            // class.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected ConfigurableApplicationContext context;

    @Autowired
    protected MockMvc mvc;

    @BeforeEach
    void startProgram() {
        if (!started) {
            started = true;
            Application.start(context);
        }
    }
}
