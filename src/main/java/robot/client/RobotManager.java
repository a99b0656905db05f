/*
 * Keeps this client's robot and the latest positions of the other robots in static state. connect
 * opens the socket and starts two threads. The sender writes "name;x;y" for the own robot every
 * Common.SLEEP_TIME milliseconds, and the receiver turns each server line into a fresh list of
 * other robots. The shared running flag stops the sender once the receiver's stream ends or
 * disconnect runs. connect must run first, since every accessor reads myRobot.
 */
package robot.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import robot.common.Common;
import robot.common.Robot;

public class RobotManager {
	private static Robot			myRobot;
	/**
	 * The receiver replaces this list as a whole and never edits it in place, so getOthers always
	 * copies a complete list.
	 */
	private static volatile ArrayList<Robot> robots = new ArrayList<Robot>();
	
	private static Socket				socket;
	private static PrintWriter			out;
	private static BufferedReader		in;

	private static Thread				sendingThread;
	private static Thread				receiverThread;
	private static volatile boolean		running = false;
	
	private static Runnable receiver = new Runnable() {
		public void run()
		{
			try
			{
				String line;
				while((line = in.readLine()) != null)
				{
					System.out.println("Client received: " + line);
					ArrayList<Robot> others = new ArrayList<Robot>();
					// Each entry is "name;x;y", entries separated by '|'
					for (String s : line.split("\\|", -1))
					{
						// The split keeps empty pieces, such as the one after the trailing '|' in
						// "a;1;2|b;3;4|", and they are skipped here.
						if(s != null && !s.equals(""))
						{
							String[] rs = s.split(";");
							// Entries carrying this robot's own name are left out, so the list
							// holds only the other robots.
							if (!rs[0].equals(myRobot.name))
							{
								others.add(new Robot(Integer.parseInt(rs[1]), Integer.parseInt(rs[2]), rs[0]));
							}
						}
					}
					robots = others;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection is gone, so the sender stops too.
				running = false;
				try
				{
					socket.close();
					out.close();
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	private static Runnable sender = new Runnable() {
		
		public void run()
		{
			while(running)
			{
				sendMyLocation();
				try
				{
					Thread.sleep(Common.SLEEP_TIME);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	public static void connect(String name, String address)
	{
		System.out.println("I am client, connecting to " + address);
		myRobot = new Robot(15, 20, name);
		// This is set before the sender starts, or its loop would end at once.
		running = true;
		try
		{
			socket = new Socket(address, Common.PORT);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			sendingThread = new Thread(sender);
			receiverThread = new Thread(receiver);
			sendingThread.start();
			receiverThread.start();
			
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		// The first argument, if given, is the server address.
		RobotManager.connect("robotuser", args.length > 0 ? args[0] : "203.0.113.10");
	}
	
	private static void sendMyLocation()
	{
		out.println(myRobot.name + ";" + myRobot.x + ";" + myRobot.y);
	}
	
	public static void disconnect()
	{
		// The sender stops after its current sleep. Closing the streams and the socket ends the
		// receiver's blocked read, and its finally block then runs.
		running = false;
		try
		{
			in.close();
			out.close();
			socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static int getRobotX()
	{
		return myRobot.x;
	}

	public static void setRobotX(int robotX)
	{
		RobotManager.myRobot.x = robotX;
	}

	public static String getRobotName()
	{
		return myRobot.name;
	}

	public static void setRobotName(String robotName)
	{
		RobotManager.myRobot.name = robotName;
	}

	public static int getRobotY()
	{
		return myRobot.y;
	}

	public static void setRobotY(int robotY)
	{
		RobotManager.myRobot.y = robotY;
	}

	public static Robot[] getOthers()
	{
		// This returns a copy, so a later swap by the receiver does not change what the caller
		// holds.
		return robots.toArray(new Robot[0]);
	}
}
