/*
 * Reads incoming messages on a thread that the constructor starts. Every 10 ms it reads one byte
 * and then everything available; the byte alone is dropped if nothing follows it. When that byte
 * is '}', the rest is split at '&' into UTF-8 strings queued on handler.receivedMessages. Any
 * exception ends the loop, and stop() also ends it; either way the input is closed and
 * SocketClient.disconnect is called.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

public final class MessageReader implements Runnable {

	private DataInputStream input;
	private SocketClient handler;
	private boolean running;
	private byte lastByte;

	public MessageReader(DataInputStream input, SocketClient handler) {
		this.input = input;
		this.handler = handler;
		running = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		while (running) {
			try {
				Thread.sleep(10);
				lastByte = input.readByte();
				if (input.available() <= 0) {
					continue;
				}
				byte[] msg = new byte[input.available()];
				input.read(msg, 0, msg.length);
				if (lastByte == 0x7D) {// }
					int begin = 0;
					for (int i = 0; i < msg.length; i++) {
						if (msg[i] == 0x26) {// &
							byte[] data = new byte[i - begin];
							System.arraycopy(msg, begin, data, 0, data.length);
							String message = new String(data, "UTF-8");
							handler.receivedMessages.addElement(message);
							if (i != msg.length - 1) {
								// A new message starts after '&' only when '}' follows it; e.g.
								// bytes a&}b& give "a" and "b".
								if (msg[i + 1] == 0x7D) {// }
									begin = i + 2;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.error("lost connection");
				running = false;
			}
		}
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SocketClient.disconnect();
	}

	public final void stop() {
		running = false;
	}
}
