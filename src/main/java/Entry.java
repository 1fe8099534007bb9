/**
 * Plain data holder; each byte field holds only -128 to 127.
 */
public final class Entry {
    public byte kind;
    public byte state;
    public byte level;
    public byte health;
    public byte timer;
    public byte count;
    public int cost;
    public int score;
}
