class Sprite {
    public int x;
    public int y;
    public int animFrame;
    public int stateTimer; 
    public int width;
    public int height;
    public int facing;
    public int hitTimer;
    public int cooldown;
    public int ammo;
    public int lives;
    public int health;
    public boolean dead;
    public int speedX;
    public int speedY;
    public Box hitBox;

    Sprite(int x, int y, int width, int height){
    	this.x = x;
    	this.y = y;
    	this.width = width;
    	this.height = height;
    	animFrame=0;
    	hitTimer=0;
    	stateTimer=0;
    	cooldown=0;
    	// Every sprite starts with the same hit box offset (-20, -20), 24 wide and 11 high,
    	// whatever its own width and height.
    	hitBox = new Box(-20, -20, 24, 11);
    	
    }
    
    /**
     * Strict overlap on both axes, so boxes that only share an edge do not collide.
     */
    public boolean collidesWith(Box hb){
        if (this.x < hb.x + hb.width && this.x + this.width > hb.x && this.y < hb.y + hb.height && this.y + this.height > hb.y)
        {
            return true;
        }
        return false;
    }
    
}
