/*
 * Runs Example in a separate JVM on the same class path, against the service started in this JVM.
 * It checks that Example ends by itself with code 0 and prints the expected page and the published
 * event.
 */
package com.lanvilio.dataservice.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanvilio.dataservice.stub.DataServiceStub;

class LifecycleTest {

	/** The example starts the factory, uses it, calls destroy() and must then exit by itself. */
	@Test
	void theExampleExitsAfterDestroy() throws Exception {
		DataServiceStub.startOnce();
		File out = File.createTempFile("example", ".log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Example").redirectErrorStream(true).redirectOutput(out).start();
		boolean exited = p.waitFor(60, TimeUnit.SECONDS);
		// destroyForcibly runs in every case so that a hung child does not outlive the test;
		// exitValue is read only after exited has been asserted.
		p.destroyForcibly();
		String printed = Files.readString(out.toPath());
		assertTrue(exited, printed);
		assertEquals(0, p.exitValue(), printed);
		assertTrue(printed.contains("Page [{_id=4, name=person4, age=24}, {_id=3, name=person3, age=23}] of 3"), printed);
		assertTrue(printed.matches("(?s).*\nExample:\\{collection=example_\\d+}->done\n.*"), printed);
	}
}
