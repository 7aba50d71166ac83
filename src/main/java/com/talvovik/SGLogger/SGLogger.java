/*
 * Builds one log4j2 file logger per instance at run time and forwards messages to it.
 * InitializeAllLogger must run first: it takes the folder from VacuumLogger's configured log path,
 * registers a size-rolled appender and a non-additive logger under a unique key in the shared
 * LoggerContext, and binds log4j to that logger; until then log4j is null. CloseAppender undoes
 * both registrations and stops the appender.
 */
package com.talvovik.SGLogger;

import com.talvovik.VacuumLogger.VacuumLogger;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Logger of one run: a size-rolled log4j2 file at <LogPath>/log/<logLoc>/<name>.log, built the way
 * VacuumLogger builds its file. CloseAppender closes the file, so the next logger of the same run
 * starts clean.
 */
public class SGLogger {
	/**
	 * The file rolls once it passes maxFileSize bytes; at most maxFileCount numbered archives are
	 * kept.
	 */
	static long maxFileSize = 20971520;
	static int maxFileCount = 5;
	/**
	 * Shared by all instances, so two loggers with the same name still get distinct appender and
	 * logger keys, e.g. SGLogger_1_Vacuum and SGLogger_2_Vacuum.
	 */
	static AtomicInteger loggerCount = new AtomicInteger();
	Logger log4j = null;
	Appender appender;
	String loggerKey;

	public void InitializeAllLogger(String logLoc, String name) {
		// Log/@LogPath, read and normalized as VacuumLogger reads it.
		new VacuumLogger().ParseSgConfAndGetLogPath();
		String logDir = VacuumLogger.GetConfLogPath();
		// An empty LogPath gives the relative folder log/<logLoc>/, so the file lands under the
		// process's working folder.
		logDir = (logDir.isEmpty() ? "" : logDir + "/") + "log/" + logLoc + "/";
		loggerKey = "SGLogger_" + loggerCount.incrementAndGet() + "_" + name;
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m%n").build();
		// The %i index names the archives <name>-1.log.gz, <name>-2.log.gz and so on; append keeps
		// lines already in the file.
		appender = RollingFileAppender.newBuilder().setConfiguration(config).setName(loggerKey).setLayout(layout).withFileName(logDir + name + ".log")
				.withAppend(true).withFilePattern(logDir + name + "-%i.log.gz")
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxFileCount)).build()).build();
		appender.start();
		config.addAppender(appender);
		AppenderRef[] refs = new AppenderRef[] { AppenderRef.createAppenderRef(loggerKey, null, null) };
		// Additivity false keeps these lines out of parent and root appenders; level INFO lets
		// info, warn and error through.
		LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false).withLevel(Level.INFO).withLoggerName(loggerKey)
				.withConfig(config).withRefs(refs).build();
		loggerConfig.addAppender(appender, null, null);
		config.addLogger(loggerKey, loggerConfig);
		// updateLoggers makes the context apply the new LoggerConfig before getLogger hands out
		// the logger for loggerKey.
		ctx.updateLoggers();
		log4j = LogManager.getLogger(loggerKey);
	}

	public void info(String message, Object... params) {
		log4j.info(message, params);
	}

	public void warn(String message) {
		log4j.warn(message);
	}

	public void error(String message) {
		log4j.error(message);
	}

	public void error(String message, Throwable t) {
		log4j.error(message, t);
	}

	public void CloseAppender() {
		// Nothing to close when InitializeAllLogger failed before building the file.
		if (appender == null)
			return;
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		// The logger is detached and the context refreshed before the appender is removed and
		// stopped, so no logger still routes to it.
		config.removeLogger(loggerKey);
		ctx.updateLoggers();
		((AbstractConfiguration) config).removeAppender(loggerKey);
		appender.stop();
	}
}
