/*
 * Checks that a product command line's -log option turns logging on for the run, and that
 * LoggerSupport's console, file, socket and off setups each send messages where the assertions
 * expect them. setUp swaps System.out and System.err for byte buffers before each test, so the
 * checks read what appenders and the runtime printed. tearDown switches logging off before it
 * restores the real streams.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valtano.example.ExampleCommandLine;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.util.log.Log4JLogger;

/**
 * J17 and J18: a product's command line with its -log option, and the logging setups.
 */
public class LoggingTest
{
	private static final Logger _log = LoggerFactory.getLogger("com.valtano.base.LoggingTest");

	/**
	 * A logger under com.valtano.base.xquery; the "query" console setup lets its debug output
	 * through while other loggers stay quiet.
	 */
	private static final Logger _queryLog = LoggerFactory.getLogger("com.valtano.base.xquery.Test");

	private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

	private final ByteArrayOutputStream _err = new ByteArrayOutputStream();

	private PrintStream _stdout;

	private PrintStream _stderr;

	@BeforeEach
	public void setUp() throws Exception
	{
		Host.start();
		_stdout = System.out;
		_stderr = System.err;
		// Auto-flush is on so each printed line reaches the buffer at once, before the assertions
		// read it.
		System.setOut(new PrintStream(_out, true));
		System.setErr(new PrintStream(_err, true));
	}

	@AfterEach
	public void tearDown()
	{
		LoggerSupport.logNone();
		System.setOut(_stdout);
		System.setErr(_stderr);
	}

	@Test
	public void commandLineWithItsLogOption() throws Exception
	{
		ExampleCommandLine commandLine = new ExampleCommandLine();
		// "-log all" followed by one more argument; the run must leave DEBUG and INFO lines on
		// stdout and warnings and errors on stderr.
		commandLine.preRuntimeProcessCommandLine(new String[] { "-log", "all", "demo" });
		AppRuntime runtime = commandLine.getRuntime();
		assertTrue(runtime instanceof ExampleRuntime);
		assertTrue(runtime.isAllowModifications());
		runtime.showWarning("a warning");
		runtime.showError("an error");
		commandLine.dispose();
		assertTrue(runtime.isClosed());
		// Lines have the form "LEVEL logger  - message", with the level padded so that INFO is
		// followed by two spaces.
		assertTrue(_out.toString().contains("DEBUG com.valtano.base.AppRuntimeImpl  - runtime closed"),
				_out.toString());
		assertTrue(_out.toString().contains("INFO  com.valtano.base.BaseCommandLine  - "
				+ Messages.BaseCommandLine_Finished), _out.toString());
		assertTrue(_err.toString().contains("Warning: a warning"), _err.toString());
		assertTrue(_err.toString().contains("Error: an error"), _err.toString());

		// Logging is switched off and stdout is cleared, so the second run shows whether a bad
		// -log value turns on debug output.
		LoggerSupport.logNone();
		_out.reset();
		commandLine = new ExampleCommandLine();
		// An unknown -log content is reported as an error, but a runtime is still created.
		commandLine.preRuntimeProcessCommandLine(new String[] { "-log", "noSuchContent" });
		assertTrue(_err.toString().contains("Error: " + Messages.BaseCommandLine_ErrorProcessingLog),
				_err.toString());
		assertNotNull(commandLine.getRuntime());
		commandLine.dispose();
		assertFalse(_out.toString().contains("DEBUG"), _out.toString());
	}

	@Test
	public void loggingSetups() throws Exception
	{
		ExampleRuntime runtime = new ExampleRuntime();
		LoggerSupport.logConsoleAll(runtime);
		_log.debug("one");
		assertTrue(_out.toString().contains("DEBUG com.valtano.base.LoggingTest  - one"), _out.toString());

		// With both set to NONE, even error messages are dropped.
		LoggerSupport.setupLogging(LoggerSupport.NONE, LoggerSupport.NONE, null, null);
		_log.error("two");
		assertFalse(_out.toString().contains("two"), _out.toString());

		// The "query" setup drops info from this class but passes debug from the xquery logger.
		LoggerSupport.logConsole("query", runtime);
		_log.info("three");
		_queryLog.debug("four");
		assertFalse(_out.toString().contains("three"), _out.toString());
		assertTrue(_out.toString().contains("four"), _out.toString());

		LoggerSupport.logFileAll(runtime);
		_log.debug("five");
		// The file setup writes to valtano.log in the JVM temporary directory.
		File file = new File(System.getProperty("java.io.tmpdir"), "valtano.log");
		assertTrue(Files.readString(file.toPath()).contains("DEBUG com.valtano.base.LoggingTest  - five"));

		// The listener on loopback port 4560 must exist before logSocketAll so the appender can
		// connect; the ten-second timeout stops accept from blocking forever if it never does.
		try (ServerSocket server = new ServerSocket(4560, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(10000);
			LoggerSupport.logSocketAll(runtime);
			_log.info("six");
			try (Socket socket = server.accept();
					ObjectInputStream in = new ObjectInputStream(socket.getInputStream()))
			{
				// The appender sends serialized log4j LoggingEvent objects; the first one read
				// must carry the message "six".
				assertEquals("six", ((LoggingEvent) in.readObject()).getMessage());
			}
		}

		assertEquals("named", ((Log4JLogger) LoggerSupport.makeLogger("named")).getLogger().getName());
		// Without a name, makeLogger names the logger after the calling class.
		assertEquals(getClass().getName(),
				((Log4JLogger) LoggerSupport.makeLogger()).getLogger().getName());
		// An unknown content name is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> LoggerSupport.logConsole("noSuchContent", runtime));
	}
}
