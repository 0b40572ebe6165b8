/*
 * Holds a transfer rate in bytes per second, with the kilo and mega forms derived by dividing by
 * 1024, plus the start time of the measurement.
 */
package pl.sellero.sfa.utils.internet;

import lombok.Getter;
import lombok.ToString;

@ToString(includeFieldNames = true)
@Getter
public class DataTransferSpeed {

    private Float bps;
    private Float kbps;
    private Float mbps;
    private String timeStart;
    private Long startMillis;

    public DataTransferSpeed(Float bps, String timeStart, Long startMillis) {
        this.timeStart = timeStart;
        this.startMillis = startMillis;
        this.bps = bps;
        this.kbps = bps / 1024;
        this.mbps = kbps / 1024;
    }

    public Float getBps() {
        return this.bps;
    }

    /**
     * Recomputes both derived rates so they stay in step. For example, 2097152 gives 2048 and then
     * 2.
     */
    public void setBps(final Float bps) {
        this.bps = bps;
        this.kbps = bps / 1024;
        this.mbps = kbps / 1024;
    }
}
