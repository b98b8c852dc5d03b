/**
 * The hero's four skills: level in stats[50 + id] (0 not learned, 11 the top), progress towards
 * the next level in stats[54 + id].
 */
public final class Skills {
    private static final String[] NAMES = new String[]{"破空斩", "金刚护体", "烈焰诀", "疾风步"};
    // Progress that each level needs, per level reached.
    private static final int[] STEP = new int[]{10, 12, 15, 8};
    /**
     * Skills at this level are maxed.
     */
    static final int TOP = 11;

    public static String skillName(int id) {
        return Skills.NAMES[id];
    }

    private static int level(int id) {
        return GameCore.player.stats[50 + id];
    }

    public static boolean isLearned(int id) {
        return Skills.level(id) > 0;
    }

    public static boolean isMaxed(int id) {
        return Skills.level(id) >= TOP;
    }

    public static void levelUp(byte id) {
        // Progress starts again from 0 at every new level.
        ++GameCore.player.stats[50 + id];
        GameCore.player.stats[54 + id] = 0;
    }

    /**
     * Progress the next level needs below the given top level; 0 when there is none.
     */
    public static int skillExp(int id, int top) {
        int level = Skills.level(id);
        if(level == 0 || level >= top) {
            return 0;
        }

        // For example, skill 1 at level 3 needs 12 * 3 = 36.
        return Skills.STEP[id] * level;
    }

    /**
     * A non-zero progress figure to draw the bar with when skillExp has none: the step of the
     * level held, kept between low and top.
     */
    public static int skillExpAlt(int id, int low, int top) {
        // For example, with low 1 and top 11, level 0 gives STEP * 1 and level 15 gives STEP * 11.
        return Skills.STEP[id] * Math.max(low, Math.min(Skills.level(id), top));
    }
}
