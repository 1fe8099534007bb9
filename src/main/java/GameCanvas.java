/*
 * Runs a full-screen game on a Nokia FullCanvas: the constructor reads the screen size and loads
 * images and sprite sheets, and startThread runs this object's run loop on a new thread.
 * Paint-time code in drawMenu chooses between the title screen, with its timed reveal and menu
 * entry animation, and the in-game scenes with their menu overlays, all driven by static state
 * fields. Movement starts when rollPathLength rolls a step count into pathLength. computePathFrom
 * then walks the hero's tile grid one corridor at a time, flags each step that lands on a living
 * enemy, and hands off to heroMove. Background MIDI is played through an MMAPI Player that
 * playMusic creates and releasePlayer tears down.
 */

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏画布类
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * 构造函数
	 */
	public GameCanvas()
	{
		// 初始化屏幕数据
		screenWidth = getWidth();
		// These overwrite the static 176x208 defaults, so every drawing method that centres on
		// screenWidth and screenHeight uses the real canvas size.
		screenHeight = getHeight();

		titleBackgroundImage = loadImage("/MoInternet.png");// 初始背景画
		// actionImage is an instance field whose initializer has already run before this
		// constructor body, and cardImage is static, so both are loaded by this point.
		chanceSprite = new AnimatedSprite(actionImage, "chance.bin");
		cardButton = new TileSheet(cardImage, 23, 25);// 扑克
		// Runs after the images and sheets above are assigned, so anything it reads from them is
		// already set.
		dealCards(true);
	}

	/**
	 * 启动游戏
	 */
	public final void startThread()
	{
		// Each call starts another thread on this same object, and every such thread shares all of
		// its fields.
		new Thread(this).start();
	}

	/**
	 * 寻路：从人物当前位置沿选择的方向走，遇到岔路或死路为止
	 * 
	 * @param direction 起步方向(-1上 -2下 -3左 -4右)
	 */
	private void computePathFrom(int direction)
	{
		// Both arrays get one slot per step (1 to 5 from rollPathLength); new arrays start as 0 and
		// false, so any step the walk stops before stays 0, meaning no move.
		path = null;
		path = new byte[pathLength];
		pathValid = null;
		pathValid = new boolean[pathLength];
		int oldRow = 0;
		int oldCol = 0;
		// hero.tileX is used as the column and hero.tileY as the row of the starting tile.
		byte col = hero.tileX;
		byte row = hero.tileY;
		byte[] buffer;
		// One slot longer than the path because step i stores the heading for step i+1 in
		// buffer[i+1]; buffer[1] seeds the first heading.
		buffer = new byte[pathLength + 1];// 记录每一步人物的方向
		buffer[0] = facing;

		// Only -1 to -4 are handled; each becomes the matching positive step code for step 0 and
		// the heading for step 1.
		switch (direction)
		{
			case -4:
				path[0] = 4;
				buffer[1] = -4;
				break;
			case -3:
				path[0] = 3;
				buffer[1] = -3;
				break;
			case -2:
				path[0] = 2;
				buffer[1] = -2;
				break;
			case -1:
				path[0] = 1;
				buffer[1] = -1;
				break;
		}
		// Each pass first applies the previous step to row and col, then looks at the four
		// neighbours of the tile just reached.
		for (byte i = 1; i < pathLength; i = (byte) (i + 1))
		{
			for (byte j = 0; j < 4; j = (byte) (j + 1))
			{
				neighborOpen[j] = false;
			}
			switch (path[i - 1])
			{
				case 1:
					row--;
					break;
				case 2:
					row++;
					break;
				case 3:
					col--;
					break;
				case 4:
					col++;
					break;
			}
			// A neighbour is open when it lies inside the map and its cell value is neither 0 nor
			// 9; slots 0 to 3 mean up, down, left and right.
			if ((row > 0) && (map.cells[(row - 1)][col] != 0) && (map.cells[(row - 1)][col] != 9))
			{
				neighborOpen[0] = true;
			}
			if ((row < map.rows - 1) && (map.cells[(row + 1)][col] != 0) && (map.cells[(row + 1)][col] != 9))
			{
				neighborOpen[1] = true;
			}
			if ((col > 0) && (map.cells[row][(col - 1)] != 0) && (map.cells[row][(col - 1)] != 9))
			{
				neighborOpen[2] = true;
			}
			if ((col < map.cols - 1) && (map.cells[row][(col + 1)] != 0) && (map.cells[row][(col + 1)] != 9))
			{
				neighborOpen[3] = true;
			}

			// The tile behind the heading is cleared first. An open tile ahead with no side exits
			// continues straight, and an open tile ahead with a side exit stops (0). With the way
			// ahead blocked, no side exits turns back, both sides open stops, and one side open
			// turns into it. Example: heading right with right closed and only up open gives 1,
			// up.
			switch (buffer[i])
			{
				case -4: // 向选择的方向走
					neighborOpen[2] = false;
					if (neighborOpen[3])
					{
						if (!neighborOpen[0] && !neighborOpen[1])
						{
							chosenDir = 4;// 右
						}
						else
						{
							chosenDir = 0;// 岔路，停止
						}
					}
					else if (!neighborOpen[0] && !neighborOpen[1])
					{
						chosenDir = 3;// 左
					}
					else if (neighborOpen[1] && neighborOpen[0])
					{
						chosenDir = 0;// 岔路，停止
					}
					else if (neighborOpen[0])
					{// 上
						chosenDir = 1;

					}
					else
					{
						chosenDir = 2;
					}// 下
					break;
				case -3: // 向选择的方向走
					neighborOpen[3] = false;
					if (neighborOpen[2])
					{
						if (!neighborOpen[0] && !neighborOpen[1])
						{
							chosenDir = 3;
						}
						else
						{
							chosenDir = 0;
						}
					}
					else if (!neighborOpen[0] && !neighborOpen[1])
					{
						chosenDir = 4;
					}
					else if (neighborOpen[1] && neighborOpen[0])
					{
						chosenDir = 0;
					}
					else if (neighborOpen[0])
					{
						chosenDir = 1;
					}
					else
					{
						chosenDir = 2;
					}
					break;
				case -2: // 向选择的方向走
					neighborOpen[0] = false;
					if (neighborOpen[1])
					{
						if (!neighborOpen[2] && !neighborOpen[3])
						{
							chosenDir = 2;
						}
						else
						{
							chosenDir = 0;
						}
					}
					else if (!neighborOpen[2] && !neighborOpen[3])
					{
						chosenDir = 1;
					}
					else if (neighborOpen[2] && neighborOpen[3])
					{
						chosenDir = 0;
					}
					else if (neighborOpen[2])
					{
						chosenDir = 3;
					}
					else
					{
						chosenDir = 4;
					}
					break;
				case -1: // 向选择的方向走
					neighborOpen[1] = false;
					if (neighborOpen[0])
					{
						if (!neighborOpen[2] && !neighborOpen[3])
						{
							chosenDir = 1;
						}
						else
						{
							chosenDir = 0;// 岔路，停止
						}
					}
					else if (!neighborOpen[2] && !neighborOpen[3])
					{
						chosenDir = 2;
					}
					else if (neighborOpen[2] && neighborOpen[3])
					{
						chosenDir = 0;
					}
					else if (neighborOpen[2])
					{
						chosenDir = 3;
					}
					else
					{
						chosenDir = 4;
					}
					break;
			}
			// The chosen code becomes this step, and its negative becomes the heading for the next
			// pass.
			path[i] = chosenDir;
			switch (chosenDir)
			{
				case 1:
					buffer[(i + 1)] = -1;
					break;
				case 2:
					buffer[(i + 1)] = -2;
					break;
				case 3:
					buffer[(i + 1)] = -3;
					break;
				case 4:
					buffer[(i + 1)] = -4;
			}
			// A fork ends the walk early and leaves the remaining steps at 0.
			if (chosenDir == 0)
			{
				break;
			}
		}

		// 标记路径上遇到敌人的格子
		byte col2 = hero.tileX;
		byte row2 = hero.tileY;
		for (int i = 0; i < pathLength; i++)
		{
			pathValid[i] = false;
			switch (path[i])
			{
				case 1:
					row2--;
					break;
				case 2:
					row2++;
					break;
				case 3:
					col2--;
					break;
				case 4:
					col2++;
					break;
			}
			attackFlag = false;
			for (byte j = 0; j < enemyCount; j = (byte) (j + 1))
			{
				// An enemy counts while its hp is 0 or more; only the first matching index is
				// taken per tile.
				if ((enemyTileX[j] == col2) && (enemyTileY[j] == row2)
						&& (enemyHp[j] >= 0))
				{
					// Overwritten on every match, so encounterEnemy ends up holding the enemy found
					// on the furthest flagged step.
					encounterEnemy = j;
					attackFlag = true;
					break;
				}
			}
			if (attackFlag)
			{
				pathValid[i] = true;
				attackFlag = false;
			}
		}

		// Called only after path and pathValid are both filled for this roll.
		heroMove();
	}

	/**
	 * 释放播放器
	 */
	public final void releasePlayer()
	{
		// Each step has its own try, so a failure in one, including a null player, does not skip
		// the later steps; the order follows the MMAPI stop, deallocate, close lifecycle.
		try
		{
			player.stop();
		}
		catch (Exception ee)
		{
		}
		try
		{
			player.deallocate();
		}
		catch (Exception ee)
		{
		}
		try
		{
			player.close();
		}
		catch (Exception ee)
		{
		}
		try
		{
			player = null;
		}
		catch (Exception ee)
		{
		}
		// Only a hint to the VM to reclaim the released player.
		System.gc();
	}

	/**
	 * 音乐处理
	 * 
	 * @param isLoop 是否循环播放
	 * @param musicType 播放音乐的序号
	 */
	public final void playMusic(boolean isLoop, int musicType)
	{
		// 音乐播放异常处理
		InputStream is = null;
		String name = null;
		// Indexes 0 to 3 each pick one MIDI resource; any other value leaves name null.
		switch (musicType)
		{
			case 0:
				name = "/music0.mid";
				break;

			case 1:
				name = "/music1.mid";
				break;
			case 2:
				name = "/music2.mid";
				break;

			case 3: // 输了的音乐
				name = "/fail.mid";
				break;
		}
		try
		{
			// This only drops the reference; it does not stop or close an earlier player, which is
			// what releasePlayer does.
			if (player != null)
			{
				player = null;
			}
		}
		catch (Exception ee)
		{
		}
		try
		{
			is = this.getClass().getResourceAsStream(name);
			player = Manager.createPlayer(is, "audio/midi");
			if (isLoop)
			{
				// In MMAPI a loop count of -1 repeats forever, and 1 plays once.
				player.setLoopCount(-1); // 循环播放
			}
			else
			{
				player.setLoopCount(1); // 不循环播放
			}
			// The player must be realized before getControl can return its VolumeControl; the
			// level is set on MMAPI's 0 to 100 scale before prefetch and start.
			player.realize();// 获取音乐资源
			VolumeControl vc = (VolumeControl) player
					.getControl("VolumeControl");
			vc.setLevel(50);
			player.prefetch();
			player.start(); // 开始播放
		}
		catch (Exception e)
		{
		}
		try
		{
			// This close has its own try, so a null stream from a failed lookup is tolerated.
			is.close();
		}
		catch (Exception ee)
		{
		}
		System.gc();
	}

	/**
	 * 随机生成步数(1~5)
	 */
	private void rollPathLength()
	{
		// If randomBelow(5) yields 0 to 4, adding 1 gives a step count of 1 to 5.
		pathLength = (byte) randomBelow(5);
		pathLength = (byte) (pathLength + 1);
	}

	/**
	 * 绘制菜单
	 */
	private void drawMenu()
	{

		// A stateUnderMenu of 0 or less draws the title screen; otherwise stateUnderMenu picks the scene
		// and menuItem picks an overlay.
		if (stateUnderMenu <= 0)
		{ // 从坐标(0,0)到结束的坐标(screenWidth,screenHeight)显示黑色(0)
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleBackgroundImage, screenWidth >> 1,
					screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			String str = "SOFTSTAR 2006";
			int w = smallFont.stringWidth(str);
			// Shift binds more loosely than subtraction, so this is (screenWidth - w) / 2; with
			// width 176 and w 76, sx is 50.
			int sx = screenWidth - w >> 1;
			int sy = 185;
			// 标题菜单的入场动画是否已结束
			if (collided)
			{
				// Once the entry animation has ended, menuItem 1 to 4 highlights title item
				// menuItem-1.
				switch (menuItem)
				{
					case 1:
						titleMenu.setIndex(0);
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								150, Graphics.HCENTER | Graphics.TOP);
						// confirmDelay makes the highlight bob: 0 or below sits at rest, even
						// values lift it 1 px and odd values lower it 1 px. Half the cell height
						// is added because drawCentered centres the cell on this point.
						if (confirmDelay <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (confirmDelay % 2 == 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) - 1);
						}
						else
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) + 1);
						}
						titleMenu.drawCentered(graphics);
						drawOutlinedText(str, sx, 185, smallFont, 0, 16777215);
						break;
					case 2:
						titleMenu.setIndex(1);
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								150, Graphics.HCENTER | Graphics.TOP);
						if (confirmDelay <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (confirmDelay % 2 == 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) - 1);
						}
						else
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) + 1);
						}
						titleMenu.drawCentered(graphics);
						drawOutlinedText(str, sx, sy, smallFont, 0, 16777215);
						break;
					case 3:
						titleMenu.setIndex(2);
						// Item 3 shows the help page in place of the menu while pageShown is set.
						if (pageShown)
						{
							drawHelp();
						}
						else
						{
							graphics.drawImage(menuFrameImage, screenWidth >> 1,
									150, Graphics.HCENTER | Graphics.TOP);
							if (confirmDelay <= 0)
							{
								titleMenu.setPosition(screenWidth >> 1, 162
										+ (titleMenu.cellHeight >> 1));
							}
							else if (confirmDelay % 2 == 0)
							{
								titleMenu.setPosition(screenWidth >> 1, 162
										+ (titleMenu.cellHeight >> 1) - 1);
							}
							else
							{
								titleMenu.setPosition(screenWidth >> 1, 162
										+ (titleMenu.cellHeight >> 1) + 1);
							}
							titleMenu.drawCentered(graphics);
							drawOutlinedText(str, sx, sy, smallFont, 0,
									16777215);
						}
						break;
					case 4:
						titleMenu.setIndex(3);
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								150, Graphics.HCENTER | Graphics.TOP);
						if (confirmDelay <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (confirmDelay % 2 == 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) - 1);
						}
						else
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1) + 1);
						}
						titleMenu.drawCentered(graphics);
						drawOutlinedText(str, sx, sy, smallFont, 0, 16777215);
						break;
				}
			}// 标题菜单的入场动画
			else if (velocityY > 0)
			{
				// Entry animation: each repaint draws the frame at one fixed y for frames 1 to 7,
				// then advances velocityY by one.
				switch (velocityY)
				{
					case 1: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								100, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 111
								+ (titleMenu.cellHeight >> 1));
					}
						break;
					case 2: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								116, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 127
								+ (titleMenu.cellHeight >> 1));
					}
						break;
					case 3: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								146, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 157
								+ (titleMenu.cellHeight >> 1));
					}
						break;
					case 4: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								154, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 168
								+ (titleMenu.cellHeight >> 1));
					}
						break;
					case 5: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								151, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 163
								+ (titleMenu.cellHeight >> 1));
						// Frame 5 also draws the caption 2 px lower.
						sy = 187;
					}
						break;
					case 6: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								152, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 162
								+ (titleMenu.cellHeight >> 1));
					}
						break;
					case 7: {
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								150, Graphics.HCENTER | Graphics.TOP);
						titleMenu.setPosition(screenWidth >> 1, 162
								+ (titleMenu.cellHeight >> 1));
						// From the next repaint on, the collided branch draws the menu and this
						// animation stops.
						collided = true;
						musicOn = true;

						// musicOn was set true just above, so the looping title music always
						// starts here on frame 7.
						if (musicOn)
						{
							playMusic(true, 0);
						}
					}
						break;
				}
				velocityY++;
				titleMenu.drawCentered(graphics);
				drawOutlinedText(str, sx, sy, smallFont, 0, 16777215);
			}
			else
			{
				// 文字逐步显现的效果
				graphics.setClip(sx, 185, deltaX, smallFont
						.getHeight());
				drawOutlinedText(str, sx, 185, smallFont, 0, 16777215);
				graphics.setClip(sx + deltaX, 185, velocityX,
						smallFont.getHeight());
				drawOutlinedText(str, sx, 185, smallFont, 16777215, 16777215);
				// The full clip is restored so later drawing in this paint is not cut to the text
				// band.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (deltaX > w)
				{
					velocityY = 1;
				}
				else
				{
					deltaX += velocityX;
				}
			}
		}
		else
		{	
			switch (stateUnderMenu)
			{
				// Scene 4 draws the map scene with the card row; scene 5 draws the grid scene with
				// the border image over the bottom 34 px and the choices.
				case 4:
					drawBackdrop();
					map.drawCells(graphics);
					overlay.paint(graphics);
					drawShadowsAndSprites();
					drawHud();
					drawCardRow();
					break;
				case 5: {
					drawBackdrop();
					drawGrid();
					paintScene();
					drawHud();
					graphics.drawImage(edgeImage, 0, screenHeight - 34, 0);
					drawChoices();
				}
					break;
			}
			// menuItem 8 to 10 overlay in-game menu button menuItem-8 plus the soft keys; with
			// pageShown set, 8 shows help and 9 shows drawStatusSheet.
			switch (menuItem)
			{
				case 8:
					if (pageShown)
					{
						drawHelp();
					}
					else
					{
						menuButton.setIndex(0);
						menuButton.drawCentered(graphics);
						drawSoftKeys();
					}
					break;
				case 9:
					if (pageShown)
					{
						drawStatusSheet();
					}
					else
					{
						menuButton.setIndex(1);
						menuButton.drawCentered(graphics);
						drawSoftKeys();
					}
					break;
				case 10:
					menuButton.setIndex(2);
					menuButton.drawCentered(graphics);
					drawSoftKeys();
					break;
			}
		}
	}

	/**
	 * Draws s in outlineColor at one-pixel offsets left, right, up and down, then in textColor on
	 * top, which gives a 1 px outline; colours are 0xRRGGBB, so 16777215 is white.
	 */
	private void drawOutlinedText(String s, int x, int y, Font f, int outlineColor, int textColor)
	{
		graphics.setFont(f);
		graphics.setColor(outlineColor);
		graphics.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(textColor);
		graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private void drawSoftKeys()
	{
		// menuItem 8, 9 and 10 pick labels 0, 1 and 2; any other mode falls back to label 0.
		int index = 0;
		switch (menuItem)
		{
			case 8:
				index = 0;
				break;
			case 9:
				index = 1;
				break;
			case 10:
				index = 2;
				break;
		}
		graphics.setFont(smallFont);
		graphics.setColor(0);
		graphics.drawString(helpLabels[index], 3, 174, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawString(helpLabels[index], 5, 174, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawString(helpLabels[index], 4, 173, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.drawString(helpLabels[index], 4, 175, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString(helpLabels[index], 4, 174, Graphics.BOTTOM
				| Graphics.LEFT);
		// The Nokia DirectGraphics is fetched from the current graphics on each call so that the
		// arrow image can be drawn rotated 90 and 270 degrees.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		directGraphics.drawImage(sendUpImage, 2, 196, Graphics.TOP | Graphics.LEFT,
				DirectGraphics.ROTATE_90);
		directGraphics.drawImage(sendUpImage, 18, 196, Graphics.TOP | Graphics.LEFT,
				DirectGraphics.ROTATE_270);
	}

	/**
	 * Help page: a black screen with the info image centred and the back image 2 px in from the
	 * bottom-right corner; the text is drawn only when messages is set.
	 */
	private void drawHelp()
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(infoImage, screenWidth >> 1, screenHeight >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(backImage, screenWidth - 2, screenHeight - 2,
				Graphics.RIGHT | Graphics.BOTTOM);
		if (messages != null)
		{
			graphics.setFont(smallFont);
			String str = pageLabel();
			int w = smallFont.stringWidth(str);
			directGraphics = DirectUtils.getDirectGraphics(graphics);
			// The two rotated arrows sit 4 px outside each end of the centred page label.
			directGraphics.drawImage(sendUpImage, (screenWidth >> 1) - (w >> 1) - 4, 12,
					Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_90);
			directGraphics.drawImage(sendUpImage, (screenWidth >> 1) + (w >> 1) + 4, 12,
					Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
			drawOutlinedText(str, screenWidth - w >> 1, 15, smallFont, 0,
					16777215);
			graphics.setFont(smallFont);
			graphics.setColor(0);
			// loopIndex is a shared static byte used as the row counter.
			for (loopIndex = 0; loopIndex < messages.size(); loopIndex++)
			{
				try
				{
					str = (String) messages.elementAt(loopIndex);
				}
				catch (Exception ee)
				{
				}
				if (str != null)
				{
					w = smallFont.stringWidth(str);
					// Rows start at y 30 and are 14 px apart, so row 3 lands at y 72.
					graphics.drawString(str, screenWidth - w >> 1, 14
							* loopIndex + 30, 0);
				}
			}
		}
	}

	/** 音乐播放器 */
	private Player player;

	public static boolean soundOn = false;

	/** 帮助页面的文字行 */
	private Vector messages = null;

	public DirectGraphics directGraphics = null;

	public boolean running = false;

	/** 表示游戏是否处于活动(激活)状态 */
	public boolean active = false;

	/** 表示游戏是否脏 */
	public boolean quitRequested = false;

	/** 游戏屏幕的宽 */
	public static int screenWidth = 176;

	/** 游戏屏幕的高 */
	public static int screenHeight = 208;

	/** 小字体 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 大字体 */
	public static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);

	public static byte gameState = 1;

	/**
	 * Values of 0 or less mean the title screen; 4 and 5 pick the in-game scenes drawn by
	 * drawMenu.
	 */
	public static byte stateUnderMenu;

	/** 当前选中的菜单项 */
	public static byte menuItem = 1;

	/** 是否显示帮助页面 */
	public static boolean pageShown = false;

	public static byte loadCardState = 1;

	public static byte pathFlag = 0;

	public static byte messagePop;

	/**
	 * Every drawing method here draws through this field, so it must be set before any of them
	 * runs.
	 */
	private Graphics graphics = null;

	private int durationIndex;

	/** 键盘上的键码 */
	private int keyCode;

	private int timer;

	/** 软键菜单文字 */
	private String[] helpLabels = {
			"\u5e2e\u52a9", // 帮助
			"\u72b6\u6001", // 状态
			"\u9000\u51fa", // 退出
			"\u4efb\u52a1" // 任务
	};

	/** 数据输入流 */
	private InputStream internetDataStream = null;

	private int startDrawPosition;

	private int textOffset;

	public static byte hp;

	public static byte stageIndex;

	public static byte roundIndex;

	/** 默认的输入字符串 */
	public static String iputchar = "";

	private static boolean exit = false;

	public static byte choicesState;

	public static boolean saveExists = false;

	public static byte avoidCount;

	private boolean avoid = false;

	public RecordStore recordStore = null;

	public static byte menuLevel;

	// 菜单选择动画的计数
	public static byte confirmDelay = -1;

	private int press = 0;

	public ScriptScreen scriptScreen;

	public AnimatedSprite currentSprite;

	private AnimatedSprite overlaySprite = null;

	private int tick;

	private Image menuFrameImage = loadImage("/showMenuFrame.png");

	private static Image heroImage = loadImage("/hero.png");

	private Image backImage = loadImage("/back.png");

	private Image infoImage = loadImage("/infoCanvas.png");

	private boolean choosing;

	private int offsetX;

	private int monsterY;

	public static AnimatedSprite chanceSprite;

	private Image writeBankImage = loadImage("/writeBank.png");

	public Image shadowImage = loadImage("/shadow.png");

	private byte cursorMonster = -1;

	private boolean[] markers;

	private Image heroInfoImage = loadImage("/HeroInfo.png");

	private Image enemyInfoImage = loadImage("/EnemyInfo.png");

	/** 寻路时是否在当前格子找到敌人 */
	private boolean attackFlag = false;

	public static byte infoType;

	private byte cardState = 0;

	private byte stepIndex;

	/** 路径上每一步是否遇到敌人 */
	private boolean[] pathValid;

	private byte actionLimit = 6;

	/** 标题菜单的入场动画是否已结束 */
	private boolean collided = false;

	private byte moveCount;

	private byte[] slots = new byte[4];

	/** 路径上每一步的方向(1上 2下 3左 4右 0停止) */
	private byte[] path;

	/** 上下左右四个方向是否可走 */
	private boolean[] neighborOpen = new boolean[4];

	private AnimatedSprite killSprite = new AnimatedSprite("killslap");

	private AnimatedSprite respawnEffect = null;

	private byte stepX;

	private byte stepY;

	/** 地图 */
	public MapRenderer map;

	public TransmitOverlay overlay;

	/** 本次可走的步数 */
	private byte pathLength;

	private byte enemyTotal;

	private byte[] spawnX;

	private byte[] spawnY;

	/**
	 * Static initializers run in text order, so heroImage, declared earlier, is already loaded
	 * when this sheet is built.
	 */
	public static FrameAnimation heroSprite = new FrameAnimation(heroImage, 49, 40);

	public static int cameraX;

	public static int cameraY;

	public static int scrollX;

	public static int scrollY;

	/** 目前人物面对方向 */
	public static byte facing = -1;

	/** 当前人物选择的方向 */
	public static byte chosenDir = -1;

	/** 游戏主逻辑角色 */
	public static TransmitConfig hero = null;

	/** 当前敌人个数 */
	private static byte enemyCount;

	private static TileSheet[] enemies = null;

	/** 敌人的血量 */
	private byte[] enemyHp = null;

	/** 攻击时候对方人物面对我方的方向 */
	private byte[] enemyFacing = null;

	/** 当前攻击的敌人的序号 */
	private byte activeMonster = -1;

	private boolean 消除意志 = false;

	/** 敌人在地图上的横坐标 */
	private byte[] enemyTileX;

	/** 敌人在地图上的纵坐标 */
	private byte[] enemyTileY;

	private static int[] enemyOffsetX;

	private static int[] enemyOffsetY;

	private Image bonusImage = null;

	private boolean bannerActive = false;

	private byte attackCount;

	private byte attackStep;

	private byte[] actionSeq;

	/** 路径上遇到的敌人的序号 */
	private byte encounterEnemy;

	private byte maxActions = 7;

	private byte totalAttack;

	private AnimatedSprite playingManager = null;

	private AnimatedSprite[] effectSprites;

	private Vector msg;

	private Vector pendingList;

	private Vector damageNumbers;

	private byte listIndex;

	private boolean[] element = null;

	private byte targetSlot = -1;

	private byte targetIndex = -1;

	private byte cardCount;

	private byte index = -1;

	/** 游戏中的菜单 */
	private TileSheet menuButton = new TileSheet(loadImage("/playingMenu.png"),
			13, 16);

	/** 标题菜单 */
	private TileSheet titleMenu = new TileSheet(loadImage("/titleMenu.png"), 70,
			18);

	/** 地牢边框图 */
	private static Image edgeImage = loadImage("/dungeonedge.png");

	private static Image systemImage = loadImage("/system.png");

	private static TileSheet arrowButton = new TileSheet(
			loadImage("/arrow.png"), 25, 23);

	private static TileSheet digitSheet = new TileSheet(
			loadImage("/figue.png"), 5, 7);

	/** 扑克 */
	private TileSheet cardButton = null;

	/**
	 * Loaded at class initialization, so it is ready when the constructor builds cardButton from
	 * it.
	 */
	private static Image cardImage = loadImage("/card.png");

	private static Image bloodBarImage = loadImage("/bloodbar.png");

	private static Image numberImage = loadImage("/number.png");

	public static int[] cardData;

	private int currentCard;

	private byte cardCapacity = 5;

	private byte cardLimit = 5;

	private byte moveIndex = -1;

	private byte highlightIndex = -1;

	private int scrollOffset;

	/** 标题画面背景图片 */
	private Image titleBackgroundImage = null;

	private static boolean flashOn;

	private static byte loopIndex;

	private byte targetCount;

	/** 标题文字已显现的宽度 */
	private int deltaX;

	private int deltaY;

	private int widthOffset;

	private int heightOffset;

	/** 标题文字每帧显现的宽度 */
	private static int velocityX;

	/** 标题菜单入场动画的帧 */
	private static int velocityY;

	private boolean backFlag = false;

	/** 是否播放音乐 */
	public static boolean musicOn = false;

	private int elapsed;

	private int duration;

	private int progress;

	public static String dialogText;

	/** 默认随机数对象 */
	public Random rnd = new Random();

	public int 动作索引 = 0;

	public Image sendUpImage = loadImage("/sendUp.png");

	public Image enemyImage = loadImage("/enemy.png");

	public static TileSheet selectSprite = new TileSheet(
			loadImage("/select.png"), 18, 14);

	public Image actionImage = loadImage("/action.png");

	/** Texture of the exit and warp animations (downtrans.bin, localtrans.bin). */
	public Image transmitImage = loadImage("/transmitImage.png");

	private Vector messageList = null;
	public static boolean eventFlag = false;
	/**
	 * Turn-loop state shared with other code. This class sets it to 3 after a hero step, 4 after
	 * an enemy step, 8 when the hero path stops, 10 for a battle prompt, 13 for the next player
	 * phase and 14 for a special effect.
	 */
	public static byte boardState = 0;
	public static byte battleMode;
	private int tickCount;
	private int markX;
	private int markY;
    
    /**
     * Reset to -1 whenever advanceScroll opens a new player phase.
     */
    private byte countdown = -1;

	/**
	 * Filled only when the hero path stops. It holds one flag per direction (0 up, 1 down, 2 left,
	 * 3 right), true when that neighbour is inside the map and is not a 0 or 9 cell.
	 */
	private boolean[] arrowVisible;
	
	/**
	 * Random 0-3, picked for each battle prompt; chanceSprite plays sequence attackDir + 1.
	 */
	public static byte attackDir;
	private byte promptTicks = 0;
	/**
	 * Keeps the boardState that was current before a battle prompt replaced it with 10.
	 */
	private byte stateBeforePrompt;
	/**
	 * Counts scroll arrivals outside movementMode -1 and boss mode. At 0 it triggers enemyTurn,
	 * which resets it to 5, so only the first countdown starts at 6.
	 */
	private byte enemyTurnCountdown = 6;
	/**
	 * Scratch list of at most four open directions for the random enemy step.
	 */
	private byte[] candidateDirs = new byte[4];
	private byte subStepsLeft;
	/**
	 * Four per-frame pixel offsets for the current move; each pair of arrays sums to 22 px across
	 * and 11 px vertically.
	 */
	private byte[] moveDx, moveDy;
    private boolean respawnPending = false;
    private byte phase;
    /**
     * Moves allowed per player phase; choiceCount is reset to this value at each new phase.
     */
    private byte maxMoves = 5;
    private byte choiceCount = 5;
    private byte candidateCount;
    /**
     * Paints the character sheet over a black screen. hero must be set first, since its fields
     * are read outside any try block.
     */
    private void drawStatusSheet()
    {
    	graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    	graphics.drawImage(infoImage, (screenWidth>>1), (screenHeight>>1), Graphics.VCENTER |Graphics.HCENTER);
    	graphics.drawImage(backImage,  screenWidth-2,  screenHeight-2, Graphics.BOTTOM |Graphics.RIGHT);
    	// The clip and the negative draw offset show only the 49x40 region at (59, 120) of the
    	// sheet, placed at (16, 16).
    	graphics.setClip(16, 16, 49, 40);
    	graphics.drawImage(heroImage,  16-59, 16-120, 0);
    	// Restore the full clip so the text that follows is not cut to the portrait box.
    	graphics.setClip(0, 0, screenWidth, screenHeight);

    	//显示装备（个人信息）
        graphics.setColor(0xFFFFFF);
        // Each row draws an outlined label and then the value in black 35 px to its right, for
        // example the name label at x 55 and the value at x 90.
        drawOutlinedText ("姓名", 39+16, 16,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);
        graphics.drawString(hero.name, 39+51, 16,0);
        drawOutlinedText ("等级", 39+16, 30,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero.level), 39+51, 30,0);

        drawOutlinedText ("经验", 16+2, 62+16,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);	
        graphics.drawString(String.valueOf(hero.exp), 16+31, 62+16,0);

        drawOutlinedText ("体力", 2+16, 62+2,smallFont, 0, 0xFFFFFF);
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero.hp), 16+31, 62+2,0);
        
        drawOutlinedText ("攻击",  39+47, 62+2,smallFont, 0, 0xFFFFFF);
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero.attack), 39+76, 62+2,0);
        // The bonus is drawn 10 px right of the base value, as " + n".
        graphics.drawString(" + "+String.valueOf(hero.attackBonus), 39+86, 62+2,0);
        
        drawOutlinedText ("闪避",  39+47, 62+16,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero.dodge), 39+76, 62+16,0);
        graphics.drawString(" + "+String.valueOf(hero.dodgeBonus), 39+86, 62+16,0);

        drawOutlinedText ("任务", 2+16, 62+2+36,smallFont, 0, 0xFFFFFF);
        try {
        	  // A null scriptScreen throws here, and the empty catch only leaves the task line blank.
        	  String taskText = scriptScreen.taskText;
        	  graphics.setColor(0x000000);
        	  graphics.drawString(taskText, 2+16, 62+2+56,0);
		} catch (Exception e) {
		}        
        try
	    {
	    	    String my_strings = dialogText;
	             int y=1;
	             int begin = 0,strLength=0,cl=0,i = 0;
	         	 int scrLength = my_strings.length(); 
	    		for(i = begin + 1;i <= scrLength;i++)   
	    		{                 
	    		    cl = i - begin; 
	    			strLength = Font.getDefaultFont().substringWidth(my_strings,begin,cl);       
	    			if(strLength > screenWidth - 36)  
	    			{ 
	    			     graphics.drawString(my_strings.substring(begin,i-1), 2+16, 140+16*y-16,0 );
	    				 begin = i - 1;  
	    				 y++;    
	    			} 
	    			if(i >= scrLength)   
	    			{          
	    		     graphics.drawString(my_strings.substring(begin), 2+16, 140+16*y-16,0 );  
	    			} 
	    		} 
           
        } catch (Exception e) {}
    	   System.gc();
    }
    

    /**
     * Builds the hero path by following corridors from the hero tile. Reversing is forbidden
     * unless it is a dead end, and the walk stops (0) where a side branch opens. A second pass
     * marks each step whose tile holds an enemy with hp >= 0. Example: at (2,2) heading right,
     * with right open and no up/down at (2,2) and (3,2), it gives 4, 4. At (4,2), with right
     * blocked and only up open, it turns 1.
     */
    private void computeHeroPath() {
        path = null;
        path = new byte[pathLength];
        pathValid = new boolean[pathLength];
        byte tileX = 0, tileY = 0;
        // Entry k is the heading on arrival at step k, so it has one more slot than path; entry 0
        // comes from facing.
        byte[] prevPath = new byte[pathLength + 1];
        prevPath[0] = facing;
        for (byte step = 0; step < pathLength; step++) {
            for (byte i = 0; i < 4; i++) neighborOpen[i] = false;

            // Step 0 starts on the hero tile; later steps move one tile by the previous step's
            // direction.
            switch (step) {
                case 0:
                    tileX = hero.tileX;
                    tileY = hero.tileY;
                    break;
                default:
                    switch (path[step - 1]) {
                        case 1: tileY--; break;
                        case 2: tileY++; break;
                        case 3: tileX--; break;
                        case 4: tileX++; break;
                    }
            }
            //0上边
            if (tileY > 0 
            		&& map.cells[tileY - 1][tileX] != 0 
            		&& map.cells[tileY - 1][tileX] !=9) {
                neighborOpen[0] = true;
            }
            //1下边
            if (tileY < map.rows - 1 		
            		&& map.cells[tileY + 1][tileX] != 0 
            		&& map.cells[tileY + 1][tileX] != 9) {
                neighborOpen[1] = true;
            }
            //2左边
            if (tileX > 0 
            		&& map.cells[tileY][tileX - 1] != 0 
            		&& map.cells[tileY][tileX - 1] != 9) {
                neighborOpen[2] = true;
            }
            //3右边
            if (tileX < map.cols - 1 
            		&& map.cells[tileY][tileX + 1] != 0 
            		&& map.cells[tileY][tileX + 1] != 9) {
                neighborOpen[3] = true;
            }
            //使用上一格的路径信息决定当前格的移动
            switch(prevPath[step]) {
                case -4: // 上一步向右
                    neighborOpen[2] = false;
                    if (neighborOpen[3]) {
                        if (!neighborOpen[0] && !neighborOpen[1]) {chosenDir = 4; //没有上下 右移
                        } else {
                            chosenDir = 0;
                        }
                    } else {
                        if (!neighborOpen[0] && !neighborOpen[1]) {
                            chosenDir = 3;
                        } else if (neighborOpen[1] && neighborOpen[0]) {
                            chosenDir = 0;
                        }
                        else if (neighborOpen[0]) {
                            chosenDir = 1;
                        }
                        else {
                            chosenDir = 2;
                        }							
                    }
                    break;
                case -3:
                    neighborOpen[3] = false;
                    if (neighborOpen[2]) {
                        if (!neighborOpen[0] && !neighborOpen[1]) {
                            chosenDir = 3;
                        } else {
                            chosenDir = 0;
                        }
                    } else {
                        if (!neighborOpen[0] && !neighborOpen[1]) {
                            chosenDir = 4;
                        } else if (neighborOpen[1] && neighborOpen[0]) {
                            chosenDir = 0;
                        }
                        else if (neighborOpen[0]) {
                            chosenDir = 1;
                        }
                        else {
                            chosenDir = 2;
                        }						 
                    }
                    break;
                // Arrived moving down: up is closed, and the side checks use left/right instead of
                // up/down.
                case -2:
                    neighborOpen[0] = false;
                    if (neighborOpen[1]) {
                        if (!neighborOpen[2] && !neighborOpen[3]) {
                            chosenDir = 2;
                        } else {
                            chosenDir = 0;
                        }			
                    } else {
                        if (!neighborOpen[2] && !neighborOpen[3]) {
                            chosenDir = 1;
                        } else if (neighborOpen[2] && neighborOpen[3]) {
                            chosenDir = 0;
                        }
                        else if (neighborOpen[2]) {
                            chosenDir = 3;
                        }
                        else {
                            chosenDir = 4;
                        }							
                    }
                    break;
                case -1:
                    neighborOpen[1] = false;
                    if (neighborOpen[0]) {
                        if (!neighborOpen[2] && !neighborOpen[3]) {
                            chosenDir = 1;
                        } else {
                            chosenDir = 0;
                        }
                    } else {
                        if (!neighborOpen[2] && !neighborOpen[3]) {
                            chosenDir = 2;
                        } else if (neighborOpen[2] && neighborOpen[3]) {
                            chosenDir = 0;
                        }
                        else if (neighborOpen[2]) {
                            chosenDir = 3;
                        }
                        else {
                            chosenDir = 4;
                        }							
                    }
                    break;
            }
            path[step] = chosenDir;
            // Convert the 1-4 step into the negative heading that the next step's switch expects.
            switch(chosenDir) {
                case 1: prevPath[step + 1] = -1; break; // 向上 → -1
                case 2: prevPath[step + 1] = -2; break; // 向下 → -2
                case 3: prevPath[step + 1] = -3; break; // 向左 → -3
                case 4: prevPath[step + 1] = -4; break; // 向右 → -4
            }
            // Stopping leaves the remaining path entries at 0, which the second pass treats as
            // standing still on the same tile.
            if(chosenDir==0){
            	break;
            }
        }
        // Replay the path from the hero tile to find steps that land on an enemy.
        byte heroX = hero.tileX;
        byte heroY = hero.tileY;
        for (int index = 0; index < pathLength; index++) {
            pathValid[index] = false;
            switch (path[index]) {
            case 1:
            	heroY--;
            	break;
            case 2:
            	heroY++;
            	break;
            case 3:
            	heroX--;
            	break;
            case 4:
            	heroX++;
            	break;
            }
            attackFlag = false;
            // Only the first live slot on the tile is kept in encounterEnemy; an hp of exactly 0
            // still counts.
            for (int slot = 0; slot < enemyCount; slot++) {
                if (enemyTileX[slot] == heroX &&
                    enemyTileY[slot] == heroY &&
                    enemyHp[slot] >= 0) {
                    encounterEnemy = (byte)slot;
                    attackFlag = true;
                    break;
                }
            }
            if (attackFlag) {
                pathValid[index] = true;
                attackFlag = false;
            }
        }
    }

    /**
     * Builds a random enemy walk of pathLength steps from the active monster's tile, with no stop
     * code. rollPathLength runs before the arrays are rebuilt, and activeMonster must be a valid
     * slot.
     */
    private void computeEnemyPath() {
        path = null;
        rollPathLength();
        path = new byte[pathLength];
        pathValid = new boolean[pathLength];
        byte tileX = 0, tileY = 0;
        byte[] prevPath = new byte[pathLength + 1];
        prevPath[0] = enemyFacing[activeMonster];
        for (byte step = 0; step < pathLength; step++) {
            for (byte i = 0; i < 4; i++) neighborOpen[i] = false;
            switch (step) {
                case 0:
                    tileX = enemyTileX[activeMonster];
                    tileY = enemyTileY[activeMonster];
                    break;
                default:
                    // Enemy paths use 0-3 for up/down/left/right, one lower than hero paths.
                    switch (path[step - 1]) {
                        case 0: tileY--; 
                        break;
                        case 1: tileY++; 
                        break;
                        case 2: tileX--;
                        break;
                        case 3: tileX++;
                        break;
                    }
            }
            if (tileY > 0 
            		&& map.cells[tileY - 1][tileX] != 0 
            		&& map.cells[tileY - 1][tileX] !=9 ) {
                neighborOpen[0] = true;
            }
            if (tileY < map.rows - 1 
            		&& map.cells[tileY + 1][tileX] != 0
            		&& map.cells[tileY + 1][tileX] !=9) {
                neighborOpen[1] = true;
            }
            if (tileX > 0 
            		&& map.cells[tileY][tileX - 1] != 0 
            		&& map.cells[tileY][tileX - 1] !=9) {
                neighborOpen[2] = true;
            }
            if (tileX < map.cols - 1 		
            		&& map.cells[tileY][tileX + 1] != 0 
            		&& map.cells[tileY][tileX + 1] !=9 ) {
                neighborOpen[3] = true;
            }
            // The reverse of the last heading is excluded, and randomBelow picks uniformly among
            // the rest; reversing happens only when nothing else is open. Example: heading -4
            // (right) with up and right open gives candidates {0, 3}, and randomBelow(2) picks
            // one.
            switch(prevPath[step]) {
                case -4: 
                    candidateCount = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (loopIndex != 2 && neighborOpen[loopIndex]) {
                            candidateDirs[candidateCount] = loopIndex;
                            candidateCount++;
                        }
                    }
                    if (candidateCount > 0) {
                        loopIndex = (byte)randomBelow(candidateCount);
                        chosenDir = candidateDirs[loopIndex];
                    } else {
                        chosenDir = 2;
                    }
                    break;
                case -3:
                    candidateCount = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (loopIndex != 3 && neighborOpen[loopIndex]) {
                            candidateDirs[candidateCount] = loopIndex;
                            candidateCount++;
                        }
                    }
                    if (candidateCount > 0) {
                        loopIndex = (byte)randomBelow(candidateCount);
                        chosenDir = candidateDirs[loopIndex];
                    } else {
                        chosenDir = 3;
                    }
                    break;
                case -2:
                    candidateCount = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (loopIndex != 0 && neighborOpen[loopIndex]) {
                            candidateDirs[candidateCount] = loopIndex;
                            candidateCount++;
                        }
                    }
                    if (candidateCount > 0) {
                        loopIndex = (byte)randomBelow(candidateCount);
                        chosenDir = candidateDirs[loopIndex];
                    } else {
                        chosenDir = 0;
                    }
                    break;
                case -1:
                    candidateCount = 0;
                    for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                        if (loopIndex != 1 && neighborOpen[loopIndex]) {
                            candidateDirs[candidateCount] = loopIndex;
                            candidateCount++;
                        }
                    }
                    if (candidateCount > 0) {
                        loopIndex = (byte)randomBelow(candidateCount);
                        chosenDir = candidateDirs[loopIndex];
                    } else {
                        chosenDir = 1;
                    }
                    break;
            }
            path[step] = chosenDir;
            switch(chosenDir) {
                case 0: prevPath[step + 1] = -1; break; // 向上 → -1
                case 1: prevPath[step + 1] = -2; break; // 向下 → -2
                case 2: prevPath[step + 1] = -3; break; // 向左 → -3
                case 3: prevPath[step + 1] = -4; break; // 向右 → -4
            }
        }
        // Replay the walk. candidateCount is reused as the counter, and only the first step where
        // isHeroAt reports true is flagged before the loop ends.
        byte enemyX = enemyTileX[activeMonster];
        byte enemyY = enemyTileY[activeMonster];
        for (candidateCount = 0; candidateCount < pathLength; candidateCount++) {
            pathValid[candidateCount] = false;
            switch (path[candidateCount]) {
                case 0: enemyY--; 
                break;
                case 1: enemyY++;
                break;
                case 2: enemyX--;
                break;
                case 3: enemyX++;
                break;
            }
            if(isHeroAt(enemyX , enemyY)){
            	pathValid[candidateCount] =true;
            	break;
            }
        }
    }
    /**
     * Applies one step of the enemy path to the active monster and prepares its four-frame slide.
     * If that step was flagged, it opens the battle prompt.
     */
    private void applyEnemyMove() {
        // The index is 0 right after a path is built and moves forward only as pathLength shrinks.
        // With 6 steps and pathLength 4 it reads step 2.
        chosenDir = path[path.length - pathLength];
        switch (chosenDir) {
            case 0:
                enemyFacing[activeMonster] = -1; // 向上 → enemyFacing = -1
                subStepsLeft = 4;
                enemyTileY[activeMonster]--;
                moveDx = null;
                moveDy = null;
                // The four frames sum to (+22, -11); down gives (-22, +11), left (-22, -11) and
                // right (+22, +11).
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{-3,-3,-3,-2};
                boardState = 4;
                break;
            case 1:
                enemyFacing[activeMonster] = -2; // 向下 → enemyFacing = -2
                subStepsLeft = 4;
                enemyTileY[activeMonster]++;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{3,3,3,2};
                boardState = 4;
                break;
            case 2:
                enemyFacing[activeMonster] = -3; // 向左 → enemyFacing = -3
                enemyTileX[activeMonster]--;
                subStepsLeft = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{-3,-3,-3,-2};
                boardState = 4;
                break;
            case 3:
                enemyFacing[activeMonster] = -4; // 向右 → enemyFacing = -4
                enemyTileX[activeMonster]++;
                subStepsLeft = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{3,3,3,2};
                boardState = 4;
                break;
        }
        chosenDir = -1;
        // Uses the same index as the step just applied, so the prompt fires on the move that
        // reaches the target.
        if (pathValid[pathValid.length - pathLength]) {
            attackDir = (byte)randomBelow(4);
            promptTicks = 0;
            // Places the prompt 20 px right of and 45 px above the hero sprite.
            chanceSprite.posX = heroSprite.screenX + 20;
		    chanceSprite.posY = heroSprite.screenY - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceSprite.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceSprite.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceSprite.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceSprite.setSequence(4);
		      
	        break;
	        }
		                    chanceSprite.resetFrame();
                // Saves the state set by the move (4) before switching to the prompt state 10.
                stateBeforePrompt = boardState;
                battleMode = 1;
                boardState = 10;
        }
    }

    /**
     * Moves the scroll offset one velocity step toward the camera target and sets collided once
     * both axes have reached it.
     */
    private void updatePosition() {
        scrollX -= velocityX;
        scrollY -= velocityY;
        // Cleared on every call; it is set only when both axes have reached the target in their
        // direction of travel.
        collided = false;
        // 按速度向目标坐标移动，两个方向都到达时 collided 为 true
        if (velocityX <= 0 && scrollX >= cameraX) {
            if (velocityY <= 0 && scrollY >= cameraY) {
                collided = true;
            }
            else if (velocityY > 0 && scrollY <= cameraY) {
                collided = true;
            }
            else {
                // X has arrived but Y has not, so X is pinned while Y keeps moving.
                scrollX = cameraX;
            }
        }
        else if (velocityX > 0 && scrollX <= cameraX) {
            if (velocityY <= 0 && scrollY >= cameraY) {
                collided = true;
            }
            else if (velocityY > 0 && scrollY <= cameraY) {
                collided = true;
            }
            else {
                scrollX = cameraX;
            }
        }
        else if ((velocityY <= 0 && scrollY >= cameraY) || (velocityY > 0 && scrollY <= cameraY)) {
            // Only Y has arrived, so Y is pinned while X keeps moving.
            scrollY = cameraY;
        }
    }
    
    /**
     * Per-frame scroll step. On arrival it snaps to the target and branches on the caller's mode,
     * then always moves every sprite by the new scroll offset.
     */
    private void advanceScroll(byte movementMode) {
        updatePosition();
        if (collided) {
            scrollX = cameraX;
            scrollY = cameraY;
            if (movementMode == -1) {
                phase = 2;
                // Example: with 2 of 5 moves left (choiceCount 3), timer starts at -52.
                timer = -(5 - choiceCount) * 26;
                boardState = 13;
                // Refill only when at least one move was spent this phase.
                if (choiceCount < maxMoves) {
                    refillLastCard();
                }
                choiceCount = maxMoves;
				countdown = -1;
            }
            else if (respawnPending){
				// A pending respawn starts a fixed-position effect at (68, 147) and hands control to
				// state 14.
				respawnEffect = new AnimatedSprite("specialeffect");
				respawnEffect.setSequence(0);
				respawnEffect.resetFrame();
				respawnEffect.posX = 68;
				respawnEffect.posY = 147;
				respawnEffect.moving = true;
				boardState = 14;
            }
            else{
				enemyTurnCountdown--;
				if (enemyTurnCountdown <= 0) {
					// After the countdown the enemies take a step, and the counter restarts at 5
					// inside enemyTurn.
					enemyTurn();
				}
            }
            
        }
        // Sprite positions are recomputed every frame, arrived or not, as scroll plus each
        // sprite's base offset.
        heroSprite.screenX = (scrollX +hero.pixelX);
        heroSprite.screenY = (hero.pixelY  + scrollY);
        for (loopIndex = 0; loopIndex < enemyCount; loopIndex++) {
            enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
            enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        }
    }

    /**
     * Runs one enemy step: builds a fresh path, applies its first move and restarts the step
     * counter.
     */
    private void enemyTurn() {
        computeEnemyPath();
		applyEnemyMove();
		enemyTurnCountdown = 5;
        // This overwrites any 10 that applyEnemyMove set, so the check below repeats the prompt
        // setup with stateBeforePrompt 4 and a new attackDir.
        boardState = 4;
        if (pathValid[pathValid.length - pathLength]) {
            stateBeforePrompt = boardState;
            attackDir = (byte)randomBelow(4);
            promptTicks = 0;
            chanceSprite.posX = heroSprite.screenX + 20;
		    chanceSprite.posY = heroSprite.screenY - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceSprite.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceSprite.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceSprite.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceSprite.setSequence(4);
		      
	        break;
	        }
	        chanceSprite.resetFrame();
            battleMode = 1;
            boardState = 10;
        }
    }

    /**
     * Applies one step of the hero path. A 0 step shows the open directions around the hero
     * instead of moving, and a flagged step opens the battle prompt.
     */
    private void heroMove() {
        chosenDir = path[path.length - pathLength];
        switch (chosenDir) {
            case 0:
                // The path stopped, so arrows are computed from the hero's current tile for the
                // player to pick a direction.
                arrowVisible = null;
                arrowVisible = new boolean[4];
                for (byte i = 0; i < 4; i++) {
                    arrowVisible[i] = false;
                }
                if (hero.tileY > 0 && map.cells[hero.tileY - 1][hero.tileX] != 0 && map.cells[hero.tileY - 1][hero.tileX] != 9) {
                    arrowVisible[0] = true;
                }
                if (hero.tileY < map.rows - 1 && map.cells[hero.tileY + 1][hero.tileX] != 0 && map.cells[hero.tileY + 1][hero.tileX] != 9) {
                    arrowVisible[1] = true;
                }
                if (hero.tileX > 0 && map.cells[hero.tileY][hero.tileX - 1] != 0 && map.cells[hero.tileY][hero.tileX - 1] != 9) {
                    arrowVisible[2] = true;
                }
                if (hero.tileX < map.cols - 1 && map.cells[hero.tileY][hero.tileX + 1] != 0 && map.cells[hero.tileY][hero.tileX + 1] != 9) {
                    arrowVisible[3] = true;
                }
                boardState = 8;
                break;
            case 1:
                facing = -1;
                subStepsLeft = 4;
                // The tile changes at once; the sprite slides over four frames using
                // moveDx/moveDy.
                hero.tileY--;
			    moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{-3,-3,-3,-2};
                // moveTo takes the same 1-4 code as the path.
                heroSprite.selectSequence((byte)1);
		        boardState = 3;
                break;
            case 2:
                facing = -2;
                subStepsLeft = 4;
                hero.tileY++;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{3,3,3,2};
                heroSprite.selectSequence((byte)2);
				boardState = 3;
                break;
            case 3:
                facing = -3;
				hero.tileX--;
                subStepsLeft = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{-3,-3,-3,-2};
                heroSprite.selectSequence((byte)3);
				boardState = 3;
                break;
            case 4:
                facing = -4;
				hero.tileX++;
                subStepsLeft = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{3,3,3,2};
                heroSprite.selectSequence((byte)4);
				boardState = 3;
                break;
        }
        chosenDir = -1;
		// stateBeforePrompt becomes 3 after a move or 8 after a stop, depending on which branch ran
		// above.
		if (pathValid[pathValid.length - pathLength]) {
            stateBeforePrompt = boardState;
            attackDir = (byte)randomBelow(4);
            promptTicks = 0;
            chanceSprite.posX = heroSprite.screenX + 20;
		    chanceSprite.posY = heroSprite.screenY - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceSprite.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceSprite.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceSprite.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceSprite.setSequence(4);
		      
	        break;
	        }
		    chanceSprite.resetFrame();
                battleMode = 1;
                boardState = 10;
        }
    }
    
    /**
     * Clears the active enemy to -1 before sprites are repositioned for a new turn.
     */
    public final void startTurn() {
        activeMonster = -1;
        positionSprites();
    }

  /**
   * Sub-state read by handleBattleKeys: 5 is card choice and 4 is target choice; 97 follows a
   * confirm and 16 follows a type-6 card. At 98 any key makes keyPressed call startGame.
   */
  public static byte battlePhase = 0;

  public static byte floorNumber;

  public static byte transitionTarget = 0;

  public static byte actionState = 0;

  public static byte nextPhase;

  /**
   * Progress through the 0, 1, 3 key sequence; any other key sets it back to 0.
   */
  private int cheatKeyStep = 0;

  private AnimatedSprite reshuffleSprite = null;

  private byte lastTarget;

  /**
   * Horizontal cell step in moveHighlight and the divisor for gridX in scrollMap, so it must be
   * nonzero before scrolling.
   */
  private byte cellWidth;

  /**
   * Vertical cell step and the divisor for gridY in scrollMap; like cellWidth, it must be nonzero.
   */
  private byte cellHeight;

  private boolean newMonsterTurn = false;

  private AnimatedSprite heroBattleSprite = null;

  private Vector monsterList;

  /**
   * Six slot flags. moveHighlight stops only on slots whose flag is true, and it counts the true
   * flags to index monsterList.
   */
  private boolean[] slotTaken = null;

  private byte confirmedSelection = -1;

  private Image backdropImage = loadImage("/MoInternet.png");


  /**
   * Set to true by startGame and whenever a game begins: the transition squares grow until the
   * next screen is set up.
   */
  private static boolean transitionClosing;

  private int gridX;

  private int gridY;

  private boolean dismissed = false;

  /**
   * Handles the stored key for the boardState steps. Arrows move the card highlight or choose a
   * path or attack direction, keys -5 and 5 confirm a card, -6 opens the menu, 42 toggles music
   * and 35 sets gameState to 6; keyCode is always cleared at the end.
   */
  private void handleBoardKeys() {
    switch (this.keyCode) {
      case -1:
        switch (boardState) {
          case 8:

            // Only a shown arrow is taken; facing keeps the key code and passes it to
            // computePathFrom.
            if (arrowVisible[0]) {
              facing = -1;
              computePathFrom(facing);
            }
            break;
          case 10:
            // Only the direction matching index 0 keeps attackDir; any key here then starts state
            // 12 with a timer of 5.
            if (attackDir != 0) {
              attackDir = -1;
            }
            boardState = 12;
            timer = 5;
            break;
        }
        break;
      case -2:
        switch (boardState) {
          case 8:

            if (arrowVisible[1]) {
              facing = -2;
              computePathFrom(facing);
            }
            break;
          case 10:
            if (attackDir != 1) {
              attackDir = -1;
            }
            boardState = 12;
            timer = 5;
            break;
        }
        break;
      case -3:
        switch (boardState) {
          case 2:
            // Wraps from the first card to the last; with choiceCount 5, index 0 goes to 4.
            if (highlightIndex > 0) {
              highlightIndex--;
            } else {
              highlightIndex = (byte) (choiceCount - 1);
            }
            break;
          case 8:

            if (arrowVisible[2]) {
              facing = -3;
              computePathFrom(facing);
            }
            break;
          case 10:
            if (attackDir != 2) {
              attackDir = -1;
            }
            boardState = 12;
            timer = 5;
            break;
        }
        break;
      case -4:
        switch (boardState) {
          case 2:

            if (highlightIndex < choiceCount - 1) {
              highlightIndex++;
            } else {
              highlightIndex = 0;
            }
            break;
          case 8:

            if (arrowVisible[3]) {
              facing = -4;
              computePathFrom(facing);
            }
            break;
          case 10:
            if (attackDir != 3) {
              attackDir = -1;
            }
            timer = 5;
            boardState = 12;
            break;
        }
        break;
      case -5:
      case KEY_NUM5:
        switch (boardState) {
          case 2:
            // An out-of-range highlight is forced to 0 before cardData is read, so a confirm with
            // nothing highlighted uses the first card.
            if (highlightIndex < 0) {
              highlightIndex = 0;
            } else if (highlightIndex > 4) {
              highlightIndex = 0;
            }
            timer = 0;
            boardState = 13;

            confirmedSelection = highlightIndex;
            phase = 3;
            // Worked example: card 0x03050000 gives length 3 and type 5, and type 5 doubles the
            // length to 6.
            pathLength = (byte) ((cardData[highlightIndex] >> 24) & 0xFF);
            switch ((cardData[highlightIndex] >> 16) & 0xFF) {
              case 5:
                pathLength = (byte) (pathLength << 1);
                break;
              case 6:
                // Type 6 skips state 13. It goes to 24 and starts a card animation centred above
                // the hero sprite: x is the hero's x plus half the frame width, and y is one frame
                // height above.
                boardState = 24;
                phase = 2;
                reshuffleSprite = new AnimatedSprite(cardImage, "card.bin");
                reshuffleSprite.posX = heroSprite.screenX + (heroSprite.frameWidth >> 1);
                reshuffleSprite.posY = heroSprite.screenY - heroSprite.frameHeight;
                reshuffleSprite.setSequence(0);
                reshuffleSprite.resetFrame();
                break;
            }
            highlightIndex = -1;
            break;
        }
        break;
      case -6:
        switch (boardState) {
          case 2:
            highlightIndex = -1;
            // stateUnderMenu 4 records the screen to return to, and menuItem 8 is the first entry
            // of this menu.
            this.menuButton.setPosition(15, 184);
            gameState = 2;
            menuItem = 8;
            stateUnderMenu = 4;

            break;
        }
        break;
      case KEY_STAR:
        musicOn = !musicOn;
        if (musicOn) {
          playMusic(true, 1);
        } else {
          releasePlayer();
        }
        break;
      case KEY_POUND:
        switch (boardState) {
          case 2:
            gameState = 6;
            break;
        }
        break;
    }
    this.keyCode = 0;
  }

  /**
   * Handles the stored key for the battlePhase steps. In step 5, left and right cycle
   * highlightIndex over five cards and a confirm picks one; in step 4, left and right move the
   * target cursor through moveHighlight, a confirm commits and -7 goes back to card choice.
   */
  private void handleBattleKeys() {
    switch (this.keyCode) {
      case -3:
        switch (battlePhase) {
          case 4:
            moveHighlight(-3);

            break;
          case 5:
            if (highlightIndex > 0) {
              highlightIndex--;
            } else {
              highlightIndex = 4;
            }
            break;
        }
        break;
      case -4:
        switch (battlePhase) {
          case 4:
            moveHighlight(-4);

            break;
          case 5:
            if (highlightIndex < 4) {
              highlightIndex++;
            } else {
              highlightIndex = 0;
            }
            break;
        }
        break;
      case -5:
      case KEY_NUM5:
        switch (battlePhase) {
          case 5:
            // The whole packed card is kept in currentCard for the steps that follow.
            currentCard = cardData[highlightIndex];
            confirmedSelection = highlightIndex;

            timer = 0;
            phase = 4;
            // Types 0–3 put the target cursor on the first flagged slot and go to target choice.
            // Types 4 and 5 skip target choice and go straight to step 97. Type 6 starts the card
            // animation above heroBattleSprite.
            switch ((currentCard >> 16) & 0xFF) {
              case 0:
                moveHighlight(0);
                battlePhase = 4;
                break;
              case 1:
                moveHighlight(0);
                battlePhase = 4;
                break;
              case 2:
                moveHighlight(0);
                battlePhase = 4;
                break;
              case 3:
                moveHighlight(0);
                battlePhase = 4;
                break;
              case 4:
                highlightIndex = -1;
                battlePhase = 97;
                phase = 96;
                break;
              case 5:
                highlightIndex = -1;
                battlePhase = 97;
                phase = 96;
                break;
              case 6:
                highlightIndex = -1;


                reshuffleSprite = new AnimatedSprite(cardImage, "card.bin");

                reshuffleSprite.posX = this.heroBattleSprite.posX + (heroSprite.frameWidth >> 1);
                reshuffleSprite.posY = this.heroBattleSprite.posY - heroSprite.frameHeight;
                reshuffleSprite.setSequence(0);
                reshuffleSprite.resetFrame();
                battlePhase = 16;

                break;
            }
            break;
          case 4:
            // Committing a target also sets newMonsterTurn; this ends in the same 97/96 state that
            // types 4 and 5 reach.
            newMonsterTurn = true;
            highlightIndex = -1;
            battlePhase = 97;
            phase = 96;
            break;
        }
        break;
      case -6:
        switch (battlePhase) {
          case 4:
          case 5:
            this.menuButton.setPosition(15, 184);
            gameState = 2;
            menuItem = 8;
            // stateUnderMenu 5 makes the menu return to this handler's screen and pick track 2 for
            // music.
            stateUnderMenu = 5;
            pageShown = false;
            break;
        }
        break;
      case KEY_STAR:
        musicOn = !musicOn;
        if (musicOn) {
          playMusic(true, 2);
        } else {
          releasePlayer();
        }
        break;
      case -7:

        switch (battlePhase) {
          case 4:

            // Steps back from target choice to card choice, highlighting card 0 and clearing
            // countdown.
            battlePhase = 5;

            highlightIndex = 0;
            countdown = -1;
            break;
        }
    }
    this.keyCode = 0;
  }

  /**
   * Moves targetSlot among six slots in two rows of three, then places selectSprite over the slot.
   * Directions -3 and -4 walk a ring of up to six steps and stop on the first flagged slot. Any
   * other direction jumps to the lowest flagged slot and leaves targetSlot unchanged if no slot is
   * flagged.
   */
  private void moveHighlight(int direction) {
    switch (direction) {
      case -3:
        for (byte b = 0; b < 6; b++) {

          // The -3 ring is 0→3→4→5→2→1→0 and -4 walks it in reverse, so six steps with no flagged
          // slot end where they began.
          if (targetSlot >= 3) {
            if (targetSlot == 5) {
              targetSlot = 2;
            } else {
              targetSlot++;
            }
          } else if (targetSlot == 0) {
            targetSlot = 3;
          } else {
            targetSlot--;
          }
          if (slotTaken[targetSlot]) {
            break;
          }
        }
        break;
      case -4:
        for (byte b = 0; b < 6; b++) {

          if (targetSlot >= 3) {
            if (targetSlot == 3) {
              targetSlot = 0;
            } else {
              targetSlot--;
            }
          } else if (targetSlot == 2) {
            targetSlot = 5;
          } else {
            targetSlot++;
          }
          if (slotTaken[targetSlot]) {
            break;
          }
        }
        break;
      default:
        for (byte b = 0; b < 6; b++) {
          if (slotTaken[b]) {
            targetSlot = b;
            break;
          }
        }
        break;
    }
    byte pairedSlot = targetSlot;
    this.cursorMonster = 0;
    // Example: with flags at slots 0, 2 and 4 and targetSlot 4, cursorMonster is 2, the third entry
    // in monsterList.
    for (byte b2 = 0; b2 < 6 && b2 < targetSlot; b2++) {
      if (slotTaken[b2]) {
        this.cursorMonster = (byte) (this.cursorMonster + 1);
      }
    }
    // When the paired slot in the second row is flagged, targetIndex is counted up to that slot.
    // With flags at 1 and 4 and targetSlot 1, pairedSlot is 4 and targetIndex is 1.
    if (targetSlot < 3 && slotTaken[targetSlot + 3]) {
      pairedSlot = (byte) (targetSlot + 3);
    }
    this.targetIndex = 0;
    for (byte b2 = 0; b2 < 6 && b2 < pairedSlot; b2++) {
      if (slotTaken[b2]) {
        this.targetIndex = (byte) (this.targetIndex + 1);
      }
    }
    // Within the first row, each slot sits one cellWidth further left and one cellHeight lower.
    // The second row is shifted one cellWidth right and one cellHeight down. Both are offset by
    // getMonsterWidth and getMonsterHeight of the monster's type.
    int i = 92 + this.cellHeight;
    int j = 42 + this.cellWidth;
    switch (targetSlot) {
      case 0:
      case 1:
      case 2:
        this.selectSprite.setPosition(
            j - this.cellWidth * targetSlot + getMonsterWidth(((Entry) this.monsterList.elementAt(this.cursorMonster)).type),
            i + this.cellHeight * targetSlot - getMonsterHeight(((Entry) this.monsterList.elementAt(this.cursorMonster)).type));
        break;
      case 3:
      case 4:
      case 5:
        this.selectSprite.setPosition(
            j + this.cellWidth - this.cellWidth * (targetSlot - 3) + getMonsterWidth(((Entry) this.monsterList.elementAt(this.cursorMonster)).type),
            i + this.cellHeight + this.cellHeight * (targetSlot - 3) - getMonsterHeight(((Entry) this.monsterList.elementAt(this.cursorMonster)).type));
        break;
    }
  }

  // Converts the scroll offset to isometric grid coordinates and scrolls only while inside the map.
  private void scrollMap() {
    // Example: with cellWidth 32, cellHeight 16, scrollX 4 and scrollY 154, gridX is 2 and gridY
    // is 1, so deltaX is (2+1)/2 = 1 and deltaY is (1-2)/2 = 0, because Java integer division
    // truncates toward zero.
    this.deltaX = 68 - scrollX;
    this.deltaY = 170 - scrollY;
    this.gridX = this.deltaX / this.cellWidth;
    this.gridY = this.deltaY / this.cellHeight;
    this.deltaX = (this.gridX + this.gridY) / 2;
    this.deltaY = (this.gridY - this.gridX) / 2;
    // Keys -1 and -2 move along the deltaY axis and keys -3 and -4 along the deltaX axis, each by
    // 4 horizontally and 2 vertically; keyCode is not cleared here.
    switch (this.keyCode) {
      case -1:
        if (this.deltaY > 0) {
          scrollX -= 4;
          scrollY += 2;
        }
        break;
      case -2:
        if (this.deltaY < this.map.rows - 1) {
          scrollX += 4;
          scrollY -= 2;
        }
        break;
      case -3:
        if (this.deltaX > 0) {
          scrollX += 4;
          scrollY += 2;
        }
        break;
      case -4:
        if (this.deltaX < this.map.cols - 1) {
          scrollX -= 4;
          scrollY -= 2;
        }
        break;
    }
  }


  /**
   * The platform calls this for each key. It only records the code for the update methods, except
   * that at gameState 5 with battlePhase 98 it starts the game at once with nextPhase 5.
   */
  public final void keyPressed(int keyCode) {
    // Key sequence 0, 1, 3 restores the hero's value from its maximum.
    switch (keyCode) {
      case KEY_NUM0:
        this.cheatKeyStep = 1;
        break;
      case KEY_NUM1:
        if (this.cheatKeyStep == 1) {
          this.cheatKeyStep = 2;
          break;
        }
        this.cheatKeyStep = 0;
        break;
      case KEY_NUM3:
        if (this.cheatKeyStep == 2 && hero != null) {
          hero.hp = hero.maxHp;
        }
        this.cheatKeyStep = 0;
        break;
      default:
        this.cheatKeyStep = 0;
        break;
    }
    // Stored after the sequence check, so the digit keys 0, 1 and 3 still reach the state
    // handlers.
    this.keyCode = keyCode;
    switch (gameState) {
      case 5:
        switch (battlePhase) {
          case 98:
            nextPhase = 5;
            startGame();
            return;
        }
        break;
    }
  }

  /**
   * Switches to gameState 7 at transitionTarget 2 with both velocities zero and a redraw flagged;
   * music is released first when musicOn is on.
   */
  public final void startGame() {

    if (musicOn) releasePlayer();
    velocityY = 0;
    velocityX = 0;
    gameState = 7;
    transitionTarget = 2;

    velocityY = 0;
    velocityX = 0;
    transitionClosing = true;
  }

  public final void keyReleased(int keyCode) {}

  /**
   * Drops the overlay, map and script screen and asks for garbage collection; until they are
   * set again, code reading these fields sees null.
   */
  private void releaseResources() {
    this.overlay = null;
    this.map = null;
    this.scriptScreen = null;
    System.gc();
  }


  /**
   * Runs the title menu and is synchronized on this canvas. With no choice pending, the stored key
   * changes menuItem or turns text pages, and confirm keys either act at once or arm
   * confirmDelay. Once a choice is armed, later calls only count down until the chosen entry
   * runs.
   */
  private synchronized void updateMenu() {
    if (confirmDelay < 0) {
      switch (this.keyCode) {
        case -7:
          // In entries 8–10, -7 returns to stateUnderMenu with the first card highlighted or, if a
          // page is open, closes it.
          switch (menuItem) {
            case 8:
              if (!pageShown) {
                gameState = stateUnderMenu;
                highlightIndex = 0;
              } else {
                pageShown = false;
                messages = null;
              }
              break;
            case 9:
            case 10:
              if (!pageShown) {
                gameState = stateUnderMenu;
                highlightIndex = 0;
              } else {
                pageShown = false;
                messages = null;
              }
              break;
            case 3:
              pageShown = false;
              break;
          }
          break;
        case -4:
          switch (menuItem) {
            case 2:
              if (!pageShown) {
                menuItem = 3;
              }
              break;
            case 3:
              if (!pageShown) {
                menuItem = 4;
              } else {
                nextPage();
                // The page is rewrapped to the screen width less 4 each time it changes.
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 4:
              if (!pageShown) {
                menuItem = 1;
              }
              break;
            case 1:
              if (!pageShown) {
                if (saveExists) {
                  menuItem = 2;
                } else {
                  menuItem = 3;
                }
              }
              break;
            case 8:
              if (!pageShown) {
                menuItem = 9;
              } else {
                nextPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 9:
              if (!pageShown) {
                menuItem = 10;
              }
              break;
            case 10:
              if (!pageShown) {
                menuItem = 8;
              }
              break;
          }

          break;
        case -3:
          switch (menuItem) {
            case 2:
              if (!pageShown) {
                menuItem = 1;
              }
              break;
            case 3:
              if (!pageShown) {
                if (saveExists) {
                  menuItem = 2;
                } else {
                  menuItem = 1;
                }
              } else {
                previousPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 4:
              if (!pageShown) {
                menuItem = 3;
              }
              break;
            case 1:
              if (!pageShown) {
                menuItem = 4;
              }
              break;
            case 9:
              if (!pageShown) {
                menuItem = 8;
              }
              break;
            case 8:
              if (!pageShown) {
                menuItem = 10;
              } else {
                previousPage();
                messages = wrapText(currentPageText(), screenWidth - 4, smallFont);
              }
              break;
            case 10:
              if (!pageShown) {
                menuItem = 9;
              }
              break;
          }
          break;
        case -6:
        case -5:
        case KEY_NUM5:
          switch (menuItem) {
            case 9:
              pageShown = true;
              break;
            case 1:
            case 2:
            case 3:
              if (!pageShown) {
                // Arms the two-call countdown instead of starting the entry now.
                confirmDelay = 2;
              }
              break;
            case 4:
              if (musicOn) {
                releasePlayer();
              }
              if (!pageShown) {
                confirmDelay = 2;
              }
              break;
            case 8:
              if (!pageShown) {
                // Opens the text view at once, 4 narrower than the screen; the delayed path for
                // entries 8 and 3 wraps 24 narrower.
                messages = new Vector();
                messages =
                    wrapText(currentPageText(), screenWidth - 4, smallFont);
                pageShown = true;
              }
              break;
            case 10:
              // Entry 10 loads the logo, clears stateUnderMenu, frees the map, overlay and script
              // screen, restarts title music if it is on and returns to entry 1.
              this.backdropImage = null;
              this.backdropImage = loadImage("/logo.png");

              stateUnderMenu = 0;

              releaseResources();

              pageShown = false;
              confirmDelay = -1;

              if (musicOn) {
                releasePlayer();
                playMusic(true, 0);
              }
              menuItem = 1;
              break;
          }
          break;

        case KEY_STAR:
          // With sound on, every stateUnderMenu just releases the player. With sound off, track 1
          // plays for 4, track 2 for 5 and track 0 otherwise.
          if (musicOn) {
            switch (stateUnderMenu) {
              case 4:


                releasePlayer();

                break;
              case 5:

                releasePlayer();

                break;
              default:
                releasePlayer();
                break;
            }
            musicOn = false;
          } else {
            switch (stateUnderMenu) {
              case 4:

                playMusic(true, 1);
                break;
              case 5:

                playMusic(true, 2);

                break;
              default:

                playMusic(true, 0);
                break;
            }
            musicOn = true;
          }
          break;
      }
    } else {
      // While a choice is pending, keys are ignored and each call counts down by one.
      confirmDelay = (byte) (confirmDelay - 1);
    }
    this.keyCode = 0;
    // Example: a confirm sets the countdown to 2, the next call makes it 1 and the call after that
    // runs the entry.
    if (confirmDelay == 0) {
      confirmDelay = -1;
      switch (menuItem) {
        case 1:
          // Entry 1 starts a new game on floor 1 with a new ScriptScreen, a fresh deal and a new
          // TransmitConfig, then enters gameState 7 at nextPhase 2.
          floorNumber = 1;
          this.scriptScreen = null;
          this.scriptScreen = new ScriptScreen();
          ScriptScreen.reset();

          maxMoves = 5;
          choiceCount = 5;
          dealCards(true);
          hero = new TransmitConfig();

          this.scriptScreen.startFloor(floorNumber);
          soundOn = false;
          this.scriptScreen.loadFloor((byte) 0);



          gameState = 7;
          nextPhase = 2;
          transitionTarget = 0;
          actionState = 0;
          transitionClosing = true;
          velocityX = 0;
          velocityY = 0;
          dismissed = false;
          if (musicOn) {
            releasePlayer();
          }
          break;
        case 2:


          hero = null;
          // hero must exist before loadGame, because loadGame writes its fields. Apart from the
          // floor and the values loaded, entry 2 repeats entry 1.
          hero = new TransmitConfig();
          this.scriptScreen = null;
          this.scriptScreen = new ScriptScreen();
          ScriptScreen.reset();
          loadGame();
          maxMoves = 5;
          choiceCount = 5;
          dealCards(true);

          this.scriptScreen.startFloor(floorNumber);
          soundOn = false;
          this.scriptScreen.loadFloor((byte) 0);
          gameState = 7;
          nextPhase = 2;
          transitionTarget = 0;
          actionState = 0;
          transitionClosing = true;
          velocityX = 0;
          velocityY = 0;
          dismissed = false;
          if (musicOn) {
            releasePlayer();
          }
          break;
        case 9:
          if (!pageShown) {
            pageShown = true;
          }
          break;
        case 8:
          if (!pageShown) {
            messages = new Vector();
            messages = wrapText(currentPageText(), screenWidth - 24, smallFont);
            pageShown = true;
          }
          break;
        case 10:
          this.backdropImage = null;
          this.backdropImage = loadImage("/logo.png");

          stateUnderMenu = 0;

          releaseResources();


          menuItem = 1;
          break;
        case 3:
          if (!pageShown) {
            messages = new Vector();
            messages = wrapText(currentPageText(), screenWidth - 24, smallFont);
            pageShown = true;
          }
          break;
        case 4:
          // Entry 4 sets active and running to false and quitRequested to true.
          this.active = false;
          this.running = false;
          this.quitRequested = true;
          break;
      }
    }
  }

  /**
   * Opens myGameRecord without creating it. If it holds a save, saveExists becomes true; otherwise
   * the store is created with one default record and saveExists becomes false. The store is closed
   * in finally either way.
   */
  public final void openSaveData() {
    try {
      recordStore = RecordStore.openRecordStore("myGameRecord", false);
      // The 10-byte default record written below holds no save yet.
      saveExists = recordStore.getRecordSize(1) > 10;

    } catch (RecordStoreException caughtException) {
      saveExists = false;
      try {
        recordStore = RecordStore.openRecordStore("myGameRecord", true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // In saveGame's order: seven 1s (hero's six bytes and the floor), an empty UTF string and
        // a variable count of 0. addRecord gives the first record in a new store ID 1, which
        // saveGame and loadGame address.
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);

        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeByte(1);
        dataOutputStream.writeUTF("");
        dataOutputStream.writeByte(0);
        byte[] data = byteArrayOutputStream.toByteArray();
        recordStore.addRecord(data, 0, data.length);
        dataOutputStream.close();
        byteArrayOutputStream.close();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {

      }
    }
  }

  /**
   * Replaces record 1 with hero's six bytes, floorNumber, dialogText, then a byte count followed
   * by each ScriptScreen variable as a UTF name and an int. loadGame must read in exactly this
   * order. saveExists is set before writing, and any exception is caught without a message.
   */
  public final void saveGame() {
    try {
      saveExists = true;
      recordStore = RecordStore.openRecordStore("myGameRecord", true);
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      // writeByte keeps only the low 8 bits of each value.
      dataOutputStream.writeByte(hero.level);
      dataOutputStream.writeByte(hero.exp);
      dataOutputStream.writeByte(hero.hp);
      dataOutputStream.writeByte(hero.maxHp);
      dataOutputStream.writeByte(hero.attack);
      dataOutputStream.writeByte(hero.dodge);
      dataOutputStream.writeByte(floorNumber);
      if (dialogText == null) {
        dialogText = "\u6d88\u706d\u9b54\u517d";
      }
      dataOutputStream.writeUTF(dialogText);

      dataOutputStream.writeByte(ScriptScreen.variables.size());
      // Pairs are written in the order keys() returns them, and loadGame reads back exactly as
      // many pairs as the count byte gives.
      Enumeration enumeration = ScriptScreen.variables.keys();
      while (enumeration.hasMoreElements()) {
        String str = (String) enumeration.nextElement();
        dataOutputStream.writeUTF(str);
        dataOutputStream.writeInt(((Integer) ScriptScreen.variables.get(str)).intValue());
      }
      byte[] data = byteArrayOutputStream.toByteArray();
      // setRecord overwrites record 1, the record openSaveData created.
      recordStore.setRecord(1, data, 0, data.length);
      dataOutputStream.close();
      byteArrayOutputStream.close();
    } catch (Exception caughtException) {
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {
      }
      System.gc();
    }
  }

  /**
   * Reads record 1 back in saveGame's order, filling hero and floorNumber, replacing dialogText
   * and rebuilding ScriptScreen.variables. hero must be non-null. On failure the exception is
   * caught, and fields read before it keep their new values.
   */
  public final void loadGame() {
    try {
      recordStore = RecordStore.openRecordStore("myGameRecord", true);
      DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
      hero.level = dataInputStream.readByte();
      hero.exp = dataInputStream.readByte();
      hero.hp = dataInputStream.readByte();
      hero.maxHp = dataInputStream.readByte();
      hero.attack = dataInputStream.readByte();
      hero.dodge = dataInputStream.readByte();
      floorNumber = dataInputStream.readByte();
      dialogText = dataInputStream.readUTF();
      byte count = dataInputStream.readByte();

      int i = 0;
      String str = null;

      // The table is cleared before refilling, so names missing from the save are gone afterwards.
      // No pairs are read when count is 0 or negative.
      for (ScriptScreen.variables.clear(); i < count; ) {
        str = dataInputStream.readUTF();
        ScriptScreen.variables.put(str, new Integer(dataInputStream.readInt()));
        i++;
      }
      dataInputStream.close();
    } catch (Exception caughtException) {
    } finally {
      try {
        if (recordStore != null) {
          recordStore.closeRecordStore();
        }
      } catch (Exception caughtException) {
      }
      System.gc();
    }
  }
    public static byte loadPhase = 1;
    private int digit;
    private InputStream mapStream = null;
    private int mapSize;
    private int mapBytesRead;
    public static byte afterLoading;
    private static boolean bossBattle = false;
    private boolean backFromBattle = false;
    private byte panMode;
    private byte []drawOrder;
    private byte damage = 7;
    private AnimatedSprite []enemySprites;
    private Vector deathEffects;
    private byte spawnCount;
    private int failCount;

    public final void showNotify() {
        if (musicOn) {
            switch (gameState) {
                case 0:
                    playMusic(true, 1);
                    break;
                case 2:
                    playMusic(true, 0);
                    break;
                case 4:
                    playMusic(true, 1);
                    break;
                case 5:
                    playMusic(true, 2);
                    break;

            }

        }

        active = true;

    }

    public final void hideNotify() {
        active = false;
        if (musicOn) {
            releasePlayer();
        }

        System.gc();
    }

    // Opens the floor file and reads its header; the cells are read step by step in updateLoading.
    private void loadMap() {
        backdropImage = loadImage("/town.png");
        map = null;
        map = new MapRenderer();
        overlay = null;
        overlay = new TransmitOverlay();
        mapStream = null;
        mapStream = this.getClass().getResourceAsStream("/floor" + floorNumber + ".txt");
        try {
            mapSize = mapStream.available();
            if (mapSize <= 0) {
                mapSize = 100;
            }

            map.cols = readByte(mapStream);
            map.rows = readByte(mapStream);
            map.cells = null;
            map.cells = new byte[map.rows][map.cols];
            MapRenderer.tileWidth = readByte(mapStream);
            MapRenderer.tileHeight = readByte(mapStream);
            MapRenderer.tileDepth = readByte(mapStream);
            loopIndex = readByte(mapStream);
            loopIndex = readByte(mapStream);
            loadPhase = 2;
            mapBytesRead = 6;
            loopIndex = 0;
            candidateCount = 0;
            cellWidth = (byte) (MapRenderer.tileWidth >> 1);
            cellHeight = (byte) (MapRenderer.tileHeight >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateIntro() {
        if (failCount < 30) {
            failCount++;
            if (failCount == 10) {
                backdropImage = null;
                backdropImage = loadImage("/MoSoftStar.png");
            } else if (failCount == 20) {
                backdropImage = loadImage("/logo.png");
            } else if (failCount == 30) {
                gameState = 2;
                stateUnderMenu = 0;
                menuItem = 1;
                collided = false;
                velocityX = smallFont.stringWidth("S");
                velocityY = 0;
                deltaX = 0;
            }
        }
    }

    private void updateMonsters() {
        if (activeMonster >= enemyCount - 1) {
            activeMonster = -1;
        } else {
            for (byte i = (byte) (activeMonster + 1); i < enemyCount; ++i) {
                if (enemyHp[i] == 0) {
                    activeMonster = i;
                    return;
                }
                if (enemyHp[i] < 0) {
                    if (enemyHp[i] < -2) {
                        if (overlay.nestMarked[i]) {
                            enemyTileX[i] = overlay.nestCols[i];
                            enemyTileY[i] = overlay.nestRows[i];
                            enemyOffsetX[i] = toScreenX(enemyTileX[i], enemyTileY[i]) + 2;
                            enemyOffsetY[i] = toScreenY(enemyTileX[i], enemyTileY[i]) - 23;
                            enemyHp[i] = -3;
                            activeMonster = i;
                            respawnPending = true;
                            return;
                        }
                    } else {
                        enemyHp[i]--;
                    }
                }
                if (i >= enemyCount - 1) {
                    activeMonster = -1;
                    return;
                }
            }
        }
    }

    // Loads the floor one step per call and draws the progress screen.
    private void updateLoading() {
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        switch (loadPhase) {
            case 1:
                loadMap();
                break;
            case 2:
                mapBytesRead++;
                map.cells[candidateCount][loopIndex] = readByte(mapStream);
                loopIndex++;
                if (loopIndex >= map.cols) {
                    loopIndex = 0;
                    candidateCount++;
                    if (candidateCount >= map.rows) {
                        heroSprite.setSequence(new byte[]{3, 4, 5}, (byte) 2);
                        heroSprite.setSequence(new byte[]{9, 10, 11}, (byte) 4);
                        heroSprite.setSequence(new byte[]{0, 1, 2}, (byte) 1);
                        heroSprite.setSequence(new byte[]{6, 7, 8}, (byte) 3);
                        map.buildCellCoords();
                        loopIndex = readByte(mapStream);
                        loopIndex = readByte(mapStream);
                        overlay.tileTypes = new byte[loopIndex];
                        overlay.tileCols = new byte[loopIndex];
                        overlay.tileRows = new byte[loopIndex];
                        loopIndex = 0;
                        loadPhase = 3;

                    }
                }
                break;
            case 3:
                mapBytesRead += 3;
                overlay.tileCols[loopIndex] = readByte(mapStream);
                overlay.tileRows[loopIndex] = readByte(mapStream);
                overlay.tileTypes[loopIndex] = readByte(mapStream);
                loopIndex++;
                if (loopIndex >= overlay.tileTypes.length) {
                    enemyCount = 0;
                    overlay.layout();
                    loadPhase = 4;
                    try {
                        mapStream.close();
                    } catch (Exception e) {
                    }
                    mapStream = null;
                }
                break;
            case 4:
                mapBytesRead = mapSize;
                enemyCount = (byte) overlay.nestCols.length;
                enemyHp = new byte[enemyCount];
                enemyFacing = new byte[enemyCount];
                enemies = new TileSheet[enemyCount];
                enemyTileX = new byte[enemyCount];
                enemyTileY = new byte[enemyCount];
                enemyOffsetX = new int[enemyCount];
                enemyOffsetY = new int[enemyCount];
                overlay.nestMarked = new boolean[enemyCount];
                for (byte i = 0; i < enemyCount; i++) {
                    overlay.nestMarked[i] = true;
                    enemyHp[i] = -3;
                    enemyFacing[i] = -4;
                    enemies[i] = new TileSheet(enemyImage, 40, 40);
                }
                for (byte i = 0; i < enemyCount; i++) {
                    enemyTileX[i] = overlay.nestCols[i];
                    enemyTileY[i] = overlay.nestRows[i];
                }
                for (byte i = 0; i < enemyCount; i++) {
                    enemyOffsetX[i] = toScreenX(enemyTileX[i], enemyTileY[i]) + 2;
                    enemyOffsetY[i] = toScreenY(enemyTileX[i], enemyTileY[i]) - 23;
                }
                encounterEnemy = 0;
                heroSprite.selectSequence((byte) 1);
                heroSprite.restart();
                switch (afterLoading) {
                    case 0:
                        nextPhase = 3;
                        gameState = 7;
                        dismissed = false;
                        transitionClosing = true;
                        velocityY = 0;
                        velocityX = 0;
                        boardState = -1;
                        transitionTarget = 0;
                        scriptScreen.mode = 4;
                        break;
                    case 4:
                        nextPhase = 3;
                        gameState = 7;
                        transitionTarget = 4;
                        transitionClosing = true;
                        velocityY = 0;
                        velocityX = 0;
                        boardState = 2;
                        break;
                    default:
                        break;
                }

                drawOrder = new byte[enemyCount + 1];
                map.fanesImage = null;
                map.pubImage = null;
                map.unionImage = null;
                map.doorImage = null;
                map.cavityImage = null;
                System.gc();
                break;
        }
        int progress = (mapBytesRead * 100) / mapSize;

        graphics.drawImage(backdropImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        if (map != null) {
            if (progress > ((screenHeight - 182) * 100) / screenHeight) {
                if (map.fanesImage != null) {
                    graphics.drawImage(map.fanesImage, 13, 110, Graphics.LEFT | Graphics.TOP);

                }
            }
            if (progress > ((screenHeight - 138) * 100) / screenHeight) {
                if (map.pubImage != null) {
                    graphics.drawImage(map.pubImage, 101, 104, Graphics.LEFT | Graphics.TOP);

                }
            }
            if (progress > ((screenHeight - 113) * 100) / screenHeight) {
                if (map.unionImage != null) {
                    graphics.drawImage(map.unionImage, 10, 61, Graphics.LEFT | Graphics.TOP);

                }
            }
            if (progress > ((screenHeight - 100) * 100) / screenHeight) {
                if (map.doorImage != null) {
                    graphics.drawImage(map.doorImage, 72, 72, Graphics.LEFT | Graphics.TOP);

                }
            }
            if (progress > ((screenHeight - 68) * 100) / screenHeight) {
                if (map.cavityImage != null) {
                    graphics.drawImage(map.cavityImage, 107, 26, Graphics.LEFT | Graphics.TOP);

                }
            }

        }


        graphics.setColor(0xffffff);
        graphics.fillRect(2, screenHeight - ((progress * screenHeight) / 100), 1, ((progress * screenHeight) / 100));
        graphics.fillRect(screenWidth - 3, screenHeight - ((progress * screenHeight) / 100), 1, ((progress * screenHeight) / 100));
    }

    private void loadShield() {
        this.initBattle(false);
        sortDrawOrder();
        bonusImage = null;
        bonusImage = loadImage("/shield.png");
        System.gc();
    }

    // Screen transition: the black blocks grow to 16x16, the next screen is set up, then they shrink again.
    private void paintTransition(Graphics g) {

        if (transitionClosing) {
            if (velocityX == 16 && velocityY == 16) {
                switch (nextPhase) {
                    case 0:
                        releasePlayer();
                        break;
                    case 2:
                        releasePlayer();
                        break;
                    case 3:
                        backdropImage = null;
                        backdropImage = loadImage("/backGround.png");
                        releasePlayer();
                        break;
                    case 4:
                        releasePlayer();
                        break;
                    case 5:
                        releasePlayer();
                        break;
                }
                switch (transitionTarget) {
                    case 0:
                        if (dismissed) {
                            transitionClosing = false;
                            dismissed = false;
                            break;
                        }

                        gameState = 0;
                        break;
                    case 2:
                        backdropImage = null;
                        backdropImage = loadImage("/logo.png");
                        stateUnderMenu = 0;

                        releaseResources();
                        transitionClosing = false;
                        break;
                    case 4:
                        transitionClosing = false;
                        break;
                    case 5:
                        loadShield();
                        battlePhase = 97;
                        transitionClosing = false;
                        break;
                }
            }
            velocityX += 2;
            velocityY += 2;
            if (velocityX > 16) {
                velocityX = 16;
            }
            if (velocityY > 16) {
                velocityY = 16;
            }
        } else {
            switch (transitionTarget) {
                case 0:
                    switch (scriptScreen.mode) {
                        case 4:
                            paintScriptScene(g);
                            break;
                        case 5:
                            paintBattle();
                            break;
                    }
                    break;
                case 2:
                    drawMenu();
                    break;
                case 4:
                    boardState = stateBeforePrompt;


                    paintGame(g);


                    break;
                case 5:
                    paintBattle();
                    break;

            }
            velocityX--;
            velocityY--;
            if (velocityX < 0) {
                velocityX = 0;
            }
            if (velocityY < 0) {
                velocityY = 0;
            }
            if (velocityX == 0 && velocityY == 0) {
                switch (transitionTarget) {
                    case 0:

                        if (musicOn) {

                            if (soundOn) {

                                playMusic(true, 1);
                            }
                        }

                        gameState = 0;
                        break;
                    case 2:
                        if (musicOn) {
                            playMusic(true, 0);
                        }
                        gameState = 2;
                        menuItem = 1;
                        pageShown = false;
                        break;

                    case 4:
                        if (musicOn) {

                            playMusic(true, 1);
                        }

                        gameState = 4;
                        if (backFromBattle) {
                            switch (battleMode) {
                                case 2:
                                    boardState = 15;
                                    break;
                                default:
                                    switch (stateBeforePrompt) {
                                        case 3:
                                            pathLength = 1;
                                            boardState = stateBeforePrompt;
                                            break;
                                        case 4:
                                            positionSprites();
                                            break;
                                        default:
                                            boardState = stateBeforePrompt;

                                            break;
                                    }
                                    break;
                            }
                            backFromBattle = false;
                        }
                        break;
                    case 5:
                        gameState = 5;
                        if (attackDir >= 0) {
                            battlePhase = 97;
                            phase = 5;
                            if (choiceCount < maxMoves) {
                                refillLastCard();
                            }
                            choiceCount = maxMoves;
                        } else {
                            deathEffects.removeAllElements();


                            rebuildMonsters();
                            newMonsterTurn = true;
                            advanceMonster();
                        }
                        if (musicOn) {
                            playMusic(true, 2);
                        }
                        break;


                }
            }
        }
        int x = 0;
        int y = 0;

        int cols = screenWidth >> 4;
        int rows = screenHeight >> 4;
        cols++;
        rows++;
        g.setColor(0x00000000);
        for (byte i = 0; i < cols; i++) {
            for (byte b = 0; b < rows; b++) {
                g.fillRect(x, y, velocityX, velocityY);
                y += 16;

            }
            x += 16;
            y = 0;
        }
        System.gc();
    }

    private synchronized void initBattle(boolean z) {
        damageNumbers = new Vector();
        deathEffects = new Vector();
        heroBattleSprite = new AnimatedSprite("hero_battel");
        heroBattleSprite.setSequence(0);
        spawnMonsters();


        countdown = 12;
        if (encounterEnemy < 0) {
            encounterEnemy = 0;
        }


        deltaY = (92 + cellHeight * 5);
        deltaX = (42 + cellWidth * 3);
        heroBattleSprite.posX = deltaX + 8;
        heroBattleSprite.posY = deltaY - 6;
        bossBattle = false;
    }

    // Isometric tile coordinates to screen coordinates.
    public static int toScreenX(byte tileX, byte tileY) {
        return (tileX * 22 - tileY * 22);
    }

    public static int toScreenY(byte tileX, byte tileY) {
        return (tileX * 11 + tileY * 11);
    }

    private int randomMonsterType() {
        int nextInt = randomBelow(100);
        if (bossBattle) {
            if (nextInt < 10) {
                return 0;
            }
            if (nextInt < 20) {
                return 1;
            }

            if (nextInt < 30) {
                return 2;
            }
            if (nextInt < 40) {
                return 3;
            }
            if (nextInt < 50) {
                return 4;
            }
            if (nextInt < 60) {
                return 5;
            }
            if (nextInt < 70) {
                return 6;
            }
            if (nextInt < 80) {
                return 7;
            }
            return 8;
        } else {
            switch (ScriptScreen.floorIndex) {
                case 1:
                case 2:
                    if (nextInt >= 60) {
                        if (nextInt >= 90) {
                            return 4;
                        }
                        return 2;
                    }
                    return 0;
                case 3:
                case 4:
                    if (nextInt >= 60) {
                        if (nextInt >= 90) {
                            return 5;
                        }
                        return 3;
                    }
                    return 1;
                case 5:
                case 6:
                    if (nextInt >= 60) {
                        if (nextInt >= 90) {
                            return 6;
                        }
                        return 4;
                    }
                    return 2;
                case 7:
                case 8:
                    if (nextInt >= 60) {
                        if (nextInt >= 90) {
                            return 7;
                        }
                        return 5;
                    }
                    return 3;
                case 9:
                case 10:
                    if (nextInt >= 60) {
                        if (nextInt >= 90) {
                            return 8;
                        }
                        return 6;
                    }
                    return 4;
                default:
                    return 0;
            }
        }
    }

    private int randomMonsterCount() {
        if (bossBattle) {
            return randomBelow(3) + 1;
        }
        switch (randomBelow(11)) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 3;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 4;
            case 8:
                return 1;
            case 9:
                return 6;
            case 10:
                return 5;
            default:
                return 3;
        }
    }

    private synchronized void spawnMonsters() {
        spawnCount = (byte) randomMonsterCount();
        enemySprites = new AnimatedSprite[spawnCount];
        monsterList = null;
        monsterList = new Vector();
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            monsterList.addElement(new Entry());
        }
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            ((Entry) monsterList.elementAt(loopIndex)).type = (byte) randomMonsterType();
            switch (((Entry) monsterList.elementAt(loopIndex)).type) {
                case 0:
                    ((Entry) monsterList.elementAt(loopIndex)).level = 2;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 2;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 2;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 8;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 4;
                    enemySprites[loopIndex] = new AnimatedSprite("monster0");
                    enemySprites[loopIndex].setSequence(0);
                    continue;
                case 1:
                    enemySprites[loopIndex] = new AnimatedSprite("monster1");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 5;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 4;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 4;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 10;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 6;
                    continue;
                case 2:
                    enemySprites[loopIndex] = new AnimatedSprite("monster2");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 8;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 6;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 6;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 12;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 8;
                    continue;
                case 3:
                    enemySprites[loopIndex] = new AnimatedSprite("monster3");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 11;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 8;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 8;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 14;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 10;
                    continue;
                case 4:
                    enemySprites[loopIndex] = new AnimatedSprite("monster4");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 14;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 10;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 10;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 16;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 12;
                    continue;
                case 5:
                    enemySprites[loopIndex] = new AnimatedSprite("monster5");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 19;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 5;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 5;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 20;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 20;
                    continue;
                case 6:
                    enemySprites[loopIndex] = new AnimatedSprite("monster6");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 24;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 10;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 10;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 22;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 25;
                    continue;
                case 7:
                    enemySprites[loopIndex] = new AnimatedSprite("monster7");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 29;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 15;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 15;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 24;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 30;
                    continue;
                case 8:
                    enemySprites[loopIndex] = new AnimatedSprite("monster8");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) monsterList.elementAt(loopIndex)).level = 35;
                    ((Entry) monsterList.elementAt(loopIndex)).hp = 20;
                    ((Entry) monsterList.elementAt(loopIndex)).maxHp = 20;
                    ((Entry) monsterList.elementAt(loopIndex)).attack = 26;
                    ((Entry) monsterList.elementAt(loopIndex)).dodge = 35;
                    continue;
                default:
                    continue;
            }
        }

        // Pick a free slot out of six for every monster.
        targetSlot = -1;
        slotTaken = new boolean[6];
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            candidateCount = (byte) randomBelow(6);
            for (byte i = 0; i < 6 && slotTaken[candidateCount]; i++) {
                candidateCount++;
                if (candidateCount >= 6) {
                    candidateCount = 0;
                }
            }
            if (targetSlot < 0) {
                targetSlot = candidateCount;
            }
            slotTaken[candidateCount] = true;

        }
        digit = 0;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            deltaY = (92 + cellHeight);
            deltaX = (42 + cellWidth);
            switch (loopIndex) {
                case 0:
                case 1:
                case 2:
                    deltaX -= cellWidth * loopIndex;
                    deltaY += cellHeight * loopIndex;
                    break;
                case 3:
                case 4:
                case 5:
                    deltaX += cellWidth;
                    deltaY += cellHeight;
                    candidateCount = (byte) (loopIndex - 3);
                    deltaX -= cellWidth * candidateCount;
                    deltaY += cellHeight * candidateCount;
                    break;
            }
            if (slotTaken[loopIndex]) {
                enemySprites[digit].setSequence(0);
                enemySprites[digit].resetFrame();
                ((Entry) monsterList.elementAt(digit)).homeX = deltaX + 22;
                ((Entry) monsterList.elementAt(digit)).homeY = deltaY - 6;
                digit++;
            }
            if (targetSlot == loopIndex) {
                selectSprite.setPosition(deltaX + getMonsterWidth(((Entry) monsterList.elementAt(digit - 1)).type), deltaY - getMonsterHeight(((Entry) monsterList.elementAt(digit - 1)).type));
            }
        }
    }
  public static String message = "";
  private int reshuffleSlideX;
  private int monsterX;
  private byte attackKind;
  private byte actingMonster;

  /**
   * Returns a fixed pixel width for monster types 0 to 8; any other type falls through the switch
   * and yields 0.
   */
  private static int getMonsterWidth(int type) {
    int width = 0;
    switch(type) {
      case 0:
        width = 14;
        break;
      case 1:
        width = 6;
        break;
      case 2:
        width = 15;
        break;
      case 3:
        width = 19;
        break;
      case 4:
        width = 20;
        break;
      case 5:
        width = 15;
        break;
      case 6:
        width = 18;
        break;
      case 7:
        width = 24;
        break;
      case 8:
        width = 14;
    }

    return width;
  }

  /**
   * Returns the matching fixed height for monster types 0 to 8, and 0 for any other type.
   */
  private static int getMonsterHeight(int type) {
    int height = 0;
    switch(type) {
      case 0:
        height = 54;
        break;
      case 1:
        height = 50;
        break;
      case 2:
        height = 44;
        break;
      case 3:
        height = 56;
        break;
      case 4:
        height = 42;
        break;
      case 5:
        height = 64;
        break;
      case 6:
        height = 50;
        break;
      case 7:
        height = 56;
        break;
      case 8:
        height = 50;
    }

    return height;
  }

  /**
   * Needs a non-null tileEffect. It steps one frame per call, and on the last frame drops the
   * animation and moves to state 12.
   */
  private void updateSmogTile() {
    if(this.overlay.tileEffect.isLastFrame()) {
      boardState = 12;
      this.overlay.tileEffect = null;
    } else {
      this.overlay.tileEffect.nextFrame();
    }

  }

  /**
   * The animation, if any, plays alongside the healing but never gates it; healTick alone counts
   * the ticks.
   */
  private void updateHealTile() {
    if(this.overlay.tileEffect != null) {
      if(this.overlay.tileEffect.isLastFrame()) {
        this.overlay.tileEffect = null;
      } else {
        this.overlay.tileEffect.nextFrame();
      }
    }

    // Restores up to half of the maximum over 20 ticks
    if(this.overlay.healTick > 20) {
      boardState = this.overlay.stateAfterEffect;
      this.overlay.tileEffect = null;
    } else {
      // lastHealed keeps the amount added last tick, so it is removed before the new running total
      // is added. The net gain per tick is the growth of the total. With maxHp 40, tick 10 gives
      // 20*10/20 = 10, and hp rises by 10 - 9 = 1 over tick 9.
      int healed = (hero.maxHp >> 1) * this.overlay.healTick / 20;
      hero.hp -= this.overlay.lastHealed;
      hero.hp += healed;
      this.overlay.lastHealed = (byte)healed;
      // An hp at or above the maximum, or at or below zero, is set to exactly maxHp.
      if(hero.hp >= hero.maxHp || hero.hp <= 0) {
        hero.hp = hero.maxHp;
      }
    }

    this.overlay.healTick++;
  }

  /**
   * First plays the overlay animation, then restores the full hand and deals cards. After that it
   * slides frameCount left by 4 each tick from the screen width. From 176 it takes 33 ticks to
   * reach 44 (below 45), and then it highlights the first card and enters state 2.
   */
  private void updateCardDrawTile() {
    if(this.overlay.tileEffect != null) {
      if(this.overlay.tileEffect.isLastFrame()) {
        this.overlay.tileEffect = null;
        this.overlay.cardSlideX = screenWidth;
        this.choiceCount = maxMoves;
        dealCards(false);
      } else {
        this.overlay.tileEffect.nextFrame();
      }
    } else {
      this.overlay.cardSlideX -= 4;
      if(this.overlay.cardSlideX < 45) {
        this.highlightIndex = 0;
        boardState = 2;
      }
    }

  }

  /**
   * When the animation ends, it returns to the state stored in overlay.stateAfterEffect and
   * flips the hero to the other direction of its pair. restart() makes the newly selected sequence
   * start from its first frame.
   */
  private void updateTurnBackTile() {
    if(this.overlay.tileEffect.isLastFrame()) {
      this.overlay.tileEffect = null;
      boardState = this.overlay.stateAfterEffect;
      switch(facing) {
      case -4:
        facing = -3;
        heroSprite.selectSequence((byte)3);
        break;
      case -3:
        facing = -4;
        heroSprite.selectSequence((byte)4);
        break;
      case -2:
        facing = -1;
        heroSprite.selectSequence((byte)1);
        break;
      case -1:
        facing = -2;
        heroSprite.selectSequence((byte)2);
      }

      heroSprite.restart();
    } else {
      this.overlay.tileEffect.nextFrame();
    }

  }

  /**
   * Same frame stepping as updateSmogTile, but on the last frame it returns to the state kept in
   * overlay.stateAfterEffect instead of 12.
   */
  private void updateStatTile() {
    if(this.overlay.tileEffect.isLastFrame()) {
      this.overlay.tileEffect = null;
      boardState = this.overlay.stateAfterEffect;
    } else {
      this.overlay.tileEffect.nextFrame();
    }

  }

  /**
   * Waits out the countdown countdown; from the 10 set by handleTileAction, the reload happens on
   * the 11th call, when the value drops to -1. It then starts the new floor with sound off, zeroes
   * the pan velocities and loads floor script 0.
   */
  private void updateTransitionIn() {
    this.countdown--;
    if(this.countdown < 0) {
      this.scriptScreen.startFloor(floorNumber);
      soundOn = false;
      nextPhase = 4;
      gameState = 7;
      transitionTarget = 0;
      transitionClosing = true;
      this.dismissed = false;
      velocityY = 0;
      velocityX = 0;
      actionState = 0;
      this.scriptScreen.loadFloor((byte)0);
    }

  }

  /**
   * Plays the respawn effect to its end, then sets the active monster's HP to 0 and refreshes the
   * sprite positions.
   */
  private void updateMonsterRespawn() {
    if(this.respawnEffect.isLastFrame()) {
      this.enemyHp[this.activeMonster] = 0;
      this.respawnPending = false;
      this.respawnEffect = null;
      positionSprites();
    } else {
      this.respawnEffect.nextFrame();
    }

  }

  /**
   * Same slide as updateCardDrawTile, but driven by reshuffleSprite and reshuffleSlideX, and it
   * returns to the state held in phase.
   */
  private void updateBoardReshuffle() {
    if(this.reshuffleSprite != null) {
      if(this.reshuffleSprite.isLastFrame()) {
        this.reshuffleSprite = null;
        this.reshuffleSlideX = screenWidth;
        dealCards(false);
      } else {
        this.reshuffleSprite.nextFrame();
      }
    } else {
      this.reshuffleSlideX -= 4;
      if(this.reshuffleSlideX < 45) {
        boardState = this.phase;
        switch(this.phase) {
        // Phase 2 also highlights the first card; the fall-through into default does nothing more.
        case 2:
          boardState = 2;
          this.highlightIndex = 0;
        default:
        }
      }
    }

  }

  /**
   * timer climbs by 7 per tick and is clamped at 26; from 5 it goes 12, 19, 26, and from then on
   * advanceChoice runs every tick.
   */
  private void advanceBattleState() {
    if(this.timer >= 26) {
      advanceChoice();
    } else {
      this.timer += 7;
      if(this.timer > 26) {
        this.timer = 26;
      }
    }

    switch(this.phase) {
    case 2:
      // In phase 2, a confirmed selection outside 0..choiceCount-1 ends the choice: it highlights
      // the first card, heals 1 point capped at maxHp and returns to the phase state.
      if(this.confirmedSelection >= this.choiceCount || this.confirmedSelection < 0) {
        this.highlightIndex = 0;
        hero.hp++;
        if(hero.hp > hero.maxHp) {
          hero.hp = hero.maxHp;
        }

        boardState = this.phase;
        return;
      }
      break;
    case 3:
      // In phase 3 the test uses choiceCount - 1, so the played card leaves the hand before the
      // path is computed and the hero starts moving.
      if(this.confirmedSelection >= this.choiceCount - 1 || this.confirmedSelection < 0) {
        this.choiceCount--;
        boardState = this.phase;
        computeHeroPath();
        heroMove();
      }
      break;
    default:
    }
  }

  /**
   * panMode 2 means the camera is panning back to the hero; any other value animates toward
   * lastTarget.
   */
  private void updateCameraPan() {
    switch(this.panMode) {
    case 2:
      updatePosition();
      // When updatePosition reports that the pan has arrived, it refills a used card, restores the
      // full hand, returns to phase 2 and snaps the scroll exactly onto the camera target.
      if(this.collided) {
        boardState = 13;
        if(this.choiceCount < this.maxMoves) {
          refillLastCard();
        }

        this.choiceCount = maxMoves;
        this.phase = 2;
        scrollX = cameraX;
        scrollY = cameraY;
      }

      heroSprite.screenX = scrollX + hero.pixelX;
      heroSprite.screenY = hero.pixelY + scrollY;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }
      break;
    default:
      advanceScroll(this.lastTarget);
    }
  }

  /**
   * Counts 26 ticks in promptTicks, which is not reset here, then clears attackDir, sets timer to 5
   * and enters state 12.
   */
  private void updateIdleTimer() {
    ++this.promptTicks;
    if(this.promptTicks > 25) {
      attackDir = -1;
      this.timer = 5;
      boardState = 12;
    }

  }

  private void startBattleTransition() {
    gameState = 7;
    nextPhase = 4;
    velocityX = 0;
    velocityY = 0;
    transitionClosing = true;
    transitionTarget = 5;
  }

  /**
   * The camera target puts the hero at screen point (66,142), or the active monster at (70,147).
   * Velocity is one eighth of the distance via an arithmetic shift: a delta of 34 gives 4, and -34
   * gives -5 because the shift rounds down.
   */
  private void prepareApproach() {
    updateMonsters();
    if(this.activeMonster < 0) {
      cameraX = 66 - hero.pixelX;
      cameraY = 142 - hero.pixelY;
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      // lastTarget -1 with panMode 2 sends updateCameraPan into the hero pan, while a monster
      // index with panMode -1 sends it to advanceScroll.
      this.lastTarget = -1;
      this.panMode = 2;
      boardState = 9;
    } else {
      cameraX = 70 - enemyOffsetX[this.activeMonster];
      cameraY = 147 - enemyOffsetY[this.activeMonster];
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      this.lastTarget = this.activeMonster;
      this.panMode = -1;
      boardState = 9;
    }

    heroSprite.screenX = scrollX + hero.pixelX;
    heroSprite.screenY = scrollY + hero.pixelY;

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
      enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
    }

  }

  /**
   * Moves the active monster one sub-step per call. subStepsLeft counts the sub-steps left on the
   * current tile and pathLength counts the tiles left. When the last tile is done, the monster
   * updates the tile flags and triggers its tile action.
   */
  private void stepMoveAnimation() {
    if(this.pathLength > 0) {
      if(this.subStepsLeft <= 0) {
        --this.pathLength;
        if(this.pathLength <= 0) {
          updateNestMark(this.activeMonster);
          handleTileAction(this.activeMonster);
          return;
        }

        applyEnemyMove();
        heroSprite.screenX = scrollX + hero.pixelX;
        heroSprite.screenY = scrollY + hero.pixelY;

        for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
          enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
          enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        }
      } else {
        // The index moveDx.length - subStepsLeft walks the arrays from the front. With length 8,
        // subStepsLeft 8 reads entry 0 and subStepsLeft 1 reads entry 7. The scroll moves opposite
        // to the offset, so the monster holds still on screen while the board scrolls.
        scrollX -= this.moveDx[this.moveDx.length - this.subStepsLeft];
        scrollY -= this.moveDy[this.moveDy.length - this.subStepsLeft];
        enemyOffsetX[this.activeMonster] += this.moveDx[this.moveDx.length - this.subStepsLeft];
        enemyOffsetY[this.activeMonster] += this.moveDy[this.moveDy.length - this.subStepsLeft];
        --this.subStepsLeft;
        heroSprite.screenX = scrollX + hero.pixelX;
        heroSprite.screenY = scrollY + hero.pixelY;

        for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
          enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
          enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        }
      }
    }

  }

  // A negative index stands for the hero, otherwise for the monster with that index
  private void updateNestMark(int monster) {
    byte tileX;
    byte tileY;
    if(monster < 0) {
      tileX = hero.tileX;
      tileY = hero.tileY;
    } else {
      tileX = this.enemyTileX[monster];
      tileY = this.enemyTileY[monster];
    }

    for(byte i = 0; i < this.overlay.nestCols.length; ++i) {
      if(this.overlay.nestCols[i] == tileX && this.overlay.nestRows[i] == tileY) {
        if(monster < 0) {
          // The hero clears the mark. exitOpen becomes true only when no mark is left anywhere, and
          // the floor exit in handleTileAction checks that.
          this.overlay.nestMarked[i] = false;
          this.overlay.exitOpen = true;

          for(byte j = 0; j < this.overlay.nestCols.length; ++j) {
            if(this.overlay.nestMarked[j]) {
              this.overlay.exitOpen = false;
              break;
            }
          }

          return;
        }

        // A monster sets the mark again, so exitOpen goes back to false.
        this.overlay.nestMarked[i] = true;
        this.overlay.exitOpen = false;
        return;
      }
    }

  }

  /**
   * Any index other than -1 means a monster finished moving and goes straight to state 16. Every
   * hero arrival drops the current overlay animation first.
   */
  private void handleTileAction(int monster) {
    if(monster == -1) {
      boardState = 15;
      byte tileX = hero.tileX;
      byte tileY = hero.tileY;
      this.overlay.tileEffect = null;
      // Reaching the stored scriptTileCol/scriptTileRow tile leaves the board: it starts the floor,
      // switches to gameState 0 and loads the script for TransmitOverlay.scriptEntry.
      if(tileX == TransmitOverlay.scriptTileCol && tileY == TransmitOverlay.scriptTileRow) {
        this.scriptScreen.startFloor(floorNumber);
        soundOn = false;
        gameState = 0;
        actionState = 2;
        this.scriptScreen.loadFloor(TransmitOverlay.scriptEntry);
        TransmitOverlay.npcVisible = true;
        ScriptScreen.heroShown = true;
      } else {
        // The type of the tile the hero stopped on decides the event
        switch(this.overlay.typeAt(tileX, tileY)) {
        case 12:
        case 13:
          // Exit tiles work only once every mark is cleared; they start the 10-tick countdown that
          // updateTransitionIn runs down before loading the next floor.
          if(this.overlay.exitOpen) {
            boardState = 99;
            this.countdown = 10;
            ++floorNumber;
          }
          break;
        default:
          break;
        case 15:
          // Warp tiles move the hero to stored coordinates. The sprite sits 2 px left of and 28 px
          // above the tile's screen point, and the scroll puts that point at (68,170).
          hero.tileX = this.overlay.warp16Col;
          hero.tileY = this.overlay.warp16Row;
          hero.pixelX = toScreenX(hero.tileX, hero.tileY) - 2;
          hero.pixelY = toScreenY(hero.tileX, hero.tileY) - 28;
          scrollX = 68 - toScreenX(hero.tileX, hero.tileY);
          scrollY = 170 - toScreenY(hero.tileX, hero.tileY);
          updateSpritePositions();
          break;
        case 16:
          hero.tileX = this.overlay.warp15Col;
          hero.tileY = this.overlay.warp15Row;
          hero.pixelX = toScreenX(hero.tileX, hero.tileY) - 2;
          hero.pixelY = toScreenY(hero.tileX, hero.tileY) - 28;
          scrollX = 68 - toScreenX(hero.tileX, hero.tileY);
          scrollY = 170 - toScreenY(hero.tileX, hero.tileY);
          updateSpritePositions();
          break;
        case 20:
          // Shared chance animation, centred on the hero's sprite. It zeroes the tick and amount
          // counters that updateHealTile steps and subtracts.
          this.overlay.tileEffect = chanceSprite;
          this.overlay.tileEffect.setSequence(10);
          this.overlay.tileEffect.resetFrame();
          this.overlay.tileEffect.posX = heroSprite.screenX + (heroSprite.frameWidth >> 1);
          this.overlay.tileEffect.posY = heroSprite.screenY;
          this.overlay.lastHealed = 0;
          this.overlay.healTick = 0;
          boardState = 19;
          this.overlay.stateAfterEffect = 15;
          break;
        case 21:
          // Sets bossBattle and battleMode 2 and loads the smog animation from its image and data
          // file before entering state 22.
          bossBattle = true;
          boardState = 22;
          this.overlay.tileEffect = new AnimatedSprite(loadImage("/smog.png"), "smog.bin");
          this.overlay.tileEffect.setSequence(0);
          this.overlay.tileEffect.resetFrame();
          this.overlay.tileEffect.posX = heroSprite.screenX + (heroSprite.frameWidth >> 1);
          this.overlay.tileEffect.posY = heroSprite.screenY;
          battleMode = 2;
          this.overlay.stateAfterEffect = 15;
          break;
        case 22:
          this.overlay.tileEffect = new AnimatedSprite(cardImage, "card.bin");
          this.overlay.tileEffect.setSequence(0);
          this.overlay.tileEffect.resetFrame();
          this.overlay.tileEffect.posX = heroSprite.screenX + (heroSprite.frameWidth >> 1);
          this.overlay.tileEffect.posY = heroSprite.screenY - heroSprite.frameHeight;
          // Starts the card slide from the right edge and sets stateAfterEffect 2, so the sequence
          // ends back at the card-choosing state.
          this.overlay.cardSlideX = screenWidth;
          boardState = 18;
          this.overlay.stateAfterEffect = 2;
          break;
        case 23:
          this.overlay.tileEffect = chanceSprite;
          this.overlay.tileEffect.setSequence(5);
          this.overlay.tileEffect.resetFrame();
          this.overlay.tileEffect.posX = heroSprite.screenX + (heroSprite.frameWidth >> 1);
          this.overlay.tileEffect.posY = heroSprite.screenY - heroSprite.frameHeight;
          boardState = 23;
          this.overlay.stateAfterEffect = 15;
          break;
        case 24:
          this.overlay.tileEffect = chanceSprite;
          // Picks one of four changes: speed +1 or -1, or level +1 or -1. Sequences 6 to 9 show
          // which one was picked.
          switch(randomBelow(4)) {
          case 0:
            this.overlay.tileEffect.setSequence(6);
            ++hero.attackBonus;
            break;
          case 1:
            --hero.attackBonus;
            this.overlay.tileEffect.setSequence(7);
            break;
          case 2:
            this.overlay.tileEffect.setSequence(8);
            ++hero.dodgeBonus;
            break;
          case 3:
            this.overlay.tileEffect.setSequence(9);
            --hero.dodgeBonus;
          }

          this.overlay.tileEffect.resetFrame();
          boardState = 17;
          this.overlay.stateAfterEffect = 15;
        }
      }
    } else {
      boardState = 16;
    }

  }

  /**
   * If no monster is left to act, the hero's turn begins: a used card is refilled and the hand
   * restored. timer becomes -(5 - choiceCount) * 26, which is 0 while maxMoves is 5. Otherwise the
   * camera pans to the monster, as in prepareApproach.
   */
  private void prepareTurn() {
    updateMonsters();
    if(this.activeMonster < 0 || this.activeMonster >= enemyCount) {
      if(this.choiceCount < this.maxMoves) {
        refillLastCard();
      }

      this.choiceCount = maxMoves;
      this.timer = -(5 - this.choiceCount) * 26;
      boardState = 13;
      this.phase = 2;
      this.countdown = -1;
    } else {
      cameraX = 70 - enemyOffsetX[this.activeMonster];
      cameraY = 147 - enemyOffsetY[this.activeMonster];
      this.deltaX = scrollX - cameraX;
      this.deltaY = scrollY - cameraY;
      velocityX = this.deltaX >> 3;
      velocityY = this.deltaY >> 3;
      this.lastTarget = this.activeMonster;
      this.panMode = -1;
      boardState = 9;
    }

  }

  /**
   * Static form of the position refresh repeated inline elsewhere; call it after any change to the
   * scroll or offsets.
   */
  public static void updateSpritePositions() {
    heroSprite.screenX = hero.pixelX + scrollX;
    heroSprite.screenY = hero.pixelY + scrollY;

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
      enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
    }

  }

  /**
   * Hero version of stepMoveAnimation. When a tile is done and more remain, heroMove sets up the
   * next one, and the last tile triggers the tile flags and action.
   */
  private void advanceMovePath() {
    if(this.pathLength > 0) {
      if(this.subStepsLeft <= 0) {
        --this.pathLength;
        if(this.pathLength > 0) {
          heroMove();
          return;
        }

        updateNestMark(-1);
        handleTileAction(-1);
        return;
      }

      scrollX -= this.moveDx[this.moveDx.length - this.subStepsLeft];
      scrollY -= this.moveDy[this.moveDy.length - this.subStepsLeft];
      hero.pixelX += this.moveDx[this.moveDx.length - this.subStepsLeft];
      hero.pixelY += this.moveDy[this.moveDy.length - this.subStepsLeft];
      // The walk animation advances only on the last three sub-steps of each tile (subStepsLeft 3,
      // 2, 1).
      if(this.subStepsLeft < 4) {
        heroSprite.nextFrame();
      }

      --this.subStepsLeft;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }

      heroSprite.screenX = hero.pixelX + scrollX;
      heroSprite.screenY = hero.pixelY + scrollY;
    }

  }

  private void drawArrowButtons() {
    // The current facing clears one arrow's flag before the rest are drawn, and it stays hidden
    // afterwards because nothing here sets it back.
    switch(facing) {
    case -4:
      this.arrowVisible[2] = false;
      break;
    case -3:
      this.arrowVisible[3] = false;
      break;
    case -2:
      this.arrowVisible[0] = false;
      break;
    case -1:
      this.arrowVisible[1] = false;
    }

    // Flag 2 uses frame 0 at the upper left, flag 0 frame 1 at the upper right, flag 1 frame 2 at
    // the lower left and flag 3 frame 3 at the lower right, all placed relative to the hero.
    if(this.arrowVisible[2]) {
      arrowButton.setIndex(0);
      arrowButton.setPosition(scrollX + hero.pixelX - 8, scrollY + hero.pixelY - 22);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[0]) {
      arrowButton.setIndex(1);
      arrowButton.setPosition(scrollX + hero.pixelX + 35, scrollY + hero.pixelY - 22);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[1]) {
      arrowButton.setIndex(2);
      arrowButton.setPosition(scrollX + hero.pixelX - 2, scrollY + hero.pixelY - 6);
      arrowButton.draw(this.graphics);
    }

    if(this.arrowVisible[3]) {
      arrowButton.setIndex(3);
      arrowButton.setPosition(scrollX + hero.pixelX + 29, scrollY + hero.pixelY - 6);
      arrowButton.draw(this.graphics);
    }

  }

  private void paintMapView() {
    // Anchor 3 is HCENTER|VCENTER, so the backdrop is centred on the screen.
    this.graphics.drawImage(this.backdropImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    this.map.drawCells(this.graphics);
    this.overlay.paint(this.graphics);

    // Enemy animations advance once per paint, before drawing, and the enemies are drawn without
    // the drawOrder sorting.
    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      enemies[loopIndex].advance();
    }

    for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
      if(this.enemyHp[loopIndex] >= 0) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
        enemies[loopIndex].drawBottom(this.graphics);
      }
    }

    heroSprite.screenX = scrollX + hero.pixelX;
    heroSprite.screenY = scrollY + hero.pixelY;
    heroSprite.draw(this.graphics);
    // Anchor 24 is TOP|RIGHT, pinning the HUD image to the top-right corner.
    this.graphics.drawImage(this.writeBankImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    this.graphics.setColor(0);
    this.graphics.setFont(smallFont);
    this.graphics.drawString(message, 125, 15, 0);
    drawHud();
    this.graphics.drawImage(edgeImage, 0, screenHeight - 34, 0);
    this.graphics.drawImage(systemImage, 2, 180, 0);
    // Five card slots 26 px apart; the slot equal to highlightIndex is the one shown selected.
    drawCardWithName(45, 178, 0, this.highlightIndex);
    drawCardWithName(71, 178, 1, this.highlightIndex);
    drawCardWithName(97, 178, 2, this.highlightIndex);
    drawCardWithName(123, 178, 3, this.highlightIndex);
    drawCardWithName(149, 178, 4, this.highlightIndex);
    // Painting also reacts to the last key. The FullCanvas right soft key (-7) switches to
    // gameState 4 and starts a camera pan back to the hero. The arrow codes -1 to -4 draw the
    // matching arrow button at a fixed spot.
    switch(this.keyCode) {
    case -7:
      gameState = 4;
      this.panMode = 2;
      boardState = 9;

      for(loopIndex = 0; loopIndex < enemyCount; ++loopIndex) {
        enemies[loopIndex].x = scrollX + enemyOffsetX[loopIndex];
        enemies[loopIndex].y = scrollY + enemyOffsetY[loopIndex];
      }

      cameraX = 66 - hero.pixelX;
      cameraY = 142 - hero.pixelY;
      // Same one-eighth pan velocity as prepareApproach, computed in place on the static fields.
      velocityX = scrollX - cameraX;
      velocityY = scrollY - cameraY;
      velocityX >>= 3;
      velocityY >>= 3;
      heroSprite.screenX = scrollX + hero.pixelX;
      heroSprite.screenY = scrollY + hero.pixelY;
      break;
    case -4:
      arrowButton.setIndex(3);
      arrowButton.setPosition(97, 164);
      arrowButton.draw(this.graphics);
      break;
    case -3:
      arrowButton.setIndex(0);
      arrowButton.setPosition(60, 148);
      arrowButton.draw(this.graphics);
      break;
    case -2:
      arrowButton.setIndex(2);
      arrowButton.setPosition(66, 164);
      arrowButton.draw(this.graphics);
      break;
    case -1:
      arrowButton.setIndex(1);
      arrowButton.setPosition(103, 148);
      arrowButton.draw(this.graphics);
    }
  }

  private void fillScreen(int color) {
    this.graphics.setColor(color);
    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  private void drawBackdrop() {
    this.graphics.drawImage(this.backdropImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
  }

  // An entry of -1 in the draw order stands for the hero
  private void drawShadowsAndSprites() {
    for(loopIndex = 0; loopIndex < this.drawOrder.length; ++loopIndex) {
      if(this.drawOrder[loopIndex] == -1) {
        this.graphics.drawImage(this.shadowImage, heroSprite.screenX + 12, heroSprite.screenY + 2, Graphics.BOTTOM | Graphics.LEFT);
        heroSprite.draw(this.graphics);
      } else if(this.enemyHp[this.drawOrder[loopIndex]] >= 0) {
        this.graphics.drawImage(this.shadowImage, enemies[this.drawOrder[loopIndex]].x + 8, enemies[this.drawOrder[loopIndex]].y - 3, Graphics.BOTTOM | Graphics.LEFT);
        enemies[this.drawOrder[loopIndex]].drawBottom(this.graphics);
        enemies[this.drawOrder[loopIndex]].advance();
      }
    }

  }

  /**
   * Same as drawShadowsAndSprites except that the hero and its shadow are drawn only while
   * ScriptScreen.heroShown is set.
   */
  private void drawScriptShadowsAndSprites() {
    for(loopIndex = 0; loopIndex < this.drawOrder.length; ++loopIndex) {
      if(this.drawOrder[loopIndex] == -1) {
        if(ScriptScreen.heroShown) {
          this.graphics.drawImage(this.shadowImage, heroSprite.screenX + 12, heroSprite.screenY + 2, Graphics.BOTTOM | Graphics.LEFT);
          heroSprite.draw(this.graphics);
        }
      } else if(this.enemyHp[this.drawOrder[loopIndex]] >= 0) {
        this.graphics.drawImage(this.shadowImage, enemies[this.drawOrder[loopIndex]].x + 8, enemies[this.drawOrder[loopIndex]].y - 3, Graphics.BOTTOM | Graphics.LEFT);
        enemies[this.drawOrder[loopIndex]].drawBottom(this.graphics);
        enemies[this.drawOrder[loopIndex]].advance();
      }
    }

  }
	private int bannerX;
	private int bannerY;
	private int bannerWidth;

	/**
	 * Draws the overlay for boardState: a full-width banner for codes 12 and 99, a sprite for 10,
	 * 14 and 24, the tile effect of the overlay for codes 17-23 when present, and nothing for
	 * any other code.
	 */
	private void drawStatePanel()
	{
		switch (boardState)
		{
			case 3:
			case 4:
				break;

			case 8:
				drawArrowButtons();
				break;

			case 10:
				chanceSprite.draw(graphics, Graphics.BOTTOM | Graphics.LEFT);
				chanceSprite.nextFrame();
				break;

			case 12:
				bannerWidth = screenWidth;
				bannerX = 0;
				drawBanner("战斗");
				break;

			case 14:
				respawnEffect.draw(graphics, Graphics.BOTTOM | Graphics.LEFT);
				break;

			case 17:
				if (this.overlay.tileEffect != null)
					this.overlay.tileEffect.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 18:
				if (this.overlay.tileEffect != null)
					this.overlay.tileEffect.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 19:
				if (this.overlay.tileEffect != null)
					this.overlay.tileEffect.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 22:
				if (this.overlay.tileEffect != null)
					this.overlay.tileEffect.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 23:
				if (this.overlay.tileEffect != null)
					this.overlay.tileEffect.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 24:
				if (this.reshuffleSprite != null)
					this.reshuffleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				break;

			case 99:
				bannerWidth = screenWidth;
				bannerX = 0;
				drawBanner("传送中....");
				break;
		}
	}

	// Draws a framed, horizontally centred one-line banner across the middle of the screen.
	private void drawBanner(String text)
	{
		// The 20-pixel banner is centred on the screen height, with 1-pixel rules on its top and
		// bottom edges.
		bannerY = (screenHeight >> 1) - 10;
		graphics.setColor(0x000000);
		graphics.fillRect(bannerX, bannerY, bannerWidth, 20);
		graphics.setColor(0xb5beF7);
		graphics.fillRect(bannerX, bannerY, bannerWidth, 1);
		graphics.fillRect(bannerX, bannerY + 19, bannerWidth, 1);
		graphics.setColor(0xffffff);
		int width = smallFont.stringWidth(text);
		graphics.setFont(smallFont);
		graphics.setClip(bannerX, bannerY, bannerWidth, 20);
		// Minus binds tighter than the shift, so this is (screenWidth - width) / 2; for example a
		// 176-pixel screen and a 24-pixel string give x = 76.
		graphics.drawString(text, screenWidth - width >> 1, bannerY + 4, 0);
		// Resets the clip to the whole screen so later drawing is not cut to the banner.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawBottomBar()
	{
		switch (gameState)
		{
			case 0:
				graphics.drawImage(systemImage, 2, 180, 0);
				break;

			case 4:
				graphics.drawImage(systemImage, 2, 180, 0);

				graphics.drawImage(systemImage, 2, 180, 0);
				break;

			case 5:
				graphics.drawImage(systemImage, 2, 180, 0);
				break;

			case 7:
				graphics.drawImage(systemImage, 2, 180, 0);
				break;
		}
	}

	/**
	 * Draws the bottom frame, then the five cards 26 pixels apart, starting at x = 45 unless a
	 * state says otherwise.
	 */
	private void drawCardRow()
	{
		graphics.drawImage(GameCanvas.edgeImage, 0, GameCanvas.screenHeight - 34, 0);
		switch (boardState)
		{
			case 13:
				drawChoiceShift();
				break;

			case 18:
				// With no tile effect the row slides: it starts at overlay.cardSlideX instead of
				// the fixed x = 45.
				if (overlay.tileEffect == null)
				{
					int i = overlay.cardSlideX;
					drawCardWithName(i, 178, 0, highlightIndex);
					drawCardWithName(i + 26, 178, 1, highlightIndex);
					drawCardWithName(i + 52, 178, 2, highlightIndex);
					drawCardWithName(i + 78, 178, 3, highlightIndex);
					drawCardWithName(i + 104, 178, 4, highlightIndex);
					return;
				}
				// the card being played is left out of the row
				if (confirmedSelection != 0)
					drawCardWithName(45, 178, 0, highlightIndex);
				if (confirmedSelection != 1)
					drawCardWithName(71, 178, 1, highlightIndex);
				if (confirmedSelection != 2)
					drawCardWithName(97, 178, 2, highlightIndex);
				if (confirmedSelection != 3)
					drawCardWithName(123, 178, 3, highlightIndex);
				if (confirmedSelection != 4)
					drawCardWithName(149, 178, 4, highlightIndex);
				break;
			case 24:
				// Without reshuffleSprite the row starts at reshuffleSlideX instead of the fixed x = 45.
				if (this.reshuffleSprite == null)
				{
					int i = reshuffleSlideX;
					drawCardWithName(i, 178, 0, highlightIndex);
					drawCardWithName(i + 26, 178, 1, highlightIndex);
					drawCardWithName(i + 52, 178, 2, highlightIndex);
					drawCardWithName(i + 78, 178, 3, highlightIndex);
					drawCardWithName(i + 104, 178, 4, highlightIndex);
					return;
				}
				if (confirmedSelection != 0)
					drawCardWithName(45, 178, 0, highlightIndex);
				if (confirmedSelection != 1)
					drawCardWithName(71, 178, 1, highlightIndex);
				if (confirmedSelection != 2)
					drawCardWithName(97, 178, 2, highlightIndex);
				if (confirmedSelection != 3)
					drawCardWithName(123, 178, 3, highlightIndex);
				if (confirmedSelection != 4)
					drawCardWithName(149, 178, 4, highlightIndex);
				break;
			default:
				drawCardWithName(45, 178, 0, highlightIndex);
				drawCardWithName(71, 178, 1, highlightIndex);
				drawCardWithName(97, 178, 2, highlightIndex);
				drawCardWithName(123, 178, 3, highlightIndex);
				drawCardWithName(149, 178, 4, highlightIndex);
				break;
		}
	}

	private void drawHud()
	{
		// Anchor 24 is TOP | RIGHT, so the image's right edge sits on the screen's right edge.
		graphics.drawImage(writeBankImage, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);

		graphics.setColor(0x000000);
		graphics.setFont(smallFont);
		graphics.drawString(message, 125, 15, 0);

		graphics.drawImage(heroInfoImage, 0, 0, 0);

		// The bar is shown by clipping its image to a width proportional to hp / maxHp, 50
		// pixels when full; hp 30 of maxHp 60 gives 25 pixels. maxHp must not be zero.
		graphics.setClip(43, 12, hero.hp * 50 / hero.maxHp, 4);
		graphics.drawImage(bloodBarImage, 43, 12, 0);

		// The second bar is scaled against a fixed maximum of 30, so exp 15 shows 25 pixels.
		graphics.setClip(43, 32, hero.exp * 50 / 30, 4);
		graphics.drawImage(bloodBarImage, 43, 28, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Each value is drawn as a tens glyph and then a units glyph, so values must lie in 0-99
		// for the tens index to stay a digit.
		digit = hero.hp / 10;
		digitSheet.setIndex(digit);
		digitSheet.setPosition(67, 4);
		digitSheet.draw(graphics);
		digit = hero.hp % 10;
		digitSheet.setIndex(digit);
		digitSheet.setPosition(72, 4);
		digitSheet.draw(graphics);
		digit = hero.maxHp / 10;
		digitSheet.setIndex(digit);
		digitSheet.setPosition(82, 4);
		digitSheet.draw(graphics);
		digit = hero.maxHp % 10;
		digitSheet.setIndex(digit);
		digitSheet.setPosition(87, 4);
		digitSheet.draw(graphics);
		digit = hero.exp / 10;
		// Adding 10 selects a second set of digit glyphs in the sheet for this row.
		digitSheet.setIndex(digit + 10);
		digitSheet.setPosition(67, 24);
		digitSheet.draw(graphics);
		digit = hero.exp % 10;
		digitSheet.setIndex(digit + 10);
		digitSheet.setPosition(72, 24);
		digitSheet.draw(graphics);
		// The maximum on this row is always drawn as the digits 3 and 0, the same 30 used to scale
		// the bar above.
		digit = 3;
		digitSheet.setIndex(digit + 10);
		digitSheet.setPosition(82, 24);
		digitSheet.draw(graphics);
		digit = 0;
		digitSheet.setIndex(digit + 10);
		digitSheet.setPosition(87, 24);
		digitSheet.draw(graphics);

		switch (gameState)
		{
			default:
				break;

			case 5:
				// In gameState 5 a badge with hero.defense is drawn only while that value is
				// positive.
				if (hero.defense > 0)
				{
					graphics.drawImage(bonusImage, 164, 113, 0);
					digitSheet.setPosition(167, 118);
					digitSheet.setIndex(hero.defense);
					digitSheet.draw(graphics);
				}
				break;
		}
	}

	/**
	 * Draws one card tile and its step pips; a card at or past choiceCount is skipped, and the
	 * selected card is raised 4 pixels with the animated marker above it.
	 */
	private void drawCard(int x, int y, int index, int selected)
	{
		if (index < choiceCount)
		{
			deltaY = y;
			if (selected == index)
			{
				deltaY -= 4;
				selectSprite.setPosition(x + 4, deltaY - 14);
				selectSprite.draw(graphics);
				selectSprite.advance();
			}
			// The type byte picks the tile frame directly; a type outside 0-6 keeps the frame set
			// by the previous card.
			switch (cardData[index] >> 16 & 0xff)
			{
				case 0:
					cardButton.setIndex(0);
					break;

				case 1:
					cardButton.setIndex(1);
					break;

				case 2:
					cardButton.setIndex(2);
					break;

				case 3:
					cardButton.setIndex(3);
					break;

				case 4:
					cardButton.setIndex(4);
					break;

				case 5:
					cardButton.setIndex(5);
					break;
				case 6:
					cardButton.setIndex(6);
					break;
			}

			cardButton.setPosition(x, deltaY);
			cardButton.draw(graphics);

			// one pip per step, stacked downwards
			switch (cardData[index] >> 24 & 0xff)
			{
				case 1:
					break;

				case 5:
					graphics.drawImage(numberImage, x + 2, deltaY + 21, 0);
				case 4:
					graphics.drawImage(numberImage, x + 2, deltaY + 16, 0);
				case 3:
					graphics.drawImage(numberImage, x + 2, deltaY + 11, 0);
				case 2:
					graphics.drawImage(numberImage, x + 2, deltaY + 6, 0);
					break;

				default:
					return;
			}

			graphics.drawImage(numberImage, x + 2, deltaY + 1, 0);
		}
	}

	/**
	 * Works like drawCard, but the selected card also gets a caption above the row, on a blue rule
	 * at y = 156, chosen by gameState and the card type.
	 */
	private void drawCardWithName(int x, int y, int index, int selected)
	{
		String moveText;
		if (index < choiceCount)
		{
			deltaY = y;
			if (selected == index)
			{
				deltaY -= 4;
				selectSprite.setPosition(x + 4, deltaY - 14);
				selectSprite.draw(graphics);
				selectSprite.advance();
				moveText = "";

				// Outside gameStates 4 and 5 the caption stays an empty string.
				switch (gameState)
				{
					case 4:
						switch (cardData[index] >> 16 & 0xff)
						{
							case 0:
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "步";
								break;
							case 1:
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "步";
								break;
							case 2:
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "步";
								break;
							case 3:
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "步";
								break;
							case 4:
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "步";
								break;
							case 5:
								// A type 5 card shows its count followed by "*2", as a walk of
								// twice the shown steps.
								moveText = "行走" + (cardData[index] >> 24 & 0xff) + "*2步";
								break;
							case 6:
								moveText = "重新洗牌";
								break;
						}
						break;

					case 5:
						switch (cardData[index] >> 16 & 0xff)
						{
							case 0:
								moveText = "普通攻击" + (cardData[index] >> 24 & 0xff);
								break;

							case 1:
								moveText = "追加伤害" + (cardData[index] >> 24 & 0xff);
								break;

							case 2:
								moveText = "追加防御" + (cardData[index] >> 24 & 0xff);
								break;

							case 3:
								moveText = "追加生命" + (cardData[index] >> 24 & 0xff);
								break;

							case 4:
								moveText = "全体攻击" + (cardData[index] >> 24 & 0xff);
								break;

							case 5:
								moveText = "脚底抹油";
								break;

							case 6:
								moveText = "重新洗牌";
								break;
						}
						break;
				}

				graphics.setColor(0x0012ff);
				graphics.drawLine(47, 156, 173, 156);
				drawOutlinedText(moveText, 47, 144, smallFont, 0, 0xffffff);
			}
			switch (cardData[index] >> 16 & 0xff)
			{
				case 0:
					cardButton.setIndex(0);
					break;

				case 1:
					cardButton.setIndex(1);
					break;

				case 2:
					cardButton.setIndex(2);
					break;

				case 3:
					cardButton.setIndex(3);
					break;

				case 4:
					cardButton.setIndex(4);
					break;

				case 5:
					cardButton.setIndex(5);
					break;
				case 6:
					cardButton.setIndex(6);
					break;
			}

			cardButton.setPosition(x, deltaY);
			cardButton.draw(graphics);

			switch (cardData[index] >> 24 & 0xff)
			{
				case 1:
					break;

				case 5:
					graphics.drawImage(numberImage, x + 2, deltaY + 21, 0);
				case 4:
					graphics.drawImage(numberImage, x + 2, deltaY + 16, 0);
				case 3:
					graphics.drawImage(numberImage, x + 2, deltaY + 11, 0);
				case 2:
					graphics.drawImage(numberImage, x + 2, deltaY + 6, 0);
					break;

				default:
					return;
			}

			graphics.drawImage(numberImage, x + 2, deltaY + 1, 0);
		}
	}

	/**
	 * Variant with no caption and no lower bound on the step count: a count of 1-5 always ends
	 * with the pip at +1, and any other count draws no pips. The raise and the marker apply only
	 * when index is below choiceCount, and the marker also needs hover to be true.
	 */
	private void drawCardHighlighted(int x, int y, int index, int selected, boolean hover)
	{
		if (index < choiceCount)
		{
			deltaY = y;
			if (selected == index)
			{
				deltaY -= 4;
				if (hover)
				{
					selectSprite.setPosition(x + 4, deltaY - 14);
					selectSprite.draw(graphics);
					selectSprite.advance();
				}
			}
		}
		switch (cardData[index] >> 16 & 0xff)
		{
			default:
				break;

			case 0:
				cardButton.setIndex(0);
				break;

			case 1:
				cardButton.setIndex(1);
				break;

			case 2:
				cardButton.setIndex(2);
				break;

			case 3:
				cardButton.setIndex(3);
				break;

			case 4:
				cardButton.setIndex(4);
				break;

			case 5:
				cardButton.setIndex(5);
				break;
			case 6:
				cardButton.setIndex(6);
				break;
		}
		cardButton.setPosition(x, deltaY);
		cardButton.draw(graphics);
		switch (cardData[index] >> 24 & 0xff)
		{
			default:
				break;

			case 5:
				graphics.drawImage(GameCanvas.numberImage, x + 2, deltaY + 21, 0);
			case 4:
				graphics.drawImage(GameCanvas.numberImage, x + 2, deltaY + 16, 0);
			case 3:
				graphics.drawImage(GameCanvas.numberImage, x + 2, deltaY + 11, 0);
			case 2:
				graphics.drawImage(GameCanvas.numberImage, x + 2, deltaY + 6, 0);
			case 1:
				graphics.drawImage(GameCanvas.numberImage, x + 2, deltaY + 1, 0);
				break;
		}
	}

	/**
	 * Reports whether the hero stands at the given coordinates; on a match it also sets
	 * encounterEnemy to activeMonster as a side effect.
	 */
	private boolean isHeroAt(byte tileX, byte tileY)
	{
		if ((hero.tileX == tileX) && (tileY == hero.tileY))
		{
			encounterEnemy = activeMonster;
			return true;
		}
		return false;
	}

	private void refillLastCard()
	{
		cardData[(maxMoves - 1)] = generateCard();
	}

	/**
	 * Always allocates a new five-slot array. With reset the full hand becomes drawable again and
	 * the played-card slot is set to 5, past every slot.
	 */
	private void dealCards(boolean reset)
	{
		cardData = new int[5];
		cardData[0] = generateCard();
		cardData[1] = generateCard();
		cardData[2] = generateCard();
		cardData[3] = generateCard();
		cardData[4] = generateCard();
		if (reset)
		{
			choiceCount = maxMoves;
			confirmedSelection = 5;
		}
	}

	// A card packs its step count (1-5) in bits 24-31 and its type in bits 16-23.
	private int generateCard()
	{
		// The step count is randomBelow(5) + 1, and the type comes from one roll against
		// randomBelow(100). Rolls below 40 give type 0, below 55 type 1, below 70 type 2, below 85
		// type 3, below 90 type 6 and below 95 type 4; anything else gives type 5.
		int steps = randomBelow(5);
		steps++;
		int cardType;
		int i;
		if ((i = randomBelow(100)) < 40)
		{
			cardType = 0;
		}
		else if (i < 55)
		{
			cardType = 1;
		}
		else if (i < 70)
		{
			cardType = 2;
		}
		else if (i < 85)
		{
			cardType = 3;
		}
		else if (i < 90)
		{
			cardType = 6;
		}
		else if (i < 95)
		{
			cardType = 4;
		}
		else
			cardType = 5;
		// The low 16 bits always hold 1. For example, 3 steps of type 2 pack to 0x03020001.
		return ((steps << 24) & 0xFF000000) + ((cardType << 16) & 0xFF0000) + 1;
	}

	/**
	 * Resolves the played card against target slot targetSlot. It places the hero and the target
	 * sprite, sets damage and battlePhase from the card type, picks the animations from attackKind
	 * and re-sorts the draw order.
	 */
	private void playSelectedCard()
	{
		byte index = targetSlot;

		// A front slot (0-2) whose partner three slots later is flagged is redirected to that
		// partner.
		if (targetSlot < 3)
		{
			if (slotTaken[(targetSlot + 3)] == true)
			{
				index = (byte) (targetSlot + 3);
			}
		}

		// Turns the slot into a grid row and column: slot 4 gives loopIndex 3 and candidateCount
		// 1.
		loopIndex = (byte) (index / 3 + 2);
		candidateCount = (byte) (index % 3);
		byte livingBefore = 0;

		// count the living targets before the chosen slot
		for (byte i = 0; i < 6; i = (byte) (i + 1))
		{
			// targetIndex ends as the number of flagged slots below index, which is used as the
			// position in enemySprites and monsterList.
			if (i < index)
			{
				if (slotTaken[i] == true)
				{
					livingBefore = (byte) (livingBefore + 1);
				}
			}
			else
			{
				targetIndex = livingBefore;
			}
		}

		// A type 5 card moves no sprites; it only starts the countdown countdown further down.
		if ((currentCard >> 16 & 0xff) != 5)
		{
			// An out-of-range count is clamped to the last enemy sprite, so the array lookups
			// below stay in bounds.
			if ((targetIndex < 0) || (targetIndex >= enemySprites.length))
			{
				targetIndex = (byte) (enemySprites.length - 1);
			}
			// Diagonal placement: each row moves down by cellHeight and right by cellWidth, and
			// each column moves down but left. For slot 4 with cellHeight 10 and cellWidth 12, y =
			// 30 + 92 + 10 = 132 and x = 36 + 42 - 12 = 66.
			deltaY = (cellHeight * loopIndex);
			deltaX = (cellWidth * loopIndex);
			deltaY += 92;
			deltaX += 42;
			deltaX -= cellWidth * candidateCount;
			deltaY += cellHeight * candidateCount;
			heroBattleSprite.moving = true;
			hero.battleX = (deltaX + 9);
			hero.battleY = (deltaY - 5);
			heroBattleSprite.posX = hero.battleX;
			heroBattleSprite.posY = hero.battleY;
			enemySprites[targetIndex].moving = true;
			enemySprites[targetIndex].resetFrame();

			pickAttackKind(hero.attack, ((Entry) monsterList.elementAt(targetIndex)).dodge);

			killSprite.posX = (hero.battleX - 22);
			killSprite.posY = (hero.battleY - 16);
		}

		switch (currentCard >> 16 & 0xff)
		{
			case 0:
				battlePhase = 25;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 1:
				battlePhase = 15;
				damage = (byte) (currentCard >> 24 & 0xff);
				// Type 1 doubles the step count, so a 3-step card deals 6.
				damage <<= 1;
				break;

			case 2:
				battlePhase = 14;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 3:
				battlePhase = 12;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 4:
				battlePhase = 13;
				damage = (byte) (currentCard >> 24 & 0xff);
				attackKind = 1;

				// Type 4 hits everyone, so the hit animation restarts on each of the first
				// spawnCount enemies.
				for (byte i = 0; i < spawnCount; i = (byte) (i + 1))
				{
					enemySprites[i].setSequence(2);
					enemySprites[i].resetFrame();
				}
				break;

			case 5:
				battlePhase = 23;
				countdown = 10;
				break;
		}

		switch (attackKind)
		{
			case 1:
				killSprite.setSequence(0);
				killSprite.resetFrame();
				heroBattleSprite.setSequence(0);
				enemySprites[targetIndex].setSequence(2);
				break;

			case 2:
				killSprite.setSequence(1);
				killSprite.resetFrame();
				heroBattleSprite.setSequence(1);
				enemySprites[targetIndex].setSequence(2);
				break;

			case 3:
			case 4:
				killSprite.setSequence(0);
				killSprite.resetFrame();
				heroBattleSprite.setSequence(0);
				enemySprites[targetIndex].setSequence(2);
				break;
		}

		sortDrawOrder();
	}

	/**
	 * Steps the card-confirm animation for phase 96 or phase 5; the timer grows by a fixed step
	 * and is capped at 26, and advanceChoice runs once per tick after the cap is reached.
	 */
	private void updateHandSlide()
	{
		switch (phase)
		{
			default:
				break;

			case 96:
				if (timer >= 26)
				{
					advanceChoice();
				}
				else
				{
					// With a step of 13 the cap is reached in two ticks (13, then 26).
					timer += 13;
					if (timer > 26)
					{
						timer = 26;
					}
				}
				// Once the selection reaches the last drawable card, or is negative, the hand
				// shrinks by one and the card is played. This check runs every tick in this phase,
				// whether or not the timer is capped.
				if ((confirmedSelection >= choiceCount - 1) || (confirmedSelection < 0))
				{
					choiceCount = (byte) (choiceCount - 1);
					newMonsterTurn = true;
					playSelectedCard();
				}
				break;

			case 5:
				if (timer >= 26)
				{
					advanceChoice();
				}
				else
				{
					// With a step of 6 the cap is reached in five ticks: 6, 12, 18, 24, then 26.
					timer += 6;
					if (timer > 26)
					{
						timer = 26;
					}
				}
				if ((confirmedSelection >= choiceCount) || (confirmedSelection < 0))
				{
					hero.defense = 0;
					battlePhase = 5;
					highlightIndex = 0;
				}
				break;
		}
	}

	/**
	 * Plays heroBattleSprite to its last frame one frame per call, then rebuilds the monsters and
	 * moves to the next one.
	 */
	private void updateHeroDown()
	{
		if (heroBattleSprite.isLastFrame())
		{
			rebuildMonsters();
			advanceMonster();
		}
		else
		{
			heroBattleSprite.nextFrame();
		}
	}

	/**
	 * Counts countdown down once per call: starting at 10, the eleventh call takes it to -1 and
	 * hands on to the next monster.
	 */
	private void tickDelay()
	{
		countdown = (byte) (countdown - 1);
		if (countdown < 0)
		{
			rebuildMonsters();
			advanceMonster();
		}
	}

	/**
	 * Runs the hit of enemy actingMonster frame by frame. On its last frame the damage is applied to
	 * the hero unless a second strike is due; then the draw order is re-sorted.
	 */
	private void updateEnemyTurn()
	{
		if (enemySprites[actingMonster].isLastFrame())
		{
			// A pending attackKind 4 on a living hero skips damage and starts a second strike
			// instead (else branch).
			if ((attackKind != 4) || (hero.hp <= 0))
			{
				countdown = 4;
				enemySprites[actingMonster].setSequence(0);
				enemySprites[actingMonster].resetFrame();
				if (hero.hp > 0)
				{
					layoutFighter();
				}
				// Returns the enemy to its home position, taken from the homeX and homeY fields of
				// its monsterList entry.
				enemySprites[actingMonster].posX = ((Entry) monsterList.elementAt(actingMonster)).homeX;
				enemySprites[actingMonster].posY = ((Entry) monsterList.elementAt(actingMonster)).homeY;
				// hero.defense works as armour and cannot push damage below zero: damage 5 against
				// mode 2 deals 3, and mode 7 deals 0.
				if (hero.defense > damage)
				{
					damage = 0;
				}
				else
				{
					damage -= hero.defense;
				}
				hero.hp -= damage;
				enemySprites[actingMonster].setSequence(0);
				enemySprites[actingMonster].resetFrame();
				FloatingText ft = new FloatingText();
				// True only when this hit took hp from positive to zero or below: hp 4 and
				// damage 6 leaves -2, which is above -6, so the hero-down phase 9 starts.
				// Otherwise hp is clamped at 0 and phase 24 follows.
				if ((hero.hp <= 0) && (hero.hp > -damage))
				{
					hero.hp = 0;
					heroBattleSprite.moving = false;
					heroBattleSprite.setSequence(4);
					heroBattleSprite.resetFrame();
					battlePhase = 9;
					countdown = -1;
				}
				else
				{
					if (hero.hp < 0)
					{
						hero.hp = 0;
					}
					battlePhase = 24;
				}
				// The floating damage number starts 10 pixels right of and 44 pixels above the
				// hero panel.
				ft.spawn(damage, heroBattleSprite.posX + 10, heroBattleSprite.posY - 44);
				damageNumbers.addElement(ft);
			}
			else
			{
				attackKind = 1;
				heroBattleSprite.moving = true;
				heroBattleSprite.setSequence(0);
				heroBattleSprite.resetFrame();
				enemySprites[actingMonster].moving = true;
				enemySprites[actingMonster].resetFrame();
				// The second strike always deals a fixed 5 and runs through phase 25 with
				// attackKind 1, so it cannot chain again.
				damage = 5;
				enemySprites[actingMonster].setSequence(2);
				battlePhase = 25;
			}

			sortDrawOrder();
		}
		else
		{
			// Until the enemy's animation ends, both sprites advance one frame per call; the hero
			// panel stops at its last frame and stays still once hp reaches 0.
			if (hero.hp > 0)
			{
				if (!heroBattleSprite.isLastFrame())
				{
					heroBattleSprite.nextFrame();
				}
			}
			if (!enemySprites[actingMonster].isLastFrame())
			{
				enemySprites[actingMonster].nextFrame();
			}
		}
	}
	public AnimatedSprite activeSprite;
	/**
	 * Chooses the argument tickResultTimer passes to applyTransition: 1 when set, -1 when clear.
	 */
	private boolean won;

	/**
	 * Called once per tick after an attack; it ends the turn on the tick countdown drops
	 * below zero or a death effect reaches its last frame. The ending adds damage to hero.defense,
	 * clears deathEffects, rebuilds the monster list and hands over to advanceMonster. From a countdown
	 * of 10 that takes at most 11 calls.
	 */
	private void finishTurnAddDefense()
	{
		this.countdown -= 1;
		if (this.countdown < 0) {
			this.hero.defense += this.damage;
			this.deathEffects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		// With deathEffects empty this loop never runs, so only the countdown can end the turn.
		for (this.loopIndex = 0; this.loopIndex < this.deathEffects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.deathEffects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.hero.defense += this.damage;
				this.deathEffects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Same countdown and early exit as finishTurnAddDefense, but it changes no hero stat.
	 */
	private void finishTurn() {
		this.countdown -= 1;
		if (this.countdown < 0) {
			this.deathEffects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.deathEffects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.deathEffects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.deathEffects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	private void finishTurnSkip() {
		this.countdown -= 1;
		if (this.countdown < 0) {
			this.deathEffects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.deathEffects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.deathEffects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.deathEffects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	private void finishTurnWait() {
		this.countdown -= 1;
		if (this.countdown < 0) {
			this.deathEffects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.deathEffects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.deathEffects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.deathEffects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Ends the turn like finishTurn, but first adds damage to hero.hp and caps it at
	 * hero.maxHp; for example, hp 20 plus 7 with maxHp 25 gives 25.
	 */
	private void finishTurnHeal() {
		this.countdown -= 1;
		if (this.countdown < 0) {
			this.hero.hp += this.damage;
			if (this.hero.hp > this.hero.maxHp) {
				this.hero.hp = this.hero.maxHp;
			}
			this.deathEffects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.deathEffects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.deathEffects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.hero.hp += this.damage;
				if (this.hero.hp > this.hero.maxHp) {
					this.hero.hp = this.hero.maxHp;
				}
				this.deathEffects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Removes defeated monsters, recreates their sprites at matching indices and puts the select
	 * cursor on the highest flagged slot still alive. The number of true slotTaken must not exceed
	 * monsterList.size(), or elementAt throws.
	 */
	private void rebuildMonsters() {
		// Keeps the first slot met in the downward scan, which is the highest surviving flagged
		// slot, or -1 if there is none.
		byte firstReady = -1;
		byte entry = (byte)this.monsterList.size();

		// Drop defeated monsters; slots are matched to list entries from the end.
		for (this.loopIndex = 5; this.loopIndex >= 0; this.loopIndex = ((byte)(this.loopIndex - 1)))
			if (this.slotTaken[this.loopIndex]) {
				// With flags on slots 1 and 4 and two entries, slot 4 pairs with entry 1 and slot
				// 1 pairs with entry 0.
				entry = (byte)(entry - 1);
				if (((Entry)this.monsterList.elementAt(entry)).hp <= 0) {
					this.slotTaken[this.loopIndex] = false;
					this.monsterList.removeElementAt(entry);
				} else if (firstReady < 0) {
					firstReady = this.loopIndex;
				}
			}
		this.deathEffects.removeAllElements();
		this.spawnCount = (byte)this.monsterList.size();

		// Recreating the array keeps enemySprites indices the same as monsterList indices after
		// removals.
		this.enemySprites = new AnimatedSprite[this.spawnCount];

		this.loopIndex = 0;
		while (this.loopIndex < this.spawnCount)
		{
			byte which;
			// type must be 0 to 8; any other value leaves the slot null and the setSequence call
			// below throws.
			switch (which = ((Entry)this.monsterList.elementAt(this.loopIndex)).type)
			{
			case 0:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster0");
				break;
			case 1:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster1");
				break;
			case 2:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster2");
				break;
			case 3:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster3");
				break;
			case 4:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster4");
				break;
			case 5:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster5");
				break;
			case 6:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster6");
				break;
			case 7:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster7");
				break;
			case 8:
				this.enemySprites[this.loopIndex] = new AnimatedSprite("monster8");
				break;
			}

			this.enemySprites[this.loopIndex].setSequence(0);
			this.loopIndex = ((byte)(this.loopIndex + 1));
		}

		// Cursor position: slots 0 to 2 step from (42 + cellWidth, 92 + cellHeight), while slots 3
		// to 5 start one cell further right and down. With cellWidth 10, cellHeight 8 and slot 4,
		// x = 52 + 10 - 10 = 52 and y = 100 + 8 + 8 = 116. When firstReady is -1 no case matches
		// and the cursor stays where it was.
		this.targetSlot = firstReady;
		this.deltaY = (92 + this.cellHeight);
		this.deltaX = (42 + this.cellWidth);
		switch (firstReady)
		{
		case 0:
		case 1:
		case 2:
			this.deltaX -= this.cellWidth * this.targetSlot;
			this.deltaY += this.cellHeight * this.targetSlot;
			// The offset always uses entry 0's tile size, whichever slot is chosen.
			this.selectSprite.setPosition(this.deltaX + getMonsterWidth(((Entry)this.monsterList.elementAt(0)).type), 
					this.deltaY - getMonsterHeight(((Entry)this.monsterList.elementAt(0)).type));
			break;
		case 3:
		case 4:
		case 5:
			this.deltaX += this.cellWidth;
			this.deltaY += this.cellHeight;

			this.candidateCount = ((byte)(this.targetSlot - 3));
			this.deltaX -= this.cellWidth * this.candidateCount;
			this.deltaY += this.cellHeight * this.candidateCount;
			this.selectSprite.setPosition(this.deltaX + getMonsterWidth(((Entry)this.monsterList.elementAt(0)).type), 
					this.deltaY - getMonsterHeight(((Entry)this.monsterList.elementAt(0)).type));
		}

		this.damageNumbers.removeAllElements();
	}

	/**
	 * Counts down and calls applyTransition(0) on every tick once countdown is below zero.
	 */
	private void tickCountdown() {
		this.countdown -= 1;
		if (this.countdown < 0) {
			applyTransition(0);
		}
	}
	/**
	 * Single-target hero attack ending in phase 20. Each tick it advances the target and hero
	 * frames, and it resolves only when the hero animation reaches its last frame.
	 */
	private void playerAttackStep() {
		if (this.heroBattleSprite.isLastFrame()) {
			// Follow-up: the hero plays sequence 2 at (hero.battleX, hero.battleY) for 5 damage and
			// the target plays sequence 1. Phase 7 then lets the monster turn continue from the
			// targeted monster.
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.heroBattleSprite.setSequence(2);
				this.heroBattleSprite.resetFrame();

				this.heroBattleSprite.posX = this.hero.battleX;
				this.heroBattleSprite.posY = this.hero.battleY;

				this.enemySprites[this.targetIndex].setSequence(1);
				this.enemySprites[this.targetIndex].resetFrame();
				this.battlePhase = 7;
				this.actingMonster = this.targetIndex;
			}
			else
			{
				// The 10-tick countdown is what the finishTurn methods consume next.
				this.countdown = 10;
				this.heroBattleSprite.setSequence(0);
				this.heroBattleSprite.resetFrame();
				layoutFighter();

				this.enemySprites[this.targetIndex].setSequence(0);
				this.enemySprites[this.targetIndex].resetFrame();

				((Entry)this.monsterList.elementAt(this.targetIndex)).hp -= this.damage;

				this.enemySprites[this.targetIndex].setSequence(0);
				this.enemySprites[this.targetIndex].resetFrame();

				this.battlePhase = 20;

				FloatingText t = new FloatingText();
				// Reward on defeat: exp grows by 1 + (monster level - hero level) / 2 with integer
				// division, so levels 6 and 2 give 3. Reaching 30 calls levelUp.
				if (((Entry)this.monsterList.elementAt(this.targetIndex)).hp <= 0) {
					this.hero.exp += (byte)(1 + (((Entry)this.monsterList.elementAt(this.targetIndex)).level - this.hero.level) / 2);
					if (this.hero.exp >= 30) {
						levelUp();
					}

					// The death animation starts at the monster's current spot and goes into
					// deathEffects, which the finishTurn methods watch for completion.
					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[this.targetIndex].posX;
					s.posY = this.enemySprites[this.targetIndex].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.deathEffects.addElement(s);
				}
				else
				{
					// A surviving monster snaps back to its home position.
					this.enemySprites[this.targetIndex].posX = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeX;
					this.enemySprites[this.targetIndex].posY = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeY;
				}

				// The damage number appears above the monster, raised by getMonsterHeight of its
				// type.
				t.spawn(this.damage, this.enemySprites[this.targetIndex].posX, 
						this.enemySprites[this.targetIndex].posY - getMonsterHeight(((Entry)this.monsterList.elementAt(this.targetIndex)).type));

				this.damageNumbers.addElement(t);
			}
			sortDrawOrder();
			return;
		}
		// Each still-running animation advances one frame per tick.
		if (!this.enemySprites[this.targetIndex].isLastFrame()) {
			this.enemySprites[this.targetIndex].nextFrame();
		}
		if (!this.heroBattleSprite.isLastFrame()) {
			this.heroBattleSprite.nextFrame();
		}
	}

	/**
	 * Places the hero beside the grid cell three columns right and five rows down from the origin
	 * (42, 92).
	 */
	private void layoutFighter() {
		this.deltaX = (42 + this.cellWidth * 3);
		this.deltaY = (92 + this.cellHeight * 5);

		this.heroBattleSprite.posX = (this.deltaX + 8);
		this.heroBattleSprite.posY = (this.deltaY - 6);
	}
	/**
	 * Single-target hero attack with no follow-up, ending in phase 21.
	 */
	private void attackOnce() {
		if (this.heroBattleSprite.isLastFrame()) {
			this.countdown = 10;
			this.heroBattleSprite.setSequence(0);
			this.heroBattleSprite.resetFrame();
			layoutFighter();

			this.enemySprites[this.targetIndex].setSequence(0);
			this.enemySprites[this.targetIndex].resetFrame();

			((Entry)this.monsterList.elementAt(this.targetIndex)).hp -= this.damage;

			this.enemySprites[this.targetIndex].setSequence(0);
			this.enemySprites[this.targetIndex].resetFrame();

			this.battlePhase = 21;

			FloatingText t = new FloatingText();
			if (((Entry)this.monsterList.elementAt(this.targetIndex)).hp <= 0) {
				this.hero.exp += (byte)(1 + (((Entry)this.monsterList.elementAt(this.targetIndex)).level - this.hero.level) / 2);
				if (this.hero.exp >= 30) {
					levelUp();
				}

				AnimatedSprite s = new AnimatedSprite("monster_dead");
				s.posX = this.enemySprites[this.targetIndex].posX;
				s.posY = this.enemySprites[this.targetIndex].posY;
				s.moving = true;

				s.setSequence(0);
				s.resetFrame();

				this.deathEffects.addElement(s);
			}
			else
			{
				this.enemySprites[this.targetIndex].posX = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeX;
				this.enemySprites[this.targetIndex].posY = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeY;
			}

			t.spawn(this.damage, this.enemySprites[this.targetIndex].posX, 
					this.enemySprites[this.targetIndex].posY - getMonsterHeight(((Entry)this.monsterList.elementAt(this.targetIndex)).type));

			this.damageNumbers.addElement(t);

			sortDrawOrder();
			return;
		}
		if (!this.enemySprites[this.targetIndex].isLastFrame()) {
			this.enemySprites[this.targetIndex].nextFrame();
		}
		if (!this.heroBattleSprite.isLastFrame()) {
			this.heroBattleSprite.nextFrame();
		}
	}
	/**
	 * Same as playerAttackStep, including the follow-up, but a resolved hit leads to phase 21.
	 */
	private void attackAndReturn() {
		if (this.heroBattleSprite.isLastFrame()) {
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.heroBattleSprite.setSequence(2);
				this.heroBattleSprite.resetFrame();

				this.heroBattleSprite.posX = this.hero.battleX;
				this.heroBattleSprite.posY = this.hero.battleY;

				this.enemySprites[this.targetIndex].setSequence(1);
				this.enemySprites[this.targetIndex].resetFrame();
				this.battlePhase = 7;
				this.actingMonster = this.targetIndex;
			}
			else
			{
				this.countdown = 10;
				this.heroBattleSprite.setSequence(0);
				this.heroBattleSprite.resetFrame();
				layoutFighter();

				this.enemySprites[this.targetIndex].setSequence(0);
				this.enemySprites[this.targetIndex].resetFrame();

				((Entry)this.monsterList.elementAt(this.targetIndex)).hp -= this.damage;

				this.enemySprites[this.targetIndex].setSequence(0);
				this.enemySprites[this.targetIndex].resetFrame();

				this.battlePhase = 21;

				FloatingText t = new FloatingText();
				if (((Entry)this.monsterList.elementAt(this.targetIndex)).hp <= 0) {
					this.hero.exp += (byte)(1 + (((Entry)this.monsterList.elementAt(this.targetIndex)).level - this.hero.level) / 2);
					if (this.hero.exp >= 30) {
						levelUp();
					}
					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[this.targetIndex].posX;
					s.posY = this.enemySprites[this.targetIndex].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.deathEffects.addElement(s);
				}
				else
				{
					this.enemySprites[this.targetIndex].posX = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeX;
					this.enemySprites[this.targetIndex].posY = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeY;
				}

				t.spawn(this.damage, this.enemySprites[this.targetIndex].posX, 
						this.enemySprites[this.targetIndex].posY - getMonsterHeight(((Entry)this.monsterList.elementAt(this.targetIndex)).type));

				this.damageNumbers.addElement(t);
			}

			sortDrawOrder();
			return;
		}
		if (!this.enemySprites[this.targetIndex].isLastFrame()) {
			this.enemySprites[this.targetIndex].nextFrame();
		}
		if (!this.heroBattleSprite.isLastFrame()) {
			this.heroBattleSprite.nextFrame();
		}
	}
	/**
	 * Hits every monster at once for the same damage, ending in phase 19. levelUp may run more
	 * than once in one call when several defeats each push exp to 30.
	 */
	private void attackAllMonsters() {
		if (this.heroBattleSprite.isLastFrame()) {
			this.countdown = 10;
			this.heroBattleSprite.setSequence(0);
			this.heroBattleSprite.resetFrame();
			layoutFighter();

			// Loop order matches monsterList, so each monster's death effect and damage number are
			// queued in index order.
			for (byte x = 0; x < this.spawnCount; x = (byte)(x + 1)) {
				this.enemySprites[x].setSequence(0);
				this.enemySprites[x].resetFrame();

				((Entry)this.monsterList.elementAt(x)).hp -= this.damage;

				this.enemySprites[x].setSequence(0);
				this.enemySprites[x].resetFrame();

				this.battlePhase = 19;

				FloatingText t = new FloatingText();
				if (((Entry)this.monsterList.elementAt(x)).hp <= 0) {
					this.hero.exp += (byte)(1 + (((Entry)this.monsterList.elementAt(x)).level - this.hero.level) / 2);
					if (this.hero.exp >= 30) {
						levelUp();
					}

					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[x].posX;
					s.posY = this.enemySprites[x].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.deathEffects.addElement(s);
				}
				else
				{
					this.enemySprites[x].posX = ((Entry)this.monsterList.elementAt(x)).homeX;
					this.enemySprites[x].posY = ((Entry)this.monsterList.elementAt(x)).homeY;
				}

				t.spawn(this.damage, this.enemySprites[x].posX, 
						this.enemySprites[x].posY - getMonsterHeight(((Entry)this.monsterList.elementAt(x)).type));

				this.damageNumbers.addElement(t);
			}

			sortDrawOrder();
			return;
		}
		// During the animation every monster advances one frame per tick, not only a target.
		for (byte x = 0; x < this.spawnCount; x = (byte)(x + 1)) {
			if (!this.enemySprites[x].isLastFrame()) {
				this.enemySprites[x].nextFrame();
			}
		}
		if (!this.heroBattleSprite.isLastFrame()) {
			this.heroBattleSprite.nextFrame();
		}
	}

	/**
	 * Single-target hero attack ending in phase 18; here the follow-up returns right away without
	 * re-sorting draw order.
	 */
	private void attackSpecial() {
		if (this.heroBattleSprite.isLastFrame()) {
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.heroBattleSprite.setSequence(2);
				this.heroBattleSprite.resetFrame();

				this.heroBattleSprite.posX = this.hero.battleX;
				this.heroBattleSprite.posY = this.hero.battleY;

				this.enemySprites[this.targetIndex].setSequence(1);
				this.enemySprites[this.targetIndex].resetFrame();

				this.battlePhase = 7;
				this.actingMonster = this.targetIndex;
				return;
			}
			this.countdown = 10;
			this.heroBattleSprite.setSequence(0);
			this.heroBattleSprite.resetFrame();
			layoutFighter();

			this.enemySprites[this.targetIndex].setSequence(0);
			this.enemySprites[this.targetIndex].resetFrame();

			((Entry)this.monsterList.elementAt(this.targetIndex)).hp -= this.damage;

			this.enemySprites[this.targetIndex].setSequence(0);
			this.enemySprites[this.targetIndex].resetFrame();

			this.battlePhase = 18;

			FloatingText t = new FloatingText();
			if (((Entry)this.monsterList.elementAt(this.targetIndex)).hp <= 0) {
				this.hero.exp += (byte)(1 + (((Entry)this.monsterList.elementAt(this.targetIndex)).level - this.hero.level) / 2);
				if (this.hero.exp >= 30) {
					levelUp();
				}
				AnimatedSprite s = new AnimatedSprite("monster_dead");

				s.posX = this.enemySprites[this.targetIndex].posX;
				s.posY = this.enemySprites[this.targetIndex].posY;
				s.moving = true;

				s.setSequence(0);
				s.resetFrame();

				this.deathEffects.addElement(s);
			}
			else
			{
				this.enemySprites[this.targetIndex].posX = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeX;
				this.enemySprites[this.targetIndex].posY = ((Entry)this.monsterList.elementAt(this.targetIndex)).homeY;
			}

			t.spawn(this.damage, this.enemySprites[this.targetIndex].posX, this.enemySprites[this.targetIndex].posY - getMonsterHeight(((Entry)this.monsterList.elementAt(this.targetIndex)).type));

			this.damageNumbers.addElement(t);
			sortDrawOrder();
			return;
		}

		if (!this.enemySprites[this.targetIndex].isLastFrame()) {
			this.enemySprites[this.targetIndex].nextFrame();
		}
		if (!this.heroBattleSprite.isLastFrame()) {
			this.heroBattleSprite.nextFrame();
		}
	}
	/**
	 * Raises level and the other stats. maxHp is capped at 99 and hp at maxHp, so maxHp 97
	 * becomes 99 and not 102.
	 */
	private static void levelUp() {
		hero.level++;
		hero.maxHp += 5;
		hero.hp += 5;
		hero.attack += 5;
		hero.dodge += 3;

		// Resetting to zero drops any exp earned past 30.
		hero.exp = 0;

		if (hero.maxHp > 99) {
			hero.maxHp = 99;
		}
		if (hero.hp > hero.maxHp) {
			hero.hp = hero.maxHp;
		}
	}
	/**
	 * Plays reshuffleSprite to its end, then deals cards and slides reshuffleSlideX left 4 per
	 * tick. From 176 that takes 33 ticks to fall below 45, which selects phase 5 with the first
	 * item highlighted.
	 */
	private void updateBattleReshuffle() {
		if (this.reshuffleSprite != null) {
			if (this.reshuffleSprite.isLastFrame()) {
				this.reshuffleSprite = null;
				this.reshuffleSlideX = screenWidth;
				dealCards(false);
				return;
			}
			this.reshuffleSprite.nextFrame();
			return;
		}
		this.reshuffleSlideX -= 4;
		if (this.reshuffleSlideX < 45) {
			this.battlePhase = 5;
			this.highlightIndex = 0;
		}
	}

	/**
	 * Calls applyTransition on every tick once timer reaches zero or below, with 1 or -1 depending
	 * on won.
	 */
	private void tickResultTimer() {
		this.timer -= 1;
		if (this.timer <= 0) {
			if (this.won) {
				applyTransition(1);
			} else {
				applyTransition(-1);
			}
		}
	}

	// Sorts the map sprites by y, then x; -1 stands for the hero sprite.
	private void sortMapDrawOrder()
	{
		// Writes enemyCount + 1 entries into the existing drawOrder, so that array must already be
		// at least that long.
		for (byte a = 0; a < this.enemyCount; a = (byte)(a + 1)) {
			this.drawOrder[a] = a;
		}
		this.drawOrder[this.enemyCount] = -1;

		for (int a = 0; a < this.enemyCount; a++)
		{
			int yy, xx;
			if (this.drawOrder[a] == -1) {
				yy = this.heroSprite.screenY;
				xx = this.heroSprite.screenX;
			}
			else
			{
				yy = this.enemies[this.drawOrder[a]].y;
				xx = this.enemies[this.drawOrder[a]].x;
			}
			for (int b = a + 1; b <= this.enemyCount; b++)
			{
				int xx2;
				int yy2;
				if (this.drawOrder[b] == -1) {
					xx2 = this.heroSprite.screenX;
					yy2 = this.heroSprite.screenY;
				}
				else {
					yy2 = this.enemies[this.drawOrder[b]].y;
					xx2 = this.enemies[this.drawOrder[b]].x;
				}

				if (yy >= yy2)
				{
					if (yy == yy2)
					{
						if (xx > xx2)
						{
							byte tmp = this.drawOrder[a];
							this.drawOrder[a] = this.drawOrder[b];
							this.drawOrder[b] = tmp;
							yy = yy2;
							xx = xx2;
						}
					}
					else
					{
						byte tmp = this.drawOrder[a];
						this.drawOrder[a] = this.drawOrder[b];
						this.drawOrder[b] = tmp;
						yy = yy2;
						xx = xx2;
					}

				}

			}

		}

	}

	// Sorts the battle sprites by y, then x; -1 stands for the hero sprite.
	private void sortDrawOrder()
	{
		// Entries end up in ascending y, with x breaking ties, so later entries are lower on
		// screen. Call it after any sprite moves.
		this.drawOrder = null;
		this.drawOrder = new byte[this.spawnCount + 1];
		for (byte a = 0; a < this.spawnCount; a = (byte)(a + 1)) {
			this.drawOrder[a] = a;
		}
		this.drawOrder[this.spawnCount] = -1;

		for (int a = 0; a < this.spawnCount; a++)
		{
			int yy, xx;
			if (this.drawOrder[a] == -1) {
				yy = this.heroBattleSprite.posY;
				xx = this.heroBattleSprite.posX;
			}
			else
			{
				yy = this.enemySprites[this.drawOrder[a]].posY;
				xx = this.enemySprites[this.drawOrder[a]].posX;
			}

			for (int b = a + 1; b <= this.spawnCount; b++)
			{
				int xx2;
				int yy2;
				if (this.drawOrder[b] == -1) {
					xx2 = this.heroBattleSprite.posX;
					yy2 = this.heroBattleSprite.posY;
				}
				else {
					yy2 = this.enemySprites[this.drawOrder[b]].posY;
					xx2 = this.enemySprites[this.drawOrder[b]].posX;
				}

				if (yy >= yy2)
				{
					if (yy == yy2)
					{
						if (xx > xx2)
						{
							byte tmp = this.drawOrder[a];
							this.drawOrder[a] = this.drawOrder[b];
							this.drawOrder[b] = tmp;
							yy = yy2;
							xx = xx2;
						}
					}
					else
					{
						byte tmp = this.drawOrder[a];
						this.drawOrder[a] = this.drawOrder[b];
						this.drawOrder[b] = tmp;
						yy = yy2;
						xx = xx2;
					}
				}
			}
		}
	}

	/**
	 * With newMonsterTurn set, the monster turn starts from monster 0; otherwise it moves on to the
	 * next monster. Either way the acting monster is placed beside the hero and gets a damage
	 * value from pickAttackKind's attackKind. Once every monster has acted, phase 97 follows if the
	 * hero's hp is above zero, otherwise phase 99.
	 */
	private void advanceMonster() {
		// With no monsters left at the start of a turn, won is set and phase 99 starts a
		// 20-tick timer.
		if (this.newMonsterTurn) {
			if (this.spawnCount > 0) {
				this.actingMonster = 0;
				this.enemySprites[this.actingMonster].resetFrame();

				// The acting monster stands 11 pixels left of and 6 above the hero.
				this.monsterX = (this.heroBattleSprite.posX - 11);
				this.monsterY = (this.heroBattleSprite.posY - 6);

				this.enemySprites[this.actingMonster].posX = this.monsterX;
				this.enemySprites[this.actingMonster].posY = this.monsterY;

				this.battlePhase = 7;

				pickAttackKind(((Entry)this.monsterList.elementAt(this.actingMonster)).attack, this.hero.dodgeBonus);

				switch (this.attackKind)
				{
				case 1:
					// Damage is one more than randomBelow(5).
					this.damage = ((byte)(randomBelow(5) + 1));
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(2);
					}
					this.enemySprites[this.actingMonster].setSequence(0);
					break;
				case 2:
					// Addition binds before the shift, so this doubles randomBelow(5) + 1.
					this.damage = ((byte)(randomBelow(5) + 1 << 1));
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(2);
					}
					this.enemySprites[this.actingMonster].setSequence(1);
					break;
				case 3:
				case 4:
					this.damage = 0;
					// The hero switches to sequence 3 or 2 only while hp is above zero.
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(3);
					}
					this.enemySprites[this.actingMonster].setSequence(0);
				}

				// Clearing the flag makes later calls use the next-monster branch.
				this.newMonsterTurn = false;
			}
			else {
				this.won = true;
				this.timer = 20;
				this.failCount = 0;
				this.battlePhase = 99;
			}
		}
		else {
			// actingMonster becomes the next monster, and once it passes the last one the round
			// ends.
			this.actingMonster = ((byte)(this.actingMonster + 1));
			if (this.actingMonster < this.monsterList.size()) {
				pickAttackKind(((Entry)this.monsterList.elementAt(this.actingMonster)).attack, this.hero.dodgeBonus);
				switch (this.attackKind)
				{
				case 1:
					this.damage = ((byte)(randomBelow(5) + 1));
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(2);
					}
					this.enemySprites[this.actingMonster].setSequence(0);
					break;
				case 2:
					this.damage = ((byte)(randomBelow(5) + 1 << 1));
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(2);
					}
					this.enemySprites[this.actingMonster].setSequence(1);
					break;
				case 3:
				case 4:
					this.damage = 0;
					if (this.hero.hp > 0) {
						this.heroBattleSprite.setSequence(3);
					}
					this.enemySprites[this.actingMonster].setSequence(0);
				}

				this.enemySprites[this.actingMonster].resetFrame();

				this.monsterX = (this.heroBattleSprite.posX - 11);
				this.monsterY = (this.heroBattleSprite.posY - 6);

				this.enemySprites[this.actingMonster].posY = this.monsterY;
				this.enemySprites[this.actingMonster].posX = this.monsterX;

				this.battlePhase = 7;
			}
			else if (this.hero.hp > 0) {
				// End of a round with the hero still standing: choices are refilled and phase 97
				// starts, with phase set to 5.
				if (this.choiceCount < this.maxMoves) {
					refillLastCard();
				}
				this.choiceCount = this.maxMoves;
				this.battlePhase = 97;
				this.phase = 5;
			}
			else {
				// Hero hp is zero or below: won is cleared, so tickResultTimer will pass -1
				// after 20 ticks.
				this.won = false;
				this.timer = 20;
				this.failCount = 0;
				this.battlePhase = 99;
			}
		}
		sortDrawOrder();
	}
	// Picks whether an attack hits from the attacker's attack against the defender's dodge, lowered
	// by a random amount.
	private void pickAttackKind(byte attack, byte dodge) {
		// diff = attack - randomBelow(5) - dodge; this only yields kind 1 or 3. Attack 5
		// against 3 with a roll of 4 gives -2 and kind 3, and with a roll of 1 gives 1 and kind 1.
		int chance = randomBelow(5);
		chance *= -1;
		int sum = chance + attack;
		int diff = sum - dodge;
		if (diff > 0) {
			this.attackKind = 1;
			return;
		}
		if (diff == 0) {
			this.attackKind = 1;
			return;
		}
		if (diff < 0) this.attackKind = 3;
	}

	/**
	 * Draws two 3 by 3 blocks of 44 by 44 brick tiles along the same diagonal steps as the cursor
	 * layout.
	 */
	private void drawGrid() {
		for (this.loopIndex = 0; this.loopIndex < 3; this.loopIndex = ((byte)(this.loopIndex + 1))) {
			// Row r starts one cell right and down of row r - 1; each inner step moves one cell
			// left and down.
			this.deltaY = (this.cellHeight * this.loopIndex + this.cellHeight);
			this.deltaX = (this.cellWidth * this.loopIndex + this.cellWidth);

			this.deltaY += 92;
			this.deltaX += 42;

			for (this.candidateCount = 0; this.candidateCount < 3; this.candidateCount = ((byte)(this.candidateCount + 1)))
			{
				this.deltaX -= this.cellWidth;
				this.deltaY += this.cellHeight;
				// The clip limits drawing to one tile, and shifting the image left by 44 here or
				// 88 below shows a different 44-pixel part of brickImage.
				this.graphics.setClip(this.deltaX, this.deltaY - 44, 44, 44);
				this.graphics.drawImage(MapRenderer.brickImage, this.deltaX - 44, this.deltaY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		for (this.loopIndex = 3; this.loopIndex < 6; this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.deltaY = (this.cellHeight * this.loopIndex + this.cellHeight);
			this.deltaX = (this.cellWidth * this.loopIndex + this.cellWidth);

			this.deltaY += 92;
			this.deltaX += 42;

			for (this.candidateCount = 0; this.candidateCount < 3; this.candidateCount = ((byte)(this.candidateCount + 1)))
			{
				this.deltaX -= this.cellWidth;
				this.deltaY += this.cellHeight;
				this.graphics.setClip(this.deltaX, this.deltaY - 44, 44, 44);
				this.graphics.drawImage(MapRenderer.brickImage, this.deltaX - 88, this.deltaY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// Restores the full-screen clip; without it later drawing would stay inside the last tile.
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	/**
	 * Draws living monsters and the hero for the phases that show the field, then the overlay for
	 * the current phase.
	 */
	private void paintScene() {
		switch (this.battlePhase)
		{
		case 4:
		case 5:
		case 9:
		case 97:
		case 98:
			// Only monsters whose hp is above zero are drawn, and each one is first moved back
			// to its home position.
			this.digit = this.monsterList.size();
			for (this.loopIndex = 0; this.loopIndex < this.digit; this.loopIndex = ((byte)(this.loopIndex + 1))) {
				if (((Entry)this.monsterList.elementAt(this.loopIndex)).hp > 0) {
					this.enemySprites[this.loopIndex].posX = ((Entry)this.monsterList.elementAt(this.loopIndex)).homeX;
					this.enemySprites[this.loopIndex].posY = ((Entry)this.monsterList.elementAt(this.loopIndex)).homeY;
					this.graphics.drawImage(this.shadowImage, this.enemySprites[this.loopIndex].posX, this.enemySprites[this.loopIndex].posY, Graphics.BOTTOM | Graphics.HCENTER);
					this.enemySprites[this.loopIndex].draw(this.graphics, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}


		// The hero is also drawn in phase 99, when no monsters are drawn.
		switch (this.battlePhase)
		{
		case 4:
		case 5:
		case 9:
		case 97:
		case 98:
		case 99:
			this.graphics.drawImage(this.shadowImage, this.heroBattleSprite.posX + 3, this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);

			this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
			break;
		}

		// Each phase with its own overlay calls one paint method; other phases add nothing.
		switch (this.battlePhase)
		{
		case 4:
			drawSelectedInfo();
			return;
		case 7:
			drawFocusedSlots();
			return;
		case 12:
			drawHoverSlots();
			return;
		case 13:
			drawKillSlap();
			return;
		case 14:
			drawHoverSlotsAlt();
			return;
		case 15:
			drawHoverSlotsLoop();
			return;
		case 16:
			drawSlotsPlain();
			return;
		case 18:
			drawSlotsAndEffects();
			return;
		case 19:
			drawSlotsAndEffectsAlt();
			return;
		case 20:
			drawSlotsAndEffectsLoop();
			return;
		case 21:
			drawSlotsAndEffectsRepeat();
			return;
		case 23:
			drawSlotsMoved();
			break;
		case 24:
			drawSlotsShifted();
			return;
		case 25:
			drawHoverSlotsRepeat();
			return;
		case 26:
			drawVisibleSlots();
			return;
		}
	}

    /**
	 * 按绘制顺序绘制当前角色和所有敌人
	 * 敌人位置取自数据列表
	 */
    private void drawSlotsPlain() {
        // Each enemy entry is synced to its monsterList coordinates and drawn whatever its hp,
        // unlike the filtered passes below.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeX;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeY;
                    // The shadow goes down first so the sprite is painted over it; for drawImage,
                    // anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image is centred on
                    // the enemy's x with its bottom at y.
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                // The -1 entry draws heroBattleSprite at its own position with its shadow moved 3
                // px right and 2 px down, and anchor 36 is Graphics.LEFT | Graphics.BOTTOM; no
                // break is needed because this case is last.
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 效果动画逐帧推进
	 */
    private void drawSlotsAndEffects() {
        // Same slot walk as drawSlotsPlain, but an entry whose hp is 0 or below is neither
        // synced nor drawn, so its sprite keeps its old coordinates.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).hp > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Effects are drawn after all slots so they sit on top; each one is stepped with nextFrame
        // right after drawing, so one call advances every effect by exactly one frame.
        for (loopIndex = 0; loopIndex < this.deathEffects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.deathEffects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsAlt() {
        // Slots are painted before effects here as well; reversing the two loops would put effects
        // behind the enemies and heroBattleSprite.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).hp > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage,
                                this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // The effect loop reads the vector by index, so the deathEffects vector must hold
        // AnimatedSprite objects only, or the cast fails.
        for (loopIndex = 0; loopIndex < this.deathEffects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.deathEffects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsLoop() {
        // Sprites of entries with hp above 0 are moved to their homeX and homeY before they are
        // drawn, so monsterList changes appear on the next call.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).hp > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Because nextFrame runs inside the draw loop, an effect animates only while one of these
        // passes is being called.
        for (loopIndex = 0; loopIndex < this.deathEffects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.deathEffects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsRepeat() {
        // Entries with hp above 0 are synced from monsterList and drawn; the -1 entry draws
        // heroBattleSprite without moving it.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).hp > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // activeSprite is overwritten by each effect in turn, so code reading it after this pass
        // sees the last effect in the vector.
        for (loopIndex = 0; loopIndex < this.deathEffects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.deathEffects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 敌人保持当前位置，不从数据更新
	 */
    private void drawVisibleSlots() {
        // Positions are not copied from monsterList in this pass; sprites are drawn where they
        // currently are, so any movement set on a sprite since the last sync stays visible.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).hp > 0) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Effects are stepped here as in the other filtered passes, one frame per call.
        for (loopIndex = 0; loopIndex < this.deathEffects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.deathEffects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制选择光标和当前角色
	 * 若已选中敌人，显示其头像、数值和血条
	 */
    private void drawSelectedInfo() {
        // The cursor is drawn and advanced before heroBattleSprite, so heroBattleSprite and its
        // shadow cover it where they overlap.
        selectSprite.draw(this.graphics);
        selectSprite.advance();
        this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
        this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
        // Both bounds are checked because -1 means no selection; monsterList must hold at least
        // cursorMonster + 1 entries or elementAt throws.
        if (this.cursorMonster >= 0 && this.cursorMonster < enemySprites.length) {
            // hp is narrowed to a byte and kept in the shared loopIndex, which the digit and
            // bar steps below read.
            loopIndex = ((Entry) this.monsterList.elementAt(
                                          this.cursorMonster)).hp;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the enemy portrait's corner at
            // (2, 146).
            this.enemySprites[this.cursorMonster].drawAt(this.graphics, 2, 146, Graphics.TOP | Graphics.LEFT);
            this.graphics.drawImage(enemyInfoImage, 36, 162, Graphics.TOP | Graphics.LEFT);
            // Tens digit first: an hp of 45 gives 4 drawn at x 46, then the ones digit 5 at x
            // 51; an hp above 99 gives a tens index above 9.
            this.digit = loopIndex / 10;
            digitSheet.setIndex(this.digit);
            digitSheet.setPosition(46, 155);
            digitSheet.draw(this.graphics);
            this.digit = loopIndex % 10;
            digitSheet.setIndex(this.digit);
            digitSheet.setPosition(51, 155);
            digitSheet.draw(this.graphics);
            this.graphics.setColor(16766976);
            // The bar is hp * 22 / maxHp px wide with integer truncation, so hp 45 with
            // maxHp 90 gives 11 px and equal values give the full 22 px; a maxHp of 0 throws
            // ArithmeticException.
            this.graphics.fillRect(36, 163, (int) (loopIndex * 22 / ((Entry) this.monsterList.elementAt(
                                                       this.cursorMonster)).maxHp),
                                   2);
        }
    }

    /**
	 * 绘制击杀效果动画
	 * 当前角色和击杀动画移到敌人所在位置
	 */
    private void drawKillSlap() {
        // Every enemy entry gets the kill overlay at its own position, while the -1 entry only
        // steps killSprite, so the overlay advances one frame per call however many enemies there
        // are.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // Coordinates come from the sprite, not from monsterList, so enemies stay where
                    // the last pass left them.
                    int x = this.enemySprites[this.drawOrder[loopIndex]].posX;
                    int y = this.enemySprites[this.drawOrder[loopIndex]].posY;
                    this.graphics.drawImage(shadowImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    // killSprite and heroBattleSprite are moved onto this enemy and drawn over it,
                    // with heroBattleSprite's shadow at the same 3 px right, 2 px down offset used
                    // elsewhere.
                    this.killSprite.posX = x;
                    this.killSprite.posY = y;
                    this.graphics.drawImage(shadowImage, x + 3, y + 2, Graphics.BOTTOM | Graphics.LEFT);
                    // heroBattleSprite keeps this position after the call; with several enemies it
                    // ends on the last one in drawOrder, and later passes draw it there.
                    this.heroBattleSprite.posX = x;
                    this.heroBattleSprite.posY = y;
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                    this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case -1:
                    this.killSprite.nextFrame();
            }
        }
    }

    /**
	 * 按绘制顺序绘制当前角色和所有敌人
	 * 与drawSlotsPlain()相同
	 */
    private void drawSlotsMoved() {
        // Same walk as drawSlotsPlain: every enemy is synced from monsterList and drawn, with no
        // state check.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeX;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeY;
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
	 * 绘制当前角色和所有敌人
	 * bonusPoints所指的敌人保持当前位置，阶段25时叠加击杀动画
	 */
    private void drawFocusedSlots() {
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // The actingMonster enemy is drawn at its current sprite position, which lets
                    // code elsewhere move it without monsterList undoing that each frame.
                    if (this.drawOrder[loopIndex] == this.actingMonster) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.actingMonster].posX,
                                this.enemySprites[this.actingMonster].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        // The kill overlay is drawn and stepped only in phase 25; in other phases
                        // the focused enemy is drawn alone.
                        if (battlePhase == 25) {
                            this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                            this.killSprite.nextFrame();
                        }
                    } else {
                        // Every other enemy is synced to its monsterList homeX and homeY before
                        // drawing.
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
	 * 绘制当前角色和所有敌人
	 * hoverIndex所指的敌人保持当前位置并叠加击杀动画
	 */
    private void drawHoverSlots() {
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // The hovered enemy is drawn in place and the kill overlay is drawn and
                    // stepped on every call, at killSprite's last position.
                    if (this.drawOrder[loopIndex] == this.targetIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.targetIndex].posX,
                                this.enemySprites[this.targetIndex].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                        this.killSprite.nextFrame();
                    } else {
                        // Non-hovered enemies are synced from monsterList; no entry here is
                        // filtered by state.
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
	 * 与drawHoverSlots()相同
	 */
    private void drawHoverSlotsAlt() {
        // Same hover pass; if targetIndex appears more than once in drawOrder, killSprite steps
        // once for each occurrence.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.targetIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.targetIndex].posX,
                                this.enemySprites[this.targetIndex].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                        this.killSprite.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * 按绘制顺序绘制当前角色和所有敌人
     * 与drawSlotsPlain()相同
     */
    private void drawSlotsShifted() {
        // Every enemy entry is synced and drawn, and the -1 entry draws heroBattleSprite at its
        // stored position.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeX;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        ((Entry) this.monsterList.elementAt(
                            this.drawOrder[loopIndex])).homeY;
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * 与drawHoverSlots()相同
     */
    private void drawHoverSlotsLoop() {
        // Same hover pass; if targetIndex is not in drawOrder, killSprite is neither drawn nor
        // stepped.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.targetIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.targetIndex].posX,
                                this.enemySprites[this.targetIndex].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                        this.killSprite.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * 与drawHoverSlots()相同
     */
    private void drawHoverSlotsRepeat() {
        // Same hover pass; an entry equal to targetIndex skips the monsterList sync, so the hovered
        // sprite's coordinates are never reset here.
        for (loopIndex = 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.targetIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.targetIndex].posX,
                                this.enemySprites[this.targetIndex].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.killSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
                        this.killSprite.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeX;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            ((Entry) this.monsterList.elementAt(
                                this.drawOrder[loopIndex])).homeY;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, heroBattleSprite.posX + 3,
                            this.heroBattleSprite.posY + 2, Graphics.BOTTOM | Graphics.LEFT);
                    this.heroBattleSprite.draw(this.graphics, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * 绘制底部边框，并按当前阶段绘制相应的界面元素
     */
    private void drawScreenState() {
        // Anchor 0 counts as Graphics.TOP | Graphics.LEFT in MIDP, so the edge image starts at x
        // 0, 34 px above the bottom, which is y 174 at the default height.
        this.graphics.drawImage(edgeImage, 0, screenHeight - 34, 0);
        // Phases without a case, including 4, 22, 25 and 97, draw only the edge; 18, 20 and 21
        // draw only element 0 of damageNumbers.
        switch (battlePhase) {
            case 18:
                drawFirstMessageB();
                break;
            case 16:
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP for reshuffleSprite.
                if (this.reshuffleSprite != null) {
                    this.reshuffleSprite.draw(this.graphics, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 19:
                drawAllMessagesAlt();
                break;
            case 20:
                drawFirstMessage();
                break;
            case 21:
                drawFirstMessageAlt();
                break;
            case 23:
                showEscapeText();
                break;
            case 24:
                drawAllMessages();
                break;
            case 26:
                drawAllMessagesB();
                break;
            // 99 passes false and 98 passes true, which changes only whether the banner can move
            // on to the continue prompt.
            case 99:
                showResult(false);
                break;
            case 98:
                showResult(true);
                break;
        }
    }

    /**
     * 显示战斗结果横幅；每次失败都会增加失败计数
     */
    private void showResult(boolean canContinue){
        // The banner is a full-width strip at y 80; the fields are set before drawBanner is
        // called.
        this.bannerWidth = screenWidth;
        this.bannerX = 0;
        this.bannerY = 80;
        String s = null;
        // Each call of this method, and so each drawScreenState call in phase 98 or 99, may raise
        // failCount, which is never reset here.
        if (canContinue) {
            // Example for phase 98 with won false: calls one to ten show the failure text and
            // take failCount from 0 to 10, and every later call shows the prompt.
            if (failCount < 10) {
                if (won) {
                    s = "胜利";
                } else {
                    failCount++;
                    s = "失败";
                }
            } else {
                // Once failCount reaches 10 in phase 98, the continue prompt is shown and
                // failCount stops growing.
                s = "按任意键继续";
            }
        } else{
            // Phase 99 has no cap: when won is false, every call shows the failure text and adds 1
            // to failCount.
            if (won) {
                s = "胜利";
            } else {
                failCount++;
                s = "失败";
            }
        }
        drawBanner(s);
    }

    /**
     * 绘制所有浮动文字
     */
    private void drawAllMessages() {
        // Items are drawn in vector order, so later messages are painted over earlier ones where
        // they overlap.
        for (loopIndex = 0; loopIndex < this.damageNumbers.size();
                loopIndex++) {
            ((FloatingText) this.damageNumbers.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessage() {
        ((FloatingText) this.damageNumbers.elementAt(0)).draw(this.graphics);
    }

    /**
     * 绘制所有浮动文字
     * 与drawAllMessages()相同
     */
    private void drawAllMessagesAlt() {
        // Each item is drawn with its own draw method; an empty vector draws nothing.
        for (loopIndex = 0; loopIndex < this.damageNumbers.size();
                loopIndex++) {
            ((FloatingText) this.damageNumbers.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessageAlt() {
        ((FloatingText) this.damageNumbers.elementAt(0)).draw(this.graphics);
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessageB() {
        ((FloatingText) this.damageNumbers.elementAt(0)).draw(this.graphics);
    }

    /**
     * 显示“脱离战斗”横幅
     */
    private void showEscapeText() {
        // Uses the same full-width strip at y 80 as showResult.
        this.bannerWidth = screenWidth;
        this.bannerX = 0;
        this.bannerY = 80;
        drawBanner("脱离战斗");
    }

    /**
     * 绘制所有浮动文字
     * 与drawAllMessages()相同
     */
    private void drawAllMessagesB() {
        // Each call draws every item once and does not remove any from damageNumbers.
        for (loopIndex = 0; loopIndex < this.damageNumbers.size();
                loopIndex++) {
            ((FloatingText) this.damageNumbers.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
	 * 按当前阶段绘制底部的五个选项
	 */
    private void drawChoices() {
        // Card slots sit at x 45, 71, 97, 123 and 149, 26 px apart, with tops at y 178 unless a
        // phase below says otherwise.
        switch (battlePhase) {
            case 97:
                drawChoiceShift();
                break;
            case 16:
                // Without reshuffleSprite, phase 16 lays all five cards from reshuffleSlideX, so
                // moving reshuffleSlideX shifts the whole row.
                if (this.reshuffleSprite == null) {
                    int x = this.reshuffleSlideX;
                    drawCardWithName(x, 178, 0, highlightIndex);
                    drawCardWithName(x + 26, 178, 1, highlightIndex);
                    drawCardWithName(x + 52, 178, 2, highlightIndex);
                    drawCardWithName(x + 78, 178, 3, highlightIndex);
                    drawCardWithName(x + 104, 178, 4, highlightIndex);
                    return;
                } else if (confirmedSelection != 0) {
                    drawCardWithName(45, 178, 0, this.highlightIndex);
                }
                if (confirmedSelection != 1) {
                    drawCardWithName(71, 178, 1, this.highlightIndex);
                }
                if (confirmedSelection != 2) {
                    drawCardWithName(97, 178, 2, this.highlightIndex);
                }
                if (confirmedSelection != 3) {
                    drawCardWithName(123, 178, 3, this.highlightIndex);
                }
                if (confirmedSelection != 4) {
                    drawCardWithName(149, 178, 4, this.highlightIndex);
                    return;
                }
                return;
            // Phase 4 uses drawCardHighlighted with false for all five slots instead of the named
            // drawing.
            case 4:
                drawCardHighlighted(45, 178, 0, this.highlightIndex,false);
                drawCardHighlighted(71, 178, 1, this.highlightIndex,false);
                drawCardHighlighted(97, 178, 2, this.highlightIndex,false);
                drawCardHighlighted(123, 178, 3, this.highlightIndex,false);
                drawCardHighlighted(149, 178, 4, this.highlightIndex,false);
                return;
            // Every other phase, including 98 and 99, draws the standard five named cards.
            default:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(71, 178, 1, this.highlightIndex);
                drawCardWithName(97, 178, 2, this.highlightIndex);
                drawCardWithName(123, 178, 3, this.highlightIndex);
                drawCardWithName(149, 178, 4, this.highlightIndex);
                return;
        }
    }

    /**
	 * 将已用选项后面的数据前移一位，重置滑动偏移
	 * 到达末位时生成新的选项数据
	 */
    private void advanceChoice() {
        // Only the pair at confirmedSelection is touched: card confirmedSelection + 1 is copied
        // down one slot, so one call moves one card.
        for (loopIndex = 0; loopIndex < this.choiceCount - 1;
                loopIndex++) {
            if (loopIndex == this.confirmedSelection) {
                this.cardData[loopIndex] = this.cardData[loopIndex + 1];
            }
        }
        // Restarting the offset at 0 lines the next sliding card up with its own slot before it
        // moves.
        this.timer = 0;
        // Repeated calls walk the gap to the right. With choiceCount 5 and a selection of 1, slot
        // 1 takes slot 2's value and the selection becomes 2, and so on.
        this.confirmedSelection++;
        // When the gap reaches the last slot, that slot gets a fresh card from generateCard; a
        // selection that starts at -1 becomes 0 without copying anything.
        if (this.confirmedSelection == this.choiceCount - 1) {
            this.cardData[this.confirmedSelection] = generateCard();
        }
    }

    /**
	 * 绘制选项左移的动画：移动中的选项按偏移绘制，其余选项固定绘制
	 */
    private void drawChoiceShift() {
        // The first switch draws the moving card. For slot k below 4, card k + 1 starts at its own
        // x and moves left by timer px, so a timer of 13 at k = 2 draws card 3 at x 110.
        switch (confirmedSelection) {
            case 0:
                // With choiceCount at 5, cases 0 to 3 never take this branch; the plain drawCard
                // path runs only when the gap is at the last slot.
                if (this.confirmedSelection == this.choiceCount - 1) {
                    drawCard(71 - this.timer, 178, 0, this.highlightIndex);
                } else {
                    drawCardWithName(71 - this.timer, 178, 1, this.highlightIndex);
                }
                break;
            case 1:
                if (this.confirmedSelection == this.choiceCount - 1) {
                    drawCard(97 - this.timer, 178, 1, this.highlightIndex);
                } else {
                    drawCardWithName(97 - this.timer, 178, 2, this.highlightIndex);
                }
                break;
            case 2:
                if (this.confirmedSelection == this.choiceCount - 1) {
                    drawCard(123 - this.timer, 178, 2, this.highlightIndex);
                } else {
                    drawCardWithName(123 - this.timer, 178, 3, this.highlightIndex);
                }
                break;
            case 3:
                if (this.confirmedSelection == this.choiceCount - 1) {
                    drawCard(149 - this.timer, 178, 3, this.highlightIndex);
                } else {
                    drawCardWithName(149 - this.timer, 178, 4, this.highlightIndex);
                }
                break;
            // At the last slot the newly generated card slides in from x 175, one step past slot
            // 4, toward 149.
            case 4:
                if (this.confirmedSelection == this.choiceCount - 1) {
                    drawCard(175 - this.timer, 178, 4, this.highlightIndex);
                }
                break;
        }
        // The second switch draws the fixed cards, leaving out the gap slot and the slot of the
        // card now moving.
        switch (this.confirmedSelection) {
            // Gap 0: card 1 is moving, so only slots 2 to 4 are fixed.
            case 0:
                drawCardWithName(97, 178, 2, this.highlightIndex);
                drawCardWithName(123, 178, 3, this.highlightIndex);
                drawCardWithName(149, 178, 4, this.highlightIndex);
                return;
            case 1:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(123, 178, 3, this.highlightIndex);
                drawCardWithName(149, 178, 4, this.highlightIndex);
                return;
            case 2:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(71, 178, 1, this.highlightIndex);
                drawCardWithName(149, 178, 4, this.highlightIndex);
                return;
            case 3:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(71, 178, 1, this.highlightIndex);
                drawCardWithName(97, 178, 2, this.highlightIndex);
                return;
            // Gap 4: only the new card moves, so slots 0 to 3 are drawn fixed.
            case 4:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(71, 178, 1, this.highlightIndex);
                drawCardWithName(97, 178, 2, this.highlightIndex);
                drawCardWithName(123, 178, 3, this.highlightIndex);
                return;
            // Any other value, such as -1 or 5, draws all five cards still and nothing moving.
            default:
                drawCardWithName(45, 178, 0, this.highlightIndex);
                drawCardWithName(71, 178, 1, this.highlightIndex);
                drawCardWithName(97, 178, 2, this.highlightIndex);
                drawCardWithName(123, 178, 3, this.highlightIndex);
                drawCardWithName(149, 178, 4, this.highlightIndex);
                return;
        }
    }

    /**
     * 与当前敌人位置相同的其他敌人恢复初始数据并标记为空
     */
    private void resetSlots() {
        // enemyCount is static and read through this; every enemy except the encounter enemy is
        // checked.
        for (byte b = 0; b < this.enemyCount; b++) {
            if (this.encounterEnemy != b) {
                // A match needs both tile coordinates equal to the encounter enemy's current tile,
                // so this must run before the encounter enemy's own tile is restored.
                if (this.enemyTileX[encounterEnemy] == this.enemyTileX[b] && this.enemyTileY[encounterEnemy] == this.enemyTileY[b]) {
                    this.enemyTileX[b] = this.overlay.nestCols[b];
                    this.enemyTileY[b] = this.overlay.nestRows[b];
                    // Matching enemies return to the tile values in overlay.nestCols and
                    // nestRows, and their hp is stored as (byte) 255, which is -1.
                    this.enemyHp[b] = (byte) 255;
                }
            }
         }
    }

    /**
     * 战斗结束后按战斗模式切换状态；i为-1时进入结果画面
     */
    private void applyTransition(int result) {
        // A fresh array of enemyCount + 1 zeros replaces the old order, so until it is filled
        // every entry points at enemy 0 and none at heroBattleSprite.
        drawOrder = new byte[enemyCount + 1];
        // hero must already be set, since it is dereferenced before battleMode is checked.
        hero.defense = 0;
        switch (battleMode) {
            case 1:
                // resetSlots runs first because it compares against the encounter enemy's current
                // tile; restoring the encounter tile first would change which enemies match.
                resetSlots();
                this.enemyTileX[this.encounterEnemy] = this.overlay.nestCols[this.encounterEnemy];
                this.enemyTileY[this.encounterEnemy] = this.overlay.nestRows[this.encounterEnemy];
                // An argument of -1 sends the screen to result phase 98; any other value leaves
                // the battle.
                if (result == -1) {
                	battlePhase = 98;
                    // With musicOn, the current player is released before playMusic(false, 3)
                    // starts new playback.
                    if (musicOn) {
                        releasePlayer();
                        playMusic(false, 3);
                    }
                } else {
                    // Leaving the battle sets gameState 7, nextPhase 5 and transitionTarget 4,
                    // resets scrolling, and marks the encounter enemy's hp as -1.
                    gameState = 7;
                    nextPhase = 5;
                    resetScroll();
                    transitionTarget = 4;
                    enemyHp[encounterEnemy]=(byte)255;
                    backFromBattle = true;
                }
                break;
            case 2:
                // Mode 2 sets backFromBattle on both paths and does not touch enemy tiles or hp.
                backFromBattle = true;
                if (result == -1){
                    battlePhase = 98;
                    if(musicOn){
                    	releasePlayer();
                        playMusic(false, 3);
                    }
                } else {
                    nextPhase = 5;
                    gameState = 7;
                    transitionTarget = 4;
                    // On the non-result path boardState takes overlay.stateAfterEffect.
                    boardState = overlay.stateAfterEffect;
                }
                // Both velocities and the static transitionClosing are reset on both mode 2 paths.
                velocityX = 0;
                velocityY = 0;
                transitionClosing = true;
                break;
            case 3:
                byte entry;
                // For -1, hero.hp becomes 1 and scriptScreen.lostEntry is passed on; otherwise
                // scriptScreen.wonEntry is; either way scriptScreen.loadFloor gets it below.
                if (result == -1) {
                    hero.hp = 1;
                    entry = scriptScreen.lostEntry;
                } else {
                    entry = scriptScreen.wonEntry;
                }
                // Mode 3 never goes to the result phase: it always sets gameState 7, nextPhase 5
                // and transitionTarget 0, and sets dismissed.
                ScriptScreen.state = 1;
                gameState = 7;
                nextPhase = 5;
                velocityX = 0;
                velocityY = 0;
                transitionClosing = true;
                transitionTarget = 0;
                dismissed  = true;
                scriptScreen.loadFloor(entry);
                break;
        }
        // Asks the VM to collect garbage once the old drawOrder array is unreferenced; the call is
        // only a hint.
        System.gc();
    } // 当前画面状态
    public static byte substate;
    public static boolean god = false;
    private byte fontTiming;

    private byte selected;

    private byte btnMode;

    private byte choice;
	private byte cntIcon;
	private byte waitCnt;


    private byte iconIndex = -1;
    private byte record = -1;
    private byte extra;

    private byte buyLength = 5, sellLength = 5;

    private byte fire = -1;
    private byte lastFire = -1;
    private static byte enemyIndex;
    private byte lastKill;

    /**
     * Zero-based page in helpPages; the page label shows it plus one.
     */
    public int helpPage = 0;
    private Vector helpPages = null;

    /**
     *  计算镜头目标位置并放置各精灵
     */
    private void positionSprites()
    {
        updateMonsters();
        // With no active monster, the camera aims at a fixed point shifted by hero's offsets.
        if (activeMonster < 0)
        {
            cameraX = 0x0042 - hero.pixelX;
            cameraY = 0x008E - hero.pixelY;
            deltaX = scrollX - cameraX;
            deltaY = scrollY - cameraY;
            // Padding dx by 8 in its own sign before the shift keeps the step from being 0 while
            // the camera is away from its target: dx = 3 gives 11 >> 3 = 1, and dx = -3 gives -11
            // >> 3 = -2.
            if (deltaX < 0)
            {
                deltaX -= 8;
            } else
            {
                deltaX += 8;
            }
            if (deltaY < 0)
            {
                deltaY -= 8;
            } else
            {
                deltaY += 8;
            }
            velocityX = deltaX >> 3;
            velocityY = deltaY >> 3;
            lastTarget = -1;
            panMode = -1;
            boardState = 9;
        } else
        {
            // In the enemy branch dx is not padded, so dx = 5 gives a step of 0.
            cameraX = 70- enemyOffsetX[activeMonster];
            cameraY = 147- enemyOffsetY[activeMonster];
            deltaX = scrollX - cameraX;
            deltaY = scrollY - cameraY;
            velocityX = deltaX >> 3;
            velocityY = deltaY >> 3;
            // Both branches set boardState to 9, which makes updateBoard() run updateCameraPan() on
            // the following ticks.
            lastTarget = activeMonster;
            panMode = -1;
            boardState = 9;
        }
        // Sprites are placed from the current scroll position, not the target, so they stay
        // attached as the camera moves.
        heroSprite.screenX = scrollX + hero.pixelX;
        heroSprite.screenY = scrollY + hero.pixelY;
        for (enemyIndex = 0; enemyIndex < enemyCount; enemyIndex++)
        {
            enemies[enemyIndex].x = scrollX + enemyOffsetX[enemyIndex];
            enemies[enemyIndex].y = scrollY + enemyOffsetY[enemyIndex];
        }
    }

    private void paintGame(Graphics graphics)
    {
        // 绘制背景
        fillScreen(0);
        drawBackdrop();
        map.drawCells(graphics);
        overlay.paint(graphics);
        sortMapDrawOrder();
        drawShadowsAndSprites();
        drawHud();
        drawStatePanel();
        drawCardRow();
        drawBottomBar();
    }
    
    private void paintScriptScene(Graphics graphics) {
    	if (actionState  == 2)
        {
          // 绘制场景
            fillScreen(0);
            drawBackdrop();
            if (map != null)
            {
                map.drawCells(graphics);
            }
            if (overlay != null)
            {
                overlay.paint(graphics);
            }
            sortMapDrawOrder();
            drawScriptShadowsAndSprites();
            drawHud();
            drawStatePanel();
            drawCardRow();
            drawBottomBar();
        } else
        {
            fillScreen(0);
        }
    }
    
    private void paintBattle() {
    	fillScreen(0);
		drawBackdrop();
	    drawGrid();
		paintScene();
	   	
	    drawHud();
	
        drawScreenState();
        
        drawChoices();
	
	    // 绘制底边栏
	    drawBottomBar();
    }
    
    public final void paint(Graphics graphics)
    {
    	this.graphics = graphics;
        switch (gameState)
        {
        default:
            return;
        case 0:
            // In state 0 the script screen's mode decides whether the scene or summary is drawn
            // beneath or instead of the script screen.
            switch (scriptScreen.mode) {
            case 4:
            	paintScriptScene(graphics);
                scriptScreen.draw(graphics);
            	break;
            case 5:
            	paintBattle();
            	break;
            default:
                scriptScreen.draw(graphics);
            	break;
            }
            return;
        case 1:
            graphics.drawImage(backdropImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        case 2:
            drawMenu();
            return;
        case 3:
            updateLoading();
            return;
        case 4:
        	paintGame(graphics);
            return;
        case 5:
        	paintBattle();
            return;
        case 6:
        	paintMapView();
            return;
        case 7:
          	paintTransition(graphics);
            return;
        }
    }

    private void updateBattle()
    {
        switch (battlePhase)
        {
        case 14:
            playerAttackStep();
        	break;

        case 15:
            attackAndReturn();
            break;
            
        
        case 12:
            attackSpecial();
            break;
            
        
        case 13:
            attackAllMonsters();
            break;
        
        
        case 7:
            updateEnemyTurn();
            break;    
        
        case 23:
        	tickCountdown();
            break;
            
        case 97:
        	updateHandSlide();
        	break;
        
        case 99:
        	tickResultTimer();
        	break;
        	
        case 24:
            tickDelay();
            break;
            
        case 18:
        	finishTurnHeal();
            break;
            
        case 19:
        	finishTurnWait();
            break;
        case 16:
            updateBattleReshuffle();
            break;
            
        case 9:
            updateHeroDown();
            break;
            
        case 20:
        	finishTurnAddDefense();
            break;
        case 21:
        	finishTurn();
            break;
            
        case 25:
            attackOnce();
            break;
            
        case 26:
        	finishTurnSkip();
            break;
            
        }

    }


    /**
     * Example: with timer at 2, the third call leaves it at -1 and triggers
     * startBattleTransition().
     */
    private void tickBattleBanner() {
    	timer --;
    	if (timer < 0) {
    		startBattleTransition();
    	}
    }

    /**
     * Runs from run() while gameState is 4; boardState values with no case do nothing.
     */
    private void updateBoard()
    {
        switch (boardState)
        {
        case 3:
            advanceMovePath();
            return;

        case 9:
            updateCameraPan();
            return;

        case 13:
            advanceBattleState();
			return;

        case 18:
            updateCardDrawTile();
            return;
            
        
        case 14:
            updateMonsterRespawn();
			return;
            
            
        case 12:
            tickBattleBanner();
            return;     
          
        case 10:
            updateIdleTimer();
            return;       
            
        case 4:
            stepMoveAnimation();
            return;
            
        case 16:
            positionSprites();
            return;
            
        case 17:
       		updateStatTile();
            return;
            
        case 22:
        	updateSmogTile();
            return;
            
        case 15:
            prepareTurn();
            return;
            
        case 23:
            updateTurnBackTile();
            return;

        case 19:
		    updateHealTile();
			return;  
			
        case 24:
        	updateBoardReshuffle();
			return;	
			
			
        case 99:
        	updateTransitionIn();
        	return;
       
        default:
        	return;
        }
        
    }

    public final void run()
    {

        try {
        	// The one-second delay before the first update is interrupted quietly if the thread is
        	// woken early.
        	Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		long now, last;
		
		last = now = System.currentTimeMillis();
		
        // The outer loop keeps the thread alive while running is true. When active is false the
        // inner loop is skipped, so no update or repaint happens.
        while (running)
        {
            while (active)
            {
                now = System.currentTimeMillis();
                // 状态 3 每次循环都处理，其余状态每 100 毫秒处理一次
                if (now - last <= 100 && gameState != 3) continue;
        		last = now;
	            switch (gameState)
	            {
	            case 0:
	                scriptScreen.update();
	                scriptScreen.onKey(keyCode);
	                keyCode = 0;
	                break;
	                
	            case 1:
	            	updateIntro();
	            	break;
	                
	            case 4:
	            	updateBoard();
			        // Logic runs before key handling, so a key pressed during a tick acts on the
			        // updated phase.
			        handleBoardKeys();
			        keyCode = 0;
	            	break;
	            	
	            case 5:
	            	updateBattle();
			        handleBattleKeys();
			        keyCode = 0;
	            	break;
	            
	            case 6:
	                scrollMap();
	            	break;
			        
	            case 2:
	                updateMenu();
	                keyCode = 0;
	                break;
	
	            default:
	            	break;
	            }
	            // serviceRepaints() blocks until paint() has finished, so updates never overlap
	            // with drawing of the same frame.
	            repaint();
	            serviceRepaints();
	        }

        }

        // Reached only after running becomes false.
        if (quitRequested) Main.quit();
    }
    
    /**
     * Stops camera motion and sets transitionClosing.
     */
    public static void resetScroll() {
    	velocityX = 0;
		velocityY = 0;
		transitionClosing = true;
    }

    /**
     * Wraps past the last page back to page 0. It relies on helpPages having been built, which
     * currentPageText() does on first use.
     */
    private void nextPage()
    {
        helpPage++;
        
        if (helpPage >= helpPages.size()) {
        	helpPage = 0;
        }
    }


    /**
     * Moving back from page 0 wraps to the last page.
     */
    private void previousPage()
    {
        if (helpPage == 0) {
        	helpPage = helpPages.size() - 1;
        } else {
        	helpPage--;
        }
    }

// 按指定字符分割字符串
    public static String[] splitString(String str, char c)
    {
       // Example: "a,b,,c" split on ',' gives "a", "b", "", "c". A trailing separator yields a
       // trailing empty string, and a string without the character yields itself as the only
       // element.
       final Vector v = new Vector();
       String[] strs;
       int pos;
       while ((pos = str.indexOf(c)) != -1)
       {
          v.addElement(str.substring(0, pos));
          str = str.substring(pos + 1, str.length());
       }
       v.addElement(str);
       strs = new String[v.size()];
       for (int i = 0; i < strs.length; i++)
       {
          strs[i] = (String) v.elementAt(i);
       }
       return (strs);
    }
    
    /**
     * Any failure, such as a missing resource, yields null, so callers must check the result.
     */
    public static Image loadImage(String filename)
    {
        
        try
        {
            return Image.createImage(filename);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * The remainder of nextInt() lies strictly between -max and max, so its absolute value is in
     * 0..max-1. A max of 0 makes the % throw ArithmeticException.
     */
    private int randomBelow(int max)
    {
    	return Math.abs(rnd.nextInt() % max);
    }

    private String pageLabel()
    {
    	return "第   " + String.valueOf(helpPage + 1) + "   页";
    }

    /**
     * The page list is built on first use. An out-of-range index wraps: past the end goes to 0,
     * and below 0 goes to the last page.
     */
    private String currentPageText()
    {
      	if (helpPages == null) {
    		initHelpPages();
    	}
    	
        if (helpPage >= helpPages.size())
        {
        	helpPage = 0;
        }
        else if (helpPage < 0)
        {
        	helpPage = helpPages.size() - 1;
        }

    	return (String) helpPages.elementAt(helpPage);
    }

    private void initHelpPages() {
    	// Each page holds a title, a newline, then the body, with newlines that wrapText() turns
    	// into line breaks.
    	helpPages = new Vector();
    	helpPages.removeAllElements();
    	helpPages.addElement("简介\n神与魔在一场毁天灭地的旷世大战后销声匿迹。人类利用符咒卡片，逐渐获得了新世界的支配权。不久前突然出现一个传闻，在世界各地还隐藏着一些神魔大战的遗迹，这些遗迹中可能保存着神魔曾使用的卡片！这个传闻无论是否属实，都已经使得这个本已确立某种秩序的世界又变得暗潮汹涌起来。\n");
    	helpPages.addElement("按键\n \n方向键:切换方向/菜单\n中心键：确认\n左软键：调用系统菜单\n右软键：返回\n星号键：音乐开关\n井号键：查看地图\n");
    	helpPages.addElement("卡片\n在这个纪元，掌握魔法卡片的使用已经成战斗职业者的基本技能。在探索危险区域时，支付魔法卡片的点数可以获得安全的移动力、对刀枪不入怪物造成伤害，以及对自己的战斗状态加以提升：宝剑，附加伤害；盾牌，附加防御；红心，恢复体力；小丑，特殊攻击；飞镖，撤离战斗；财富，卡片抽取。\n");
    	helpPages.addElement("地牢\n在地牢中，玩家和怪物轮流行动。玩家通过支付卡片点数来决定行走的步数，每走一轮玩家消耗一张卡片，每回合开始系统再补充一张卡片。遇到分叉口手动决定方向走。除了传送点外，地牢中有各种特殊地块：骷髅，战斗陷阱；红心，恢复体力；箭头，反转方向；金方块，卡片抽取并继续回合。\n");
    	helpPages.addElement("战斗\n在战斗中，玩家角色和怪物轮流行动。玩家通过支付手中卡片的点数来决定每次攻击能够造成的基础伤害，玩家属性决定了是否能够击中。在战斗中失败则游戏结束。剧情触发的战斗中角色可能不会死亡。\n");
    	helpPages.addElement("关于\n发行商：\n示例发行公司\n客服：000-00000000\nsupport@publisher.example\n策划：DESIGNER\n程序：CODER\n美术：ARTIST1、ARTIST2、ARTIST3\n音乐：COMPOSER\n测试：TESTER1，TESTER2\n");
    }

    // Support for Newline character and width based wrapping of text
    public static  synchronized Vector wrapText(String text,
            int width, Font font)
    {
        // Static and synchronized, so concurrent callers run one at a time. A null text is treated
        // as empty and produces an empty vector.
        if (text == null) text =  "";

        char[] chars;
        final Vector lines = new Vector();

        int nLineWidth = 0;
        int i;
        int nLength = text.length();
        chars = new char[nLength];

        int startPos = 0;
        int curLineLength = 0;

        for (i = 0; i < nLength; i++)
        {
            chars[i] = text.charAt(i);
        }

        // Each '\n' closes the current line and is skipped. Otherwise character widths are summed
        // until they exceed the width limit.
        for (i = 0; i < chars.length; i++)
        {
            if (chars[i] == '\n')
            {
                lines.addElement(new String(chars, startPos, curLineLength));
                startPos += curLineLength + 1;
                curLineLength = 0;
                nLineWidth = 0;
            }
            else
            {
                nLineWidth += font.charWidth(chars[i]);

                // On overflow the line so far is emitted and the current character begins the next
                // line. For example, with 8-pixel characters and width 20, "abc" reaches 24 at
                // 'c', so "ab" is emitted and 'c' starts a new line measured at 8.
                if (nLineWidth > width)
                {
                    lines.addElement(new String(chars, startPos, curLineLength));
                    startPos += curLineLength;
                    curLineLength = 1;
                    nLineWidth = font.charWidth(chars[i]);
                }
                else
                {
                    // This is the last line of the text so add
                    // the characters to the lines vector and exit
                    if (i >= chars.length - 1)
                    {
                        lines.addElement(new String(chars, startPos,
                                curLineLength + 1));
                        return lines;
                    }

                    curLineLength++;
                }
            }
        }
        // The last character overflowed and began a line of its own.
        if (curLineLength > 0) lines.addElement(new String(chars, startPos, curLineLength));

        return lines;
    }

 // 二进制读取
    public static String readString(InputStream src)
    {
        String temp = null;
        DataInputStream d = new DataInputStream(src);
        try
        {
            // Reads a two-byte length followed by modified UTF-8 data, as DataInputStream.readUTF
            // defines. Any read failure returns null.
            temp = d.readUTF();
        }
        catch (Exception ex)
        {
        }
        return temp;
    }

    /**
     * Assembles length bytes little-endian: the bytes 0x34, 0x12 give 0x34 + (0x12 << 8) = 0x1234.
     * Only the first byte is masked to unsigned. A length of 0 fails at buffer[0] and returns -1.
     */
    public static int readInt(InputStream src, int length)
    {
        int temp = -1;
        byte[] buffer = new byte[length];
        
        try
        {
            src.read(buffer, 0, length);
            
            temp = buffer[0] & 0xFF;
            for (int i = 1; i < length; i++)
            {
                temp += buffer[i] << (i * 8);
            }
            
        }
        catch (Exception ex)
        {
            temp = -1;
        }
        return temp;
    }

    public static byte readByte(InputStream src)
    {
        byte[] temp = new byte[1];
        try
        {
            src.read(temp, 0, 1);
            return temp[0];
        }
        catch (Exception ex)
        {
        }
        // -1 signals a read error, but a stored byte 0xFF also reads as -1.
        return -1;
    }

    public static boolean readBoolean(InputStream src)
    {
        
        byte[] temp = new byte[1];
        try
        {
            src.read(temp, 0, 1);
            // Any nonzero byte reads as true, and a read failure returns false.
            return (temp[0] == 0) ? false : true;
        }
        catch (Exception ex)
        {
        }
        return false;
    }
}
