import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game jobs rest on, called on Game and Hero directly while the game's thread
// waits on screen 0, which it neither paints nor takes keys on.
public class GameRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("GameMidlet");
		GameJobsTest.until("main menu", () -> Game.screen == 1);
	}

	@Before
	public void park() throws Exception {
		// Screen 0 parks the game's thread, so the test alone changes Game's state.
		Game.screen = 0;
		Game.chapter = 1;
		Game.returnScreen = 2;
		// Cleared so no hero carries over from the previous test; the tests then use the one
		// present after loadMap.
		Game.player = null;
		Game.loadMap();
		((Image[]) field("images"))[0] = Image.createImage("/map.png"); // the tiles the view scrolls in
	}

	/**
	 * Reads a private static of Game; get(null) only works because the field is static.
	 */
	static Object field(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** A Random that answers nextInt() with the given values in turn. */
	static Random rolls(int... v) {
		return new Random() {
			int i;

			public int nextInt() {
				return v[i++ % v.length];
			}
		};
	}

	static Game enemy(int kind) {
		// Kind k passes 186 + 4 * (k - 1) as the first value, e.g. kind 2 gives 190.
		return new Game((short) (186 + 4 * (kind - 1)), (short) 5, (short) 5);
	}

	static Game[] fighters() throws Exception {
		return (Game[]) field("fighters");
	}

	static void enemyHits(Game foe, Random r) throws Exception {
		// attackPlayer is private; invoke wraps anything it throws in an
		// InvocationTargetException.
		Method m = Game.class.getDeclaredMethod("attackPlayer", Random.class, Hero.class);
		m.setAccessible(true);
		m.invoke(foe, r, Game.player);
	}

	@Test
	public void heroDamageAndWeaponEffects() {
		Hero h = Game.player;
		Game foe = enemy(2);
		foe.defence = 5;
		foe.health = 80;
		h.attackEnemy(rolls(99, 5), foe); // no special; damage roll 20%: 30 * 95% * 20% * 2
		assertEquals(70, foe.health);
		h.weaponSlot = 5; // tear gas: the enemy's defence drops a fifth for the next blow
		h.attackEnemy(rolls(0, 5), foe);
		assertEquals(1, foe.defenceReduced);
		h.weaponSlot = 6; // netting gun: the enemy can't act next round
		h.attackEnemy(rolls(0, 5), foe);
		assertEquals(0, foe.defenceReduced);
		assertEquals(2, foe.statusEffect);
		h.weaponSlot = 4; // ASP baton: a street thug goes down at once
		h.attackEnemy(rolls(0), foe);
		assertEquals(0, foe.health);
	}

	@Test
	public void enemyDamageAndEffects() throws Exception {
		Hero h = Game.player;
		enemyHits(enemy(2), rolls(99, 5)); // attack 25-34 against defence 10: 8 to 12
		assertTrue(h.health >= 88 && h.health <= 92);
		h.money = 1000;
		enemyHits(enemy(5), rolls(0, 5)); // the robber takes a twentieth of the money
		assertEquals(950, h.money);
		h.weaponSlot = 3;
		Game.chapter = 6;
		enemyHits(enemy(12), rolls(0, 0, 5)); // chapter 6's boss breaks the weapon
		assertEquals(0, h.weaponSlot);
		h.armorSlot = 12; // the shield bounces a fifth of the damage back
		Game foe = enemy(2);
		short before = foe.health;
		enemyHits(foe, rolls(99, 5, 0));
		assertTrue(foe.health < before);
	}

	@Test
	public void wallsAndShopDoors() throws Exception {
		Hero h = Game.player;
		// Thirty steps left are more than enough to reach the wall, so x must stop at 16.
		for (int i = 0; i < 30; i++) h.moveSprite(3);
		assertEquals("left wall", 16, h.worldX);
		for (int i = 0; i < 150; i++) h.moveSprite(0);
		// 16 * 30 - 48 = 432 is the lowest y; the view stops at 16 * 30 - 304 = 176.
		assertEquals("bottom wall", 16 * 30 - 48, h.worldY);
		assertEquals("the view stops at the map's end", (short) (16 * 30 - 304), field("viewY"));
		for (int i = 0; i < 150; i++) h.moveSprite(1);
		assertEquals("top wall", 16, h.worldY);
		assertEquals((short) 0, field("viewY"));
		assertEquals("a plain wall is no door", 0, Game.screen);
		// At the top wall, x 80 and x 160 lie under shop doors, each opening screen 6.
		h.worldX = 80;
		h.moveSprite(1);
		assertEquals(6, Game.screen);
		assertEquals("weapon storeroom", 1, Game.shopMode);
		// Back to screen 0 so the game's thread stays parked for the second door.
		Game.screen = 0;
		h.worldX = 160;
		h.moveSprite(1);
		assertEquals("fast food", 2, Game.shopMode);
	}

	@Test
	public void equippingNeedsTheLevel() {
		Hero h = Game.player;
		h.items[12] = 1;
		h.items[11] = 1;
		h.equipItem((byte) 12);
		assertEquals("level is inadequate", 5, Game.shopMessage);
		assertEquals(9, h.armorSlot);
		h.level = 20;
		h.equipItem((byte) 12);
		assertEquals(12, h.armorSlot);
		assertEquals(0, h.items[12]);
		h.equipItem((byte) 11);
		assertEquals(11, h.armorSlot);
		assertEquals("the shield goes back into the bag", 1, h.items[12]);
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		Hero h = Game.player;
		h.level = 7;
		h.levelExperience = 55;
		h.weaponSlot = 6;
		h.armorSlot = 11;
		h.money = 4321;
		h.attack = 40;
		h.defence = 17;
		h.health = 60;
		h.maxHealth = 112;
		h.items[8] = 2;
		Game.chapter = 4;
		Hero.saveGame();
		// Saved twice, yet the store holds one record, so a save never adds a second.
		Hero.saveGame();
		assertEquals(23, Game.screen);
		RecordStore rs = RecordStore.openRecordStore("police", false);
		assertEquals("one save", 1, rs.getNumRecords());
		rs.closeRecordStore();
		// Cleared so the values checked below can come only from the record store.
		Game.player = null;
		Game.chapter = 1;
		Hero.loadGame();
		Hero l = Game.player;
		assertEquals(13, Game.screen);
		Game.screen = 0;
		assertEquals(4, Game.chapter);
		assertArrayEquals(new int[] { 7, 55, 6, 11, 4321, 40, 17, 60, 112, 2, 5 },
				new int[] { l.level, l.levelExperience, l.weaponSlot, l.armorSlot, l.money, l.attack, l.defence, l.health, l.maxHealth, l.items[8], l.items[13] });
	}

	@Test
	public void chapterEndsWithItsBoss() throws Exception {
		Game.chapter = 2;
		Game boss = enemy(8);
		boss.health = 0;
		fighters()[1] = boss;
		Game.updateCombat();
		assertEquals(4, Game.screen);
		while (Game.screen == 4) Game.nextPage();
		assertEquals("Pass", 5, Game.screen);
		Game.nextChapter();
		assertEquals(3, Game.chapter);
		assertEquals(13, Game.screen);
		// nextChapter shows screen 13 while the game's thread loads the map and dialog, then moves
		// on to screen 4.
		GameJobsTest.until("chapter three's map and dialog", () -> Game.screen == 4);
		// Bounded, so a dialog that never ends fails the assertion instead of hanging.
		for (int i = 0; i < 20 && Game.screen != 2; i++) Game.nextPage(); // the sergeant's talk, the task
		assertEquals(2, Game.screen);
		Game.screen = 0;
		// After chapter 6 there is no next chapter: screen 10.
		Game.chapter = 6;
		Game.nextChapter();
		assertEquals("Pass -- game over", 10, Game.screen);
	}
}
