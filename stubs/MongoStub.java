package stubs;

// Stand-in, not part of the program: a launcher of de.bwaldvogel mongo-java-server with its memory
// backend on localhost, for running and testing without a MongoDB server. Data lives only while it runs.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {
	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		return server;
	}

	// args[0] = port (default 27017); runs until the process is stopped.
	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		System.out.println("MongoStub listening on localhost:" + port);
		Thread.currentThread().join();
	}
}
