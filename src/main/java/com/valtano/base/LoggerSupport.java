package com.valtano.base;

import com.valtano.util.LogUtils;
import com.valtano.util.Util;
import com.valtano.util.log.Log4JLogger;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

public class LoggerSupport
{

  /**
   * Runs once when the class is first used, so calling any static member (even the empty init())
   * sets up logging first.
   */
  static
  {
    ClassLoader cl = LoggerSupport.class.getClassLoader();
    Class logManager = null;
    Class logger = null;
    Class log4jLogger = null;

    // The loads run in order and stop at the first missing class, so any later ones stay null and
    // checkInitialLogging can receive nulls.
    try
    {
      logManager = cl.loadClass("org.apache.log4j.LogManager");
      logger = cl.loadClass("org.apache.log4j.Logger");
      // Make sure jar we need is around
      log4jLogger = cl.loadClass(Log4JLogger.class.getName());
    }
    catch (ClassNotFoundException ex)
    {
      // Ignore
    }
    LogUtils.checkInitialLogging(logManager, logger, log4jLogger);
  }

  public static final String       DEST         = "dest";

  public static final String       CONTENT      = "content";

  public static final String       FORMAT       = "format";

  public static final String       PREFS_CONTENT = "com.valtano.logger.content";

  public static final String       PREFS_DEST   = "com.valtano.logger.dest";

  /**
   * Directory within the jar that contains the log prop files.
   */
  public static final String       LOGPROPS_DIR = "logprops";

  public static final String       NONE         = "none";

  /**
   * Resolves to "logprops/format/debug", used when setupLogging gets no format.
   */
  public static final String DEFAULT_FORMAT = LOGPROPS_DIR + "/" + FORMAT + "/"
                                                    + "debug";

  //**********************************************************************
  //
  // Utilities for obtaining and configuring Loggers
  //
  // In certain runtime environments it is important that the logging
  // subsystem be initialized in a particular way - these methods
  // provide access to our general default logging after that initialization
  // is performed
  //
  //**********************************************************************

  /**
   * Initialize the logging structure.
   */
  public static void init()
  {
    // Does nothing - just calls the static initializer above
  }

  /**
   * Create a logger with the appropriate name
   */
  public static Log makeLogger(String name)
  { 
    return LogUtils.makeLogger(name);
  }
  
  /**
   * Create a logger based on the calling class
   */
  public static Log makeLogger()
  {
    String className = Util.getCallingMethodClassName(1);
    return makeLogger(className);
  }

  /**
   * Logger based on the class name.
   */
  public static Log makeLogger(Class cls)
  {
    return makeLogger(cls.getName());
  }

  /**
   * Turn off (basically) all hibernate logging. Do this if you're using
   * hibernate.
   */
  public static void logHibernateNone()
  {
    Properties logProps = new Properties();
    // Level OFF drops all org.hibernate events. The "none" appender is defined only because the
    // setting names it.
    logProps.setProperty("log4j.logger.org.hibernate", "OFF, none");
    logProps.setProperty("log4j.appender.none", "org.apache.log4j.ConsoleAppender");
    logProps.setProperty("log4j.appender.none.layout", "org.apache.log4j.PatternLayout");
    logProps.setProperty("log4j.appender.none.layout.ConversionPattern", "%-4r [%t] %-5p %c %x - %m%n");
    LogUtils.configureLog(logProps);
  }

  /**
   * Set up the logger for a given destination, content and format.
   * 
   * @param dest
   *          the properties file that specifies the destination of the log
   *          output
   * @param content
   *          the properties file that specify the content of the log output
   * @param format
   *          the properties file that specifies the output format the log
   *          output
   * @param runtime
   *          used to locate the properties files
   */
  public static void setupLogging(String dest, String content, String format, AppRuntime runtime)
  {
    // The word "none" means the same as null for dest and content.
    if (dest != null && dest.equals(NONE))
      dest = null;
    if (content != null && content.equals(NONE))
      content = null;
    if (format == null)
      format = DEFAULT_FORMAT;
    
    // With no destination or content, com.valtano logging is switched off and runtime is never
    // touched, so runtime may be null here.
    if (dest == null || content == null)
    {
      Properties logProps = new Properties();
      logProps.setProperty("log4j.logger.com.valtano", "OFF");
      LogUtils.configureLog(logProps);
      return;
    }

    Properties logProps = new Properties();

    // Files load in this order into one Properties, so a key in a later file replaces the same key
    // from an earlier one. A missing resource throws IllegalArgumentException, which this catch
    // does not take.
    try
    {
      URL url = runtime.getResource(dest);
      if (url == null)
        throw new IllegalArgumentException("Can't find destination logging for: " + dest);
      InputStream urlIn = url.openStream();
      logProps.load(urlIn);
      urlIn.close();

      url = runtime.getResource(content);
      if (url == null)
        throw new IllegalArgumentException("Can't find content logging for: " + content);
      urlIn = url.openStream();
      logProps.load(urlIn);
      urlIn.close();
      
      url = runtime.getResource(format);
      if (url == null)
        throw new IllegalArgumentException("Can't find format logging for: " + format);
      urlIn = url.openStream();
      logProps.load(urlIn);
      urlIn.close();
    }
    catch (IOException ex)
    {
      Util.impossible("When setting up: " + dest, ex);
    }

    LogUtils.configureLog(logProps);
  }

  public static void setupLogging(AppEditor editor)
  {
    if (editor == null)
    {
      setupLogging(null, null, null, null);
      return;
    }
    
    // Get information from our prefs
    String pluginId = editor.getPluginId();
    IPreferencesService service = Platform.getPreferencesService();
    // A missing preference yields null, which turns logging off; the format always falls back to
    // DEFAULT_FORMAT.
    String dest = service.getString(pluginId, PREFS_DEST, null, null);
    String content = service.getString(pluginId, PREFS_CONTENT, null, null);
    setupLogging(dest, content, null, editor.getRuntime());
  }
  
  public static void logSocketAll(AppRuntime editor)
  {
    // Each path is relative to the runtime's resources, for example "logprops/dest/socket-4560"
    // and "logprops/content/all".
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/socket-4560", LOGPROPS_DIR
                                                             + "/" + CONTENT + "/all",
                 null,editor);
  }

  public static void logConsoleAll(AppRuntime editor)
  {
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/" + "console", LOGPROPS_DIR
                                                             + "/" + CONTENT + "/all",
                 null,editor);
  }

  public static void logConsole(String content, AppRuntime editor)
  {
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/" + "console", LOGPROPS_DIR
                                                             + "/" + CONTENT + "/" + content,
                 null, editor);
  }
  
  public static void logConsole(String content, String format, AppRuntime editor)
  {
    // A null format becomes the text "logprops/format/null" here, not DEFAULT_FORMAT.
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/" + "console", LOGPROPS_DIR
                                                             + "/" + CONTENT + "/" + content,
                 LOGPROPS_DIR + "/" + FORMAT + "/" + format,
                 editor);
  }

  public static void logConsoleQuery(AppRuntime editor)
  {
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/console", LOGPROPS_DIR
                                                        + "/" + CONTENT + "/query",
                 null,editor);
  }

  public static void logFileAll(AppRuntime editor)
  {
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/" + "file", LOGPROPS_DIR + "/" + CONTENT
                                                          + "/all",
                 null, editor);
  }

  public static void logSocketQuery(AppRuntime editor)
  {
    setupLogging(LOGPROPS_DIR + "/" + DEST + "/socket-4560",
                 LOGPROPS_DIR + "/" + CONTENT + "/query",
                 null,editor);
  }

  public static void logNone()
  {
    // Only the AppEditor overload takes a single argument, so this null takes the logging-off
    // path.
    setupLogging(null);
  }

  public static Properties getBaseLogProps()
  {
    // Returns a new instance on each call, so callers can add keys without affecting other
    // callers. The root logger goes to the console at DEBUG.
    Properties logProps = new Properties();

    logProps.setProperty("log4j.rootLogger", "DEBUG, console");
    logProps.setProperty("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
    logProps.setProperty("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
    logProps.setProperty("log4j.appender.console.layout.ConversionPattern", "%-4r [%t] %-5p %c %x - %m%n");
    return logProps;
  }

  public static void logConsole(Class[] classes)
  {
    Properties logProps = getBaseLogProps();

    // A null array throws NullPointerException. An empty one leaves only the base settings.
    for (int i = 0; i < classes.length; i++)
    {
      logProps.setProperty("log4j.logger." + classes[i].getName(), "DEBUG");
    }
    // Prints the final settings to standard output before applying them.
    System.out.println(logProps);
    LogUtils.configureLog(logProps);
  }

  public static void logLogger(String logger)
  {
    Properties logProps = getBaseLogProps();
    logProps.setProperty("log4j.logger." + logger, "DEBUG");
    System.out.println(logProps);
    LogUtils.configureLog(logProps);
  }

  public static void logConsoleAll()
  {
    // Builds the settings inline and needs no AppRuntime, unlike the overload that loads files
    // from logprops.
    Properties logProps = new Properties();
    logProps.setProperty("log4j.logger.com.valtano", "DEBUG");
    logProps.setProperty("log4j.rootLogger", "DEBUG, console");
    logProps.setProperty("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
    logProps.setProperty("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
    logProps.setProperty("log4j.appender.console.layout.ConversionPattern", "%-4r [%t] %-5p %c %x - %m%n");
    LogUtils.configureLog(logProps);
  }

  public static void logFileAll()
  {
    Properties logProps = new Properties();
    logProps.setProperty("log4j.logger.com.valtano", "DEBUG");
    logProps.setProperty("log4j.rootLogger", "DEBUG, file");
    logProps.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
    // A relative name, so the file is created in the process working directory.
    logProps.setProperty("log4j.appender.file.File", "log4jout.txt");
    // The file is overwritten each time this configuration is applied.
    logProps.setProperty("log4j.appender.file.Append", "false");
    logProps.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
    logProps.setProperty("log4j.appender.file.layout.ConversionPattern", "%-4r [%t] %-5p %c %x - %m%n");
    LogUtils.configureLog(logProps);
  }
}
