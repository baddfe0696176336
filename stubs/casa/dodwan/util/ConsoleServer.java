/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): serves a console
 * over TCP, each client on its own thread.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ConsoleServer extends Thread {

	private ServerSocket serverSocket;

	private Console console;

	private boolean persistent;

	public ConsoleServer(int port, Console console, boolean persistent) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.console = console;
		this.persistent = persistent;
	}

	public void run() {
		do {
			try {
				Socket socket = serverSocket.accept();
				Thread client = new Thread(() -> serve(socket));
				client.setDaemon(true);
				client.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		} while (persistent);
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintStream out = new PrintStream(s.getOutputStream(), true)) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.equals("quit") && console.quitAllowed)
					return;
				try {
					console.processCommand(line.isEmpty() ? new String[0] : line.split("\\s+"), reader, out);
				} catch (Exception e) {
					out.println(e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
