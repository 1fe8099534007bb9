/*
 * Shows a damage number that rises 2 pixels on each of the first 4 draws after spawn and then
 * stays put. spawn resets life so one object can be reused, and a number of 0 or less shows a
 * fixed word instead.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
    public int posX;
    public int posY;
    public int speedY = -2;
    public int life = 4;
    public int number;

    public final void spawn(int damage, int x, int y) {
        posX = x;
        posY = y;
        number = damage;
        life = 4;
    }

    public final void draw(Graphics g) {
        if (life > 0) {
            posY += speedY;
            life--;
        }
        String text = null;
        if (number <= 0) {
            text = "闪避";
        } else {
            text = String.valueOf(number);
        }
        g.setColor(16728128);
        g.setFont(GameCanvas.largeFont);
        g.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
    }
}
