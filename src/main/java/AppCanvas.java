/*
 * Hosts whichever Screen is current, forwarding paint, key and size events to it and swallowing
 * any exception they throw. setScreen calls onLeave and strips the old screen's commands, makes
 * this canvas current, calls onEnter, then blocks until a near full-canvas paint before adding the
 * new screen's commands, most important first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

final class AppCanvas extends Canvas
{
	public FaceWarpJava app;
	
	public Screen screen;        // canvas
	/**
	 * Set by paint once a clip covers nearly the whole canvas; setScreen clears it and polls it.
	 */
	public boolean fullyPainted; //setScreen, paint
	
	public AppCanvas(FaceWarpJava faceWarpJava)
	{
		app = faceWarpJava;
		fullyPainted = false;
		screen = null;
	}
	
	protected void paint(Graphics g)
	// needs screen
	{
		// A paint counts as full when the clip falls short by under 50 pixels on both sides: on
		// 240x320 a 200x300 clip qualifies, a 100x300 one does not.
		if (g.getClipHeight() > getHeight() - 50 && g.getClipWidth() > getWidth() - 50)
		{
			fullyPainted = true;
		}
		try
		{
			screen.paint(g);
		}
		catch (Throwable exc)
		{
		}
	}
	
	// needs screen
	protected void keyPressed(int key)
	{
		try
		{
			screen.handleKey(key);
		}
		catch (Throwable exc)
		{
		}
	}
	
	protected void hideNotify()
	{
	}
	
	protected void showNotify()
	{
	}
	
	// needs screen
	protected void sizeChanged(int width, int height)
	{
		try
		{
			screen.onSizeChanged(width, height);
		}
		catch (Throwable exc)
		{
		}
	}
	
	public void removeScreenCommands()
	// needs screen
	{
		if (screen != null)
		{
			try
			{
				Command primaryCommand = null;
				Node cursor;
				int lowestPriority = 2000000000;
				// The list head is a sentinel, so iteration starts at its next node. The smallest
				// priority value wins and strict less-than keeps the first of ties: priorities 3,
				// 1, 1 pick the first command with 1.
				for (cursor = screen.commands.next; cursor != null; cursor = cursor.next)
				{
					if (((Command)cursor.value).getPriority() < lowestPriority)
					{
						lowestPriority = ((Command)cursor.value).getPriority();
						primaryCommand = (Command)cursor.value;
					}
				}
				for (cursor = screen.commands.next; cursor != null; cursor = cursor.next)
				{
					if (cursor.value != primaryCommand)
					{
						removeCommand((Command)cursor.value);
					}
				}
				removeCommand(primaryCommand);
			}
			catch (Throwable exc)
			{
			}
		}
	}
	
	public void setScreen(Screen newScreen)
	// needs app.display
	{
		// Re-selecting the current screen skips onLeave and command removal but still repeats the
		// enter and wait sequence.
		if (screen != null && newScreen != screen)
		{
			try
			{
				screen.onLeave();
				removeScreenCommands();
			}
			catch (Throwable exc)
			{
			}
		}
		screen = newScreen;
		if (screen != null)
		{
			app.display.setCurrent(this);
			screen.onEnter();
			
			fullyPainted = false;
			repaint();
			// Blocks the caller in 20 ms steps, asking for a repaint each time, until paint
			// reports a full paint.
			while (!fullyPainted)
			{
				repaint();
				try
				{
					Thread.sleep(20L);
				}
				catch (InterruptedException e)
				{
				}
			}
			// The commands are added once that paint is done, after the display has shown the
			// canvas: the emulator updates its command menu then too, and not thread-safely.
			try
			{
				Node cursor;
				Command primaryCommand = null;
				int lowestPriority = 2000000000;
				for (cursor = screen.commands.next; cursor != null; cursor = cursor.next)
				{
					if (((Command)cursor.value).getPriority() < lowestPriority)
					{
						lowestPriority = ((Command)cursor.value).getPriority();
						primaryCommand = (Command)cursor.value;
					}
				}
				// The primary command is added before the others; removeScreenCommands removes it
				// last.
				addCommand(primaryCommand);
				for (cursor = screen.commands.next; cursor != null; cursor = cursor.next)
				{
					if (cursor.value != primaryCommand)
					{
						addCommand((Command)cursor.value);
					}
				}
			}
			catch (Throwable exc)
			{
			}
		}
	}
}
