package pl.sellero.sfa.data;

/**
 * Simple bean holding location manager parameters.
 */
public class LocationManagerParams {

    /**
     * Result codes 1 to 4 are distinct from the SECONDARY_EVENT_* codes (11, 21, 22), so the two
     * sets cannot be confused.
     */
    public final static int LOCATION_SAVED_RESULT = 1;

    public final static int NO_LOCATION_REASON_SAVED = 2;

    public final static int LOCATION_READ = 3;

    public final static int LOCATION_NOT_READ = 4;

    /**
     * Secondary event type when LM is reading data based on GPS data.
     */
    public final static int SECONDARY_EVENT_READ_GPS = 11;

    /**
     * Secondary event type when LM is reading data based on action on button on screen.
     */
    public final static int SECONDARY_EVENT_TYPE_ON_BUTTON = 21;

    /**
     * Secondary event type when LM is reading data based on action on item on map.
     */
    public final static int SECONDARY_EVENT_TYPE_ON_ITEM = 22;

    private int paramInteger;

    private int paramAction;

    private boolean paramBoolean = false;

    /**
     * Coordinates are held as Strings and stay null until set.
     */
    private String coordX;

    private String coordY;

    /**
     * Defaults to 0, which matches none of the result constants 1 to 4, so an unset result is
     * distinguishable.
     */
    private int result = 0;

    /**
     * Defaults to -1, outside every SECONDARY_EVENT_* value, until a setter assigns one.
     */
    private int secondaryEvent = -1;

    private int secondaryEventType = -1;

    public int getParamInteger() {
        return paramInteger;
    }

    public void setParamInteger(int paramInteger) {
        this.paramInteger = paramInteger;
    }

    public int getParamAction() {
        return paramAction;
    }

    public void setParamAction(int paramAction) {
        this.paramAction = paramAction;
    }

    public boolean getParamBoolean() {
        return paramBoolean;
    }

    public void setParamBoolean(boolean b) {
        this.paramBoolean = b;
    }

    public String getCoordX() {
        return coordX;
    }

    public void setCoordX(String coordX) {
        this.coordX = coordX;
    }

    public String getCoordY() {
        return coordY;
    }

    public void setCoordY(String coordY) {
        this.coordY = coordY;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getSecondaryEvent() {
        return secondaryEvent;
    }

    public void setSecondaryEvent(int secondaryEvent) {
        this.secondaryEvent = secondaryEvent;
    }

    public int getSecondaryEventType() {
        return secondaryEventType;
    }

    public void setSecondaryEventType(int secondaryEventType) {
        this.secondaryEventType = secondaryEventType;
    }
}
