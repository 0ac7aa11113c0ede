/**
 * Holds a position, size and player counters. The constructor zeroes the animation, direction and
 * power fields and gives each sprite its own arrow Box. collidesWith uses the same strict overlap
 * test as Box.intersects, so touching edges do not collide.
 */
class Sprite {
    public int x;
    public int y;
    public int animFrame;
    public int powerTimer;
    public int width;
    public int height;
    public int keys;
    public int direction;
    public int power;
    public int gems;
    public int deathY;
    public int hearts;
    public boolean springJump;
    public int jumpStep;
    public int stunTimer;
    public Box arrow;

    Sprite(int x, int y, int width, int height){
    	this.x = x;
    	this.y = y;
    	this.width = width;
    	this.height = height;
    	animFrame=0;
    	direction=0;
    	powerTimer=0;
    	power=0;
    	// Every sprite's arrow starts off the map at (-20, -20), 24 wide and 11 high,
    	// whatever its own width and height.
    	arrow = new Box(-20, -20, 24, 11);
    	
    }
    
    public boolean collidesWith(Box hb){
        if (this.x < hb.x + hb.width && this.x + this.width > hb.x && this.y < hb.y + hb.height && this.y + this.height > hb.y)
        {
            return true;
        }
        return false;
    }
    
}
