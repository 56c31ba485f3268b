/**
 * Stand-in for a player entity of the match engine, which is not rebuilt; x is 0 for the
 * player's own side.
 */
public class Tile extends ResourceTables {

    public int x;
    /** The team the player comes from. */
    public int team;
}
