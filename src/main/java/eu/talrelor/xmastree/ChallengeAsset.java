/*
 * Plain data holder with public fields that callers fill in directly.
 */
package eu.talrelor.xmastree;

/**
 * One row of the challenge table: a layout of a background, a tree and decoration names.
 */
public class ChallengeAsset {
    public String name;
    public Asset background;
    public Asset tree;
    public int appVersion;
    /**
     * Starts as an empty array, so looping over a row with no decoration names runs zero times
     * instead of failing on null.
     */
    public String[] decorations = new String[0];
}
