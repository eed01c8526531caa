// Stand-in for the host's com.inet.config.structure.model.UnitConfigProperty (only its Unit is used).
package com.inet.config.structure.model;

/**
 * A number setting with selectable units.
 */
public class UnitConfigProperty {

    /**
     * A unit: the factor from the stored value to the unit, and the label of the unit.
     */
    public static class Unit {

        private double factor;

        private String label;

        /**
         * @param factor the factor from the stored value to this unit
         * @param label the localized label
         */
        public Unit( double factor, String label ) {
            this.factor = factor;
            this.label = label;
        }
    }
}
