/*
 * Rewrites a chunk's block info file without its dropped records and logs what moved or went. The
 * file is read whole into one little-endian buffer. DeserializeMetaData parses one record into the
 * shared metaData and notes where its position and isValid fields lie.
 * SerializeAndCreateNewMetaData copies that record into writeBuffer with its new position patched
 * in, and UpdateMetaDataToFlatFile queues one flat file line. Calls must run in order:
 * GetMetaFileNameFromFileName, open and read, open the temp and flat files, then per record
 * deserialize, serialize the kept ones and update, then flush, write the flat files and Finalize.
 */
package com.talvovik.DataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.Constants.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Block-level storage: reads a chunk's .blkinfo record by record (the little-endian record
 * VacuumChunk writes to its block info file), copies the kept records into the temp .blkinfo with
 * their new positions, and writes the two flat files beside the chunk: the position flat file
 * (VacuumChunk's record type 1) and the delete-block flat file read by ObjectDeletionModule.
 * A record's seek position is its offset in the .blkinfo file.
 */
public class DataFileProcessor {
	// filAckStatus values: marker records have no checksum fields; these and the VM data records
	// keep their block data inline after the metadata.
	static final int FILE_START_BLOCK = 2, INCOMPLETE_FILE_START_BLOCK = 3, EOF_ACK = 4, WHERE_IT_LEFT_OFF_FILE_START_BLOCK = 27,
			VM_MACHINE_DATA_START = -3, VM_MACHINE_DATA_END = -4;

	/**
	 * Compared only against NO_PLUGIN, to choose which index names a dropped block's object.
	 */
	int pluginType;
	/**
	 * Set by GetMetaFileNameFromFileName; the other name method, OpenFlatFileForWrite and
	 * ProcessFlatFile build their paths from it, so it must be set first.
	 */
	String baseName = "";
	RandomAccessFile readHandle, writeHandle;
	/**
	 * Empty until ReadDataFromFile; it always wraps a heap array, so SerializeAndCreateNewMetaData
	 * can slice data.array().
	 */
	ByteBuffer data = ByteBuffer.allocate(0);
	ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
	BufferedWriter flatFileWriter, delBlkFlatFileWriter;
	/**
	 * Held in memory until WriteUpdatesToFlatFile, so nothing reaches either flat file while
	 * records are still being walked.
	 */
	ArrayList<String> flatFileUpdateStrings = new ArrayList<>(), delBlkUpdateStrings = new ArrayList<>();
	/**
	 * One instance reused for every record; each DeserializeMetaData call overwrites it.
	 */
	backupMetaData metaData = new backupMetaData();
	// Offsets in the current record of its position field and its isValid field.
	int recStart, posOffset, validOffset;
	/**
	 * Bytes already queued for the temp file across every flush, which is also the next kept
	 * record's new position.
	 */
	double writeOffset;
	/**
	 * Set by a failed read or parse and cleared only by ReadDataFromFile.
	 */
	boolean readFailed;

	public class backupMetaData {
		public int metaDataLen, blockstoskip, blockSize, blockLen, blockID, StartBlockIndex, cryptoType, actBlockLen, isDup, chunkFID, backupGroupID, filAckStatus;
		public double seekPos, newSeekPos;
		public short isValid, newValid;
		public String blkChkSm = "";
	}

	public void Initialize(int a_pluginType) {
		pluginType = a_pluginType;
	}

	/**
	 * N.sgcf (or N.blkinfo) gives N.blkinfo, N_flatfile.txt, N_delblk.txt or N_temp.blkinfo, as
	 * VacuumChunk names them. N is kept for the flat files this instance opens and replays.
	 */
	public String GetMetaFileNameFromFileName(String fileName, int fileType) {
		String blkExt = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
		int pos = fileName.indexOf(".sgcf");
		if (pos == -1)
			pos = fileName.indexOf(blkExt);
		// Example: "d/3.sgcf" gives base "d/3" and, for type 3, "d/3_temp.blkinfo"; a name with
		// neither extension is used whole as the base.
		baseName = pos == -1 ? fileName : fileName.substring(0, pos);
		return MetaFileName(fileType);
	}

	private String MetaFileName(int fileType) {
		String blkExt = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
		if (fileType == Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue())
			return baseName + "_flatfile.txt";
		if (fileType == Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue())
			return baseName + Constants.FILE_EXTENTIONS.DEL_BLK_FLAT_FILE_EXTENTION.getValue();
		if (fileType == Constants.META_FILE_TYPE.TEMP_BLK_INFO_FILE.getValue())
			return baseName + "_temp" + blkExt;
		return baseName + blkExt;
	}

	/**
	 * An open failure leaves readHandle null, which ReadDataFromFile turns into an empty buffer.
	 */
	public void OpenFileForRead(File file) {
		try {
			readHandle = new RandomAccessFile(file, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The whole file is read: it holds only metadata and the few inline marker blocks.
	public void ReadDataFromFile() {
		readFailed = false;
		try {
			// With no handle the buffer is empty, so the first DeserializeMetaData fails at once
			// and sets readFailed.
			byte[] bytes = new byte[readHandle == null ? 0 : (int) readHandle.length()];
			if (readHandle != null)
				readHandle.readFully(bytes);
			data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			readFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * Rejects a negative stored length, which would move the parse offset backwards; the exception
	 * lands in DeserializeMetaData's catch.
	 */
	private int Len(int pos) {
		int len = data.getInt(pos);
		if (len < 0)
			throw new IllegalArgumentException("negative length " + len + " at " + pos);
		return len;
	}

	private static boolean IsMarker(int filAckStatus) {
		return filAckStatus == FILE_START_BLOCK || filAckStatus == INCOMPLETE_FILE_START_BLOCK || filAckStatus == EOF_ACK || filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK;
	}

	/**
	 * Parses the record at sPos. A record that fails ends the walk (its length is set past the end
	 * of the file), later calls return false, the other record calls do nothing and
	 * WriteUpdatesToFlatFile throws, so a damaged file is never swapped in.
	 */
	public boolean DeserializeMetaData(double sPos) {
		backupMetaData m = metaData;
		try {
			if (readFailed)
				return false;
			int pos = recStart = (int) sPos;
			m.metaDataLen = Len(pos);
			// end is the first byte after the metadata; an inline block, when present, starts
			// there with its own 4-byte length.
			int end = pos + 4 + m.metaDataLen;
			if (end > data.limit())
				throw new IllegalArgumentException("record past end of file at " + pos);
			m.isDup = data.getInt(pos + 4);
			m.backupGroupID = data.getInt(pos + 20);
			// fullBackupID, incrBackupID, clientGroupID, backupGroupID, versionID, fileGUIDLen + GUID
			pos += 32 + Len(pos + 28);
			m.filAckStatus = data.getInt(pos + 4);
			m.StartBlockIndex = data.getInt(pos + 8);
			// backupPluginType, filAckStatus, StartBlockIndex, indexID, 8 reserved bytes
			pos += 24;
			m.chunkFID = data.getInt(pos);
			posOffset = pos + 4 - recStart;
			pos += 12;
			// newSeekPos starts equal to seekPos, so a record never serialized adds no position
			// line.
			m.seekPos = m.newSeekPos = sPos;
			m.cryptoType = m.actBlockLen = 0;
			m.blockID = m.StartBlockIndex;
			m.blkChkSm = "";
			// Markers carry no length-prefixed field, crypto fields or blockID, so their blockID
			// stays StartBlockIndex.
			if (!IsMarker(m.filAckStatus)) {
				pos += 4 + Len(pos);
				// Duplicate records carry no cryptoType or actBlockLen, so their blockLen stays 0.
				if (m.isDup == 0) {
					m.cryptoType = data.getInt(pos);
					m.actBlockLen = data.getInt(pos + 4);
					pos += 8;
				}
				m.blockID = data.getInt(pos);
				pos += 4;
			}
			m.blockLen = m.actBlockLen;
			m.blockstoskip = 0;
			// Only non-duplicates hold isValid; for duplicates validOffset keeps the previous
			// record's value, which serializing never uses because it patches isValid only when
			// isDup is 0.
			if (m.isDup == 0) {
				validOffset = pos - recStart;
				m.isValid = m.newValid = data.getShort(pos);
				pos += 2;
				// VacuumChunk's test: a block checksum follows when the metadata has room for it.
				if (m.metaDataLen > (pos - recStart) + 4) {
					// For a non-duplicate marker with the 16-byte GUID above, isValid sits at 84,
					// so a checksum is read only when metaDataLen exceeds 90. Each byte becomes
					// one char.
					byte[] cksm = new byte[Len(pos)];
					data.get(pos + 4, cksm);
					StringBuilder chkSm = new StringBuilder();
					for (byte b : cksm)
						chkSm.append((char) b);
					m.blkChkSm = chkSm.toString();
					pos += 4 + cksm.length;
				}
				if (IsMarker(m.filAckStatus) || m.filAckStatus == VM_MACHINE_DATA_START || m.filAckStatus == VM_MACHINE_DATA_END) {
					// The inline block's length is the int at end, so the whole record spans 4 +
					// metaDataLen + 4 + blockLen bytes.
					m.blockLen = Len(end);
					m.blockstoskip = 4 + m.blockLen;
				}
			}
			// Catches fields read past the stated metadata length and an inline block that runs
			// past the file.
			if (pos > end || end + m.blockstoskip > data.limit())
				throw new IllegalArgumentException("record overruns its length at " + recStart);
			m.blockSize = m.blockLen;
			return true;
		} catch (RuntimeException e) {
			// Also reached by the buffer's IndexOutOfBoundsException on reads past its limit.
			System.out.println("Deserialize failed at " + sPos + ": " + e);
			// A position of -1 marks the record as unparsed.
			m.seekPos = m.newSeekPos = -1;
			m.metaDataLen = data.limit();
			m.blockstoskip = 0;
			readFailed = true;
			return false;
		}
	}

	// The live record: callers set newValid on it and read newSeekPos after serializing.
	public backupMetaData FetchBackupMetaData() {
		return metaData;
	}

	public void OpenFileForWrite(File file) {
		try {
			// RandomAccessFile in "rw" mode keeps an existing file's length, so the old file is
			// removed to leave no stale bytes past the new contents.
			if (file.exists())
				file.delete();
			writeHandle = new RandomAccessFile(file, "rw");
			writeBuffer.reset();
			writeOffset = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current record to the write buffer at the next position of the temp file, with
	 * that position and newValid in place of the stored ones.
	 */
	public boolean SerializeAndCreateNewMetaData() {
		if (readFailed)
			return false;
		backupMetaData m = metaData;
		// Example: a record with metaDataLen 116 and no inline block is 120 bytes; as the first
		// kept record it gets position 0 and the next kept record gets 120.
		int len = 4 + m.metaDataLen + m.blockstoskip;
		byte[] record = Arrays.copyOfRange(data.array(), recStart, recStart + len);
		m.newSeekPos = writeOffset;
		ByteBuffer recBuf = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
		// posOffset and validOffset are relative to the record start, so they index the copy
		// directly; data itself is left unchanged.
		recBuf.putDouble(posOffset, m.newSeekPos);
		if (m.isDup == 0)
			recBuf.putShort(validOffset, m.newValid);
		writeBuffer.write(record, 0, len);
		writeOffset += len;
		return true;
	}

	public void WriteBufferToFile() {
		try {
			// Writes at the handle's current position, the end of earlier flushes, so flushing in
			// batches keeps the positions counted by writeOffset.
			writeHandle.write(writeBuffer.toByteArray());
			writeBuffer.reset();
		} catch (IOException e) {
			throw new RuntimeException("Error while writing block info file: " + e.getMessage());
		}
	}

	public void OpenFlatFileForWrite() {
		flatFileUpdateStrings.clear();
		delBlkUpdateStrings.clear();
		try {
			// FileWriter truncates both files, so a rerun replaces earlier lines.
			flatFileWriter = new BufferedWriter(new FileWriter(MetaFileName(Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue())));
			delBlkFlatFileWriter = new BufferedWriter(new FileWriter(MetaFileName(Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue())));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * true: a kept block that moved, as "1,dbName,cFID,oldPos,newPos,isDup,isDel". false: a dropped
	 * block's object as "cFID,/<block index>", the object K/N/<block index> of chunk key K/N.sgcf.
	 * The block index is the one VacuumBlocks stores in the block row: StartBlockIndex without a
	 * plugin, blockID otherwise. Duplicate records own no object.
	 */
	public void UpdateMetaDataToFlatFile(boolean isValidBlock) {
		backupMetaData m = metaData;
		if (readFailed)
			return;
		if (isValidBlock) {
			// Example: a record moved from 500 to 0 with backupGroupID 7, chunkFID 3 and isDup 0
			// gives "1,7,3,500.0,0.0,0,0"; doubles print with a decimal point, which parseDouble
			// reads back.
			if (m.seekPos != m.newSeekPos)
				flatFileUpdateStrings.add("1," + m.backupGroupID + "," + m.chunkFID + "," + m.seekPos + "," + m.newSeekPos + "," + m.isDup + ",0");
		} else if (m.isDup == 0) {
			// Example: chunkFID 3 with StartBlockIndex 42 and no plugin gives "3,/42".
			int blockIndex = pluginType == Constants.PLUGIN_TYPE.NO_PLUGIN.getValue() ? m.StartBlockIndex : m.blockID;
			delBlkUpdateStrings.add(m.chunkFID + ",/" + blockIndex);
		}
	}

	public void WriteUpdatesToFlatFile() {
		// The flat files were truncated on open and receive nothing before this point, so a failed
		// walk leaves both empty.
		if (readFailed)
			throw new RuntimeException("Block info file could not be read to its end");
		try {
			for (String record : flatFileUpdateStrings) {
				flatFileWriter.write(record);
				flatFileWriter.newLine();
			}
			for (String record : delBlkUpdateStrings) {
				delBlkFlatFileWriter.write(record);
				delBlkFlatFileWriter.newLine();
			}
			CloseFlatFile();
		} catch (IOException e) {
			throw new RuntimeException("Error while writing flat file: " + e.getMessage());
		}
	}

	public void CloseFlatFile() {
		try {
			if (flatFileWriter != null)
				flatFileWriter.close();
			if (delBlkFlatFileWriter != null)
				delBlkFlatFileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Nulling the writers makes a second call, such as the one in Finalize, do nothing.
		flatFileWriter = delBlkFlatFileWriter = null;
	}

	public void Finalize() {
		try {
			if (readHandle != null)
				readHandle.close();
			if (writeHandle != null)
				writeHandle.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		readHandle = writeHandle = null;
		CloseFlatFile();
	}

	/**
	 * Replays the position flat file, in file order (ascending old positions), into the block rows.
	 */
	public void ProcessFlatFile(MySQLWrapper mySQL) {
		String flatFileName = MetaFileName(Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue());
		try (BufferedReader reader = new BufferedReader(new FileReader(flatFileName))) {
			String record;
			while ((record = reader.readLine()) != null) {
				String[] f = record.split(",");
				// Lines of another shape are skipped; the fields go to UpdateBulkForTheBlock as
				// the backupGroupID string, isDel, old position, new position, isDup and chunkFID.
				if (f.length == 7 && f[0].equals("1"))
					mySQL.UpdateBulkForTheBlock(f[1], Integer.parseInt(f[6]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[2]));
			}
		} catch (IOException e) {
			throw new RuntimeException("Error while reading flat file " + flatFileName + ": " + e.getMessage());
		}
	}
}
