package io.github.calbevik.scda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under compiling: how many jobs run, and when a cached output still counts. */
public class BuildRulesTest {
    private static final long MIB = BuildJobs.MIB;
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void jobsFollowMemoryAndHeat() {
        assertEquals(6, BuildJobs.choose(8, 4096 * MIB, 0, 0));
        assertEquals(1, BuildJobs.choose(8, 512 * MIB, 0, 0));
        assertEquals(2, BuildJobs.choose(8, 4096 * MIB, 3072 * MIB, 0));
        assertEquals(3, BuildJobs.choose(8, 4096 * MIB, 0, 2));
        assertEquals(1, BuildJobs.choose(8, 4096 * MIB, 0, 3));
    }

    @Test
    public void sealedOutputIsValidUntilItsBytesChange() throws IOException {
        Path object = temporary.getRoot().toPath().resolve("a.o");
        Files.write(object, new byte[] {1, 2, 3});
        assertFalse(CompileCache.valid(object));
        CompileCache.seal(object);
        assertTrue(CompileCache.valid(object));
        Files.write(object, new byte[] {1, 2, 4});
        assertFalse(CompileCache.valid(object));
    }

    @Test
    public void resetKeepsAMatchingVersionAndWipesAnother() throws IOException {
        Path root = temporary.getRoot().toPath().resolve("compile");
        CompileCache.reset(root, "one");
        Path kept = Files.write(root.resolve("obj.o"), new byte[1]);
        CompileCache.reset(root, "one");
        assertTrue(Files.exists(kept));
        CompileCache.reset(root, "two");
        assertFalse(Files.exists(kept));
        assertEquals("two", CompileCache.text(root.resolve("version")));
    }
}
