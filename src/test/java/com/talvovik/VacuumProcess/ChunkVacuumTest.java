/*
 * End-to-end tests of chunk vacuum. Each test builds a fresh TestRepo, which wipes and rewrites
 * the working folder, and writes chunk files whose records are partly deleted. It runs the program
 * through StartVacuumProcess.main, StartVac, StartVacForEachFile or VacuumThread. It then compares
 * the chunk bytes with TestRepo.expected and checks block rows, chunk_file status (0 untouched, 6
 * vacuumed), vacuum_report, merged_chunk_details and the run's log. The in-process MongoDB server
 * runs for the whole class because MariaDB repositories keep block rows in MongoDB; the tests
 * share the working folder, so they cannot run concurrently.
 */
package com.talvovik.VacuumProcess;

import static com.talvovik.VacuumProcess.TestRepo.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;
import com.talvovik.VacuumLogger.VacuumLogger;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chunk-level vacuum of local repositories through the program's own entry points. */
public class ChunkVacuumTest {
	static MongoServer mongoServer;

	@BeforeAll
	static void StartMongo() {
		mongoServer = stubs.MongoStub.start(MONGO_PORT);
	}

	@AfterAll
	static void StopMongo() {
		mongoServer.shutdownNow();
	}

	static void Run(TestRepo t, boolean isPro) {
		// The port is TestRepo.port(): the main database server's port, or 32010 for SQLite.
		new StartVacuumProcess().StartVac(t.repoID, "", t.port(), "", isPro);
	}

	static List<Object> Row(Object... v) {
		return List.of(v);
	}

	/**
	 * TestRepo.rows turns every number into a Long, hence expectations such as Row(7L, 6L).
	 */
	static List<List<Object>> Status(TestRepo t) throws Exception {
		return t.rows(null, "SELECT cfid, status FROM chunk_file ORDER BY cfid");
	}

	static List<List<Object>> Blocks(TestRepo t, Path db, int cfid) throws Exception {
		// A null db reads the main database; otherwise the given SQLite file is read.
		return t.rows(db, "SELECT block_id, seek_pos, is_del FROM block_seek_pos WHERE cfid = ? ORDER BY seek_pos", cfid);
	}

	/** Rows block_id, new position, 0 of the kept records. */
	static List<List<Object>> Kept(List<Rec> kept) {
		// Reads each record's pos, so call it after expected() has moved the kept records to their
		// new offsets.
		return kept.stream().map(r -> Row((long) r.id, r.pos, 0L)).toList();
	}

	/** [sPos, isDel, isDup, chksm] of the chunk's documents in a collection of the block database. */
	static List<List<Object>> Docs(String coll, int cfid) {
		List<List<Object>> docs = new ArrayList<>();
		try (MongoClient m = mongo()) {
			// The chunk's documents, sorted by seek position; values come back as stored, so sPos
			// stays a Double.
			for (DBObject d : m.getDB(BLOCK_DB).getCollection(coll).find(new BasicDBObject("cFID", cfid)).sort(new BasicDBObject("sPos", 1)))
				docs.add(Row(d.get("sPos"), d.get("isDel"), d.get("isDup"), d.get("chksm")));
		}
		return docs;
	}

	static List<List<Object>> Docs(List<Rec> recs) {
		// Mirrors the documents TestRepo.chunk inserts, but with each kept record's new position.
		return recs.stream().map(r -> Row((double) r.pos, 0, r.dup ? 1 : 0, r.chksm())).toList();
	}

	static String Log(TestRepo t) throws Exception {
		// With the empty LogPath of the default configuration, the run's log sits under
		// log/<client>/<backup>/Vacuum/ in the working folder.
		return Files.readString(WD.resolve("log/" + t.client + "/" + t.backup + "/Vacuum/Vacuum.log"));
	}

	static Rec[] FiveWithTwoDeleted() {
		// Blocks 2 and 4 are deleted: 2 of 5 records, and 812 of the 2030 record bytes (each block
		// takes 4 + 98 + 4 + dataLen bytes), so 40% either way.
		return new Rec[] { blk(1, 300, false), blk(2, 400, true), blk(3, 500, false), blk(4, 200, true), blk(5, 100, false) };
	}

	/** SQLite main database, block rows in the chunk's own N.db (SQLITE_SHARD_DATABASE). */
	static TestRepo SqliteShardRepo() throws Exception {
		TestRepo t = new TestRepo(SQLITE);
		// blockDbType 3 makes TestRepo.chunk create N.db beside the chunk and put the block rows
		// there.
		t.blockDbType = 3;
		t.addRepo();
		return t;
	}

	@Test
	void vacuumsLocalChunkRepository() throws Exception {
		TestRepo t = SqliteShardRepo();
		Rec[] r = FiveWithTwoDeleted();
		Path c = t.chunk(7, ".sgcf", 0, r);
		long before = Files.size(c);
		StartVacuumProcess.main(new String[] { "1", "false" });
		List<Rec> kept = List.of(r[0], r[2], r[4]);
		// After the 100-byte header the kept blocks move to 100, 506 and 1112, and the file
		// shrinks from 2130 to 1318 bytes.
		byte[] exp = expected(7, kept);
		assertArrayEquals(exp, Files.readAllBytes(c));
		assertArrayEquals(blkinfo(7, kept), Files.readAllBytes(t.backupDir.resolve("7.blkinfo")));
		assertEquals(Kept(kept), Blocks(t, t.backupDir.resolve("7.db"), 7));
		assertEquals(List.of(Row(7L, 6L)), Status(t));
		// size_before and size_after are the file lengths before and after the run, 2130 and 1318
		// here.
		assertEquals(List.of(Row(1L, before, (long) exp.length)), t.rows(null, "SELECT repo_id, size_before, size_after FROM vacuum_report WHERE cfid = 7"));
		// The chunk's merged_chunk_details row is gone once the chunk is vacuumed.
		assertTrue(t.rows(null, "SELECT * FROM merged_chunk_details").isEmpty());
		// Only the three chunk files remain: no temporary or new-database files are left behind.
		try (var s = Files.list(t.backupDir)) {
			assertEquals(List.of("7.blkinfo", "7.db", "7.sgcf"), s.map(p -> p.getFileName().toString()).sorted().toList());
		}
	}

	@Test
	void proSkipsRepositoryNeitherOwnStorageNorImmutable() throws Exception {
		TestRepo t = SqliteShardRepo();
		Path c = t.chunk(7, ".sgcf", 0, FiveWithTwoDeleted());
		byte[] orig = Files.readAllBytes(c);
		// With "true", and a repository that has neither is_own_storage nor immutable set, the
		// chunk keeps its bytes and status 0.
		StartVacuumProcess.main(new String[] { "1", "true" });
		assertArrayEquals(orig, Files.readAllBytes(c));
		assertEquals(List.of(Row(7L, 0L)), Status(t));
		assertTrue(Log(t).contains("Vacuum process got skipped for the backup::1::repoID::1::isOwnStorage::false"));
		t.exec(null, "UPDATE repository SET is_own_storage = 1");
		// Once is_own_storage is set, the same call vacuums the chunk.
		StartVacuumProcess.main(new String[] { "1", "true" });
		assertEquals(List.of(Row(7L, 6L)), Status(t));
	}

	@Test
	void vacuumsOneGivenFile() throws Exception {
		TestRepo t = SqliteShardRepo();
		Rec[] r = FiveWithTwoDeleted();
		Path c = t.chunk(7, ".sgcf", 0, r);
		Path other = t.chunk(8, ".sgcf", 0, FiveWithTwoDeleted());
		byte[] otherBytes = Files.readAllBytes(other);
		// Vacuums only the named chunk 7; chunk 8, also eligible, must keep its bytes and status
		// 0.
		new StartVacuumProcess().StartVacForEachFile(1, 7, c.toString(), 1, t.client, t.backup, 0, 0, "", 32010, "");
		List<Rec> kept = List.of(r[0], r[2], r[4]);
		assertArrayEquals(expected(7, kept), Files.readAllBytes(c));
		assertEquals(Kept(kept), Blocks(t, t.backupDir.resolve("7.db"), 7));
		assertEquals(List.of(Row(7L, 6L), Row(8L, 0L)), Status(t));
		assertArrayEquals(otherBytes, Files.readAllBytes(other));
		// A given chunk missing from the repository ends the run with every connection closed.
		new StartVacuumProcess().StartVacForEachFile(1, 9, t.chunkPath(9, ".sgcf").toString(), 1, t.client, t.backup, 0, 0, "", 32010, "");
		// OpenHandles returns 0 when no descriptor of this process still points at the SQLite main
		// database.
		assertEquals(0, OpenHandles(WD.resolve("data/vacuum.db")));
	}

	/** The file descriptors of this process open on the file. */
	static int OpenHandles(Path file) throws Exception {
		int n = 0;
		// Linux only: each entry under /proc/self/fd is a link whose canonical path is the open
		// file, so the comparison needs file as an absolute, canonical path such as those under
		// WD.
		try (var s = Files.list(Path.of("/proc/self/fd"))) {
			for (Path fd : s.toList())
				n += file.toString().equals(fd.toFile().getCanonicalPath()) ? 1 : 0;
		}
		return n;
	}

	@Test
	void loggerWritesRepositoryLogReadingNamesOnGivenPort() throws Exception {
		TestRepo t = new TestRepo(POSTGRES);
		t.addRepo();
		// DBPort is pointed away from PG_PORT, so only the PG_PORT argument leads to the
		// PostgreSQL database holding the repository's rows.
		MySQLWrapper.DBPort = 32010;
		VacuumLogger logger = new VacuumLogger();
		logger.InitializeLogger(1, PG_PORT);
		logger.GetLoggerObject().info("repository log line");
		assertTrue(Log(t).contains("repository log line"));
	}

	/** Chunk 6's records carry block checksums, chunk 7's, vacuumed next, none. */
	@Test
	void postgresRewritesBlockRowsAndDropsFullyDeletedChunk() throws Exception {
		TestRepo t = new TestRepo(POSTGRES);
		t.addRepo();
		Rec[] s = FiveWithTwoDeleted();
		// Each of chunk 6's blocks gets a 24-byte checksum field, so its metadata is 122 bytes
		// instead of 98.
		for (Rec x : s)
			x.blkChk = true;
		Path c6 = t.chunk(6, ".sgcf", 0, s);
		Rec[] r = FiveWithTwoDeleted();
		Path c = t.chunk(7, ".sgcf", 0, r);
		// Both records are deleted, so the whole chunk is expected to go.
		Path gone = t.chunk(8, ".sgcf", 0, blk(1, 100, true), blk(2, 200, true));
		long goneSize = Files.size(gone);
		Run(t, false);
		List<Rec> kept = List.of(r[0], r[2], r[4]);
		assertArrayEquals(expected(7, kept), Files.readAllBytes(c));
		assertArrayEquals(blkinfo(7, kept), Files.readAllBytes(t.backupDir.resolve("7.blkinfo")));
		// With the default blockDbType 1 and no shard, block rows live in the main database.
		assertEquals(Kept(kept), Blocks(t, null, 7));
		assertArrayEquals(expected(6, List.of(s[0], s[2], s[4])), Files.readAllBytes(c6));
		assertEquals(List.of(Row(6L, 6L), Row(7L, 6L)), Status(t));
		assertFalse(Files.exists(gone) || Files.exists(t.backupDir.resolve("8.blkinfo")));
		assertTrue(Blocks(t, null, 8).isEmpty());
		assertTrue(t.rows(null, "SELECT * FROM merged_chunk_details").isEmpty());
		// A chunk removed whole is reported in a row with cfid -1: its former file size, then 0.
		assertEquals(List.of(Row(goneSize, 0L)), t.rows(null, "SELECT size_before, size_after FROM vacuum_report WHERE cfid = -1"));
	}

	/** A host-level backup (plugin 0, backup type 0). */
	@Test
	void mariaDBWithMongoKeepsDuplicatesWhenDedupeIsOn() throws Exception {
		TestRepo t = new TestRepo(MARIADB);
		// With dedupe on, the undeleted duplicate 3 stays and the deleted duplicate 5 goes.
		t.dedupe = 1;
		t.backupType = 0;
		t.addRepo();
		Rec[] r = { blk(1, 300, false), blk(2, 400, true), dup(3, false), blk(4, 200, false), dup(5, true) };
		Path c = t.chunk(7, ".sgcf", 0, r);
		Run(t, false);
		// The expected order is unique blocks first, then duplicates, so duplicate 3 lands after
		// block 4.
		List<Rec> kept = List.of(r[0], r[3], r[2]);
		assertArrayEquals(expected(7, kept), Files.readAllBytes(c));
		assertEquals(Docs(kept), Docs("block_seek_pos", 7));
		assertEquals(List.of(Row(7L, 6L)), Status(t));
	}

	@Test
	void mariaDBWithMongoVacuumsGivenFbmFile() throws Exception {
		TestRepo t = new TestRepo(MARIADB);
		t.addRepo();
		Rec[] r = { fbm(1, false), fbm(2, true), fbm(3, false) };
		Path c = t.chunk(9, ".fbm", 0, r);
		// StartVacForEachFile's own steps: it pins MySQLWrapper.DBPort to the product's 32010, MariaDB here listens on 3306.
		MySQLWrapper.DBPort = MARIA_PORT;
		SGLogger log = new SGLogger();
		// The logger is built before Initialize receives it and closed after the run, so its file
		// is released.
		log.InitializeAllLogger("Vacuum", "Vacuum");
		VacuumThread vt = new VacuumThread();
		vt.Initialize(1, "", log, "");
		vt.ParseXMLGetDBNameAndMinDelPer();
		vt.DoVacuumForEachFile(1, 9, c.toString(), 1, t.client, t.backup, 0, 0);
		log.CloseAppender();
		List<Rec> kept = List.of(r[0], r[2]);
		assertArrayEquals(expected(9, kept), Files.readAllBytes(c));
		// Only sPos and isDel are compared for the .fbm documents.
		assertEquals(kept.stream().map(k -> Row((double) k.pos, 0)).toList(),
				Docs("full_backup_chunk_details", 9).stream().map(d -> d.subList(0, 2)).toList());
		assertEquals(List.of(Row(9L, 6L)), Status(t));
	}

	/** A file backup reads its chunk in windows of 15,466,296 bytes; records of the second are read at their place in it. */
	@Test
	void vacuumsChunkLargerThanOneReadWindow() throws Exception {
		TestRepo t = SqliteShardRepo();
		List<Rec> r = new ArrayList<>();
		// 64 blocks of 262144 data bytes with even ids deleted: 100 + 64 × 262250 = 16,784,100
		// bytes, more than one window, and 32 blocks are kept.
		for (int i = 1; i <= 64; i++)
			r.add(blk(i, 256 * 1024, i % 2 == 0));
		Path c = t.chunk(7, ".sgcf", 0, r.toArray(new Rec[0]));
		StartVacuumProcess.main(new String[] { "1", "false" });
		assertArrayEquals(expected(7, r.stream().filter(x -> !x.del).toList()), Files.readAllBytes(c));
		assertEquals(List.of(Row(7L, 6L)), Status(t));
	}

	@Test
	void vacuumsOnlyChunksAtOrOverMinDelPercentage() throws Exception {
		// Replaces the default Vacuum element, whose MinDelPercentage is 0.
		TestRepo t = new TestRepo(SQLITE, "<Vacuum MinDelPercentage=\"50\" BlockDeletionThreadCount=\"2\"/>");
		t.blockDbType = 3;
		t.addRepo();
		// Chunk 7 is at 40% (see FiveWithTwoDeleted), below 50, so it keeps its bytes, status 0
		// and merged row.
		Path under = t.chunk(7, ".sgcf", 0, FiveWithTwoDeleted());
		byte[] orig = Files.readAllBytes(under);
		// Chunk 8 has 1 of 2 records and 506 of 912 record bytes deleted, at or over 50 either
		// way.
		Rec[] r = { blk(1, 300, false), blk(2, 400, true) };
		Path c = t.chunk(8, ".sgcf", 0, r);
		Run(t, false);
		assertArrayEquals(orig, Files.readAllBytes(under));
		assertArrayEquals(expected(8, List.of(r[0])), Files.readAllBytes(c));
		assertEquals(List.of(Row(7L, 0L), Row(8L, 6L)), Status(t));
		assertEquals(List.of(Row(7L)), t.rows(null, "SELECT cfid FROM merged_chunk_details"));
	}

	@Test
	void resumesChunksStoredAtStatus3And4() throws Exception {
		TestRepo t = SqliteShardRepo();
		Rec[] a = FiveWithTwoDeleted(), b = FiveWithTwoDeleted();
		// Chunk 7 waits at status 3 with a stray 7_temp.sgcf and a flat file; chunk 8 waits at
		// status 4 with its rewritten data already prepared beside it.
		Path c7 = t.chunk(7, ".sgcf", 3, a), c8 = t.chunk(8, ".sgcf", 4, b);
		Files.write(t.backupDir.resolve("7_temp.sgcf"), new byte[] { 1, 2, 3 });
		Files.writeString(t.backupDir.resolve("7_flatfile.txt"), "1,x,7,100.0,100.0,0,0\n");
		// Chunk 8 stopped after its database step: the merged row is gone, the rewritten files wait beside it.
		t.exec(null, "DELETE FROM merged_chunk_details WHERE cfid = 8");
		List<Rec> k7 = List.of(a[0], a[2], a[4]), k8 = List.of(b[0], b[2], b[4]);
		byte[] exp8 = expected(8, k8);
		// expected(8, k8) has set k8's positions, which the 8_new.db rows and the later Kept(k8)
		// use.
		Files.write(t.backupDir.resolve("8_temp.sgcf"), exp8);
		Files.write(t.backupDir.resolve("8_temp.blkinfo"), blkinfo(8, k8));
		Path newDB = t.backupDir.resolve("8_new.db");
		createSqlite(newDB);
		for (Rec k : k8)
			t.exec(newDB, "INSERT INTO block_seek_pos (cfid, block_id, seek_pos, is_del, is_dup) VALUES (8, ?, ?, 0, 0)", k.id, k.pos);
		Run(t, false);
		assertArrayEquals(expected(7, k7), Files.readAllBytes(c7));
		assertEquals(Kept(k7), Blocks(t, t.backupDir.resolve("7.db"), 7));
		assertArrayEquals(exp8, Files.readAllBytes(c8));
		assertArrayEquals(blkinfo(8, k8), Files.readAllBytes(t.backupDir.resolve("8.blkinfo")));
		assertEquals(Kept(k8), Blocks(t, t.backupDir.resolve("8.db"), 8));
		assertEquals(List.of(Row(7L, 6L), Row(8L, 6L)), Status(t));
		try (var s = Files.list(t.backupDir)) {
			// Six files remain, each chunk's .sgcf, .blkinfo and .db; the temp, flat and _new
			// files are gone.
			assertEquals(6, s.count());
		}
	}

	@Test
	void refusesChunkPathsOutsideRepositoryOrWithDotDot() throws Exception {
		TestRepo t = SqliteShardRepo();
		Path outside = Files.createDirectories(WD.resolve("other"));
		t.chunk(7, ".sgcf", 0, FiveWithTwoDeleted());
		t.chunk(8, ".sgcf", 0, FiveWithTwoDeleted());
		t.chunk(9, ".sgcf", 0, FiveWithTwoDeleted());
		// Chunk 7's files move to a folder outside the repository.
		for (String ext : new String[] { ".sgcf", ".blkinfo", ".db" })
			Files.move(t.backupDir.resolve(7 + ext), outside.resolve(7 + ext));
		// Chunk 8's refused path names its real file but contains "..":
		// <backupDir>/../backup1/8.sgcf.
		List<Path> refused = List.of(outside.resolve("7.sgcf"), Path.of(t.backupDir + "/../" + t.backup + "/8.sgcf"));
		List<byte[]> before = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			t.exec(null, "UPDATE chunk_file SET file_path = ? WHERE cfid = ?", refused.get(i).toString(), 7 + i);
			before.add(Files.readAllBytes(refused.get(i)));
		}
		Run(t, false);
		for (int i = 0; i < 2; i++)
			assertArrayEquals(before.get(i), Files.readAllBytes(refused.get(i)));
		// Both refused chunks stay at status 0 with unchanged bytes, while chunk 9 is vacuumed as
		// a control.
		assertEquals(List.of(Row(7L, 0L), Row(8L, 0L), Row(9L, 6L)), Status(t));
		assertTrue(Log(t).contains("Error during path traversal check for chunkFile so skipping the vacuum process for chunk:::::: " + refused.get(1)));
	}

	@Test
	void imagePluginDiskSizeReducedAfterVacuum() throws Exception {
		TestRepo t = new TestRepo(SQLITE);
		t.blockDbType = 3;
		t.pluginID = 12;
		t.folderStructure = 2;
		t.addRepo();
		// Set before chunk() so the merged rows go into the sublevel database vm-42_1.db rather
		// than the main one.
		t.shard = t.backupDir.resolve("vm-42_1.db");
		createSqlite(t.shard);
		t.exec(null, "INSERT INTO backup_sublevel VALUES (?, ?, 'vm-42_1', 'vm-42')", t.client, t.backup);
		t.exec(null, "INSERT INTO directory_details VALUES (42, 12, 'h1', 'v1')");
		t.exec(null, "INSERT INTO data_source VALUES (5, 50, 'h1', 'v1')");
		t.exec(null, "INSERT INTO machine_metrics VALUES (3, 1, 50, 5, 0, 0)");
		// Disk 1 starts at 10000000 original and 500000 used, disk 2 at 1000 and 100; only disk 1
		// is expected to change.
		t.exec(null, "INSERT INTO machine_metrics_detail VALUES (3, '1', 10000000, 500000), (3, '2', 1000, 100)");
		Path c = t.chunk(7, ".sgcf", 0, FiveWithTwoDeleted());
		long before = Files.size(c) + Files.size(t.chunk(8, ".sgcf", 0, blk(1, 100, true), blk(2, 200, true)));
		Run(t, false);
		// Chunk 7 shrinks from 2130 to 1318 bytes and chunk 8 (612 bytes) goes whole, so reduced
		// is 2742 − 1318 = 1424.
		long reduced = before - Files.size(c);
		assertEquals(List.of(Row(7L, 6L)), Status(t));
		// used_space drops by the bytes freed, 500000 − 1424 = 498576; original_size drops by 4 ×
		// 524288.
		assertEquals(List.of(Row(10000000L - 4 * 524288, 500000L - reduced)), t.rows(null, "SELECT original_size, used_space FROM machine_metrics_detail WHERE disk_num = '1'"));
		List<Object> sums = Row(10001000L - 4 * 524288, 500100L - reduced);
		// machine_metrics and backup_group carry the sum over both disks.
		assertEquals(List.of(sums), t.rows(null, "SELECT original_size, used_space FROM machine_metrics"));
		assertEquals(List.of(sums), t.rows(null, "SELECT original_size, used_space FROM backup_group"));
		assertTrue(t.rows(t.shard, "SELECT * FROM merged_chunk_details").isEmpty());
	}
}
