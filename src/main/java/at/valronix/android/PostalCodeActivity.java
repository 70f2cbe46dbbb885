/*
 * Hotspot list of type POSTAL_CODE, sorted by postalCode, city, _ordername and street1.
 */
package at.valronix.android;

public class PostalCodeActivity extends SearchableListActivity {

    private static final String ORDER_BY = "postalCode, city, _ordername, street1 COLLATE UNICODE";

    @Override
    HotspotAdapter.HotspotListType getHotSpotListType() {
        return HotspotAdapter.HotspotListType.POSTAL_CODE;
    }

    @Override
    protected String getOrderBy() {
        return ORDER_BY;
    }
}
