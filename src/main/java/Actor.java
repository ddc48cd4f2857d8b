final class Actor {
    boolean blocked;
    int hits;
    int state;

    public final void attachToMap(GameMap target) {
        if (target == null) {
            this.posX = 0;
            this.posY = 0;
            this.heightLevel = (short) 0;
        } else {
            // Clear the occupied flag on the tiles under the old position
            int tileX = (this.posX - 8) / 16;
            int tileY = (this.posY - 8) / 16;

            if (tileX >= 0 && tileX < target.width && tileY >= 0 && tileY < target.height) {
                target.flags[tileY][tileX] = (byte) (target.flags[tileY][tileX] & (-9));
            }
            if (tileX + 1 >= 0 && tileX + 1 < target.width && tileY >= 0 && tileY < target.height) {
                target.flags[tileY][tileX + 1] = (byte) (target.flags[tileY][tileX + 1] & (-9));
            }
            if (tileX >= 0 && tileX < target.width && tileY + 1 >= 0 && tileY + 1 < target.height) {
                target.flags[tileY + 1][tileX] = (byte) (target.flags[tileY + 1][tileX] & (-9));
            }
            if (tileX + 1 >= 0 && tileX + 1 < target.width && tileY + 1 >= 0 && tileY + 1 < target.height) {
                target.flags[tileY + 1][tileX + 1] = (byte) (target.flags[tileY + 1][tileX + 1] & (-9));
            }
            this.posX = target.startX;
            this.posY = target.startY;
            this.heightLevel = (short) target.startHeight;
            // Mark the tiles under the new position as occupied
            int tileX2 = (this.posX - 8) / 16;
            int tileY2 = (this.posY - 8) / 16;
            if (tileX2 >= 0 && tileX2 < target.width && tileY2 >= 0 && tileY2 < target.height) {
                target.flags[tileY2][tileX2] = (byte) (target.flags[tileY2][tileX2] | 8);
            }
            if (tileX2 + 1 >= 0 && tileX2 + 1 < target.width && tileY2 >= 0 && tileY2 < target.height) {
                target.flags[tileY2][tileX2 + 1] = (byte) (target.flags[tileY2][tileX2 + 1] | 8);
            }
            if (tileX2 >= 0 && tileX2 < target.width && tileY2 + 1 >= 0 && tileY2 + 1 < target.height) {
                target.flags[tileY2 + 1][tileX2] = (byte) (target.flags[tileY2 + 1][tileX2] | 8);
            }
            if (tileX2 + 1 >= 0 && tileX2 + 1 < target.width && tileY2 + 1 >= 0 && tileY2 + 1 < target.height) {
                target.flags[tileY2 + 1][tileX2 + 1] = (byte) (target.flags[tileY2 + 1][tileX2 + 1] | 8);
            }
        }
        this.timer = 0;
        this.cooldown = (short) 0;
        this.visible = false;
        this.grounded = false;
        this.invincible = false;
        this.flipped = false;
        this.hits = 0;
        this.aiMode = (byte) 0;
        this.animFrame = (byte) 0;
        this.attackPhase = (byte) 0;
        this.moveStep = (byte) 0;
        if (this.template != null) {
            GameScene2 template = this.template;
            ShortRect classRate = template.trackPieces[this.classIndex];
            this.maxHealth = (template.viewport.minX * 100 * classRate.minX) / 100;
            this.health = this.maxHealth;
            this.baseSpeed = (template.viewport.minY * classRate.maxX) / 100;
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
    short heightLevel;
    boolean grounded;
    boolean invincible;
    boolean flipped;
    int hp;
    int maxHp;
    int lifetime;
    int timer;
    short cooldown;
    boolean visible;
    byte animFrame;
    byte moveStep;
    byte aiMode;
    byte attackPhase;
    byte classIndex;
    byte hurtTimer;
    int baseSpeed;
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
}
