/*
 * Starts a TCPConsole on a free port and talks to it as a client would. "js h" must answer with
 * the header, then lines starting "   [" up to the [h]elp line, and "quit" must close the
 * connection, so the next readLine gives null.
 */
package casa.JION.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import casa.JION.configuration.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class TCPConsoleTest {

	@Test
	public void servesTheSpaceCommandsOverTcp() throws Exception {
		// Port 0 makes the OS choose a free port. The socket is closed before TCPConsole binds the
		// port, and the port must be set before TCPConsole is constructed.
		try (ServerSocket free = new ServerSocket(0)) {
			Configuration.console_port = free.getLocalPort();
		}
		new TCPConsole();
		try (Socket socket = new Socket("localhost", Configuration.console_port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			out.println("js h");
			assertEquals("JavaSpaces command set:", in.readLine());
			String line;
			while (!(line = in.readLine()).contains("[h]elp"))
				assertTrue(line.startsWith("   ["), line);
			out.println("quit");
			assertNull(in.readLine());
		}
	}
}
