/*
 * Draws the battle screen of a FullCanvas game and runs the row of five choice cards along its
 * bottom edge. Each scene pass walks drawOrder. In it, -1 stands for activePanel, and any other
 * value indexes both enemySprites and the Entry objects in cardList. An Entry's cost and score
 * give that enemy's x and y, and its state decides whether some passes draw it. Overlays depend on
 * actionPhase: drawScreenState picks banners or floating text, drawChoices picks the card layout,
 * and advanceChoice with drawChoiceShift slide cards left after one is used. Every loop shares the
 * static byte loopIndex, so none of these methods may run inside another's loop. applyTransition
 * ends a battle by rebuilding drawOrder and setting gameState, nextPhase and battleStep according
 * to battleMode.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Keeps scene, card-row and banner state in fields, so every drawing method relies on graphics,
 * drawOrder, cardList, enemySprites and activePanel being set before it runs; none of them checks
 * for null.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private Player player;

    public boolean paused = false;

    public boolean dirty = false;

    /**
     * Layout size used for banners and the bottom edge; drawScreenState places the edge image 34
     * px above screenHeight, which is y 174 for the default 208.
     */
    public static int screenWidth = 176;

    public static int screenHeight = 208;

    /**
     * applyTransition sets this to 7 whenever a battle ends without going to the result screen.
     */
    public static byte gameState = 1;

    public static byte mapMode = 1;

    public static boolean sound = false;

    public static byte animFrame = 0;

    /**
     * Selects the overlay chosen by drawScreenState, drawChoices and drawFocusedSlots; the values
     * read in this class are 4, 16, 18 to 21, 23 to 26, 97, 98 and 99.
     */
    public static byte actionPhase;

    private Graphics graphics = null;

    /**
     * Scratch slot for one decimal digit while drawSelectedInfo draws the selected enemy's
     * two-digit value.
     */
    private int digit;

    /**
     * Pixel offset of the card sliding in drawChoiceShift, subtracted from the card's start x;
     * advanceChoice resets it to 0 at every step.
     */
    private int timer;

    /**
     * Picks the branch taken by applyTransition; only 1, 2 and 3 are handled, and any other value
     * just rebuilds drawOrder and clears hero2.mode.
     */
    public static byte battleMode;

    public static byte battleStep;

    /**
     * Instance flag, separate from the static needsRedraw; applyTransition sets it in battle modes
     * 1 and 2.
     */
    private boolean needRedraw = false;

    public static byte nextPhase;

    public ScriptScreen hero;

    /**
     * Reused as the loop variable for the effects vector, so after a draw pass it refers to the
     * last effect drawn, or to whatever it held before if the vector was empty.
     */
    public AnimatedSprite activeSprite;

    /**
     * In phase 16 a non-null popup is drawn by drawScreenState, and drawChoices then lays the
     * cards at fixed x values and leaves out the confirmed slot.
     */
    private AnimatedSprite popup = null;

    /**
     * Left x of the card row in phase 16 while popup is null; the five cards follow at 26 px steps
     * from here.
     */
    private int baseX;

    /**
     * When true, showResult shows the victory text and does not add to failCount.
     */
    private boolean fleeing;

    public Image shadowImage = loadImage("/shadow.png");

    private Image enemyInfoImage = loadImage("/EnemyInfo.png");

    /**
     * Overlay animation drawn on one enemy; only drawKillSlap sets its position, so the focused
     * and hover passes draw it wherever it was last placed.
     */
    private AnimatedSprite killRecord = new AnimatedSprite("killslap");

    public EnemyGroup background;

    public static HeroState hero2 = null;

    /**
     * Static enemy total, also read through this; applyTransition sizes drawOrder as enemyCount +
     * 1 and resetSlots walks this many entries.
     */
    private static byte enemyCount;

    /**
     * Per-enemy byte value; resetSlots and applyTransition store (byte) 255, which is -1 in a Java
     * byte.
     */
    private byte[] enemyHp = null;

    /**
     * Tile column per enemy; together with enemyTileY it is compared by resetSlots to find enemies
     * standing on the cursor enemy's tile.
     */
    private byte[] enemyTileX;

    private byte[] enemyTileY;

    /**
     * Painting order for one pass. Each entry is -1 for activePanel or an index into both
     * enemySprites and cardList, and later entries are painted over earlier ones.
     */
    private byte[] drawOrder;

    /**
     * Enemy index that resetSlots compares against and that applyTransition restores in battle
     * mode 1.
     */
    private byte cursor;

    private AnimatedSprite activePanel = null;

    private AnimatedSprite[] enemySprites;

    /**
     * AnimatedSprite effects drawn above all slots; each draw pass also steps every one of them by
     * one frame.
     */
    private Vector effects;

    /**
     * Entry objects matched by index with enemySprites. cost and score give x and y, a state above
     * 0 lets the filtered passes draw the enemy, and state with timer feed the digits and bar in
     * drawSelectedInfo.
     */
    private Vector cardList;

    /**
     * FloatingText items for the phase overlays; the single-message methods read element 0, so the
     * vector must not be empty in phases 18, 20 and 21.
     */
    private Vector effectList;

    /**
     * Enemy index that the hover passes keep at its current sprite position under the kill
     * animation; the initial -1 matches no enemy, so nothing is overlaid.
     */
    private byte hoverIndex = -1;

    /**
     * Enemy index that drawFocusedSlots keeps at its current sprite position instead of its
     * cardList coordinates.
     */
    private byte bonusPoints;

    /**
     * Enemy whose details drawSelectedInfo shows; any value outside 0 to enemySprites.length - 1,
     * such as the initial -1, shows nothing.
     */
    private byte lastKey = -1;

    private static Image edgeImage = loadImage("/dungeonedge.png");

    /**
     * Digit strip; drawSelectedInfo selects a digit with setIndex and places the two digits 5 px
     * apart.
     */
    private static TileSheet figueButton = new TileSheet(loadImage("/figue.png"), 5, 7);

    /**
     * Card values for the card slots, moved one slot per advanceChoice call; it is static, so
     * every instance shares it.
     */
    public static int[] cardData;

    /**
     * Number of card slots; advanceChoice refills slot choiceCount - 1, which is slot 4 for the
     * initial 5.
     */
    private byte choiceCount = (byte) 5;

    private byte highlightIndex = -1;

    /**
     * Slot of the used card, or -1 for none. During the slide it is the empty slot that card
     * confirmedSelection + 1 moves into, and in phase 16 with a popup it is the slot left out.
     */
    private byte confirmedSelection = (byte) -1;

    /**
     * Counts every showResult call that shows the failure text; in phase 98, ten such calls switch
     * the banner to the continue prompt.
     */
    private int failCount;

    private static boolean needsRedraw;

    /**
     * Static counter shared by every drawing loop here. Because it is a byte, a loop can cover at
     * most 127 items before it overflows, and drawSelectedInfo also uses it to hold a narrowed
     * state value.
     */
    private static byte loopIndex;

    /**
     * Both velocities are zeroed by applyTransition in battle modes 2 and 3.
     */
    private static int velocityY;

    private static int velocityX;

    /**
     * Set by applyTransition when battle mode 3 ends.
     */
    private boolean dismissed = false;

    /**
     * When true, switching to result phase 98 in applyTransition releases the current player and
     * starts playMusic(false, 3).
     */
    public static boolean autoSave = false;

    /**
     * Together with bannerX and bannerWidth, set just before each drawBanner call; both callers
     * use x 0, y 80 and the full screenWidth.
     */
    private int bannerY;

    private int bannerX;

    private int bannerWidth;

    /**
     * Selection cursor sheet, drawn and then advanced one step on every drawSelectedInfo call.
     */
    public static TileSheet selectSprite = new TileSheet(loadImage("/select.png"), 18, 14);

    /**
	 * 按绘制顺序绘制当前角色和所有敌人
	 * 敌人位置取自数据列表
	 */
    private void drawSlotsPlain() {
        // Each enemy entry is synced to its cardList coordinates and drawn whatever its state,
        // unlike the filtered passes below.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).cost;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).score;
                    // The shadow goes down first so the sprite is painted over it; for drawImage,
                    // anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the image is centred on
                    // the enemy's x with its bottom at y.
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            33);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            33);
                    break;
                // The -1 entry draws activePanel at its own position with its shadow moved 3 px
                // right and 2 px down, and anchor 36 is Graphics.LEFT | Graphics.BOTTOM; no break
                // is needed because this case is last.
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 效果动画逐帧推进
	 */
    private void drawSlotsAndEffects() {
        // Same slot walk as drawSlotsPlain, but an entry whose state is 0 or below is neither
        // synced nor drawn, so its sprite keeps its old coordinates.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if ((int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).state > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
        // Effects are drawn after all slots so they sit on top; each one is stepped with nextFrame
        // right after drawing, so one call advances every effect by exactly one frame.
        for (loopIndex = (byte) 0; loopIndex < this.effects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.effects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, 36);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsAlt() {
        // Slots are painted before effects here as well; reversing the two loops would put effects
        // behind the enemies and activePanel.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if ((int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).state > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage,
                                this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
        // The effect loop reads the vector by index, so the effects vector must hold
        // AnimatedSprite objects only, or the cast fails.
        for (loopIndex = (byte) 0; loopIndex < this.effects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.effects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, 36);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsLoop() {
        // Sprites of entries with state above 0 are moved to their cost and score before they are
        // drawn, so cardList changes appear on the next call.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if ((int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).state > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
        // Because nextFrame runs inside the draw loop, an effect animates only while one of these
        // passes is being called.
        for (loopIndex = (byte) 0; loopIndex < this.effects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.effects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, 36);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 与drawSlotsAndEffects()相同
	 */
    private void drawSlotsAndEffectsRepeat() {
        // Entries with state above 0 are synced from cardList and drawn; the -1 entry draws
        // activePanel without moving it.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if ((int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).state > 0) {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
        // activeSprite is overwritten by each effect in turn, so code reading it after this pass
        // sees the last effect in the vector.
        for (loopIndex = (byte) 0; loopIndex < this.effects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.effects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, 36);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制当前角色、存活的敌人和效果层
	 * 敌人保持当前位置，不从数据更新
	 */
    private void drawVisibleSlots() {
        // Positions are not copied from cardList in this pass; sprites are drawn where they
        // currently are, so any movement set on a sprite since the last sync stays visible.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if ((int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).state > 0) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
        // Effects are stepped here as in the other filtered passes, one frame per call.
        for (loopIndex = (byte) 0; loopIndex < this.effects.size();
                loopIndex++) {
            this.activeSprite =
                    (AnimatedSprite) this.effects.elementAt(loopIndex);
            this.activeSprite.draw(this.graphics, 36);
            this.activeSprite.nextFrame();
        }
    }

    /**
	 * 绘制选择光标和当前角色
	 * 若已选中敌人，显示其头像、数值和血条
	 */
    private void drawSelectedInfo() {
        // The cursor is drawn and advanced before activePanel, so activePanel and its shadow cover
        // it where they overlap.
        selectSprite.draw(this.graphics);
        selectSprite.advance();
        this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                this.activePanel.posY + 2, 36);
        this.activePanel.draw(this.graphics, 36);
        // Both bounds are checked because -1 means no selection; cardList must hold at least
        // lastKey + 1 entries or elementAt throws.
        if (this.lastKey >= 0 && this.lastKey < enemySprites.length) {
            // state is narrowed to a byte and kept in the shared loopIndex, which the digit and
            // bar steps below read.
            loopIndex = (byte) (int) ((Entry) this.cardList.elementAt(
                                          this.lastKey)).state;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, placing the enemy portrait's corner at
            // (2, 146).
            this.enemySprites[this.lastKey].drawAt(this.graphics, 2, 146, 20);
            this.graphics.drawImage(enemyInfoImage, 36, 162, 20);
            // Tens digit first: a state of 45 gives 4 drawn at x 46, then the ones digit 5 at x
            // 51; a state above 99 gives a tens index above 9.
            this.digit = loopIndex / 10;
            figueButton.setIndex(this.digit);
            figueButton.setPosition(46, 155);
            figueButton.draw(this.graphics);
            this.digit = loopIndex % 10;
            figueButton.setIndex(this.digit);
            figueButton.setPosition(51, 155);
            figueButton.draw(this.graphics);
            this.graphics.setColor(16766976);
            // The bar is state * 22 / timer px wide with integer truncation, so state 45 with
            // timer 90 gives 11 px and equal values give the full 22 px; a timer of 0 throws
            // ArithmeticException.
            this.graphics.fillRect(36, 163, (int) (loopIndex * 22 / ((Entry) this.cardList.elementAt(
                                                       this.lastKey)).timer),
                                   2);
        }
    }

    /**
	 * 绘制击杀效果动画
	 * 当前角色和击杀动画移到敌人所在位置
	 */
    private void drawKillSlap() {
        // Every enemy entry gets the kill overlay at its own position, while the -1 entry only
        // steps killRecord, so the overlay advances one frame per call however many enemies there
        // are.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // Coordinates come from the sprite, not from cardList, so enemies stay where
                    // the last pass left them.
                    int x = this.enemySprites[this.drawOrder[loopIndex]].posX;
                    int y = this.enemySprites[this.drawOrder[loopIndex]].posY;
                    this.graphics.drawImage(shadowImage, x, y, 33);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            33);
                    // killRecord and activePanel are moved onto this enemy and drawn over it, with
                    // activePanel's shadow at the same 3 px right, 2 px down offset used
                    // elsewhere.
                    this.killRecord.posX = x;
                    this.killRecord.posY = y;
                    this.graphics.drawImage(shadowImage, x + 3, y + 2, 36);
                    // activePanel keeps this position after the call; with several enemies it ends
                    // on the last one in drawOrder, and later passes draw it there.
                    this.activePanel.posX = x;
                    this.activePanel.posY = y;
                    this.activePanel.draw(this.graphics, 36);
                    this.killRecord.draw(this.graphics, 36);
                    break;
                case -1:
                    this.killRecord.nextFrame();
            }
        }
    }

    /**
	 * 按绘制顺序绘制当前角色和所有敌人
	 * 与drawSlotsPlain()相同
	 */
    private void drawSlotsMoved() {
        // Same walk as drawSlotsPlain: every enemy is synced from cardList and drawn, with no
        // state check.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).cost;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).score;
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            33);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            33);
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
	 * 绘制当前角色和所有敌人
	 * bonusPoints所指的敌人保持当前位置，阶段25时叠加击杀动画
	 */
    private void drawFocusedSlots() {
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // The bonusPoints enemy is drawn at its current sprite position, which lets
                    // code elsewhere move it without cardList undoing that each frame.
                    if (this.drawOrder[loopIndex] == this.bonusPoints) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.bonusPoints].posX,
                                this.enemySprites[this.bonusPoints].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                        // The kill overlay is drawn and stepped only in phase 25; in other phases
                        // the focused enemy is drawn alone.
                        if (actionPhase == 25) {
                            this.killRecord.draw(this.graphics, 36);
                            this.killRecord.nextFrame();
                        }
                    } else {
                        // Every other enemy is synced to its cardList cost and score before
                        // drawing.
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
	 * 绘制当前角色和所有敌人
	 * hoverIndex所指的敌人保持当前位置并叠加击杀动画
	 */
    private void drawHoverSlots() {
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    // The hovered enemy is drawn in place and the kill overlay is drawn and
                    // stepped on every call, at killRecord's last position.
                    if (this.drawOrder[loopIndex] == this.hoverIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.hoverIndex].posX,
                                this.enemySprites[this.hoverIndex].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                        this.killRecord.draw(this.graphics, 36);
                        this.killRecord.nextFrame();
                    } else {
                        // Non-hovered enemies are synced from cardList; no entry here is filtered
                        // by state.
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
	 * 与drawHoverSlots()相同
	 */
    private void drawHoverSlotsAlt() {
        // Same hover pass; if hoverIndex appears more than once in drawOrder, killRecord steps
        // once for each occurrence.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.hoverIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.hoverIndex].posX,
                                this.enemySprites[this.hoverIndex].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                        this.killRecord.draw(this.graphics, 36);
                        this.killRecord.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
     * 按绘制顺序绘制当前角色和所有敌人
     * 与drawSlotsPlain()相同
     */
    private void drawSlotsShifted() {
        // Every enemy entry is synced and drawn, and the -1 entry draws activePanel at its stored
        // position.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    this.enemySprites[this.drawOrder[loopIndex]].posX =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).cost;
                    this.enemySprites[this.drawOrder[loopIndex]].posY =
                        (int) ((Entry) this.cardList.elementAt(
                            this.drawOrder[loopIndex])).score;
                    this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                            this.enemySprites[this.drawOrder[loopIndex]].posY,
                            33);
                    this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                            33);
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
     * 与drawHoverSlots()相同
     */
    private void drawHoverSlotsLoop() {
        // Same hover pass; if hoverIndex is not in drawOrder, killRecord is neither drawn nor
        // stepped.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.hoverIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.hoverIndex].posX,
                                this.enemySprites[this.hoverIndex].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                        this.killRecord.draw(this.graphics, 36);
                        this.killRecord.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
            }
        }
    }

    /**
     * 与drawHoverSlots()相同
     */
    private void drawHoverSlotsRepeat() {
        // Same hover pass; an entry equal to hoverIndex skips the cardList sync, so the hovered
        // sprite's coordinates are never reset here.
        for (loopIndex = (byte) 0; loopIndex < this.drawOrder.length; loopIndex++) {
            switch (this.drawOrder[loopIndex]) {
                default:
                    if (this.drawOrder[loopIndex] == this.hoverIndex) {
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.hoverIndex].posX,
                                this.enemySprites[this.hoverIndex].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                        this.killRecord.draw(this.graphics, 36);
                        this.killRecord.nextFrame();
                    } else {
                        this.enemySprites[this.drawOrder[loopIndex]].posX =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).cost;
                        this.enemySprites[this.drawOrder[loopIndex]].posY =
                            (int) ((Entry) this.cardList.elementAt(
                                this.drawOrder[loopIndex])).score;
                        this.graphics.drawImage(shadowImage, this.enemySprites[this.drawOrder[loopIndex]].posX,
                                this.enemySprites[this.drawOrder[loopIndex]].posY,
                                33);
                        this.enemySprites[this.drawOrder[loopIndex]].draw(this.graphics,
                                33);
                    }
                    break;
                case -1:
                    this.graphics.drawImage(shadowImage, activePanel.posX + 3,
                            this.activePanel.posY + 2, 36);
                    this.activePanel.draw(this.graphics, 36);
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
        // draw only element 0 of effectList.
        switch (actionPhase) {
            case 18:
                drawFirstMessageB();
                break;
            case 16:
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP for the popup.
                if (this.popup != null) {
                    this.popup.draw(this.graphics, 17);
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
    private void showResult(boolean b){
        // The banner is a full-width strip at y 80; the fields are set before drawBanner is
        // called.
        this.bannerWidth = screenWidth;
        this.bannerX = 0;
        this.bannerY = 80;
        String s = null;
        // Each call of this method, and so each drawScreenState call in phase 98 or 99, may raise
        // failCount, which is never reset here.
        if (b) {
            // Example for phase 98 without fleeing: calls one to ten show the failure text and
            // take failCount from 0 to 10, and every later call shows the prompt.
            if (failCount < 10) {
                if (fleeing) {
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
            // Phase 99 has no cap: when not fleeing, every call shows the failure text and adds 1
            // to failCount.
            if (fleeing) {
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
        for (loopIndex = (byte) 0; loopIndex < this.effectList.size();
                loopIndex++) {
            ((FloatingText) this.effectList.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessage() {
        ((FloatingText) this.effectList.elementAt(0)).draw(this.graphics);
    }

    /**
     * 绘制所有浮动文字
     * 与drawAllMessages()相同
     */
    private void drawAllMessagesAlt() {
        // Each item is drawn with its own draw method; an empty vector draws nothing.
        for (loopIndex = (byte) 0; loopIndex < this.effectList.size();
                loopIndex++) {
            ((FloatingText) this.effectList.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessageAlt() {
        ((FloatingText) this.effectList.elementAt(0)).draw(this.graphics);
    }

    /**
     * 绘制第一条浮动文字
     */
    private void drawFirstMessageB() {
        ((FloatingText) this.effectList.elementAt(0)).draw(this.graphics);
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
        // Each call draws every item once and does not remove any from effectList.
        for (loopIndex = (byte) 0; loopIndex < this.effectList.size();
                loopIndex++) {
            ((FloatingText) this.effectList.elementAt(loopIndex)).draw(this.graphics);
        }
    }

    /**
	 * 按当前阶段绘制底部的五个选项
	 */
    private void drawChoices() {
        // Card slots sit at x 45, 71, 97, 123 and 149, 26 px apart, with tops at y 178 unless a
        // phase below says otherwise.
        switch (actionPhase) {
            case 97:
                drawChoiceShift();
                break;
            case 16:
                // Without a popup, phase 16 lays all five cards from baseX, so moving baseX shifts
                // the whole row.
                if (this.popup == null) {
                    int x = this.baseX;
                    drawCardWithName(x, 178, 0, highlightIndex);
                    drawCardWithName(x + 26, 178, 1, highlightIndex);
                    drawCardWithName(x + 52, 178, 2, highlightIndex);
                    drawCardWithName(x + 78, 178, 3, highlightIndex);
                    drawCardWithName(x + 104, 178, 4, highlightIndex);
                    return;
                } else if (confirmedSelection != (byte) 0) {
                    drawCardWithName(45, 178, 0, this.highlightIndex);
                }
                if (confirmedSelection != (byte) 1) {
                    drawCardWithName(71, 178, 1, this.highlightIndex);
                }
                if (confirmedSelection != (byte) 2) {
                    drawCardWithName(97, 178, 2, this.highlightIndex);
                }
                if (confirmedSelection != (byte) 3) {
                    drawCardWithName(123, 178, 3, this.highlightIndex);
                }
                if (confirmedSelection != (byte) 4) {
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
        for (loopIndex = (byte) 0; loopIndex < this.choiceCount - 1;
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
        // enemyCount is static and read through this; every enemy except the cursor enemy is
        // checked.
        for (byte b = (byte) 0; b < this.enemyCount; b++) {
            if (this.cursor != b) {
                // A match needs both tile coordinates equal to the cursor enemy's current tile, so
                // this must run before the cursor enemy's own tile is restored.
                if (this.enemyTileX[cursor] == this.enemyTileX[b] && this.enemyTileY[cursor] == this.enemyTileY[b]) {
                    this.enemyTileX[b] = this.background.kindsBuffer[b];
                    this.enemyTileY[b] = this.background.levelsBuffer[b];
                    // Matching enemies return to the tile values in background.kindsBuffer and
                    // levelsBuffer, and their hp is stored as (byte) 255, which is -1.
                    this.enemyHp[b] = (byte) 255;
                }
            }
         }
    }

    /**
     * 战斗结束后按战斗模式切换状态；i为-1时进入结果画面
     */
    private void applyTransition(int i) {
        // A fresh array of enemyCount + 1 zeros replaces the old order, so until it is filled
        // every entry points at enemy 0 and none at activePanel.
        drawOrder = new byte[enemyCount + 1];
        // hero2 must already be set, since it is dereferenced before battleMode is checked.
        hero2.mode=(byte)0;
        switch (battleMode) {
            case 1:
                // resetSlots runs first because it compares against the cursor enemy's current
                // tile; restoring the cursor tile first would change which enemies match.
                resetSlots();
                this.enemyTileX[this.cursor] = (byte) this.background.kindsBuffer[this.cursor];
                this.enemyTileY[this.cursor] = (byte) this.background.levelsBuffer[this.cursor];
                // An argument of -1 sends the screen to result phase 98; any other value leaves
                // the battle.
                if (i == -1) {
                	actionPhase = 98;
                    // With autoSave, the current player is released before playMusic(false, 3)
                    // starts new playback.
                    if (autoSave) {
                        releasePlayer();
                        playMusic(false, 3);
                    }
                } else {
                    // Leaving the battle sets gameState 7, nextPhase 5 and battleStep 4, resets
                    // scrolling, and marks the cursor enemy's hp as -1.
                    gameState = 7;
                    nextPhase = 5;
                    resetScroll();
                    battleStep = 4;
                    enemyHp[cursor]=(byte)255;
                    needRedraw = true;
                }
                break;
            case 2:
                // Mode 2 sets needRedraw on both paths and does not touch enemy tiles or hp.
                needRedraw = true;
                if (i == -1){
                    actionPhase = 98;
                    if(autoSave){
                    	releasePlayer();
                        playMusic(false, 3);
                    }
                } else {
                    nextPhase = 5;
                    gameState = 7;
                    battleStep = 4;
                    // On the non-result path animFrame takes background.kind.
                    animFrame = background.kind;
                }
                // Both velocities and the static needsRedraw are reset on both mode 2 paths.
                velocityX = 0;
                velocityY = 0;
                needsRedraw = true;
                break;
            case 3:
                byte i1;
                // For -1, hero2.beta becomes 1 and hero.posY is passed on; otherwise hero.posX is;
                // either way hero.loadFloor gets it below.
                if (i == -1) {
                    hero2.beta = 1;
                    i1 = hero.posY;
                } else {
                    i1 = hero.posX;
                }
                // Mode 3 never goes to the result phase: it always sets gameState 7, nextPhase 5
                // and battleStep 0, and sets dismissed.
                ScriptScreen.state=(byte)1;
                gameState = 7;
                nextPhase = 5;
                velocityX = 0;
                velocityY = 0;
                needsRedraw = true;
                battleStep = 0;
                dismissed  = true;
                hero.loadFloor(i1);
                break;
        }
        // Asks the VM to collect garbage once the old drawOrder array is unreferenced; the call is
        // only a hint.
        System.gc();
    }

}
