/*
 * Integration tests that start one shared Server and drive it through raw sockets (Peer) and
 * through RobotManager's static client. Peers send "name;x;y" report lines and read back broadcast
 * lines, which the tests match entry by entry with has(). RobotManager.getOthers() is read through
 * others(), which turns its robots back into the same entry strings. Each test uses its own robot
 * names, since the single server serves all of them.
 */
package robot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.BeforeClass;
import org.junit.Test;

import robot.client.RobotManager;
import robot.common.Common;
import robot.common.Robot;
import robot.server.Server;

/**
 * Runs the real Server on Common.PORT; robots are RobotManager and plain sockets on loopback.
 */
public class RobotExchangeTest {
	
	@BeforeClass
	public static void startServer()
	{
		// Only the constructor's effects are needed, so the reference is dropped.
		new Server();
	}
	
	/**
	 * A robot on a plain socket that reports one line when it connects.
	 */
	private static class Peer implements Closeable
	{
		final Socket			socket;
		final PrintWriter		out;
		final BufferedReader	in;
		
		Peer(String report) throws IOException
		{
			socket = new Socket("127.0.0.1", Common.PORT);
			// The deadline in await is checked only between lines, so this timeout is what stops a
			// single readLine from blocking forever.
			socket.setSoTimeout(5000);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// The first line sent is this robot's report, and the autoflushing writer sends it at
			// once.
			out.println(report);
		}
		
		/**
		 * Reads broadcasts until one passes the check, for five seconds at most.
		 */
		String await(Predicate<String> check) throws IOException
		{
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end)
			{
				String line = in.readLine();
				// readLine returns null at end of stream, which means the server closed this
				// socket.
				assertNotNull("server closed the connection", line);
				if (check.test(line))
				{
					return line;
				}
			}
			fail("no broadcast passed the check in time");
			// fail throws, so this return only satisfies the compiler.
			return null;
		}
		
		public void close() throws IOException
		{
			socket.close();
		}
	}
	
	private static boolean has(String broadcast, String entry)
	{
		// Prefixing "|" to both sides means only whole entries match. For example,
		// "one;1;2|two;3;4|" becomes "|one;1;2|two;3;4|", which contains "|two;3;4|" but not
		// "|ne;1;2|".
		return ("|" + broadcast).contains("|" + entry + "|");
	}
	
	private static Set<String> others()
	{
		Set<String> entries = new HashSet<>();
		for (Robot r : RobotManager.getOthers())
		{
			// This rebuilds the "name;x;y" form so the set compares directly with the strings that
			// peers report.
			entries.add(r.name + ";" + r.x + ";" + r.y);
		}
		return entries;
	}
	
	private static boolean robotThreadRunning()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				// startsWith also matches nested classes such as RobotManager$1, so any frame from
				// RobotManager or its inner classes counts.
				if (frame.getClassName().startsWith(RobotManager.class.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Waits until the check passes, for five seconds at most.
	 */
	private static void waitUntil(String failure, BooleanSupplier check) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!check.getAsBoolean())
		{
			assertTrue(failure, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
	
	@Test
	public void serverRelaysEveryRobotToEveryRobot() throws IOException
	{
		try (Peer one = new Peer("one;1;2"); Peer two = new Peer("two;3;4"))
		{
			for (Peer p : new Peer[] { one, two })
			{
				// Each peer must receive a single broadcast that holds both entries, not one entry
				// per line.
				p.await(l -> has(l, "one;1;2") && has(l, "two;3;4"));
			}
		}
	}
	
	@Test
	public void serverIgnoresInvalidReports() throws IOException
	{
		try (Peer b = new Peer("b;3;4"))
		{
			b.await(l -> has(l, "b;3;4"));
			// These are three malformed reports: one with an extra separator, one with a fourth
			// field and one with a non-numeric coordinate.
			b.out.println("b|c;5;6");
			b.out.println("b;5;6;7");
			b.out.println("b;five;6");
			// Ten broadcasts later the server has long read those lines.
			for (int i = 0; i < 9; i++)
			{
				b.in.readLine();
			}
			// The position is unchanged, so none of the three reports was applied.
			assertTrue(has(b.in.readLine(), "b;3;4"));
		}
	}
	
	@Test
	public void clientReportsItsPositionAndName() throws IOException
	{
		try (Peer watcher = new Peer("watcher;0;0"))
		{
			RobotManager.connect("reporter", "127.0.0.1");
			try
			{
				// The client reports position 15,20 before any setter is called.
				watcher.await(l -> has(l, "reporter;15;20"));
				RobotManager.setRobotX(7);
				RobotManager.setRobotY(8);
				RobotManager.setRobotName("moved");
				watcher.await(l -> has(l, "moved;7;8"));
			}
			finally
			{
				RobotManager.disconnect();
			}
		}
	}
	
	@Test
	public void getOthersHoldsTheOtherRobotsAndNeverItself() throws Exception
	{
		try (Peer b = new Peer("b2;3;4"); Peer c = new Peer("c2;5;6"))
		{
			Set<String> both = Set.of("b2;3;4", "c2;5;6");
			RobotManager.connect("self", "127.0.0.1");
			try
			{
				waitUntil("others never arrived", () -> others().containsAll(both));
				// Every call while broadcasts keep arriving sees both others and not this robot.
				long end = System.currentTimeMillis() + 1000;
				while (System.currentTimeMillis() < end)
				{
					Set<String> seen = others();
					assertTrue(seen.toString(), seen.containsAll(both));
					assertFalse(seen.contains("self;15;20"));
				}
			}
			finally
			{
				RobotManager.disconnect();
			}
		}
	}
	
	@Test
	public void robotsThatLeaveDropOutOfTheBroadcast() throws Exception
	{
		try (Peer watcher = new Peer("stay;1;1"))
		{
			// Robots joining and leaving while the server broadcasts leave the broadcast running.
			for (int i = 0; i < 200; i++)
			{
				// This connects and closes 200 times in quick succession.
				new Peer("flash;2;2").close();
			}
			try (Peer gone = new Peer("gone;3;3"))
			{
				watcher.await(l -> has(l, "gone;3;3"));
			}
			RobotManager.connect("leaver", "127.0.0.1");
			watcher.await(l -> has(l, "leaver;15;20"));
			RobotManager.disconnect();
			// Exact equality means the watcher is the only entry left, so both "gone" and "leaver"
			// were removed.
			watcher.await(l -> l.equals("stay;1;1|"));
			// The robot's sender and receiver end with its connection.
			waitUntil("a robot thread kept running", () -> !robotThreadRunning());
		}
	}
}
