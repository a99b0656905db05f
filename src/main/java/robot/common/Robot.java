package robot.common;

/**
 * One robot's name and position, as carried in a "name;x;y" entry.
 */
public class Robot {
	public int		x;
	public int		y;
	public String	name;
	
	/**
	 * Values are stored as given; name is not checked for ';' or '|'.
	 */
	public Robot(int x, int y, String name)
	{
		this.x = x;
		this.y = y;
		this.name = name;
	}
}
