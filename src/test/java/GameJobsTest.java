/*
 * Plays the game through GameMidlet by pressing keys on its canvas and polling the static state of
 * Game until each expected screen or value appears. The tests run in name order and build on each
 * other: g02 starts the game that g03 and g04 play, g05 ends it in a game over, and g06 starts the
 * game that the later tests save, reload and take through chapter one. Helpers read private Game
 * fields by reflection and place people next to the hero by hand, so the street plays out without
 * walking to them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game jobs G1-G11, played with keys into GameCanvas while GameMidlet runs the game's thread
// (which also paints, as the phone asks it to); the jobs follow one another as a player goes.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	/**
	 * Key codes as the canvas receives them; the tests also send 49 and 51 directly.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;
	static MIDlet m;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		m = Phone.start("GameMidlet");
		until("the game canvas", () -> GameMidlet.canvas != null);
		canvas = GameMidlet.canvas;
	}

	/**
	 * Polls every 5 ms and fails with the description after 40 s; an exception thrown by the
	 * condition ends the wait at once.
	 */
	static void until(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 40000; // a chapter's wipe in and out alone takes 16 s
		while (!c.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	/** Holds the key until the game has done what it should; pressed again if a screen took it without effect. */
	static void key(int code, Callable<Boolean> done) throws Exception {
		// pressedKey is read before the condition. If it is 0, the game has taken the press, so
		// when the goal is still not reached the key is pressed again. The key is released only
		// once done holds.
		canvas.keyPressed(code);
		until("key " + code, () -> {
			boolean taken = Game.pressedKey == 0;
			if (done.call()) return true;
			if (taken) canvas.keyPressed(code);
			return false;
		});
		canvas.keyReleased(code);
	}

	/**
	 * Each frame counts when frameStartTime changes from the value seen before it, so the n
	 * changes are awaited one after another.
	 */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			long t = GameCanvas.frameStartTime;
			until("a frame", () -> GameCanvas.frameStartTime != t);
		}
	}

	static Object get(String field) throws Exception {
		// Reads the static Game field with get(null); primitive fields come back boxed, hence the
		// Byte and Short casts in the tests.
		Field f = Game.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static String[] page() throws Exception {
		return (String[]) get("pageText");
	}

	/** The next dialog page (or what follows the last one). */
	static void next() throws Exception {
		// Done when the page array is replaced (compared by identity), when the page index
		// changes, or when the screen is neither 4 nor 17; the index comparison unboxes, so it
		// compares values.
		Object p = page();
		byte i = (Byte) get("pageIndex");
		key(FIRE, () -> page() != p || (Byte) get("pageIndex") != i || Game.screen != 4 && Game.screen != 17);
	}

	static Game person(int kind) throws Exception {
		// Returns the first sprite of that kind.
		for (Game g : (Game[]) get("sprites")) if (g.kind == kind) return g;
		throw new AssertionError("nobody of kind " + kind);
	}

	/** Everybody but the hero leaves the street. */
	static void clearStreet() throws Exception {
		for (Game g : (Game[]) get("sprites")) if (g.kind != 1) g.health = 0;
	}

	/** The person walks into the hero. */
	static void meet(Game g) {
		g.health = g.maxHealth;
		g.triggered = true;
		g.worldX = Game.player.worldX;
		g.worldY = Game.player.worldY;
	}

	static void menu(int cursor) throws Exception {
		// Moves one entry per key and waits until the cursor shows that entry; going from 0 to 3
		// presses DOWN three times.
		while (Game.menuCursor != cursor) {
			byte to = (byte) (Game.menuCursor + (Game.menuCursor < cursor ? 1 : -1));
			key(to > Game.menuCursor ? DOWN : UP, () -> Game.menuCursor == to);
		}
	}

	static void newGame() throws Exception {
		menu(0);
		// FIRE on entry 0 shows the intro (screen 11) and SOFT2 skips it to screen 13; the dialog
		// pages are then paged through until the street.
		key(FIRE, () -> Game.screen == 11);
		key(SOFT2, () -> Game.screen == 13);
		until("chapter title, map and opening dialog", () -> Game.screen == 4);
		while (Game.screen == 4) next();
	}

	/** Meets a street person until one starts a fight. */
	static void fight() throws Exception {
		Game thug = person(2);
		// Each meeting gives two dialog pages and then either a fight (screen 3) or the street
		// (screen 2); the same kind-2 person is met again until a fight starts.
		while (Game.screen != 3) {
			meet(thug);
			until("dialog", () -> Game.screen == 4);
			next();
			next();
			until("fight or street", () -> Game.screen == 3 || Game.screen == 2);
		}
	}

	/**
	 * Main-menu entries 3, 4 and 2 open screens 9, 16 and 22. In the help, DOWN must lower textY,
	 * and pressing SOFT1 twice on the sound screen flips musicMuted and back.
	 */
	@Test
	public void g01SplashMenuAboutHelpSound() throws Exception {
		until("main menu after the splash screens", () -> Game.screen == 1);
		menu(3);
		key(FIRE, () -> Game.screen == 9);
		until("about", () -> Game.pageLines != null);
		assertArrayEquals(Hero.aboutLines(), Game.pageLines);
		key(SOFT2, () -> Game.screen == 1);
		menu(4);
		key(FIRE, () -> Game.screen == 16);
		assertArrayEquals(Hero.helpLines(), Game.pageLines);
		until("help shown", () -> Game.atTop);
		short y = Game.textY;
		key(DOWN, () -> Game.textY < y);
		key(SOFT2, () -> Game.screen == 1);
		menu(2);
		key(FIRE, () -> Game.screen == 22);
		boolean sound = Hero.musicMuted;
		key(SOFT1, () -> Hero.musicMuted != sound);
		key(SOFT1, () -> Hero.musicMuted == sound);
		key(SOFT2, () -> Game.screen == 1);
	}

	/**
	 * The new hero starts in chapter 1 at 80, 64. Dialog pages are skipped until one whose first
	 * line starts with Task, and the page after it leaves screen 4 for the street.
	 */
	@Test
	public void g02NewGameIntroTitleMapDialogTask() throws Exception {
		menu(0);
		key(FIRE, () -> Game.screen == 11);
		assertArrayEquals(Hero.storyIntroLines(), Game.pageLines);
		until("intro shown", () -> Game.atTop);
		short y = Game.textY;
		until("the intro scrolls", () -> Game.textY < y);
		key(SOFT2, () -> Game.screen == 13);
		until("chapter title, map and opening dialog", () -> Game.screen == 4);
		assertEquals(1, Game.chapter);
		assertEquals(80, Game.player.worldX);
		assertEquals(64, Game.player.worldY);
		assertArrayEquals(Hero.graduationLines(), page());
		while (page() != null && page()[0].startsWith("Task") == false) next();
		assertArrayEquals(Hero.taskLines(), page());
		next();
		assertEquals(2, Game.screen);
	}

	@Test
	public void g03WalkScrollWalls() throws Exception {
		// Clearing the street keeps people from interrupting the walk; after x reaches 16, the key
		// is held three more frames to show that the wall holds at 16.
		clearStreet();
		Hero h = Game.player;
		key(RIGHT, () -> h.worldX >= 120);
		assertTrue("the view scrolls", (Short) get("viewX") > 0);
		key(LEFT, () -> h.worldX == 16);
		canvas.keyPressed(LEFT);
		frames(3);
		canvas.keyReleased(LEFT);
		assertEquals("the left wall blocks", 16, h.worldX);
		assertEquals((short) 0, get("viewX"));
		canvas.keyPressed(UP);
		until("up to the wall", () -> h.worldY == 16);
		frames(3);
		canvas.keyReleased(UP);
		assertEquals("the top wall blocks", 16, h.worldY);
		assertEquals(2, Game.screen);
	}

	/**
	 * The girl's warning scrolls two lines with DOWN. She is then removed so the fight helper
	 * meets only the kind-2 person, who must be fighters[1].
	 */
	@Test
	public void g04PeopleDialogsFight() throws Exception {
		Game girl = person(14);
		meet(girl);
		until("the girl talks", () -> Game.screen == 4);
		assertArrayEquals(Hero.girlWarningLines(), page());
		key(DOWN, () -> (Byte) get("lineScroll") == 2);
		next();
		assertEquals(2, Game.screen);
		girl.health = 0;
		fight();
		assertSame(person(2), ((Game[]) get("fighters"))[1]);
	}

	/**
	 * Defence 100 keeps the hero alive while the bag is tested: combat cursor 2 opens it in shop
	 * mode 3, and one fast food raises health from 40 to 90, leaving 4. Cursor 3 leaves for the
	 * street. With attack 1000 and 90 experience, cursor 1 wins, adds the foe's money and reaches
	 * level 2. Then, with 1 health and no defence, the hero loses and the game ends on screen 8.
	 */
	@Test
	public void g05FightItemsFleeWinLose() throws Exception {
		Hero h = Game.player;
		h.defence = 100;
		h.health = 40;
		until("hero's turn", () -> Game.combatPhase == 0);
		key(RIGHT, () -> Game.menuCursor == 2);
		key(FIRE, () -> Game.screen == 6 && Game.shopMode == 3);
		key(FIRE, () -> Game.screen == 3);
		assertEquals("ate a fast food", 90, h.health);
		assertEquals(4, h.items[13]);
		key(RIGHT, () -> Game.menuCursor == 3);
		key(FIRE, () -> Game.screen == 2);
		fight();
		Game foe = ((Game[]) get("fighters"))[1];
		h.attack = 1000;
		h.levelExperience = 90;
		short money = h.money;
		key(LEFT, () -> Game.menuCursor == 1);
		key(FIRE, () -> Game.screen == 18);
		assertEquals(money + foe.money, h.money);
		assertEquals(2, h.level);
		until("back on the street", () -> Game.screen == 2);
		assertEquals(20, h.levelExperience);
		fight();
		h.attack = 30;
		h.defence = 0;
		h.health = 1;
		key(FIRE, () -> Game.screen == 17);
		next();
		next();
		assertEquals("Fail -- game over", 8, Game.screen);
		key(SOFT2, () -> Game.screen == 1);
		assertNull(Game.player);
	}

	/**
	 * UP from the start position enters the weapon store. Buying the first item leaves 2900, and
	 * with only 50 money the purchase is refused and nothing changes. The fast food costs 60,
	 * taking 100 down to 40 and raising the count to 6.
	 */
	@Test
	public void g06Shops() throws Exception {
		newGame();
		clearStreet();
		Hero h = Game.player;
		key(UP, () -> Game.screen == 6);
		assertEquals("weapon storeroom", 1, Game.shopMode);
		key(FIRE, () -> Game.shopMessage == 3);
		assertEquals(2900, h.money);
		assertEquals(1, h.items[1]);
		h.money = 50;
		key(FIRE, () -> Game.shopMessage == 2);
		assertEquals(50, h.money);
		assertEquals(1, h.items[1]);
		key(SOFT2, () -> Game.screen == 2);
		key(RIGHT, () -> h.worldX >= 148); // the shop's door is column 10
		key(UP, () -> Game.screen == 6);
		assertEquals("fast food", 2, Game.shopMode);
		until("the goods' description", () -> "Increase the blood 50".equals(Game.hint));
		h.money = 100;
		key(FIRE, () -> Game.shopMessage == 3);
		assertEquals(40, h.money);
		assertEquals(6, h.items[13]);
		key(SOFT2, () -> Game.screen == 2);
	}

	/**
	 * Key 49 opens the bag, listing the owned item ids 1, 12 and 13 in order. FIRE equips item 1,
	 * fails on item 12, and eats a fast food for 50 health. SOFT1 throws the selected item away;
	 * on an empty bag the game must keep running.
	 */
	@Test
	public void g07ItemsBag() throws Exception {
		Hero h = Game.player;
		h.items[12] = 1;
		key(49, () -> Game.screen == 6 && Game.shopMode == 3);
		assertArrayEquals(new byte[] { 1, 12, 13 }, Game.itemIds);
		key(FIRE, () -> Game.shopMessage == 4);
		assertEquals("baton equipped", 1, h.weaponSlot);
		key(DOWN, () -> Game.itemCursor == 1);
		key(FIRE, () -> Game.shopMessage == 5);
		assertEquals("shield needs level 20", 9, h.armorSlot);
		key(DOWN, () -> Game.itemCursor == 2);
		h.health = 20;
		key(FIRE, () -> h.health == 70);
		assertEquals(5, h.items[13]);
		key(UP, () -> Game.itemCursor == 1);
		key(SOFT1, () -> h.items[12] == 0);
		key(SOFT2, () -> Game.screen == 2);
		java.util.Arrays.fill(h.items, (byte) 0);
		key(49, () -> Game.screen == 6 && Game.itemIds.length == 0);
		key(SOFT1, () -> Game.pressedKey == 0);
		frames(2);
		assertTrue("throwing nothing away keeps the game going", GameCanvas.running);
		key(SOFT2, () -> Game.screen == 2);
	}

	/**
	 * Key 51 shows the status screen; the test waits until that screen is painted before leaving
	 * it.
	 */
	@Test
	public void g08Status() throws Exception {
		key(51, () -> Game.screen == 7);
		until("the status painted", () -> !GameCanvas.dirty);
		key(SOFT2, () -> Game.screen == 2);
	}

	/**
	 * Game-menu entry 1 saves one record in the police store, and entry 2 returns to the main menu
	 * with no player. Main-menu entry 1 then loads the save, restoring its money and weapon.
	 */
	@Test
	public void g09SaveExitContinue() throws Exception {
		Hero h = Game.player;
		h.money = 1234;
		key(SOFT1, () -> Game.screen == 14);
		menu(1);
		key(FIRE, () -> Game.screen == 23);
		RecordStore rs = RecordStore.openRecordStore("police", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
		key(FIRE, () -> Game.screen == 14);
		menu(2);
		key(FIRE, () -> Game.screen == 1);
		assertNull(Game.player);
		menu(1);
		key(FIRE, () -> Game.screen == 13);
		assertEquals(1234, Game.player.money);
		assertEquals(1, Game.player.weaponSlot);
		until("the chapter again", () -> Game.screen == 4);
		while (Game.screen == 4) next();
	}

	/**
	 * hidden is cleared so the informer (kind 15) can be met; his dialog ends on screen 5, and
	 * SOFT2 goes on to chapter two with the money kept.
	 */
	@Test
	public void g10InformerEndsChapterOne() throws Exception {
		clearStreet();
		Game.hidden = false; // a passer-by told where the informer is
		meet(person(15));
		until("the informer talks", () -> Game.screen == 4);
		assertArrayEquals(Hero.informerLines(), page());
		while (Game.screen == 4) next();
		assertEquals("Pass", 5, Game.screen);
		key(SOFT2, () -> Game.screen == 13);
		assertEquals(2, Game.chapter);
		until("chapter two's map and dialog", () -> Game.screen == 4);
		assertArrayEquals(Hero.sergeantInformerLines(), page());
		assertEquals(1234, Game.player.money);
	}

	/**
	 * Showing another screen pauses the game (screen 15), both on the street and on the status
	 * screen. Hiding the canvas again while paused keeps the pause. SOFT2 then resumes, first into
	 * a dialog and later back to the status screen.
	 */
	@Test
	public void g11PauseWhenHidden() throws Exception {
		Display d = Display.getDisplay(m);
		d.setCurrent(new Form("call"));
		until("paused", () -> Game.screen == 15);
		d.setCurrent(canvas);
		key(SOFT2, () -> Game.screen == 4);
		while (Game.screen == 4) next();
		key(51, () -> Game.screen == 7);
		d.setCurrent(new Form("call"));
		until("paused on the status", () -> Game.screen == 15);
		d.setCurrent(canvas);
		until("the pause screen shown", canvas::isShown);
		d.setCurrent(new Form("call again"));
		until("hidden again", () -> !canvas.isShown());
		d.setCurrent(canvas);
		key(SOFT2, () -> Game.screen == 7);
		key(SOFT2, () -> Game.screen == 2);
	}
}
