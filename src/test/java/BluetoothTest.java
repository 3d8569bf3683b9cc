import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Two phones linked over BlueCove's emulated stack. Each phone is the
 * game's Session and Transport with a BlueCove of its own, in a class loader
 * of its own; the emulator's server joins them.
 */
public class BluetoothTest {

	@BeforeClass
	public static void startTheEmulatorServer() throws Exception {
		// The emulator server's RMI registry port must be set before the server starts.
		System.setProperty("bluecove.emu.rmiRegistryPort", "18090");
		com.intel.bluetooth.emu.EmuServer.main(new String[0]);
	}

	/* One phone: its Session, and the Listener calls it heard. */
	static final class Phone implements InvocationHandler {
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		final Object session;
		final ClassLoader loader;

		Phone(boolean host) throws Exception {
			// Each phone gets its own loader, so each has its own statics of the game and of
			// BlueCove.
			this(host, new URLClassLoader(path(), BluetoothTest.class.getClassLoader()) {
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					// Names with a dot outside these three prefixes go to the parent.
					// Default-package game classes and the Bluetooth stack are defined in this
					// loader.
					if (name.indexOf('.') >= 0 && !name.startsWith("com.intel.bluetooth.") && !name.startsWith("javax.bluetooth.")
							&& !name.startsWith("javax.microedition.io."))
						return super.loadClass(name, resolve);
					// A class that is already loaded is reused, since defining it twice would
					// throw LinkageError.
					synchronized (getClassLoadingLock(name)) {
						Class<?> loaded = findLoadedClass(name);
						return loaded != null ? loaded : findClass(name);
					}
				}
			});
		}

		/* A new Session on a phone that has played before: its static Transport and BlueCove stay. */
		Phone(boolean host, ClassLoader loader) throws Exception {
			this.loader = loader;
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> listener = loader.loadClass("Listener");
			// Every Listener call on this phone is recorded in heard.
			Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { listener }, this);
			session = loader.loadClass("Session").getConstructor(listener, boolean.class, String.class).newInstance(proxy, host, null);
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			// Only the method name and its first argument are kept.
			heard.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
			return null;
		}

		String next() throws InterruptedException {
			// "nothing" after 60 s makes a failed wait show up as an ordinary assertion mismatch.
			String call = heard.poll(60, TimeUnit.SECONDS);
			// onSync's argument varies from run to run, so it is dropped.
			return call == null ? "nothing" : call.replaceAll("onSync\\(.*\\)", "onSync");
		}

		Object call(String method) throws Exception {
			return session.getClass().getMethod(method).invoke(session);
		}

		byte[] buffer() throws Exception {
			return (byte[]) session.getClass().getField("buffer").get(session);
		}

		static URL[] path() throws Exception {
			String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
			URL[] urls = new URL[parts.length];
			for (int i = 0; i < parts.length; i++)
				urls[i] = new File(parts[i]).toURI().toURL();
			return urls;
		}
	}

	/* Both phones exchange one frame of the lock-step game. */
	static void frame(final Phone host, Phone join) throws Exception {
		// An array lets the other thread hand back its exception.
		final Exception[] failure = new Exception[1];
		// exchange waits for the other side's frame, so both phones must run it at the same time.
		Thread other = new Thread() {
			public void run() {
				try {
					host.call("exchange");
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		other.start();
		join.call("exchange");
		other.join();
		if (failure[0] != null)
			throw failure[0];
	}

	static Phone[] link() throws Exception {
		return link(new Phone(true), null);
	}

	/* The host is serving; join is the other phone's earlier game, or null for a new phone. */
	static Phone[] link(Phone host, Phone join) throws Exception {
		Thread.sleep(1500); // the host serves before the other phone looks for it
		// A phone that has played before reuses its loader.
		join = join == null ? new Phone(false) : new Phone(false, join.loader);
		assertEquals("onSync", join.next());
		assertEquals("onSync", host.next());
		return new Phone[] { host, join };
	}

	/* The same two phones play again after their game has ended. */
	static void playAgain(Phone host, Phone join) throws Exception {
		Thread.sleep(500); // the ended game's last packets go first, as before a player's next choice
		Phone[] phones = link(new Phone(true, host.loader), join);
		// Byte 1 set on the host must reach the other phone after one frame.
		phones[0].buffer()[1] = 0x10;
		frame(phones[0], phones[1]);
		assertEquals(0x10, phones[1].buffer()[1]);
	}

	@Test
	public void twoPhonesStartPlayInStepPauseResumeAndEnd() throws Exception {
		Phone[] phones = link();
		Phone host = phones[0], join = phones[1];
		host.buffer()[1] = 0x10;
		join.buffer()[1] = 0x08;
		frame(host, join);
		assertEquals(0x08, host.buffer()[1]);
		assertEquals(0x10, join.buffer()[1]);
		host.call("requestPause");
		frame(host, join);
		assertEquals("onReply(true)", host.next());
		assertEquals("onReply(false)", join.next());
		host.call("resume");
		assertEquals("onDone", join.next());
		assertEquals("onDone", host.next());
		join.call("finish");
		frame(host, join);
		assertEquals("showResult(true)", host.next());
		assertEquals("showResult(false)", join.next());
		// Once the game ends, both links close and each phone hears onFail.
		assertTrue(host.next().startsWith("onFail"));
		assertTrue(join.next().startsWith("onFail"));
		playAgain(host, join);
	}

	@Test
	public void aPauseAskedByBothGoesToTheHostAndItsExitStopsBoth() throws Exception {
		Phone waiting = new Phone(true);
		// Closing before anyone joins gives onFail(-2).
		waiting.call("close");
		assertEquals("onFail(-2)", waiting.next());
		Phone[] phones = link();
		Phone host = phones[0], join = phones[1];
		host.call("requestPause");
		join.call("requestPause");
		frame(host, join);
		assertEquals("onReply(true)", host.next());
		assertEquals("onReply(false)", join.next());
		host.call("cancel");
		// The host's cancel gives the other phone -4 and the host -3.
		assertEquals("onFail(-4)", join.next());
		assertEquals("onFail(-3)", host.next());
		playAgain(host, join);
	}
}
