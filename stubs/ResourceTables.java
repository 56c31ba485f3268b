/**
 * Stand-in for the match engine's entities, which are not rebuilt: the type that
 * GameCanvas.adjustForHandedness takes.
 */
public class ResourceTables {
}
