/*
 * Two play scopes whose string forms, global and local, come from per-constant toString overrides.
 */
package couk.basedating.datingpro.modules.like_me.models;

public enum PlayType {
    PLAY_GLOBAL {
        public String toString() {
            return "global";
        }
    },
    PLAY_LOCAL {
        public String toString() {
            return "local";
        }
    };

    public abstract String toString();
}
