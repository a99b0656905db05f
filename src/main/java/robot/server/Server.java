/*
 * Accepts connections on one thread and wraps each socket in a Client that registers itself in
 * clients. A second thread, every Common.SLEEP_TIME milliseconds, joins all robots into one line
 * of "name;x;y|" entries and sends it to every client.
 */
package robot.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.common.Common;

public class Server implements Runnable {
	ServerSocket		socket;
	Thread				listner;
	
	/**
	 * Copy-on-write lets both loops iterate over a snapshot while clients join or leave.
	 */
	CopyOnWriteArrayList<Client>	clients	= new CopyOnWriteArrayList<>();
	
	public Server()
	{
		try
		{
			this.socket = new ServerSocket(Common.PORT);
			new Thread(this).start();
			new Thread(this.sender).start();
			System.out.println("started server...");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		new Server();
	}
	
	Runnable sender = new Runnable() {
		public void run()
		{
			while (true)
			{
				StringBuilder sb = new StringBuilder();
				for (Client c : clients)
				{
					// This takes the same lock as Client's update, so each entry reflects one
					// complete request.
					synchronized (c.robot)
					{
						sb.append(c.robot.name + ";" + c.robot.x + ";" + c.robot.y + "|");
					}
				}
				for (Client c : clients)
				{
					// Every client gets the same line, including its own robot, which the client
					// side filters out by name.
					c.sendMessage(sb.toString());
					System.out.println("Server send: " + sb.toString());
				}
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

	public void run()
	{
		while (true)
		{
			try
			{
				Socket sock = socket.accept();
				// The Client constructor registers and starts itself, so no reference is kept
				// here.
				new Client(this, sock);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
