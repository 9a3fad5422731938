/*
 * Checks the guard thread that starting MainApplication launches. In an ordinary test process it
 * runs as a daemon and leaves the process alive, and in a child JVM that maps a file named like an
 * injected agent it ends the process with status 0 and logs its message.
 */
package com.renrotix.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void appStartRunsTheGuardAsADaemonThatLeavesACleanProcessAlive() throws Exception {
        // Robolectric builds the application class from the manifest, so MainApplication's
        // start-up has already run here.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // orElseThrow fails the test when no thread has that name.
        Thread guard = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("sec-guard-thread")).findFirst().orElseThrow();
        assertTrue(guard.isDaemon());
        // After two seconds the thread still runs and the process is still alive, so nothing set
        // the guard off.
        Thread.sleep(2000);
        assertTrue(guard.isAlive());
    }

    /** Run in a child process: it maps a file named like an injected agent and waits for the guard. */
    @RunWith(RobolectricTestRunner.class)
    public static class GuardProbe {
        @Test
        public void mapsAnAgent() throws Exception {
            // Sends android.util.Log output to stdout, which the parent test captures and searches
            // for the guard's message.
            ShadowLog.stream = System.out;
            File agent = File.createTempFile("frida-agent-", ".so");
            agent.deleteOnExit();
            Files.write(agent.toPath(), new byte[4096]);
            try (RandomAccessFile raf = new RandomAccessFile(agent, "r")) {
                // Mapping the file puts it in the process's memory mappings while the thread
                // sleeps; using mapped in the fail message keeps the buffer reachable, since a
                // collected MappedByteBuffer can be unmapped.
                MappedByteBuffer mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 4096);
                Thread.sleep(10_000);
                fail("the guard left the process running " + mapped.capacity());
            }
        }
    }

    @Test
    public void guardEndsAProcessWithAnInjectedAgentMapped() throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The child gets the same JVM arguments and class path, so it runs under the same
        // Robolectric setup as this process.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"),
                JUnitCore.class.getName(), GuardProbe.class.getName()));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to end of stream first keeps the child from blocking on a full pipe; the read
        // returns once the child's output closes.
        String output = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(180, TimeUnit.SECONDS));
        // JUnitCore exits with 1 when a test fails, so 0 means the process ended with status 0
        // before the fail line ran.
        assertEquals(output, 0, child.exitValue());
        assertTrue(output, output.contains("Illegal Dynamic Injection Detected"));
    }
}
