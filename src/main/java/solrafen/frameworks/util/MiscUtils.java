/*
 * Small platform helpers: operating-system detection cached after the first lookup, random
 * numbers, free local ports, and a reversible XOR scramble of strings into hex text. All the OS
 * checks go through getOs, so the first call fixes the answer for the process.
 */
package solrafen.frameworks.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MiscUtils
{
  public enum Os
  {
    LINUX("Linux"),
    MAC("Mac"),
    UNKNOWN("Unknown"),
    WINDOWS("Windows");

    /**
     * Any name without indows or Mac/mac, such as FreeBSD, counts as LINUX; UNKNOWN is never
     * returned here.
     */
    public static Os fromString(String name)
    {
      Os os;
      if (name.contains("indows"))
      {
        os = WINDOWS;
      }
      else if (name.contains("Mac") ||
               name.contains("mac"))
      {
        os = MAC;
      }
      else
      {
        os = LINUX;
      }
      LOGGER.debug("Detected OS: " + os + " (" + name + ")");
      return os;
    }

    public String name;

    Os(String Name)
    {
      name = Name;
    }

    public String toString()
    {
      return name;
    }
  }
  public static Os cachedOs = null;
  // also used to decode simple scrambles
  static final String  ENCODING = "UTF-8";
  public static final Logger  LOGGER   = LogUtils.getLogger(MiscUtils.class);
  private static final Random  numGen = new Random(System.currentTimeMillis());

  public static int genRandNum()
  {
    return Math.abs(numGen.nextInt());
  }
  
  public static Os getOs()
  {
    if (cachedOs == null)
    {
      cachedOs = Os.fromString(System.getProperty("os.name"));
    }
    return cachedOs;
  }

  /**
   * Tries ports from 49152 to 65534, since Math.random stays below 1, and returns the first one
   * that binds on loopback, retrying without limit.
   */
  public static int getRandomPort()
  {
    while (true)
    {
      int port = (int) (Math.random() * 16383.0 + 49152.0);
      final Socket socket = new Socket();

      try
      {
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        socket.close();
        return port;
      }
      catch (IOException e)
      {
        // continue, with the unbound socket released
        IOUtils.closeQuietly(socket);
      }
    }
  }

  public static boolean isLinux()
  {
    if (getOs() == Os.LINUX)
    {
      return true;
    }
    return false;
  }

  public static boolean isMac()
  {
    if (getOs() == Os.MAC)
    {
      return true;
    }
    return false;
  }

  public static boolean isPosix()
  {
    return isLinux() || isMac();
  }

  public static boolean isWindows()
  {
    if (getOs() == Os.WINDOWS)   
    {
      return true;
    }
    return false;
  }

  /**
   * Inverse of unscramble: UTF-8 bytes, then XOR, then hex text.
   */
  public static String scramble(String unscrambled, String key)
  {
    try
    {
      return ConversionUtils.toHex(scrambleUnscrambleBytes(unscrambled.getBytes(ENCODING),
                                                           key));
    }
    catch (UnsupportedEncodingException e)
    {
      LOGGER.error(e.getLocalizedMessage(),e);
      throw new Error(e);
    }
  }

  /**
   * XORs each byte with the key's UTF-8 bytes, cycling through the key. Applying it twice with the
   * same key restores the input: 0x41 with key byte 0x20 gives 0x61, and 0x61 gives 0x41 again. An
   * empty key is replaced by a fixed built-in key.
   */
  public static byte[] scrambleUnscrambleBytes(byte[] pass, String key)
  {
    if (key.length() == 0)
      key = "<SCRAMBLE_KEY>";

    byte[] s;
    try
    {
      s = key.getBytes(ENCODING); 
    }
    catch(Exception e)
    {
      LOGGER.error(e.getLocalizedMessage(),e);
      throw new Error(e);
    }
    
    byte[] r = new byte[pass.length];
    for (int i = 0; i < pass.length; i++)
    {
      Integer integer = new Integer(pass[i] ^ s[i % s.length]);
      r[i] = integer.byteValue();
    }
    
    return r;
  }

  public static String unscramble(String scrambled, String key)
  {
    try
    {
      return new String(scrambleUnscrambleBytes(ConversionUtils.toBytesFromHex(scrambled), key),
                        ENCODING);
    }
    catch (UnsupportedEncodingException e)
    {
      LOGGER.error(e.getLocalizedMessage(),e);
      throw new Error(e);
    }
  }
}
