/**
 * Keeps one actor's position, weapon and combat flags, stats and inventory, and attachToMap puts
 * it on a map and resets it for a new round. Placing it moves the actor's 2×2 block of
 * occupied-tile markers in the map's tileFlags from the old position to the map's start point.
 * Afterwards per-round counters are cleared and, when a template is set, health, regeneration and
 * armor are rebuilt from the template's base stats, the actor's class and its equipped items.
 */
final class Actor {
    boolean hidden;
    int criticalKills;
    int state;

    /**
     * With a null target only position and heading are zeroed and no map flags change; the counter
     * and stat reset after the if runs for both kinds of call.
     */
    public final void attachToMap(GameMap target) {
        if (target == null) {
            this.posX = 0;
            this.posY = 0;
            this.heading = 0;
        } else {
            // Clear the occupied flag on the tiles under the old position
            int tileX = (this.posX - 8) / 16;
            int tileY = (this.posY - 8) / 16;

            if (tileX >= 0 && tileX < target.tileCols && tileY >= 0 && tileY < target.tileRows) {
                // AND with -9 clears only bit 3 (value 8), the bit the placement below sets with
                // OR 8; each corner has its own bounds check, so a block at the map edge touches
                // only its in-range tiles.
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
            this.heading = (short) target.startHeading;
            // Mark the tiles under the new position as occupied
            int newTileX = (this.posX - 8) / 16;
            int newTileY = (this.posY - 8) / 16;
            if (newTileX >= 0 && newTileX < target.tileCols && newTileY >= 0 && newTileY < target.tileRows) {
                target.tileFlags[newTileY][newTileX] = (byte) (target.tileFlags[newTileY][newTileX] | 8);
            }
            if (newTileX + 1 >= 0 && newTileX + 1 < target.tileCols && newTileY >= 0 && newTileY < target.tileRows) {
                target.tileFlags[newTileY][newTileX + 1] = (byte) (target.tileFlags[newTileY][newTileX + 1] | 8);
            }
            if (newTileX >= 0 && newTileX < target.tileCols && newTileY + 1 >= 0 && newTileY + 1 < target.tileRows) {
                target.tileFlags[newTileY + 1][newTileX] = (byte) (target.tileFlags[newTileY + 1][newTileX] | 8);
            }
            if (newTileX + 1 >= 0 && newTileX + 1 < target.tileCols && newTileY + 1 >= 0 && newTileY + 1 < target.tileRows) {
                target.tileFlags[newTileY + 1][newTileX + 1] = (byte) (target.tileFlags[newTileY + 1][newTileX + 1] | 8);
            }
        }
        this.ticks = 0;
        this.criticalTicks = 0;
        this.switching = false;
        this.recoiling = false;
        this.queued = false;
        this.firing = false;
        this.scopeMode = 0;
        this.aimLock = 0;
        this.weaponIndex = 0;
        this.targetSlot = 0;
        if (this.template != null) {
            ShortRect classRate = template.characterClasses[this.classIndex];
            // Class scales are percentages applied with integer math: base health 50 and
            // healthScale 120 give 50*100*120/100 = 6000, which also becomes the starting health;
            // base regen 4 with regenScale 150 gives 6.
            this.maxHealth = (template.baseStats.health * 100 * classRate.healthScale) / 100;
            this.health = this.maxHealth;
            this.regenRate = (template.baseStats.regenRate * classRate.regenScale) / 100;
            this.maxArmor = 0;
            this.canHide = false;
            this.hidden = false;
            // Armor is the sum over items whose equipped entry is exactly 1, and one equipped item
            // marked hides is enough to set canHide; equipped holds 7 entries, so itemCount must
            // stay at 7 or below.
            for (int i = 0; i < template.itemCount; i++) {
                if (this.equipped[i] == 1) {
                    this.maxArmor += template.items[i].armor;
                    if (template.items[i].hides) {
                        this.canHide = true;
                    }
                }
            }
            this.armor = this.maxArmor;
        }
        this.ready = 1;
    }
    int posX;
    int posY;
    short heading;
    boolean recoiling;
    boolean queued;
    boolean firing;
    int hp;
    int maxHp;
    int lifetime;
    int ticks;
    short criticalTicks;
    boolean switching;
    byte aimLock;
    byte targetSlot;
    byte scopeMode;
    byte weaponIndex;
    byte classIndex;
    byte flashTicks;
    int regenRate;
    int maxHealth;
    int health;
    int maxArmor;
    int armor;
    byte[] slots = new byte[10];
    byte ready;
    byte[] equipped = new byte[7];
    boolean canHide;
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
