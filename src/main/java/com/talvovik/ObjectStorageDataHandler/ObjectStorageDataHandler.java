/*
 * ParseSGConfiguration must run before GetBlockDeletionThreadCount, which otherwise returns the
 * default of 1.
 */
package com.talvovik.ObjectStorageDataHandler;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Object storage settings of conf/SGConfiguration.conf; only the block deletion thread count
 * (Vacuum/@BlockDeletionThreadCount) is read.
 */
public class ObjectStorageDataHandler {
	static final int DEFAULT_BLOCK_DELETION_THREAD_COUNT = 1;
	int blockDeletionThreadCount = DEFAULT_BLOCK_DELETION_THREAD_COUNT;

	// Every caller passes 0, 0; the two ints are kept for their signature.
	public ObjectStorageDataHandler(int clusterID, int subDomainID) {
	}

	/**
	 * A missing file, element or attribute, or a value below 1, keeps the default of 1 thread.
	 */
	public boolean ParseSGConfiguration() {
		try {
			Element vacuum = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("conf/SGConfiguration.conf")).getElementsByTagName("Vacuum").item(0);
			String count = vacuum == null ? "" : vacuum.getAttribute("BlockDeletionThreadCount").trim();
			// Example: "4" gives 4 threads and "0" keeps 1; a non-numeric value throws
			// NumberFormatException, caught below, so the method returns false with the count
			// unchanged.
			if (!count.isEmpty() && Integer.parseInt(count) > 0) {
				blockDeletionThreadCount = Integer.parseInt(count);
			}
			// True also when the element or attribute is missing, in which case the default stays.
			return true;
		} catch (Exception e) {
			System.out.println("Error parsing SGConfiguration.conf: " + e.getMessage());
			return false;
		}
	}

	public int GetBlockDeletionThreadCount() {
		return blockDeletionThreadCount;
	}
}
