/*
 * Runs GenerateHytaleJavadocInternal.main with user.home pointed at a temporary folder. That
 * folder holds a copy of the server jar at the install path the tool searches. The test then
 * checks the Markdown reference the tool writes under target. The copied jar gets one extra class
 * whose superclass is absent, and the run must still list JavaPlugin with its package,
 * CommandRegistry and BreakBlockEvent.
 */
package net.coreprotect.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.lang.classfile.ClassFile;
import java.lang.constant.ClassDesc;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateHytaleJavadocInternalTest {

    @Test
    void writesTheReferenceOfTheServerJarFoundInTheInstallFolder(@TempDir Path home) throws Exception {
        // Finds the jar that JavaPlugin was loaded from on the test class path; the copy made from
        // it is what the tool reads.
        Path serverJar = Path.of(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path installed = home.resolve("Library/Application Support/Hytale/install/release/package/game/latest/Server/HytaleServer.jar");
        Files.createDirectories(installed.getParent());
        Files.copy(serverJar, installed);
        // A class whose superclass is missing from the jar is skipped, not the end of the run.
        try (FileSystem jar = FileSystems.newFileSystem(installed)) {
            // The class is built with the JDK class-file API and written through the zip file
            // system of the jar. Closing that file system at the end of the try block writes the
            // change back into the jar before the tool opens it.
            Files.write(jar.getPath("com/hypixel/hytale/server/core/plugin/OrphanPlugin.class"), ClassFile.of().build(
                    ClassDesc.of("com.hypixel.hytale.server.core.plugin.OrphanPlugin"),
                    orphan -> orphan.withSuperclass(ClassDesc.of("com.hypixel.hytale.server.core.plugin.RemovedBase"))));
        }
        String realHome = System.getProperty("user.home");
        // Redirecting the home folder makes the tool find the copied jar and not an install on the
        // machine running the test.
        System.setProperty("user.home", home.toString());
        try {
            GenerateHytaleJavadocInternal.main(new String[0]);
        } finally {
            // Restored in finally, so later tests in the same JVM see the real home even when main
            // throws.
            System.setProperty("user.home", realHome);
        }
        // This relative path resolves against the working directory of the test run.
        String reference = Files.readString(Path.of("target/hytale-api-internal.md"));
        // Passing the whole reference as the message prints it when an assertion fails.
        assertTrue(reference.contains("### JavaPlugin\n\n**Package:** `com.hypixel.hytale.server.core.plugin`"), reference);
        assertTrue(reference.contains("### CommandRegistry"), reference);
        assertTrue(reference.contains("### BreakBlockEvent"), reference);
    }
}
