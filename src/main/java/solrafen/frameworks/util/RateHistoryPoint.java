package solrafen.frameworks.util;

/**
 * A time and transfer rate for showing the rate over time for a transfer
 * 
 */

public class RateHistoryPoint
{
    /**
     * Time in microseconds paired with the rate in Kbps at that moment.
     */
    public long timeUs;
    public int rateKbps;

    /**
     * Constructor.
     * 
     * @param timeUs time
     * @param rateKbps transfer rate
     */
    public RateHistoryPoint(final long timeUs, final int rateKbps)
    {
        this.timeUs = timeUs;
        this.rateKbps = rateKbps;
    }
}
