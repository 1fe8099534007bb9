public final class TransmitConfig {
    public String name = "克鲁西.菲克斯";
    public byte mode = 0;
    public byte speed;
    public byte level;
    public byte alpha = 0;
    public byte beta = 0;
    public byte gamma = 0;
    public byte delta = 0;
    /**
     * Only epsilon and zeta start nonzero, at 20 and 1.
     */
    public byte epsilon = 20;
    public byte zeta = 1;
    public int width;
    public int height;
    public byte eta;
    public byte theta;
    public int offsetX;
    public int offsetY;
}
