/*
 * Shows a face photo with the selected warp applied, the warp's name above it and arrows around
 * the name. loadSourceData fills spots with detected faces, prepareWarp scales the source to the
 * canvas and builds warpImage and displayImage, and nextWarp and prevWarp re-run the warp into
 * displayImage, then lay out and repaint. Scales are 9-bit fixed point, 512 meaning full size;
 * sourceImage is released after each use and decoded again from sourceBytes when needed.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class WarpCanvas extends Screen
{
	public FaceWarpJava app;
	
	/**
	 * Canvas position where the cropped displayImage is drawn.
	 */
	private int imageX;
	private int imageY;
	private int centerX;
	private int textY;
	/**
	 * Region of displayImage that fits on the canvas, chosen by layout.
	 */
	private int cropX;
	private int cropY;
	private int cropWidth;
	private int cropHeight;
	
	/**
	 * Bounding box of all faces with margins: source coordinates while prepareWarp computes the
	 * scale, display coordinates afterwards, -1 when there are no faces.
	 */
	private int selMinX;
	private int selMinY;
	private int selMaxX;
	private int selMaxY;
	
	public int warpIndex;
	/**
	 * Values 1 and 2 swap the source width and height wherever sizes are computed.
	 */
	public int rotation;
	
	public ImageWarpProcessor warpEngine;
	/**
	 * Set after the first paint error is logged, so later ones stay silent.
	 */
	private boolean errorLogged;    // paint
	
	public Image warpImage;  // paint, prepareWarp
	public Image displayImage;  // paint, prepareWarp
	
	public Vector spots; // face locations and selected warp
	public Vector scaledSpots; // scaled down face locations
	
	public WarpCanvas(AppCanvas canvas_)  // needs canvas.app
	{
		canvas = canvas_;
		commands = new Node();
		app = canvas_.app;
		
		cropX = 0;
		cropY = 0;
		cropWidth = 1;
		cropHeight = 1;
		rotation = 0;
		warpImage = null;
		displayImage = null;
		errorLogged = false;
		
		warpIndex = 0;
		imageX = 0;
		imageY = 0;
		centerX = 0;
		textY = 0;
		selMinX = selMinY = selMaxX = selMaxY = -1;
		
		spots = new Vector();
		scaledSpots = new Vector();
		
		try
		{
			warpEngine = new ImageWarpProcessor(this);
		}
		catch (OutOfMemoryError e)
		{
			FaceWarpJava.logMessage("WarpCanvas constructor " + e);
		}
	}
	
	// Screen instance
	protected void paint(Graphics g)
	// needs displayImage
	{
		try
		{
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			int startX;
			{
				g.setColor(0, 0, 0);
				if (displayImage == null)
				{
					g.fillRect(0, 0, width, height);
				}
				else
				{
					try
					{
						// Four black bands surround the image: full width above and below it, and
						// left and right of it at the crop height.
						g.fillRect(0, 0, width, imageY);
						g.fillRect(0, imageY, imageX, cropHeight);
						g.fillRect(imageX + cropWidth, imageY, width - imageX - cropWidth, cropHeight);
						g.fillRect(0, imageY + cropHeight, width, height - imageY - cropHeight);
					}
					catch (Throwable exc)
					{
					}
				}
				try
				{
					if (app.defaultFont != null)
					{
						g.setFont(app.defaultFont);
						String warpText = app.locale.getWarpText(warpIndex);
						// Arrow distance from the center is the larger of a quarter canvas width
						// and half the name plus one digit width: canvas 240, name 100 and digit 8
						// give max(60, 58) = 60.
						startX = Math.max(canvas.getWidth() / 4, app.defaultFont.stringWidth(warpText) / 2 + app.defaultFont.charWidth('8'));
						g.setColor(228, 86, 10);
						g.drawString("<<", centerX - startX, textY, Graphics.BASELINE | Graphics.RIGHT);
						g.drawString(">>", centerX + startX, textY, Graphics.BASELINE | Graphics.LEFT);
						g.setColor(255, 255, 255);
						g.drawString(warpText, centerX, textY, Graphics.BASELINE | Graphics.HCENTER);
					}
					if (displayImage == null)
					{
						return;
					}
					g.drawRegion(displayImage, cropX, cropY, cropWidth, cropHeight, Sprite.TRANS_NONE, imageX, imageY, Graphics.TOP | Graphics.LEFT);
				}
				catch (NullPointerException e)
				{
					if(!errorLogged){
						FaceWarpJava.logMessage("WarpCanv.paint NPE " + e);
						errorLogged = true;
					}
				}
				catch (IllegalArgumentException e)
				{
					if(!errorLogged){
						FaceWarpJava.logMessage("WarpCanv.paint IA " + e);
						errorLogged = true;
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					if(!errorLogged){
						FaceWarpJava.logMessage("WarpCanv.paint array " + e);
						errorLogged = true;
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			if(!errorLogged){
				FaceWarpJava.logMessage("WarpCanv.paint mem " + e);
				errorLogged = true;
			}
		}
	}
	
	// Screen instance
	protected void handleKey(int key)
	// needs app.worker
	{
		try
		{
			// Fire or key -11 requests a new picture; the other actions request the next or
			// previous warp, and any key wakes the worker.
			if (canvas.getGameAction(key) == Canvas.FIRE || key == -11)
			{
				app.worker.pendingNewPicture = true;
			}
			else if (canvas.getGameAction(key) == Canvas.DOWN)
			{
				app.worker.pendingNextWarp = true;
			}
			else if (canvas.getGameAction(key) == Canvas.RIGHT)
			{
				app.worker.pendingNextWarp = true;
			}
			else if (canvas.getGameAction(key) == Canvas.UP)
			{
				app.worker.pendingPrevWarp = true;
			}
			else if (canvas.getGameAction(key) == Canvas.LEFT)
			{
				app.worker.pendingPrevWarp = true;
			}
			// Set even for keys that map to no action.
			app.worker.active = true;
		}
		catch (Throwable exc)
		{
		}
	}
	
	// Screen instance
	protected void onLeave()
	{
	}
	
	// Screen instance
	protected void onEnter()
	{
	}
	
	// Screen instance
	protected void onSizeChanged(int width, int height)
	// needs displayImage
	{
		layout();
		canvas.repaint();
	}
	
	private void layout()
	// needs canvas.width canvas.height displayImage, updates imageX imageY centerX textY cropX cropY cropWidth cropHeight
	{
		if (displayImage != null)
		{
			// Centers the image; when it is larger than the canvas the offset is 0 and the crop
			// trims it.
			imageX = Math.max(0, (canvas.getWidth() - displayImage.getWidth()) / 2);
			imageY = Math.max(0, (canvas.getHeight() - displayImage.getHeight()) / 2);
		}
		else
		{
			imageX = 0;
			imageY = 0;
		}
		centerX = canvas.getWidth() / 2;
		int lineHeight = app.defaultFont == null ? 0 : lineHeight(app.defaultFont);
		if (app.defaultFont != null)
		{
			// Keeps a text line above the image: with font height 12 the line is 16, so imageY is
			// at least 16 and the baseline textY sits 4 pixels above the image.
			imageY = Math.max(imageY, lineHeight);
			textY = (imageY + app.defaultFont.getHeight()) - lineHeight;
		}
		int excessX;
		int excessY;
		if (displayImage != null)
		{
			excessX = Math.max(0, displayImage.getWidth() - canvas.getWidth());
			// Subtracting the text line makes a tall image end at the canvas bottom.
			excessY = Math.max(0, displayImage.getHeight() - (canvas.getHeight() - lineHeight));
			cropWidth = displayImage.getWidth() - excessX;
			cropHeight = displayImage.getHeight() - excessY;
			if (selMinX > -1 && selMinY > -1 && selMaxX > -1 && selMaxY > -1)
			{
				// Centers the crop on the selection, clamped to the image: a 400 wide image on a
				// 240 canvas has excessX 160, and a selection from 300 to 380 asks for (680-240)/2
				// = 220, clamped to 160.
				cropX = Math.max(0, Math.min(excessX, (selMinX + selMaxX - cropWidth) / 2));
				cropY = Math.max(0, Math.min(excessY, (((selMinY + selMaxY) - cropHeight) / 2)));
			}
			else
			{
				cropX = excessX / 2;
				cropY = excessY / 2;
			}
		}
	}
	
	public void prepareWarp() throws Throwable
	// from sourceImage, needs spots rotation, updates warpImage displayImage scaledSpots
	{
		if (app.sourceImage == null)
		{
			app.decodeImage(app.sourceBytes);
		}
		ViewState spot;
		if (spots.size() > 0)
		{
			selMaxX = selMaxY = -1;
			selMinY = Integer.MAX_VALUE;
			selMinX = Integer.MAX_VALUE;
			Enumeration spotsEnumeration = spots.elements();
			while (spotsEnumeration.hasMoreElements())
			{
				spot = (ViewState) spotsEnumeration.nextElement();
				// Each face is widened by a third of its width on both sides, raised by half its
				// height and lowered by a third: a 60x60 face at 100,50 gives x 80 to 180 and y 20
				// to 130.
				selMinX = Math.min(selMinX, spot.left - ((spot.right - spot.left) / 3));
				selMaxX = Math.max(selMaxX, spot.right + ((spot.right - spot.left) / 3));
				selMinY = Math.min(selMinY, spot.top - ((spot.bottom - spot.top) / 2));
				selMaxY = Math.max(selMaxY, (spot.bottom + ((spot.bottom - spot.top) / 3)));
			}
			int imageWidth;
			int imageHeight;
			if (rotation == 1 || rotation == 2)
			{
				imageWidth = app.sourceImage.getHeight();
				imageHeight = app.sourceImage.getWidth();
			}
			else
			{
				imageWidth = app.sourceImage.getWidth();
				imageHeight = app.sourceImage.getHeight();
			}
			// Clamping keeps the box inside the rotated image and at least one pixel wide and
			// tall.
			selMinX = Math.max(0, Math.min(imageWidth - 2, selMinX));
			selMaxX = Math.max(selMinX + 1, Math.min(imageWidth - 1, selMaxX));
			selMinY = Math.max(0, Math.min(imageHeight - 2, selMinY));
			selMaxY = Math.max(selMinY + 1, Math.min(imageHeight - 1, selMaxY));
		}
		else
		{
			selMaxX = selMaxY = -1;
			selMinX = selMinY = -1;
		}
		int availableHeight = canvas.getHeight();
		if (app.defaultFont != null)
		{
			availableHeight -= lineHeight(app.defaultFont);
		}
		// Must run after the selection is set and while sourceImage is decoded, since computeScale
		// reads both.
		int scale = computeScale(canvas.getWidth(), availableHeight);
		int scaleStep = scale / 4;
		warpImage = null;
		displayImage = null;
		// Up to eight attempts; each failure frees memory and raises scale by a quarter of its
		// first value, so 1024 becomes 1280, then 1536, and the eighth failure is rethrown.
		int retryCount = 8;
		// on failure retry with a smaller image
		while (retryCount > 0)
		{
			try
			{
				warpImage = ImageScaler.scale(app.sourceImage, rotation, scale, 9, app.worker);
				// An abort during scaling returns with displayImage null and the selection still
				// in source coordinates.
				if (!app.worker.abortRequested)
				{
					displayImage = Image.createImage(warpImage.getWidth(), warpImage.getHeight());
					break;
				}
				return;
			}
			catch (Throwable memoryError)
			{
				FaceWarpJava.logMessage("crDispIm a=" + retryCount + " " + memoryError);
				warpImage = null;
				displayImage = null;
				System.gc();
				if (retryCount == 1)
				{
					FaceWarpJava.logMessage("ImOp.resize " + memoryError);
					throw memoryError;
				}
				scale += scaleStep;
				retryCount--;
			}
		}
		if (spots.size() > 0)
		{
			// Selection bounds are moved into display coordinates with the final scale, in 9-bit
			// fixed point; scale 1024 means 2x down, so 400 becomes (400<<9)/1024 = 200.
			selMinX = (selMinX << 9) / scale;
			selMinY = (selMinY << 9) / scale;
			selMaxX = (selMaxX << 9) / scale;
			selMaxY = (selMaxY << 9) / scale;
		}
		app.sourceImage = null;
		System.gc();
		try
		{
			scaledSpots.removeAllElements();
			int i = 0;
			while (i < spots.size())
			{
				spot = (ViewState) spots.elementAt(i);
				ViewState newCoordinate = new ViewState();
				// Face boxes use the same final scale so they match warpImage pixels.
				newCoordinate.left = (spot.left << 9) / scale;
				newCoordinate.right = (spot.right << 9) / scale;
				newCoordinate.top = (spot.top << 9) / scale;
				newCoordinate.bottom = (spot.bottom << 9) / scale;
				newCoordinate.score = spot.score;
				scaledSpots.addElement(newCoordinate);
				i++;
			}
		}
		catch (Throwable mathError)
		{
			throw new Exception("wrpSqCoord " + mathError.getMessage());
		}
		try
		{
			// displayImage starts as a copy of warpImage; both then go to the warp engine with the
			// display-space face boxes.
			displayImage.getGraphics().drawImage(warpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		catch (Throwable drawError)
		{
			throw new Exception("drawWrpDspIm " + drawError.getMessage());
		}
		try
		{
			applyWarp(warpImage, displayImage, scaledSpots);
		}
		catch (Exception applyWarpError)
		{
			// With both images cleared, paint shows only the black background and text.
			warpImage = null;
			displayImage = null;
			throw new Exception("prfWarp " + applyWarpError.getMessage());
		}
	}
	
	public void loadSourceData() throws Throwable
	// from sourceBytes, updates spots sourceImage
	{
		if (app.sourceImage == null)
		{
			app.decodeImage(app.sourceBytes);
		}
		try
		{
			warpEngine.detectFaces(spots);
		}
		catch (Throwable findFacesError)
		{
			FaceWarpJava.logMessage("warpCanv newPic newSrcData " + findFacesError);
			throw findFacesError;
		}
	}
	
	public void nextWarp()
	// needs warpEngine warpImage scaledSpots displayImage, updates warpIndex
	{
		try
		{
			// Wraps over warpCount+1 values: with warpCount 3 the index cycles 0, 1, 2, 3, 0. A
			// zero divisor only logs and keeps the index.
			warpIndex = (warpIndex + 1) % (warpEngine.warpCount + 1);
		}
		catch (ArithmeticException arithmeticException)
		{
			FaceWarpJava.logMessage("nextWarp % " + arithmeticException);
		}
		try
		{
			applyWarp(warpImage, displayImage, scaledSpots);
		}
		catch (Exception applyWarpException)
		{
			FaceWarpJava.logMessage("nextWarp prfWarp " + applyWarpException);
		}
	}
	
	public void prevWarp()
	// needs warpEngine warpImage scaledSpots displayImage, updates warpIndex
	{
		warpIndex--;
		if (warpIndex < 0)
		{
			warpIndex = warpEngine.warpCount;
		}
		try
		{
			applyWarp(warpImage, displayImage, scaledSpots);
		}
		catch (Exception applyWarpException)
		{
			FaceWarpJava.logMessage("prevWarp prfWarp " + applyWarpException);
		}
	}
	
	public void applyWarp(Image source, Image destination, Vector coordinates) throws Exception
	// needs warpEngine
	{
		try
		{
			warpEngine.applyWarp(source, destination, coordinates, warpIndex);
		}
		catch (Exception warpError)
		{
			throw new Exception("imPrc " + warpError.getMessage());
		}
		// Layout and repaint happen only after the warp succeeds.
		layout();
		canvas.repaint();
	}
	
	public void saveWarp(OutputStream output) throws Throwable
	// from sourceBytes, needs warpEngine, updates sourceImage
	{
		if (app.sourceImage == null)
		{
			app.decodeImage(app.sourceBytes);
		}
		// Scale 1 with no fixed-point bits writes at source size, using spots in source
		// coordinates.
		warpEngine.writeWarpedImage(app.sourceImage, rotation, 1, 0, output, spots, warpIndex);
		app.sourceImage = null;
		System.gc();
	}
	
	public int[] saveWarpScaled(OutputStream output, int maxSize, boolean alwaysScale) throws Throwable
	// needs warpEngine
	{
		if (app.sourceImage == null)
		{
			app.decodeImage(app.sourceBytes);
		}
		int scale = 512;
		int outputWidth;
		int outputHeight;
		if (alwaysScale || app.sourceImage.getHeight() > maxSize || app.sourceImage.getWidth() > maxSize)
		{
			// Shrinks so the longest side becomes maxSize: 1600x1200 with maxSize 640 gives scale
			// 1280 and output 640x480; with alwaysScale a smaller image is enlarged instead.
			scale = (Math.max(app.sourceImage.getHeight(), app.sourceImage.getWidth()) << 9) / maxSize;
		}
		warpEngine.writeWarpedImage(app.sourceImage, rotation, scale, 9, output, spots, warpIndex);
		if (rotation == 1 || rotation == 2)
		{
			outputWidth = app.sourceImage.getHeight();
			outputHeight = app.sourceImage.getWidth();
		}
		else
		{
			outputWidth = app.sourceImage.getWidth();
			outputHeight = app.sourceImage.getHeight();
		}
		int[] result = new int[] {(outputWidth << 9) / scale, (outputHeight << 9) / scale};
		app.sourceImage = null;
		System.gc();
		return result;
	}
	
	public int computeScale(int maxWidth, int maxHeight)
	// from sourceImage rotation selMinX selMinY selMaxX selMaxY
	{
		int sourceWidth;
		int sourceHeight;
		if (rotation == 1 || rotation == 2)
		{
			sourceWidth = app.sourceImage.getHeight();
			sourceHeight = app.sourceImage.getWidth();
		}
		else
		{
			sourceWidth = app.sourceImage.getWidth();
			sourceHeight = app.sourceImage.getHeight();
		}
		// The smaller ratio fits one side and lets the other overflow for layout to crop:
		// 1200x1600 on 240x300 gives min(2560, 2730) = 2560, so 1600 rows become 320.
		int scale = Math.min((sourceWidth << 9) / maxWidth, (sourceHeight << 9) / maxHeight);
		if (selMinX > -1 && selMinY > -1 && selMaxX > -1 && selMaxY > -1)
		{
			// A selection larger than the visible area at that scale raises the scale until it
			// fits: 1550 selected rows against 300*2560>>9 = 1500 visible give 1550*512/300 =
			// 2645.
			if (selMaxX - selMinX > (maxWidth * scale >> 9))
			{
				scale = (selMaxX - selMinX << 9) / maxWidth;
			}
			if (selMaxY - selMinY > (maxHeight * scale >> 9))
			{
				scale = (selMaxY - selMinY << 9) / maxHeight;
			}
		}
		return scale;
	}
	
	private int lineHeight(Font font)
	{
		// A text line is the font height plus a third of it, 16 for a 12 pixel font.
		return font.getHeight() + (font.getHeight() / 3);
	}
}
