/*
 * String constants naming the fields of a request filter, used to build queries without literal
 * field names. Plain fields are top-level constants. Each list-valued field gets a nested class:
 * its $ holds the list's name, and its VALUE holds the dotted path to every element's value field.
 */
package br.com.lorratia.mnt.business.model.filters;

public final class RequestFilterFields {

    public static final String ORDER_BY = "orderBy";
    public static final String OPENING_DATE_TYPE = "openingDateType";
    public static final String OPENING_DATE_START = "openingDateStart";
    public static final String OPENING_DATE_END = "openingDateEnd";

    public static final String KEY = "key";

    /**
     * The dotted VALUE path targets the value field of each element within the situations list.
     */
    public static final class SITUATIONS {
        public static final String $ = "situations";
        public static final String VALUE = "situations.value";
    }

    public static final class LOCATIONS {
        public static final String $ = "locations";
        public static final String VALUE = "locations.value";
    }

    public static final class TYPES {
        public static final String $ = "types";
        public static final String VALUE = "types.value";
    }

    public static final class EQUIPMENTS {
        public static final String $ = "equipments";
        public static final String VALUE = "equipments.value";
    }

    public static final class SERVICE_TYPES {
        public static final String $ = "serviceTypes";
        public static final String VALUE = "serviceTypes.value";
    }

    public static final class COST_CENTERS {
        public static final String $ = "costCenters";
        public static final String VALUE = "costCenters.value";
    }

}
