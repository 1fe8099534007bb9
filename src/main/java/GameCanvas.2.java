/*
 * Runs a tile-based turn loop on a full-screen canvas. The hero follows a corridor path that stops
 * at junctions, the active enemy wanders at random, and any step that lands on the other side
 * raises a battle prompt. computeHeroPath and computeEnemyPath fill the shared path and pathValid
 * arrays. heroMove and applyEnemyMove then each consume the entry at index path.length -
 * pathLength, load per-frame pixel offsets into moveDx/moveDy and switch gameState3. advanceFrame
 * scrolls toward cameraX/cameraY through updatePosition and, on arrival, opens the next player
 * phase, starts a special effect or hands a move to enemyTurn. drawHud2 paints the character sheet
 * from hero2 and word-wraps dialogText.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    
	private Player player;
	public DirectGraphics directGraphics=null;	
	/**
	 * Default screen size in pixels. drawHud2 centres infoImage at half these (88, 104) and wraps
	 * dialog lines at screenWidth - 2.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size, used for
	 * every HUD label.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static boolean eventFlag = false;
	/**
	 * Turn-loop state shared with other code. This class sets it to 3 after a hero step, 4 after
	 * an enemy step, 8 when the hero path stops, 10 for a battle prompt, 13 for the next player
	 * phase and 14 for a special effect.
	 */
	public static byte gameState3 = 0;
	private Graphics graphics=null;
	private int timer;
	public static byte battleMode;
	/**
	 * Only taskText is read from this object here; tiles, screen base and stats all come from
	 * hero2.
	 */
	public HeroState hero;
	private AnimatedSprite overlaySprite = null;
	private int tickCount;
	/**
	 * Static and declared before cursorSprite, so class initialisation has already loaded the
	 * sheet when cursorSprite cuts its 49x40 frames from it.
	 */
	private static Image heroImage = loadImage("/hero.png");
	private Image backImage = loadImage("/back.png");
	private Image infoImage = loadImage("/infoCanvas.png");
	private int markX;
	private int markY;
	public static AnimatedSprite chanceRecord;
    
    /**
     * Reset to -1 whenever advanceFrame opens a new player phase.
     */
    private byte cursor2 = -1;

	/**
	 * Filled only when the hero path stops. It holds one flag per direction (0 up, 1 down, 2 left,
	 * 3 right), true when that neighbour is inside the map and is not a 0 or 9 cell.
	 */
	private boolean[] arrowVisible;
	
	private boolean attackFlag=false;
	
	/**
	 * Random 0-3, picked for each battle prompt; chanceRecord plays sequence attackDir + 1.
	 */
	public static byte attackDir;
	private byte cooldown2 = 0;
	/**
	 * Keeps the gameState3 that was current before a battle prompt replaced it with 10.
	 */
	private byte chosenAction;
    /**
     * Parallel to path: true on the step where the mover reaches the other side.
     */
    private boolean[] pathValid;
	/**
	 * Counts scroll arrivals outside movementMode -1 and boss mode. At 0 it triggers enemyTurn,
	 * which resets it to 5, so only the first countdown starts at 6.
	 */
	private byte maxSteps = 6;
	private boolean collided = false;
	/**
	 * Scratch list of at most four open directions for the random enemy step.
	 */
	private byte[] candidateDirs = new byte[4];
	/**
	 * One direction per step, pathLength long. Hero paths use 1-4 for up/down/left/right and 0 for
	 * stop; enemy paths use 0-3 for the same directions.
	 */
	private byte[] path;
	/**
	 * Open flags for the tile being examined, indexed 0 up, 1 down, 2 left, 3 right.
	 */
	private boolean[] neighborOpen = new boolean[4];
	private AnimatedSprite effect = null;

	public MapRenderer map;
	private byte pathLength;
	private byte cardExtra;
	/**
	 * Four per-frame pixel offsets for the current move; each pair of arrays sums to 22 px across
	 * and 11 px vertically.
	 */
	private byte[] moveDx, moveDy;
	/**
	 * Hero sprite on the shared sheet, 49x40 frames; its screen position is rebuilt from scroll
	 * plus hero2 base every frame.
	 */
	public static FrameAnimation cursorSprite = new FrameAnimation(heroImage, 49, 40);
	/**
	 * Scroll target the view is moving to.
	 */
	public static int cameraX, cameraY;
    /**
     * Current scroll offset, stepped toward cameraX/cameraY by velocityX/velocityY.
     */
    public static int scrollX, scrollY;
    /**
     * Last hero heading as a negative code: -1 up, -2 down, -3 left, -4 right. It seeds the first
     * step of computeHeroPath.
     */
    public static byte facing =-1;
    /**
     * Scratch direction shared by path building and the move methods; the move methods set it back
     * to -1 when done.
     */
    public static byte chosenDir = -1;
    public static TransmitConfig hero2 = null;
    private static byte enemyCount;
    /**
     * Enemy sprites; enemyHp, enemyFacing, enemyTileX/Y and enemyOffsetX/Y are parallel to this
     * array by slot.
     */
    private static TileSheet[] enemies = null;
    private byte[] enemyHp = null;
    private byte[] enemyFacing = null;
    /**
     * Slot of the enemy whose turn it is; -1 when none is selected.
     */
    private byte activeMonster = -1;
    private boolean bossMode2 = false;
    private byte[] enemyTileX, enemyTileY;
    private static int[] enemyOffsetX, enemyOffsetY;
    private byte phase;
    private byte cursor;
    /**
     * Moves allowed per player phase; choiceCount is reset to this value at each new phase.
     */
    private byte maxMoves = 5;
    private byte choiceCount = 5;
    /**
     * Static counter reused by several loops, so those loops must not nest.
     */
    private static byte loopIndex;
    private byte candidateCount;
    private static int velocityX, velocityY;
    public static String dialogText;
    /**
     * Paints the character sheet over a black screen. hero2 must be set first, since its fields
     * are read outside any try block.
     */
    private void drawHud2()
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
        graphics.drawString(hero2.name, 39+51, 16,0);
        drawOutlinedText ("等级", 39+16, 30,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero2.level), 39+51, 30,0);

        drawOutlinedText ("经验", 16+2, 62+16,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);	
        graphics.drawString(String.valueOf(hero2.exp), 16+31, 62+16,0);

        drawOutlinedText ("体力", 2+16, 62+2,smallFont, 0, 0xFFFFFF);
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero2.stamina), 16+31, 62+2,0);
        
        drawOutlinedText ("攻击",  39+47, 62+2,smallFont, 0, 0xFFFFFF);
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero2.attack), 39+76, 62+2,0);
        // The bonus is drawn 10 px right of the base value, as " + n".
        graphics.drawString(" + "+String.valueOf(hero2.attackBonus), 39+86, 62+2,0);
        
        drawOutlinedText ("闪避",  39+47, 62+16,smallFont, 0, 0xFFFFFF);        
        graphics.setColor(0x000000);
        graphics.drawString(String.valueOf(hero2.dodge), 39+76, 62+16,0);
        graphics.drawString(" + "+String.valueOf(hero2.dodgeBonus), 39+86, 62+16,0);

        drawOutlinedText ("任务", 2+16, 62+2+36,smallFont, 0, 0xFFFFFF);
        try {
        	  // A null hero throws here, and the empty catch only leaves the task line blank.
        	  String taskText = hero.taskText;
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
	    			if(strLength > screenWidth - 2)  
	    			{ 
	    			     graphics.drawString(my_strings.substring(begin,i-1), 2+16, 140+16*y-16,0 );
	    				 begin = i - 1;  
	    				 y++;    
	    			} 
	    			else if(i >= scrLength)   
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
                    tileX = hero2.tileX;
                    tileY = hero2.tileY;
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
        byte heroX = hero2.tileX;
        byte heroY = hero2.tileY;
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
            // Only the first live slot on the tile is kept in cursor; an hp of exactly 0 still
            // counts.
            for (int slot = 0; slot < enemyCount; slot++) {
                if (enemyTileX[slot] == heroX &&
                    enemyTileY[slot] == heroY &&
                    enemyHp[slot] >= 0) {
                    cursor = (byte)slot;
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
     * code. advanceRound runs before the arrays are rebuilt, and activeMonster must be a valid
     * slot.
     */
    private void computeEnemyPath() {
        path = null;
        advanceRound();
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
        // isAtPosition reports true is flagged before the loop ends.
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
            if(isAtPosition(enemyX , enemyY)){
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
                cardExtra = 4;
                enemyTileY[activeMonster]--;
                moveDx = null;
                moveDy = null;
                // The four frames sum to (+22, -11); down gives (-22, +11), left (-22, -11) and
                // right (+22, +11).
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{-3,-3,-3,-2};
                gameState3 = 4;
                break;
            case 1:
                enemyFacing[activeMonster] = -2; // 向下 → enemyFacing = -2
                cardExtra = 4;
                enemyTileY[activeMonster]++;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{3,3,3,2};
                gameState3 = 4;
                break;
            case 2:
                enemyFacing[activeMonster] = -3; // 向左 → enemyFacing = -3
                enemyTileX[activeMonster]--;
                cardExtra = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{-3,-3,-3,-2};
                gameState3 = 4;
                break;
            case 3:
                enemyFacing[activeMonster] = -4; // 向右 → enemyFacing = -4
                enemyTileX[activeMonster]++;
                cardExtra = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{3,3,3,2};
                gameState3 = 4;
                break;
        }
        chosenDir = -1;
        // Uses the same index as the step just applied, so the prompt fires on the move that
        // reaches the target.
        if (pathValid[pathValid.length - pathLength]) {
            attackDir = (byte)randomBelow(4);
            cooldown2 = 0;
            // Places the prompt 20 px right of and 45 px above the hero sprite.
            chanceRecord.posX = cursorSprite.x + 20;
		    chanceRecord.posY = cursorSprite.y - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceRecord.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceRecord.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceRecord.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceRecord.setSequence(4);
		      
	        break;
	        }
		                    chanceRecord.resetFrame();
                // Saves the state set by the move (4) before switching to the prompt state 10.
                chosenAction = gameState3;
                battleMode = 1;
                gameState3 = 10;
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
    private void advanceFrame(byte movementMode) {
        updatePosition();
        if (collided) {
            scrollX = cameraX;
            scrollY = cameraY;
            if (movementMode == -1) {
                phase = 2;
                // Example: with 2 of 5 moves left (choiceCount 3), timer starts at -52.
                timer = -(5 - choiceCount) * 26;
                gameState3 = 13;
                // Refill only when at least one move was spent this phase.
                if (choiceCount < maxMoves) {
                    refillLastCard();
                }
                choiceCount = maxMoves;
				cursor2 = -1;
            }
            else if (bossMode2){
				// Boss mode starts a fixed-position effect at (68, 147) and hands control to state
				// 14.
				effect = new AnimatedSprite("specialeffect");
				effect.setSequence(0);
				effect.resetFrame();
				effect.posX = 68;
				effect.posY = 147;
				effect.moving = true;
				gameState3 = 14;
            }
            else{
				maxSteps--;
				if (maxSteps <= 0) {
					// After the countdown the enemies take a step, and the counter restarts at 5
					// inside enemyTurn.
					enemyTurn();
				}
            }
            
        }
        // Sprite positions are recomputed every frame, arrived or not, as scroll plus each
        // sprite's base offset.
        cursorSprite.x = (scrollX +hero2.baseX);
        cursorSprite.y = (hero2.baseY  + scrollY);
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
		maxSteps = 5;
        // This overwrites any 10 that applyEnemyMove set, so the check below repeats the prompt
        // setup with chosenAction 4 and a new attackDir.
        gameState3 = 4;
        if (pathValid[pathValid.length - pathLength]) {
            chosenAction = gameState3;
            attackDir = (byte)randomBelow(4);
            cooldown2 = 0;
            chanceRecord.posX = cursorSprite.x + 20;
		    chanceRecord.posY = cursorSprite.y - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceRecord.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceRecord.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceRecord.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceRecord.setSequence(4);
		      
	        break;
	        }
	        chanceRecord.resetFrame();
            battleMode = 1;
            gameState3 = 10;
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
                if (hero2.tileY > 0 && map.cells[hero2.tileY - 1][hero2.tileX] != 0 && map.cells[hero2.tileY - 1][hero2.tileX] != 9) {
                    arrowVisible[0] = true;
                }
                if (hero2.tileY < map.rows - 1 && map.cells[hero2.tileY + 1][hero2.tileX] != 0 && map.cells[hero2.tileY + 1][hero2.tileX] != 9) {
                    arrowVisible[1] = true;
                }
                if (hero2.tileX > 0 && map.cells[hero2.tileY][hero2.tileX - 1] != 0 && map.cells[hero2.tileY][hero2.tileX - 1] != 9) {
                    arrowVisible[2] = true;
                }
                if (hero2.tileX < map.cols - 1 && map.cells[hero2.tileY][hero2.tileX + 1] != 0 && map.cells[hero2.tileY][hero2.tileX + 1] != 9) {
                    arrowVisible[3] = true;
                }
                gameState3 = 8;
                break;
            case 1:
                facing = -1;
                cardExtra = 4;
                // The tile changes at once; the sprite slides over four frames using
                // moveDx/moveDy.
                hero2.tileY--;
			    moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{-3,-3,-3,-2};
                // moveTo takes the same 1-4 code as the path.
                cursorSprite.moveTo((byte)1);
		        gameState3 = 3;
                break;
            case 2:
                facing = -2;
                cardExtra = 4;
                hero2.tileY++;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{3,3,3,2};
                cursorSprite.moveTo((byte)2);
				gameState3 = 3;
                break;
            case 3:
                facing = -3;
				hero2.tileX--;
                cardExtra = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{-6,-5,-6,-5};
                moveDy = new byte[]{-3,-3,-3,-2};
                cursorSprite.moveTo((byte)3);
				gameState3 = 3;
                break;
            case 4:
                facing = -4;
				hero2.tileX++;
                cardExtra = 4;
                moveDx = null;
                moveDy = null;
                moveDx = new byte[]{6,5,6,5};
                moveDy = new byte[]{3,3,3,2};
                cursorSprite.moveTo((byte)4);
				gameState3 = 3;
                break;
        }
        chosenDir = -1;
		// chosenAction becomes 3 after a move or 8 after a stop, depending on which branch ran
		// above.
		if (pathValid[pathValid.length - pathLength]) {
            chosenAction = gameState3;
            attackDir = (byte)randomBelow(4);
            cooldown2 = 0;
            chanceRecord.posX = cursorSprite.x + 20;
		    chanceRecord.posY = cursorSprite.y - 45 ;
		    switch(attackDir)
	        {
	        case 0://上
	          chanceRecord.setSequence(1);
		      
	        break;
	        case 1://下
	          chanceRecord.setSequence(2);
		      
	        break;
	        case 2://左
	          chanceRecord.setSequence(3);
		      
	        break;
	        case 3://右
	          chanceRecord.setSequence(4);
		      
	        break;
	        }
		    chanceRecord.resetFrame();
                battleMode = 1;
                gameState3 = 10;
        }
    }
    
    /**
     * Clears the active enemy to -1 before sprites are repositioned for a new turn.
     */
    public final void startTurn() {
        activeMonster = -1;
        positionSprites();
    }

    
}
