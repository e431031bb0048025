/*
 * String constants naming the fields of an order filter, used to build queries without literal
 * field names. Plain fields are top-level constants. Each list-valued field gets a nested class:
 * its $ holds the list's name, and its VALUE holds the dotted path to the value field of every
 * element.
 */
package br.com.lorratia.mnt.business.model.filters;

public final class OrderFilterFields {

    public static final String ORDER_BY = "orderBy";
    public static final String EXCLUDE_DELAYED = "excludeDelayed";
    public static final String OPENING_DATE_TYPE = "openingDateType";
    public static final String OPENING_DATE_START = "openingDateStart";
    public static final String OPENING_DATE_END = "openingDateEnd";

    public static final String KEY = "key";

    /**
     * The dotted VALUE path lets a query match on the value field inside each element of the list,
     * not on the list itself.
     */
    public static final class TYPES {
        public static final String $ = "types";
        public static final String VALUE = "types.value";
    }

    public static final class EQUIPMENTS {
        public static final String $ = "equipments";
        public static final String VALUE = "equipments.value";
    }

    public static final class LOCATIONS {
        public static final String $ = "locations";
        public static final String VALUE = "locations.value";
    }

    public static final class SERVICES {
        public static final String $ = "services";
        public static final String VALUE = "services.value";
    }

    public static final class COST_CENTERS {
        public static final String $ = "costCenters";
        public static final String VALUE = "costCenters.value";
    }

    public static final class TYPES_OF_SERVICE {
        public static final String $ = "typesOfService";
        public static final String VALUE = "typesOfService.value";
    }


}
