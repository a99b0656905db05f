package robot.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import robot.common.Robot;

/**
 * One thread per connected socket; it stores the last valid location the peer reported and removes
 * itself from the server list when the connection ends.
 */
public class Client extends Thread {
	
	private Socket			sock;
	public Robot			robot;
	private Server			parent;
	private PrintWriter		out;
	private BufferedReader	in;
	
	public Client(Server parent, Socket sock) throws IOException
	{
		this.sock = sock;

		this.robot = new Robot(0, 0, "unknokwn");
		
		this.parent = parent;
		out = new PrintWriter(this.sock.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(this.sock.getInputStream()));
		// The thread starts from the constructor, so out and in must already be assigned above,
		// and the client joins the list first so that its removal on leaving always finds it.
		parent.clients.add(this);
		start();
	}
	
	public void run()
	{
		try
		{
			String line;
			while((line = in.readLine()) != null)
			{
				handleRequest(line);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				sock.close();
				out.close();
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				this.parent.clients.remove(this);
			}
		}
	}
	
	/**
	 * Handles a request of the form "name;x;y"
	 */
	private void handleRequest(String request)
	{
		String[] s = request.split(";", -1);
		// Names containing '|' are rejected because '|' separates entries in the server broadcast;
		// a wrong field count is ignored silently.
		if (s.length != 3 || s[0].indexOf('|') >= 0)
		{
			return;
		}
		int x;
		int y;
		try
		{
			x = Integer.parseInt(s[1]);
			y = Integer.parseInt(s[2]);
		}
		catch (NumberFormatException e)
		{
			return;
		}
		// Fields are written only after both numbers parse, so a bad line never leaves a
		// half-updated robot, and under its lock, so a broadcast never reads one half-updated.
		synchronized (this.robot)
		{
			this.robot.name = s[0];
			this.robot.x = x;
			this.robot.y = y;
		}
		
		System.out.println("server received " + request);
	}
	
	/**
	 * Send a message to the client
	 */
	public void sendMessage(String msg)
	{
		out.println(msg);
	}
}
