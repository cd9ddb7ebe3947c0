/*
 * Per-frame screen contract: set up, reset, update returning a code, and draw.
 */
import javax.microedition.lcdui.Graphics;

// Screen interface
public interface Screen
{
	public abstract void init();
	public abstract void reset();
	public abstract int update();
	public abstract void render(Graphics g);
}
