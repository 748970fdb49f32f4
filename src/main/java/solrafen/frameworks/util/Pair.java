/*
 * Holds a fixed first value and a replaceable second value, and serves as a Map.Entry.
 */
package solrafen.frameworks.util;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class Pair<A, B> implements Map.Entry<A, B>, Serializable {
    private static final long serialVersionUID = -3141317004822118531L;
    private final A mA;
    private B mB;

    public Pair(A pA, B pB)
    {
      mA     = pA;
      mB     = pB;
    }
    
    public Pair(Map.Entry<? extends A, ? extends B> entry)
    {
      mA     = entry.getKey();
      mB     = entry.getValue();
    }

    /**
     * Equal only to another Pair whose parts are equal, with nulls compared safely; another
     * Map.Entry type holding the same key and value is not equal.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Pair)) 
        {
          return false;
        }
        Pair e = (Pair)o;
        return ObjectUtils.equals(mA,e.getKey()) && ObjectUtils.equals(mB,e.getValue());
    }
    
    public A getA() { return mA; }
    public B getB() { return mB; }

    /** {@inheritDoc} */
    public A getKey()
    {
      return mA;
    }

    /** {@inheritDoc} */
    public B getValue()
    {
      return mB;
    }

    public int hashCode()
    {
      // XOR of both hashes, using 0 for null, as Map.Entry specifies, so equal pairs hash alike.
      return (mA == null ? 0 : mA.hashCode()) ^ (mB == null ? 0 : mB.hashCode());
    }
        
    /** {@inheritDoc} */
    public B setValue(B pB)
    {
      // Only the second value can change, and hashCode changes with it, so a Pair held in a
      // hash-based collection should not be updated.
      B oldValue = mB;
      mB     = pB;
      return oldValue;
    }

    public String toString()
    {
        return mA + "=" + mB;
    }
}
