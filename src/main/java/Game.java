/*
 * Runs a tile-map adventure game in which each instance is one placed character (the Hero, an
 * enemy, a boss or another map character) with its position, stats and animation state, and the
 * static members hold the map, the camera, the text and shop screens and the combat duel. loadMap
 * reads a chapter's binary map, builds the sprite array and paints the starting view into
 * mapBuffer. From there, moveSprite and scrollView move sprites and, for the player, scroll a
 * wrapping tile buffer that paintMapWrapped copies to the screen. updateEnemies moves nearby
 * characters and on contact fills pageText and opens the dialog screen; nextPage walks the pages
 * and, when flags[0] marks a pending fight, loads the combat images and hands over to
 * updateCombat, handleMenuKey and attackPlayer. The static screen value, set by loadImages and the
 * handlers, names the screen in use, and several paint methods draw only while GameCanvas.dirty is
 * set and then clear it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {
	public static byte globalMode = 0;
	/**
	 * Base attack; an enemy's value is drawn at construction from its chapter's range or its boss
	 * row.
	 */
	public short attack;
	private static Graphics buffer;
	private static short scrollTileX, scrollTileY;
	public static byte combatScene;
	/**
	 * spriteX and spriteY place the fighter on the combat screen (52 for the player's side, 139
	 * for the enemy's); tickCount drives the walk and rest cycle in updateEnemies.
	 */
	public short spriteX, spriteY, tickCount;
	public static short scrollOffset, lineCount;
	public boolean triggered;
	/**
	 * One-element array handed to the line pickers; a value of 1 or 2 in flags[0] marks that the
	 * current conversation ends in a fight, which nextPage consumes and resets to 0.
	 */
	private static byte[] flags;
	/**
	 * loadPending lets loadStoryPage run once per loaded map; loadDone then makes nextPage follow
	 * the chapter opening with the chapter's task text.
	 */
	private static boolean loadPending, loadDone;
	/**
	 * Dialog box rectangle, set by setDialogBox and read by wrapPageText (width) and paintDialog
	 * (position and height).
	 */
	private static short boxHeight, boxWidth, boxX, boxY;
	/**
	 * Walking direction and sprite-sheet row: 0 down, 1 up, 2 right, 3 left, as used by moveSprite
	 * and isBlocked.
	 */
	public byte facing;
	/**
	 * transitionStage is 1 while the wipe curtains close and 2 while they open; wipeLeft and
	 * wipeRight are the curtain heights in pixels.
	 */
	public static short transitionStage, wipeLeft, wipeRight;
	public short experience;
	/**
	 * Pending effect on a fighter: on an enemy, 1 halves its next attack, 2 costs it a turn and 3
	 * suppresses its special move; attackPlayer sets 4 or 5 on the player.
	 */
	public byte statusEffect;
	public byte defenceReduced;
	public boolean visible;
	/**
	 * Animation column within the sprite sheet; on the map it cycles 2, 1, 0, and in combat an
	 * enemy's frame 5 marks a plain strike and 7 a special move.
	 */
	public byte frame;
	/**
	 * While set, sprites of kinds 9 and 15 are neither drawn nor updated.
	 */
	public static boolean hidden;
	public static byte storyFlag;
	public static String message = "";
	public byte kind;
	private static Image birdImage;
	public static Image mapBuffer;
	/**
	 * Shared image slots whose contents depend on the last loadImages type; in the map and combat
	 * sets, slots 2 to 15 are character sheets indexed by sprite kind, 16 portraits, 17 item
	 * icons, 18 digit glyphs and 19 the dialog frame.
	 */
	private static Image[] images;
	private static Image movingImage;
	/**
	 * Source lines for the about page and the scrolling text page; paintTextPage loads them lazily
	 * when null.
	 */
	public static String[] pageLines;
	/**
	 * Scroll state written by paintWrappedText: while true the text may move up, and once false it
	 * may move down and scrollUpOrReset ends the scroll.
	 */
	public static boolean atTop;
	public static byte pressedKey;
	/**
	 * Width in pixels of the filled part of the 100-pixel loading bar.
	 */
	public static short loadProgress;
	/**
	 * Lets beginFight start the player's attack only once per turn.
	 */
	public static boolean attackReady;
	private static short mapWidthTiles;
	/**
	 * One int per map cell: bits 16-23, 8-15 and 0-7 hold three tile layers from the map file, and
	 * only bits 0-15 are read for collision and strip redraws.
	 */
	private static int[][] tiles;
	/**
	 * Map size in tiles and in pixels (tiles times 16); the pixel sizes bound the camera and the
	 * collision edges.
	 */
	private static short mapPixelHeight, mapHeightTiles, mapPixelWidth;
	/**
	 * Map position of the top-left corner of the sprite's 16 by 32 pixel box.
	 */
	public short worldX, worldY;
	public static byte menuCursor;
	public short money;
	public static Hero player;
	public short health;
	/**
	 * Pixel shift (0 or negative) applied when paintTileLayer draws a partly scrolled view.
	 */
	private static short viewOffsetX, viewOffsetY;
	/**
	 * Screen the item list returns to: 2 the map, 3 combat.
	 */
	public static byte returnScreen;
	/**
	 * Screen position, worldX and worldY minus the camera origin; refreshed each frame by
	 * updateEnemies.
	 */
	public short drawX, drawY;
	private static String[] dialogLines;
	/**
	 * First dialog row shown; scrollDialog moves it in steps of 2.
	 */
	private static byte lineScroll;
	public static String hint;
	/**
	 * Current x of the scrolling item description, moved 2 pixels left per paintShop call.
	 */
	private static short hintX;
	public short defence;
	/**
	 * Set to the number of placed sprites by loadMap and lowered by one per combat win; at 5 or
	 * fewer, off-screen dead sprites are revived.
	 */
	private static short enemyCount;
	/**
	 * All placed characters, the player included; reordered by sortSpritesByY.
	 */
	private static Game[] sprites;
	/**
	 * Camera origin in map pixels.
	 */
	private static short viewX, viewY;
	/**
	 * Turn state: 0 the player's turn with the menu active, 1 the enemy is due to attack, 4 the
	 * enemy's attack is under way.
	 */
	public static byte combatPhase;
	/**
	 * Combat slots; index 1 holds the current opponent.
	 */
	private static Game[] fighters;
	public static short textIndent;
	public static short textY;
	public static byte screen;
	/**
	 * Combat animation state: 1 idle, 2 advancing, 3 striking, 4 recoiling from a hit.
	 */
	public byte fightState;
	/**
	 * Pixels per step: 4 for kinds 1 to 13 and 2 for others; both divide 16, so every sprite
	 * passes through the grid-aligned positions where isBlocked tests tiles.
	 */
	public byte stepX, stepY;
	/**
	 * Decides what follows the last dialog page: 1 goes to screen 5, 2 discards the player and
	 * goes to screen 8, 0 leaves the choice to flags[0].
	 */
	public static byte outcome;
	/**
	 * Inclusive range of map cells in the visible window that paintTileLayer walks.
	 */
	private static byte viewBottomRow, viewLeftCol, viewRightCol, viewTopRow;
	/**
	 * Pixel offset of the camera within its current tile, reset at each tile boundary by
	 * scrollView.
	 */
	private static short subOffsetX, subOffsetY;
	/**
	 * Current chapter, 1 to 6, indexing the stat tables, the title table and the story texts.
	 */
	public static byte chapter;
	private static String[] pageText;
	/**
	 * Index into pageText of the page now shown in the dialog.
	 */
	private static byte pageIndex;
	public short maxHealth;
	private static boolean hasMoreBelow, hasMoreAbove;
	/**
	 * Footer state of the item list: 1 the scrolling description, 2 to 5 a one-line result
	 * message.
	 */
	public static byte shopMessage;
	/**
	 * Item ids listed in the shop or held-items screen, rebuilt by buildItemList.
	 */
	public static byte[] itemIds;
	/**
	 * Item list in use: 1 equipment store, 2 food store, 3 the player's held items.
	 */
	public static byte shopMode;
	private static Random random;
	/**
	 * Selected row in itemIds; itemScroll is the first of the ten rows shown.
	 */
	public static byte itemCursor;
	public static byte itemScroll;
	
	static {
		// The off-screen map holds a wrapping window of 16 by 20 tiles (256 by 320 pixels), one
		// column more than the 15 a 240-pixel screen needs.
		mapBuffer = Image.createImage(256, 322);
		buffer = mapBuffer.getGraphics();
		random = new Random();
		storyFlag = 1;
		fighters = new Game[2];
		enemyCount = 0;
		flags = new byte[1];
		shopMessage = 1;
		globalMode = 0;
		textY = 88;
		textIndent = 8;
		scrollOffset = 0;
		lineCount = 0;
		atTop = true;
		wipeLeft = 0;
		wipeRight = 0;
		transitionStage = 1;
		loadProgress = 0;
		images = new Image[20];
	}
	
	/**
	 * Builds a character from its map code and cell; stat tables are indexed by the current
	 * chapter, so chapter must already be set.
	 */
	public Game(short mapCode, short rowIdx, short colIdx) {
		short[][] bossStats = { { 0, 0, 0, 0, 0, 0 }, { 80, 81, 15, 150, 70, 80 }, { 100, 101, 20, 160, 75, 85 }, { 120, 121, 30, 180, 80, 90 }, { 150, 151, 40, 190, 85, 95 }, { 180, 181, 50, 200, 90, 100 }, { 90, 91, 50, 300, 100, 1000 } };
		short[][] chapterStats = { { 0, 0, 0, 0, 0, 0 }, { 25, 35, 5, 80, 40, 30 }, { 30, 40, 6, 90, 42, 35 }, { 35, 45, 10, 100, 45, 40 }, { 40, 50, 12, 110, 47, 45 }, { 45, 55, 15, 120, 49, 50 }, { 50, 60, 20, 130, 52, 60 } };
		// The code minus 186 splits into facing and kind: the remainder by 4 is the facing and the
		// quotient plus one is the kind, so code 193 gives offset 7, facing 3 and kind 2, and
		// codes 186 to 189 give kind 1.
		facing = (byte) (mapCode - 186 - (byte) ((mapCode - 186) / 4 * 4));
		kind = (byte) ((mapCode - 186) / 4 + 1);
		frame = 1;
		visible = true;
		triggered = true;
		// Kind 1 gets the starting player stats and the left-hand combat position.
		if (kind == 1) {
			attack = 30;
			defence = 10;
			health = 100;
			maxHealth = 100;
			money = 3000;
			experience = 0;
			spriteX = 52;
			spriteY = 160;
			stepY = 4;
			stepX = 4;
		} else if (kind >= 2 && kind <= 13) {
			// Attack is a random value in the chapter's [min, max) range: in chapter 1, 25 plus |r
			// % 10| gives 25 to 34. Chapter must be 1 to 6 here, since row 0 has a zero range and
			// the modulo would throw.
			attack = (short) (Math.abs(random.nextInt() % (chapterStats[chapter][1] - chapterStats[chapter][0])) + chapterStats[chapter][0]);
			defence = chapterStats[chapter][2];
			maxHealth = health = chapterStats[chapter][3];
			money = chapterStats[chapter][4];
			experience = chapterStats[chapter][5];
			// Every enemy stands at the right-hand combat position.
			spriteX = 139;
			spriteY = 160;
			stepY = 4;
			stepX = 4;
			// A boss kind in its own chapter, or kind 13 in any chapter, takes row kind - 7 of
			// bossStats instead; that table lists experience before money, and each attack range
			// is one wide, so kind 8 in chapter 2 always gets attack 80 (80 + |r % 1|).
			if (kind == 8 && chapter == 2) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			} else if (kind == 9 && chapter == 5) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			} else if (kind == 10 && chapter == 3) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			} else if (kind == 11 && chapter == 4) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			} else if (kind == 12 && chapter == 6) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			} else if (kind == 13) {
				attack = (short) (Math.abs(random.nextInt() % (bossStats[kind - 7][1] - bossStats[kind - 7][0])) + bossStats[kind - 7][0]);
				defence = bossStats[kind - 7][2];
				maxHealth = health = bossStats[kind - 7][3];
				experience = bossStats[kind - 7][4];
				money = bossStats[kind - 7][5];
			}
		} else {
			health = 10000;
			maxHealth = 10000;
			stepY = 2;
			stepX = 2;
		}
		// The world position is the cell's top-left corner, and the screen position is taken
		// against the camera, so loadMap sets viewX and viewY before it builds sprites.
		worldX = (short) (colIdx * 16);
		worldY = (short) (rowIdx * 16);
		drawX = (short) (worldX - viewX);
		drawY = (short) (worldY - viewY);
	}
	
	/**
	 * Shifts the text page 16 pixels per press, direction 1 down and 2 up, with no bound applied
	 * here.
	 */
	public static void scrollPage(byte direction) {
		switch (direction) {
		case 1:
			textY += 16;
			break;
		case 2:
			textY -= 16;
			break;
		}
	}
	
	/**
	 * Resolves one enemy strike against the static player in three steps: the pending status, then
	 * an optional special move for this kind, then the damage roll. It sets frame 7 for a special
	 * or 5 for a plain strike, which updateCombat reads to choose the delay.
	 */
	private void attackPlayer(Random rng, Hero target) {
		short[] armorBonus = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 15, 20 };
		// One roll from 0 to 99 serves as the percent chance for whichever special move this kind
		// has.
		short effectRoll = (short) Math.abs(rng.nextInt() % 100);
		// Status 2 costs the whole turn: no damage and no special, and the status is left for
		// updateCombat to clear.
		if (statusEffect == 2) {
			return;
		}
		int power;
		// Status 1 halves this one attack and is then used up.
		if (statusEffect == 1) {
			power = attack / 2;
			statusEffect = 0;
		} else {
			power = attack;
		}
		// Defence is the player's base plus an armour bonus: slots 10 to 12 add 10, 15 or 20, and
		// every other slot adds nothing.
		int defCalculation = player.defence + armorBonus[player.armorSlot];
		switch (kind) {
		case 2:
			frame = 5;
			break;
		// In each special case below, status 3 on the enemy suppresses the special and leaves a
		// plain strike.
		case 3:
			// Kind 3 has a 10% chance to remove one of items 13 to 15, picked at random, if the
			// player holds any of that item.
			if (effectRoll < 10 && statusEffect != 3) {
				short rand1 = (short) (Math.abs(rng.nextInt() % 3) + 13);
				if (player.items[rand1] > 0) {
					player.items[rand1]--;
				}
				frame = 7;
				message = "Things were stolen";
			} else {
				frame = 5;
			}
			break;
		case 4:
			frame = 5;
			break;
		case 5:
			// Kind 5 has a 10% chance to take a twentieth of the player's money, so 3000 becomes
			// 2850; its plain strike leaves the frame as it was.
			if (effectRoll < 10 && statusEffect != 3) {
				player.money -= player.money / 20;
				frame = 7;
				message = "Robbing of the rich to help the poor, money was stolen";
			}
			break;
		case 6:
			frame = 5;
			break;
		case 7:
			// Kind 7 has a 50% chance to halve the player's defence for this hit only.
			if (effectRoll < 50 && statusEffect != 3) {
				frame = 7;
				defCalculation = (short) (defCalculation / 2);
				message = "Reduce equipment";
			} else {
				frame = 5;
			}
			break;
		case 8:
			// Kind 8 has a 15% chance to add half its power again, turning 80 into 120.
			if (effectRoll < 15 && statusEffect != 3) {
				frame = 7;
				power += power / 2;
				message = "poisonous dart of devitalizing";
			} else {
				frame = 5;
			}
			break;
		case 9:
			frame = 5;
			break;
		case 10:
			// Kinds 10 and 11 have a 15% chance to set player status 4 or 5 respectively.
			if (effectRoll < 15 && statusEffect != 3) {
				frame = 7;
				player.statusEffect = 4;
				message = "The force-out of equipment";
			} else {
				frame = 5;
			}
			break;
		case 11:
			if (effectRoll < 15 && statusEffect != 3) {
				frame = 7;
				player.statusEffect = 5;
				message = "The force-out of gest";
			} else {
				frame = 5;
			}
			break;
		case 12:
			// Kind 12 has a 15% chance, then a coin flip: a weapon in slots 1 to 8 drops to the
			// empty slot 0, or armour in slots 10 to 12 drops to the empty slot 9.
			if (effectRoll < 15 && statusEffect != 3) {
				short choice = (short) Math.abs(rng.nextInt() % 2);
				switch (choice) {
				case 0:
					if (player.weaponSlot >= 1 && player.weaponSlot <= 8) {
						player.weaponSlot = 0;
					}
					break;
				case 1:
					if (player.armorSlot >= 10 && player.armorSlot <= 12) {
						player.armorSlot = 9;
					}
					break;
				}
				frame = 7;
				message = "The dark force destroy all equipment";
			} else {
				frame = 5;
			}
			break;
		case 13:
			// Kind 13 has a 10% chance to cut the player to 5 health when at or above a third of
			// the maximum, otherwise to 0; the normal damage below is still applied after this.
			if (effectRoll < 10 && statusEffect != 3) {
				if (player.health >= player.maxHealth / 3) {
					player.health = 5;
				} else {
					player.health = 0;
				}
				frame = 7;
				message = "Fight to the death";
			} else {
				frame = 5;
			}
			break;
		}
		// Clearing here makes every status, 3 included, last a single enemy turn.
		statusEffect = 0;
		short randVariance = (short) (Math.abs(rng.nextInt() % 11) + 15);
		// Damage is power reduced by defence percent, scaled by a 15 to 25 percent roll and
		// doubled, with integer steps: power 30, defence 20 and roll 20 give 30 * 80 / 100 = 24,
		// then 24 * 20 / 100 = 4, then 8.
		short netDamage = (short) (((power) * (100 - defCalculation) / 100) * randVariance / 100 * 2);
		player.health = (short) (player.health - netDamage);
		// the shield may bounce part of the damage back to the attacker
		if (player.armorSlot == 12 && Math.abs(rng.nextInt() % 100) < 50) {
			// The reflected share is a fifth of the damage but never 0: 12 damage reflects 2,
			// while 4 damage gives 0 and so reflects 3.
			short reflected = (short) (netDamage / 5);
			if (reflected == 0) {
				reflected = 3;
			}
			health -= reflected;
		}
		// Both health values are clamped at 0 so the bars and the defeat checks see no negative
		// values.
		if (player.health < 0) {
			player.health = 0;
		}
		if (health < 0) {
			health = 0;
		}
	}
	
	/**
	 * Opens a store when the player is blocked by tile 10 (equipment, mode 1) or tile 7 (food,
	 * mode 2) in either checked layer while facing up; the list starts at its top and Back leads
	 * to the map screen 2.
	 */
	private static void handleTileEvent(short tileA, short tileB) {
		if ((tileA == 10 || tileB == 10) && player.facing == 1) {
			itemCursor = 0;
			itemScroll = 0;
			shopMode = 1;
			buildItemList();
			returnScreen = 2;
			screen = 6;
		} else if ((tileA == 7 || tileB == 7) && player.facing == 1) {
			itemCursor = 0;
			itemScroll = 0;
			shopMode = 2;
			buildItemList();
			returnScreen = 2;
			screen = 6;
		}
	}
	
	/**
	 * Reports whether the next step in a direction (0 down, 1 up, 2 right, 3 left) is blocked. Map
	 * edges always block; inside the map, tiles are tested only when the sprite sits on the
	 * 16-pixel grid along the movement axis, since its steps always land back on it before it
	 * enters a new cell. The sprite is 16 by 32, and only its lower half, row worldY / 16 + 1 when
	 * aligned, collides.
	 */
	private boolean isBlocked(int direction) {
		switch (direction) {
		case 0:
			// Down is blocked within 32 pixels of the bottom; otherwise the row just below the
			// feet, (worldY + 32) / 16, is tested under both columns the sprite spans, (worldX +
			// 15) / 16 and worldX / 16.
			if (worldY >= mapPixelHeight - 32) {
				return true;
			} else if (worldY % 16 == 0) {
				short gridX = (short) (byte) ((worldX + 15) / 16);
				short gridY = (short) (byte) ((worldY + 32) / 16);
				short tileA = (short) (tiles[gridY][gridX] & 255);
				short tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				// A cell blocks when either low layer holds an id from 1 to 129, 157, 158, 161,
				// 162, 165, 166 or 170 to 174; the same test is used for every direction, and for
				// the player a blocking cell may also open a store.
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
				gridX = (short) (byte) (worldX / 16);
				tileA = (short) (tiles[gridY][gridX] & 255);
				tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
			}
			return false;
		case 1:
			// Up tests row (worldY + 15) / 16, which on the grid equals worldY / 16, the row just
			// above the feet.
			if (worldY <= 0) {
				return true;
			} else if (worldY % 16 == 0) {
				short gridX = (short) (byte) ((worldX + 15) / 16);
				short gridY = (short) (byte) (((worldY - 1) + 16) / 16);
				short tileA = (short) (tiles[gridY][gridX] & 255);
				short tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
				gridX = (short) (byte) (worldX / 16);
				tileA = (short) (tiles[gridY][gridX] & 255);
				tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
			}
			return false;
		case 2:
			if (worldX >= mapPixelWidth - 16) {
				return true;
			} else if (worldX % 16 == 0) {
				// Right tests the next column, (worldX + 16 + stepX) / 16, so worldX 32 with step
				// 4 gives 52 / 16 = 3; rows (worldY + 31) / 16 and (worldY + 16) / 16 cover the
				// one or two rows the feet overlap, e.g. rows 3 and 2 at worldY 20.
				short gridX = (short) (byte) ((worldX + 16 + stepX) / 16);
				short gridY = (short) ((worldY + 31) / 16);
				short tileA = (short) (tiles[gridY][gridX] & 255);
				short tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
				gridY = (short) ((worldY + 16) / 16);
				tileA = (short) (tiles[gridY][gridX] & 255);
				tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
			}
			return false;
		case 3:
			if (worldX <= 0) {
				return true;
			} else if (worldX % 16 == 0) {
				// Left tests the previous column, (worldX - stepX) / 16, so worldX 32 with step 4
				// gives column 1, over the same two foot rows.
				short gridX = (short) ((worldX - stepX) / 16);
				short gridY = (short) ((worldY + 31) / 16);
				short tileA = (short) (tiles[gridY][gridX] & 255);
				short tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
				gridY = (short) ((worldY + 16) / 16);
				tileA = (short) (tiles[gridY][gridX] & 255);
				tileB = (short) ((tiles[gridY][gridX] & 65280) >> 8);
				if ((tileA >= 1 && tileA <= 129) || (tileB >= 1 && tileB <= 129) || tileA == 157 || tileA == 158 || tileA == 161 || tileA == 162 || tileA == 165 || tileA == 166 || (tileA >= 170 && tileA <= 174) || tileB == 157 || tileB == 158 || tileB == 161 || tileB == 162 || tileB == 165 || tileB == 166 || (tileB >= 170 && tileB <= 174)) {
					if (kind == 1) {
						handleTileEvent(tileA, tileB);
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Combat menu input, ignored unless it is the player's turn (combatPhase 0). Keys 1 and 2 move
	 * the cursor within 1 to 3; key 3 runs the selected entry: 1 starts the attack, 2 opens the
	 * held items with combat as the return screen, 3 tries to flee.
	 */
	public static void handleMenuKey(byte key) {
		if (combatPhase == 0) {
			switch (key) {
			case 1:
				Game.menuCursor = (byte) (Game.menuCursor == 1 ? 1 : (Game.menuCursor - 1));
				break;
			case 2:
				Game.menuCursor = (byte) (Game.menuCursor == 3 ? 3 : (Game.menuCursor + 1));
				break;
			case 3:
				switch (Game.menuCursor) {
				case 1:
					Game.beginFight();
					break;
				case 2:
					Game.itemCursor = 0;
					Game.itemScroll = 0;
					Game.shopMode = 3;
					Game.buildItemList();
					Game.returnScreen = 3;
					Game.screen = 6;
					break;
				case 3:
					// Fleeing succeeds on a roll below 30: a boss in its own chapter, or kind 13
					// in any chapter, is restored to full health and the map images are reloaded,
					// which also switches to screen 2; a failed attempt hands the turn to the
					// enemy.
					int randVal = Math.abs(random.nextInt() % 100);
					if (randVal < 30) {
						switch (fighters[1].kind) {
						case 8:
							if (Game.chapter == 2) {
								fighters[1].health = fighters[1].maxHealth;
							}
							break;
						case 9:
							if (Game.chapter == 5) {
								fighters[1].health = fighters[1].maxHealth;
							}
							break;
						case 10:
							if (Game.chapter == 3) {
								fighters[1].health = fighters[1].maxHealth;
							}
							break;
						case 11:
							if (Game.chapter == 4) {
								fighters[1].health = fighters[1].maxHealth;
							}
							break;
						case 12:
							if (Game.chapter == 6) {
								fighters[1].health = fighters[1].maxHealth;
							}
							break;
						case 13:
							fighters[1].health = fighters[1].maxHealth;
							break;
						default:
							break;
						}
						Game.loadImages((byte) 2, 0);
					} else {
						Game.combatPhase = 1;
					}
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Places the dialog box at 16,252, 208 by 50 pixels, restarts at the first page of pageText
	 * and wraps it, so pageText must be set first.
	 */
	private static void setDialogBox(short x, short y, short width, short height) {
		boxX = 16;
		boxY = 252;
		boxWidth = 208;
		boxHeight = 50;
		pageIndex = 0;
		wrapPageText();
	}
	
	/**
	 * Runs once per map load: loadMap sets loadPending, and this picks the chapter's opening text,
	 * shows it in the dialog on screen 4 and sets loadDone so nextPage follows the opening with
	 * the chapter's task text.
	 */
	public static void loadStoryPage() throws Exception {
		if (loadPending) {
			pageText = null;
			switch (chapter) {
			case 1:
				pageText = Hero.graduationLines();
				break;
			case 2:
				pageText = Hero.sergeantInformerLines();
				break;
			case 3:
				pageText = Hero.sergeantLastTimeLines();
				break;
			case 4:
				pageText = Hero.blockLines();
				break;
			case 5:
				pageText = Hero.rangAreaLines();
				break;
			case 6:
				pageText = Hero.arrestBullLines();
				break;
			}
			setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
			loadPending = false;
			loadDone = true;
			GameCanvas.dirty = true;
			Game.screen = 4;
		}
	}
	
	/**
	 * Draws the about text on black, loading it and starting at the top the first time; each line
	 * sits 16 pixels below the last, offset by textY.
	 */
	public static void paintTextPage(Graphics g) {
		if (pageLines == null) {
			pageLines = Hero.aboutLines();
			textY = 0;
		}
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.setColor(255, 255, 255);
		for (int i = 0; i < pageLines.length; i++) {
			g.drawString(pageLines[i], 4, textY + (i * 16), Graphics.LEFT | Graphics.TOP);
		}
		g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Draws the duel: background, menu highlight, both health bars, the message, a turn marker,
	 * both fighters, portraits, equipment icons and stats. barWidth is a vertical base of 45
	 * pixels added to most y coordinates.
	 */
	public static void paintCombat(Graphics g) {
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		switch (Game.combatScene) {
		case 1:
			g.drawImage(images[0], 0, 45, Graphics.LEFT | Graphics.TOP);
			break;
		case 2:
			g.drawImage(images[0], 0, 45, Graphics.LEFT | Graphics.TOP);
			break;
		}
		int barWidth = 45;
		g.setColor(0, 0, 255);
		// The highlight square sits over one of three menu icons 22 pixels apart, at x 90, 112 or
		// 134 for cursor 1 to 3.
		switch (Game.menuCursor) {
		case 1:
			g.drawRect(90, barWidth + 17, 17, 17);
			g.drawRect(91, barWidth + 18, 15, 15);
			break;
		case 2:
			g.drawRect(112, barWidth + 17, 17, 17);
			g.drawRect(113, barWidth + 18, 15, 15);
			break;
		case 3:
			g.drawRect(134, barWidth + 17, 17, 17);
			g.drawRect(135, barWidth + 18, 15, 15);
			break;
		}
		g.setClip(0, 0, 240, 306);
		// Bars are 71 pixels at full health and the percentage is taken first, so 50 of 100 health
		// gives 50 * 71 / 100 = 35 pixels. The player bar grows right from x 40 and is capped at
		// 71; the enemy bar grows left from x 199 and is kept at 0 or more.
		short healthBarWidth = (short) (player.health * 100 / player.maxHealth * 71 / 100);
		if (healthBarWidth > 71) {
			healthBarWidth = 71;
		}
		g.setColor(255, 0, 0);
		g.drawLine(40, barWidth + 214, (40 + healthBarWidth), barWidth + 214);
		g.drawLine(40, barWidth + 215, (40 + healthBarWidth), barWidth + 215);
		short enemyBarWidth = (short) (fighters[1].health * 100 / fighters[1].maxHealth * 71 / 100);
		if (enemyBarWidth < 0) {
			enemyBarWidth = 0;
		}
		g.drawLine(199 - enemyBarWidth, barWidth + 214, 199, barWidth + 214);
		g.drawLine(199 - enemyBarWidth, barWidth + 215, 199, barWidth + 215);
		g.setColor(255, 0, 0);
		// The message is drawn twice, one pixel apart, to thicken the text.
		g.drawString(message, 120, barWidth + 65, Graphics.HCENTER | Graphics.TOP);
		g.drawString(message, 120, barWidth + 66, Graphics.HCENTER | Graphics.TOP);
		// An icon from images[17] marks whose turn it is, above the player in phase 0 and above
		// the enemy in phase 1; the enemy's -256 source shift selects a different icon from the
		// same strip.
		if (combatPhase == 0) {
			g.setClip(player.spriteX + 16, player.spriteY - 30, 16, 16);
			g.drawImage(images[17], player.spriteX + 16, player.spriteY - 30, Graphics.LEFT | Graphics.TOP);
		} else if (combatPhase == 1) {
			g.setClip(fighters[1].spriteX + 16, fighters[1].spriteY - 30, 16, 16);
			g.drawImage(images[17], fighters[1].spriteX + 16 - 256, fighters[1].spriteY - 30, Graphics.LEFT | Graphics.TOP);
		}
		// Combat sheets are rows of 48 by 32 frames, and the weapon slot chooses the player's
		// sheet: 1 to 4 images[14], 5 to 8 images[15], any other slot images[1].
		g.setClip(player.spriteX, player.spriteY, 48, 32);
		if (player.weaponSlot >= 1 && player.weaponSlot <= 4) {
			g.drawImage(images[14], player.spriteX - (player.frame) * 48, player.spriteY, Graphics.LEFT | Graphics.TOP);
		} else if (player.weaponSlot >= 5 && player.weaponSlot <= 8) {
			g.drawImage(images[15], player.spriteX - (player.frame) * 48, player.spriteY, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(images[1], player.spriteX - (player.frame) * 48, player.spriteY, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(fighters[1].spriteX, fighters[1].spriteY, 48, 32);
		// The enemy's sheet is images[kind], which loadImages(3) fills with the combat sheets.
		g.drawImage(images[fighters[1].kind], fighters[1].spriteX - (fighters[1].frame) * 48, fighters[1].spriteY, Graphics.LEFT | Graphics.TOP);
		g.setClip(41, barWidth + 179, 24, 24);
		// Portraits are 24-pixel cells in images[16], one per kind starting at kind 1.
		g.drawImage(images[16], 41 - ((player.kind) - 1) * 24, barWidth + 179, Graphics.LEFT | Graphics.TOP);
		g.setClip(177, barWidth + 179, 24, 24);
		g.drawImage(images[16], 177 - ((fighters[1].kind) - 1) * 24, barWidth + 179, Graphics.LEFT | Graphics.TOP);
		g.setClip(66, barWidth + 179, 16, 16);
		// Equipment icons are 16-pixel cells in images[17] indexed by slot, the same strip that
		// holds item icons.
		g.drawImage(images[17], (66 - (player.weaponSlot) * 16), barWidth + 179, Graphics.LEFT | Graphics.TOP);
		g.setClip(66, barWidth + 195, 16, 16);
		g.drawImage(images[17], (66 - (player.armorSlot) * 16), barWidth + 195, Graphics.LEFT | Graphics.TOP);
		// Shown attack and defence include a bonus looked up by slot: this table holds weapon
		// values for slots 1 to 8 and armour values for slots 10 to 12.
		short[] equipmentBonus = { 0, 15, 20, 25, 30, 15, 15, 25, 35, 0, 10, 15, 20 };
		paintNumber(g, player.attack + equipmentBonus[player.weaponSlot], 85, barWidth + 185);
		paintNumber(g, player.defence + equipmentBonus[player.armorSlot], 85, barWidth + 202);
		paintNumber(g, fighters[1].attack, 158, barWidth + 185);
		paintNumber(g, fighters[1].defence, 158, barWidth + 202);
	}
	
	/**
	 * Chapter-change wipe, one step per call. In stage 1 two curtains grow 4 pixels per call, the
	 * left half from the top and the right half from the bottom, until both pass 306 (77 calls
	 * from 0); that call draws the chapter title and runs loadMap, which repaints mapBuffer. In
	 * stage 2 the curtains retract, each half showing mapBuffer through a growing clip, and once
	 * both are below 0 the map images are loaded, switching to screen 2.
	 */
	public static void paintTransition(Graphics g) {
		if (transitionStage == 1) {
			if (wipeLeft > 306 && wipeRight > 306) {
				transitionStage = 2;
				paintChapterTitle(g);
				Game.loadMap();
			} else {
				wipeLeft += 4;
				wipeRight += 4;
				g.setClip(0, 0, 240, 306);
				g.setColor(87, 0, 174);
				g.fillRect(0, 0, 120, wipeLeft);
				g.fillRect(120, 306 - wipeRight, 120, wipeRight);
			}
		} else if (transitionStage == 2) {
			if (wipeLeft < 0 && wipeRight < 0) {
				transitionStage = 1;
				loadImages((byte) 2, 0);
			} else {
				wipeLeft -= 4;
				wipeRight -= 4;
				g.setClip(0, 0, 120, 306 - wipeLeft);
				g.drawImage(mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.setClip(120, wipeRight, 120, 306 - wipeRight);
				g.drawImage(mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public static void paintHitEffect(Graphics g) {
		// The player alternates frames 9 and 10, and the canvas stays dirty so the next call draws
		// the next frame; the current dialog is drawn over the scene.
		player.frame = (byte) (player.frame == 9 ? 10 : 9);
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.drawImage(images[0], 0, 45, Graphics.LEFT | Graphics.TOP);
		g.setClip(player.spriteX, player.spriteY, 48, 32);
		g.drawImage(images[1], player.spriteX - (player.frame) * 48, player.spriteY, Graphics.LEFT | Graphics.TOP);
		GameCanvas.dirty = true;
		paintDialog(g);
		GameCanvas.frameDelay = 100;
	}
	
	public static void paintSaved(Graphics g) {
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.setColor(255, 255, 255);
		g.drawString("Save successfully", 120, 50, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Press the key 5 to return", 120, 71, Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * Draws pageLines wrapped by pixel width in a 240 by 286 view, keeping the bottom 20 pixels
	 * for the Skip or Back label. lineCount counts output rows during the call and is reset at the
	 * end, while atTop and textIndent are updated from where the text block lies.
	 */
	public static void paintWrappedText(Graphics g) {
		if (pageLines != null) {
			int viewportX = 0;
			int viewportY = 0;
			int viewWidth = 240;
			int viewHeight = 286;
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 306);
			g.setClip(viewportX, viewportY, viewWidth, viewHeight);
			g.setColor(255, 255, 255);
			// lineCount is 0 at this point, so this fires when the text starts more than 16 pixels
			// below the view's top.
			if ((textY + ((lineCount) * (16)) - 16) > viewportY) {
				atTop = true;
				textIndent = 8;
			}
			for (int i = 0; i < pageLines.length; i++) {
				int startIdx = 0;
				// Each line grows a candidate from startIdx to j and measures all but its last
				// character; once that is wider than 225 pixels, the part before j is drawn as a
				// row and j starts the next one. The last character draws whatever remains, and an
				// empty line draws nothing but still takes a row.
				for (int j = 0; j < pageLines[i].length(); j++) {
					String substr1 = pageLines[i].substring(startIdx, j + 1);
					if (j + 1 >= pageLines[i].length()) {
						g.drawString(substr1, (viewportX + textIndent), (textY + viewportY + lineCount * g.getFont().getHeight()), Graphics.LEFT | Graphics.TOP);
						break;
					}
					// break the line once it no longer fits the view
					if (g.getFont().charsWidth(substr1.toCharArray(), 0, substr1.toCharArray().length - 1) > (viewWidth - 15)) {
						g.drawString(pageLines[i].substring(startIdx, j), (viewportX + textIndent), (textY + viewportY + lineCount * g.getFont().getHeight()), Graphics.LEFT | Graphics.TOP);
						startIdx = j;
						if (j + 1 < pageLines[i].length()) {
							lineCount++;
						}
					}
				}
				lineCount++;
			}
			// When the block ends more than 16 pixels above the view's bottom, atTop is cleared:
			// with 10 rows this happens once textY + 176 < 286, that is textY below 110.
			if ((textY + (lineCount * 16) + 16) < (viewportY + viewHeight)) {
				atTop = false;
				textIndent = 8;
			}
			lineCount = 0;
			scrollOffset = 0;
			g.setClip(0, 0, 240, 306);
			if (Game.screen == 11) {
				g.drawString("Skip", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
	
	/**
	 * Draws the loading bar, a 100-pixel white track filled with loadProgress pixels of blue;
	 * loadImages(3) adds 5 for each of its 20 images, and a value of 100 or more is reset to 0
	 * after it is drawn.
	 */
	public static void paintLoading(Graphics g) {
		int barX = 120;
		int barY = 153;
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.setColor(255, 255, 255);
		g.fillRect(70, barY, 100, 10);
		g.setColor(0, 0, 255);
		g.fillRect(70, barY, loadProgress, 10);
		g.setColor(255, 255, 0);
		g.drawString("Loading...", barX, barY - 1, Graphics.BOTTOM | Graphics.HCENTER);
		if (loadProgress >= 100) {
			loadProgress = 0;
		}
	}
	
	/**
	 * Shows one centred splash image for screen 20 or 21, both loaded by loadImages for either
	 * type.
	 */
	public static void paintFlash(Graphics g) {
		int centerX = 120;
		int centerY = 153;
		g.setClip(0, 0, 240, 306);
		if (Game.screen == 20) {
			g.setColor(0x222222);
			g.fillRect(0, 0, 240, 306);
			g.drawImage(movingImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		} else if (Game.screen == 21) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 240, 306);
			g.drawImage(birdImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	/**
	 * Redraws the menu background and a pointer triangle beside the selected entry, only while the
	 * canvas is dirty; the triangle spans x 7 to 15 and y = menuCursor * 22 + 187 to + 195, so
	 * cursor 2 covers 231 to 239.
	 */
	public static void paintCursor(Graphics g) {
		if (GameCanvas.dirty) {
			g.setClip(0, 0, 240, 306);
			g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			int leftX = 7;
			short vertexAX = (short) (Game.menuCursor * 22 + 187);
			int middleX = 15;
			short vertexBX = (short) (Game.menuCursor * 22 + 191);
			int rightX = 7;
			short vertexCX = (short) (Game.menuCursor * 22 + 195);
			g.setColor(255, 64, 128);
			g.fillTriangle(leftX, vertexAX, middleX, vertexBX, rightX, vertexCX);
			GameCanvas.dirty = false;
		}
	}
	
	/**
	 * Draws one layer of the visible tile window: maskBits and shiftAmount pick the layer's byte
	 * in each cell, id 0 is empty, and other ids index a sheet 20 tiles wide, so id 45 is column
	 * 5, row 2. Each tile is drawn by clipping to its 16-pixel destination and shifting the whole
	 * sheet so that tile lands there, and a failing cell is printed and skipped without stopping
	 * the rest.
	 */
	public static void paintTileLayer(Graphics g, int maskBits, int shiftAmount, Image sourceImage) {
		for (short col = viewLeftCol; col <= viewRightCol; col++) {
			for (short row = viewTopRow; row <= viewBottomRow; row++) {
				try {
					short tileId = (short) ((tiles[row][col] & maskBits) >> shiftAmount);
					if (tileId != 0) {
						short tileCol = (short) (tileId % 20);
						short tileRow = (short) (tileId / 20);
						short destX = (short) (((col - viewLeftCol) * 16) + viewOffsetX);
						short destY = (short) (((row - viewTopRow) * 16) + viewOffsetY);
						short srcX = (short) (destX - tileCol * 16);
						short srcY = (short) (destY - tileRow * 16);
						g.setClip(destX, destY, 16, 16);
						if (sourceImage != null) {
							g.drawImage(sourceImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (sourceImage == null) {
			g.setClip(0, 306, 240, 0);
			g.setColor(0, 0, 0);
			g.fillRect(0, 306, 240, 0);
		}
	}
	
	public static void paintMapWrapped(Graphics g) {
		// the map buffer wraps around, so it is drawn in four pieces
		int topSegWidth = (16 - Game.scrollTileX) * 16 - Game.subOffsetX;
		int leftSegHeight = (20 - Game.scrollTileY) * 16 - Game.subOffsetY;
		int srcXTopLeft = 0 - (Game.scrollTileX * 16 + Game.subOffsetX);
		int srcYTopLeft = 0 - (Game.scrollTileY * 16 + Game.subOffsetY);
		int destXTopRight = topSegWidth;
		int destYTopLeft = 0;
		g.setClip(destXTopRight, destYTopLeft, 240 - destXTopRight, leftSegHeight);
		g.drawImage(mapBuffer, topSegWidth, srcYTopLeft, Graphics.LEFT | Graphics.TOP);
		int destXLeft = 0;
		int destYLeft = 0;
		g.setClip(destXLeft, destYLeft, topSegWidth, leftSegHeight);
		g.drawImage(mapBuffer, srcXTopLeft, srcYTopLeft, Graphics.LEFT | Graphics.TOP);
		int destXBottomLeft = 0;
		int destYBottomLeft = leftSegHeight;
		g.setClip(destXBottomLeft, destYBottomLeft, topSegWidth, 306 - destYBottomLeft);
		g.drawImage(mapBuffer, srcXTopLeft, leftSegHeight, Graphics.LEFT | Graphics.TOP);
		int destXBottomRight = topSegWidth;
		int destYBottomRight = leftSegHeight;
		int srcXBottomRight = topSegWidth;
		int srcYBottomRight = leftSegHeight;
		g.setClip(destXBottomRight, destYBottomRight, 240 - destXBottomRight, 306 - destYBottomRight);
		g.drawImage(mapBuffer, srcXBottomRight, srcYBottomRight, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Three entries 26 pixels apart; the one at menuCursor, kept within 0 to 2 by moveSelection,
	 * gets the highlight colour.
	 */
	public static void paintMainMenu(Graphics g) {
		if (GameCanvas.dirty) {
			g.setClip(0, 0, 240, 306);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 306);
			if (Game.menuCursor == 0) {
				g.setColor(255, 0, 128);
			} else {
				g.setColor(128, 64, 0);
			}
			int textCenterX = 120;
			int startY = 70;
			int yIncrement = 26;
			g.drawString("Continue", textCenterX, startY, Graphics.HCENTER | Graphics.TOP);
			if (Game.menuCursor == 1) {
				g.setColor(255, 0, 128);
			} else {
				g.setColor(128, 64, 0);
			}
			startY += yIncrement;
			g.drawString("Save", textCenterX, startY, Graphics.HCENTER | Graphics.TOP);
			if (Game.menuCursor == 2) {
				g.setColor(255, 0, 128);
			} else {
				g.setColor(128, 64, 0);
			}
			startY += yIncrement;
			g.drawString("Exit", textCenterX, startY, Graphics.HCENTER | Graphics.TOP);
			GameCanvas.dirty = false;
		}
	}
	
	/**
	 * Status page: weapon and armour icons and names indexed by slot, where 0 and 9 name the empty
	 * weapon and armour slots, then level, experience toward the next 100, health, attack and
	 * defence with their equipment bonus, and money.
	 */
	public static void paintStatus(Graphics g) {
		if (GameCanvas.dirty) {
			short[] weaponBonus = { 0, 5, 6, 8, 10, 5, 10, 15, 20 };
			short[] armorBonus = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 15, 20 };
			String[] equipmentNames = { "Null", "Rubber baton", "Metal baton", "Electricity baton", "ASP Police baton", "Tear gas guns", "Netting guns", "Gum iterative guns", "squirt gun", "Null", "Stab-proof vests", "Bulletproof vest", "Bulletproof shield" };
			int titleCenterX = 120;
			int titleY = 2;
			int equipIconX = 16;
			int equipIconY = 30;
			int equipNameX = 100;
			int equipNameY = 30;
			int armorIconX = 53;
			int armorIconY = 50;
			int armorNameX = 100;
			int armorNameY = 50;
			int infoStartX = 5;
			int infoStartY = 65;
			int infoIncrement = 16;
			g.setClip(0, 0, 240, 306);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 306);
			g.setColor(255, 0, 0);
			g.drawString("State", titleCenterX, titleY, Graphics.HCENTER | Graphics.TOP);
			g.setClip(equipIconX, equipIconY, 24, 24);
			g.drawImage(images[16], equipIconX, equipIconY, Graphics.LEFT | Graphics.TOP);
			g.setClip(53, equipIconY, 16, 16);
			g.drawImage(images[17], 53 - (player.weaponSlot) * 16, equipIconY, Graphics.LEFT | Graphics.TOP);
			g.setColor(255, 255, 255);
			g.setClip(0, 0, 240, 306);
			g.drawString(equipmentNames[player.weaponSlot], equipNameX, equipNameY, Graphics.LEFT | Graphics.TOP);
			g.setClip(armorIconX, armorIconY, 16, 16);
			g.drawImage(images[17], armorIconX - (player.armorSlot) * 16, armorIconY, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 240, 306);
			g.drawString(equipmentNames[player.armorSlot], armorNameX, armorNameY, Graphics.LEFT | Graphics.TOP);
			infoStartY = 65;
			g.setColor(255, 255, 255);
			g.setClip(0, 0, 240, 306);
			g.drawString("Grade:  " + player.level, infoStartX, infoStartY, Graphics.LEFT | Graphics.TOP);
			g.drawString("Experience:  " + player.levelExperience + "/" + 100, infoStartX, infoStartY += infoIncrement, Graphics.LEFT | Graphics.TOP);
			g.drawString("Life:  " + player.health + "/" + player.maxHealth, infoStartX, infoStartY += infoIncrement, Graphics.LEFT | Graphics.TOP);
			g.drawString("Attack:  " + player.attack + " + " + weaponBonus[player.weaponSlot], infoStartX, infoStartY += infoIncrement, Graphics.LEFT | Graphics.TOP);
			g.drawString("Defence:   " + player.defence + " + " + armorBonus[player.armorSlot], infoStartX, infoStartY += infoIncrement, Graphics.LEFT | Graphics.TOP);
			g.drawString("Money:  " + player.money, infoStartX, infoStartY += infoIncrement, Graphics.LEFT | Graphics.TOP);
			g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.dirty = false;
		}
	}
	
	/**
	 * Result 1 shows the failure line and 2 the success line; any other value shows only Back.
	 */
	public static void paintGameOver(Graphics g, byte result) {
		if (GameCanvas.dirty) {
			int midX = 120;
			int midY = 153;
			g.setClip(0, 0, 240, 306);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 306);
			g.setColor(255, 255, 255);
			if (result == 1) {
				g.drawString("Fail\u2014-game over", midX, midY, Graphics.HCENTER | Graphics.TOP);
			} else if (result == 2) {
				g.drawString("Pass-- game over", midX, midY, Graphics.HCENTER | Graphics.TOP);
			}
			g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.dirty = false;
		}
	}
	
	/**
	 * Draws the frame and as many rows from lineScroll as fit: a row at y needs y + 18 within boxY
	 * + boxHeight, 302, so rows at 254 and 270 fit and a third at 286 does not. Showing two rows
	 * is why scrollDialog moves by 2.
	 */
	public static void paintDialog(Graphics g) {
		g.setClip(0, 0, 240, 306);
		g.drawImage(images[19], boxX - 16, boxY - 6, Graphics.LEFT | Graphics.TOP);
		g.setColor(255, 255, 255);
		for (byte i = Game.lineScroll; i < dialogLines.length; i++) {
			short textX = (short) (boxX + 10);
			short textY = (short) ((i - Game.lineScroll) * 16 + boxY + 2);
			if (textY + 16 + 2 > boxY + boxHeight) {
				break;
			}
			g.drawString(dialogLines[i], textX, textY, Graphics.LEFT | Graphics.TOP);
		}
		GameCanvas.dirty = false;
	}
	
	public static void paintWin(Graphics g) {
		// Victory pose: frames 9 and 10 alternate over the combat background with a Pass label,
		// with no dialog drawn.
		player.frame = (byte) (player.frame == 9 ? 10 : 9);
		int drawMode = Graphics.LEFT | Graphics.TOP;
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.drawImage(images[0], 0, 45, drawMode);
		g.setClip(player.spriteX, player.spriteY, 48, 32);
		g.drawImage(images[1], player.spriteX - (player.frame) * 48, player.spriteY, drawMode);
		g.setClip(0, 0, 240, 306);
		g.setColor(255, 0, 0);
		g.drawString("Pass", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
		GameCanvas.frameDelay = 100;
	}
	
	public static void paintPause(Graphics g) {
		int centerX = 120;
		int centerY = 153;
		g.setClip(0, 0, 240, 306);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, 240, 306);
		g.setColor(255, 0, 0);
		g.drawString("Pause", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
		GameCanvas.dirty = false;
	}
	
	/**
	 * On the first call after the canvas is marked dirty it lists the defeated opponent's money
	 * and experience and, if levelExperience has reached 100, takes 100 off it and shows +1 level,
	 * attack and defence and +2 life. The next call, with the canvas clean, reloads the map images
	 * and returns to screen 2.
	 */
	public static void paintLevelUp(Graphics g) throws Exception {
		if (GameCanvas.dirty) {
			int startX = 50;
			int lineHeight = 21;
			g.setClip(0, 0, 240, 306);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 306);
			g.setColor(255, 0, 0);
			g.drawString("Goods", startX, 5, Graphics.LEFT | Graphics.TOP);
			g.setColor(255, 255, 255);
			g.drawString("Money:" + fighters[1].money, startX, 5 + lineHeight, Graphics.LEFT | Graphics.TOP);
			g.drawString("Experience:" + fighters[1].experience, startX, 5 + lineHeight * 2, Graphics.LEFT | Graphics.TOP);
			int increaseLevel = 0;
			int increaseAttack = 0;
			int increaseDefence = 0;
			int increaseLife = 0;
			if (player.levelExperience >= 100) {
				increaseLevel = 1;
				increaseAttack = 1;
				increaseDefence = 1;
				increaseLife = 2;
				player.levelExperience -= 100;
			}
			g.setColor(255, 0, 0);
			g.drawString("Attribute", startX, (5 + lineHeight * 3) + 5, Graphics.LEFT | Graphics.TOP);
			g.setColor(255, 255, 255);
			g.drawString("Level: +" + increaseLevel, startX, (5 + lineHeight * 4) + 5, Graphics.LEFT | Graphics.TOP);
			g.drawString("Force: +" + increaseAttack, startX, (5 + lineHeight * 5) + 5, Graphics.LEFT | Graphics.TOP);
			g.drawString("Defence: +" + increaseDefence, startX, (5 + lineHeight * 6) + 5, Graphics.LEFT | Graphics.TOP);
			g.drawString("Life: +" + increaseLife, startX, (5 + lineHeight * 7) + 5, Graphics.LEFT | Graphics.TOP);
			GameCanvas.dirty = false;
		} else {
			loadImages((byte) 2, 0);
		}
	}
	
	/**
	 * Draws each living on-screen sprite from the last index to the first, so after sortSpritesByY
	 * (largest drawY first) sprites lower on screen cover higher ones. Map sheets use 16 by 32
	 * cells, frame choosing the column and facing the row, and kinds 9 and 15 are left out while
	 * hidden is set.
	 */
	public static void paintSprites(Graphics g) {
		int clipWidth = 16;
		int clipHeight = 32;
		for (byte idx = (byte) (sprites.length - 1); idx >= 0; idx--) {
			if (sprites[idx].drawX + clipWidth > 0 && sprites[idx].drawX < 240 && sprites[idx].drawY + clipHeight > 0 && sprites[idx].drawY < 306) {
				if (sprites[idx].health > 0) {
					if ((sprites[idx].kind != 15 || !hidden) && (sprites[idx].kind != 9 || !hidden)) {
						g.setClip(sprites[idx].drawX, sprites[idx].drawY, clipWidth, clipHeight);
						g.drawImage(images[sprites[idx].kind], sprites[idx].drawX - (sprites[idx].frame) * clipWidth, sprites[idx].drawY - (sprites[idx].facing) * clipHeight, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
	}
	
	public static void paintSoundOption(Graphics g) {
		g.setClip(0, 0, 240, 306);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 306);
		g.setColor(0x878d38);
		g.setColor(255, 255, 255);
		if (Hero.musicMuted) {
			g.drawString("Sound: On", 0, 306, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			g.drawString("Sound: Off", 0, 306, Graphics.LEFT | Graphics.BOTTOM);
		}
		g.drawString("Back", 240, 306, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Lists up to ten entries from itemScroll, 24 pixels apart from y 33, each with its icon, name
	 * and either the held count (mode 3) or the price, where names, prices and descriptions are
	 * indexed by item id. shopMessage chooses the footer: 1 sets up the scrolling description of
	 * the item under the cursor, and 2 to 5 show a one-line result. Everything but the description
	 * runs only while the canvas is dirty.
	 */
	public static void paintShop(Graphics g) {
		if (GameCanvas.dirty) {
			short[] weaponPrices = { 0, 100, 300, 500, 700, 150, 300, 500, 700, 0, 500, 700, 1000, 60, 150, 300 };
			String[] weaponNames = { "", "Gum baton", "Metal baton", "Tip-and-run baton", "ASP baton", "Tear gas guns", "Netting guns", "Gum iterative guns", "squirt gun", "", "Stab-proof vests", "Bulletproof vest", "Bulletproof shield", "Williams Fast-food", "Effective meals", "Cop elixir" };
			String[] equipmentDescriptions = { "", "+5 attack. The possibility to be armed with 120% of potential attacking power is 10%.", "Equipment level is 5. +6 attack. The possibility to be armed with 150% attacking power is 10%.", "Equipment level is 10. +8 attack. The possibility of reducing the 50% of the enemies\u2019 attacking power in the next round is 15%.", "Equipment level is 20. +10 attack. The possibility of defeating the enemy directly is 10%. Reduce 50% of the boss\u2019 defense.", "+5 attack . The possibility of reducing 20% of the enemies\u2019 defense in the next round is 50%. ", "Equipment level is 5. +10 attack. The possibility of making enemy not to act in the next round is 10%.", "Equipment level is 10. +15 attack. The possibility of the 120% of the equipment\u2019s attack is 30%.", "Equipment level is 20. +20 attack. The possibility of making the enemy not to use any stunts in the next round is 20%.", "", "+10 defense", "Equipment level is 10. +15 defense", "Equipment level is 20. +20 defend. The possibility of hurt rebound function is 20%.", "Increase the blood 50", "Increase the blood 100", "Increase the all blood" };
			int minDimension = 0;
			int maxWidth = 240;
			int maxHeight = 306;
			g.setClip(0, 0, 240, 306);
			g.fillRect(0, 0, 240, 306);
			g.setColor(255, 0, 0);
			int titleCenterX = 120;
			int titleY = 2;
			switch (Game.shopMode) {
			case 1:
				g.drawString("Weapon equipment storeroom", titleCenterX, titleY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 2:
				g.drawString("Williams FAST FOOD", titleCenterX, titleY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 3:
				g.drawString("Items", titleCenterX, titleY, Graphics.HCENTER | Graphics.TOP);
				break;
			}
			g.setColor(0, 0, 0);
			for (byte i = Game.itemScroll; i < Game.itemScroll + 10 && i < itemIds.length; i++) {
				int iconX = 10;
				short iconY = (short) (((i - Game.itemScroll) * 24) + 33);
				g.setClip(iconX, iconY, 16, 16);
				g.drawImage(images[17], iconX - (itemIds[i]) * 16, iconY, Graphics.LEFT | Graphics.TOP);
				g.setClip(minDimension, minDimension, maxWidth, maxHeight);
				g.setColor(255, 255, 255);
				g.drawString(weaponNames[itemIds[i]], 50, iconY, Graphics.LEFT | Graphics.TOP);
				if (Game.shopMode == 3) {
					g.drawString("x ", 190, iconY, Graphics.LEFT | Graphics.TOP);
					paintNumber(g, player.items[itemIds[i]], 200, iconY + 5);
				} else {
					g.drawString("$ ", 190, iconY, Graphics.LEFT | Graphics.TOP);
					paintNumber(g, weaponPrices[itemIds[i]], 200, iconY + 5);
				}
			}
			g.setClip(minDimension, minDimension, maxWidth, maxHeight);
			g.setColor(255, 255, 255);
			if (itemIds.length > 0) {
				switch (shopMessage) {
				case 1:
					hint = equipmentDescriptions[itemIds[itemCursor]];
					hintX = 50;
					break;
				case 2:
					g.drawString("Lack of Money", minDimension, 286, Graphics.LEFT | Graphics.BOTTOM);
					break;
				case 3:
					g.drawString("Buy successfully", minDimension, 286, Graphics.LEFT | Graphics.BOTTOM);
					break;
				case 4:
					g.drawString("Equipped successfully", minDimension, 286, Graphics.LEFT | Graphics.BOTTOM);
					// Equipping from within combat (returnScreen 3) goes straight back to the
					// fight with the menu on its first entry.
					if (Game.returnScreen == 3) {
						Game.menuCursor = 1;
						Game.loadImages(Game.returnScreen, 0);
					}
					break;
				case 5:
					g.drawString("Level is inadequate", minDimension, 286, Graphics.LEFT | Graphics.BOTTOM);
					break;
				}
			}
			if (itemIds.length <= 0) {
				g.setClip(minDimension, minDimension, maxWidth, maxHeight);
				g.setColor(255, 255, 255);
				g.drawString("No goods", 120, 153, Graphics.HCENTER | Graphics.TOP);
			}
			if (itemIds.length > 0) {
				g.setColor(255, 255, 0);
				// The cursor frame sits 3 pixels above its row's icon and spans the full width.
				g.drawRect(0, (((itemCursor - Game.itemScroll) * 24) + 30), maxWidth - 1, 24);
			}
			g.setClip(minDimension, minDimension, maxWidth, maxHeight);
			g.setColor(255, 255, 255);
			if (Game.shopMode == 3) {
				// Throwing away is offered only when the list was opened from the map.
				if (Game.returnScreen == 2 && itemIds.length > 0) {
					g.drawString("Throw away", maxWidth, maxHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
			} else if (Game.shopMode == 2 || Game.shopMode == 1) {
				g.drawString("Money:" + player.money, 5, maxHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			g.drawString("Back", maxWidth, maxHeight, Graphics.BOTTOM | Graphics.RIGHT);
			GameCanvas.dirty = false;
		}
		// scrolling description of the selected item
		if (shopMessage == 1 && hint != "") {
			g.setClip(0, 0, 240, 306);
			g.setColor(0, 0, 0);
			g.fillRect(0, 274, 240, 16);
			g.setColor(255, 255, 255);
			g.drawString(hint, hintX, 290, Graphics.LEFT | Graphics.BOTTOM);
			// The text moves 2 pixels left per call and restarts at x 240 once its estimated end,
			// 16 pixels per character, reaches x 10; a 40-character hint restarts when hintX falls
			// to -630.
			hintX -= 2;
			if ((hintX + hint.length() * 16) <= 10) {
				hintX = 240;
			}
		}
	}
	
	/**
	 * Writes the current chapter's name centred on the screen over whatever paintTransition has
	 * drawn; entry 0 is an empty name.
	 */
	public static void paintChapterTitle(Graphics g) {
		GameCanvas.dirty = true;
		if (GameCanvas.dirty) {
			int centerX = 120;
			int centerY = 153;
			String[] chapterNames = { "", "The ninth block", "Fifth Avenue", "Madison Avenue", "Manhattan Area", "Amsterdam Avenue", "The eighth Chinatown" };
			g.setClip(0, 0, 240, 306);
			g.setColor(255, 255, 255);
			g.drawString(chapterNames[Game.chapter], centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM);
			GameCanvas.dirty = false;
		}
	}
	
	/**
	 * Splits the current page into fixed rows of boxWidth / 8 characters, 26 with the 208-pixel
	 * box: a 60-character page gives 2 full rows plus one for the remaining 8, cut at 0, 26 and
	 * 52, and an empty page gives none. It returns to the top and flags more text below when the
	 * page has over two rows.
	 */
	private static void wrapPageText() {
		dialogLines = null;
		short charsPerLine = (short) (boxWidth / 8);
		short totalLines = (short) (pageText[pageIndex].length() / charsPerLine);
		if (pageText[pageIndex].length() % charsPerLine != 0) {
			totalLines++;
		}
		dialogLines = new String[totalLines];
		for (byte i = 0; i < totalLines; i++) {
			short startPos = (short) (i * charsPerLine);
			short endPos = (short) (startPos + charsPerLine);
			if (endPos > pageText[pageIndex].length()) {
				endPos = (short) pageText[pageIndex].length();
			}
			dialogLines[i] = pageText[pageIndex].substring(startPos, endPos);
		}
		lineScroll = 0;
		hasMoreAbove = false;
		if (Game.lineScroll < dialogLines.length - 2) {
			hasMoreBelow = true;
		} else {
			hasMoreBelow = false;
		}
	}
	
	/**
	 * Key 2 moves the text up and key 8 moves it down by 16 pixels, each only in the atTop state
	 * paintWrappedText last set.
	 */
	public static void scrollTextByKey(int key) {
		int scrollStep = 16;
		switch (key) {
		case 2:
			if (atTop) {
				textY -= scrollStep;
			}
			break;
		case 8:
			if (!atTop) {
				textY += scrollStep;
			}
			break;
		}
	}
	
	/**
	 * Reads the current chapter's map resource and resets everything tied to it. The stream holds
	 * the view's starting column and row, the map width and height in tiles, then four bytes per
	 * cell in row order: a sprite code and three tile layers. Any exception is printed and the
	 * load stops where it failed.
	 */
	public static void loadMap() {
		try {
			// loadPending lets loadStoryPage show the chapter opening once, and outcome 0 clears
			// any result left by the last dialog.
			loadPending = true;
			loadDone = false;
			outcome = 0;
			// Kinds 9 and 15 start hidden in chapters 1 and 5 while storyFlag is 1.
			if (chapter == 1 || chapter == 5) {
				if (storyFlag == 1) {
					hidden = true;
				} else {
					hidden = false;
				}
			} else {
				hidden = false;
			}
			attackReady = true;
			tiles = null;
			sprites = null;
			Vector spriteList = new Vector();
			String resourcePath = "/map" + chapter + ".png";
			InputStream stream = Class.forName("javax.microedition.lcdui.Image").getResourceAsStream(resourcePath);
			DataInputStream dis = new DataInputStream(stream);
			viewLeftCol = (byte) dis.readUnsignedByte();
			viewTopRow = (byte) dis.readUnsignedByte();
			// The starting window is 16 columns by 20 rows from the stored cell, matching
			// mapBuffer; the camera sits on that cell's corner and the ring buffer starts
			// unrotated.
			viewRightCol = (byte) (viewLeftCol + 15);
			viewX = (short) (viewLeftCol * 16);
			viewBottomRow = (byte) (viewTopRow + 19);
			viewY = (short) (viewTopRow * 16);
			subOffsetY = 0;
			subOffsetX = 0;
			viewOffsetY = 0;
			viewOffsetX = 0;
			scrollTileY = 0;
			scrollTileX = 0;
			mapWidthTiles = (short) dis.readUnsignedByte();
			mapHeightTiles = (short) dis.readUnsignedByte();
			mapPixelWidth = (short) (mapWidthTiles * 16);
			mapPixelHeight = (short) (mapHeightTiles * 16);
			// The spare row and column stay zero, so lookups just past the last row or column read
			// an empty cell.
			tiles = new int[mapHeightTiles + 1][mapWidthTiles + 1];
			for (byte row = 0; row < mapHeightTiles; row++) {
				for (byte col = 0; col < mapWidthTiles; col++) {
					// each cell: a sprite code followed by three tile layers
					short tileType = (short) dis.readUnsignedByte();
					short level2 = (short) dis.readUnsignedByte();
					short level3 = (short) dis.readUnsignedByte();
					short level4 = (short) dis.readUnsignedByte();
					// The first layer read lands in bits 16-23 and the last in bits 0-7, the byte
					// isBlocked reads as tileA.
					tiles[row][col] = (level2 << 16) + (level3 << 8) + level4;
					if (tileType != 0) {
						// Codes 186 to 189 place the player: the first map creates the Hero, and
						// later maps copy only position, facing and animation fields into the
						// existing one, so stats, money and items carry over.
						if (tileType < 186 || tileType > 189) {
							spriteList.addElement(new Game(tileType, (short) row, (short) col));
						} else {
							Hero newHero = new Hero(tileType, (short) row, (short) col);
							if (player == null) {
								player = newHero;
							} else {
								player.worldX = newHero.worldX;
								player.worldY = newHero.worldY;
								player.drawX = newHero.drawX;
								player.drawY = newHero.drawY;
								player.facing = newHero.facing;
								player.triggered = newHero.triggered;
								player.visible = newHero.visible;
								player.frame = newHero.frame;
								player.spriteX = newHero.spriteX;
								player.spriteY = newHero.spriteY;
							}
							spriteList.addElement(player);
						}
					}
				}
			}
			dis.close();
			// Counts every placed sprite, the player and non-fighting characters included.
			enemyCount = (short) spriteList.size();
			sprites = new Game[spriteList.size()];
			for (short idx = (short) (sprites.length - 1); idx >= 0; idx--) {
				sprites[idx] = (Game) spriteList.elementAt(idx);
			}
			// Paints the starting window into mapBuffer layer by layer, bits 0-7 first and bits
			// 16-23 last, so later layers cover earlier ones; the sheet is loaded here instead of
			// taken from images[0], whose contents depend on the screen last loaded.
			Image level1Image = Image.createImage("/map.png");
			paintTileLayer(buffer, 0x0000ff, 0, level1Image);
			paintTileLayer(buffer, 0x00ff00, 8, level1Image);
			paintTileLayer(buffer, 0xff0000, 16, level1Image);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Moves an automatic text scroll up one pixel per call while atTop holds; once
	 * paintWrappedText clears it, play restarts at chapter 1 with the wipe reset to stage 1 and
	 * screen 13.
	 */
	public static void scrollUpOrReset() {
		if (atTop) {
			textY -= 1;
		} else {
			loadImages((byte) 13, 0);
			transitionStage = 1;
			chapter = 1;
			textY += 1;
		}
	}
	
	/**
	 * Moves a cursor kept within 0 to 5.
	 */
	public static void moveCursor(byte direction) {
		switch (direction) {
		case 1:
			menuCursor = (byte) (menuCursor == 0 ? 0 : (menuCursor - 1));
			break;
		case 2:
			menuCursor = (byte) (menuCursor == 5 ? 5 : (menuCursor + 1));
			break;
		}
	}
	
	/**
	 * Takes one step in a direction (0 down, 1 up, 2 right, 3 left), turning the sprite and
	 * stepping its frame 2, 1, 0, 2. When blocked, a non-player picks one of the other three
	 * directions at random and the player just stays put. Other sprites always move in the world;
	 * the player walks on screen until it is 80 pixels from the view's top or left edge, and from
	 * there scrollView moves the camera with it unless the view already touches the map edge.
	 */
	public void moveSprite(int direction) {
		int threshold = 5 * 16;
		switch (direction) {
		case 0:
			facing = 0;
			frame = (byte) (frame == 0 ? 2 : frame - 1);
			if (isBlocked(0)) {
				if (kind != 1) {
					byte[] alternatives = { 3, 1, 2 };
					facing = alternatives[Math.abs(random.nextInt() % 3)];
				}
				return;
			} else if (viewY + 306 >= mapPixelHeight || (worldY - viewY) < threshold || kind != 1) {
				worldY += stepY;
			} else {
				scrollView(0, stepY);
			}
			break;
		case 1:
			facing = 1;
			frame = (byte) (frame == 0 ? 2 : frame - 1);
			if (isBlocked(1)) {
				if (kind != 1) {
					byte[] alternatives = { 0, 3, 2 };
					facing = alternatives[Math.abs(random.nextInt() % 3)];
				}
				return;
			} else if (viewY == 0 || (worldY - viewY) > threshold || kind != 1) {
				worldY -= stepY;
			} else {
				scrollView(0, -stepY);
			}
			break;
		case 2:
			facing = 2;
			frame = (byte) (frame == 0 ? 2 : frame - 1);
			if (isBlocked(2)) {
				if (kind != 1) {
					byte[] alternatives = { 0, 1, 3 };
					facing = alternatives[Math.abs(random.nextInt() % 3)];
				}
				return;
			} else if (viewX + 240 == mapPixelWidth || (worldX - viewX) < threshold || kind != 1) {
				worldX += stepX;
			} else {
				scrollView(stepX, 0);
			}
			break;
		case 3:
			facing = 3;
			frame = (byte) (frame == 0 ? 2 : frame - 1);
			if (isBlocked(3)) {
				if (kind != 1) {
					byte[] randomDirections = { 0, 1, 2 };
					facing = randomDirections[Math.abs(random.nextInt() % 3)];
				}
				return;
			} else if (viewX == 0 || (worldX - viewX) > threshold || kind != 1) {
				worldX -= stepX;
			} else {
				scrollView(-stepX, 0);
			}
			break;
		}
	}
	
	/**
	 * Moves the player and the camera together by the same delta and, whenever the camera crosses
	 * a tile boundary, draws the newly exposed row or column of the two low layers into the
	 * wrapping mapBuffer, so only one strip is redrawn per tile. It then recomputes the visible
	 * window and pixel offsets used by paintTileLayer, and any exception is printed and the rest
	 * of the update skipped.
	 */
	private void scrollView(int deltaX, int deltaY) {
		worldX += deltaX;
		worldY += deltaY;
		try {
			// on each tile boundary the newly exposed row or column is drawn into the wrapping map buffer
			if (deltaY < 0) {
				subOffsetY += deltaY;
				// Scrolling up tests before viewY changes, so the strip is fetched as the camera
				// leaves a boundary: from viewY 64 a step of -4 exposes row 60 / 16 = 3. The ring
				// turns back one row first, so the new row goes into the slot above the old top.
				if (viewY % 16 == 0) {
					int targetRowIdx = (viewY + deltaY) / 16;
					viewTopRow = (byte) targetRowIdx;
					viewLeftCol = (byte) (viewX / 16);
					subOffsetY = (short) ((viewY + deltaY) % 16);
					scrollTileY = (short) (byte) ((19 + scrollTileY) % 20);
					for (byte i = 0; i <= 15; i++) {
						short tileDataA = (short) (tiles[viewTopRow][viewLeftCol + i] & 255);
						if (tileDataA != 0) {
							short tileColIdx = (short) (tileDataA % 20);
							short tileRowIdx = (short) (tileDataA / 20);
							short destX = (short) ((i + scrollTileX) % 16 * 16);
							short destY = (short) (scrollTileY * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
						short tileDataB = (short) ((tiles[viewTopRow][viewLeftCol + i] & 65280) >> 8);
						if (tileDataB != 0) {
							short tileColIdx = (short) (tileDataB % 20);
							short tileRowIdx = (short) (tileDataB / 20);
							short destX = (short) ((i + scrollTileX) % 16 * 16);
							short destY = (short) (scrollTileY * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
				viewY += deltaY;
			} else if (deltaY > 0) {
				viewY += deltaY;
				subOffsetY += deltaY;
				// Scrolling down has already moved viewY, so at a boundary the row entering at the
				// bottom, (viewY + 306) / 16, is fetched: row 20 at viewY 16. It overwrites the
				// slot of the row that just left the top, and the ring then advances one row.
				if (viewY % 16 == 0) {
					int targetRowIdx = (viewY + 306) / 16;
					viewBottomRow = (byte) targetRowIdx;
					viewLeftCol = (byte) (viewX / 16);
					subOffsetY = (short) (viewY % 16);
					for (byte i = 0; i <= 15; i++) {
						short tileDataA = (short) (tiles[viewBottomRow][viewLeftCol + i] & 255);
						if (tileDataA != 0) {
							short tileColIdx = (short) (tileDataA % 20);
							short tileRowIdx = (short) (tileDataA / 20);
							short destX = (short) ((i + scrollTileX) % 16 * 16);
							short destY = (short) (scrollTileY * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
						short tileDataB = (short) ((tiles[viewBottomRow][viewLeftCol + i] & 65280) >> 8);
						if (tileDataB != 0) {
							short tileColIdx = (short) (tileDataB % 20);
							short tileRowIdx = (short) (tileDataB / 20);
							short destX = (short) ((i + scrollTileX) % 16 * 16);
							short destY = (short) (scrollTileY * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
					scrollTileY = (short) (byte) ((scrollTileY + 1) % 20);
				}
			}
			if (deltaX < 0) {
				subOffsetX += deltaX;
				// Scrolling left mirrors scrolling up: the column exposed by the step is fetched
				// before viewX moves, into the slot just left of the old first column.
				if (viewX % 16 == 0) {
					int targetColIdx = (viewX + deltaX) / 16;
					viewLeftCol = (byte) targetColIdx;
					viewTopRow = (byte) (viewY / 16);
					subOffsetX = (short) ((viewX + deltaX) % 16);
					scrollTileX = (short) (byte) ((15 + scrollTileX) % 16);
					for (byte i = 0; i <= 19; i++) {
						short tileDataA = (short) (tiles[viewTopRow + i][viewLeftCol] & 255);
						if (tileDataA != 0) {
							short tileColIdx = (short) (tileDataA % 20);
							short tileRowIdx = (short) (tileDataA / 20);
							short destX = (short) (scrollTileX * 16);
							short destY = (short) ((i + scrollTileY) % 20 * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
						short tileDataB = (short) ((tiles[viewTopRow + i][viewLeftCol] & 65280) >> 8);
						if (tileDataB != 0) {
							short tileColIdx = (short) (tileDataB % 20);
							short tileRowIdx = (short) (tileDataB / 20);
							short destX = (short) (scrollTileX * 16);
							short destY = (short) ((i + scrollTileY) % 20 * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
				viewX += deltaX;
			} else if (deltaX > 0) {
				viewX += deltaX;
				subOffsetX += deltaX;
				if (viewX % 16 == 0) {
					// Scrolling right mirrors scrolling down: at viewX 16 the entering column is
					// 256 / 16 = 16, written over the slot the left column vacated.
					int targetColIdx = (viewX + 240) / 16;
					viewRightCol = (byte) targetColIdx;
					viewTopRow = (byte) (viewY / 16);
					subOffsetX = (short) (viewX % 16);
					for (byte i = 0; i <= 19; i++) {
						short tileDataA = (short) (tiles[viewTopRow + i][viewRightCol] & 255);
						if (tileDataA != 0) {
							short tileColIdx = (short) (tileDataA % 20);
							short tileRowIdx = (short) (tileDataA / 20);
							short destX = (short) (scrollTileX * 16);
							short destY = (short) ((i + scrollTileY) % 20 * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
						short tileDataB = (short) ((tiles[viewTopRow + i][viewRightCol] & 65280) >> 8);
						if (tileDataB != 0) {
							short tileColIdx = (short) (tileDataB % 20);
							short tileRowIdx = (short) (tileDataB / 20);
							short destX = (short) (scrollTileX * 16);
							short destY = (short) ((i + scrollTileY) % 20 * 16);
							short srcX = (short) (destX - tileColIdx * 16);
							short srcY = (short) (destY - tileRowIdx * 16);
							buffer.setClip(destX, destY, 16, 16);
							buffer.drawImage(images[0], srcX, srcY, Graphics.LEFT | Graphics.TOP);
						}
					}
					scrollTileX = (short) (byte) ((scrollTileX + 1) % 16);
				}
			}
			// An aligned camera shows 15 columns and 19 rows with no shift; a partly scrolled one
			// shows one more of each, shifted left or up by the remainder, so viewX 20 gives
			// columns 1 to 16 at offset -4.
			viewLeftCol = (byte) (viewX / 16);
			short remainderX = (short) (viewX % 16);
			if (remainderX == 0) {
				viewRightCol = (byte) (viewLeftCol + 15 - 1);
				viewOffsetX = remainderX;
			} else {
				viewRightCol = (byte) (viewLeftCol + 15);
				viewOffsetX = (short) (-remainderX);
			}
			viewTopRow = (byte) (viewY / 16);
			short remainderY = (short) (viewY % 16);
			if (remainderY == 0) {
				viewBottomRow = (byte) (viewTopRow + 19 - 1);
				viewOffsetY = remainderY;
			} else {
				viewBottomRow = (byte) (viewTopRow + 19);
				viewOffsetY = (short) (-remainderY);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pages the dialog two rows at a time. Up stops at 0; down stops once lineScroll is within two
	 * rows of the end, so 5 rows go 0, 2, 4 and stay at 4 with the last row alone. The more-above
	 * and more-below flags are refreshed after each move.
	 */
	public static void scrollDialog(byte direction) {
		switch (direction) {
		case 1:
			lineScroll = (byte) (lineScroll <= 0 ? 0 : lineScroll - 2);
			if (lineScroll < 0) {
				lineScroll = 0;
			}
			break;
		case 2:
			lineScroll = (byte) (lineScroll >= dialogLines.length - 2 ? lineScroll : lineScroll + 2);
			break;
		}
		if (lineScroll >= 2) {
			hasMoreAbove = true;
		} else {
			hasMoreAbove = false;
		}
		if (lineScroll < dialogLines.length - 2) {
			hasMoreBelow = true;
		} else {
			hasMoreBelow = false;
		}
	}
	
	/**
	 * After chapter 6 it switches to screen 10; otherwise it re-arms storyFlag, which hides kinds
	 * 9 and 15 in chapters 1 and 5, and switches to screen 13.
	 */
	public static void nextChapter() {
		chapter++;
		if (chapter > 6) {
			loadImages((byte) 10, 0);
		} else {
			storyFlag = 1;
			loadImages((byte) 13, 0);
		}
	}
	
	/**
	 * Moves the main-menu cursor within its three entries, 0 to 2.
	 */
	public static void moveSelection(byte direction) {
		switch (direction) {
		case 1:
			menuCursor = (byte) (menuCursor == 0 ? 0 : (menuCursor - 1));
			break;
		case 2:
			menuCursor = (byte) (menuCursor == 2 ? 2 : (menuCursor + 1));
			break;
		}
	}
	
	/**
	 * Per-frame update of map characters. Each living non-player sprite on screen may turn at
	 * random (3% per frame), walks or rests by its tick cycle, and on contact with the player,
	 * within 16 pixels on both axes, is healed and starts a conversation. Off-screen sprites are
	 * re-armed for talking and may be revived. The on-screen test uses the screen position from
	 * the previous frame, which is refreshed at the end of each pass.
	 */
	public static void updateEnemies() throws Exception {
		int screenWidth = 240;
		int screenHeight = 306;
		for (byte idx = (byte) (sprites.length - 1); idx >= 0; idx--) {
			if (sprites[idx].drawX + 16 > 0 && sprites[idx].drawX < screenWidth && sprites[idx].drawY + 32 > 0 && sprites[idx].drawY < screenHeight) {
				if (sprites[idx].kind != 1 && sprites[idx].health > 0) {
					// hidden characters are skipped, including their screen position update
					if ((sprites[idx].kind == 15 && hidden) || (sprites[idx].kind == 9 && hidden)) {
						continue;
					}
					if (Math.abs(random.nextInt() % 100) < 3) {
						sprites[idx].facing = (byte) Math.abs(random.nextInt() % 4);
					}
					// The sprite walks on ticks 1 to 149, rests on 150 to 200, and at 201 the
					// count restarts from 0.
					sprites[idx].tickCount++;
					if (sprites[idx].tickCount < 150) {
						sprites[idx].moveSprite(sprites[idx].facing);
					} else if (sprites[idx].tickCount > 200) {
						sprites[idx].tickCount = 0;
					}
					if (Math.abs(sprites[idx].worldX - player.worldX) <= 16 && Math.abs(sprites[idx].worldY - player.worldY) <= 16) {
						sprites[idx].health = sprites[idx].maxHealth;
						switch (sprites[idx].kind) {
						// A boss kind meeting the player in its own chapter shows its challenge
						// once, becomes the opponent and sets flags[0] to 2 so nextPage starts the
						// fight when the text ends; in other chapters it talks like an ordinary
						// character.
						case 8:
							if (Game.chapter != 2) {
								interactWith(sprites[idx]);
							} else {
								if (sprites[idx].triggered) {
									pageText = Hero.bullChallengeLines();
									setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
									fighters[1] = sprites[idx];
									sprites[idx].triggered = false;
									Game.flags[0] = 2;
									Game.screen = 4;
								}
							}
							break;
						case 9:
							if (Game.chapter != 5) {
								interactWith(sprites[idx]);
							} else {
								if (sprites[idx].triggered) {
									pageText = Hero.rangLines();
									setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
									fighters[1] = sprites[idx];
									sprites[idx].triggered = false;
									Game.flags[0] = 2;
									Game.screen = 4;
								}
							}
							break;
						case 10:
							if (Game.chapter != 3) {
								interactWith(sprites[idx]);
							} else {
								if (sprites[idx].triggered) {
									pageText = Hero.bigFatLines();
									setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
									fighters[1] = sprites[idx];
									sprites[idx].triggered = false;
									Game.flags[0] = 2;
									Game.screen = 4;
								}
							}
							break;
						case 11:
							if (Game.chapter != 4) {
								interactWith(sprites[idx]);
							} else {
								if (sprites[idx].triggered) {
									pageText = Hero.stoutLines();
									setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
									fighters[1] = sprites[idx];
									sprites[idx].triggered = false;
									Game.flags[0] = 2;
									Game.screen = 4;
								}
							}
							break;
						case 12:
							if (Game.chapter != 6) {
								interactWith(sprites[idx]);
							} else {
								if (sprites[idx].triggered) {
									pageText = Hero.bugLines();
									setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
									fighters[1] = sprites[idx];
									sprites[idx].triggered = false;
									Game.flags[0] = 2;
									Game.screen = 4;
								}
							}
							break;
						case 13:
							if (sprites[idx].triggered) {
								pageText = Hero.bullChallengeLines();
								setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
								fighters[1] = sprites[idx];
								sprites[idx].triggered = false;
								Game.flags[0] = 2;
								Game.screen = 4;
							}
							break;
						case 14:
							// Kind 14 shows one text per chapter and never leads to a fight.
							if (sprites[idx].triggered) {
								switch (Game.chapter) {
								case 1:
									pageText = Hero.girlWarningLines();
									break;
								case 2:
									pageText = Hero.girlNightLines();
									break;
								case 3:
									pageText = Hero.girlBugLines();
									break;
								case 4:
									pageText = Hero.girlSaferLines();
									break;
								case 5:
									pageText = Hero.girlLookingLines();
									break;
								case 6:
									pageText = Hero.girlAbductLines();
									break;
								}
								setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
								sprites[idx].triggered = false;
								Game.screen = 4;
							}
							break;
						case 15:
							// Kind 15 shows its text with outcome 1, so the end of the dialog
							// leads to screen 5.
							if (sprites[idx].triggered) {
								pageText = Hero.informerLines();
								setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
								outcome = 1;
								sprites[idx].triggered = false;
								Game.screen = 4;
							}
							break;
						default:
							interactWith(sprites[idx]);
							break;
						}
					}
				}
			} else {
				// Leaving the screen re-arms the sprite so it talks again at the next meeting.
				sprites[idx].triggered = true;
				// Once five or fewer sprites remain counted, a dead sprite is revived at full
				// health while off screen.
				if (enemyCount <= 5) {
					if (sprites[idx].health <= 0) {
						sprites[idx].health = sprites[idx].maxHealth;
					}
				}
			}
			sprites[idx].drawX = (short) (sprites[idx].worldX - viewX);
			sprites[idx].drawY = (short) (sprites[idx].worldY - viewY);
		}
	}
	
	/**
	 * Bubble passes order sprites by drawY, largest first, so paintSprites, walking backwards,
	 * draws lower sprites last; a pass for an outer index runs only while that sprite is on
	 * screen.
	 */
	public static void sortSpritesByY() {
		int spriteHeight = 32;
		for (byte outer = (byte) (sprites.length - 1); outer > 0; outer--) {
			for (byte inner = 0; inner < outer; inner++) {
				if (sprites[outer].drawX + 16 > 0 && sprites[outer].drawX < 240 && sprites[outer].drawY + spriteHeight > 0 && sprites[outer].drawY < 306) {
					if (sprites[inner].drawY < sprites[inner + 1].drawY) {
						Game tempSprite = sprites[inner];
						sprites[inner] = sprites[inner + 1];
						sprites[inner + 1] = tempSprite;
					}
				}
			}
		}
	}
	
	/**
	 * One tick of the duel: defeat is checked first, then victory, and otherwise both fighters'
	 * state machines advance. While combatPhase is 1 the enemy is set to advance every tick, until
	 * it reaches striking range and sets phase 4, which stops that reset.
	 */
	public static void updateCombat() throws Exception {
		// Defeat shows the defeat text with outcome 2, so the end of the dialog discards the
		// player; both fighters return to their start positions.
		if (player.health <= 0) {
			player.frame = 1;
			fighters[1].frame = 1;
			Game.attackReady = true;
			pageText = Hero.defeatLines();
			setDialogBox((short) 40, (short) 145, (short) 120, (short) 37);
			outcome = 2;
			Game.screen = 17;
			player.spriteX = 52;
			fighters[1].spriteX = 139;
			return;
		}
		// Victory pays the opponent's experience and money and calls levelUp; a boss in its own
		// chapter then shows its closing text with outcome 1, and every other win goes to screen
		// 18.
		if (fighters[1].health <= 0) {
			fighters[1].frame = 1;
			player.frame = 1;
			Game.attackReady = true;
			enemyCount--;
			player.levelExperience = (short) (player.levelExperience + fighters[1].experience);
			player.experience += fighters[1].experience;
			player.money += fighters[1].money;
			player.levelUp();
			switch (fighters[1].kind) {
			case 8:
				if (chapter == 2) {
					pageText = Hero.bullDuelLines();
					setDialogBox((short) 40, (short) 6, (short) 120, (short) 37);
					outcome = 1;
					Game.screen = 4;
					return;
				}
				break;
			case 9:
				if (chapter == 5) {
					pageText = Hero.rangTalkLines();
					setDialogBox((short) 40, (short) 6, (short) 120, (short) 37);
					outcome = 1;
					Game.screen = 4;
					return;
				}
				break;
			case 10:
				if (chapter == 3) {
					pageText = Hero.stoutTalkLines();
					setDialogBox((short) 40, (short) 6, (short) 120, (short) 37);
					outcome = 1;
					Game.screen = 4;
					return;
				}
				break;
			case 11:
				if (chapter == 4) {
					pageText = Hero.bullTalkLines();
					setDialogBox((short) 40, (short) 6, (short) 120, (short) 37);
					outcome = 1;
					Game.screen = 4;
					return;
				}
				break;
			case 12:
				if (chapter == 6) {
					pageText = Hero.bigFatDefeatLines();
					setDialogBox((short) 40, (short) 6, (short) 120, (short) 37);
					outcome = 1;
					Game.screen = 4;
					return;
				}
				break;
			default:
				break;
			}
			Game.screen = 18;
			player.spriteX = 52;
			fighters[1].spriteX = 139;
			return;
		}
		if (combatPhase == 1) {
			// An enemy under status 2 loses its turn, which goes straight back to the player, and
			// the status is cleared.
			if (fighters[1].statusEffect == 2) {
				combatPhase = 0;
				Game.attackReady = true;
				fighters[1].statusEffect = 0;
			} else {
				fighters[1].fightState = 2;
			}
		}
		// Player states: 1 idles at x 52; 2 runs right 6 pixels per tick (52, 58 up to 112) and
		// switches to striking once x is 107 or more; 3 alternates frames 5 and 6 and lands the
		// hit on 6, passing the turn and putting the enemy into recoil; 4 ends the player's own
		// recoil.
		switch (player.fightState) {
		case 1:
			player.spriteX = 52;
			player.frame = (byte) (player.frame == 0 ? 1 : 0);
			break;
		case 2:
			player.frame = (byte) (player.frame == 4 ? 2 : (player.frame) + 1);
			if (player.spriteX < 107) {
				player.spriteX += 6;
			} else {
				player.fightState = 3;
				player.frame = 5;
			}
			break;
		case 3:
			player.frame = (byte) (player.frame == 5 ? 6 : 5);
			if (player.frame == 6) {
				player.attackEnemy(Game.random, fighters[1]);
				player.fightState = 1;
				fighters[1].fightState = 4;
				fighters[1].frame = 6;
				combatPhase = 1;
				// A longer delay of 800 follows when attackEnemy left the player on frame 8.
				if (player.frame == 8) {
					GameCanvas.frameDelay = 800;
				} else {
					GameCanvas.frameDelay = 350;
				}
			}
			break;
		case 4:
			player.frame = 7;
			player.fightState = 1;
			player.frame = 0;
			break;
		}
		// The enemy mirrors this: it idles at x 139, advances left 6 pixels per tick to 79, the
		// first position at or below 82, strikes on frame 5 and then returns the turn with the
		// player recoiling. A special move (frame 7) sets frameDelay to 800 instead of 350.
		switch (fighters[1].fightState) {
		case 1:
			fighters[1].spriteX = 139;
			fighters[1].frame = (byte) (fighters[1].frame == 0 ? 1 : 0);
			break;
		case 2:
			fighters[1].frame = (byte) (fighters[1].frame == 2 ? 3 : 2);
			if (fighters[1].spriteX > 82) {
				fighters[1].spriteX -= 6;
			} else {
				fighters[1].fightState = 3;
				fighters[1].frame = 5;
				combatPhase = 4;
			}
			break;
		case 3:
			fighters[1].frame = (byte) (fighters[1].frame == 4 ? 5 : 4);
			if (fighters[1].frame == 5) {
				fighters[1].attackPlayer(Game.random, player);
				fighters[1].fightState = 1;
				player.fightState = 4;
				if (fighters[1].frame == 7) {
					GameCanvas.frameDelay = 800;
				} else {
					GameCanvas.frameDelay = 350;
				}
				player.frame = 7;
				combatPhase = 0;
				Game.attackReady = true;
			}
			break;
		case 4:
			fighters[1].frame = 6;
			fighters[1].fightState = 1;
			break;
		}
	}
	
	/**
	 * Starts the attack only on the player's turn and once per turn: a gun (slots 5 to 8) strikes
	 * from where it stands, anything else runs in from frame 2. attackReady stays false until the
	 * enemy strikes, loses its turn or the fight ends.
	 */
	private static void beginFight() {
		if (combatPhase == 0 && attackReady) {
			if (player.weaponSlot >= 5 && player.weaponSlot <= 8) {
				player.fightState = 3;
			} else {
				player.fightState = 2;
				player.frame = 2;
			}
			attackReady = false;
		}
	}
	
	/**
	 * Fills itemIds for the shop mode: mode 1 lists equipment ids 1 to 8 and 10 to 12, mode 2 ids
	 * 13 to 15, mode 3 every id the player holds at least one of, in id order; any other mode
	 * leaves the list null.
	 */
	public static void buildItemList() {
		itemIds = null;
		if (shopMode == 1) {
			itemIds = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12 };
		} else if (shopMode == 2) {
			itemIds = new byte[] { 13, 14, 15 };
		} else if (shopMode == 3) {
			Vector availableItems = new Vector(1);
			for (byte idx = 0; idx < player.items.length; idx = (byte) (idx + 1)) {
				if (player.items[idx] > 0) {
					availableItems.addElement(new Integer(idx));
				}
			}
			itemIds = new byte[availableItems.size()];
			for (byte i = 0; i < itemIds.length; i = (byte) (i + 1)) {
				itemIds[i] = ((Integer) availableItems.elementAt(i)).byteValue();
			}
			return;
		}
	}
	
	/**
	 * Switches to a screen, loading only the images it needs. All 20 slots are dropped first so
	 * old images can be collected before new ones are created, and types with no case, such as 8,
	 * 10 and 13 used in this class, only clear them. The screen is set last, so for every type but
	 * 3 a failed load prints the error and leaves screen as it was.
	 */
	public static void loadImages(byte screenType, int option) {
		images[0] = null;
		images[1] = null;
		images[2] = null;
		images[3] = null;
		images[4] = null;
		images[5] = null;
		images[6] = null;
		images[7] = null;
		images[8] = null;
		images[9] = null;
		images[10] = null;
		images[11] = null;
		images[12] = null;
		images[13] = null;
		images[14] = null;
		images[15] = null;
		images[16] = null;
		images[17] = null;
		images[18] = null;
		images[19] = null;
		try {
			switch (screenType) {
			case 1:
				images[0] = Image.createImage("/menu.png");
				break;
			case 2:
				System.gc();
				images[0] = Image.createImage("/map.png");
				images[1] = Image.createImage("/niao.png");
				images[2] = Image.createImage("/ruffian.png");
				images[3] = Image.createImage("/cateran.png");
				images[4] = Image.createImage("/ringleader.png");
				images[5] = Image.createImage("/robber.png");
				images[6] = Image.createImage("/localruffian.png");
				images[7] = Image.createImage("/localtyrant.png");
				images[8] = Image.createImage("/boss1.png");
				images[9] = Image.createImage("/boss2.png");
				images[10] = Image.createImage("/boss3.png");
				images[11] = Image.createImage("/boss4.png");
				images[12] = Image.createImage("/boss5.png");
				images[13] = Image.createImage("/boss6.png");
				images[14] = Image.createImage("/girl.png");
				images[15] = Image.createImage("/elder.png");
				images[16] = Image.createImage("/head.png");
				images[17] = Image.createImage("/prop.png");
				images[18] = Image.createImage("/number.png");
				images[19] = Image.createImage("/dialogframe.png");
				break;
			case 3:
				System.gc();
				// Combat loading shows screen 19 and forces a repaint after each of its 20 images,
				// adding 5 to loadProgress each time so the bar reaches 100 with the last one.
				screen = 19;
				// Combat sheets fill the same slots by kind as the map sheets, so images[kind]
				// still picks the opponent, while slots 1, 14 and 15 hold the player's sheets for
				// each weapon class.
				images[0] = Image.createImage("/combatsence1.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[16] = Image.createImage("/head.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[17] = Image.createImage("/prop.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[18] = Image.createImage("/number.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[19] = Image.createImage("/dialogframe.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[1] = Image.createImage("/cniaofist.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[14] = Image.createImage("/cniaowand.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[15] = Image.createImage("/cniaogun.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[2] = Image.createImage("/cruffian.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[3] = Image.createImage("/ccateran.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[4] = Image.createImage("/cringleader.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[5] = Image.createImage("/crobber.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[6] = Image.createImage("/clocalruffian.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[7] = Image.createImage("/clocaltyrant.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[8] = Image.createImage("/cboss1.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[9] = Image.createImage("/cboss2.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[10] = Image.createImage("/cboss3.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[11] = Image.createImage("/cboss4.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[12] = Image.createImage("/cboss5.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				images[13] = Image.createImage("/cboss6.png");
				loadProgress += 5;
				GameMidlet.canvas.repaint();
				GameMidlet.canvas.serviceRepaints();
				screen = 3;
				break;
			case 4:
				images[18] = Image.createImage("/dialogframe.png");
				break;
			case 5:
				images[0] = Image.createImage("/combatsence1.png");
				images[1] = Image.createImage("/cniaowand.png");
				break;
			case 6:
				images[17] = Image.createImage("/prop.png");
				images[18] = Image.createImage("/number.png");
				break;
			case 7:
				images[16] = Image.createImage("/head.png");
				images[17] = Image.createImage("/prop.png");
				break;
			case 17:
				images[0] = Image.createImage("/combatsence1.png");
				images[19] = Image.createImage("/dialogframe.png");
				images[1] = Image.createImage("/cniaofist.png");
				break;
			case 20:
			case 21:
				movingImage = Image.createImage("/yidong.png");
				birdImage = Image.createImage("/huoniao.png");
				break;
			}
			screen = screenType;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts a conversation with a sprite not spoken to since it last left the screen; the line
	 * picker depends on the chapter (1, 5 or any other) and receives flags. If flags[0] is 1
	 * afterwards, this sprite becomes the opponent and nextPage starts the fight, and either way
	 * the sprite is then marked as spoken to.
	 */
	private static void interactWith(Game sprite) throws Exception {
		if (chapter == 1 && sprite.triggered) {
			pageText = Hero.pickPassersbyLine(random, flags, sprite);
			setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
			screen = 4;
		} else if (chapter == 5 && sprite.triggered) {
			pageText = Hero.pickGangLine(random, flags, sprite);
			setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
			screen = 4;
		} else if (sprite.triggered) {
			pageText = Hero.pickHooliganLine(random, flags, sprite);
			setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
			screen = 4;
		}
		if (flags[0] == 1) {
			fighters[1] = sprite;
		}
		sprite.triggered = false;
	}
	
	/**
	 * Moves the list cursor within itemIds and keeps it among the ten visible rows: with 15 items,
	 * moving down to 12 scrolls to 3, showing rows 3 to 12. An empty list is left alone.
	 */
	public static void scrollItems(byte direction) {
		if (itemIds.length > 0) {
			switch (direction) {
			case 1:
				itemCursor = (byte) (itemCursor == 0 ? 0 : (itemCursor - 1));
				if (itemCursor <= itemScroll) {
					itemScroll = itemCursor;
				}
				break;
			case 2:
				itemCursor = (byte) (itemCursor >= itemIds.length - 1 ? (itemIds.length - 1) : (itemCursor + 1));
				if (itemCursor > itemScroll + 9) {
					itemScroll = (byte) (itemCursor - 9);
				}
				break;
			}
		}
	}
	
	/**
	 * Action 1 equips or uses a held item in mode 3, which in combat (screen 3) spends the turn,
	 * or buys the selected item in a store; action 2 throws the selected item away.
	 */
	public static void useItem(byte action) {
		if (action == 1) {
			if (Game.shopMode == 3) {
				if (itemIds.length > 0) {
					player.equipItem(itemIds[itemCursor]);
				}
				if (screen == 3) {
					combatPhase = 1;
				}
			} else {
				player.buyItem(itemIds[itemCursor]);
			}
		} else if (action == 2 && itemIds.length > 0) {
			player.dropItem(itemIds[itemCursor]);
		}
	}
	
	/**
	 * Opens the held-items list from the map, with the map as the return screen.
	 */
	public static void openItemsShop() {
		itemCursor = 0;
		itemScroll = 0;
		shopMode = 3;
		buildItemList();
		returnScreen = 2;
		screen = 6;
	}
	
	/**
	 * Advances the dialog one page, and past the last page decides what follows. After a chapter
	 * opening (loadDone) it chains once to the chapter's task text. Otherwise outcome 1 goes to
	 * screen 5, outcome 2 drops the player so the next loadMap builds a new Hero and goes to
	 * screen 8, a pending fight in flags[0] is cleared and the duel set up, and with none of these
	 * play returns to the map.
	 */
	public static void nextPage() throws Exception {
		pageIndex++;
		if (pageIndex >= pageText.length) {
			if (chapter == 1) {
				if (loadDone) {
					pageText = Hero.taskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			} else if (chapter == 2) {
				if (loadDone) {
					pageText = Hero.bugTaskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			} else if (chapter == 3) {
				if (loadDone) {
					pageText = Hero.bigFatTaskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			} else if (chapter == 4) {
				if (loadDone) {
					pageText = Hero.stoutTaskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			} else if (chapter == 5) {
				if (loadDone) {
					pageText = Hero.rangTaskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			} else if (chapter == 6) {
				if (loadDone) {
					pageText = Hero.bullTaskLines();
					setDialogBox((short) 40, (short) 150, (short) 120, (short) 37);
					loadDone = false;
					Game.screen = 4;
					return;
				}
			}
			if (outcome == 1) {
				loadImages((byte) 5, 0);
			} else if (outcome == 2) {
				player = null;
				loadImages((byte) 8, 0);
			} else {
				if (flags[0] != 1 && flags[0] != 2) {
					Game.screen = 2;
				} else {
					flags[0] = 0;
					fighters[1].fightState = 1;
					player.fightState = 1;
					// The first turn is a coin flip (phase 0 the player, 1 the enemy), the menu
					// starts on its first entry and one of two combat scenes is picked.
					Game.combatPhase = (byte) (Math.abs(random.nextInt() % 2));
					Game.menuCursor = 1;
					Game.combatScene = (byte) (Math.abs(random.nextInt() % 2) + 1);
					loadImages((byte) 3, 0);
				}
			}
		} else {
			wrapPageText();
		}
	}
	
	/**
	 * Draws a number from the digit strip in images[18], glyphs 4 pixels wide placed 5 apart: 305
	 * at x 85 puts digits at 85, 90 and 95, the 3 drawn with the strip shifted left by 12.
	 */
	private static void paintNumber(Graphics g, int value, int x, int y) {
		int digitSpacing = 5;
		int digitWidth = 4;
		String numStr = String.valueOf(value);
		for (byte i = 0; i < numStr.length(); i++) {
			int digit = numStr.charAt(i) - '0';
			int destX = i * digitSpacing + x;
			int srcX = destX - digit * digitWidth;
			g.setClip(destX, y, digitWidth, 6);
			g.drawImage(images[18], srcX, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
