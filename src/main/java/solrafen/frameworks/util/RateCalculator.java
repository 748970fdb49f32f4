package solrafen.frameworks.util;

/**
 * Calculate transfer rate based on registered data points.
 * The points are kept in a ring buffer sized from the number of
 * samples expected per period.
 */

public class RateCalculator
{
    private class UsecAndBytes
    {
        long elapsedUsec;
        long bytesWritten;
        
        UsecAndBytes()
        {
        }
        UsecAndBytes(long elapsedUsec, long bytesWritten)
        {
            this.elapsedUsec = elapsedUsec;
            this.bytesWritten = bytesWritten;
        }
    }
    
    int currentIndex = 0;
    UsecAndBytes data[];
    int period;
    
    /**
     * CTOR
     * @param periodUsec The longest duration to measure;
     * @param samplesPerPeriod How many times per period is it expected for data to be reported
     */
    public RateCalculator(int periodUsec, int samplesPerPeriod)
    {
        period = periodUsec;
        // Room for two periods of samples plus spare slots, so the history always reaches back a
        // full period.
        data = new UsecAndBytes[samplesPerPeriod * 2 + 10];
        clearData();
    }
    
    /**
     * Account for the data point
     * @param elapsedUsec The elapsed time in usecs from the transfer start
     * @param bytesWritten The total bytes transfered so far
     */
    public void addDataPt(long elapsedUsec, long bytesWritten)
    {
        // A point with the same time as the latest replaces its byte count instead of taking a
        // slot.
        if (data[currentIndex].elapsedUsec == elapsedUsec)
        {
            data[currentIndex].bytesWritten = bytesWritten;
            return;
        }
        
        // The oldest entry is overwritten once the buffer wraps.
        currentIndex++;
        
        if (currentIndex == data.length)
            currentIndex = 0;
        
        UsecAndBytes uab = new UsecAndBytes(elapsedUsec,   bytesWritten);
        
        data[currentIndex] = uab;
    }
    
    /**
     * Erase all data and history
     */
    public void clearData()
    {
        for (int i = 0; i < data.length; i++)
        {
            data[i] = new UsecAndBytes();
        }
    }
    
    /**
     * Calculate the transfer rate
     * @return The rate in Kbps
     * Note that this does a loop starting searching data most recent being most likely to be used.
     */
    public int getRateKbps()
    {
        long deltaT = data[currentIndex].elapsedUsec;
        long deltaB = data[currentIndex].bytesWritten;

        // Loop backwards from inserted index to the oldest one.
        for (int i = currentIndex - 1; true; --i)
        {
            // Check that the next index is not past the old data (when wrapping around array)
            if ( i < 0 )
                i = data.length - 1;
            // An unused slot or wrapping back to the newest entry ends the search; the comparison
            // then uses the oldest slot, the one after currentIndex.
            if (i == currentIndex || data[i].bytesWritten == 0)
            {
                // An unused slot means there is no history to measure against
                if (data[i].elapsedUsec == 0)
                    return 0;
                
                
                // Measure against the oldest entry in the buffer
                if (currentIndex != data.length - 1 )
                {
                    if (deltaT < data[currentIndex+1].elapsedUsec)
                    {
                        // Time is treated as a wrapping 32-bit microsecond counter: if it went
                        // backwards, the gap is taken across the wrap.
                        deltaT += 4294967296L - data[currentIndex+1].elapsedUsec;
                    }
                    else
                    {
                        deltaT -= data[currentIndex+1].elapsedUsec;
                    }
                    deltaB -= data[currentIndex+1].bytesWritten;
                }
                else
                {
                    if (deltaT < data[0].elapsedUsec)
                    {
                        deltaT += 4294967296L - data[0].elapsedUsec;
                    }
                    else
                    {
                        deltaT -= data[0].elapsedUsec;
                    }
                    deltaB -= data[0].bytesWritten;
                }
                break;
            }
            
            // Entries newer than one period back are skipped, so the rate spans at least one
            // period when history allows.
            // The gap is taken modulo 2^32, as the counter wraps.
            if (((deltaT - data[i].elapsedUsec) & 0xFFFFFFFFL) < period)
            {
                continue;
            }
            
            if (deltaT < data[i].elapsedUsec)
            {
                deltaT += 4294967296L - data[i].elapsedUsec;
            }
            else
            {
                deltaT -= data[i].elapsedUsec;
            }

            deltaB -= data[i].bytesWritten;
            break;
        }
        
        if (deltaT == 0)
        {
            return 0;
        }
        
        // Bytes per microsecond times 8000 is kilobits per second, e.g. 1250 bytes in 1000 us
        // gives 10000 Kbps.
        return (int)(8000 * deltaB / deltaT);
    }
}
