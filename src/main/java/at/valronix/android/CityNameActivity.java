package at.valronix.android;

public class CityNameActivity extends SearchableListActivity {

    /**
     * Sorts by city, then postal code, name and street. COLLATE UNICODE applies to street1 only.
     */
    private static final String ORDER_BY = "city, postalCode, _ordername, street1 COLLATE UNICODE";

    @Override
    HotspotAdapter.HotspotListType getHotSpotListType() {
        return HotspotAdapter.HotspotListType.CITY;
    }

    @Override
    protected String getOrderBy() {
        return ORDER_BY;
    }
}
