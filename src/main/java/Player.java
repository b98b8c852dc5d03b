import javax.microedition.lcdui.Graphics;

/**
 * The hero: stats[] 0 level, 2 critical, 4/5 HP/max, 6/7 MP/max, 8 attack, 9 defence, 10/26
 * EXP/next, 11 gold, 27 unspent skill points, 36 speed, 40 luck, 44/45 rage/max, 50-53 levels of
 * skills 0-3, 54-57 their progress. The counts held are kept in the items' data[2].
 */
public final class Player {
    // The stat that each of an item's 12 bonuses adds to.
    private static final int[] BONUS_STATS = new int[]{7, 1, 8, 3, 9, 36, 2, 12, 13, 5, 14, 15};
    /**
     * One array is shared by every bonusOf call, so its result must be read or copied before the
     * next call.
     */
    private static final short[] scratch = new short[12];

    public int[] stats;
    public short[] iconIds;
    // [0] facing: 1 turns the sprite round.
    public short[] spriteData;
    private Item[] equipped;
    private short[] frame;

    /**
     * A new game's hero 1 or 2, holding what every screen needs to show each of its paths.
     */
    public Player(int hero) {
        this.stats = new int[60];
        this.iconIds = new short[8];
        this.iconIds[6] = (short)hero;
        this.spriteData = new short[1];
        this.equipped = new Item[4];
        this.frame = new short[2];
        // Pairs of stat index and starting value.
        int[] start = new int[]{0, 3, 2, 5, 4, 80, 5, 120, 6, 30, 7, 60, 8, 12, 9, 8, 10, 45, 26, 100, 11, 300, 27, 12, 36, 6, 40, 7, 44, 50, 45, 100, 50, 1, 51, 11, 52, 0, 53, 2, 54, 8, 57, 5};
        int i = 0; while(i < start.length) {
            this.stats[start[i]] = start[i + 1];
            i += 2;
        }

        // Held counts for the first 14 entries of Item.all, set directly rather than through
        // addItem. Item.all is static, so any later entries keep whatever count they already had.
        int[] counts = new int[]{5, 2, 3, 1, 4, 2, 1, 1, 1, 0, 0, 0, 1, 3};
        i = 0; while(i < counts.length) {
            Item.all[i].data[2] = counts[i];
            ++i;
        }

        // This must come after the stats are filled in. applyBonus adds to them and then cuts HP
        // and MP to their maximums.
        this.toggleEquip(Item.all[6]);
    }

    public void draw(Graphics graphics) {
        SpriteSet sprite = GameCore.sprites[this.iconIds[6]];
        sprite.frameInfo((short)0, this.frame);
        sprite.draw(graphics, 0, this.frame[0], 160, 200, false, this.spriteData);
    }

    /**
     * Raises the item's stat, no higher than its maximum (the stat after it), and takes one away.
     */
    public void useItem(Item item) {
        // Only type 0 items can be used, and only while at least one is held.
        if(item == null || item.type() != 0 || item.data[2] <= 0) {
            return;
        }

        int stat = item.data[5];
        // data[5] must name a stat whose maximum sits at the next index, such as 4 or 6. For
        // example, HP 70 of 120 plus 60 gives 120, not 130.
        this.stats[stat] = Math.min(this.stats[stat] + item.data[6], this.stats[stat + 1]);
        this.removeItem(item);
    }

    public void addItem(Item item) {
        ++item.data[2];
    }

    /**
     * Takes one away, if any is held; the last one of an equipped item comes off first.
     */
    public void removeItem(Item item) {
        if(item.data[2] <= 0) {
            return;
        }

        // The last equipped one is taken off before the count drops. This reverses its bonuses and
        // keeps a slot from holding an item with a count of 0.
        if(item.data[2] == 1 && this.isEquipped(item)) {
            this.toggleEquip(item);
        }

        --item.data[2];
    }

    public void removeStack(Item item, int count) {
        int i = 0; while(i < count) {
            this.removeItem(item);
            ++i;
        }
    }

    public void addGold(int gold) {
        this.stats[11] += gold;
    }

    public void addSkillPoints(int points) {
        this.stats[27] += points;
    }

    public boolean isEquipped(Item item) {
        // The type is checked first, so data[3] of an item that cannot be worn is never used as a
        // slot.
        return item != null && item.type() == 2 && this.equipped[item.data[3] - 1] == item;
    }

    /**
     * Takes an equipped item off, otherwise puts it on in place of the one of its kind; the stats
     * follow its bonuses.
     */
    public void toggleEquip(Item item) {
        // data[3] is the slot, from 1 to 4. Any other value throws.
        int slot = item.data[3] - 1;
        if(this.equipped[slot] == item) {
            this.applyBonus(item, -1);
            this.equipped[slot] = null;
            return;
        }

        if(this.equipped[slot] != null) {
            // The old item's bonuses are taken off before the new ones are added.
            this.toggleEquip(this.equipped[slot]);
        }

        this.equipped[slot] = item;
        this.applyBonus(item, 1);
    }

    private void applyBonus(Item item, int sign) {
        int i = 0; while(i < 12) {
            this.stats[BONUS_STATS[i]] += sign * item.bonus[i];
            ++i;
        }

        // Lowering a maximum cuts the current value. HP of 140/140 with the bonus taken off
        // becomes 120/120, and putting the item back on gives 120/140.
        this.stats[4] = Math.min(this.stats[4], this.stats[5]);
        this.stats[6] = Math.min(this.stats[6], this.stats[7]);
    }

    /**
     * Puts the item on when the level allows, and answers whether it is on.
     */
    public boolean tryEquip(Item item) {
        // data[4] is the level the item needs.
        if(this.stats[0] < item.data[4]) {
            return false;
        }

        if(!this.isEquipped(item)) {
            this.toggleEquip(item);
        }

        return true;
    }

    /**
     * The item's 12 stat bonuses, in a scratch array that the next call overwrites.
     */
    public static short[] bonusOf(Item item) {
        int i = 0; while(i < 12) {
            // A null bonus array reads as twelve zeros.
            Player.scratch[i] = (item.bonus == null) ? 0 : item.bonus[i];
            ++i;
        }

        return Player.scratch;
    }
}
