/*
 * A full-screen Nokia canvas that draws a card-driven dungeon game and advances its battle turns.
 * The static gameState and gameState3 codes choose what the HUD, the bottom card row and the
 * overlay panel draw, while actionPhase is set by the turn logic to name the next battle step.
 * Cards live in the shared cardData array of packed ints: dealCards or refillLastCard fill it, the
 * draw methods decode it, and playSelectedCard turns the chosen card into a damage value, sprite
 * positions and a phase. hero2 holds the hero's values that the HUD shows and updateEnemyTurn
 * reduces. cardButton, cardData and hero2 must all be set before any card or HUD drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
	private Player player;

	public DirectGraphics directGraphics = null;

	/**
	 * Public flags read and written by code outside this class; none of the methods here test
	 * them.
	 */
	public boolean paused = false;

	public boolean dirty = false;

	/**
	 * Default screen size; drawBanner centres text against screenWidth and resets the clip to the
	 * full width and height.
	 */
	public static int screenWidth = 176;

	public static int screenHeight = 208;

	/**
	 * Face 0, style 0 and size 8 are the MIDP codes for the system face, plain style and small
	 * size.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);

	/**
	 * Coarse mode code: 4 gives the movement captions, 5 the battle captions and the defence
	 * badge.
	 */
	public static byte gameState = 1;

	public static byte cardMode = 1;

	public static boolean debugMode = false;

	/**
	 * Overlay selector read by drawStatePanel and drawCardRow.
	 */
	public static byte gameState3 = 0;

	/**
	 * Next battle step, set by playSelectedCard, updateCombo and updateEnemyTurn.
	 */
	public static byte actionPhase;

	private Graphics graphics = null;
	/**
	 * Scratch value holding the single decimal digit that drawHud is about to draw.
	 */
	private int digit;
	private int timer;
	public static String message = "";
	private AnimatedSprite popup = null;
	private int baseX;

	public static AnimatedSprite chanceRecord;

	private Image writeBankImage = loadImage("/writeBank.png");

	/**
	 * Countdown for tickDelay; playSelectedCard starts it at 10 for a type 5 card, and
	 * updateEnemyTurn sets it to 4 or -1.
	 */
	private byte cursor2 = -1;

	private Image heroInfoImage = loadImage("/HeroInfo.png");

	private byte chosenAction;

	private AnimatedSprite killRecord = new AnimatedSprite("killslap");

	private AnimatedSprite effect = null;

	private byte animFrame;

	private byte cellHeight;

	public TileMap background;

	public static TransmitConfig hero2 = null;

	private byte activeMonster = -1;

	private Image bonusImage = null;

	private boolean cardFlipping = false;
	private byte phase;

	private byte cursor;

	/**
	 * Damage of the current hit; byte-sized, so a doubled type 1 card (at most 10) still fits.
	 */
	private byte damage = 7;

	private byte attackKind;

	private AnimatedSprite activePanel = null;

	private AnimatedSprite[] enemySprites;

	private Vector cardList;

	private Vector effectList;

	private byte spawnCount;

	private boolean[] deadFlags = null;

	/**
	 * Target slot picked by the player; slots 0-2 have partners at 3-5 in deadFlags.
	 */
	private byte cardIndex = -1;

	private byte hoverIndex = -1;

	private byte bonusPoints;

	private static Image edgeImage = loadImage("/dungeonedge.png");

	private static Image systemImage = loadImage("/system.png");

	private static TileSheet figueButton = new TileSheet(loadImage("/figue.png"), 5, 7);

	private TileSheet cardButton = null;

	private static Image bloodBarImage = loadImage("/bloodbar.png");

	private static Image numberImage = loadImage("/number.png");

	/**
	 * One packed card per slot: bits 24-31 are the step count, bits 16-23 the card type.
	 */
	public static int[] cardData;

	private int currentCard;
	/**
	 * Number of card slots; refillLastCard writes cardData[maxMoves - 1], so it must stay between
	 * 1 and 5.
	 */
	private byte maxMoves = 5;

	/**
	 * Cards still drawable; slots at or past this index are skipped by the draw methods.
	 */
	private byte choiceCount = 5;

	private byte highlightIndex = -1;

	/**
	 * Slot of the card being played; dealCards(true) sets it to 5, one past the last slot, so no
	 * card is hidden.
	 */
	private byte confirmedSelection = -1;
	private static byte loopIndex;

	private byte candidateCount;

	private int deltaX;
	private int deltaY;
	private int bannerX;
	private int bannerY;
	private int bannerWidth;

	public static TileSheet selectSprite = new TileSheet(loadImage("/select.png"), 18, 14);

	/**
	 * Draws the overlay for gameState3: a full-width banner for codes 12 and 99, a sprite for 10,
	 * 14 and 24, the track data of the background for codes 17-23 when present, and nothing for
	 * any other code.
	 */
	private void drawStatePanel()
	{
		switch (gameState3)
		{
			case 3:
			case 4:
				break;

			case 8:
				drawSelectionPanel();
				break;

			case 10:
				chanceRecord.draw(graphics, 36);
				chanceRecord.nextFrame();
				break;

			case 12:
				bannerWidth = screenWidth;
				bannerX = 0;
				drawBanner("战斗");
				break;

			case 14:
				effect.draw(graphics, 36);
				break;

			case 17:
				if (this.background.trackData != null)
					this.background.trackData.draw(this.graphics, 33);
				break;
			case 18:
				if (this.background.trackData != null)
					this.background.trackData.draw(this.graphics, 33);
				break;
			case 19:
				if (this.background.trackData != null)
					this.background.trackData.draw(this.graphics, 33);
				break;
			case 22:
				if (this.background.trackData != null)
					this.background.trackData.draw(this.graphics, 33);
				break;
			case 23:
				if (this.background.trackData != null)
					this.background.trackData.draw(this.graphics, 33);
				break;
			case 24:
				if (this.popup != null)
					this.popup.draw(this.graphics, 33);
				break;

			case 99:
				bannerWidth = screenWidth;
				bannerX = 0;
				drawBanner("传送中....");
				break;
		}
	}

	// Draws a framed, horizontally centred one-line banner across the middle of the screen.
	private void drawBanner(String paramString)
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
		int i = smallFont.stringWidth(paramString);
		graphics.setFont(smallFont);
		graphics.setClip(bannerX, bannerY, bannerWidth, 20);
		// Minus binds tighter than the shift, so this is (screenWidth - width) / 2; for example a
		// 176-pixel screen and a 24-pixel string give x = 76.
		graphics.drawString(paramString, screenWidth - i >> 1, bannerY + 4, 0);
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
		switch (gameState3)
		{
			case 13:
				drawChoiceShift();
				break;

			case 18:
				// With no track data the row slides: it starts at background.frameCount instead of
				// the fixed x = 45.
				if (background.trackData == null)
				{
					int i = background.frameCount;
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
				// Without a popup the row starts at baseX instead of the fixed x = 45.
				if (this.popup == null)
				{
					int i = baseX;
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
		graphics.drawImage(writeBankImage, screenWidth, 0, 24);

		graphics.setColor(0x000000);
		graphics.setFont(smallFont);
		graphics.drawString(message, 125, 15, 0);

		graphics.drawImage(heroInfoImage, 0, 0, 0);

		// The bar is shown by clipping its image to a width proportional to beta / epsilon, 50
		// pixels when full; beta 30 of epsilon 60 gives 25 pixels. epsilon must not be zero.
		graphics.setClip(43, 12, hero2.beta * 50 / hero2.epsilon, 4);
		graphics.drawImage(bloodBarImage, 43, 12, 0);

		// The second bar is scaled against a fixed maximum of 30, so alpha 15 shows 25 pixels.
		graphics.setClip(43, 32, hero2.alpha * 50 / 30, 4);
		graphics.drawImage(bloodBarImage, 43, 28, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Each value is drawn as a tens glyph and then a units glyph, so values must lie in 0-99
		// for the tens index to stay a digit.
		digit = hero2.beta / 10;
		figueButton.setIndex(digit);
		figueButton.setPosition(67, 4);
		figueButton.draw(graphics);
		digit = hero2.beta % 10;
		figueButton.setIndex(digit);
		figueButton.setPosition(72, 4);
		figueButton.draw(graphics);
		digit = hero2.epsilon / 10;
		figueButton.setIndex(digit);
		figueButton.setPosition(82, 4);
		figueButton.draw(graphics);
		digit = hero2.epsilon % 10;
		figueButton.setIndex(digit);
		figueButton.setPosition(87, 4);
		figueButton.draw(graphics);
		digit = hero2.alpha / 10;
		// Adding 10 selects a second set of digit glyphs in the sheet for this row.
		figueButton.setIndex(digit + 10);
		figueButton.setPosition(67, 24);
		figueButton.draw(graphics);
		digit = hero2.alpha % 10;
		figueButton.setIndex(digit + 10);
		figueButton.setPosition(72, 24);
		figueButton.draw(graphics);
		// The maximum on this row is always drawn as the digits 3 and 0, the same 30 used to scale
		// the bar above.
		digit = 3;
		figueButton.setIndex(digit + 10);
		figueButton.setPosition(82, 24);
		figueButton.draw(graphics);
		digit = 0;
		figueButton.setIndex(digit + 10);
		figueButton.setPosition(87, 24);
		figueButton.draw(graphics);

		switch (gameState)
		{
			default:
				break;

			case 5:
				// In gameState 5 a badge with hero2.mode is drawn only while that value is
				// positive.
				if (hero2.mode > 0)
				{
					graphics.drawImage(bonusImage, 164, 113, 0);
					figueButton.setPosition(167, 118);
					figueButton.setIndex(hero2.mode);
					figueButton.draw(graphics);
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
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("步").toString();
								break;
							case 1:
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("步").toString();
								break;
							case 2:
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("步").toString();
								break;
							case 3:
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("步").toString();
								break;
							case 4:
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("步").toString();
								break;
							case 5:
								// A type 5 card shows its count followed by "*2", as a walk of
								// twice the shown steps.
								moveText = new StringBuffer().append("行走").append(String.valueOf(cardData[index] >> 24 & 0xff)).append("*2步").toString();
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
								moveText = new StringBuffer().append("普通攻击").append(String.valueOf(cardData[index] >> 24 & 0xff)).toString();
								break;

							case 1:
								moveText = new StringBuffer().append("追加伤害").append(String.valueOf(cardData[index] >> 24 & 0xff)).toString();
								break;

							case 2:
								moveText = new StringBuffer().append("追加防御").append(String.valueOf(cardData[index] >> 24 & 0xff)).toString();
								break;

							case 3:
								moveText = new StringBuffer().append("追加生命").append(String.valueOf(cardData[index] >> 24 & 0xff)).toString();
								break;

							case 4:
								moveText = new StringBuffer().append("全体攻击").append(String.valueOf(cardData[index] >> 24 & 0xff)).toString();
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
	 * Reports whether the hero stands at the given coordinates; on a match it also sets cursor to
	 * activeMonster as a side effect.
	 */
	private boolean isAtPosition(byte paramByte1, byte paramByte2)
	{
		if ((hero2.eta == paramByte1) && (paramByte2 == hero2.theta))
		{
			cursor = activeMonster;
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
		int result = 0;

		int num = randomBelow(5);
		num++;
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
		int t1;
		int t2;
		// The low 16 bits always hold 1. For example, 3 steps of type 2 pack to 0x03020001.
		return result = ((t1 = num << 24) & 0xFF000000) + ((t2 = cardType << 16) & 0xFF0000) + 1;
	}

	/**
	 * Resolves the played card against target slot cardIndex. It places the hero and the target
	 * sprite, sets damage and actionPhase from the card type, picks the animations from attackKind
	 * and re-sorts the draw order.
	 */
	private void playSelectedCard()
	{
		byte index = cardIndex;

		// A front slot (0-2) whose partner three slots later is flagged is redirected to that
		// partner.
		if (cardIndex < 3)
		{
			if (deadFlags[(cardIndex + 3)] == true)
			{
				index = (byte) (cardIndex + 3);
			}
		}

		// Turns the slot into a grid row and column: slot 4 gives loopIndex 3 and candidateCount
		// 1.
		loopIndex = (byte) (index / 3 + 2);
		candidateCount = (byte) (index % 3);
		byte i1 = 0;

		// count the living targets before the chosen slot
		for (byte i = 0; i < 6; i = (byte) (i + 1))
		{
			// hoverIndex ends as the number of flagged slots below index, which is used as the
			// position in enemySprites and cardList.
			if (i < index)
			{
				if (deadFlags[i] == true)
				{
					i1 = (byte) (i1 + 1);
				}
			}
			else
			{
				hoverIndex = i1;
			}
		}

		// A type 5 card moves no sprites; it only starts the cursor2 countdown further down.
		if ((currentCard >> 16 & 0xff) != 5)
		{
			// An out-of-range count is clamped to the last enemy sprite, so the array lookups
			// below stay in bounds.
			if ((hoverIndex < 0) || (hoverIndex >= enemySprites.length))
			{
				hoverIndex = (byte) (enemySprites.length - 1);
			}
			// Diagonal placement: each row moves down by cellHeight and right by animFrame, and
			// each column moves down but left. For slot 4 with cellHeight 10 and animFrame 12, y =
			// 30 + 92 + 10 = 132 and x = 36 + 42 - 12 = 66.
			deltaY = (cellHeight * loopIndex);
			deltaX = (animFrame * loopIndex);
			deltaY += 92;
			deltaX += 42;
			deltaX -= animFrame * candidateCount;
			deltaY += cellHeight * candidateCount;
			activePanel.moving = true;
			hero2.width = (deltaX + 9);
			hero2.height = (deltaY - 5);
			activePanel.posX = hero2.width;
			activePanel.posY = hero2.height;
			enemySprites[hoverIndex].moving = true;
			enemySprites[hoverIndex].resetFrame();

			setFacing(hero2.gamma, ((Entry) cardList.elementAt(hoverIndex)).kind);

			killRecord.posX = (hero2.width - 22);
			killRecord.posY = (hero2.height - 16);
		}

		switch (currentCard >> 16 & 0xff)
		{
			case 0:
				actionPhase = 25;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 1:
				actionPhase = 15;
				damage = (byte) (currentCard >> 24 & 0xff);
				// Type 1 doubles the step count, so a 3-step card deals 6.
				damage <<= 1;
				break;

			case 2:
				actionPhase = 14;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 3:
				actionPhase = 12;
				damage = (byte) (currentCard >> 24 & 0xff);
				break;

			case 4:
				actionPhase = 13;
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
				actionPhase = 23;
				cursor2 = 10;
				break;
		}

		switch (attackKind)
		{
			case 1:
				killRecord.setSequence(0);
				killRecord.resetFrame();
				activePanel.setSequence(0);
				enemySprites[hoverIndex].setSequence(2);
				break;

			case 2:
				killRecord.setSequence(1);
				killRecord.resetFrame();
				activePanel.setSequence(1);
				enemySprites[hoverIndex].setSequence(2);
				break;

			case 3:
			case 4:
				killRecord.setSequence(0);
				killRecord.resetFrame();
				activePanel.setSequence(0);
				enemySprites[hoverIndex].setSequence(2);
				break;
		}

		sortDrawOrder();
	}

	/**
	 * Steps the card-confirm animation for phase 96 or phase 5; the timer grows by a fixed step
	 * and is capped at 26, and advanceChoice runs once per tick after the cap is reached.
	 */
	private void updateCombo()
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
					cardFlipping = true;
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
					hero2.mode = 0;
					actionPhase = 5;
					highlightIndex = 0;
				}
				break;
		}
	}

	/**
	 * Plays activePanel to its last frame one frame per call, then rebuilds the monsters and moves
	 * to the next one.
	 */
	private void updateMove()
	{
		if (activePanel.isLastFrame())
		{
			rebuildMonsters();
			advanceMonster();
		}
		else
		{
			activePanel.nextFrame();
		}
	}

	/**
	 * Counts cursor2 down once per call: starting at 10, the eleventh call takes it to -1 and
	 * hands on to the next monster.
	 */
	private void tickDelay()
	{
		cursor2 = (byte) (cursor2 - 1);
		if (cursor2 < 0)
		{
			rebuildMonsters();
			advanceMonster();
		}
	}

	/**
	 * Runs the hit of enemy bonusPoints frame by frame. On its last frame the damage is applied to
	 * the hero unless a second strike is due; then the draw order is re-sorted.
	 */
	private void updateEnemyTurn()
	{
		if (enemySprites[bonusPoints].isLastFrame())
		{
			// A pending attackKind 4 on a living hero skips damage and starts a second strike
			// instead (else branch).
			if ((attackKind != 4) || (hero2.beta <= 0))
			{
				cursor2 = 4;
				enemySprites[bonusPoints].setSequence(0);
				enemySprites[bonusPoints].resetFrame();
				if (hero2.beta > 0)
				{
					layoutFighter();
				}
				// Returns the enemy to its home position, taken from the cost and score fields of
				// its cardList entry.
				enemySprites[bonusPoints].posX = ((Entry) cardList.elementAt(bonusPoints)).cost;
				enemySprites[bonusPoints].posY = ((Entry) cardList.elementAt(bonusPoints)).score;
				// hero2.mode works as armour and cannot push damage below zero: damage 5 against
				// mode 2 deals 3, and mode 7 deals 0.
				if (hero2.mode > damage)
				{
					damage = 0;
				}
				else
				{
					damage -= hero2.mode;
				}
				hero2.beta -= damage;
				enemySprites[bonusPoints].setSequence(0);
				enemySprites[bonusPoints].resetFrame();
				FloatingText ft = new FloatingText();
				// True only when this hit took beta from positive to zero or below: beta 4 and
				// damage 6 leaves -2, which is above -6, so the hero-down phase 9 starts.
				// Otherwise beta is clamped at 0 and phase 24 follows.
				if ((hero2.beta <= 0) && (hero2.beta > -damage))
				{
					hero2.beta = 0;
					activePanel.moving = false;
					activePanel.setSequence(4);
					activePanel.resetFrame();
					actionPhase = 9;
					cursor2 = -1;
				}
				else
				{
					if (hero2.beta < 0)
					{
						hero2.beta = 0;
					}
					actionPhase = 24;
				}
				// The floating damage number starts 10 pixels right of and 44 pixels above the
				// hero panel.
				ft.spawn(damage, activePanel.posX + 10, activePanel.posY - 44);
				effectList.addElement(ft);
			}
			else
			{
				attackKind = 1;
				activePanel.moving = true;
				activePanel.setSequence(0);
				activePanel.resetFrame();
				enemySprites[bonusPoints].moving = true;
				enemySprites[bonusPoints].resetFrame();
				// The second strike always deals a fixed 5 and runs through phase 25 with
				// attackKind 1, so it cannot chain again.
				damage = 5;
				enemySprites[bonusPoints].setSequence(2);
				actionPhase = 25;
			}

			sortDrawOrder();
		}
		else
		{
			// Until the enemy's animation ends, both sprites advance one frame per call; the hero
			// panel stops at its last frame and stays still once beta reaches 0.
			if (hero2.beta > 0)
			{
				if (!activePanel.isLastFrame())
				{
					activePanel.nextFrame();
				}
			}
			if (!enemySprites[bonusPoints].isLastFrame())
			{
				enemySprites[bonusPoints].nextFrame();
			}
		}
	}
}
