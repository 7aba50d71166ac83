/*
 * Keeps chunk block positions in MongoDB and rewrites them through ordered bulk updates.
 * Initialize reads host, port and database name from the configuration, and GetDB creates the
 * client lazily. SetDBandCollectionName picks the collection that the query, count and index
 * methods use, so it must run before them. The Update methods do not write at once: they add to
 * per-collection bulk operations in pendingOps and finalOps, which ExecuteBulkOperations runs in
 * that order and then clears. Finalize closes the client and forgets the collection.
 */
package com.talvovik.BDRMongoDB;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Block metadata in MongoDB (legacy driver). Database <db> (GetDBNameForBlock) holds the collections
 * block_seek_pos (.sgcf), backup_directories_chunk_details (.bdm) and full_backup_chunk_details (.fbm).
 * A document is {cFID: int, sPos: double (offset of the record in its chunk), isDel: int (0 live,
 * 1 deleted), isDup: int (0 unique, 1 duplicate; block_seek_pos only), chksm: string}.
 */
public class MongoDBWrapper {
	/**
	 * ChunkCollection picks one of these by chunk file suffix, FlatFileCollection by database name
	 * suffix.
	 */
	static final String SEEK_POS_COL = "block_seek_pos", BDM_COL = "backup_directories_chunk_details", FBM_COL = "full_backup_chunk_details";
	/**
	 * When the MongoDB element is absent or reading fails, host and port keep these values and
	 * mainDBName stays empty.
	 */
	String host = "localhost", mainDBName = "";
	int port = 27017;
	/**
	 * Finalize nulls it, so the next GetDB opens a new client.
	 */
	MongoClient mongoClient;
	/**
	 * Null until SetDBandCollectionName, so the methods that use it throw NullPointerException
	 * before that call.
	 */
	DBCollection collection;
	// Bulk updates run by ExecuteBulkOperations: first pendingOps, then finalOps.
	LinkedHashMap<String, BulkWriteOperation> pendingOps = new LinkedHashMap<>(), finalOps = new LinkedHashMap<>();

	// Reads <MongoDB Host Port DatabaseName> from conf/SGConfiguration.conf; the client connects on first use.
	public void Initialize() {
		try {
			// Any exception here, such as a missing file, a parse error or a non-numeric Port,
			// lands in the catch, and the fields set so far are kept.
			Element ele = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("conf/SGConfiguration.conf")).getElementsByTagName("MongoDB").item(0);
			if (ele != null) {
				if (!ele.getAttribute("Host").isEmpty())
					host = ele.getAttribute("Host");
				if (!ele.getAttribute("Port").isEmpty())
					port = Integer.parseInt(ele.getAttribute("Port"));
				mainDBName = ele.getAttribute("DatabaseName");
			}
		} catch (Exception e) {
			System.out.println("Unable to read the MongoDB configuration :" + e.getMessage());
			e.printStackTrace();
		}
	}

	public void Finalize() {
		if (mongoClient != null)
			mongoClient.close();
		// Clearing the reference makes a later GetDB reconnect instead of using a closed client.
		mongoClient = null;
		collection = null;
	}

	// Drops the bulk updates not yet executed.
	public void Reset() {
		pendingOps.clear();
		finalOps.clear();
	}

	public String GetMongoDBName() {
		return mainDBName;
	}

	DB GetDB(String dbName) {
		if (mongoClient == null)
			mongoClient = new MongoClient(host, port);
		return mongoClient.getDB(dbName);
	}

	public void SetDBandCollectionName(String dbName, String collName) {
		collection = GetDB(dbName).getCollection(collName);
	}

	public void AddIndexesToMongoDB() {
		// The first index serves the cFID equality plus sPos range of RangeQuery, the second the
		// isDel filter of GetDistinctDeletedCFIDs.
		collection.createIndex(new BasicDBObject("cFID", 1).append("sPos", 1));
		collection.createIndex(new BasicDBObject("isDel", 1).append("cFID", 1));
	}

	// Positions in [sOff, eOff) of the chunk's documents with these flags, ascending.
	public ArrayList<Double> getSeekPosSet(int cFID, int sOff, int eOff, int isDel, int isDup) {
		ArrayList<Double> seekPosList = new ArrayList<>();
		// Only sPos is projected. The try block closes the cursor, and values go through Number
		// because stored positions may be integers or doubles.
		try (DBCursor cursor = collection.find(RangeQuery(cFID, sOff, eOff, isDel).append("isDup", isDup), new BasicDBObject("sPos", 1))
				.sort(new BasicDBObject("sPos", 1))) {
			while (cursor.hasNext())
				seekPosList.add(((Number) cursor.next().get("sPos")).doubleValue());
		}
		return seekPosList;
	}

	/**
	 * The caller owns the returned cursor and must close it; there is no isDup filter, so
	 * duplicates and uniques both match.
	 */
	public DBCursor getSeekPosSetFBMBDM(int cFID, int sOff, int eOff, int isDel) {
		return collection.find(RangeQuery(cFID, sOff, eOff, isDel)).sort(new BasicDBObject("sPos", 1));
	}

	BasicDBObject RangeQuery(int cFID, int sOff, int eOff, int isDel) {
		// The range is half-open: sOff 0 and eOff 4096 match 0 <= sPos < 4096.
		return new BasicDBObject("cFID", cFID).append("isDel", isDel)
				.append("sPos", new BasicDBObject("$gte", sOff).append("$lt", eOff));
	}

	// Chunks of the current collection that have deleted blocks.
	public ArrayList<Integer> GetDistinctDeletedCFIDs() {
		ArrayList<Integer> cFIDs = new ArrayList<>();
		for (Object cFID : collection.distinct("cFID", new BasicDBObject("isDel", 1)))
			cFIDs.add(((Number) cFID).intValue());
		Collections.sort(cFIDs);
		return cFIDs;
	}

	public long GetDeletedBlockCount(String chunkName, Integer cFID) {
		return ChunkCollection(chunkName).count(new BasicDBObject("cFID", cFID).append("isDel", 1));
	}

	public long GetTotalBlockCount(String chunkName, Integer cFID) {
		return ChunkCollection(chunkName).count(new BasicDBObject("cFID", cFID));
	}

	// The collection of the current database that holds the blocks of this kind of chunk file.
	DBCollection ChunkCollection(String chunkName) {
		// For example "12.bdm" gives BDM_COL, and ".sgcf" or any other name gives SEEK_POS_COL,
		// all in the database of the current collection.
		return collection.getDB().getCollection(chunkName.endsWith(".bdm") ? BDM_COL : chunkName.endsWith(".fbm") ? FBM_COL : SEEK_POS_COL);
	}

	// A flat-file database name: "<db>" is <db>.block_seek_pos, "<db>_bdm" and "<db>_fbm" the .bdm/.fbm collections of <db>.
	DBCollection FlatFileCollection(String dbName) {
		String coll = SEEK_POS_COL;
		if (dbName.endsWith("_bdm") || dbName.endsWith("_fbm")) {
			coll = dbName.endsWith("_bdm") ? BDM_COL : FBM_COL;
			// The four characters "_bdm" or "_fbm" are cut, so "repo_fbm" becomes database "repo".
			dbName = dbName.substring(0, dbName.length() - 4);
		}
		return GetDB(dbName).getCollection(coll);
	}

	BulkWriteOperation Bulk(LinkedHashMap<String, BulkWriteOperation> ops, DBCollection col) {
		// One ordered bulk per full collection name, created on first use. The LinkedHashMap runs
		// collections in the order they were first queued.
		return ops.computeIfAbsent(col.getFullName(), k -> col.initializeOrderedBulkOperation());
	}

	// Queues the move of the matched document to newPos through the temporary position -1-newPos, so
	// that a new position equal to an old one not yet moved (a duplicate placed after uniques) matches nothing.
	void QueueMove(String dbName, BasicDBObject query, double newPos) {
		DBCollection col = FlatFileCollection(dbName);
		// For a non-negative newPos the temporary value is always negative: newPos 0 gives -1 and
		// newPos 100 gives -101. It can therefore never equal a real offset.
		double tmpPos = -1 - newPos;
		Bulk(pendingOps, col).find(query).updateOne(new BasicDBObject("$set", new BasicDBObject("sPos", tmpPos)));
		BasicDBObject tmpQuery = new BasicDBObject(query);
		tmpQuery.put("sPos", tmpPos);
		// Final updates run only after every pending one, so by then each moved document sits on
		// its own temporary position.
		Bulk(finalOps, col).find(tmpQuery).updateOne(new BasicDBObject("$set", new BasicDBObject("sPos", newPos)));
	}

	public void UpdateBulkForTheBlock(String dbName, int isDel, double skPos, double newSkPos, int isDup, int cFID) {
		QueueMove(dbName, new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", isDel).append("isDup", isDup), newSkPos);
	}

	// The block with this checksum at skPos moves to newSkPos.
	public void UpdateBulkForUniquesDup(String dbName, String chksm, double skPos, double newSkPos) {
		QueueMove(dbName, new BasicDBObject("chksm", chksm).append("sPos", skPos), newSkPos);
	}

	// Sets isDel (3) on the chunk's unique blocks with this checksum.
	public void UpdateBulkUniqueIsDel3(String dbName, int cFID, String chksm, int isDel) {
		// This is a multi-document update, queued with the first-phase moves.
		Bulk(pendingOps, FlatFileCollection(dbName)).find(new BasicDBObject("cFID", cFID).append("chksm", chksm).append("isDup", 0))
				.update(new BasicDBObject("$set", new BasicDBObject("isDel", isDel)));
	}

	public void UpdateBDMFBMSeekPos(String dbName, int cFID, double skPos, double newSkPos) {
		QueueMove(dbName, new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0), newSkPos);
	}

	public void ExecuteBulkOperations() {
		// If an execute throws, Reset is not reached and the queued operations remain until Reset
		// or the next run.
		for (BulkWriteOperation op : pendingOps.values())
			op.execute();
		for (BulkWriteOperation op : finalOps.values())
			op.execute();
		Reset();
	}

	// Removes the chunk's deleted documents (isDel 1) at once.
	public void CleanAllDeletedBlocks(int cFID, String dbName) {
		// Runs immediately; it is not queued with the bulk updates.
		FlatFileCollection(dbName).remove(new BasicDBObject("cFID", cFID).append("isDel", 1));
	}
}
