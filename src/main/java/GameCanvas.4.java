import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private Player player;
    public static boolean soundOn = false;
    private Vector players = null;
    public boolean paused = false;
    public boolean active = false;
    public boolean dirty = false;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static final Font smallFont = Font.getFont(0x00000000, 0x00000000, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(0x00000020, 0x00000000, Font.SIZE_LARGE);
    public static byte gameState = 1;
    public static byte gameState2;
    public static byte cardMode = 1;
    public static boolean debugMode = false;
    public static byte loadPhase = 1;
    public static byte gameState3 = 0;
    public static byte actionPhase;
    private Graphics graphics = null;
    private int dotCount;
    private InputStream mapStream = null;
    private int cursorX;
    private int cursorY;
    public static byte battleMode;
    public static byte mapRows;
    public static byte floorNumber;
    private static boolean bossMode = false;
    public static byte battleStep;
    private boolean needRedraw = false;
    public static byte nextPhase;
    public ScriptScreen hero;
    private AnimatedSprite popup = null;
    private byte cursor2 = -1;
    public static byte attackDir;
    private byte chosenAction;
    private boolean collided = false;
    private byte animFrame;
    private byte cellHeight;
    public MapRenderer map;
    public TransmitOverlay background;
    private byte pathLength;
    public static FrameAnimation cursorSprite = new FrameAnimation(heroImage, 49, 40);
    private static byte enemyCount;
    private static TileSheet[] enemies = null;
    private byte[] enemyHp = null;
    private byte[] enemyFacing = null;
    private byte activeMonster = -1;
    private boolean bossMode2 = false;
    private byte []enemyTileX;
    private byte []enemyTileY;
    private static int []enemyOffsetX;
    private static int []enemyOffsetY;
    private Image bonusImage = null;
    private boolean cardFlipping = false;
    private byte phase;
    private byte cooldown;
    private byte []drawOrder;
    private byte cursor;
    private byte damage = 7;
    private AnimatedSprite activePanel = null;
    private AnimatedSprite []enemySprites;
    private Vector effects;
    private Vector cardList;
    private Vector effectList;
    private byte spawnCount;
    private boolean []deadFlags = null;
    private byte cardIndex = -1;
    private byte maxMoves = 5;
    private byte choiceCount = 5;
    private int failCount;
    private Image backImage2 = null;
    private static boolean needsRedraw;
    private static byte loopIndex;
    private byte candidateCount;
    private int deltaX;
    private int deltaY;
    private static int velocityX;
    private static int velocityY;
    private boolean dismissed = false;
    public static boolean autoSave = false;
    public Image enemyImage = loadImage("/enemy.png");
    public static TileSheet selectSprite = new TileSheet(loadImage("/select.png"), 18, 14);

    public final void showNotify() {
        if (autoSave) {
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
        if (autoSave) {
            releasePlayer();
        }

        System.gc();
    }

    // Opens the floor file and reads its header; the cells are read step by step in updateLoading.
    private void loadMap() {
        backImage2 = loadImage("/town.png");
        map = null;
        map = new MapRenderer();
        background = null;
        background = new TransmitOverlay();
        mapStream = null;
        mapStream = this.getClass().getResourceAsStream("/floor" + floorNumber + ".txt");
        try {
            cursorX = mapStream.available();
            if (cursorX <= 0) {
                cursorX = 100;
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
            cursorY = 6;
            loopIndex = 0;
            candidateCount = 0;
            animFrame = (byte) (MapRenderer.tileWidth >> 1);
            cellHeight = (byte) (MapRenderer.tileHeight >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateIntro() {
        if (failCount < 30) {
            failCount++;
            if (failCount == 10) {
                backImage2 = null;
                backImage2 = loadImage("/MoSoftStar.png");
            } else if (failCount == 20) {
                backImage2 = loadImage("/logo.png");
            } else if (failCount == 30) {
                gameState = 2;
                gameState2 = 0;
                cardMode = 1;
                collided = false;
                velocityX = smallFont.stringWidth("");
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
                        if (background.flipped[i]) {
                            enemyTileX[i] = background.kindsBuffer[i];
                            enemyTileY[i] = background.levelsBuffer[i];
                            enemyOffsetX[i] = toScreenX(enemyTileX[i], enemyTileY[i]) + 2;
                            enemyOffsetY[i] = toScreenY(enemyTileX[i], enemyTileY[i]) - 23;
                            enemyHp[i] = -3;
                            activeMonster = i;
                            bossMode2 = true;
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
                cursorY++;
                map.cells[candidateCount][loopIndex] = readByte(mapStream);
                loopIndex++;
                if (loopIndex >= map.cols) {
                    loopIndex = 0;
                    candidateCount++;
                    if (candidateCount >= map.rows) {
                        cursorSprite.setSequence(new byte[]{}, (byte) 2);
                        cursorSprite.setSequence(new byte[]{}, (byte) 4);
                        cursorSprite.setSequence(new byte[]{}, (byte) 1);
                        cursorSprite.setSequence(new byte[]{}, (byte) 3);
                        map.buildCellCoords();
                        loopIndex = readByte(mapStream);
                        loopIndex = readByte(mapStream);
                        background.kinds = new byte[loopIndex];
                        background.codes = new byte[loopIndex];
                        background.levels = new byte[loopIndex];
                        loopIndex = 0;
                        loadPhase = 3;

                    }
                }
                break;
            case 3:
                cursorY += 3;
                background.codes[loopIndex] = readByte(mapStream);
                background.levels[loopIndex] = readByte(mapStream);
                background.kinds[loopIndex] = readByte(mapStream);
                loopIndex++;
                if (loopIndex >= background.kinds.length) {
                    enemyCount = 0;
                    background.layout();
                    loadPhase = 4;
                    mapStream = null;
                }
                break;
            case 4:
                cursorY = cursorX;
                enemyCount = (byte) background.kindsBuffer.length;
                enemyHp = new byte[enemyCount];
                enemyFacing = new byte[enemyCount];
                enemies = new TileSheet[enemyCount];
                enemyTileX = new byte[enemyCount];
                enemyTileY = new byte[enemyCount];
                enemyOffsetX = new int[enemyCount];
                enemyOffsetY = new int[enemyCount];
                background.flipped = new boolean[enemyCount];
                for (byte i = 0; i < enemyCount; i++) {
                    background.flipped[i] = true;
                    enemyHp[i] = -3;
                    enemyFacing[i] = -4;
                    enemies[i] = new TileSheet(enemyImage, 40, 40);
                }
                for (byte i = 0; i < enemyCount; i++) {
                    enemyTileX[i] = background.kindsBuffer[i];
                    enemyTileY[i] = background.levelsBuffer[i];
                }
                for (byte i = 0; i < enemyCount; i++) {
                    enemyOffsetX[i] = toScreenX(enemyTileX[i], enemyTileY[i]) + 2;
                    enemyOffsetY[i] = toScreenY(enemyTileX[i], enemyTileY[i]) - 23;
                }
                cursor = 0;
                cursorSprite.selectSequence((byte) 1);
                cursorSprite.restart();
                switch (mapRows) {
                    case 0:
                        nextPhase = 3;
                        gameState = 7;
                        dismissed = false;
                        needsRedraw = true;
                        velocityY = 0;
                        velocityX = 0;
                        gameState3 = -1;
                        battleStep = 0;
                        hero.mode = 4;
                        break;
                    case 4:
                        nextPhase = 3;
                        gameState = 7;
                        battleStep = 4;
                        needsRedraw = true;
                        velocityY = 0;
                        velocityX = 0;
                        gameState3 = 2;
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
        int progress = (cursorY * 100) / cursorX;

        graphics.drawImage(backImage2, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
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
    private void paintScreen(Graphics g) {

        if (needsRedraw) {
            if (velocityX == 16 && velocityY == 16) {
                switch (nextPhase) {
                    case 0:
                        releasePlayer();
                        break;
                    case 2:
                        releasePlayer();
                        break;
                    case 3:
                        backImage2 = null;
                        backImage2 = loadImage("/backGround.png");
                        releasePlayer();
                        break;
                    case 4:
                        releasePlayer();
                        break;
                    case 5:
                        releasePlayer();
                        break;
                }
                switch (battleStep) {
                    case 0:
                        if (dismissed) {
                            needsRedraw = false;
                            dismissed = false;
                            break;
                        }

                        gameState = 0;
                        break;
                    case 2:
                        backImage2 = null;
                        backImage2 = loadImage("/logo.png");
                        gameState2 = 0;

                        releaseResources();
                        needsRedraw = false;
                        break;
                    case 4:
                        needsRedraw = false;
                        break;
                    case 5:
                        loadShield();
                        actionPhase = 97;
                        needsRedraw = false;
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
            switch (battleStep) {
                case 0:
                    switch (hero.mode) {
                        case 4:
                            paintActive(g);
                            break;
                        case 5:
                            paintSummary();
                            break;
                    }
                    break;
                case 2:
                    drawMenu();
                    break;
                case 4:
                    gameState3 = chosenAction;


                    paintGame(g);


                    break;
                case 5:
                    paintSummary();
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
                switch (battleStep) {
                    case 0:

                        if (autoSave) {

                            if (soundOn) {

                                playMusic(true, 1);
                            }
                        }

                        gameState = 0;
                        break;
                    case 2:
                        if (autoSave) {
                            playMusic(true, 0);
                        }
                        gameState = 2;
                        cardMode = 1;
                        debugMode = false;
                        break;

                    case 4:
                        if (autoSave) {

                            playMusic(true, 1);
                        }

                        gameState = 4;
                        if (needRedraw) {
                            switch (battleMode) {
                                case 2:
                                    gameState3 = 15;
                                    break;
                                default:
                                    switch (chosenAction) {
                                        case 3:
                                            pathLength = 1;
                                            gameState3 = chosenAction;
                                            break;
                                        case 4:
                                            positionSprites();
                                            break;
                                        default:
                                            gameState3 = chosenAction;

                                            break;
                                    }
                                    break;
                            }
                            needRedraw = false;
                        }
                        break;
                    case 5:
                        gameState = 5;
                        if (attackDir >= 0) {
                            actionPhase = 97;
                            phase = 5;
                            if (choiceCount < maxMoves) {
                                refillLastCard();
                            }
                            choiceCount = maxMoves;
                        } else {
                            effects.removeAllElements();


                            rebuildMonsters();
                            cardFlipping = true;
                            advanceMonster();
                        }
                        if (autoSave) {
                            playMusic(true, 2);
                        }
                        break;


                }
            }
        }
        int num1 = 0;
        int num2 = 0;

        int num3 = screenWidth >> 4;
        int num4 = screenHeight >> 4;
        num3++;
        num4++;
        g.setColor(0x00000000);
        for (byte i = 0; i < num3; i++) {
            for (byte b = 0; b < num4; b++) {
                g.fillRect(num1, num2, velocityX, velocityY);
                num2 += 16;

            }
            num1 += 16;
            num2 = 0;
        }
        System.gc();
    }

    private synchronized void initBattle(boolean z) {
        effectList = new Vector();
        effects = new Vector();
        activePanel = new AnimatedSprite("hero_battel");
        activePanel.setSequence(0);
        spawnMonsters();


        cursor2 = 12;
        if (cursor < 0) {
            cursor = 0;
        }


        deltaY = (92 + cellHeight * 5);
        deltaX = (42 + animFrame * 3);
        activePanel.posX = deltaX + 8;
        activePanel.posY = deltaY - 6;
        bossMode = false;
    }

    // Isometric tile coordinates to screen coordinates.
    public static int toScreenX(byte b, byte b2) {
        return (b * 22 - b2 * 22);
    }

    public static int toScreenY(byte b, byte b2) {
        return (b * 11 + b2 * 11);
    }

    private int randomMonsterType() {
        int nextInt = randomBelow(100);
        if (bossMode) {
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
        if (bossMode) {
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
        cardList = null;
        cardList = new Vector();
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            cardList.addElement(new Entry());
        }
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            ((Entry) cardList.elementAt(loopIndex)).count = (byte) randomMonsterType();
            switch (((Entry) cardList.elementAt(loopIndex)).count) {
                case 0:
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 2;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 2;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 2;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 8;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 4;
                    cardList.elementAt(loopIndex);
                    enemySprites[loopIndex] = new AnimatedSprite("monster0");
                    enemySprites[loopIndex].setSequence(0);
                    continue;
                case 1:
                    enemySprites[loopIndex] = new AnimatedSprite("monster1");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 5;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 4;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 4;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 10;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 6;
                    cardList.elementAt(loopIndex);
                    continue;
                case 2:
                    enemySprites[loopIndex] = new AnimatedSprite("monster2");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 8;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 6;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 6;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 12;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 8;
                    cardList.elementAt(loopIndex);
                    continue;
                case 3:
                    enemySprites[loopIndex] = new AnimatedSprite("monster3");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 11;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 8;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 8;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 14;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 10;
                    cardList.elementAt(loopIndex);
                    continue;
                case 4:
                    enemySprites[loopIndex] = new AnimatedSprite("monster4");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 14;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 10;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 10;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 16;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 12;
                    cardList.elementAt(loopIndex);
                    continue;
                case 5:
                    enemySprites[loopIndex] = new AnimatedSprite("monster5");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 19;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 5;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 5;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 20;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 20;
                    cardList.elementAt(loopIndex);
                    continue;
                case 6:
                    enemySprites[loopIndex] = new AnimatedSprite("monster6");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 24;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 10;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 10;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 22;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 25;
                    cardList.elementAt(loopIndex);
                    continue;
                case 7:
                    enemySprites[loopIndex] = new AnimatedSprite("monster7");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 29;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 15;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 15;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 24;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 30;
                    cardList.elementAt(loopIndex);
                    continue;
                case 8:
                    enemySprites[loopIndex] = new AnimatedSprite("monster8");
                    enemySprites[loopIndex].setSequence(0);
                    ((Entry) cardList.elementAt(loopIndex)).health = (byte) 35;
                    ((Entry) cardList.elementAt(loopIndex)).state = (byte) 20;
                    ((Entry) cardList.elementAt(loopIndex)).timer = (byte) 20;
                    ((Entry) cardList.elementAt(loopIndex)).level = (byte) 26;
                    ((Entry) cardList.elementAt(loopIndex)).kind = (byte) 35;
                    cardList.elementAt(loopIndex);
                    continue;
                default:
                    continue;
            }
        }

        // Pick a free slot out of six for every monster.
        cardIndex = -1;
        deadFlags = new boolean[6];
        for (loopIndex = 0; loopIndex < spawnCount; loopIndex++) {
            candidateCount = (byte) randomBelow(6);
            for (byte i = 0; i < 6 && deadFlags[candidateCount]; i++) {
                candidateCount++;
                if (candidateCount >= 6) {
                    candidateCount = 0;
                }
            }
            if (cardIndex < 0) {
                cardIndex = candidateCount;
            }
            deadFlags[candidateCount] = true;

        }
        dotCount = 0;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            deltaY = (92 + cellHeight);
            deltaX = (42 + animFrame);
            switch (loopIndex) {
                case 0:
                case 1:
                case 2:
                    deltaX -= animFrame * loopIndex;
                    deltaY += cellHeight * loopIndex;
                    break;
                case 3:
                case 4:
                case 5:
                    deltaX += animFrame;
                    deltaY += cellHeight;
                    candidateCount = (byte) (loopIndex - 3);
                    deltaX -= animFrame * candidateCount;
                    deltaY += cellHeight * candidateCount;
                    break;
            }
            if (deadFlags[loopIndex]) {
                enemySprites[dotCount].setSequence(0);
                enemySprites[dotCount].resetFrame();
                ((Entry) cardList.elementAt(dotCount)).cost = deltaX + 22;
                ((Entry) cardList.elementAt(dotCount)).score = deltaY - 6;
                dotCount++;
            }
            if (cardIndex == loopIndex) {
                selectSprite.setPosition(deltaX + getTileWidth(((Entry) cardList.elementAt(dotCount - 1)).count), deltaY - getTileHeight(((Entry) cardList.elementAt(dotCount - 1)).count));
            }
        }
    }

}
