/*
 * Holder of distributionChannelSloId and the long values krdTimeStart and krdTimeEnd, set once in
 * the constructor and never changed; getters read them and Lombok adds toString.
 */
package pl.sellero.sfa.data;

import lombok.ToString;

@ToString
public class KrdData {
    private int distributionChannelSloId;
    private long krdTimeStart;
    private long krdTimeEnd;

    public KrdData(int distributionChannelSloId, long krdTimeStart, long krdTimeEnd) {
        this.distributionChannelSloId = distributionChannelSloId;
        this.krdTimeStart = krdTimeStart;
        this.krdTimeEnd = krdTimeEnd;
    }

    public int getDistributionChannelSloId() {
        return distributionChannelSloId;
    }

    public long getKrdTimeStart() {
        return krdTimeStart;
    }

    public long getKrdTimeEnd() {
        return krdTimeEnd;
    }
}
