public final class TransmitConfig {
    public String name = "克鲁西.菲克斯";
    /** Armour from shield cards in a battle: lowers each monster hit; cleared when the battle ends. */
    public byte defense = 0;
    /** Shown on the status sheet as the bonus beside attack; the stat tile raises or lowers it. */
    public byte attackBonus;
    /** Shown on the status sheet as the bonus beside dodge; monsters must beat it to hit. */
    public byte dodgeBonus;
    public byte exp = 0;
    public byte hp = 0;
    public byte attack = 0;
    public byte dodge = 0;
    /**
     * Only maxHp and level start nonzero, at 20 and 1.
     */
    public byte maxHp = 20;
    public byte level = 1;
    public byte magic;
    public byte gold;
    public int battleX;
    public int battleY;
    public byte tileX;
    public byte tileY;
    public int pixelX;
    public int pixelY;
}
