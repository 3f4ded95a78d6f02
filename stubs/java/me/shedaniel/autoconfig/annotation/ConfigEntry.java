// Stand-in for Cloth Config's AutoConfig @ConfigEntry, so TalnoLor runs here; not Cloth Config's code. There is no
// config screen here, so these only mark the fields.
package me.shedaniel.autoconfig.annotation;

public class ConfigEntry {
    /**
     * Without RUNTIME retention these are invisible to reflection, unlike Cloth Config's.
     */
    public static class Gui {
        public @interface CollapsibleObject {
            boolean startExpanded() default false;
        }

        public @interface Excluded {
        }

        public @interface Tooltip {
        }
    }
}
