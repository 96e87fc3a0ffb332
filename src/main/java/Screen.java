/*
 * Base for screens shown on the shared AppCanvas, which calls paint and the optional hooks on the
 * current one. Each screen keeps its commands in a sentinel-headed Node list that subclasses must
 * create, and mirrors additions and removals onto the canvas only while it is the current screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------
// screen drawn on the shared application canvas
//------------------------------------------------------------------------
abstract class Screen
{
	Node commands;   // commands set using addCommand
	AppCanvas canvas;
	
	protected abstract void paint(Graphics g);
	protected void handleKey(int keyCode){}
	protected void onLeave(){}
	protected void onEnter(){}
	protected void onSizeChanged(int width, int height){}
	
	// commands
	public void addCommand(final Command cmd)
	// needs canvas.screen
	{
		if (cmd != null)
		{
			Node cursor = commands;
			// Duplicates are found by identity, so adding the same Command twice keeps one entry.
			while (cursor.next != null)
			{
				cursor = cursor.next;
				if (cursor.value == cmd)
				{
					return;
				}
			}
			cursor.next = new Node();
			cursor.next.value = cmd;
			
			if (canvas.screen == this)
			{
				canvas.addCommand(cmd);
			}
		}
	}
	
	public void removeCommand(final Command cmd)
	// needs canvas.screen
	{
		if (canvas.screen == this && cmd != null)
		{
			canvas.removeCommand(cmd);
		}
		Node cursor = commands;
		while (cursor.next != null)
		{
			if (cursor.next.value == cmd)
			{
				cursor.next = cursor.next.next;
				break;
			}
			cursor = cursor.next;
		}
	}
}
