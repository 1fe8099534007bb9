import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;
import org.junit.Test;

/** The guard's battle: setup, card and target choice, an attack, the monsters' turn, cards 6 and 5, the * key. */
public class BattleTest {
    @Test
    public void cardsTargetsAttackMonstersTurnNewHandAndFlight() throws Exception {
        Play.title();
        Play.g.rnd = new Random() {
            public int nextInt() {
                return 3; // randomBelow(11) 3: three monsters
            }
        };
        Battles.guardBattle();
        GameCanvas g = Battles.g;
        g.rnd = new Random();
        Vector monsters = (Vector) Battles.f("monsterList");
        boolean[] slots = (boolean[]) Battles.f("slotTaken");
        int taken = 0;
        for (boolean b : slots) taken += b ? 1 : 0;
        int n = Battles.i("spawnCount");
        assertTrue(n >= 1 && n <= 6);
        assertEquals(n, taken);
        assertEquals(n, monsters.size());
        assertEquals(20, GameCanvas.hero.hp);
        GameCanvas.hero.hp = 99; // six monsters may deal up to 30 in one turn

        // the sprites are drawn top to bottom, whatever their order in the list
        AnimatedSprite[] m = (AnimatedSprite[]) Battles.f("enemySprites");
        AnimatedSprite hero = (AnimatedSprite) Battles.f("heroBattleSprite");
        int[] home = {m[0].posY, m[1].posY, m[2].posY, hero.posY};
        m[0].posY = 130;
        m[1].posY = 100;
        m[2].posY = 120;
        hero.posY = 115;
        Method sort = GameCanvas.class.getDeclaredMethod("sortDrawOrder");
        sort.setAccessible(true);
        sort.invoke(g);
        assertArrayEquals(new byte[] {1, -1, 2, 0}, (byte[]) Battles.f("drawOrder"));
        m[0].posY = home[0];
        m[1].posY = home[1];
        m[2].posY = home[2];
        hero.posY = home[3];
        sort.invoke(g);

        // card choice wraps both ways
        Battles.key(-3);
        assertEquals(4, Battles.i("highlightIndex"));
        Battles.key(-4);
        assertEquals(0, Battles.i("highlightIndex"));

        // target choice walks the taken slots only, the panel's monster follows; back with the right soft key
        Battles.card(0, 1, 0);
        for (Entry e : (Iterable<Entry>) monsters) e.hp = 9;
        Battles.key(-5);
        assertEquals(4, GameCanvas.battlePhase);
        for (int i = 0; i < n; i++) {
            int slot = Battles.i("targetSlot");
            assertTrue(slots[slot]);
            int before = 0;
            for (int s = 0; s < slot; s++) before += slots[s] ? 1 : 0;
            assertEquals(before, Battles.i("cursorMonster"));
            Battles.key(-4);
        }
        Battles.key(-7);
        assertEquals(5, GameCanvas.battlePhase);

        // a one-point attack: the number rises over the monster, then every monster hits the hero
        Battles.key(-5);
        Battles.key(-5);
        Phone.until("the hit", () -> ((Vector) Battles.f("damageNumbers")).size() > 0);
        assertEquals(1, ((FloatingText) ((Vector) Battles.f("damageNumbers")).elementAt(0)).number);
        Phone.until("the monsters' turn", () -> GameCanvas.battlePhase == 7);
        Phone.until("card choice again", () -> GameCanvas.battlePhase == 5);
        int left = 0;
        for (Entry e : (Iterable<Entry>) monsters) left += 9 - e.hp;
        assertEquals(1, left);
        assertTrue(GameCanvas.hero.hp < 99);
        assertEquals(20, GameCanvas.hero.maxHp);

        // * turns the music on and off
        boolean music = (Boolean) Battles.f("musicOn");
        Battles.key(42);
        assertEquals(!music, Battles.f("musicOn"));
        Battles.key(42);
        Thread.sleep(1500); // opening the music player may hold the game's tick, and a key pressed then is lost

        // card 6: its animation, then a new hand, the hero's turn again
        Battles.card(0, 1, 6);
        int[] hand = (int[]) Battles.f("cardData");
        Battles.key(-5);
        Phone.until("a new hand", () -> GameCanvas.battlePhase == 5 && Battles.f("cardData") != hand);

        // card 5: the flight banner, then the battle is left (to the entry the script named)
        Battles.card(0, 1, 5);
        Battles.key(-5);
        Phone.until("the flight banner", () -> GameCanvas.battlePhase == 23);
        Phone.until("the battle left", () -> GameCanvas.gameState != 5);
    }
}
