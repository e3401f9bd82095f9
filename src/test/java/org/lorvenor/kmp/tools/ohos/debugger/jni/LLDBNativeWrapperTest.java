/*
 * Drives the JNI bridge LLDBNativeWrapper against a real lldb-server and a small C program built
 * with gcc. setUp finds the highest-numbered /usr/lib/llvm-N that has lldb-server, compiles
 * debuggee.c from the test resources, records the line of its "break here" marker and loads the
 * native library. Each test starts the debuggee, creates a debugger handle that uses that
 * lldb-server, selects a platform, and calls attachAndBreak to attach, set a line breakpoint and
 * wait for the stop. hostSession then goes through threads, frames, variables, expressions,
 * disassembly, stepping and pause on the host platform. The remote test reaches the same attach
 * through an lldb-server platform listening on an abstract Unix socket.
 */
package org.lorvenor.kmp.tools.ohos.debugger.jni;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives lldb_debug_jni against a small C program, the way LLDBServiceWrapper calls it. */
class LLDBNativeWrapperTest {
    private static final String PLATFORM_URL = "unix-abstract-connect:///lldb-server/platform.sock";

    @TempDir
    static Path dir;
    private static String lldbServer;
    private static Path debuggee;
    private static int breakLine;

    @BeforeAll
    static void setUp() throws Exception {
        // Keeps directories named llvm- followed by digits that contain bin/lldb-server. listFiles
        // returns null if /usr/lib cannot be listed, which the next line turns into a failure.
        File[] llvm = new File("/usr/lib").listFiles((d, n) -> n.matches("llvm-\\d+") && new File(d, n + "/bin/lldb-server").isFile());
        assertNotNull(llvm);
        assertTrue(llvm.length > 0, "Debian lldb-N is not installed");
        // Sorts by the number after "llvm-" (substring(5)), so llvm-18 comes after llvm-9,
        // although string order would put it first. The last entry is therefore the highest
        // version.
        Arrays.sort(llvm, (a, b) -> Integer.compare(Integer.parseInt(a.getName().substring(5)), Integer.parseInt(b.getName().substring(5))));
        lldbServer = llvm[llvm.length - 1] + "/bin/lldb-server";
        Path src = dir.resolve("debuggee.c");
        try (InputStream in = LLDBNativeWrapperTest.class.getResourceAsStream("/native/debuggee.c")) {
            Files.copy(in, src);
        }
        List<String> lines = Files.readAllLines(src);
        // indexOf is 0-based, so one is added to get the source line. For example, a marker on the
        // 12th line gives index 11 and breakLine 12.
        breakLine = lines.indexOf(lines.stream().filter(l -> l.contains("break here")).findFirst().orElseThrow()) + 1;
        debuggee = dir.resolve("debuggee");
        // -g and -O0 keep debug info and an unoptimised line mapping, so the line breakpoint and
        // the local variables resolve. The build has to exit with 0.
        assertEquals(0, run("gcc", "-g", "-O0", "-o", debuggee.toString(), src.toString()).waitFor());
        LLDBNativeWrapper.ensureLoaded();
    }

    @AfterAll
    static void tearDown() {
        // Forcibly ends every child process left behind, such as debuggees, the platform server
        // and anything lldb-server started.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    private static Process run(String... cmd) throws Exception {
        // stdout and stderr go to out.log in the temp dir. Redirecting to a File truncates it, so
        // each start begins the log again.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
    }

    /** Starts the debuggee and gives it time to pass its prctl call. */
    private static Process debuggee() throws Exception {
        Process p = run(debuggee.toString());
        // The fixed 300 ms wait is the only sync with the debuggee before attaching.
        TimeUnit.MILLISECONDS.sleep(300);
        return p;
    }

    private static long debugger(String platform) {
        // LLDB_DEBUGSERVER_PATH points LLDB at the lldb-server found in setUp. A handle of 0 would
        // mean creation failed.
        long dbg = LLDBNativeWrapper.initDebugger(Map.of("LLDB_DEBUGSERVER_PATH", lldbServer));
        assertNotEquals(0, dbg);
        // An unknown platform name returns false before the real platform is selected.
        assertFalse(LLDBNativeWrapper.selectPlatform(dbg, "remote-nowhere"));
        assertTrue(LLDBNativeWrapper.selectPlatform(dbg, platform));
        return dbg;
    }

    /** Next STOPPED event, skipping RUNNING ones. */
    private static SpecDebugEvent stop(long process) {
        while (true) {
            // Each wait lasts up to 30 s, and null means no event arrived in that time.
            SpecDebugEvent e = LLDBNativeWrapper.waitForEvent(process, 30);
            assertNotNull(e, "no event within 30 s");
            if (e.getEventType() == LLDBNativeWrapper.EVENT_TYPE_STOPPED) return e;
            // Any event that is neither STOPPED nor RUNNING fails the test.
            assertEquals(LLDBNativeWrapper.EVENT_TYPE_RUNNING, e.getEventType());
        }
    }

    /** Attaches, breaks in add() and returns the process handle and the breakpoint id. */
    private static long[] attachAndBreak(long dbg, Process target) {
        long process = LLDBNativeWrapper.attachToProcess(dbg, (int) target.pid());
        // When attach returns 0, the last attach error message becomes the assertion's failure
        // text.
        assertNotEquals(0, process, LLDBNativeWrapper.getLastAttachErrorMessage());
        BreakpointInfo bp = LLDBNativeWrapper.setBreakpoint(dbg, 0, "debuggee.c", breakLine);
        assertTrue(bp.isValid(), bp.getErrorMessage());
        assertTrue(bp.getLocationCount() >= 1);
        // Continuing runs the debuggee into the breakpoint, and stop() skips the RUNNING event
        // that comes first.
        assertTrue(LLDBNativeWrapper.continueExecution(process));
        SpecDebugEvent e = stop(process);
        assertEquals("breakpoint", e.getStopReason());
        assertEquals(bp.getBreakpointId(), e.getBreakpointId());
        assertEquals("add", e.getStackFrames()[0].getFunctionName());
        assertEquals(breakLine, e.getStackFrames()[0].getLine());
        assertTrue(e.getTotalFrameCount() >= 2);
        // Returns the process handle at index 0 and the breakpoint id at index 1.
        return new long[] {process, bp.getBreakpointId()};
    }

    private static int current(DisassemblyInstructionInfo[] ins) {
        for (int i = 0; i < ins.length; i++) if (ins[i].isCurrent()) return i;
        // fail throws, and its generic return type lets the call stand as the method's int result.
        return fail("no current instruction");
    }

    @Test
    void hostSession() throws Exception {
        Process target = debuggee();
        long dbg = debugger("host");
        // A pid far above the Linux pid limit cannot be attached, so attach returns 0 and leaves a
        // non-blank error message.
        assertEquals(0, LLDBNativeWrapper.attachToProcess(dbg, Integer.MAX_VALUE));
        assertFalse(LLDBNativeWrapper.getLastAttachErrorMessage().isBlank());
        long[] hit = attachAndBreak(dbg, target);
        long process = hit[0];
        assertFalse(LLDBNativeWrapper.setBreakpoint(dbg, 0, "no_such_file.c", 3).isValid());
        // The interpreter's output is kept and read back with getLastInterpreterCommandOutput.
        assertTrue(LLDBNativeWrapper.handleInterpreterCommand(dbg, "breakpoint list"));
        assertTrue(LLDBNativeWrapper.getLastInterpreterCommandOutput().contains("debuggee.c"));

        // threads and frames
        long thread = LLDBNativeWrapper.getCurrentThread(process);
        ThreadInfo[] threads = LLDBNativeWrapper.getThreadList(process, 0);
        assertEquals(LLDBNativeWrapper.getThreadCount(process), threads.length);
        // The first thread in the list is the current one, and it has the same handle
        // getCurrentThread returned.
        assertTrue(threads[0].isCurrent() && threads[0].getThreadHandle() == thread);
        StackFrameInfo[] stack = LLDBNativeWrapper.getStackTrace(thread);
        assertEquals(stack.length, LLDBNativeWrapper.getThreadNumFrames(process, thread));
        assertTrue(stack[0].getFilePath().endsWith("debuggee.c"));
        assertEquals("main", stack[1].getFunctionName());
        // Frame 1 is main, the caller of add.
        long frame = LLDBNativeWrapper.selectFrame(thread, 1);
        assertNotEquals(0, frame);

        // variables: main has pt, counter and flag
        FrameVariablesPage page = LLDBNativeWrapper.getFrameVariablesPage(frame, 1, 1);
        assertEquals(3, page.totalCount);
        assertEquals(1, page.variables.length);
        VariableInfo pt = Arrays.stream(LLDBNativeWrapper.getFrameVariablesPage(frame, 0, 10).variables)
                .filter(v -> v.getName().equals("pt")).findFirst().orElseThrow();
        assertTrue(pt.getHasChildren());
        VariableInfo[] kids = LLDBNativeWrapper.getChildVariables(pt.getValueHandle());
        assertEquals("y", kids[1].getName());
        assertEquals("4", kids[1].getValue());
        LLDBNativeWrapper.releaseAllValueHandles(dbg);
        // Releasing all value handles invalidates pt's handle, so asking for its children
        // afterwards returns none.
        assertEquals(0, LLDBNativeWrapper.getChildVariables(pt.getValueHandle()).length);

        // evaluate
        EvaluationResult r = LLDBNativeWrapper.evaluateExpression(frame, "pt.x + pt.y == 7");
        assertTrue(r.success, r.errorMessage);
        assertEquals("true", r.value);
        assertFalse(LLDBNativeWrapper.evaluateExpression(frame, "no_such_name").success);

        // disassembly
        DisassemblyInstructionInfo[] around = LLDBNativeWrapper.getDisassemblyAroundFrame(process, thread, 0, 3, 3);
        int pc = current(around);
        for (int i = 1; i < around.length; i++) assertTrue(around[i].getAddress() > around[i - 1].getAddress());
        // Disassembly starting at the current address returns 2 instructions, and the first is
        // flagged as current.
        DisassemblyInstructionInfo[] from = LLDBNativeWrapper.getDisassemblyFromLoadAddress(process, thread, 0, around[pc].getAddress(), 2);
        assertEquals(2, from.length);
        assertTrue(from[0].isCurrent() && !from[0].getMnemonic().isEmpty());

        // step over, run to address, pause
        assertTrue(LLDBNativeWrapper.stepOver(process, thread));
        assertEquals("step", stop(process).getStopReason());
        around = LLDBNativeWrapper.getDisassemblyAroundFrame(process, thread, 0, 0, 3);
        // The address of the instruction right after the current one, which runToAddress then
        // stops on.
        long next = around[current(around) + 1].getAddress();
        assertTrue(LLDBNativeWrapper.runToAddress(process, thread, next));
        // A run to an address stops with reason "step", after which that address is the current
        // instruction.
        assertEquals("step", stop(process).getStopReason());
        assertTrue(LLDBNativeWrapper.getDisassemblyFromLoadAddress(process, thread, 0, next, 1)[0].isCurrent());
        // The breakpoint is removed so that the continue below keeps running instead of stopping
        // in add again.
        assertTrue(LLDBNativeWrapper.deleteBreakpoint(dbg, 0, (int) hit[1]));
        assertTrue(LLDBNativeWrapper.continueExecution(process));
        assertEquals(LLDBNativeWrapper.EVENT_TYPE_RUNNING, LLDBNativeWrapper.waitForEvent(process, 30).getEventType());
        assertTrue(LLDBNativeWrapper.pauseExecution(process));
        // A pause stops the process with reason "signal".
        assertEquals("signal", stop(process).getStopReason());

        assertTrue(LLDBNativeWrapper.detachProcess(process));
        LLDBNativeWrapper.destroyDebugger(dbg);
        // Detaching and destroying the debugger leave the debuggee running.
        assertTrue(target.isAlive());
    }

    @Test
    void remoteLinuxPlatformOverAbstractSocket() throws Exception {
        // lldb-server in platform mode, listening on the abstract socket that PLATFORM_URL
        // connects to.
        Process server = run(lldbServer, "platform", "--server", "--listen", "unix-abstract:///lldb-server/platform.sock");
        Process target = debuggee();
        long dbg = debugger("remote-linux");
        boolean connected = false;
        // Up to 50 tries 100 ms apart, about 5 s in all, giving the server time to start
        // listening.
        for (int i = 0; i < 50 && !connected; i++) {
            connected = LLDBNativeWrapper.connectPlatform(dbg, PLATFORM_URL);
            if (!connected) TimeUnit.MILLISECONDS.sleep(100);
        }
        assertTrue(connected);
        // Attaches through the remote-linux platform, breaks in add, then detaches using the
        // handle at index 0.
        assertTrue(LLDBNativeWrapper.detachProcess(attachAndBreak(dbg, target)[0]));
        LLDBNativeWrapper.destroyDebugger(dbg);
        server.destroy();
    }
}
