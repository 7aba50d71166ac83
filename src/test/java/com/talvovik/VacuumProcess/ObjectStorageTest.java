/*
 * Runs the vacuum against repositories whose files live as objects in a bucket. The bucket is
 * served by an S3Proxy on a free local port and backed by folders under s3data beside the working
 * folder. Each test calls repo(), which empties the store and adds the credentials, endpoint and
 * server name rows, moves its chunk files into the bucket, and runs StartVacuumProcess.main. It
 * then checks the remaining object keys and contents, the main database rows, and that the backup
 * folder is left empty. S3CONF is an absolute path outside the working folder and is removed after
 * every test, along with its emptied parent folders.
 */
package com.talvovik.VacuumProcess;

import static com.talvovik.VacuumProcess.TestRepo.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Repositories on object storage (the S3 stand-in, a filesystem store: bucket "bucket" is a folder,
 * each object a file at its key), S3 backup mode and the full-backup compare, through StartVacuumProcess.
 */
public class ObjectStorageTest {
	static final Path STORE = WD.resolveSibling("s3data"), BUCKET = STORE.resolve("bucket");
	static final Path S3CONF = Paths.get("/vembubdr/SGCloudConf/S3Conf.xml");
	static S3Proxy s3;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 and then closing the socket picks a free port for the proxy.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		s3 = stubs.S3Stub.start(port, STORE.toString(), "ACCESS", "SECRET");
	}

	@AfterAll
	static void stop() throws Exception {
		s3.stop();
	}

	@AfterEach
	void dropS3Conf() throws Exception {
		Files.deleteIfExists(S3CONF);
		// File.delete refuses a non-empty folder, which ends the walk upward; a getNameCount of 0
		// stops it at the root.
		for (Path p = S3CONF.getParent(); p.getNameCount() > 0 && p.toFile().delete(); p = p.getParent())
			;
	}

	// Bucket: objects are keyed as VacuumThread.GetS3FileKey does for a path without "sgstorage".

	static String key(Path local) {
		// "srv" is the server name repo() stores in server_info; the key is that prefix plus the
		// absolute local path.
		return "srv" + local;
	}

	static Path obj(String key) {
		return BUCKET.resolve(key);
	}

	static void put(String key, byte[] bytes) throws Exception {
		Files.createDirectories(obj(key).getParent());
		Files.write(obj(key), bytes);
	}

	/** Moves the local file into the bucket at its key. */
	static void moveIn(Path local) throws Exception {
		put(key(local), Files.readAllBytes(local));
		Files.delete(local);
	}

	static List<String> objects() throws Exception {
		try (Stream<Path> s = Files.walk(BUCKET)) {
			// The keys of every object, as paths relative to the bucket folder, sorted for
			// comparison with keys().
			return s.filter(Files::isRegularFile).map(p -> BUCKET.relativize(p).toString()).sorted().toList();
		}
	}

	static List<String> keys(Path dir, String... names) {
		return Stream.of(names).map(n -> key(dir.resolve(n))).sorted().toList();
	}

	static List<String> localFiles(TestRepo t) throws Exception {
		try (Stream<Path> s = Files.list(t.backupDir)) {
			return s.map(p -> p.getFileName().toString()).toList();
		}
	}

	/** A repository of the given type with its cloud credentials (main database) and key pair (data/sgclient.db). */
	static TestRepo repo(int repoType, int storageFormat, int blockDbType, String... conf) throws Exception {
		try (Stream<Path> s = Files.walk(STORE)) {
			// Reverse order deletes children before their folders, and STORE itself goes too, so
			// the bucket is recreated next.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(BUCKET);
		TestRepo t = new TestRepo(SQLITE, conf);
		t.repoType = repoType;
		t.storageFormat = storageFormat;
		t.blockDbType = blockDbType;
		t.addRepo();
		// Points repository 1's bucket at the proxy endpoint.
		t.exec(null, "INSERT INTO cloud_credentials VALUES (1, 1, 'bucket', ?, '', 0, 0, 1, 0)", "http://127.0.0.1:" + port);
		// The access and secret key the proxy was started with.
		t.exec(WD.resolve("data/sgclient.db"), "INSERT INTO credentials VALUES (1, 'ACCESS', 'SECRET')");
		t.exec(WD.resolve("data/sgclient.db"), "INSERT INTO server_info VALUES ('srv')");
		return t;
	}

	static void s3Conf() throws Exception {
		Files.createDirectories(S3CONF.getParent());
		Files.writeString(S3CONF, "<S3Configuration AccessKey=\"ACCESS\" SecretKey=\"SECRET\" BucketName=\"bucket\" EndPoint=\"http://127.0.0.1:" + port + "\"/>");
	}

	/** Block-level chunk cfid in the bucket: N.blkinfo (records at their .blkinfo offsets), N.db and one object K/N/<id> per block. */
	static void blockChunk(TestRepo t, int cfid, Rec... recs) throws Exception {
		// .blkinfo offsets start at 0 with no header: each record takes 4 + metaLen bytes, 102 for
		// a plain block, so positions run 0, 102, 204.
		long pos = 0;
		for (Rec r : recs) {
			r.pos = pos;
			pos += 4 + r.metaLen(cfid);
			// Each block's data is its own object at <backupDir>/<cfid>/<id>, holding "block<id>".
			put(key(t.backupDir.resolve(cfid + "/" + r.id)), ("block" + r.id).getBytes());
		}
		put(key(t.chunkPath(cfid, ".blkinfo")), blkinfo(cfid, List.of(recs)));
		Path db = t.chunkPath(cfid, ".db");
		createSqlite(db);
		// The chunk database is built locally, filled, then moved into the bucket.
		for (Rec r : recs)
			t.exec(db, "INSERT INTO block_seek_pos VALUES (?, ?, ?, ?, ?, 0, ?, 1, '', ?, 0)", cfid, r.id, r.pos, r.dataLen, r.metaLen(cfid), r.dataLen, r.del ? 1 : 0);
		moveIn(db);
		// A status-0 chunk_file row plus a merged_chunk_details row, added even when no record is
		// deleted.
		t.exec(null, "INSERT INTO chunk_file VALUES (?, ?, ?, 0, 0, 0)", cfid, t.repoID, t.chunkPath(cfid, ".sgcf").toString());
		t.exec(null, "INSERT INTO merged_chunk_details VALUES (?)", cfid);
	}

	/** Block-level repository on object storage with a dedupe database row, SQLite chunk databases. */
	@Test
	void vacuumsBlockLevelRepositoryInBucket() throws Exception {
		TestRepo t = repo(4, 2, 3);
		t.exec(null, "INSERT INTO dedupe_db_details VALUES (1, 1, 1)");
		Rec[] r = { blk(1, 300, false), blk(2, 400, true), blk(3, 500, false), blk(4, 200, true), blk(5, 100, false) };
		blockChunk(t, 7, r);
		// Chunk 8 has only deleted blocks and is expected to vanish from the bucket.
		blockChunk(t, 8, blk(1, 100, true), blk(2, 100, true));
		StartVacuumProcess.main(new String[] { "1", "false" });

		List<Rec> kept = List.of(r[0], r[2], r[4]);
		// The kept blocks pack from offset 0 at 102 bytes each: 0, 102, 204.
		long len = 4 + r[0].metaLen(7);
		for (int i = 0; i < 3; i++)
			kept.get(i).pos = i * len;
		// Deleted blocks 7/2 and 7/4 and every object of chunk 8 are gone.
		assertEquals(keys(t.backupDir, "7.blkinfo", "7.db", "7/1", "7/3", "7/5"), objects());
		assertArrayEquals(blkinfo(7, kept), Files.readAllBytes(obj(key(t.chunkPath(7, ".blkinfo")))));
		assertEquals(List.of(List.of(1L, 0L), List.of(3L, len), List.of(5L, 2 * len)),
				t.rows(obj(key(t.chunkPath(7, ".db"))), "SELECT block_id, seek_pos FROM block_seek_pos ORDER BY seek_pos"));
		// 8 when the deletion module ends last; it can finish before VacuumBlocks stores 6 (a race of the two), but
		// the merged row goes only when every deleted block's object is gone.
		List<List<Object>> status = t.rows(null, "SELECT cfid, status FROM chunk_file");
		assertTrue(status.equals(List.of(List.of(7L, 8L))) || status.equals(List.of(List.of(7L, 6L))), status.toString());
		assertEquals(List.of(), t.rows(null, "SELECT * FROM merged_chunk_details"));
		assertEquals(List.of(), localFiles(t));
		// Chunk 8 went whole: the sizes of its blocks make the session's summary row.
		assertEquals(List.of(List.of(200L, 1L)), t.rows(null, "SELECT size_before, end_time >= start_time FROM vacuum_report WHERE cfid = -1"));
	}

	/** Chunk-level repository whose chunk files live only in the bucket (upload branch for 7, delete branch for 8). */
	@Test
	void vacuumsChunkLevelRepositoryInBucket() throws Exception {
		TestRepo t = repo(4, 1, 3);
		Rec[] r = { blk(1, 300, false), blk(2, 400, true), blk(3, 500, false), blk(4, 200, true), blk(5, 100, false) };
		long before = Files.size(t.chunk(7, ".sgcf", 0, r));
		t.chunk(8, ".sgcf", 0, blk(1, 100, true), blk(2, 100, true));
		// The files are built locally so t.chunk lays out the records, then every file is moved
		// into the bucket.
		for (String f : new String[] { "7.sgcf", "7.blkinfo", "7.db", "8.sgcf", "8.blkinfo", "8.db" })
			moveIn(t.backupDir.resolve(f));
		StartVacuumProcess.main(new String[] { "1", "false" });

		List<Rec> kept = List.of(r[0], r[2], r[4]);
		// expected() moves the kept records to 100, 506 and 1112, the seek positions asserted
		// below.
		byte[] exp = expected(7, kept);
		// Chunk 7's three objects are rewritten in place; chunk 8's are all deleted.
		assertEquals(keys(t.backupDir, "7.blkinfo", "7.db", "7.sgcf"), objects());
		assertArrayEquals(exp, Files.readAllBytes(obj(key(t.chunkPath(7, ".sgcf")))));
		assertArrayEquals(blkinfo(7, kept), Files.readAllBytes(obj(key(t.chunkPath(7, ".blkinfo")))));
		assertEquals(List.of(List.of(1L, r[0].pos), List.of(3L, r[2].pos), List.of(5L, r[4].pos)),
				t.rows(obj(key(t.chunkPath(7, ".db"))), "SELECT block_id, seek_pos FROM block_seek_pos ORDER BY seek_pos"));
		assertEquals(List.of(List.of(7L, 6L)), t.rows(null, "SELECT cfid, status FROM chunk_file"));
		// The sizes are of the object before and after the run: 2130 and 1318 bytes.
		assertEquals(List.of(List.of(before, (long) exp.length)), t.rows(null, "SELECT size_before, size_after FROM vacuum_report WHERE cfid = 7"));
		assertEquals(List.of(), t.rows(null, "SELECT * FROM merged_chunk_details"));
		assertEquals(List.of(), localFiles(t));
	}

	/** S3 backup mode takes bucket and endpoint from S3Conf.xml; keys are relative to the upload cache. */
	@Test
	void vacuumsChunkInS3BackupMode() throws Exception {
		// UploadCache is WD/repo, the folder holding Repo1, so the keys start at Repo1/.
		TestRepo t = repo(1, 1, 3, "<S3Backup Enabled=\"1\" UploadCache=\"" + WD.resolve("repo") + "\" DownloadCache=\"\"/>");
		s3Conf();
		Rec[] r = { blk(1, 300, true), blk(2, 400, false) };
		t.chunk(7, ".sgcf", 0, r);
		for (String f : new String[] { "7.sgcf", "7.blkinfo", "7.db" }) {
			Path p = t.backupDir.resolve(f);
			// Keys here are relative to the upload cache and have no server prefix.
			put(WD.resolve("repo").relativize(p).toString(), Files.readAllBytes(p));
			Files.delete(p);
		}
		StartVacuumProcess.main(new String[] { "1", "false" });

		// Block 1 is deleted; block 2 is kept and moved to offset 100, right after the header.
		assertArrayEquals(expected(7, List.of(r[1])), Files.readAllBytes(obj("Repo1/1/client1/backup1/7.sgcf")));
		assertEquals(List.of("Repo1/1/client1/backup1/7.blkinfo", "Repo1/1/client1/backup1/7.db", "Repo1/1/client1/backup1/7.sgcf"), objects());
		assertEquals(List.of(List.of(2L, r[1].pos)), t.rows(obj("Repo1/1/client1/backup1/7.db"), "SELECT block_id, seek_pos FROM block_seek_pos"));
		assertEquals(List.of(List.of(6L)), t.rows(null, "SELECT status FROM chunk_file"));
		assertEquals(List.of(), localFiles(t));
	}

	/** Counts and missing names in log/S3DBcompare.log, then an empty database. */
	@Test
	void comparesFullBackupsOfDatabaseAndS3() throws Exception {
		// ClusterName clu becomes the key prefix the compare looks under.
		TestRepo t = repo(1, 1, 1, "<Cluster Enabled=\"0\" ClusterName=\"clu\" NodeProcessType=\"0\"/>");
		s3Conf();
		// Chunks 1 to 3 are .fbm full backups; chunk 4 is a .sgcf chunk the count leaves out.
		for (int i = 1; i <= 4; i++)
			t.exec(null, "INSERT INTO chunk_file VALUES (?, 1, ?, 0, 0, 0)", i, t.chunkPath(i, i < 4 ? ".fbm" : ".sgcf").toString());
		// Only .fbm chunks 1 and 3 get objects, so chunk 2 is the one reported missing.
		put("clu" + t.chunkPath(1, ".fbm"), new byte[1]);
		put("clu" + t.chunkPath(3, ".fbm"), new byte[1]);
		Path log = WD.resolve("log/S3DBcompare.log");
		StartVacuumProcess.main(new String[] { "CompareFullBackupDbAndS3" });
		String first = Files.readString(log);
		assertTrue(first.contains("Full backup file missing in S3 :: clu" + t.chunkPath(2, ".fbm") + " "), first);
		// Splitting on the phrase yields one more piece than it has occurrences, so this asserts
		// exactly one missing line.
		assertEquals(1, first.split("missing in S3").length - 1, first);
		assertTrue(first.contains("Full backup count in DB :: 3 :: Full backup count in S3 :: 2 "), first);

		t.exec(null, "DELETE FROM chunk_file");
		StartVacuumProcess.main(new String[] { "CompareFullBackupDbAndS3" });
		// The log is appended to, so the text past the first run's length is the second run's
		// output.
		String second = Files.readString(log).substring(first.length());
		// With no rows both counts are 0, although objects 1 and 3 are still in the bucket.
		assertTrue(second.contains("Full backup count in DB :: 0 :: Full backup count in S3 :: 0 "), second);
		assertFalse(second.contains("missing"), second);
	}
}
