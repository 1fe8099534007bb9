/*
 * Runs the battle screen on a full-screen Nokia canvas: hero attack animations, monster turns,
 * defeat rewards, levelling and painting. The static actionPhase selects the current step, and the
 * other methods advance it from one value to the next. Monsters live in cardList as Entry records,
 * and enemySprites holds their sprites at the same indices. Each attack method is called once per
 * tick until the hero sprite reaches its last frame. It then applies damage, sets candidateCount
 * to 10 and picks the next phase. A finishTurn variant counts that down, then calls
 * rebuildMonsters and advanceMonster, which walks bonusPoints through the monsters and ends at
 * phase 97 or 99.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas
extends FullCanvas
implements Runnable
{
	private Player player;
	private Vector queue = null;
	public boolean paused = false;
	public boolean started = false;
	/**
	 * Static screen size; drawGrid resets the clip to it and updateOverlay restarts baseX from
	 * screenWidth.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static final Font largeFont = Font.getFont(32, 0, 16);
	public static boolean debugMode = false;
	/**
	 * Step selector shared by every update and paint method; values seen here include 4, 5, 7, 9,
	 * 18 to 26, 97, 98 and 99.
	 */
	public static byte actionPhase;
	private Graphics graphics = null;
	private int digit;
	/**
	 * Ticks left before tickTimer calls applyTransition; advanceMonster sets it to 20.
	 */
	private int timer;
	public AnimatedSprite activeSprite;
	/**
	 * While non-null, updateOverlay steps this animation and does not slide baseX.
	 */
	private AnimatedSprite popup = null;
	/**
	 * Moved 4 pixels left per updateOverlay tick until it drops below 45.
	 */
	private int baseX;
	/**
	 * Chooses the argument tickTimer passes to applyTransition: 1 when set, -1 when clear.
	 */
	private boolean fleeing;
	private int effectDelay;
	private int hudY;
	public Image shadowImage = loadImage("/shadow.png");
	/**
	 * Countdown for tickCountdown and the finishTurn methods; the attack methods set it to 10 and
	 * the turn ends once it drops below zero.
	 */
	private byte candidateCount = -1;
	/**
	 * With cellHeight, the per-cell x step and y step of the diagonal battle grid that drawGrid
	 * and rebuildMonsters lay out from the origin (42, 92).
	 */
	private byte animFrame;
	private byte cellHeight;
	public static FrameAnimation cursorSprite = new FrameAnimation(heroImage, 49, 40);
	public static TransmitConfig hero = null;
	private static byte enemyCount;
	private static TileSheet[] enemies = null;
	private boolean cardFlipping = false;
	private byte phase;
	/**
	 * Indices into enemySprites in paint order, with -1 for the hero; sortDrawOrder reallocates it
	 * at spawnCount + 1 entries.
	 */
	private byte[] drawOrder;
	/**
	 * Amount subtracted from a monster's state or added to a hero stat by the finishTurn variants;
	 * reassigned on each monster turn and set to 5 before a follow-up.
	 */
	private byte damage = 7;
	/**
	 * Action kind from setFacing; advanceMonster maps 1 and 2 to damage and 3 and 4 to none, and a
	 * value of 4 makes the hero attack methods start a follow-up.
	 */
	private byte attackKind;
	/**
	 * The hero sprite: it moves, animates and stands in for -1 in drawOrder.
	 */
	private AnimatedSprite activePanel = null;
	/**
	 * Parallel to cardList; rebuildMonsters recreates it at exactly cardList.size() entries.
	 */
	private AnimatedSprite[] enemySprites;
	/**
	 * Death animations of defeated monsters; the finishTurn methods end early once one reaches its
	 * last frame.
	 */
	private Vector effects;
	/**
	 * One Entry per monster: state falls by damage and the monster counts as defeated at zero or
	 * below, cost and score are its home position, count picks its sprite, and level and health
	 * feed setFacing and the reward.
	 */
	private Vector cardList;
	/**
	 * FloatingText damage numbers; rebuildMonsters clears it.
	 */
	private Vector effectList;
	/**
	 * Monster count after the last rebuild; bounds the loops over enemySprites.
	 */
	private byte spawnCount;
	/**
	 * Six slot flags scanned by rebuildMonsters from slot 5 down; each true flag pairs with one
	 * cardList entry counted from the end.
	 */
	private boolean[] deadFlags = null;
	/**
	 * Slot chosen for the select cursor by rebuildMonsters; -1 when no flagged monster survived.
	 */
	private byte cardIndex = -1;
	/**
	 * Index of the monster the hero is attacking, used by every single-target attack method.
	 */
	private byte hoverIndex = -1;
	/**
	 * Index of the monster whose turn it is; the follow-up in the attack methods sets it to
	 * hoverIndex.
	 */
	private byte bonusPoints;
	/**
	 * advanceMonster resets choiceCount to this at the end of a round, first calling
	 * refillLastCard if choiceCount had dropped below it.
	 */
	private byte maxMoves = 5;
	private byte choiceCount = 5;
	private byte highlightIndex = -1;
	private int failCount;
	/**
	 * Static loop counter shared by many methods, so a method that uses it must not call another
	 * that also uses it while its own loop is running.
	 */
	private static byte loopIndex;
	private byte innerIndex;
	/**
	 * Scratch x and y that rebuildMonsters, layoutFighter and drawGrid overwrite before each use.
	 */
	private int deltaX;
	private int deltaY;
	public static TileSheet selectSprite = new TileSheet(loadImage("/select.png"), 18, 14);

	/**
	 * Called once per tick after an attack; it ends the turn on the tick candidateCount drops
	 * below zero or a death effect reaches its last frame. The ending adds damage to hero.mode,
	 * clears effects, rebuilds the monster list and hands over to advanceMonster. From a countdown
	 * of 10 that takes at most 11 calls.
	 */
	private void finishTurnRewardGold()
	{
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			this.hero.mode += this.damage;
			this.effects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		// With effects empty this loop never runs, so only the countdown can end the turn.
		for (this.loopIndex = 0; this.loopIndex < this.effects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.effects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.hero.mode += this.damage;
				this.effects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Same countdown and early exit as finishTurnRewardGold, but it changes no hero stat.
	 */
	private void finishTurn() {
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			this.effects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.effects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.effects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.effects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	private void finishTurnSkip() {
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			this.effects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.effects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.effects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.effects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	private void finishTurnWait() {
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			this.effects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.effects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.effects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.effects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Ends the turn like finishTurn, but first adds damage to hero.epsilon and caps it at
	 * hero.health; for example, epsilon 20 plus 7 with health 25 gives 25.
	 */
	private void finishTurnRewardCapped() {
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			this.hero.epsilon += this.damage;
			if (this.hero.epsilon > this.hero.health) {
				this.hero.epsilon = this.hero.health;
			}
			this.effects.removeAllElements();
			rebuildMonsters();
			advanceMonster();
			return;
		}
		for (this.loopIndex = 0; this.loopIndex < this.effects.size(); this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.activeSprite = ((AnimatedSprite)this.effects.elementAt(this.loopIndex));
			if (this.activeSprite.isLastFrame()) {
				this.hero.epsilon += this.damage;
				if (this.hero.epsilon > this.hero.health) {
					this.hero.epsilon = this.hero.health;
				}
				this.effects.removeAllElements();
				rebuildMonsters();
				advanceMonster();
				return;
			}
		}
	}
	/**
	 * Removes defeated monsters, recreates their sprites at matching indices and puts the select
	 * cursor on the highest flagged slot still alive. The number of true deadFlags must not exceed
	 * cardList.size(), or elementAt throws.
	 */
	private void rebuildMonsters() {
		// Keeps the first slot met in the downward scan, which is the highest surviving flagged
		// slot, or -1 if there is none.
		byte firstReady = -1;
		byte cursor = (byte)this.cardList.size();

		// Drop defeated monsters; slots are matched to list entries from the end.
		for (this.loopIndex = 5; this.loopIndex >= 0; this.loopIndex = ((byte)(this.loopIndex - 1)))
			if (this.deadFlags[this.loopIndex]) {
				// With flags on slots 1 and 4 and two entries, slot 4 pairs with entry 1 and slot
				// 1 pairs with entry 0.
				cursor = (byte)(cursor - 1);
				if (((Entry)this.cardList.elementAt(cursor)).state <= 0) {
					this.deadFlags[this.loopIndex] = false;
					this.cardList.removeElementAt(cursor);
				} else if (firstReady < 0) {
					firstReady = this.loopIndex;
				}
			}
		this.effects.removeAllElements();
		this.spawnCount = (byte)this.cardList.size();

		// Recreating the array keeps enemySprites indices the same as cardList indices after
		// removals.
		this.enemySprites = new AnimatedSprite[this.spawnCount];

		this.loopIndex = 0;
		while (this.loopIndex < this.spawnCount)
		{
			byte which;
			// count must be 0 to 8; any other value leaves the slot null and the setSequence call
			// below throws.
			switch (which = ((Entry)this.cardList.elementAt(this.loopIndex)).count)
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

		// Cursor position: slots 0 to 2 step from (42 + animFrame, 92 + cellHeight), while slots 3
		// to 5 start one cell further right and down. With animFrame 10, cellHeight 8 and slot 4,
		// x = 52 + 10 - 10 = 52 and y = 100 + 8 + 8 = 116. When firstReady is -1 no case matches
		// and the cursor stays where it was.
		this.cardIndex = firstReady;
		this.deltaY = (92 + this.cellHeight);
		this.deltaX = (42 + this.animFrame);
		switch (firstReady)
		{
		case 0:
		case 1:
		case 2:
			this.deltaX -= this.animFrame * this.cardIndex;
			this.deltaY += this.cellHeight * this.cardIndex;
			// The offset always uses entry 0's tile size, whichever slot is chosen.
			this.selectSprite.setPosition(this.deltaX + getTileWidth(((Entry)this.cardList.elementAt(0)).count), 
					this.deltaY - getTileHeight(((Entry)this.cardList.elementAt(0)).count));
			break;
		case 3:
		case 4:
		case 5:
			this.deltaX += this.animFrame;
			this.deltaY += this.cellHeight;

			this.innerIndex = ((byte)(this.cardIndex - 3));
			this.deltaX -= this.animFrame * this.innerIndex;
			this.deltaY += this.cellHeight * this.innerIndex;
			this.selectSprite.setPosition(this.deltaX + getTileWidth(((Entry)this.cardList.elementAt(0)).count), 
					this.deltaY - getTileHeight(((Entry)this.cardList.elementAt(0)).count));
		}

		this.effectList.removeAllElements();
	}

	/**
	 * Counts down and calls applyTransition(0) on every tick once candidateCount is below zero.
	 */
	private void tickCountdown() {
		this.candidateCount -= 1;
		if (this.candidateCount < 0) {
			applyTransition(0);
		}
	}
	/**
	 * Single-target hero attack ending in phase 20. Each tick it advances the target and hero
	 * frames, and it resolves only when the hero animation reaches its last frame.
	 */
	private void playerAttackStep() {
		if (this.activePanel.isLastFrame()) {
			// Follow-up: the hero plays sequence 2 at (hero.width, hero.height) for 5 damage and
			// the target plays sequence 1. Phase 7 then lets the monster turn continue from the
			// targeted monster.
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.activePanel.setSequence(2);
				this.activePanel.resetFrame();

				this.activePanel.posX = this.hero.width;
				this.activePanel.posY = this.hero.height;

				this.enemySprites[this.hoverIndex].setSequence(1);
				this.enemySprites[this.hoverIndex].resetFrame();
				this.actionPhase = 7;
				this.bonusPoints = this.hoverIndex;
			}
			else
			{
				// The 10-tick countdown is what the finishTurn methods consume next.
				this.candidateCount = 10;
				this.activePanel.setSequence(0);
				this.activePanel.resetFrame();
				layoutFighter();

				this.enemySprites[this.hoverIndex].setSequence(0);
				this.enemySprites[this.hoverIndex].resetFrame();

				((Entry)this.cardList.elementAt(this.hoverIndex)).state -= this.damage;

				this.enemySprites[this.hoverIndex].setSequence(0);
				this.enemySprites[this.hoverIndex].resetFrame();

				this.actionPhase = 20;

				FloatingText t = new FloatingText();
				// Reward on defeat: alpha grows by 1 + (health - zeta) / 2 with integer division,
				// so health 6 and zeta 2 give 3. Reaching 30 calls levelUp.
				if (((Entry)this.cardList.elementAt(this.hoverIndex)).state <= 0) {
					this.hero.alpha += (byte)(1 + (((Entry)this.cardList.elementAt(this.hoverIndex)).health - this.hero.zeta) / 2);
					if (this.hero.alpha >= 30) {
						levelUp();
					}

					// The death animation starts at the monster's current spot and goes into
					// effects, which the finishTurn methods watch for completion.
					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[this.hoverIndex].posX;
					s.posY = this.enemySprites[this.hoverIndex].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.effects.addElement(s);
				}
				else
				{
					// A surviving monster snaps back to its home position.
					this.enemySprites[this.hoverIndex].posX = ((Entry)this.cardList.elementAt(this.hoverIndex)).cost;
					this.enemySprites[this.hoverIndex].posY = ((Entry)this.cardList.elementAt(this.hoverIndex)).score;
				}

				// The damage number appears above the monster, raised by getTileHeight of the
				// index hoverIndex.
				t.spawn(this.damage, this.enemySprites[this.hoverIndex].posX, 
						this.enemySprites[this.hoverIndex].posY - getTileHeight(this.hoverIndex));

				this.effectList.addElement(t);
			}
			sortDrawOrder();
			return;
		}
		// Each still-running animation advances one frame per tick.
		if (!this.enemySprites[this.hoverIndex].isLastFrame()) {
			this.enemySprites[this.hoverIndex].nextFrame();
		}
		if (!this.activePanel.isLastFrame()) {
			this.activePanel.nextFrame();
		}
	}

	/**
	 * Places the hero beside the grid cell three columns right and five rows down from the origin
	 * (42, 92).
	 */
	private void layoutFighter() {
		this.deltaX = (42 + this.animFrame * 3);
		this.deltaY = (92 + this.cellHeight * 5);

		this.activePanel.posX = (this.deltaX + 8);
		this.activePanel.posY = (this.deltaY - 6);
	}
	/**
	 * Single-target hero attack with no follow-up, ending in phase 21.
	 */
	private void attackOnce() {
		if (this.activePanel.isLastFrame()) {
			this.candidateCount = 10;
			this.activePanel.setSequence(0);
			this.activePanel.resetFrame();
			layoutFighter();

			this.enemySprites[this.hoverIndex].setSequence(0);
			this.enemySprites[this.hoverIndex].resetFrame();

			((Entry)this.cardList.elementAt(this.hoverIndex)).state -= this.damage;

			this.enemySprites[this.hoverIndex].setSequence(0);
			this.enemySprites[this.hoverIndex].resetFrame();

			this.actionPhase = 21;

			FloatingText t = new FloatingText();
			if (((Entry)this.cardList.elementAt(this.hoverIndex)).state <= 0) {
				this.hero.alpha += (byte)(1 + (((Entry)this.cardList.elementAt(this.hoverIndex)).health - this.hero.zeta) / 2);
				if (this.hero.alpha >= 30) {
					levelUp();
				}

				AnimatedSprite s = new AnimatedSprite("monster_dead");
				s.posX = this.enemySprites[this.hoverIndex].posX;
				s.posY = this.enemySprites[this.hoverIndex].posY;
				s.moving = true;

				s.setSequence(0);
				s.resetFrame();

				this.effects.addElement(s);
			}
			else
			{
				this.enemySprites[this.hoverIndex].posX = ((Entry)this.cardList.elementAt(this.hoverIndex)).cost;
				this.enemySprites[this.hoverIndex].posY = ((Entry)this.cardList.elementAt(this.hoverIndex)).score;
			}

			t.spawn(this.damage, this.enemySprites[this.hoverIndex].posX, 
					this.enemySprites[this.hoverIndex].posY - getTileHeight(this.hoverIndex));

			this.effectList.addElement(t);

			sortDrawOrder();
			return;
		}
		if (!this.enemySprites[this.hoverIndex].isLastFrame()) {
			this.enemySprites[this.hoverIndex].nextFrame();
		}
		if (!this.activePanel.isLastFrame()) {
			this.activePanel.nextFrame();
		}
	}
	/**
	 * Same as playerAttackStep, including the follow-up, but a resolved hit leads to phase 21.
	 */
	private void attackAndReturn() {
		if (this.activePanel.isLastFrame()) {
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.activePanel.setSequence(2);
				this.activePanel.resetFrame();

				this.activePanel.posX = this.hero.width;
				this.activePanel.posY = this.hero.height;

				this.enemySprites[this.hoverIndex].setSequence(1);
				this.enemySprites[this.hoverIndex].resetFrame();
				this.actionPhase = 7;
				this.bonusPoints = this.hoverIndex;
			}
			else
			{
				this.candidateCount = 10;
				this.activePanel.setSequence(0);
				this.activePanel.resetFrame();
				layoutFighter();

				this.enemySprites[this.hoverIndex].setSequence(0);
				this.enemySprites[this.hoverIndex].resetFrame();

				((Entry)this.cardList.elementAt(this.hoverIndex)).state -= this.damage;

				this.enemySprites[this.hoverIndex].setSequence(0);
				this.enemySprites[this.hoverIndex].resetFrame();

				this.actionPhase = 21;

				FloatingText t = new FloatingText();
				if (((Entry)this.cardList.elementAt(this.hoverIndex)).state <= 0) {
					this.hero.alpha += (byte)(1 + (((Entry)this.cardList.elementAt(this.hoverIndex)).health - this.hero.zeta) / 2);
					if (this.hero.alpha >= 30) {
						levelUp();
					}
					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[this.hoverIndex].posX;
					s.posY = this.enemySprites[this.hoverIndex].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.effects.addElement(s);
				}
				else
				{
					this.enemySprites[this.hoverIndex].posX = ((Entry)this.cardList.elementAt(this.hoverIndex)).cost;
					this.enemySprites[this.hoverIndex].posY = ((Entry)this.cardList.elementAt(this.hoverIndex)).score;
				}

				t.spawn(this.damage, this.enemySprites[this.hoverIndex].posX, 
						this.enemySprites[this.hoverIndex].posY - getTileHeight(this.hoverIndex));

				this.effectList.addElement(t);
			}

			sortDrawOrder();
			return;
		}
		if (!this.enemySprites[this.hoverIndex].isLastFrame()) {
			this.enemySprites[this.hoverIndex].nextFrame();
		}
		if (!this.activePanel.isLastFrame()) {
			this.activePanel.nextFrame();
		}
	}
	/**
	 * Hits every monster at once for the same damage, ending in phase 19. levelUp may run more
	 * than once in one call when several defeats each push alpha to 30.
	 */
	private void attackAllMonsters() {
		if (this.activePanel.isLastFrame()) {
			this.candidateCount = 10;
			this.activePanel.setSequence(0);
			this.activePanel.resetFrame();
			layoutFighter();

			// Loop order matches cardList, so each monster's death effect and damage number are
			// queued in index order.
			for (byte x = 0; x < this.spawnCount; x = (byte)(x + 1)) {
				this.enemySprites[x].setSequence(0);
				this.enemySprites[x].resetFrame();

				((Entry)this.cardList.elementAt(x)).state -= this.damage;

				this.enemySprites[x].setSequence(0);
				this.enemySprites[x].resetFrame();

				this.actionPhase = 19;

				FloatingText t = new FloatingText();
				if (((Entry)this.cardList.elementAt(x)).state <= 0) {
					this.hero.alpha += (byte)(1 + (((Entry)this.cardList.elementAt(x)).health - this.hero.zeta) / 2);
					if (this.hero.alpha >= 30) {
						levelUp();
					}

					AnimatedSprite s = new AnimatedSprite("monster_dead");
					s.posX = this.enemySprites[x].posX;
					s.posY = this.enemySprites[x].posY;
					s.moving = true;

					s.setSequence(0);
					s.resetFrame();

					this.effects.addElement(s);
				}
				else
				{
					this.enemySprites[x].posX = ((Entry)this.cardList.elementAt(x)).cost;
					this.enemySprites[x].posY = ((Entry)this.cardList.elementAt(x)).score;
				}

				t.spawn(this.damage, this.enemySprites[x].posX, 
						this.enemySprites[x].posY - getTileHeight(x));

				this.effectList.addElement(t);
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
		if (!this.activePanel.isLastFrame()) {
			this.activePanel.nextFrame();
		}
	}

	/**
	 * Single-target hero attack ending in phase 18; here the follow-up returns right away without
	 * re-sorting draw order.
	 */
	private void attackSpecial() {
		if (this.activePanel.isLastFrame()) {
			if (this.attackKind == 4) {
				this.attackKind = 1;
				this.damage = 5;
				this.activePanel.setSequence(2);
				this.activePanel.resetFrame();

				this.activePanel.posX = this.hero.width;
				this.activePanel.posY = this.hero.height;

				this.enemySprites[this.hoverIndex].setSequence(1);
				this.enemySprites[this.hoverIndex].resetFrame();

				this.actionPhase = 7;
				this.bonusPoints = this.hoverIndex;
				return;
			}
			this.candidateCount = 10;
			this.activePanel.setSequence(0);
			this.activePanel.resetFrame();
			layoutFighter();

			this.enemySprites[this.hoverIndex].setSequence(0);
			this.enemySprites[this.hoverIndex].resetFrame();

			((Entry)this.cardList.elementAt(this.hoverIndex)).state -= this.damage;

			this.enemySprites[this.hoverIndex].setSequence(0);
			this.enemySprites[this.hoverIndex].resetFrame();

			this.actionPhase = 18;

			FloatingText t = new FloatingText();
			if (((Entry)this.cardList.elementAt(this.hoverIndex)).state <= 0) {
				this.hero.alpha += (byte)(1 + (((Entry)this.cardList.elementAt(this.hoverIndex)).health - this.hero.zeta) / 2);
				if (this.hero.alpha >= 30) {
					levelUp();
				}
				AnimatedSprite s = new AnimatedSprite("monster_dead");

				s.posX = this.enemySprites[this.hoverIndex].posX;
				s.posY = this.enemySprites[this.hoverIndex].posY;
				s.moving = true;

				s.setSequence(0);
				s.resetFrame();

				this.effects.addElement(s);
			}
			else
			{
				this.enemySprites[this.hoverIndex].posX = ((Entry)this.cardList.elementAt(this.hoverIndex)).cost;
				this.enemySprites[this.hoverIndex].posY = ((Entry)this.cardList.elementAt(this.hoverIndex)).score;
			}

			t.spawn(this.damage, this.enemySprites[this.hoverIndex].posX, this.enemySprites[this.hoverIndex].posY - getTileHeight(this.hoverIndex));

			this.effectList.addElement(t);
			sortDrawOrder();
			return;
		}

		if (!this.enemySprites[this.hoverIndex].isLastFrame()) {
			this.enemySprites[this.hoverIndex].nextFrame();
		}
		if (!this.activePanel.isLastFrame()) {
			this.activePanel.nextFrame();
		}
	}
	/**
	 * Raises zeta and the other stats. health is capped at 99 and epsilon at health, so health 97
	 * becomes 99 and not 102.
	 */
	private static void levelUp() {
		hero.zeta++;
		hero.health += 5;
		hero.epsilon += 5;
		hero.gamma += 5;
		hero.delta += 3;

		// Resetting to zero drops any alpha earned past 30.
		hero.alpha = 0;

		if (hero.health > 99) {
			hero.health = 99;
		}
		if (hero.epsilon > hero.health) {
			hero.epsilon = hero.health;
		}
	}
	/**
	 * Plays popup to its end, then deals cards and slides baseX left 4 per tick. From 176 that
	 * takes 33 ticks to fall below 45, which selects phase 5 with the first item highlighted.
	 */
	private void updateOverlay() {
		if (this.popup != null) {
			if (this.popup.isLastFrame()) {
				this.popup = null;
				this.baseX = screenWidth;
				dealCards(false);
				return;
			}
			this.popup.nextFrame();
			return;
		}
		this.baseX -= 4;
		if (this.baseX < 45) {
			this.actionPhase = 5;
			this.highlightIndex = 0;
		}
	}

	/**
	 * Calls applyTransition on every tick once timer reaches zero or below, with 1 or -1 depending
	 * on fleeing.
	 */
	private void tickTimer() {
		this.timer -= 1;
		if (this.timer <= 0) {
			if (this.fleeing) {
				applyTransition(1);
			} else {
				applyTransition(-1);
			}
		}
	}

	// Sorts the map sprites by y, then x; -1 stands for the cursor sprite.
	private void sortSpotsStatic()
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
				yy = this.cursorSprite.screenY;
				xx = this.cursorSprite.screenX;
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
					xx2 = this.cursorSprite.screenX;
					yy2 = this.cursorSprite.screenY;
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
						}
					}
					else
					{
						byte tmp = this.drawOrder[a];
						this.drawOrder[a] = this.drawOrder[b];
						this.drawOrder[b] = tmp;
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
				yy = this.activePanel.posY;
				xx = this.activePanel.posX;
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
					xx2 = this.activePanel.posX;
					yy2 = this.activePanel.posY;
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
						}
					}
					else
					{
						byte tmp = this.drawOrder[a];
						this.drawOrder[a] = this.drawOrder[b];
						this.drawOrder[b] = tmp;
					}
				}
			}
		}
	}

	/**
	 * With cardFlipping set, the monster turn starts from monster 0; otherwise it moves on to the
	 * next monster. Either way the acting monster is placed beside the hero and gets a damage
	 * value from setFacing's kind. Once every monster has acted, phase 97 follows if the hero's
	 * epsilon is above zero, otherwise phase 99.
	 */
	private void advanceMonster() {
		// With no monsters left at the start of a turn, fleeing is set and phase 99 starts a
		// 20-tick timer.
		if (this.cardFlipping) {
			if (this.spawnCount > 0) {
				this.bonusPoints = 0;
				this.enemySprites[this.bonusPoints].resetFrame();

				// The acting monster stands 11 pixels left of and 6 above the hero.
				this.effectDelay = (this.activePanel.posX - 11);
				this.hudY = (this.activePanel.posY - 6);

				this.enemySprites[this.bonusPoints].posX = this.effectDelay;
				this.enemySprites[this.bonusPoints].posY = this.hudY;

				this.actionPhase = 7;

				setFacing(((Entry)this.cardList.elementAt(this.bonusPoints)).level, this.hero.level);

				switch (this.attackKind)
				{
				case 1:
					// Damage is one more than randomBelow(5).
					this.damage = ((byte)(randomBelow(5) + 1));
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(2);
					}
					this.enemySprites[this.bonusPoints].setSequence(0);
					break;
				case 2:
					// Addition binds before the shift, so this doubles randomBelow(5) + 1.
					this.damage = ((byte)(randomBelow(5) + 1 << 1));
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(2);
					}
					this.enemySprites[this.bonusPoints].setSequence(1);
					break;
				case 3:
				case 4:
					this.damage = 0;
					// The hero switches to sequence 3 or 2 only while epsilon is above zero.
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(3);
					}
					this.enemySprites[this.bonusPoints].setSequence(0);
				}

				// Clearing the flag makes later calls use the next-monster branch.
				this.cardFlipping = false;
			}
			else {
				this.fleeing = true;
				this.timer = 20;
				this.failCount = 0;
				this.actionPhase = 99;
			}
		}
		else {
			// bonusPoints becomes the next monster, and once it passes the last one the round
			// ends.
			this.bonusPoints = ((byte)(this.bonusPoints + 1));
			if (this.bonusPoints < this.cardList.size()) {
				setFacing(((Entry)this.cardList.elementAt(this.bonusPoints)).level, this.hero.level);
				switch (this.attackKind)
				{
				case 1:
					this.damage = ((byte)(randomBelow(5) + 1));
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(2);
					}
					this.enemySprites[this.bonusPoints].setSequence(0);
					break;
				case 2:
					this.damage = ((byte)(randomBelow(5) + 1 << 1));
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(2);
					}
					this.enemySprites[this.bonusPoints].setSequence(1);
					break;
				case 3:
				case 4:
					this.damage = 0;
					if (this.hero.epsilon > 0) {
						this.activePanel.setSequence(3);
					}
					this.enemySprites[this.bonusPoints].setSequence(0);
				}

				this.enemySprites[this.bonusPoints].resetFrame();

				this.effectDelay = (this.activePanel.posX - 11);
				this.hudY = (this.activePanel.posY - 6);

				this.enemySprites[this.bonusPoints].posY = this.hudY;
				this.enemySprites[this.bonusPoints].posX = this.effectDelay;

				this.actionPhase = 7;
			}
			else if (this.hero.epsilon > 0) {
				// End of a round with the hero still standing: choices are refilled and phase 97
				// starts, with phase set to 5.
				if (this.choiceCount < this.maxMoves) {
					refillLastCard();
				}
				this.choiceCount = this.maxMoves;
				this.actionPhase = 97;
				this.phase = 5;
			}
			else {
				// Hero epsilon is zero or below: fleeing is cleared, so tickTimer will pass -1
				// after 20 ticks.
				this.fleeing = false;
				this.timer = 20;
				this.failCount = 0;
				this.actionPhase = 99;
			}
		}
		sortDrawOrder();
	}
	// Picks the monster's action from its level against the hero's, lowered by a random amount.
	private void setFacing(byte monsterLevel, byte heroLevel) {
		// diff = monsterLevel - randomBelow(5) - heroLevel; this only yields kind 1 or 3. Level 5
		// against 3 with a roll of 4 gives -2 and kind 3, and with a roll of 1 gives 1 and kind 1.
		int chance = randomBelow(5);
		chance *= -1;
		int sum = chance + monsterLevel;
		int diff = sum - heroLevel;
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
			this.deltaX = (this.animFrame * this.loopIndex + this.animFrame);

			this.deltaY += 92;
			this.deltaX += 42;

			for (this.innerIndex = 0; this.innerIndex < 3; this.innerIndex = ((byte)(this.innerIndex + 1)))
			{
				this.deltaX -= this.animFrame;
				this.deltaY += this.cellHeight;
				// The clip limits drawing to one tile, and shifting the image left by 44 here or
				// 88 below shows a different 44-pixel part of brickImage.
				this.graphics.setClip(this.deltaX, this.deltaY - 44, 44, 44);
				this.graphics.drawImage(MapRenderer.brickImage, this.deltaX - 44, this.deltaY, 36);
			}
		}
		for (this.loopIndex = 3; this.loopIndex < 6; this.loopIndex = ((byte)(this.loopIndex + 1))) {
			this.deltaY = (this.cellHeight * this.loopIndex + this.cellHeight);
			this.deltaX = (this.animFrame * this.loopIndex + this.animFrame);

			this.deltaY += 92;
			this.deltaX += 42;

			for (this.innerIndex = 0; this.innerIndex < 3; this.innerIndex = ((byte)(this.innerIndex + 1)))
			{
				this.deltaX -= this.animFrame;
				this.deltaY += this.cellHeight;
				this.graphics.setClip(this.deltaX, this.deltaY - 44, 44, 44);
				this.graphics.drawImage(MapRenderer.brickImage, this.deltaX - 88, this.deltaY, 36);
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
		switch (this.actionPhase)
		{
		case 4:
		case 5:
		case 9:
		case 97:
		case 98:
			// Only monsters whose state is above zero are drawn, and each one is first moved back
			// to its home position.
			this.digit = this.cardList.size();
			for (this.loopIndex = 0; this.loopIndex < this.digit; this.loopIndex = ((byte)(this.loopIndex + 1))) {
				if (((Entry)this.cardList.elementAt(this.loopIndex)).state > 0) {
					this.enemySprites[this.loopIndex].posX = ((Entry)this.cardList.elementAt(this.loopIndex)).cost;
					this.enemySprites[this.loopIndex].posY = ((Entry)this.cardList.elementAt(this.loopIndex)).score;
					this.graphics.drawImage(this.shadowImage, this.enemySprites[this.loopIndex].posX, this.enemySprites[this.loopIndex].posY, 33);
					this.enemySprites[this.loopIndex].draw(this.graphics, 33);
				}
			}
		}


		// The hero is also drawn in phase 99, when no monsters are drawn.
		switch (this.actionPhase)
		{
		case 4:
		case 5:
		case 9:
		case 97:
		case 98:
		case 99:
			this.graphics.drawImage(this.shadowImage, this.activePanel.posX + 3, this.activePanel.posY + 2, 36);

			this.activePanel.draw(this.graphics, 36);
			break;
		}

		// Each phase with its own overlay calls one paint method; other phases add nothing.
		switch (this.actionPhase)
		{
		case 4:
			paintTargetSelect();
			return;
		case 7:
			paintEnemyTurn();
			return;
		case 12:
			paintPhase12();
			return;
		case 13:
			paintPhase13();
			return;
		case 14:
			paintPhase14();
			return;
		case 15:
			paintPhase15();
			return;
		case 16:
			paintPhase16();
			return;
		case 18:
			paintSpecialAttack();
			return;
		case 19:
			paintAttackAll();
			return;
		case 20:
			paintPlayerAttack();
			return;
		case 21:
			paintAttack();
			return;
		case 23:
			paintPhase23();
			break;
		case 24:
			paintPhase24();
			return;
		case 25:
			paintPhase25();
			return;
		case 26:
			paintPhase26();
			return;
		}
	}
}
