final class Actor {
    boolean blocked;
    int criticalKills;
    int state;

    public final void attachToMap(GameMap target) {
        if (target == null) {
            this.posX = 0;
            this.posY = 0;
            this.heading = (short) 0;
        } else {
            // Clear the occupied flag on the tiles under the old position
            int tileX = (this.posX - 8) / 16;
            int tileY = (this.posY - 8) / 16;

            if (tileX >= 0 && tileX < target.tileCols && tileY >= 0 && tileY < target.tileRows) {
                target.tileFlags[tileY][tileX] = (byte) (target.tileFlags[tileY][tileX] & (-9));
            }
            if (tileX + 1 >= 0 && tileX + 1 < target.tileCols && tileY >= 0 && tileY < target.tileRows) {
                target.tileFlags[tileY][tileX + 1] = (byte) (target.tileFlags[tileY][tileX + 1] & (-9));
            }
            if (tileX >= 0 && tileX < target.tileCols && tileY + 1 >= 0 && tileY + 1 < target.tileRows) {
                target.tileFlags[tileY + 1][tileX] = (byte) (target.tileFlags[tileY + 1][tileX] & (-9));
            }
            if (tileX + 1 >= 0 && tileX + 1 < target.tileCols && tileY + 1 >= 0 && tileY + 1 < target.tileRows) {
                target.tileFlags[tileY + 1][tileX + 1] = (byte) (target.tileFlags[tileY + 1][tileX + 1] & (-9));
            }
            this.posX = target.startX;
            this.posY = target.startY;
            this.heading = (short) target.startHeight;
            // Mark the tiles under the new position as occupied
            int tileX2 = (this.posX - 8) / 16;
            int tileY2 = (this.posY - 8) / 16;
            if (tileX2 >= 0 && tileX2 < target.tileCols && tileY2 >= 0 && tileY2 < target.tileRows) {
                target.tileFlags[tileY2][tileX2] = (byte) (target.tileFlags[tileY2][tileX2] | 8);
            }
            if (tileX2 + 1 >= 0 && tileX2 + 1 < target.tileCols && tileY2 >= 0 && tileY2 < target.tileRows) {
                target.tileFlags[tileY2][tileX2 + 1] = (byte) (target.tileFlags[tileY2][tileX2 + 1] | 8);
            }
            if (tileX2 >= 0 && tileX2 < target.tileCols && tileY2 + 1 >= 0 && tileY2 + 1 < target.tileRows) {
                target.tileFlags[tileY2 + 1][tileX2] = (byte) (target.tileFlags[tileY2 + 1][tileX2] | 8);
            }
            if (tileX2 + 1 >= 0 && tileX2 + 1 < target.tileCols && tileY2 + 1 >= 0 && tileY2 + 1 < target.tileRows) {
                target.tileFlags[tileY2 + 1][tileX2 + 1] = (byte) (target.tileFlags[tileY2 + 1][tileX2 + 1] | 8);
            }
        }
        this.ticks = 0;
        this.recoilTicks = (short) 0;
        this.switching = false;
        this.grounded = false;
        this.queued = false;
        this.firing = false;
        this.speedMode = (byte) 0;
        this.weapon = (byte) 0;
        this.vehicleIndex = (byte) 0;
        this.targetSlot = (byte) 0;
        if (this.template != null) {
            GameScene2 template = this.template;
            ShortRect classRate = template.trackPieces[this.classIndex];
            this.maxHealth = (template.viewport.mapX * 100 * classRate.baseA) / 100;
            this.health = this.maxHealth;
            this.regenRate = (template.viewport.mapY * classRate.baseC) / 100;
            this.totalWeight = 0;
            this.hasSpecial = false;
            this.blocked = false;
            for (int i = 0; i < template.propCount; i++) {
                if (this.equipped[i] == 1) {
                    this.totalWeight += template.props[i].weight;
                    if (template.props[i].blocking) {
                        this.hasSpecial = true;
                    }
                }
            }
            this.currentWeight = this.totalWeight;
        }
        this.ready = (byte) 1;
    }
    int posX;
    int posY;
    short heading;
    boolean grounded;
    boolean queued;
    boolean firing;
    int hp;
    int maxHp;
    int lifetime;
    int ticks;
    short recoilTicks;
    boolean switching;
    byte weapon;
    byte targetSlot;
    byte speedMode;
    byte vehicleIndex;
    byte classIndex;
    byte flashTicks;
    int regenRate;
    int maxHealth;
    int health;
    int totalWeight;
    int currentWeight;
    byte[] slots = new byte[10];
    byte ready;
    byte[] equipped = new byte[7];
    boolean hasSpecial;
    int experience;
    int ammo;
    int coins;
    int kills;
    Entity owner;
    byte level;
    GameScene2 template;
    short inputFlags;
    int boostTicks;
    int range;
    int aimOffset;
    int lateralOffset;
    int damageTaken;
    byte shotDirection;
    int stagesPlayed;
    int score;
}
