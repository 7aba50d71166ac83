/*
 * Runs a vacuum session for a repository. main reads its arguments: "CompareFullBackupDbAndS3"
 * starts a full-backup comparison; any other first argument is parsed as a repo ID, with the
 * second argument as a boolean. StartVac works in two phases. First it opens a short-lived logger
 * and a read-only database connection to decide whether to skip the repo. Then it opens a fresh
 * logger at the path GetLoggerLocation builds and drives a VacuumThread through Initialize, the
 * XML parse and the vacuum call. Every method reassigns the shared log4j field, and each logger it
 * opens is closed in a finally block.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TreeMap;

public class StartVacuumProcess {
	//Global Member Variable
	SGLogger log4j;
	//this flag is used to identify the vacuum database version
	public static final int MYSQL_AND_MONGO = 1;
	public static final int POSTGRESQL = 2;
	/**
	 * When true, StartVac never takes the early skip, so SetIsVacuumUtil must be called before
	 * StartVac.
	 */
	public boolean m_isVacuumUtil = false;

	

	/**
	 * Missing arguments or a non-numeric repo ID throw inside the try, and the catch below prints
	 * them, so main itself never fails on bad input.
	 */
	public static void main(String[] args) throws IOException{


		try {
			StartVacuumProcess startVacuumProcess = new StartVacuumProcess();
			
			if (args[0].equals("CompareFullBackupDbAndS3")) {
				startVacuumProcess.CompareFullBackups();
			}else{
				startVacuumProcess.StartVac(Integer.parseInt(args[0]), "","",Boolean.parseBoolean(args[1]));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("$$$ Error in running vacuum :" + t.getMessage());
		}
	}

	/**
	 * Uses the default database port 32010.
	 */
	public void StartVac(int repoID, String a_strSubLevelName, String a_strVMSubLevelName, boolean a_isVembuPro) {
		this.StartVac(repoID, a_strSubLevelName, 32010, a_strVMSubLevelName, a_isVembuPro);
	}

	/**
	 * Phase one only decides whether to return early; phase two does the vacuum.
	 */
	public void StartVac(int repoID, String a_strSubLevelName, int port, String a_strVMSubLevelName, boolean a_isVembuPro) {

		SGLogger tempVacuumLogger = null;
		MySQLWrapper mySQL = null;
		try {
			tempVacuumLogger=new SGLogger();
			String logLoc = GetLoggerLocation(repoID, port);
			tempVacuumLogger.InitializeAllLogger(logLoc,"Vacuum");
			log4j = tempVacuumLogger;
			mySQL = new MySQLWrapper();
			mySQL.SetRepoID(repoID);
			mySQL.SetLoggerObject(log4j);
			mySQL.SetIsReadOnlyConnection(true);
			mySQL.Initialize("", -1);
			int backupGroupID = mySQL.GetBackupGroupID(repoID);
			boolean isOwnStorage = mySQL.IsOwnStorageRepo(backupGroupID);
			boolean isImmutabilityEnabled = mySQL.IsImmutableStorageConfiguredForBackupGroupID(backupGroupID);
			log4j.info("Is the vaccum process got triggerred manually from the vacuumutil::"+m_isVacuumUtil);
			System.out.println("Is the vaccum process got triggerred manually from the vacuumutil::"+m_isVacuumUtil);
			// The skip applies only to automatic runs with a_isVembuPro set. For example,
			// isOwnStorage false and isImmutabilityEnabled false return here, and the finally
			// block still closes the connection and the logger.
			if (!m_isVacuumUtil && a_isVembuPro) {
				//Skipping the vacuum process when the repo is neither own storage nor immutability enabled.

				if (!isOwnStorage && !isImmutabilityEnabled) {
					log4j.info("Vacuum process got skipped for the backup::"+backupGroupID+"::repoID::"+repoID+"::isOwnStorage::"+isOwnStorage);
					System.out.println("Vacuum process got skipped for the backup::"+backupGroupID+"::repoID::"+repoID+"::isOwnStorage::"+isOwnStorage);
					return;
				}
			}
		} catch (Throwable t) {
			// On a first call that fails before the logger is set there is nothing to log to.
			if (log4j != null) {
				log4j.error("$$$ Exeception thrown while checking ImmutabilityEnabledStatus for RepoID : " + repoID + ":Message:" + t.getMessage());
				log4j.error("$$$StackTraceof the ERROR: " + t);
			}
		} finally {
			if (mySQL != null) {
				mySQL.Finalize();
			}
			if (tempVacuumLogger != null) {
				tempVacuumLogger.CloseAppender();
			}
		}

		// Phase one has already closed its logger, so this phase opens a new one.
		SGLogger vacuumLogger = null;
		try {
			Date date = new Date();
			int repID=repoID;
			vacuumLogger=new SGLogger();
			String logLoc = GetLoggerLocation(repID, port);
			vacuumLogger.InitializeAllLogger(logLoc,"Vacuum");
			log4j = vacuumLogger;
			System.out.println("=====================Before Starting Vacuum Thread==============================");
			VacuumThread vacThread= new VacuumThread();
			// Only the thread gets the clamped ID. With repoID 0 the thread gets 1, but the log
			// path above and the log lines still use 0.
			if(repID<1){
				repID=1;
			}
			vacThread.Initialize(repID, a_strSubLevelName, log4j, a_strVMSubLevelName);
			vacThread.ParseXMLGetDBNameAndMinDelPer();
			log4j.info("==========================================================================");
			System.out.println("Vacuum Session Start Time =" + new Timestamp(date.getTime()) + ":port:"+port);
			log4j.info("<START> Vacuum Session Started for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName
					+ "::a_strVMSubLevelName::" + a_strVMSubLevelName);
			vacThread.DoVacuum();
			Date date2 = new Date();
			log4j.info("<END> Vacuum Session Ended for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			System.out.println("Vacuum Session End Time =" + new Timestamp(date2.getTime()));
			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");
		} catch (Throwable t) {
			log4j.error("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + t.getMessage());
			log4j.error("$$$StackTraceof the ERROR: "+t);
		} finally {
			if (vacuumLogger != null) {
				vacuumLogger.CloseAppender();
			}
			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");
		}


	}
	
	/**
	 * The log path comes from repo 0 on port 32010. With no catch, a failure here reaches main's
	 * catch.
	 */
	public void CompareFullBackups() {

		SGLogger vacuumLogger = new SGLogger();
		try {
			String logLoc = GetLoggerLocation(0, 32010);
			vacuumLogger.InitializeAllLogger(logLoc,"Vacuum");
			log4j = vacuumLogger;
			VacuumThread vacThread= new VacuumThread();
			vacThread.Initialize(0, "", log4j, "");
			vacThread.ParseXmlForS3DbCheck();
			vacThread.CheckFullBackupCount();
		} finally {
			vacuumLogger.CloseAppender();
		}
	}
	
	public void SetIsVacuumUtil(boolean isvacuumutil){
		m_isVacuumUtil = isvacuumutil;
	}

	/**
	 * Assigning the static DBPort also changes the port for MySQLWrapper instances created
	 * afterwards. This is how StartVac's check connection picks up the caller's port.
	 */
	private String GetLoggerLocation(int a_iRepoID, int a_iPort) {
		String l_strLogLoc  = "";
		String l_strBackupName = "";
		String l_strClientName = "";

		MySQLWrapper mySQL = new MySQLWrapper();
		MySQLWrapper.DBPort = a_iPort;
		mySQL.Initialize("", 0);
		TreeMap<String, String> backupAndClientMap;
		try {
			backupAndClientMap = mySQL.GetBackupAndClientNameUsingRepoID(a_iRepoID);
		} finally {
			// Finalize runs even if the query throws, and the exception then leaves this method.
			mySQL.Finalize();
		}
		// With several entries, the last key in the TreeMap's sorted order wins. An empty map
		// leaves both names empty.
		for (String key : backupAndClientMap.keySet()) {
			l_strBackupName = key;
			l_strClientName = backupAndClientMap.get(key);
		}
		// Empty names are left out. For example, client "c1" and backup "b1" give "c1/b1/Vacuum",
		// and no names give just "Vacuum".
		if (!l_strClientName.isEmpty()) {
			l_strLogLoc += l_strClientName;
			l_strLogLoc += "/";
		}
		if (!l_strBackupName.isEmpty()) {
			l_strLogLoc += l_strBackupName;
			l_strLogLoc += "/";
		}
		l_strLogLoc += "Vacuum";
		return l_strLogLoc;
	}
	
	/**
	 * Unlike StartVac, this method does no skip check. Its log path always uses repo 0 and port
	 * 32010, so port is only printed, and the call resets the static DBPort to 32010.
	 */
	public void StartVacForEachFile(int repoID, int chunkFileId, String chunkName, int backupGroupID, String clientName, String backupName, int pluginType,
			long expirationTimeToSet, String a_strSubLevelName, int port,
			String a_strVMSubLevelName) {
		
		SGLogger vacuumLogger = null;
		try {
			Date date = new Date();
			int repID=repoID;
			vacuumLogger=new SGLogger();
			String logLoc = GetLoggerLocation(0, 32010);
			vacuumLogger.InitializeAllLogger(logLoc,"Vacuum");
			log4j = vacuumLogger;
			System.out.println("=====================Before Starting Vacuum Thread==============================");
			VacuumThread vacThread= new VacuumThread();
			if(repID<1){
				repID=1;
			}
			vacThread.Initialize(repID, a_strSubLevelName, log4j, a_strVMSubLevelName);
			vacThread.ParseXMLGetDBNameAndMinDelPer();
			log4j.info("==========================================================================");
			System.out.println("Vacuum Session Start Time =" + new Timestamp(date.getTime()) + ":port:"+port);
			log4j.info("<START> Vacuum Session Started for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			vacThread.DoVacuumForEachFile(repoID, chunkFileId, chunkName, backupGroupID, clientName, backupName, pluginType, expirationTimeToSet);
			Date date2 = new Date();
			log4j.info("<END> Vacuum Session Ended for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			System.out.println("Vacuum Session End Time =" + new Timestamp(date2.getTime()));
			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");
		} catch (Throwable t) {
			log4j.error("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + t.getMessage());
			log4j.error("$$$StackTraceof the ERROR: "+t);
		} finally {
			if (vacuumLogger != null) {
				vacuumLogger.CloseAppender();
			}
			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");
		}
	}
}
