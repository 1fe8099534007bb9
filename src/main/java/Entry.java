/**
 * One monster in a battle; each byte field holds only -128 to 127.
 */
public final class Entry {
    public byte dodge;
    public byte hp;
    public byte attack;
    public byte level;
    public byte maxHp;
    public byte type;
    public int homeX;
    public int homeY;
}
