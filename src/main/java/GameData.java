// The game's tables and names: opponents, table types and career stages.
public final class GameData
{
    // 0 the player, 1-6 the opponents
    public static String[] playerNames = new String[7];
    
    // table types, by tableIndex
    public static String[] tableNames = new String[6];
    
    // career stages, by stageIndex
    public static String[] stageNames = new String[6];
    
    // a line about each opponent, shown while a match loads
    public static String[] opponentLines = new String[6];
    
    // per player: speed and reach, power, skill and spin, aim (percentages)
    public static final int[][] playerSkills = {{60, 60, 60, 60}, {40, 40, 25, 20}, {48, 48, 35, 30}, {55, 55, 45, 40}, {62, 62, 55, 50}, {68, 68, 65, 60}, {75, 75, 75, 70}};
    
    // per career stage: added to the opponent's four values, then the grip
    public static final int[][] defenseTable = {{0, 0, 0, 0, 60}, {3, 3, 3, 3, 65}, {6, 6, 6, 6, 70}, {9, 9, 8, 8, 75}, {12, 12, 10, 10, 80}, {15, 15, 12, 12, 85}};
    
    // per table type: bounce, spin range, ball speed gain, side margin, racket speed
    public static final int[][] tableTypes = {{50, 30, 20, 10, 100}, {55, 35, 24, 12, 104}, {60, 40, 28, 14, 108}, {65, 45, 32, 16, 112}, {70, 50, 36, 18, 116}, {75, 55, 40, 20, 120}};
    
    // per career stage: the opponents in order, then how many matches it has
    public static final int[][] stageOpponents = {{1, 2, 3, 0, 0, 0, 3}, {2, 3, 4, 0, 0, 0, 3}, {3, 4, 5, 0, 0, 0, 3}, {3, 4, 5, 6, 0, 0, 4}, {2, 4, 5, 6, 0, 0, 4}, {1, 2, 3, 4, 5, 6, 6}};
    
    // the ratings shown as icons in the opponent and table pickers (0-99)
    public static final int[][] opponentRatings = {{20, 20, 10}, {35, 35, 30}, {50, 50, 45}, {65, 65, 60}, {80, 80, 75}, {99, 99, 99}};
    
    /**
     * Per table type: three ratings on the same 0-99 scale as opponentRatings.
     */
    public static final int[][] tableRatings = {{10, 20, 20}, {30, 35, 30}, {45, 50, 40}, {60, 60, 55}, {75, 80, 70}, {99, 99, 90}};
    
    /**
     * Reads the names from consecutive string ids: 36-42 the players, 43-48 the tables, 49-54 the
     * stages, 55-60 the opponent lines. readString answers in the current language, so this is run
     * again after a language change.
     */
    public static void initNames()
    {
        for (int i = 0; i < 7; ++i)
        {
            playerNames[i] = MediaCanvas.readString(36 + i);
        }
        
        for (int i = 0; i < 6; ++i)
        {
            tableNames[i] = MediaCanvas.readString(43 + i);
            stageNames[i] = MediaCanvas.readString(49 + i);
            opponentLines[i] = MediaCanvas.readString(55 + i);
        }
    }
}
