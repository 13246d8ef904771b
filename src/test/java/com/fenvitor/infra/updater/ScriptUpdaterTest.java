/*
 * Checks that ScriptUpdater.run installs a released script from the stub release folder even when
 * a truncated copy of the same release already sits in the update folder. The test reads the
 * installed file back and compares it with the full released text.
 */
package com.fenvitor.infra.updater;

import com.fenvitor.StartedProgramTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptUpdaterTest extends StartedProgramTest {

    @Test
    void releasedScriptIsInstalledEvenOverACutOffDownload() throws Exception {
        Path released = STUB_DATA.resolve("release/4/windows/11/1.0/scripts/maya/a.py");
        Files.createDirectories(released.getParent());
        Files.writeString(released, "print('1.0')\n");
        // an earlier run was cut off while downloading this release
        Path stale = RUN.resolve("appdata/Local/xneo-transporter/update/11/1.0/scripts/maya/a.py");
        Files.createDirectories(stale.getParent());
        // The stale text stops mid-string, so it differs from the released file. If the run kept
        // this file, the assertion below would fail.
        Files.writeString(stale, "print('1");

        context.getBean(ScriptUpdater.class).run();

        assertEquals("print('1.0')\n", Files.readString(RUN.resolve("appdata/Local/xneo-transporter/scripts/maya/a.py")));
    }
}
