/*
 * Hands LCDUI commands to a wrapped listener on a background thread that the constructor starts.
 * commandAction queues the command and notifies a shared lock. The thread waits on that lock, then
 * passes the queue's first command to the listener with a null Displayable and empties the queue.
 * stop clears the running flag and wakes the thread so it returns.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandDispatcher implements CommandListener, Runnable {
	private CommandListener listener;
	private Vector queue;
	private boolean running;
	private Object lock;

	public CommandDispatcher(CommandListener listener) {
		this.listener = listener;
		lock = new Object();
		running = true;
		queue = new Vector();
		new Thread(this).start();
	}

	public void stop() {
		running = false;
		synchronized (lock) {
			try {
				lock.notify();
			} catch (Exception e) {
			}
		}
	}

	public void commandAction(Command command, Displayable lastDisplayable) {
		queue.addElement(command);
		synchronized (lock) {
			try {
				lock.notify();
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		while (running) {
			synchronized (lock) {
				try {
					lock.wait();
				} catch (Exception e) {
				}
			}
			if (!running)
				return;
			Command command = (Command) queue.firstElement();
			listener.commandAction(command, null);
			// Any other commands queued since this wakeup are discarded along with the delivered
			// one.
			queue.removeAllElements();
		}
	}
}
