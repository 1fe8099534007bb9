/*
 * Runs a full-screen game on a Nokia FullCanvas: the constructor reads the screen size and loads
 * images and sprite sheets, and startThread runs this object's run loop on a new thread.
 * Paint-time code in drawMenu chooses between the title screen, with its timed reveal and menu
 * entry animation, and the in-game scenes with their menu overlays, all driven by static state
 * fields. Movement starts when dealer rolls a step count into subState. sortPath then walks the
 * hero's tile grid one corridor at a time, flags each step that lands on a living enemy, and hands
 * off to startMove. Background MIDI is played through an MMAPI Player that playMusic creates and
 * releasePlayer tears down.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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

		backWordBeijingImg = loadImage("/MoInternet.png");// 初始背景画
		// actionImage is an instance field whose initializer has already run before this
		// constructor body, and cardImage is static, so both are loaded by this point.
		infoCanvas = new AnimatedSprite(actionImage, "chance.bin");
		btnSpeeder = new TileSheet(cardImage, 23, 25);// 扑克
		// Runs after the images and sheets above are assigned, so anything it reads from them is
		// already set.
		setup(true);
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
	private void sortPath(int direction)
	{
		// Both arrays get one slot per step (1 to 5 from dealer); new arrays start as 0 and false,
		// so any step the walk stops before stays 0, meaning no move.
		pathPoints = null;
		pathPoints = new byte[subState];
		lastContact = null;
		lastContact = new boolean[subState];
		int oldRow = 0;
		int oldCol = 0;
		// hero.eta is used as the column and hero.theta as the row of the starting tile.
		byte col = hero.eta;
		byte row = hero.theta;
		byte[] buffer;
		// One slot longer than the path because step i stores the heading for step i+1 in
		// buffer[i+1]; buffer[1] seeds the first heading.
		buffer = new byte[subState + 1];// 记录每一步人物的方向
		buffer[0] = facing;

		// Only -1 to -4 are handled; each becomes the matching positive step code for step 0 and
		// the heading for step 1.
		switch (direction)
		{
			case -4:
				pathPoints[0] = 4;
				buffer[1] = -4;
				break;
			case -3:
				pathPoints[0] = 3;
				buffer[1] = -3;
				break;
			case -2:
				pathPoints[0] = 2;
				buffer[1] = -2;
				break;
			case -1:
				pathPoints[0] = 1;
				buffer[1] = -1;
				break;
		}
		// Each pass first applies the previous step to row and col, then looks at the four
		// neighbours of the tile just reached.
		for (byte i = 1; i < subState; i = (byte) (i + 1))
		{
			for (byte j = 0; j < 4; j = (byte) (j + 1))
			{
				candidateDirs[j] = false;
			}
			switch (pathPoints[i - 1])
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
				candidateDirs[0] = true;
			}
			if ((row < map.rows - 1) && (map.cells[(row + 1)][col] != 0) && (map.cells[(row + 1)][col] != 9))
			{
				candidateDirs[1] = true;
			}
			if ((col > 0) && (map.cells[row][(col - 1)] != 0) && (map.cells[row][(col - 1)] != 9))
			{
				candidateDirs[2] = true;
			}
			if ((col < map.cols - 1) && (map.cells[row][(col + 1)] != 0) && (map.cells[row][(col + 1)] != 9))
			{
				candidateDirs[3] = true;
			}

			// The tile behind the heading is cleared first. An open tile ahead with no side exits
			// continues straight, and an open tile ahead with a side exit stops (0). With the way
			// ahead blocked, no side exits turns back, both sides open stops, and one side open
			// turns into it. Example: heading right with right closed and only up open gives 1,
			// up.
			switch (buffer[i])
			{
				case -4: // 向选择的方向走
					candidateDirs[2] = false;
					if (candidateDirs[3])
					{
						if (!candidateDirs[0] && !candidateDirs[1])
						{
							chosenDir = 4;// 右
						}
						else
						{
							chosenDir = 0;// 岔路，停止
						}
					}
					else if (!candidateDirs[0] && !candidateDirs[1])
					{
						chosenDir = 3;// 左
					}
					else if (candidateDirs[1] && candidateDirs[0])
					{
						chosenDir = 0;// 岔路，停止
					}
					else if (candidateDirs[0])
					{// 上
						chosenDir = 1;

					}
					else
					{
						chosenDir = 2;
					}// 下
					break;
				case -3: // 向选择的方向走
					candidateDirs[3] = false;
					if (candidateDirs[2])
					{
						if (!candidateDirs[0] && !candidateDirs[1])
						{
							chosenDir = 3;
						}
						else
						{
							chosenDir = 0;
						}
					}
					else if (!candidateDirs[0] && !candidateDirs[1])
					{
						chosenDir = 4;
					}
					else if (candidateDirs[1] && candidateDirs[0])
					{
						chosenDir = 0;
					}
					else if (candidateDirs[0])
					{
						chosenDir = 1;
					}
					else
					{
						chosenDir = 2;
					}
					break;
				case -2: // 向选择的方向走
					candidateDirs[0] = false;
					if (candidateDirs[1])
					{
						if (!candidateDirs[2] && !candidateDirs[3])
						{
							chosenDir = 2;
						}
						else
						{
							chosenDir = 0;
						}
					}
					else if (!candidateDirs[2] && !candidateDirs[3])
					{
						chosenDir = 1;
					}
					else if (candidateDirs[2] && candidateDirs[3])
					{
						chosenDir = 0;
					}
					else if (candidateDirs[2])
					{
						chosenDir = 3;
					}
					else
					{
						chosenDir = 4;
					}
					break;
				case -1: // 向选择的方向走
					candidateDirs[1] = false;
					if (candidateDirs[0])
					{
						if (!candidateDirs[2] && !candidateDirs[3])
						{
							chosenDir = 1;
						}
						else
						{
							chosenDir = 0;// 岔路，停止
						}
					}
					else if (!candidateDirs[2] && !candidateDirs[3])
					{
						chosenDir = 2;
					}
					else if (candidateDirs[2] && candidateDirs[3])
					{
						chosenDir = 0;
					}
					else if (candidateDirs[2])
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
			pathPoints[i] = chosenDir;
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
		byte col2 = hero.eta;
		byte row2 = hero.theta;
		for (int i = 0; i < subState; i++)
		{
			lastContact[i] = false;
			switch (pathPoints[i])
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
			enemyFound = false;
			for (byte j = 0; j < enemyCount; j = (byte) (j + 1))
			{
				// An enemy counts while its hp is 0 or more; only the first matching index is
				// taken per tile.
				if ((enemyTileX[j] == col2) && (enemyTileY[j] == row2)
						&& (enemyHp[j] >= 0))
				{
					// Overwritten on every match, so targetEnemy ends up holding the enemy found
					// on the furthest flagged step.
					targetEnemy = j;
					enemyFound = true;
					break;
				}
			}
			if (enemyFound)
			{
				lastContact[i] = true;
				enemyFound = false;
			}
		}

		// Called only after pathPoints and lastContact are both filled for this roll.
		startMove();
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
	 * @param musicTyple 播放音乐的序号
	 */
	public final void playMusic(boolean isLoop, int musicTyple)
	{
		// 音乐播放异常处理
		InputStream is = null;
		String name = null;
		// Indexes 0 to 3 each pick one MIDI resource; any other value leaves name null.
		switch (musicTyple)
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
	private void dealer()
	{
		// If randomBelow(5) yields 0 to 4, adding 1 gives a step count of 1 to 5.
		subState = (byte) randomBelow(5);
		subState = (byte) (subState + 1);
	}

	/**
	 * 绘制菜单
	 */
	private void drawMenu()
	{

		// A gameState2 of 0 or less draws the title screen; otherwise gameState2 picks the scene
		// and cardMode picks an overlay.
		if (gameState2 <= 0)
		{ // 从坐标(0,0)到结束的坐标(screenWidth,screenHeight)显示黑色(0)
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backWordBeijingImg, screenWidth >> 1,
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
				// Once the entry animation has ended, cardMode 1 to 4 highlights title item
				// cardMode-1.
				switch (cardMode)
				{
					case 1:
						titleMenu.setIndex(0);
						graphics.drawImage(menuFrameImage, screenWidth >> 1,
								150, Graphics.HCENTER | Graphics.TOP);
						// selectedIndex makes the highlight bob: 0 or below sits at rest, even
						// values lift it 1 px and odd values lower it 1 px. Half the cell height
						// is added because drawCentered centres the cell on this point.
						if (selectedIndex <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (selectedIndex % 2 == 0)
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
						if (selectedIndex <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (selectedIndex % 2 == 0)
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
						// Item 3 shows the help page in place of the menu while debugMode is set.
						if (debugMode)
						{
							drawHelp();
						}
						else
						{
							graphics.drawImage(menuFrameImage, screenWidth >> 1,
									150, Graphics.HCENTER | Graphics.TOP);
							if (selectedIndex <= 0)
							{
								titleMenu.setPosition(screenWidth >> 1, 162
										+ (titleMenu.cellHeight >> 1));
							}
							else if (selectedIndex % 2 == 0)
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
						if (selectedIndex <= 0)
						{
							titleMenu.setPosition(screenWidth >> 1, 162
									+ (titleMenu.cellHeight >> 1));
						}
						else if (selectedIndex % 2 == 0)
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
			else if (cursorX > 0)
			{
				// Entry animation: each repaint draws the frame at one fixed y for frames 1 to 7,
				// then advances cursorX by one.
				switch (cursorX)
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
						autoSave = true;

						// autoSave was set true just above, so the looping title music always
						// starts here on frame 7.
						if (autoSave)
						{
							playMusic(true, 0);
						}
					}
						break;
				}
				cursorX++;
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
					cursorX = 1;
				}
				else
				{
					deltaX += velocityX;
				}
			}
		}
		else
		{	
			switch (gameState2)
			{
				// Scene 4 draws the map scene with the card row; scene 5 draws the grid scene with
				// the border image over the bottom 34 px and the choices.
				case 4:
					drawBackdrop();
					map.drawCells(graphics);
					background.paint(graphics);
					drawShadowsAndSprites();
					drawHud();
					drawCardRow();
					break;
				case 5: {
					drawBackdrop();
					drawGrid();
					paintScene();
					drawHud();
					graphics.drawImage(letterImage, 0, screenHeight - 34, 0);
					drawChoices();
				}
					break;
			}
			// cardMode 8 to 10 overlay in-game menu button cardMode-8 plus the soft keys; with
			// debugMode set, 8 shows help and 9 shows drawHud2.
			switch (cardMode)
			{
				case 8:
					if (debugMode)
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
					if (debugMode)
					{
						drawHud2();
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
	 * Draws s in colour c at one-pixel offsets left, right, up and down, then in c2 on top, which
	 * gives a 1 px outline; colours are 0xRRGGBB, so 16777215 is white.
	 */
	private void drawOutlinedText(String s, int x, int y, Font f, int c, int c2)
	{
		graphics.setFont(f);
		graphics.setColor(c);
		graphics.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		graphics.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(c2);
		graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	private void drawSoftKeys()
	{
		// cardMode 8, 9 and 10 pick labels 0, 1 and 2; any other mode falls back to label 0.
		int index = 0;
		switch (cardMode)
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
		graphics.drawString(helpLabels[index], 4, 176, Graphics.BOTTOM
				| Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString(helpLabels[index], 4, 174, Graphics.BOTTOM
				| Graphics.LEFT);
		// The Nokia DirectGraphics is fetched from the current graphics on each call so that the
		// arrow image can be drawn rotated 90 and 270 degrees.
		dg = DirectUtils.getDirectGraphics(graphics);
		dg.drawImage(sendUpImage, 2, 196, Graphics.TOP | Graphics.LEFT,
				DirectGraphics.ROTATE_90);
		dg.drawImage(sendUpImage, 18, 196, Graphics.TOP | Graphics.LEFT,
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
			dg = DirectUtils.getDirectGraphics(graphics);
			// The two rotated arrows sit 4 px outside each end of the centred page label.
			dg.drawImage(sendUpImage, (screenWidth >> 1) - (w >> 1) - 4, 12,
					Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_90);
			dg.drawImage(sendUpImage, (screenWidth >> 1) + (w >> 1) + 4, 12,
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

	public static boolean globalFlag = false;

	/** 帮助页面的文字行 */
	private Vector messages = null;

	public DirectGraphics dg = null;

	public boolean paused = false;

	/** 表示游戏是否处于活动(激活)状态 */
	public boolean active = false;

	/** 表示游戏是否脏 */
	public boolean dirty = false;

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
	public static byte gameState2;

	/** 当前选中的菜单项 */
	public static byte cardMode = 1;

	/** 是否显示帮助页面 */
	public static boolean debugMode = false;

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

	public static boolean finished = false;

	public static byte avoidCount;

	private boolean avoid = false;

	public RecordStore recordStore = null;

	public static byte menuLevel;

	// 菜单选择动画的计数
	public static byte selectedIndex = -1;

	private int press = 0;

	public LevelData levelData;

	public AnimatedSprite currentSprite;

	private AnimatedSprite overlaySprite = null;

	private int tick;

	private Image menuFrameImage = loadImage("/showMenuFrame.png");

	private static Image heroImage = loadImage("/hero.png");

	private Image backImage = loadImage("/back.png");

	private Image infoImage = loadImage("/infoCanvas.png");

	private boolean choosing;

	private int offsetX;

	private int offsetY;

	public static AnimatedSprite infoCanvas;

	private Image bankImage = loadImage("/writeBank.png");

	public Image shadowImage = loadImage("/shadow.png");

	private byte lastKey = -1;

	private boolean[] markers;

	private Image heroInfoImage = loadImage("/HeroInfo.png");

	private Image enemyInfoImage = loadImage("/EnemyInfo.png");

	/** 寻路时是否在当前格子找到敌人 */
	private boolean enemyFound = false;

	public static byte infoType;

	private byte cardState = 0;

	private byte stepIndex;

	/** 路径上每一步是否遇到敌人 */
	private boolean[] lastContact;

	private byte actionLimit = 6;

	/** 标题菜单的入场动画是否已结束 */
	private boolean collided = false;

	private byte moveCount;

	private byte[] slots = new byte[4];

	/** 路径上每一步的方向(1上 2下 3左 4右 0停止) */
	private byte[] pathPoints;

	/** 上下左右四个方向是否可走 */
	private boolean[] candidateDirs = new boolean[4];

	private AnimatedSprite killSlapSprite = new AnimatedSprite("killslap");

	private AnimatedSprite effect = null;

	private byte stepX;

	private byte stepY;

	/** 地图 */
	public MapRenderer map;

	public Background background;

	/** 本次可走的步数 */
	private byte subState;

	private byte enemyTotal;

	private byte[] spawnX;

	private byte[] spawnY;

	/**
	 * Static initializers run in text order, so heroImage, declared earlier, is already loaded
	 * when this sheet is built.
	 */
	public static HeroSprite heroSprite = new HeroSprite(heroImage, 49, 40);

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
	private byte targetEnemy;

	private byte maxActions = 7;

	private byte totalAttack;

	private AnimatedSprite playingManager = null;

	private AnimatedSprite[] effectSprites;

	private Vector msg;

	private Vector pendingList;

	private Vector effectList;

	private byte listIndex;

	private boolean[] element = null;

	private byte cardIndex = -1;

	private byte hoverIndex = -1;

	private byte cardCount;

	private byte index = -1;

	/** 游戏中的菜单 */
	private TileSheet menuButton = new TileSheet(loadImage("/playingMenu.png"),
			13, 16);

	/** 标题菜单 */
	private TileSheet titleMenu = new TileSheet(loadImage("/titleMenu.png"), 70,
			18);

	/** 地牢边框图 */
	private static Image letterImage = loadImage("/dungeonedge.png");

	private static Image systemImage = loadImage("/system.png");

	private static TileSheet arrowButton = new TileSheet(
			loadImage("/arrow.png"), 25, 23);

	private static TileSheet figueButton = new TileSheet(
			loadImage("/figue.png"), 5, 7);

	/** 扑克 */
	private TileSheet btnSpeeder = null;

	/**
	 * Loaded at class initialization, so it is ready when the constructor builds btnSpeeder from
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
	private Image backWordBeijingImg = null;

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
	private static int cursorX;

	private boolean backFlag = false;

	/** 是否播放音乐 */
	public static boolean autoSave = false;

	private int elapsed;

	private int duration;

	private int progress;

	public static String dialogText;

	/** 默认随机数对象 */
	public Random loadPosition = new Random();

	public int 动作索引 = 0;

	public Image sendUpImage = loadImage("/sendUp.png");

	public Image enemyImage = loadImage("/enemy.png");

	public static TileSheet selectSprite = new TileSheet(
			loadImage("/select.png"), 18, 14);

	public Image actionImage = loadImage("/action.png");

	private Vector messageList = null;
}
