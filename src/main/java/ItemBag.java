import java.util.Vector;

/**
 * The list that the bag, equipment and shop screens show, for one mode at a time: 0 the four
 * equipment slots; 1-4 the picker of one slot kind (row 0 the item in that slot); 5 usable and
 * other plain items; 6 equipment; 8 task items; 9 the shop's goods; 10 the shop's second list,
 * the plain items held. Each mode keeps its own cursor.
 */
public final class ItemBag {
    public static final ItemBag instance = new ItemBag();
    // The slot kind shown in each of the four rows of mode 0.
    private static final int[] SLOT_KINDS = new int[]{1, 2, 4, 3};
    /**
     * Indexes into Item.all of the goods for sale: no materials and no task items.
     */
    private static final int[] SHOP = new int[]{0, 1, 2, 3, 6, 7, 8, 9, 10, 11};

    private int mode;
    private Vector list = new Vector();
    /**
     * One per mode 0-10. The cursor is the row inside the window, and the item is at tops +
     * cursors.
     */
    private int[] cursors = new int[11];
    private int[] tops = new int[11];

    /**
     * reset puts the cursor back at the top; otherwise it is where it was in that mode.
     */
    public void setMode(int mode, boolean reset) {
        this.mode = mode;
        if(reset) {
            this.cursors[mode] = 0;
            this.tops[mode] = 0;
        }

        this.clearPick();
    }

    /**
     * Rebuilds the list from the player and moves the cursor with UP and DOWN, scrolling the
     * window at its edges.
     */
    public void refresh() {
        this.clearPick();
        int m = this.mode;
        if(Input.isPressed(1)) {
            // UP moves the cursor, and at the top row it scrolls instead.
            if(this.cursors[m] > 0) {
                --this.cursors[m];
            }
            else if(this.tops[m] > 0) {
                --this.tops[m];
            }
        }

        // DOWN stops at the last item and scrolls from the last visible row. With 5 items and 3
        // rows, the cursor reaches row 2, then top goes to 1 and 2.
        if(Input.isPressed(2) && this.tops[m] + this.cursors[m] < this.count() - 1) {
            if(this.cursors[m] < this.visible() - 1) {
                ++this.cursors[m];
            }
            else {
                ++this.tops[m];
            }
        }
    }

    private Item equippedOfKind(int kind) {
        int i = 0; while(i < Item.all.length) {
            if(Item.all[i].data[3] == kind && GameCore.player.isEquipped(Item.all[i])) {
                return Item.all[i];
            }

            ++i;
        }

        return null;
    }

    private void build() {
        this.list.removeAllElements();
        if(this.mode == 0) {
            int i = 0; while(i < 4) {
                // An empty slot stays as null, so each row keeps its kind.
                this.list.addElement(this.equippedOfKind(SLOT_KINDS[i]));
                ++i;
            }

            return;
        }

        if(this.mode == 9) {
            int i = 0; while(i < SHOP.length) {
                this.list.addElement(Item.all[SHOP[i]]);
                ++i;
            }

            return;
        }

        Item worn = null;
        if(this.mode <= 4) {
            worn = this.equippedOfKind(this.mode);
            // Row 0 is the worn item, possibly null; the filter below leaves it out so it is not
            // listed twice.
            this.list.addElement(worn);
        }

        int i = 0; while(i < Item.all.length) {
            Item item = Item.all[i];
            int type = item.type();
            boolean wanted;
            if(this.mode <= 4) {
                wanted = type == 2 && item.data[3] == this.mode && item != worn;
            }
            else if(this.mode == 6) {
                wanted = type == 2;
            }
            else if(this.mode == 8) {
                wanted = type == 3;
            }
            else {
                // Modes 5 and 10 both list the plain types 0 and 1.
                wanted = type == 0 || type == 1;
            }

            // Only items held are listed. The shop goods returned above are listed whatever the
            // count.
            if(wanted && item.data[2] > 0) {
                this.list.addElement(item);
            }

            ++i;
        }
    }

    public int count() {
        return this.list.size();
    }

    /**
     * Rows on screen: 4 for the equipment modes, 3 for the others, never more than the count.
     */
    public int visible() {
        return Math.min(this.mode <= 4 ? 4 : 3, this.count());
    }

    public int cursor() {
        return this.cursors[this.mode];
    }

    public int topIndex() {
        return this.tops[this.mode];
    }

    public Item itemAt(int index) {
        // Returns null for an empty slot in modes 0-4.
        return (Item)this.list.elementAt(index);
    }

    public Item current() {
        if(this.count() == 0) {
            return null;
        }

        return this.itemAt(this.topIndex() + this.cursor());
    }

    /**
     * Rebuilds the list after a use or a sale and keeps the cursor inside it.
     */
    public void clearPick() {
        this.build();
        int m = this.mode;
        // The list may have shrunk, so top is pulled back to count - visible and the cursor onto
        // the last item. Going from 5 items to 2 with top 2 and cursor 2 gives top 0, cursor 1. An
        // empty list gives 0 and 0.
        int last = Math.max(this.count() - 1, 0);
        if(this.tops[m] > Math.max(this.count() - this.visible(), 0)) {
            this.tops[m] = Math.max(this.count() - this.visible(), 0);
        }

        if(this.tops[m] + this.cursors[m] > last) {
            this.cursors[m] = last - this.tops[m];
        }
    }
}
