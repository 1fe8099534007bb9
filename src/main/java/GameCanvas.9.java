/*
 * A full-screen game canvas whose thread drives updates and repaints, plus helpers for text
 * wrapping and reading binary data. run() waits one second, then loops while paused and active are
 * both true, calling one update routine chosen by state and then repainting synchronously. paint()
 * chooses its drawing routine from the same state. In state 4 the logic field selects a handler in
 * updatePhase(), and in state 5 the stage field selects one in updateSubState(). When the loops
 * end, the program exits if dirty is set.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable
{

    private Player player;


    // 画布状态
    public boolean paused = false;      // 为 true 时线程主循环继续
    public boolean active = false;      // 为 true 时执行逻辑与重绘
    // 线程结束后是否退出程序
    public boolean dirty = false;

    // 画面及背景
    public static int width = 176;      // 画面宽度
    public static int height = 208;     // 画面高度
    public static final Font SMALL_FONT = Font.getFont(0, 0, 8); // 画面基本字体
    /**
     * State 0 defers to hero, 1 draws tmpImage centred, 2 is the menu, 3 is loading (updated on
     * every pass without throttling), 4 and 6 draw the game view, 5 the summary and 7 a screen.
     */
    public static byte state = 1; // 当前画面状态
    public static byte substate;
    public static boolean god = false;

    // 游戏逻辑控制
    public static byte logic = 0; // 游戏当前步骤控制
    /**
     * Selects which handler updateSubState() runs on each throttled tick while state is 5.
     */
    public static byte stage;


    private Graphics g = null;
    /**
     * Latest key code, read by the state's key handler and then cleared to 0 by run(), so each
     * press is handled only once.
     */
    private int keyCode;
    /**
     * Counted down by tickTimer2(); resetPhase() runs once it goes negative.
     */
    private int timer;

    private String[] cmds = { "帮助", "状态", "退出", "任务" };

    private int cursorX, cursorY;

    public static byte mode;

    public ScriptScreen hero;
    
    private AnimatedSprite popup = null;

    private byte target;
    private byte fontTiming;

    private byte selected;

    // 游戏地图控制
    public MapRenderer map;
    public TransmitOverlay background;

    private byte btnMode;

    public static FrameAnimation cursorSprite = new FrameAnimation(heroImage, 0x0031, 0x0028);

    public static int cameraX, cameraY;
    public static int scrollX, scrollY;
    public static TransmitConfig hero2 = null;
    
    private static byte enemyCount;
    private static TileSheet[] enemies = null;

    /**
     * -1 makes positionSprites aim the camera at hero2; an index from 0 aims it at that enemy.
     */
    private byte activeMonster = -1;

    /**
     * Per-enemy offsets, parallel to enemies and read for indices 0..enemyCount-1; adding them to
     * the scroll position gives each enemy's screen position.
     */
    private static int[] enemyOffsetX;
    private static int[] enemyOffsetY;

    private byte choice;
    private byte cooldown, cntIcon, waitCnt;


    private byte iconIndex = -1;
    private byte record = -1;
    private byte extra;
    private byte cursor = -1;

    private byte buyLength = 5, sellLength = 5;

    private byte fire = -1;
    private byte lastFire = -1;

    private Image tmpImage = null;

    // 游戏控制
    private static boolean needsRedraw;
    private static byte enemyIndex;
    private byte lastKill;
    private int dx, dy;

    /**
     * Per-tick camera step, set by positionSprites to one eighth of the remaining distance and
     * zeroed by resetScroll().
     */
    private static int velocityX;
    private static int velocityY;

    public Random rnd = new Random();

    /**
     * Zero-based page in vec_story; the page label shows it plus one.
     */
    public int story_index = 0;
    private Vector vec_story = null;

    /**
     *  计算镜头目标位置并放置各精灵
     */
    private void positionSprites()
    {
        resetFrame();
        // With no active monster, the camera aims at a fixed point shifted by hero2's offsets.
        if (activeMonster < 0)
        {
            cameraX = 0x0042 - hero2.offsetX;
            cameraY = 0x008E - hero2.offsetY;
            dx = scrollX - cameraX;
            dy = scrollY - cameraY;
            // Padding dx by 8 in its own sign before the shift keeps the step from being 0 while
            // the camera is away from its target: dx = 3 gives 11 >> 3 = 1, and dx = -3 gives -11
            // >> 3 = -2.
            if (dx < 0)
            {
                dx -= 8;
            } else
            {
                dx += 8;
            }
            if (dy < 0)
            {
                dy -= 8;
            } else
            {
                dy += 8;
            }
            velocityX = dx >> 3;
            velocityY = dy >> 3;
            target = -1;
            cooldown = -1;
            logic = 9;
        } else
        {
            // In the enemy branch dx is not padded, so dx = 5 gives a step of 0.
            cameraX = 70- enemyOffsetX[activeMonster];
            cameraY = 147- enemyOffsetY[activeMonster];
            dx = scrollX - cameraX;
            dy = scrollY - cameraY;
            velocityX = dx >> 3;
            velocityY = dy >> 3;
            // Both branches set logic to 9, which makes updatePhase() run moveCamera() on the
            // following ticks.
            target = activeMonster;
            cooldown = -1;
            logic = 9;
        }
        // Sprites are placed from the current scroll position, not the target, so they stay
        // attached as the camera moves.
        cursorSprite.screenX = scrollX + hero2.offsetX;
        cursorSprite.screenY = scrollY + hero2.offsetY;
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
        background.paint(graphics);
        sortSpotsStatic();
        drawShadowsAndSprites();
        drawHud();
        drawStatePanel();
        drawCardRow();
        drawBottomBar();
    }
    
    private void paintActive(Graphics graphics) {
    	if (mode  == 2)
        {
          // 绘制场景
            fillScreen(0);
            drawBackdrop();
            if (map != null)
            {
                map.drawCells(graphics);
            }
            if (background != null)
            {
                background.paint(graphics);
            }
            sortSpotsStatic();
            drawShadowsIfUnlocked();
            drawHud();
            drawStatePanel();
            drawCardRow();
            drawBottomBar();
        } else
        {
            fillScreen(0);
        }
    }
    
    private void paintSummary() {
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
    	g = graphics;
        switch (state)
        {
        default:
            return;
        case 0:
            // In state 0 the hero's mode decides whether the scene or summary is drawn beneath or
            // instead of the hero.
            switch (hero.mode) {
            case 4:
            	paintActive(g);
                hero.draw(g);
            	break;
            case 5:
            	paintSummary();
            	break;
            default:
                hero.draw(g);
            	break;
            }
            return;
        case 1:
            g.drawImage(tmpImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        case 2:
            drawMenu();
            return;
        case 3:
            updateLoading();
            return;
        case 4:
        	paintGame(g);
            return;
        case 5:
        	paintSummary();
            return;
        case 6:
        	paintGame();
            return;
        case 7:
          	paintScreen(g);
            return;
        }
    }

    private void updateSubState()
    {
        switch (stage)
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
        	stepAnimation();
            break;
            
        case 97:
        	updateCombo();
        	break;
        
        case 99:
        	tickTimer();
        	break;
        	
        case 24:
            tickDelay();
            break;
            
        case 18:
        	finishTurnRewardCapped();
            break;
            
        case 19:
        	finishTurnWait();
            break;
        case 16:
            updateOverlay();
            break;
            
        case 9:
            updateMove();
            break;
            
        case 20:
        	finishTurnRewardGold();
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
     * Example: with timer at 2, the third call leaves it at -1 and triggers resetPhase().
     */
    private void tickTimer2() {
    	timer --;
    	if (timer < 0) {
    		resetPhase();
    	}
    }

    /**
     * Runs from run() while state is 4; logic values with no case do nothing.
     */
    private void updatePhase()
    {
        switch (logic)
        {
        case 3:
            startEnemyApproach();
            return;

        case 9:
            moveCamera();
            return;

        case 13:
            advanceBattleState();
			return;

        case 18:
            retreatEffect();
            return;
            
        
        case 14:
            updateEnemyDefeat();
			return;
            
            
        case 12:
            tickTimer2();
            return;     
          
        case 10:
            updateIdleTimer();
            return;       
            
        case 4:
            setupStage();
            return;
            
        case 16:
            resetState();
            return;
            
        case 17:
       		waitForEffectThenExit();
            return;
            
        case 22:
        	waitForEffectEnd();
            return;
            
        case 15:
            resumeApproach();
            return;
            
        case 23:
            advanceEffectPhase();
            return;

        case 19:
		    drainHealthTick();
			return;  
			
        case 24:
        	retreatAndExit();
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
		
        // The outer loop keeps the thread alive while paused is true. When active is false the
        // inner loop is skipped, so no update or repaint happens.
        while (paused)
        {
            while (active)
            {
                now = System.currentTimeMillis();
                // 状态 3 每次循环都处理，其余状态每 100 毫秒处理一次
                if (now - last <= 100 && state != 3) continue;
        		last = now;
	            switch (state)
	            {
	            case 0:
	                hero.update();
	                hero.onKey(keyCode);
	                keyCode = 0;
	                break;
	                
	            case 1:
	            	updateIntro();
	            	break;
	                
	            case 4:
	            	updatePhase();
			        // Logic runs before key handling, so a key pressed during a tick acts on the
			        // updated phase.
			        handleFirstKeys();
			        keyCode = 0;
	            	break;
	            	
	            case 5:
	            	updateSubState();
			        handleSecondKeys();
			        keyCode = 0;
	            	break;
	            
	            case 6:
	                scrollMap();
	            	break;
			        
	            case 2:
	                updateState();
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

        // Reached only after paused becomes false.
        if (dirty) Main.quit();
    }
    
    /**
     * Stops camera motion and sets needsRedraw.
     */
    public static void resetScroll() {
    	velocityX = 0;
		velocityY = 0;
		needsRedraw = true;
    }

    /**
     * Wraps past the last page back to page 0. It relies on vec_story having been built, which
     * storyText() does on first use.
     */
    private void nextPage()
    {
        story_index++;
        
        if (story_index >= vec_story.size()) {
        	story_index = 0;
        }
    }


    /**
     * Moving back from page 0 wraps to the last page.
     */
    private void previousPage()
    {
        if (story_index == 0) {
        	story_index = vec_story.size() - 1;
        } else {
        	story_index--;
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
    private int rnd(int max)
    {
    	return Math.abs(rnd.nextInt() % max);
    }

    private String storyCount()
    {
    	String str = "第   " + String.valueOf(story_index + 1) + "   页";
    	
        return str;
    }

    /**
     * The page list is built on first use. An out-of-range index wraps: past the end goes to 0,
     * and below 0 goes to the last page.
     */
    private String storyText()
    {
      	if (vec_story == null) {
    		initStoryArray();
    	}
    	
        if (story_index >= vec_story.size())
        {
        	story_index = 0;
        }
        else if (story_index < 0)
        {
        	story_index = vec_story.size() - 1;
        }

    	return (String) vec_story.elementAt(story_index);
    }

    private void initStoryArray() {
    	// Each page holds a title, a newline, then the body, with newlines that wrapText() turns
    	// into line breaks.
    	vec_story = new Vector();
    	vec_story.removeAllElements();
    	vec_story.addElement("简介\n神与魔在一场毁天灭地的旷世大战后销声匿迹。人类利用符咒卡片，逐渐获得了新世界的支配权。不久前突然出现一个传闻，在世界各地还隐藏着一些神魔大战的遗迹，这些遗迹中可能保存着神魔曾使用的卡片！这个传闻无论是否属实，都已经使得这个本已确立某种秩序的世界又变得暗潮汹涌起来。\n");
    	vec_story.addElement("按键\n \n方向键:切换方向/菜单\n中心键：确认\n左软键：调用系统菜单\n右软键：返回\n星号键：音乐开关\n井号键：查看地图\n");
    	vec_story.addElement("卡片\n在这个纪元，掌握魔法卡片的使用已经成战斗职业者的基本技能。在探索危险区域时，支付魔法卡片的点数可以获得安全的移动力、对刀枪不入怪物造成伤害，以及对自己的战斗状态加以提升：宝剑，附加伤害；盾牌，附加防御；红心，恢复体力；小丑，特殊攻击；飞镖，撤离战斗；财富，卡片抽取。\n");
    	vec_story.addElement("地牢\n在地牢中，玩家和怪物轮流行动。玩家通过支付卡片点数来决定行走的步数，每走一轮玩家消耗一张卡片，每回合开始系统再补充一张卡片。遇到分叉口手动决定方向走。除了传送点外，地牢中有各种特殊地块：骷髅，战斗陷阱；红心，恢复体力；箭头，反转方向；金方块，卡片抽取并继续回合。\n");
    	vec_story.addElement("战斗\n在战斗中，玩家角色和怪物轮流行动。玩家通过支付手中卡片的点数来决定每次攻击能够造成的基础伤害，玩家属性决定了是否能够击中。在战斗中失败则游戏结束。剧情触发的战斗中角色可能不会死亡。\n");
    	vec_story.addElement("关于\n发行商：\n示例发行公司\n客服：000-00000000\nsupport@publisher.example\n策划：DESIGNER\n程序：CODER\n美术：ARTIST1、ARTIST2、ARTIST3\n音乐：COMPOSER\n测试：TESTER1，TESTER2\n");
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
                                curLineLength));
                        return lines;
                    }

                    curLineLength++;
                }
            }
        }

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
