/**
 * Holds a rectangle plus game counters. intersects is true only when the areas overlap by at least
 * one unit, so boxes sharing an edge, such as x 0 width 10 and x 10, don't intersect.
 */
class Box {
    public int x;
    public int y;
    public int width;
    public int height;
    public int direction;
    public int maxX;
    public int stunTimer;
    public int layer;
    public int hitCount;
    public int minX;
    public int kind;
    public Box shot;

    Box(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.hitCount = 0;
        this.direction = 0;
        this.stunTimer = 0;
    }

    public boolean intersects(Box hb) {
        if (this.x < hb.x + hb.width && this.x + this.width > hb.x && this.y < hb.y + hb.height && this.y + this.height > hb.y) {
            return true;
        }
        return false;
    }
}
