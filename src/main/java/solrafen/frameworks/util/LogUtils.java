/*
 * Creates SLF4J loggers and keeps their levels in line with two global switches. getLogger
 * registers every logger it hands out, and changing either switch reapplies the level to each
 * registered logback logger.
 */
package solrafen.frameworks.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class LogUtils
{
  private static boolean globalDebugEnabled = false;
  private static boolean loggingOff = false;
  private static ArrayList loggers = new ArrayList();

  public static void setDebugMode(boolean debugEnabled)
  {
    globalDebugEnabled = debugEnabled;
    setLoggerLogLevels();
  }

  public static void turnLoggingOff(boolean turnLoggingOff)
  {
    loggingOff = turnLoggingOff;
    setLoggerLogLevels();
  }

  /**
   * Debug mode wins over the off switch; with neither set, the level is WARN.
   */
  public static void setLoggerLogLevel(Logger logbackLogger) 
  {
    if (globalDebugEnabled)
    {
      logbackLogger.setLevel(Level.DEBUG);
    }
    else if (loggingOff)
    {
      logbackLogger.setLevel(Level.OFF);
    }
    else
    {
      logbackLogger.setLevel(Level.WARN);
    }
  }

  public static void setLoggerLogLevels()
  {
    for (int i = 0; i < loggers.size(); i++)
    {
      Object logger = loggers.get(i);
      // Loggers from another SLF4J binding stay in the list but are left unchanged.
      if (logger instanceof Logger)
      {
        Logger logbackLogger = (Logger) logger;
        setLoggerLogLevel(logbackLogger);
      }
    }
  }
    
  public static org.slf4j.Logger getLogger(Class loggerClass)
  {
    org.slf4j.Logger logger = LoggerFactory.getLogger(loggerClass);
    if (logger instanceof Logger)
    {
      Logger logbackLogger = (Logger) logger;
      setLoggerLogLevel(logbackLogger);
    }
    // Added even when it is not a logback logger, and repeated calls for one class add it again.
    loggers.add(logger);
    return logger;
  }
  
}
