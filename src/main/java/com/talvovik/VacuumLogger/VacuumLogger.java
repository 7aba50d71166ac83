/*
 * Builds log4j2 loggers at runtime that write to rolling files. InitializeLogger looks up the
 * backup and client names for a repository in MySQL, reads a base log path from
 * conf/SGConfiguration.conf through ParseSgConfAndGetLogPath, and composes a per-repository
 * directory from them. It then registers a size-rolling file appender and a logger named
 * "Repo_<id>" in the current logger context. The static confLogPath is shared by every instance
 * and is set as a side effect of parsing. CloseAppender uses the logger and appender that
 * InitializeLogger created, so it must come after it; GetLoggerUtilObject builds a separate
 * fixed-path logger and uses no instance state.
 */
package com.talvovik.VacuumLogger;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VacuumLogger {
	/**
	 * Stays null until InitializeLogger runs; GetLoggerObject returns this reference and
	 * CloseAppender logs through it.
	 */
	Logger log4j = null;
	Appender appender;
	/**
	 * Size in bytes at which the active file is rolled; it is passed as a string to
	 * SizeBasedTriggeringPolicy, and both logger builders use it.
	 */
	static long maxVacFileSize = 20971520;
	/**
	 * Highest rolled-file index that DefaultRolloverStrategy keeps, shared by both logger
	 * builders.
	 */
	static int maxVacFileCount = 5;
	/**
	 * Static, so the last path parsed is seen by every instance; while it is empty, log paths stay
	 * relative to the working directory.
	 */
	static String confLogPath = "";
	int repoID;

	public void InitializeLogger(int repoID, int port) {
		this.repoID = repoID;
		String clientName = "";
		String backupName = "";
		MySQLWrapper mySQL = new MySQLWrapper();
		MySQLWrapper.DBPort = port;
		mySQL.SetIsReadOnlyConnection(true);
		mySQL.Initialize("", 0);
		TreeMap<String, String> backupAndClientMap;
		try {
			// The map goes from backup name to client name.
			backupAndClientMap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
		} finally {
			// Releases the connection even if the query throws.
			mySQL.Finalize();
		}
		// If the map holds several entries, the names from the last key in TreeMap order are kept.
		// If it is empty, both names stay "" and their directory levels are skipped below.
		for (String key : backupAndClientMap.keySet()) {
			backupName = key;
			clientName = backupAndClientMap.get(key);
		}
		String logLoc = "";
		// On a parse failure confLogPath keeps whatever value it already had.
		ParseSgConfAndGetLogPath();
		System.out.println("$$$ confLogPath " + confLogPath + "\n");
		System.out.println("$$$ clientName " + clientName + "\n");
		System.out.println("$$$ backupName " + backupName + "\n");
		if (!confLogPath.isEmpty()) {
			logLoc += confLogPath + "/";
		}
		System.out.println("$$$ logLoc" + " " + logLoc);
		// Example: confLogPath "/opt/sg", client "C1" and backup "B1" give
		// "/opt/sg/log/C1/B1/Vacuum/Vacuum.log", with rolled files "Vacuum-1.log.gz" and so on in
		// the same folder.
		logLoc += "log/";
		if (!clientName.isEmpty()) {
			logLoc += clientName;
			logLoc += "/";
		}
		if (!backupName.isEmpty()) {
			logLoc += backupName;
			logLoc += "/";
		}

		logLoc += "Vacuum";
		logLoc += "/";
		String vacuumLogFileName = logLoc + "Vacuum.log";
		String truncatedLogFilePattern = logLoc + "Vacuum-%i.log.gz";
		// Keyed by repository ID, so each repository gets its own logger; CloseAppender removes
		// the logger under this same name.
		String loggerKey = "Repo_" + repoID;
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n").build();
		appender = RollingFileAppender.newBuilder().setConfiguration(config).setName("RollAppender").setLayout(layout).withFileName(vacuumLogFileName)
				.withAppend(true).withFilePattern(truncatedLogFilePattern)
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxVacFileCount)).build()).build();
		if (appender == null) {
			System.out.println("Appender is Null");
		}

		appender.start();
		config.addAppender(appender);
		AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
		AppenderRef[] refs = new AppenderRef[] { ref };
		// Additivity false keeps these events out of parent appenders. Location is included so
		// that %F and %L in the pattern can be resolved.
		LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO).withLoggerName(loggerKey).withIncludeLocation(String.valueOf(true))
				.withConfig(config).withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);
		config.addLogger(loggerKey, loggerConfig);
		// Existing Logger instances pick up the new configuration here, before getLogger below
		// returns the logger for this key.
		ctx.updateLoggers();
		log4j = LogManager.getLogger(loggerKey);
	}

	/**
	 * Normalises backslashes to forward slashes and drops one trailing slash, so "C:\sg\" becomes
	 * "C:/sg". Any exception is printed and swallowed, and confLogPath is left unchanged.
	 */
	public void ParseSgConfAndGetLogPath() {
		String LogPath = "";
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the configuration file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder;
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if (dbEle != null) {
				dbEle.getAttribute("ID");
			}

			dbEle = (Element) doc.getElementsByTagName("Log").item(0);
			if (dbEle != null) {
				LogPath = dbEle.getAttribute("LogPath");
				LogPath = LogPath.replace("\\", "/");
				// Only a single trailing slash is removed.
				if (LogPath.endsWith("/")) {
					LogPath = LogPath.substring(0, LogPath.length() - 1);
				}
				SetConfLogPath(LogPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Logger GetLoggerObject() {
		return log4j;
	}

	@SuppressWarnings("deprecation")
	public static Logger GetLoggerUtilObject() {
		String loggerKey = "S3DBcompareLog";
		String logLoc = "log/S3DBcompare.log";
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n").build();
		Appender appender = RollingFileAppender.newBuilder().setConfiguration(config).setName("RollAppender").setLayout(layout).withFileName(logLoc).withAppend(true)
				.withFilePattern("log/S3DBcompare-%d{MM-dd-yy}-%i.log.gz").withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxVacFileCount)).build()).build();
		if (appender == null) {
			System.out.println("Appender is Null");
		}
		appender.start();
		config.addAppender(appender);
		AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
		AppenderRef[] refs = new AppenderRef[] { ref };
		LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO).withLoggerName(loggerKey).withIncludeLocation(String.valueOf(true)).withConfig(config)
				.withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);
		config.addLogger(loggerKey, loggerConfig);
		ctx.updateLoggers();

		return LogManager.getLogger(loggerKey);
	}

	public static String GetConfLogPath() {
		return confLogPath;
	}

	public static void SetConfLogPath(String LogPath) {
		// Prints the previous value before it is replaced.
		System.out.println("$$$ Setting logLoc" + " " + confLogPath);
		confLogPath = LogPath;
	}

	/**
	 * Writes one last line, removes the "Repo_<id>" logger configuration and refreshes the loggers
	 * before the appender is stopped, so the logger no longer routes events to a stopped appender.
	 */
	public void CloseAppender() {
		System.out.println("Closing Log appender :repoID :" + repoID);
		log4j.info("Closing Log appender :repoID :" + repoID);
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		ctx.getConfiguration().removeLogger("Repo_" + repoID);
		ctx.updateLoggers();
		appender.stop();
		System.out.println("After Closing Log appender :repoID :" + repoID);
	}
}
